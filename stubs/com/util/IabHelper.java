/*
 * Stand-in for in-app billing, which is not rebuilt here: only the members that MainActivity
 * uses. Every purchase answers unpaid: billing is unavailable, which is neither a success nor
 * "already owned".
 */
package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context) {
    }

    /**
     * No setup is needed here, unlike the library's IabHelper, whose purchase flow throws
     * IllegalStateException before startSetup has completed.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
    }

    /** No purchase screen is ever started, so no result is this helper's to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
