/*
 * Keeps artist portraits as files under the app's files directory and in a small memory cache, and
 * fetches missing ones on a three-thread background pool. request canonicalizes a name and hashes
 * it to a key. It returns early if a thumbnail exists or a recent retry marker blocks it, and
 * otherwise queues one prioritized Task per key. Each task finds image bytes, and save decodes
 * them and writes a full JPEG and a thumbnail. insert stores a supplied image and marks it custom
 * so later tasks leave it alone. Listener.ready reports each new image with a version number.
 */
package com.garretec.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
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

final class ArtistPortraitStore {
    private final File dir;
    private final File legacy;
    private final Loader loader;
    private final Listener listener;
    /**
     * Core and maximum sizes are both three, so extra Tasks wait in the priority queue, ordered by
     * Task.compareTo, instead of starting more threads.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(3,3,30,TimeUnit.SECONDS,new PriorityBlockingQueue<>());
    /**
     * Maps a key to its queued or running Task, so repeated requests for one artist don't queue
     * duplicates.
     */
    private final ConcurrentHashMap<String,Task> pending = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    /**
     * The budget is counted in bytes, because sizeOf returns the array length. Only thumbnails,
     * under key plus ":thumb", are stored here.
     */
    private final LruCache<String,byte[]> memory = new LruCache<String,byte[]>(12*1024*1024){protected int sizeOf(String key,byte[] value){return value.length;}};
    private final ScheduledExecutorService retries = Executors.newSingleThreadScheduledExecutor();
    private volatile boolean closed;

