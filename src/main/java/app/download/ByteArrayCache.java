package app.download;

import android.util.LruCache;

public final class ByteArrayCache extends LruCache {
    // Entries are weighed by their byte length
    @Override
    public final int sizeOf(Object key, Object value) {
        key = (String) key;
        return ((byte[]) value).length;
    }

    /**
     * Because sizeOf counts bytes, maxBytes is a total byte budget, not an entry count.
     */
    public ByteArrayCache(int maxBytes) {
        super(maxBytes);
    }

}
