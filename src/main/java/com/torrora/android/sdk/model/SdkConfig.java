/*
 * Parses /init's data into a PayConfig whose only flag, singlePlayerGame, decides which signature
 * PurchaseFlow sends for verification.
 */
package com.torrora.android.sdk.model;

import org.json.JSONObject;

/**
 * The configuration that the server's /init gives for the product.
 */
public class SdkConfig {
    private final PayConfig payConfig;

    public SdkConfig(JSONObject data) {
        payConfig = new PayConfig(data.optJSONObject("payConfig"));
    }

    public PayConfig getPayConfig() {
        return payConfig;
    }

    public static class PayConfig {
        private final boolean singlePlayerGame;

        PayConfig(JSONObject payConfig) {
            // False when "payConfig" is missing or not an object, or when its flag is missing or
            // false.
            singlePlayerGame = payConfig != null && payConfig.optBoolean("singlePlayerGame");
        }

        public boolean isSinglePlayerGame() {
            return singlePlayerGame;
        }
    }
}
