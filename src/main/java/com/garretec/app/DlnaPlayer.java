/*
 * Streams one local track to a DLNA renderer: LocalAudioServer serves the audio, and SOAP calls
 * drive the renderer's AV transport and, optionally, its volume service. All network work runs on
 * one static single-thread executor, so loads, commands, polls and Stop run one at a time in
 * submission order across every player. Results reach Events through a main-looper Handler. After
 * a successful load, poll reschedules itself every 1.5 s and fills the volatile position, duration
 * and playing fields read by the getters. close sets closed, which ends polling and makes queued
 * loads and commands return early.
 */
package com.garretec.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.w3c.dom.Document;

/** Plays one local audio through local HTTP and DLNA; Events runs on the UI thread. */
final class DlnaPlayer implements AutoCloseable {
    interface Events { void ready(); void ended(); void error(String message); }

    /**
     * Because the executor is shared, a new player's load waits behind the previous player's Stop
     * and server close.
     */
    private static final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Context context;
    private final JSONObject device;
    private final Events events;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalAudioServer server;
    /**
     * These fields are written on both the main thread and the network thread.
     */
    private volatile boolean closed, playing = false;
    private volatile long position = 0, duration = 0;
    /**
     * Both fields are touched only inside tasks on the single network thread.
     */
    private boolean sawPlaying = false;
    private int failures = 0;
    /**
     * This runs on the main thread and hands the SOAP work to the network thread, and it re-posts
     * only from its finally block, so only one poll is in flight at a time.
     */
    private final Runnable poll = new Runnable() { public void run() {
        if (closed) return;
        network.execute(() -> {
            try {
                Document document = NearbyDevices.parse(soap(false, "GetPositionInfo", "<InstanceID>0</InstanceID>"));
                position = timestamp(NearbyDevices.value(document, "RelTime"));
                duration = timestamp(NearbyDevices.value(document, "TrackDuration"));
                var transport = NearbyDevices.parse(soap(false, "GetTransportInfo", "<InstanceID>0</InstanceID>"));
                var state = NearbyDevices.value(transport, "CurrentTransportState");
                // This overrides the optimistic value set by PLAY or PAUSE commands.
                playing = state.equals("PLAYING");
                if (playing) sawPlaying = true;
                // Stopped after real playback means the receiver finished the track.
                else if (state.equals("STOPPED") && sawPlaying) {
                    sawPlaying = false;
                    handler.post(events::ended);
                }
                // The reset means only three consecutive failures are reported.
                failures = 0;
            } catch (Exception error) {
                // Testing == 3 reports a lost connection once per run of failures while polling
                // goes on.
                if (++failures == 3) handler.post(() -> events.error(
                        "Se perdió la conexión con el receptor / Receiver connection lost"));
            } finally {
                // Polling is rescheduled after failures too, so it can recover.
                if (!closed) handler.postDelayed(this, 1500);
            }
        });
    }};

    DlnaPlayer(Context context, JSONObject device, Events events) {
        this.context = context; this.device = device; this.events = events;
    }

    void load(String uri, String name) {
        network.execute(() -> {
            if (closed) return;
            try {
                server = new LocalAudioServer(context, uri, device.getString("host"));
                // The field values are escaped inside the metadata, and the whole metadata is
                // escaped again below because it travels as text inside a SOAP argument.
                var meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                        + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                        + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                        + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                        + "<dc:title>" + escape(name) + "</dc:title>"
                        + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                        + "<res protocolInfo=\"http-get:*:" + escape(server.mime) + ":*\">"
                        + escape(server.url) + "</res></item></DIDL-Lite>";
                soap(false, "SetAVTransportURI", "<InstanceID>0</InstanceID>"
                        + "<CurrentURI>" + escape(server.url) + "</CurrentURI>"
                        + "<CurrentURIMetaData>" + escape(meta) + "</CurrentURIMetaData>");
                soap(false, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
                // close may have been called during the blocking SOAP calls, and then neither
                // ready nor polling starts.
                if (closed) return;
                playing = true;
                // ready is posted before the first poll, so the UI hears about readiness before
                // any ended or error from polling.
                handler.post(events::ready); handler.post(poll);
            } catch (Exception error) {
                handler.post(() -> events.error(
                        "No se pudo transmitir. Comprueba red y formato / Check network and audio format"));
            }
        });
    }

    long duration() { return duration; }
    boolean playing() { return playing; }
    long position() { return position; }

    /**
     * For SEEK, value is in seconds, and for VOLUME it runs from 0 to 1. Unknown actions do
     * nothing.
     */
    void command(String action, double value) {
        if (closed) return;
        network.execute(() -> {
            if (closed) return;
            try {
                if (action.equals("PLAY")) { soap(false, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>"); playing = true; }
                else if (action.equals("PAUSE")) { soap(false, "Pause", "<InstanceID>0</InstanceID>"); playing = false; }
                else if (action.equals("SEEK")) {
                    // For example, 3725.7 becomes 3725, which formats as 01:02:05, and negative
                    // values clamp to 0.
                    long seconds = Math.max(0, (long) value);
                    soap(false, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>"
                            + String.format(Locale.ROOT, "%02d:%02d:%02d",
                            seconds / 3600, seconds / 60 % 60, seconds % 60) + "</Target>");
                    // Setting position here lets the UI show the target before the next poll
                    // confirms it.
                    position = seconds * 1000;
                }
                else if (action.equals("VOLUME")) {
                    // A device without a volume control URL fails here and reports the same
                    // rejection message.
                    if (device.optString("volume").isEmpty()) throw new Exception();
                    soap(true, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>"
                            + "<DesiredVolume>" + Math.round(Math.max(0, Math.min(1, value)) * 100) + "</DesiredVolume>");
                }
            } catch (Exception error) { handler.post(() -> events.error(
                    "El receptor no aceptó este control / Receiver rejected this control")); }
        });
    }

    /**
     * The volume flag picks the device's volume service type and control URL instead of the AV
     * transport ones. The action header is sent as service#action.
     */
    private String soap(boolean volume, String action, String arguments) throws Exception {
        var service = device.getString(volume ? "volumeType" : "avType");
        var control = device.getString(volume ? "volume" : "av");
        var xml = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"" + service + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        return NearbyDevices.request(new URL(control), service + "#" + action, xml);
    }

    /**
     * & is replaced first so the entities added by later replacements are not escaped again. For
     * example, a<b&c becomes a&lt;b&amp;c.
     */
    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * For example, 0:03:25.500 gives (0*3600 + 3*60 + 25.5)*1000 = 205500 ms. Null, or a value
     * without three colon-separated numbers, gives 0.
     */
    static long timestamp(String value) {
        try {
            var parts = value.split(":");
            return Math.round((Double.parseDouble(parts[0]) * 3600 + Double.parseDouble(parts[1]) * 60
                    + Double.parseDouble(parts[2])) * 1000);
        } catch (Exception error) { return 0; }
    }

    /**
     * close can be called repeatedly. Removing poll drops posts still pending on the main thread,
     * and a poll already running sees closed and does not re-post. Stop errors are ignored, and
     * the server is closed either way.
     */
    @Override public void close() {
        if (closed) return; closed = true; playing = false; handler.removeCallbacks(poll);
        network.execute(() -> {
            try { soap(false, "Stop", "<InstanceID>0</InstanceID>"); }
            catch (Exception ignored) {} finally { if (server != null) server.close(); }
        });
    }
}
