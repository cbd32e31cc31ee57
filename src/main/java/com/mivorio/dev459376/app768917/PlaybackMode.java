package com.mivorio.dev459376.app768917;

/**
 * How an episode that is not cached is played: streamed, or downloaded into the cache and then played. The
 * values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode {
    STREAM, DOWNLOAD_AND_PLAY
}
