/*
 * Asks PlaybackService, started as a foreground service, to load a track, passing its metadata and
 * playback options as extras on a "LOAD" intent. If starting fails, the activity shows a status
 * message instead.
 */
package app.download;

import android.content.Intent;

import com.garretec.app.MainActivity;
import com.garretec.app.PlaybackService;

/**
 * Starts the playback service with a track to load.
 */
public final class PlaybackStartTask implements Runnable {
  public final WebAppInterface owner;
  public final String uri, title, artist;
  public final double volume;
  public final String album;
  public final boolean loop;

  public PlaybackStartTask(WebAppInterface owner, String uri, String title, String artist, String album, double volume, boolean loop) {
    this.owner = owner;
    this.uri = uri;
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.volume = volume;
    this.loop = loop;
  }

  @Override
  public void run() {
    MainActivity context = owner.activity;
    try {
      context.startForegroundService(
          new Intent(context, PlaybackService.class)
              .setAction("LOAD")
              .putExtra("uri", uri)
              .putExtra("title", title)
              .putExtra("artist", artist)
              .putExtra("album", album == null ? "" : album)
              .putExtra("volume", volume)
              .putExtra("loop", loop));
    } catch (Exception e) {
      // Any exception is caught and shown as a status message in Spanish and English, so run never
      // throws.
      context.showStatus(
          "No se pudo iniciar reproducción. Revisa el permiso de música.",
          "Unable to start playback. Check music permission.");
    }
  }
}
