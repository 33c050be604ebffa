// Stand-in for the store's in-app billing service (com.android.vending.billing.IInAppBillingService), which no
// registry serves: just the members that PurchaseService calls. There is no store on this host, so asInterface
// hands back a local store that answers every purchase unpaid; only a test's own call to Stub.setPaid makes it pay.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	class Stub implements IInAppBillingService {

		private static boolean paid = false;

		public static void setPaid(boolean answerPaid) {
			paid = answerPaid;
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			return new Stub();
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			if (paid) {
				answer.putInt("RESPONSE_CODE", 0);
				answer.putString("INAPP_PURCHASE_DATA", "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
						+ "\",\"purchaseState\":0,\"developerPayload\":\"" + developerPayload + "\"}");
			} else {
				answer.putInt("RESPONSE_CODE", 1); // the user cancelled
			}
			return answer;
		}
	}
}
