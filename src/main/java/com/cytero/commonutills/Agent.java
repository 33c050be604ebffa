/*
 * Collects device facts (Android ID, email-like account names, manufacturer and model, SDK level)
 * as name/value pairs for a form post. getDeviceDataBundle copies the same pairs into a JSON
 * object for the page.
 */
package com.cytero.commonutills;

import android.app.Activity;

import com.cytero.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Agent {

	public static List<NameValuePair> getDeviceData(Activity activity) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair(BaseActivity.KEY_DID, CommonUtills.getDeviceId(activity)));
		data.add(new BasicNameValuePair(BaseActivity.KEY_EMAIL, Arrays.toString(CommonUtills.getMailAddresses(activity))));
		data.add(new BasicNameValuePair("device_type", CommonUtills.getDeviceName()));
		data.add(new BasicNameValuePair("os_version", Integer.toString(CommonUtills.getOSVersion())));
		return data;
	}

	public static JSONObject getDeviceDataBundle(Activity activity) throws JSONException {
		JSONObject bundle = new JSONObject();
		// Builds from getDeviceData, so the form post and the JSON bundle always hold the same
		// names and values.
		for (NameValuePair pair : getDeviceData(activity)) {
			// The names are all distinct, so no put overwrites an earlier pair.
			bundle.put(pair.getName(), pair.getValue());
		}
		return bundle;
	}
}
