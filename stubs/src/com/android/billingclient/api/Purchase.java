// Stand-in for Google Play Billing (stubs/, see README): only the members the project calls.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of the stand-in store: its JSON (productId, purchaseToken, purchaseState,
 * acknowledged, the flow's obfuscatedAccountId and obfuscatedProfileId, testPurchase) and the
 * store's signature of that JSON.
 */
public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private static final byte[] STORE_KEY = "stand-in play store signing key".getBytes(StandardCharsets.UTF_8);

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    /** The stand-in store's signature of data (HMAC-SHA256, Base64). */
    public static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(STORE_KEY, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    /** Null for a purchase made outside the app, which carries no ids. */
    public AccountIdentifiers getAccountIdentifiers() {
        return json.has("obfuscatedProfileId") ? new AccountIdentifiers(json.optString("obfuscatedProfileId")) : null;
    }

    @Override
    public String toString() {
        return "Purchase" + originalJson;
    }
}
