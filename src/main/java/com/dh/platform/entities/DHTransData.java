/*
 * Holds one server-issued order with its product, price, user and memo fields. toString turns the
 * whole object into JSON. getOrderInfo turns it into a DHPlatformOrderResult, converting the
 * textual price to an int.
 */
package com.dh.platform.entities;

import com.dh.framework.utils.DHJsonUtils;

/**
 * An order of the DH server, sent back with the purchase to verify it. dhorder is the server's
 * order id; the price is in cents, as text.
 */
public class DHTransData {
    public int region;
    public String dhorder;
    public boolean isSDKOrder;
    public String currency;
    private String proid;
    private String proname;
    private String pronum;
    private String price;
    private String userid;
    private String channel;
    private String gameid;
    private String memo;
    private String sdkmemo;
    private String sdkClientOrder;
    private String oriPayInfo;

    /** This order's pay info, as DHSPUtils keeps it. */
    public DHPlatformOrderResult getOrderInfo() {
        // A missing or non-numeric price leaves cents at 0, which mergedWith treats as unknown.
        // For example, "499" gives 499, while "4.99" or null gives 0, since parseInt throws on
        // both.
        int cents = 0;
        try {
            cents = Integer.parseInt(price);
        } catch (NumberFormatException ignored) {
        }
        // result and sandbox stay 0 in the returned order.
        return new DHPlatformOrderResult(dhorder, proid, proname, cents, currency);
    }

    public String getProid() {
        return proid;
    }

    public void setProid(String proid) {
        this.proid = proid;
    }

    public void setPronum(String pronum) {
        this.pronum = pronum;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getSdkmemo() {
        return sdkmemo;
    }

    public void setSdkmemo(String sdkmemo) {
        this.sdkmemo = sdkmemo;
    }

    public String getSdkClientOrder() {
        return sdkClientOrder;
    }

    public String getOriPayInfo() {
        return oriPayInfo;
    }

    public void setOriPayInfo(String oriPayInfo) {
        this.oriPayInfo = oriPayInfo;
    }

    @Override
    public String toString() {
        // The payment test saves this JSON form through saveDhSuccessOrder.
        return DHJsonUtils.toJson(this);
    }
}
