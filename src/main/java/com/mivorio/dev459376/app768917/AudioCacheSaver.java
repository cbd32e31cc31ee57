package com.mivorio.dev459376.app768917;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the app's file named by the FILENAME
 * extra, and answers with a SAVED, CANCELLED or ERROR broadcast carrying the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /** Set when the service is stopped; a save not yet written is then reported CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev459376.app768917.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (filename != null && filename.length() > 0 && cache != null) {
            try {
                final DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    cache.writeTo(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.mivorio.dev459376.app768917.AudioCacheSaver.broadcast." + result);
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.FILENAME", filename);
        sendBroadcast(outBroadcast);
    }
}
