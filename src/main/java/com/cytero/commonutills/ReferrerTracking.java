/*
 * Caches an install referrer string in the "agent" preferences file and reports it to the server
 * until a success flag is stored there. saveReferrer only caches the string. trackReferrer and
 * init post it through an asynchronous request while "ref_reged" is false. The response handler
 * sets "ref_reged" only when the reply's "result" field is 1, so a failed or unparsable reply
 * leaves the cached referrer to be resent on the next init.
 */
package com.cytero.commonutills;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytero.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferrerTracking {

	public static final String SP_REFERRER = "referrer";
	public static final String SP_UNTRACKED = "is_untracked";
	public static final String SP_KEY = "referrer";

	public static void saveReferrer(Context c, String rawReferrer){
		SharedPreferences sp = c.getSharedPreferences("agent", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SP_REFERRER,rawReferrer);
		editor.commit();
	}

	public static void trackReferrer(BaseActivity c, String ref){
		if(ref==null){
			return;
		}

		// Empty referrers are ignored, and an already registered device posts nothing. The post is
		// asynchronous, so caching right after it keeps the referrer available to init if the
		// request fails.
		if (ref != null && !isRefRegistered(c)&&!ref.equals("")) {
			postReferrer(c, ref);
			c.getSharedPreferences("agent", Context.MODE_PRIVATE).edit().putString(SP_REFERRER,ref).commit();
		}
	}

	private static void postReferrer(BaseActivity c, String rawReferrer) {
		final SharedPreferences sp = c.getSharedPreferences("agent", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = sp.edit();

		String device_id = CommonUtills.getDeviceId(c);

		List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);
		postParams.add(new BasicNameValuePair("act", "track_ref"));
		postParams.add(new BasicNameValuePair("device_id", device_id));
		postParams.add(new BasicNameValuePair("referrer", rawReferrer));

		AsyncPostRequest request = new AsyncPostRequest(c.getServerURL(),
				postParams, new CommonUtills.PostListenerJSON() {

					public void onFinish(JSONObject result) {
						try {
							// A reply without an integer "result" throws JSONException, which is
							// swallowed, so the flag stays false and a later init retries.
							int status = result.getInt("result");
							if (status == 1) {
								// The editor was taken when the request was built, so this commit
								// writes to the same "agent" file that isRefRegistered reads.
								edit.putBoolean("ref_reged", true).commit();
							}
						} catch (JSONException e) {
						}
					}
				});

		request.execute();
	}

	/**
	 * Resends a referrer that was cached earlier, by saveReferrer or trackReferrer, but never
	 * confirmed; an empty cache means nothing to send.
	 */
	public static void init(BaseActivity c) {
		if (!isRefRegistered(c)) {
			String cachedRef = c.getSharedPreferences("agent", Context.MODE_PRIVATE).getString(
					SP_REFERRER, "");
			if (!cachedRef.equals("")) {
				postReferrer(c, cachedRef);
			}
		}
	}

	public static String getReferrer(Context c) {
		return c.getSharedPreferences("agent", Context.MODE_PRIVATE).getString(SP_REFERRER, "");
	}

	public static boolean isRefRegistered(Context c) {
		return c.getSharedPreferences("agent", Context.MODE_PRIVATE).getBoolean("ref_reged", false);
	}

}
