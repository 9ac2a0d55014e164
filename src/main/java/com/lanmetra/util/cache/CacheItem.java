package com.lanmetra.util.cache;

/**
 * An entry of LocalCache, named by its key; equal keys are the same item (it serves as a Glide
 * cache key).
 */
public class CacheItem {
    private final String key;

    public CacheItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheItem && (key == null ? ((CacheItem) o).key == null : key.equals(((CacheItem) o).key));
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }
}
