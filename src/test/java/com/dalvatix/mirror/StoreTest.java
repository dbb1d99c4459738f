/*
 * Robolectric tests of the subscription jobs, run end to end. The billing stub is filled with two
 * products and two owned purchases, and MainActivity is built as if installed from Google Play.
 * Each test then calls the bridge and compares the scripts the WebView was asked to run with the
 * expected onShell messages. The stub's state is static, so every test resets it first.
 */
package com.dalvatix.mirror;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The subscription jobs, from the page's bridge to the messages the page receives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreTest.PageWebView.class)
public class StoreTest {

    /** Keeps every script the shell hands to the page, not only the last. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static so that scripts from any WebView land in one list; installFromPlay and page()
         * clear it.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity.Bridge bridge;

    @Before
    public void installFromPlay() {
        // The stub keeps its products and purchases for the whole process, so without this they
        // would carry over from earlier tests.
        BillingClient.reset();
        PageWebView.scripts.clear();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo(pkg, "com.android.vending", "com.android.vending");
        // The monthly base plan (null offer id) has two phases plus a welcome offer; the products
        // message reports ₪19.90, the base plan's last phase, and never the offer's ₪9.90.
        BillingClient.sell(new ProductDetails("mirror.monthly",
                new SubscriptionOfferDetails(null, "monthly-base", "₪0.00", "₪19.90"),
                new SubscriptionOfferDetails("welcome", "monthly-welcome", "₪9.90")));
        BillingClient.sell(new ProductDetails("mirror.yearly",
                new SubscriptionOfferDetails(null, "yearly-base", "₪149.90")));
        // Owned: one paid yearly purchase and one pending monthly purchase, which restore and sync
        // treat differently.
        BillingClient.own(new Purchase("token-1", "mirror.yearly",
                Purchase.PurchaseState.PURCHASED));
        BillingClient.own(new Purchase("token-2", "mirror.monthly",
                Purchase.PurchaseState.PENDING));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = MainActivityTest.bridge(controller.get());
        // Cleared again so that anything sent to the page during setup is not counted by the first
        // page().
        PageWebView.scripts.clear();
    }

    /** What the page received since the last call. */
    private static List<String> page() {
        // Runs what was posted to the main looper, such as the purchase outcome the billing stub
        // posts, before the scripts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>(PageWebView.scripts);
        PageWebView.scripts.clear();
        return out;
    }

    private static List<String> messages(String... json) {
        List<String> out = new ArrayList<>();
        for (String one : json) out.add("onShell(" + one + ")");
        return out;
    }

    @Test
    public void productsListsEachBasePlanWithItsRecurringPrice() {
        bridge.products();
        assertEquals(messages("{\"type\":\"products\",\"items\":["
                + "{\"id\":\"mirror.monthly\",\"price\":\"₪19.90\"},"
                + "{\"id\":\"mirror.yearly\",\"price\":\"₪149.90\"}]}"), page());

        controller.destroy();
        // The next connection fails, so the new activity's store is never ready.
        BillingClient.setSetupResult(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        bridge = MainActivityTest.bridge(Robolectric.setupActivity(MainActivity.class));
        page();
        bridge.products();
        bridge.restore();
        // When Play is unreachable, the page gets an empty product list and a restore count of 0,
        // not an error.
        assertEquals(messages("{\"type\":\"products\",\"items\":[]}",
                "{\"type\":\"restored\",\"count\":0}"), page());
    }

    @Test
    public void buyEndsCancelledPurchasedPendingOrUnavailable() {
        // No next purchase was set, so the stub ends the flow cancelled.
        bridge.buy("mirror.monthly");
        assertEquals(messages("{\"type\":\"cancelled\"}"), page());

        BillingClient.setNextPurchase(new Purchase("token-3", "mirror.monthly",
                Purchase.PurchaseState.PURCHASED));
        bridge.buy("mirror.monthly");
        // The message carries the purchase token both as id and as token; silent is false for a
        // bought purchase.
        assertEquals(messages("{\"type\":\"purchase\",\"id\":\"token-3\","
                + "\"product\":\"mirror.monthly\",\"token\":\"token-3\",\"silent\":false}"), page());

        BillingClient.setNextPurchase(new Purchase("token-4", "mirror.yearly",
                Purchase.PurchaseState.PENDING));
        bridge.buy("mirror.yearly");
        assertEquals(messages("{\"type\":\"pending\"}"), page());

        // mirror.weekly is not on sale, and the page gets an error message instead of any purchase
        // outcome.
        bridge.buy("mirror.weekly");
        assertEquals(messages("{\"type\":\"error\",\"message\":\"המסלול לא זמין כרגע.\"}"), page());
    }

    @Test
    public void restoreReportsOwnedPurchasesAndCountsThem() {
        bridge.restore();
        // token-1 is reported as a purchase and token-2 only as pending; the count is 1 because
        // only the paid purchase counts.
        assertEquals(messages("{\"type\":\"purchase\",\"id\":\"token-1\","
                + "\"product\":\"mirror.yearly\",\"token\":\"token-1\",\"silent\":false}",
                "{\"type\":\"pending\"}", "{\"type\":\"restored\",\"count\":1}"), page());
    }

    @Test
    public void syncReportsOwnedPurchasesSilently() {
        bridge.sync();
        // Sync reports the same paid purchase with silent true and sends neither the pending
        // notice nor a count.
        assertEquals(messages("{\"type\":\"purchase\",\"id\":\"token-1\","
                + "\"product\":\"mirror.yearly\",\"token\":\"token-1\",\"silent\":true}"), page());
    }
}
