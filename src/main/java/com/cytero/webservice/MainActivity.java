/*
 * Gives BaseActivity the concrete app. The layout, views, server URL, domain, contact address and
 * GCM sender id all come from resources. The connection-error dialog offers only a retry through
 * connect(). onCreate sets the content view before the base setup runs, then starts referrer
 * tracking.
 */
package com.cytero.webservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cytero.base.BaseActivity;
import com.cytero.commonutills.ReferrerTracking;

public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate looks up the web view and the loader first
		setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);
		// Runs after the base setup. In ServerJobsTest, launching the activity is what posts a
		// saved install referrer once.
		ReferrerTracking.init(this);
	}

	@Override
	public String getContactEmail() {
		return getString(R.string.contact_email);
	}

	@Override
	public String getServerURL() {
		return getString(R.string.server_url);
	}

	@Override
	public String getAppDomain() {
		return getString(R.string.app_domain);
	}

	@Override
	public Class getNewActivityClass() {
		// The activity the bridge's startActivity opens for a URL: BridgeTest sees a new
		// MainActivity with the URL as its data.
		return MainActivity.class;
	}

	@Override
	public FrameLayout getWebViewFrame() {
		return (FrameLayout) findViewById(R.id.web_view_frame);
	}

	@Override
	protected View getLoaderView() {
		return findViewById(R.id.loader);
	}

	@Override
	public String getSenderID() {
		return getString(R.string.sender_id);
	}

	@Override
	protected WebView getWebView() {
		return (WebView) findViewById(R.id.web_view);
	}

	@Override
	protected Dialog setupConnectionErrorScreen() {
		return new AlertDialog.Builder(this)
				.setMessage(R.string.connection_error)
				.setCancelable(false)
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retrying loads the app URL again. ShellTest counts this as one more load
						// of APP_URL.
						connect();
					}
				}).create();
	}
}
