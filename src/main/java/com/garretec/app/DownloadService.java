/*
 * A foreground service that runs the Transfers queue on one background thread while holding a
 * partial wake lock for up to 30 minutes. Start intents with the pause or cancel action go
 * straight to Transfers.action. Other starts put the service in the foreground and make sure a
 * worker is running. The worker repeats Transfers.run while a cancellation or a new start happened
 * during a pass and downloads are not paused, then releases the lock and stops the service.
 * instance gives callers the live service so they can call progress, which redraws notification 2
 * from a JSON state.
 */
package com.garretec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONObject;

public class DownloadService extends Service {
    static volatile DownloadService instance;
    private Thread worker;
    private PowerManager.WakeLock wake;
    /** Counts the starts that ask for a worker, so one arriving during a pass is not lost. */
    private volatile int starts;

    /**
     * The channel must exist before any notification posts to "downloads", and creating it again
     * later leaves it unchanged.
     */
    @Override public void onCreate() {
        super.onCreate(); instance = this;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).
                createNotificationChannel(new NotificationChannel("downloads",
                        "Spot Song · Downloads", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent is treated as an ordinary start.
        var action = intent == null ? "" : intent.getAction();
        if ("pause".equals(action) || "cancel".equals(action)) {
            Transfers.action(this, action);
            return START_NOT_STICKY;
        }
        // With an empty state the title reads "0 / 0" and the progress bar is indeterminate.
        startForeground(2, notification(new JSONObject()));
        // starts is only incremented on the main thread, and it is volatile so the worker sees the
        // new value.
        starts++;
        // Only one worker runs at a time. A later start while it is alive re-posts the
        // notification, and the worker makes one more pass for it.
        if (worker == null || !worker.isAlive()) {
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpotSong:downloads");
            // The timeout frees the lock even if the worker never reaches its release.
            wake.acquire(30 * 60 * 1000L);
            worker = new Thread(() -> {
                try {
                    long before;
                    int started;
                    // Run again when a cancellation or a new start happened during the pass, unless
                    // downloads are paused.
                    do {
                        // The counters are snapshotted so that a cancellation or start arriving
                        // mid-pass triggers one more pass.
                        before = Transfers.cancellation;
                        started = starts;
                        Transfers.run(this);
                    } while ((before != Transfers.cancellation || started != starts) && !Transfers.load(this).optBoolean("paused"));
                } finally {
                    // This runs even when Transfers.run throws. The isHeld check covers a timed
                    // lock that has already expired.
                    if (wake.isHeld()) wake.release(); stopSelf();
                }
            }, "spot-download");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private Notification notification(JSONObject state) {
        // The distinct request codes 21 and 22 keep the two PendingIntents from replacing each
        // other. The pause action comes back through onStartCommand.
        var open = PendingIntent.getActivity(this, 21, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        var pause = PendingIntent.getService(this, 22, new Intent(this, DownloadService.class)
                        .setAction("pause"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // For example, 2,500,000 of 10,000,000 bytes gives 25 percent. The multiply happens in
        // long, and a size of 0 shows an indeterminate bar.
        long bytes = state.optLong("bytes"), total = state.optLong("size");
        return new Notification.Builder(this, "downloads")
                .setSmallIcon(R.drawable.ic_spot_notification)
                .setContentTitle("Spot Song · " + state.optInt("done") + " / " + state.optInt("total"))
                .setContentText(state.optString("title")).setContentIntent(open).setOnlyAlertOnce(true)
                .setOngoing(true).setProgress(100, total > 0 ? (int) (bytes * 100 / total) : 0, total == 0)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "Pause", pause).build())
                .build();
    }

    /**
     * Reusing id 2 from startForeground updates the foreground notification in place, and
     * setOnlyAlertOnce keeps updates silent.
     */
    void progress(JSONObject state) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, notification(state));
    }

    /**
     * The system calls this when the foreground service reaches its time limit, so downloads are
     * paused before the service stops.
     */
    @Override public void onTimeout(int id, int type) {
        Transfers.action(this, "pause");
        stopSelf();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Clearing instance stops callers from reaching a destroyed service.
     */
    @Override public void onDestroy() { instance = null; stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
}
