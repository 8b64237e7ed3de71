/*
 * Stand-in for Google Play Billing (com.android.billingclient), which is not served here: only the
 * members that this project calls. It answers unpaid: the account's unconsumed purchases are kept
 * in memory, empty at start, and only a test's own call adds one or lets the next purchase flow
 * pay; any other flow ends cancelled. Listeners are called on the main looper, as Play calls them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class BillingClient {
    /** The account's in-app purchases not yet consumed; a test may add one. */
    public static final List<Purchase> inAppPurchases = new CopyOnWriteArrayList<>();
    /** The account's subscriptions; a test may add one. */
    public static final List<Purchase> subscriptions = new CopyOnWriteArrayList<>();
    /** Set only by a test: the next purchase flow pays. It is cleared by that flow. */
    public static volatile boolean payNextFlow;

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without any checks; Play Billing's builder throws when no listener was set or
         * pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always connects successfully on the next main-looper turn and never calls
     * onBillingServiceDisconnected; Play can fail setup or drop the connection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned(skuType)));
    }

    /** Every product asked for is on sale. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            details.add(new SkuDetails(sku, params.type));
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        final boolean pays = payNextFlow;
        payNextFlow = false;
        main.post(() -> {
            if (!pays) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled"), null);
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("productId", params.skuDetails.sku).put("purchaseToken", UUID.randomUUID().toString())
                        .put("obfuscatedAccountId", params.accountId).put("purchaseTime", System.currentTimeMillis())
                        .put("acknowledged", false).put("autoRenewing", "subs".equals(params.skuDetails.type));
                Purchase purchase = new Purchase(json.toString(), "");
                owned(params.skuDetails.type).add(purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            } catch (Exception e) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, e.toString()), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final boolean owned = inAppPurchases.remove(find(inAppPurchases, params.purchaseToken));
        main.post(() -> consumeListener.onConsumeResponse(result(owned), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        boolean owned = false;
        for (List<Purchase> purchases : List.of(inAppPurchases, subscriptions)) {
            Purchase purchase = find(purchases, params.purchaseToken);
            if (purchase != null) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                    if (params.developerPayload != null) {
                        json.put("developerPayload", params.developerPayload);
                    }
                    purchases.set(purchases.indexOf(purchase), new Purchase(json.toString(), ""));
                    owned = true;
                } catch (Exception e) {
                    owned = false;
                }
            }
        }
        final boolean acknowledged = owned;
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result(acknowledged)));
    }

    private static List<Purchase> owned(String skuType) {
        return "subs".equals(skuType) ? subscriptions : inAppPurchases;
    }

    private static Purchase find(List<Purchase> purchases, String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult result(boolean owned) {
        return owned ? new BillingResult(BillingResponseCode.OK, "") : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
    }
}
