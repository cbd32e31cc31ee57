package com.mivorio.dev459376.app768917;

/** Told of each change of a cache entry's state. */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
}
