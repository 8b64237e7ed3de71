/*
 * Wraps the Google Play Billing client: it connects, loads SKU details, launches purchases, and
 * then consumes or acknowledges them, reporting each outcome to one shared PaymentCallback. All
 * state is static and sits behind a singleton, so getInstance must set the activity before other
 * calls use it for preferences, the receiver and service binding. Owned purchases found at setup,
 * by a five-second poll or on resume go to a bound payment service for server verification. The
 * verdict comes back as a broadcast and becomes a handler message, which leads to a consume for
 * in-app items or an acknowledge for subscriptions.
 */
package com.torrora.android.sdk.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.qk.plugin.analytics.AnalyticsTracker;
import com.torrora.android.sdk.SdkManager;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.SdkConfig;
import com.torrora.android.sdk.net.ServerUrls;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.ServiceManager;
import com.torrora.android.sdk.service.binder.PaymentBinder;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Both initBilling and startSetup register this instance as the client's purchase listener, so
 * results of a launched billing flow arrive in onPurchasesUpdated.
 */
public class GooglePayHelper implements PurchasesUpdatedListener {
    private static String TAG = "Overseas.GPHelper";
    /**
     * verifyOrder receives one of these signature tags with each purchase's JSON; in-app purchases
     * use the single-player tag instead when sandbox is set.
     */
    public static String inAppSignature = "SIGNATURE-V3";
    public static String subsSignature = "SUBSCRIPTIONS-V3";
    public static String singlePlayerSignature = "SINGLEPLAYERGAME-V3";
    /**
     * Every getInstance call replaces this, and later static calls use whichever activity was
     * passed last.
     */
    private static Activity activity;
    private static BillingClient billingClient;
    /**
     * queryPurchases fills this map, keyed by SKU, and launchPurchaseFlow reads the entry for the
     * product it buys, so the SKU query must finish before a purchase is launched.
     */
    private static Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * setCallback sets this, and setup, query and consume listeners call it directly, so it must
     * be set before billing starts.
     */
    private static PaymentCallback callback;
    /**
     * Holds the purchase most recently sent for verification; when the server reply arrives,
     * verifyHandler consumes or acknowledges whichever purchase is stored here at that moment.
     */
    private static Purchase pendingPurchase = null;
    /**
     * onServiceConnected sets this and onServiceDisconnected clears it; every verifyOrder call
     * goes through it.
     */
    private static PaymentBinder paymentService = null;
    private static GooglePayHelper.PurchaseReceiver purchaseReceiver = null;
    /**
     * Holds the SDK order number of the purchase flow in progress, which onPurchasesUpdated hands
     * back with each purchase.
     */
    private static String orderNum = "";
    /**
     * startSetup sets this to true, and it returns to false once an in-app history query returns a
     * list.
     */
    public static boolean restoringHistory;
    public static boolean destroyed;
    /**
     * initBilling copies this from the pay config's single-player flag, and it selects the
     * signature tag for in-app verification.
     */
    private static boolean sandbox;
    /**
     * The "quickOrder" preferences hold the cached order, and this handle is fetched again from an
     * activity before each use.
     */
    private static SharedPreferences orderPrefs;
    private static SharedPreferences.Editor orderPrefsEditor;
    /**
     * resumeQuery creates this daemon timer and stopQuery cancels it.
     */
    private static Timer queryTimer;
    /**
     * onResume sets this when it sends a subscription for verification, and verifyHandler then
     * acknowledges instead of consuming.
     */
    private static boolean subscriptionRestoring = false;

