package com.garretec.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AudioComStore {
    /**
     * CALLBACK is sent as redirect_uri and is also the exact string that callback compares the
     * incoming uri against, once query and fragment are stripped.
     */
    static final String API = "https://api.audio.com", CALLBACK = "com.garretec.app:/oauth/audio";
    /**
     * records maps a track id to its record object; retryAt is the epoch time in milliseconds
     * before which request refuses to send anything.
     */
    private final Context context; private JSONObject records = new JSONObject(); private long retryAt;
    private static AudioComStore instance;
    /**
     * Lazy singleton holding the application context rather than the caller's; synchronized so two
     * threads cannot build two stores over the same file.
     */
    static synchronized AudioComStore get(Context context) {
        if (instance == null) instance = new AudioComStore(context.getApplicationContext());
        return instance;
    }
    private AudioComStore(Context app) {
        context = app;
        // A missing or unreadable file leaves records empty, and the next save overwrites the
        // file.
        try { records = CloudStore.read(new File(app.getFilesDir(), "audio-com-tracks.json"), 8_000_000); }
        catch (Exception ignored) { }
    }

    private SharedPreferences prefs() { return context.getSharedPreferences("audio-com", Context.MODE_PRIVATE); }
    /**
     * On first use, creates an AES key under a fixed alias, limited to GCM with no padding; the
     * key material stays inside AndroidKeyStore and only a handle is returned.
     */
    private javax.crypto.SecretKey key() throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias = "spot-audio-com";
        if (!store.containsAlias(alias)) {
            javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance("AES", "AndroidKeyStore");
            AlgorithmParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build();
            generator.init(spec); generator.generateKey();
        }
        return (javax.crypto.SecretKey) store.getKey(alias, null);
    }
    // Stored value is the 12-byte GCM IV followed by the ciphertext.
    private String secret(String name) {
        // Any failure, such as a missing entry, a wrong key or a tag mismatch, returns "", which
        // callers treat as "not stored".
        try {
            byte[] data = Base64.decode(prefs().getString(name, ""), Base64.NO_WRAP);
            // Needs at least the 12-byte IV plus one more byte; shorter data, including a missing
            // value, counts as absent.
            if (data.length < 13) return "";
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit authentication tag; doFinal checks it and throws if the stored bytes were
            // altered.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key(), new javax.crypto.spec.GCMParameterSpec(128, java.util.Arrays.copyOfRange(data, 0, 12)));
            return new String(cipher.doFinal(java.util.Arrays.copyOfRange(data, 12, data.length)), StandardCharsets.UTF_8);
        } catch (Exception ignored) { return ""; }
    }
    private void secret(String name, String value) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh random one; it is written first so that the
        // reader can split it off again.
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cipher.getIV()); out.write(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        // commit writes synchronously, so the value is on disk before the caller moves on, for
        // example before the sign-in browser opens.
        prefs().edit().putString(name, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)).commit();
    }
    static boolean mediaURL(String value) {
        try {
            java.net.URI uri = new java.net.URI(value);
            String host = uri.getHost();
            return "https".equals(uri.getScheme()) && host != null && (host.equals("audio.com") || host.endsWith(".audio.com")) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) { return false; }
    }
    static String enc(String value) { return Uri.encode(value); }
    /**
     * Failures are IOExceptions with short messages ("rate", "auth", "http" plus status) that
     * callers match on; a body starting with "{" is sent as JSON, anything else as a form.
     */
    private String request(String path, String method, String body, String token) throws Exception {
        if (System.currentTimeMillis() < retryAt) throw new IOException("rate");
        HttpURLConnection connection = CloudStore.connect(API + path);
        try {
            connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            if (status == 429) {
                // Retry-After is read as seconds and clamped to 1–900: "1200" gives 900 s, while
                // an absent header makes parseLong throw, so the wait falls back to 60 s.
                long wait; try { wait = Math.max(1, Math.min(900, Long.parseLong(connection.getHeaderField("Retry-After")))); } catch (Exception ignored) { wait = 60; }
                retryAt = System.currentTimeMillis() + wait * 1000L; throw new IOException("rate");
            }
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) throw new IOException("auth");
            if (status < 200 || status >= 300) throw new IOException("http" + status);
            try (java.io.InputStream input = connection.getInputStream()) { return new String(CloudStore.bytes(input, 4_000_000), StandardCharsets.UTF_8); }
        } finally { connection.disconnect(); }
    }
    /**
     * A refresh token alone is enough to count as connected, since token() can renew from it.
     */
    synchronized boolean connected() { return !secret("access").isEmpty() || !secret("refresh").isEmpty(); }
    private String random() { byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
    /**
     * The client id is registered once with no secret and then kept across disconnects; each call
     * stores a new encrypted verifier, a new state and a start time, then returns the browser URL.
     */
    synchronized String authorize() throws Exception {
        SharedPreferences values = prefs();
        String client = values.getString("client", "");
        if (client.isEmpty()) {
            JSONObject body = new JSONObject().put("client_name", "Spot Song Android")
                    .put("redirect_uris", new JSONArray().put(CALLBACK))
                    .put("grant_types", new JSONArray().put("authorization_code").put("refresh_token"))
                    .put("response_types", new JSONArray().put("code")).put("token_endpoint_auth_method", "none");
            client = new JSONObject(request("/auth/client", "POST", body.toString(), "")).getString("client_id");
            values.edit().putString("client", client).commit();
        }
        String state = random(), verifier = random();
        secret("verifier", verifier);
        values.edit().putString("state", state).putLong("authStarted", System.currentTimeMillis()).commit();
        // The S256 challenge is the unpadded base64url SHA-256 of the ASCII verifier; 32 random
        // bytes give a 43-character verifier.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        String challenge = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return API + "/auth/authorize?client_id=" + enc(client) + "&redirect_uri=" + enc(CALLBACK) + "&response_type=code&scope=public&state=" + enc(state) + "&code_challenge=" + enc(challenge) + "&code_challenge_method=S256";
    }
    synchronized void callback(Uri uri) throws Exception {
        String state = prefs().getString("state", "");
        // Rejects a uri that is not exactly CALLBACK, a missing or mismatched state, or a sign-in
        // started more than 600 000 ms (10 minutes) ago.
        if (!CALLBACK.equals(uri.buildUpon().clearQuery().fragment(null).build().toString()) ||
                state.isEmpty() || !state.equals(uri.getQueryParameter("state")) ||
                System.currentTimeMillis() - prefs().getLong("authStarted", 0) > 600_000) throw new IOException("state");
        // State is removed before the exchange, so the same redirect cannot be accepted twice.
        prefs().edit().remove("state").commit();
        String code = uri.getQueryParameter("code"); if (code == null) throw new IOException("cancelled");
        // The verifier is single use and is deleted as soon as it has been read.
        String verifier = secret("verifier"); prefs().edit().remove("verifier").commit();
        JSONObject response = new JSONObject(request("/auth/token", "POST", "grant_type=authorization_code&client_id=" +
                enc(prefs().getString("client", "")) + "&redirect_uri=" + enc(CALLBACK) + "&code=" + enc(code) + "&code_verifier=" + enc(verifier), ""));
        saveToken(response);
    }
    private void saveToken(JSONObject response) throws Exception {
        secret("access", response.getString("access_token"));
        // Without a new refresh_token in the reply, the earlier refresh token is kept.
        if (response.has("refresh_token")) secret("refresh", response.getString("refresh_token"));
        // Expiry is stored 60 s early but at least 30 s ahead: expires_in 3600 gives 3540 s, 50
        // gives 30 s, and a missing field is treated as 3600.
        prefs().edit().putLong("expires", System.currentTimeMillis() + Math.max(30, response.optLong("expires_in", 3600) - 60) * 1000L).commit();
    }
    private String token() throws Exception {
        // Uses the cached access token while its stored expiry is still ahead; otherwise it
        // refreshes.
        String access = secret("access"); if (!access.isEmpty() && prefs().getLong("expires", 0) > System.currentTimeMillis()) return access;
        String refresh = secret("refresh"); if (refresh.isEmpty()) throw new IOException("auth");
        try {
            JSONObject response = new JSONObject(request("/auth/token", "POST", "grant_type=refresh_token&client_id=" +
                    enc(prefs().getString("client", "")) + "&refresh_token=" + enc(refresh), ""));
            saveToken(response); return secret("access");
        } catch (Exception error) { if ("auth".equals(error.getMessage()) || "http400".equals(error.getMessage())) disconnect(); throw error; }
    }
    /**
     * The client id stays, so the next authorize reuses the registration.
     */
    synchronized void disconnect() { prefs().edit().remove("access").remove("refresh").remove("verifier").remove("state").remove("expires").commit(); }
    private void save() throws Exception { CloudStore.write(new File(context.getFilesDir(), "audio-com-tracks.json"), records); }
    synchronized JSONObject snapshot() throws Exception {
        JSONArray tracks = new JSONArray(); Iterator<String> keys = records.keys();
        while (keys.hasNext()) tracks.put(track("audiocom://" + keys.next()));
        return new JSONObject().put("connected", connected()).put("tracks", tracks);
    }
    JSONArray search(String query, int page) throws Exception {
        // Query length is limited to 250 characters and page to 1–100.
        if (query == null || query.length() > 250 || page < 1 || page > 100) throw new IOException("query");
        String path = "/v1/search?types=audio&query=" + enc(query) + "&page=" + page;
        String body; try { body = request(path, "GET", null, token()); }
        catch (IOException error) { if (!"auth".equals(error.getMessage())) throw error;
            // On a first "auth" failure, zeroing expires forces token() to refresh, and the search
            // is retried once; a second "auth" disconnects.
            prefs().edit().putLong("expires", 0).commit();
            try { body = request(path, "GET", null, token()); }
            catch (Exception retryError) { if ("auth".equals(retryError.getMessage())) disconnect(); throw retryError; } }
        return ingest(new JSONArray(body));
    }
    /**
     * Keeps only items of type audio that have an id of 1–30 digits and a stream passing mediaURL;
     * the record is rebuilt each time, with only fav carried over from the old one.
     */
    private synchronized JSONArray ingest(JSONArray values) throws Exception {
        JSONArray output = new JSONArray(); for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index); if (item == null || !"audio".equals(item.optString("type"))) continue;
            JSONObject model = item.optJSONObject("model"); if (model == null) continue;
            String id = model.optString("id"), stream = model.optJSONObject("play") == null ? "" : model.getJSONObject("play").optString("url");
            if (!id.matches("[0-9]{1,30}") || !mediaURL(stream)) continue;
            JSONObject old = records.optJSONObject(id), entry;
            // A cover outside audio.com is stored as "" so artwork won't fetch it.
            String cover = model.optString("image"); if (!mediaURL(cover)) cover = "";
            entry = new JSONObject().put("id", id).put("uri", "audiocom://" + id).put("onlineAudio", true).put("cloud", true)
                    .put("title", model.optString("title")).put("artist", model.optString("author_name", model.optString("username")))
                    .put("album", model.optString("album", "")).put("cover", cover)
                    .put("stream", stream).put("duration", model.getJSONObject("play").optDouble("duration", 0) / 1000.0)
                    .put("downloadable", model.optBoolean("is_downloadable"))
                    .put("pageURL", "https://audio.com/" + enc(model.optString("username")) + "/audio/" + enc(model.optString("slug")))
                    .put("fav", old != null && old.optBoolean("fav")).put("format", "Online · audio.com");
            // lastModified of the manual cover file is 0 when none exists; the value changes when
            // a cover is set, which lets views tell the image has changed.
            entry.put("coverRevision", CoverStore.file(context, "audiocom://" + id).lastModified());
            records.put(id, entry); output.put(entry);
        }
        // Trim the cache, keeping favourites, queued tracks, the last played track and this result page.
        if (records.length() > 2000) {
            java.util.Set<String> protectedUris = new java.util.HashSet<>();
            // An unreadable queue file just means no queued uris are protected.
            try { JSONArray playable = CloudStore.read(new File(context.getFilesDir(), "play-queue.json"), 3_000_000).optJSONArray("items");
                if (playable != null) for (int index = 0; index < playable.length(); index++) protectedUris.add(playable.getJSONObject(index).optString("uri")); } catch (Exception ignored) { }
            protectedUris.add(context.getSharedPreferences("spot", Context.MODE_PRIVATE).getString("lastUri", ""));
            java.util.List<String> expendable = new java.util.ArrayList<>();
            Iterator<String> keys = records.keys(); while (keys.hasNext()) { String key = keys.next(); JSONObject candidate = records.getJSONObject(key);
                // Entries from this call are kept by checking whether the serialized output
                // contains their uri.
                if (!candidate.optBoolean("fav") && !protectedUris.contains(candidate.optString("uri")) && !output.toString().contains("audiocom://" + key)) expendable.add(key); }
            for (String key : expendable) { if (records.length() <= 1500) break; records.remove(key); }
        }
        // save rewrites the whole record set on every call.
        save(); return output;
    }
    synchronized JSONObject track(String uri) { JSONObject value = CloudStore.clone(records.optJSONObject(uri.replace("audiocom://", ""))); try { if (value != null) value.put("coverRevision", CoverStore.file(context, uri).lastModified()); } catch (Exception ignored) { } return value; }
    /**
     * Returns "" for an unknown track or a stored stream that no longer passes mediaURL.
     */
    synchronized String resolve(String uri) { JSONObject value = track(uri); return value != null && mediaURL(value.optString("stream")) ? value.optString("stream") : ""; }
    synchronized void favorite(String uri, boolean value) throws Exception {
        // The copy is changed and put back, since track never hands out the live record; unknown
        // uris are ignored.
        JSONObject item = track(uri); if (item == null) return; item.put("fav", value); records.put(item.getString("id"), item); save();
    }
    void download(String uri) throws Exception {
        JSONObject item = track(uri); if (item == null) throw new IOException("missing");
        // Looks the title up again on page 1 to get the current downloadable flag and stream; a
        // track missing from that page fails with "downloadUnavailable".
        JSONArray found = search(item.optString("title"), 1); JSONObject live = null;
        for (int index = 0; index < found.length(); index++) if (uri.equals(found.getJSONObject(index).optString("uri"))) live = found.getJSONObject(index);
        if (live == null || !live.optBoolean("downloadable")) throw new IOException("downloadUnavailable");
        String stream = live.getString("stream"); String path = Uri.parse(stream).getPath();
        // Keeps a known audio extension from the URL path, case included (/a/b.FLAC gives
        // ".FLAC"), and defaults to ".mp3".
        String extension = path != null && path.matches("(?i).*\\.(mp3|m4a|ogg|wav|flac|opus)$") ? path.substring(path.lastIndexOf('.')) : ".mp3";
        // Characters not allowed in file names become "_", and the title is cut to 90 characters;
        // adding the id keeps tracks with the same title apart.
        String title = live.optString("title").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_"); if (title.length() > 90) title = title.substring(0, 90);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(stream)).setTitle(live.optString("title")).setDescription("audio.com · Spot Song")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_MUSIC, title + "-" + live.getString("id") + extension);
        request.allowScanningByMediaScanner();
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
    byte[] artwork(String uri) {
        // A cover the user set in CoverStore always takes precedence over the remote image.
        byte[] manual = CoverStore.read(context, uri); if (manual != null) return manual;
        JSONObject item = track(uri); if (item == null || !mediaURL(item.optString("cover"))) return new byte[0];
        // The cache file name is a name-based UUID of the cover URL, so the same URL always maps
        // to the same file.
        String url = item.optString("cover"); File file = new File(context.getCacheDir(), "audio-art-" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ".img");
        try {
            if (file.isFile()) return java.nio.file.Files.readAllBytes(file.toPath());
            HttpURLConnection connection = CloudStore.connect(url);
            try { if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return new byte[0];
                byte[] data = CloudStore.bytes(connection.getInputStream(), 4_000_000);
                // AtomicFile means an interrupted write never leaves a partial image that later
                // calls would read back as cached.
                android.util.AtomicFile atomic = new android.util.AtomicFile(file); FileOutputStream output = atomic.startWrite();
                try { output.write(data); atomic.finishWrite(output); } catch (java.io.IOException error) { atomic.failWrite(output); throw error; }
                return data;
            } finally { connection.disconnect(); }
        } catch (Exception ignored) { return new byte[0]; }
    }
}
