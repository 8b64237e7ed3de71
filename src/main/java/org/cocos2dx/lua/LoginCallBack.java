/*
 * Receives QuickGameManager login, init and logout callbacks and turns each login or logout into
 * an android.os.Message sent through the handler of the AppActivity given at construction. Login
 * results travel as a JSON string of string fields in msg.obj, while a false init result makes the
 * SDK initialize again with this same object.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Message;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.QGUserHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 登陆接口回调
public class LoginCallBack implements QuickGameManager.SDKCallback {

    /**
     * Must be an AppActivity at runtime, because both message-sending callbacks cast it; any other
     * Activity fails there with ClassCastException.
     */
    public Activity mainActivity;

    public LoginCallBack(Activity activity){this.mainActivity = activity;}

    QuickGameManager sdkInstance = QuickGameManager.getInstance();

    @Override
    public void onLoginFinished(QGUserData userInfo, QGUserHolder holder) {
        // 1. 处理登录结果的回调

        Map<String, String> mapCallback = new HashMap<String, String>();

        // Only state code 1 counts as success, giving e.g. {"uid":"u1","token":"t1","result":"1"};
        // any other code sends just {"result":"-1"}.
        if (holder.getStateCode() == 1) {
            //登陆成功
            String uid = userInfo.getUid();
            String token = userInfo.getToken();

            mapCallback.put("uid", uid);
            mapCallback.put("token", token);
            mapCallback.put("result", "1");
        } else {
            //登陆失败
            mapCallback.put("result", "-1");
        }

        //通过 AppActivity 的 handler 传输登陆结果和登陆参数
        JSONObject json = new JSONObject(mapCallback);
        Message msg = new Message();
        msg.what = MsgConstant.CASE_LOGIN_CALL_BACK;
        msg.obj = json.toString();
        ((AppActivity)mainActivity).getHandler().sendMessage(msg);
    }

    @Override
    public void onInitFinished(boolean oobEnabled) {
        // init gets this same object as its callback, so each false report starts another init and
        // may call this method again.
        if (!oobEnabled) {
            //re-init sdk
            QuickGameManager.getInstance().init(LuaBridgeHelper.fromActivity, AppActivity.code, this);
        }
    }

    /**
     * 登出回调
     */
    @Override
    public void onLogout() {
        //通过 AppActivity 的 handler 传输登出消息，参数为空
        Message msg = new Message();
        msg.what = MsgConstant.CASE_LOGOUT_CALL_BACK;
        // An empty string rather than null, so this message's obj is still a String.
        msg.obj = "";
        ((AppActivity)mainActivity).getHandler().sendMessage(msg);
    }

    /**
     * Google Play 订阅回调，此处不做处理
     */
    @Override
    public void onGooglePlaySub(String purchaseToken, String subscriptionId, boolean isSubscribed, boolean isRenewal) {
    }
}
