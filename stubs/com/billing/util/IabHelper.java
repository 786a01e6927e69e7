/*
 * Stand-in for the Google Play billing helper (a billing service that can't be had here). It
 * always answers unpaid: set-up succeeds, the inventory holds no purchase and every purchase
 * fails with an error response.
 */
package com.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    /** Play's "error" billing response. */
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void dispose() {
    }

    public boolean asyncInProgress() {
        return false;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to buy item"), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
