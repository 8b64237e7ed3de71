/*
 * Hosts the Cocos2d-x Lua game. onCreate registers the activity with LuaBridgeHelper, starts the
 * analytics instance and calls the SDK's init with a LoginCallBack. The lifecycle overrides
 * forward to QuickGameManager for billing. SDK results reach Lua as messages to handler, which
 * maps each message kind to its registered Lua function and runs that function with the result
 * text.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.torrora.android.sdk.QuickGameManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * The game's activity: it starts the SDK and hands the SDK's results to the Lua functions that
 * Lua registered through LuaBridgeHelper.
 */
public class AppActivity extends Cocos2dxActivity {
    /** The product code that the SDK's init sends; this build's placeholder. */
    public static String code = "torrora-game";
    private static final String TD_APP_ID = "torrora-game-td";

    public ThinkingAnalyticsSDK tdInstance;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each known message kind picks a Lua function id registered through LuaBridgeHelper;
            // any other what returns without calling Lua.
            final int luaFunction;
            switch (msg.what) {
                case MsgConstant.CASE_LOGIN_CALL_BACK:
                    luaFunction = LuaBridgeHelper.getLoginCallBackFunc();
                    break;
                case MsgConstant.CASE_LOGOUT_CALL_BACK:
                    luaFunction = LuaBridgeHelper.getLogoutCallBackFunc();
                    break;
                case MsgConstant.CASE_PAY_CALL_BACK:
                    luaFunction = LuaBridgeHelper.getPayCallBackFunc();
                    break;
                default:
                    return;
            }
            // Senders must put a String in obj; any other type throws ClassCastException here.
            final String result = (String) msg.obj;
            // Lua runs on Cocos2d-x's GL thread, so the call is posted there rather than made on
            // the main thread where this handler runs.
            runOnGLThread(() -> Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunction, result));
        }
    };

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LuaBridgeHelper.setActivity(this);
        tdInstance = ThinkingAnalyticsSDK.sharedInstance(this, TD_APP_ID);
        // init posts to the server and returns at once; LoginCallBack hears the outcome later on
        // the main thread.
        QuickGameManager.getInstance().init(this, code, new LoginCallBack(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuickGameManager.getInstance().onResume(this);
    }

    @Override
    protected void onDestroy() {
        // The billing helper is released before the activity itself is torn down.
        QuickGameManager.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is forwarded, so the billing helper receives all results, not only
        // its own.
        QuickGameManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
