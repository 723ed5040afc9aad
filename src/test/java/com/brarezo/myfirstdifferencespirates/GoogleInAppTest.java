/*
 * Binds a billing stub whose support check returns the field supported and whose buy request
 * returns the mutable bundle answer. It then builds a plain activity and a GoogleInApp that
 * records each entitlement callback in entitled. Tests change those fields between calls, and a
 * null entitled means the callback never ran. Purchase screens are detected through the activity's
 * last intent-sender request.
 */
package com.brarezo.myfirstdifferencespirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GoogleInApp's reading of the store's response codes and of the purchase's activity result. */
@RunWith(RobolectricTestRunner.class)
public class GoogleInAppTest {

	private final Bundle answer = new Bundle();
	private int supported;
	private Boolean entitled;
	private Activity activity;
	private GoogleInApp inApp;

	@Before
	public void bind() {
		IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return supported;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				return answer;
			}
		};
		// Registering the stub for the bind intent lets binding connect to it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Store"), store);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		inApp = new GoogleInApp(activity) {
			@Override
			protected void onEntitlementChanged(boolean value) {
				entitled = value;
			}
		};
		// Runs the queued connection callback, so the stub is connected before any test calls in.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private boolean purchaseScreenStarted() {
		return shadowOf(activity).getLastIntentSenderRequest() != null;
	}

	@Test
	public void purchasesAreSupportedOnlyOnCodeZero() {
		assertTrue(inApp.isPurchaseSupported());
		// Any code other than zero, here 3, reports purchases as unsupported.
		supported = 3;
		assertFalse(inApp.isPurchaseSupported());
	}

	@Test
	public void ownedUnlocksAsIntegerOrLong() {
		// Code 7 entitles at once without opening the purchase screen.
		answer.putInt("RESPONSE_CODE", 7);
		inApp.requestPurchase("lvlunlock");
		assertEquals(Boolean.TRUE, entitled);
		entitled = null;
		// The long replaces the int under the same key; both types are read as the code.
		answer.putLong("RESPONSE_CODE", 7L);
		inApp.requestPurchase("lvlunlock");
		assertEquals(Boolean.TRUE, entitled);
		assertFalse(purchaseScreenStarted());
	}

	@Test
	public void okOrNoCodeOpensThePurchaseScreen() {
		// With no response code at all, the buy intent is launched with request code 648.
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
		inApp.requestPurchase("lvlunlock");
		assertEquals(648, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		answer.putInt("RESPONSE_CODE", 0);
		inApp.requestPurchase("lvlunlock");
		assertEquals(648, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertNull(entitled);
	}

	@Test
	public void otherCodesAndTypesDoNothing() {
		answer.putInt("RESPONSE_CODE", 1);
		inApp.requestPurchase("lvlunlock");
		// A string value is not read as a code, so nothing happens.
		answer.putString("RESPONSE_CODE", "7");
		inApp.requestPurchase("lvlunlock");
		assertNull(entitled);
		assertFalse(purchaseScreenStarted());
	}

	@Test
	public void thePurchaseResultEntitlesOnOkOrOwnedOnly() {
		// Results for another request code are ignored.
		inApp.handleActivityResult(1, Activity.RESULT_OK, new Intent());
		assertNull(entitled);
		inApp.handleActivityResult(648, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		assertEquals(Boolean.TRUE, entitled);
		// A cancelled result with code 1 reports entitlement as false.
		inApp.handleActivityResult(648, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(Boolean.FALSE, entitled);
		// An OK result without any code still entitles.
		inApp.handleActivityResult(648, Activity.RESULT_OK, new Intent());
		assertEquals(Boolean.TRUE, entitled);
	}
}
