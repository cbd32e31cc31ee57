package com.mivorio.dev459376.app768917;

import android.media.MediaMetadataRetriever;

/** The artist, album and year tags of an audio file; "" for a tag the file does not hold. */
public class SongInfo {
    public String artist = "";
    public String album = "";
    public String year = "";

    /** Reads the tags of the retriever's data source. */
    static SongInfo read(MediaMetadataRetriever retriever) {
        SongInfo info = new SongInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
