package com.garretec.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudStore
{
    /**
     * Created lazily by get() and then shared for the life of the process.
     */
    private static CloudStore instance;
    /**
     * changed() signals that the listing or the stored data may differ; progress() carries a JSON
     * status object, such as the catalogStatus that refresh() reports.
     */
    static interface Events
    {
        void changed();

        void progress(JSONObject progress);
    }

    /**
     * Volatile, so a listener set on one thread is seen by background threads; notifyChanged()
     * reads it once into a local.
     */
    static volatile Events events;
    final Context context;
    final File offlineDir;
    final File artDir;
    final String endpoint;
    final String chartEndpoint;

    /**
     * Last catalogue document accepted or loaded from disk; snapshot() takes its updated and
     * version fields.
     */
    private JSONObject catalog = new JSONObject();
    /**
     * Maps a track id to the track JSON committed by complete(); the audio itself lives in a file
     * named after that entry's sha256.
     */
    private JSONObject offline = new JSONObject();
    /**
     * Published, validated catalogue entries keyed by id in catalogue order, replaced as a whole
     * by index().
     */
    private final LinkedHashMap<String, JSONObject> tracks = new LinkedHashMap<>();
    /**
     * Lets at most two artwork() calls fetch or read covers at the same time.
     */
    private final Semaphore artSlots = new Semaphore(2);

    /**
     * Synchronized so concurrent first calls still create one instance; the application context is
     * kept rather than the caller's context.
     */
    static synchronized CloudStore get(Context context)
    {
        if (instance == null)
        {
            instance = new CloudStore(context.getApplicationContext());
        }
        return instance;
    }

    private CloudStore(Context context)
    {
        this.context = context;
        offlineDir = new File(context.getFilesDir(), "offline");
        offlineDir.mkdirs();
        artDir = new File(context.getCacheDir(), "cloud-art");
        artDir.mkdirs();
        // readAsset() yields an empty object on any failure, so both endpoints become "" and
        // https(endpoint) is false, which the rest of the class treats as not configured.
        JSONObject config = readAsset(context, "cloud-config.json");
        endpoint = config.optString("catalogUrl");
        chartEndpoint = config.optString("chartUrl");
        // A missing or unreadable cached catalogue leaves tracks empty. If the file parses but
        // index() rejects it, catalog keeps the parsed object while tracks stays empty.
        try
        {
            catalog = read(new File(context.getFilesDir(), "cloud-catalog.json"), 6_000_000);
            index(catalog);
        }
        catch (Exception exception)
        {
        }
        try
        {
            offline = read(new File(context.getFilesDir(), "offline-index.json"), 6_000_000);
        }
        catch (Exception exception)
        {
        }
    }

    static JSONObject readAsset(Context context, String name)
    {
        try (InputStream input = context.getAssets().open(name))
        {
            return new JSONObject(new String(bytes(input, 6_000_000), StandardCharsets.UTF_8));
        }
        catch (Exception exception)
        {
            return new JSONObject();
        }
    }

    /**
     * Unlike readAsset(), errors propagate, so each caller decides how to recover.
     */
    static JSONObject read(File file, int limit) throws Exception
    {
        try (InputStream input = new FileInputStream(file))
        {
            return new JSONObject(new String(bytes(input, limit), StandardCharsets.UTF_8));
        }
    }

    /**
     * AtomicFile writes to a side file and renames it on finishWrite, so a reader sees either the
     * old or the new content; on failure the partial write is discarded and the cause is wrapped
     * in an IOException.
     */
    static void write(File file, JSONObject object) throws IOException
    {
        android.util.AtomicFile atomic = new android.util.AtomicFile(file);
        java.io.FileOutputStream stream = atomic.startWrite();
        try
        {
            stream.write(object.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(stream);
        }
        catch (Exception exception)
        {
            atomic.failWrite(stream);
            throw new IOException(exception);
        }
    }

    /**
     * Reads the whole stream in 16 KiB chunks and fails as soon as the total would pass limit;
     * exactly limit bytes is allowed. With limit 20000, the first read of 16384 fits, and a second
     * full read makes 32768, which throws.
     */
    static byte[] bytes(InputStream input, int limit) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        while (true)
        {
            int count = input.read(buffer);
            if (count == -1)
            {
                return output.toByteArray();
            }
            if (output.size() + count > limit)
            {
                throw new IOException("Too large");
            }
            output.write(buffer, 0, count);
        }
    }

    static boolean https(String value)
    {
        try
        {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equals(uri.getScheme()) && host != null && host.contains(".") && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443) && !host.matches("[0-9.]+")
                    && !host.endsWith(".local") && !host.equals("localhost");
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    // Only HTTPS URLs on the catalogue's own host are accepted.
    boolean approved(String value)
    {
        try
        {
            // Both URLs must pass https(), so the port is limited to the default or 443; hosts are
            // compared case-insensitively, and a null value fails through the caught exception.
            return https(value) && https(endpoint)
                    && new URI(value).getHost().equalsIgnoreCase(new URI(endpoint).getHost());
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * Redirects are not followed, so the host checked by https() is the only one contacted; a 3xx
     * reply reaches the caller, and both callers treat anything but 200 as failure.
     */
    static HttpURLConnection connect(String value) throws IOException
    {
        if (!https(value))
        {
            throw new IOException("HTTPS required");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "SpotSong/2.0");
        return connection;
    }

    /**
     * Validation is all or nothing: one bad published entry throws and leaves tracks as it was.
     * Entries without a published field count as published, while the 10,000 cap counts every
     * entry, unpublished ones included.
     */
    private void index(JSONObject object) throws Exception
    {
        JSONArray source = object.getJSONArray("tracks");
        if (source.length() > 10_000)
        {
            throw new IOException("Catalogue too large");
        }
        LinkedHashMap<String, JSONObject> next = new LinkedHashMap<>();
        for (int i = 0; i < source.length(); i++)
        {
            JSONObject item = source.getJSONObject(i);
            if (!item.optBoolean("published", true))
            {
                continue;
            }
            String id = item.getString("id");
            long size = item.optLong("size");
            // The id must be 1 to 96 characters from letters, digits, underscore and dash and must
            // not repeat; size must be between 1 and 2 GiB inclusive; sha256 must be 64 hex
            // digits.
            if (!id.matches("[A-Za-z0-9_-]{1,96}") || next.containsKey(id) || !approved(item.getString("audioURL"))
                    || size <= 0 || size > 2L * 1024L * 1024L * 1024L || !item.optString("sha256").matches("[a-fA-F0-9]{64}"))
            {
                throw new IOException("Invalid track");
            }
            String cover = item.optString("coverURL");
            if (!cover.isEmpty() && !approved(cover))
            {
                throw new IOException("Invalid artwork URL");
            }
            if (item.optString("title").isEmpty() || item.optString("artist").isEmpty())
            {
                throw new IOException("Missing metadata");
            }
            // Each entry is stored as a serialised copy, so later changes to the parsed document
            // don't reach tracks.
            next.put(id, new JSONObject(item.toString()));
        }
        // The live map is replaced only after every entry has passed.
        tracks.clear();
        tracks.putAll(next);
    }

    /**
     * Falls back to the offline entry, so a downloaded track that has left the catalogue still
     * resolves; returns a copy, or null when neither map knows the id.
     */
    synchronized JSONObject track(String id)
    {
        JSONObject source = tracks.get(id);
        return clone(source != null ? source : offline.optJSONObject(id));
    }

    /**
     * Deep copy made by serialising and parsing again; null in gives null out.
     */
    static JSONObject clone(JSONObject value)
    {
        try
        {
            return value == null ? null : new JSONObject(value.toString());
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    synchronized List<JSONObject> published()
    {
        List<JSONObject> values = new ArrayList<>();
        for (JSONObject value : tracks.values())
        {
            values.add(clone(value));
        }
        return values;
    }

    /**
     * True only when the offline entry for this id has the same hash as the given track and
     * downloaded() finds the file complete.
     */
    synchronized boolean stored(JSONObject track)
    {
        JSONObject entry = offline.optJSONObject(track.optString("id"));
        return entry != null && entry.optString("sha256").equals(track.optString("sha256")) && downloaded(track);
    }

    /**
     * A missing file has length 0 and so fails the size check. The hash may belong to an offline
     * entry under any id, because entries with equal sha256 share one file.
     */
    synchronized boolean downloaded(JSONObject track)
    {
        File file = audioFile(track);
        if (file.length() != track.optLong("size"))
        {
            return false;
        }
        java.util.Iterator<String> keys = offline.keys();
        while (keys.hasNext())
        {
            JSONObject value = offline.optJSONObject(keys.next());
            if (value != null && value.optString("sha256").equals(track.optString("sha256")))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The file name depends only on the hash, so identical audio under different ids is stored
     * once.
     */
    File audioFile(JSONObject track)
    {
        return new File(offlineDir, track.optString("sha256") + ".audio");
    }

    synchronized String resolve(String value)
    {
        if (value.startsWith("audiocom://"))
        {
            return AudioComStore.get(context).resolve(value);
        }
        if (!value.startsWith("cloud://"))
        {
            return value;
        }
        JSONObject track = track(value.substring(8));
        if (track == null)
        {
            return "";
        }
        JSONObject entry = offline.optJSONObject(track.optString("id"));
        if (entry != null && audioFile(entry).length() == entry.optLong("size"))
        {
            return Uri.fromFile(audioFile(entry)).toString();
        }
        return tracks.containsKey(track.optString("id")) && approved(track.optString("audioURL"))
                ? track.optString("audioURL")
                : "";
    }

    /**
     * A null source skips the move and only records the entry. The file is moved first, then the
     * index is updated and saved, and the old file is removed only after that save succeeds.
     */
    synchronized void complete(JSONObject track, File source) throws Exception
    {
        JSONObject previous = offline.optJSONObject(track.getString("id"));
        File target = audioFile(track);
        if (source != null && !source.renameTo(target))
        {
            throw new IOException("Unable to commit download");
        }
        offline.put(track.getString("id"), clone(track));
        write(new File(context.getFilesDir(), "offline-index.json"), offline);
        // Drop the old audio file once no offline entry refers to its hash.
        if (previous != null && !previous.optString("sha256").equals(track.optString("sha256")))
        {
            boolean used = false;
            java.util.Iterator<String> keys = offline.keys();
            while (keys.hasNext())
            {
                // Every remaining entry is checked, so a file still shared with another id is
                // kept.
                used |= offline.optJSONObject(keys.next()).optString("sha256")
                        .equals(previous.optString("sha256"));
            }
            if (!used)
            {
                audioFile(previous).delete();
            }
        }
        notifyChanged();
    }

    /**
     * Catalogue tracks come first in catalogue order, followed by ids known only offline. A track
     * counts as offline when its entry's file has the recorded size; offlineBytes adds each hash
     * once, so two ids sharing one 5 MB file give offlineCount 2 and offlineBytes 5 MB. Any
     * exception returns whatever fields were already set, possibly none.
     */
    synchronized JSONObject snapshot()
    {
        JSONObject object = new JSONObject();
        JSONArray items = new JSONArray();
        try
        {
            LinkedHashMap<String, JSONObject> all = new LinkedHashMap<>(tracks);
            java.util.Iterator<String> keys = offline.keys();
            while (keys.hasNext())
            {
                String id = keys.next();
                all.putIfAbsent(id, offline.optJSONObject(id));
            }
            Set<String> hashes = new HashSet<>();
            long downloadedBytes = 0;
            int downloadCount = 0;
            for (JSONObject value : all.values())
            {
                JSONObject item = clone(value);
                String id = value.optString("id");
                JSONObject entry = offline.optJSONObject(id);
                boolean downloaded = entry != null && audioFile(entry).length() == entry.optLong("size");
                if (downloaded)
                {
                    downloadCount++;
                    if (hashes.add(entry.optString("sha256")))
                    {
                        downloadedBytes += audioFile(entry).length();
                    }
                }
                // updateAvailable is set when a local copy exists but the catalogue's version of
                // the track fails downloaded(), for example because its sha256 differs. The cover
                // is an https URL on spot.local carrying the encoded id, not coverURL itself.
                items.put(item.put("uri", "cloud://" + id).put("cloud", true).put("offline", downloaded)
                        .put("updateAvailable", downloaded && !downloaded(value))
                        .put("title", value.optString("title")).put("folder", "Spot Song")
                        .put("cover", value.optString("coverURL").isEmpty() ? "" : "https://spot.local/cloud-cover?id=" + Uri.encode(id)));
            }
            object.put("tracks", items).put("configured", https(endpoint))
                    .put("updated", catalog.optString("updated")).put("version", catalog.optString("version"))
                    .put("offlineCount", downloadCount).put("offlineBytes", downloadedBytes)
                    .put("coverBytes", dirSize(artDir))
                    .put("metadataBytes", new File(context.getFilesDir(), "cloud-catalog.json").length() + new File(context.getFilesDir(), "library.json").length())
                    .put("tempBytes", partBytes()).put("freeBytes", offlineDir.getUsableSpace())
                    .put("wifiOnly", prefs().getBoolean("wifiOnly", true))
                    .put("autoNew", prefs().getBoolean("autoNew", false));
        }
        catch (Exception exception)
        {
        }
        return object;
    }

    SharedPreferences prefs()
    {
        return context.getSharedPreferences("cloud", Context.MODE_PRIVATE);
    }

    /**
     * Only the index, assignment and save run under the lock; the network fetch happens outside
     * it. On success state stays "", otherwise it is cached or notConfigured depending on the
     * endpoint. If index() rejects the response, catalog and tracks stay as they were, and
     * listeners are notified in both cases.
     */
    void refresh()
    {
        String state = "";
        try
        {
            if (!https(endpoint))
            {
                throw new IOException("notConfigured");
            }
            HttpURLConnection connection = connect(endpoint);
            byte[] response;
            try
            {
                // Any status other than 200, redirects included, counts as a network failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("network");
                }
                try (InputStream input = connection.getInputStream())
                {
                    response = bytes(input, 6_000_000);
                }
            }
            finally
            {
                connection.disconnect();
            }
            JSONObject next = new JSONObject(new String(response, StandardCharsets.UTF_8));
            synchronized (this)
            {
                index(next);
                catalog = next;
                write(new File(context.getFilesDir(), "cloud-catalog.json"), next);
            }
        }
        catch (Exception exception)
        {
            state = https(endpoint) ? "cached" : "notConfigured";
        }
        notifyChanged();
        try
        {
            if (events != null)
            {
                events.progress(new JSONObject().put("catalogStatus", state));
            }
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Reading the volatile once means a listener cleared between the check and the call can't
     * cause a NullPointerException.
     */
    void notifyChanged()
    {
        Events listener = events;
        if (listener != null)
        {
            listener.changed();
        }
    }

    /**
     * Deletes every file in the offline folder, .part files included, before clearing the index;
     * requireNonNull throws if the folder can't be listed, leaving the index untouched.
     */
    synchronized void removeDownloads() throws Exception
    {
        for (File file : java.util.Objects.requireNonNull(offlineDir.listFiles()))
        {
            file.delete();
        }
        offline = new JSONObject();
        write(new File(context.getFilesDir(), "offline-index.json"), offline);
        notifyChanged();
    }

    /**
     * Not synchronized; a failed listing just skips deletion, and listeners are notified either
     * way.
     */
    void clearArt()
    {
        File[] files = artDir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                file.delete();
            }
        }
        notifyChanged();
    }

    /**
     * Sums only the direct children of the folder.
     */
    static long dirSize(File directory)
    {
        long total = 0;
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                total += file.length();
            }
        }
        return total;
    }

    /**
     * Counts only files ending in .part inside the offline folder.
     */
    long partBytes()
    {
        long total = 0;
        File[] files = offlineDir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.getName().endsWith(".part"))
                {
                    total += file.length();
                }
            }
        }
        return total;
    }

    /**
     * Needs an active network with internet capability; while wifiOnly is set, which is the
     * default, it must also use Wi-Fi.
     */
    boolean networkAllowed()
    {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (!prefs().getBoolean("wifiOnly", true)
                || capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI));
    }

    /**
     * Returns an empty array on any failure. Covers are cached under a name-based UUID of the URL,
     * so a changed coverURL gets a new cache file. The slot is taken before even a cached read.
     */
    byte[] artwork(String id)
    {
        JSONObject track = track(id);
        if (track == null || !approved(track.optString("coverURL")))
        {
            return new byte[0];
        }
        String url = track.optString("coverURL");
        File file = new File(artDir, java.util.UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ".jpg");
        boolean acquired = false;
        try
        {
            artSlots.acquire();
            acquired = true;
            if (file.exists())
            {
                try (InputStream cached = new FileInputStream(file))
                {
                    return bytes(cached, 2_000_000);
                }
            }
            HttpURLConnection connection = connect(url);
            byte[] original;
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return new byte[0];
                }
                try (InputStream input = connection.getInputStream())
                {
                    original = bytes(input, 4_000_000);
                }
            }
            finally
            {
                connection.disconnect();
            }
            // Downsample so neither side exceeds 960 pixels before re-encoding as JPEG.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(original, 0, original.length, options);
            options.inSampleSize = 1;
            // Doubles the sample size until both sides fit: a 3000x2000 image goes 1, 2
            // (1500x1000), then 4 (750x500). If the bounds decode fails, outWidth is -1 and the
            // loop does not run.
            while (options.outWidth / options.inSampleSize > 960 || options.outHeight / options.inSampleSize > 960)
            {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(original, 0, original.length, options);
            if (bitmap == null)
            {
                return new byte[0];
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output);
            bitmap.recycle();
            byte[] data = output.toByteArray();
            // Once the cache passes 48 MiB, all of it is cleared, which also notifies listeners,
            // before the new file is written.
            if (dirSize(artDir) > 48L * 1024L * 1024L)
            {
                clearArt();
            }
            android.util.AtomicFile atomic = new android.util.AtomicFile(file);
            java.io.FileOutputStream output2 = atomic.startWrite();
            try
            {
                output2.write(data);
                atomic.finishWrite(output2);
            }
            catch (IOException exception)
            {
                atomic.failWrite(output2);
                throw exception;
            }
            return data;
        }
        catch (Exception | OutOfMemoryError exception)
        {
            return new byte[0];
        }
        finally
        {
            // Released only if acquire() succeeded, since an interrupted acquire also reaches this
            // block.
            if (acquired)
            {
                artSlots.release();
            }
        }
    }
}
