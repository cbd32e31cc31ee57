package com.mivorio.dev459376.app768917;

import android.content.Context;

/** One entry of the download cache. */
public class CacheItem {

    /** The state of a cached episode: its download, or its playback once it is on the device. */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelRes;

        CacheState(int labelRes) {
            this.labelRes = labelRes;
        }

        /** The text shown for this state. */
        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    /** The local file; "" until a path is set. */
    public String path = "";
    /** The saved playback position in milliseconds; -1 when none is stored. */
    public int progress = -1;
    public CacheState status = CacheState.NONE;
    /** The file at path has been downloaded completely. */
    public boolean complete;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
