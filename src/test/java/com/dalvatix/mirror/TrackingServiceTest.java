/*
 * Robolectric tests of TrackingService, begun through MainActivity's bridge with both grants and
 * overlays allowed, then created from the very intent the bridge started. Helpers feed GPS fixes
 * at chosen distances and times and advance the main looper's clock to drive the service's
 * once-a-second ticks. Other helpers write the start time into its "tracking" preferences and find
 * the bubble among the window manager's views. The tests cover the foreground notification and
 * wake lock, which fixes count toward distance, and the notification refresh. They also cover
 * stopping from the notification or from the page, the bubble, and a restart with nothing running.
 */
package com.dalvatix.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The tracking jobs, begun from the page's bridge as the user begins them. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity.Bridge bridge;
    private ServiceController<TrackingService> service;

    @Before
    public void begin() {
        // Granted up front, so begin skips the grants request and starts the service at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        bridge = MainActivityTest.bridge(Robolectric.setupActivity(MainActivity.class));
        bridge.begin("run", "ריצה");
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric records the start but doesn't run the service, so it is built from the
        // recorded intent and started here.
        service = Robolectric.buildService(TrackingService.class, started).create()
                .startCommand(0, 1);
        // setupActivity resumed the activity and set the flag true; it is cleared so the service
        // acts as if the app were away.
        TrackingService.appVisible = false;
    }

    private JSONObject state() throws Exception { return new JSONObject(bridge.state()); }

    private static void idle(int seconds) {
        // Advancing the clock runs every tick posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A GPS fix {@code north} metres north of the start, {@code seconds} into the activity. */
    private void fix(double north, float accuracy, int seconds) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is about 111 km, so 50 m north is 50 / 111000 ≈ 0.00045°.
        loc.setLatitude(32 + north / 111_000);
        loc.setLongitude(35);
        loc.setAccuracy(accuracy);
        loc.setTime(seconds * 1000L);
        loc.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beginShowsTheForegroundNotificationAndHoldsTheActivity() throws Exception {
        Notification note = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("ריצה במדידה", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0.00 ק\"מ", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("סיום ושמירה", note.actions[0].title);
        assertEquals(R.drawable.ic_stat, note.getSmallIcon().getResId());
        assertEquals("מדידת פעילות", app.getSystemService(NotificationManager.class)
                .getNotificationChannel("tracking").getName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        JSONObject before = state();
        assertTrue(before.getBoolean("running"));
        assertEquals("run", before.getString("type"));
        assertEquals(0.0, before.getDouble("meters"), 0);
        idle(5);
        bridge.begin("walk", "הליכה");
        // A second begin while running changes nothing, and five idle seconds don't change state
        // either, so state holds no field that moves with the clock alone.
        assertEquals(before.toString(), state().toString());
    }

    @Test
    public void distanceCountsOnlyAcceptedSteps() throws Exception {
        fix(0, 5, 0);          // the anchor
        fix(50, 5, 10);        // 50 m in 10 s: counted
        fix(80, 5, 12);        // 30 m in 2 s: too fast
        fix(90, 40, 14);       // accuracy 40 m: dropped
        fix(52, 5, 16);        // 2 m step: too small
        double meters = state().getDouble("meters");
        // Only the 50 m step counted.
        assertEquals(50, meters, 0.5);
        fix(62, 20, 30);       // 12 m, over the 8 m floor that accuracy 20 m sets: counted
        // The 12 m is measured from the last accepted fix at 50, not from the dropped fixes at 52
        // or 90.
        assertEquals(meters + 12, state().getDouble("meters"), 0.5);
    }

    @Test
    public void everyFifteenthTickRefreshesTheNotificationWhichOpensTheApp() {
        fix(0, 5, 0);
        // 1234 m in 200 s is about 6.2 m/s, so the step counts.
        fix(1234, 5, 200);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Thirteen ticks in, notification 7 still shows the starting 0.00.
        idle(13);
        assertEquals("0.00 ק\"מ", shadowOf(nm).getNotification(7).extras
                .getString(Notification.EXTRA_TEXT));
        idle(2);
        Notification note = shadowOf(nm).getNotification(7);
        // At the fifteenth tick it refreshes, and 1234 m shows as 1.23.
        assertEquals("1.23 ק\"מ", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theNotificationsStopActionBanksTheRun() throws Exception {
        fix(0, 5, 0);
        fix(50, 5, 10);
        // The notification's first action is the stop; its intent is delivered back to the service
        // as a new start command.
        Intent stop = shadowOf(shadowOf(service.get()).getLastForegroundNotification()
                .actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);

        assertFalse(state().getBoolean("running"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The banked run keeps the type and the 50 m counted before stopping.
        JSONArray runs = new JSONArray(bridge.finished());
        assertEquals(1, runs.length());
        assertEquals("run", runs.getJSONObject(0).getString("type"));
        assertEquals(50, runs.getJSONObject(0).getDouble("meters"), 0.5);
    }

    @Test
    public void endFromThePageQueuesOneRunThatFinishedTakesOnce() throws Exception {
        long startMs = state().getLong("startMs");
        bridge.end();
        assertFalse(state().getBoolean("running"));
        // The page's end stops the service from outside, unlike the notification's stop, which the
        // service performs on itself.
        assertEquals(TrackingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        JSONArray runs = new JSONArray(bridge.finished());
        assertEquals(1, runs.length());
        assertEquals(startMs, runs.getJSONObject(0).getLong("startMs"));
        assertTrue(runs.getJSONObject(0).getLong("durationMs") >= 0);
        // finished hands each run over once; the second call gets an empty array.
        assertEquals("[]", bridge.finished());
    }

    /** The bubble among the windows, or null. */
    private TextView bubble() {
        ShadowWindowManagerImpl windows = Shadow.extract(
                service.get().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // The bubble is taken to be the only TextView among the added windows.
            if (view instanceof TextView) return (TextView) view;
        }
        return null;
    }

    private void startedAgo(long seconds) {
        // The service reads its start time from these preferences, so rewriting it sets the
        // elapsed time the bubble shows.
        app.getSharedPreferences("tracking", Context.MODE_PRIVATE).edit()
                .putLong("startMs", System.currentTimeMillis() - seconds * 1000).commit();
    }

    private static void touch(View view, int action, float x) {
        // A touch at x with y 0, down time and event time 0, and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
    }

    @Test
    public void theBubbleShowsTimeAndKmOnlyWhileTheAppIsAwayAndOverlaysAllowed() {
        ShadowSettings.setCanDrawOverlays(false);
        idle(1);
        assertNull(bubble());

        ShadowSettings.setCanDrawOverlays(true);
        startedAgo(125);
        idle(1);
        // 125 s is 2 min 5 s; under an hour the bubble shows mm:ss.
        assertEquals("02:05\n0.00 km", bubble().getText().toString());
        startedAgo(3725);
        idle(1);
        // 3725 s is 1 h 2 min 5 s, so the hour is put in front.
        assertEquals("1:02:05\n0.00 km", bubble().getText().toString());

        // A drag moves it; a tap opens the app.
        TextView bubble = bubble();
        int x = ((WindowManager.LayoutParams) bubble.getLayoutParams()).x;
        touch(bubble, MotionEvent.ACTION_DOWN, 0);
        touch(bubble, MotionEvent.ACTION_MOVE, 100);
        touch(bubble, MotionEvent.ACTION_UP, 100);
        // A 100 px drag moves the window by exactly that much and opens nothing.
        assertEquals(x + 100, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        assertNull(shadowOf(app).getNextStartedActivity());
        touch(bubble, MotionEvent.ACTION_DOWN, 100);
        // A 2 px move still counts as a tap and opens MainActivity.
        touch(bubble, MotionEvent.ACTION_UP, 102);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        TrackingService.appVisible = true;
        idle(1);
        // Once the app is visible, the next tick removes the bubble.
        assertNull(bubble());
    }

    @Test
    public void aRestartWithNothingRunningStopsTheService() {
        service.destroy();
        // Calling end after the service is destroyed clears what was running, so the restart finds
        // nothing.
        TrackingService.end(app);
        ServiceController<TrackingService> restarted =
                Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        assertNull(shadowOf(restarted.get()).getLastForegroundNotification());
    }
}
