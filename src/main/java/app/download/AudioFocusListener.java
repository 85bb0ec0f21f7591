/*
 * Reacts to Android audio-focus changes by steering the shared PlaybackService. A permanent loss
 * pauses through the normal command path, and a transient loss pauses the player directly and
 * remembers whether it was playing. Ducking lowers the volume, and regaining focus restores the
 * volume and resumes only when that remembered flag is set.
 */
package app.download;

import android.media.AudioManager;

import com.garretec.app.PlaybackService;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final PlaybackService service;

    public AudioFocusListener(PlaybackService service) {
        this.service = service;
    }

    @Override
    public final void onAudioFocusChange(int change) {
        PlaybackService playerService = this.service;
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            // Clearing the flag before pausing means a later focus gain will not resume playback
            // after a permanent loss.
            playerService.pausedByUser = false;
            playerService.handleCommand("PAUSE", 0.0);
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Recorded so that the GAIN branch resumes only playback that this focus loss
            // interrupted.
            playerService.pausedByUser = playerService.isPlaying();
            if (playerService.ready && playerService.player != null) playerService.player.pause();
            playerService.broadcastState();
            playerService.updateSession();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (playerService.player != null) {
                // Ducks to a fifth of the service volume; for example, 0.5 becomes 0.1.
                float ducked = playerService.volume * 0.2F;
                playerService.player.setVolume(ducked, ducked);
            }
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (playerService.player != null)
                playerService.player.setVolume(playerService.volume, playerService.volume);
            if (playerService.pausedByUser) {
                playerService.pausedByUser = false;
                playerService.handleCommand("PLAY", 0.0);
            }
        }
    }
}
