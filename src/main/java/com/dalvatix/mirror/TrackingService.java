/*
 * Tracks one timed activity in a foreground location service. All of its state lives in the
 * "tracking" shared preferences, so the static helpers work from the Activity without binding to
 * the service. begin() writes the running flag, type, name, start time and zero meters, then
 * starts the service. onStartCommand goes foreground, takes a wake lock, subscribes to GPS and
 * starts a one-second ticker on the main looper. Each accepted GPS fix adds its step to "meters",
 * which the notification and the overlay bubble read back on each tick. end() appends a summary to
 * the "finished" JSON queue, clears the flag and stops the service, and takeFinished() hands that
 * queue over and empties it.
 */
package com.dalvatix.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that keeps tracking alive when the app is backgrounded
 * or the screen is off. It owns location updates, accumulates distance into
 * shared prefs, shows a live notification, and draws a floating time bubble
 * over other apps.
 */
public class TrackingService extends Service implements LocationListener {

    private static final String PREFS = "tracking";
    private static final int NOTE_ID = 7;
    private static final String CHANNEL = "tracking";
    private static final String ACTION_STOP = "com.dalvatix.mirror.STOP";
    // Jitter filters.
    private static final float MAX_ACCURACY_M = 25f;
    /**
     * This is the floor for a counted step; onLocationChanged raises it to 40% of the fix's
     * accuracy when that is larger.
     */
    private static final float MIN_STEP_M = 4f;
    /**
     * Steps that imply more than 12 m/s are treated as jumps and dropped.
     */
    private static final float MAX_SPEED_MPS = 12f;

    /** True while the Activity is in front — the bubble hides then. */
    static volatile boolean appVisible = false;

    /**
     * Bound to the main looper, like the location callbacks, so the ticker, the bubble and last
     * are all used from the main thread without locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locations;
    private WindowManager windows;
    private TextView bubble;
    private PowerManager.WakeLock wake;
    /**
     * The last accepted fix, which anchors the next step.
     */
    private Location last;
    /**
     * Counts ticker runs so the notification is rebuilt only on every 15th tick.
     */
    private int ticks = 0;
    /**
     * Prevents a repeated start command from redoing setup; it lives in memory only, unlike the
     * prefs flag.
     */
    private boolean started = false;

    /**
     * Uses the application context so the same prefs file is read whether the caller is an
     * Activity or the service.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** Starts a new activity unless one is already running. Safe to call repeatedly. */
    static void begin(Context context, String type, String name, boolean launchService) {
        SharedPreferences p = prefs(context);
        // A running activity is left untouched, so repeated calls don't reset its start time or
        // distance.
        if (p.getBoolean("running", false)) return;
        // SharedPreferences has no double type, so meters is stored as the raw long bits of a
        // double. commit() writes synchronously before the service is started.
        p.edit()
                .putBoolean("running", true)
                .putString("type", type)
                .putString("name", name)
                .putLong("startMs", System.currentTimeMillis())
                .putLong("meters", Double.doubleToRawLongBits(0))
                .commit();
        // With launchService false, only the state is recorded and no service is started.
        if (launchService) {
            Context app = context.getApplicationContext();
            app.startForegroundService(new Intent(app, TrackingService.class));
        }
    }

    /**
     * Decodes the bits written by begin and onLocationChanged; a missing key gives 0 bits, which
     * is 0.0.
     */
    private static double meters(SharedPreferences p) {
        return Double.longBitsToDouble(p.getLong("meters", 0));
    }

    /** Stops the active activity, queues it for drain, and tears the service down. */
    static synchronized void end(Context context) {
        // Synchronized with takeFinished so appending to the queue cannot interleave with reading
        // and clearing it.
        SharedPreferences p = prefs(context);
        if (p.getBoolean("running", false)) {
            // For example, startMs 1,000,000 and an end time of 2,530,000 give a durationMs of
            // 1,530,000, which is 25.5 minutes.
            long startMs = p.getLong("startMs", System.currentTimeMillis());
            JSONArray queue;
            try {
                queue = new JSONArray(p.getString("finished", "[]"));
                JSONObject run = new JSONObject();
                run.put("type", p.getString("type", "run"));
                run.put("startMs", startMs);
                run.put("durationMs", System.currentTimeMillis() - startMs);
                run.put("meters", meters(p));
                queue.put(run);
            } catch (JSONException e) {
                // If the stored queue can't be parsed, it is replaced by an empty array, so
                // neither the earlier entries nor this run are kept.
                queue = new JSONArray();
            }
            p.edit()
                    .putBoolean("running", false)
                    .putString("finished", queue.toString())
                    .commit();
        }
        // The service is stopped even when nothing was running.
        Context app = context.getApplicationContext();
        app.stopService(new Intent(app, TrackingService.class));
    }

