/*
 * Hosts a web application inside a WebView and links it to native services through a JavaScript
 * bridge. onCreate gets the WebView and loader view from subclass hooks. connect() then sets up
 * the WebView once, sends any deep link or signal from the launching intent to the page, or else
 * loads the app URL, and starts a purchase service whose results return to the page through the
 * bridge. Lifecycle callbacks are passed on to the bridge. Page load errors retry connect() until
 * a growing limit shows the subclass's error dialog. A nested chrome client opens popup windows in
 * dialogs and runs file pickers whose results arrive in onActivityResult.
 */
package com.cytero.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cytero.commonutills.CommonUtills;
import com.cytero.webservice.DeviceWebApplicationService;
import com.cytero.webservice.DeviceWebApplicationService.WebServiceListener;
import com.cytero.webservice.PurchaseService;
import com.cytero.webservice.PurchaseService.PurchaseServiceConnectionResult;
import com.cytero.webservice.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the server and domain, the WebView and its frame, the loader view and the
 * connection-error dialog; the loading, routing and lifecycle flow is driven from here.
 */
public abstract class BaseActivity extends Activity {
	
	
	/**
	 * Set in onCreate to the activity being created and returned by getMainActivity.
	 */
	private static BaseActivity instance;

	/**
	 * One request code is shared by all three openFileChooser variants, so onActivityResult can
	 * pick out the picker's result before passing the rest to the purchase service.
	 */
	private static final int FILECHOOSER_RESULTCODE = 199;

	/**
	 * When this is nonzero at onResume, it is handed to the bridge if one exists and then reset to
	 * 0, so each value is handled at most once.
	 */
	public static int REG_RESULT=0;

	public static boolean intial_load=true;

	public static final String GET_PARAM_DID = "android_device_id";
	
	/**
	 * Form keys used by registerUser and getParams; the act value selects the server-side action.
	 */
	public static String KEY_ACT = "act";
	public static String KEY_DID = "device_id";
	public static String KEY_FNAME = "fname";
	public static String KEY_LNAME = "lname";
	public static String KEY_EMAIL = "email";
	public static String KEY_MOBILE = "mobile";
	public static String KEY_TYPE = "type";
	public static String KEY_SIGNATURE = "signature";
	public static String KEY_SIGNED_DATA = "signed_data";

	/**
	 * Intent extra key whose value is shown as a signal, either through the bridge or by loading
	 * the app URL with the id as its fragment.
	 */
	public static final String SIGNAL_ID = "signalId";
	
	

	/**
	 * Reused in onPageFinished to check for low memory after each page load.
	 */
	private ActivityManager activityManager;
	private ActivityManager.MemoryInfo memoryInfo;

	/**
	 * Upload callback waiting for a file chooser result; it is set by the chooser hooks and
	 * cleared after one result is delivered.
	 */
	private ValueCallback<Uri> mUploadMessage;

	private WebView webApp;

	private WebView mWebviewPop;

	/**
	 * connect() runs its body only while this is false.
	 */
	private boolean isLoading = false;

	protected int numOfRetries = 0;
	

	private boolean page_load_error = false;

	/**
	 * Marks that one-time setup (WebView settings, bridge, purchase service) has run, so later
	 * connect() calls only route or reload content.
	 */
	protected boolean setupComplete=false;

	protected View loader;

	private ProgressDialog pdialog;

	protected DeviceWebApplicationService webApplicationService;

	private PurchaseService purchaseService;
	
	/**
	 * Retry policy for page load errors, applied in onReceivedError together with retry_inc and
	 * current_connection_try.
	 */
	protected int max_connection_retries=5;
	
	protected int retry_inc=5;
	
	protected int current_connection_try=0;
	
	protected int max_hang_duration=5;

	/**
	 * Preference file and key for the registration flag that registerUser writes and
	 * checkUserRegistered reads; they are separate from the "agent" preferences.
	 */
	private static final String SHAREDPREF_ID="SHAREDPREF_ID";
	
	private static final String KEY_LAST_CONNECTION="last_connection";
	
	private static final String PREF_USER_REGED="USER_REGED";
	
