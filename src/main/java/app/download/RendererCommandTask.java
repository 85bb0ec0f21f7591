/*
 * Sends one transport or volume command to a UpnpClient and updates the client's cached state only
 * after the request returns. A closed client is skipped. Any failure, including a missing volume
 * setting, posts a ReceiverNotifier with code 1 to the client's handler.
 */
package app.download;

import java.util.Locale;

public final class RendererCommandTask implements Runnable {
    public final UpnpClient renderer;
    public final String command;
    public final double value;
    public RendererCommandTask(UpnpClient renderer, String command, double value) {
        this.renderer = renderer;
        this.command = command;
        this.value = value;
    }
    @Override
    public final void run() {
        UpnpClient r = renderer;
        if (r.closed) return;
        try {
            if (command.equals("PLAY")) {
                r.postSoap(false, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
                r.playing = true;
            } else if (command.equals("PAUSE")) {
                r.postSoap(false, "Pause", "<InstanceID>0</InstanceID>");
                r.playing = false;
            } else if (command.equals("SEEK")) {
                long seconds = Math.max(0, (long) value);
                // Negative values become 0, and 3725 s is sent as 01:02:05.
                r.postSoap(false, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" + String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) + "</Target>");
                r.positionMs = seconds * 1000;
            } else if (command.equals("VOLUME")) {
                if (r.config.optString("volume").isEmpty()) throw new Exception();
                // The volume is clamped to 0..1 and scaled to 0..100, so 0.456 is sent as 46.
                r.postSoap(true, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + Math.round(Math.max(0, Math.min(1, value)) * 100) + "</DesiredVolume>");
            }
        } catch (Exception unused) {
            r.handler.post(new ReceiverNotifier(r, 1));
        }
    }
}