    /** JSON snapshot of the active activity. */
    static String stateJson(Context context) {
        SharedPreferences p = prefs(context);
        JSONObject out = new JSONObject();
        try {
            // Type, startMs and meters are added only while running; otherwise the output is
            // {"running":false}.
            boolean running = p.getBoolean("running", false);
            out.put("running", running);
            if (running) {
                out.put("type", p.getString("type", "run"));
                out.put("startMs", p.getLong("startMs", 0));
                out.put("meters", meters(p));
            }
        } catch (JSONException ignored) { return "{\"running\":false}"; }
        return out.toString();
    }

    /** Returns the queued finished activities and clears the queue. */
    static synchronized String takeFinished(Context context) {
        SharedPreferences p = prefs(context);
        // Returns the raw JSON array text, "[]" when nothing is queued, after resetting the stored
        // queue with commit.
        String out = p.getString("finished", "[]");
        p.edit().putString("finished", "[]").commit();
        return out;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // The notification's Stop button: actually finish + bank the
            // activity rather than just killing the service.
            end(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A restart after end(), such as a sticky restart with a null intent, finds running false
        // and stops without setting anything up.
        if (!prefs(this).getBoolean("running", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Once set up, further start commands don't register listeners again or take another wake
        // lock.
        if (started) return START_STICKY;

        try {
            // The service goes foreground first, because a service started with
            // startForegroundService must call startForeground.
            startInForeground();
        } catch (RuntimeException e) {
            // Foreground start rejected — bail.
            stopSelf();
            return START_NOT_STICKY;
        }
        started = true;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mirror:tracking");
        // The wake lock times out after 8 hours (28,800,000 ms) even if onDestroy never releases
        // it.
        wake.acquire(8 * 60 * 60 * 1000L);

        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Requests GPS fixes every 2000 ms with a minimum distance of 0, delivered on the main
            // looper; all filtering happens in onLocationChanged.
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this,
                    Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            locations = null; // no location grant — activity still ticks, just no distance
        }

        // windows is set before the first tick because refreshBubble may add the overlay at once.
        windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        handler.post(ticker);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Pending ticks are removed first so a late tick can't re-add the bubble after teardown.
        handler.removeCallbacks(ticker);
        if (locations != null) locations.removeUpdates(this);
        if (wake != null && wake.isHeld()) wake.release();
        removeBubble();
        super.onDestroy();
    }

    // ---- location accumulation with jitter filters ----
    @Override public void onLocationChanged(Location loc) {
        // Fixes without an accuracy value, or with accuracy worse than 25 m, are ignored. The
        // first good fix only becomes the anchor.
        if (!loc.hasAccuracy() || loc.getAccuracy() > MAX_ACCURACY_M) return;
        if (last == null) { last = loc; return; }
        float step = last.distanceTo(loc);
        // For example, an accuracy of 20 m gives a threshold of max(4, 8) = 8 m, so a 6 m step is
        // dropped. Because last doesn't move, small drifts add up against the same anchor until
        // one exceeds the threshold.
        float threshold = Math.max(MIN_STEP_M, loc.getAccuracy() * 0.4f);
        if (step < threshold) return;
        // dt is at least 1 s to avoid dividing by zero or by a tiny interval. For example, 30 m
        // over 2 s is 15 m/s, which is above 12, so the step is rejected.
        float dt = Math.max(1f, (loc.getTime() - last.getTime()) / 1000f);
        if (step / dt > MAX_SPEED_MPS) return;
        SharedPreferences p = prefs(this);
        // Reads the total, adds the step and writes it back with apply(), so stateJson and end can
        // read the running total.
        double total = meters(p) + step;
        p.edit().putLong("meters", Double.doubleToRawLongBits(total)).apply();
        // last advances only when a step is accepted.
        last = loc;
    }

    // ---- foreground notification ----
    private PendingIntent openApp() {
        Intent launch = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 1 here and 2 for the stop action keep the two PendingIntents distinct.
        return PendingIntent.getActivity(this, 1, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private String title() {
        SharedPreferences p = prefs(this);
        // Falls back to a default name when none was stored.
        return p.getString("name", "פעילות") + " במדידה";
    }

    private String kmText() {
        SharedPreferences p = prefs(this);
        // Converts meters to kilometers with two decimals; Locale.US keeps a dot as the decimal
        // separator, so 1234.5 m becomes "1.23".
        return String.format(Locale.US, "%.2f", meters(p) / 1000.0);
    }

    private Notification buildNotification() {
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, TrackingService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Action stopAction = new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_stat), "סיום ושמירה", stop).build();

        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title())
                .setContentText(kmText() + " ק\"מ")
                // Live timer while backgrounded; distance updates on a throttled cadence.
                .setUsesChronometer(true)
                .setWhen(prefs(this).getLong("startMs", System.currentTimeMillis()))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp())
                .addAction(stopAction)
                .build();
    }

