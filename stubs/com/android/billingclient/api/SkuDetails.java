/*
 * Stand-in for Google Play Billing (com.android.billingclient), which is not served here: only the
 * members that this project calls. See BillingClient.
 */
package com.android.billingclient.api;

/** A product's details: its id and type ("inapp" or "subs"). */
public class SkuDetails {
    final String sku;
    final String type;

    /**
     * Built from fields here; Play Billing's SkuDetails parses JSON.
     */
    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " (" + type + ")";
    }
}
