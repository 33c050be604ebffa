/*
 * Sends one form post to url with params off the main thread through BaseActivity.post, then
 * passes the answer to the callback on the main thread.
 */
package com.cytero.commonutills;

import android.os.AsyncTask;

import com.cytero.base.BaseActivity;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class AsyncPostRequest extends AsyncTask<Void, Void, JSONObject> {

	private String url;
	private List<NameValuePair> params;
	private CommonUtills.PostListenerJSON callback;

	public AsyncPostRequest(String url, List<NameValuePair> params, CommonUtills.PostListenerJSON callback) {
		this.url = url;
		this.params = params;
		this.callback = callback;
	}

	@Override
	protected JSONObject doInBackground(Void... nothing) {
		// Runs on a background thread, and execute() queues these tasks one after another, so
		// posts are answered in the order they were started.
		return BaseActivity.post(url, params);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// no answer: an empty object, so that the callback ends in its JSONException branch
		callback.onFinish(result != null ? result : new JSONObject());
	}
}
