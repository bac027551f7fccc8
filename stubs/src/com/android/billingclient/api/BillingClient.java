// Stand-in for Google Play Billing (stubs/, see README): only the members the project calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in store. It connects at once, knows the products of
 * stubs/resources/billing_catalogue.json, keeps the purchases of this process per product type,
 * and answers every call on the main looper. It answers unpaid: a billing flow is launched (OK)
 * and then reported as USER_CANCELED, unless a test's own call to setNextPurchasePaid makes the
 * next one paid.
 */
public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String PRODUCT_DETAILS = "fff";
    }

    private static final Map<String, List<Purchase>> OWNED = new ConcurrentHashMap<>();
    private static final Set<String> UNSUPPORTED = new HashSet<>();
    private static volatile boolean sNextPurchasePaid;
    private static int sPurchases;

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** Test hook: makes the next billing flow a paid purchase instead of a cancelled one. */
    public static void setNextPurchasePaid(boolean paid) {
        sNextPurchasePaid = paid;
    }

    /** Test hook: every feature is supported unless a test says otherwise; read at connection. */
    public static void setFeatureSupported(String feature, boolean supported) {
        if (supported) {
            UNSUPPORTED.remove(feature);
        } else {
            UNSUPPORTED.add(feature);
        }
    }

    /** Test hook: a paid purchase made outside the app (a promotion, say), without account ids. */
    public static void addOutsidePurchase(String productId, String productType) {
        own(productType, newPurchase(productId, null, null));
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here; Play Billing's builder keeps it to bind to the Play Store
        // service.
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub. In Play Billing it lets the client receive pending purchases,
         * a state this store never gives a purchase.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always succeeds with OK, and onBillingServiceDisconnected is never called. Play Billing
        // can report setup failures and lost connections.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(UNSUPPORTED.contains(feature) ? BillingResponseCode.FEATURE_NOT_SUPPORTED : BillingResponseCode.OK);
    }

    /**
     * The activity is ignored and no purchase screen appears; Play Billing shows its purchase UI
     * over that activity.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!mReady) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (catalogue(params.productType, params.productId).isEmpty()) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        final boolean paid = sNextPurchasePaid;
        sNextPurchasePaid = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!paid) {
                    mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                    return;
                }
                Purchase purchase = newPurchase(params.productId, params.obfuscatedAccountId, params.obfuscatedProfileId);
                own(params.productType, purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                mListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            }
        });
        return result(BillingResponseCode.OK);
    }

    /** Ends an in-app purchase, so that its product can be bought again. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = owned(params.purchaseToken);
                for (List<Purchase> list : OWNED.values()) {
                    list.remove(purchase);
                }
                listener.onConsumeResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = owned(params.purchaseToken);
                if (purchase != null) {
                    try {
                        String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                        for (List<Purchase> list : OWNED.values()) {
                            if (list.remove(purchase)) {
                                list.add(new Purchase(json, Purchase.sign(json)));
                            }
                        }
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                listener.onAcknowledgePurchaseResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
            }
        });
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> details = new ArrayList<>();
                for (QueryProductDetailsParams.Product product : params.products) {
                    for (JSONObject json : catalogue(product.productType, product.productId)) {
                        details.add(new ProductDetails(json));
                    }
                }
                // Answers OK even when no catalogue entry matches; the list is then simply empty.
                listener.onProductDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> details = new ArrayList<>();
                for (String sku : params.skus) {
                    for (JSONObject json : catalogue(params.type, sku)) {
                        details.add(new SkuDetails(json));
                    }
                }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(purchases(params.productType)));
            }
        });
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "stand-in store: code " + code);
    }

    private static List<Purchase> purchases(String type) {
        List<Purchase> list = OWNED.get(type);
        if (list == null) {
            OWNED.putIfAbsent(type, new CopyOnWriteArrayList<Purchase>());
            list = OWNED.get(type);
        }
        return list;
    }

    private static void own(String type, Purchase purchase) {
        purchases(type).add(purchase);
    }

    private static Purchase owned(String token) {
        for (List<Purchase> list : OWNED.values()) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /** A paid test purchase, with the flow's account ids when there are any, signed by the store. */
    private static synchronized Purchase newPurchase(String productId, String accountId, String profileId) {
        try {
            sPurchases++;
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STAND-IN." + sPurchases)
                    .put("productId", productId)
                    .put("purchaseToken", "token-" + sPurchases + "-" + System.nanoTime())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", false)
                    .put("testPurchase", true);
            if (profileId != null) {
                json.put("obfuscatedAccountId", accountId).put("obfuscatedProfileId", profileId);
            }
            String text = json.toString();
            return new Purchase(text, Purchase.sign(text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The catalogue's entries of this type and id. */
    private static List<JSONObject> catalogue(String type, String productId) {
        List<JSONObject> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing_catalogue.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONArray products = new JSONArray(scanner.next());
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.optString("type").equals(type) && product.optString("productId").equals(productId)) {
                    found.add(product);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in store catalogue unreadable", e);
        }
        return found;
    }
}
