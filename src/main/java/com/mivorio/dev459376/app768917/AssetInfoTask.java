package com.mivorio.dev459376.app768917;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file bundled in the app's assets; the descriptor is closed after. */
public class AssetInfoTask extends SongInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(SongInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    void close(AssetFileDescriptor afd) throws IOException {
        afd.close();
    }
}