    /**
     * Only the new directory is created here; the legacy cache directory is only ever read from.
     */
    ArtistPortraitStore(Context context,Loader loader,Listener listener){dir=new File(context.getFilesDir(),"artist-portraits");dir.mkdirs();legacy=new File(context.getCacheDir(),"artist-art");this.loader=loader;this.listener=listener;}
    /**
     * Being synchronized, this excludes request and the task's guarded save. The ".custom" marker
     * stops later tasks from replacing the image, and deleting ".retry" lifts any backoff. Images
     * that won't decode or are under 160 px throw from save.
     */
    synchronized void insert(String name,byte[] data)throws IOException{String key=key(name);save(key,data);write(file(key,".custom"),new byte[]{1});file(key,".retry").delete();listener.ready(name,System.currentTimeMillis());}
    /**
     * Null becomes empty. Whitespace is collapsed, then a trailing feature credit is stripped. For
     * example, "Artist  (feat. X)" and "Artist ft. X" both become "Artist".
     */
    static String canonical(String name){return Normalizer.normalize(name==null?"":name,Normalizer.Form.NFKC).replaceAll("\\s+"," ").trim().replaceAll("(?i)\\s*\\((?:feat\\.?|ft\\.?|featuring)\\s+[^)]*\\)\\s*$","").replaceAll("(?i)\\s+(?:feat\\.?|ft\\.?|featuring)\\s+.+$","").trim();}
    /**
     * Lowercasing makes case variants share one key, and the name-based UUID is stable and safe to
     * use in file names.
     */
    private String key(String name){return UUID.nameUUIDFromBytes(canonical(name).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();}
    private File file(String key,String suffix){return new File(dir,key+suffix);}
    /**
     * Thumbnails try memory first, while full images are always read from disk and never cached in
     * memory. A missing or unreadable file yields an empty array, never null.
     */
    byte[] cached(String name,boolean full){String key=key(name);String id=key+(full?":full":":thumb");if(!full){byte[]thumb=memory.get(id);if(thumb!=null)return thumb;}File image=file(key,full?".jpg":".thumb.jpg");if(image.isFile())try{byte[]bytes=read(image);if(!full)memory.put(id,bytes);return bytes;}catch(Exception ignored){return new byte[0];}return new byte[0];}
    // Foreground requests run at priority 0 and may promote an already queued background task.
    synchronized void request(String rawName,boolean foreground,boolean force){String name=canonical(rawName);if(closed||name.isEmpty()||name.length()>220)return;String key=key(name);if(file(key,".thumb.jpg").isFile())return;File retry=file(key,".retry");if(force)retry.delete();else if(retry.exists()&&System.currentTimeMillis()-retry.lastModified()<15*60000L)return;Task existing=pending.get(key);if(existing!=null){if(foreground&&existing.priority>0&&pool.getQueue().remove(existing)){existing.priority=0;pool.execute(existing);}return;}Task task=new Task(name,key,foreground?0:1);pending.put(key,task);pool.execute(task);}

    private void save(String key,byte[] data) throws IOException {
        BitmapFactory.Options options=new BitmapFactory.Options(); options.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(data,0,data.length,options);
        // Halves the decode until the long edge is at most 1600. For 5000x3000, 5000 and 2500 both
        // exceed 1600, so the sample size is 4 and the decode is 1250x750.
        if(options.outWidth<160||options.outHeight<160)throw new IOException("Small image"); int sampleSize=1; while(Math.max(options.outWidth,options.outHeight)/sampleSize>1600)sampleSize*=2; options.inJustDecodeBounds=false; options.inSampleSize=sampleSize;
        Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length,options); if(bitmap==null)throw new IOException("Invalid image");
        // The full image is capped at 1200 px with quality 92, and the thumbnail at 360 px with
        // quality 87. The thumbnail is primed in memory for cached(). The source is recycled even
        // if a write throws.
        try{write(file(key,".jpg"),scaled(bitmap,1200,92));byte[]small=scaled(bitmap,360,87);write(file(key,".thumb.jpg"),small);memory.put(key+":thumb",small);}finally{bitmap.recycle();}
    }
    /**
     * The ratio is capped at 1, so images are never enlarged. For 1250x750 with max 360, the ratio
     * is 0.288, giving 360x216. Only a bitmap made here is recycled.
     */
    private byte[] scaled(Bitmap source,int max,int quality)throws IOException{float ratio=Math.min(1f,(float)max/Math.max(source.getWidth(),source.getHeight()));Bitmap out=ratio<1f?Bitmap.createScaledBitmap(source,Math.max(1,Math.round(source.getWidth()*ratio)),Math.max(1,Math.round(source.getHeight()*ratio)),true):source;try{ByteArrayOutputStream os=new ByteArrayOutputStream();if(!out.compress(Bitmap.CompressFormat.JPEG,quality,os))throw new IOException("JPEG failed");return os.toByteArray();}finally{if(out!=source)out.recycle();}}
    /**
     * On an IOException, failWrite discards the partial write before the error is rethrown.
     */
    private static void write(File target,byte[] data)throws IOException{AtomicFile atomic=new AtomicFile(target);FileOutputStream output=null;try{output=atomic.startWrite();output.write(data);atomic.finishWrite(output);}catch(IOException error){if(output!=null)atomic.failWrite(output);throw error;}}
    /**
     * Anything over 16,000,000 bytes is refused rather than fully buffered.
     */
    private byte[] read(File source)throws IOException{try(InputStream in=new AtomicFile(source).openRead();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]buffer=new byte[8192];int count;while((count=in.read(buffer))!=-1){if(out.size()+count>16_000_000)throw new IOException("Too large");out.write(buffer,0,count);}return out.toByteArray();}}
    /**
     * shutdownNow interrupts running tasks, which check closed and the interrupt flag, and closed
     * also stops new requests and retry scheduling.
     */
    void close(){closed=true;pool.shutdownNow();retries.shutdownNow();pending.clear();memory.evictAll();}

    private class Task implements Runnable,Comparable<Task>{
        /**
         * order keeps equal priorities first-in, first-out. priority is volatile because request
         * lowers it after pulling the task from the queue.
         */
        final long order=sequence.incrementAndGet();final String name,key;volatile int priority;
        Task(String name,String key,int priority){this.name=name;this.key=key;this.priority=priority;}
        /**
         * Lower values sort first, so foreground work (0) runs before background work (1).
         */
        public int compareTo(Task other){int byPriority=Integer.compare(priority,other.priority);return byPriority==0?Long.compare(order,other.order):byPriority;}
        /**
         * RetryLater re-requests with force after its delay, and timeouts or unknown hosts after
         * 60 s. Any other failure touches ".retry", whose age blocks unforced requests for 15
         * minutes. The custom check sits inside the lock so an inserted image isn't replaced.
         * remove(key,this) leaves a newer task for the key in place.
         */
        public void run(){
            // Sources in order: stored full image, old cache directory, then the loader.
            try{if(closed||Thread.currentThread().isInterrupted())return;File old=file(key,".jpg");File legacyCache=new File(legacy,UUID.nameUUIDFromBytes(("v2218:"+name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8))+".img");byte[]data=old.isFile()?read(old):legacyCache.isFile()?read(legacyCache):loader.load(name);if(closed||Thread.currentThread().isInterrupted())return;if(data==null||data.length==0)throw new IOException("No photo");synchronized(ArtistPortraitStore.this){if(!file(key,".custom").exists())save(key,data);}file(key,".retry").delete();listener.ready(name,file(key,".thumb.jpg").lastModified());}
            catch(RetryLater later){if(!closed)retries.schedule(()->request(name,priority==0,true),later.delay,TimeUnit.MILLISECONDS);}
            catch(SocketTimeoutException|UnknownHostException timeout){if(!closed)retries.schedule(()->request(name,priority==0,true),60_000,TimeUnit.MILLISECONDS);}
            catch(Exception|OutOfMemoryError failure){if(!closed)try{file(key,".retry").createNewFile();file(key,".retry").setLastModified(System.currentTimeMillis());}catch(IOException ignored){}}
            finally{pending.remove(key,this);}
        }
    }

    interface Loader{byte[] load(String name)throws Exception;}
    /**
     * version is the current time for insert and the thumbnail's modified time for tasks.
     */
    interface Listener{void ready(String name,long version);}
    /**
     * The delay is floored at 3000 ms.
     */
    static class RetryLater extends IOException{final long delay;RetryLater(long delay){super("Retry later");this.delay=Math.max(3000,delay);}}
}
