/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each step by
 * broadcast: DOWNLOADING when the transfer starts, PROGRESS from each ProgressReporter callback,
 * then DOWNLOADED, ERROR or CANCELLED. A CANCEL action is handled in onStartCommand on the main
 * thread before it is queued, so it can reach a download already in progress. It sets the volatile
 * cancelled flags on the service and on the current ProgressReporter, which the worker reads. The
 * fromUri field holds the URL being handled so that a cancel naming a URL only stops that
 * download. A Wi-Fi lock is held only for the duration of each transfer.
 */
package com.mivorio.dev459376.app768917;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file downloads in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy, and read by the worker after
     * downloadFile returns; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * Set by the worker in onHandleIntent and compared in onStartCommand to decide whether a
     * cancel naming a URL applies to the running download.
     */
    private volatile String fromUri;
    /**
     * Replaced at the start of each transfer so that a cancel reaches the reporter of the download
     * currently running.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastCancelled(final String fromUri) {
        final Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.CANCELLED");
        outBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        FileDownloader.this.sendBroadcast(outBroadcast);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also stops progress reporting for a transfer still running on the
        // worker thread.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev459376.app768917.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
                // A cancel with no URL stops whatever is running. A non-empty URL stops it only if
                // it matches the current one, and an empty string never matches. For example, if
                // "a" is downloading, a cancel for "b" is ignored.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(FileDownloader.this.fromUri))) {
                    cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    // Reports the URL of the running download, not the requested one, so a cancel
                    // with no URL still says which download stopped.
                    broadcastCancelled(FileDownloader.this.fromUri);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued; onHandleIntent returns early on it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null for null
     * arguments, or after an ERROR broadcast when an IOException occurs. The
     * IllegalArgumentException for an unguessable filename is thrown to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;
        File file = new File(toPath);
        // If a directory was given, guess the filename
        // and create a file in that directory
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }
        // An existing file is returned without any network access, so onHandleIntent still
        // broadcasts DOWNLOADED for it.
        if (!overwrite && file.exists())
            return file;

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active while the transfer runs.
        final WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Without reference counting, a single release in the finally block frees the
                // lock.
                lock.setReferenceCounted(false);
                try {
                    // If the lock cannot be acquired, the failure is logged and the download goes
                    // ahead without it.
                    lock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            final String absoluteTargetPath = file.getAbsolutePath();

            final Intent outBroadcast = new Intent();
            outBroadcast.setAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.DOWNLOADING");
            outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            outBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
            outBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.TO_PATH", absoluteTargetPath);

            // Tell UI we're starting
            sendBroadcast(outBroadcast);

            // A fresh reporter starts with totalBytes at zero for each download.
            reporter = new ProgressReporter(fromUri);

            try {
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");
                // The two numbers are timeouts in milliseconds. If no connection is returned,
                // nothing is written, but the file is still returned.
                final HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpUtils.isUnacceptableContentType(connection, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");
                    HttpUtils.download(connection, file, reporter);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage());
                return null;
            }
        } finally {
            // Runs on every exit, including the early null return and unchecked exceptions.
            if (lock != null && lock.isHeld())
                lock.release();
        }
        return file;
    }

    private void broadcastError(final String fromUri, final String message) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
        errorBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE", message);
        FileDownloader.this.sendBroadcast(errorBroadcast);
    }

    private final class ProgressReporter implements HttpUtils.ProgressListener {
        /** Set on the main thread, read by the worker in onProgress. */
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Accumulated through addBytes and sent with every progress broadcast. For example,
         * addBytes(1000) followed by addBytes(500) gives TOTAL_BYTES 1500.
         */
        private long totalBytes;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long value) {
            if (!cancelled) {
                final Intent progBroadcast = new Intent();
                progBroadcast.setAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.PROGRESS");
                progBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                progBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
                progBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.PROGRESS_BYTES", value);
                progBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.TOTAL_BYTES", totalBytes);

                FileDownloader.this.sendBroadcast(progBroadcast);
            }
            // Once cancelled, no more PROGRESS broadcasts are sent and true is returned to the
            // download loop.
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            totalBytes += bytes;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it comes here only so the service stops once
        // its queue is empty.
        if ("com.mivorio.dev459376.app768917.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.mivorio.dev459376.app768917.extra.UNACCEPTABLE_MIME_TYPES");
        // If the extra is absent, an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev459376.app768917.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            // Bad request
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        } else {
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptables, overwrite);
            // This check comes before the file check, so a cancelled download reports CANCELLED
            // even when downloadFile returned a file. A null file that is not cancelled already
            // sent its ERROR inside downloadFile.
            if (cancelled) {
                broadcastCancelled(fromUri);
            } else if (file != null) {
                // The AUTOPLAY flag from the request is echoed in the DOWNLOADED broadcast.
                final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);

                final Intent outBroadcast = new Intent();
                outBroadcast.setAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.DOWNLOADED");
                outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                outBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
                outBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.TO_PATH", file.getAbsolutePath());
                outBroadcast.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", autoplay);

                // Tell UI we've finished
                sendBroadcast(outBroadcast);
            }
        }
    }
}
