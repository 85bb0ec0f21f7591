/*
 * Serves one content URI over plain HTTP on the local interface that routes to a given receiver
 * host, so that device can stream the audio. The constructor chooses the local address, binds a
 * free port, builds a URL with a random path and starts a daemon accept thread. That thread hands
 * connections from the receiver's address to a two-thread pool, where serve answers one GET or
 * HEAD, honouring a single byte range from range, and then closes the socket. close sets a
 * volatile flag shared by all these threads, closes the listening socket and stops the pool.
 */
package com.garretec.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LocalAudioServer implements AutoCloseable {
    private final Context context;
    private final Uri uri;
    /**
     * A UUID without dashes gives 32 hex characters; any request whose path is not exactly this
     * string gets a 404.
     */
    private final String path = "/audio/" + UUID.randomUUID().toString().replace("-", "");
    private final ServerSocket server;
    private final InetAddress receiver;
    /**
     * Two workers plus a queue of four hold at most six connections at once; a seventh makes
     * execute throw, and the accept loop closes that socket.
     */
    private final ThreadPoolExecutor clients = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(4));
    private volatile boolean closed;
    final String url;
    final String mime;

    LocalAudioServer(Context context, String uri, String host) throws Exception {
        this.context = context;
        this.uri = Uri.parse(uri);
        receiver = InetAddress.getByName(host);
        final InetAddress local;
        // A connected UDP socket reveals which local interface address routes to the receiver.
        try (DatagramSocket probe = new DatagramSocket()) {
            // Connecting a UDP socket sends no packet; the port only completes the address so the
            // system can pick a route.
            probe.connect(receiver, 1900);
            local = probe.getLocalAddress();
        }
        server = new ServerSocket();
        // Port 0 lets the system choose a free port, which is read back into url below.
        server.bind(new InetSocketAddress(local, 0));
        // The resolver may report no type for the URI, in which case audio/mpeg is advertised.
        mime = context.getContentResolver().getType(this.uri) == null ? "audio/mpeg" : context.getContentResolver().getType(this.uri);
        url = "http://" + local.getHostAddress() + ":" + server.getLocalPort() + path;
        Thread worker = new Thread(() -> {
            while (!closed) {
                try {
                    Socket client = server.accept();
                    // Only the receiver device may fetch the stream.
                    if (!client.getInetAddress().equals(receiver)) {
                        client.close();
                        continue;
                    }
                    try {
                        // From here the socket belongs to serve, whose try-with-resources closes
                        // it.
                        clients.execute(() -> serve(client));
                    } catch (RejectedExecutionException ignored) {
                        client.close();
                    }
                } catch (IOException ignored) {
                    // accept fails once close() has closed the server socket, so any accept error
                    // ends this thread.
                    return;
                }
            }
        }, "spot-audio-http");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Returns an inclusive start and end clamped to length, or the whole file when there is no
     * header. For length 1000, "bytes=-200" gives 800..999, "bytes=500-" gives 500..999 and
     * "bytes=900-5000" gives 900..999. "bytes=1000-", a comma list or a bad number throws
     * IllegalArgumentException, since NumberFormatException is a subclass.
     */
    static long[] range(String header, long length) {
        if (header == null || header.isEmpty()) return new long[]{0, length - 1};
        if (!header.startsWith("bytes=") || header.contains(",")) throw new IllegalArgumentException();
        // A limit of -1 keeps the empty trailing piece, so "500-" still splits into two parts.
        String[] bounds = header.substring(6).split("-", -1);
        if (bounds.length != 2) throw new IllegalArgumentException();
        long start;
        long end;
        if (bounds[0].isEmpty()) {
            long suffix = Long.parseLong(bounds[1]);
            if (suffix <= 0) throw new IllegalArgumentException();
            // A suffix longer than the file starts at 0, so "bytes=-5000" on 1000 bytes sends the
            // whole file.
            start = Math.max(0, length - suffix);
            end = length - 1;
        } else {
            start = Long.parseLong(bounds[0]);
            end = bounds[1].isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(bounds[1]));
        }
        if (start < 0 || start >= length || end < start) throw new IllegalArgumentException();
        return new long[]{start, end};
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(10_000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String requestLine = reader.readLine();
            // The request line is capped at 2048 characters before it is split, and a client that
            // sends nothing gets no reply.
            if (requestLine == null || requestLine.length() > 2048) return;
            String[] parts = requestLine.split(" ");
            OutputStream output = socket.getOutputStream();
            if (parts.length < 2 || !parts[1].equals(path) || (!parts[0].equals("GET") && !parts[0].equals("HEAD"))) {
                output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String rangeHeader = null;
            // At most 80 header lines are read, stopping at the blank line; a header line over
            // 4096 characters drops the connection, and the last Range header wins.
            for (int i = 0; i < 80; i++) {
                String line = reader.readLine();
                if (line == null || line.isEmpty()) break;
                if (line.length() > 4096) return;
                if (line.toLowerCase(Locale.ROOT).startsWith("range:")) rangeHeader = line.substring(6).trim();
            }
            try (AssetFileDescriptor asset = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                if (asset == null) return;
                long total = asset.getLength();
                // getLength can return a negative value when the length is unknown, so the file's
                // stat size is used instead.
                if (total < 0) total = asset.getParcelFileDescriptor().getStatSize();
                if (total <= 0) throw new IOException("Unknown audio size");
                final long from;
                final long to;
                try {
                    long[] range = range(rangeHeader, total);
                    from = range[0];
                    to = range[1];
                } catch (IllegalArgumentException ignored) {
                    output.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                long length = to - from + 1;
                // Any Range header yields 206, even one that covers the whole file.
                String status = rangeHeader == null ? "200 OK" : "206 Partial Content";
                String content = "Content-Type: " + mime + "\r\nContent-Length: " + length + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\ntransferMode.dlna.org: Streaming\r\n";
                if (rangeHeader != null) content += "Content-Range: bytes " + from + "-" + to + "/" + total + "\r\n";
                output.write(("HTTP/1.1 " + status + "\r\n" + content + "\r\n").getBytes(StandardCharsets.US_ASCII));
                if (parts[0].equals("HEAD")) return;
                try (InputStream input = asset.createInputStream()) {
                    LyricsReader.skip(input, from);
                    byte[] buffer = new byte[32768];
                    // At most length bytes are copied, in chunks of up to 32 KiB; copying stops
                    // early at end of stream or once closed is set, so the body can be shorter
                    // than Content-Length.
                    while (length > 0 && !closed) {
                        int read = input.read(buffer, 0, (int) Math.min(buffer.length, length));
                        if (read < 0) break;
                        output.write(buffer, 0, read);
                        length -= read;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        // The flag is set before the socket is closed, so the accept loop and streaming loops stop
        // rather than continue.
        closed = true;
        try { server.close(); } catch (Exception ignored) {}
        // shutdownNow interrupts the running workers, and queued connections are never served.
        clients.shutdownNow();
    }
}
