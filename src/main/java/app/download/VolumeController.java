/*
 * Exposes an absolute 0 to 100 volume to the media session and forwards each change to the service
 * as a VOLUME command between 0.0 and 1.0.
 */
package app.download;

import android.media.VolumeProvider;

import com.garretec.app.PlaybackService;

public final class VolumeController extends VolumeProvider {
    public final PlaybackService service;

    public VolumeController(PlaybackService service, int volume) {
        super(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, 100, volume);
        this.service = service;
    }

    @Override
    public final void onAdjustVolume(int delta) {
        int current = this.getCurrentVolume();
        // Each step moves 5 units and is clamped, so at 98 a step of +1 gives 100.
        int level = Math.max(0, Math.min(100, current + (delta * 5)));
        this.onSetVolumeTo(level);
    }

    @Override
    public final void onSetVolumeTo(int level) {
        this.setCurrentVolume(level);
        // Converted to a fraction, so 35 becomes 0.35.
        this.service.handleCommand("VOLUME", (double) level / 100.0D);
    }
}
