/*
 * Broadcast receiver that pauses playback on any intent it receives, whatever its action; which
 * broadcasts reach it depends on how it is registered.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garretec.app.PlaybackService;

public final class PauseReceiver extends BroadcastReceiver {
    public final PlaybackService service;

    public PauseReceiver(PlaybackService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.service.handleCommand("PAUSE", 0.0);
    }
}
