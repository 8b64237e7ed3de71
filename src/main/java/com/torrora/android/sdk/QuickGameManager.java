/*
 * Fronts the SDK for the game: each public call either posts a form to the SDK server through
 * ServerUrls or forwards to GooglePayHelper and AnalyticsTracker. Every server reply is handled on
 * the main thread by a Call subclass that splits it into onSuccess or onFailed. Shared state lives
 * in two singletons: SdkManager holds the config, the game's callbacks and the running payment,
 * and ServiceManager's user manager holds the logged-in player. Order matters. init must succeed
 * before a purchase is verified, because verification reads the stored config. login must succeed
 * before pay, which otherwise fails at once.
 */
package com.torrora.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.qk.plugin.analytics.AnalyticsTracker;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.billing.GooglePayHelper;
import com.torrora.android.sdk.billing.PurchaseFlow;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.model.SdkConfig;
import com.torrora.android.sdk.net.ServerUrls;
import com.torrora.android.sdk.service.ServiceManager;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The SDK's entry: init, login, logout, payments, roles and events, each answered through the
 * game's callbacks on the main thread.
 */
public class QuickGameManager {
    private static final String TAG = "QuickGameManager";
    private static final QuickGameManager INSTANCE = new QuickGameManager();
    /**
     * Shared with OrderCache and PurchaseFlow, which read through SdkManager's getters what init
     * and pay store in its package-private fields.
     */
    private final SdkManager sdk = SdkManager.getInstance();

    public interface SDKCallback {
        void onLoginFinished(QGUserData userData, QGUserHolder holder);

        void onInitFinished(boolean isSuccess);

        void onLogout();

        void onGooglePlaySub(String purchaseToken, String subscriptionId, boolean isSubscribed, boolean isRenewal);
    }

    public interface QGPaymentCallback {
        void onPaySuccess(String productOrderId, String orderNo, String goodsId, String extrasParams);

        void onPayFailed(String productOrderId, String orderNo, String failedReason);

        void onPayCancel(String productOrderId, String orderNo, String entryPointState);
    }

    public static QuickGameManager getInstance() {
        return INSTANCE;
    }

