/*
 * Wraps the server's /verify request in two ways. PurchaseFlow calls the static verify with its
 * own reply. A bound client calls verifyOrder, which answers with a broadcast instead of a
 * callback.
 */
package com.torrora.android.sdk.service.binder;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.torrora.android.sdk.net.ServerUrls;

import org.json.JSONObject;

/**
 * Verifies a purchase with the server and broadcasts the outcome to the app: extra "data" holds
 * the server's reply, "error_data" the failure when there is none.
 */
public class PaymentBinder extends Binder {
    private final Context context;

    public PaymentBinder(Context context) {
        this.context = context;
    }

    /** Asks the server to verify a purchase; the reply comes back on the main thread. */
    public static void verify(String purchaseJson, String signature, String orderNum, ServerUrls.Reply reply) {
        ServerUrls.post("/verify", ServerUrls.form("purchaseJson", purchaseJson, "signature", signature, "orderNum", orderNum), reply);
    }

    public void verifyOrder(String purchaseJson, String signature, String orderNum) {
        verify(purchaseJson, signature, orderNum, new ServerUrls.Reply() {
            @Override
            public void onReply(JSONObject reply) {
                // Any parsed reply is broadcast as is, whatever its "result", so receivers must
                // read the verdict themselves.
                broadcast("data", reply.toString());
            }

            @Override
            public void onFailed(String error) {
                broadcast("error_data", error);
            }
        });
    }

    private void broadcast(String key, String value) {
        Intent intent = new Intent("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_NOT_PAYING");
        // Limited to this app's package, so only its own receivers get the outcome.
        intent.setPackage(context.getPackageName());
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }
}
