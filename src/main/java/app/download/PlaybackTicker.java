/*
 * Two self-rescheduling loops on the service handler. Mode 0 runs every 500 ms: it re-checks the
 * subscription at most every 5 s, broadcasts state and saves it at most every 5 s. The other mode
 * runs every 80 ms during local playback with a bridge. It requests a new waveform window when the
 * position leaves the loaded one and pushes the energy frame for the current position.
 */
package app.download;

import android.os.SystemClock;

import com.garretec.app.PlaybackService;

public final class PlaybackTicker implements Runnable {
    public final int mode;
    public final PlaybackService service;

    public PlaybackTicker(PlaybackService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                long now = SystemClock.elapsedRealtime();
                PlaybackService s = service;
                // cachedDuration is used here as the elapsedRealtime of the last subscription
                // check, so validity is re-checked at most every 5 s.
                if (now - s.cachedDuration > 5000L) {
                    s.cachedDuration = now;
                    if (!MusicUtils.isSubscriptionValid(s, true)) {
                        // An invalid subscription stops the service and ends this loop, because
                        // the task is not posted again.
                        s.stopSelf();
                        return;
                    }
                }

                s.broadcastState();
                // State is saved at most every 5 s. lastStateSaveTime holds the time of the last
                // save.
                if (SystemClock.elapsedRealtime() - s.lastStateSaveTime > 5000L) {
                    s.saveState();
                    s.lastStateSaveTime = SystemClock.elapsedRealtime();
                }

                // Reposts itself every 500 ms; the invalid-subscription return is the only exit
                // from this mode.
                s.handler.postDelayed(this, 500L);
                return;
            default:
                // Only local playback drives the visualizer: with a remote player, no bridge or
                // paused playback, no energy is sent, but the tick still reposts itself.
                if (PlaybackService.running && PlaybackService.bridge != null && service.isPlaying()
                        && service.remotePlayer == null) {
                    float[] energy = null;
                    PlaybackService p = service;
                    WaveformExtractor extractor = p.waveformExtractor;
                    long pos = p.getPosition();
                    PlaybackStatus wave = extractor.waveform;
                    // Frames are 50 ms apart from the window start; position 12340 in a window
                    // starting at 10000 gives frame 46.
                    int frame = wave == null ? -1 : (int) ((pos - wave.token) / 50L);

                    // Request a new waveform window when the position leaves the loaded one
                    if (!extractor.loadPending && !extractor.closed && SystemClock.elapsedRealtime() >= extractor.retryAfterMs) {
                        // A window covers 17 s from its start, and retryAfterMs delays new
                        // requests after a failure. Outside the window, a load starting at the
                        // current position is queued.
                        boolean cached = wave != null && pos >= wave.token && pos < wave.token + 17000L;
                        if (!cached) {
                            // Set before queueing, so ticks during the load do not queue duplicate
                            // requests.
                            extractor.loadPending = true;
                            int gen = extractor.generation;
                            String src = extractor.source;
                            long windowStart = Math.max(0, pos);
                            extractor.executor.execute(new DelayedLoadTask(extractor, src, windowStart, gen));
                        }
                    }

                    // The index is checked against the loaded frame count, so a position past the
                    // last frame sends nothing on this tick.
                    if (wave != null && pos >= wave.token && frame >= 0 && frame < ((float[][]) wave.payload).length) {
                        energy = ((float[][]) wave.payload)[frame];
                    }

                    if (energy != null) {
                        // Sends the first three energy values as a small JSON object.
                        PlaybackService.bridge.pushState(
                                "{\"energy\":[" + energy[0] + "," + energy[1] + "," + energy[2] + "]}");
                    }
                }

                // Reposts every 80 ms whether or not energy was sent.
                service.handler.postDelayed(this, 80L);
        }
    }
}
