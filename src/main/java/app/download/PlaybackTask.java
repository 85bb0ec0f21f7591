package app.download;

import com.garretec.app.PlaybackService;

/**
 * Mode 0 marks a loaded track ready. Any other mode handles the end of a track.
 */
public final class PlaybackTask implements Runnable {
    public final int mode;
    public final PlaybackStatus ref;

    public PlaybackTask(PlaybackStatus ref, int mode) {
        this.mode = mode;
        this.ref = ref;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PlaybackStatus status = this.ref;
                PlaybackService playback = (PlaybackService) status.payload;
                // A token that no longer matches loadToken belongs to an earlier load, so the
                // result is ignored.
                if (status.token == playback.loadToken) {
                    playback.ready = true;
                    playback.updateMetadata();
                    playback.broadcastState();
                    playback.updateSession();
                }
                return;
            default:
                PlaybackStatus status2 = this.ref;
                PlaybackService playback2 = (PlaybackService) status2.payload;
                if (status2.token == playback2.loadToken) {
                    // When looping, the remote track is restarted with a seek to 0 and then play.
                    // Otherwise playback advances one track.
                    if (playback2.looping) {
                        UpnpClient remote = playback2.remotePlayer;
                        // closed is checked separately before each command is queued.
                        if (!remote.closed) UpnpClient.worker.execute(new RendererCommandTask(remote, "SEEK", 0.0));
                        UpnpClient remote2 = playback2.remotePlayer;
                        if (!remote2.closed) UpnpClient.worker.execute(new RendererCommandTask(remote2, "PLAY", 0.0));
                    } else {
                        playback2.skip(1);
                    }
                }
        }
    }
}
