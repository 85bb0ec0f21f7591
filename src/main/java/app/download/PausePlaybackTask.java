package app.download;

import com.garretec.app.PlaybackService;

import java.util.concurrent.Callable;

/**
 * Runs on the UI thread before a song's file is edited. When the service plays that song, it is
 * paused and its state returned for MainActivity.applyPlayback; any other song is left alone and
 * the answer is null.
 */
public final class PausePlaybackTask implements Callable<ScanState> {
    public final PlaybackService service;
    public final String uri;

    public PausePlaybackTask(PlaybackService service, String uri) {
        this.service = service;
        this.uri = uri;
    }

    @Override
    public ScanState call() {
        PlaybackService s = service;
        if (!uri.equals(s.uri)) return null;
        ScanState state = new ScanState();
        state.timestamp = s.loadToken;
        state.label = s.uri;
        state.count = (int) s.getPosition();
        state.enabled = s.isPlaying();
        s.handleCommand("PAUSE", 0.0);
        return state;
    }
}
