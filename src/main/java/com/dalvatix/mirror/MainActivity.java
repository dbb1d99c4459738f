/*
 * Hosts the bundled page in a WebView and gives it a bridge, registered as Shell, whose calls
 * begin and end tracking through TrackingService. Only when Store.fromPlay holds, the bridge also
 * passes subscription jobs to a Store, whose replies come back into the page as onShell(json)
 * calls. Resume and pause copy the activity's visibility into TrackingService.appVisible.
 * Beginning opens the overlay setting if that grant is missing and asks for any missing runtime
 * grants. It then parks the request in pendingType and pendingName until
 * onRequestPermissionsResult begins it, whatever the answers were.
 */
package com.dalvatix.mirror;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: shows the bundled page in a WebView and joins it to TrackingService and, when
 * the app came from Google Play, to Store.
 */
public class MainActivity extends Activity {

    /**
     * Marks the grants request so that onRequestPermissionsResult can ignore answers to any other
     * request.
     */
    private static final int REQUEST_GRANTS = 1;

    private WebView web;
    /** Null unless the app was installed from Google Play. */
    private Store store;
    /** The activity that begins once the grants are answered. */
    private String pendingType, pendingName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // The store is made before the bridge is added, so hasStore already sees it; the reply
        // callback reads the web field, which is already set.
        if (Store.fromPlay(this)) {
            // Messages may come from any thread; the page is only touched on the UI thread.
            store = new Store(this, json -> runOnUiThread(
                    () -> web.evaluateJavascript("onShell(" + json + ")", null)));
        }
        // The page, and the tests through the WebView's shadow, reach the bridge by the name
        // Shell.
        web.addJavascriptInterface(new Bridge(), "Shell");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingService.appVisible = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause; TrackingServiceTest shows that the bubble appears only
        // while this flag is false.
        TrackingService.appVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (store != null) store.end();
        super.onDestroy();
    }

    /** Asks for the grants the tracking jobs need, then begins; without them it still times. */
    private void begin(String type, String name) {
        // The setting screen is only started, not awaited, so the runtime request below goes out
        // at once and appears above it.
        if (!Settings.canDrawOverlays(this)) {
            // The bubble needs this grant, which only the system's setting gives.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        List<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // POST_NOTIFICATIONS is a runtime grant only from API 33, so older systems never ask for
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (missing.isEmpty()) {
            TrackingService.begin(this, type, name, true);
            return;
        }
        // Kept for the answer; a second begin before the answer overwrites the first.
        pendingType = type;
        pendingName = name;
        requestPermissions(missing.toArray(new String[0]), REQUEST_GRANTS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // pendingType is cleared after use, so a repeated answer can't begin the activity twice.
        if (requestCode != REQUEST_GRANTS || pendingType == null) return;
        // The results are never read: refused grants still begin the activity, which then times
        // without them.
        TrackingService.begin(this, pendingType, pendingName, true);
        pendingType = null;
    }

    /** The page's one way into the shell. Its calls arrive off the UI thread. */
    final class Bridge {
        @JavascriptInterface public boolean hasStore() { return store != null; }

        @JavascriptInterface public void begin(String type, String name) {
            // Bridge methods run on a WebView thread, and begin starts activities and asks for
            // grants, so it is moved to the UI thread.
            runOnUiThread(() -> MainActivity.this.begin(type, name));
        }

        @JavascriptInterface public void end() { TrackingService.end(MainActivity.this); }

        @JavascriptInterface public String state() {
            return TrackingService.stateJson(MainActivity.this);
        }

        @JavascriptInterface public String finished() {
            return TrackingService.takeFinished(MainActivity.this);
        }

        @JavascriptInterface public void products() { withStore(() -> store.products()); }

        @JavascriptInterface public void buy(String id) { withStore(() -> store.buy(id)); }

        @JavascriptInterface public void restore() { withStore(() -> store.restore()); }

        @JavascriptInterface public void sync() { withStore(() -> store.sync()); }

        /**
         * With no store the call is dropped, and the page gets no onShell reply at all.
         */
        private void withStore(Runnable work) {
            if (store != null) runOnUiThread(work);
        }
    }
}
