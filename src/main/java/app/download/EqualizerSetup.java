/*
 * Handles MediaPlayer preparation for one load, identified by token. For the current load it marks
 * the player ready and attaches a fresh Equalizer with the saved band levels and enabled flag. It
 * then restores a saved resume position and either starts playback or only publishes the paused
 * state.
 */
package app.download;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;

import com.garretec.app.PlaybackService;

public final class EqualizerSetup implements MediaPlayer.OnPreparedListener {
    public final PlaybackService service;
    public final long token;

    public EqualizerSetup(PlaybackService service, long token) {
        this.service = service;
        this.token = token;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        PlaybackService playback = service;
        // Callbacks from a player replaced by a newer load carry a stale token and do nothing.
        if (token == playback.loadToken) {
            playback.ready = true;
            // Drops the equalizer bound to the earlier session before creating one for this
            // player.
            playback.equalizer.releaseEqualizer();
            int sessionId = mediaPlayer.getAudioSessionId();
            if (sessionId > 0) {
                try {
                    Equalizer eq = new Equalizer(0, sessionId);
                    playback.equalizer.handle = eq;
                    short[] range = eq.getBandLevelRange();

                    // Restore the saved level of each band, clamped to the device range
                    for (short band = 0; band < eq.getNumberOfBands(); band++) {
                        // Levels are stored per band under 'hz' plus the band's center frequency,
                        // which Equalizer reports in milliHertz, and missing keys read as 0. With
                        // a range of -1500..1500, a saved 2000 is applied as 1500.
                        int saved =
                                ((SharedPreferences) playback.equalizer.store).getInt("hz" + eq.getCenterFreq(band), 0);
                        eq.setBandLevel(
                                band, (short) Math.max(range[0], Math.min(range[1], saved)));
                    }

                    eq.setEnabled(
                            ((SharedPreferences) playback.equalizer.store).getBoolean("enabled", false));
                } catch (Exception ignored) {
                    // If the device refuses the effect, playback goes on without an equalizer.
                    playback.equalizer.releaseEqualizer();
                }
            }

            // Seeks only when the saved position is at least 1.5 s before the end; for example,
            // 200000 ms in a 201000 ms track is ignored and playback starts at 0.
            if (playback.position > 0 && playback.position < mediaPlayer.getDuration() - 1500) {
                mediaPlayer.seekTo(playback.position);
            }

            // Cleared so the resume position applies only to this preparation.
            playback.position = 0;
            playback.updateMetadata();
            if (playback.playRequested) {
                playback.handleCommand("PLAY", 0.0);
            } else {
                playback.broadcastState();
                playback.updateSession();
            }
        }
    }
}
