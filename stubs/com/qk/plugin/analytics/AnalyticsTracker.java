/*
 * Stand-in for the SDK's analytics plugin (com.qk.plugin.analytics), which is not served here:
 * only the members that the SDK calls. It logs what it is given under the tag "AnalyticsTracker".
 */
package com.qk.plugin.analytics;

import android.util.Log;

import java.util.Map;

public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void logPurchase(String amount, String productOrderId, String productId, String productName, String currency,
                            String userId, String roleName, String roleLevel, String serverId, String serverName) {
        Log.i(TAG, "purchase amount=" + amount + " orderId=" + productOrderId + " productId=" + productId
                + " name=" + productName + " currency=" + currency + " userId=" + userId + " roleName=" + roleName
                + " roleLevel=" + roleLevel + " serverId=" + serverId + " serverName=" + serverName);
    }

    public void logEvent(String eventName, Map<String, Object> values) {
        Log.i(TAG, "event " + eventName + " " + values);
    }
}
