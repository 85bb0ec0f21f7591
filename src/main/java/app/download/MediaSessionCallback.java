/*
 * Maps media-session transport controls to service commands: play and pause go to handleCommand,
 * next and previous call skip(1) and skip(-1), seek sends SEEK, and stop ends the service.
 */
package app.download;

import android.media.session.MediaSession;

import com.garretec.app.PlaybackService;

public final class MediaSessionCallback extends MediaSession.Callback {
    public final PlaybackService service;

    public MediaSessionCallback(PlaybackService service) {
        this.service = service;
    }

    @Override
    public final void onPlay() {
        service.handleCommand("PLAY", 0.0D);
    }

    @Override
    public final void onPause() {
        service.handleCommand("PAUSE", 0.0D);
    }

    @Override
    public final void onSkipToNext() {
        service.skip(1);
    }

    @Override
    public final void onSkipToPrevious() {
        service.skip(-1);
    }

    @Override
    public final void onSeekTo(long position) {
        // The session gives milliseconds and SEEK takes seconds, so 90500 ms becomes 90.5.
        service.handleCommand("SEEK", position / 1000.0);
    }

    @Override
    public final void onStop() {
        service.stopSelf();
    }
}
