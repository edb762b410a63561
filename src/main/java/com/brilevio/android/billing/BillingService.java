/*
 * Routes billing calls to up to two PurchaseManager providers whose classes are named in string
 * resources and built by reflection. One shared instance is created on the first getInstance call;
 * it builds the main provider and, when the use_psms flag is set and the user lives in India, a
 * premium SMS provider, and either stays null if it cannot be built. Lifecycle callbacks reach
 * every provider that exists. Support checks and purchase requests prefer the SMS provider when it
 * supports the item type and otherwise fall back to the main one, while getUserId and
 * restoreDatabase call both.
 */
package com.brilevio.android.billing;

import android.os.Handler;
import android.util.Log;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;

import java.lang.reflect.Constructor;

/**
 * Provides an interface to In-App Billing PurchaseManager for making a purchase.
 */

public class BillingService implements PurchaseManager {
    // Debug tag, for logging
    public static String TAG = "BillingService";

    /**
     * Values that callers pass as itemType to checkBillingSupported and requestPurchase.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBSCRIPTION = "subs";

    /**
     * Main provider; stays null if its class cannot be loaded or built, and every delegating
     * method checks for that.
     */
    PurchaseManager purchaseManager = null;
    /**
     * Premium SMS provider; null unless enabled for the user's country and built successfully.
     */
    PurchaseManager psmsPurchaseManager = null;
    private static BillingService ourInstance = null;

    private BillingService(BaseActivity activity, Handler handler) {
        initializePurchaseManager(activity, handler);
        initializePsmsBilling(activity, handler);
    }

    /**
     * Synchronized so two threads cannot both build an instance. The arguments count only on the
     * first call; later calls return the existing instance bound to the first activity and
     * handler.
     */
    public static synchronized BillingService getInstance(BaseActivity activity, Handler handler) {
        if (ourInstance == null) {
            ourInstance = new BillingService(activity, handler);
        }
        return ourInstance;
    }

    private boolean initializePurchaseManager(BaseActivity activity, Handler handler) {
        boolean result = true;
        String purchaseManagerClassname = null;
        try {
            // The provider class must have a public constructor taking (BaseActivity, Handler),
            // because getConstructor only finds public constructors.
            purchaseManagerClassname = activity.getResources().getString(R.string.billing_provider_classname);
            final Class<?> purchaseManagerClass =
                    Class.forName(purchaseManagerClassname);

            final Constructor<?> purchaseManagerConstructor = purchaseManagerClass.getConstructor(BaseActivity.class, Handler.class);

            purchaseManager = (PurchaseManager) purchaseManagerConstructor.newInstance(activity, handler);
        } catch (Exception e) {
            Log.e(TAG, "error initializing purchase manager: " + purchaseManagerClassname, e);
            result = false;
        }
        return result;
    }

    private boolean initializePsmsBilling(BaseActivity activity, Handler handler) {
        boolean result = true;
        boolean usePsms = activity.getResources().getBoolean(R.bool.use_psms);
        if (usePsms) {
            String countryName = activity.getUserDetails().getCountryLiving();
            // A missing country counts as India, so with use_psms on, a user without a country
            // still gets the SMS provider. Example: "INDIA" enables it, "Nepal" disables it.
            if (countryName == null) {
                countryName = "India";
            }
            if ("India".equalsIgnoreCase(countryName)) {
                usePsms = true;
            } else {
                usePsms = false;
            }
        }

        if (usePsms) {
            String purchaseManagerClassname = null;
            try {
                purchaseManagerClassname = activity.getResources().
                        getString(R.string.psms_provider_classname);
                final Class<?> purchaseManagerClass =
                        Class.forName(purchaseManagerClassname);

                final Constructor<?> purchaseManagerConstructor = purchaseManagerClass.getConstructor(BaseActivity.class, Handler.class);

                psmsPurchaseManager = (PurchaseManager) purchaseManagerConstructor.newInstance(activity, handler);
            } catch (Exception e) {
                Log.e(TAG, "error initializing psms provider", e);
                result = false;
            }
        } else {
            // Here false means the SMS provider was not wanted, not that building it failed.
            result = false;
        }
        return result;
    }

    @Override
    public void onCreate() {
        // Each lifecycle callback goes to the main provider first, then the SMS one, skipping
        // whichever is null.
        if (purchaseManager != null) {
            purchaseManager.onCreate();
        }

        if (psmsPurchaseManager != null) {
            psmsPurchaseManager.onCreate();
        }
    }

    @Override
    public void onStart() {
        if (purchaseManager != null) {
            purchaseManager.onStart();
        }

        if (psmsPurchaseManager != null) {
            psmsPurchaseManager.onStart();
        }
    }


    @Override
    public void onStop() {
        if (purchaseManager != null) {
            purchaseManager.onStop();
        }

        if (psmsPurchaseManager != null) {
            psmsPurchaseManager.onStop();
        }
    }

    @Override
    public void onPause() {
        if (purchaseManager != null) {
            purchaseManager.onPause();
        }

        if (psmsPurchaseManager != null) {
            psmsPurchaseManager.onPause();
        }
    }

    @Override
    public void onResume() {
        if (purchaseManager != null) {
            purchaseManager.onResume();
        }

        if (psmsPurchaseManager != null) {
            psmsPurchaseManager.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (purchaseManager != null) {
            purchaseManager.onDestroy();
        }

        if (psmsPurchaseManager != null) {
            psmsPurchaseManager.onDestroy();
        }
    }

    @Override
    public boolean checkBillingSupported(String itemType) {
        boolean result = false;
        // The SMS provider wins whenever it exists and supports the type; otherwise the main
        // provider answers, and the result is false when neither exists. Example: SMS says no for
        // subs and main says yes, so the result is true.
        if (psmsPurchaseManager != null &&
                psmsPurchaseManager.checkBillingSupported(itemType)) {
            result = true;
        } else if (purchaseManager != null) {
            result = purchaseManager.checkBillingSupported(itemType);
        }
        return result;
    }

    @Override
    public void getUserId() {
        // Unlike purchases, both providers are called, SMS first, and there is no result to
        // combine.
        if (psmsPurchaseManager != null) {
            psmsPurchaseManager.getUserId();
        }
        if (purchaseManager != null) {
            purchaseManager.getUserId();
        }
    }

    @Override
    public void restoreDatabase() {
        // Each provider restores its own records, SMS first.
        if (psmsPurchaseManager != null) {
            psmsPurchaseManager.restoreDatabase();
        }
        if (purchaseManager != null) {
            purchaseManager.restoreDatabase();
        }
    }

    @Override
    public boolean requestPurchase(String productId, String itemType) {
        boolean result = false;
        // Routing repeats the check made in checkBillingSupported, so a request goes to the same
        // provider that reported support; false comes back when no provider exists.
        if (psmsPurchaseManager != null && psmsPurchaseManager.checkBillingSupported(itemType)) {
            result = psmsPurchaseManager.requestPurchase(productId, itemType);
        } else if (purchaseManager != null) {
            result = purchaseManager.requestPurchase(productId, itemType);
        }
        return result;
    }
}
