/*
 * Checks the jobs that talk to the app server: device install with its GCM id, login, user
 * registration and install referrer posting. Answers arrive from background work, so tests wait
 * with waitUntil or join the thread they start, then read what the server kept through AppServer's
 * static maps.
 */
package com.cytero.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cytero.base.AppTestCase;
import com.cytero.base.BaseActivity;
import com.cytero.commonutills.AsyncPostRequest;
import com.cytero.commonutills.ReferrerTracking;
import com.cytero.user.User;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;

public class ServerJobsTest extends AppTestCase {

	@Test
	public void installRegistersTheDeviceOrAnswersFalse() throws Exception {
		launch(new Intent());
		bridge.install("cb");
		assertPageGot("cb('true')");
		// The server stored the same registration id for this device.
		assertEquals(GoogleCloudMessaging.getInstance(activity).register(activity.getSenderID()),
				AppServer.androidDevices.get(DEVICE_ID).get("gcm_id"));

		// With the server down, the install post fails and the page hears 'false'.
		server.stop(0);
		try {
			bridge.install("again");
			assertPageGot("again('false')");
		} finally {
			// Restarts the shared server so later tests can reach it.
			server = AppServer.start(PORT);
		}
	}

	@Test
	public void loginSavesTheTokenOrFails() throws Exception {
		launch(new Intent());
		final List<String> answers = new ArrayList<String>();
		User.LoginCallback callback = new User.LoginCallback() {
			@Override
			public void onSuccess(String token) {
				answers.add(token);
			}

			@Override
			public void onFailed() {
				answers.add("failed");
			}
		};
		// Login answers through the callback later, so the test waits for one answer.
		User.getLocal(activity).login("ann@example.com", callback);
		waitUntil(() -> answers.size() == 1);
		assertEquals(AppServer.tokens.get("ann@example.com"), answers.get(0));
		// A successful login also keeps the token on the device.
		assertEquals(answers.get(0), User.getLocal(activity).getToken());

		// An empty email makes the login fail.
		User.getLocal(activity).login("", callback);
		waitUntil(() -> answers.size() == 2);
		assertEquals("failed", answers.get(1));
	}

	@Test
	public void registeredUserIsRemembered() throws Exception {
		launch(new Intent());
		assertFalse(BaseActivity.checkUserRegistered(activity));
		// registerUser runs on a thread of its own, joined before the checks.
		Thread registration = new Thread(() -> activity.registerUser(activity, "gcm-1"));
		registration.start();
		registration.join();
		assertTrue(AppServer.registeredDevices.contains(DEVICE_ID));
		// Registration is also remembered on the device.
		assertTrue(BaseActivity.checkUserRegistered(activity));
	}

	@Test
	public void installReferrerIsSavedAndPostedOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The store's install-referrer broadcast saves the referrer.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=ads", ReferrerTracking.getReferrer(app));

		launch(new Intent());
		// Launching posts the saved referrer and marks it registered.
		waitUntil(() -> ReferrerTracking.isRefRegistered(app));
		// Removed so the last check sees only posts made after this point.
		assertEquals("utm_source=ads", AppServer.referrers.remove(DEVICE_ID));

		launch(new Intent());
		// The referrer is already registered, so this one should not reach the server.
		ReferrerTracking.trackReferrer(activity, "utm_source=other");
		// posts run one after another: once this one is answered, an earlier referrer post would have been too
		final boolean[] answered = {false};
		new AsyncPostRequest(activity.getServerURL(), BaseActivity.getParams(activity, "ping"), result -> answered[0] = true).execute();
		waitUntil(() -> answered[0]);
		assertTrue(answered[0]);
		// No second referrer arrived for the device.
		assertNull(AppServer.referrers.get(DEVICE_ID));
	}
}
