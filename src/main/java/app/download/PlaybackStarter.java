/*
 * Starts playback by sending a "LOAD" intent with the uri, title, artist, volume and loop extras
 * to PlaybackService as a foreground service. If starting the service throws, a status message is
 * shown instead.
 */
package app.download;

import android.content.Intent;

import com.garretec.app.MainActivity;
import com.garretec.app.PlaybackService;

public final class PlaybackStarter implements Runnable {
    public final WebAppInterface holder;
    public final String uri;
    public final String songTitle;
    public final String artist;
    public final double volume;
    public final boolean loop;
    public PlaybackStarter(WebAppInterface holder, String uri, String songTitle, String artist, double volume, boolean loop) {
        this.holder = holder;
        this.uri = uri;
        this.songTitle = songTitle;
        this.artist = artist;
        this.volume = volume;
        this.loop = loop;
    }
    @Override
    public final void run() {
        final String finalUri = uri;
        final String finalTitle = songTitle;
        final String finalArtist = artist;
        final double finalVolume = volume;
        final boolean finalLoop = loop;
        MainActivity activity = holder.activity;
        try {
            // startForegroundService can throw when the platform refuses to start the service; the
            // catch turns that into a visible status instead of a crash.
            activity.startForegroundService(new Intent(activity, PlaybackService.class)
                .setAction("LOAD")
                .putExtra("uri", finalUri).putExtra("title", finalTitle)
                .putExtra("artist", finalArtist)
                .putExtra("volume", finalVolume).putExtra("loop", finalLoop));
        } catch (Exception ignored) {
            // Passes a Spanish and an English version of the same message.
            activity.showStatus("No se pudo iniciar reproducción. Revisa el permiso de música.", "Unable to start playback. Check music permission.");
        }
    }
}
