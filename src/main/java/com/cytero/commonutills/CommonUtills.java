/*
 * Static helpers that read device facts from the platform (the secure Android ID, account names
 * shaped like email addresses, manufacturer and model, SDK level) and open a URL in whatever app
 * handles it. PostListenerJSON is the callback that AsyncPostRequest answers through.
 */
package com.cytero.commonutills;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommonUtills {

	public interface PostListenerJSON {
		void onFinish(JSONObject result);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String[] getMailAddresses(Context context) {
		List<String> emails = new ArrayList<String>();
		for (Account account : AccountManager.get(context).getAccounts()) {
			// Names that are not addresses are skipped, e.g. a "com.twitter" account named "ann".
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				emails.add(account.name);
			}
		}
		// With no matching accounts this is an empty array, not null.
		return emails.toArray(new String[emails.size()]);
	}

	public static String getDeviceName() {
		// Example: manufacturer "Acme" and model "X1" give "Acme X1".
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static void openUrl(Context context, String url) {
		// The URL opens in an outside app chosen by the system, not in the WebView.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
