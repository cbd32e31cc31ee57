package com.mivorio.dev459376.app768917;

/** Receives the tags read by AssetInfoTask or UrlInfoTask, on the main thread. */
public interface SongInfoListener {
    /** songInfo is null when the file's tags could not be read. */
    void onSongInfo(SongInfo songInfo);
}
