package com.mivorio.dev459376.app768917;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an audio file's tags with MediaMetadataRetriever and hands them to a SongInfoListener. */
abstract class SongInfoTask<Params> extends TrackInfoTask<Params, SongInfo> {
    private final SongInfoListener listener;

    SongInfoTask(SongInfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the file; may throw a RuntimeException when it cannot be read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    /** Frees what the source holds, once the tags are read. */
    void close(Params source) throws IOException {
    }

    @Override
    protected SongInfo doInBackground(Params... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            return SongInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                close(params[0]);
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(SongInfo songInfo) {
        listener.onSongInfo(songInfo);
    }
}
