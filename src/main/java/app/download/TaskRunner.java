/*
 * A Runnable whose mode selects one of three jobs. Mode 0 is an AudioHttpServer's accept loop, and
 * mode 1 installs a JSONArray as the queue of the current playback service instance. Any other
 * mode gives up audio focus if the service is not playing.
 */
package app.download;

import com.garretec.app.PlaybackService;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;

public final class TaskRunner implements Runnable {
    public final int mode;
    public final Object payload;

    public TaskRunner(Object payload, int mode) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                final AudioHttpServer server = (AudioHttpServer) payload;
                while (!server.closed) {
                    try {
                        // Blocks until a client connects; the server's close makes this throw.
                        Socket socket = server.serverSocket.accept();

                        // Only the renderer the stream was offered to may connect
                        if (!socket.getInetAddress().equals(server.remoteAddress)) {
                            socket.close();
                            continue;
                        }
                        try {
                            // Each accepted connection runs on the server's executor as a
                            // DispatchTask, so this thread can accept the next one.
                            server.executor.execute(
                                    new DispatchTask(
                                            server, socket, 1));
                        } catch (RejectedExecutionException closing) {
                            // A full or shut-down executor rejects the task, and the socket is
                            // closed rather than left open.
                            socket.close();
                        }

                    } catch (IOException closedOrStopped) {
                        // Any accept failure, including the socket closed by close, ends the
                        // thread.
                        return;
                    }
                }

                return;
            case 1:
                final PlaybackService media = PlaybackService.instance;
                // With no running service instance, the queue is discarded.
                if (media != null) media.queue = (JSONArray) payload;
                return;
            default:
                final boolean running = PlaybackService.running;
                final PlaybackService playback = (PlaybackService) payload;
                // Focus is abandoned only if nothing is playing when this runs.
                if (!playback.isPlaying()) playback.audioManager.abandonAudioFocusRequest(playback.focusRequest);
        }
    }
}
