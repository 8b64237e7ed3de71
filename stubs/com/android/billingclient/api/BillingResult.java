/*
 * Stand-in for Google Play Billing (com.android.billingclient), which is not served here: only the
 * members that this project calls. See BillingClient.
 */
package com.android.billingclient.api;

/** A response code (0 OK, 1 cancelled by the user, 8 item not owned) and its message. */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
