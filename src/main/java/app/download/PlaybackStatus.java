/*
 * Pairs a long token with a payload and serves two roles. In one it is a waveform window, with the
 * start time in ms as the token and float frames as the payload. In the other it holds the service
 * and the load token it was made for. publishStatus casts the payload to the service, so it
 * applies only to the second form.
 */
package app.download;

import com.garretec.app.PlaybackService;

import org.json.JSONObject;

public final class PlaybackStatus {
    public final Object payload;
    public final long token;

    public PlaybackStatus(long windowStartMs, float[][] frames) {
        this.token = windowStartMs;
        this.payload = frames;
    }

    public PlaybackStatus(PlaybackService service, long loadToken) {
        this.payload = service;
        this.token = loadToken;
    }

    public void publishStatus(String routeError) {
        // Nothing is sent once a newer load has replaced the one this status was made for.
        if (this.token == ((PlaybackService) payload).loadToken) {
            try {
                JSONObject status = (new JSONObject()).put("uri", ((PlaybackService) payload).uri).put("paused", !((PlaybackService) payload).isPlaying());
                // Position and duration are converted from ms to seconds, so 61500 becomes 61.5; a
                // JSON error is swallowed and nothing is sent.
                double time = (double) ((PlaybackService) payload).getPosition() / 1000.0;
                status = status.put("time", time).put("duration", (double) ((PlaybackService) payload).getDuration() / 1000.0).put("routeError", routeError);
                if (PlaybackService.bridge != null) {
                    PlaybackService.bridge.pushState(status.toString());
                }

            } catch (Exception ignored) {
            }
        }
    }
}
