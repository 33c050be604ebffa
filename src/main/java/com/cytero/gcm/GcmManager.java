package com.cytero.gcm;

import android.os.AsyncTask;
import android.util.Log;

import com.cytero.base.BaseActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmManager {

	// registers with GCM for the activity's sender id off the main thread, then answers on the main thread
	public GcmManager(final BaseActivity activity, final GCMCallback callback) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... nothing) {
				try {
					return GoogleCloudMessaging.getInstance(activity).register(activity.getSenderID());
				} catch (IOException e) {
					Log.e("GcmManager", Log.getStackTraceString(e));
					return null;
				}
			}

			@Override
			protected void onPostExecute(String gcmID) {
				if (gcmID != null) {
					callback.onSuccess(gcmID);
				} else {
					callback.onFail();
				}
			}
		}.execute();
	}
}
