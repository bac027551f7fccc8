/*
 * Reports completed Google Play purchases. Each purchase, or a stored JSON record of one, becomes
 * a DHTransData that is passed with a callback to the SDK config's c; onResult hands it to
 * doTrack, which logs special order kinds or sends a pay event to each configured analysis plugin.
 * uploadDhServer saves the order as Gson JSON keyed by its payload before that call, and only
 * onResult deletes it, so the record stays stored when only onFailed runs; uploadHistoryDhServer
 * takes such a record back. The static mActivity is shared by all methods and is overwritten by
 * each upload call.
 */
package com.dh.platform.channel.google;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.dh.DHSDKHelper;
import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.a.c;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHTransData;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DHUploadPayInfo {

    /**
     * Set by each upload call and read by every tracking step, so tracking uses the activity from
     * the most recent upload call.
     */
    private static Activity mActivity;
    /**
     * Plugin names are chosen once from the app config, on the first order of the default kind,
     * and kept for the process; since the set is never cleared, later config changes are not
     * picked up.
     */
    private static final Set<String> mPlugins = new HashSet<>();

    /**
     * 上报服务器
     */
    public static void uploadHistoryDhServer(Activity activity, final String orderId, final String dhTransDataStr) {
        mActivity = activity;

        DHTransData dhTransData = null;
        // A malformed string makes Gson throw; the exception is only printed, dhTransData stays
        // null, and the else branch just logs an error.
        try {
            Gson gson = new Gson();
            dhTransData = gson.fromJson(dhTransDataStr, DHTransData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dhTransData != null) {
            final DHTransData data = dhTransData;
            // Both callbacks close over data. Only onResult deletes the stored record, so after
            // onFailed the entry under orderId remains.
            DHPlatform.getInstance().getSDKCfg().c(mActivity, data, new c() {
                @Override
                public void onResult(DHPlatformOrderResult orderResult) {
                    Log.d("history orderResult success:" + orderResult.getResult());
                    doTrack(orderId, orderResult.getSandbox(), data, orderResult);
                    DHLogger.d("000000::SDK_CLIENT_VERIFY_ORDER", "401", DHLogJson.Json().log("verify ok , " + data.toString()).toJson());
                    DHSPUtils.getInstance(mActivity).deleteDhSuccessOrder(orderId);
                }

                @Override
                public void onFailed(int resultCode, String resultMsg) {
                    DHLogger.e("000000::SDK_CLIENT_VERIFY_ORDER", "401", DHLogJson.Json().log("verify failed , " + data.toString()).toJson());
                    Log.d("verify failed, errorNo:" + resultCode + ", strMsg:" + resultMsg);
                }
            });
        } else {
            Log.e("history dhTransData is null");
        }
    }

    /**
     * 上报服务器
     */
    public static void uploadDhServer(Activity activity, Purchase purchase) {
        mActivity = activity;
        // Only PURCHASED purchases go further; pending or other states reach the final log line
        // with nothing saved or sent.
        Log.d("正在处理:" + purchase.getOriginalJson() + (purchase.isAcknowledged() ? ",已确认购买" : ",未确认购买"));
        //未支付的订单不处理
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The payload is the key used for saving, tracking and deleting, so all three refer to
            // the same record.
            final String payload = DHGooglePay.getPayload(purchase);
            final DHTransData data = DHGooglePay.getDHTransData(purchase);
            DHLogger.d("000000::SDK_CLIENT_VERIFY_ORDER", "401", DHLogJson.Json().log("verify begin , " + data.toString()).toJson());
            Log.d("查询购买记录信息：" + data.toString());
            //保存订单记录
            try {
                Gson gson = new Gson();
                // Saved before the call below, in the JSON form uploadHistoryDhServer parses; if
                // saving throws, the error is only printed and the call still runs.
                DHSPUtils.getInstance(mActivity).saveDhSuccessOrder(payload, gson.toJson(data));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same callback shape as the history path, keyed by payload instead of orderId.
            DHPlatform.getInstance().getSDKCfg().c(mActivity, data, new c() {
                @Override
                public void onResult(DHPlatformOrderResult orderResult) {
                    Log.d("orderResult:" + orderResult.getResult());
                    doTrack(payload, orderResult.getSandbox(), data, orderResult);
                    DHLogger.d("000000::SDK_CLIENT_VERIFY_ORDER", "401", DHLogJson.Json().log("verify ok , " + data.toString()).toJson());
                    DHSPUtils.getInstance(mActivity).deleteDhSuccessOrder(payload);
                }

                @Override
                public void onFailed(int resultCode, String resultMsg) {
                    DHLogger.e("000000::SDK_CLIENT_VERIFY_ORDER", "401", DHLogJson.Json().log("verify failed , " + data.toString()).toJson());
                    Log.d("verify failed, errorNo:" + resultCode + ", strMsg:" + resultMsg);
                }
            });
        }
        Log.d("uploadDhServer finish");
    }

    /**
     * Passes orderID and the received result to optPayInfo and tracks only a non-null result. A
     * sandbox flag of 1 becomes true; any other value becomes false. Throwable is caught, so no
     * tracking failure escapes into the callback that called this.
     */
    public static void doTrack(String orderID, int debug, DHTransData dhData, DHPlatformOrderResult spOrderInfo) {
        Log.d("doTrack: prepare " + orderID + ", " + spOrderInfo);
        try {
            DHPlatformOrderResult optedPayInfo = DHSPUtils.getInstance(mActivity).optPayInfo(orderID, spOrderInfo);
            if (optedPayInfo != null) {
                doTrack(orderID, debug == 1, dhData, optedPayInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报买量
     */
    public static void doTrack(String orderID, boolean debug, DHTransData dhData, DHPlatformOrderResult spOrderInfo) {
        Log.d("doTrack: execute " + orderID + ", " + spOrderInfo);
        // Subscription, pre-registration and "unknown" orders are only logged; any other dhorder
        // value falls to default and is sent to each plugin in mPlugins.
        switch (dhData.dhorder) {
            case "unknown": {
                Log.d("unknown google order");
                break;
            }
            case "subsorderid": {
                DHLogger.d("530008::SDK_CLIENT_PAY_SUBS", "401", DHLogJson.Json().log("Subscription order").toJson());
                break;
            }
            case "preregistorderid": {
                DHLogger.d("530005::SDK_CLIENT_PAY_PRE_REGISTER", "401", DHLogJson.Json().log("Pre-registered order").toJson());
                break;
            }
            default: {
                if (mPlugins.isEmpty()) {
                    // The name comes from the framework config bundle and defaults to "empty" when
                    // absent.
                    Bundle config = DHFramework.getInstance().getConf(mActivity).DATA;
                    String analysisPlugin = config.getString("dh_analysisName", "empty");
                    // 严格限制买量平台插件
                    switch (analysisPlugin) {
                        // "tiktok" or "tenjin" selects only that plugin. Any other value,
                        // including "adjust" and the "empty" default, selects "adjust", plus
                        // "tiktok" when TIKTOK_APP_ID is present. For example, with no
                        // dh_analysisName and TIKTOK_APP_ID set, the set becomes adjust and
                        // tiktok.
                        case "tiktok":
                        case "tenjin": {
                            mPlugins.add(analysisPlugin);
                            break;
                        }
                        case "adjust":
                        default: {
                            mPlugins.add("adjust");
                            if (null != config.getString("TIKTOK_APP_ID")) {
                                mPlugins.add("tiktok");
                            }
                            break;
                        }
                    }
                }

                // HashSet iteration order is unspecified, so with two plugins the order of their
                // events may vary.
                for (String plugin : mPlugins) {
                    if (plugin == null) {
                        continue;
                    }

                    if ("tenjin".equals(plugin)) {
                        String signatureData = null;
                        String signature = null;
                        try {
                            String sdkmemo = dhData.getSdkmemo();
                            Log.e(sdkmemo);

                            // If decoding fails, the raw memo is parsed as is. If parsing or
                            // either key lookup fails, both signature values stay null and the
                            // event is still sent with them.
                            try {
                                sdkmemo = URLDecoder.decode(sdkmemo, "UTF-8");
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            JSONObject jsonObj = new JSONObject(sdkmemo);
                            signatureData = jsonObj.getString("signtureData");
                            signature = jsonObj.getString("signture");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Quantity is fixed at 1, and the int price widens to the double
                        // unitPrice.
                        doTrackTenjin(orderID, spOrderInfo.getProId(), spOrderInfo.getCurrency(), 1,
                                spOrderInfo.getPrice(), signatureData, signature);
                    } else if ("adjust".equals(plugin)) {
                        HashMap<String, Object> data = new HashMap<>();
                        // A sandbox order is still tracked; it is only tagged with dh_pay_test set
                        // to "true".
                        if (debug) {
                            Log.e("沙箱支付，准备丢弃");
                            data.put("dh_pay_test", "true");
                        }
                        doTrackAdjust(orderID, spOrderInfo.getPrice(), spOrderInfo.getCurrency(), dhData, data);
                    } else if ("tiktok".equals(plugin)) {
                        HashMap<String, Object> data = new HashMap<>();
                        // The map is created here, and doTrackTiktok adds its own keys to it
                        // before sending.
                        data.put("track_platform", plugin);
                        if (debug) {
                            Log.e("沙箱支付，准备丢弃");
                            data.put("dh_pay_test", "true");
                        }
                        doTrackTiktok(orderID, spOrderInfo.getPrice(), spOrderInfo.getCurrency(), spOrderInfo.getProId(), spOrderInfo.getProName(), data);
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the parameter map from the arguments, sends it as the "pay" event, then removes
     * orderId from DHSPUtils.
     */
    private static void doTrackTenjin(String orderId, String productId, String currencyCode, int quantity,
                                      double unitPrice, String purchaseData, String dataSignature) {
        Log.d("doTrackTenjin");
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("productId", productId);
        parameters.put("currencyCode", currencyCode);
        parameters.put("quantity", quantity);
        parameters.put("unitPrice", unitPrice);
        parameters.put("purchaseData", purchaseData);
        parameters.put("dataSignature", dataSignature);
        DHSDKHelper.getInstance().getAnalysis().trackEvent(mActivity, "pay", parameters);
        DHSPUtils.getInstance(mActivity).remove(orderId);
    }

    /**
     * Adds revenue, currency and orderId to the caller's map, sends it as "sdk_pay", then removes
     * orderId from DHSPUtils. The price passed in is the verified result's price, while the
     * threshold checks below read the order's own price string.
     */
    private static void doTrackAdjust(String orderId, int price, String currency, DHTransData dhData, Map<String, Object> parameters) {
        Log.d("doTrackAdjust");
        parameters.put("revenue", price);
        parameters.put("currency", currency);
        parameters.put("orderId", orderId);
        DHSDKHelper.getInstance().getAnalysis().trackEvent(mActivity, "sdk_pay", parameters);
        Log.d("track : " + parameters.toString());
        DHSPUtils.getInstance(mActivity).remove(orderId);
        String appid = CacheManager.getString("dh_appId");
        if ("1280067162".equals(appid) && dhData != null) {
            int orderPrice = 0;
            Log.e("流浪方舟上报adjust,货币:" + dhData.currency + ",价格:" + dhData.getPrice());
            try {
                // If the price string is not an integer, the exception is logged and orderPrice
                // stays 0, so neither event below fires.
                orderPrice = Integer.parseInt(dhData.getPrice());
            } catch (Exception e) {
                Log.e("DHgoogle doTrackAdjust liulangfangzhou price :" + dhData.getPrice() + ",exception:" + e.toString());
            }
            // The two checks are independent: "1999" fires both events, "500" fires only the
            // first, and "498" fires neither.
            if (orderPrice >= 499) {
                Map<String, Object> data = new HashMap<>();
                data.put("track_platform", "log");
                data.put("log", "pay over 4.99");
                data.put("log_level", "d");
                DHSDKHelper.getInstance().getAnalysis().trackEvent(mActivity, "530006::SDK_CLIENT_PAY_OVER_4.99_USD", data);
            }
            if (orderPrice >= 1999) {
                Map<String, Object> data = new HashMap<>();
                data.put("track_platform", "log");
                data.put("log", "pay over 19.99");
                data.put("log_level", "d");
                DHSDKHelper.getInstance().getAnalysis().trackEvent(mActivity, "530007::SDK_CLIENT_PAY_OVER_19.99_USD", data);
            }
        }
    }

    private static void doTrackTiktok(String orderId, int price, String currency, String productId,
                                      String productName, Map<String, Object> parameters) {
        Log.d("doTrackTiktok");
        // The int price widens to a double for both the item price and the total value; for
        // example, 299 becomes 299.0.
        double priceDouble = price;
        HashMap<String, Object> contentItem = new HashMap<>();
        contentItem.put("price", priceDouble);
        contentItem.put("quantity", 1);
        // 这里是商品ID：可以和实际支付项目ID保持一致
        contentItem.put("content_id", productId);
        // 这里是商品名称：可以和实际支付项目名称保持一致
        contentItem.put("content_name", productName);

        parameters.put("value", priceDouble);
        parameters.put("content_type", "inapp");
        parameters.put("currency", currency);
        // contents is a JSONArray holding one JSONObject built from contentItem, so the event
        // carries a single item with quantity 1.
        parameters.put("contents", new JSONArray().put(new JSONObject(contentItem)));
        DHSDKHelper.getInstance().getAnalysis().trackEvent(mActivity, "sdk_pay", parameters);
        // As in the other two helpers, orderId is removed from DHSPUtils only after the event has
        // been passed to trackEvent.
        DHSPUtils.getInstance(mActivity).remove(orderId);
    }

}
