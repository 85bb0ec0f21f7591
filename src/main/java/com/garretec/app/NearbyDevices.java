/*
 * Discovers media receivers on the local network and reports each one to an Events callback on the
 * main thread. A scan started by start runs three DNS-SD browses through NsdManager plus an SSDP
 * multicast search on a two-thread pool; SSDP replies lead to an HTTP fetch of the device
 * description, whose XML yields AVTransport and RenderingControl endpoints. Found devices are kept
 * by id in a concurrent map read through get, and a shared generation counter lets stop, or the
 * ten-second timer, invalidate every pending callback of the current scan. The static request,
 * parse and value helpers do the HTTP, XML and lookup work, and the remaining methods open Android
 * output, Bluetooth or cast settings.
 */
package com.garretec.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRouter2;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class NearbyDevices {
    /**
     * Receives each found device as JSON, the end of a timed scan, and user messages given as a
     * Spanish and an English text.
     */
    interface Events { void device(JSONObject value); void finished(); void message(String es, String en); }
    private final Activity activity; private final Events events; private final NsdManager nsd; private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * While a scan runs, ssdp holds one pool thread, so description fetches queue on the other;
     * listeners are kept so stop can end each browse.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2); private final Map<String, JSONObject> devices = new ConcurrentHashMap<>(); private final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
    // Each scan bumps the generation; callbacks from older scans compare their token and drop out.
    private volatile boolean running = false; private volatile int generation = 0; private DatagramSocket socket; private WifiManager.MulticastLock multicast;
    NearbyDevices(Activity activity, Events events) { this.activity = activity; this.events = events; nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE); }
    /**
     * Returns null for ids not found since the last start, because start clears the map.
     */
    JSONObject get(String id) { return devices.get(id); }
    /**
     * The token is taken after stop has bumped the generation: from 2, stop makes it 3 and the
     * increment gives token 4, so a later stop (5) makes every callback holding 4 drop out.
     */
    void start() { stop(false); running = true; final int token = ++generation; devices.clear();
        // Ids are the service type joined to the service name, so one name seen under two types
        // gives two entries.
        browse("_googlecast._tcp.", "Chromecast / Google Cast", "cast-settings", "Detectado. Usa Google Home / transmisión del sistema; no conexión Cast directa.", "Detected. Use Google Home / system casting; no direct Cast connection.", token);
        browse("_airplay._tcp.", "Apple TV / AirPlay", "info", "Detectado. AirPlay directo no compatible en esta versión.", "Detected. Direct AirPlay is not supported in this version.", token);
        browse("_raop._tcp.", "AirPlay audio", "info", "Detectado. Requiere receptor o app compatible con AirPlay.", "Detected. Requires an AirPlay-compatible receiver app.", token);
        // The timer stops only the scan it belongs to; if start ran again meanwhile, the token no
        // longer matches and the newer scan keeps running.
        network.execute(() -> ssdp(token)); main.postDelayed(() -> { if (token == generation) stop(true); }, 10_000); }
    private void browse(String type, String kind, String action, String es, String en, int token) { NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
        // Services are added straight from the browse result without resolving an address, e.g. id
        // "_airplay._tcp.Living Room".
        @Override public void onServiceFound(NsdServiceInfo info) { if (running && token == generation) add(type + info.getServiceName(), info.getServiceName(), kind, action, es, en, null); }
        @Override public void onDiscoveryStarted(String x) {} @Override public void onDiscoveryStopped(String x) {} @Override public void onServiceLost(NsdServiceInfo x) {}
        @Override public void onStartDiscoveryFailed(String x, int y) {} @Override public void onStopDiscoveryFailed(String x, int y) {} };
        // The listener is recorded before discovery starts, so stop also tries to stop a browse
        // whose start threw; that failure is swallowed there.
        try { listeners.add(listener); nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener); } catch (Exception ignored) {} }
    // SSDP search for UPnP media renderers and Roku devices; only this run's own socket and lock are released at the end.
    private void ssdp(int token) { DatagramSocket socket = null; WifiManager.MulticastLock multicast = null; try { this.multicast = ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock("spot-discovery"); this.multicast.setReferenceCounted(false); this.multicast.acquire(); multicast = this.multicast; socket = new DatagramSocket(); this.socket = socket; socket.setSoTimeout(800);
        String[] types = { "urn:schemas-upnp-org:device:MediaRenderer:1", "roku:ecp" };
        // One M-SEARCH per target goes to the SSDP multicast group on port 1900; MX: 2 asks
        // devices to answer within two seconds.
        for (String type : types) { byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + type + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII); socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900)); }
        // The 800 ms timeout makes the loop recheck running and the token regularly; stop closing
        // the socket makes receive throw, which ends the loop through the outer catch.
        Set<String> seen = new HashSet<>(); while (running && token == generation) { byte[] buffer = new byte[8192]; DatagramPacket packet = new DatagramPacket(buffer, buffer.length); try { socket.receive(packet); } catch (SocketTimeoutException timeout) { continue; }
            // If several Location headers appear, the last wins; substring(9) drops the
            // "location:" prefix.
            String response = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8); String location = ""; for (String line : response.split("\r?\n")) { if (line.toLowerCase(Locale.ROOT).startsWith("location:")) location = line.substring(9).trim(); }
            // Each location is fetched at most once per run and at most 64 distinct ones are
            // considered; the URL host must be a local address that resolves to the packet's
            // sender.
            if (!location.isEmpty() && seen.size() < 64 && seen.add(location)) { URL url = new URL(location); if (local(url) && InetAddress.getByName(url.getHost()).equals(packet.getAddress())) { final String loc = location; network.execute(() -> description(loc, response, token)); } } }
        } catch (Exception ignored) { } finally { if (socket != null) socket.close(); if (this.socket == socket) this.socket = null; if (multicast != null && multicast.isHeld()) multicast.release(); } }
    static boolean local(URL url) throws Exception { String scheme = url.getProtocol(); InetAddress address = InetAddress.getByName(url.getHost());
        return (scheme.equals("http") || scheme.equals("https")) && !address.isLoopbackAddress() && !address.isMulticastAddress() && (address.isSiteLocalAddress() || address.isLinkLocalAddress()); }
    /**
     * The Roku check looks for "roku" anywhere in the raw SSDP reply, such as the roku:ecp search
     * target, and adds the device without reading its services.
     */
    private void description(String location, String source, int token) { if (!running || token != generation) return; try { URL url = new URL(location); Document doc = parse(request(url, null, null)); String name = value(doc, "friendlyName"); if (name.isEmpty()) name = url.getHost(); if (source.toLowerCase(Locale.ROOT).contains("roku")) { if (running && token == generation) add(location, name, "Roku", "info", "Detectado. Requiere una app receptora en Roku; no transmisión directa.", "Detected. Requires a receiver app on Roku; no direct streaming.", null); return; }
            // Each controlURL is resolved against the description URL and kept only if it points
            // to the same host; when several services match, the last one wins.
            String av = "", avType = "", rc = "", rcType = ""; NodeList services = doc.getElementsByTagName("service"); for (int i = 0; i < services.getLength(); i++) { Element service = (Element) services.item(i); String type = value(service, "serviceType"), control = value(service, "controlURL"); URL endpoint = new URL(url, control); if (!local(endpoint) || !InetAddress.getByName(endpoint.getHost()).equals(InetAddress.getByName(url.getHost()))) continue; if (type.contains(":AVTransport:")) { av = endpoint.toString(); avType = type; } if (type.contains(":RenderingControl:")) { rc = endpoint.toString(); rcType = type; } }
            // Only devices with an AVTransport endpoint are added; a missing RenderingControl
            // leaves the volume fields as empty strings.
            if (!av.isEmpty() && running && token == generation) add(location, name, "DLNA / UPnP", "dlna", "Transmitir pista; depende del formato admitido", "Stream track; depends on supported formats", new JSONObject().put("av", av).put("avType", avType).put("volume", rc).put("volumeType", rcType).put("host", url.getHost())); } catch (Exception ignored) { } }
    /**
     * The extras object itself becomes the stored value; a second add with the same id replaces
     * the earlier entry and reports it again.
     */
    private void add(String id, String name, String kind, String action, String es, String en, JSONObject extras) { try { JSONObject value = extras == null ? new JSONObject() : extras; value.put("id", id).put("name", name).put("kind", kind).put("action", action).put("es", es).put("en", en); devices.put(id, value); main.post(() -> events.device(value)); } catch (Exception ignored) { } }
    /**
     * Closing the shared socket unblocks a waiting receive; finished runs on the caller's thread
     * and only when notify is true.
     */
    void stop(boolean notify) { running = false; generation++; for (NsdManager.DiscoveryListener listener : listeners) try { nsd.stopServiceDiscovery(listener); } catch (Exception ignored) {} listeners.clear(); if (socket != null) socket.close(); if (multicast != null && multicast.isHeld()) multicast.release(); if (notify) events.finished(); }
    /**
     * After shutdownNow the pool rejects new tasks, so start must not be called after close.
     */
    void close() { stop(false); network.shutdownNow(); }
    /**
     * On Android 14 and later the system output switcher is tried first; if it is unavailable or
     * returns false, Bluetooth settings open instead.
     */
    void output() { try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && MediaRouter2.getInstance(activity).showSystemOutputSwitcher()) return; activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } catch (Exception error) { events.message("Abre el selector de salida de audio de Android.", "Open the Android audio output selector."); } }
    void bluetooth() { try { activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } catch (Exception ignored) {} }
    /**
     * Without a cast settings screen, the startActivity failure is turned into a hint to use
     * Google Home.
     */
    void castSettings() { try { activity.startActivity(new Intent(Settings.ACTION_CAST_SETTINGS)); } catch (Exception error) { events.message("Abre Google Home para transmitir el audio del teléfono.", "Open Google Home to cast phone audio."); } }
    // Documents with a DTD or entity declarations are refused outright.
    static Document parse(String xml) throws Exception { String upper = xml.toUpperCase(Locale.ROOT); if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) throw new IOException("DTD not supported"); DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); factory.setExpandEntityReferences(false); return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))); }
    /**
     * Returns the text of the first element with that name at any depth, in document order, or an
     * empty string when there is none.
     */
    static String value(Node parent, String name) { NodeList nodes = parent instanceof Document ? ((Document) parent).getElementsByTagName(name) : ((Element) parent).getElementsByTagName(name); return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : ""; }
    /**
     * A null body makes a GET; otherwise a SOAP POST is sent. Redirects are not followed, so a 3xx
     * reply fails the status check below.
     */
    static String request(URL url, String action, String body) throws Exception { if (!local(url)) throw new IOException("Local network only"); HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(3500); connection.setReadTimeout(3500); connection.setInstanceFollowRedirects(false); try { if (body != null) { connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8"); connection.setRequestProperty("SOAPAction", "\"" + action + "\""); byte[] data = body.getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(data.length); try (OutputStream stream = connection.getOutputStream()) { stream.write(data); } }
            // The body is capped at 1048576 bytes, checked before each chunk is written, and
            // decoded as UTF-8.
            int status = connection.getResponseCode(); if (status < 200 || status >= 300) throw new IOException("Receiver HTTP " + status); try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int read; while ((read = stream.read(buffer)) >= 0) { if (output.size() + read > 1048576) throw new IOException("Response too large"); output.write(buffer, 0, read); } return output.toString("UTF-8"); } } finally { connection.disconnect(); } }
}
