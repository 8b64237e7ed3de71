/*
 * Holds the SDK's shared state in one eager singleton: QuickGameManager writes the fields during
 * init and pay, and the billing classes read them through the getters. Each payment overwrites the
 * previous one's callback, activity, order and role, so only one payment's data is held at a time.
 */
package com.torrora.android.sdk;

import android.app.Activity;

import com.qk.plugin.analytics.AnalyticsTracker;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.model.SdkConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's state: the config from init, the game's callbacks and the running payment, which
 * QuickGameManager sets.
 */
public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();
    /** When true, purchases recovered from history are not reported. */
    public static boolean payReportDisabled = false;

    /**
     * Package-private, so only classes in com.torrora.android.sdk write these fields; everything
     * else reads them through the getters below.
     */
    SdkConfig sdkConfig;
    QuickGameManager.SDKCallback sdkCallback;
    QuickGameManager.QGPaymentCallback payCallback;
    Activity payActivity;
    QGOrderInfo orderInfo;
    QGRoleInfo roleInfo;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    /** Null until init has succeeded. */
    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    /** The callback given to init. */
    public QuickGameManager.SDKCallback getSubscriptionCallback() {
        return sdkCallback;
    }

    /** The callback of the latest payment, or null before the first. */
    public QuickGameManager.QGPaymentCallback getPayCallback() {
        return payCallback;
    }

    public Activity getPayActivity() {
        return payActivity;
    }

    public QGOrderInfo getOrderInfo() {
        return orderInfo;
    }

    public QGRoleInfo getRoleInfo() {
        return roleInfo;
    }

    /**
     * Logs a purchase under the given event name: the amount goes as text under "revenue", and the
     * product's name and id go as "contentType" and "contentId".
     */
    public void logPurchaseEvent(String eventName, String productOrderId, String amount, String productName, String productId, String currency) {
        Map<String, Object> values = new HashMap<>();
        values.put("orderId", productOrderId);
        values.put("revenue", amount);
        values.put("contentType", productName);
        values.put("contentId", productId);
        values.put("currency", currency);
        AnalyticsTracker.getInstance().logEvent(eventName, values);
    }
}
