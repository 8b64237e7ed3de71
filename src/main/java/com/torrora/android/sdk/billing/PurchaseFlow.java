/*
 * Takes GooglePayHelper's billing events for one order and drives them to one result. Ready
 * billing queries the goods and loaded details launch the purchase. A bought item is verified with
 * the server through PaymentBinder and then consumed. Consumption or any failure ends the flow.
 * The running flag, checked by end, lets the game's pay callback fire at most once per flow,
 * however many events follow.
 */
package com.torrora.android.sdk.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.torrora.android.sdk.SdkManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.net.ServerUrls;
import com.torrora.android.sdk.service.binder.PaymentBinder;
import com.torrora.android.sdk.utils.log.QGLog;

import org.json.JSONObject;

/**
 * The SDK's payment flow, GooglePayHelper's callback. QuickGameManager.pay makes one for each
 * order and init an idle one (no order) that only restores history; a payment's single result
 * goes to SdkManager's pay callback, and polling resumes after it.
 */
public class PurchaseFlow implements PaymentCallback {
    private static final String TAG = "Overseas.PurchaseFlow";
    private final Activity activity;
    private final QGOrderInfo order;
    private final String orderNo;
    private boolean running;

    public PurchaseFlow(Activity activity, QGOrderInfo order, String orderNo) {
        this.activity = activity;
        this.order = order;
        this.orderNo = orderNo;
        // An idle flow (null order) starts not running, so end never reports for it and its
        // failures are only logged.
        this.running = order != null;
    }

    @Override
    public void onBillingReady() {
        // Queries the "inapp" purchases for this goods id, so it needs a non-null order.
        GooglePayHelper.getInstance(activity).queryPurchases(order.getGoodsId(), "inapp");
    }

    @Override
    public void onSkuDetailsLoaded() {
        GooglePayHelper.launchPurchaseFlow(activity, order.getGoodsId(), orderNo);
    }

    @Override
    public void onPurchaseSuccess(Purchase purchase, String orderNum) {
        // A new purchase is verified with orderNum as given, then consumed as current, which leads
        // to onConsumeSuccess.
        verify(purchase, orderNum, false);
    }

    /** An unconsumed purchase: verified against the cached order and consumed as history. */
    @Override
    public void onPurchaseComplete(Purchase purchase) {
        // The cached order number is "" when nothing was cached; verification is asynchronous, so
        // the failure on the next line reaches the game before the server answers.
        verify(purchase, activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE).getString("quickNum", ""), true);
        // The running payment ends as failed because an older purchase was found; the history
        // consume still goes ahead once verification succeeds.
        onPayFailed("unconsumed purchase of " + purchase.getSku() + " restored first");
    }

    @Override
    public void onConsumeSuccess(Purchase purchase) {
        // end() returns true only once, so a second consume or a late failure after success cannot
        // report again.
        if (end()) {
            SdkManager.getInstance().getPayCallback().onPaySuccess(order.getProductOrderId(), orderNo, order.getGoodsId(), order.getExtrasParams());
        }
    }

    @Override
    public void onPayCancel() {
        if (end()) {
            // entryPointState is always "" here.
            SdkManager.getInstance().getPayCallback().onPayCancel(order.getProductOrderId(), orderNo, "");
        }
    }

    @Override
    public void onPayFailed(String msg) {
        QGLog.e(TAG, "pay failed: " + msg);
        // Every failure path funnels through here: the message is always logged, but reported only
        // while the payment runs.
        if (end()) {
            SdkManager.getInstance().getPayCallback().onPayFailed(order.getProductOrderId(), orderNo, msg);
        }
    }

    @Override
    public void onInitFailed(String msg) {
        onPayFailed("billing unavailable " + msg);
    }

    @Override
    public void onQueryFailed(String msg) {
        onPayFailed(msg);
    }

    @Override
    public void onConsumeFailed(String msg) {
        onPayFailed("consume failed " + msg);
    }

    @Override
    public void onHistoryConsumeFailed(String msg) {
        onPayFailed("history consume failed " + msg);
    }

    /** True once, when the running payment ends; polling then resumes. */
    private boolean end() {
        if (!running) {
            return false;
        }
        running = false;
        // After the result, the helper's query is resumed with the same resumeQuery call that init
        // makes.
        GooglePayHelper.getInstance(activity).resumeQuery();
        return true;
    }

    private void verify(final Purchase purchase, String orderNum, final boolean history) {
        // Reads the config that init stored; before a successful init, getSdkConfig() is null.
        boolean singlePlayer = SdkManager.getInstance().getSdkConfig().getPayConfig().isSinglePlayerGame();
        String signature = singlePlayer ? GooglePayHelper.singlePlayerSignature : GooglePayHelper.inAppSignature;
        PaymentBinder.verify(purchase.getOriginalJson(), signature, orderNum, new ServerUrls.Reply() {
            @Override
            public void onReply(JSONObject reply) throws Exception {
                String message = reply.getJSONObject("data").getString("message");
                // Only a message containing "AsyRequestSuccess" counts as verified; any other goes
                // on as "verify failed " plus the message, and nothing here consumes the purchase.
                if (!message.contains("AsyRequestSuccess")) {
                    onFailed(message);
                } else if (history) {
                    // history picks the consume: restored purchases go through
                    // consumeHistoryPurchase, new ones through consumeCurrentPurchase.
                    GooglePayHelper.consumeHistoryPurchase(purchase);
                } else {
                    GooglePayHelper.consumeCurrentPurchase(purchase);
                }
            }

            @Override
            public void onFailed(String error) {
                onPayFailed("verify failed " + error);
            }
        });
    }
}
