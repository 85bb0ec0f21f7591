/*
 * Keeps a download queue of tracks in a JSON file under the app's files directory and works
 * through it on one background worker. Each file is written to a ".part" file, resumed with HTTP
 * Range requests, and checked against its SHA-256 before it is handed to the store. enqueue and
 * action change the saved state under STATE_LOCK. run holds RUN_LOCK, takes the queue head,
 * downloads it outside the lock, then removes it and bumps "done". Pause and cancel reach the
 * worker through the shared control string and the cancellation counter, which it polls between
 * steps and between buffer reads. Progress goes out through emit, which also caches it in latest.
 */
package com.garretec.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Transfers {
    static final Object RUN_LOCK = new Object();
    /**
     * Guards each load-modify-save of transfers.json; network and disk work happens outside it so
     * action is not blocked by a running download.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * Empty means keep going; "pause" or "cancel" make the worker stop at its next check.
     */
    static volatile String control = "";
    /**
     * Bumped on each cancel. A worker compares it with the value it started with, so a cancel
     * followed by a resume still stops the old worker even though resume clears control.
     */
    static volatile long cancellation;
    static volatile boolean running;
    static volatile JSONObject latest = new JSONObject();

    static File state(Context c) { return new File(c.getFilesDir(), "transfers.json"); }
    static JSONObject load(Context c) { try { return CloudStore.read(state(c), 6_000_000); } catch (Exception ignored) { return new JSONObject(); } }
    /**
     * Before anything has been emitted in this process, builds a snapshot from saved state: the
     * queue head, "paused" or "waiting", and the head's .part length as bytes. An empty queue or
     * any failure gives an empty object.
     */
    static JSONObject status(Context c) {
        if (latest.has("phase")) return latest;
        JSONObject s = load(c); JSONArray q = s.optJSONArray("queue");
        if (q == null || q.length() == 0) return new JSONObject();
        try {
            JSONObject item = q.getJSONObject(0);
            return new JSONObject()
                .put("phase", s.optBoolean("paused") ? "paused" : "waiting")
                .put("title", item.optString("title"))
                .put("done", s.optInt("done"))
                .put("total", s.optInt("total", q.length()))
                .put("bytes", new File(CloudStore.get(c).offlineDir, item.optString("sha256") + ".part").length())
                .put("size", item.optLong("size"));
        } catch (Exception ignored) { return new JSONObject(); }
    }
    static void save(Context c, JSONObject s) throws Exception { CloudStore.write(state(c), s); }
    static void enqueue(Context c, String trackID, boolean all) { enqueue(c, trackID, all, true); }
    /**
     * Duplicates are keyed as id@sha256 against both the saved queue and the new batch, since
     * seen.add returns false on a repeat. With a@x queued, a@x is skipped but a@y is added.
     */
    static void enqueue(Context c, String trackID, boolean all, boolean start) {
        CloudStore store = CloudStore.get(c);
        synchronized (STATE_LOCK) {
            try {
                JSONObject s = load(c); JSONArray q = s.optJSONArray("queue"); if (q == null) q = new JSONArray();
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < q.length(); i++) seen.add(q.getJSONObject(i).getString("id") + "@" + q.getJSONObject(i).getString("sha256"));
                List<JSONObject> items = all ? store.published() : Collections.singletonList(store.track(trackID));
                long incremental = 0; int added = 0;
                for (JSONObject t : items) {
                    if (t == null || store.stored(t) || !seen.add(t.optString("id") + "@" + t.optString("sha256"))) continue;
                    File part = new File(store.offlineDir, t.getString("sha256") + ".part");
                    // Counts only the bytes still missing: a 10 MB track with a 4 MB .part adds 6
                    // MB.
                    if (!store.downloaded(t)) incremental += Math.max(0, t.getLong("size") - part.length());
                    q.put(t); added++;
                }
                // Needs the estimate plus 32 MiB free; the throw lands in the catch, which emits
                // an error and saves nothing.
                if (incremental + 32L * 1024 * 1024 > store.offlineDir.getUsableSpace()) throw new IOException("space");
                if (added == 0 && q.length() == 0) { emit(c, "complete", "", 0, 0, 0, 0); return; }
                // total is queue length plus done, so items already finished this round stay
                // counted; paused and error are cleared.
                s.put("queue", q).put("paused", false).put("total", q.length() + s.optInt("done")).put("error", "");
                save(c, s); control = "";
            } catch (Exception error) { emit(c, "error", error.getMessage(), 0, 0, 0, 0); return; }
        }
        // Job 210 is scheduled as a 15-minute backup alongside the immediate start; run cancels
        // job 210 once the queue is empty.
        if (start) { schedule(c, 15 * 60_000); start(c); }
    }
    static void start(Context c) {
        control = "";
        // If the foreground service cannot be started, job 210 is scheduled one second out
        // instead.
        try { c.startForegroundService(new Intent(c, DownloadService.class)); } catch (Exception error) { schedule(c, 1_000); }
    }
    /**
     * Pause and cancel both save paused; cancel also empties the queue, zeroes the counters and
     * bumps cancellation. Any other action only re-saves the state.
     */
    static void action(Context c, String action) {
        synchronized (STATE_LOCK) {
            try {
                JSONObject s = load(c);
                if (action.equals("resume")) { control = ""; s.put("paused", false); }
                else if (action.equals("pause") || action.equals("cancel")) {
                    control = action; if (action.equals("cancel")) cancellation++; s.put("paused", true);
                    if (action.equals("cancel")) s.put("queue", new JSONArray()).put("done", 0).put("total", 0);
                }
                save(c, s);
            } catch (Exception ignored) {}
        }
        if (action.equals("resume")) start(c);
        else if (!running) { // no transfer thread will report this, so report it here
            if (action.equals("cancel")) clearParts(c);
            emit(c, action.equals("cancel") ? "cancelled" : "paused", "", 0, 0, 0, 0);
        }
    }
    /**
     * Deletes every .part file in offlineDir, whether or not its item is queued; listFiles returns
     * null if the directory cannot be listed.
     */
    static void clearParts(Context c) {
        File[] parts = CloudStore.get(c).offlineDir.listFiles();
        if (parts != null) for (File part : parts) if (part.getName().endsWith(".part")) part.delete();
    }
    /**
     * Sets latest before notifying listeners; exceptions are swallowed so a listener failure never
     * stops a transfer.
     */
    static void emit(Context c, String phase, String title, long bytes, long size, int done, int total) {
        try {
            JSONObject e = new JSONObject().put("phase", phase).put("title", title == null ? "" : title).put("bytes", bytes).put("size", size).put("done", done).put("total", total);
            latest = e;
            if (CloudStore.events != null) CloudStore.events.progress(e);
            if (DownloadService.instance != null) DownloadService.instance.progress(e);
        } catch (Exception ignored) {}
    }
    /**
     * Reuses job id 210, so a new call replaces the pending job. The network type follows the
     * wifiOnly preference, which defaults to unmetered, and retries back off exponentially from 30
     * s.
     */
    static void schedule(Context c, long delay) {
        CloudStore store = CloudStore.get(c);
        JobInfo.Builder job = new JobInfo.Builder(210, new ComponentName(c, CatalogJob.class))
            .setRequiredNetworkType(store.prefs().getBoolean("wifiOnly", true) ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true).setMinimumLatency(delay).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job.build());
    }
    /**
     * Runs job 211 daily while autoNew is on and cancels it when the preference is off.
     */
    static void scheduleRefresh(Context c) {
        CloudStore store = CloudStore.get(c); JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!store.prefs().getBoolean("autoNew", false)) { js.cancel(211); return; }
        js.schedule(new JobInfo.Builder(211, new ComponentName(c, CatalogJob.class)).setRequiredNetworkType(store.prefs().getBoolean("wifiOnly", true) ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY).setPeriodic(24L * 3600_000).setPersisted(true).build());
    }
    static void run(Context c) {
        synchronized (RUN_LOCK) {
            // A stale pause is cleared only if the saved state is not paused; otherwise the first
            // pass sees paused and reports it.
            if (!load(c).optBoolean("paused")) control = ""; running = true;
            long startedCancellation = cancellation;
            CloudStore store = CloudStore.get(c);
            try {
                while (control.isEmpty() && startedCancellation == cancellation) {
                    final JSONObject current;
                    final int done, total;
                    synchronized (STATE_LOCK) {
                        JSONObject s = load(c); JSONArray q = s.optJSONArray("queue");
                        if (s.optBoolean("paused")) { emit(c, "paused", "", 0, 0, s.optInt("done"), s.optInt("total")); break; }
                        // Queue drained: the backup job is cancelled and the counters reset, and
                        // the finished counts are reported. Saved done 3, total 3 emits complete
                        // 3/3 and saves 0/0.
                        if (q == null || q.length() == 0) {
                            ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(210);
                            int finishedDone = s.optInt("done"), finishedTotal = s.optInt("total");
                            s.put("done", 0).put("total", 0); save(c, s); emit(c, "complete", "", 0, 0, finishedDone, finishedTotal); break;
                        }
                        current = q.getJSONObject(0); done = s.optInt("done"); total = s.optInt("total", q.length());
                    }
                    // With the network disallowed, it reports waiting and retries via job 210 in
                    // 30 s.
                    if (!store.networkAllowed()) { emit(c, "waiting", "", 0, 0, done, total); schedule(c, 30_000); break; }
                    // An item already downloaded is completed without a file.
                    if (!store.downloaded(current)) download(c, current, done, total, startedCancellation); else store.complete(current, null);
                    // Stops before removing the head, so a paused item stays first and later
                    // resumes from its .part.
                    if (!control.isEmpty() || startedCancellation != cancellation) break;
                    synchronized (STATE_LOCK) {
                        JSONObject s = load(c); JSONArray q = s.optJSONArray("queue"), next = new JSONArray();
                        // State is re-read and entries matching current's id and sha256 are
                        // removed instead of index 0, since the file may have changed while the
                        // lock was released.
                        if (q != null) for (int i = 0; i < q.length(); i++) if (!(q.getJSONObject(i).optString("id").equals(current.optString("id")) && q.getJSONObject(i).optString("sha256").equals(current.optString("sha256")))) next.put(q.get(i));
                        s.put("queue", next).put("done", s.optInt("done") + 1); save(c, s);
                    }
                    store.notifyChanged();
                }
            } catch (Exception error) {
                // Failures caused by a pause or cancel are not reported as errors; the finally
                // block reports those instead.
                if (control.isEmpty()) emit(c, "error", error.getMessage(), 0, 0, 0, 0);
            } finally {
                running = false;
                // A pause or cancel that stopped the loop is reported once the thread is done.
                if (!control.isEmpty()) {
                    if (control.equals("cancel")) clearParts(c);
                    emit(c, control.equals("cancel") ? "cancelled" : "paused", "", 0, 0, 0, 0);
                }
                store.notifyChanged();
            }
        }
    }
    static void download(Context c, JSONObject item, int done, int total, long startedCancellation) throws Exception {
        CloudStore store = CloudStore.get(c); String sha = item.getString("sha256"); File part = new File(store.offlineDir, sha + ".part");
        long size = item.getLong("size"), pos = part.length();
        // A .part longer than the expected size cannot be resumed, so it restarts from zero.
        if (pos > size) { part.delete(); pos = 0; }
        // Needs the remaining bytes plus 16 MiB free.
        if ((size - pos) + 16L * 1024 * 1024 > store.offlineDir.getUsableSpace()) throw new IOException("space");
        if (!store.approved(item.getString("audioURL"))) throw new IOException("url");
        if (pos < size) {
            HttpURLConnection connection = CloudStore.connect(item.getString("audioURL"));
            try {
                if (pos > 0) connection.setRequestProperty("Range", "bytes=" + pos + "-");
                // Identity encoding keeps the received bytes equal to the stored file size.
                connection.setRequestProperty("Accept-Encoding", "identity");
                int code = connection.getResponseCode();
                // A 200 reply to a range request carries the whole file, so writing restarts at
                // zero.
                if (code == HttpURLConnection.HTTP_OK && pos > 0) pos = 0;
                else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) throw new IOException("HTTP " + code);
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    String range = connection.getHeaderField("Content-Range");
                    // The range must start at pos and end with the full size. For pos 4096 and
                    // size 10000, "bytes 4096-9999/10000" passes.
                    if (range == null || !range.startsWith("bytes " + pos + "-") || !range.endsWith("/" + size)) throw new IOException("range");
                }
                try (InputStream in = connection.getInputStream(); RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                    // Truncates when starting over, otherwise appends at pos.
                    if (pos == 0) out.setLength(0); out.seek(pos);
                    long lastProgress = 0;
                    byte[] buf = new byte[65_536];
                    for (int read; (read = in.read(buf)) != -1;) {
                        // A pause keeps the .part for resuming; a cancel deletes it.
                        if (!control.isEmpty() || startedCancellation != cancellation) {
                            if (startedCancellation != cancellation) part.delete();
                            return;
                        }
                        if (!store.networkAllowed()) { schedule(c, 30_000); throw new IOException("network"); }
                        // Rejects a server sending more than the expected size before any of it is
                        // written.
                        if (pos + read > size) throw new IOException("size");
                        out.write(buf, 0, read); pos += read;
                        long now = SystemClock.elapsedRealtime();
                        // Progress is emitted at most once per 400 ms of elapsed real time.
                        if (now - lastProgress > 400) { emit(c, "downloading", item.getString("title"), pos, size, done, total); lastProgress = now; }
                    }
                    // Flushes to disk before the length and hash checks read the file back.
                    out.getFD().sync();
                }
            } finally { connection.disconnect(); }
        }
        if (!control.isEmpty() || startedCancellation != cancellation) { if (startedCancellation != cancellation) part.delete(); return; }
        // A short body leaves the .part in place, so the next attempt resumes from its length.
        if (part.length() != size) throw new IOException("incomplete");
        emit(c, "verifying", item.getString("title"), size, size, done, total);
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream f = new FileInputStream(part)) {
            byte[] buf=new byte[65536]; for(int read; (read=f.read(buf))!=-1;) {
                if(!control.isEmpty() || startedCancellation != cancellation){ if(startedCancellation != cancellation) part.delete(); return; }
                d.update(buf,0,read);
            }
        }
        // Builds lowercase hex, compared case-insensitively with the expected hash.
        StringBuilder out=new StringBuilder(); for(byte h:d.digest()) out.append(String.format(Locale.ROOT,"%02x",h&255));
        // A mismatch deletes the .part so the next attempt downloads from zero.
        if(!out.toString().equalsIgnoreCase(sha)){part.delete(); throw new IOException("integrity");}
        // Checks once more after hashing so a pause or cancel during verification does not
        // complete the item.
        if(control.isEmpty() && startedCancellation == cancellation){
            store.complete(item, part);
            store.artwork(item.getString("id"));
        } else if (startedCancellation != cancellation) part.delete();
    }
}
