/*
 * Drives a UPnP renderer through SOAP calls. config supplies the control URLs ('av', 'volume') and
 * the service types ('avType', 'volumeType'), and postSoap wraps an action in an envelope and
 * sends it through DeviceScanner.httpRequest. The volatile fields share playing, position and
 * duration across threads. Work goes to one static single-thread executor, while pollTask is
 * posted on a main-thread handler; close removes that poll and queues a ReceiverNotifier on the
 * worker.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;

import com.garretec.app.PlaybackService;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpnpClient implements AutoCloseable {
    /**
     * Static and single-threaded, so tasks from every client run one at a time in the order they
     * are submitted.
     */
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final PlaybackService service;
    public final JSONObject config;
    public final PlaybackStatus status;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean closed;
    public volatile boolean playing = false;
    public volatile long positionMs = 0;
    public volatile long durationMs = 0;
    public boolean sawPlaying = false;
    public AudioHttpServer audioServer;
    public int retryCount = 0;
    public final RefreshTask2 pollTask = new RefreshTask2(this, 0);

    public UpnpClient(PlaybackService service, JSONObject config, PlaybackStatus status) {
        this.service = service;
        this.config = config;
        this.status = status;
    }

    /**
     * Escapes the five XML special characters. '&' goes first so the entities added later are not
     * escaped again; 'a<b' becomes 'a&lt;b'.
     */
    public static String escapeXml(String value) {
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Parses H:MM:SS with optional fractional seconds, so '0:03:25.5' gives 205500 ms; fewer than
     * three parts or bad numbers give 0.
     */
    public static long parseTimeToMillis(String value) {
        try {
            String[] p = value.split(":");
            return Math.round(
                    (Double.parseDouble(p[0]) * 3600.0 + Double.parseDouble(p[1]) * 60.0 + Double.parseDouble(p[2]))
                            * 1000.0);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * volume picks the rendering-control URL and type instead of the AV transport ones. args is
     * inserted verbatim, so it must already be escaped XML, and the SOAPAction sent is
     * serviceType#action. A missing config key throws JSONException.
     */
    public final String postSoap(boolean volume, String action, String args) throws IOException, JSONException {
        String serviceType = config.getString(volume ? "volumeType" : "avType");
        String url = config.getString(volume ? "volume" : "av");
        String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:"
                + action
                + " xmlns:u=\""
                + serviceType
                + "\">"
                + args
                + "</u:"
                + action
                + "></s:Body></s:Envelope>";
        return DeviceScanner.httpRequest(new URL(url), serviceType + "#" + action, envelope);
    }

    @Override
    public final void close() {
        // A second close returns at once, so the notifier is queued only on the first call.
        if (closed) return;
        closed = true;
        playing = false;
        // Removes any scheduled poll from the main handler; playing has already been cleared so
        // other threads see the client as stopped.
        handler.removeCallbacks(pollTask);
        worker.execute(
                new ReceiverNotifier(
                        this,
                        0));
    }
}
