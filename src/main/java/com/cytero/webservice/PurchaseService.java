/*
 * getInstance binds to the store's billing service and reports through one listener:
 * onConnectionFailed if binding is refused, onConnected once the binder arrives, and
 * onPurchaseResult with 1 for paid or 0 otherwise. service stays null until onServiceConnected, so
 * purchases must wait for onConnected. The owning activity must forward onActivityResult so
 * answers from the purchase screen reach the listener, and call onDestroy to unbind.
 */
package com.cytero.webservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

// Runs in-app purchases through the store's billing service (in-app billing v3)
public class PurchaseService {

	/**
	 * onActivityResult matches on this code; BridgeTest feeds 1001 directly.
	 */
	private static final int REQUEST_PURCHASE = 1001;

	private Activity activity;
	private PurchaseServiceConnectionResult listener;
	private IInAppBillingService service;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Only after this assignment can doInAppPurchaseForResult reach the store.
			service = IInAppBillingService.Stub.asInterface(binder);
			listener.onConnected(PurchaseService.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, service is null again until the system reconnects.
			service = null;
		}
	};

	private PurchaseService(Activity activity, PurchaseServiceConnectionResult listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public static PurchaseService getInstance(Activity activity, PurchaseServiceConnectionResult listener) {
		PurchaseService purchaseService = new PurchaseService(activity, listener);
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding is refused, the listener hears it before getInstance returns, so at that
		// point it has no instance to use yet.
		if (!activity.bindService(intent, purchaseService.connection, Context.BIND_AUTO_CREATE)) {
			listener.onConnectionFailed();
		}
		return purchaseService;
	}

	// the store answers at once, or hands back a purchase screen whose answer comes to onActivityResult
	public void doInAppPurchaseForResult(String itemId, Activity activity) {
		try {
			// API version 3, item type "inapp" and an empty developer payload.
			Bundle answer = service.getBuyIntent(3, activity.getPackageName(), itemId, "inapp", "");
			PendingIntent purchaseScreen = answer.getParcelable("BUY_INTENT");
			if (purchaseScreen != null) {
				activity.startIntentSenderForResult(purchaseScreen.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
			} else {
				// No purchase screen means the bundle itself carries the outcome.
				listener.onPurchaseResult(paid(answer));
			}
		} catch (RemoteException | IntentSender.SendIntentException e) {
			Log.e("PurchaseService", Log.getStackTraceString(e));
			// Any remote or launch failure is reported as unpaid.
			listener.onPurchaseResult(0);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PURCHASE) {
			// A cancelled screen or missing data counts as 0; only a RESULT_OK intent goes on to
			// paid().
			listener.onPurchaseResult(resultCode == Activity.RESULT_OK && data != null ? paid(data.getExtras()) : 0);
		}
	}

	private static int paid(Bundle answer) {
		// A missing RESPONSE_CODE defaults to 1 and gives 0. Code 0 with INAPP_PURCHASE_DATA gives
		// 1. Code 0 without that data gives 0.
		return answer != null && answer.getInt("RESPONSE_CODE", 1) == 0 && answer.containsKey("INAPP_PURCHASE_DATA") ? 1 : 0;
	}

	public void onDestroy() {
		// Unbinds from the activity given to getInstance, not the one passed to a purchase.
		activity.unbindService(connection);
	}

	public interface PurchaseServiceConnectionResult {

		void onPurchaseResult(int result);

		void onConnectionFailed();

		void onConnected(PurchaseService s);
	}
}
