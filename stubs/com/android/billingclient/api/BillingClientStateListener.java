/*
 * Stand-in for Google Play Billing (com.android.billingclient), which is not served here: only the
 * members that this project calls. See BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
