/*
 * Tests the Google Play purchase path, from Lua's callPay to the result Lua receives, against the
 * in-memory BillingClient and SdkServer. A purchase flow is cancelled unless a test sets
 * BillingClient.payNextFlow, and unconsumed purchases are added to BillingClient.inAppPurchases by
 * hand. The tests then check the SdkServer requests (/verify, productOrderId), SdkServer.orders,
 * which purchases remain owned, the quickOrder preferences and the results sent to PAY. Most tests
 * log in first through loggedIn, because a pay before login fails without reaching the server.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.torrora.android.sdk.billing.GooglePayHelper;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import sdkserver.SdkServer;

public class PaymentTest extends GameHost {

    private void loggedIn() throws Exception {
        launch();
        LuaBridgeHelper.callLogin();
        // Waiting for the first login result makes sure a user is set before any pay is sent.
        luaResult(LOGIN, 1);
    }

    private static void pay(String goodsId, String orderId) {
        // Only the goods id and order id vary between calls; tests then look up the goods id in
        // SdkServer.orders by the orderNo that the result returns.
        LuaBridgeHelper.callPay("100 gems", 0.99f, goodsId, orderId, "https://game.example/notify", 1001, "USD");
    }

    private static Purchase purchase(String productId, String token, boolean acknowledged) throws Exception {
        // Builds a Purchase from the JSON fields this project's code reads (productId,
        // purchaseToken, acknowledged), with an empty signature.
        return new Purchase(new JSONObject().put("productId", productId).put("purchaseToken", token)
                .put("acknowledged", acknowledged).toString(), "");
    }

    private static boolean verified(String token) {
        // A purchase counts as verified when any /verify request's purchaseJson contains its
        // token.
        return SdkServer.received.stream().anyMatch(f -> f.get("path").equals("/verify") && f.get("purchaseJson").contains(token));
    }

    private static boolean owned(String token) {
        // Owned here means still in the account, that is, not yet consumed.
        return BillingClient.inAppPurchases.stream().anyMatch(p -> p.getPurchaseToken().equals(token));
    }

    @Test
    public void unpaidFlowIsCancelled() throws Exception {
        loggedIn();
        pay("gem_100", "game-1");
        JSONObject result = luaResult(PAY, 1);
        // -2 is the cancel result; the server order is still expected to exist, keyed by the
        // orderNo returned to Lua.
        assertEquals("-2", result.getString("result"));
        assertEquals("game-1", result.getString("orderId"));
        assertEquals("gem_100", SdkServer.orders.get(result.getString("orderNo")));
    }

    @Test
    public void paidFlowIsVerifiedConsumedAndReported() throws Exception {
        loggedIn();
        BillingClient.payNextFlow = true;
        pay("gem_100", "game-2");
        JSONObject result = luaResult(PAY, 1);
        // 1 is success: after verification the purchase is consumed, which leaves inAppPurchases
        // empty, and the quickOrder cache is emptied.
        assertEquals("1", result.getString("result"));
        assertEquals("game-2", result.getString("orderId"));
        assertEquals("gem_100", result.getString("goodsId"));
        assertEquals("gem_100", SdkServer.orders.get(result.getString("orderNo")));
        assertTrue(BillingClient.inAppPurchases.isEmpty());
        assertTrue(app.getSharedPreferences("quickOrder", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void refusedVerificationFailsAndConsumesNothing() throws Exception {
        loggedIn();
        BillingClient.payNextFlow = true;
        pay("gem_100", "game-3");
        waitFor(() -> SdkServer.received.stream().anyMatch(f -> "game-3".equals(f.get("productOrderId"))));
        // Clearing the server's orders after the order request for game-3 makes verification
        // refuse the purchase, so the result is -1 and the purchase stays owned and unconsumed.
        SdkServer.orders.clear();
        assertEquals("-1", luaResult(PAY, 1).getString("result"));
        assertEquals(1, BillingClient.inAppPurchases.size());
    }

    @Test
    public void payBeforeLoginFails() throws Exception {
        launch();
        pay("gem_100", "game-4");
        assertEquals("-1", luaResult(PAY, 1).getString("result"));
        // No request naming game-4 may reach the server, because the pay fails before any order is
        // made.
        assertFalse(SdkServer.received.stream().anyMatch(f -> "game-4".equals(f.get("productOrderId"))));
    }

    @Test
    public void cachedOrdersPurchaseIsRecoveredAtStart() throws Exception {
        loggedIn();
        pay("gem_100", "game-5");
        luaResult(PAY, 1);
        // The cancelled game-5 order for gem_100 must survive the destroy in quickOrder, so the
        // next start can match it to history-1.
        controller.pause().stop().destroy();
        waitForPollingToEnd();
        BillingClient.inAppPurchases.add(purchase("gem_100", "history-1", false));
        BillingClient.inAppPurchases.add(purchase("gem_500", "history-2", false));
        // init's restore alone: the polling, which sends every purchase, is stopped before Play
        // connects. An empty product code holds init back (it fails and is tried again) until
        // setup(), which runs the looper, is over.
        String code = AppActivity.code;
        AppActivity.code = "";
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.code = code;
        waitFor(this::billingStarted);
        // Stopping the query and waiting for the timer threads to end means polling cannot send
        // history-2 to /verify, so only init's restore acts on the purchases.
        GooglePayHelper.getInstance(controller.get()).stopQuery();
        waitForPollingToEnd();
        // The restore is expected to match history-1 by product gem_100 to the cached game-5
        // order, report it, consume it and empty the cache. history-2 (gem_500) has no cached
        // order, so it is neither verified nor consumed.
        waitFor(() -> analytics().stream().anyMatch(line -> line.contains("orderId=game-5 productId=gem_100")));
        assertFalse(owned("history-1"));
        assertFalse(verified("history-2"));
        assertTrue(app.getSharedPreferences("quickOrder", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(owned("history-2"));
    }

    @Test
    public void unconsumedPurchaseMetDuringPayIsConsumedAsHistory() throws Exception {
        loggedIn();
        pay("gem_100", "game-6");
        luaResult(PAY, 1);
        GooglePayHelper.getInstance(controller.get()).stopQuery();
        waitForPollingToEnd();
        // Added after polling has stopped, so only the pay path can meet this unconsumed gem_100
        // purchase.
        BillingClient.inAppPurchases.add(purchase("gem_100", "history-3", false));
        pay("gem_100", "game-7");
        // game-7 fails with -1 because the account still holds an unconsumed gem_100. The third
        // result then reports history-3 as consumed under game-6, the earlier order for the same
        // product.
        assertEquals("-1", luaResult(PAY, 2).getString("result"));
        JSONObject recovered = luaResult(PAY, 3);
        assertEquals("1", recovered.getString("result"));
        assertEquals("game-6", recovered.getString("orderId"));
        assertFalse(owned("history-3"));
    }

    @Test
    public void pollingSendsUnconsumedPurchasesAndAFailedReplyConsumesNothing() throws Exception {
        launch();
        BillingClient.inAppPurchases.add(purchase("gem_100", "polled-1", false));
        waitFor(() -> verified("polled-1"));
        // A broadcast carrying error_data stands for a failed verification reply; it is addressed
        // to the app's own package so that the registered receiver gets it.
        Intent failed = new Intent("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_NOT_PAYING").putExtra("error_data", "timeout");
        app.sendBroadcast(failed.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owned("polled-1"));
    }

    @Test
    public void destroyStopsBillingWork() throws Exception {
        launch();
        controller.pause().stop().destroy();
        // Destroy must unregister the verify receiver and unbind the service, and
        // waitForPollingToEnd then checks that the timer threads end as well.
        assertFalse(billingStarted());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        waitForPollingToEnd();
    }

    @Test
    public void resumeVerifiesAndAcknowledgesSubscriptions() throws Exception {
        launch();
        BillingClient.subscriptions.add(purchase("vip_month", "sub-1", false));
        // Pausing and then resuming runs the activity's resume again, and that is the step
        // expected to verify and acknowledge the subscription.
        controller.pause().resume();
        try {
            waitFor(() -> BillingClient.subscriptions.get(0).isAcknowledged());
            assertTrue(SdkServer.received.stream().anyMatch(f -> "SUBSCRIPTIONS-V3".equals(f.get("signature"))));
        } finally {
            // The static subscriptionRestoring flag outlives this test, so it is set back to false
            // by reflection, leaving later tests in the same JVM to start from false.
            Field restoring = GooglePayHelper.class.getDeclaredField("subscriptionRestoring");
            restoring.setAccessible(true);
            restoring.set(null, false);
        }
    }
}
