/*
 * Runnable that does one of four jobs chosen by mode. Mode 0 starts streaming a track to a UPnP
 * receiver, mode 1 imports a lyrics file, and mode 2 opens a web search. Any other mode looks up a
 * song and hands it to a DeferredTask on the UI thread. target, text and data are cast differently
 * in each mode, so the mode must match the objects passed in. The Uri constructor always sets mode
 * 1.
 */
package app.download;

import android.content.Intent;
import android.net.Uri;

import com.garretec.app.MainActivity;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MainTask2 implements Runnable {
    public final int mode;
    public final Object target;
    public final String text;
    public final Object data;

    public MainTask2(Object target, String text, Object data, int mode) {
        this.mode = mode;
        this.target = target;
        this.text = text;
        this.data = data;
    }

    public MainTask2(MainActivity target, Uri data, String text) {
        this.mode = 1;
        this.target = target;
        this.data = data;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                UpnpClient client = (UpnpClient) target;
                String url = text;
                String title = (String) data;
                if (client.closed) return;
                try {
                    // The local AudioHttpServer gets the receiver's host from config; its
                    // streamUrl and mimeType feed both CurrentURI and the DIDL metadata.
                    client.audioServer = new AudioHttpServer(client.service, url, client.config.getString("host"));
                    // Title, MIME type and URL are escaped inside the DIDL-Lite, and the whole
                    // document is escaped again because it is embedded as text in
                    // CurrentURIMetaData.
                    String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
                            "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" +
                            UpnpClient.escapeXml(title) + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>" +
                            "<res protocolInfo=\"http-get:*:" + UpnpClient.escapeXml(client.audioServer.mimeType) + ":*\">" +
                            UpnpClient.escapeXml(client.audioServer.streamUrl) +
                            "</res></item></DIDL-Lite>";
                    client.postSoap(false, "SetAVTransportURI", "<InstanceID>0</InstanceID>" +
                            "<CurrentURI>" + UpnpClient.escapeXml(client.audioServer.streamUrl) + "</CurrentURI>" +
                            "<CurrentURIMetaData>" + UpnpClient.escapeXml(metadata) + "</CurrentURIMetaData>");
                    // Play is sent only after SetAVTransportURI returns; an exception from either
                    // call lands in the catch.
                    client.postSoap(false, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
                    // The client may have closed during the SOAP calls. In that case it is not
                    // marked playing and polling is not started.
                    if (!client.closed) {
                        client.playing = true;
                        client.handler.post(new PlaybackTask(client.status, 0));
                        client.handler.post(client.pollTask);
                    }
                } catch (Exception ignored) {
                    // ReceiverNotifier mode 2 publishes the check-network-and-format message.
                    client.handler.post(new ReceiverNotifier(client, 2));
                }
                return;
            case 1:
                Uri lyricsUri = (Uri) data;
                String name = text;
                MainActivity activity = (MainActivity) target;
                try {
                    // The 600000-byte limit matches the 600 KB limit named in the failure message.
                    byte[] bytes = MainActivity.readLimited(activity.getContentResolver().openInputStream(lyricsUri), 600000);
                    // Removes every U+FEFF, so a byte-order mark ends up neither in the saved file
                    // nor in the page text.
                    String lyrics = new String(bytes, StandardCharsets.UTF_8).replace("\uFEFF", "");
                    // The cleaned text is saved under the song name before the page is told.
                    try (FileOutputStream output = new FileOutputStream(activity.lyricsFile(name))) {
                        output.write(lyrics.getBytes(StandardCharsets.UTF_8));
                    }
                    // JSONObject.quote escapes both strings so they form valid string literals in
                    // the script call.
                    activity.sendToPage("receiveLyrics(" + JSONObject.quote(name)
                            + "," + JSONObject.quote(lyrics) + ")");
                } catch (Exception ignored) {
                    activity.showStatus("No se pudo importar la letra. Usa un archivo LRC o TXT de menos de 600 KB.",
                            "Unable to import lyrics. Use an LRC or TXT file under 600 KB.");
                }
                return;
            case 2:
                String query = text;
                String artist = (String) data;
                MainActivity owner = ((WebAppInterface) target).activity;
                try {
                    // Query and artist are joined by a space and limited to one video site;
                    // appendQueryParameter URL-encodes the result.
                    Uri uri = Uri.parse("https://www.google.com/search").buildUpon()
                            .appendQueryParameter("q", query + " " + artist + " site:youtube.com").build();
                    owner.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (Exception ignored) {
                    owner.showStatus("No hay navegador disponible.", "No browser available.");
                }
                return;
            default:
                WebAppInterface bridge = (WebAppInterface) target;
                MainActivity rootActivity = bridge.activity;
                // A name missing from songLibrary produces no task.
                JSONObject song = rootActivity.songLibrary.get(text);
                if (song != null) {
                    rootActivity.runOnUiThread(new DeferredTask(bridge, text, song, (JSONObject) data));
                }
        }
    }
}
