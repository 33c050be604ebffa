/*
 * GcmManager's answer: onSuccess with the registration id, else onFail.
 */
package com.cytero.gcm;

public interface GCMCallback {

	void onSuccess(String gcmID);

	void onFail();
}
