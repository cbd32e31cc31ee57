package com.mivorio.dev459376.app768917;

/**
 * The last operation of a playlist manager and how it ended. The managers store its name in their
 * shared preferences and send it in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and younger than the maximum age. */
    FRESH,
    /** Loaded, but older than the maximum age, so not used. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
