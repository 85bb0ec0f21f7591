/*
 * Static helpers for a download feature: they fetch the weekly Mexico track and artist charts from
 * the YouTube Charts browse endpoint and keep them as a JSON cache, store and read per-key cover
 * images written through AtomicFile, and derive an "Artist - Title" file name for audio whose
 * proposed name looks generic. Track naming first reads metadata with MediaMetadataRetriever. For
 * FLAC or MP3 it then falls back to parsing the Vorbis comment block or the ID3v2 tag by hand,
 * using readFully, readLeInt and readSyncSafeInt. writeFileAtomic, readCoverFile and saveCoverJpeg
 * are static synchronized, so they share the class lock and never run at the same time. isWavFile,
 * readBuffer and createArtwork are small helpers over jaudiotagger types.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AtomicFile;

import com.garretec.app.MainActivity;

import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.StandardArtwork;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.Utils;
import org.jaudiotagger.audio.iff.ChunkHeader;
import org.jaudiotagger.audio.iff.IffHeaderChunk;
import org.jaudiotagger.tag.TagOptionSingleton;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CoverStore {

    /**
     * The same name is used under getFilesDir() for the live cache and as the asset name for the
     * bundled fallback in readChartCache.
     */
    private static final String CHART_CACHE_FILE = "youtube-charts-mx.json";
    /**
     * Upper bound on the bytes readCoverFile will return; a larger stored cover reads as null.
     */
    private static final int MAX_COVER_BYTES = 5_000_000;
    /**
     * Longest side, in pixels, that saveCoverJpeg aims for when it picks a power-of-two sample
     * size.
     */
    private static final int MAX_ALBUM_ART_DIMENSION = 1600;

    public static JSONObject readChartCache(Context context) {
        // Any failure reading the saved cache, including its absence before the first successful
        // fetch, falls back to the bundled asset; 1,000,000 is the size limit passed to the file
        // reader.
        try {
            return CloudCache.readJsonFile(new File(context.getFilesDir(), CHART_CACHE_FILE), 1_000_000);
        } catch (Exception ignored) {
            return CloudCache.readAssetJson(context, CHART_CACHE_FILE);
        }
    }

    /**
     * Writes the bytes as given to the file chosen by getCoverFile. AtomicFile writes to a new
     * file and replaces the old one only on finishWrite, so a failed write leaves the earlier
     * cover in place.
     */
    public static synchronized void writeFileAtomic(Context context, String key, byte[] data) throws IOException {
        AtomicFile file = new AtomicFile(getCoverFile(context, key));
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(data);
            file.finishWrite(stream);
        } catch (IOException error) {
            // stream is null when startWrite itself failed, and then there is nothing to discard.
            if (stream != null) file.failWrite(stream);
            throw error;
        }
    }

    /**
     * Posts one browse request and reduces the response to a flat list; the artists flag picks the
     * chart type in the query, the array names walked in the response, and whether per-track
     * artist lists are built.
     */
    public static JSONObject fetchChart(boolean artists) throws IOException, JSONException {
        JSONObject client = new JSONObject()
            .put("clientName", "WEB_MUSIC_ANALYTICS")
            .put("clientVersion", "2.0")
            .put("hl", "es")
            .put("gl", "MX");
        // The query asks for weekly Mexico data of the chosen type, and hl and gl in the client
        // context ask for Spanish and Mexico.
        JSONObject payload = new JSONObject()
            .put("context", new JSONObject().put("client", client))
            .put("browseId", "FEmusic_analytics_charts_home")
            .put("query", "flags=MusicCharts__enable_apac_and_shorts_charts_expansion"
                + "&perspective=CHART_DETAILS&chart_params_country_code=mx"
                + "&chart_params_chart_type=" + (artists ? "ARTISTS" : "TRACKS")
                + "&chart_params_period_type=WEEKLY");

        HttpURLConnection connection = CloudCache.openSecureConnection(
            "https://charts.youtube.com/youtubei/v1/browse?alt=json");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Origin", "https://charts.youtube.com");
        JSONObject response;
        try {
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 becomes an IOException before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("chart unavailable");

            try (InputStream stream = connection.getInputStream()) {
                // The body is read with a 4,000,000-byte limit passed to CloudCache.readLimited
                // and parsed as UTF-8 JSON.
                response = new JSONObject(new String(CloudCache.readLimited(stream, 4_000_000), StandardCharsets.UTF_8));
            }
        } finally {
            // disconnect runs on every path, including write and parse failures.
            connection.disconnect();
        }

        // Fixed path into the response: any missing key or empty array throws JSONException, so a
        // changed layout fails the whole fetch instead of returning a partial chart.
        JSONObject chart = response.getJSONObject("contents")
            .getJSONObject("sectionListRenderer")
            .getJSONArray("contents")
            .getJSONObject(0)
            .getJSONObject("musicAnalyticsSectionRenderer")
            .getJSONObject("content")
            .getJSONArray(artists ? "artists" : "trackTypes")
            .getJSONObject(0);
        JSONArray views = chart.getJSONArray(artists ? "artistViews" : "trackViews");
        JSONArray results = new JSONArray();
        // At most the first 100 entries are taken, even if the chart lists more.
        for (int i = 0; i < Math.min(100, views.length()); i++) {
            JSONObject view = views.getJSONObject(i);
            int rank = view.getJSONObject("chartEntryMetadata").getInt("currentPosition");
            // A single rank outside 1..100 rejects the whole chart.
            if (rank < 1 || rank > 100) throw new IOException("invalid rank");
            JSONObject result = new JSONObject()
                .put("rank", rank)
                .put("name", view.getString("name"));
            if (!artists) {
                JSONArray names = new JSONArray();
                JSONArray artistViews = view.getJSONArray("artists");
                StringBuilder joined = new StringBuilder();
                for (int j = 0; j < artistViews.length(); j++) {
                    String artist = artistViews.getJSONObject(j).getString("name");
                    names.put(artist);
                    // Names are joined in order, so artists A and B give artistName "A & B", and a
                    // single artist gives just its name.
                    if (j > 0) joined.append(" & ");
                    joined.append(artist);
                }
                result.put("artists", names).put("artistName", joined.toString());
            }
            results.put(result);
        }
        // A chart with fewer than 10 entries is treated as a failed fetch.
        if (results.length() < 10) throw new IOException("incomplete chart");
        // updated is the chart's own endDate, while fetchedAt is the local fetch time as an
        // ISO-8601 instant.
        return new JSONObject()
            .put("source", "YouTube Charts")
            .put("country", "MX")
            .put("updated", chart.getString("endDate"))
            .put("fetchedAt", Instant.now().toString())
            .put("results", results);
    }

    /**
     * Maps a key to a stable name through a name-based (MD5, version 3) UUID of its UTF-8 bytes,
     * so the same key always gives the same file and the key's characters never reach the path.
     */
    public static File getCoverFile(Context context, String key) {
        return new File(context.getFilesDir(),
            "cover-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + ".jpg");
    }

    public static Artwork createArtwork() {
        // Picks the artwork implementation from jaudiotagger's global Android option.
        return !TagOptionSingleton.getInstance().isAndroid() ? new StandardArtwork() : new AndroidArtwork();
    }

    /**
     * At least FORM_HEADER_LENGTH bytes must remain from the current position. After that, "RIFF", a size
     * that is only logged, and "WAVE" are checked in that order.
     */
    public static boolean isWavFile(String inputFile, FileChannel channel) throws IOException, CannotReadException {
        long size = channel.size() - channel.position();
        if (size < IffHeaderChunk.FORM_HEADER_LENGTH) {
            throw new CannotReadException(
                inputFile + ":This is not a WAV File (<12 bytes)");
        }

        /* Test RIFF */
        ByteBuffer buffer = Utils.readFileDataIntoBufferLE(channel, IffHeaderChunk.FORM_HEADER_LENGTH);

        String header = Utils.readFourBytesAsChars(buffer);
        if (header.equals("RIFF")) {
            // The size must be consumed to reach the form type; it is read little-endian because
            // the buffer came from readFileDataIntoBufferLE.
            int riffSize = buffer.getInt();
            IffHeaderChunk.logger.finer(new StringBuilder(inputFile).append(":Header:File:Size:").append(riffSize).toString());

            header = Utils.readFourBytesAsChars(buffer);
            // A RIFF file with any other form type returns false instead of throwing.
            return header.equals("WAVE");
        } else {
            return false;
        }
    }

    /**
     * Assembles four bytes, least significant first: bytes 01 02 00 00 give 0x0201 = 513. The
     * caller must make sure offset + 3 is in range.
     */
    public static int readLeInt(byte[] data, int offset) {
        return (data[offset] & 0xFF)
            | ((data[offset + 1] & 0xFF) << 8)
            | ((data[offset + 2] & 0xFF) << 16)
            | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Returns null when the cover is missing, unreadable or larger than MAX_COVER_BYTES, so
     * callers cannot tell these cases apart.
     */
    public static synchronized byte[] readCoverFile(Context context, String key) {
        try {
            AtomicFile file = new AtomicFile(getCoverFile(context, key));
            try (InputStream input = file.openRead();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The limit is checked before appending, so a file of exactly MAX_COVER_BYTES
                    // is still returned.
                    if (output.size() + read > MAX_COVER_BYTES) return null;
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The buffer is chunkHeader.getSize() bytes in big-endian order, and its position is reset to 0
     * so callers read from the first byte.
     */
    public static ByteBuffer readBuffer(FileChannel channel, ChunkHeader chunkHeader) throws IOException {
        // The size is cast to int and filled by one read call; the position is reset rather than
        // flipped, so the limit stays at the full chunk size.
        ByteBuffer buffer = ByteBuffer.allocateDirect((int) chunkHeader.getSize());
        buffer.order(ByteOrder.BIG_ENDIAN);
        channel.read(buffer);
        buffer.position(0);
        return buffer;
    }

    /**
     * Loops because one read may return fewer bytes than asked. It returns false at end of stream,
     * leaving the buffer partly filled, and returns true at once for an empty buffer.
     */
    public static boolean readFully(BufferedInputStream input, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int read = input.read(buffer, offset, buffer.length - offset);
            if (read < 0) return false;
            offset += read;
        }
        return true;
    }

    /**
     * Returns proposedName unchanged unless the name looks generic and the type is audio;
     * otherwise it tries to build "Artist - Title" plus the original extension from embedded tags.
     */
    public static String buildTrackName(MainActivity activity, Uri uri, File file,
                                 String proposedName, String mimeType) {
        // Examples counted as generic: null or blank, "spot_song_12 (2).mp3", "SpotSong-7.flac",
        // "download (3).m4a"; matching ignores case and surrounding spaces.
        boolean genericName = proposedName == null
            || proposedName.trim().isEmpty()
            || proposedName.trim().matches("(?i)^spot[ _-]*song[ _-]*[0-9]+(?:[ _-]*\\([0-9]+\\))?(?:\\.[a-z0-9]+)?$")
            || proposedName.trim().matches("(?i)^SpotSong[_ -][0-9]+(?:\\.[a-z0-9]+)?$")
            || proposedName.trim().matches("(?i)^download(?:\\s*\\([0-9]+\\))?(?:\\.[a-z0-9]+)?$");
        // Only audio MIME types go on to tag reading.
        if (!genericName
                || (!"audio/flac".equals(mimeType) && !mimeType.startsWith("audio/"))) {
            return proposedName;
        }

        String artist = "";
        String title = "";
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            // The content URI is preferred over the file. Failures from either source or from
            // extraction are swallowed and leave the values empty or null, which sanitizeName
            // treats the same way.
            if (uri != null)
                metadata.setDataSource(activity, uri);
            else if (file != null)
                metadata.setDataSource(file.getAbsolutePath());
            artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            title = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (Exception ignored) {
        } finally {
            try {
                // release has its own try so that a failure there cannot escape the method.
                metadata.release();
            } catch (Exception ignored) {
            }
        }

        // Container parsing runs only when the retriever left one of the two values missing, and
        // afterwards only the missing value is replaced.
        if (sanitizeName(artist).isEmpty() || sanitizeName(title).isEmpty()) {
            Map<String, String> containerTags = new HashMap<>();
            if ("audio/flac".equals(mimeType)
                    || "audio/x-flac".equals(mimeType)) {
                // Read ARTIST and TITLE from the FLAC Vorbis comment block
                try (InputStream input = uri != null
                        ? activity.getContentResolver().openInputStream(uri)
                        : new FileInputStream(file);
                     BufferedInputStream buffered = new BufferedInputStream(input)) {
                    // A FLAC stream starts with the ASCII bytes fLaC, followed by metadata blocks.
                    byte[] flac = new byte[4];
                    if (readFully(buffered, flac)
                            && new String(flac, StandardCharsets.US_ASCII).equals("fLaC")) {
                        // At most 20 metadata blocks are examined.
                        for (int block = 0; block < 20; block++) {
                            byte[] blockHeader = new byte[4];
                            if (!readFully(buffered, blockHeader)) break;
                            // Block header: the top bit marks the last block, the low 7 bits give
                            // the type, and the next three bytes give a big-endian 24-bit length;
                            // 84 00 01 00 is a last block of type 4 and 256 bytes.
                            boolean last = (blockHeader[0] & 0x80) != 0;
                            int blockType = blockHeader[0] & 0x7F;
                            int blockSize = ((blockHeader[1] & 0xFF) << 16)
                                | ((blockHeader[2] & 0xFF) << 8)
                                | (blockHeader[3] & 0xFF);
                            // A 24-bit length is never negative; a block over 1 MiB stops the scan
                            // instead of being allocated.
                            if (blockSize < 0 || blockSize > 1_048_576) break;
                            // Type 4 is the Vorbis comment block. Only the first one found is
                            // read, since every exit below ends the scan.
                            if (blockType == 4) {
                                byte[] comment = new byte[blockSize];
                                if (!readFully(buffered, comment) || 4 > blockSize) break;
                                // Vorbis comment layout, all little-endian: vendor-string length,
                                // vendor string, item count, then length-prefixed KEY=value items;
                                // this first value is the vendor length.
                                int offset = readLeInt(comment, 0);
                                if (offset < 0 || offset > blockSize - 4) break;
                                // itemPosition moves past the vendor string, and each later field
                                // is bounds-checked against blockSize before it is read.
                                int itemPosition = 4 + offset;
                                if (itemPosition + 4 > blockSize) break;
                                int itemCount = readLeInt(comment, itemPosition);
                                itemPosition += 4;
                                // A negative count or one above 2000 skips the items and ends the
                                // scan.
                                if (itemCount >= 0 && itemCount <= 2000) {
                                    for (int item = 0; item < itemCount; item++) {
                                        if (itemPosition + 4 > blockSize) break;
                                        int length = readLeInt(comment, itemPosition);
                                        itemPosition += 4;
                                        // The length is checked against the bytes left after its
                                        // own field, so the String constructor never reads past
                                        // the block.
                                        if (length < 0 || length > blockSize - itemPosition) break;
                                        String entry = new String(comment, itemPosition,
                                            length, StandardCharsets.UTF_8);
                                        itemPosition += length;
                                        int separator = entry.indexOf('=');
                                        // Entries without '=' or with an empty key are ignored.
                                        if (separator <= 0) continue;
                                        String key = entry.substring(0, separator)
                                            .toUpperCase(Locale.ROOT);
                                        // Keys are compared in upper case, and the first ARTIST or
                                        // TITLE wins over later repeats.
                                        if (("ARTIST".equals(key) || "TITLE".equals(key))
                                                && !containerTags.containsKey(key)) {
                                            containerTags.put(key, entry.substring(separator + 1));
                                        }
                                    }
                                    break;
                                }
                                break;
                            } else {
                                // Other blocks are skipped. skip may return 0 before end of
                                // stream, so a single read then both advances one byte and detects
                                // the end.
                                long skipRemaining = blockSize;
                                while (skipRemaining > 0L) {
                                    long skipped = buffered.skip(skipRemaining);
                                    if (skipped <= 0L) {
                                        if (buffered.read() < 0) break;
                                        skipped = 1L;
                                    }
                                    skipRemaining -= skipped;
                                }
                            }
                            // The last-block flag ends the scan after a skipped block.
                            if (last) break;
                        }
                    }
                } catch (Exception ignored) {
                }
            } else if ("audio/mpeg".equals(mimeType) || "audio/mp3".equals(mimeType)) {
                // Read TPE1 and TIT2 frames from an ID3v2.3 or ID3v2.4 tag
                try (InputStream input = uri != null
                        ? activity.getContentResolver().openInputStream(uri)
                        : new FileInputStream(file);
                     BufferedInputStream buffered = new BufferedInputStream(input)) {
                    // ID3v2 header: "ID3", major version, revision, flags, then a 28-bit sync-safe
                    // tag size that excludes these 10 bytes.
                    byte[] header = new byte[10];
                    if (readFully(buffered, header) && header[0] == 'I'
                            && header[1] == 'D' && header[2] == '3') {
                        int version = header[3] & 0xFF;
                        // Only major versions 3 and 4 are parsed; any other version adds nothing.
                        if (version == 3 || version == 4) {
                            int tagSize = readSyncSafeInt(header, 6);
                            // A tag of size 0 or over 1 MiB is skipped instead of being read into
                            // memory.
                            if (tagSize > 0 && tagSize <= 1_048_576) {
                                byte[] tag = new byte[tagSize];
                                if (readFully(buffered, tag)) {
                                    int cursor = 0;
                                    // Flag 0x40 marks an extended header before the first frame.
                                    // In v2.3 its size is a plain 32-bit value excluding its own
                                    // four bytes, hence +4; in v2.4 it is sync-safe and includes
                                    // them. So v2.3 bytes 00 00 00 06 start frames at 10.
                                    if ((header[5] & 0x40) != 0) {
                                        if (tagSize < 4) {
                                            // No room for the extended header: read no frames
                                            cursor = -1;
                                        } else {
                                            cursor = version == 3
                                                ? (((tag[0] & 0xFF) << 24)
                                                | ((tag[1] & 0xFF) << 16)
                                                | ((tag[2] & 0xFF) << 8)
                                                | (tag[3] & 0xFF)) + 4
                                                : readSyncSafeInt(tag, 0);
                                        }
                                    }
                                    // Stops after 250 frames, at the end of the tag, or once both
                                    // ARTIST and TITLE are known.
                                    for (int frames = 0; frames < 250
                                            && cursor >= 0
                                            && cursor + 10 <= tagSize
                                            && containerTags.size() != 2; frames++) {
                                        String id = new String(tag, cursor, 4,
                                            StandardCharsets.US_ASCII);
                                        // A zero byte where a frame id should be marks the padding
                                        // after the last frame.
                                        if (id.charAt(0) == 0) break;
                                        // A frame header is a 4-byte id, a 4-byte size and two
                                        // flag bytes; the size is sync-safe only in v2.4, and a
                                        // plain big-endian value in v2.3.
                                        int size = version == 4
                                            ? readSyncSafeInt(tag, cursor + 4)
                                            : ((tag[cursor + 4] & 0xFF) << 24)
                                            | ((tag[cursor + 5] & 0xFF) << 16)
                                            | ((tag[cursor + 6] & 0xFF) << 8)
                                            | (tag[cursor + 7] & 0xFF);
                                        int content = cursor + 10;
                                        // A size of zero, or one that reaches past the tag, ends
                                        // the walk.
                                        if (size <= 0 || size > tagSize - content) break;
                                        // Text frames need the encoding byte plus at least one
                                        // byte of text.
                                        if (("TPE1".equals(id) || "TIT2".equals(id)) && size > 1) {
                                            Charset charset;
                                            // The first content byte selects the encoding: 0
                                            // ISO-8859-1, 1 UTF-16 with a byte order mark, 2
                                            // UTF-16BE, 3 UTF-8; unknown values fall back to
                                            // ISO-8859-1.
                                            switch (tag[content] & 0xFF) {
                                                case 1:
                                                    charset = StandardCharsets.UTF_16;
                                                    break;
                                                case 2:
                                                    charset = StandardCharsets.UTF_16BE;
                                                    break;
                                                case 3:
                                                    charset = StandardCharsets.UTF_8;
                                                    break;
                                                default:
                                                    charset = StandardCharsets.ISO_8859_1;
                                                    break;
                                            }
                                            // NUL separators and terminators become spaces and are
                                            // trimmed, so the text "A\0B\0" reads as "A B".
                                            String value = new String(tag, content + 1,
                                                size - 1, charset).replace('\0', ' ').trim();
                                            // Unlike the FLAC path, a later frame with the same id
                                            // overwrites an earlier one.
                                            containerTags.put("TPE1".equals(id) ? "ARTIST"
                                                : "TITLE", value);
                                        }
                                        cursor = content + size;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // The value taken from the container may be null, which sanitizeName turns into an
            // empty string.
            if (sanitizeName(artist).isEmpty()) artist = containerTags.get("ARTIST");
            if (sanitizeName(title).isEmpty()) title = containerTags.get("TITLE");
        }

        String cleanArtist = sanitizeName(artist);
        String cleanTitle = sanitizeName(title);
        // Both parts must survive sanitizing; otherwise the proposed name is kept.
        if (cleanArtist.isEmpty() || cleanTitle.isEmpty()) return proposedName;
        // The extension starts at the last dot after the first character, so a null name, a name
        // with no dot, or one whose only dot is first gives none.
        int dot = proposedName == null ? -1 : proposedName.lastIndexOf('.');
        String extension = dot > 0 ? proposedName.substring(dot) : "";
        // A name with no extension, or one longer than six characters including the dot, is never
        // rewritten.
        if (extension.isEmpty() || extension.length() > 6) return proposedName;
        String base = cleanArtist + " - " + cleanTitle;
        // Keeps the whole name within 170 characters: with ".mp3" the base is cut to 166
        // characters and trimmed. For example artist "A", title "B" and "download.mp3" give "A -
        // B.mp3".
        int maximum = 170 - extension.length();
        if (base.length() > maximum) base = base.substring(0, maximum).trim();
        return base.isEmpty() ? proposedName : base + extension;
    }

    /**
     * Decodes an ID3 sync-safe integer of four 7-bit bytes, giving 28 bits; 00 00 02 01 gives
     * 2*128 + 1 = 257.
     */
    public static int readSyncSafeInt(byte[] data, int offset) {
        return (data[offset] & 0x7F) << 21
            | (data[offset + 1] & 0x7F) << 14
            | (data[offset + 2] & 0x7F) << 7
            | data[offset + 3] & 0x7F;
    }

    /**
     * The tracks chart is required and its failure propagates. The artists chart is optional: on
     * any failure, the artists in the previous cache are carried over if present. The merged
     * result then replaces the cache.
     */
    public static JSONObject fetchCombinedCharts(Context context) throws IOException, JSONException {
        JSONObject result = fetchChart(false);
        try {
            JSONObject artists = fetchChart(true);
            result.put("artists", artists.getJSONArray("results"))
                .put("artistsUpdated", artists.getString("updated"));
        } catch (Exception ignored) {
            JSONObject cached = readChartCache(context);
            if (cached.has("artists")) {
                result.put("artists", cached.getJSONArray("artists"))
                    .put("artistsUpdated", cached.optString("artistsUpdated"));
            }
        }
        // Written even when no artists were found, so a later fallback may find no artists key.
        CloudCache.writeJsonFile(new File(context.getFilesDir(), CHART_CACHE_FILE), result);
        return result;
    }

    /**
     * Re-encodes any decodable image as JPEG at quality 94 into the key's cover file.
     */
    public static synchronized void saveCoverJpeg(Context context, String key, byte[] data)
            throws IOException {
        // The first pass decodes only the dimensions, so the validity check allocates no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Invalid image");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits: 4000x3000 gives 4000 at 1, 2000 at 2
        // and 1000 at 4, so 4 is used.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize
                > MAX_ALBUM_ART_DIMENSION) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) throw new IOException("Invalid image");
        AtomicFile file = new AtomicFile(getCoverFile(context, key));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 94, output)) {
                throw new IOException("Encoding failed");
            }
            file.finishWrite(output);
        } catch (IOException error) {
            // On an encode or write failure the partial file is discarded, and the earlier cover,
            // if any, stays.
            if (output != null) file.failWrite(output);
            throw error;
        } finally {
            // The bitmap is recycled on every path, after compress is done with it.
            bitmap.recycle();
        }
    }

    /**
     * Makes a value usable as part of a file name: trims it, turns path, reserved and control
     * characters into underscores, and collapses whitespace runs to one space. Placeholders such
     * as "unknown" or "null" become empty.
     */
    public static String sanitizeName(String value) {
        if (value == null) return "";
        String clean = value.trim()
            .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
            .replaceAll("\\s+", " ");
        // "<unknown>" is compared on the raw trimmed value because cleaning would turn its angle
        // brackets into underscores.
        if (clean.equalsIgnoreCase("unknown")
                || value.trim().equalsIgnoreCase("<unknown>")
                || clean.equalsIgnoreCase("unknown artist")
                || clean.equalsIgnoreCase("null")) {
            return "";
        }
        return clean;
    }
}