    // Handles the server's verification result for history orders and then consumes or acknowledges them
    @SuppressLint({"HandlerLeak"})
    static Handler verifyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler acts only on what 1003, which PurchaseReceiver sets for the verify
            // action. An arg1 of 2 carries error data and 3 carries a data reply, while arg1 1 (a
            // "result" key only) falls through and does nothing.
            switch(msg.what) {
                case 1003:
                    switch(msg.arg1) {
                        case 2:
                            QGLog.e(GooglePayHelper.TAG, "验证历史订单失败" + msg.obj.toString());
                            break;
                        case 3:
                            QGLog.d(GooglePayHelper.TAG, "验证历史订单成功" + msg.obj);

                            // A success reply is JSON whose data.message contains
                            // AsyRequestSuccess. For example
                            // {"data":{"message":"AsyRequestSuccess"}} leads to a consume or
                            // acknowledge of pendingPurchase; any other message is logged as a
                            // failure, and a missing key or malformed JSON is caught and logged.
                            try {
                                JSONObject jsonObject = new JSONObject((String)msg.obj);
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data.getString("message").contains("AsyRequestSuccess")) {
                                    // A subscription is acknowledged so that it stays owned, while
                                    // an in-app item is consumed so that the product can be bought
                                    // again.
                                    if (subscriptionRestoring) {
                                        QGLog.d(GooglePayHelper.TAG, "验证历史订阅");
                                        GooglePayHelper.acknowledgePurchase(pendingPurchase);
                                    } else {
                                        GooglePayHelper.consumeHistoryPurchase(pendingPurchase);
                                    }
                                } else {
                                    QGLog.e(GooglePayHelper.TAG, "验证历史订单失败&& msg:" + msg.obj.toString());
                                }
                            } catch (Exception e) {
                                QGLog.e(GooglePayHelper.TAG, "verify history google play order Exception." + e.getMessage());
                            }
                    }
            }

        }
    };
    /**
     * This connection is used by bindPaymentService. The returned binder is cast to PaymentBinder,
     * and a failed cast is caught, which leaves paymentService as it was.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            QGLog.d(GooglePayHelper.TAG, "onServiceConnected");

            try {
                paymentService = (PaymentBinder)service;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            QGLog.d(GooglePayHelper.TAG, "onServiceDisconnected");
            paymentService = null;
        }
    };
    /**
     * queryPurchases picks this from the product type: "subs" makes it false and any other type
     * makes it true.
     */
    boolean inAppQuery = true;
    private boolean serviceBound = false;

    /**
     * Each call returns the same instance but replaces the shared activity with the one given.
     */
    public static GooglePayHelper getInstance(Activity layoutActivity) {
        activity = layoutActivity;
        return GooglePayHelper.Holder.INSTANCE;
    }

    /**
     * Unregisters from the current activity, which has to be the one the receiver was registered
     * on, because Android throws when unregistering a receiver that context does not hold.
     */
    private static void unregisterPurchaseReceiver() {
        Log.d(TAG, "unRegisterReceiver");
        if (purchaseReceiver != null) {
            activity.unregisterReceiver(purchaseReceiver);
            purchaseReceiver = null;
        }

    }

    public static void launchPurchaseFlow(final Activity activity, final String productId, String orderNumber) {
        QGUserData userData = ServiceManager.getInstance().getUserManager().getUserData();
        orderNum = orderNumber;

        OrderCache.cacheOrder(billingClient, orderNumber);
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(GooglePayHelper.skuDetailsMap.get(productId)).setObfuscatedAccountId(userData.getUid()).build();
                BillingResult billingResult = GooglePayHelper.billingClient.launchBillingFlow(activity, purchaseParams);
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Toast.makeText(activity, "Payment failed:" + billingResult.getResponseCode() + " messge:" + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        };
        purchaseFlowRequest.run();
    }

    /**
     * Delegates to consumePurchase and differs only in its log line.
     */
    public static void consumeCurrentPurchase(final Purchase purchase) {
        QGLog.d(TAG, "consumeCurrentAsync");
        consumePurchase(purchase);
    }

    /**
     * Consumes a purchase restored from history after the server verifies it. On success,
     * reportPaySuccess runs before the "quickOrder" preferences are cleared, so the report still
     * finds the cached order fields.
     */
    public static void consumeHistoryPurchase(final Purchase purchase) {
        QGLog.d(TAG, "consumeHistoryAsync");
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(purchase.getDeveloperPayload()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QGLog.d(GooglePayHelper.TAG, "历史消耗成功");
                    GooglePayHelper.reportPaySuccess();
                    GooglePayHelper.orderPrefs = GooglePayHelper.activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                    GooglePayHelper.orderPrefsEditor = GooglePayHelper.orderPrefs.edit();
                    GooglePayHelper.orderPrefsEditor.clear();
                    GooglePayHelper.orderPrefsEditor.commit();
                } else {
                    QGLog.e(GooglePayHelper.TAG, "历史消耗失败&&msg：" + billingResult.getResponseCode() + billingResult.getDebugMessage());
                    // A failure is passed on only when a callback is set.
                    if (GooglePayHelper.callback != null) {
                        GooglePayHelper.callback.onHistoryConsumeFailed(billingResult.getResponseCode() + billingResult.getDebugMessage());
                    }
                }

            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Consumes a purchase so the product can be bought again. On success the cached order is
     * cleared before onConsumeSuccess; on failure onConsumeFailed receives only the debug message,
     * without the response code.
     */
    static void consumePurchase(final Purchase purchase) {
        Log.e(TAG, "");
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(purchase.getDeveloperPayload()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QGLog.d(GooglePayHelper.TAG, "消耗成功");
                    GooglePayHelper.orderPrefs = GooglePayHelper.activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                    GooglePayHelper.orderPrefsEditor = GooglePayHelper.orderPrefs.edit();
                    GooglePayHelper.orderPrefsEditor.clear();
                    GooglePayHelper.orderPrefsEditor.commit();
                    GooglePayHelper.callback.onConsumeSuccess(purchase);
                } else {
                    QGLog.e(GooglePayHelper.TAG, "消耗失败&&msg：" + billingResult.getResponseCode() + billingResult.getDebugMessage());
                    GooglePayHelper.callback.onConsumeFailed(billingResult.getDebugMessage());
                }

            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledges a purchase without consuming it and leaves the cached order in place; the
     * result is reported through the same onConsumeSuccess and onConsumeFailed callbacks that a
     * consume uses.
     */
    public static void acknowledgePurchase(final Purchase purchase) {
        QGLog.d(TAG, "handlePurchase&&DeveloperPayload=" + purchase.getDeveloperPayload());
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(purchase.getDeveloperPayload()).build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QGLog.d(GooglePayHelper.TAG, "ackPurchase success");
                    GooglePayHelper.callback.onConsumeSuccess(purchase);
                } else {
                    QGLog.d(GooglePayHelper.TAG, "ackPurchase failed");
                    GooglePayHelper.callback.onConsumeFailed(billingResult.getResponseCode() + billingResult.getDebugMessage());
                }

            }
        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    // Reports the cached order to analytics and the game's payment listener, except on excluded servers
    public static void reportPaySuccess() {
        // Any exception while reading the cached order or reporting it is caught and printed, so
        // the caller never sees a failed report.
        try {
            if (!ServerUrls.urls[0].contains("pay-a.host-one.example")
             && !ServerUrls.urls[0].contains("pay-b.host-two.example")
             && !SdkManager.payReportDisabled
             && !ServerUrls.urls[0].contains("pay-c.host-three.example")) {
                // A missing key reads as an empty string, so an order already cleared from
                // preferences is reported with blank fields.
                orderPrefs = activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                String quickOrderNum = orderPrefs.getString("quickNum", "");
                String amount = orderPrefs.getString("amount", "");
                String productOrderId = orderPrefs.getString("productOrderId", "");
                String productId = orderPrefs.getString("sku", "");
                String productName = orderPrefs.getString("orderSubject", "");
                String productCurrency = orderPrefs.getString("suggestCurrency", "");
                String extrasParams = orderPrefs.getString("extrasParams", "");
                String userId = orderPrefs.getString("roleId", "");
                String roleName = orderPrefs.getString("roleName", "");
                String roleLevel = orderPrefs.getString("roleLevel", "");
                String serverId = orderPrefs.getString("serverId", "");
                String serverName = orderPrefs.getString("serverName", "");
                // The cached roleId is passed in the user id position.
                AnalyticsTracker.getInstance().logPurchase(amount, productOrderId, productId, productName, productCurrency, userId, roleName, roleLevel, serverId, serverName);
                SdkManager.getInstance().logPurchaseEvent("adj_purchase_token", productOrderId, amount, productName, productId, productCurrency);
                // The game's pay callback receives the cached product order id, the SDK order
                // number, the SKU and the extras string.
                if (SdkManager.getInstance().getPayCallback() != null) {
                    SdkManager.getInstance().getPayCallback().onPaySuccess(productOrderId, quickOrderNum, productId, extrasParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; paymentService is filled in later in
     * onServiceConnected, so verification needs that connection to be up.
     */
    private void bindPaymentService() {
        Log.d(TAG, "bindService");
        Intent intent = new Intent(activity, QuickGameSdkService.class);
        intent.setAction("com.torrora.android.sdk.PAYMENT_SERVICE");
        // serviceBound records whether binding was accepted, and destroy unbinds only when it is
        // true.
        this.serviceBound = activity.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Registers at most one receiver for the verify-result action. From API 33 it is marked not
     * exported, so other apps' broadcasts cannot reach it, and older versions use the two-argument
     * overload.
     */
    private void registerPurchaseReceiver() {
        Log.d(TAG, "registerReceiver");
        if (purchaseReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_NOT_PAYING");
            purchaseReceiver = new GooglePayHelper.PurchaseReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(purchaseReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(purchaseReceiver, intentFilter);
            }
        }

    }

    /**
     * Replaces the one shared callback that receives all later billing events.
     */
    public void setCallback(PaymentCallback paymentCallback) {
        callback = paymentCallback;
    }

    /**
     * Registers the receiver, binds the payment service, then builds a new client with pending
     * purchases enabled and connects. Once setup succeeds, it sends owned in-app purchases for
     * verification when they match the cached order.
     */
    public void initBilling(final Activity activity) {
        this.registerPurchaseReceiver();
        this.bindPaymentService();
        Log.i(TAG, "initBilling");
        SdkConfig sdkConfig = SdkManager.getInstance().getSdkConfig();
        if (sdkConfig != null) {
            // sandbox keeps its previous value when no config has been loaded.
            sandbox = sdkConfig.getPayConfig().isSinglePlayerGame();
        }

        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QGLog.d(GooglePayHelper.TAG, "The BillingClient is ready");
                    Purchase.PurchasesResult purchasesResult = GooglePayHelper.billingClient.queryPurchases("inapp");
                    if (purchasesResult.getPurchasesList() != null) {
                        GooglePayHelper.restoringHistory = false;
                        GooglePayHelper.orderPrefs = activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                        String oldOrderNum = GooglePayHelper.orderPrefs.getString("quickNum", "");
                        String productId = GooglePayHelper.orderPrefs.getString("sku", "");

                        for (Purchase purchase : purchasesResult.getPurchasesList()) {
                            QGLog.e(GooglePayHelper.TAG, "history purchases:" + purchase);
                            QGLog.d(GooglePayHelper.TAG, "缓存sdk订单：" + oldOrderNum + "&&商品：" + productId);
                            Log.d(GooglePayHelper.TAG, purchase.getOriginalJson() + "&&&&" + oldOrderNum);
                            // A purchase is verified only while a cached order number exists and
                            // its SKU equals the cached "sku". For example, with quickNum "Q1" and
                            // sku "gem_100", only an owned gem_100 purchase is verified against
                            // Q1.
                            if (oldOrderNum != null && !oldOrderNum.equals("") && productId.equals(purchase.getSku())) {
                                GooglePayHelper.pendingPurchase = purchase;
                                String signature = GooglePayHelper.sandbox ? GooglePayHelper.singlePlayerSignature : GooglePayHelper.inAppSignature;
                                // paymentService must already be connected at this point; the
                                // reply arrives as a broadcast that verifyHandler handles.
                                GooglePayHelper.paymentService.verifyOrder(purchase.getOriginalJson(), signature, oldOrderNum);
                            }
                        }
                    }
                } else {
                    QGLog.e(GooglePayHelper.TAG, "The BillingClient failed" + billingResult.getResponseCode() + billingResult.getDebugMessage());
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                QGLog.e(GooglePayHelper.TAG, "onBillingServiceDisconnected");
            }
        };
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Stops polling, marks history as restoring and replaces the billing client with a new one.
     * The callback gets onBillingReady on success, onInitFailed with code and message on failure,
     * and onInitFailed with an empty message on disconnect. Unlike initBilling, it neither
     * registers the receiver nor binds the service.
     */
    public void startSetup(final Activity activity) {
        QGLog.i(TAG, "startSetup");
        this.stopQuery();
        restoringHistory = true;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QGLog.d(GooglePayHelper.TAG, "The BillingClient is ready");
                    GooglePayHelper.callback.onBillingReady();
                } else {
                    QGLog.e(GooglePayHelper.TAG, "The BillingClient failed" + billingResult.getDebugMessage());
                    GooglePayHelper.callback.onInitFailed("code" + billingResult.getResponseCode() + billingResult.getDebugMessage());
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                GooglePayHelper.callback.onInitFailed("");
            }
        };
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Sets the query type from productType, then either hands back an owned in-app purchase or
     * loads SKU details for productId; subscriptions always go to the SKU query.
     */
    public void queryPurchases(final String productId, String productType) {
        if (productType.equals("subs")) {
            this.inAppQuery = false;
        } else {
            this.inAppQuery = true;
        }

        Log.d(TAG, "queryPurchases && productId:" + productId + "&inApp:" + this.inAppQuery);
        Runnable purchaseQuery = new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult = GooglePayHelper.billingClient.queryPurchases(GooglePayHelper.this.inAppQuery ? "inapp" : "subs");
                // An unconsumed in-app purchase is handed back instead of loading SKU details
                if (GooglePayHelper.this.inAppQuery && purchasesResult.getPurchasesList() != null && !purchasesResult.getPurchasesList().isEmpty()) {
                    Log.e(GooglePayHelper.TAG, "PurchasesList is not null");

                    // Only the first non-null purchase is passed on, and the return skips the SKU
                    // query entirely.
                    for (Purchase p : purchasesResult.getPurchasesList()) {
                        if (p != null) {
                            GooglePayHelper.callback.onPurchaseComplete(p);
                            QGLog.d(GooglePayHelper.TAG, "历史：OriginalJson：" + p.getOriginalJson() + "&&sku:" + p.getSku());
                            return;
                        }
                    }
                }

                List<String> productList = new ArrayList<>();
                productList.add(productId);
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productList).setType(!GooglePayHelper.this.inAppQuery ? "subs" : "inapp").build();
                SkuDetailsResponseListener listener = new SkuDetailsResponseListener(){
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        QGLog.d(GooglePayHelper.TAG, "result code:" + billingResult.getResponseCode());
                        String sku;
                        // Every returned SKU is cached and onSkuDetailsLoaded fires once per SKU.
                        // An OK reply with a null or empty list is treated as a failure.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                sku = skuDetails.getSku();
                                GooglePayHelper.skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                GooglePayHelper.callback.onSkuDetailsLoaded();
                                QGLog.d(GooglePayHelper.TAG, "sku" + sku);
                                QGLog.d(GooglePayHelper.TAG, "skuDetails:" + skuDetails.toString());
                            }
                        } else {
                            QGLog.e(GooglePayHelper.TAG, "querry failed");
                            GooglePayHelper.callback.onQueryFailed("querry failed " + billingResult.getResponseCode() + billingResult.getDebugMessage());
                        }

                    }
                };
                GooglePayHelper.billingClient.querySkuDetailsAsync(params, listener);
            }
        };
        purchaseQuery.run();
    }

    /**
     * Receives the result of a launched billing flow, and does nothing when no callback is set.
     * Each purchase in an OK update is passed with the same stored orderNum. USER_CANCELED maps to
     * onPayCancel, and any other code, such as 7, reaches onPayFailed as "code:7".
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        QGLog.d(TAG, "onPurchasesUpdated && responseCode:" + billingResult.getResponseCode() + "&&purchase:" + purchases);
        if (callback == null) {
            return;
        }
        // An OK result with a null list falls through to onPayFailed with "code:0".
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            QGLog.d(TAG, "onPurchasesUpdated");

            for (Purchase purchase : purchases) {
                QGLog.e(TAG, "purchase：" + purchase.toString() + "&&sku:" + purchase.getSku());
                QGLog.e(TAG, "orderNum：" + orderNum);
                callback.onPurchaseSuccess(purchase, orderNum);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            QGLog.d(TAG, "user pay cancel");
            callback.onPayCancel();
        } else {
            String msg = "code:" + billingResult.getResponseCode();
            QGLog.d(TAG, "user pay failed:" + msg);
            callback.onPayFailed(msg);
        }

    }

    // Polls every 5 seconds for in-app purchases and sends them for verification
    public void resumeQuery() {
        Log.d(TAG, "resumeQuery");
        queryTimer = new Timer(true);
        TimerTask timeTask = new TimerTask() {
            @Override
            public void run() {
                if (GooglePayHelper.billingClient != null && GooglePayHelper.billingClient.isReady()) {
                    Log.d(GooglePayHelper.TAG, "The BillingClient is ready");
                    Purchase.PurchasesResult purchasesResult = GooglePayHelper.billingClient.queryPurchases("inapp");
                    if (purchasesResult.getPurchasesList() != null) {
                        GooglePayHelper.restoringHistory = false;

                        for (Purchase purchase : purchasesResult.getPurchasesList()) {
                            GooglePayHelper.orderPrefs = GooglePayHelper.activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                            String oldOrderNum = GooglePayHelper.orderPrefs.getString("quickNum", "");
                            String productId = GooglePayHelper.orderPrefs.getString("sku", "");
                            GooglePayHelper.pendingPurchase = purchase;
                            QGLog.d(GooglePayHelper.TAG, "历史GP订单" + purchase.getOriginalJson() + "&&缓存订单：" + oldOrderNum + "&&缓存商品id：" + productId);
                            String signature = GooglePayHelper.sandbox ? GooglePayHelper.singlePlayerSignature : GooglePayHelper.inAppSignature;
                            GooglePayHelper.paymentService.verifyOrder(purchase.getOriginalJson(), signature, oldOrderNum);
                        }
                    }
                }

            }
        };
        queryTimer.schedule(timeTask, 0L, 5000L);
    }

    /**
     * Cancels the poll timer and nulls it, so a repeated call does nothing.
     */
    public void stopQuery() {
        if (queryTimer != null) {
            queryTimer.cancel();
            queryTimer = null;
        }

    }

    /**
     * Marks the helper destroyed, unregisters the receiver and stops polling; the service is
     * unbound only when binding was accepted and the connection is currently up.
     */
    public void destroy() {
        destroyed = true;
        unregisterPurchaseReceiver();
        if (paymentService != null && this.serviceBound) {
            activity.unbindService(this.serviceConnection);
            this.serviceBound = false;
        }

        this.stopQuery();
    }

    /**
     * Checks owned subscriptions on every resume and returns early when no client has been built
     * yet. Each one is reported to the subscription callback, and each unacknowledged one is
     * verified with the subscription signature and the cached order number, which switches
     * verifyHandler to acknowledge mode.
     */
    public void onResume(Activity activity) {
        QGLog.d(TAG, "onResume");
        if (billingClient == null) {
            QGLog.e(TAG, "billingClient is null");
            return;
        }
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                QGLog.d(TAG,"缓存的订阅purchase："+purchase.toString());
                if (SdkManager.getInstance().getPayCallback() != null) {
                    SdkManager.getInstance().getSubscriptionCallback().onGooglePlaySub(purchase.getSku(),purchase.getDeveloperPayload(),purchase.isAutoRenewing(),purchase.isAcknowledged());
                }
                // Only purchases not yet acknowledged are sent for verification.
                if (!purchase.isAcknowledged()) {
                    if (paymentService != null) {
                        subscriptionRestoring = true;
                        orderPrefs = activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                        String oldOrderNum = orderPrefs.getString("quickNum", "");
                        pendingPurchase = purchase;
                        paymentService.verifyOrder(purchase.getOriginalJson(), subsSignature, oldOrderNum);
                    }
                }

            }
        }

    }

    /**
     * Left empty because Play Billing delivers purchase results through onPurchasesUpdated rather
     * than through activity results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Turns verify-result broadcasts into verifyHandler messages.
     */
    private static class PurchaseReceiver extends BroadcastReceiver {
        private PurchaseReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The keys are checked in the order result, error_data, data, so the last one present
            // wins: a bundle holding both error_data and data yields arg1 3 with the data string.
            if (action != null) {
                Bundle bundle = intent.getExtras();
                // what stays 0 for any other action, and verifyHandler ignores such messages.
                Message msg = GooglePayHelper.verifyHandler.obtainMessage();
                if ("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_NOT_PAYING".equals(action)) {
                    msg.what = 1003;
                }

                if (bundle.containsKey("result")) {
                    msg.arg1 = 1;
                }

                if (bundle.containsKey("error_data")) {
                    msg.arg1 = 2;
                    msg.obj = bundle.getString("error_data");
                }

                if (bundle.containsKey("data")) {
                    msg.arg1 = 3;
                    msg.obj = bundle.getString("data");
                }

                // Sending through the handler runs handleMessage on the looper of the thread that
                // created verifyHandler.
                msg.sendToTarget();
            }
        }
    }

    // Lazily created singleton instance
    private static class Holder {
        /**
         * Created on first access to Holder, which happens in the first getInstance call; real
         * setup happens later in initBilling or startSetup.
         */
        private static final GooglePayHelper INSTANCE = new GooglePayHelper();
    }
}
