/*
 * Downloads Mexico's weekly YouTube Charts top tracks and top artists with two browse requests,
 * reduces each response to at most 100 ranked entries, and saves the merged result as a file in
 * the app's files directory. refresh drives the flow by calling fetch for tracks and then for
 * artists. If the artist step fails, refresh reuses the artist list from cached, which falls back
 * to a bundled asset when the saved file can't be read. fetch posts the request and passes the
 * decoded JSON to parse, which checks ranks and chart size.
 */
package com.garretec.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class Charts {
    static final String SOURCE = "https://charts.youtube.com/charts/TopSongs/mx/weekly";

    /**
     * The artists flag sets chart_type in the query to ARTISTS or TRACKS, and parse uses the same
     * flag to pick the matching JSON keys.
     */
    static JSONObject fetch(boolean artists) throws Exception {
        JSONObject client = new JSONObject().put("clientName", "WEB_MUSIC_ANALYTICS")
            .put("clientVersion", "2.0").put("hl", "es").put("gl", "MX");
        JSONObject body = new JSONObject().put("context", new JSONObject().put("client", client))
            .put("browseId", "FEmusic_analytics_charts_home")
            .put("query", "flags=MusicCharts__enable_apac_and_shorts_charts_expansion&perspective=CHART_DETAILS&chart_params_country_code=mx&chart_params_chart_type=" + (artists ? "ARTISTS" : "TRACKS") + "&chart_params_period_type=WEEKLY");
        HttpURLConnection connection = CloudStore.connect("https://charts.youtube.com/youtubei/v1/browse?alt=json");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Origin", "https://charts.youtube.com");
        JSONObject parsed;
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 aborts before the body is read, and the finally block
            // still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("chart unavailable");
            try (InputStream input = connection.getInputStream()) {
                parsed = new JSONObject(new String(CloudStore.bytes(input, 4_000_000), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
        return parse(parsed, artists);
    }

    static JSONObject parse(JSONObject root, boolean artists) throws Exception {
        // Each chained get call throws if a level of the expected nesting is missing, so a changed
        // response shape makes the fetch fail instead of producing an empty chart.
        JSONObject section = root.getJSONObject("contents")
            .getJSONObject("sectionListRenderer").getJSONArray("contents").getJSONObject(0)
            .getJSONObject("musicAnalyticsSectionRenderer").getJSONObject("content");
        JSONObject chart = section.getJSONArray(artists ? "artists" : "trackTypes").getJSONObject(0);
        JSONArray source = chart.getJSONArray(artists ? "artistViews" : "trackViews");
        JSONArray results = new JSONArray();
        // Only the first 100 entries are read, and each must report a position from 1 to 100 or
        // the whole parse fails.
        for (int index = 0; index < Math.min(100, source.length()); index++) {
            JSONObject entry = source.getJSONObject(index);
            int rank = entry.getJSONObject("chartEntryMetadata").getInt("currentPosition");
            if (rank < 1 || rank > 100) throw new IOException("invalid rank");
            JSONObject item = new JSONObject().put("rank", rank).put("name", entry.getString("name"));
            if (!artists) {
                JSONArray names = new JSONArray();
                JSONArray artistNames = entry.getJSONArray("artists");
                StringBuilder artist = new StringBuilder();
                // For example, artists "A" and "B" give names ["A","B"] and artistName "A & B",
                // while an empty artist array gives an empty artistName.
                for (int artistIndex = 0; artistIndex < artistNames.length(); artistIndex++) {
                    String name = artistNames.getJSONObject(artistIndex).getString("name");
                    names.put(name);
                    if (artistIndex > 0) artist.append(" & ");
                    artist.append(name);
                }
                item.put("artists", names).put("artistName", artist.toString());
            }
            results.put(item);
        }
        // A chart with fewer than 10 entries is rejected as incomplete. updated is the chart's
        // endDate, and fetchedAt is the current instant in ISO-8601 form.
        if (results.length() < 10) throw new IOException("incomplete chart");
        return new JSONObject().put("source", "YouTube Charts").put("country", "MX")
            .put("updated", chart.getString("endDate")).put("fetchedAt", Instant.now().toString())
            .put("results", results);
    }

    static JSONObject cached(Context context) {
        // Any failure reading the saved file, including its absence, falls back to the bundled
        // asset of the same name.
        try { return CloudStore.read(new File(context.getFilesDir(), "youtube-charts-mx.json"), 1_000_000); }
        catch (Exception ignored) { return CloudStore.readAsset(context, "youtube-charts-mx.json"); }
    }

    static JSONObject refresh(Context context) throws Exception {
        // A failure here propagates and nothing is written, because only the artist fetch is
        // allowed to fail.
        JSONObject tracks = fetch(false);
        try {
            JSONObject artists = fetch(true);
            tracks.put("artists", artists.getJSONArray("results")).put("artistsUpdated", artists.getString("updated"));
        } catch (Exception ignored) {
            // When the cache has an artist list, it is carried over with its date. Otherwise the
            // saved object simply has no artists key.
            JSONObject cache = cached(context);
            if (cache.has("artists")) {
                tracks.put("artists", cache.getJSONArray("artists")).put("artistsUpdated", cache.optString("artistsUpdated"));
            }
        }
        // The write happens before returning, so the next cached call sees this result.
        CloudStore.write(new File(context.getFilesDir(), "youtube-charts-mx.json"), tracks);
        return tracks;
    }
}
