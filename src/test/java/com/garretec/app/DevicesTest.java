package com.garretec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.download.AudioHttpServer;
import app.download.DeviceProbe;
import app.download.DeviceScanner;
import app.download.UpnpClient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The device jobs, against the renderer stand-in (stubs/renderer.py) on 10.77.0.2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class DevicesTest {
    /**
     * Base URL of the renderer. A scanned device's id is its description URL under this base.
     */
    static final String RENDERER = "http://10.77.0.2:49152/";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<PlaybackService> service;

    @BeforeClass
    public static void renderer() throws Exception {
        // Every test depends on the renderer, so a non-zero exit from the setup script fails the
        // whole class.
        assertEquals(0, new ProcessBuilder("bash", "stubs/renderer.sh").inheritIO().start().waitFor());
        System.setProperty("spot.ssdp", "10.77.0.2");
    }

    @Before
    public void open() throws Exception {
        Start.scripts.clear();
        controller = Start.launch();
        activity = controller.get();
        Start.loadPage(activity);
    }

    @After
    public void close() {
        // Only the cast tests build a service. Destroying it here keeps it from outliving its
        // test, and the activity is then taken through its full shutdown.
        if (service != null) service.destroy();
        controller.pause().stop().destroy();
    }

    /** Runs the main looper in real time until a script with this text reaches the page. */
    static String script(String text) throws Exception {
        // Unlike await in the chart tests, a match is not removed, so repeated calls can return
        // the same script. Tests clear the list when they need only newer scripts.
        for (int i = 0; i < 250; i++) {
            synchronized (Start.scripts) {
                for (String s : Start.scripts) if (s.contains(text)) return s;
            }
            Start.run(20);
        }
        throw new AssertionError("no " + text + " in " + Start.scripts);
    }

    /**
     * Checks without waiting, so absence checks must run the looper first.
     */
    static boolean sent(String text) {
        synchronized (Start.scripts) {
            return Start.scripts.stream().anyMatch(s -> s.contains(text));
        }
    }

    /**
     * The whole log is read on every call. Callers take substrings from an earlier length, which
     * works only because the log only grows.
     */
    static String rendererLog() throws IOException {
        try (InputStream in = new URL(RENDERER + "log").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Waits until the renderer has received text after the given log length; returns that part. */
    static String received(int from, String text) throws Exception {
        // Up to 250 polls with Start.run(20) between them, so the app keeps working while the
        // renderer is checked.
        for (int i = 0; i < 250; i++) {
            String log = rendererLog().substring(from);
            if (log.contains(text)) return log;
            Start.run(20);
        }
        throw new AssertionError("renderer got no " + text);
    }

    JSONObject scan() throws Exception {
        Start.call(activity.webView, "SpotAndroid", "scanDevices()");
        String found = script("nearbyDevice(");
        // The 13 characters cut from the front are "nearbyDevice(" and the last character is ")",
        // which leaves the device JSON. Only the first device script found is returned.
        return new JSONObject(found.substring(13, found.length() - 1));
    }

    /** Loads the stub library; its first song is tone.flac. */
    String song() throws Exception {
        // This is the media library scan, not the device scan. appendNativeLibrary marks that the
        // library has reached the page.
        Start.call(activity.webView, "SpotAndroid", "scan()");
        script("appendNativeLibrary(");
        return StubMediaStore.audioUri(1).toString();
    }

    /** Casts a known song to the renderer found by a scan; the service runs once the renderer plays. */
    String cast() throws Exception {
        String uri = song();
        JSONObject device = scan();
        Start.call(activity.webView, "SpotAndroid", "castTo(" + JSONObject.quote(device.getString("id")) + "," + JSONObject.quote(uri) + ")");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = null;
        // Polls up to 100 rounds for the service intent that castTo starts.
        for (int i = 0; i < 100 && intent == null; i++) {
            Start.run(20);
            intent = shadowOf(app).getNextStartedService();
        }
        assertEquals("CAST", intent.getAction());
        assertEquals(device.toString(), intent.getStringExtra("device"));
        // The log length is taken before the service starts, so received sees only this cast's
        // commands.
        int from = rendererLog().length();
        // Start flags 0 and start id 1, as the system would pass for a first start.
        service = Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1);
        received(from, "AVTransport/control Play ");
        return uri;
    }

    @Test
    public void scanListsTheRendererAndFinishesAfterTheScanTime() throws Exception {
        JSONObject device = scan();
        assertEquals("Stub Renderer", device.getString("name"));
        assertEquals("dlna", device.getString("action"));
        assertEquals(RENDERER + "device.xml", device.getString("id"));
        assertEquals(RENDERER + "AVTransport/control", device.getString("av"));
        assertEquals(RENDERER + "RenderingControl/control", device.getString("volume"));
        // End of scan is a delayed task, so it has not fired yet.
        assertFalse(sent("deviceScanFinished()"));
        // Moving the main looper 10 seconds ahead runs the scan timeout and sends
        // deviceScanFinished.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(sent("deviceScanFinished()"));
    }

    @Test
    public void nsdFindsAreListedOnlyWhileTheirScanRuns() throws Exception {
        Start.call(activity.webView, "SpotAndroid", "scanDevices()");
        NsdServiceInfo tv = new NsdServiceInfo();
        tv.setServiceName("Living room");
        // The first registered NSD listener is the one whose finds get the _googlecast._tcp.
        // prefix in their id, as the assertion below shows.
        NsdManager.DiscoveryListener cast = activity.deviceScanner.listeners.get(0);
        cast.onServiceFound(tv);
        String found = script("Living room");
        JSONObject device = new JSONObject(found.substring(13, found.length() - 1));
        // An NSD find's id is its service type followed by its name, and it is offered as a
        // settings shortcut, not as a cast target.
        assertEquals("_googlecast._tcp.Living room", device.getString("id"));
        assertEquals("cast-settings", device.getString("action"));
        // Clearing the list means sent only sees scripts from after the stop.
        Start.scripts.clear();
        Start.call(activity.webView, "SpotAndroid", "stopDeviceScan()");
        // A find reported after stopDeviceScan is not listed.
        cast.onServiceFound(tv);
        Start.run(100);
        assertFalse(sent("Living room"));
    }

    @Test
    public void stopDeviceScanEndsItAtOnce() throws Exception {
        Start.call(activity.webView, "SpotAndroid", "scanDevices()");
        Start.call(activity.webView, "SpotAndroid", "stopDeviceScan()");
        // Stopping sends deviceScanFinished at once instead of waiting for the timeout.
        script("deviceScanFinished()");
        Start.run(1000);
        // Even after a second of running, no SSDP reply slipped through after the stop.
        assertFalse(sent("nearbyDevice("));
        assertFalse(activity.deviceScanner.scanning);
    }

    @Test
    public void castToPlaysTheSongOnTheRendererUntilTheSubscriptionCheckStopsIt() throws Exception {
        int from = rendererLog().length();
        String uri = cast();
        String log = rendererLog().substring(from);
        assertTrue(log, log.matches("(?s).*SetAVTransportURI .*fetched http://10\\.77\\.0\\.1:\\d+/audio/\\w+: 200 audio/flac, "
                + Files.size(Paths.get("stubs/data/tone.flac")) + " bytes.*Play .*"));
        assertTrue(sent("routeMessage('Conectando al receptor DLNA"));
        // The playing state reports the cast URI, unpaused, with an empty routeError.
        assertTrue(script("nativeState({\"uri\":" + JSONObject.quote(uri) + ",\"paused\":false").contains("\"routeError\":\"\""));
        // The poll reads the renderer's times; the stand-in gives the length of the FLAC it fetched.
        received(from, "GetTransportInfo");
        // getDuration returns the length the renderer reported, read from its
        // GetTransportInfo/position replies.
        assertEquals(1500, service.get().getDuration());
        // The first tick finds no valid subscription and stops the service; stopping stops the renderer.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the stopped service is what sends Stop to the renderer.
        service.destroy();
        service = null;
        received(from, "AVTransport/control Stop ");
    }

    @Test
    public void castToAnUnknownDeviceDoesNothing() throws Exception {
        String uri = song();
        scan();
        // Two casts that must be ignored: an NSD id that is not a DLNA device, and a media URI
        // that is not in the library. Neither may start the service or show a route message.
        Start.call(activity.webView, "SpotAndroid", "castTo(\"_googlecast._tcp.Living room\"," + JSONObject.quote(uri) + ")");
        Start.call(activity.webView, "SpotAndroid", "castTo(" + JSONObject.quote(RENDERER + "device.xml") + ",\"content://media/unknown/1\")");
        Start.run(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(sent("routeMessage("));
    }

    @Test
    public void commandsWhileCastingGoToTheRenderer() throws Exception {
        cast();
        int from = rendererLog().length();
        Start.call(activity.webView, "SpotAndroid", "command(\"PAUSE\",0)");
        Start.call(activity.webView, "SpotAndroid", "command(\"SEEK\",3725.9)");
        Start.call(activity.webView, "SpotAndroid", "command(\"VOLUME\",0.456)");
        String log = received(from, "SetVolume");
        // SEEK 3725.9 seconds becomes 01:02:05 (3600 + 120 + 5, with the fraction dropped). VOLUME
        // 0.456 becomes 46 (45.6 rounded, not truncated). Pause comes first, following the order
        // of the calls.
        assertTrue(log, log.matches("(?s).*Pause .*<Target>01:02:05</Target>.*<DesiredVolume>46</DesiredVolume>.*"));
        // A renderer without volume control rejects the volume command.
        service.get().remotePlayer.config.put("volume", "");
        Start.call(activity.webView, "SpotAndroid", "command(\"VOLUME\",0.5)");
        // The rejection comes back inside nativeState and not as a separate message.
        assertTrue(script("Receiver rejected this control").startsWith("nativeState("));
    }

    @Test
    public void stopCastStopsTheRendererAndResumesLocallyThenOpensTheOutputChooser() throws Exception {
        String uri = cast();
        int from = rendererLog().length();
        Start.call(activity.webView, "SpotAndroid", "stopCast()");
        Start.run(50);
        // Stopping the cast sends Stop to the renderer before playback moves back to the phone.
        received(from, "AVTransport/control Stop ");
        PlaybackService playback = service.get();
        // Remote player and device are cleared, but the URI is kept and a local player is created,
        // so the same song continues locally.
        assertNull(playback.remotePlayer);
        assertNull(playback.device);
        assertEquals(uri, playback.uri);
        assertTrue(playback.player != null);
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void controlsOpenWhatTheyName() throws Exception {
        // Each pair is a bridge call and the intent action or data string it must open. Either
        // field may match.
        String[][] calls = {{"outputChooser()", "android.settings.BLUETOOTH_SETTINGS"},
                {"bluetoothSettings()", "android.settings.BLUETOOTH_SETTINGS"},
                {"castSettings()", "android.settings.CAST_SETTINGS"},
                {"openCastify()", "market://search?q=Castify&c=apps"},
                {"appPermissions()", "package:com.garretec.app"}};
        for (String[] call : calls) {
            Start.call(activity.webView, "SpotAndroid", call[0]);
            Start.run(20);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertTrue(call[0] + " opened " + opened, call[1].equals(opened.getAction()) || call[1].equals(opened.getDataString()));
        }
    }

    @Test
    public void castSettingsHintsWhenMissingAndCastifyOpensTheInstalledApp() throws Exception {
        // checkActivities(true) makes startActivity throw when nothing resolves, so castSettings
        // has to fall back to a route message hint.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Start.call(activity.webView, "SpotAndroid", "castSettings()");
        assertTrue(script("routeMessage(").contains("Open Google Home to cast phone audio."));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.castify";
        app.activityInfo.name = "com.castify.Main";
        // Registers a launcher activity for the package, so openCastify starts that app directly
        // instead of the store search.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.castify"), app);
        Start.call(activity.webView, "SpotAndroid", "openCastify()");
        assertEquals("com.castify", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void bluetoothSavesThePreferenceAndHintsWithoutNearbyDevicesPermission() throws Exception {
        // With BLUETOOTH_CONNECT denied, turning Bluetooth off gives no hint. Turning it on shows
        // the hint and still saves the preference.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Start.call(activity.webView, "SpotAndroid", "bluetooth(false)");
        Start.run(20);
        assertFalse(sent("Enable Nearby devices"));
        Start.call(activity.webView, "SpotAndroid", "bluetooth(true)");
        assertTrue(script("Enable Nearby devices").startsWith("status("));
        assertTrue(activity.getSharedPreferences("spot", 0).getBoolean("bluetooth", false));
    }

    @Test
    public void localAddressAndSameSenderChecks() throws Exception {
        // Accepted: private 10.x and 192.168.x addresses and link-local 169.254.x, over http or
        // https. Rejected: loopback, a public address, a multicast address and a non-HTTP scheme.
        assertTrue(DeviceScanner.isLocalUrl(new URL("http://10.1.2.3/")));
        assertTrue(DeviceScanner.isLocalUrl(new URL("https://192.168.1.20:8080/x")));
        assertTrue(DeviceScanner.isLocalUrl(new URL("http://169.254.7.7/")));
        assertFalse(DeviceScanner.isLocalUrl(new URL("http://127.0.0.1/")));
        assertFalse(DeviceScanner.isLocalUrl(new URL("http://8.8.8.8/")));
        assertFalse(DeviceScanner.isLocalUrl(new URL("http://239.255.255.250/")));
        assertFalse(DeviceScanner.isLocalUrl(new URL("ftp://10.1.2.3/")));
        try {
            // httpRequest refuses a non-local URL with an IOException before it connects.
            DeviceScanner.httpRequest(new URL("http://127.0.0.1:443/"), null, null);
            fail();
        } catch (IOException expected) {
            assertEquals("Local network only", expected.getMessage());
        }
        // A reply that names another address than the one it came from is not probed.
        int from = rendererLog().length();
        try (DatagramSocket liar = new DatagramSocket(new InetSocketAddress("10.77.0.1", 1900))) {
            System.setProperty("spot.ssdp", "10.77.0.1");
            Start.call(activity.webView, "SpotAndroid", "scanDevices()");
            DatagramPacket search = new DatagramPacket(new byte[8192], 8192);
            liar.receive(search);
            byte[] reply = ("HTTP/1.1 200 OK\r\nLOCATION: " + RENDERER + "device.xml\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            liar.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
            // Gives the scanner time to handle the reply. The finally block restores spot.ssdp for
            // later tests.
            Start.run(1000);
        } finally {
            System.setProperty("spot.ssdp", "10.77.0.2");
        }
        assertFalse(sent("nearbyDevice("));
        // No "described" entry in the renderer log shows the description was never fetched.
        assertFalse(rendererLog().substring(from).contains("described"));
    }

    @Test
    public void parseXmlRefusesDtds() throws Exception {
        // Doctype and entity declarations are refused regardless of letter case, including one
        // inside an element.
        for (String xml : new String[]{"<!DOCTYPE r [<!ENTITY e \"x\">]><r>&e;</r>", "<!doctype r><r/>", "<r><!entity e \"x\"></r>"}) {
            try {
                DeviceScanner.parseXml(xml);
                fail(xml);
            } catch (IOException expected) {
                assertEquals("DTD not supported", expected.getMessage());
            }
        }
        // Built-in entities such as &amp; are still decoded.
        assertEquals("a&b", DeviceScanner.getTagText(DeviceScanner.parseXml("<r><t>a&amp;b</t></r>"), "t"));
    }

    /** Serves one device description on the host's side of the renderer link and probes it. */
    JSONObject probe(String server, String services) throws Exception {
        // Port 0 picks a free port on the host's address.
        HttpServer http = HttpServer.create(new InetSocketAddress("10.77.0.1", 0), 0);
        byte[] xml = ("<?xml version=\"1.0\"?><root><device><friendlyName>Probed</friendlyName><serviceList>" + services
                + "</serviceList></device></root>").getBytes(StandardCharsets.UTF_8);
        http.createContext("/d.xml", exchange -> {
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        http.start();
        try {
            DeviceScanner scanner = activity.deviceScanner;
            // The probe runs with the scanner marked as scanning and with its current scanId, as a
            // live scan would. The finally block resets scanning.
            scanner.scanning = true;
            String url = "http://10.77.0.1:" + http.getAddress().getPort() + "/d.xml";
            new DeviceProbe(scanner, url, server, scanner.scanId).run();
            // Null means the probe did not list the device.
            return scanner.devices.get(url);
        } finally {
            http.stop(0);
            activity.deviceScanner.scanning = false;
        }
    }

    static String service(String type, String control) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + type + "</serviceType><controlURL>" + control + "</controlURL></service>";
    }

    @Test
    public void probeFindsAvTransportOnTheDescribedHostOnly() throws Exception {
        // Trace: the RenderingControl URL is on another host, so volume stays "". The relative
        // "av2" resolves against the description URL, and the AVTransport:2 service is the one
        // taken.
        JSONObject device = probe("Linux UPnP/1.0", service("AVTransport:1", "/av1") + service("RenderingControl:1", "http://10.77.0.2/rc")
                + service("AVTransport:2", "av2"));
        assertEquals("dlna", device.getString("action"));
        assertTrue(device.getString("av").endsWith("/av2"));
        assertEquals("urn:schemas-upnp-org:service:AVTransport:2", device.getString("avType"));
        assertEquals("", device.getString("volume"));
        // An AVTransport control URL on a different host drops the whole device.
        assertNull(probe("Linux UPnP/1.0", service("AVTransport:1", "http://10.77.0.2/av") + service("RenderingControl:1", "/rc")));
        // Without an AVTransport service nothing is listed.
        assertNull(probe("Linux UPnP/1.0", service("ConnectionManager:1", "/cm")));
        // A different SERVER header turns the device into an info-only entry.
        assertEquals("info", probe("Roku/9.4 UPnP/1.0", service("AVTransport:1", "/av")).getString("action"));
    }

    @Test
    public void audioServerServesRangesToTheRendererOnlyAndParsesThem() throws Exception {
        // Results are inclusive [first, last] byte indexes. A missing header means the whole file.
        // A suffix or end larger than the file is clamped; for example, -5000 on 1000 bytes
        // becomes 0-999.
        assertArrayEquals(new long[]{0, 999}, AudioHttpServer.parseRange(null, 1000));
        assertArrayEquals(new long[]{100, 999}, AudioHttpServer.parseRange("bytes=100-", 1000));
        assertArrayEquals(new long[]{800, 999}, AudioHttpServer.parseRange("bytes=-200", 1000));
        assertArrayEquals(new long[]{0, 999}, AudioHttpServer.parseRange("bytes=-5000", 1000));
        assertArrayEquals(new long[]{0, 999}, AudioHttpServer.parseRange("bytes=0-5000", 1000));
        // Rejected: a start at or past the size, a reversed range, a wrong unit, several ranges, a
        // zero-length suffix, a non-number and a missing dash.
        for (String bad : new String[]{"bytes=1000-", "bytes=5-2", "items=0-1", "bytes=0-1,3-4", "bytes=-0", "bytes=a-", "bytes=1"}) {
            try {
                AudioHttpServer.parseRange(bad, 1000);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        String uri = song();
        byte[] audio = Files.readAllBytes(Paths.get("stubs/data/tone.flac"));
        PlaybackService playback = Robolectric.buildService(PlaybackService.class).get();
        try (AudioHttpServer mine = new AudioHttpServer(playback, uri, "10.77.0.1");
             AudioHttpServer theirs = new AudioHttpServer(playback, uri, "10.77.0.2")) {
            String path = new URL(mine.streamUrl).getPath();
            // A 10-byte range gets 206 with Content-Range and exactly those bytes after the
            // headers. ISO-8859-1 maps each byte to one char, so comparing strings compares bytes.
            String reply = fetch(mine.streamUrl, "GET " + path + " HTTP/1.1\r\nRange: bytes=10-19\r\n\r\n");
            assertTrue(reply, reply.startsWith("HTTP/1.1 206 Partial Content\r\n"));
            assertTrue(reply, reply.contains("Content-Range: bytes 10-19/" + audio.length + "\r\n"));
            assertTrue(reply.endsWith("\r\n\r\n" + new String(audio, 10, 10, StandardCharsets.ISO_8859_1)));
            // A start past the end gets 416, and an unknown path gets 404.
            assertTrue(fetch(mine.streamUrl, "GET " + path + " HTTP/1.1\r\nRange: bytes=99999-\r\n\r\n").startsWith("HTTP/1.1 416 "));
            assertTrue(fetch(mine.streamUrl, "GET /audio/other HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
            assertEquals("", fetch(theirs.streamUrl, "GET " + new URL(theirs.streamUrl).getPath() + " HTTP/1.1\r\n\r\n"));
        }
    }

    /**
     * Uses a raw socket so exact request headers can be sent. readAllBytes returns once the server
     * closes, and the 3-second timeout turns a hung reply into an exception.
     */
    static String fetch(String streamUrl, String request) throws Exception {
        URL url = new URL(streamUrl);
        try (Socket socket = new Socket(InetAddress.getByName(url.getHost()), url.getPort())) {
            socket.setSoTimeout(3000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void positionTimesParse() {
        // "0:03:25.5" is 3 × 60 + 25.5 = 205.5 s = 205500 ms. "01:02:03" is 3723 s. A value
        // without an hour field and a non-time string both give 0.
        assertEquals(205500, UpnpClient.parseTimeToMillis("0:03:25.5"));
        assertEquals(3723000, UpnpClient.parseTimeToMillis("01:02:03"));
        assertEquals(0, UpnpClient.parseTimeToMillis("3:25"));
        assertEquals(0, UpnpClient.parseTimeToMillis("NOT_IMPLEMENTED"));
    }
}
