package app.download;

import com.garretec.app.PlaybackService;

import java.util.concurrent.Callable;

/**
 * Runs on the UI thread before a song's file is edited. When the service plays that song, it is
 * paused and its state returned for MainActivity.applyPlayback; any other song is left alone and
 * the answer is null.
 */
public final class PausePlaybackTask implements Callable<PlaybackSnapshot> {
    public final PlaybackService service;
    public final String uri;

    public PausePlaybackTask(PlaybackService service, String uri) {
        this.service = service;
        this.uri = uri;
    }

    @Override
    public PlaybackSnapshot call() {
        PlaybackService playback = service;
        if (!uri.equals(playback.uri)) return null;
        PlaybackSnapshot state = new PlaybackSnapshot();
        state.loadToken = playback.loadToken;
        state.uri = playback.uri;
        state.position = (int) playback.getPosition();
        state.playing = playback.isPlaying();
        playback.handleCommand("PAUSE", 0.0);
        return state;
    }
}
