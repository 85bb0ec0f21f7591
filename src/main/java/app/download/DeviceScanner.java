/*
 * Runs local-network device discovery for the web page. startScan invalidates any earlier scan and
 * starts three DNS-SD browses through NsdListener. It also starts two DiscoveryTask runs: one on
 * the executor at once and one on the main handler after 10 seconds. Every result passes through
 * addDevice, which stores it by id and posts a DispatchTask to the main thread. The volatile
 * scanning flag and scanId let late callbacks drop their results. The static helpers limit HTTP to
 * private or link-local http(s) hosts, cap responses at 1 MiB and refuse XML declaring a DTD or
 * entity.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRouter2;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.garretec.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class DeviceScanner {
    public final MainActivity activity;
    public final WebMessageRouter router;
    /**
     * Bound to the main looper, so device dispatches and the delayed DiscoveryTask run on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NsdManager nsdManager;
    /**
     * Two worker threads carry the blocking discovery work.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Keyed by device id, so a device reported twice in one scan replaces its earlier entry.
     */
    public final ConcurrentHashMap<String, JSONObject> devices = new ConcurrentHashMap<>();
    public final ArrayList<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
    public volatile boolean scanning = false;
    /**
     * Incremented by both startScan and stopScan; tasks compare the id they captured against it to
     * learn that their scan is over.
     */
    public volatile int scanId = 0;
    public DatagramSocket socket;
    public WifiManager.MulticastLock multicastLock;

    public DeviceScanner(MainActivity activity, WebMessageRouter router) {
        this.activity = activity;
        this.router = router;
        nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    }

    // Accepts only http(s) URLs that resolve to a private or link-local address.
    public static boolean isLocalUrl(URL url) throws UnknownHostException {
        String protocol = url.getProtocol();
        // May perform a DNS lookup, and throws UnknownHostException when the host cannot be
        // resolved.
        InetAddress address = InetAddress.getByName(url.getHost());
        return (protocol.equals("http") || protocol.equals("https"))
                && !address.isLoopbackAddress() && !address.isMulticastAddress()
                && (address.isSiteLocalAddress() || address.isLinkLocalAddress());
    }

    public static Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        // Upper-casing makes the check case-insensitive, so a lowercase <!doctype is caught too.
        String upper = xml.toUpperCase(Locale.ROOT);
        // Documents with DTDs or entity declarations are rejected outright.
        if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) throw new IOException("DTD not supported");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public static String httpRequest(URL url, String action, String body) throws IOException {
        // Checked here so that every caller, SOAP posts included, reaches only private or
        // link-local hosts.
        if (!isLocalUrl(url)) throw new IOException("Local network only");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(3500);
        // Redirects are not followed, so a reply cannot move the request to a host that isLocalUrl
        // has not checked.
        connection.setInstanceFollowRedirects(false);
        try {
            // A null body means a plain GET; otherwise a SOAP POST is sent with the action quoted
            // in the SOAPAction header.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", "\"" + action + "\"");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Any non-2xx status becomes an IOException, including an unfollowed 3xx redirect.
            if (status < 200 || status >= 300) throw new IOException("Receiver HTTP " + status);
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) >= 0) {
                    // Fails on the chunk that would push the total past 1048576 bytes, so a 2 MiB
                    // reply throws partway through.
                    if (buffer.size() + read > 1048576) throw new IOException("Response too large");
                    buffer.write(chunk, 0, read);
                }
                return buffer.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String getTagText(Node node, String name) {
        NodeList list = node instanceof Document
                ? ((Document) node).getElementsByTagName(name)
                : ((Element) node).getElementsByTagName(name);
        // Searches all descendants and returns the first match's text; a missing tag gives an
        // empty string, never null.
        return list.getLength() > 0 ? list.item(0).getTextContent() : "";
    }

    public final void addDevice(String id, String name, String kind, String action, String es, String en, JSONObject extra) {
        try {
            // A supplied extra object is filled in and stored itself, so DLNA control data travels
            // with the device entry.
            JSONObject device = extra == null ? new JSONObject() : extra;
            device.put("id", id).put("name", name).put("kind", kind)
                    .put("action", action).put("es", es).put("en", en);
            devices.put(id, device);
            handler.post(new DispatchTask(this, device, 9));
        } catch (Exception ignored) {}
    }

    public final void discover(String type, String kind, String action, String es, String en, int id) {
        NsdManager.DiscoveryListener listener = new NsdListener(this, id, type, kind, action, es, en);
        try {
            // The listener is kept before discoverServices is called, so it stays in the list even
            // if that call throws; stopScan then ignores the failing stop.
            listeners.add(listener);
            nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (Exception ignored) {}
    }

    public final void openAudioOutputSelector() {
        Intent fallback = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        try {
            // The system output switcher needs API 34; on older versions, or when it returns
            // false, the Bluetooth settings screen opens instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                MediaRouter2 router = MediaRouter2.getInstance(activity);
                if (router.showSystemOutputSwitcher()) return;
            }
            activity.startActivity(fallback);
        } catch (Exception ignored) {
            router.routeMessage("Abre el selector de salida de audio de Android.",
                    "Open the Android audio output selector.");
        }
    }

    public final void startScan() {
        // Passing false tears down the old browses, socket and lock without sending the finished
        // callback to the page.
        stopScan(false);
        scanning = true;
        // Read after stopScan's increment, so one restart moves scanId by two; for example, 4
        // becomes 5 and then 6.
        int id = ++scanId;
        devices.clear();
        discover("_googlecast._tcp.", "Chromecast / Google Cast", "cast-settings",
                "Detectado. Usa Google Home / transmisión del sistema; no conexión Cast directa.",
                "Detected. Use Google Home / system casting; no direct Cast connection.", id);
        discover("_airplay._tcp.", "Apple TV / AirPlay", "info",
                "Detectado. AirPlay directo no compatible en esta versión.",
                "Detected. Direct AirPlay is not supported in this version.", id);
        discover("_raop._tcp.", "AirPlay audio", "info",
                "Detectado. Requiere receptor o app compatible con AirPlay.",
                "Detected. Requires an AirPlay-compatible receiver app.", id);
        executor.execute(new DiscoveryTask(this, id, 0));
        handler.postDelayed(new DiscoveryTask(this, id, 1), 10000);
    }

    public final void stopScan(boolean finished) {
        scanning = false;
        scanId++;
        for (NsdManager.DiscoveryListener listener : listeners) {
            try {
                nsdManager.stopServiceDiscovery(listener);
            } catch (Exception ignored) {
            }
        }
        listeners.clear();
        // Any receive blocked on the socket throws once it is closed.
        if (socket != null) socket.close();
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        // Only a finished scan notifies the page; the stop inside startScan stays silent.
        if (finished) router.activity.sendToPage("deviceScanFinished()");
    }

    /**
     * A permission answer restarts a running scan, so the scan sees what the answer allows.
     */
    public final void onPermissionResult() {
        if (scanning) startScan();
    }

}
