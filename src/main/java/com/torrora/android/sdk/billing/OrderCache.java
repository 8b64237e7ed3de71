/*
 * Saves the running payment from SdkManager into the app's private preferences, one order at a
 * time, since each call overwrites the same keys.
 */
package com.torrora.android.sdk.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.torrora.android.sdk.SdkManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;

/**
 * Keeps the running order in the "quickOrder" preferences, under the keys that
 * GooglePayHelper reads to verify and report a purchase left unconsumed.
 */
public class OrderCache {

    public static void cacheOrder(BillingClient billingClient, String orderNum) {
        SdkManager sdk = SdkManager.getInstance();
        QGOrderInfo order = sdk.getOrderInfo();
        QGRoleInfo role = sdk.getRoleInfo();
        // Needs pay to have stored activity, order and role first, or this throws
        // NullPointerException. commit writes synchronously, so the record is stored when this
        // returns. The amount is kept as text such as "6.0", and goodsId goes under "sku".
        sdk.getPayActivity().getSharedPreferences("quickOrder", Context.MODE_PRIVATE).edit()
                .putString("quickNum", orderNum)
                .putString("amount", String.valueOf(order.getAmount()))
                .putString("productOrderId", order.getProductOrderId())
                .putString("sku", order.getGoodsId())
                .putString("orderSubject", order.getOrderSubject())
                .putString("suggestCurrency", order.getSuggestCurrency())
                .putString("extrasParams", order.getExtrasParams())
                .putString("roleId", role.getRoleId())
                .putString("roleName", role.getRoleName())
                .commit();
    }
}
