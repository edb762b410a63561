/*
 * Stand-in for the app store's in-app billing provider, which R.string.billing_provider_classname
 * names. Billing is supported, so Buy and Restore show, but nothing is ever paid: requestPurchase
 * completes no purchase and answers false, and restoreDatabase finds no purchase. Only a test's own
 * call to setPaidForTest changes that.
 */
package com.brilevio.android.billing;

import android.os.Handler;

import com.brilevio.android.base.BaseActivity;

public class StoreBillingStub implements PurchaseManager {

    private static boolean paidForTest = false;

    private final BaseActivity activity;

    public StoreBillingStub(BaseActivity activity, Handler handler) {
        this.activity = activity;
    }

    /** For tests only: makes the next requestPurchase record the item as purchased. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void onCreate() { }

    public void onStart() { }

    public void onStop() { }

    public void onPause() { }

    public void onResume() { }

    public void onDestroy() { }

    public boolean checkBillingSupported(String itemType) {
        return true;
    }

    public void getUserId() { }

    public void restoreDatabase() { }

    public boolean requestPurchase(String productId, String itemType) {
        if (!paidForTest) {
            return false;
        }
        PurchaseDatabase db = new PurchaseDatabase(activity);
        try {
            db.updatePurchase("stub-" + System.currentTimeMillis(), productId,
                    PurchaseDatabase.PurchaseState.PURCHASED, System.currentTimeMillis(), null, null);
        } finally {
            db.close();
        }
        return true;
    }
}
