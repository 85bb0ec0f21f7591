/*
 * Fetches one device-description XML found during a scan, reads its friendly name and registers
 * the device with DeviceScanner. A device whose Server header matches the checked vendor string
 * becomes an informational entry. Otherwise it is a DLNA renderer whose AVTransport and
 * RenderingControl control URLs are stored as extra JSON. Any exception, from network or XML, is
 * swallowed and the device is skipped.
 */
package app.download;

import java.net.InetAddress;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DeviceProbe implements Runnable {
    public final DeviceScanner scanner;
    public final String url;
    public final String server;
    public final int scanId;

    public DeviceProbe(DeviceScanner scanner, String url, String server, int scanId) {
        this.scanner = scanner;
        this.url = url;
        this.server = server;
        this.scanId = scanId;
    }

    @Override
    public final void run() {
        DeviceScanner scanner = this.scanner;
        String url = this.url;
        String server = this.server;
        int scanId = this.scanId;
        // The scan is stale when scanning is off or startScan/stopScan has moved scanId past the
        // id this probe captured.
        if (!scanner.scanning || scanId != scanner.scanId) {
            return;
        }
        try {
            URL base = new URL(url);
            Document xml = DeviceScanner.parseXml(DeviceScanner.httpRequest(base, null, null));
            String name = DeviceScanner.getTagText(xml, "friendlyName");
            // getTagText returns an empty string for a missing friendlyName, so the URL host
            // becomes the name.
            if (name.isEmpty()) {
                name = base.getHost();
            }
            if (server.toLowerCase(Locale.ROOT).contains("roku")) {
                // Rechecked after the HTTP fetch, which can take seconds, so a scan that ended
                // meanwhile gains no device.
                if (!scanner.scanning || scanId != scanner.scanId) return;
                scanner.addDevice(url, name, "Roku", "info",
                        "Detectado. Requiere una app receptora en Roku; no transmisión directa.",
                        "Detected. Requires a receiver app on Roku; no direct streaming.", null);
                return;
            }

            NodeList services = xml.getElementsByTagName("service");
            String av = "", volume = "", avType = "", volumeType = "";
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                String type = DeviceScanner.getTagText(service, "serviceType");
                String control = DeviceScanner.getTagText(service, "controlURL");
                URL controlUrl = new URL(base, control);
                // Only accept control URLs on the same local host as the device description.
                if (DeviceScanner.isLocalUrl(controlUrl) && InetAddress.getByName(controlUrl.getHost()).equals(InetAddress.getByName(base.getHost()))) {
                    // If several services match, the last one in document order wins.
                    if (type.contains(":AVTransport:")) {
                        av = controlUrl.toString();
                        avType = type;
                    }
                    if (type.contains(":RenderingControl:")) {
                        volume = controlUrl.toString();
                        volumeType = type;
                    }
                }
            }

            // Only an AVTransport URL is required; the volume fields may stay empty.
            if (!av.isEmpty()) {
                if (!scanner.scanning || scanId != scanner.scanId) return;
                scanner.addDevice(url, name, "DLNA / UPnP", "dlna", "Transmitir pista; depende del formato admitido",
                        "Stream track; depends on supported formats",
                        new JSONObject().put("av", av).put("avType", avType)
                                .put("volume", volume).put("volumeType", volumeType).put("host", base.getHost()));
            }
        } catch (Exception ignored) {}
    }
}
