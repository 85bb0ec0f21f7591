/*
 * Drives the app's SpotAndroid JavaScript bridge under Robolectric and checks the scripts it sends
 * back to the page. The tests cover the chart (bundled, fresh and file-cached), discover results
 * matched by token, MusicUtils.addTrack de-duplication, YouTube URL checks and the YouTube and
 * SoundCloud browser screens. Start.scripts is a shared, synchronized list of page scripts. It is
 * emptied before each test, and await polls it while Start.run advances the app. servicesDown
 * swaps the JVM-wide default HTTPS socket factory, so every test that calls it restores the old
 * factory in a finally block; otherwise later tests could not reach the service.
 */
package com.garretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import app.download.MusicUtils;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Charts, discover and the YouTube jobs, against the web-service stand-in (stubs/webstub.py). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class ChartsDiscoverTest {
    /**
     * Leftover scripts from an earlier test would otherwise satisfy the next await for the same
     * prefix.
     */
    @Before
    public void clear() {
        // Locks the list, as every other reader here does, because scripts can be added while the
        // test is reading.
        synchronized (Start.scripts) { Start.scripts.clear(); }
    }

    /** Waits for the next script sent to the page that starts with the prefix and takes it. */
    static String await(String prefix) throws Exception {
        // Bounded polling: 300 checks with Start.run(50) between them, then the test fails instead
        // of hanging.
        for (int i = 0; i < 300; i++) {
            synchronized (Start.scripts) {
                // The matching script is removed, so a second await for the same prefix waits for
                // a newer script. Returning straight after remove keeps the for-each loop from
                // touching the modified list again.
                for (String s : Start.scripts) if (s.startsWith(prefix)) { Start.scripts.remove(s); return s; }
            }
            Start.run(50);
        }
        throw new AssertionError("the page got no " + prefix);
    }

    /** The argument of a one-argument page call, or the first of receiveChart(chart,'mode'). */
    static JSONObject arg(String script) throws Exception {
        // Example: for "receiveChart({...},'cached')" the script ends with "')", so the cut stops
        // at the last ",'" and yields "{...}". For "receiveDiscover({...})" it stops at the last
        // ")".
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(script.endsWith("')") ? ",'" : ")")));
    }

    /** Makes every new HTTPS connection fail its handshake, as an unreachable service would; returns the old factory. */
    static SSLSocketFactory servicesDown() throws Exception {
        // An empty key store loaded from a null stream trusts no certificate, so every server
        // certificate fails validation. Only HTTPS connections made through the default factory
        // after this call are affected.
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        empty.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(empty);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // The caller must put the old factory back, because the setting is global to the JVM.
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return old;
    }

    @Test
    public void chartIsTheBundledOneAtFirstLoadThenFreshAndKeptThenCachedWhenTheServiceFails() throws Exception {
        MainActivity activity = Start.launch().get();
        Start.loadPage(activity);
        // The first chart after the page loads is the bundled one, tagged 'cached', and it has no
        // rows here.
        assertEquals("receiveChart({\"results\":[]},'cached')", await("receiveChart("));

        // A fresh fetch is marked by an empty mode, ",'')", unlike the 'cached' tag.
        Start.call(activity.webView, "SpotAndroid", "topChart()");
        String fresh = await("receiveChart(");
        assertTrue(fresh, fresh.endsWith(",'')"));
        JSONObject chart = arg(fresh);
        JSONArray rows = chart.getJSONArray("results");
        assertTrue(rows.length() >= 10);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Ranks are 1-based and follow row order without gaps.
            assertEquals(i + 1, row.getInt("rank"));
            // A song with several artists keeps them as an array and also joins them with " & " in
            // artistName.
            if (row.getString("name").equals("Órbita")) {
                assertEquals("[\"DJ Cometa\",\"Niña Brava\"]", row.getJSONArray("artists").toString());
                assertEquals("DJ Cometa & Niña Brava", row.getString("artistName"));
            }
        }
        JSONObject topArtist = chart.getJSONArray("artists").getJSONObject(0);
        assertEquals(1, topArtist.getInt("rank"));
        // Artist entries are ranked but carry no nested artists list.
        assertFalse(topArtist.has("artists"));
        File cache = new File(activity.getFilesDir(), "youtube-charts-mx.json");
        // The cache file holds exactly the JSON the page received, as UTF-8.
        assertEquals(chart.toString(), new String(Files.readAllBytes(cache.toPath()), "UTF-8"));

        SSLSocketFactory old = servicesDown();
        try {
            Start.call(activity.webView, "SpotAndroid", "topChart()");
            // With HTTPS failing, topChart falls back to the file written in the step above and
            // tags it 'cached'.
            assertEquals("receiveChart(" + chart + ",'cached')", await("receiveChart("));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
        }
    }

    @Test
    public void discoverGivesTopSongsOrSearchResultsIgnoresBadRequestsAndReportsAFailure() throws Exception {
        MainActivity activity = Start.launch().get();
        Start.loadPage(activity);
        // The first two requests (a 131-character query, then a negative token) are bad and must
        // get no answer. Only the third, an empty query with token 1, is valid.
        Start.call(activity.webView, "SpotAndroid", "discoverMusic284(\"" + "a".repeat(131) + "\", 7)");
        Start.call(activity.webView, "SpotAndroid", "discoverMusic284(\"marea\", -1)");
        Start.call(activity.webView, "SpotAndroid", "discoverMusic284(\"\", 1)");
        // The first receiveDiscover carries token 1, which proves the two bad calls were dropped
        // and not just answered late.
        JSONObject top = arg(await("receiveDiscover("));
        assertEquals(1, top.getInt("token"));
        // An empty query yields top songs from the chart, with each item reduced to name and
        // artist.
        assertEquals("music_chart", top.getString("source"));
        assertTrue(top.getJSONArray("items").length() >= 20);
        assertEquals("{\"name\":\"Órbita\",\"artist\":\"DJ Cometa & Niña Brava\"}", top.getJSONArray("items").get(0).toString());

        Start.call(activity.webView, "SpotAndroid", "discoverMusic284(\" marea \", 2)");
        JSONObject found = arg(await("receiveDiscover("));
        // Spaces around the query are trimmed before searching, and the query is echoed back.
        assertEquals("marea", found.getString("query"));
        assertEquals("google_suggestions_verified", found.getString("source"));
        assertEquals("{\"name\":\"Marea Alta\",\"artist\":\"Luna Verde\"}", found.getJSONArray("items").get(0).toString());

        SSLSocketFactory old = servicesDown();
        try {
            Start.call(activity.webView, "SpotAndroid", "discoverMusic284(\"\", 3)");
            // A failed discover still answers with its token, an empty items list and an error
            // field, so the page can close that request.
            JSONObject failed = arg(await("receiveDiscover("));
            assertEquals(3, failed.getInt("token"));
            assertEquals(0, failed.getJSONArray("items").length());
            assertTrue(failed.has("error"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
        }
        // Every awaited script has been removed, so any receiveDiscover left over here would be a
        // late answer to a bad request.
        synchronized (Start.scripts) { assertFalse(Start.scripts.toString(), Start.scripts.toString().contains("receiveDiscover(")); }
    }

    @Test
    public void addTrackKeepsOneOfEachSongAndSkipsBlankOrOverlongNames() throws Exception {
        // The seen set is shared across calls and is what makes later duplicates skip.
        JSONArray tracks = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        // Stored trimmed as "Órbita".
        MusicUtils.addTrack(tracks, seen, " Órbita ", "DJ Cometa");
        // This call is dropped as a duplicate of the first one, so the match ignores case, the
        // accent, the doubled space and the '!' in this case.
        MusicUtils.addTrack(tracks, seen, "ORBITA", "dj  cometa!");
        // Same title with another artist counts as a different song and is kept.
        MusicUtils.addTrack(tracks, seen, "Órbita", "Niña Brava");
        // A blank name, a null artist, a 181-character name and a 141-character artist are each
        // skipped, as the expected output shows.
        MusicUtils.addTrack(tracks, seen, " ", "Luna Verde");
        MusicUtils.addTrack(tracks, seen, "Faro", null);
        MusicUtils.addTrack(tracks, seen, "x".repeat(181), "Luna Verde");
        MusicUtils.addTrack(tracks, seen, "Faro", "y".repeat(141));
        // The last two Cyrillic titles share an artist but are both kept, so non-Latin titles are
        // not folded into one key.
        MusicUtils.addTrack(tracks, seen, "Рассвет", "Ночной поезд");
        MusicUtils.addTrack(tracks, seen, "Закат", "Ночной поезд");
        assertEquals("[{\"name\":\"Órbita\",\"artist\":\"DJ Cometa\"},{\"name\":\"Órbita\",\"artist\":\"Niña Brava\"},"
                + "{\"name\":\"Рассвет\",\"artist\":\"Ночной поезд\"},{\"name\":\"Закат\",\"artist\":\"Ночной поезд\"}]", tracks.toString());
    }

    @Test
    public void youTubeHostCheckTakesOnlyHttpsYouTubeHosts() {
        // Accepted URLs: HTTPS on these hosts, with the host matched regardless of case
        // ("YouTube.com").
        for (String url : new String[]{"https://m.youtube.com/watch?v=a", "https://YouTube.com/", "https://youtu.be/a", "https://www.youtube-nocookie.com/embed/a"}) {
            assertTrue(url, SpotYouTubeActivity281.isYouTubeUrl(null, Uri.parse(url)));
        }
        // Rejected URLs: plain http, lookalike hosts, a suffix attack on the domain, a subdomain
        // of youtu.be, and a URL with no scheme.
        for (String url : new String[]{"http://www.youtube.com/", "https://notyoutube.com/", "https://youtube.com.example.org/", "https://m.youtu.be/a", "youtube.com/watch"}) {
            assertFalse(url, SpotYouTubeActivity281.isYouTubeUrl(null, Uri.parse(url)));
        }
        // A null Uri is refused without throwing.
        assertFalse(SpotYouTubeActivity281.isYouTubeUrl(null, null));
    }

    @Test
    public void videoLinksOpenOnlyForYouTubeAndSearchOpensTheWebSearch() throws Exception {
        MainActivity activity = Start.launch().get();
        Start.loadPage(activity);
        // The surrounding spaces are trimmed before the URL is checked and opened with
        // ACTION_VIEW.
        Start.call(activity.webView, "SpotAndroid", "openDiscoverVideo283(\" https://m.youtube.com/watch?v=a \")");
        Start.run(100);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://m.youtube.com/watch?v=a", opened.getDataString());
        Start.call(activity.webView, "SpotAndroid", "openYouTube(\"https://example.com/watch?v=a\", true)");
        // A non-YouTube link is refused with a status message and no activity starts.
        assertTrue(await("status(").contains("Only YouTube links can be opened."));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Start.call(activity.webView, "SpotAndroid", "searchYouTube(\"Marea Alta\", \"Luna Verde\")");
        Start.run(100);
        Uri search = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("www.google.com", search.getHost());
        // Title and artist are joined with a space, and the search is restricted to youtube.com
        // through a web search query.
        assertEquals("Marea Alta Luna Verde site:youtube.com", search.getQueryParameter("q"));
    }

    @Test
    public void openChartsClicksTheDiscoverButton() throws Exception {
        MainActivity activity = Start.launch().get();
        Start.loadPage(activity);
        Start.call(activity.webView, "SpotAndroid", "openCharts()");
        // The optional chaining makes the click a no-op in the page if the button is missing.
        assertEquals("document.getElementById(\"onlineMusicSearchBtn\")?.click()", await("document."));
    }

    @Test
    public void youTubeScreenBrowsesSearchesKeepsYouTubeLinksAndGoesBack() throws Exception {
        MainActivity main = Start.launch().get();
        Start.loadPage(main);
        Start.call(main.webView, "SpotAndroid", "openYouTube281()");
        Start.run(100);
        // Robolectric only records the started intent, so the screen is built from that intent by
        // hand.
        SpotYouTubeActivity281 screen = Robolectric.buildActivity(SpotYouTubeActivity281.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("https://m.youtube.com/", shadowOf(screen.webView).getLastLoadedUrl());
        screen.searchInput.setText("lo fi beats");
        assertTrue(Start.click(screen.contentLayout, "Buscar / Search"));
        // The search text is form-encoded, with spaces turned into '+'.
        assertEquals("https://m.youtube.com/results?search_query=lo+fi+beats", shadowOf(screen.webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        // Returning false keeps YouTube links inside the WebView. Returning true hands other links
        // to an external ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, Start.link("https://www.youtube.com/watch?v=a", true)));
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, Start.link("https://example.com/page", true)));
        assertEquals("https://example.com/page", shadowOf(screen).getNextStartedActivity().getDataString());

        WebChromeClient chrome = shadowOf(screen.webView).getWebChromeClient();
        View video = new View(screen);
        // Order matters for the back presses. Entering full screen hides the normal layout, and
        // the first back press leaves full screen and detaches the video view. The next press goes
        // back in WebView history if it can, and only when it cannot does the screen finish.
        chrome.onShowCustomView(video, () -> {});
        assertEquals(View.GONE, screen.contentLayout.getVisibility());
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.contentLayout.getVisibility());
        assertNull(video.getParent());
        shadowOf(screen.webView).setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
        shadowOf(screen.webView).setCanGoBack(false);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void soundCloudScreenSearchesTheQueryFromItsIntentAndKeepsSoundCloudLinks() throws Exception {
        // The "query" extra is searched as soon as the screen is created, and "english" picks
        // English labels such as the hint.
        Intent intent = new Intent().putExtra("query", "Luna Verde").putExtra("english", true);
        YouTubeActivity screen = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
        // Unlike the YouTube screen, the query is percent-encoded here (%20).
        assertEquals("https://m.soundcloud.com/search?q=Luna%20Verde", shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals("Search SoundCloud", screen.searchInput.getHint().toString());
        screen.searchInput.setText("Faro");
        assertTrue(Start.click(screen.contentLayout, "Search"));
        assertEquals("https://m.soundcloud.com/search?q=Faro", shadowOf(screen.webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, Start.link("https://soundcloud.com/luna-verde", true)));
        // A plain-http SoundCloud link is blocked inside the view and is also not opened
        // externally. Other HTTPS hosts do open externally.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, Start.link("http://soundcloud.com/x", true)));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, Start.link("https://example.com/", true)));
        assertEquals("https://example.com/", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