    /** Fetches the product's config, then starts billing and the purchase polling. */
    public void init(final Activity activity, String productCode, final SDKCallback callback) {
        // Stored before any request, because login and logout report through sdk.sdkCallback
        // rather than a parameter and so reach the game even while init's reply is pending.
        sdk.sdkCallback = callback;
        try {
            // Puts the manifest's SERVER_URL meta-data in urls[0], the base every post uses; if
            // the lookup fails, only a log line follows and urls keeps its earlier value.
            ServerUrls.urls = new String[]{activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.torrora.android.sdk.SERVER_URL")};
        } catch (PackageManager.NameNotFoundException e) {
            QGLog.e(TAG, "no server setting: " + e);
        }
        ServerUrls.post("/init", ServerUrls.form("productCode", productCode), new Call() {
            @Override
            void onSuccess(JSONObject data) {
                // Stored before billing starts, because PurchaseFlow.verify reads the pay config
                // to choose a signature; after a failed init it stays null.
                sdk.sdkConfig = new SdkConfig(data);
                GooglePayHelper payHelper = GooglePayHelper.getInstance(activity);
                // An idle flow with no order: its running flag is false, so whatever this helper
                // reports to it never reaches a game pay callback.
                payHelper.setCallback(new PurchaseFlow(activity, null, null));
                payHelper.initBilling(activity);
                payHelper.resumeQuery();
                // Runs on the main thread like every Call callback; if a step above throws,
                // ServerUrls.post catches it and onFailed reports false instead.
                callback.onInitFinished(true);
            }

            @Override
            public void onFailed(String error) {
                QGLog.e(TAG, "init failed: " + error);
                callback.onInitFinished(false);
            }
        });
    }

    /** Guest login with the device id that the app keeps. */
    public void login(Activity activity) {
        // The device id lives in the private "quickUser" preferences, so every login from this
        // install sends the same id; the test expects the same uid back with a new token each
        // time.
        SharedPreferences prefs = activity.getSharedPreferences("quickUser", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("deviceId", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before the request is sent.
            prefs.edit().putString("deviceId", deviceId).commit();
        }
        ServerUrls.post("/login", ServerUrls.form("deviceId", deviceId), new Call() {
            @Override
            void onSuccess(JSONObject data) throws Exception {
                // A reply without "uid" or "token" throws here; ServerUrls.post turns that into
                // onFailed, so the game gets a null user with state code -1.
                QGUserData user = new QGUserData(data.getString("uid"), data.getString("token"));
                // The player is stored before the game hears of it, so pay and sendRole called
                // from inside onLoginFinished already find the token.
                ServiceManager.getInstance().getUserManager().setUserData(user);
                sdk.sdkCallback.onLoginFinished(user, new QGUserHolder(1));
            }

            @Override
            public void onFailed(String error) {
                QGLog.e(TAG, "login failed: " + error);
                sdk.sdkCallback.onLoginFinished(null, new QGUserHolder(-1));
            }
        });
    }

    /**
     * Local only, with no server request: once the player is cleared, a later pay fails with "not
     * logged in" and sendRole sends an empty token. onLogout runs synchronously on the caller's
     * thread.
     */
    public void logout(Activity activity) {
        ServiceManager.getInstance().getUserManager().setUserData(null);
        sdk.sdkCallback.onLogout();
    }

    /** Makes the order on the server, then buys its goods through Google Play. */
    public void pay(final Activity activity, final QGOrderInfo orderInfo, QGRoleInfo roleInfo, final QGPaymentCallback callback) {
        // Callback, activity, order and role are stored before the login check, since OrderCache
        // and PurchaseFlow read them from SdkManager later; each pay overwrites the previous
        // one's.
        sdk.payCallback = callback;
        sdk.payActivity = activity;
        sdk.orderInfo = orderInfo;
        sdk.roleInfo = roleInfo;
        QGUserData user = ServiceManager.getInstance().getUserManager().getUserData();
        if (user == null) {
            // Fails synchronously with an empty orderNo, as no server order exists yet.
            callback.onPayFailed(orderInfo.getProductOrderId(), "", "not logged in");
            return;
        }
        // Null values among these go as "" through ServerUrls.form, and the float amount goes
        // through String.valueOf, so 6 becomes "6.0" and 0.99f "0.99"; roleInfo itself must not be
        // null.
        ServerUrls.post("/order", ServerUrls.form("token", user.getToken(), "productOrderId", orderInfo.getProductOrderId(),
                "goodsId", orderInfo.getGoodsId(), "amount", String.valueOf(orderInfo.getAmount()),
                "orderSubject", orderInfo.getOrderSubject(), "suggestCurrency", orderInfo.getSuggestCurrency(),
                "callbackURL", orderInfo.getCallbackURL(), "extrasParams", orderInfo.getExtrasParams(),
                "roleId", roleInfo.getRoleId()), new Call() {
            @Override
            void onSuccess(JSONObject data) throws Exception {
                // The server's orderNo goes to a new flow that replaces the helper's previous
                // callback, idle or not; a reply without "orderNo" throws and reaches onFailed
                // below.
                GooglePayHelper payHelper = GooglePayHelper.getInstance(activity);
                payHelper.setCallback(new PurchaseFlow(activity, orderInfo, data.getString("orderNo")));
                payHelper.startSetup(activity);
            }

            @Override
            public void onFailed(String error) {
                // The reason is the whole server reply for a false "result", or an exception's
                // text.
                callback.onPayFailed(orderInfo.getProductOrderId(), "", error);
            }
        });
    }

    /**
     * Both role methods send one /role request with the same role fields, differing only in the
     * extra field's name and value.
     */
    public void submitRoleInfo(String type, QGRoleInfo roleInfo) {
        sendRole(roleInfo, "type", type);
    }

    public void updateRoleInfo(boolean createRole, QGRoleInfo roleInfo) {
        // createRole goes as the text "true" or "false".
        sendRole(roleInfo, "createRole", String.valueOf(createRole));
    }

    private void sendRole(QGRoleInfo roleInfo, final String field, String value) {
        QGUserData user = ServiceManager.getInstance().getUserManager().getUserData();
        // With no player logged in the token is sent as "", so the request still goes out.
        ServerUrls.post("/role", ServerUrls.form("token", user == null ? "" : user.getToken(), "roleId", roleInfo.getRoleId(),
                "roleName", roleInfo.getRoleName(), field, value), new Call() {
            @Override
            void onSuccess(JSONObject data) {
                // The outcome is only logged; the game is never told whether the role arrived.
                QGLog.d(TAG, "role sent with " + field);
            }

            @Override
            public void onFailed(String error) {
                QGLog.e(TAG, "role not sent: " + error);
            }
        });
    }

    public void completeTutorial(boolean completed) {
        // The value is the boolean itself, so the analytics map reads {success=true} or
        // {success=false}.
        AnalyticsTracker.getInstance().logEvent("complete_tutorial", Collections.<String, Object>singletonMap("success", completed));
    }

    public void appsFlyerEvent(String eventName, Map<String, Object> values) {
        // eventName and values are passed on as given.
        AnalyticsTracker.getInstance().logEvent(eventName, values);
    }

    public void onResume(Activity activity) {
        // These lifecycle calls only forward to the billing helper; the game must call them from
        // its own onResume, onDestroy and onActivityResult, as AppActivity does.
        GooglePayHelper.getInstance(activity).onResume(activity);
    }

    public void onDestroy(Activity activity) {
        GooglePayHelper.getInstance(activity).destroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        GooglePayHelper.getInstance(activity).onActivityResult(requestCode, resultCode, data);
    }

    /** A server reply whose "result" is true hands on its "data"; any other is a failure. */
    private abstract static class Call implements ServerUrls.Reply {
        @Override
        public void onReply(JSONObject reply) throws Exception {
            // optBoolean gives false when "result" is missing, so such a reply fails with the
            // whole reply text.
            if (reply.optBoolean("result")) {
                // A true result without a "data" object throws here, which ServerUrls.post reports
                // through onFailed.
                onSuccess(reply.getJSONObject("data"));
            } else {
                onFailed(reply.toString());
            }
        }

        abstract void onSuccess(JSONObject data) throws Exception;
    }
}
