/*
 * Turns QuickGameManager payment outcomes into CASE_PAY_CALL_BACK messages whose obj is a JSON
 * string, sent through the handler of the AppActivity passed in. The three outcomes differ only in
 * the result code, 1 for success, -1 for failure and -2 for cancel, and in which fields are
 * included.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Message;

import com.torrora.android.sdk.QuickGameManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayCallBack implements QuickGameManager.QGPaymentCallback {

    /**
     * Cast to AppActivity in every callback; another Activity type fails there.
     */
    public Activity mainActivity;

    public PayCallBack(Activity activity){this.mainActivity = activity;}

    // 支付成功回调
    @Override
    public void onPaySuccess(String productOrderID, String quickGameOrderId, String goodsID, String couponStatus) {
        // 处理支付结果的回调

        Map<String, String> mapCallback = new HashMap<String, String>();
        // Success carries orderId, orderNo, goodsId and result, e.g.
        // {"orderId":"A1","orderNo":"Q9","goodsId":"g1","result":"1"}, in no fixed key order;
        // couponStatus is not forwarded.
        mapCallback.put("orderId", productOrderID);

        mapCallback.put("orderNo", quickGameOrderId);
        mapCallback.put("goodsId", goodsID);

        int result = 1;
        // Stored as a string, so receivers get "1", not the number 1.
        mapCallback.put("result", "" + result);

        JSONObject json = new JSONObject(mapCallback);

        //通过 AppActivity 的 handler 传输支付结果，支付订单号，和订单参数
        Message msg = new Message();
        msg.what = MsgConstant.CASE_PAY_CALL_BACK;
        msg.obj = json.toString();
        ((AppActivity)mainActivity).getHandler().sendMessage(msg);
    }

    // 支付失败回调
    @Override
    public void onPayFailed(String productOrderID, String quickGameOrderId, String failedReason) {
        Map<String, String> mapCallback = new HashMap<String, String>();
        // failedReason is not included; only the two order ids and result -1 reach the receiver.
        mapCallback.put("orderId", productOrderID);

        // 处理支付结果的回调
        mapCallback.put("orderNo", quickGameOrderId);

        int result = -1;
        mapCallback.put("result", "" + result);

        JSONObject json = new JSONObject(mapCallback);

        //通过 AppActivity 的 handler 传输支付结果，支付订单号，和订单参数
        Message msg = new Message();
        msg.what = MsgConstant.CASE_PAY_CALL_BACK;
        msg.obj = json.toString();
        ((AppActivity)mainActivity).getHandler().sendMessage(msg);
    }

    // 支付取消回调
    @Override
    public void onPayCancel(String productOrderID, String quickGameOrderId, String entryPointState) {

        Map<String, String> mapCallback = new HashMap<String, String>();
        mapCallback.put("orderId", productOrderID);
        // entryPointState is dropped too, leaving the same fields as a failure but with result -2.
        mapCallback.put("orderNo", quickGameOrderId);

        int result = -2;
        mapCallback.put("result", "" + result);

        JSONObject json = new JSONObject(mapCallback);

        //通过 AppActivity 的 handler 传输支付结果，支付订单号，和订单参数
        Message msg = new Message();
        msg.what = MsgConstant.CASE_PAY_CALL_BACK;
        msg.obj = json.toString();
        ((AppActivity)mainActivity).getHandler().sendMessage(msg);
    }
}
