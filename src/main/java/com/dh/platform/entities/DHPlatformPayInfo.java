/*
 * Carries one purchase request from the game into the payment flow. Its values are fixed at
 * construction, and only proId and memo are readable here.
 */
package com.dh.platform.entities;

/** What the game asks to buy. The price is in cents. */
public class DHPlatformPayInfo {
    private String proId;
    private String proName;
    private int price;
    private String currency;
    private String userId;
    private String memo;

    public DHPlatformPayInfo(String proId, String proName, int price, String currency, String userId, String memo) {
        this.proId = proId;
        this.proName = proName;
        this.price = price;
        this.currency = currency;
        this.userId = userId;
        this.memo = memo;
    }

    public String getProId() {
        return proId;
    }

    /**
     * The payment test expects this memo back as the callback's cpMemo.
     */
    public String getMemo() {
        return memo;
    }
}
