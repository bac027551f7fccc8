package com.dh.platform.channel.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.entities.DHPlatformOrderResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored pay info per order, kept until the payment is tracked, and the purchases sent to the DH
 * server for verification that it has not verified yet.
 */
public class DHSPUtils {
    private final SharedPreferences mPayInfo;
    private final SharedPreferences mSuccessOrders;

    private DHSPUtils(Context context) {
        mPayInfo = context.getApplicationContext().getSharedPreferences("dh_google_pay_info", Context.MODE_PRIVATE);
        mSuccessOrders = context.getApplicationContext().getSharedPreferences("dh_google_success_order", Context.MODE_PRIVATE);
    }

    /** Reads and writes the app's own preferences; cheap to get. */
    public static DHSPUtils getInstance(Context context) {
        return new DHSPUtils(context);
    }

    public void putPayInfo(DHPlatformOrderResult payInfo) {
        mPayInfo.edit().putString(payInfo.getOrderId(), DHJsonUtils.toJson(payInfo)).apply();
    }

    /**
     * The server's answer with what it lacks taken from the pay info stored for the order; the
     * server's answer alone when none is stored.
     */
    public DHPlatformOrderResult optPayInfo(String orderId, DHPlatformOrderResult serverResult) {
        String json = orderId == null ? null : mPayInfo.getString(orderId, null);
        DHPlatformOrderResult stored = json == null ? null : DHJsonUtils.fromJson(json, DHPlatformOrderResult.class);
        return stored == null ? serverResult : serverResult.mergedWith(stored);
    }

    public void remove(String orderId) {
        mPayInfo.edit().remove(orderId).apply();
    }

    public void saveDhSuccessOrder(String key, String transData) {
        mSuccessOrders.edit().putString(key, transData).apply();
    }

    public void deleteDhSuccessOrder(String key) {
        mSuccessOrders.edit().remove(key).apply();
    }

    public HashMap<String, String> getHistoryDhSuccessOrder() {
        HashMap<String, String> orders = new HashMap<>();
        for (Map.Entry<String, ?> entry : mSuccessOrders.getAll().entrySet()) {
            orders.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return orders;
    }
}
