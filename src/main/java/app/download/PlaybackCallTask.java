package app.download;

import com.garretec.app.PlaybackService;

/**
 * Forwards a command and its value to the running playback service, if any.
 */
public final class PlaybackCallTask implements Runnable {
  public final String command;
  public final double value;

  public PlaybackCallTask(String command, double value) {
    this.command = command;
    this.value = value;
  }

  @Override
  public void run() {
    PlaybackService service = PlaybackService.instance;
    // With no running service, the command is dropped, not queued.
    if (service != null) service.handleCommand(command, value);
  }
}
