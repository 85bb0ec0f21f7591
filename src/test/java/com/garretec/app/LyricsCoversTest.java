/*
 * Drives the app's page bridge from Robolectric tests covering lyrics, album covers, artist
 * portraits and the network rules behind them. Each test sends a script line to the WebView bridge
 * named "SpotAndroid" and then waits for the script the app sends back to the page, parsing that
 * script's arguments as JSON. Start.scripts is shared with whatever adds the replies, so it is
 * only read or changed under its own lock. Songs come from the stub media store through scan(),
 * and file pickers are answered through Robolectric's shadow activity. Fetch limits, redirects,
 * HTTPS and per-host back-off are checked by calling MainActivity's fetch helpers directly.
 */
package com.garretec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.download.ArtistImageCache;
import app.download.ArtistMatchComparator;
import app.download.RetryLaterException;

/** The lyrics, cover and artist-photo jobs of the page, against the web stand-in (stubs/webstub.py). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class LyricsCoversTest {
    /**
     * A fresh activity with a loaded page is built before each test, and every helper below works
     * against its WebView.
     */
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // Drops replies left over from an earlier test, so reply() can only match scripts sent
        // during this test.
        synchronized (Start.scripts) { Start.scripts.clear(); }
        // The page is loaded right after launch, so a test's first call already goes to a loaded
        // page.
        activity = Start.launch().get();
        Start.loadPage(activity);
    }

    /**
     * Calls return nothing; the app's answer arrives later as a page script that reply() picks up.
     */
    void call(String line) throws Exception {
        Start.call(activity.webView, "SpotAndroid", line);
    }

    /** Waits up to 20 s for the next page script that starts with the prefix, and takes it. */
    static String reply(String prefix) throws Exception {
        // 400 rounds of 50 ms give the 20-second budget. Because a matched script is removed, a
        // second reply() with the same prefix waits for the next one, which the busy-search test
        // relies on.
        for (int i = 0; i < 400; i++) {
            synchronized (Start.scripts) {
                // Removing inside the for-each is allowed here only because the method returns at
                // once, so the iterator is never advanced after the change.
                for (String script : Start.scripts) if (script.startsWith(prefix)) { Start.scripts.remove(script); return script; }
            }
            // The wait happens outside the synchronized block, so the lock is not held while time
            // passes.
            Start.run(50);
        }
        // The message lists what did arrive, which shows whether the answer came under another
        // name.
        throw new AssertionError("no " + prefix + " in " + Start.scripts);
    }

    /** The arguments of a page call such as {@code name("a",1,[...])}. */
    static JSONArray args(String script) throws Exception {
        // Keeps the text between the first '(' and the last ')' and wraps it in brackets. For
        // example, receiveLyrics("u","x") becomes the array ["u","x"].
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
    }

    byte[] served(String url) throws Exception {
        // Fetches a URL through the WebView's request handling, as the page would, and reads the
        // whole response body.
        return Start.request(activity.webView, url).getData().readAllBytes();
    }

    static byte[] data(String name) throws IOException {
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds stubs/data.
        return Files.readAllBytes(Paths.get("stubs/data", name));
    }

    /** Scans the stub library and returns the uri of its song with the given MediaStore id. */
    String song(int id) throws Exception {
        // After asking for a scan, it polls for up to 400 × 50 ms until nativeUris lists the uri.
        // If the uri never appears, it is still returned and the test fails later on.
        String uri = "content://media/external/audio/media/" + id;
        call("scan()");
        for (int i = 0; i < 400 && !activity.nativeUris.contains(uri); i++) Start.run(50);
        return uri;
    }

    /** Answers the file picker the app opened last with the file, or cancels it when file is null. */
    void pick(File file) {
        // The picker must already have been started by the previous call. Taking it from the
        // shadow consumes it, so each pick answers exactly one request.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Returns the message of whatever the call throws and fails the test if it returns normally,
     * so tests can compare messages such as "HTTPS required".
     */
    static String error(Callable<?> fetch) {
        try {
            fetch.call();
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("no error");
    }

    /**
     * Lyrics are read from song 2's tag until a saved copy exists, which then wins. A blank save
     * is refused, and song 1, which has neither, gives an empty string.
     */
    @Test
    public void lyricsComeFromTheSavedFileElseFromTheSongsTags() throws Exception {
        String uri = song(2);
        // The lyrics are written into the stub file's tag and committed to disk, so the app has to
        // read them from the file itself.
        AudioFile mp3 = AudioFileIO.read(StubMediaStore.file(StubMediaStore.item(Uri.parse(uri))));
        mp3.getTagOrCreateAndSetDefault().setField(FieldKey.LYRICS, "Sube la marea");
        mp3.commit();
        call("lyrics('" + uri + "')");
        assertEquals("Sube la marea", args(reply("receiveLyrics(")).getString(1));
        // A text of a single space is refused: the third argument of lyricsSaved is false.
        call("saveLyrics('" + uri + "', ' ', 's1')");
        assertEquals(false, args(reply("lyricsSaved(")).getBoolean(2));
        call("saveLyrics('" + uri + "', '[00:01.00] uno', 's2')");
        // The JSON text escapes every slash as "\/", so the slashes are put back before comparing
        // with the plain uri.
        assertEquals("[\"" + uri + "\",\"s2\",true]", args(reply("lyricsSaved(")).toString().replace("\\/", "/"));
        call("lyrics('" + uri + "')");
        assertEquals("[00:01.00] uno", args(reply("receiveLyrics(")).getString(1));
        call("lyrics('" + song(1) + "')");
        assertEquals("", args(reply("receiveLyrics(")).getString(1));
    }

    @Test
    public void importedLyricsFileBecomesTheSongsLyrics() throws Exception {
        String uri = song(1);
        File lrc = new File(activity.getCacheDir(), "import.lrc");
        // The file starts with a byte order mark that the expected lyrics lack, so the import must
        // strip it.
        Files.write(lrc.toPath(), "\uFEFF[00:01.00] Hola".getBytes(StandardCharsets.UTF_8));
        call("importLyrics('" + uri + "')");
        pick(lrc);
        // The prefix holds the uri with escaped slashes because that is how it appears inside the
        // script's JSON string.
        assertEquals("[00:01.00] Hola", args(reply("receiveLyrics(\"" + uri.replace("/", "\\/"))).getString(1));
        call("importLyrics('" + uri + "')");
        // A cancelled picker answers lyricsImportCancelled() and leaves the imported lyrics in
        // place, as the next lyrics() shows.
        pick(null);
        reply("lyricsImportCancelled()");
        call("lyrics('" + uri + "')");
        assertEquals("[00:01.00] Hola", args(reply("receiveLyrics(")).getString(1));
    }

    @Test
    public void lyricsSearchAnswersResultsBusyAndNetwork() throws Exception {
        String uri = song(1);
        call("searchLyrics('" + uri + "', ' ', 'q0')"); // an empty query is dropped and holds nothing up
        call("searchLyrics('" + uri + "', 'Luna Verde Marea', 'q1')");
        // q2 arrives while q1 is still running, so q2 is answered first with "busy" as its fourth
        // argument. q1's results follow with an empty error.
        call("searchLyrics('" + uri + "', 'Luna Verde Marea', 'q2')");
        assertEquals("busy", args(reply("lyricsSearchResults(")).getString(3));
        JSONArray found = args(reply("lyricsSearchResults("));
        assertEquals("q1", found.getString(1));
        assertEquals("", found.getString(3));
        JSONObject hit = found.getJSONArray(2).getJSONObject(0);
        assertEquals("Marea Alta / Luna Verde / Jardín de Noche / 201", hit.getString("title") + " / " + hit.getString("artist")
                + " / " + hit.getString("album") + " / " + hit.getInt("duration"));
        assertTrue(hit.getString("lyrics").startsWith("[00:12.40] Sube la marea"));
        // A TLS context set up with no trust managers makes every HTTPS handshake fail, so q3
        // reports "network" with no results. The finally block puts the original factory back so
        // other tests can still connect.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNothing = SSLContext.getInstance("TLS");
        trustsNothing.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
        try {
            call("searchLyrics('" + uri + "', 'Luna Verde Marea', 'q3')");
            JSONArray failed = args(reply("lyricsSearchResults("));
            assertEquals("q3 0 network", failed.getString(1) + " " + failed.getJSONArray(2).length() + " " + failed.getString(3));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
    }

    @Test
    public void savedCoverIsServedAndCopiedToTheAlbum() throws Exception {
        String first = song(1), second = song(2);
        // The release group of "Jardín de Noche" in the stand-in's catalog (a name-based UUID).
        String front = "https://coverartarchive.org/release-group/41520964-18de-52b0-acf3-e0460bcaa101/front-500";
        // A URL on example.com is refused with false, while the Cover Art Archive URL is accepted
        // with true.
        call("saveCover('" + first + "', 'https://example.com/front-500', 'v1')");
        assertEquals(false, args(reply("coverSaved(")).getBoolean(2));
        call("saveCover('" + first + "', '" + front + "', 'v2')");
        assertEquals(true, args(reply("coverSaved(")).getBoolean(2));
        // The saved cover is then served by the spot.local cover handler for that song's uri.
        byte[] cover = served("https://spot.local/cover?uri=" + Uri.encode(first));
        assertTrue(cover.length > 0);
        // Only the second song is reported back, because id 99 is not in the stub library.
        call("copyAlbumCover('" + first + "', '[\"" + second + "\",\"content://media/external/audio/media/99\"]', 'k1')");
        assertEquals("[\"k1\",[\"" + second + "\"]]", args(reply("albumCoverSaved(")).toString().replace("\\/", "/"));
        assertArrayEquals(cover, served("https://spot.local/cover?uri=" + Uri.encode(second)));
        // A data: URI carrying a base64 JPEG is accepted as well, and it replaces the copied
        // cover, so the served bytes change.
        String jpeg = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(data("cover-b.jpg"));
        call("saveCover('" + second + "', '" + jpeg + "', 'v3')");
        assertEquals(true, args(reply("coverSaved(")).getBoolean(2));
        assertTrue(!Arrays.equals(cover, served("https://spot.local/cover?uri=" + Uri.encode(second))));
    }

    @Test
    public void artistCoverSearchPutsWikipediaFirstAndAnswersRateWithin1100Ms() throws Exception {
        // Waiting out a full second first ensures the first search is not limited by requests from
        // earlier work.
        Thread.sleep(1100); // MusicBrainz answers one request a second
        call("searchArtistCovers('artist:Luna Verde', 'Luna Verde', 't1')");
        // Matching on the key and token ties the reply to this search. The Wikipedia image must
        // come first and the album cover last.
        JSONArray found = args(reply("coverSearchResults(\"artist:Luna Verde\",\"t1\""));
        JSONArray items = found.getJSONArray(2);
        assertEquals("", found.getString(3));
        assertEquals("Luna Verde", items.getJSONObject(0).getString("title"));
        assertTrue(items.getJSONObject(0).getString("image").startsWith("https://upload.wikimedia.org/"));
        JSONObject album = items.getJSONObject(items.length() - 1);
        assertEquals("Jardín de Noche", album.getString("title"));
        assertTrue(album.getString("image").matches("https://coverartarchive\\.org/release-group/[0-9a-f-]{36}/front-500"));
        // A second search within the same second answers at once with an empty list and the "rate"
        // error.
        call("searchCovers('artist:x', 'Golden Hour', 't2')");
        assertEquals("coverSearchResults(\"artist:x\",\"t2\",[],\"rate\")", reply("coverSearchResults("));
    }

    @Test
    public void artistPhotosAreFoundThroughWikipediaWikidataAndCommonsAndServed() throws Exception {
        // Luna Verde has an English Wikipedia page; El Faro Norte only a Wikidata item with a Commons image.
        call("artistPhotos('[\"Luna Verde\",\"\"]', false, false)");
        call("artistPhotos('[\"El Faro Norte\"]', true, false)");
        // The two lookups may finish in either order, so the names are collected and sorted before
        // comparing.
        List<String> ready = new ArrayList<>();
        for (int i = 0; i < 2; i++) ready.add(args(reply("artistPortraitReady(")).getString(0));
        ready.sort(null);
        assertEquals(Arrays.asList("El Faro Norte", "Luna Verde"), ready);
        byte[] full = served("https://spot.local/artist-cover?artist=El%20Faro%20Norte&size=full");
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the full-size portrait is served as a
        // JPEG.
        assertTrue(full.length > 0 && (full[0] & 0xff) == 0xff && (full[1] & 0xff) == 0xd8);
        // Lookups use the normalised name, so lower case and a "(feat. X)" suffix still find the
        // portrait.
        assertTrue(served("https://spot.local/artist-cover?artist=luna%20verde%20(feat.%20X)").length > 0);
    }

    @Test
    public void savedArtistCoverIsServedAndOutlivesClearCache() throws Exception {
        call("saveArtistCover('Dana Sol', 'https://example.com/dana.jpg', 'a1')");
        // The example.com image is refused and no portrait is produced. The Commons URL below is
        // accepted and announced with artistPortraitReady.
        assertEquals("artistCoverSaved(\"Dana Sol\",\"a1\",false)", reply("artistCoverSaved("));
        String image = "https://upload.wikimedia.org/wikipedia/commons/thumb/2/2f/Luna_Verde_2021.jpg/800px-Luna_Verde_2021.jpg";
        call("saveArtistCover('Dana Sol', '" + image + "', 'a2')");
        assertEquals("artistCoverSaved(\"Dana Sol\",\"a2\",true)", reply("artistCoverSaved("));
        assertEquals("Dana Sol", args(reply("artistPortraitReady(")).getString(0));
        byte[] portrait = served("https://spot.local/artist-cover?artist=Dana%20Sol&size=full");
        assertTrue(portrait.length > 0);
        // A stray file in the cache's artist-art folder represents temporary art. clearCache
        // deletes it, yet the saved portrait is still served unchanged.
        File temporary = new File(activity.getCacheDir(), "artist-art/old.img");
        temporary.getParentFile().mkdirs();
        assertTrue(temporary.createNewFile());
        call("clearCache()");
        // The status script starts with a check on the page's language, so only its English text
        // is matched.
        reply("status(language==='en'?\"Temporary cache cleared.");
        assertTrue(!temporary.exists());
        assertArrayEquals(portrait, served("https://spot.local/artist-cover?artist=Dana%20Sol&size=full"));
    }

    @Test
    public void artistNamesAreNormalisedAndScored() throws Exception {
        // Runs of whitespace collapse, the ends are trimmed, and a "(feat. …)" or " ft. …" tail is
        // dropped.
        assertEquals("Niña Brava", ArtistImageCache.normalizeName("  Niña\t Brava (feat. DJ Cometa) "));
        assertEquals("Kai Moreno", ArtistImageCache.normalizeName("Kai Moreno ft. Dana Sol"));
        assertEquals("KAI", ArtistImageCache.normalizeName("\uff2b\uff21\uff29")); // NFKC folds full-width letters
        // hashKey ignores case and a "featuring" tail, so both spellings map to the same key.
        assertEquals(ArtistImageCache.hashKey("Luna Verde"), ArtistImageCache.hashKey("LUNA VERDE featuring X"));
        JSONObject rapper = page("Kai Moreno", "American rapper");
        JSONObject song = page("Kai Moreno", "2019 song");
        JSONObject partial = page("Kai Moreno discography", "");
        // Exact title with "rapper" scores 62, exact title described as a song scores 32, and a
        // title that only contains the name scores 20. The query's case doesn't matter, and the
        // comparator orders higher scores first.
        assertEquals(62, MainActivity.scoreArtistMatch(rapper, "kai moreno"));
        assertEquals(32, MainActivity.scoreArtistMatch(song, "Kai Moreno"));
        assertEquals(20, MainActivity.scoreArtistMatch(partial, "Kai Moreno"));
        List<JSONObject> pages = new ArrayList<>(Arrays.asList(song, partial, rapper));
        pages.sort(new ArtistMatchComparator(activity, "Kai Moreno"));
        assertEquals(Arrays.asList(rapper, song, partial), pages);
        assertTrue(MainActivity.isArtistEntry(rapper));
        // A page with a disambiguation page prop is not taken as an artist. put changes rapper
        // itself, which is why this comes after the sort.
        assertTrue(!MainActivity.isArtistEntry(rapper.put("pageprops", new JSONObject().put("disambiguation", ""))));
        JSONObject label = new JSONObject().put("label", "Bruma").put("description", "Peruvian indie band");
        // An exact label with a band description scores 62, a longer label with an empty
        // description scores 25, and a missing entry scores -1000.
        assertEquals(62, MainActivity.scoreLabelMatch(label, "bruma"));
        assertEquals(25, MainActivity.scoreLabelMatch(label.put("label", "Bruma band").put("description", ""), "Bruma"));
        assertEquals(-1000, MainActivity.scoreLabelMatch(null, "Bruma"));
    }

    /**
     * Builds only the page shape the scorers read: a title, plus terms.description as a
     * one-element array.
     */
    static JSONObject page(String title, String description) throws Exception {
        return new JSONObject().put("title", title)
                .put("terms", new JSONObject().put("description", new JSONArray().put(description)));
    }

    @Test
    public void fetchesBackOffPerHostOn503WithRetryAfter() throws Exception {
        String search = "https://musicbrainz.org/ws/2/release-group/?fmt=json&query=faro";
        try {
            activity.fetchHttpsBytes(search, 1_000_000);
            activity.fetchHttpsBytes(search, 1_000_000); // within 1 s: 503, Retry-After: 1
            fail();
        } catch (RetryLaterException e) {
            assertEquals(60_000, e.delayMs); // Retry-After has a floor of 60 s
        }
        // The per-host deadline is kept in hostBackoffUntil. The next fetch is refused from that
        // map with the time left, and the deadline stays the same.
        long until = activity.hostBackoffUntil.get("musicbrainz.org");
        try {
            activity.fetchHttpsBytes(search, 1_000_000);
            fail();
        } catch (RetryLaterException e) {
            assertTrue(e.delayMs <= 60_000 && e.delayMs > 55_000); // refused without asking
        }
        assertEquals(until, (long) activity.hostBackoffUntil.get("musicbrainz.org"));
        // The back-off is kept per host, so lrclib.net still answers.
        assertTrue(activity.fetchHttpsBytes("https://lrclib.net/api/search?q=faro", 100_000).length > 0); // other hosts still answer
        // MusicBrainz asked through fetchAllowedUrl within the second: the cover searches pause.
        try {
            // fetchAllowedUrl turns the refusal into an IOException "rate" and pushes
            // rateLimitUntil about 60 s ahead.
            MainActivity.fetchAllowedUrl(activity, search, 1_000_000);
            fail();
        } catch (IOException e) {
            assertEquals("rate", e.getMessage());
        }
        assertTrue(activity.rateLimitUntil > System.currentTimeMillis() + 59_000);
    }

    @Test
    public void redirectsAreFollowedOnlyOverHttpsAndToAllowedHosts() throws Exception {
        // Commons sends the file on to upload.wikimedia.org; the Cover Art Archive to http://archive.org.
        assertArrayEquals(data("portrait.jpg"), activity.fetchHttpsBytes("https://commons.wikimedia.org/wiki/Special:Redirect/file/Luna_Verde_2021.jpg", 1_000_000));
        String front = "https://coverartarchive.org/release-group/41520964-18de-52b0-acf3-e0460bcaa101/front-500";
        assertEquals("HTTPS required", error(() -> activity.fetchHttpsBytes(front, 1_000_000)));
        assertEquals("HTTPS required", error(() -> activity.fetchHttpsBytes("http://en.wikipedia.org/w/api.php", 1_000_000)));
        // fetchAllowedUrl still delivers the front image, matching cover-a.jpg byte for byte.
        assertArrayEquals(data("cover-a.jpg"), MainActivity.fetchAllowedUrl(activity, front, 1_000_000));
        // An http scheme, an upload.wikimedia.org URL asked for directly, and a host that only
        // begins with an allowed name are all refused with "Invalid host".
        assertEquals("Invalid host", error(() -> MainActivity.fetchAllowedUrl(activity, front.replace("https:", "http:"), 1_000_000)));
        assertEquals("Invalid host", error(() -> MainActivity.fetchAllowedUrl(activity, "https://upload.wikimedia.org/wikipedia/commons/a/ab/x.jpg", 1_000_000)));
        assertEquals("Invalid host", error(() -> MainActivity.fetchAllowedUrl(activity, "https://coverartarchive.org.example.com/x", 1_000_000)));
    }

    @Test
    public void sizeLimitsAreKept() throws Exception {
        byte[] cover = data("cover-a.jpg");
        // readLimited accepts a stream exactly as long as the limit and fails when the limit is
        // one byte less.
        assertEquals(cover.length, MainActivity.readLimited(new ByteArrayInputStream(cover), cover.length).length);
        assertEquals("File too large", error(() -> MainActivity.readLimited(new ByteArrayInputStream(cover), cover.length - 1)));
        String front = "https://coverartarchive.org/release-group/41520964-18de-52b0-acf3-e0460bcaa101/front-500";
        // fetchAllowedUrl keeps the same limit on the cover it downloads.
        assertEquals("File too large", error(() -> MainActivity.fetchAllowedUrl(activity, front, cover.length - 1)));
        String uri = song(1);
        char[] lyrics = new char[200_001];
        Arrays.fill(lyrics, 'ñ'); // two UTF-8 bytes each: 400,002 bytes
        call("saveLyrics('" + uri + "', '" + new String(lyrics) + "', 's1')");
        // 400,002 bytes is under the limit, so the save succeeds.
        assertEquals(true, args(reply("lyricsSaved(")).getBoolean(2));
        Arrays.fill(lyrics, '€'); // three bytes each: over the 600,000-byte limit
        call("saveLyrics('" + uri + "', '" + new String(lyrics) + "', 's2')");
        assertEquals(false, args(reply("lyricsSaved(")).getBoolean(2));
        File lrc = new File(activity.getCacheDir(), "import.lrc");
        // 600,001 zero bytes is one byte over, so the import is refused with a status message
        // instead of lyrics.
        Files.write(lrc.toPath(), new byte[600_001]);
        call("importLyrics('" + uri + "')");
        pick(lrc);
        reply("status(language==='en'?\"Unable to import lyrics. Use an LRC or TXT file under 600 KB.\"");
    }
}