    private void startInForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Created with low importance; calling this again with the same id doesn't add a second
        // channel.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "מדידת פעילות", NotificationManager.IMPORTANCE_LOW));
        // From Android 10 (Q) on, the location foreground service type is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTE_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTE_ID, buildNotification());
        }
    }

    private void updateNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Reusing NOTE_ID replaces the foreground notification in place, and setOnlyAlertOnce
        // keeps the update silent.
        nm.notify(NOTE_ID, buildNotification());
    }

    // ---- visibility-driven ticker: bubble + throttled notification refresh ----
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            refreshBubble();
            // Replace the notification periodically; the chronometer itself
            // ticks the time, this refresh keeps the km count fresh.
            if (++ticks % 15 == 0) updateNotification();
            // Reschedules itself every second until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    // ---- floating bubble ----
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    private String bubbleText() {
        SharedPreferences p = prefs(this);
        // Clamped at zero if the clock is behind startMs. For example, 3725 s shows as "1:02:05"
        // and 125 s as "02:05".
        long elapsed = Math.max(0, System.currentTimeMillis() - p.getLong("startMs", 0)) / 1000;
        long h = elapsed / 3600, m = (elapsed / 60) % 60, s = elapsed % 60;
        String time = h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
        return time + "\n" + kmText() + " km";
    }

    private void refreshBubble() {
        // Checked on every tick, so the bubble appears or disappears within a second of the app's
        // visibility or the overlay permission changing.
        if (appVisible || !Settings.canDrawOverlays(this)) {
            removeBubble();
            return;
        }
        if (bubble == null) addBubble();
        // addBubble can fail and leave bubble null, in which case it is retried on the next tick.
        if (bubble != null) bubble.setText(bubbleText());
    }

    private void addBubble() {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // p.x and p.y are offsets from the top-left corner, and the drag handler below changes
        // them.
        p.gravity = Gravity.TOP | Gravity.START;
        p.x = dp(12);
        p.y = dp(120);

        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(9), dp(14), dp(9));
        GradientDrawable bg = new GradientDrawable();
        // These colors are ARGB values.
        bg.setColor(0xE60F1113);
        bg.setStroke(dp(1.5f), 0xFFC8FF3D);
        bg.setCornerRadius(dp(18));
        view.setBackground(bg);
        view.setText(bubbleText());

        // Drag to move; a tap (no move) reopens the app.
        view.setOnTouchListener(new View.OnTouchListener() {
            // sx and sy hold the window position at touch-down, tx and ty hold the finger's raw
            // position, and moved marks a drag.
            private int sx, sy; private float tx, ty; private boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = p.x; sy = p.y; tx = e.getRawX(); ty = e.getRawY(); moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - tx, dy = e.getRawY() - ty;
                        // Uses a 6 dp slop. Once crossed, moved stays true until the next DOWN, so
                        // the release is not treated as a tap.
                        if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) moved = true;
                        if (moved && bubble != null) {
                            // The new position is the offset from where the touch began, not from
                            // the previous move.
                            p.x = sx + (int) dx; p.y = sy + (int) dy;
                            windows.updateViewLayout(bubble, p);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        if (!moved) {
                            // NEW_TASK is set because the activity is started from a service
                            // context.
                            startActivity(new Intent(TrackingService.this, MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        return true;
                }
                return false;
            }
        });

        // If addView throws, bubble stays null and the next tick tries again.
        try { windows.addView(view, p); bubble = view; } catch (RuntimeException e) { bubble = null; }
    }

    private void removeBubble() {
        if (bubble != null) {
            // Errors from removing the view are ignored, and the reference is cleared either way.
            try { windows.removeView(bubble); } catch (RuntimeException ignored) { }
            bubble = null;
        }
    }

    /**
     * These are empty because the service only needs onLocationChanged.
     */
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }
}
