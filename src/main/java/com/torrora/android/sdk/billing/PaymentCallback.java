/*
 * Receives the billing outcomes: setup, SKU loading, owned or new purchases, cancel and failure,
 * and consume or acknowledge results.
 */
package com.torrora.android.sdk.billing;

import com.android.billingclient.api.Purchase;

public interface PaymentCallback {

    void onPurchaseComplete(Purchase purchase);

    void onPurchaseSuccess(Purchase purchase, String orderNum);

    void onInitFailed(String msg);

    void onQueryFailed(String msg);

    /**
     * Also called after a subscription is acknowledged.
     */
    void onConsumeSuccess(Purchase purchase);

    void onBillingReady();

    void onSkuDetailsLoaded();

    void onPayFailed(String msg);

    void onHistoryConsumeFailed(String msg);

    void onConsumeFailed(String msg);

    void onPayCancel();
}
