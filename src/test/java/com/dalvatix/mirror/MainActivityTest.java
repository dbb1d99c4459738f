/*
 * Robolectric tests that start MainActivity and reach it only through the Shell bridge object, as
 * the page would. They check the loaded asset and the JavaScript setting, and the visibility flag
 * across resume and pause. They check that begin opens the overlay setting and asks for location,
 * then notification grants, and starts TrackingService even when both are refused. They also check
 * that a store exists only when the installer is recorded as Google Play.
 */
package com.dalvatix.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app's start: the page, its bridge and the grants asked before an activity begins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The bridge as the page sees it. */
    static MainActivity.Bridge bridge(MainActivity activity) {
        // The content view is the WebView that MainActivity made, and the bridge is the object it
        // registered under Shell.
        WebView web = (WebView) shadowOf(activity).getContentView();
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Shell");
    }

    @Test
    public void startShowsThePageWithTheBridgeAndTracksVisibility() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) shadowOf(controller.get()).getContentView();
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Nothing is running yet, so state holds only the running flag.
        assertEquals("{\"running\":false}", bridge(controller.get()).state());
        assertTrue(TrackingService.appVisible);
        controller.pause();
        assertFalse(TrackingService.appVisible);
    }

    @Test
    public void beginAsksForTheGrantsFirstAndBeginsOnceAnswered() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The test runs on the main looper, so runOnUiThread inside the bridge runs begin at once.
        bridge(activity).begin("walk", "הליכה");

        ShadowActivity shadow = shadowOf(activity);
        shadow.getNextStartedActivity(); // the grants' dialog, started last
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadow.getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // The order follows begin: location first, then notifications, which is asked for only on
        // API 33 or above, so index 1 exists only there.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[1]);
        // No service yet: begin waits for the grants' answer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Refused, the activity still times.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertEquals(TrackingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        JSONObject state = new JSONObject(bridge(activity).state());
        assertEquals("walk", state.getString("type"));
    }

    @Test
    public void onlyAnInstallFromPlayHasAStore() {
        // Without an install source, no store is made.
        assertFalse(bridge(Robolectric.setupActivity(MainActivity.class)).hasStore());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo(pkg, "com.android.vending", "com.android.vending");
        // A new activity is needed because the store is decided in onCreate.
        assertTrue(bridge(Robolectric.setupActivity(MainActivity.class)).hasStore());
    }
}
