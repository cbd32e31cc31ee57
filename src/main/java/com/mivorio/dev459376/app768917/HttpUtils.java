package com.mivorio.dev459376.app768917;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** HTTP downloads for the download cache. */
public final class HttpUtils {
    /** Added to the target path for the file a download is written to until it is complete. */
    static final String PARTIAL_SUFFIX = ".part";

    private HttpUtils() {
    }

    /** Told how a download goes. */
    public interface ProgressListener {
        /** Called with the bytes written so far; returns true when the download is cancelled. */
        boolean onProgress(long value);

        /** Called with the length of the body when the server gives one. */
        void addBytes(long bytes);
    }

    /**
     * An unconnected HTTP connection for the URL with the Accept header, the user agent (when not
     * null) and the connect and read timeouts in milliseconds.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        final URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URL: " + url);
        final HttpURLConnection c = (HttpURLConnection) connection;
        if (acceptHeader != null)
            c.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            c.setRequestProperty("User-Agent", userAgent);
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        return c;
    }

    /**
     * True when the answer's base MIME type (without parameters such as charset) is one of the
     * given types, compared without regard to case. An answer without a type is acceptable.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection c, Collection<String> mimeTypes) {
        String contentType = c.getContentType();
        if (contentType == null)
            return false;
        final int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (contentType.equals(mimeType.trim().toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Writes the body of a successful answer to the file. The bytes go to a partial file beside
     * it that replaces the file only once the whole body is in, so a failed or cancelled download
     * leaves nothing at the file's path. A cancel ends the download without an exception.
     */
    public static void download(HttpURLConnection c, File file, ProgressListener listener) throws IOException {
        final File partial = new File(file.getPath() + PARTIAL_SUFFIX);
        boolean done = false;
        try {
            final int code = c.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + c.getResponseMessage());
            final int length = c.getContentLength();
            if (length > 0)
                listener.addBytes(length);

            final InputStream in = c.getInputStream();
            final OutputStream out = new FileOutputStream(partial);
            try {
                final byte[] buffer = new byte[32 * 1024];
                long written = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    if (listener.onProgress(written))
                        return;
                }
            } finally {
                out.close();
                in.close();
            }
            if (file.exists() && !file.delete() || !partial.renameTo(file))
                throw new IOException("Unable to write " + file.getPath());
            done = true;
        } finally {
            c.disconnect();
            if (!done)
                // noinspection ResultOfMethodCallIgnored
                partial.delete();
        }
    }
}
