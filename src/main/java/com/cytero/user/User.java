/*
 * Keeps one cached User, tied to a single activity, whose access token and notification switches
 * live in the "UserKey" preferences file. getLocal reuses that instance only for the same activity
 * object; otherwise it reloads the token from preferences and replaces the instance. login posts
 * the email with the device id, and on a result of 1 stores the returned token before calling
 * onSuccess. The email methods compare and store the current addresses as one Arrays.toString
 * string.
 */
package com.cytero.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cytero.base.BaseActivity;
import com.cytero.commonutills.AsyncPostRequest;
import com.cytero.commonutills.CommonUtills;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/**
	 * Name of the preferences file shared by the instance methods and the static notification
	 * getters and setters.
	 */
	private static String KEY="UserKey";


	public static String KEY_TOKEN = "token";
	public static String KEY_EMAILS = "emails";
	private static String isNotificationVibrateOn="isNotificationVibrateOn";
	private static String isNotificationSoundOn="isNotificationSoundOn";
	private SharedPreferences sp;



	private static User instance;

	private String token;
	private BaseActivity context;

	/**
	 * Reached only through getLocal, which passes the token already read from preferences.
	 */
	private User(BaseActivity c, String access_token) {
		this.token = access_token;
		this.context = c;
		this.sp = c.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}

	public void save() {
		sp.edit().putString(KEY_TOKEN, token)
		.commit();
	}

	/**
	 * Both notification switches read as true until a setter has stored a value.
	 */
	public static boolean isNotificationSoundOn(Context c){
		return c.getSharedPreferences(KEY, Context.MODE_PRIVATE).getBoolean(isNotificationSoundOn, true);
	}

	public static boolean isNotificationVibrateOn(Context c){
		return c.getSharedPreferences(KEY, Context.MODE_PRIVATE).getBoolean(isNotificationVibrateOn, true);
	}

	public static void setNotificationSoundStatus(Context c, boolean status){
		c.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putBoolean(isNotificationSoundOn, status)
				.commit();
	}

	public static void setNotificationVibrateStatus(Context c, boolean status){
		c.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putBoolean(isNotificationVibrateOn, status)
				.commit();
	}


	/**
	 * An empty token is ignored and does not overwrite the stored one; callers must pass a
	 * non-null value, since equals is called on it.
	 */
	public void setToken(String access_token) {
		if (!access_token.equals("")) {
			this.token = access_token;
			save();
			Log.i("User", "new token saved");
		}
	}

	public String getToken() {
		return token;
	}

	public static User getLocal(BaseActivity context) {

		// Compares activity references, so a second activity gets a fresh instance that replaces
		// this one, with its token reloaded from preferences.
		if (User.instance != null && User.instance.context == context) {
			return instance;
		}
		SharedPreferences sp = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With no stored token the user starts with "", which getToken then returns.
		String token = sp.getString(User.KEY_TOKEN, "");


		User.instance = new User(context, token);

		return instance;
	}

	public void login(String email,final LoginCallback callback){

		List<NameValuePair> post_data = new ArrayList<NameValuePair>(2);
		post_data.add(new BasicNameValuePair("act", "login"));
		post_data.add(new BasicNameValuePair("device_id", CommonUtills
				.getDeviceId(context)));
		post_data.add(new BasicNameValuePair("email", email));

		new AsyncPostRequest(context.getServerURL(), post_data,
				new CommonUtills.PostListenerJSON() {

					public void onFinish(JSONObject result) {
						try {
							int status = result.getInt("result");

							if (status == 1) {
								// A reply without a token throws JSONException and ends in
								// onFailed. An empty token still reaches onSuccess, although
								// setToken does not store it.
								String _token = result.getString(KEY_TOKEN);
								User.this.setToken(_token);
								callback.onSuccess(_token);
							} else {

								callback.onFailed();
							}
						} catch (JSONException e) {
							callback.onFailed();
						}

					}
				}).execute();
	}

	/**
	 * Result handlers for login; exactly one method runs for each reply that reaches onFinish.
	 */
	public abstract static class LoginCallback{
		public abstract void onSuccess(String token);

		public abstract void onFailed();
	}

	public boolean checkEmailsUpToDate() {
		String old_emails = sp.getString(KEY_EMAILS, "");


		if (!old_emails.equals(Arrays.toString(CommonUtills.getMailAddresses(context)))) {

			return false;
		}
		return true;
	}

	public String updateEmails(){
		// Writes the same form that checkEmailsUpToDate compares, so it returns true until the
		// address list changes.
		String updated_emails = Arrays.toString(CommonUtills.getMailAddresses(context));
		Log.d("User","emails updated: "+updated_emails);
		sp.edit().putString(KEY_EMAILS, updated_emails).commit();
		return updated_emails;
	}

}
