/*
 * Collects the payment outcome as strings, one setter per field. The payment test reads fields
 * with these names back from the callback's JSON: errCode, isCancel, errMsg, result, cpMemo and
 * sdkServerOrder.
 */
package com.dh.platform.entities;

/** The payment's answer to the game, sent as JSON. */
public class SDKCallbackBean {
    /**
     * This is text, for example "true" for a payment that ended unpaid, as the payment test
     * expects.
     */
    private String isCancel;
    private String errCode;
    private String errMsg;
    /**
     * This can itself hold JSON; the payment test parses retryCounts out of it.
     */
    private String result;
    private String cpMemo;
    private String sdkClientOrder;
    private String sdkServerOrder;
    private String oriPayInfo;

    public void setIsCancel(String isCancel) {
        this.isCancel = isCancel;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setCpMemo(String cpMemo) {
        this.cpMemo = cpMemo;
    }

    public void setSdkClientOrder(String sdkClientOrder) {
        this.sdkClientOrder = sdkClientOrder;
    }

    public void setSdkServerOrder(String sdkServerOrder) {
        this.sdkServerOrder = sdkServerOrder;
    }

    public void setOriPayInfo(String oriPayInfo) {
        this.oriPayInfo = oriPayInfo;
    }
}
