package app.download;

import com.garretec.app.PlaybackService;

/**
 * Forwards a command and its value to the running playback service, if any.
 */
public final class PlaybackCallTask implements Runnable {
  public final String key;
  public final double volume;

  public PlaybackCallTask(String key, double volume) {
    this.key = key;
    this.volume = volume;
  }

  @Override
  public void run() {
    PlaybackService service = PlaybackService.instance;
    // With no running service, the command is dropped, not queued.
    if (service != null) service.handleCommand(key, volume);
  }
}
