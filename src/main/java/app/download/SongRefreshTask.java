package app.download;

import com.garretec.app.PlaybackService;

/**
 * Runs on the UI thread after a song's cover changed. When the service plays that song, its
 * artwork is loaded again. The mode only tells the callers apart (0 embedded cover, 1 saved
 * cover, 2 copied album cover).
 */
public final class SongRefreshTask implements Runnable {
    public final String uri;
    public final int mode;

    public SongRefreshTask(String uri, int mode) {
        this.uri = uri;
        this.mode = mode;
    }

    @Override
    public void run() {
        PlaybackService s = PlaybackService.instance;
        if (s != null && uri.equals(s.uri)) {
            new Thread(new ArtworkTask(s, s.loadToken, s.uri, 0), "spot-artwork").start();
        }
    }
}
