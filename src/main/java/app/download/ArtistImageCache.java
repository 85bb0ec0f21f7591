/*
 * Keeps artist portraits on app storage as two JPEG files per artist, a full copy up to 1200 px
 * and a thumbnail up to 360 px, plus an in-memory cache of thumbnail bytes. Every name goes
 * through normalizeName and hashKey, and the resulting key names both the files and the memory
 * entries. requestImage queues an ArtistImageTask per key on a three-thread pool ordered by a
 * priority queue and tracks it in pending. writeImage decodes, downsamples and writes both files.
 * loadImage reads them back, trying memory first for thumbnails.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;
import android.util.LruCache;

import com.garretec.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** On-device artist portrait cache. */
public final class ArtistImageCache {
  /**
   * Core and maximum size are both 3 and the queue is unbounded, so at most three tasks run at
   * once. The others wait in the PriorityBlockingQueue, which requestImage also edits directly to
   * promote a queued task.
   */
  public final ThreadPoolExecutor executor =
      new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>());
  /**
   * Maps a hash key to its queued or running task, so repeated requests for one artist do not
   * queue a second task.
   */
  public final ConcurrentHashMap<String, ArtistImageTask> pending = new ConcurrentHashMap<>();
  public final AtomicLong sequence = new AtomicLong();
  /**
   * Holds thumbnail bytes only, under keys ending in ":thumb". loadImage and writeImage never put
   * full images here.
   */
  public final ByteArrayCache memory =
      new ByteArrayCache(12 * 1024 * 1024);
  public final File cacheDir;
  public final File portraitDir;
  public final ArtistPortraitLoader metaStore;
  public final ArtistPortraitLoader artistStore;
  public final ScheduledExecutorService scheduler =
      Executors.newSingleThreadScheduledExecutor();
  /**
   * While set, requestImage drops every request. It is volatile so a change made on one thread is
   * seen by the others.
   */
  public volatile boolean paused;

  public ArtistImageCache(
      MainActivity ctx, ArtistPortraitLoader artistStore, ArtistPortraitLoader metaStore) {
    portraitDir = new File(ctx.getFilesDir(), "artist-portraits");
    portraitDir.mkdirs();
    cacheDir = new File(ctx.getCacheDir(), "artist-art");
    this.artistStore = artistStore;
    this.metaStore = metaStore;
  }

  /**
   * Applies NFKC, collapses whitespace runs to one space and trims. It then strips a trailing
   * featured-artist part, either parenthesised or bare. "Artist  (feat. Other)" and "Artist ft. B
   * & C" both become "Artist", and null becomes "".
   */
  public static String normalizeName(String name) {
    String value =
        Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFKC)
            .replaceAll("\\s+", " ").trim();
    return value
        .replaceAll("(?i)\\s*\\((?:feat\\.?|ft\\.?|featuring)\\s+[^)]*\\)\\s*$", "")
        .replaceAll("(?i)\\s+(?:feat\\.?|ft\\.?|featuring)\\s+.+$", "")
        .trim();
  }

  /**
   * Lowercasing with Locale.ROOT gives case variants one key, so "ADELE" and "Adele feat. X" share
   * it. nameUUIDFromBytes turns the UTF-8 bytes into a 36-character type 3 UUID string.
   */
  public static String hashKey(String name) {
    byte[] b =
        normalizeName(name).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
    return UUID.nameUUIDFromBytes(b).toString();
  }

  public final File fileFor(String key, String suffix) {
    return new File(portraitDir, key + suffix);
  }

  /**
   * Returns an empty array, never null, when the file is missing or unreadable. Full images skip
   * the memory cache and are read from disk on every call.
   */
  public final byte[] loadImage(String name, boolean full) {
    String key = hashKey(name), cacheKey = key + (full ? ":full" : ":thumb");
    LruCache<String, byte[]> cache = memory;
    if (!full) {
      byte[] v = cache.get(cacheKey);
      if (v != null) return v;
    }
    File f = fileFor(key, full ? ".jpg" : ".thumb.jpg");
    if (!f.isFile()) return new byte[0];
    try {
      byte[] v = readFile(f);
      if (!full) cache.put(cacheKey, v);
      return v;
    } catch (Exception e) {
      return new byte[0];
    }
  }

  /**
   * AtomicFile.openRead recovers the previous content if a write was left unfinished. The size
   * check runs before each chunk is appended, so a 16,000,000-byte file is accepted and one byte
   * more throws.
   */
  public static byte[] readFile(File f) throws IOException {
    AtomicFile af = new AtomicFile(f);
    try (InputStream in = af.openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] b = new byte[8192];
      for (int n; (n = in.read(b)) != -1; ) {
        if (out.size() + n > 16_000_000) throw new IOException("Too large");
        out.write(b, 0, n);
      }
      return out.toByteArray();
    }
  }

  /**
   * scale is max over the longer side, capped at 1. For 4000x3000 with max 1200, scale is 0.3 and
   * the output is 1200x900, while smaller images keep their size. Math.max(1, ...) keeps a very
   * thin image from rounding to zero.
   */
  public static byte[] compressScaled(Bitmap b, int max, int q) throws IOException {
    float scale = Math.min(1f, max / (float) Math.max(b.getWidth(), b.getHeight()));
    Bitmap scaled =
        scale < 1f
            ? Bitmap.createScaledBitmap(
                b,
                Math.max(1, Math.round(b.getWidth() * scale)),
                Math.max(1, Math.round(b.getHeight() * scale)),
                true)
            : b;
    try {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      if (!scaled.compress(Bitmap.CompressFormat.JPEG, q, o)) throw new IOException("JPEG failed");
      return o.toByteArray();
    } finally {
      // Only a bitmap created here is recycled. The caller's bitmap is left for the caller to
      // free.
      if (scaled != b) scaled.recycle();
    }
  }

  /**
   * failWrite restores the previous file when writing throws, and the exception is rethrown.
   */
  public static void writeFile(File f, byte[] data) throws IOException {
    AtomicFile af = new AtomicFile(f);
    FileOutputStream out = null;
    try {
      out = af.startWrite();
      out.write(data);
      af.finishWrite(out);
    } catch (IOException e) {
      if (out != null) af.failWrite(out);
      throw e;
    }
  }

  /**
   * Skips empty names, names over 220 characters, artists that already have a thumbnail, and names
   * whose retry marker is under 15 minutes old (900,000 ms). When recover is set, the marker is
   * deleted instead of checked. Being synchronized, the pending check and put cannot interleave
   * with another call.
   */
  public final synchronized void requestImage(String name, boolean high, boolean recover) {
    String normalized = normalizeName(name);
    if (paused || normalized.isEmpty() || normalized.length() > 220) return;
    String key = hashKey(normalized);
    if (fileFor(key, ".thumb.jpg").isFile()) return;
    File retry = fileFor(key, ".retry");
    if (recover) retry.delete();
    else if (retry.exists() && System.currentTimeMillis() - retry.lastModified() < 15 * 60_000)
      return;
    ArtistImageTask current = pending.get(key);
    if (current != null) {
      // A queue does not reorder an element whose priority changes, so the task is removed first
      // and then re-executed with priority 0. remove fails once a worker has taken the task, and
      // then nothing changes.
      if (high && current.priority > 0 && executor.getQueue().remove(current)) {
        current.priority = 0;
        executor.execute(current);
      }
      return;
    }
    ArtistImageTask task = new ArtistImageTask(this, normalized, key, high ? 0 : 1);
    pending.put(key, task);
    executor.execute(task);
  }

  /**
   * If writeImage throws, neither the ".custom" marker nor the notification happens.
   */
  public final synchronized void storeCustom(String name, byte[] data) throws IOException {
    writeImage(hashKey(name), data);
    writeFile(fileFor(hashKey(name), ".custom"), new byte[] {1});
    fileFor(hashKey(name), ".retry").delete();
    metaStore.notifyPortraitReady(name, System.currentTimeMillis());
  }

  /**
   * A bounds-only pass rejects images under 160 px on either side, including undecodable data.
   * inSampleSize doubles until the longer side divided by it is at most 1600: a 5000 px side gives
   * 5000, 2500, 1250, so 4.
   */
  public final void writeImage(String key, byte[] data) throws IOException {
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, o);
    if (o.outWidth < 160 || o.outHeight < 160) throw new IOException("Small image");
    o.inSampleSize = 1;
    while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 1600) o.inSampleSize *= 2;
    o.inJustDecodeBounds = false;
    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
    if (b == null) throw new IOException("Invalid image");
    try {
      // The full image is written before the thumbnail because requestImage treats an existing
      // thumbnail as done. If a write fails, no thumbnail exists and a later request tries again.
      writeFile(fileFor(key, ".jpg"), compressScaled(b, 1200, 92));
      byte[] thumb = compressScaled(b, 360, 87);
      writeFile(fileFor(key, ".thumb.jpg"), thumb);
      // Seeds memory so the next thumbnail load does not read the file just written.
      memory.put(key + ":thumb", thumb);
    } finally {
      b.recycle();
    }
  }
}
