package com.mivorio.dev459376.app768917;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's file named by the FILENAME
 * extra, and answers with a LOADED broadcast carrying the FILENAME and the map as AUDIO_CACHE, or
 * with CANCELLED or ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    /** Set when the service is stopped; a load then ends as CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private AudioCacheMap read(String filename) throws IOException {
        if (!getFileStreamPath(filename).exists())
            return new AudioCacheMap();
        final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
        final Intent outBroadcast = new Intent();
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                outBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.AUDIO_CACHE", read(filename));
                result = cancelled ? "CANCELLED" : "LOADED";
            } catch (IOException | RuntimeException e) {
                // A file that is not a saved map ends in an EOFException or a state name that
                // CacheState does not have.
                e.printStackTrace();
            }
        }

        outBroadcast.setAction("com.mivorio.dev459376.app768917.AudioCacheLoader.broadcast." + result);
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.FILENAME", filename);
        sendBroadcast(outBroadcast);
    }
}
