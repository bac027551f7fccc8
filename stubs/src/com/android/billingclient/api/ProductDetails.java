// Stand-in for Google Play Billing (stubs/, see README): only the members the project calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A product of the stand-in store's catalogue (stubs/resources/billing_catalogue.json). A
 * subscription has one offer of one pricing phase; an in-app product one one-time offer.
 */
public class ProductDetails {
    private final JSONObject json;

    ProductDetails(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.SkuType.INAPP.equals(getProductType()) ? new OneTimePurchaseOfferDetails(json) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // This always gives a list of exactly one offer, even when the JSON holds no offer data;
        // Play Billing lists every offer the store has for the subscription.
        return BillingClient.SkuType.SUBS.equals(getProductType())
                ? Collections.singletonList(new SubscriptionOfferDetails(json)) : null;
    }

    @Override
    public String toString() {
        return "ProductDetails" + json;
    }

    static class Price {
        final JSONObject json;

        Price(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("price");
        }

        public long getPriceAmountMicros() {
            return json.optLong("price_amount_micros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("price_currency_code");
        }
    }

    public static class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject json) {
            super(json);
        }
    }

    public static class PricingPhase extends Price {
        PricingPhase(JSONObject json) {
            super(json);
        }
    }

    public static class PricingPhases {
        private final JSONObject json;

        PricingPhases(JSONObject json) {
            this.json = json;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase(json));
        }
    }

    public static class SubscriptionOfferDetails {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
        }

        /**
         * The token is built here from the product id, whereas Play Billing returns a token sent
         * by the store.
         */
        public String getOfferToken() {
            return "offer-" + json.optString("productId");
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(json);
        }
    }
}
