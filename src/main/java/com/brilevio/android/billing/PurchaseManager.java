/*
 * Declares what every billing provider implements: six lifecycle hooks named after the activity
 * callbacks, plus billing queries and a purchase request.
 */
package com.brilevio.android.billing;

/**
 * A billing provider. BillingService builds providers by reflection from the class names in
 * R.string.billing_provider_classname and psms_provider_classname, through a public
 * (BaseActivity, Handler) constructor, and passes the activity's lifecycle on to them.
 */
public interface PurchaseManager {
    void onCreate();

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onDestroy();

    /**
     * Takes the same item type string that requestPurchase takes.
     */
    boolean checkBillingSupported(String itemType);

    void getUserId();

    void restoreDatabase();

    boolean requestPurchase(String productId, String itemType);
}
