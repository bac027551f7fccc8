/*
 * Holds one order's identity, product and price, and lets a partly known order be completed from
 * another through mergedWith. result and sandbox have no constructor parameter or setter here, so
 * they start at 0 and only mergedWith copies them. The other fields are fixed at construction.
 */
package com.dh.platform.entities;

/** An order as the DH server reports it; result 1 once paid, sandbox 1 for a test payment. */
public class DHPlatformOrderResult {
    private String orderId;
    private int result;
    private int sandbox;
    private String proId;
    private String proName;
    /**
     * A price of 0 counts as unknown in mergedWith.
     */
    private int price;
    private String currency;

    public DHPlatformOrderResult(String orderId, String proId, String proName, int price, String currency) {
        this.orderId = orderId;
        this.proId = proId;
        this.proName = proName;
        this.price = price;
        this.currency = currency;
    }

    /** This order, with each value the other lacks (null, or 0) taken from fallback. */
    public DHPlatformOrderResult mergedWith(DHPlatformOrderResult fallback) {
        // This order's values win, and a null text or a 0 price falls back. For example, price 0
        // merged with a fallback priced 99 gives 99, so a price of 0 never survives a non-zero
        // fallback.
        DHPlatformOrderResult merged = new DHPlatformOrderResult(
                orderId != null ? orderId : fallback.orderId,
                proId != null ? proId : fallback.proId,
                proName != null ? proName : fallback.proName,
                price != 0 ? price : fallback.price,
                currency != null ? currency : fallback.currency);
        // result and sandbox are always taken from this order, never from fallback, even when they
        // are 0.
        merged.result = result;
        merged.sandbox = sandbox;
        return merged;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getResult() {
        return result;
    }

    public int getSandbox() {
        return sandbox;
    }

    public String getProId() {
        return proId;
    }

    public String getProName() {
        return proName;
    }

    public int getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        // proName is left out of this text.
        return "DHPlatformOrderResult{orderId=" + orderId + ", result=" + result + ", sandbox=" + sandbox
                + ", proId=" + proId + ", price=" + price + ", currency=" + currency + "}";
    }
}
