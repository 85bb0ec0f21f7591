/*
 * Loads an artist's portrait and stores it in the shared ArtistImageCache, using local files first
 * and the network only as a fallback. Tasks sort ascending by priority, with ties broken by
 * creation sequence, so equal priorities keep submission order. Each failure either reschedules a
 * RefreshTask on the cache's scheduler or leaves a ".retry" marker file.
 */
package app.download;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class ArtistImageTask implements Runnable, Comparable {
        public final ArtistImageCache cache;
        public final long sequence;
        public final String artistName;
        public final String cacheKey;
        /**
         * Volatile because another thread may change it after construction, and compareTo reads
         * the current value each time.
         */
        public volatile int priority;
        public ArtistImageTask(ArtistImageCache cache, String artistName, String cacheKey, int priority) {
            this.cache = cache;
            // Taken from the cache's shared counter, so each task gets a distinct and increasing
            // number that serves as the tie-breaker.
            sequence = cache.sequence.incrementAndGet();
            this.artistName = artistName;
            this.cacheKey = cacheKey;
            this.priority = priority;
        }
        @Override
        public final int compareTo(Object o){
            ArtistImageTask other = (ArtistImageTask) o;
            int byPriority = Integer.compare(priority, other.priority);
            // Example: two tasks with priority 1 and sequences 5 and 7 compare as -1, so the
            // earlier task sorts first.
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }
        @Override
        public final void run(){
            // The finally block uses remove(key, value), so the pending entry is dropped only
            // while it still maps to this task; a newer task under the same key stays registered.
            try {
                // Returning here still runs the finally block, so a paused or interrupted task
                // leaves the pending map.
                if (cache.paused || Thread.currentThread().isInterrupted()) return;
                File stored = cache.fileFor(cacheKey, ".jpg");
                // The legacy file name is a name-based UUID of a fixed prefix plus the lowercased
                // name, so names that differ only in case share one file.
                File legacyCopy = new File(cache.cacheDir, UUID.nameUUIDFromBytes(("v2218:" + artistName.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8)) + ".img");
                // Local files are tried first, the stored ".jpg" before the old cache's ".img"
                // copy. The network is used only when neither exists.
                byte[] photo = stored.isFile() ? ArtistImageCache.readFile(stored) : legacyCopy.isFile() ? ArtistImageCache.readFile(legacyCopy) : cache.artistStore.fetchPortraitBytes(artistName);
                // Checked again after the possibly slow fetch, so nothing is written once the
                // cache is paused.
                if (cache.paused || Thread.currentThread().isInterrupted()) return;
                // An empty result goes to the generic catch below, which leaves a retry marker.
                if (photo == null || photo.length == 0) throw new IOException("No photo");
                // The existence check and the write happen under the cache lock, so a ".custom"
                // image is never overwritten by a downloaded one.
                synchronized(cache){ if (!cache.fileFor(cacheKey, ".custom").exists()) cache.writeImage(cacheKey, photo); }
                cache.fileFor(cacheKey, ".retry").delete();
                cache.metaStore.notifyPortraitReady(artistName, cache.fileFor(cacheKey, ".thumb.jpg").lastModified());
            } catch (RetryLaterException retry) {
                if (!cache.paused) {
                    // Retried after the delay carried by the exception.
                    cache.scheduler.schedule(new RefreshTask(this, 0), retry.delayMs, TimeUnit.MILLISECONDS);
                }
            } catch (SocketTimeoutException | UnknownHostException network) {
                if (!cache.paused) {
                    // Timeouts and DNS failures are retried after a fixed 60 seconds.
                    cache.scheduler.schedule(new RefreshTask(this, 1), 60000, TimeUnit.MILLISECONDS);
                }
            } catch (Exception | OutOfMemoryError expected) {
                if (!cache.paused) try {
                    // createNewFile does nothing when the marker exists, so setLastModified is
                    // what refreshes the failure time.
                    cache.fileFor(cacheKey, ".retry").createNewFile();
                    cache.fileFor(cacheKey, ".retry").setLastModified(System.currentTimeMillis());
                } catch (IOException ignored) {}
            } finally { cache.pending.remove(cacheKey, this); }
        }
    }
