/*
 * Wraps the in-app billing service interface, version 3. The constructor starts an asynchronous
 * bind, and the connection callback stores the service stub in mService. requestPurchase asks for
 * a buy intent and launches it with request code 648. The activity must forward its results to
 * handleActivityResult, which reports the outcome through the abstract onEntitlementChanged that
 * subclasses implement.
 */
package com.brarezo.myfirstdifferencespirates;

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

public abstract class GoogleInApp {
	private final Activity mParentActivity;
	
	private IInAppBillingService mService;
	/**
	 * mService stays null until onServiceConnected runs and becomes null again on disconnect;
	 * requestPurchase and isPurchaseSupported dereference it, so they need a live connection.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	private static String TAG = "BillingTransactions";
	
	public GoogleInApp(Activity pParent) {
		mParentActivity = pParent;

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricts the bind to the com.android.vending package.
		serviceIntent.setPackage("com.android.vending");
		mParentActivity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void destroy() {
		// Unbinds only while a service is held.
		if (mService != null)
			mParentActivity.unbindService(mServiceConnection);
	}

	public void requestPurchase(String productID) {
		try {
			// Billing API version 3, product type "inapp", empty developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mParentActivity.getPackageName(), productID, "inapp", "");
			int response = getResponseCodeFromBundle(buyIntentBundle);
			// 0 means OK and launches the purchase flow; 7 means already owned and grants the
			// entitlement without a flow; any other code does nothing.
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT"); 
				// 648 is the request code that handleActivityResult matches.
				mParentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 648, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			} else if (response == 7)
				onEntitlementChanged(true);
		} catch (RemoteException e) {
			Log.w(TAG, e);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	public boolean isPurchaseSupported() {
		boolean ret = false;
		try {
			// True only when the service answers 0.
			ret = (mService.isBillingSupported(3, mParentActivity.getPackageName(), "inapp") == 0);
		} catch (RemoteException e) {
			Log.w(TAG, e);
		}
		return ret;
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 648) {
			// A missing RESPONSE_CODE extra defaults to 0 and so counts as success.
			int response = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response == 0 || response == 7)
				onEntitlementChanged(true);
			else
				onEntitlementChanged(false);
		}
	}
	

	/**
	 * The code may arrive as an Integer or a Long; null is treated as 0 (OK), and any other type
	 * yields -1, which requestPurchase ignores.
	 */
	private int getResponseCodeFromBundle(Bundle b) {
		Object r = b.get("RESPONSE_CODE");
		if (r == null) {
			Log.d(TAG, "Bundle with null response code, assuming OK (known issue)");
			return 0;
		} else if (r instanceof Integer)
			return ((Integer)r).intValue();
		else if (r instanceof Long)
			return (int)((Long)r).longValue();
		else {
			Log.w(TAG, "Unexpected type for bundle response code.");
			Log.w(TAG, r.getClass().getName());
		}
		return -1;
	}

	protected abstract void onEntitlementChanged(boolean pValue);
}
