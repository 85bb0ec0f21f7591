/*
 * Rewrites the tags of an audio item reached through a content Uri by editing a private copy and
 * writing the result back over the provider's file. edit finds the extension and a writable Uri,
 * copies the bytes into a fresh folder under tag-recovery, edits a second copy with
 * AudioTagEditor, and checks by SHA-256 that the source is unchanged. It then writes a JSON record
 * and lets replace overwrite the target in place. A failed or unverified write is rolled back from
 * the backup; only when that rollback can't be verified are the files kept and RecoveryRequired
 * thrown. On success the scratch files are deleted and rescan refreshes the media index.
 */
package com.garretec.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class MediaTagWriter {

    /**
     * Thrown only when the rollback fails its check, so callers can tell that the backup and
     * recovery.json were left in place, unlike an ordinary failure.
     */
    static final class RecoveryRequired extends IOException {
        RecoveryRequired() {
            super("Recovery backup retained");
        }
    }

    /**
     * Gives the display name of the first row, or an empty string when the query returns no
     * cursor, no row, or throws.
     */
    static String name(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {}
        return "";
    }

    static String extension(Context context, Uri uri) {
        String name = name(context, uri);
        // For "Song.MP3" the dot is at index 4, giving "mp3"; with no dot the extension is empty.
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if (AudioTagEditor.supported(extension)) return extension;
        // Reached only when the name's extension is unsupported; the MIME type may still map to a
        // supported one, otherwise the unsupported extension is returned and edit rejects it.
        String type = context.getContentResolver().getType(uri);
        if ("audio/mpeg".equals(type)) return "mp3";
        if ("audio/flac".equals(type)) return "flac";
        if ("audio/mp4".equals(type)) return "m4a";
        if ("audio/ogg".equals(type)) return "ogg";
        return extension;
    }

    static Uri writableUri(Context context, Uri uri) {
        // On Android 10 and up, a Uri from outside the MediaStore is mapped to its MediaStore Uri
        // when possible; any failure or null keeps the given Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !"media".equals(uri.getAuthority())) {
            try {
                Uri media = MediaStore.getMediaUri(context, uri);
                if (media != null) return media;
            } catch (Exception ignored) {}
        }
        return uri;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[131072];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }

    private static byte[] hash(InputStream input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[131072];
        int read;
        while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        return digest.digest();
    }

    private static byte[] hash(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) { return hash(input); }
    }

    static void edit(Context context, Uri source, String tag, byte[] jpeg) throws Exception {
        String extension = extension(context, source);
        if (!AudioTagEditor.supported(extension)) throw new IOException("unsupported");
        Uri target = writableUri(context, source);
        File recoveryRoot = new File(context.getFilesDir(), "tag-recovery");
        recoveryRoot.mkdirs();
        // A random folder per edit keeps parallel edits and kept recovery sets apart.
        File directory = new File(recoveryRoot, UUID.randomUUID().toString());
        directory.mkdir();
        File original = new File(directory, "original." + extension);
        File edited = new File(directory, "edited." + extension);
        File record = new File(directory, "recovery.json");
        boolean keepRecovery = false;
        try (ParcelFileDescriptor targetDescriptor = context.getContentResolver().openFileDescriptor(target, "rw")) {
            if (targetDescriptor == null) throw new IOException("No writable descriptor");
            long expected = targetDescriptor.getStatSize();
            // A negative stat size means the provider can't report a length, so the size check
            // below could not work.
            if (expected < 0) throw new IOException("Non-seekable provider");
            // Room for the backup, the edited copy and a margin: a 10,000,000-byte file needs
            // 46,000,000 usable bytes.
            if (directory.getUsableSpace() < expected * 3 + 16_000_000) throw new IOException("space");
            try (InputStream input = context.getContentResolver().openInputStream(target);
                 FileOutputStream output = new FileOutputStream(original)) {
                if (input == null) throw new IOException("No source");
                copy(input, output);
                // The backup is synced to disk before anything touches the target.
                output.getFD().sync();
            }
            if (original.length() != expected) throw new IOException("Source changed");
            // The edited file starts as a byte copy of the backup; AudioTagEditor then changes it
            // in place.
            try (InputStream input = new FileInputStream(original); FileOutputStream output = new FileOutputStream(edited)) {
                copy(input, output);
            }
            int width = 0;
            int height = 0;
            // Only the bounds are decoded; with no artwork the width and height stay 0.
            if (jpeg != null) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
                width = bounds.outWidth;
                height = bounds.outHeight;
            }
            AudioTagEditor.edit(edited, tag, jpeg, width, height);
            byte[] editedHash = hash(edited);
            byte[] originalHash = hash(original);
            // The target is hashed again just before writing, so a change made by someone else
            // during the edit stops the write.
            try (InputStream input = context.getContentResolver().openInputStream(target)) {
                if (input == null || !Arrays.equals(originalHash, hash(input))) throw new IOException("Source changed");
            }
            // The record is written before the first byte of the target changes; the backup is
            // named relative to this folder.
            CloudStore.write(record, new JSONObject()
                    .put("uri", target.toString())
                    .put("originalUri", source.toString())
                    .put("backup", original.getName())
                    .put("state", "writing"));
            try {
                replace(targetDescriptor, edited);
                try (InputStream input = context.getContentResolver().openInputStream(target)) {
                    if (input == null || !Arrays.equals(editedHash, hash(input))) throw new IOException("Write verification failed");
                }
            } catch (Exception failure) {
                // Restore the backup; if that cannot be verified, keep the recovery files.
                try {
                    replace(targetDescriptor, original);
                    try (InputStream input = context.getContentResolver().openInputStream(target)) {
                        if (input == null || !Arrays.equals(originalHash, hash(input))) throw new IOException();
                    }
                } catch (Exception rollbackFailure) {
                    keepRecovery = true;
                    throw new RecoveryRequired();
                }
                // After a verified rollback the first failure is rethrown.
                throw failure;
            }
            // The record goes once the new content is verified, so nothing marks the item as
            // mid-write.
            record.delete();
        } catch (Throwable e) {
            // Any error other than RecoveryRequired removes the scratch files, since the target is
            // either untouched or restored.
            if (!keepRecovery) {
                edited.delete();
                original.delete();
                record.delete();
                directory.delete();
            }
            throw e;
        }
        edited.delete();
        original.delete();
        record.delete();
        directory.delete();
        rescan(context, target);
    }

    /**
     * Writes through a duplicate of the descriptor, so closing the stream closes only the copy and
     * the caller's descriptor stays open for the check and rollback.
     */
    private static void replace(ParcelFileDescriptor target, File replacement) throws Exception {
        try (ParcelFileDescriptor.AutoCloseOutputStream output =
                     new ParcelFileDescriptor.AutoCloseOutputStream(
                             ParcelFileDescriptor.dup(target.getFileDescriptor()));
             InputStream input = new FileInputStream(replacement)) {
            FileChannel channel = output.getChannel();
            // The channel's position is the stream's, so writing restarts at byte 0.
            channel.position(0);
            copy(input, output);
            // Truncating drops any stale tail: a 5,000,000-byte target rewritten with 4,990,000
            // bytes ends at 4,990,000.
            channel.truncate(replacement.length());
            // Flushes both content and metadata to storage before returning.
            channel.force(true);
        }
    }

    /**
     * Asks the media scanner to rescan the file path from the DATA column when one is found, then
     * notifies observers of the Uri; any error is ignored.
     */
    static void rescan(Context context, Uri uri) {
        try {
            String path = "";
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{android.provider.MediaStore.Audio.Media.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) path = cursor.getString(0);
            }
            if (path != null && !path.isEmpty()) {
                MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
            }
            context.getContentResolver().notifyChange(uri, null);
        } catch (Exception ignored) {}
    }
}
