package com.mivorio.dev459376.app768917;

/**
 * The download cache: one entry per remote URI, holding the local path of its file, whether the
 * file is complete, its state and the saved playback position (the progress).
 */
public interface CacheStore {
    /** The entry for the URI, or an empty one when the cache holds none. */
    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    /** True when the URI's file has been downloaded completely. */
    boolean isCached(String fromUri);

    /** The saved playback position in milliseconds; -1 when none is stored. */
    int getProgress(String fromUri);

    /** NONE when the cache holds no entry for the URI. */
    CacheItem.CacheState getStatus(String fromUri);

    /** The local file for the URI; "" when none is set. */
    String getPath(String fromUri);

    /** Where the download of the URI's file is written until it is complete; "" when no path is set. */
    String getTempPath(String fromUri);

    /** The folder the downloaded files are kept in. */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String toPath);

    void setCompleted(String fromUri, boolean completed);

    /** A new file path in the cache directory for the URI's file. */
    String createPath(String fromUri);
}
