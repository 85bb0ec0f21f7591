/*
 * Drives the app's download features from the page's bridge calls to their visible results. Each
 * test launches the main activity, loads its page, calls JavaScript interfaces through Start and
 * runs the looper. It then checks the scripts the app sent back into Start.scripts, the
 * DownloadManager requests it queued, the files left in the chosen folder and the download
 * dialog's state. chooseFolder answers the system folder picker, openSite opens the download site
 * in an overlay WebView, and blob replays that site's blob download through the injected bridge in
 * 48 KiB Base64 chunks. Tests share Start.scripts, which is cleared before each test, and the Spot
 * folder on external storage.
 */
package com.garretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.download.CoverStore;
import app.download.DownloadBridge;
import app.download.MediaExport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Open-licence downloads, the download folder, the download site overlay and the official site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class DownloadsTest {
    /**
     * Base address of the tone files; appending a file name gives both the URL handed to the app
     * and the URL fetch reads the expected bytes from.
     */
    static final String TONES = "https://archive.org/download/spot-open-tones/";
    /**
     * Tree URI the picker answers with; its authority is the stub documents provider and its
     * encoded document id names the Spot folder on primary storage, which folder() points at on
     * disk.
     */
    static final Uri TREE = Uri.parse("content://" + StubDocuments.AUTHORITY + "/tree/primary%3ASpot");
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Cleared first so last() and every prefix search see only what this test's activity
        // sends.
        Start.scripts.clear();
        a = Start.launch().get();
        Start.loadPage(a);
    }

    /**
     * Walks the list from newest to oldest, so the result is the latest script with the prefix, or
     * null if none was sent.
     */
    String last(String prefix) {
        // Reads under the list's own lock so a script appended meanwhile cannot disturb the loop.
        synchronized (Start.scripts) {
            for (int i = Start.scripts.size() - 1; i >= 0; i--) if (Start.scripts.get(i).startsWith(prefix)) return Start.scripts.get(i);
        }
        return null;
    }

    /**
     * Reads the whole resource, giving the expected bytes to compare with what the app saved or to
     * feed to blob().
     */
    static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    /**
     * On-disk directory behind TREE; tests list and read it to see exactly what the app wrote.
     */
    static File folder() { return new File(Environment.getExternalStorageDirectory(), "Spot"); }

    /** Picks a folder in the system picker, granting what the app asked for, or only read access. */
    void chooseFolder(int flags) throws Exception {
        // The page bridge starts the picker; the looper run lets the activity launch it before the
        // test fetches the started intent.
        Start.call(a.webView, "SpotAndroid", "chooseDownloadFolder273()");
        Start.run(20);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The answer must carry this request code or receiveResult would not reach the app's
        // folder handler.
        assertEquals(9273, picker.requestCode);
        // The flags in the answer are the grants the app sees; with read access alone the app
        // keeps reporting the default folder.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TREE).addFlags(flags));
        Start.run(20);
    }

    WebView openSite() throws Exception {
        Start.call(a.webView, "SpotAndroid", "openFlacDownloaderSite()");
        Start.run(20);
        // The overlay's WebView is pushed last onto webViewStack, so peekLast returns the site
        // view.
        return a.webViewStack.peekLast();
    }

    /** Plays the site's page: a download of data from a blob, read by the SpotBlob263 script the app injects. */
    static String blob(WebView site, String disposition, String type, byte[] data) throws Exception {
        // Index of the first script sent after the download starts; the app's injected reader
        // script is expected to be exactly that one.
        int before = Start.scripts.size();
        shadowOf(site).getDownloadListener().onDownloadStart("blob:https://flacdownloader.com/" + UUID.randomUUID(),
                "Mozilla/5.0", disposition, type, data.length);
        // Takes the session id and the file name the app wrote into its injected script; the name
        // group may be empty.
        Matcher script = Pattern.compile("var id=\"([^\"]+)\",n=\"([^\"]*)\"").matcher(Start.scripts.get(before));
        assertTrue(script.find());
        DownloadBridge page = (DownloadBridge) shadowOf(site).getJavascriptInterface("SpotBlob263");
        String id = script.group(1);
        // Returns the first stage the bridge refused, or "done"; for example a 100000-byte file
        // goes as chunks at offsets 0, 49152 and 98304, the last one 1696 bytes long.
        if (!page.begin(id, script.group(2), "", data.length)) return "begin";
        for (int o = 0; o < data.length; o += 49152) {
            if (!page.chunk(id, Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, o, Math.min(data.length, o + 49152))))) return "chunk";
        }
        return page.finish(id) ? "done" : "finish";
    }

    @Test
    public void openAudioGoesToMusicThroughDownloadManagerAndChecksItsInput() throws Exception {
        String url = "https://upload.wikimedia.org/wikipedia/commons/1/13/Tono_abierto.flac";
        // The colon in the title must vanish from the saved name, and t_1 is the token echoed back
        // in the result call.
        Start.call(a.webView, "SpotAndroid", "downloadOpenAudio(\"" + url + "\",\"Tono: abierto\",\"t_1\")");
        Start.run(50);
        assertEquals("garreTecDownloadResult259(\"t_1\",true,\"\")", last("garreTecDownloadResult259"));
        ShadowDownloadManager manager = shadowOf((DownloadManager) a.getSystemService(DownloadManager.class));
        DownloadManager.Request request = manager.getRequest(manager.getRequestCount() - 1);
        assertEquals(url, shadowOf(request).getUri().toString());
        // Goes to Music/Spot Song as the cleaned title followed by an underscore and a number,
        // keeping the .flac extension.
        assertTrue(shadowOf(request).getDestination().getPath().matches(".*/Music/Spot Song/Tono abierto_\\d+\\.flac"));

        // A host outside the allowed ones is refused with the invalid-FLAC message and the token
        // t2.
        Start.call(a.webView, "SpotAndroid", "downloadOpenAudio(\"https://example.com/x.flac\",\"x\",\"t2\")");
        Start.run(50);
        assertEquals("garreTecDownloadResult259(\"t2\",false,\"Archivo FLAC no válido.\")", last("garreTecDownloadResult259"));
        // A token with a space and a 91-character token are both rejected with no answer at all,
        // so the latest result stays the one for t2.
        Start.call(a.webView, "SpotAndroid", "downloadOpenAudio(\"" + url + "\",\"x\",\"bad token\")");
        Start.call(a.webView, "SpotAndroid", "downloadOpenAudio(\"" + url + "\",\"x\",\"" + "a".repeat(91) + "\")");
        Start.run(50);
        assertEquals("garreTecDownloadResult259(\"t2\",false,\"Archivo FLAC no válido.\")", last("garreTecDownloadResult259"));
    }

    @Test
    public void urlChecks() {
        // Host and path are passed separately, and the extension check ignores case.
        assertTrue(MainActivity.isFlacWikimediaUrl(a, "upload.wikimedia.org", "/wikipedia/commons/1/13/A.FLAC"));
        assertFalse(MainActivity.isFlacWikimediaUrl(a, "upload.wikimedia.org", "/wikipedia/commons/1/13/A.mp3"));
        // On the second host only /download/ paths count, and dot-dot segments or a subdomain are
        // refused.
        assertTrue(MainActivity.isFlacWikimediaUrl(a, "archive.org", "/download/item/a.flac"));
        assertFalse(MainActivity.isFlacWikimediaUrl(a, "archive.org", "/details/item/a.flac"));
        assertFalse(MainActivity.isFlacWikimediaUrl(a, "archive.org", "/download/item/../../x/a.flac"));
        assertFalse(MainActivity.isFlacWikimediaUrl(a, "evil.archive.org", "/download/item/a.flac"));
        // The site check needs https and accepts subdomains in any letter case, but not a host
        // that merely ends with the site's name.
        assertTrue(DownloadBridge.isDownloaderUrl("https://flacdownloader.com/get/1"));
        assertTrue(DownloadBridge.isDownloaderUrl("https://cdn.FlacDownloader.com/a.flac"));
        assertFalse(DownloadBridge.isDownloaderUrl("http://flacdownloader.com/a.flac"));
        assertFalse(DownloadBridge.isDownloaderUrl("https://notflacdownloader.com/a.flac"));
    }

    @Test
    public void chosenFolderIsKeptReportedUsedAndForgotten() throws Exception {
        // With only read access granted the app keeps the default Downloads folder and reports it
        // as not selected.
        chooseFolder(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("spotDownloadFolderChanged273(\"{\\\"selected\\\":false,\\\"label\\\":\\\"Descargas (predeterminada)\\\"}\")",
                last("spotDownloadFolderChanged273"));
        // With write and persistable grants the folder becomes selected and valid; the status is
        // sent as a quoted JSON string and returned unquoted by downloadFolderStatus273.
        chooseFolder(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        String status = "{\"selected\":true,\"label\":\"Spot\",\"valid\":true}";
        assertEquals("spotDownloadFolderChanged273(" + org.json.JSONObject.quote(status) + ")", last("spotDownloadFolderChanged273"));
        assertEquals(status, Start.call(a.webView, "SpotAndroid", "downloadFolderStatus273()"));

        // Two saves into the chosen folder: a real tone and a file that is not audio, the second
        // expected to be refused after it is fetched.
        Start.call(a.webView, "SpotAndroid", "downloadOpenAudio(\"" + TONES + "Tono_abierto.flac\",\"Tono abierto\",\"ok\")");
        Start.call(a.webView, "SpotAndroid", "downloadOpenAudio(\"" + TONES + "No_es_audio.flac\",\"Pagina\",\"page\")");
        // Polls up to 300 looper runs until the page's result arrives, since the save into the
        // folder completes later.
        for (int i = 0; i < 300 && last("garreTecDownloadResult259(\"page\"") == null; i++) Start.run(20);
        assertEquals("garreTecDownloadResult259(\"ok\",true,\"\")", last("garreTecDownloadResult259(\"ok\""));
        assertEquals("garreTecDownloadResult259(\"page\",false,\"No se pudo guardar en la carpeta elegida: La respuesta no contiene un archivo FLAC válido\")",
                last("garreTecDownloadResult259(\"page\""));
        // Only the valid tone is left, so the refused save left no partial file behind.
        String[] files = folder().list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("Tono abierto_\\d+\\.flac"));
        // The saved file must be byte-for-byte the fetched tone.
        assertTrue(Arrays.equals(fetch(TONES + "Tono_abierto.flac"), java.nio.file.Files.readAllBytes(new File(folder(), files[0]).toPath())));

        // After a reset the status drops the valid key and falls back to the default label.
        Start.call(a.webView, "SpotAndroid", "resetDownloadFolder273()");
        assertEquals("{\"selected\":false,\"label\":\"Descargas (predeterminada)\"}", Start.call(a.webView, "SpotAndroid", "downloadFolderStatus273()"));
    }

    @Test
    public void siteOverlayDownloadsLandNamedAndAPageIsRefused() throws Exception {
        WebView site = openSite();
        // The overlay starts at the site's home page.
        assertEquals("https://flacdownloader.com/", shadowOf(site).getLastLoadedUrl());
        // In the header, child 0 is the back arrow and child 4 the close mark.
        ViewGroup header = (ViewGroup) a.overlayLayout.getChildAt(0);
        assertEquals("‹", ((android.widget.TextView) header.getChildAt(0)).getText().toString());
        assertEquals("✕", ((android.widget.TextView) header.getChildAt(4)).getText().toString());
        // The site's own UI bridge reports that it is preparing a file, which opens the download
        // dialog in that state.
        Start.call(site, "SpotDownloadUI266", "preparing()");
        Start.run(20);
        assertEquals("preparing", a.downloadDialog.state);
        assertTrue(a.downloadDialog.dialog.isShowing());

        // No folder is chosen yet, so this blob lands in Downloads and the dialog moves to
        // success.
        assertEquals("done", blob(site, "attachment; filename=\"download.flac\"", "audio/flac", fetch(TONES + "Tono_abierto.flac")));
        assertEquals("success", a.downloadDialog.state);
        // In Downloads, named from its tags; then the app looks for new music and finds it.
        long id = -1;
        // The disposition's name is generic, so the expected display name is artist and title from
        // the file's tags.
        try (android.database.Cursor row = a.getContentResolver().query(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_display_name"}, null, null, null)) {
            while (row.moveToNext()) if (row.getString(1).equals("Coro del Valle - Tono abierto.flac")) id = row.getLong(0);
        }
        assertTrue(id > 0);
        // Waits until the new-music probe reports pending songs.
        for (int i = 0; i < 100 && last("spotPandoraNativePending267") == null; i++) Start.run(50);
        // The pending list holds the audio media URI with the same id, with slashes escaped as
        // JSON writes them.
        assertTrue(last("spotPandoraNativePending267").contains("audio\\/media\\/" + id + "\""));
        // From here on a writable folder is chosen, so the following blobs go there.
        chooseFolder(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A specific name in the disposition is kept as it is.
        assertEquals("done", blob(site, "attachment; filename=\"Tono_de_prueba.mp3\"", "audio/mpeg", fetch(TONES + "Tono_de_prueba.mp3")));
        // The page-like file passes begin but is refused while its chunks arrive, and the dialog
        // shows the refusal.
        assertEquals("chunk", blob(site, "attachment; filename=\"No_es_audio.flac\"", "audio/flac", fetch(TONES + "No_es_audio.flac")));
        assertEquals("failed", a.downloadDialog.state);
        assertEquals("No se guardó la descarga: El sitio devolvió una página, no audio", a.downloadDialog.messageView.getText().toString());
        String[] files = folder().list();
        Arrays.sort(files);
        // Only the MP3 is in the folder; the refused file was removed.
        assertEquals("[Tono_de_prueba.mp3]", Arrays.toString(files));
    }

    /** Opens the output for a first chunk as chunk() does, with the title and type begin() set; returns the file name or the refusal. */
    String open(String title, String hint, byte[] first) {
        // A session with no WebView, used only to reach openOutput's type detection.
        MediaExport export = new MediaExport(null, "x", "blob:x", hint);
        export.requestedName = title;
        export.mimeHint = hint;
        try {
            // openOutput judges the first bytes, settles the file name and creates the output, or
            // throws an IOException whose message is the refusal returned here.
            a.downloadBridge.openOutput(export, first);
            return export.fileName;
        } catch (IOException refused) {
            return refused.getMessage();
        } finally {
            // Discarded in every case so no file remains; the type test asserts the folder is
            // empty at its end.
            a.downloadBridge.discardDownload(export);
        }
    }

    /**
     * ISO-8859-1 maps each char from 0 to 255 to one byte, so escapes such as \0 and \3 become
     * exactly those bytes.
     */
    static byte[] bytes(String text) { return text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); }

    @Test
    public void typeFromFirstBytesGivesTheExtension() throws Exception {
        chooseFolder(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The detected type overrides the name's extension: .bin becomes .flac and .flac becomes
        // .mp3.
        assertEquals("Song.flac", open("Song.bin", "", bytes("fLaC\0\0\0\"")));
        assertEquals("Song.mp3", open("Song.flac", "", bytes("ID3\3\0")));
        // An MPEG frame sync with no ID3 header is also taken as MP3.
        assertEquals("Song.mp3", open("Song", "", new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0}));
        assertEquals("Song.ogg", open("Song", "", bytes("OggS\0\2")));
        assertEquals("Song.wav", open("Song", "", bytes("RIFF\0\0\0\0WAVEfmt ")));
        // An ftyp box with the M4A brand gives .m4a.
        assertEquals("Song.m4a", open("Song", "", bytes("\0\0\0\u0020ftypM4A \0\0")));
        // A zip archive is recognised and named .zip as well.
        assertEquals("Song.zip", open("Song", "", bytes("PK\3\4\24\0")));
        // Markup, even after leading spaces, and a JSON body are both refused as a page despite
        // the audio hint.
        assertEquals("El sitio devolvió una página, no audio", open("Song.flac", "audio/flac", bytes("  <!DOCTYPE html><html>")));
        assertEquals("El sitio devolvió una página, no audio", open("Song.flac", "audio/flac", bytes("{\"error\":\"expired\"}")));
        // Unknown first bytes: the name's extension, else the type the site gave.
        assertEquals("Song.ogg", open("Song.ogg", "", bytes("\1\2\3\4")));
        assertEquals("Song.flac", open("Song", "audio/flac", bytes("\1\2\3\4")));
        // A hint that is not a MIME type gives no fallback, so unknown bytes are refused.
        assertEquals("El archivo no tiene formato de audio reconocible", open("Song", "Mozilla/5.0 (Linux; Android 15)", bytes("\1\2\3\4")));
        // An audio type the app does not know has its own refusal.
        assertEquals("Extensión de música no compatible", open("Song", "audio/x-unknown", bytes("\1\2\3\4")));
        assertEquals(0, folder().list().length);
    }

    @Test
    public void fileNamesAreSanitized() {
        // Each listed reserved character becomes an underscore and the outer spaces are trimmed.
        assertEquals("a_b_c_d_e_f_g_h_i_j", DownloadBridge.sanitizeFileName(" a\\b/c:d*e?f\"g<h>i|j "));
        assertEquals("x_y", DownloadBridge.sanitizeFileName("x\ny"));
        // A 300-character name is cut to 135 characters.
        assertEquals(135, DownloadBridge.sanitizeFileName("n".repeat(300)).length());
        // Null, blank, dot names and the generic word Download all get a SpotSong_ name followed
        // by digits.
        for (String generic : new String[]{null, " ", ".", "..", "Download"}) {
            assertTrue(DownloadBridge.sanitizeFileName(generic).matches("SpotSong_\\d+"));
        }
        // A missing name has no extension to keep, so the tags do not name the file.
        assertNull(CoverStore.buildTrackName(a, StubMediaStore.audioUri(1), null, null, "audio/flac"));
    }

    @Test
    public void beginTakesOneBoundedWholeSize() throws Exception {
        WebView site = openSite();
        DownloadBridge page = (DownloadBridge) shadowOf(site).getJavascriptInterface("SpotBlob263");
        // A session set by hand with id s; begin must name that same id.
        page.session = new MediaExport(site, "s", "blob:x", "audio/flac");
        assertFalse(page.begin("other", "t", "", 10));
        // The size must be a positive whole number of at most 768 MiB; 0, a negative, NaN, a
        // fraction and one byte over are all refused.
        for (double bad : new double[]{0, -1, Double.NaN, 1.5, 768d * 1024 * 1024 + 1}) assertFalse(page.begin("s", "t", "", bad));
        // Exactly 768 MiB is accepted; with an empty title the name comes from the blob URL, its
        // colon turned into an underscore, and an empty type keeps the session's hint.
        assertTrue(page.begin("s", "", "", 768d * 1024 * 1024));
        assertEquals("blob_x", page.session.requestedName);
        assertEquals("audio/flac", page.session.mimeHint);
        // A second begin on the same session is refused.
        assertFalse(page.begin("s", "t", "", 10));
    }

    @Test
    public void chunksFollowBeginStayInSizeAndAnAbortDiscards() throws Exception {
        chooseFolder(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        WebView site = openSite();
        DownloadBridge page = (DownloadBridge) shadowOf(site).getJavascriptInterface("SpotBlob263");
        // Ten bytes starting with the FLAC signature, half of the 20 the begin will declare.
        String ten = Base64.getEncoder().encodeToString(bytes("fLaC\0\0\0\"\20\0"));
        page.session = new MediaExport(site, "c", "blob:x", "");
        // A chunk before begin is refused.
        assertFalse(page.chunk("c", ten));
        assertTrue(page.begin("c", "Song", "", 20));
        // Finish is refused while fewer bytes than declared have arrived: first 0 of 20, then 10
        // of 20.
        assertFalse(page.finish("c"));
        assertTrue(page.chunk("c", ten));
        assertFalse(page.finish("c"));
        // The first chunk has already created Song.flac in the folder.
        assertEquals("[Song.flac]", Arrays.toString(folder().list()));
        // Eleven more bytes would make 21, past the declared 20, so the chunk is refused, the
        // session is dropped and the partial file deleted.
        assertFalse(page.chunk("c", Base64.getEncoder().encodeToString(new byte[11])));
        assertNull(page.session);
        assertEquals(0, folder().list().length);
        assertEquals("No se guardó la descarga: Tamaño incorrecto", a.downloadDialog.messageView.getText().toString());

        page.session = new MediaExport(site, "f", "blob:x", "");
        assertTrue(page.begin("f", "Song", "", 20));
        assertTrue(page.chunk("f", ten));
        // A read failure reported by the page ends the session: later chunks are refused, the file
        // is removed and the dialog asks to check the connection.
        page.fail("f", "read");
        assertFalse(page.chunk("f", ten));
        assertEquals(0, folder().list().length);
        assertEquals("La descarga no terminó. Comprueba la conexión e inténtalo nuevamente.", a.downloadDialog.messageView.getText().toString());
    }

    ShadowDownloadManager.ShadowRequest siteHttpsDownload(WebView site) {
        // An https download from the site goes to DownloadManager; the request returned is the one
        // whose id the activity keeps in downloadId.
        shadowOf(site).getDownloadListener().onDownloadStart("https://flacdownloader.com/f/1", "Mozilla/5.0",
                "attachment; filename=\"Tono.flac\"", "audio/flac", 5311);
        return shadowOf(shadowOf(a.getSystemService(DownloadManager.class)).getRequest(a.downloadId));
    }

    /**
     * Advances the main looper by 760 ms so the app's DownloadManager poll runs before the next
     * assertion.
     */
    void poll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(760)); }

    @Test
    public void siteHttpsDownloadIsPolledToItsEnd() throws Exception {
        WebView site = openSite();
        ShadowDownloadManager.ShadowRequest request = siteHttpsDownload(site);
        assertEquals("https://flacdownloader.com/f/1", request.getUri().toString());
        // Saved in the public Download folder under the disposition's name.
        assertTrue(request.getDestination().getPath().endsWith("/Download/Tono.flac"));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(4000);
        request.setBytesSoFar(1000);
        poll();
        // 1000 of 4000 bytes gives 25 percent.
        assertEquals(25, a.downloadDialog.progress);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        poll();
        assertEquals("success", a.downloadDialog.state);

        siteHttpsDownload(site).setStatus(DownloadManager.STATUS_FAILED);
        poll();
        assertEquals("El gestor de Android no pudo completar la descarga.", a.downloadDialog.messageView.getText().toString());
        siteHttpsDownload(site);
        // Removing the entry makes the next status query find nothing.
        a.getSystemService(DownloadManager.class).remove(a.downloadId);
        poll();
        assertEquals("No se pudo comprobar la descarga: La descarga ya no está disponible en Android.", a.downloadDialog.messageView.getText().toString());
        siteHttpsDownload(site);
        // A raised poll count makes the next poll give up, and the app clears downloadId to -1.
        a.downloadPollCount = 1400;
        poll();
        assertEquals("Se agotó el tiempo de espera. Revisa Descargas.", a.downloadDialog.messageView.getText().toString());
        assertEquals(-1, a.downloadId);

        int requests = shadowOf(a.getSystemService(DownloadManager.class)).getRequestCount();
        // An https URL on another host starts no request.
        shadowOf(site).getDownloadListener().onDownloadStart("https://example.com/a.flac", "UA", null, "audio/flac", 1);
        assertEquals(requests, shadowOf(a.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void dialogCancelDiscardsAndLeavingAsksFirst() throws Exception {
        chooseFolder(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        WebView site = openSite();
        DownloadBridge page = (DownloadBridge) shadowOf(site).getJavascriptInterface("SpotBlob263");
        Start.call(site, "SpotDownloadUI266", "preparing()");
        Start.run(20);
        page.session = new MediaExport(site, "c", "blob:x", "");
        page.begin("c", "Song", "", 20);
        page.chunk("c", Base64.getEncoder().encodeToString(bytes("fLaC\0\0\0\"\20\0")));
        // While a session is writing, the dialog's button offers cancelling.
        assertEquals("Cancelar", a.downloadDialog.button.getText().toString());
        // Cancelling discards the session and its partial file and closes the dialog.
        a.downloadDialog.button.performClick();
        assertNull(page.session);
        assertEquals(0, folder().list().length);
        assertFalse(a.downloadDialog.dialog.isShowing());

        siteHttpsDownload(site);
        // With a system download under way, back asks before leaving instead of closing the
        // overlay.
        a.onBackPressed();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        ViewGroup header = (ViewGroup) a.overlayLayout.getChildAt(0);
        // Header children 3 and 4 ask as well, making three alert dialogs in all, and the overlay
        // stays open until one is confirmed.
        header.getChildAt(3).performClick();
        header.getChildAt(4).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(3, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        assertNotNull(a.overlayLayout);
        // Confirming closes the overlay and empties the WebView stack.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(20);
        assertNull(a.overlayLayout);
        assertTrue(a.webViewStack.isEmpty());
    }

    @Test
    public void prepareTimesOutAfterAFailure() throws Exception {
        WebView site = openSite();
        Start.call(site, "SpotDownloadUI266", "preparing()");
        Start.run(20);
        // A failure report alone does not end the dialog: it stays preparing after 19 s and shows
        // the failure once 21 s have passed.
        Start.call(site, "SpotDownloadUI266", "failed(503)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals("preparing", a.downloadDialog.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("failed", a.downloadDialog.state);
        assertEquals("El sitio no entregó el archivo. Intenta de nuevo.", a.downloadDialog.messageView.getText().toString());
    }

    @Test
    public void officialWebsiteKeepsItsHostAndSendsTheRestOut() throws Exception {
        // The official site opens in its own activity from the started intent.
        Start.call(a.webView, "SpotAndroid", "openOfficialWebsite295()");
        Start.run(20);
        Intent opened = shadowOf(a).getNextStartedActivity();
        SpotWebsiteActivity295 w = Robolectric.buildActivity(SpotWebsiteActivity295.class, opened).setup().get();
        WebView view = w.webView;
        assertEquals("https://music-site.example/", shadowOf(view).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        // Same-host main-frame links and any subframe load stay in the view.
        assertFalse(client.shouldOverrideUrlLoading(view, Start.link("https://music-site.example/news", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, Start.link("https://ads.example/frame", false)));
        // javascript: URLs are swallowed without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(view, Start.link("javascript:alert(1)", true)));
        assertNull(shadowOf(w).getNextStartedActivity());
        // A subdomain counts as another host and is handed to an outside activity.
        assertTrue(client.shouldOverrideUrlLoading(view, Start.link("https://shop.music-site.example/", true)));
        assertEquals("https://shop.music-site.example/", shadowOf(w).getNextStartedActivity().getDataString());
        // An http download is ignored, while an https one is handed out.
        shadowOf(view).getDownloadListener().onDownloadStart("http://music-site.example/a.zip", "UA", null, "application/zip", 1);
        assertNull(shadowOf(w).getNextStartedActivity());
        shadowOf(view).getDownloadListener().onDownloadStart("https://music-site.example/a.zip", "UA", null, "application/zip", 1);
        assertEquals("https://music-site.example/a.zip", shadowOf(w).getNextStartedActivity().getDataString());

        // The progress bar shows partial progress and hides itself at 100.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, w.progressBar.getProgress());
        assertEquals(View.VISIBLE, w.progressBar.getVisibility());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, w.progressBar.getVisibility());
        // Back first goes back in the page history and finishes the activity only when there is
        // none.
        shadowOf(view).setCanGoBack(true);
        w.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(w.isFinishing());
        shadowOf(view).setCanGoBack(false);
        w.onBackPressed();
        assertTrue(w.isFinishing());
    }
}
