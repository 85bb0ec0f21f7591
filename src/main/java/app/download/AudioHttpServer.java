/*
 * Serves one audio URI over HTTP to a single renderer address on the local network. The
 * constructor finds the local interface that routes to the renderer and binds a server socket on a
 * free port there. It builds streamUrl from that address, the port and a random path, then starts
 * a daemon thread that runs TaskRunner mode 0 to accept connections and pass them to the bounded
 * executor. parseRange turns an HTTP Range header into inclusive offsets, and close ends the
 * accept loop and the executor.
 */
package app.download;

import android.net.Uri;

import com.garretec.app.PlaybackService;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AudioHttpServer implements AutoCloseable {
    public final String streamUrl;
    public final String mimeType;
    public volatile boolean closed;
    public final PlaybackService service;
    public final Uri uri;
    public final InetAddress remoteAddress;
    /**
     * A random 32-hex-character path, so the URL cannot be guessed from the port alone.
     */
    public final String streamPath = "/audio/" + UUID.randomUUID().toString().replace("-", "");
    public final ServerSocket serverSocket;
    /**
     * Two worker threads and a queue of four. When all are full, execute throws
     * RejectedExecutionException, and the accept loop answers by closing that socket.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4));

    public AudioHttpServer(PlaybackService service, String source, String remoteAddress) throws IOException {
        this.service = service;
        this.uri = Uri.parse(source);
        this.remoteAddress = InetAddress.getByName(remoteAddress);
        InetAddress localAddress;
        
        // Find the local interface that routes to the renderer
        try (DatagramSocket probe = new DatagramSocket()) {
            // Connecting a UDP socket sends no packet; it only makes the OS choose a route, so
            // getLocalAddress reports the interface the renderer can reach.
            probe.connect(this.remoteAddress, 1900);
            localAddress = probe.getLocalAddress();
        }
        
        this.serverSocket = new ServerSocket();
        // Port 0 lets the OS pick a free port, which is read back for streamUrl.
        this.serverSocket.bind(new InetSocketAddress(localAddress, 0));
        // Falls back to audio/mpeg when the content resolver reports no type for the URI.
        this.mimeType = service.getContentResolver().getType(this.uri) == null ? "audio/mpeg" : service.getContentResolver().getType(this.uri);
        this.streamUrl = "http://" + localAddress.getHostAddress() + ":" + this.serverSocket.getLocalPort() + this.streamPath;
        // The daemon flag means this accept thread does not keep the process alive.
        Thread worker = new Thread(new TaskRunner(this, 0), "spot-audio-http");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Returns an inclusive {start, end}. For length 1000, 'bytes=100-' gives {100, 999},
     * 'bytes=-200' gives {800, 999} and 'bytes=900-5000' gives {900, 999}. Malformed, multi-range
     * or unsatisfiable headers throw IllegalArgumentException, and so do bad numbers, because
     * NumberFormatException is a subclass of it.
     */
    public static long[] parseRange(String header, long length) {
        // A missing or empty header means the whole resource.
        if (header == null || header.isEmpty()) return new long[]{0, length - 1};

        if (!header.startsWith("bytes=") || header.contains(",")) {
            throw new IllegalArgumentException();
        }

        // The -1 limit keeps a trailing empty part, so '100-' splits into '100' and an empty
        // string.
        String[] parts = header.substring(6).split("-", -1);
        
        if (parts.length != 2) {
            throw new IllegalArgumentException();
        }

        long start;
        long finish;
        
        if (parts[0].isEmpty()) {
            long last = Long.parseLong(parts[1]);
            if (last <= 0) {
                throw new IllegalArgumentException();
            }
            
            // Suffix form asks for the last N bytes; when N exceeds the length, the range starts
            // at 0.
            start = Math.max(0, length - last);
            finish = length - 1;
        } else {
            start = Long.parseLong(parts[0]);
            finish = parts[1].isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(parts[1]));
        }

        // Rejects a start at or past the end, such as 'bytes=1000-' with length 1000, and reversed
        // ranges; with length 0 every non-empty header fails here.
        if (start < 0 || start >= length || finish < start) {
            throw new IllegalArgumentException();
        }

        return new long[]{start, finish};
    }

    @Override
    public final void close() {
        // Set before closing the socket, so the accept loop sees it; closing the socket makes a
        // blocked accept throw, which ends that loop.
        closed = true;

        try {
            serverSocket.close();
        } catch (Exception ignored) {
        }

        // shutdownNow interrupts running connection tasks and drops queued ones.
        executor.shutdownNow();
    }
}
