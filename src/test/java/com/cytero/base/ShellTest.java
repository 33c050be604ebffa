/*
 * Checks the shell around the page: the starting URL, deep links and signals, which links stay in
 * the WebView, reconnects after errors, back presses and lifecycle calls passed to the page, popup
 * windows and the file chooser. Each test launches MainActivity through AppTestCase, drives the
 * WebView's client objects directly, and reads what reached the page from the recorded URLs.
 */
package com.cytero.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ShellTest extends AppTestCase {

	/**
	 * A site outside the app's domain.
	 */
	private static final String ELSEWHERE = "http://elsewhere.example/";

	@Test
	public void startLoadsTheWebAppAndTellsItTheDevice() throws Exception {
		launch(new Intent());
		assertNotNull(bridge);
		// The first load is the server URL itself.
		assertEquals(APP_URL, loaded().get(0));
		// The loader stays up until the page reports it finished.
		assertTrue(activity.isLoaderShowing());

		shadowOf(webView).getWebViewClient().onPageFinished(webView, APP_URL);
		assertFalse(activity.isLoaderShowing());
		// Finishing the page makes the shell tell it the device ID.
		assertPageGot("webAppLoaded('" + DEVICE_ID + "')");
	}

	@Test
	public void deepLinksAndSignalsLoadOrReachThePage() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URL + "news")));
		// A link inside the app's domain is loaded as given.
		assertEquals(APP_URL + "news", loaded().get(0));
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse(ELSEWHERE)));
		// A link to another site falls back to the app URL and is never loaded.
		assertEquals(APP_URL, loaded().get(0));
		assertFalse(loaded().contains(ELSEWHERE));
		launch(new Intent().putExtra(BaseActivity.SIGNAL_ID, "7"));
		// A signal id is added as a fragment: "7" gives APP_URL + "#7".
		assertEquals(APP_URL + "#7", loaded().get(0));

		// Once the page has taken control, new intents become page calls instead of fresh loads.
		bridge.webAppInControl();
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URL + "news")));
		assertEquals(PAGE + "navigate('" + APP_URL + "news')", lastLoaded());
		activity.onNewIntent(new Intent().putExtra(BaseActivity.SIGNAL_ID, "8"));
		assertEquals(PAGE + "showSignal('8')", lastLoaded());
	}

	@Test
	public void appLinksStayInTheWebViewOthersOpenOutside() {
		launch(new Intent());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// false leaves the load to the WebView, and no outside activity starts.
		assertFalse(client.shouldOverrideUrlLoading(webView, APP_URL + "page"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// true means the shell took the link, here by starting a VIEW intent.
		assertTrue(client.shouldOverrideUrlLoading(webView, ELSEWHERE));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(ELSEWHERE, outside.getDataString());
		// the in-app marker keeps no other site, and so no bridge, in the WebView
		assertTrue(client.shouldOverrideUrlLoading(webView, ELSEWHERE + "?inapp=true"));
		assertEquals(ELSEWHERE + "?inapp=true", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void connectionErrorsReconnectThenShowTheDialog() {
		launch(new Intent());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		for (int i = 0; i < 5; i++) {
			client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "", APP_URL);
		}
		// Each of the five errors reloads the app URL: 1 first load + 5 retries = 6, with no
		// dialog yet.
		assertEquals(6, Collections.frequency(loaded(), APP_URL));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The sixth error shows the dialog instead of reloading.
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "", APP_URL);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Retrying from the dialog adds one more load: 7.
		assertEquals(7, Collections.frequency(loaded(), APP_URL));
	}

	@Test
	public void backPressAndLifecycleReachThePage() {
		launch(new Intent());
		assertEquals(Arrays.asList(PAGE + "onStart()", PAGE + "appBecameActive()", PAGE + "onResume()"),
				loaded().subList(1, 4));
		shadowOf(webView).pushEntryToHistory(APP_URL + "page");
		// With the page in control, a back press goes to the page, not to history, and the
		// activity stays.
		bridge.webAppInControl();
		activity.onBackPressed();
		assertEquals(PAGE + "backPressed()", lastLoaded());
		assertFalse(activity.isFinishing());

		controller.pause().stop().destroy();
		assertEquals(Arrays.asList(PAGE + "onPause()", PAGE + "onStop()", PAGE + "onDestroy()"),
				loaded().subList(loaded().size() - 3, loaded().size()));

		launch(new Intent());
		// A fresh launch where the page has not taken control, with two history entries.
		shadowOf(webView).pushEntryToHistory(APP_URL);
		shadowOf(webView).pushEntryToHistory(APP_URL + "page");
		activity.onBackPressed();
		// The first press moves back once in the WebView's history.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// With no history left, the next press finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void popupWindowsOpenInADialogAndClose() {
		launch(new Intent());
		// The shell must put its new WebView into this transport and send the message.
		WebView.WebViewTransport transport = webView.new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
		WebView popup = transport.getWebView();
		Dialog dialog = ShadowDialog.getShownDialogs().get(0);
		assertTrue(dialog.isShowing());
		// The popup WebView lives in the dialog's window.
		assertEquals(dialog.getWindow().getDecorView(), popup.getRootView());

		// The page closing the popup dismisses the dialog.
		shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pickedFileOrNothingReachesTheUploadCallback() {
		launch(new Intent());
		List<Uri> received = new ArrayList<Uri>();
		BaseActivity.UriChromeClient chrome = (BaseActivity.UriChromeClient) shadowOf(webView).getWebChromeClient();
		// The callback collects whatever Uri the chooser hands back.
		chrome.openFileChooser(received::add);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// A picked file reaches the callback as its content Uri.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));

		chrome.openFileChooser(received::add);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled chooser still answers, with null, so the page is never left waiting.
		assertEquals(Arrays.asList(Uri.parse("content://files/1"), null), received);
	}
}
