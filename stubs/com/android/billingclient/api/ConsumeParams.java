/*
 * Stand-in for Google Play Billing (com.android.billingclient), which is not served here: only the
 * members that this project calls. See BillingClient.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** A consumed purchase is gone, and its payload with it. */
        public Builder setDeveloperPayload(String developerPayload) {
            return this;
        }

        public ConsumeParams build() {
            // Builds even when no token was set, whereas Play Billing's builder throws in that
            // case.
            return new ConsumeParams(purchaseToken);
        }
    }
}
