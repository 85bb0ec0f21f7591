/*
 * LinkedHashMap capped at eight entries. After any insertion that makes the size exceed 8, the
 * eldest entry is dropped; when accessOrder is true, that is the least recently used entry.
 */
package app.download;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap {
    public LruMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        return size() > 8;
    }
}
