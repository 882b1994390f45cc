/*
 * LinkedHashMap kept in access order that drops the least recently used entry once an insert
 * pushes size above maxSize. With maxSize 2, putting a third key evicts the one touched longest
 * ago.
 */
package util.lru;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private int maxSize;

    public LruCache(int maxSize) {
        super(16, 0.75f, true);

        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return (size() > this.maxSize);
    }
}
