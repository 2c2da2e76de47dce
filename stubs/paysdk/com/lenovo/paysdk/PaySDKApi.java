/*
 * Stand-in for the Lenovo pay SDK (a billing service that no registry serves). It shows no dialog
 * and takes no money: it logs what the real dialog would show and answers unpaid, unless a test's
 * own call to setNextPayPaid asked for one paid answer.
 */
package com.lenovo.paysdk;

import android.app.Activity;
import android.util.Log;

public class PaySDKApi {
	private static final String TAG = "PaySDKApi";
	/** The detail code of the unpaid answer. */
	public static final int NOT_PAID = 1;
	private static boolean nextPayPaid = false;

	public static void init(Activity ac) {
		Log.i(TAG, "init " + ac.getPackageName());
	}

	public static void exit() {
		Log.i(TAG, "exit");
	}

	/** For tests only: the next pay() answers paid. */
	public static void setNextPayPaid() {
		nextPayPaid = true;
	}

	public static void pay(Activity ac, PayRequest request, IPayResultCallback callback) {
		Log.i(TAG, "pay " + request.params + " background " + request.vipBgImage
				+ (request.okButton != null && request.cancelButton != null ? " with buttons" : ""));
		boolean paid = nextPayPaid;
		nextPayPaid = false;
		callback.onPayResult(new IPayResultCallback.ResultBean(paid, paid ? 0 : NOT_PAID));
	}
}
