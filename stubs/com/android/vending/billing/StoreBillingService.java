// Stand-in for the store's billing service: a binder that answers as a store would for a user
// who has not paid. Billing is supported; a buy request hands back the store's purchase screen,
// which buys nothing here. Only a caller's own setOwned(true) makes it answer that the item is
// already owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StoreBillingService extends IInAppBillingService.Stub {

	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private final Context mContext;
	private boolean mOwned;

	public StoreBillingService(Context context) {
		mContext = context;
	}

	public void setOwned(boolean owned) {
		mOwned = owned;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (mOwned) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return answer;
		}
		Intent purchase = new Intent(ACTION_PURCHASE)
				.setPackage("com.android.vending")
				.putExtra("packageName", packageName)
				.putExtra("sku", sku);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}
}
