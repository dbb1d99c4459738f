/*
 * Stand-in for Google Play Billing, which no reachable registry serves. It holds, for the whole
 * process, what a test put there: the products on sale, the purchases owned and how the next
 * purchase flow ends. By default Play is reachable, nothing is on sale or owned, and a purchase
 * flow ends cancelled, unpaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Connects to the held Play state and answers from it. */
public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int SERVICE_DISCONNECTED = -1;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    private static final List<ProductDetails> onSale = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int setupCode = BillingResponseCode.OK;
    private static Purchase nextPurchase;

    /** For tests: Play back at its defaults. */
    public static synchronized void reset() {
        onSale.clear();
        owned.clear();
        setupCode = BillingResponseCode.OK;
        nextPurchase = null;
    }

    /** For tests: puts a product on sale. */
    public static synchronized void sell(ProductDetails product) { onSale.add(product); }

    /** For tests: a purchase the user already owns. */
    public static synchronized void own(Purchase purchase) { owned.add(purchase); }

    /** For tests: what connecting answers, e.g. SERVICE_UNAVAILABLE when Play can't be reached. */
    public static synchronized void setSetupResult(int code) { setupCode = code; }

    /** For tests: the purchase the next purchase flow ends with; null ends it cancelled. */
    public static synchronized void setNextPurchase(Purchase purchase) { nextPurchase = purchase; }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pending;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            pending = params;
            return this;
        }

        /** Throws without a listener or with pending purchases not enabled. */
        public BillingClient build() {
            if (listener == null || pending == null) {
                throw new IllegalArgumentException("listener and pending purchases are required");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() { return ready; }

    /**
     * Calls back at once on the calling thread and never reports a disconnect, whereas Play
     * Billing answers asynchronously after binding to the Play service.
     */
    public void startConnection(BillingClientStateListener state) {
        int code;
        synchronized (BillingClient.class) { code = setupCode; }
        ready = code == BillingResponseCode.OK;
        state.onBillingSetupFinished(new BillingResult(code));
    }

    public void endConnection() { ready = false; }

    /** Answers with the products on sale whose ids were asked for. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener response) {
        // Answers synchronously here, unlike Play Billing, and matches on id alone because these
        // products carry no type.
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (ProductDetails details : ready ? onSale : Collections.<ProductDetails>emptyList()) {
                for (QueryProductDetailsParams.Product product : params.products) {
                    if (product.id.equals(details.getProductId())) found.add(details);
                }
            }
        }
        response.onProductDetailsResponse(result(), new QueryProductDetailsResult(found));
    }

    /** Answers with the owned subscriptions. */
    public void queryPurchasesAsync(QueryPurchasesParams params,
                                    PurchasesResponseListener response) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (ready && ProductType.SUBS.equals(params.productType)) found.addAll(owned);
        }
        response.onQueryPurchasesResponse(result(), found);
    }

    /**
     * Opens the purchase flow for an offer on sale; its outcome then reaches the listener given
     * to the builder, on the main thread.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen ever opens: the outcome is whatever setNextPurchase left, and a
        // successful purchase is added to the owned list at once.
        if (!ready) return result();
        BillingFlowParams.ProductDetailsParams wanted = params.products.get(0);
        Purchase outcome;
        synchronized (BillingClient.class) {
            if (!onSale.contains(wanted.details) || !wanted.details.offers(wanted.offerToken)) {
                return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
            }
            outcome = nextPurchase;
            nextPurchase = null;
            if (outcome != null) owned.add(outcome);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (outcome == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED),
                        null);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                        Collections.singletonList(outcome));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK
                : BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
