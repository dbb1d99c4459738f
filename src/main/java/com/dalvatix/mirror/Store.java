/*
 * Bridges Google Play Billing subscriptions to a web page by turning each billing event into a
 * JSON string passed to the Sender. Each page-facing entry point (products, buy, sync, restore)
 * goes through connected(), which reuses a ready client or starts a connection and then runs a
 * success or a failure callback. Product details fetched by load() are cached in the catalog map,
 * which emitProducts() and launch() both read; buy() loads them on demand when the id is not
 * cached. Purchase flow results arrive in onPurchasesUpdated and owned subscriptions come from
 * queryPurchasesAsync, and both go through report(). end() closes the client.
 */
package com.dalvatix.mirror;

import android.app.Activity;
import android.os.Build;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play subscriptions for the Android shell.
 *
 * After a purchase nothing is written locally — the raw purchase token is
 * handed to the page through the sender.
 */
final class Store implements PurchasesUpdatedListener {

    /** Subscription product ids. */
    private static final String[] IDS = { "mirror.monthly", "mirror.yearly" };

    /** Receives the JSON messages meant for the page. */
    interface Sender { void send(String json); }

    /**
     * Built once with this object as its purchases listener, so the result of every purchase flow
     * lands in onPurchasesUpdated.
     */
    private final BillingClient client;
    private final Activity activity;
    private final Sender sender;
    /**
     * Keyed by product id and filled only by load() on an OK response; it is never cleared, so a
     * failed load leaves earlier entries in place.
     */
    private final Map<String, ProductDetails> catalog = new HashMap<>();

    Store(Activity activity, Sender sender) {
        this.activity = activity;
        this.sender = sender;
        // Pending purchases are enabled here; a subscription that arrives in the PENDING state is
        // handled by report().
        this.client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .build();
    }

    /** True when the app was installed from Google Play. */
    static boolean fromPlay(Activity context) {
        // On Android 11 (R) and later the installer comes from getInstallSourceInfo, while earlier
        // versions use getInstallerPackageName.
        try {
            String source = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? context.getPackageManager()
                            .getInstallSourceInfo(context.getPackageName())
                            .getInstallingPackageName()
                    : context.getPackageManager()
                            .getInstallerPackageName(context.getPackageName());
            // Compares against the Play Store's package name; calling equals on the literal makes
            // a null installer return false.
            return "com.android.vending".equals(source);
        } catch (Exception ignored) {
            // Any failure during the package lookup counts as not installed from Play.
            return false;
        }
    }

    private void emit(JSONObject object) { sender.send(object.toString()); }

    /**
     * Builds {"type": type} and adds "message" only when it is non-null, so emit("cancelled",
     * null) sends {"type":"cancelled"}.
     */
    private void emit(String type, String message) {
        try {
            JSONObject object = new JSONObject().put("type", type);
            if (message != null) object.put("message", message);
            emit(object);
        } catch (JSONException ignored) { }
    }

