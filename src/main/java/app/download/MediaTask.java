/*
 * Runs one background job requested by the web page, chosen by taskType, and reports most outcomes
 * by calling a page function through sendToPage. The jobs are: saving a song cover, searching
 * covers on MusicBrainz (plus Wikipedia for "artist:" titles), saving an artist image, writing
 * lyrics, searching lyrics on lrclib, copying one cover to album songs, starting a FLAC download,
 * and, by default, re-encoding one cover for many songs. The source and title fields carry
 * different data for each job, so each case reads them in its own way. Failures are caught inside
 * each case and turned into a false flag, an empty list or a status string.
 */
package app.download;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Base64;

import com.garretec.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaTask implements Runnable {
    /** Selects which operation {@link #run()} performs. */
    public final int taskType;
    /**
     * Gives access to the activity, which supplies the executors, caches, fetch helpers and the
     * page bridge.
     */
    public final WebAppInterface holder;
    /**
     * Holds the image source, search text, lyrics file key, cover owner, FLAC URL or JSON array of
     * song ids, depending on the job.
     */
    public final String source;
    /**
     * Holds the song key, a label echoed to the page, the lyrics text, a JSON array of songs, the
     * file name or the image source, depending on the job.
     */
    public final String title;
    /**
     * Echoed back in every page callback so the page can match responses to its requests.
     */
    public final String requestId;

    public MediaTask(WebAppInterface holder, String source, String title, String requestId, int taskType) {
        this.taskType = taskType;
        this.holder = holder;
        this.source = source;
        this.title = title;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                boolean saved = false;
                try {
                    byte[] bytes;
                    // The 23-character data-URL prefix is stripped before decoding, and data URLs
                    // of 7,000,000 characters or more fall through to the URL check.
                    if (source.startsWith("data:image/jpeg;base64,") && source.length() < 7000000)
                        bytes = Base64.decode(source.substring(23), Base64.DEFAULT);
                    else {
                        // Accepts only a release group's front-500 URL with a 36-character
                        // hex-and-dash id; the fetch is capped at 5,000,000 bytes.
                        if (!source.matches("https://coverartarchive\\.org/release-group/[0-9a-f-]{36}/front-500"))
                            throw new IOException("Invalid source");
                        bytes = MainActivity.fetchAllowedUrl(holder.activity, source, 5_000_000);
                    }
                    CoverStore.saveCoverJpeg(holder.activity, title, bytes);
                    holder.activity.taskExecutor.execute(new MainTask(holder, title, 9));
                    // Drops the cached ":original" entry so the next lookup loads the new cover;
                    // the lock is held because the cache is shared with other threads.
                    synchronized (holder.activity.coverCache) {
                        holder.activity.coverCache.remove(title + ":original");
                    }
                    saved = true;
                    holder.activity.runOnUiThread(new SongRefreshTask(title, 1));
                } catch (Exception | OutOfMemoryError ignored) {}
                // Any failure, including running out of memory, reaches here with saved still
                // false.
                holder.activity.sendToPage("coverSaved(" + JSONObject.quote(title) + "," + JSONObject.quote(requestId) + "," + saved + ")");
                break;
            case 1:
                // Stays "rate" only when the rate-limit check throws, becomes "" on success, and
                // becomes "network" for any other exception.
                String status = "rate";
                JSONArray result = new JSONArray();
                try {
                    // Allows at most one MusicBrainz query per 1100 ms across tasks; a request at
                    // t=0 sets the limit to 1100, so a request at t=500 gets "rate".
                    if (System.currentTimeMillis() < holder.activity.rateLimitUntil) throw new IOException("rate");
                    holder.activity.rateLimitUntil = System.currentTimeMillis() + 1100;
                    StringBuilder query = new StringBuilder();
                    // Every whitespace-separated word must match either the release group or the
                    // artist, so "abbey road" gives (releasegroup:"abbey" OR artist:"abbey") AND
                    // (releasegroup:"road" OR artist:"road").
                    for (String part : source.trim().split("\\s+")) {
                        // Backslashes are escaped before quotes, so the backslashes added for
                        // quotes are not doubled again.
                        String safePart = part.replace("\\", "\\\\").replace("\"", "\\\"");
                        if (query.length() > 0) query.append(" AND ");
                        query.append("(releasegroup:\"").append(safePart).append("\" OR artist:\"").append(safePart).append("\")");
                    }
                    // Asks for at most 12 groups and reads at most 1,500,000 bytes.
                    byte[] body = MainActivity.fetchAllowedUrl(holder.activity, "https://musicbrainz.org/ws/2/release-group/?fmt=json&limit=12&query=" + URLEncoder.encode(query.toString(), "UTF-8"), 1_500_000);
                    JSONArray groups = new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONArray("release-groups");
                    if (groups != null) {
                        for (int i = 0; i < groups.length(); i++) {
                            JSONObject item = groups.getJSONObject(i);
                            String id = item.optString("id");
                            // Entries without a 36-character id are skipped because the id is
                            // inserted into the image URL, which must match the pattern the save
                            // jobs accept.
                            if (id.matches("[0-9a-f-]{36}")) {
                                StringBuilder artist = new StringBuilder();
                                JSONArray credit = item.optJSONArray("artist-credit");
                                // Each name is joined with its joinphrase, so credits "A" with " &
                                // " and "B" with "" produce "A & B".
                                if (credit != null) {
                                    for (int j = 0; j < credit.length(); j++) {
                                        JSONObject part = credit.optJSONObject(j);
                                        if (part != null) {
                                            artist.append(part.optString("name"));
                                            artist.append(part.optString("joinphrase"));
                                        }
                                    }
                                }
                                result.put(new JSONObject().put("title", item.optString("title")).put("artist", artist.toString()).put("image", "https://coverartarchive.org/release-group/" + id + "/front-500"));
                            }
                        }
                    }
                    status = "";
                } catch (Exception e) {
                    if (!"rate".equals(e.getMessage())) status = "network";
                }
                // For "artist:" requests, Wikipedia pages with thumbnails are placed ahead of the
                // MusicBrainz results.
                if (title.startsWith("artist:")) {
                    try {
                        // Searches up to 5 pages for 800-pixel thumbnails, capped at 1,600,000
                        // bytes.
                        JSONObject data = holder.activity.fetchJson("https://en.wikipedia.org/w/api.php?action=query&format=json&generator=search&gsrnamespace=0&gsrlimit=5&prop=pageimages%7Cpageterms&piprop=thumbnail&pithumbsize=800&redirects=1&gsrsearch=" + URLEncoder.encode(source, "UTF-8"), 1_600_000);
                        JSONObject pages = data.optJSONObject("query") == null ? null : data.optJSONObject("query").optJSONObject("pages");
                        JSONArray merged = new JSONArray();
                        if (pages != null) {
                            Iterator<String> keys = pages.keys();
                            while (keys.hasNext()) {
                                JSONObject item = pages.getJSONObject(keys.next());
                                JSONObject thumb = item.optJSONObject("thumbnail");
                                // Pages without a thumbnail are skipped, and every kept entry gets
                                // the same fixed credit text.
                                if (thumb != null) merged.put(new JSONObject().put("title", item.optString("title")).put("artist", "Wikipedia / Wikimedia Commons").put("image", thumb.optString("source")));
                            }
                        }
                        for (int i = 0; i < result.length(); i++) merged.put(result.get(i));
                        result = merged;
                    } catch (Exception e) {}
                    // Any result overrides a "rate" or "network" status from MusicBrainz; if
                    // Wikipedia fails, the MusicBrainz list is kept unchanged.
                    if (result.length() > 0) status = "";
                }
                holder.activity.sendToPage("coverSearchResults(" + JSONObject.quote(title) + "," + JSONObject.quote(requestId) + "," + result + "," + JSONObject.quote(status) + ")");
                break;
            case 2:
                boolean artistSaved = false;
                try {
                    byte[] bytes;
                    // Also accepts upload.wikimedia.org URLs, the form the Wikipedia thumbnails
                    // above provide; any other source fails as an invalid image.
                    if (source.startsWith("data:image/jpeg;base64,") && source.length() < 7_000_000) bytes = Base64.decode(source.substring(23), Base64.DEFAULT);
                    else if (source.startsWith("https://upload.wikimedia.org/")) bytes = holder.activity.fetchHttpsBytes(source, 5_000_000);
                    else if (source.matches("https://coverartarchive\\.org/release-group/[0-9a-f-]{36}/front-500")) bytes = MainActivity.fetchAllowedUrl(holder.activity, source, 5_000_000);
                    else throw new IOException("Invalid image");
                    holder.activity.artworkCache.storeCustom(title, bytes);
                    artistSaved = true;
                } catch (Exception | OutOfMemoryError ignored) {}
                holder.activity.sendToPage("artistCoverSaved(" + JSONObject.quote(title) + "," + JSONObject.quote(requestId) + "," + artistSaved + ")");
                break;
            case 3:
                // In this job the title carries the lyrics text and the source names the lyrics
                // file.
                String currentLyrics = title;
                AtomicFile lyricsFile = new AtomicFile(holder.activity.lyricsFile(source));
                FileOutputStream lyricsOutput = null;
                boolean lyricsSaved = false;
                try {
                    lyricsOutput = lyricsFile.startWrite();
                    lyricsOutput.write(currentLyrics.getBytes(StandardCharsets.UTF_8));
                    // finishWrite commits the new file; until it does, readers still see the
                    // previous lyrics.
                    lyricsFile.finishWrite(lyricsOutput);
                    lyricsSaved = true;
                } catch (Exception ex) {
                    // failWrite runs only if startWrite succeeded, and it discards the partial
                    // write so the old file stays.
                    if (lyricsOutput != null) lyricsFile.failWrite(lyricsOutput);
                }
                holder.activity.sendToPage("lyricsSaved(" + JSONObject.quote(source) + "," + JSONObject.quote(requestId) + "," + lyricsSaved + ")");
                break;
            case 4:
                fetchLyrics();
                break;
            case 5:
                JSONArray albumResult = new JSONArray();
                try {
                    byte[] bytes = CoverStore.readCoverFile(holder.activity, source);
                    // Without a stored cover for the source song, nothing is copied and an empty
                    // list is reported.
                    if (bytes == null) throw new IOException("No image");
                    JSONArray songs = new JSONArray(title);
                    for (int i = 0; i < songs.length(); i++) {
                        String song = songs.optString(i);
                        // Only playable songs are processed; the source song is not rewritten but
                        // still gets its cache cleared and is listed.
                        if (holder.activity.isPlayableSource(song)) {
                            if (!song.equals(source)) CoverStore.writeFileAtomic(holder.activity, song, bytes);
                            synchronized (holder.activity.coverCache) {
                                holder.activity.coverCache.remove(song + ":original");
                            }
                            albumResult.put(song);
                            holder.activity.runOnUiThread(new SongRefreshTask(song, 2));
                        }
                    }
                } catch (Exception ignored) {}
                // If an exception stops the loop partway, the songs already handled are still
                // reported.
                holder.activity.sendToPage("albumCoverSaved(" + JSONObject.quote(requestId) + "," + albumResult + ")");
                break;
            case 6:
                downloadFlac();
                break;
            default:
                try {
                    JSONArray ids = new JSONArray(source);
                    ArrayList<String> songs = new ArrayList<>();
                    // Keeps up to 1000 distinct content URIs in their original order.
                    for (int i = 0; i < ids.length() && songs.size() < 1000; i++) {
                        String song = ids.optString(i);
                        if (MainActivity.isContentUri(holder.activity, song) && !songs.contains(song)) songs.add(song);
                    }
                    if (songs.isEmpty()) throw new IOException();
                    final byte[] original;
                    // In this job the image comes from the title, under the same data-URL and
                    // Cover Art Archive rules.
                    if (title.startsWith("data:image/jpeg;base64,") && title.length() < 7_000_000) original = Base64.decode(title.substring(23), Base64.DEFAULT);
                    else if (title.matches("https://coverartarchive\\.org/release-group/[0-9a-f-]{36}/front-500")) original = MainActivity.fetchAllowedUrl(holder.activity, title, 5_000_000);
                    else throw new IOException();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The bounds-only decode reads the dimensions without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(original, 0, original.length, options);
                    if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException();
                    options.inSampleSize = 1;
                    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1200) options.inSampleSize *= 2;
                    options.inJustDecodeBounds = false;
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(original, 0, original.length, options);
                    if (bitmap == null) throw new IOException();
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        // Recycling in finally frees the pixels whether or not compression
                        // succeeds.
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)) throw new IOException();
                    } finally {
                        bitmap.recycle();
                    }
                    final CoverSaveRequest request = new CoverSaveRequest(songs, out.toByteArray(), null, requestId);
                    // Processing continues on the UI thread, and the return skips the failure
                    // callback below.
                    holder.activity.runOnUiThread(new DispatchTask(holder.activity, request, 6));
                    return;
                } catch (Exception | OutOfMemoryError ignored) {
                    // Reports empty lists with the reason 'image' for every failure in this job.
                    holder.activity.sendToPage("embeddedCoverSaved(" + JSONObject.quote(requestId) + ",[],[],'image')");
                }
                break;
        }
    }

    /**
     * Searches lrclib and returns up to 20 entries with synced lyrics. The status stays "network"
     * for non-200 responses and exceptions, becomes "rate" while blocked or after a 429, and
     * becomes "" after a 200.
     */
    private void fetchLyrics() {
        String status = "network";
        JSONArray result = new JSONArray();
        HttpURLConnection connection = null;
        try {
            // While the retry window stored on the activity is still open, no request is sent.
            if (System.currentTimeMillis() < holder.activity.lyricsRetryAfter) {
                status = "rate";
            } else {
                URL url = new URL("https://lrclib.net/api/search?q=" + URLEncoder.encode(source.trim(), "UTF-8"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                // Redirects are not followed, so a 3xx response leaves the status at "network".
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "SpotSong/2.2.28");
                connection.setRequestProperty("Accept", "application/json");
                int code = connection.getResponseCode();
                if (code == 429) {
                    // The wait is at least 60 seconds; a Retry-After of "120" gives 120000 ms.
                    long wait = 60000L;
                    String retry = connection.getHeaderField("Retry-After");
                    try {
                        wait = Math.max(wait, Long.parseLong(retry) * 1000L);
                    } catch (Exception parsePart) {
                        try {
                            // Handles the HTTP-date form; if the header is missing, the default of
                            // 0 gives a negative value and the 60-second minimum remains.
                            wait = Math.max(wait, connection.getHeaderFieldDate("Retry-After", 0) - System.currentTimeMillis());
                        } catch (Exception ignored) {
                        }
                    }
                    holder.activity.lyricsRetryAfter = System.currentTimeMillis() + wait;
                    status = "rate";
                } else if (code == HttpURLConnection.HTTP_OK) {
                    byte[] body = MainActivity.readLimited(connection.getInputStream(), 3_000_000);
                    JSONArray array = new JSONArray(new String(body, StandardCharsets.UTF_8));
                    // Skipped entries do not count toward the 20-result limit.
                    for (int i = 0; i < array.length() && result.length() < 20; i++) {
                        JSONObject item = array.getJSONObject(i);
                        // Android's optString returns "null" for a JSON null, so that value is
                        // skipped, as are lyrics over 600,000 UTF-8 bytes.
                        String value = item.optString("syncedLyrics", "");
                        if (value.isEmpty() || value.equals("null") || value.getBytes(StandardCharsets.UTF_8).length > 600_000)
                            continue;
                        JSONObject found = new JSONObject();
                        found.put("title", item.optString("trackName"));
                        found.put("artist", item.optString("artistName"));
                        found.put("album", item.optString("albumName"));
                        found.put("duration", item.optDouble("duration", 0));
                        found.put("lyrics", value);
                        result.put(found);
                    }
                    status = "";
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
            // Clears the busy flag on every path, so a failed search does not block the next one.
            holder.activity.lyricsSearchBusy.set(false);
        }
        holder.activity.sendToPage("lyricsSearchResults(" + JSONObject.quote(title) + "," + JSONObject.quote(requestId) + "," + result + "," + JSONObject.quote(status) + ")");
    }

    private void downloadFlac() {
        String url = source;
        String downloadTitle = title;
        String downloadId = requestId;
        MainActivity activity = holder.activity;
        try {
            // A null URL parses as empty, has no scheme, and fails the check below.
            Uri uri = Uri.parse(url == null ? "" : url);
            String host = uri.getHost();
            String path = uri.getPath();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !MainActivity.isFlacWikimediaUrl(activity, host, path)
                    || url == null || url.length() > 3000) throw new IOException("Invalid FLAC source");
            // Characters other than letters, digits, spaces, dots, underscores, parentheses and
            // hyphens become spaces; "AC/DC: Live?" becomes "AC DC Live".
            String fileName = downloadTitle == null ? "" : downloadTitle.replaceAll("[^\\p{L}\\p{N} ._()\\-]", " ").replaceAll("\\s+", " ").trim();
            // Trimmed again because the 90-character cut can end on a space.
            if (fileName.length() > 90) fileName = fileName.substring(0, 90).trim();
            if (fileName.isEmpty()) fileName = "Musica FLAC";
            // The storage permission is checked only on Android 9 and older.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                    activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The validated request is kept on the activity while permission is requested.
                activity.pendingDownloadUrl = url;
                activity.pendingDownloadTitle = fileName;
                activity.pendingDownloadId = downloadId;
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.DOWNLOAD_PERMISSION_REQUEST);
            } else {
                activity.startDownload(url, fileName, downloadId);
            }
        } catch (Exception ignored) {
            // Any validation or startup failure reports false with a fixed message.
            activity.sendToPage("garreTecDownloadResult259(" + JSONObject.quote(downloadId) + ",false," + JSONObject.quote("Archivo FLAC no válido.") + ")");
        }
    }

}
