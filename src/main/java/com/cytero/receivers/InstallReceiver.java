/*
 * Takes the "referrer" extra from a received broadcast and only caches it through
 * ReferrerTracking.saveReferrer, without posting it. A later ReferrerTracking.init call sends it,
 * and any exception while reading or saving is logged and dropped.
 */
package com.cytero.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cytero.commonutills.ReferrerTracking;

public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String rawReferrer = intent.getStringExtra("referrer");
			if (rawReferrer != null) {
				ReferrerTracking.saveReferrer(context, rawReferrer);
			}
		} catch (Exception e) {
			Log.e("installReceiver", "referrer was not logged");
		}
	}
}
