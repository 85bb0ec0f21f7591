/*
 * Keeps one cover image per key as a JPEG file in the app's private files directory, and the same
 * key always maps to the same file. read returns the stored bytes, or null when the file is
 * missing, unreadable or larger than 5,000,000 bytes. copy stores bytes unchanged, while save
 * decodes, shrinks and re-encodes them. All three methods are synchronized on the class, so within
 * the process a read never overlaps a write. Writes go through AtomicFile, so a failed write
 * leaves the previous file in place.
 */
package com.garretec.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class CoverStore {
    /**
     * The name-based UUID turns the key's UTF-8 bytes into a fixed-length hex name, so any key
     * gives a file name without path separators.
     */
    static File file(Context context, String key) {
        return new File(context.getFilesDir(),
                "cover-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + ".jpg");
    }

    static synchronized byte[] read(Context context, String key) {
        try (InputStream input = new AtomicFile(file(context, key)).openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            var b = new byte[8192];
            int c;
            while ((c = input.read(b)) != -1) {
                // The limit is checked before each chunk is appended, so a file of exactly
                // 5,000,000 bytes is returned and one byte more gives null.
                if (output.size() + c > 5_000_000) return null;
                output.write(b, 0, c);
            }
            return output.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Nothing here checks that data is an image, despite the .jpg name.
     */
    static synchronized void copy(Context context, String key, byte[] data) throws IOException {
        var atomic = new AtomicFile(file(context, key));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(data);
            atomic.finishWrite(output);
        } catch (IOException error) {
            // output is null when startWrite itself failed, so there is no partial write to roll
            // back.
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

    static synchronized void save(Context context, String key, byte[] data) throws IOException {
        var bounds = new BitmapFactory.Options();
        // This first pass reads only the header, and undecodable data leaves the size
        // non-positive.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid image");

        var options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the longer side fits 1600. For 4000x3000 it goes 4000,
        // then 2000, then 1000, so the image decodes at 1000x750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) {
            options.inSampleSize *= 2;
        }

        var bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) throw new IOException("Invalid image");
        var atomic = new AtomicFile(file(context, key));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            // compress reports failure by returning false, and throwing here sends that case
            // through the rollback below.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 94, output)) {
                throw new IOException("Encoding failed");
            }
            atomic.finishWrite(output);
        } catch (IOException error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
        finally {
            // The pixel memory is freed whether or not the write succeeded.
            bitmap.recycle();
        }
    }

}
