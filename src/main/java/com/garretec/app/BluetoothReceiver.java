/*
 * Reacts to Bluetooth connection broadcasts by resuming the last stored item, unless the
 * "bluetooth" preference is off or, on Android 12 and later, BLUETOOTH_CONNECT is not granted.
 * A2DP connections call resumePlayback at once. ACL connections keep the broadcast alive with
 * goAsync and hand the pending result to DispatchTask, which runs 1.5 s later on the main thread.
 * resumePlayback shares the "spot" preferences with onReceive, records each accepted event time
 * there, and either sends PLAY to the running PlaybackService or starts it with RESTORE.
 */
package com.garretec.app;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import app.download.DispatchTask;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Resumes playback when a Bluetooth device connects
 *
 */
public class BluetoothReceiver extends BroadcastReceiver {

    public static final int NO_VALUE = 0;

    /**
     * Does nothing when no "lastUri" is stored, so there is nothing to resume.
     */
    public static void resumePlayback(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("spot", Context.MODE_PRIVATE);
        final String lastUri = prefs.getString("lastUri", "");
        if (!lastUri.isEmpty()) {
            final long now = SystemClock.elapsedRealtime();
            // Debounce: ignore connection events arriving within 4 seconds of the previous one
            final long lastEvent = prefs.getLong("lastBtEvent", -10000L);
            // Because elapsedRealtime restarts at boot, a stored time later than now fails the
            // second test and is not treated as recent. The -10000 default lets the first event
            // through: at now = 0, the gap is 10000, which is not under 4000.
            if (now - lastEvent < 4000 && now >= lastEvent) return;
            prefs.edit().putLong("lastBtEvent", now).apply();
            try {
                PlaybackService service = PlaybackService.instance;
                // A live instance receives PLAY directly. Otherwise the service is started in the
                // foreground with RESTORE.
                if (service != null) {
                    service.handleCommand("PLAY", 0.0);
                } else {
                    final Intent intent = new Intent(context, PlaybackService.class).setAction("RESTORE");
                    context.startForegroundService(intent);
                }
            } catch (final RuntimeException ex) {
                // ignored
            }
        }
    }

    @Override
    public final void onReceive(final Context context,
                                final Intent intent) {
        final SharedPreferences prefs = context.getSharedPreferences("spot", Context.MODE_PRIVATE);
        // Missing setting counts as enabled.
        if (!prefs.getBoolean("bluetooth", true))
            return;
        if (VERSION.SDK_INT >= VERSION_CODES.S && context.checkSelfPermission(BLUETOOTH_CONNECT) != PERMISSION_GRANTED)
            return;
        final String action = intent.getAction();
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
                .equals(action)) {
            final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            // Only the connected state resumes playback. Disconnecting or an absent extra (-1) is
            // ignored.
            if (state == BluetoothProfile.STATE_CONNECTED) resumePlayback(context);
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            final PendingResult result = goAsync();
            new Handler(Looper.getMainLooper())
                    .postDelayed(new DispatchTask(this, context, result), 1500L);
        }
    }
}
