package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MusicUtils {

    public static byte[] decodeUnsync(byte[] data) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int index = 0; index < data.length; ++index) {
            output.write(data[index]);
            if ((data[index] & 0xFF) != 255 || index + 1 >= data.length || data[index + 1] != 0) continue;
            ++index;
        }
        return output.toByteArray();
    }

    public static boolean isSubscriptionValid(Context context, boolean refreshAllowed) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("spot_monthly_subscription272", 0);
            if (!MusicUtils.isBindingValid(context, prefs)) {
                return false;
            }
            String token = prefs.getString("receipt", "");
            if (token.isEmpty()) {
                return false;
            }
            JSONObject object = new JSONObject(token);
            String licenseId = object.getString("license_id");
            String installationId = object.getString("installation_id");
            long activatedAt = object.getLong("activated_at");
            long expiresAt = object.getLong("expires_at");
            int durationDays = object.getInt("duration_days");
            boolean lifetime = durationDays == 0 && expiresAt == 0L;
            if (!licenseId.matches("[a-f0-9]{24}")) {
                return false;
            }
            if (!installationId.equals(prefs.getString("id", ""))) {
                return false;
            }
            if (!(lifetime || durationDays == 30 && expiresAt - activatedAt == 2592000L)) {
                return false;
            }
            String payload = "SSM2|" + licenseId + "|" + installationId + "|" + activatedAt + "|" + expiresAt + "|" + durationDays;
            Signature signature = Signature.getInstance("SHA256withRSA");
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAu9y00h6m/5y5a7QMNC5fxI+W4CoHLBA5VwJB0qT8d9Hvo0Fkm5/N26vw8uEtK60FmdGgpbou1KH3bxeETIfPu7obl05y9/q+IOSsa0XULlQ5TYUqS91NKjVN0KEj+fKfk9yPGZShbMm8/7FBpX5PON7pNr0LlDvw/DlZ1pOwH/WXcSsrAO3dAExgcMTiFmrrq/lTJX9KZcYYjTsS3ZlUlDRzcbGEXAqD1ODfUxebh7qoKcjljEBvGS4t8Gcrv6wH+tfsjqXNX20bDiOqPJvvfNooZTuqpSeEwn4wgOlp/mfDiYXev9kmLtHLffNLsXQc7fkGzhB90kFcO6DRRnPsVMdzLHqiyQ65lHl1nY1NSlCm0EbE+EySG+cRgRUx33tbXGLvMLIj/N87TJcd6hk3r6tVlDzwyOR6KGMoBtNJEa0RJch86cFyv2kE+gCzUNikmBVEf7qUp8alwMqFsSV57gXy+/MEMUE+3gut4upT0ILETgZD6QbSlb+EzO4i6jcdAgMBAAE=", Base64.NO_WRAP)));
            signature.initVerify(key);
            signature.update(payload.getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.decode(object.getString("signature"), Base64.NO_WRAP))) {
                return false;
            }
            long nowMillis = System.currentTimeMillis();
            long lastSeenMillis = prefs.getLong("maxSeenWall", 0L);
            if (lastSeenMillis > 0L && nowMillis + 120000L < lastSeenMillis) {
                return false;
            }
            if (nowMillis < activatedAt * 1000L - 120000L) {
                return false;
            }
            if (!lifetime && nowMillis >= expiresAt * 1000L) {
                return false;
            }
            if (refreshAllowed && nowMillis - lastSeenMillis >= 60000L) {
                prefs.edit().putLong("maxSeenWall", nowMillis).apply();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isBindingValid(Context context, SharedPreferences prefs) throws NoSuchAlgorithmException {
        String installationId = prefs.getString("id", "");
        if (!installationId.matches("[a-f0-9]{64}")) {
            return false;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        if (androidId == null) {
            androidId = "";
        }
        String expectedBinding = MusicUtils.sha256Hex("SSM2|" + androidId + "|" + installationId);
        return expectedBinding.equals(prefs.getString("binding", ""));
    }

    public static void addTrack(JSONArray tracks, HashSet<String> seen, String name, String artist) throws JSONException {
        if (name == null || artist == null) {
            return;
        }
        String trimmedName = name.trim();
        String trimmedArtist = artist.trim();
        if (trimmedName.length() == 0 || trimmedArtist.length() == 0 || trimmedName.length() > 180 || trimmedArtist.length() > 140) {
            return;
        }
        String key = MusicUtils.normalizeText(trimmedName) + "/" + MusicUtils.normalizeText(trimmedArtist);
        if (!seen.add(key)) {
            return;
        }
        JSONObject track = new JSONObject();
        track.put("name", trimmedName);
        track.put("artist", trimmedArtist);
        tracks.put(track);
    }

    public static JSONArray fetchTopSongs() {
        try {
            String[] feeds = new String[]{"https://rss.marketingtools.apple.com/api/v2/mx/music/most-played/100/songs.json", "https://rss.applemarketingtools.com/api/v2/mx/music/most-played/100/songs.json", "https://rss.marketingtools.apple.com/api/v2/us/music/most-played/100/songs.json"};
            Exception lastError = null;
            for (String feed : feeds) {
                try {
                    JSONObject root = new JSONObject(MusicUtils.httpGet(feed));
                    JSONArray rawResults = root.getJSONObject("feed").getJSONArray("results");
                    JSONArray tracks = new JSONArray();
                    HashSet<String> seen = new HashSet<>();
                    for (int index = 0; index < rawResults.length(); ++index) {
                        JSONObject item = rawResults.optJSONObject(index);
                        if (item == null) continue;
                        MusicUtils.addTrack(tracks, seen, item.optString("name"), item.optString("artistName"));
                        if (tracks.length() >= 80) break;
                    }
                    if (tracks.length() < 20) continue;
                    return tracks;
                } catch (Exception error) {
                    lastError = error;
                }
            }
            if (lastError != null) throw lastError;
            throw new Exception("Catálogo no disponible");
        } catch (Throwable throwable) {
            throw MusicUtils.rethrow(throwable);
        }
    }

    public static boolean objectsEqual(Object left, Object right) {
        if (left == null) {
            return right == null;
        }
        return left.equals(right);
    }

    public static String describeLong(long value) {
        return value + " (" + MusicUtils.longToHex(value) + ")";
    }

    public static String byteToHex(byte value) {
        return "0x" + Integer.toHexString(value & 0xFF);
    }

    public static String intToHex(int value) {
        return "0x" + Integer.toHexString(value);
    }

    public static String longToHex(long value) {
        String hex = Long.toHexString(value);
        if (hex.length() == 1) {
            return "0x0".concat(hex);
        }
        return "0x".concat(hex);
    }

    public static String parseVorbisLyrics(byte[] data, int offset) {
        try {
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data, offset, data.length - offset).slice().order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int length = buffer.getInt();
            if (length < 0 || length > buffer.remaining()) return "";
            buffer.position(buffer.position() + length);
            int comments = buffer.getInt();
            for (int index = 0; index < comments && buffer.remaining() >= 4; ++index) {
                int commentLength = buffer.getInt();
                if (commentLength < 0 || commentLength > buffer.remaining()) return "";
                byte[] comment = new byte[commentLength];
                buffer.get(comment);
                String text = new String(comment, StandardCharsets.UTF_8);
                int separator = text.indexOf('=');
                if (separator <= 0) continue;
                String key = text.substring(0, separator).toUpperCase(java.util.Locale.ROOT);
                if (!key.equals("LYRICS") && !key.equals("UNSYNCEDLYRICS") && !key.equals("UNSYNCED LYRICS") && !key.equals("LYRIC")) continue;
                return text.substring(separator + 1);
            }
        } catch (RuntimeException ignored) {
            // Malformed metadata is treated as no lyrics for this file.
        }
        return "";
    }

    public static synchronized void ensureIdentity(Context context) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("spot_monthly_subscription272", 0);
            String installationId = prefs.getString("id", "");
            String subscriptionSecret = prefs.getString("secret", "");
            if (installationId.matches("[a-f0-9]{64}") && subscriptionSecret.matches("[a-f0-9]{64}") && prefs.contains("binding")) {
                return;
            }
            installationId = MusicUtils.randomHex();
            subscriptionSecret = MusicUtils.randomHex();
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            String binding = MusicUtils.sha256Hex("SSM2|" + (androidId == null ? "" : androidId) + "|" + installationId);
            if (!prefs.edit().putString("id", installationId).putString("secret", subscriptionSecret).putString("binding", binding).commit()) {
                throw new Exception("No se pudo guardar identidad");
            }
        } catch (Throwable throwable) {
            throw MusicUtils.rethrow(throwable);
        }
    }

    public static String httpGet(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(7000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json, text/javascript");
            connection.setRequestProperty("User-Agent", "SpotSong/284 Android music search");
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new Exception("HTTP " + code);
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int totalRead = 0;
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) break;
                        totalRead += read;
                        if (totalRead > 1250000) {
                            throw new Exception("Respuesta demasiado grande");
                        }
                        output.write(buffer, 0, read);
                    }
                    return output.toString("UTF-8");
                }
            }
            finally {
                connection.disconnect();
            }
        } catch (Throwable throwable) {
            throw MusicUtils.rethrow(throwable);
        }
    }

    public static JSONArray fetchSuggestions(String query) {
        try {
            String address = "https://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=" + java.net.URLEncoder.encode(query, "UTF-8");
            JSONArray root = new JSONArray(MusicUtils.httpGet(address));
            JSONArray rawSuggestions = root.getJSONArray(1);
            JSONArray suggestions = new JSONArray();
            for (int index = 0; index < Math.min(8, rawSuggestions.length()); ++index) {
                String suggestion = rawSuggestions.optString(index, "");
                if (suggestion.length() <= 0 || suggestion.length() >= 160) continue;
                suggestions.put(suggestion);
            }
            return suggestions;
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public static int readIntBE(byte[] data, int offset) {
        return java.nio.ByteBuffer.wrap(data, offset, 4).getInt();
    }

    public static int readSyncSafeInt(byte[] data, int offset) {
        return (data[offset] & 127) << 21 | (data[offset + 1] & 127) << 14 | (data[offset + 2] & 127) << 7 | data[offset + 3] & 127;
    }

    public static byte[] readBytes(BufferedInputStream input, int length) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (output.size() < length) {
            int read = input.read(buffer, 0, Math.min(buffer.length, length - output.size()));
            if (read < 0) break;
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static int findTerminator(byte[] data, int index, int encoding) {
        if (encoding == 1 || encoding == 2) {
            while (index + 1 < data.length && (data[index] != 0 || data[index + 1] != 0)) index += 2;
            return Math.min(data.length, index + 2);
        }
        while (index < data.length && data[index] != 0) ++index;
        return Math.min(data.length, index + 1);
    }

    public static String decodeText(byte[] data, int offset, int length, int encoding) {
        Charset charset;
        if (encoding == 0) {
            charset = StandardCharsets.ISO_8859_1;
        } else if (encoding == 1) {
            charset = StandardCharsets.UTF_16;
        } else if (encoding == 2) {
            charset = StandardCharsets.UTF_16BE;
        }
        else {
            charset = StandardCharsets.UTF_8;
        }
        return new String(data, offset, length, charset).replace("\u0000", "").trim();
    }

    public static String parseId3Lyrics(byte[] tag, int version, int flags) {
        String body = "";
        int offset = 0;
        if (version < 2 || version > 4) return body;
        if ((flags & 0x40) != 0 && version > 2) {
            offset = version == 4 ? MusicUtils.readSyncSafeInt(tag, 0) : MusicUtils.readIntBE(tag, 0) + 4;
        }
        while (offset + (version == 2 ? 6 : 10) <= tag.length) {
            int headerSize = version == 2 ? 6 : 10;
            String id = new String(tag, offset, version == 2 ? 3 : 4, StandardCharsets.US_ASCII);
            int size = version == 2
                    ? (tag[offset + 3] & 0xFF) << 16 | (tag[offset + 4] & 0xFF) << 8 | tag[offset + 5] & 0xFF
                    : (version == 4 ? MusicUtils.readSyncSafeInt(tag, offset + 4) : MusicUtils.readIntBE(tag, offset + 4));
            if (size <= 0 || size > tag.length - offset - headerSize) break;
            byte[] content = Arrays.copyOfRange(tag, offset + headerSize, offset + headerSize + size);
            int flagsHigh = version == 2 ? 0 : tag[offset + 9] & 0xFF;
            offset += headerSize + size;
            if (version == 3 && (flagsHigh & 0xC0) != 0 || version == 4 && (flagsHigh & 0xC) != 0) continue;
            if (version == 4 && ((flagsHigh & 0x2) != 0 || (flags & 0x80) != 0)) content = MusicUtils.decodeUnsync(content);
            if (content.length < 1) continue;
            int encoding = content[0] & 0xFF;
            if ((id.equals("USLT") || id.equals("ULT")) && content.length > 4) {
                int lyricOffset = MusicUtils.findTerminator(content, 4, encoding);
                if (lyricOffset < content.length) return MusicUtils.decodeText(content, lyricOffset, content.length - lyricOffset, encoding);
            }
            if ((id.equals("SYLT") || id.equals("SLT")) && content.length > 6) {
                int cursor = MusicUtils.findTerminator(content, 6, encoding);
                int timestampFormat = content[4] & 0xFF;
                StringBuilder builder = new StringBuilder();
                while (cursor < content.length) {
                    int end = MusicUtils.findTerminator(content, cursor, encoding);
                    int terminatorLength = encoding == 1 || encoding == 2 ? 2 : 1;
                    if (end + 4 > content.length) break;
                    String line = MusicUtils.decodeText(content, cursor, Math.max(0, end - cursor - terminatorLength), encoding);
                    long timestamp = (long) MusicUtils.readIntBE(content, end) & 0xFFFFFFFFL;
                    if (timestampFormat == 2) {
                        builder.append(String.format(java.util.Locale.ROOT, "[%02d:%02d.%03d]", timestamp / 60000L, timestamp / 1000L % 60L, timestamp % 1000L));
                    }
                    builder.append(line).append('\n');
                    cursor = end + 4;
                }
                body = builder.toString().trim();
            }
            if (id.equals("TXXX") || id.equals("TXX")) {
                int descriptionEnd = MusicUtils.findTerminator(content, 1, encoding);
                String description = MusicUtils.decodeText(content, 1, Math.max(0, descriptionEnd - 1 - (encoding == 1 || encoding == 2 ? 2 : 1)), encoding);
                if (description.toUpperCase(java.util.Locale.ROOT).contains("LYRIC") && descriptionEnd < content.length) {
                    return MusicUtils.decodeText(content, descriptionEnd, content.length - descriptionEnd, encoding);
                }
            }
        }
        return body;
    }

    public static void skipFully(InputStream input, long length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0L) {
            long skipped = input.skip(length);
            if (skipped == 0L) {
                int read = input.read(buffer, 0, (int) Math.min(length, buffer.length));
                if (read < 0) throw new java.io.EOFException();
                skipped = read;
            }
            length -= skipped;
        }
    }

    public static String findMp4Lyrics(BufferedInputStream input, long remaining, int depth) throws IOException {
        if (depth > 8) return "";
        while (remaining >= 8L) {
            byte[] header = MusicUtils.readBytes(input, 8);
            if (header.length < 8) return "";
            long atomSize = (long) MusicUtils.readIntBE(header, 0) & 0xFFFFFFFFL;
            String type = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
            int headerSize = 8;
            if (atomSize == 1L) {
                byte[] extended = MusicUtils.readBytes(input, 8);
                if (extended.length < 8) {
                    return "";
                }
                atomSize = java.nio.ByteBuffer.wrap(extended).getLong();
                headerSize = 16;
            }
            if (atomSize < (long) headerSize || atomSize > remaining) {
                return "";
            }
            long payloadSize = atomSize - (long) headerSize;
            if (type.equals("moov") || type.equals("udta") || type.equals("meta") || type.equals("ilst")) {
                if (type.equals("meta")) {
                    MusicUtils.skipFully(input, 4L);
                    payloadSize -= 4L;
                }
                String nested = MusicUtils.findMp4Lyrics(input, payloadSize, depth + 1);
                if (!nested.isEmpty()) return nested;
            } else if (type.equals("©lyr")) {
                if (payloadSize > 600000L) return "";
                byte[] content = MusicUtils.readBytes(input, (int) payloadSize);
                int position = 0;
                while (position + 16 <= content.length) {
                    int dataSize = MusicUtils.readIntBE(content, position);
                    if (dataSize < 16 || dataSize > content.length - position) break;
                    if (new String(content, position + 4, 4, StandardCharsets.US_ASCII).equals("data")) {
                        int dataType = MusicUtils.readIntBE(content, position + 8) & 0xFF;
                        return new String(content, position + 16, dataSize - 16, dataType == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8).trim();
                    }
                    position += dataSize;
                }
            } else {
                MusicUtils.skipFully(input, payloadSize);
            }
            remaining -= atomSize;
        }
        // An unbounded top-level length is not drained.
        if (remaining > 0L && remaining < 4611686018427387903L) MusicUtils.skipFully(input, remaining);
        return "";
    }

    public static String randomHex() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder output = new StringBuilder(64);
        for (int index = 0; index < 32; ++index) {
            output.append(String.format(java.util.Locale.US, "%02x", bytes[index] & 0xFF));
        }
        return output.toString();
    }

    public static String sha256Hex(String value) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        for (byte byteValue : hash) {
            output.append(String.format(java.util.Locale.US, "%02x", byteValue & 0xFF));
        }
        return output.toString();
    }

    public static String extractLyrics(InputStream inputStream) throws IOException {
        if (inputStream == null) return "";
        BufferedInputStream input = new BufferedInputStream(inputStream);
        input.mark(16);
        byte[] header = MusicUtils.readBytes(input, 10);
        input.reset();
        try {
            if (header.length >= 10 && header[0] == 73 && header[1] == 68 && header[2] == 51) {
                MusicUtils.skipFully(input, 10L);
                int tagSize = MusicUtils.readSyncSafeInt(header, 6);
                if (tagSize <= 0x800000) {
                    byte[] tag = MusicUtils.readBytes(input, tagSize);
                    if ((header[5] & 0x80) != 0 && header[3] != 4) tag = MusicUtils.decodeUnsync(tag);
                    return MusicUtils.parseId3Lyrics(tag, header[3], header[5]);
                }
            } else if (header.length >= 4 && header[0] == 102 && header[1] == 76 && header[2] == 97 && header[3] == 67) {
                MusicUtils.skipFully(input, 4L);
                for (int block = 0; block < 100; ++block) {
                    byte[] blockHeader = MusicUtils.readBytes(input, 4);
                    if (blockHeader.length < 4) return "";
                    int type = blockHeader[0] & 127;
                    int length = (blockHeader[1] & 0xFF) << 16 | (blockHeader[2] & 0xFF) << 8 | blockHeader[3] & 0xFF;
                    if (length > 0x800000) break;
                    if (type == 4) {
                        String lyrics = MusicUtils.parseVorbisLyrics(MusicUtils.readBytes(input, length), 0);
                        if (!lyrics.isEmpty()) return lyrics;
                    } else MusicUtils.skipFully(input, length);
                    if ((blockHeader[0] & 0x80) != 0) break;
                }
            } else if (header.length >= 8 && header[4] == 102 && header[5] == 116 && header[6] == 121 && header[7] == 112) {
                return MusicUtils.findMp4Lyrics(input, Long.MAX_VALUE, 0);
            } else if (header.length >= 4 && header[0] == 79 && header[1] == 103 && header[2] == 103 && header[3] == 83) {
                return MusicUtils.readOggLyrics(input);
            }
        } catch (RuntimeException | java.io.EOFException ignored) {
            // Partial or malformed metadata yields no lyrics.
        }
        return "";
    }

    public static String readOggLyrics(BufferedInputStream input) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int totalPacketBytes = 0;
        for (int page = 0; page < 100 && totalPacketBytes < 0x800000; ++page) {
            byte[] header = MusicUtils.readBytes(input, 27);
            if (header.length < 27 || header[0] != 79 || header[1] != 103) break;
            byte[] segmentTable = MusicUtils.readBytes(input, header[26] & 0xFF);
            for (byte segmentByte : segmentTable) {
                int length = segmentByte & 0xFF;
                packet.write(MusicUtils.readBytes(input, length));
                totalPacketBytes += length;
                if (packet.size() > 1000000) return "";
                if (length < 255) {
                    byte[] content = packet.toByteArray();
                    packet.reset();
                    if (content.length > 7 && content[0] == 3 && new String(content, 1, 6, StandardCharsets.US_ASCII).equals("vorbis")) {
                        return MusicUtils.parseVorbisLyrics(content, 7);
                    }
                    if (content.length > 8 && new String(content, 0, 8, StandardCharsets.US_ASCII).equals("OpusTags")) {
                        return MusicUtils.parseVorbisLyrics(content, 8);
                    }
                }
            }
        }
        return "";
    }

    public static String normalizeText(String value) {
        if (value == null) return "";
        return java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }

    public static JSONArray searchSongs(String query, JSONArray browserSuggestions) throws java.io.UnsupportedEncodingException, JSONException {
        String encoded = java.net.URLEncoder.encode(query, "UTF-8");
        JSONObject root;
        JSONArray rawResults;
        String address = "https://itunes.apple.com/search?media=music&entity=song&country=us&limit=100&term=" + encoded;
        try {
            root = new JSONObject(MusicUtils.httpGet(address));
            rawResults = root.getJSONArray("results");
        } catch (Exception ignored) {
            root = new JSONObject(MusicUtils.httpGet("https://itunes.apple.com/search?media=music&entity=song&country=mx&limit=100&term=" + encoded));
            rawResults = root.getJSONArray("results");
        }
        String normalizedQuery = MusicUtils.normalizeText(query);
        ArrayList<RankedItem> candidates = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int index = 0; index < rawResults.length(); ++index) {
            JSONObject item = rawResults.optJSONObject(index);
            if (item == null) continue;
            String name = item.optString("trackName", "").trim();
            String artist = item.optString("artistName", "").trim();
            if (name.length() == 0 || artist.length() == 0 || name.length() > 180 || artist.length() > 140) continue;
            if (!seen.add(MusicUtils.normalizeText(name) + "/" + MusicUtils.normalizeText(artist))) continue;
            String normalizedName = MusicUtils.normalizeText(name);
            String normalizedArtist = MusicUtils.normalizeText(artist);
            String combined = normalizedName + " " + normalizedArtist;
            int score = 0;
            if (normalizedName.equals(normalizedQuery)) score += 150;
            else if (normalizedName.startsWith(normalizedQuery)) score += 105;
            else if (normalizedName.contains(normalizedQuery)) score += 85;
            else if (combined.contains(normalizedQuery)) score += 60;
            for (String word : normalizedQuery.split(" ")) {
                if (word.length() > 2 && combined.contains(word)) {
                    score += 4;
                }
            }
            for (int browserIndex = 0; browserIndex < browserSuggestions.length(); ++browserIndex) {
                String browserText = MusicUtils.normalizeText(browserSuggestions.optString(browserIndex, ""));
                if (browserText.contains(normalizedName) && browserText.contains(normalizedArtist)) {
                    score += 50;
                } else if (browserText.contains(normalizedArtist) && normalizedName.contains(normalizedQuery)) {
                    score += 25;
                }
            }
            candidates.add(new RankedItem(score, name, artist));
        }
        Collections.sort(candidates, new RankComparator(0));
        JSONArray results = new JSONArray();
        for (int index = 0; index < Math.min(20, candidates.size()); ++index) {
            String name = candidates.get(index).name;
            String artist = candidates.get(index).artist;
            JSONObject song = new JSONObject();
            song.put("name", name);
            song.put("artist", artist);
            results.put(song);
        }
        return results;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
