/*
 * Carries one payment's fields from the game to QuickGameManager.pay, which posts them as the
 * /order form, and on to OrderCache, which saves them for restoring an unconsumed purchase.
 */
package com.torrora.android.sdk.bean;

/**
 * The game's order for one payment.
 */
public class QGOrderInfo {
    /**
     * String fields start as "", so a field the game never sets still posts as an empty value.
     */
    private String orderSubject = "";
    private String productOrderId = "";
    private String extrasParams = "";
    private String goodsId = "";
    private String callbackURL = "";
    /**
     * Defaults to 0; pay and OrderCache send it through String.valueOf, so the default goes as
     * "0.0".
     */
    private float amount;
    private String suggestCurrency = "";

    public String getOrderSubject() {
        return orderSubject;
    }

    public void setOrderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }

    public String getGoodsId() {
        return goodsId;
    }

    /**
     * goodsId is also the Google Play product id that PurchaseFlow queries and buys, and
     * OrderCache stores it under "sku".
     */
    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getCallbackURL() {
        return callbackURL;
    }

    public void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getSuggestCurrency() {
        return suggestCurrency;
    }

    public void setSuggestCurrency(String suggestCurrency) {
        this.suggestCurrency = suggestCurrency;
    }
}
