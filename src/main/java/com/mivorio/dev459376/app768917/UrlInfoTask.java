package com.mivorio.dev459376.app768917;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file on a web server (http or https) or at a path on the device. */
public class UrlInfoTask extends SongInfoTask<String> {

    public UrlInfoTask(SongInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
