/*
 * Runs one of several unrelated jobs chosen by the integer kind, casting the two untyped arguments
 * to the types that branch expects. A caller must pair each kind with matching argument types, or
 * the casts throw ClassCastException. The jobs are reacting to the page URL for the download
 * dialog, starting a native library load, starting a cover edit behind permission prompts,
 * geocoding a location for the page, closing a web view, recovering from a security exception,
 * importing a picked song, confirming or failing a download, showing a toast, forwarding a nearby
 * device, and resuming playback on Bluetooth output. Kind 1 serves a single HTTP request that
 * streams audio and supports byte ranges. Any kind not listed, such as 12, falls into the default
 * branch, which marks the download as failed.
 */
package app.download;

import android.Manifest;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebView;
import android.widget.Toast;

import com.garretec.app.BluetoothReceiver;
import com.garretec.app.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class DispatchTask implements Runnable {

    /** Which dispatching concern this instance runs; see the inline branches below. */
    public final int kind;
    /**
     * Untyped payloads whose real types depend on kind; each branch casts them itself.
     */
    public final Object firstArg;
    public final Object secondArg;

    /**
     * The receiver argument is not stored; kind 0 makes run resume playback and then finish the
     * broadcast's pending result.
     */
    public DispatchTask(BluetoothReceiver receiver, Context context, BroadcastReceiver.PendingResult pendingResult) {
        this.kind = 0;
        this.firstArg = context;
        this.secondArg = pendingResult;
    }

    /**
     * The caller must choose a kind whose branch expects exactly these argument types.
     */
    public DispatchTask(Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override public final void run() {
        switch (kind) {
                case 8: {
                    PlayerWebBridge bridge = (PlayerWebBridge) firstArg; WebView view = (WebView) secondArg;
                    String currentUrl = view.getUrl();
                    // A null URL, meaning no page is loaded, is skipped; the state change is
                    // posted to the controller's handler, so it runs on that handler's thread
                    // rather than on this one.
                    if (currentUrl != null && currentUrl.startsWith("https://flacdownloader.com")) {
                        DownloadDialogController controller = bridge.activity.downloadDialog;
                        controller.handler.post(new DownloadStateTask(controller, 3));
                    }
                    break;
                }
                case 7: {
                    MainActivity activity = (MainActivity) firstArg; ArrayList songs = (ArrayList) secondArg;
                    if (activity.webReady) {
                        WebView webView = activity.webView;
                        if (webView != null) {
                            // Each load increments the counter and passes the new value to the
                            // callback with the songs, so every case 7 run gets its own number; if
                            // the page is not ready or there is no web view, the songs are
                            // dropped.
                            long request = ++activity.libraryGeneration;
                            webView.evaluateJavascript("beginNativeLibrary()", new PlaybackRestoreCallback(activity, request, 0, songs));
                        }
                    }
                    break;
                }
                case 6: {
                    MainActivity activity = (MainActivity) firstArg; CoverSaveRequest pending = (CoverSaveRequest) secondArg;
                    // Only one edit runs at a time: while a job is pending, the new request is
                    // refused, and the page gets a 'busy' reply with empty arrays only when the
                    // song id is non-empty.
                    if (activity.pendingEmbed != null) { if (!pending.songId.isEmpty()) activity.sendToPage("embeddedCoverSaved(" + JSONObject.quote(pending.songId) + ",[],[],'busy')"); activity.showStatus("Espera a que termine la edición actual.", "Wait for the current edit to finish."); break; }
                    // The job is stored before any permission prompt, so it stays set while the
                    // user answers; each later break leaves it in place.
                    activity.pendingEmbed = pending;
                    // Android 9 and older need the legacy storage write permission.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.EMBED_TITLE_PERMISSION_REQUEST); break; }
                    // On Android 11 and newer, ask the user for write access to the MediaStore items first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ArrayList<Uri> writable = new ArrayList<>();
                        // Each string is mapped to a MediaStore URI, and only MediaStore URIs are
                        // kept, with duplicates removed by a linear contains check, so other URIs
                        // never reach the write request.
                        for (String text : (List<String>) pending.uris) { Uri source = FolderDownloads.toMediaStoreUri(activity, Uri.parse(text)); if (MainActivity.isMediaStoreUri(source) && !writable.contains(source)) writable.add(source); }
                        if (!writable.isEmpty()) {
                            // This uses the same request code as the case 3 prompt; if launching
                            // throws, the edit is ended with reason "permission".
                            try { activity.startIntentSenderForResult(MediaStore.createWriteRequest(activity.getContentResolver(), writable).getIntentSender(), MainActivity.EMBED_TITLE_REQUEST, null, 0, 0, 0); }
                            catch (Exception failure) { activity.finishEmbedEdit("permission"); }
                            break;
                        }
                    }
                    // This is reached on Android 10, which has no gate here, on 9 and older once
                    // the permission is granted, and on 11 and newer when no MediaStore URI was
                    // found; the edit itself runs on the task executor.
                    activity.taskExecutor.execute(new MainActivityTask(activity, 17));
                    break;
                }
                case 5: {
                    MainActivity activity = (MainActivity) firstArg; Location location = (Location) secondArg;
                    JSONObject payload = new JSONObject();
                    try {
                        // Accuracy is -1 when the fix has none, and time is the device clock at
                        // dispatch, not the fix time.
                        payload.put("success", true).put("lat", location.getLatitude()).put("lon", location.getLongitude())
                                .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : -1d)
                                .put("provider", String.valueOf(location.getProvider())).put("time", System.currentTimeMillis());
                        String city = "", region = "", country = "", code = "";
                        try {
                            // Asks for at most one address; any geocoder failure only leaves the
                            // place fields empty, and the coordinates are still sent.
                            List<android.location.Address> results = new Geocoder(activity, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            if (results != null && !results.isEmpty()) {
                                android.location.Address item = results.get(0);
                                city = String.valueOf(item.getLocality() == null ? "" : item.getLocality());
                                // For example, a null locality with a sub-admin area of "X" yields
                                // city "X".
                                if (city.isEmpty() && item.getSubAdminArea() != null) city = item.getSubAdminArea();
                                region = String.valueOf(item.getAdminArea() == null ? "" : item.getAdminArea());
                                country = String.valueOf(item.getCountryName() == null ? "" : item.getCountryName());
                                // Locale.ROOT keeps the upper-casing independent of the device
                                // language.
                                code = String.valueOf(item.getCountryCode() == null ? "" : item.getCountryCode()).toUpperCase(Locale.ROOT);
                            }
                        } catch (Exception ignored) { }
                        payload.put("city", city).put("region", region).put("country", country).put("countryCode", code);
                        activity.sendToPage("receiveNativeRadioLocation(" + payload + ")");
                    } catch (Exception failure) { activity.sendToPage("receiveNativeRadioLocation({success:false,reason:'geocode'})"); }
                    break;
                }
                case 4: ((MainActivity) firstArg).closeWebView((WebView) secondArg); break;
                case 3: {
                    MainActivity activity = (MainActivity) firstArg; RecoverableSecurityException failure = (RecoverableSecurityException) secondArg;
                    // The user action's intent reuses the case 6 request code; a launch failure
                    // ends the edit with "permission".
                    try { activity.startIntentSenderForResult(SecurityHelper.getUserAction(failure).getActionIntent().getIntentSender(), MainActivity.EMBED_TITLE_REQUEST, null, 0, 0, 0); }
                    catch (Exception error) { activity.finishEmbedEdit("permission"); }
                    break;
                }
                case 2: {
                    MainActivity activity = (MainActivity) firstArg; Uri uri = (Uri) secondArg;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // An unreadable source throws here and drops to the outer catch, which shows a
                    // status message and saves nothing.
                    try { retriever.setDataSource(activity, uri);
                        JSONObject song = activity.buildSongJson(uri.toString(), MainActivity.titleOrFallback(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), "Canción seleccionada"), MainActivity.titleOrFallback(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), "Artista desconocido"), MainActivity.titleOrFallback(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), "Sin álbum"), "Seleccionadas");
                        // Milliseconds become seconds, so "215000" gives 215.0; missing or
                        // non-numeric metadata throws and leaves no duration key.
                        try { song.put("duration", Double.parseDouble(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000d); } catch (Exception ignored) { }
                        song.put("genre", MainActivity.titleOrFallback(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE), "")).put("addedAt", System.currentTimeMillis());
                        // Column 0 is the size and column 1 the display name; each is added only
                        // when present, and a failed query is ignored.
                        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                if (!cursor.isNull(0)) song.put("size", cursor.getLong(0));
                                if (!cursor.isNull(1)) song.put("displayName", cursor.getString(1));
                            }
                        } catch (Exception ignored) { }
                        // The library is keyed by URI string, so picking the same song again
                        // replaces its entry before it is saved and sent.
                        activity.songLibrary.put(uri.toString(), song); activity.saveLibrary();
                        activity.sendToPage("receiveNativeSongs([" + song + "],true)");
                    } catch (Exception failure) { activity.showStatus("No se pudo abrir la canción seleccionada.", "Unable to open selected song."); }
                    finally { try { retriever.release(); } catch (Exception ignored) { } }
                    break;
                }
                case 11: {
                    DownloadDialogController controller = (DownloadDialogController) firstArg; Runnable next = (Runnable) secondArg;
                    // When no download is running, next runs at once (if it is non-null) and no
                    // dialog appears.
                    if (!controller.isBusy()) { if (next != null) next.run(); break; }
                    new AlertDialog.Builder(controller.activity).setTitle("Descarga en curso")
                            .setMessage("NO CIERRES hasta finalizar: si sales ahora, podrías perder la descarga. ¿Quieres interrumpirla?")
                            .setNegativeButton("Seguir esperando", (dialog, which) -> { })
                            .setPositiveButton("Interrumpir", (dialog, which) -> { controller.generation++; controller.progress = -1; if (next != null) next.run(); })
                            .show();
                    break;
                }
                // Covers every kind without its own case; a null or empty message is replaced by a
                // generic "not saved, try again" text.
                default: { DownloadDialogController controller = (DownloadDialogController) firstArg; controller.generation++; controller.progress = -1; String message = (String) secondArg; controller.showDialog("failed", "No se completó la descarga", message == null || message.isEmpty() ? "El archivo no se guardó. Inténtalo de nuevo." : message); break; }
                case 10: Toast.makeText(((DownloadBridge) firstArg).activity, (String) secondArg, Toast.LENGTH_LONG).show(); break;
                case 9: { WebMessageRouter router = ((DeviceScanner) firstArg).router; JSONObject device = (JSONObject) secondArg; router.activity.sendToPage("nearbyDevice(" + device + ")"); break; }
                case 0: {
                    Context context = (Context) firstArg;
                    BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) secondArg;
                    // The finally block finishes the pending result on every path, including when
                    // the device query throws.
                    try {
                        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        // The break inside the loop resumes playback at most once, on the first
                        // A2DP output or, from Android 12, a BLE headset; with neither present
                        // nothing resumes.
                        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                            int type = device.getType();
                            // Verify the device that will receive the media right before resuming.
                            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET)) { BluetoothReceiver.resumePlayback(context); break; }
                        }
                    } finally { pendingResult.finish(); }
                    break;
                }
                case 1: {
                    AudioHttpServer server = (AudioHttpServer) firstArg;
                    Socket socket = (Socket) secondArg;
                    AssetFileDescriptor descriptor = null;
                    try {
                        // A 10-second read timeout stops a stalled client from holding this
                        // thread; the timeout throws and is caught below.
                        socket.setSoTimeout(10000);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                        String requestLine = reader.readLine();
                        // A closed stream or a request line over 2048 characters ends the
                        // connection with no response; finally still closes the socket.
                        if (requestLine == null || requestLine.length() > 2048) return;
                        String[] parts = requestLine.split(" ");
                        OutputStream output = socket.getOutputStream();
                        // The path must equal streamPath exactly, so "/song?x=1" gets a 404, as
                        // does any method other than GET or HEAD.
                        if (parts.length < 2 || !parts[1].equals(server.streamPath) || (!parts[0].equals("GET") && !parts[0].equals("HEAD"))) {
                            output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                            return;
                        }
                        String range = null; String line;
                        // At most 80 headers are read, stopping at the blank line; one over 4096
                        // characters aborts, and the last Range header, matched
                        // case-insensitively, wins.
                        for (int header = 0; header < 80 && (line = reader.readLine()) != null && !line.isEmpty(); header++) {
                            if (line.length() > 4096) return;
                            if (line.toLowerCase(Locale.ROOT).startsWith("range:")) range = line.substring(6).trim();
                        }
                        descriptor = server.service.getContentResolver().openAssetFileDescriptor(server.uri, "r");
                        // When the declared length is unknown (negative), the stat size is used; a
                        // size of zero or below throws and the connection closes without a
                        // response.
                        long total = descriptor == null ? -1L : descriptor.getLength();
                        if (total < 0L) total = descriptor == null ? -1L : descriptor.getParcelFileDescriptor().getStatSize();
                        if (total <= 0L) throw new IOException("Unknown audio size");
                        long begin, end;
                        // The reply is 206 whenever a Range header was sent, regardless of what it
                        // covers.
                        boolean ranged = range != null;
                        try {
                            // The parsed bounds are inclusive; a range that parseRange rejects
                            // gets a 416 reporting the total size.
                            long[] parsed = AudioHttpServer.parseRange(range, total);
                            begin = parsed[0]; end = parsed[1];
                        } catch (IllegalArgumentException invalid) {
                            output.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                            return;
                        }
                        // Inclusive bounds: begin 0 and end 999 give 1000 bytes.
                        long remaining = end - begin + 1L;
                        String headers = "HTTP/1.1 " + (ranged ? "206 Partial Content" : "200 OK") + "\r\nContent-Type: " + server.mimeType + "\r\nContent-Length: " + remaining + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\ntransferMode.dlna.org: Streaming\r\n" + (ranged ? "Content-Range: bytes " + begin + "-" + end + "/" + total + "\r\n" : "") + "\r\n";
                        output.write(headers.getBytes(StandardCharsets.US_ASCII));
                        // HEAD receives only the headers.
                        if (parts[0].equals("HEAD")) return;
                        try (InputStream input = descriptor.createInputStream()) {
                            // Skips to the first requested byte, then copies in chunks capped at
                            // the bytes left, so 40000 remaining is sent as 32768 and then 7232.
                            MusicUtils.skipFully(input, begin); byte[] buffer = new byte[32 * 1024];
                            // End of file or a closed server stops early, so fewer bytes than
                            // Content-Length may be sent.
                            while (remaining > 0L && !server.closed) {
                                int read = input.read(buffer, 0, (int) Math.min(remaining, buffer.length));
                                if (read < 0) break;
                                output.write(buffer, 0, read); remaining -= read;
                            }
                        }
                    } catch (Exception failure) {
                        // Errors end the connection without a response.
                    } finally {
                        // Both are closed on every path, including the early returns above.
                        if (descriptor != null) try { descriptor.close(); } catch (Exception ignored) { }
                        try { socket.close(); } catch (Exception ignored) { }
                    }
                }
            }
    }
}
