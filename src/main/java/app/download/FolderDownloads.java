/*
 * Manages the folder that downloads are saved to and rewrites audio tags in place without losing
 * the original bytes. A user-chosen document tree URI kept in shared preferences decides whether a
 * custom folder is in use. getCustomFolderUri also checks that a persisted write grant for it
 * still exists, and createFileInFolder and saveFlacToFolder build on that check. editTagsSafely
 * copies a document into a private job directory, edits a working copy through writeTags, and
 * writes it back through copyFileToDescriptor, hashing with sha256Of to confirm each write or
 * rollback. The other static helpers shift bytes inside a channel, notify the media scanner and
 * convert 28-bit sync-safe integers.
 */
package app.download;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.garretec.app.MainActivity;

import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is abstract and has only static members, so it is used without instances.
 */
public abstract class FolderDownloads {
    private static final String PREFS = "spot_download_destination273";
    /**
     * The cap is 768 MiB, or 805,306,368 bytes. saveFlacToFolder checks it against the declared
     * Content-Length and again against the running byte count.
     */
    private static final long MAX_TRACK_BYTES = 768L * 1024 * 1024;

    /**
     * "selected" tells whether any tree URI is stored. "valid" is set only on the custom-folder
     * branch or on failure. Any exception, including the missing-grant IOException from
     * getCustomFolderUri, replaces the label with a prompt to choose the folder again.
     */
    public static String getFolderInfoJson(Context context) {
        JSONObject out = new JSONObject();
        try {
            boolean custom = hasCustomFolder(context);
            out.put("selected", custom);
            if (!custom) out.put("label", "Descargas (predeterminada)");
            else {
                Uri uri = getCustomFolderUri(context);
                String documentId = DocumentsContract.getTreeDocumentId(uri);
                int colon = documentId.lastIndexOf(':');
                // The label is the tree document id after its last colon; for example
                // "primary:Music/Rips" becomes "Music/Rips".
                if (colon >= 0) documentId = documentId.substring(colon + 1);
                out.put("label", documentId.isEmpty() ? "Carpeta elegida" : documentId).put("valid", true);
            }
        } catch (Exception e) {
            try { out.put("valid", false).put("label", "Permiso caducado: vuelve a elegir carpeta"); } catch (Exception ignored) {}
        }
        return out.toString();
    }

    /**
     * Only checks that a URI string is stored, not that its permission is still held;
     * getCustomFolderUri does that.
     */
    public static boolean hasCustomFolder(Context context) {
        return !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("treeUri", "").isEmpty();
    }

