/*
 * Connects a WebView page and its host activity in both directions. Methods marked
 * @JavascriptInterface are called by page scripts to share content, open URLs, read device,
 * referrer and notification data, register the device, and change activity state. The remaining
 * public methods call functions on window.WebApplicationService in the page by loading
 * "javascript:" URLs on the UI thread. getGCMID and install take a page function name and answer
 * it later through callWebApplicationMethod. is_web_app_in_control, set by the page, decides
 * whether back presses go to the page.
 */
package com.cytero.webservice;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cytero.base.BaseActivity;
import com.cytero.commonutills.Agent;
import com.cytero.commonutills.AsyncPostRequest;
import com.cytero.commonutills.BitmapUtills;
import com.cytero.commonutills.CommonUtills;
import com.cytero.commonutills.ReferrerTracking;
import com.cytero.gcm.GCMCallback;
import com.cytero.gcm.GcmManager;
import com.cytero.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceWebApplicationService {
	private WebView webApp;
	private WebServiceListener webServiceListener;
	/**
	 * Only webAppInControl sets this, and nothing in this class sets it back to false.
	 */
	private boolean is_web_app_in_control = false;
	private BaseActivity activity;
	private Handler handler;

	public DeviceWebApplicationService(WebView _webApp,
			BaseActivity activity, WebServiceListener webServiceListener) {
		this.webApp = _webApp;
		this.activity = activity;
		this.webServiceListener = webServiceListener;

		handler = new Handler(activity.getMainLooper());
	}


	@JavascriptInterface
	public String getEmailAddresses() {
		return Arrays.toString(CommonUtills.getMailAddresses(activity));
	}



	@JavascriptInterface
	public void purchase(String itemId){
		webServiceListener.purchase(itemId);
	}

	@JavascriptInterface
	public void close() {
		webServiceListener.close();
	}

	@JavascriptInterface
	public void share(String content) {
		// Plain-text share started directly without a chooser. The two-argument overload sends
		// HTML-converted text with a subject and a chooser.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra( Intent.EXTRA_TEXT, content);
		emailIntent.setType("text/plain");
		activity.startActivity(emailIntent);
	}

	@JavascriptInterface
	public void share(String shareBody, String title) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		// Add data to the intent, the receiving app will decide what to do
		// with it.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(Intent.EXTRA_TEXT,
				Html.fromHtml(shareBody));

		activity.startActivity(Intent.createChooser(emailIntent, title));
	}

	@JavascriptInterface
	public void toggleProgressSpinner(boolean status) {
		if (status) {
			activity.showProgressSpinner();
		}
		else {
			activity.hideProgressSpinner();
		}
	}

	@JavascriptInterface
	public void simpleShare(String text, String title) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		// Add data to the intent, the receiving app will decide what to do
		// with it.
		intent.putExtra(Intent.EXTRA_TEXT, text);

		activity.startActivity(Intent.createChooser(intent, title));

	}

	/**
	 * imageUrl - remote image that is cached to a file and shared
	 * */
	@JavascriptInterface
	public void shareImage(final String text, final String title, String imageUrl) {
		// The spinner stays up until the remote bitmap callback runs, and it is hidden before the
		// file work, so it also comes down if sharing then fails.
		activity.showProgressSpinner();
		BitmapUtills.getRemoteImage(imageUrl,
				new BitmapUtills.RemoteBitmapLoadListener() {

					@Override
					public void onFinish(Bitmap bitmap) {

						activity.hideProgressSpinner();
						FileOutputStream fOut;
						try {
							// Each call overwrites the same cache file. It is made world-readable
							// because the receiving app opens it through a file URI.
							File file  = new File(activity.getCacheDir(), "share.png");
							fOut = new FileOutputStream(file);
							try {
								// PNG is lossless, so the quality value of 100 has no effect.
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
								fOut.flush();
							} finally {
								fOut.close();
							}
							file.setReadable(true, false);
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("image/*");
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

							// Add data to the intent, the receiving app will decide what to do
							// with it.
							intent.putExtra(Intent.EXTRA_TEXT, text);

							// Any exception, such as a null bitmap or a write error, is swallowed
							// and nothing is shared.
							activity.startActivity(Intent.createChooser(intent, title));
						} catch (Exception e) {
						}
					}
				});
	}

	@JavascriptInterface
	public String getDeviceDataJSON() {

		try {
			return Agent.getDeviceDataBundle(activity).toString();
		} catch (Exception e) {
			// The page gets an empty string when the device bundle cannot be built.
			return "";
		}
	}

	@JavascriptInterface
	public void getGCMID(final String callback) {

		new GcmManager(activity, new GCMCallback() {

			@Override
			public void onSuccess(String gcmID) {
				// On success the page function receives the id as one quoted string; on failure it
				// is called with no arguments.
				callWebApplicationMethod(callback, new String[] { gcmID });
			}

			@Override
			public void onFail() {
				callWebApplicationMethod(callback);
			}
		});

	}

	@JavascriptInterface
	public String getAppVS() {
		try {

			PackageInfo pInfo = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Fallback version string when the package cannot be looked up.
			return "1.0";
		}
	}

	@JavascriptInterface
	public void install(final String callback) {

		final CommonUtills.PostListenerJSON regCallback = new CommonUtills.PostListenerJSON() {

			@Override
			public void onFinish(JSONObject result) {
				try {
					// This reply is read from "status", not "result" as in the other requests
					// here. The page gets the quoted strings 'true' or 'false', not JavaScript
					// booleans.
					int status = result.getInt("status");

					if (status == 1) {
						callWebApplicationMethod(callback, "true");
					} else {
						callWebApplicationMethod(callback, "false");
					}
				} catch (JSONException e) {

					callWebApplicationMethod(callback, "false");
				}

			}
		};

		final List<NameValuePair> params = Agent
				.getDeviceData(activity);
		params.add(new BasicNameValuePair("action", "registerAndroidDevice"));

		new GcmManager(activity, new GCMCallback() {

			@Override
			public void onSuccess(String gcmID) {
				// gcm_id is added only when an id was obtained; registration is posted either way.
				params.add(new BasicNameValuePair("gcm_id", gcmID));
				registerDeviceOnServer(params, regCallback);
			}

			@Override
			public void onFail() {
				registerDeviceOnServer(params, regCallback);
			}
		});
	}

	// PRIVATE
	private void registerDeviceOnServer(List<NameValuePair> params,
			CommonUtills.PostListenerJSON callback) {

		// Posts to web-action.php under the URL returned by getWebAppURL.
		AsyncPostRequest request = new AsyncPostRequest(activity.getWebAppURL() + "web-action.php", params, callback);

		request.execute();
	}

	@JavascriptInterface
	public void openURL(String url) {
		try {
			// A URL that no app can open throws, and the exception is swallowed without telling
			// the page.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(i);
		} catch (Exception e) {

		}
	}

	@JavascriptInterface
	public String getReferrer() {
		return ReferrerTracking.getReferrer(activity);
	}

	@JavascriptInterface
	public void webAppInControl() {
		is_web_app_in_control = true;
	}

	@JavascriptInterface
	public void setLoading(final boolean show_loader) {
		// Bridge calls arrive on a WebView thread rather than the main thread, so the activity
		// change is posted to the UI thread; clearCache does the same.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.setLoading(show_loader);

			}
		});
	}

	@JavascriptInterface
	public void setToken(String token) {
		// Null and empty tokens are filtered here, so User.setToken never sees null from this
		// path.
		if (token != null && token.length() > 0) {
			User user = User.getLocal(activity);
			user.setToken(token);
		}
	}

	@JavascriptInterface
	public boolean isNotificationSoundOn(){
		return User.isNotificationSoundOn(activity);
	}

	@JavascriptInterface
	public boolean isNotificationVibrateOn(){
		return User.isNotificationVibrateOn(activity);
	}

	@JavascriptInterface
	public void setNotificationSoundStatus(boolean status){
		User.setNotificationSoundStatus(activity, status);
	}

	@JavascriptInterface
	public void sendToBack() {
		activity.moveTaskToBack(true);

	}

	@JavascriptInterface
	public void clearCache() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webApp.clearCache(true);
			}
		});
	}

	@JavascriptInterface
	public void startActivity(String id) {
		// The string becomes the intent's data URI for the activity class chosen by
		// getNewActivityClass.
		Intent newActivity = new Intent(activity, activity.getNewActivityClass());
		newActivity.setData(Uri.parse(id));

		activity.startActivity(newActivity);
	}

	@JavascriptInterface
	public void setNotificationVibrateStatus(boolean status){
		User.setNotificationVibrateStatus(activity, status);
	}

	@JavascriptInterface
	public void unlockOrientation(){
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@JavascriptInterface
	public void lockOrientation(int orientation) {
		// The integer goes straight to setRequestedOrientation, so the page must send an
		// ActivityInfo SCREEN_ORIENTATION value.
		activity.setRequestedOrientation(orientation);
	}

	/******************************************************************/
	// END JavaScript methods

	// Return "false" if web app will override back button manner, return "true" otherwise
	public boolean callBackPressed() {
		// When the page has taken control, it gets backPressed() and the host must not act on the
		// key itself.
		if (is_web_app_in_control){
			callWebApplicationMethod("backPressed");
		}
		return !is_web_app_in_control;
	}

	public boolean inControll() {
		return is_web_app_in_control;
	}

	public void navigate(String url) {
		String[] params = { url };
		callWebApplicationMethod("navigate", params);
	}


	// Set DeviceID
	public void setDeviceID(String device_id) {
		callWebApplicationMethod("setDeviceID", device_id);
	}


	public void callWebApplicationMethod(String method_name) {

		// Only arguments are escaped, so method_name must be a plain function name. The three
		// overloads differ only in how the argument list is built.
		final String action_call = "javascript:window.WebApplicationService."
				+ method_name + "()";

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webApp.loadUrl(action_call);
			}
		});

	}

	public void callWebApplicationMethod(String method_name, String[] params) {

		String action_call = "javascript:window.WebApplicationService."
				+ method_name + "(";

		// A null array produces "()". For {"a", "it's"} the URL is
		// javascript:window.WebApplicationService.navigate('a','it\'s').
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// A null element becomes the quoted text 'null', because escapeJsString returns
				// null and string concatenation prints it.
				action_call += "'" + escapeJsString(params[i]) + "'";
				if (i < params.length - 1) {
					action_call += ",";
				}
			}
		}
		action_call += ")";
		final String call = action_call;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webApp.loadUrl(call);
			}
		});
	}

	public void callWebApplicationMethod(String method_name, final String param) {

		// Single-argument form; a null param likewise reaches the page as the string 'null'.
		final String action_call = "javascript:window.WebApplicationService."
				+ method_name + "('" + escapeJsString(param) + "')";

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webApp.loadUrl(action_call);
			}
		});

	}

	// Escapes a value so it stays inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again: a\b'c becomes a\\b\'c.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	public void regResult(int res) {
		// The number reaches the page as a quoted string, so 1 arrives as '1'; purchaseResult does
		// the same.
		callWebApplicationMethod("onRegisterResult", new String[] { String
				.valueOf(res) });
	}

	public void purchaseResult(int result) {
		callWebApplicationMethod("onPurchaseResult", new String[] { String
				.valueOf(result) });
	}

	public void onStart() {
		callWebApplicationMethod("onStart");
	}

	public void onStop() {
		callWebApplicationMethod("onStop");
	}

	public void onResume() {
		callWebApplicationMethod("onResume");
	}

	public void onPause() {
		callWebApplicationMethod("onPause");
	}

	public void onDestroy() {
		callWebApplicationMethod("onDestroy");
	}

	public void showSignal(String signal_id) {
		// String.valueOf turns a null id into "null", which the page then receives as a string.
		callWebApplicationMethod("showSignal",
				new String[] { String.valueOf(signal_id) });
	}

	/**
	 * Host-side handlers: purchase and close are forwarded from page calls, and register is not
	 * called from this class.
	 */
	public static abstract class WebServiceListener {

		public abstract void purchase(String productID);

		public abstract void close();

		public abstract void register();


	}
}
