/* Stand-in for Google Play Billing: a subscription bought, with its token and state. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String token;
    private final String product;
    private final int state;

    /** For tests: a purchase of one product in a PurchaseState. */
    public Purchase(String token, String product, int state) {
        this.token = token;
        this.product = product;
        this.state = state;
    }

    public String getPurchaseToken() { return token; }

    /**
     * Always one product here; a Play Billing purchase can list several.
     */
    public List<String> getProducts() { return Collections.singletonList(product); }

    public int getPurchaseState() { return state; }
}
