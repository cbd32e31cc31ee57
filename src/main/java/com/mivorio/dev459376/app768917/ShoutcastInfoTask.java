package com.mivorio.dev459376.app768917;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (7.html) of the Shoutcast server a live stream comes from. The listener
 * always gets onShoutcastInfo, with ShoutcastInfo.empty() when the status could not be read;
 * onError comes first in that case.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The status page could not be fetched. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The stream address is no URL. */
    public static final int ERROR_BAD_ADDRESS = -2;
    /** The page came back but holds no status line. */
    public static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo shoutcastInfo);

        /**
         * streamUrl is the address whose status page failed, so that it is not asked again;
         * statusCode is one of the ERROR_ values, or the HTTP status of a refused request.
         */
        void onError(String streamUrl, int statusCode);
    }

    private final Listener listener;
    private String streamUrl;
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        streamUrl = params[0];
        URL statusPage;
        try {
            URL stream = new URL(streamUrl);
            statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_ADDRESS;
            return null;
        }
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A Shoutcast server answers with the stream itself unless the client looks like a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorCode = responseCode;
                    return null;
                }
                page = readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
        Matcher matcher = BODY.matcher(page);
        ShoutcastInfo info = ShoutcastInfo.parse(matcher.find() ? matcher.group(1) : page);
        if (info == null) {
            errorCode = ERROR_NOT_A_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(streamUrl, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onShoutcastInfo(info);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