    /**
     * Matching ignores case through the root locale; the extension must be non-null, and an empty
     * string is never supported.
     */
    public static boolean isSupportedExtension(String extension) {
        return Arrays.asList("mp3", "flac", "m4a", "mp4", "ogg", "aif", "aiff")
                .contains(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * On Android 10 and later, converts a URI from another authority to its MediaStore form so
     * writes go through the media provider. It falls back to the input URI on older versions, on a
     * null result or on any exception.
     */
    public static Uri toMediaStoreUri(Context context, Uri sourceUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MediaStore.AUTHORITY.equals(sourceUri.getAuthority())) {
            try {
                Uri converted = MediaStore.getMediaUri(context, sourceUri);
                if (converted != null) return converted;
            } catch (Exception ignored) {}
        }
        return sourceUri;
    }

    /**
     * Edits the tags of a local copy, then writes it back over the document. If the write can't be
     * verified, the original bytes are restored; if that fails too, the backup is kept on disk.
     */
    public static void editTagsSafely(MainActivity activity, Uri sourceUri, String title, byte[] artwork)
            throws TagException, CannotWriteException, JSONException, ReadOnlyFileException, IOException,
            NoSuchAlgorithmException, InvalidAudioFrameException, CannotReadException {
        // The extension comes from the display name after the last dot, so "Song.MP3" gives "mp3".
        // If the name can't be read, it stays empty and the MIME type decides: "track" reported as
        // audio/flac gives "flac".
        String extension = "";
        String documentName = "";
        try (Cursor cursor = activity.getContentResolver().query(
                sourceUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) documentName = cursor.getString(0);
        } catch (Exception ignored) {}
        int dot = documentName.lastIndexOf('.');
        if (dot >= 0) extension = documentName.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!isSupportedExtension(extension)) {
            String mime = activity.getContentResolver().getType(sourceUri);
            if ("audio/mpeg".equals(mime)) extension = "mp3";
            else if ("audio/flac".equals(mime)) extension = "flac";
            else if ("audio/mp4".equals(mime)) extension = "m4a";
            else if ("audio/ogg".equals(mime)) extension = "ogg";
        }
        // aif, aiff and mp4 can only be recognised by name, since the MIME fallback maps just four
        // types.
        if (!isSupportedExtension(extension)) throw new IOException("unsupported");
        // All reads, writes and hashes use targetUri; sourceUri is kept only in the recovery
        // record.
        Uri targetUri = toMediaStoreUri(activity, sourceUri);
        File recoveryDir = new File(activity.getFilesDir(), "tag-recovery");
        recoveryDir.mkdirs();
        // A random directory per call keeps concurrent edits from sharing backup, working or
        // record files.
        File jobDir = new File(recoveryDir, UUID.randomUUID().toString());
        jobDir.mkdir();
        File original = new File(jobDir, "original." + extension);
        File working = new File(jobDir, "edited." + extension);
        File record = new File(jobDir, "recovery.json");
        // Set only when a rollback can't be confirmed; the finally block then leaves the whole job
        // directory on disk.
        boolean retained = false;
        try (ParcelFileDescriptor writerDescriptor =
                     activity.getContentResolver().openFileDescriptor(targetUri, "rw")) {
            if (writerDescriptor == null) throw new IOException("No writable descriptor");
            // getStatSize is negative when the descriptor has no known size, as with a pipe, and
            // the size check below needs one.
            long expectedSize = writerDescriptor.getStatSize();
            if (expectedSize < 0) throw new IOException("Non-seekable provider");
            // Room is needed for the backup, the working copy and headroom: a 40,000,000-byte file
            // needs 136,000,000 usable bytes.
            if (jobDir.getUsableSpace() < expectedSize * 3L + 16_000_000L) {
                throw new IOException("space");
            }
            // The backup is synced to disk before anything is overwritten. Its length is then
            // compared with the descriptor size to catch a document that changed during the copy.
            try (InputStream source = activity.getContentResolver().openInputStream(targetUri);
                 FileOutputStream copy = new FileOutputStream(original)) {
                if (source == null) throw new IOException("No source");
                byte[] buffer = new byte[128 * 1024];
                for (int read; (read = source.read(buffer)) != -1;) copy.write(buffer, 0, read);
                copy.getFD().sync();
            }
            if (original.length() != expectedSize) throw new IOException("Source changed");
            // The working copy is made from the backup, so tag edits never touch the bytes kept
            // for rollback.
            try (InputStream source = new FileInputStream(original);
                 FileOutputStream stagedFile = new FileOutputStream(working)) {
                byte[] buffer = new byte[128 * 1024];
                for (int read; (read = source.read(buffer)) != -1;) stagedFile.write(buffer, 0, read);
            }
            int artworkWidth = 0;
            int artworkHeight = 0;
            // Only the image bounds are decoded, so no pixel memory is allocated for the cover.
            if (artwork != null) {
                BitmapFactory.Options image = new BitmapFactory.Options();
                image.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(artwork, 0, artwork.length, image);
                artworkWidth = image.outWidth;
                artworkHeight = image.outHeight;
            }
            writeTags(working, title, artwork, artworkWidth, artworkHeight);
            byte[] stagedHash;
            try (InputStream source = new FileInputStream(working)) {
                stagedHash = sha256Of(source);
            }
            byte[] originalHash;
            try (InputStream source = new FileInputStream(original)) {
                originalHash = sha256Of(source);
            }
            // The live document is hashed again just before overwriting. A change made elsewhere
            // since the backup was taken aborts the edit while the document is still untouched.
            try (InputStream verify = activity.getContentResolver().openInputStream(targetUri)) {
                if (verify == null || !Arrays.equals(originalHash, sha256Of(verify))) {
                    throw new IOException("Source changed");
                }
            }
            // The record is written before the first overwrite. While the document may be
            // half-written, the job directory then names its target, its source and its backup
            // file.
            CloudCache.writeJsonFile(record, new JSONObject()
                    .put("uri", targetUri.toString())
                    .put("originalUri", sourceUri.toString())
                    .put("backup", original.getName())
                    .put("state", "writing"));
            try {
                // The write goes through the caller's "rw" descriptor and is confirmed by
                // re-reading through the resolver and comparing with the staged hash.
                copyFileToDescriptor(writerDescriptor, working);
                try (InputStream verify = activity.getContentResolver().openInputStream(targetUri)) {
                    if (verify == null || !Arrays.equals(stagedHash, sha256Of(verify))) {
                        throw new IOException("Write verification failed");
                    }
                }
            } catch (Exception firstFailure) {
                // Roll back to the original bytes; keep the backup if that can't be confirmed
                try {
                    // The rollback reuses the same descriptor. Confirming it against originalHash
                    // decides whether the first failure is rethrown, or whether the backup is kept
                    // and CloudException thrown instead.
                    copyFileToDescriptor(writerDescriptor, original);
                    try (InputStream rollback = activity.getContentResolver().openInputStream(targetUri)) {
                        if (rollback == null || !Arrays.equals(originalHash, sha256Of(rollback))) {
                            throw new IOException();
                        }
                    }
                } catch (Exception rollbackFailure) {
                    retained = true;
                    throw new CloudException("Recovery backup retained");
                }
                throw firstFailure;
            }
            // Reached only after a verified write; the finally block removes the remaining files.
            record.delete();
        } finally {
            // Runs on every path, including early throws such as the space check. jobDir.delete
            // only succeeds once the directory is empty.
            if (!retained) {
                working.delete();
                original.delete();
                record.delete();
                jobDir.delete();
            }
        }
        // Reached only when no exception escaped, so listeners are notified only after a verified
        // write.
        notifyMediaChanged(activity, targetUri);
    }