    /** Connects to Play if needed and runs onWork or onFail. */
    private void connected(Runnable onWork, Runnable onFail) {
        // A ready client runs onWork right away on the calling thread; otherwise it runs later
        // from the setup callback.
        if (client.isReady()) {
            onWork.run();
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            // Only an OK setup result runs onWork; any other code runs onFail.
            @Override public void onBillingSetupFinished(BillingResult result) {
                (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                        ? onWork : onFail).run();
            }
            // A disconnect is ignored here; the next call to connected() sees isReady() false and
            // starts a new connection.
            @Override public void onBillingServiceDisconnected() { }
        });
    }

    /** The base-plan offer token; its recurring localized price goes into priceOut[0]. */
    private static String basePlanToken(ProductDetails details, String[] priceOut) {
        // Returns null when the product has no subscription offers.
        List<ProductDetails.SubscriptionOfferDetails> offers =
                details.getSubscriptionOfferDetails();
        if (offers == null) return null;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            // Offers that carry an offer id are skipped; the first offer with a null id is taken
            // as the base plan.
            if (offer.getOfferId() != null) continue;
            List<ProductDetails.PricingPhase> phases =
                    offer.getPricingPhases().getPricingPhaseList();
            if (!phases.isEmpty()) {
                // The last pricing phase is the recurring price. For example, a trial phase
                // followed by a monthly phase yields the monthly phase's price. With no phases,
                // priceOut keeps its previous value.
                priceOut[0] = phases.get(phases.size() - 1).getFormattedPrice();
            }
            return offer.getOfferToken();
        }
        return null;
    }

    /** Loads both products from Play into the catalog. */
    private void load(Runnable onDone) {
        // Both ids in IDS are requested together in one query as SUBS products.
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : IDS) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
        }
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                (result, details) -> {
                    // On a non-OK response the catalog is left unchanged, but onDone still runs,
                    // so callers continue with whatever is already cached.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails item : details.getProductDetailsList()) {
                            catalog.put(item.getProductId(), item);
                        }
                    }
                    onDone.run();
                });
    }

    /**
     * The same emitProducts runnable serves both success and connection failure, so the page gets
     * a products message either way, possibly with an empty items list.
     */
    void products() {
        Runnable done = this::emitProducts;
        connected(() -> load(done), done);
    }

    /**
     * Walks IDS in order, so monthly comes before yearly. Products missing from the catalog or
     * lacking a base plan are left out.
     */
    private void emitProducts() {
        try {
            JSONArray items = new JSONArray();
            for (String id : IDS) {
                ProductDetails details = catalog.get(id);
                if (details == null) continue;
                // A one-element array acts as an out-parameter; it stays "" when the base plan has
                // no pricing phases.
                String[] price = { "" };
                if (basePlanToken(details, price) == null) continue;
                items.put(new JSONObject().put("id", id).put("price", price[0]));
            }
            emit(new JSONObject().put("type", "products").put("items", items));
        } catch (JSONException ignored) { }
    }

    void buy(String productId) {
        Runnable failed = () -> emit("error",
                "החיבור ל-Google Play נכשל. אפשר לנסות שוב.");
        connected(() -> {
            // The launch is posted to the activity's UI thread whether the catalog was already
            // filled or has just been loaded.
            Runnable ready = () -> activity.runOnUiThread(() -> launch(productId));
            // A cached product skips the query. Otherwise load runs first, and launch re-checks
            // the catalog, reporting an error if the id is still missing.
            if (catalog.containsKey(productId)) ready.run();
            else load(ready);
        }, failed);
    }

    private void launch(String productId) {
        ProductDetails details = catalog.get(productId);
        // The price out-array is thrown away here because only the base-plan token is needed.
        String offer = details == null ? null : basePlanToken(details, new String[1]);
        if (offer == null) {
            emit("error", "המסלול לא זמין כרגע.");
            return;
        }
        BillingFlowParams.ProductDetailsParams params =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offer)
                        .build();
        BillingResult launched = client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(params))
                        .build());
        // A non-OK code means the purchase screen did not open. The outcome of a flow that did
        // open arrives later in onPurchasesUpdated.
        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            emit("error", "הרכישה לא נפתחה. אפשר לנסות שוב.");
        }
    }

    /** Result of a buy() flow. */
    @Override
    public void onPurchasesUpdated(BillingResult result,
                                   List<Purchase> purchases) {
        // An OK code with a null list falls to the error branch, as does every code other than OK
        // and USER_CANCELED.
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Flow results are reported with silent false, so pending purchases are announced to
            // the page.
            for (Purchase purchase : purchases) report(purchase, false);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            emit("cancelled", null);
        } else {
            emit("error", "הרכישה לא הושלמה. אפשר לנסות שוב.");
        }
    }

    /**
     * Hands a purchase to the page. Only a PURCHASED state means subscribed;
     * PENDING is only announced when not silent.
     */
    private boolean report(Purchase purchase, boolean silent) {
        // Returns true only when a purchase message was sent; owned() counts these true results.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (!silent) emit("pending", null);
            return false;
        }
        // States other than PENDING and PURCHASED, and purchases with no product ids, send
        // nothing.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || purchase.getProducts().isEmpty()) return false;
        try {
            // Only the first product id is sent, and the purchase token fills both "id" and
            // "token".
            emit(new JSONObject()
                    .put("type", "purchase")
                    .put("id", purchase.getPurchaseToken())
                    .put("product", purchase.getProducts().get(0))
                    .put("token", purchase.getPurchaseToken())
                    .put("silent", silent));
            return true;
        } catch (JSONException ignored) {
            return false;
        }
    }

    /** Asks Play for every owned subscription and reports each to the page. */
    private void owned(boolean silentSync) {
        // If the connection fails, a silent sync sends nothing, while a restore still replies with
        // a count of 0.
        Runnable failed = () -> { if (!silentSync) restored(0); };
        connected(() -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> {
                    // A non-OK query result leaves the count at 0.
                    int restoredCount = 0;
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchases) {
                            if (report(purchase, silentSync)) restoredCount++;
                        }
                    }
                    // Silent syncs send only the purchase messages and never a restored summary.
                    if (!silentSync) restored(restoredCount);
                }), failed);
    }

    private void restored(int count) {
        try { emit(new JSONObject().put("type", "restored").put("count", count)); }
        catch (JSONException ignored) { }
    }

    /**
     * sync reports owned subscriptions silently, with pending ones unannounced and no restored
     * count; restore does the opposite.
     */
    void sync() { owned(true); }
    void restore() { owned(false); }

    /** Detaches from Play. */
    void end() { client.endConnection(); }
}
