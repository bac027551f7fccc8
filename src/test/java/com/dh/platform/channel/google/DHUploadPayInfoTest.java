/*
 * Tests DHUploadPayInfo.doTrack under Robolectric by changing the config bundle, tracking orders,
 * and reading back two things: the events StubAnalysisPlugin records as JSON strings, and the
 * lines logged under the DHLogger tag. DHUploadPayInfo keeps its state in static fields, so the
 * test reaches them by reflection. setUp points mActivity at the started activity. tearDown puts
 * back the config keys the tests change. Both clear the chosen platforms and the recorded events,
 * so no test sees another's.
 */
package com.dh.platform.channel.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dh.TestHost;
import com.dh.example.ExampleActivity;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHTransData;
import com.dh.stub.StubAnalysisPlugin;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DHUploadPayInfoTest {
    private ExampleActivity activity;
    private Bundle conf;

    @Before
    public void setUp() throws Exception {
        activity = TestHost.start().get();
        conf = TestHost.conf(activity);
        // mActivity is static (set with a null target), so it is filled here before any doTrack
        // call.
        Field field = DHUploadPayInfo.class.getDeclaredField("mActivity");
        field.setAccessible(true);
        field.set(null, activity);
        // Clearing here as well as in tearDown keeps platforms chosen by an earlier test class out
        // of this one.
        resetPlugins();
    }

    @After
    public void tearDown() throws Exception {
        // Only keys a test may add are removed. dh_appId is put back as the int 1000001 because
        // oneAppLogsPriceThresholds overwrites it with a string.
        for (String key : new String[]{"dh_analysisName", "TIKTOK_APP_ID"}) {
            conf.remove(key);
        }
        conf.putInt("dh_appId", 1000001);
        resetPlugins();
    }

    /** The platforms are chosen once per process: a test that changes them starts again. */
    private static void resetPlugins() throws Exception {
        Field field = DHUploadPayInfo.class.getDeclaredField("mPlugins");
        field.setAccessible(true);
        ((Set<?>) field.get(null)).clear();
        // Events are cleared with the platforms, so events() holds only what the current test
        // tracked.
        StubAnalysisPlugin.EVENTS.clear();
    }

    private static DHTransData order(String dhorder, String price) {
        DHTransData data = new DHTransData();
        data.dhorder = dhorder;
        data.setPrice(price);
        return data;
    }

    private static void track(int sandbox, DHTransData data) {
        // Every order result carries product gem_100, name "100 Gems", price 99 and currency USD,
        // whatever price the order itself has. dhorder serves both as the tracked order id and as
        // the result's order id.
        DHUploadPayInfo.doTrack(data.dhorder, sandbox, data, new DHPlatformOrderResult(data.dhorder, "gem_100", "100 Gems", 99, "USD"));
    }

    private static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // The list keeps the order in which events were recorded; tests read index 0 as the first
        // tracked order.
        for (String event : StubAnalysisPlugin.EVENTS) {
            events.add(new JSONObject(event));
        }
        return events;
    }

    private static String logged() {
        StringBuilder text = new StringBuilder();
        // ShadowLog gathers log calls by tag. The DHLogger messages are joined one per line so a
        // test can search them with contains.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DHLogger")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void adjustGetsTheRevenueAndFlagsSandboxPayments() throws Exception {
        // A sandbox value of 1 marks the first order as a test payment; 0 marks the second as
        // real.
        track(1, order("u_99_3_1", "99"));
        track(0, order("u_99_3_2", "99"));
        List<JSONObject> events = events();
        assertEquals(2, events.size());
        JSONObject sandbox = events.get(0);
        assertEquals("adjust", sandbox.getString("platform"));
        assertEquals("sdk_pay", sandbox.getString("event"));
        // The params string is compared whole, so the key order and the integer form of revenue
        // (99, not 99.0) must stay as produced.
        assertEquals("{\"revenue\":99,\"orderId\":\"u_99_3_1\",\"dh_pay_test\":\"true\",\"currency\":\"USD\"}", sandbox.getString("params"));
        // The real payment carries no dh_pay_test key at all, rather than "false".
        assertFalse(events.get(1).getJSONObject("params").has("dh_pay_test"));
    }

    @Test
    public void platformIsChosenByTheAnalysisName() throws Exception {
        // Each pair is an analysis name and the platform expected for it. An unrecognised name
        // such as "other" falls back to the same platform as "adjust".
        String[][] cases = {{"adjust", "adjust"}, {"other", "adjust"}, {"tiktok", "tiktok"}, {"tenjin", "tenjin"}};
        for (String[] c : cases) {
            conf.putString("dh_analysisName", c[0]);
            // Platforms are chosen once, so they are cleared before each name is tried.
            resetPlugins();
            track(0, order("u_99_3_1", "99"));
            // c[0] is the failure message, naming the case that broke.
            assertEquals(c[0], c[1], events().get(0).getString("platform"));
        }
        conf.remove("dh_analysisName");
        // With no analysis name but a TIKTOK_APP_ID set, one tracked order yields two events.
        conf.putString("TIKTOK_APP_ID", "tt-1");
        resetPlugins();
        track(0, order("u_99_3_1", "99"));
        assertEquals(2, events().size());
    }

    @Test
    public void tiktokGetsOneItemOfContents() throws Exception {
        conf.putString("dh_analysisName", "tiktok");
        track(0, order("u_99_3_1", "99"));
        JSONObject params = events().get(0).getJSONObject("params");
        assertEquals(99.0, params.getDouble("value"), 0);
        assertEquals("inapp", params.getString("content_type"));
        assertEquals("USD", params.getString("currency"));
        // contents arrives as a JSON array text with one item. Stripping the outer brackets leaves
        // that item's object, whose content_id is the product id.
        assertEquals("gem_100", new JSONObject(params.getString("contents").replaceAll("^\\[|\\]$", "")).getString("content_id"));
    }

    @Test
    public void tenjinGetsTheSignedDataFromTheMemo() throws Exception {
        conf.putString("dh_analysisName", "tenjin");
        DHTransData data = order("u_99_3_1", "99");
        // The memo is URL-encoded JSON whose keys are spelled signture and signtureData. Their
        // values come back as dataSignature and purchaseData on a pay event.
        data.setSdkmemo(URLEncoder.encode("{\"signture\":\"sig\",\"signtureData\":\"{}\"}", "UTF-8"));
        track(0, data);
        JSONObject event = events().get(0);
        assertEquals("pay", event.getString("event"));
        assertEquals("sig", event.getJSONObject("params").getString("dataSignature"));
        assertEquals("{}", event.getJSONObject("params").getString("purchaseData"));
    }

    @Test
    public void oneAppLogsPriceThresholds() {
        // Stored as a string here; tearDown restores the int.
        conf.putString("dh_appId", "1280067162");
        // Worked thresholds: "498" logs neither code, "999" logs 530006 but not 530007, and "1999"
        // logs 530007.
        track(0, order("a", "498"));
        assertFalse(logged().contains("530006"));
        track(0, order("b", "999"));
        assertTrue(logged().contains("530006::SDK_CLIENT_PAY_OVER_4.99_USD"));
        assertFalse(logged().contains("530007"));
        track(0, order("c", "1999"));
        assertTrue(logged().contains("530007::SDK_CLIENT_PAY_OVER_19.99_USD"));
    }

    @Test
    public void subscriptionPreRegisteredAndUnknownOrdersOnlyLog() throws Exception {
        for (String dhorder : new String[]{"subsorderid", "preregistorderid", "unknown"}) {
            track(0, order(dhorder, "99"));
        }
        // None of the three order ids produce an event; the subscription and pre-registration ones
        // each log a code.
        assertTrue(events().isEmpty());
        assertTrue(logged().contains("530008::SDK_CLIENT_PAY_SUBS"));
        assertTrue(logged().contains("530005::SDK_CLIENT_PAY_PRE_REGISTER"));
    }

    @Test
    public void storedPayInfoFillsTheServersGapsAndIsRemovedOnceTracked() throws Exception {
        DHSPUtils store = DHSPUtils.getInstance(activity);
        store.putPayInfo(new DHPlatformOrderResult("o1", "gem_500", "500 Gems", 499, "EUR"));
        DHPlatformOrderResult server = new DHPlatformOrderResult("o1", "gem_500", null, 0, "USD");
        // The server result has no name and a price of 0, so the stored name and price fill those
        // gaps. The currency stays the server's USD rather than the stored EUR, giving "500 Gems
        // 499 USD".
        assertEquals("500 Gems 499 USD", store.optPayInfo("o1", server).getProName() + " " + store.optPayInfo("o1", server).getPrice()
                + " " + store.optPayInfo("o1", server).getCurrency());

        DHUploadPayInfo.doTrack("o1", 0, order("o1", "499"), server);
        // The revenue of 499 comes from the stored price, since the server result says 0.
        assertEquals(499, events().get(0).getJSONObject("params").getInt("revenue"));
        // Once tracked, the stored entry is gone, so optPayInfo hands back the server object
        // itself.
        assertSame(server, store.optPayInfo("o1", server));
    }
}