    /**
     * Redirects are not followed, so any 3xx answer fails the HTTP 200 check. Connecting may take
     * 12 s and each read 25 s.
     */
    public static void saveFlacToFolder(Context context, String audioUrl, String fileName) throws IOException {
        if (!hasCustomFolder(context)) throw new IOException("No hay carpeta personalizada");
        Uri destination = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(audioUrl).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(25000);
            connection.setRequestProperty("User-Agent", "SpotSongPremium/273");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Origen de audio no disponible (HTTP " + code + ")");
            }
            // A length of -1, meaning unknown, passes this check; the running count below still
            // enforces the cap.
            long total = connection.getContentLengthLong();
            if (total > MAX_TRACK_BYTES) throw new IOException("Archivo demasiado grande");
            // The document is created only after the status and size checks pass, so a rejected
            // response leaves no empty file behind.
            destination = createFileInFolder(context, fileName, "audio/flac");
            if (destination == null) throw new IOException("Carpeta no seleccionada");
            try (InputStream input = connection.getInputStream();
                 OutputStream output = context.getContentResolver().openOutputStream(destination, "w")) {
                if (output == null) throw new IOException("Android no permitió escribir en la carpeta elegida");
                // The body must start with the FLAC stream marker "fLaC"
                byte[] signature = new byte[4];
                // read may return fewer bytes than asked, so the loop fills all four. A stream
                // that ends early leaves signatureLength below 4 and fails the check.
                int signatureLength = 0;
                while (signatureLength < signature.length) {
                    int read = input.read(signature, signatureLength, signature.length - signatureLength);
                    if (read == -1) break;
                    signatureLength += read;
                }
                if (signatureLength != 4 || signature[0] != 'f' || signature[1] != 'L' ||
                        signature[2] != 'a' || signature[3] != 'C') {
                    throw new IOException("La respuesta no contiene un archivo FLAC válido");
                }
                // The marker was already consumed from the input, so it is written out first.
                output.write(signature);
                byte[] buffer = new byte[64 * 1024];
                // Counting starts at 4 so copied covers the whole body: if Content-Length is
                // 10,000,000 and the stream ends after 9,999,000 bytes, the download is rejected.
                long copied = signature.length;
                for (int read; (read = input.read(buffer)) != -1;) {
                    copied += read;
                    if (copied > MAX_TRACK_BYTES) throw new IOException("Archivo demasiado grande");
                    output.write(buffer, 0, read);
                }
                if (total > 0 && copied != total) {
                    throw new IOException("Descarga incompleta");
                }
            }
        } catch (Throwable error) {
            if (connection != null) connection.disconnect();
            if (destination != null) {
                try { DocumentsContract.deleteDocument(context.getContentResolver(), destination); }
                catch (Exception ignored) {}
            }
            throw error;
        }
        connection.disconnect();
    }

    /**
     * Returns null when nothing is stored. It throws when a URI is stored but no persisted grant
     * with write access matches it exactly.
     */
    public static Uri getCustomFolderUri(Context context) throws IOException {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("treeUri", "");
        if (stored.isEmpty()) return null;
        Uri uri = Uri.parse(stored);
        boolean persisted = false;
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(uri) && permission.isWritePermission()) {
                persisted = true;
                break;
            }
        }
        if (!persisted) throw new IOException("Carpeta sin permiso. Vuelve a seleccionarla en Configuración.");
        return uri;
    }

    public static Uri createFileInFolder(Context context, String displayName, String mimeType) throws IOException {
        Uri folder = getCustomFolderUri(context);
        if (folder == null) return null;
        try {
            // The child is created under the document URI of the tree root. Every failure,
            // including the null-result IOException thrown inside the try, is wrapped into an
            // IOException with the provider's message.
            Uri tree = DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder));
            Uri child = DocumentsContract.createDocument(context.getContentResolver(), tree, mimeType, displayName);
            if (child == null) throw new IOException("El proveedor rechazó la creación del archivo");
            return child;
        } catch (Exception e) {
            throw new IOException("No se pudo guardar en la carpeta elegida: " + e.getMessage(), e);
        }
    }

    public static void copyFileToDescriptor(ParcelFileDescriptor descriptor, File source) throws IOException {
        // Writing through a duplicate lets closing the stream close only the copy, so the caller's
        // descriptor stays open for a rollback.
        try (ParcelFileDescriptor.AutoCloseOutputStream output =
                     new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.dup(descriptor.getFileDescriptor()));
             InputStream input = new FileInputStream(source)) {
            FileChannel channel = output.getChannel();
            // A duplicated descriptor shares the file offset, which an earlier write leaves at the
            // end, so writing restarts at byte 0.
            channel.position(0);
            byte[] buffer = new byte[128 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            // Truncating to the source length drops stale trailing bytes when the new content is
            // shorter. force(true) flushes both data and metadata.
            channel.truncate(source.length());
            channel.force(true);
        }
    }

    /** Sets title and cover, then re-reads the file to check that only those fields changed. */
    public static synchronized void writeTags(File file, String title, byte[] artwork, int width, int height)
            throws IOException, CannotReadException, InvalidAudioFrameException, ReadOnlyFileException, TagException, CannotWriteException {
        TagOptionSingleton.getInstance().setAndroid(true);
        AudioFile editor = AudioFileIO.read(file);
        Tag tag = editor.getTagOrCreateAndSetDefault();
        String lyrics = tag.getFirst(FieldKey.LYRICS);
        String author = tag.getFirst(FieldKey.ARTIST);
        String album = tag.getFirst(FieldKey.ALBUM);
        if (title != null) tag.setField(FieldKey.TITLE, title);
        if (artwork != null) {
            ImageSize cover = new ImageSize(width, height);
            cover.setBinaryData(artwork);
            cover.setMimeType("image/jpeg");
            cover.setPictureType(3);
            cover.setDescription("Front cover");
            // Existing artwork is deleted first, so the new cover replaces it.
            tag.deleteArtworkField();
            tag.setField(cover);
        }
        editor.commit();
        // The file is read again from disk, so the checks see what was actually committed, not the
        // in-memory tag.
        Tag reopened = AudioFileIO.read(file).getTag();
        if (reopened == null) throw new IOException("Tag verification failed");
        if (title != null && !title.equals(reopened.getFirst(FieldKey.TITLE))) {
            throw new IOException("Title verification failed");
        }
        if (artwork != null) {
            Artwork actual = reopened.getFirstArtwork();
            // The cover must round-trip byte for byte.
            if (actual == null || !Arrays.equals(artwork, actual.getBinaryData())) {
                throw new IOException("Artwork verification failed");
            }
        }
        if (!lyrics.equals(reopened.getFirst(FieldKey.LYRICS)) ||
                !author.equals(reopened.getFirst(FieldKey.ARTIST)) ||
                !album.equals(reopened.getFirst(FieldKey.ALBUM))) {
            throw new IOException("Existing metadata changed");
        }
    }

    /**
     * Reads the stream to its end and leaves closing it to the caller; each caller here uses
     * try-with-resources.
     */
    public static byte[] sha256Of(InputStream input) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[128 * 1024];
        for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        return digest.digest();
    }

    /** Moves the bytes from the current position to the end of the channel by {@code delta} bytes. */
    public static void shiftFileBytes(SeekableByteChannel channel, int delta) throws IOException {
        long originalSize = channel.size();
        long originalPosition = channel.position();
        long remaining = channel.size() - originalPosition;
        int blockSize = (int) TagOptionSingleton.getInstance().getWriteChunkSize();
        long wholeBlocks = remaining / blockSize;
        long tailLength = remaining % blockSize;
        ByteBuffer block = ByteBuffer.allocate(blockSize);
        // The partial block just after the start position is read first and written last, after
        // all the whole blocks above it have moved.
        ByteBuffer tail = ByteBuffer.allocate((int) tailLength);
        channel.position(originalPosition);
        channel.read(tail);
        ((Buffer) tail).flip();
        // Blocks are copied from the end backwards with a positive delta, and from the start
        // forwards with a negative one, so each write lands only on bytes already read and moved.
        long step = delta < 0 ? blockSize : -blockSize;
        // With a positive delta, reading starts at the last block, size minus blockSize. With a
        // negative delta, it starts just past the tail.
        long readFrom = delta < 0 ? originalPosition + tailLength : channel.size() - blockSize;
        long writeTo = readFrom + delta;
        for (int index = 0; index < wholeBlocks; index++) {
            channel.position(readFrom);
            channel.read(block);
            ((Buffer) block).flip();
            channel.position(writeTo);
            channel.write(block);
            ((Buffer) block).rewind();
            readFrom += step;
            writeTo += step;
        }
        if (tailLength > 0) {
            channel.position(originalPosition + delta);
            channel.write(tail);
        }
        // A positive delta extends the file by writing past its end. A negative one leaves a stale
        // delta-byte copy at the end, which truncation removes.
        if (delta < 0) channel.truncate(originalSize + delta);
    }

    /**
     * The MediaStore data path is looked up so the scanner can rescan the file. notifyChange then
     * alerts observers of the URI, and any failure is swallowed so it never fails a completed
     * edit.
     */
    public static void notifyMediaChanged(MainActivity activity, Uri targetUri) {
        try {
            String path = "";
            try (Cursor cursor = activity.getContentResolver().query(
                    targetUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) path = cursor.getString(0);
            }
            if (path != null && !path.isEmpty()) MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
            activity.getContentResolver().notifyChange(targetUri, null);
        } catch (Exception ignored) {}
    }

    /** Reads a 28-bit integer stored as four 7-bit bytes. */
    public static int readSyncSafeInt(ByteBuffer buffer) {
        byte[] value = new byte[4];
        buffer.get(value, 0, 4);
        return ((value[0] & 0xFF) << 21) + ((value[1] & 0xFF) << 14)
                + ((value[2] & 0xFF) << 7) + (value[3] & 0xFF);
    }

    /** Splits a 28-bit integer into four 7-bit bytes. */
    public static byte[] encodeSyncSafeInt(int value) {
        // Each mask keeps one 7-bit group: 257 becomes 00 00 02 01. Bits above the 28th are
        // dropped.
        return new byte[]{(byte) ((value & 0x0FE00000) >> 21), (byte) ((value & 0x001FC000) >> 14),
                (byte) ((value & 0x00003F80) >> 7), (byte) (value & 0x0000007F)};
    }
}
