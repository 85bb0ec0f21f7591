/*
 * Marks the service's player as not ready and reports the error. Returning true tells MediaPlayer
 * the error was handled, so the completion listener is not called.
 */
package app.download;

import android.media.MediaPlayer;

import com.garretec.app.PlaybackService;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final PlaybackService service;

    public ErrorListener(PlaybackService service) {
        this.service = service;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        PlaybackService service = this.service;
        service.ready = false;
        service.reportError();
        return true;
    }
}
