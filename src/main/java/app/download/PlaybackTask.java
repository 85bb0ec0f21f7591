/*
 * Main-thread callback for a PlaybackService track. Mode 0 marks the track ready and refreshes
 * metadata, state and session. Any other mode handles the track's end, either by restarting it on
 * the remote receiver when looping or by skipping to the next track.
 */
package app.download;

import com.garretec.app.PlaybackService;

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
                // The token captured at creation must still equal loadToken, so events from a
                // track that has since been replaced are ignored.
                if (status.token == playback.loadToken) {
                    playback.ready = true;
                    playback.updateMetadata();
                    playback.broadcastState();
                    playback.updateSession();
                }
                return;
            default:
                PlaybackStatus ended = this.ref;
                PlaybackService service = (PlaybackService) ended.payload;
                if (ended.token == service.loadToken) {
                    // Looping restarts the receiver with a seek to zero and then a play, both
                    // queued on the shared UpnpClient worker.
                    if (service.looping) {
                        UpnpClient remoteForSeek = service.remotePlayer;
                        if (!remoteForSeek.closed) UpnpClient.worker.execute(new RendererCommandTask(remoteForSeek, "SEEK", 0.0));
                        UpnpClient remoteForPlay = service.remotePlayer;
                        if (!remoteForPlay.closed) UpnpClient.worker.execute(new RendererCommandTask(remoteForPlay, "PLAY", 0.0));
                    } else {
                        service.skip(1);
                    }
                }
        }
    }
}
