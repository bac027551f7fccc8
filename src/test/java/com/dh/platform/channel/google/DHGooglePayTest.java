/*
 * Exercises DHGooglePay end to end under Robolectric with the example host and DH server running.
 * The BillingClient class offers static switches that tests set and put back: paid next purchase,
 * feature support and outside purchases. pay starts a purchase and checks request id 2 and the
 * expected status. awaitVerified idles until DHSPUtils' saved success orders are empty, and owned
 * lists what the billing client still holds. Tests that switch a feature call DHGooglePay.release
 * around the change and restore the default in finally, so later tests see the usual setup.
 */
package com.dh.platform.channel.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dh.TestHost;
import com.dh.example.ExampleActivity;
import com.dh.example.PrintingCallback;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.utils.TransDataStore;
import com.dh.stub.StubAnalysisPlugin;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DHGooglePayTest {
    private ExampleActivity activity;

    @Before
    public void setUp() {
        activity = TestHost.start().get();
        // Runs whatever startup queued on the main looper before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject pay(String proId, int price, String userId, int status) throws Exception {
        // Each payment gets its own callback, labelled with the product.
        PrintingCallback callback = new PrintingCallback("pay " + proId);
        DHGooglePay.startPay(activity, new DHPlatformPayInfo(proId, proId, price, "USD", userId, "memo-" + proId), callback);
        callback.await();
        // Request id 2 marks the payment answer. The data is the assertion message, so a failed
        // status shows the full answer.
        assertEquals(2, callback.requestid);
        assertEquals(callback.data, status, callback.status);
        return new JSONObject(callback.data);
    }

    /** Runs the store stand-in's answers and the DH server's until the verified orders are gone. */
    private void awaitVerified() {
        DHSPUtils store = DHSPUtils.getInstance(activity);
        PrintingCallback.idleUntil(() -> store.getHistoryDhSuccessOrder().isEmpty());
    }

    /** The purchases the store stand-in still holds of this type. */
    private List<Purchase> owned(String type) {
        // This is a separate client from DHGooglePay's, used only to see what the store still
        // holds. Its listener needs no reaction, so both methods are empty.
        BillingClient client = BillingClient.newBuilder(activity).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        List<Purchase> owned = new ArrayList<>();
        // The answer arrives on the main looper, so idling it fills owned before the list is
        // returned.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (result, list) -> owned.addAll(list));
        shadowOf(Looper.getMainLooper()).idle();
        return owned;
    }

    private static Purchase purchase(String productId, String profileId) throws Exception {
        // Builds purchase JSON in the form Purchase reads. The token combines product and profile,
        // the state is purchased and the test flag is set.
        JSONObject json = new JSONObject().put("productId", productId).put("purchaseToken", "t-" + productId + profileId)
                .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("testPurchase", true);
        // Without a profile id the purchase carries no DH order, which getDHTransData handles
        // separately.
        if (profileId != null) {
            json.put("obfuscatedProfileId", profileId);
        }
        // Purchase.sign gives the signature matching this JSON; the forged case reuses a signature
        // over different JSON.
        return new Purchase(json.toString(), Purchase.sign(json.toString()));
    }

    @Test
    public void querySkusAnswersTheCatalogue() throws Exception {
        PrintingCallback callback = new PrintingCallback("skus");
        // not_in_store is requested but absent from the answer. The answer lists every catalogue
        // product, including products that were not requested.
        DHGooglePay.querySkus(new ArrayList<>(Arrays.asList("gem_100", "not_in_store")), callback);
        callback.await();
        assertEquals(20, callback.requestid);
        assertEquals(0, callback.status);
        for (String id : new String[]{"gem_100", "gem_500", "gem_2000", "vip_month.googlesubs"}) {
            assertTrue(id, callback.data.contains("\"productId\":\"" + id + "\""));
        }
        // The closing quote keeps the check on a productId value rather than on other text.
        assertFalse(callback.data.contains("not_in_store\""));
    }

    @Test
    public void unpaidPaymentEndsCancelledWithItsOrderKept() throws Exception {
        // Without setNextPurchasePaid the purchase stays unpaid. The payment therefore ends with
        // status 1, errCode "1" and isCancel "true".
        JSONObject bean = pay("gem_100", 99, "u1", 1);
        assertEquals("1", bean.getString("errCode"));
        assertEquals("true", bean.getString("isCancel"));
        String order = bean.getString("sdkServerOrder");
        // The server order begins with the user id and the price; user u1 at 99 cents gives an id
        // starting u1_99_3_.
        assertTrue(order, order.startsWith("u1_99_3_"));
        assertEquals("gem_100", TransDataStore.getInstance(activity).queryByPayload(order).getProid());
        // The order is kept even though it was cancelled. TransDataStore finds gem_100 by it, and
        // optPayInfo returns the saved price 99 despite the all-empty fallback.
        DHPlatformOrderResult none = new DHPlatformOrderResult(null, null, null, 0, null);
        assertEquals(99, DHSPUtils.getInstance(activity).optPayInfo(order, none).getPrice());
    }

    @Test
    public void paidPaymentIsVerifiedConsumedAndTracked() throws Exception {
        BillingClient.setNextPurchasePaid(true);
        PrintingCallback callback = new PrintingCallback("paid");
        DHGooglePay.startPay(activity, new DHPlatformPayInfo("gem_500", "500 Gems", 499, "USD", "u2", "memo"), callback);
        callback.await();
        assertEquals(0, callback.status);
        JSONObject bean = new JSONObject(callback.data);
        // The memo given to startPay comes back as cpMemo.
        assertEquals("memo", bean.getString("cpMemo"));
        String order = bean.getString("sdkServerOrder");
        awaitVerified();
        // Tracking happens after verification, so the test waits until an analytics event mentions
        // this order.
        PrintingCallback.idleUntil(() -> StubAnalysisPlugin.EVENTS.toString().contains(order));
        // The revenue event carries the price of 499 cents as given, the order id, dh_pay_test
        // true and the currency.
        assertTrue(StubAnalysisPlugin.EVENTS.toString().contains("{\"revenue\":499,\"orderId\":\"" + order + "\",\"dh_pay_test\":\"true\",\"currency\":\"USD\"}"));
        // The in-app purchase is consumed, so the store holds none of that type. A count of 1
        // shows the game was answered exactly once.
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
        assertEquals(1, callback.count);
    }

    @Test
    public void subscriptionFailsWhileTheStoreDoesNotSupportSubs() throws Exception {
        BillingClient.setFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS, false);
        DHGooglePay.release();
        try {
            // A .googlesubs product fails with errMsg "Not support subs" while subscriptions are
            // switched off.
            assertEquals("Not support subs", pay("vip_month.googlesubs", 999, "u3", 1).getString("errMsg"));
        } finally {
            BillingClient.setFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS, true);
            DHGooglePay.release();
        }
    }

    @Test
    public void refusedOrderIsRequestedFourTimesThenFails() throws Exception {
        // With an empty user id, the order request is refused. The answer is errCode dh1001, and
        // its result JSON has retryCounts 3: the first request plus three retries, four in all.
        JSONObject bean = pay("gem_100", 99, "", 1);
        assertEquals("dh1001", bean.getString("errCode"));
        assertEquals(3, new JSONObject(bean.getString("result")).getInt("retryCounts"));
    }

    @Test
    public void paymentTakesTheSkuDetailsPathWithoutProductDetails() throws Exception {
        // With product details unsupported, the payment still finishes with status 0 and is then
        // verified and consumed.
        BillingClient.setFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS, false);
        DHGooglePay.release();
        try {
            BillingClient.setNextPurchasePaid(true);
            pay("gem_2000", 1999, "u4", 0);
            awaitVerified();
            assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
            // The subs type of a .googlesubs product is still known on this path.
            assertEquals("subs", DHGooglePay.getProtype("vip_month.googlesubs"));
        } finally {
            BillingClient.setFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS, true);
            DHGooglePay.release();
        }
    }

    @Test
    public void loginRestoresLeftoverPurchasesAndUnverifiedOrders() throws Exception {
        // Setup: an unconsumed in-app purchase and an unacknowledged subscription wait in the
        // store. Two saved success orders wait for verification. One comes from a properly signed
        // purchase. The other's JSON says gem_2000 but keeps gem_500's signature.
        BillingClient.addOutsidePurchase("gem_100", BillingClient.SkuType.INAPP);
        BillingClient.addOutsidePurchase("vip_month.googlesubs", BillingClient.SkuType.SUBS);
        DHSPUtils store = DHSPUtils.getInstance(activity);
        Purchase earlier = purchase("gem_500", "u5_499_3_x");
        store.saveDhSuccessOrder("u5_499_3_x", DHGooglePay.getDHTransData(earlier).toString());
        Purchase forged = new Purchase(earlier.getOriginalJson().replace("gem_500", "gem_2000"), earlier.getSignature());
        store.saveDhSuccessOrder("forged", DHGooglePay.getDHTransData(forged).toString());

        // After the restore that runs at login, only the order whose JSON does not match its
        // signature stays saved. The leftover in-app purchase is consumed and the subscription is
        // acknowledged.
        DHGooglePay.queryHistoryPurchaseByLogin(activity);
        PrintingCallback.idleUntil(() -> store.getHistoryDhSuccessOrder().size() == 1);
        assertEquals("[forged]", store.getHistoryDhSuccessOrder().keySet().toString());
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
        assertTrue(owned(BillingClient.SkuType.SUBS).get(0).isAcknowledged());
    }

    @Test
    public void releaseEndsTheBillingConnection() throws Exception {
        // mBillingClient is a private static field, so it is read by reflection with a null
        // target.
        Field client = DHGooglePay.class.getDeclaredField("mBillingClient");
        client.setAccessible(true);
        // The client is ready after setUp and not ready after release.
        assertTrue(((BillingClient) client.get(null)).isReady());
        DHGooglePay.release();
        assertFalse(((BillingClient) client.get(null)).isReady());
    }

    @Test
    public void transDataIsTheStoredOrderOrParsedFromThePayload() throws Exception {
        DHTransData stored = new DHTransData();
        stored.dhorder = "s_1_3_1";
        stored.setMemo("stored");
        TransDataStore.getInstance(activity).save(stored);
        // The stored order is found through the purchase's profile id s_1_3_1, and its memo is
        // kept. Its sdkmemo is URL-encoded text containing a signtureData key.
        DHTransData found = DHGooglePay.getDHTransData(purchase("gem_100", "s_1_3_1"));
        assertEquals("stored", found.getMemo());
        assertTrue(URLDecoder.decode(found.getSdkmemo(), "UTF-8").contains("\"signtureData\""));

        // With no stored order, the profile id is parsed instead: u1_600_3 gives user u1, price
        // 600 and an SDK order.
        DHTransData parsed = DHGooglePay.getDHTransData(purchase("gem_100", "u1_600_3"));
        assertEquals("u1 600 true", parsed.getUserid() + " " + parsed.getPrice() + " " + parsed.isSDKOrder);
        // Two parts, a_b, still make an SDK order but leave the user id empty. A single part,
        // plain, is not an SDK order.
        DHTransData short_ = DHGooglePay.getDHTransData(purchase("gem_100", "a_b"));
        assertEquals(" true", short_.getUserid() + " " + short_.isSDKOrder);
        assertFalse(DHGooglePay.getDHTransData(purchase("gem_100", "plain")).isSDKOrder);

        // Without any profile id, the order id falls back by product: a .googlesubs product gives
        // subsorderid, prereg_gift gives preregistorderid and anything else gives unknown. The
        // user id then stays null.
        String[][] withoutPayload = {{"vip_month.googlesubs", "subsorderid"}, {"prereg_gift", "preregistorderid"}, {"gem_100", "unknown"}};
        for (String[] c : withoutPayload) {
            assertEquals(c[1], DHGooglePay.getDHTransData(purchase(c[0], null)).dhorder);
        }
        assertNull(DHGooglePay.getDHTransData(purchase("gem_100", null)).getUserid());
    }

    @Test
    public void productTypeComesFromTheStoreElseFromTheSuffix() {
        // Idling first lets queued store answers arrive before the type lookups.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("subs", DHGooglePay.getProtype("vip_month.googlesubs"));
        assertEquals("inapp", DHGooglePay.getProtype("gem_100"));
        // Products the store does not list are typed by name: the .googlesubs suffix means subs,
        // and anything else means inapp.
        assertEquals("subs", DHGooglePay.getProtype("other.googlesubs"));
        assertEquals("inapp", DHGooglePay.getProtype("other"));
    }
}
