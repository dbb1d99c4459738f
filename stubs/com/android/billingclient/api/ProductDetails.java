/* Stand-in for Google Play Billing: a subscription on sale, with its offers and their prices. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds a product id and its subscription offers, each with pricing phases made from price strings
 * in order.
 */
public final class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    /** For tests: a product and its offers. */
    public ProductDetails(String productId, SubscriptionOfferDetails... offers) {
        this.productId = productId;
        this.offers = Arrays.asList(offers);
    }

    public String getProductId() { return productId; }

    /**
     * Never null here, unlike Google Play Billing, which gives null for one-time products.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    boolean offers(String token) {
        for (SubscriptionOfferDetails offer : offers) {
            if (offer.offerToken.equals(token)) return true;
        }
        return false;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerId;
        private final String offerToken;
        private final PricingPhases phases = new PricingPhases();

        /** For tests: an offer (offerId null for the base plan) and its phases' prices in order. */
        public SubscriptionOfferDetails(String offerId, String offerToken, String... prices) {
            this.offerId = offerId;
            this.offerToken = offerToken;
            for (String price : prices) phases.list.add(new PricingPhase(price));
        }

        public String getOfferId() { return offerId; }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }
}
