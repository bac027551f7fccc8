/*
 * Drives Google Play Billing for the game through two step-by-step workflows that share one static
 * BillingClient. The catalog workflow takes product ids from a bundled asset list and from
 * querySkus. It fetches details for subscriptions and then one-time items, and replies with a JSON
 * list of DHSKUS entries. The payment workflow settles leftover purchases, requests an order
 * through the platform SDK config, looks up the product's details and opens the billing screen.
 * The outcome comes back through the purchases listener, which uploads the purchase, consumes or
 * acknowledges it, and then calls finishPay. initPay must run first so the client exists and is
 * connecting. Steps wait for a ready connection, resume from onBillingSetupFinished, and failed
 * steps are retried after a one-second timer.
 */
package com.dh.platform.channel.google;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.exception.DHException;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.widget.DHLoadingDialog;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.callback.OrderCallback;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHSKUS;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.entities.SDKCallbackBean;
import com.dh.platform.utils.ChannelFactory;
import com.dh.platform.utils.TransDataStore;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DHGooglePay {

    /**
     * Product ids ending with this suffix are treated as subscriptions whenever no cached details
     * say otherwise. For example, getProtype and querySkuDetail() map "vip.googlesubs" to subs and
     * "coin_100" to inapp. The payment PREPARE step also rejects such ids early when the store
     * lacks subscription support.
     */
    private static final String SUFFIX_SUBS = ".googlesubs";
    private static final String TAG = "DHUnionGooglePay";
    /**
     * Per-step cap on non-reconnect retries in Workflow.retry; counts are kept separately for each
     * Event slot and cleared by the no-argument Workflow.start().
     */
    private static final int RETRY_TIMES_LIMIT = 3;
    /**
     * Asset file read by readLocalSkuAndQuerySku; it must be a JSON object whose "goodsList" array
     * holds product id strings.
     */
    private static final String LIST_NAME = "dh_goods_list.json";


    // BillingClient
    private static Activity mActivity;
    /**
     * Created once by Workflow.setup(Activity) and shared by both workflows and all purchase
     * handling; several paths check it for null before use because it only exists after an
     * activity has been supplied.
     */
    private static BillingClient mBillingClient;

    /**
     * Catalog workflow: PREPARE, SKU_SUBS, SKU_INAPP, COMPLETE; its COMPLETE action reports the
     * collected products through finishQuerySkus.
     */
    private static final Workflow mSkuWorkflow = new Workflow();
    /**
     * Payment workflow: PREPARE, ACK_SUBS, ACK_INAPP, GET_ORDER, SKU_QUERY, PAY_START, COMPLETE,
     * started by startPay and advanced one step per complete() call.
     */
    private static final Workflow mWorkflow = new Workflow();

    // sku
    private static final Set<String> mSkuSet = new CopyOnWriteArraySet<>();
    /**
     * Game-facing product entries keyed by product id; entries are updated in place on each
     * catalog query and serialized as a whole when the game is answered, so ids from earlier
     * queries stay in later replies.
     */
    private static final Map<String, DHSKUS> mSkuMap = new ConcurrentHashMap<>();
    /**
     * Details cache read when the store lacks PRODUCT_DETAILS support; filled by the catalog query
     * and by the single-product lookup before a payment.
     */
    private static final Map<String, SkuDetails> mSkuDetails = new ConcurrentHashMap<>();
    /**
     * Details cache read when PRODUCT_DETAILS is supported; which of the two caches is used
     * depends on isFeatureProductDetails as set at the last successful connection.
     */
    private static final Map<String, ProductDetails> mProductDetails = new ConcurrentHashMap<>();

    //BillingClient执行状态
    private static boolean isLoaded = false;
    /**
     * True from startPay until finishPay. While set, connection callbacks resume mWorkflow.
     * finishPay ignores calls made while it is false, so a late listener callback after a finished
     * payment reaches nobody.
     */
    private static boolean isPaying = false;
    /**
     * True while a catalog query is wanted or in flight; connection callbacks resume mSkuWorkflow
     * with it only when no payment is running.
     */
    private static boolean isQuerying = false;
    /**
     * Set when a login restore is requested, and cleared only once queryPurchasesAfterLogin
     * actually issues a query. A restore requested before the client exists is therefore rerun by
     * onBillingSetupFinished once connected and idle.
     */
    private static boolean queryHistoryPurchaseByLogin = false;
    /**
     * Both feature flags stay false until a successful setup and are refreshed on every successful
     * setup.
     */
    private static boolean isSupportSubs = false;
    private static boolean isFeatureProductDetails = false;
    /**
     * Starts true, so a first restore or prepare relies on the client's own readiness; cleared by
     * onBillingServiceDisconnected and set again by a successful setup.
     */
    private static boolean isServiceConnected = true;
    /**
     * Keeps startConnection from being called again while a connection attempt is pending; both
     * state-listener callbacks clear it.
     */
    private static boolean isBillClientConnecting = false;
    /**
     * When set, querySkus only records the ids and callback; cleared when a catalog query finishes
     * or a connection fails during one.
     */
    private static boolean isQueryingRunnable = false;
    /**
     * Marks that the last catalog query has reported back, which lets querySkus answer straight
     * from the cache.
     */
    private static boolean isQueryFinish = false;
    /**
     * Records that querySkus added new ids while a query was running, so finishQuerySkus restarts
     * the query instead of replying with a partial list.
     */
    private static boolean needReloadSkus = false;

    //支付参数
    private static DHTransData mPayData = null; //透传参数
    /**
     * Game callback for the current payment; finishPay invokes it once per payment.
     */
    private static IDHSDKCallback mPayCallback = null;  //支付回调
    /**
     * Game callback for catalog replies; kept across queries and replaced by each querySkus call.
     */
    private static IDHSDKCallback mQueryCallback = null;  //商品查询回调对象
    /**
     * Progress dialog created by startPay; setTip changes its text per step and resetPayParam
     * dismisses it.
     */
    private static DHLoadingDialog mLoading;
    /**
     * Details chosen at SKU_QUERY and handed to launchBillingFlow at PAY_START; only the one
     * matching isFeatureProductDetails is filled.
     */
    private static SkuDetails mCurrentSkuDetails;
    private static ProductDetails mCurrentProDetails;
    /**
     * Payment request from the game, set by startPay; PREPARE reads its product id and GET_ORDER
     * passes it to requestOrder.
     */
    private static DHPlatformPayInfo mPlatformPayInfo; //支付参数

    //重试参数
    private static final int DISCONNECT_COUNT = 3;
    /**
     * Shared by both workflows and reset only by resetPayParam, so disconnects during catalog
     * queries count toward the limit of a later payment.
     */
    private static int mDisConnectTimes = 0;
    /**
     * Sum of step retries in the current payment, reported to the game as retryCounts when the
     * payment fails.
     */
    private static int mTotalRetryTimes = 0;

    /**
     * CacheManager key whose value, when equal to a purchased product id, marks a purchase without
     * payload as a pre-registration reward in getDHTransData.
     */
    private static final String GOOGLE_PREREG = "com.dh.google.PRE_REGISTER";

    static {
        // Each chain is built by fluent after() calls, and the expression passed to setup() is the
        // last node. setup walks the mPrev links back to register every node. Steps therefore run
        // in link order, not enum order. The catalog PREPARE has no work and completes at once,
        // moving to SKU_SUBS.
        mSkuWorkflow.setup(new Chain(Event.PREPARE)
                .action(new Action() {
                    @Override
                    public void run() {
                        mSkuWorkflow.complete();
                    }
                })

                .after(Event.SKU_SUBS)
                .action(new Action() {
                    @Override
                    public void run() {
                        // Each SKU step completes from its response listener, or goes to
                        // retryQuerySkus on an error, so SKU_INAPP only starts after the
                        // subscription query has answered.
                        querySkuDetail("subs");
                    }
                })

                .after(Event.SKU_INAPP)
                .action(new Action() {
                    @Override
                    public void run() {
                        querySkuDetail("inapp");
                    }
                })

                .after(Event.COMPLETE)
                .action(new Action() {
                    @Override
                    public void run() {
                        // Marks COMPLETE done before reporting; finishQuerySkus may restart the
                        // workflow with start(), which clears all flags anyway.
                        mSkuWorkflow.complete();
                        finishQuerySkus(true, null);
                    }
                })
        );

        // Payment chain; each action ends in complete(), a retry or finishPay, and nothing else
        // advances the workflow.
        mWorkflow.setup(new Chain(Event.PREPARE)
                .action(new Action() {
                    @Override
                    public void run() {
                        setTip("dh_pay_google_ack_order");
                        // Reads the requested id because mPayData is only set at GET_ORDER. For
                        // example, "vip.googlesubs" on a store without SUBSCRIPTIONS fails here
                        // before any purchase lookup or order request.
                        if (!isSupportSubs && mPlatformPayInfo.getProId().endsWith(SUFFIX_SUBS)) {
                            finishPay(false, "0", "Not support subs", mPayData);
                        } else {
                            mWorkflow.complete();
                        }
                    }
                })

                .after(Event.ACK_SUBS)
                .action(new Action() {
                    @Override
                    public void run() {
                        // Settles leftover subscription purchases before a new purchase; ACK_INAPP
                        // then does the same for one-time items, consuming them so the same
                        // product can be bought again.
                        queryPurchasesBeforePay("subs");
                    }
                })

                .after(Event.ACK_INAPP)
                .action(new Action() {
                    @Override
                    public void run() {
                        queryPurchasesBeforePay("inapp");
                    }
                })

                .after(Event.GET_ORDER)
                .action(new Action() {
                    @Override
                    public void run() {
                        setTip("dh_pay_google_get_order");
                        // The request is posted to the UI thread because this action can run from
                        // a billing callback or from the retry timer's thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                OrderCallback callBack = new OrderCallback() {
                                    @Override
                                    public void onResult(DHTransData transData) {
                                        mPayData = transData;
                                        transData.setMemo(mPlatformPayInfo.getMemo());
                                        DHSPUtils.getInstance(mActivity).putPayInfo(transData.getOrderInfo());
                                        mWorkflow.complete();
                                    }

                                    @Override
                                    public void onFailed(int errCode, String errMsg) {
                                        // Allows up to three step retries a second apart. After
                                        // that, the game gets the SDK error code prefixed with
                                        // "dh", so 500 becomes "dh500".
                                        if (!mWorkflow.retry(false)) {
                                            finishPay(false, "dh" + errCode, errMsg, mPayData);
                                        }
                                    }
                                };
                                DHPlatform.getInstance().getSDKCfg().requestOrder(mActivity, mPlatformPayInfo, callBack);
                            }
                        });
                    }
                })

                .after(Event.SKU_QUERY)
                .action(new Action() {
                    @Override
                    public void run() {
                        setTip("dh_pay_google_sku_query");
                        // The API flag picks the cache. A hit skips the network lookup. A miss
                        // runs querySkuDetail(), which then completes the step, retries it or
                        // fails the payment.
                        if (isFeatureProductDetails) {
                            mCurrentProDetails = mProductDetails.get(mPayData.getProid());
                            if (mCurrentProDetails == null) {
                                querySkuDetail();
                            } else {
                                Log.d(TAG, "发现此商品已有缓存，直接拉起支付");
                                mWorkflow.complete();
                            }
                        } else {
                            mCurrentSkuDetails = mSkuDetails.get(mPayData.getProid());
                            if (mCurrentSkuDetails == null) {
                                querySkuDetail();
                            } else {
                                Log.d(TAG, "发现此商品已有缓存，直接拉起支付");
                                mWorkflow.complete();
                            }
                        }
                    }
                })

                .after(Event.PAY_START)
                .action(new Action() {
                    @Override
                    public void run() {
                        setTip("dh_pay_google_pay_start");
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                        if (isFeatureProductDetails) {
                            BillingFlowParams.ProductDetailsParams.Builder detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder();
                            detailsParams.setProductDetails(mCurrentProDetails);
                            // A subscription purchase needs an offer token, and the first offer in
                            // the list is the one chosen.
                            if ("subs".equals(mCurrentProDetails.getProductType())) {
                                List<ProductDetails.SubscriptionOfferDetails> offerDetails = mCurrentProDetails.getSubscriptionOfferDetails();
                                if (offerDetails != null) {
                                    detailsParams.setOfferToken(offerDetails.get(0).getOfferToken());
                                }
                            }
                            builder.setProductDetailsParamsList(Collections.singletonList(detailsParams.build()));
                        } else {
                            builder.setSkuDetails(mCurrentSkuDetails);
                        }
                        // The account id carries the user id and the profile id carries the order
                        // number; getPayload and getDHTransData read that profile id back from the
                        // purchase to find the matching order.
                        BillingFlowParams flowParams = builder
                                .setObfuscatedAccountId(mPayData.getUserid())
                                .setObfuscatedProfileId(mPayData.dhorder)
                                .build();
                        BillingResult flowResult = mBillingClient.launchBillingFlow(mActivity, flowParams);
                        int responseCode = flowResult.getResponseCode();
                        // OK here only means the billing screen opened; the purchase outcome
                        // arrives later in mPurchasesUpdatedListener, which ends the payment
                        // through finishPay.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            mWorkflow.complete();
                        } else {
                            //如果客户端有问题或者连接中断等问题，则需要重新执行
                            retryCurrentStep(flowResult);
                        }
                    }
                })

                .after(Event.COMPLETE)
                .action(new Action() {
                    @Override
                    public void run() {
                        // COMPLETE has no next link, so after marking it done the workflow stops
                        // and the purchases listener takes over.
                        mWorkflow.complete();
                    }
                })
        );
    }

    /**
     * 初始化支付
     */
    public static void initPay(Activity activity) {
        // Builds the shared client and starts connecting. The asset product list is read again on
        // each call until one read succeeds, because isLoaded is set only after parsing.
        mActivity = activity;
        Log.d(TAG, "initPay");
        mWorkflow.setup(activity);
        if (!isLoaded) {
            isQuerying = true;
            readLocalSkuAndQuerySku();
        }
    }

    /**
     * 支付流程
     *
     * @param activity    上下文
     * @param payInfo     支付参数信息
     * @param dhsdkCallback 支付回调
     */
    public static void startPay(Activity activity, DHPlatformPayInfo payInfo, IDHSDKCallback dhsdkCallback) {
        // Each call overwrites the shared callback and pay info, so only one payment is tracked at
        // a time. start() clears all step flags and retry counts, then runs PREPARE, connecting
        // first if the client is not ready.
        mActivity = activity;
        mPayCallback = dhsdkCallback;
        mPlatformPayInfo = payInfo;
        isPaying = true;
        mLoading = new DHLoadingDialog(activity, "dh_pay_google_iap_start");
        mLoading.showDialog();
        mWorkflow.start();
    }

    /**
     * 支付前记录消耗
     */
    private static void disposeBeforePay(String productType, Iterator<Purchase> purchases) {
        // Walks the purchases one at a time. Each consume or acknowledge is asynchronous, and its
        // listener calls back into this method with the same iterator, so the step completes only
        // after the last record is settled. Example with three inapp records, one pending: the
        // pending one is skipped, and the other two are uploaded and consumed in turn before
        // ACK_INAPP completes.
        try {
            if (!purchases.hasNext()) {
                //所有记录核销完成，继续流程
                mWorkflow.complete();
            } else {
                Purchase purchase = purchases.next();
                if (purchase == null) {
                    disposeBeforePay(productType, purchases);
                } else {
                    // Only the first product id of a purchase is logged; consume versus
                    // acknowledge is chosen by productType, not by the id.
                    String productId = purchase.getProducts().get(0);
                    Log.d(TAG, "支付前收到商品: " + productId + " state:" + purchase.getPurchaseState() + " acknowledge:" + purchase.isAcknowledged());
                    // Acknowledged subscriptions are already settled and are neither uploaded nor
                    // acknowledged again.
                    if ("subs".equals(productType) && purchase.isAcknowledged()) {
                        //支付前，已确认的订阅不再核销
                        Log.d(TAG, "支付前已确认不再核销不上报");
                        disposeBeforePay(productType, purchases);
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        //有效记录上报服务器
                        DHUploadPayInfo.uploadDhServer(mActivity, purchase);
                        if (mBillingClient != null) {
                            Log.d(TAG, "支付前开始核销");
                            class DisposeBeforePayListener implements AcknowledgePurchaseResponseListener, ConsumeResponseListener {
                                public void onDispose(@NonNull BillingResult billingResult) {
                                    int response = billingResult.getResponseCode();
                                    Log.d(TAG, "支付前核销结果: " + response);
                                    // ITEM_NOT_OWNED counts as already settled. Other codes go
                                    // through retryCurrentStep, whose step retry reruns the whole
                                    // ACK step with a fresh purchase query.
                                    if (response == BillingClient.BillingResponseCode.OK ||
                                            response == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                                        //核销完成，处理下一条记录
                                        disposeBeforePay(productType, purchases);
                                    } else {
                                        //异常则重试或返回结果
                                        retryCurrentStep(billingResult);
                                    }
                                }

                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                    onDispose(billingResult);
                                }

                                @Override
                                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                                    onDispose(billingResult);
                                }
                            }

                            // One-time items are consumed; subscriptions are acknowledged.
                            if ("inapp".equals(productType)) {
                                mBillingClient.consumeAsync(
                                        ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                        new DisposeBeforePayListener()
                                );
                            } else {
                                mBillingClient.acknowledgePurchase(
                                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                        new DisposeBeforePayListener()
                                );
                            }
                        }
                    } else {
                        //未完成支付的记录跳过，处理下一条
                        disposeBeforePay(productType, purchases);
                    }
                }
            }
        } catch (Exception e) {
            new DHException(e).log();
        }
    }

    /**
     * Handles only the first purchase delivered after the billing screen. It is uploaded, then
     * consumed or acknowledged by the type from getProtype. The payment is reported as successful
     * whatever the consume or acknowledge code is.
     */
    private static void disposeAfterPay(Iterator<Purchase> purchases) {
        //支付后按照历史消耗记录操作
        try {
            // The listener only passes non-empty lists, so next() has an element; a null entry or
            // any exception still ends the payment as a success with a descriptive message.
            Purchase purchase = purchases.next();
            if (purchase != null) {
                String productId = purchase.getProducts().get(0);
                Log.d(TAG, "支付后收到商品: " + productId + " state:" + purchase.getPurchaseState() + " acknowledge:" + purchase.isAcknowledged());
                //上报服务器
                DHUploadPayInfo.uploadDhServer(mActivity, purchase);
                if (mBillingClient != null) {
                    Log.d(TAG, "支付后开始核销");
                    //核销
                    class DisposeAfterPayListener implements AcknowledgePurchaseResponseListener, ConsumeResponseListener {
                        public void onDispose(@NonNull BillingResult billingResult) {
                            int response = billingResult.getResponseCode();
                            Log.d(TAG, "支付后核销结果: " + response);
                            // The result code is logged only; success is reported in every case,
                            // after the purchase has already been uploaded.
                            finishPay(true, "0", "success", mPayData);
                        }

                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            onDispose(billingResult);
                        }

                        @Override
                        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                            onDispose(billingResult);
                        }
                    }
                    // Type comes from cached details, falling back to the id suffix, since the
                    // purchase itself carries no product type here.
                    String productType = getProtype(productId);
                    if ("inapp".equals(productType)) {
                        mBillingClient.consumeAsync(
                                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                new DisposeAfterPayListener()
                        );
                    } else {
                        if (purchase.isAcknowledged()) {
                            Log.d(TAG, "支付后已确认不再核销");
                        } else {
                            mBillingClient.acknowledgePurchase(
                                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                    new DisposeAfterPayListener()
                            );
                        }
                    }
                }
            } else {
                Log.d(TAG, "consumeAfterPay purchase is null");
                finishPay(true, "0", "consumeAfterPay purchase is null", mPayData);
            }
        } catch (Exception e) {
            finishPay(true, "0", "consumeAfterPay exception," + e, mPayData);
            Log.e(TAG, "consumeAfterPay exception:" + e);
        }
    }

    /**
     * Unlike the pre-payment pass, this loop fires all consume and acknowledge calls at once and
     * only logs their results; nothing waits on them and no workflow step is involved.
     */
    private static void disposeAfterLogin(String productType, Iterator<Purchase> purchases) {
        Purchase purchase;
        //登录后按照历史消耗记录操作
        while (purchases.hasNext()) {
            purchase = purchases.next();
            if (purchase != null) {
                String productId = purchase.getProducts().get(0);
                Log.d(TAG, "登录后收到商品: " + productId + " state:" + purchase.getPurchaseState() + " acknowledge:" + purchase.isAcknowledged());
                if ("subs".equals(productType) && purchase.isAcknowledged()) {
                    //登录后，已确认的订阅不再核销不上报
                    Log.d(TAG, "登录后已确认不再核销不上报");
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    //有效记录上报服务器
                    DHUploadPayInfo.uploadDhServer(mActivity, purchase);
                    if (mBillingClient != null) {
                        Log.d(TAG, "登录后开始核销");
                        //核销
                        class DisposeAfterLoginListener implements AcknowledgePurchaseResponseListener, ConsumeResponseListener {
                            public void onDispose(@NonNull BillingResult billingResult) {
                                int response = billingResult.getResponseCode();
                                Log.d(TAG, "登录后核销结果: " + response);
                            }

                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                onDispose(billingResult);
                            }

                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                                onDispose(billingResult);
                            }
                        }
                        if ("inapp".equals(productType)) {
                            mBillingClient.consumeAsync(
                                    ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                    new DisposeAfterLoginListener()
                            );
                        } else {
                            mBillingClient.acknowledgePurchase(
                                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                    new DisposeAfterLoginListener()
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * 重试查询Sku流程
     */
    private static void retryQuerySkus(BillingResult billingResult) {
        // A null result stands for a lost or failed connection and leads to a reconnect. A result
        // with a code retries the current catalog step only for the four transient codes, up to
        // three times. Any other code ends the query as failed, with the code as text.
        Log.d(TAG, "retryQuerySkus");
        if (billingResult == null) {
            //客户端与google服务断开连接
            if (mDisConnectTimes >= DISCONNECT_COUNT) {
                Log.d(TAG, "超过断线重连次数");
                finishQuerySkus(false, "超过查询sku重连次数");
            } else {
                if (!mSkuWorkflow.retry(true)) {
                    finishQuerySkus(false, "超过查询sku重连次数");
                }
            }
        } else {
            //返回结果为异常
            int code = billingResult.getResponseCode();
            String msg = billingResult.getDebugMessage();
            Log.d(TAG, "retryCurrentStep, code=" + code + ", msg=" + msg);
            switch (code) {
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: //Play Store服务当前不可用。
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: //请求超时。
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: //网络连接关闭
                case BillingClient.BillingResponseCode.NETWORK_ERROR: //网络连接错误。
                    if (!mSkuWorkflow.retry(false)) {
                        finishQuerySkus(false, "超过查询sku重连次数");
                    }
                    break;

                //不重试
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: //当前原始中不提供计费服务。
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR: //无效的参数提供给API。这个错误也可能表明应用程序没有被正确签名或配置为在应用内结算中使用。检查日志以获取更多信息。
                case BillingClient.BillingResponseCode.ERROR: //API呼叫过程中出现致命错误。
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: //无法购买，因为用户已拥有这件商品。
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: //无法消耗/确认，因为用户不拥有此商品。
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: //请求的功能在Play Store的当前版本中不受支持
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: //客户端尝试购买不可用的商品
                case BillingClient.BillingResponseCode.USER_CANCELED: //用户在购买/订阅流程或将来某个时间点按下“取消”，导致任何非治愈的请求被取消。
                default:
                    finishQuerySkus(false, Integer.toString(code));
                    break;
            }
        }
    }

    /**
     * 支付结果执行异常重试流程
     */
    private static void retryCurrentStep(BillingResult billingResult) {
        // Acts only while a payment is running and the client exists; otherwise late errors are
        // just logged. A null result means disconnection and is reported as code "-10245" with
        // message onBillingServiceDisconnected once reconnecting is no longer allowed.
        if (isPaying && mBillingClient != null) {
            Log.d(TAG, "retryCurrentStep: paying & billingClient not null");
            String code;
            String msg;
            //客户端异常
            if (billingResult == null) {
                //客户端与google服务断开连接
                code = "-10245";
                msg = "onBillingServiceDisconnected";
                if (mDisConnectTimes >= DISCONNECT_COUNT) {
                    Log.d(TAG, "超过断线重连次数");
                } else {
                    // A scheduled retry returns early; falling through means the budget is spent
                    // and the payment fails with the current code and message.
                    if (mWorkflow.retry(true)) {
                        return;
                    }
                }
            } else {
                int responseCode = billingResult.getResponseCode();
                code = Integer.toString(responseCode);
                msg = billingResult.getDebugMessage();
                Log.d(TAG, "retryCurrentStep 结果" + code + "," + msg);
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: //Play Store服务当前不可用。
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: //请求超时。
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: //网络连接关闭
                    case BillingClient.BillingResponseCode.NETWORK_ERROR: //网络连接错误。
                        // Transient codes rerun the same step after one second until that step has
                        // used three retries. For example, a fourth NETWORK_ERROR at PAY_START
                        // fails the payment with that code.
                        if (mWorkflow.retry(false)) {
                            return;
                        }
                        break;

                    //不重试
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: //当前原始中不提供计费服务。
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR: //无效的参数提供给API。这个错误也可能表明应用程序没有被正确签名或配置为在应用内结算中使用。检查日志以获取更多信息。
                    case BillingClient.BillingResponseCode.ERROR: //API呼叫过程中出现致命错误。
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: //无法购买，因为用户已拥有这件商品。
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: //无法消耗/确认，因为用户不拥有此商品。
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: //请求的功能在Play Store的当前版本中不受支持
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: //客户端尝试购买不可用的商品
                    case BillingClient.BillingResponseCode.USER_CANCELED: //用户在购买/订阅流程或将来某个时间点按下“取消”，导致任何非治愈的请求被取消。
                    default:
                        // Non-transient codes go straight to finishPay, where USER_CANCELED
                        // becomes a cancel flag.
                        break;
                }
            }
            //未支持重试的情况，执行回调处理
            finishPay(false, code, msg, mPayData);
        } else {
            Log.d(TAG, "retryCurrentStep当前no paying");
        }
    }

    /**
     * 设置提示
     */
    private static void setTip(String id) {
        // Calls with no dialog, such as during catalog queries outside a payment, are ignored.
        if (mLoading != null) {
            mLoading.setTipsText(id);
        }
    }

    /**
     * 支付结束，回调游戏
     */
    private static void finishPay(boolean success, String code, String msg, DHTransData data) {
        // Reports to the game with result type 2 and status 0 for success or 1 for failure,
        // carrying the Gson JSON of an SDKCallbackBean. Failures add the code, the message and a
        // result string such as {"retryCounts":2}; a USER_CANCELED code also sets isCancel to
        // "true". data may be null before GET_ORDER has returned an order, and then the order
        // fields are left out.
        Log.d(TAG, "call finishPay: success=" + success + ", msg=" + msg + ", code=" + code);
        // Only the first finishPay of a payment reaches the game, because resetPayParam clears
        // isPaying right after.
        if (isPaying) {
            SDKCallbackBean callbackBean = new SDKCallbackBean();
            if (!success) {
                if (Integer.toString(BillingClient.BillingResponseCode.USER_CANCELED).equals(code)) {
                    callbackBean.setIsCancel("true");
                }
                callbackBean.setErrMsg(msg);
                callbackBean.setErrCode(code);
                //设置重试次数
                JSONObject result = new JSONObject();
                try {
                    result.put("retryCounts", mTotalRetryTimes);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                callbackBean.setResult(result.toString());
            }
            if (data != null) {
                callbackBean.setCpMemo(data.getMemo());
                callbackBean.setSdkClientOrder(data.getSdkClientOrder());
                callbackBean.setSdkServerOrder(data.dhorder);
                callbackBean.setOriPayInfo(data.getOriPayInfo());
            }
            String param = new Gson().toJson(callbackBean);
            if (mPayCallback != null) {
                mPayCallback.onDHSDKResult(2, success ? 0 : 1, param);
            }
            resetPayParam();
        }
    }

    public static void release() {
        // Only a client that reports ready is closed.
        if (mBillingClient != null && mBillingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            mBillingClient.endConnection();
        }
    }

    /**
     * 支付后重置变量
     */
    private static void resetPayParam() {
        // Clears per-payment state, including the disconnect and retry counters, so the next
        // payment starts with a full budget; cached product details and catalog state are kept.
        mPayData = null;
        isPaying = false;
        mCurrentProDetails = null;
        mDisConnectTimes = 0;
        mTotalRetryTimes = 0;
        mPlatformPayInfo = null;
        if (mLoading.isShowing()) {
            mLoading.dismissDialog();
        }
        mLoading = null;
    }

    /**
     * Adds the game's ids to the shared set and decides how to answer. If the last query has
     * finished, it either restarts the catalog workflow for new ids or replies from the cache at
     * once. If a query is still running, only the callback and the reload flag are stored for
     * finishQuerySkus to use. Example: after a finished query for {a, b}, passing [b, c] adds c
     * and queries the whole set {a, b, c} again.
     */
    public static void querySkus(ArrayList<String> skuList, IDHSDKCallback callback) {
        mQueryCallback = callback;
        int count = 0;
        for (String sku : skuList) {
            if (sku != null && !mSkuSet.contains(sku)) {
                count++;
                mSkuSet.add(sku);
            }
        }
        needReloadSkus = count > 0;
        if (isQueryingRunnable) {
            Log.d(TAG, "正在查询请稍后");
        } else {
            if (isQueryFinish) {
                if (needReloadSkus) {
                    Log.d(TAG, "需要重新刷新sku");
                    needReloadSkus = false;
                    isQuerying = true;
                    isQueryFinish = false;
                    //执行查询步骤
                    mSkuWorkflow.start();
                } else {
                    Log.d(TAG, "已缓存sku");
                    finishQuerySkus(true, null);
                }
            }
        }
    }

    /**
     * Runs at the end of every catalog run, success or failure. If ids were added meanwhile, it
     * restarts the workflow instead of replying, so the game hears back once with the fuller list.
     * Replies use result type 20: status 0 with the JSON array of all DHSKUS entries, or status 1
     * with a message that is also logged as an error.
     */
    private static void finishQuerySkus(boolean querySuccess, String errorCode) {
        Log.d(TAG, "finishQuerySkus");
        isQueryingRunnable = false;
        isQueryFinish = true;
        if (needReloadSkus) {
            Log.i(TAG, "reload query skus");
            needReloadSkus = false;
            isQuerying = true;
            isQueryFinish = false;
            //执行查询步骤
            mSkuWorkflow.start();
        } else {
            if (mQueryCallback != null) {
                Log.d(TAG, "回调游戏querySku");
                if (querySuccess) {
                    String skuJsonString = DHJsonUtils.toJson(mSkuMap.values());
                    if (!DHTextUtils.isEmpty(skuJsonString)) {
                        mQueryCallback.onDHSDKResult(20, 0, skuJsonString);
                    } else {
                        mQueryCallback.onDHSDKResult(20, 1, "query Skus fail skus is null");
                        DHLogger.e("000000::SDK_CLIENT_QUERY_SKUS", "401", DHLogJson.Json().log("query Skus fail skus is null").toJson());
                    }
                } else {
                    mQueryCallback.onDHSDKResult(20, 1, "query Skus fail code : " + errorCode);
                    DHLogger.e("000000::SDK_CLIENT_QUERY_SKUS", "401", DHLogJson.Json().log("query Skus fail code : " + errorCode).toJson());
                }
            }
            // isQuerying stays true across a restart, so a reconnect during it resumes the catalog
            // workflow.
            isQuerying = false;
        }
    }

    /**
     * 读取配置文件
     */
    private static void readLocalSkuAndQuerySku() {
        // Reads the whole asset in 1 KB chunks, decodes it as UTF-8 and adds each string in
        // goodsList to mSkuSet. For example, {"goodsList":["coin_100", 7]} adds coin_100 and warns
        // about 7. A missing file or bad JSON only logs a warning, leaves isLoaded false and
        // starts no catalog query.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            AssetManager assetManager = mActivity.getAssets();
            try (InputStream inputStream = assetManager.open(LIST_NAME)) {
                // 读取内容
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }
            // 将字节数组转换为字符串
            String content = outputStream.toString(StandardCharsets.UTF_8.name());

            JSONObject json = new JSONObject(content);
            JSONArray jsonArray = json.optJSONArray("goodsList");
            Object good;
            if (jsonArray != null) {
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    good = jsonArray.get(i);
                    if (good instanceof String) {
                        mSkuSet.add((String) good);
                    } else {
                        Log.w(TAG, "商品配置异常:" + good);
                    }
                }
            }
            Log.d(TAG, "goodsList=" + mSkuSet);
            // Set before the query starts, so later initPay calls skip the file even if this query
            // fails.
            isLoaded = true;
            Log.i(TAG, "start query local skus");
            isQuerying = true;
            isQueryFinish = false;
            //执行查询步骤
            mSkuWorkflow.start();
        } catch (IOException e) {
            Log.w(TAG, LIST_NAME + "配置获取异常");
        } catch (JSONException e) {
            Log.w(TAG, LIST_NAME + "配置格式错误");
        }
    }

    /**
     * 获取商品类型
     */
    public static String getProtype(String proId) {
        // Cached details decide the type when present; otherwise the suffix does, so an uncached
        // "vip.googlesubs" gives subs and "coin_100" gives inapp. Only the cache matching the
        // current API flag is checked.
        if (isFeatureProductDetails) {
            ProductDetails productDetails = mProductDetails.get(proId);
            if (productDetails != null) {
                return productDetails.getProductType();
            }
        } else {
            SkuDetails productDetails = mSkuDetails.get(proId);
            if (productDetails != null) {
                return productDetails.getType();
            }
        }

        if (proId.endsWith(SUFFIX_SUBS)) {
            return SkuType.SUBS;
        } else {
            return SkuType.INAPP;
        }
    }

    public static String getPayload(Purchase purchase) {
        String payload = null;
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        if (ids != null) {
            payload = ids.getObfuscatedProfileId();
            Log.d(TAG, "getPayload: payload=" + payload);
        }
        if (TextUtils.isEmpty(payload)) {
            payload = String.valueOf(purchase.getProducts());
            Log.d(TAG, "getPayload: products=" + payload);
        }
        return payload;
    }

    /**
     * Builds the record that goes with an uploaded purchase. The Play signature and original JSON
     * are wrapped in a JSON object and URL-encoded into the sdk memo. If TransDataStore has a
     * record for the profile id, that record gets the memo; otherwise a new record is filled from
     * the app config and from the purchase.
     */
    public static DHTransData getDHTransData(Purchase purchase) {
        JSONObject result = new JSONObject();
        try {
            result.put("signture", purchase.getSignature());
            result.put("signtureData", purchase.getOriginalJson());
        } catch (JSONException e) {
            new DHException(e).log();
        }
        String memo = result.toString();
        try {
            memo = URLEncoder.encode(memo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            new DHException(e).log();
        }

        String payload = null;
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        if (ids != null) {
            payload = ids.getObfuscatedProfileId();
        }
        TransDataStore store = TransDataStore.getInstance(mActivity);
        DHTransData transData = store.queryByPayload(payload);
        if (transData != null) {
            transData.setSdkmemo(memo);
        } else {
            transData = new DHTransData();
            Bundle bundle = DHFramework.getInstance().getConf(mActivity).DATA;
            transData.region = bundle.getInt("dh_mode");
            // The product id is the list text, for example "[coin_100]", not a bare id.
            transData.setProid(String.valueOf(purchase.getProducts()));
            transData.setPronum("1");
            transData.setGameid(Integer.toString(bundle.getInt("dh_appId")));
            transData.setSdkmemo(memo);
            if (!TextUtils.isEmpty(payload)) {
                transData.dhorder = payload;
                transData.setMemo("no db record");
                // A payload with underscores is split into user id, price and channel. For
                // example, "u1_0.99_3" gives user u1, price 0.99 and channel 3, while "u1_0.99"
                // has fewer than three parts and leaves all three empty. Either way the record
                // counts as an SDK order.
                if (payload.contains("_")) {
                    String userId = "", price = "", channel = "";
                    String[] split = payload.split("_");
                    if (split.length >= 3) {
                        userId = split[0];
                        price = split[1];
                        if (split[2] != null) {
                            channel = split[2];
                        }
                    }
                    transData.setUserid(userId);
                    transData.setPrice(price);
                    transData.setChannel(channel);
                    transData.isSDKOrder = true;
                } else {
                    transData.isSDKOrder = false;
                }
            } else {
                // Without a payload, the order number is a placeholder. A subscription product
                // sets subsorderid, a product equal to the cached pre-registration id sets
                // preregistorderid, and anything else leaves unknown. With several products, the
                // last matching one wins.
                transData.dhorder = "unknown";
                transData.isSDKOrder = true;
                List<String> productList = purchase.getProducts();
                for (String productId : productList) {
                    Log.d("getDHTransData: " + productId);
                    if (SkuType.SUBS.equals(getProtype(productId))) {
                        transData.dhorder = "subsorderid";
                        Log.d("订阅：" + purchase);
                    } else {
                        String preRegId = CacheManager.getString(GOOGLE_PREREG);
                        Log.d("预注册道具：" + preRegId);
                        if (productId.equals(preRegId)) {
                            Log.d("精准预注册：" + purchase);
                            transData.dhorder = "preregistorderid";
                        } else {
                            Log.d("促销活动或者其他：" + purchase);
                        }
                    }
                }
                transData.setMemo("no google payload");
                transData.setChannel(Integer.toString(ChannelFactory.getChannelId(mActivity)));
            }
        }
        return transData;
    }

    /**
     * Looks up only the product being paid for, with the type taken from its suffix, and finishes
     * SKU_QUERY itself. A matching id is cached and chosen, an error code goes to
     * retryCurrentStep, and an empty or non-matching answer fails the payment.
     */
    private static void querySkuDetail() {
        if (isFeatureProductDetails) {
            QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            String productId = mPayData.getProid();
            String productType = productId.endsWith(SUFFIX_SUBS) ? SkuType.SUBS : SkuType.INAPP;
            productList.add(builder
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();


            // queryProductDetailsAsync
            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                            int responseCode = billingResult.getResponseCode();
                            Log.d(TAG, "onDetailsResponse code: " + responseCode);
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "payment failed query sku fail, code: " + responseCode);
                                retryCurrentStep(billingResult);
                                return;
                            }
                            int size = productDetailsList.size();
                            Log.d(TAG, "onDetailsResponse size: " + size);
                            if (size > 0) {
                                for (ProductDetails productDetails : productDetailsList) {
                                    Log.d(TAG, "skuDetails:" + productDetails);
                                    String productId = productDetails.getProductId();
                                    if (productId.equals(mPayData.getProid())) {
                                        mCurrentProDetails = productDetails;
                                        // Stores only when absent, so an entry already cached by
                                        // the catalog query is kept.
                                        if (!mProductDetails.containsKey(productId)) {
                                            mProductDetails.put(productDetails.getProductId(), productDetails);
                                        }
                                        mWorkflow.complete();
                                        return;
                                    }
                                }
                            }
                            finishPay(false, "0", "no match found for sku", mPayData);
                        }
                    });
        } else {
            // querySkuDetailsAsync
            mBillingClient.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder()
                            .setType(mPayData.getProid().endsWith(SUFFIX_SUBS) ? SkuType.SUBS : SkuType.INAPP)
                            .setSkusList(Collections.singletonList(mPayData.getProid()))
                            .build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            int responseCode = billingResult.getResponseCode();
                            Log.d(TAG, "onSkuDetailsResponse code: " + responseCode);
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "payment failed query sku fail, code: " + responseCode);
                                retryCurrentStep(billingResult);
                                return;
                            }
                            int size = skuDetailsList == null ? 0 : skuDetailsList.size();
                            Log.d(TAG, "onSkuDetailsResponse size: " + size);
                            if (size > 0) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    Log.d(TAG, "skuDetails.getOriginalJson:" + skuDetails.getOriginalJson());
                                    String productId = skuDetails.getSku();
                                    if (productId.equals(mPayData.getProid())) {
                                        mCurrentSkuDetails = skuDetails;
                                        if (!mSkuDetails.containsKey(productId)) {
                                            mSkuDetails.put(skuDetails.getSku(), skuDetails);
                                        }
                                        mWorkflow.complete();
                                        return;
                                    }
                                }
                            }
                            finishPay(false, "0", "no match found for sku", mPayData);
                        }
                    }
            );
        }

    }

    /**
     * Queries every id in mSkuSet under one type and merges the answers into the details caches
     * and mSkuMap; the subscription step and the one-time step each send the whole set. An empty
     * set completes the step without calling the store. Errors go to retryQuerySkus, and an OK
     * answer completes the step even if it lists nothing.
     */
    private static void querySkuDetail(String type) {
        if (mSkuSet.isEmpty()) {
            Log.d(TAG, "querySkuDetail: mSkuSet isEmpty");
            mSkuWorkflow.complete();
            return;
        }
        if (isFeatureProductDetails) {
            QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

            for (String productId : mSkuSet) {
                // The builder is reused, and each build() takes the values set just before it, so
                // every list entry carries its own id.
                productList.add(builder
                        .setProductType(type)
                        .setProductId(productId)
                        .build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            // queryProductDetailsAsync
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "onDetailsResponse code: " + responseCode);
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "payment failed query sku fail, code: " + responseCode);
                        retryQuerySkus(billingResult);
                        return;
                    }
                    int size = productDetailsList.size();
                    Log.d(TAG, "onDetailsResponse size: " + size);
                    if (size > 0) {
                        for (ProductDetails productDetails : productDetailsList) {
                            Log.d(TAG, "skuDetails:" + productDetails);
                            String productId = productDetails.getProductId();
                            mProductDetails.put(productId, productDetails);
                            DHSKUS sku = mSkuMap.get(productId);
                            if (sku == null) {
                                sku = new DHSKUS();
                                mSkuMap.put(productId, sku);
                            }
                            sku.productId = productId;
                            sku.productName = productDetails.getTitle();
                            long priceAmountMicros;
                            // The subscription price comes from the first pricing phase of the
                            // first offer, while one-time items use their single offer. Amounts
                            // are in millionths of the currency unit, so 990000 means 0.99.
                            if (SkuType.SUBS.equals(productDetails.getProductType())) {
                                ProductDetails.PricingPhase pricingPhase = productDetails
                                        .getSubscriptionOfferDetails()
                                        .get(0)
                                        .getPricingPhases()
                                        .getPricingPhaseList()
                                        .get(0);
                                sku.productPrice = pricingPhase.getFormattedPrice();
                                priceAmountMicros = pricingPhase.getPriceAmountMicros();
                                sku.productCurrency = pricingPhase.getPriceCurrencyCode();
                            } else {
                                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                sku.productPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
                                priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                                sku.productCurrency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                            }
                            sku.productTitle = productDetails.getTitle();
                            sku.productDescription = productDetails.getDescription();
                            // originalData uses SkuDetails-style field names with empty iconUrl
                            // and skuDetailsToken; it stays {} if building the object fails.
                            sku.originalData = "{}";
                            try {
                                JSONObject json = new JSONObject();
                                json.put("productId", productDetails.getProductId());
                                json.put("type", productDetails.getProductType());
                                json.put("title", productDetails.getTitle());
                                json.put("name", productDetails.getName());
                                json.put("iconUrl", "");
                                json.put("description", productDetails.getDescription());
                                json.put("price", sku.productPrice);
                                json.put("price_amount_micros", priceAmountMicros);
                                json.put("price_currency_code", sku.productCurrency);
                                json.put("skuDetailsToken", "");
                                sku.originalData = json.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mSkuWorkflow.complete();
                }
            });
        } else {

            // querySkuDetailsAsync
            mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                            .setType(type)
                            .setSkusList(new ArrayList<>(mSkuSet))
                            .build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            int responseCode = billingResult.getResponseCode();
                            Log.d(TAG, "onSkuDetailsResponse atom:" + responseCode);
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "payment failed query sku fail, code: " + responseCode);
                                retryQuerySkus(billingResult);
                                return;
                            }
                            int size = skuDetailsList == null ? 0 : skuDetailsList.size();
                            Log.d(TAG, "onSkuDetailsResponse size: " + size);
                            if (size > 0) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    Log.d(TAG, "skuDetails.getOriginalJson:" + skuDetails.getOriginalJson());
                                    String productId = skuDetails.getSku();
                                    // On the older API the store's own original JSON is passed
                                    // through as originalData.
                                    mSkuDetails.put(productId, skuDetails);
                                    DHSKUS sku = mSkuMap.get(productId);
                                    if (sku == null) {
                                        sku = new DHSKUS();
                                        mSkuMap.put(productId, sku);
                                    }
                                    sku.productId = skuDetails.getSku();
                                    sku.productName = skuDetails.getTitle();
                                    sku.productPrice = skuDetails.getPrice();
                                    sku.productCurrency = skuDetails.getPriceCurrencyCode();
                                    sku.productTitle = skuDetails.getTitle();
                                    sku.productDescription = skuDetails.getDescription();
                                    sku.originalData = skuDetails.getOriginalJson();
                                }
                            }
                            mSkuWorkflow.complete();
                        }
                    });
        }

    }

    /**
     * 游戏登录后恢复一次未消耗的记录
     */
    public static void queryHistoryPurchaseByLogin(Activity activity) {
        // Restores purchases left from earlier sessions and resends stored successful orders.
        // Purchase queries run now unless the service is known to be disconnected. Otherwise, the
        // flag set here makes onBillingSetupFinished call this method again once a connection
        // succeeds and no payment or catalog query is running.
        Log.d(TAG, "queryHistoryPurchaseByLogin");
        queryHistoryPurchaseByLogin = true;
        //如果已经初始化了，直接查一次，如果网络异常，则等到连接后，查询
        if (isServiceConnected) {
            queryPurchasesAfterLogin("subs");
            queryPurchasesAfterLogin("inapp");
        }
        // Each stored order is re-uploaded by key and value, independent of the billing
        // connection.
        HashMap<String, String> historyOrders = DHSPUtils.getInstance(activity).getHistoryDhSuccessOrder();
        if (null != historyOrders) {

            for (String key : historyOrders.keySet()) {
                String value = historyOrders.get(key);
                DHUploadPayInfo.uploadHistoryDhServer(activity, key, value);
            }
        } else {
            Log.d(TAG, "getHistoryDhSuccessOrder is null");
        }

    }

    /**
     * A non-OK answer skips settlement and completes the step anyway, so a failed lookup does not
     * stop the payment.
     */
    private static void queryPurchasesBeforePay(String productType) {
        Log.d(TAG, "queryPurchasesBeforePay " + productType);
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
                        int responseCode = billingResult.getResponseCode();
                        Log.d(TAG, "onQueryPurchasesResponse code: " + responseCode);
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            int size = purchaseList.size();
                            Log.d(TAG, "支付前记录数量: " + size + "/" + productType);
                            //查到记录，逐条处理
                            disposeBeforePay(productType, purchaseList.iterator());
                        } else {
                            //流程继续
                            mWorkflow.complete();
                        }
                    }
                });
    }

    /**
     * Does nothing without a client, which leaves queryHistoryPurchaseByLogin set for a later
     * connection; the flag is cleared as soon as the query is issued, not when it answers.
     */
    private static void queryPurchasesAfterLogin(String productType) {
        if (mBillingClient != null) {
            Log.d(TAG, "queryPurchasesAfterLogin " + productType);
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                    new PurchasesResponseListener() {
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
                            int responseCode = billingResult.getResponseCode();
                            Log.d(TAG, "onQueryPurchasesResponse code: " + responseCode);
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                int size = purchaseList.size();
                                Log.d(TAG, "登录后记录数量: " + size + "/" + productType);
                                //查到记录，逐条处理
                                disposeAfterLogin(productType, purchaseList.iterator());
                            }
                        }
                    });
            queryHistoryPurchaseByLogin = false;
        }
    }

    /**
     * Receives the outcome of launchBillingFlow. An OK with purchases goes to disposeAfterPay, and
     * an OK with none fails the payment. Any other code, such as USER_CANCELED, fails it with that
     * code and the store's debug message.
     */
    private static final PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchaseList) {
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "onPurchasesUpdated code: " + responseCode);
            if (responseCode == BillingClient.BillingResponseCode.OK) {

                if (purchaseList != null && purchaseList.size() != 0) {
                    setTip("dh_pay_google_pay_verify");
                    disposeAfterPay(purchaseList.iterator());
                } else {
                    finishPay(false, "0", "purchases is null", mPayData);
                }
            } else {
                //其他错误
                finishPay(false, Integer.toString(responseCode), billingResult.getDebugMessage(), mPayData);
            }
        }
    };

    /**
     * Both callbacks clear isBillClientConnecting so a later prepare() can start a new connection.
     */
    private static final BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "onBillingSetupFinished code: " + responseCode);
            isBillClientConnecting = false;
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                isServiceConnected = true;
                // Feature checks are redone at each successful setup; isFeatureProductDetails then
                // picks between the ProductDetails and SkuDetails calls everywhere else.
                BillingResult featureResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                isSupportSubs = (featureResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

                if (isSupportSubs) {
                    Log.d(TAG, "Google Store supports SUBSCRIPTIONS");
                } else {
                    Log.d(TAG, "Google Store does not support SUBSCRIPTIONS, code=" + featureResult.getResponseCode());
                }

                featureResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                isFeatureProductDetails = (featureResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

                if (isFeatureProductDetails) {
                    Log.d(TAG, "Google Store supports PRODUCT_DETAILS");
                } else {
                    Log.d(TAG, "Google Store does not support PRODUCT_DETAILS, code=" + featureResult.getResponseCode());
                }

                //初始化成功，继续当前流程
                if (isPaying) {
                    Log.d(TAG, "onBillingSetupFinished pay:" + mWorkflow.mEvent);
                    mWorkflow.execute();
                } else if (isQuerying) {
                    Log.d(TAG, "onBillingSetupFinished query:" + mWorkflow.mEvent);
                    mSkuWorkflow.execute();
                } else if (queryHistoryPurchaseByLogin) {
                    Log.d(TAG, "onBillingSetupFinished: queryHistoryPurchaseByLogin");
                    queryHistoryPurchaseByLogin(mActivity);
                } else {
                    Log.d(TAG, "onBillingSetupFinished: no paying");
                }
            } else {
                // A failed setup is handled like a disconnect and counts toward the reconnect
                // limit.
                if (isPaying) {
                    Log.d(TAG, "谷歌初始化过程中断开连接");
                    retryCurrentStep(null);
                } else if (isQuerying) {
                    isQueryingRunnable = false;
                    retryQuerySkus(null);
                }

            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Marking the service disconnected makes the next prepare() connect before running a
            // step.
            isServiceConnected = false;
            isBillClientConnecting = false;
            if (isPaying) {
                //异常退出，需要重新连接
                Log.d(TAG, "谷歌初始化过程中断开连接");
                retryCurrentStep(null);
            } else if (isQuerying) {
                isQueryingRunnable = false;
                retryQuerySkus(null);
            } else {
                Log.d(TAG, "非谷歌支付过程中断开连接");
            }
        }
    };

    /**
     * Step body; the chains override run() with anonymous subclasses, and execute() skips a chain
     * whose action is null.
     */
    static class Action {
        public void run() {
        }
    }

    /**
     * Step names shared by both workflows. Workflow arrays are indexed by ordinal, so every
     * constant gets a slot in each instance. Run order comes from Chain links, not from this
     * order.
     */
    enum Event {
        PREPARE,
        ACK_SUBS,
        ACK_INAPP,
        GET_ORDER,
        SKU_SUBS,
        SKU_INAPP,
        SKU_QUERY,
        PAY_START,
        COMPLETE
    }

    /**
     * Runs a linear chain of steps indexed by Event ordinal. mEvent is the current step. For each
     * step it keeps a retry count (mRetryCounts), a done flag (mDone) and a running flag (mRunning).
     * Both instances share the one Event enum, so slots for events a chain does not use stay null
     * and execute() ignores them.
     */
    static class Workflow {
        /**
         * Current step; set by start() and complete(), and read by execute() and retry().
         */
        Event mEvent = Event.PREPARE;
        Event[] mEvents = Event.values();

        final int[] mRetryCounts = new int[mEvents.length];
        final boolean[] mDone = new boolean[mEvents.length];
        /**
         * Registered chain node per step; a null slot means that workflow does not use the step.
         */
        final Chain[] mChains = new Chain[mEvents.length];
        /**
         * Set when a step's action is launched and cleared only by retry() or the no-argument
         * start(), so extra execute() calls, such as after a reconnect, cannot launch a step
         * twice.
         */
        final boolean[] mRunning = new boolean[mEvents.length];

        /**
         * Registers the given node and every node before it through mPrev; the last node of the
         * chain must be passed, as the static block does, or later steps stay unregistered.
         */
        void setup(Chain chain) {
            while (chain != null) {
                Event step = chain.mStep;
                mChains[step.ordinal()] = chain;
                chain = chain.mPrev;
            }
        }

        /**
         * Creates the shared client once, with the purchases listener and pending purchases
         * enabled. It starts connecting unless the client is ready or a connection is already
         * underway; the waiting step then runs from onBillingSetupFinished.
         */
        void setup(Activity activity) {
            if (mBillingClient == null) {
                mBillingClient = BillingClient.newBuilder(activity)
                        .setListener(mPurchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();
            }
            if (!mBillingClient.isReady() && !isBillClientConnecting) {
                isBillClientConnecting = true;
                mBillingClient.startConnection(mBillingClientStateListener);
            }
        }

        /**
         * Full reset for a new run, used by startPay and by every catalog start.
         */
        void start() {
            mEvent = Event.PREPARE;
            Arrays.fill(mRetryCounts, 0);
            Arrays.fill(mDone, false);
            Arrays.fill(mRunning, false);
            prepare();
        }

        /**
         * Moves to the next step without clearing any flags; in a linear chain that step has not
         * run yet in this run, so its flags are still clear.
         */
        void start(Event event) {
            mEvent = event;
            prepare();
        }

        /**
         * Runs the current step at most once; it is skipped if done, unregistered or already
         * running.
         */
        void execute() {
            Event event = mEvent;
            int offset = event.ordinal();
            if (mDone[offset]) {
                Log.d(TAG, event + " is already done");
                return;
            }

            Chain chain = mChains[offset];
            if (chain == null) {
                return;
            }

            if (mRunning[offset]) {
                Log.d(TAG, event + " is already running");
                return;
            }

            mRunning[offset] = true;
            Action action = chain.mAction;
            if (action != null) {
                Log.d(TAG, "------ begin " + event + " ------");
                action.run();
            }
        }

        /**
         * Connects first when the client is missing, marked disconnected or not ready, and the
         * step then runs from onBillingSetupFinished; with no activity stored yet, nothing
         * happens.
         */
        void prepare() {
            if (mBillingClient == null || !isServiceConnected || !mBillingClient.isReady()) {
                //连接未就绪，重新连接
                Log.d(TAG, "connect to Google services");
                if (mActivity != null) {
                    setup(mActivity);
                }
            } else {
                execute();
            }
        }

        /**
         * reconnect=true is a reconnect retry. It only raises mDisConnectTimes, never refuses, and
         * after the delay reconnects through prepare(). reconnect=false is a step retry, allowed
         * RETRY_TIMES_LIMIT (3) times per step, so a step runs at most 4 times. After the delay it
         * re-runs the step directly. mTotalRetryTimes is what finishPay reports to the game as
         * retryCounts.
         */
        boolean retry(boolean reconnect) {
            Event event = mEvent;
            int offset = event.ordinal();
            if (reconnect) {
                mDisConnectTimes++;
                Log.d(TAG, event + "断线重连次数" + mDisConnectTimes);
            } else {
                if (mRetryCounts[offset] >= RETRY_TIMES_LIMIT) {
                    Log.d(TAG, event + "超过重试次数" + RETRY_TIMES_LIMIT);
                    return false;
                }
                mRetryCounts[offset] += 1;
                mTotalRetryTimes += 1;
            }
            mDone[offset] = false;
            mRunning[offset] = false;

            // Each retry uses a new Timer, so the delayed execute() or prepare() runs on that
            // timer's thread rather than the UI thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "间隔时间已过，准备重试");
                    if (reconnect) {
                        prepare();
                    } else {
                        execute();
                    }
                }
            }, 1000);
            return true;
        }

        /**
         * Marks the current step done and starts the next linked step, which may first wait for a
         * connection; at the last step it simply stops.
         */
        void complete() {

            Event event = mEvent;
            mDone[event.ordinal()] = true;
            Log.d(TAG, "------ finish " + event + " ------");

            Chain chain = mChains[event.ordinal()];
            if (chain == null) {
                return;
            }
            chain = chain.mNext;
            if (chain == null) {
                return;
            }
            event = chain.mStep;
            if (event != null) {
                start(event);
            }
        }
    }

    /**
     * Doubly linked step node: after() appends and returns the new node, and action() attaches
     * work and returns the same node, so a fluent chain ends on its last node.
     */
    static class Chain {
        Event mStep;
        Action mAction;
        Chain mNext;
        Chain mPrev;

        Chain(Event step) {
            mStep = step;
        }

        Chain after(Event step) {
            mNext = new Chain(step);
            mNext.mPrev = this;
            return mNext;
        }

        Chain action(Action action) {
            mAction = action;
            return this;
        }
    }
}
