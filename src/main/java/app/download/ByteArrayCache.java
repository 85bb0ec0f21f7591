package app.download;

import android.util.LruCache;

public final class ByteArrayCache extends LruCache {
    // Entries are weighed by their byte length
    @Override
    public final int sizeOf(Object obj, Object obj2) {
        obj = (String) obj;
        return ((byte[]) obj2).length;
    }

    /**
     * Because sizeOf counts bytes, i is a total byte budget, not an entry count.
     */
    public ByteArrayCache(int i) {
        super(i);
    }

}