	/**
	 * onResume reconnects when there is no bridge and the stored last connection is at least this
	 * many minutes old.
	 */
	private static final int MINUTES_TO_TIMEOUT=5;
	
	private boolean inWebAppPage=false;
	private SharedPreferences sharedPreferences;

	protected Dialog connectionErrorAlert;
	
	/**
	 * When true, setupWebViewCache turns on the WebView app cache and points it at the app's cache
	 * directory.
	 */
	protected boolean enableCache=false;
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hardware acceleration is requested for the window before any views are set up.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	
		instance=BaseActivity.this;
		
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		memoryInfo = new ActivityManager.MemoryInfo();
		 
		webApp=getWebView();
		webApp.setVisibility(View.VISIBLE);
		// Remote debugging of WebView content is turned on only for debuggable builds, and only
		// from KitKat on, where the API exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)){ 
					WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		
		loader=getLoaderView();

		// The "agent" preferences are read by checkLastConnectionTimedOut.
		sharedPreferences=getSharedPreferences("agent", Context.MODE_PRIVATE);
		
		setLoading(true);
		
		// The error dialog is built before the first connect(), so it is ready when load retries
		// run out.
		connectionErrorAlert=setupConnectionErrorScreen();
		
		connect();
		
		// Shared spinner for showProgressSpinner and hideProgressSpinner; because it is
		// cancelable, the back key can dismiss it.
		pdialog = new ProgressDialog(BaseActivity.this, R.style.MyProgressDialogStyle);
		pdialog.setMessage("Loading");
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setCancelable(true);
	}

	/**
	 * Throws if no instance has been created yet; otherwise returns the most recently created
	 * instance, which may not be this one.
	 */
	public BaseActivity getMainActivity() throws Exception{
		if(instance==null){
			throw new Exception();
		}
		return instance;
	}

	/**
	 * Both spinner methods post to the UI thread, so code off that thread, such as JavaScript
	 * interface calls, can use them.
	 */
	public void showProgressSpinner(){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pdialog.show();
			}
		});
	}

	public void hideProgressSpinner(){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pdialog.hide();
			}
		});

	}
	

	/**
	 * onStart, onStop and onPause pass the call to the bridge only after connect() has created it;
	 * before that they only call super.
	 */
	@Override
	protected void onStart() {
		if(webApplicationService!=null){
			webApplicationService.onStart();
		}
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		if(webApplicationService!=null){
			webApplicationService.onStop();
		}
		super.onStop();
	}

	@SuppressWarnings("unused")
	public void showLoader(){
		setLoading(true);
	}

	@SuppressWarnings("unused")
	public void hideLoader(){
		setLoading(false);
	}	

	/**
	 * Returns a builder with a continue button that cancels the dialog; the caller sets the rest.
	 */
	private Builder getBuilder(){
		AlertDialog.Builder b=new Builder(BaseActivity.this);
		b.setPositiveButton(getString(R.string.continue_str), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return b;
	}

	/**
	 * Reads the flag that registerUser sets; it stays false until a registration gets an OK or
	 * ALREADY_REG result.
	 */
	public static boolean checkUserRegistered(Context context) {
		SharedPreferences preferences=context.getSharedPreferences(SHAREDPREF_ID, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREF_USER_REGED, false);
	}
	
	public String getCurrentOperatingServer(){
		return getServerURL();
	}

	/**
	 * Runs synchronously, because post performs the HTTP request on the calling thread.
	 */
	public void registerUser(Context context, String gcmId) {
		String deviceId = CommonUtills.getDeviceId(context);
		String[] email = CommonUtills.getMailAddresses(context);
		String deviceName = CommonUtills.getDeviceName();
		int osVersion = CommonUtills.getOSVersion();
		List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);
		postParams.add(new BasicNameValuePair(KEY_ACT, "reg"));
		postParams.add(new BasicNameValuePair(KEY_DID, deviceId));
		postParams.add(new BasicNameValuePair("gcm_id", gcmId));
		postParams.add(new BasicNameValuePair("email", Arrays.toString(email)));
		postParams.add(new BasicNameValuePair("device_type", deviceName));
		postParams.add(new BasicNameValuePair("os_version",Integer.toString(osVersion)));

		JSONObject response = post(getServerURL(), postParams);
		try {
			// A null response, any other result, or a missing result key (JSONException) leaves
			// the registration flag unchanged.
			if(response!=null && (response.getString("result").equals("OK") || response.getString("result").equals("ALREADY_REG"))){
				SharedPreferences sharedPreferences=context.getSharedPreferences(SHAREDPREF_ID, Context.MODE_PRIVATE);
				sharedPreferences.edit().putBoolean(PREF_USER_REGED, true).commit();
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Sends params form-encoded and parses the whole response body as one JSON object; an I/O
	 * error or a non-JSON body is logged and gives null.
	 */
	public static JSONObject post(String url,List<NameValuePair> params) {
		HttpClient httpClient= new DefaultHttpClient();
		HttpPost httpPost=new HttpPost(url);
		JSONObject json=null;
		try{
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response=httpClient.execute(httpPost);
			json=new JSONObject(EntityUtils.toString(response.getEntity()));
		}catch(IOException e){
			Log.e("IO exception", Log.getStackTraceString(e));
		}catch(JSONException e){
			Log.e("json error",Log.getStackTraceString(e));
		}
		return json;
	}
	
	/**
	 * Base parameters, action and device id, to which callers add their own.
	 */
	public static List<NameValuePair>  getParams(Context context, String action_key) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		params.add(new BasicNameValuePair(KEY_ACT,action_key));
		params.add(new BasicNameValuePair(KEY_DID, CommonUtills.getDeviceId(context)));
		return params;
	}
	public abstract String getContactEmail();
	
	public abstract String getServerURL();
	
	public abstract String getAppDomain();
	
	public abstract Class getNewActivityClass();
	
	public abstract FrameLayout getWebViewFrame();
	
	protected abstract View getLoaderView();
	
	public abstract String getSenderID();
	
	/**
	 * Used straight away in onCreate, so a null return fails there.
	 */
	protected abstract WebView getWebView();
	 
	
	@Override
	protected void onPause() {
		if(webApplicationService!=null){
			webApplicationService.onPause();
		}
		super.onPause();
	}
	
	/**
	 * With a bridge, the page is told it became active; without one, the app reconnects only if
	 * the stored last connection is at least MINUTES_TO_TIMEOUT old.
	 */
	@Override
	public void onResume() {
		if(webApplicationService!=null){
			webApplicationService.callWebApplicationMethod("appBecameActive");
			webApplicationService.onResume();
		}else if(checkLastConnectionTimedOut()){
			connect();
		}
		if(REG_RESULT!=0){
			if(webApplicationService!=null)
				webApplicationService.regResult(REG_RESULT);
			REG_RESULT=0;
		}
		super.onResume();
	}

	/**
	 * Order matters: the settings step creates and registers the bridge before any page loads, and
	 * a deep link in the intent takes the place of the default load.
	 */
	protected void connect() {
		if(!isLoading){
			page_load_error=false;
			numOfRetries=0;			
			setLoading(true);	
			
			if(!setupComplete){
				setupWebViewSettings();
			}
			
			if (!checkIntentForUrl(getIntent())){
				loadWebApplication();
			}
			
			if(!setupComplete){
				// Requested only on first setup; purchases through the bridge listener can start
				// only once onConnected has stored the service, and results are passed to the
				// page.
				PurchaseService.getInstance(this, new PurchaseServiceConnectionResult() {
					
					@Override
					public void onPurchaseResult(int result) {
						webApplicationService.purchaseResult(result);
					}
					
					@Override
					public void onConnectionFailed() {
					}
					
					@Override
					public void onConnected(PurchaseService s) {
						purchaseService=s;
					}
				});
			}
			
		
			
			setupComplete=true;
		}		
	}
	
	/**
	 * Loads the app root unless the intent carries a signal id; in that case showSignal does the
	 * loading.
	 */
	protected void loadWebApplication() {
		if(webApp==null)
			finish();
		if (!checkIntentForSignal(getIntent())){
			webApp.loadUrl(getAppUrl());
		}
		
	}

	private String getAppUrl() {
		return getWebAppURL();
	}
	
	private String getAppUrl(String signal_id) {
		return getAppUrl()+"#"+signal_id;
	}
	

	/**
	 * Turns on DOM storage, file access and JavaScript; the app cache follows enableCache.
	 */
	private void setupWebViewCache() {
		webApp.getSettings().setDomStorageEnabled(true);
		if(enableCache)
			webApp.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
		webApp.getSettings().setAllowFileAccess(true);
		webApp.getSettings().setAppCacheEnabled(enableCache);
		webApp.getSettings().setJavaScriptEnabled(true);
		webApp.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
	}
	
	/**
	 * Supporting multiple windows, and letting scripts open them, sends window.open calls to
	 * UriChromeClient.onCreateWindow.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setupWebViewSettings() {
		WebSettings s=webApp.getSettings();
		s.setJavaScriptEnabled(true);
		s.setSupportMultipleWindows(true);
		webApp.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		s.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
		webApp.getSettings().setUseWideViewPort(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		webApp.getSettings().setRenderPriority(RenderPriority.HIGH);
		// Uses a hardware layer from KitKat on and a software layer on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webApp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webApp.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		setupWebViewCache();
		webApp.setWebChromeClient(new UriChromeClient());
		
		webApp.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result=true;
				// For example, "action:purchase:gold" gives the package id "gold"; any failure,
				// such as the purchase service not being connected yet, is swallowed and the
				// WebView loads nothing.
				if(url.indexOf("action:purchase:")>-1){
					try{
					String package_id=url.split("action:purchase:")[1];
					purchaseService.doInAppPurchaseForResult(package_id, BaseActivity.this);
					}catch(Exception e){
						
					}
				}else{
					// A link stays in the WebView only if it is on the app domain and is plain
					// http or carries inapp=true; in that case super returns false and the WebView
					// loads it. Every other link is opened by CommonUtills.openUrl.
					if (isAppDomainUrl(url) && (url.startsWith("http://") || url.indexOf("inapp=true")>-1)) {
						inWebAppPage=true;
						result=super.shouldOverrideUrlLoading(view, url);
					}else{
						inWebAppPage=false;
						CommonUtills.openUrl(BaseActivity.this, url);
					}
				}
				return result;
			}


			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setLoading(false);
				activityManager.getMemoryInfo(memoryInfo);
				if (memoryInfo.lowMemory) {// if there is low memory, try to free
					Log.i("webApp","memory low, freeing webApp cache and memory");
					webApp.clearCache(false);
					webApp.freeMemory();
				}

				 webApplicationService.callWebApplicationMethod("webAppLoaded",CommonUtills.getDeviceId(BaseActivity.this));
			}


			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if(current_connection_try>=max_connection_retries){
					current_connection_try=0;
					max_connection_retries+=retry_inc;
					notifyConnectionError();
				} else {
					current_connection_try+=1;
					connect();
				}
			}
		});

		// Created only during first setup, so there is one bridge per activity; page scripts reach
		// it as AndroidService.
		webApplicationService=getWebApplicationService();
		webApp.addJavascriptInterface(webApplicationService, "AndroidService");
	}

	/**
	 * Protected so that subclasses can supply another bridge. The listener's close finishes the
	 * activity, and purchase returns result 0 while no purchase service is connected.
	 */
	protected DeviceWebApplicationService getWebApplicationService() {
		return new DeviceWebApplicationService(webApp, this, new WebServiceListener(){
				@Override
				public void close() {
					finish();
				}

				@Override
				public void register() {
				}

				@Override
				public void purchase(String item_id) {
					if(purchaseService!=null){
						purchaseService.doInAppPurchaseForResult(item_id, BaseActivity.this);
					}else{
						webApplicationService.purchaseResult(0);
					}
				}
			});
	}

	
	/**
	 * May return null; notifyConnectionError then tries to build it again and returns without
	 * showing anything if that also gives null.
	 */
	protected abstract Dialog setupConnectionErrorScreen();
	
	/**
	 * The loader stays visible behind the error dialog.
	 */
	public void notifyConnectionError() {
		setLoading(true);
		if(connectionErrorAlert==null){
			connectionErrorAlert=setupConnectionErrorScreen();
			if(connectionErrorAlert==null){
				return;
			}
		}
		connectionErrorAlert.show();
	}


	/**
	 * An app-domain link in the new intent is navigated to; only when there is none is a signal
	 * extra checked.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (!checkIntentForUrl(intent)){
			checkIntentForSignal(intent);
		}
	}

	/**
	 * Returns true when a signal id was found and shown, so loadWebApplication skips its default
	 * load.
	 */
	private boolean checkIntentForSignal(Intent intent) {
		boolean result=false;
		Bundle b= intent.getExtras();
		if(b!=null && b.containsKey(SIGNAL_ID)){
			String signal_id=b.getString(SIGNAL_ID);
			showSignal(signal_id);
			result=true;
		}
		return result;
	}

	/**
	 * If the bridge reports inControll, the running app shows the signal; otherwise the page is
	 * fully reloaded with the id as fragment. Nothing happens while webApp is null.
	 */
	private void showSignal(String signal_id) {
		if(webApp!=null){
			if(webApplicationService!=null && webApplicationService.inControll()){
				webApplicationService.showSignal(signal_id);
			}else{
				webApp.loadUrl(getAppUrl(signal_id));
			}
		}
	}

	/**
	 * A missing timestamp defaults to now, giving a difference of 0 and no timeout. For example,
	 * 330000 ms gives 330 s, which is 5 minutes, so this returns true.
	 */
	private boolean checkLastConnectionTimedOut() {
		long now=System.currentTimeMillis();
		long then=sharedPreferences.getLong(KEY_LAST_CONNECTION, now);
		
		long diff = now - then;
		int seconds = (int) diff / 1000;
		int minutes = seconds / 60;
		return (minutes >= MINUTES_TO_TIMEOUT);
	}

	/**
	 * Handles only http(s) links on the app domain, through the bridge when it is in control or
	 * else by loading them directly. Returns false when neither is available, so the caller does
	 * its default load.
	 */
	private boolean checkIntentForUrl(Intent intent) {
		String link = intent.getDataString();
		if (link != null && isAppDomainUrl(link)) {
			if(webApplicationService!=null && webApplicationService.inControll()){
				webApplicationService.navigate(link);
			}else if(webApp!=null){
				webApp.loadUrl(link);
			}else{
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean isAppDomainUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
			return false;
		}
		String domain = getAppDomain();
		return domain != null && (domain.equalsIgnoreCase(uri.getAuthority()) || domain.equalsIgnoreCase(uri.getHost()));
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			// A cancel or a missing intent passes null, so the page's upload callback always gets
			// an answer.
			Uri result = data == null || resultCode != RESULT_OK ? null: data.getData();
			
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
		// Every result, including file chooser results, is also passed to the purchase service.
		if(purchaseService!=null){
			purchaseService.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override 
	public void onBackPressed() {
		// Inside the app domain the bridge sees the back press first; a false result from
		// callBackPressed means the page handled it, so nothing more is done.
		if(webApp!=null && webApp.getUrl()!=null && webApp.getUrl().indexOf("://"+getAppDomain())>-1){
			// the web application may keep the back press for itself
			if(webApplicationService!=null && !webApplicationService.callBackPressed()){
				return;
			}
		}
		
		// Otherwise the WebView goes back in its history, or the activity finishes when there is
		// none.
		if (webApp.canGoBack()){
			webApp.goBack();
		} else {
			finish();
		}
    }	

	@Override 
	protected void onDestroy() {
		// The bridge is cleaned up before super and the purchase service after it.
		if(webApplicationService!=null){
			webApplicationService.onDestroy();	
		}
		super.onDestroy();
		if(purchaseService!=null){
			purchaseService.onDestroy();
		}
	}


	/**
	 * Opens script-created windows in a dialog that holds a new WebView, and supplies the file
	 * chooser hooks that the WebView calls.
	 */
	class UriChromeClient extends WebChromeClient {


		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,boolean isUserGesture, Message resultMsg) {
			// Each popup has its own spinner, separate from the pdialog field.
			final ProgressDialog pdialog = new ProgressDialog(BaseActivity.this, R.style.MyProgressDialogStyle);
			pdialog.setMessage("Loading");
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.setCancelable(true);
			// Handle the creating window
			WebView newWebView = new WebView(BaseActivity.this) {
				private boolean loadershowing=true;

				@Override
				public boolean onCheckIsTextEditor() {
					return true;
				}

				// The first redraw that has content height above 0 dismisses the spinner, and this
				// happens once per popup.
				@Override
				public void invalidate() {
					super.invalidate();
					int h = getContentHeight();
					if (loadershowing && h > 0) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pdialog.dismiss();
							}
						});
						loadershowing=false;
					}
				}
			};
			newWebView.getSettings().setJavaScriptEnabled(true);
			newWebView.getSettings().setSupportZoom(true);
			newWebView.getSettings().setBuiltInZoomControls(true);
			newWebView.getSettings().setSupportMultipleWindows(true);

			// set the new WebView as the WebViewTransport object in resultMsg 
			WebViewTransport transport = (WebViewTransport) resultMsg.obj;
			// Giving the new view to the transport and sending the message lets the opening page's
			// window load into it.
			transport.setWebView(newWebView);
			resultMsg.sendToTarget(); // send dispatch the message

			// create the Dialog and contain the WebView in the WebViewTransport message
			AlertDialog.Builder dialog = new AlertDialog.Builder(BaseActivity.this, R.style.MyAlertDialogStyle);
			dialog.setView(newWebView);
			final AlertDialog d = dialog.show();
			// The dialog takes 99% of the screen width, e.g. 1069 px on a 1080 px screen, and the
			// full height.
			int width = (int) (getResources().getDisplayMetrics().widthPixels*0.99); 				 
			d.getWindow().setLayout(width, LayoutParams.MATCH_PARENT);
			d.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing a popup calls onResume, which tells the page again that it became
					// active.
					onResume();

				}
			});
			newWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,String url) {
					// Every link in the popup loads inside the popup.
					view.loadUrl(url);
					return true;
				}

			});

			newWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onCloseWindow(WebView window) {
					// A window.close in the popup dismisses its dialog.
					d.dismiss();
				}
			});
			pdialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the popup's spinner also closes the popup.
					d.dismiss();					
				}
			});
			pdialog.show();
			return true;
		}

		@Override 
		public void onCloseWindow(WebView window)  {
			Log.d("onCloseWindow", "called");

		}

		// File upload hooks called by the WebView; the result arrives in onActivityResult
		public void openFileChooser(ValueCallback<Uri> uploadMsg)
		{
			// The callback is stored before the picker starts so that onActivityResult can finish
			// it; a new chooser replaces one that has not been answered.
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			BaseActivity.this.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
		}

		/**
		 * This variant ignores the accept type and offers files of any type.
		 */
		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback uploadMsg, String acceptType)
		{
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			BaseActivity.this.startActivityForResult(Intent.createChooser(i,"File Browser"), FILECHOOSER_RESULTCODE);
		}


		/**
		 * Ignores acceptType and capture and offers images only.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
		{
			mUploadMessage = uploadMsg;  
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");  
			BaseActivity.this.startActivityForResult( Intent.createChooser( i, "File Chooser" ), BaseActivity.FILECHOOSER_RESULTCODE );

		}

	}
	
	/**
	 * Does nothing when the subclass supplied no loader view.
	 */
	public void setLoading(boolean show_loader){
		if(loader!=null)
			loader.setVisibility(show_loader? View.VISIBLE : View.GONE);
	}
	
	/**
	 * True while setLoading last made the loader visible.
	 */
	public boolean isLoaderShowing(){
		return loader.getVisibility()==View.VISIBLE;
	}

	public String getWebAppURL(){
		return "http://"+getAppDomain()+"/";
	}

}
