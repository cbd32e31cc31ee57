/*
 * Takes start requests that name a track and a RingtoneManager type, binds to AudioCacheService
 * once to learn whether a downloaded track sits complete in the cache, and then runs one
 * SetRingtoneTask per request. Requests that arrive before the binding connects wait in pending;
 * the connection callback drains them, and later starts drain them at once. Each task opens a
 * bundled asset or the cached file in the background, copies it into the shared folder for its
 * type through the MediaStore and makes it the default. The task then broadcasts the outcome on
 * the main thread, and the service stops once no task runs and nothing waits.
 */
package com.mivorio.dev459376.app768917;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE, a
 * RingtoneManager type): the AUDIO_ITEM's audio, a bundled asset under AUDIO_FOLDER or the file
 * the download cache holds complete, is copied to the shared folder of that type and added to the
 * MediaStore. RINGTONE_SET is broadcast when it is set, ERROR when the track has no file to copy
 * or the copy fails.
 */
public class SetRingtoneService extends Service {

    /**
     * Shared prefix of the extra keys read from the start intent and of the broadcast actions, so
     * senders and receivers must use PREFIX plus "AUDIO_ITEM", "RINGTONE_SET" and so on.
     */
    private static final String PREFIX = "com.mivorio.dev459376.app768917.SetRingtoneService.";

    private AudioCacheService cacheService;
    /**
     * Guards bindService so that repeated starts bind only once, and tells onDestroy whether there
     * is a binding to undo.
     */
    private boolean cacheBindRequested;
    /**
     * Set by the first connection and never reset, so after a disconnect, requests run at once
     * with a null cacheService.
     */
    private boolean cacheConnected;
    /** Requests that wait for the cache connection. */
    private final ArrayList<Intent> pending = new ArrayList<Intent>();
    /**
     * Number of tasks started and not yet finished; the service may stop only when this falls back
     * to 0.
     */
    private int running;
    /**
     * Passed to stopSelf(int), which stops the service only if no later start has come in since,
     * so a request arriving while tasks run keeps the service alive.
     */
    private int lastStartId;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // If the binder is of another kind, or the service behind the weak reference is
                // gone, cacheService stays null and non-asset requests end with ERROR because they
                // get no cached path.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
            cacheConnected = true;
            // Drains the requests queued while the binding was pending.
            runPending();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            // A null intent carries no request and is skipped, but the cache binding is still
            // started.
            pending.add(intent);
        }
        if (cacheConnected) {
            runPending();
        } else if (!cacheBindRequested) {
            cacheBindRequested = true;
            // BIND_AUTO_CREATE creates the cache service if it is not running, so the connection
            // also comes when no screen holds it.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service, and
        // queued requests are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (cacheBindRequested) {
            // unbindService throws IllegalArgumentException for a connection that was never bound,
            // hence the flag check.
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    /** The cache is asked here, on the main thread; the copy runs in the background. */
    private void runPending() {
        for (Intent intent : pending) {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String cachedPath = null;
            // Assets never go through the cache, and a track that is only partly downloaded gets
            // no path and fails with ERROR.
            if (item != null && !item.isAsset() && cacheService != null && cacheService.isCached(item.uri)) {
                cachedPath = cacheService.getPath(item.uri);
            }
            // Counted before execute so that every onPostExecute decrement has a matching
            // increment.
            running++;
            new SetRingtoneTask(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), cachedPath,
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE)).execute();
        }
        // Safe to clear after the loop because this and onStartCommand both run on the main
        // thread, so nothing is added during iteration.
        pending.clear();
    }

    private class SetRingtoneTask extends AsyncTask<Void, Void, Boolean> {
        private final AudioItem item;
        private final String assetFolder;
        private final String cachedPath;
        private final int type;

        SetRingtoneTask(AudioItem item, String assetFolder, String cachedPath, int type) {
            this.item = item;
            this.assetFolder = assetFolder;
            this.cachedPath = cachedPath;
            this.type = type;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                InputStream in;
                // A null item, or a non-asset track with no complete cached file, leads to false
                // and an ERROR broadcast.
                if (item != null && item.isAsset()) {
                    // Asset uris are relative to the playlist's asset folder when one is set.
                    boolean inFolder = assetFolder != null && assetFolder.length() > 0;
                    in = getAssets().open(inFolder ? assetFolder + "/" + item.uri : item.uri);
                } else if (cachedPath != null) {
                    in = new FileInputStream(cachedPath);
                } else {
                    return false;
                }
                try {
                    Uri uri = store(in);
                    if (uri == null) {
                        return false;
                    }
                    // SecurityException is caught below for the case where the app may not write
                    // this system setting.
                    RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, type, uri);
                } finally {
                    // Only the input is closed here; copy closes the output itself.
                    in.close();
                }
                return true;
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Copies the audio to the Ringtones, Notifications or Alarms folder and adds it to the
         * MediaStore; from Android 10 the MediaStore makes the file. Null when it refuses the entry.
         */
        private Uri store(InputStream in) throws IOException {
            // An asset uri "tones/a.mp3" gives "a.mp3"; a web uri gives the name URLUtil guesses
            // from its last path segment.
            String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
            // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; any other type,
            // TYPE_RINGTONE included, goes to Ringtones.
            String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // Guessed from the file extension alone, so a name with no known extension gives a
            // null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                // From Android 10 the row is inserted first and the bytes are then written through
                // the returned uri.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            File file = new File(dir, name);
            // Before Android 10 the file is written directly, then registered by its DATA path; an
            // existing file with the same name is overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
        }

        private void copy(InputStream in, OutputStream out) throws IOException {
            try {
                byte[] buffer = new byte[8192];
                // A read of 0 bytes writes nothing and continues; only -1 ends the loop.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        }

        @Override
        protected void onPostExecute(Boolean set) {
            // One broadcast per request, with RINGTONE_SET or ERROR appended to PREFIX as the
            // action.
            Intent intent = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent);
            // pending is non-empty only while requests wait for the cache connection, and in that
            // case stopping now would drop them.
            if (--running == 0 && pending.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }
}
