/*
 * Static entry points, taking only primitives and Strings, that forward game requests to
 * QuickGameManager (login, logout, payment, role and tutorial reports, events) and to the
 * tdInstance analytics object held by the activity. It keeps one shared AppActivity and four
 * integer script handles. setActivity must run before any method that uses fromActivity, or those
 * calls throw NullPointerException. Login and payment outcomes arrive later through LoginCallBack
 * and PayCallBack, not as return values here.
 */
package org.cocos2dx.lua;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaBridgeHelper {

    /**
     * Static, so it holds the last activity passed to setActivity; LoginCallBack.onInitFinished
     * also reads it when it re-initializes the SDK.
     */
    public static AppActivity fromActivity;

    /**
     * Each handle is 0 until registered, and a later register call overwrites the earlier value,
     * so only one function per kind is kept.
     */
    private static int loginCallBackFunc;
    private static int payCallBackFunc;
    private static int logoutCallBackFunc;
    private static int obbCallBack;

    public static void setActivity(AppActivity activity){
        fromActivity = activity;
    }

    //注册登陆回调函数
    public static void registerLoginCallBack(int scriptHandle) {
        loginCallBackFunc = scriptHandle;
    }

    //注册支付回调函数
    public static void registerPayCallBack(int scriptHandle) {
        payCallBackFunc = scriptHandle;
    }

    //注册登出回调函数
    public static void registerLogoutCallBack(int scriptHandle) {
        logoutCallBackFunc = scriptHandle;
    }

    //注册obb回调函数
    public static void registerObbCallBack(int scriptHandle) {
        obbCallBack = scriptHandle;
    }

    /**
     * serverId fills both the extras string and the role id, so serverId 7 gives extras "7" and
     * role id "7". A new PayCallBack is made per call and reports the outcome as a
     * CASE_PAY_CALL_BACK message.
     */
    public static void callPay(String orderSubject, float amount, String bundleId, String orderId,
                               String callbackUrl, int serverId, String currency) {

        QGOrderInfo orderInfo = new QGOrderInfo();
        orderInfo.setOrderSubject(orderSubject);
        orderInfo.setProductOrderId(orderId);
        orderInfo.setExtrasParams(serverId + "");
        orderInfo.setGoodsId(bundleId);
        orderInfo.setCallbackURL(callbackUrl);
        orderInfo.setAmount(amount);
        orderInfo.setSuggestCurrency(currency);

        QGRoleInfo roleInfo = new QGRoleInfo();
        roleInfo.setRoleId("" +serverId);

        PayCallBack payCallBack = new PayCallBack(fromActivity);
        QuickGameManager.getInstance().pay(fromActivity, orderInfo, roleInfo, payCallBack);
    }

    public static void callLogin(){
        QuickGameManager.getInstance().login(fromActivity);
    }

    public static void callLogout(){
        QuickGameManager.getInstance().logout(fromActivity);
    }

    /**
     * 提交并更新角色信息
     * @param createType  提交类型
     * @param serverId    角色ID
     * @param flag        为 1 时 updateRoleInfo 传 true，否则传 false
     */
    public static void submitRole(String createType, int serverId, int flag) {

        // Only flag 1 means true; 0, 2 or any negative value gives false.
        boolean createRole = flag == 1;
        QGRoleInfo roleInfo = new QGRoleInfo();
        roleInfo.setRoleId("" + serverId);
        roleInfo.setRoleName("test");

        QuickGameManager.getInstance().submitRoleInfo(createType, roleInfo);
        QuickGameManager.getInstance().updateRoleInfo(createRole, roleInfo);
    }

    public static void completeTutorial(int flag) {

        // As in submitRole, any flag other than 1 reports the tutorial as not complete.
        boolean completeTutorial = flag == 1;
        QuickGameManager.getInstance().completeTutorial(completeTutorial);   //完成新手引导
    }


    /** Google playstore 上obb资源下载 */
    public static String callObb() {
        return GoogleObbHelper.callObb(fromActivity);
    }

    /**
     * Appsflyer 平台SDk  数据统计
     * @param eventName    事件名称
     */
    public static void trackEvent(String eventName) {
        // Only the event name is sent; the extra values argument is null.
        QuickGameManager.getInstance().appsFlyerEvent(eventName, null);
    }

    /**
     *   ThinkingData   数据统计
     *   identify()由用户调用，登录账户ID 后使用
     *   @param accountId    访客id
     */
    public static void tdIdentify(String accountId) {
        fromActivity.tdInstance.identify(accountId);
    }

    /**
     *   ThinkingData   数据统计
     * @param eventName    事件名称
     * @param paramJson    事件参数
     */
    public static void tdTrackEvent(String eventName, String paramJson) {
        // Starts from an empty object, so a null argument or JSON that fails to parse still tracks
        // the event with no properties; a parse failure is only printed.
        JSONObject properties = new JSONObject();
        if (paramJson != null && paramJson != "") {
            try {
                properties = new JSONObject(paramJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Stamped with the current time and the device's default time zone at the moment of this
        // call.
        fromActivity.tdInstance.track(eventName, properties, new Date(), TimeZone.getDefault());
    }

    /**
     *   ThinkingData   数据统计
     * @param eventName    事件名称
     */
    public static void tdTrackTimeEvent(String eventName) {
        fromActivity.tdInstance.timeEvent(eventName);
    }

    /**
     *   ThinkingData   数据统计
     * @param accountId    登录账户ID
     */
    public static void tdLogin(String accountId) {
        fromActivity.tdInstance.login(accountId);
    }

    /**
     *   ThinkingData   数据统计
     *  该接口可以将关联关系重置为空，后续的事件和上报都使用新生成的由 TA 管理的匿名 ID 进行绑定
     */
    public static void tdLogout() {
        fromActivity.tdInstance.logout();
    }

    /**
     *   ThinkingData   数据统计
     *  关闭和开启上报
     */
    public static void enableTracking(int flag) {
        // Flag 1 enables reporting; every other value disables it.
        boolean state = flag == 1;
        fromActivity.tdInstance.enableTracking(state);
    }

    /**
     *   ThinkingData   数据统计
     * 直接设置一个用户的属性。会覆盖已存在的属性，若无此属性，会新建此属性
     * @param propertyName     要设置的属性名称
     * @param propertyValue    要设置的属性值
     */
    public static void userSet(String propertyName, String propertyValue) {
        try {
            // Each user-property call wraps one name/value pair in a new object, e.g.
            // userSet("level","5") sends {"level":"5"}.
            JSONObject properties = new JSONObject();
            properties.put(propertyName, propertyValue);
            fromActivity.tdInstance.user_set(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *   ThinkingData   数据统计
     * 直接设置一个用户的属性。首次设置你可以理解调用了 user_set，但是如果该属性已存在，则什么都不做
     * @param propertyName      要设置的属性名称
     * @param propertyValue     要设置的属性值
     */
    public static void userSetOnce(String propertyName, String propertyValue) {
        try {
            JSONObject properties = new JSONObject();
            properties.put(propertyName, propertyValue);
            fromActivity.tdInstance.user_setOnce(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *   ThinkingData   数据统计
     * 用户属性的累加， value可以是正数或者负数。如果该属性之前不存在，会新建并赋默认值为 0，然后再做计算
     * @param propertyName      要设置的属性名称
     * @param propertyValue     要设置的属性值
     */
    public static void userAdd(String propertyName, int propertyValue) {
        try {
            JSONObject properties = new JSONObject();
            // Put as an int, so userAdd("gold", -20) sends {"gold":-20} with a number rather than
            // a string.
            properties.put(propertyName, propertyValue);
            fromActivity.tdInstance.user_add(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static String getLocale() {
        // Only the language part of the default locale, e.g. "en" for en_US, with no country.
        return Locale.getDefault().getLanguage();
    }

    /**
     * These getters return the handles stored by the register methods, or 0 if none was
     * registered.
     */
    public static int getLoginCallBackFunc() {
        return loginCallBackFunc;
    }

    public static int getPayCallBackFunc() {
        return payCallBackFunc;
    }

    public static int getLogoutCallBackFunc() {
        return logoutCallBackFunc;
    }

    public static int getObbCallBack() {
        return obbCallBack;
    }
}
