/*
 * Exercises the library jobs the page asks the app for (scan, pick, new-music probe, track info,
 * favourites, delete, rename, covers and lyrics) against StubMediaStore rows and files. Each test
 * launches the activity and loads its page; helpers call the SpotAndroid bridge, wait for a script
 * by prefix and answer system confirmations through StubMediaStore.answer. Tests that touch songs
 * first run scan(), which fills the library and then clears the scripts so later waits see only
 * the job's own answer. Results are checked in the scripts sent, in the saved library.json and in
 * the tags written into the files. The last tests check directly the rules those jobs rest on.
 */
package com.garretec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import app.download.CoverStore;
import app.download.FolderDownloads;

import java.io.File;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The library jobs, from the page call to the page's answer, over the stub MediaStore. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class LibraryTest {
    /**
     * Stub media rows by id; 3, named RECORDING, is the one the scan is expected to leave out.
     */
    static final String FLAC = "content://media/external/audio/media/1", MP3 = "content://media/external/audio/media/2",
            RECORDING = "content://media/external/audio/media/3", DOWNLOAD = "content://media/external/downloads/4",
            COVERED = "content://media/external/audio/media/5";
    MainActivity activity;
    /**
     * The last intent-sender request already answered, so confirm waits for a newer one.
     */
    Object asked;

    @Before
    public void open() throws Exception {
        Start.scripts.clear();
        activity = Start.launch().get();
        Start.loadPage(activity);
    }

    Object call(String line) throws Exception { return Start.call(activity.webView, "SpotAndroid", line); }

    /** The scripts sent so far that start with the prefix. */
    static List<String> sent(String prefix) {
        List<String> found = new ArrayList<>();
        // Copies matches under the list's own lock so a script appended meanwhile cannot disturb
        // the loop.
        synchronized (Start.scripts) { for (String s : Start.scripts) if (s.startsWith(prefix)) found.add(s); }
        return found;
    }

    /** Runs the app until a script with the prefix reaches the page, and returns the last one. */
    static String await(String prefix) throws Exception {
        // Gives the app up to 300 runs, then fails with every script sent so far.
        for (int i = 0; i < 300 && sent(prefix).isEmpty(); i++) Start.run(10);
        List<String> found = sent(prefix);
        if (found.isEmpty()) fail("no " + prefix + " in " + Start.scripts);
        return found.get(found.size() - 1);
    }

    /** Waits for the system confirmation the app opens next, answers it, and returns its request code. */
    int confirm(boolean ok) throws Exception {
        // Waits while the latest request is still the one answered before.
        for (int i = 0; i < 300 && shadowOf(activity).getLastIntentSenderRequest() == asked; i++) Start.run(10);
        asked = shadowOf(activity).getLastIntentSenderRequest();
        StubMediaStore.answer(activity, ok);
        return shadowOf(activity).getLastIntentSenderRequest().requestCode;
    }

    static String jpegDataUrl() throws Exception {
        // A real JPEG from the stub data, sent as a data URL the way the page sends covers.
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(new File("stubs/data/cover-a.jpg").toPath()));
    }

    void scan() throws Exception {
        call("scan()");
        // Waits for the scan flag to clear and the first batch to arrive, then clears the scripts
        // so only later answers are searched.
        for (int i = 0; i < 300 && activity.libraryScanning.get(); i++) Start.run(10);
        await("appendNativeLibrary([{");
        Start.scripts.clear();
    }

    JSONArray savedLibrary() throws Exception {
        // Reads the library the app saves in its files directory.
        return new JSONArray(new String(Files.readAllBytes(new File(activity.getFilesDir(), "library.json").toPath()), StandardCharsets.UTF_8));
    }

    static Tag tags(String uri) throws Exception {
        // Reads the tags straight from the stub file behind the URI.
        return AudioFileIO.read(StubMediaStore.file(StubMediaStore.item(Uri.parse(uri)))).getTag();
    }

    // One test a job.

    @Test
    public void scanSendsTheLibraryWithoutRecordingsAndSavesIt() throws Exception {
        call("scan()");
        // A second scan call while one is running must not give a second still-finding status.
        call("scan()");
        assertEquals(1, sent("status(language==='en'?\"Pandora is still finding your music").size());
        for (int i = 0; i < 300 && activity.libraryScanning.get(); i++) Start.run(10);
        String batch = await("appendNativeLibrary([{");
        assertTrue(batch.contains("\"title\":\"Tono abierto\"") && batch.contains("\"artist\":\"Coro del Valle\""));
        // URIs appear encoded in the batch.
        assertTrue(batch.contains(Uri.encode(MP3)) && batch.contains(Uri.encode(DOWNLOAD)));
        assertFalse(batch.contains("Voice 001"));
        assertTrue(await("finishNativeLibrary(").startsWith("finishNativeLibrary(\"\","));
        // Four of the five rows are saved, the recording left out.
        assertEquals(4, savedLibrary().length());
    }

    @Test
    public void pickAddsTheChosenSongAndCancelChangesNothing() throws Exception {
        call("pick()");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("audio/*", picker.getType());
        // Cancelling the picker sends no songs.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_CANCELED, null);
        Start.run(200);
        assertTrue(sent("receiveNativeSongs").isEmpty());
        call("pick()");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse(MP3)));
        String song = await("receiveNativeSongs([");
        // The picked song arrives with the final flag true and the Seleccionadas folder.
        assertTrue(song.endsWith("],true)") && song.contains("\"title\":\"Tono de prueba\"") && song.contains("\"folder\":\"Seleccionadas\""));
    }

    @Test
    public void probeReportsASongAddedSinceTheScanOncePerCooldown() throws Exception {
        scan();
        // Moves both the looper and the system clock on by 25 s so the probe's cooldown since the
        // scan has passed.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        Start.run(300);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        Start.scripts.clear();
        Uri added = StubMediaStore.add("tone.mp3", "Music/", "Nueva.mp3", "audio/mpeg");
        call("probeNewMusic267()");
        // Only the song added after the scan is reported.
        assertEquals("spotPandoraNativePending267([" + JSONObject.quote(added.toString()) + "])", await("spotPandoraNativePending267"));
        // A second probe within the cooldown sends nothing.
        call("probeNewMusic267()");
        Start.run(300);
        assertEquals(1, sent("spotPandoraNativePending267").size());
    }

    @Test
    public void trackInfoAnswersForKnownSongsOnly() throws Exception {
        scan();
        call("trackInfo(\"" + FLAC + "\")");
        // Strips the call and its URI argument, leaving the info JSON.
        JSONObject info = new JSONObject(await("receiveTrackInfo(").replaceFirst("^receiveTrackInfo\\(\"[^\"]*\",", "").replaceFirst("\\)$", ""));
        assertEquals("Tono abierto", info.getString("title"));
        assertEquals("audio/flac", info.getString("mime"));
        assertTrue(info.getInt("bitrate") > 0);
        // A URI not in the library gets no answer.
        call("trackInfo(\"content://media/external/audio/media/99\")");
        Start.run(300);
        assertEquals(1, sent("receiveTrackInfo(").size());
    }

    @Test
    public void favouriteIsSavedAndSentAgainAfterARestart() throws Exception {
        scan();
        call("favorite(\"" + FLAC + "\", true)");
        Start.run(200);
        Start.scripts.clear();
        // A new activity reads the favourite back from the saved library.
        MainActivity restarted = Start.launch().get();
        Start.loadPage(restarted);
        String batch = await("appendNativeLibrary([{");
        JSONArray songs = new JSONArray(batch.substring("appendNativeLibrary(".length(), batch.length() - 1));
        // Only the FLAC is marked favourite, and every saved song is sent.
        for (int i = 0; i < songs.length(); i++) assertEquals(songs.getJSONObject(i).getString("uri").equals(FLAC), songs.getJSONObject(i).getBoolean("fav"));
        assertEquals(savedLibrary().length(), songs.length());
    }

    @Test
    public void deleteAsksTheSystemAndRemovesTheSongAndItsLyricsOnlyWhenConfirmed() throws Exception {
        scan();
        File lyrics = activity.lyricsFile(MP3);
        Files.write(lyrics.toPath(), "la la".getBytes(StandardCharsets.UTF_8));
        call("deleteSong(\"" + MP3 + "\")");
        // 42 is the delete confirmation's request code; declining keeps the song.
        assertEquals(42, confirm(false));
        assertTrue(await("status(").contains("Deletion cancelled."));
        call("deleteSong(\"" + MP3 + "\")");
        assertEquals(42, confirm(true));
        assertEquals("receiveSongDeleted(" + JSONObject.quote(MP3) + ")", await("receiveSongDeleted("));
        assertTrue(await("status(").contains("Song permanently deleted"));
        // Lyrics and the library entry go only after the delete is confirmed.
        assertFalse(lyrics.exists());
        assertFalse(savedLibrary().toString().contains("\\/media\\/2\""));
    }

    @Test
    public void renameWritesTheTitleIntoTheFileAndRenamesItAfterTheWriteConfirmation() throws Exception {
        scan();
        // A name that sanitizes to nothing opens no confirmation.
        call("renameSong(\"" + FLAC + "\", \"///\")");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        call("renameSong(\"" + FLAC + "\", \"Nuevo: nombre.flac\")");
        // 45 is the write confirmation's request code.
        assertEquals(45, confirm(true));
        JSONObject renamed = new JSONObject(await("receiveSongRenamed(").replaceFirst("^receiveSongRenamed\\(", "").replaceFirst("\\)$", ""));
        assertEquals(FLAC, renamed.getString("oldUri"));
        // The colon is dropped and the extension is kept out of the title.
        assertEquals("Nuevo nombre", renamed.getString("title"));
        assertEquals("Nuevo nombre.flac", renamed.getString("displayName"));
        assertTrue(await("status(").contains("Title embedded in the file and filename updated"));
        Tag tag = tags(FLAC);
        assertEquals("Nuevo nombre", tag.getFirst(FieldKey.TITLE));
        // Other tags survive the title edit.
        assertEquals("Coro del Valle", tag.getFirst(FieldKey.ARTIST));
        assertTrue(StubMediaStore.file(StubMediaStore.item(Uri.parse(FLAC))).getPath().endsWith("/Music/Nuevo nombre.flac"));
    }

    @Test
    public void embeddedCoverIsWrittenIntoTheFileAndServedAsTheSavedCover() throws Exception {
        scan();
        // The URIs go as a JSON string, followed by the cover as a data URL and a token.
        call("saveEmbeddedCover(" + JSONObject.quote(new JSONArray().put(MP3).toString()) + ", \"" + jpegDataUrl() + "\", \"t1\")");
        assertEquals(45, confirm(true));
        // The answer carries the token, the URI saved, an empty second list and an empty reason.
        assertEquals("embeddedCoverSaved(\"t1\",[" + JSONObject.quote(MP3) + "],[],\"\")", await("embeddedCoverSaved("));
        assertTrue(tags(MP3).getFirstArtwork().getBinaryData().length > 0);
        // The cover endpoint serves the same bytes the cover store saved.
        WebResourceResponse cover = Start.request(activity.webView, "https://spot.local/cover?uri=" + Uri.encode(MP3));
        assertEquals("image/jpeg", cover.getMimeType());
        assertArrayEquals(CoverStore.readCoverFile(activity, MP3), cover.getData().readAllBytes());
    }

    @Test
    public void coverServesThePictureEmbeddedInTheFileAndNothingForAnUnknownUri() throws Exception {
        scan();
        // The embedded picture is served unchanged; an unknown URI gets an empty body.
        WebResourceResponse cover = Start.request(activity.webView, "https://spot.local/cover?uri=" + Uri.encode(COVERED));
        assertEquals("image/jpeg", cover.getMimeType());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/cover-b.jpg").toPath()), cover.getData().readAllBytes());
        WebResourceResponse unknown = Start.request(activity.webView, "https://spot.local/cover?uri=" + Uri.encode("content://media/external/audio/media/99"));
        assertEquals(0, unknown.getData().readAllBytes().length);
    }

    // The rules the jobs rest on.

    @Test
    public void recordingsAreKnownByFolderWhateverTheTagsAndByNameOnlyWithoutTags() {
        // A recordings folder marks a file whatever its tags.
        assertTrue(MainActivity.isRecordingFile("Song", "Artist", "Album", "song.mp3", "Music/Call Recordings/"));
        // A recording-like name counts only when the tags are placeholders.
        assertTrue(MainActivity.isRecordingFile("x", "Artista desconocido", "Sin álbum", "my_recording 1.m4a", "Music/"));
        assertTrue(MainActivity.isRecordingFile("Nota de voz 3", "<unknown>", "", "a.m4a", null));
        // Real tags keep a file named recording, and prerecorded does not match.
        assertFalse(MainActivity.isRecordingFile("Recording", "Artist", "Album", "recording.mp3", "Music/"));
        assertFalse(MainActivity.isRecordingFile("Prerecorded", "", "", "prerecorded.mp3", "Music/"));
    }

    @Test
    public void batchesHoldAtMost75SongsAndAnOlderGenerationIsDropped() throws Exception {
        ArrayList<JSONObject> songs = new ArrayList<>();
        for (int i = 0; i < 160; i++) songs.add(new JSONObject().put("uri", "content://x/" + i));
        Start.run(300);
        Start.scripts.clear();
        // A batch for an older generation is dropped without any script.
        activity.appendLibraryBatch(songs, 0, activity.libraryGeneration - 1);
        Start.run(100);
        assertTrue(sent("appendNativeLibrary(").isEmpty());
        activity.appendLibraryBatch(songs, 0, activity.libraryGeneration);
        await("finishNativeLibrary(");
        List<String> batches = sent("appendNativeLibrary(");
        assertEquals(3, batches.size());
        int[] sizes = { 75, 75, 10 };
        // 160 songs go as 75, 75 and 10; substring(20) skips the 20 characters of
        // "appendNativeLibrary(".
        for (int i = 0; i < 3; i++) assertEquals(sizes[i], new JSONArray(batches.get(i).substring(20, batches.get(i).length() - 1)).length());
    }

    @Test
    public void aDeleteRefusedForLackOfAccessAsksForAccessThenDeletes() throws Exception {
        scan();
        // Called directly: the row has no access yet, so the file stays until access is confirmed.
        activity.deleteSong(FLAC);
        assertTrue(StubMediaStore.file(StubMediaStore.item(Uri.parse(FLAC))).exists());
        assertEquals(42, confirm(true));
        assertEquals("receiveSongDeleted(" + JSONObject.quote(FLAC) + ")", await("receiveSongDeleted("));
        assertTrue(StubMediaStore.rows.stream().noneMatch(row -> row.getAsLong("_id") == 1));
    }

    @Test
    public void aCancelledWriteConfirmationTellsThePageAndWritesNothing() throws Exception {
        scan();
        byte[] before = Files.readAllBytes(StubMediaStore.file(StubMediaStore.item(Uri.parse(MP3))).toPath());
        call("saveEmbeddedCover(" + JSONObject.quote(new JSONArray().put(MP3).toString()) + ", \"" + jpegDataUrl() + "\", \"t2\")");
        // A declined write answers cancelled with empty lists, and the file is unchanged.
        assertEquals(45, confirm(false));
        assertEquals("embeddedCoverSaved(\"t2\",[],[],\"cancelled\")", await("embeddedCoverSaved("));
        assertArrayEquals(before, Files.readAllBytes(StubMediaStore.file(StubMediaStore.item(Uri.parse(MP3))).toPath()));
    }

    @Test
    public void savedLyricsFollowASongWhoseRenameGaveItANewUri() throws Exception {
        scan();
        call("saveLyrics(\"" + MP3 + "\", \"Sube la marea\", \"s1\")");
        assertTrue(await("lyricsSaved(").endsWith("true)"));
        // A renamed document gets a new uri from its provider.
        String moved = "content://" + StubDocuments.AUTHORITY + "/document/primary%3AMusic%2FNuevo.mp3";
        // The lyrics saved under the old URI must be found under the new one.
        activity.updateRenamedSong(MP3, moved, "Nuevo", "Nuevo.mp3");
        call("lyrics(\"" + moved + "\")");
        assertTrue(await("receiveLyrics(").endsWith(",\"Sube la marea\")"));
    }

    @Test
    public void aCustomTitleIsKeptThroughEveryRescan() throws Exception {
        scan();
        // A title marked custom survives two further scans.
        activity.songLibrary.get(MP3).put("title", "Mi versión").put("customTitle", true);
        scan();
        scan();
        assertEquals("Mi versión", activity.songLibrary.get(MP3).getString("title"));
    }

    @Test
    public void shiftingTheRestOfAFileMovesEveryBlockIntactEitherWay() throws Exception {
        long chunk = TagOptionSingleton.getInstance().getWriteChunkSize();
        // An 8-byte write chunk makes the 35 bytes after position 10 span several blocks, the last
        // one partial.
        TagOptionSingleton.getInstance().setWriteChunkSize(8);
        try {
            byte[] data = new byte[45];
            for (int i = 0; i < data.length; i++) data[i] = (byte) i;
            // Shrinks by 3 and grows by 5; the tail must move whole each time.
            for (int delta : new int[]{-3, 5}) {
                File file = File.createTempFile("shift", ".bin");
                Files.write(file.toPath(), data);
                try (SeekableByteChannel channel = Files.newByteChannel(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                    channel.position(10);
                    FolderDownloads.shiftFileBytes(channel, delta);
                }
                byte[] after = Files.readAllBytes(file.toPath());
                assertEquals(45 + delta, after.length);
                assertArrayEquals(Arrays.copyOfRange(data, 10, 45), Arrays.copyOfRange(after, 10 + delta, 45 + delta));
            }
        } finally {
            // Restores the shared chunk size so later tests are not affected.
            TagOptionSingleton.getInstance().setWriteChunkSize(chunk);
        }
    }

    @Test
    public void aTagEditThatFailsLeavesTheFileAsItWasAndNoBackupBehind() throws Exception {
        // An HTML file stored under an MP3 name; access is granted so the failure comes from
        // tagging, not permission.
        Uri broken = StubMediaStore.add("not-audio.html", "Music/", "broken.mp3", "audio/mpeg");
        StubMediaStore.granted.add(Long.parseLong(broken.getLastPathSegment()));
        File file = StubMediaStore.file(StubMediaStore.item(broken));
        byte[] before = Files.readAllBytes(file.toPath());
        try {
            FolderDownloads.editTagsSafely(activity, broken, "Title", null);
            fail("a file that is not audio was tagged");
        } catch (Exception expected) {
            // jaudiotagger refuses it
        }
        // The failed edit leaves the bytes as they were and nothing in tag-recovery.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        String[] left = new File(activity.getFilesDir(), "tag-recovery").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void coverTypeIsSniffedFromTheImageBytes() throws Exception {
        scan();
        // PNG, WebP and JPEG signatures give their types; a GIF is served as JPEG.
        String[][] cases = { { "\u0089PNG", "image/png" }, { "RIFF\0\0\0\0WEBP", "image/webp" }, { "\u00ff\u00d8\u00ff", "image/jpeg" }, { "GIF89a", "image/jpeg" } };
        for (String[] c : cases) {
            byte[] image = new byte[64];
            byte[] head = c[0].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(head, 0, image, 0, head.length);
            // The cache key is the URI plus ":original", so the endpoint serves these bytes
            // instead of the file's own cover.
            synchronized (activity.coverCache) { activity.coverCache.put(FLAC + ":original", image); }
            assertEquals(c[1], Start.request(activity.webView, "https://spot.local/cover?uri=" + Uri.encode(FLAC)).getMimeType());
        }
    }
}
