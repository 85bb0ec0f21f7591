/*
 * When a track finishes, pushes the final state to listeners and the media session, then moves the
 * service to the next entry with skip(1).
 */
package app.download;

import android.media.MediaPlayer;

import com.garretec.app.PlaybackService;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final PlaybackService service;

    public CompletionListener(PlaybackService service) {
        this.service = service;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        PlaybackService playback = this.service;
        playback.broadcastState();
        playback.updateSession();
        playback.skip(1);
    }
}
