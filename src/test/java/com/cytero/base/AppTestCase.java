/*
 * Base for the Robolectric tests. It starts the app server once per JVM on PORT, fixes the
 * device's Android ID, and launches MainActivity with a given intent, exposing the activity, its
 * WebView and the object registered for the page as AndroidService. A shadow WebView records every
 * loaded URL, so tests see the shell's calls into the page as javascript: URLs starting with PAGE.
 * waitUntil and assertPageGot poll while draining the main looper, since answers from background
 * tasks arrive there.
 */
package com.cytero.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.cytero.webservice.DeviceWebApplicationService;
import com.cytero.webservice.MainActivity;
import com.cytero.webservice.R;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import stubserver.AppServer;

// The app as it starts, with the stand-in server of stubs/server on the port of its settings
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.RecordingWebView.class)
public abstract class AppTestCase {

	protected static final int PORT = 18080;
	protected static final String APP_URL = "http://localhost:" + PORT + "/";
	/**
	 * Prefix of each call into the page, e.g. PAGE + "onResume()".
	 */
	protected static final String PAGE = "javascript:window.WebApplicationService.";
	/**
	 * The Android ID the app reads; tests expect it in page calls and server records.
	 */
	protected static final String DEVICE_ID = "device-1";

	/**
	 * Static, so one server serves every test. A test that stops it must start it again.
	 */
	protected static HttpServer server;

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected WebView webView;
	protected DeviceWebApplicationService bridge;

	// keeps every URL that the WebView is asked to load, the page's calls among them
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * One list per WebView, so a new launch starts with an empty record.
		 */
		final List<String> loaded = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			loaded.add(url);
			// Still delegates, so getLastLoadedUrl and the shadow's own record keep working.
			super.loadUrl(url, headers);
		}

		// a device's WebView throws when called off the thread that made it
		@Implementation
		@Override
		protected void clearCache(boolean includeDiskFiles) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException("WebView method called off its thread");
			}
			super.clearCache(includeDiskFiles);
		}
	}

	@Before
	public void setUpApp() throws Exception {
		// Starts the server only on the first test; later tests reuse it.
		if (server == null) {
			server = AppServer.start(PORT);
		}
		// Set before any launch, so getDeviceId returns "device-1".
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
	}

	protected void launch(Intent intent) {
		// setup() drives the activity through create, start and resume, which is why lifecycle
		// calls already appear in the record.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.web_view);
		// Null if the shell registered no interface under that name; ShellTest asserts it is
		// there.
		bridge = (DeviceWebApplicationService) shadowOf(webView).getJavascriptInterface("AndroidService");
	}

	protected List<String> loaded() {
		return ((RecordingWebView) Shadow.extract(webView)).loaded;
	}

	protected String lastLoaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	protected void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds. It returns quietly on timeout, so
		// callers assert afterwards.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Runs queued main-thread work such as onPostExecute, which would otherwise never
			// deliver its answer.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void assertPageGot(String call) throws InterruptedException {
		waitUntil(() -> loaded().contains(PAGE + call));
		// On failure the message lists every URL loaded, showing what the page did get.
		assertTrue(loaded().toString(), loaded().contains(PAGE + call));
	}
}
