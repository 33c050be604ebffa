/*
 * Drives the JavaScript bridge the page uses, directly or through action: URLs, and checks each
 * effect: purchase answers, sharing text and a downloaded image, device facts, the GCM id, loader,
 * spinner, orientation, cache, opening URLs and activities, closing, and the token and
 * notification settings kept on the device. Billing and GCM answers come from the stub classes,
 * where a purchase is paid only while Stub.setPaid(true) holds.
 */
package com.cytero.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.cytero.base.AppTestCase;
import com.cytero.commonutills.ReferrerTracking;
import com.cytero.user.User;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BridgeTest extends AppTestCase {

	@Test
	public void purchaseAnswersUnpaidUnlessTheStorePaid() throws Exception {
		launch(new Intent());
		bridge.purchase("item");
		// The stub store answers RESPONSE_CODE 1 by default, so the page hears '0'.
		assertPageGot("onPurchaseResult('0')");

		IInAppBillingService.Stub.setPaid(true);
		try {
			// An action:purchase: URL from the page does the same as bridge.purchase.
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "action:purchase:item");
		} finally {
			// Resets the static flag even on failure, so later tests see an unpaid store.
			IInAppBillingService.Stub.setPaid(false);
		}
		assertPageGot("onPurchaseResult('1')");
	}

	@Test
	public void purchaseScreenAnswerCountsOnlyWhenPaid() {
		launch(new Intent());
		// 1001 is PurchaseService's request code. RESPONSE_CODE 0 plus purchase data counts as
		// paid.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"item\"}"));
		assertEquals(PAGE + "onPurchaseResult('1')", lastLoaded());
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
		// A cancelled screen with no data answers '0'.
		assertEquals(PAGE + "onPurchaseResult('0')", lastLoaded());
	}

	@Test
	public void shareSendsTextAndDownloadedImages() throws Exception {
		launch(new Intent());
		bridge.share("hello");
		Intent text = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system pick a free loopback port for the image server.
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/image.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		try {
			bridge.shareImage("look", "Share", "http://localhost:" + images.getAddress().getPort() + "/image.png");
			// The download runs in the background, so the test waits until the share intent has
			// been started.
			waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		} finally {
			images.stop(0);
		}
		// The started intent is a chooser wrapping the send intent.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File shared = new File(activity.getCacheDir(), "share.png");
		// The image was written to share.png in the cache dir and shared by its file Uri.
		assertTrue(shared.length() > 0);
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deviceFactsForThePage() throws Exception {
		launch(new Intent());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
		// "ann" is not an address, so only the Google account is listed.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("ann", "com.twitter"));
		assertEquals("[ann@example.com]", bridge.getEmailAddresses());
		JSONObject data = new JSONObject(bridge.getDeviceDataJSON());
		assertEquals(DEVICE_ID, data.getString("device_id"));
		assertEquals("[ann@example.com]", data.getString("email"));
		assertEquals("1.0", bridge.getAppVS());
		ReferrerTracking.saveReferrer(activity, "utm_source=mail");
		// A saved referrer is what the page reads back.
		assertEquals("utm_source=mail", bridge.getReferrer());
	}

	@Test
	public void gcmIdReachesThePageCallback() throws Exception {
		launch(new Intent());
		bridge.getGCMID("cb");
		// The expected id comes from the same stub the app calls, whose id is fixed by sender id
		// and package.
		assertPageGot("cb('" + GoogleCloudMessaging.getInstance(activity).register(activity.getSenderID()) + "')");
	}

	@Test
	public void pageControlsTheShell() throws Exception {
		launch(new Intent());
		bridge.setLoading(false);
		assertFalse(activity.isLoaderShowing());
		bridge.toggleProgressSpinner(true);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		bridge.toggleProgressSpinner(false);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		bridge.lockOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		bridge.unlockOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		// the page calls the bridge on a thread of its own
		Thread page = new Thread(bridge::clearCache);
		page.start();
		page.join();
		// The bridge posts clearCache to the main thread, and idle runs it there; RecordingWebView
		// would throw had it run on the page's thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(webView).wasClearCacheCalled());

		bridge.openURL("http://elsewhere.example/");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		bridge.startActivity(APP_URL + "news");
		Intent next = shadowOf(activity).getNextStartedActivity();
		// startActivity opens a new MainActivity with the URL as its data.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(APP_URL + "news", next.getDataString());

		bridge.sendToBack();
		// After sendToBack, close still finishes the activity.
		bridge.close();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tokenAndNotificationSettingsAreKept() {
		launch(new Intent());
		bridge.setToken("t1");
		// The token is kept in the "UserKey" shared preferences.
		assertEquals("t1", activity.getSharedPreferences("UserKey", 0).getString(User.KEY_TOKEN, ""));
		assertTrue(bridge.isNotificationSoundOn());
		// Sound and vibration both start on.
		assertTrue(bridge.isNotificationVibrateOn());
		bridge.setNotificationSoundStatus(false);
		bridge.setNotificationVibrateStatus(false);
		assertFalse(bridge.isNotificationSoundOn());
		assertFalse(bridge.isNotificationVibrateOn());
	}

	@Test
	public void accountEmailsAreKeptUpToDate() {
		launch(new Intent());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
		User user = User.getLocal(activity);
		// New accounts make the saved emails stale until updateEmails runs.
		assertFalse(user.checkEmailsUpToDate());
		user.updateEmails();
		assertTrue(user.checkEmailsUpToDate());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("bob@example.com", "com.google"));
		// Adding another account makes them stale again.
		assertFalse(user.checkEmailsUpToDate());
	}
}
