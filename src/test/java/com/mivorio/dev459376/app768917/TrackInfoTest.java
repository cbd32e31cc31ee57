/*
 * Runs the podcast screens' track-info flow end to end. A context item in group 6 starts the info
 * task for a row, the task reads tags or a stream's status page, and the screen's listener shows a
 * dialog that the tests wait for and read. Tags come from ShadowMediaMetadataRetriever, keyed by
 * the episode URL or by the bundled file's asset data source. Stream status comes either from a
 * local HttpServer or from a port with nothing listening. An empty field reads as "(hidden)"
 * through text(), so tests check both the shown and the hidden fields.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info tasks with the screens' callbacks (Podcast3101x_ShoutcastListener and _SongInfoListener). The
 * screens keep their track-info entry off; its context item (group 6) is chosen here as the entry would.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends ListScreenTestBase {

    /**
     * RoboMenuItem(position) uses the row position as the item id, and group 6 marks it as the
     * track-info item for that row.
     */
    private void chooseTrackInfo(android.app.Activity activity, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Any view that is not VISIBLE reads as "(hidden)", so GONE and INVISIBLE fields look the
        // same to the tests.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    private static Dialog shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only while it is showing and has title_text, so any other
        // dialog counts as no info yet. settleUntil polls this until it is non-null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    @Test
    public void urlInfoTaskShowsTheEpisodesTags() throws Exception {
        Podcast31018 activity = open(Podcast31018.class);
        String uri = HOST + "podcast31018/episode3.wav";
        // Only artist and year are registered, so the album field stays hidden. The shoutcast
        // heading is also hidden for an ordinary episode.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        chooseTrackInfo(activity, 0);
        settleUntil(() -> shownInfo() != null);
        Dialog info = shownInfo();
        assertEquals("Episode 3: Tuning in", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("(hidden)", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("(hidden)", text(info, R.id.shoutcast_heading));
        // The test expects gettingTrackInfo to be cleared by the time the dialog shows.
        assertNull(activity.gettingTrackInfo);
    }

    @Test
    public void assetInfoTaskShowsTheBundledFilesTags() throws Exception {
        Podcast31019 activity = open(Podcast31019.class);
        // The start offset locates the bundled intro.wav within the assets, and the album is
        // registered under the data source built from it. The title comes from the row, "Welcome",
        // and the artist stays hidden.
        long offset = app.getAssets().openFd("audio/intro.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Welcome Album");
        chooseTrackInfo(activity, 0);
        settleUntil(() -> shownInfo() != null);
        assertEquals("Welcome", text(shownInfo(), R.id.title_text));
        assertEquals("Welcome Album", text(shownInfo(), R.id.album_text));
        assertEquals("(hidden)", text(shownInfo(), R.id.artist_text));
    }

    @Test
    public void shoutcastInfoTaskShowsTheStreamsStatus() throws Exception {
        // Port 0 lets the system pick a free port, and the server's real port goes into the stream
        // URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The values feed the assertions below field by field: 5 current listeners, 1 for on
            // the air, 9 peak, 100 maximum, 4 unique, 128 kbit/s, then the song title.
            byte[] page = "<html><body>5,1,9,100,4,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Podcast31018 activity = open(Podcast31018.class);
            AudioItem live = new AudioItem("http://localhost:" + server.getAddress().getPort() + "/stream", "Live",
                    "On the air", AudioItem.TrackType.LIVE_STREAM);
            // The task is given the stream URL, yet the server answers only /7.html on the same
            // host and port. The test passes only if the status page is requested there.
            new ShoutcastInfoTask(new Podcast31018_ShoutcastListener(activity, live)).execute(live.uri);
            settleUntil(() -> shownInfo() != null);
            // The title joins the item title, a blank line and the song title from the page, while
            // description_text keeps the item's own description.
            assertEquals("Live\n\nLive Song", text(shownInfo(), R.id.title_text));
            assertEquals("The stream is on the air\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\n"
                    + "Bit rate: 128 kbit/s", text(shownInfo(), R.id.shoutcast_text));
            assertEquals("On the air", text(shownInfo(), R.id.description_text));
        } finally {
            // stop(0) shuts the server down without waiting, and it runs even when an assertion
            // above did not hold.
            server.stop(0);
        }
    }

    @Test
    public void unreachableStatusPageShowsTheInfoWithoutStreamAndIsNotAskedAgain() throws Exception {
        // Binding a ServerSocket to port 0 and then closing it leaves a port number with nothing
        // listening, so the status request cannot connect.
        ServerSocket socket = new ServerSocket(0);
        String uri = "http://localhost:" + socket.getLocalPort() + "/stream";
        socket.close();
        Podcast31019 activity = open(Podcast31019.class);
        AudioItem live = new AudioItem(uri, "Live", "", AudioItem.TrackType.LIVE_STREAM);
        new ShoutcastInfoTask(new Podcast31019_ShoutcastListener(activity, live)).execute(uri);
        settleUntil(() -> shownInfo() != null);
        assertEquals("Live", text(shownInfo(), R.id.title_text));
        // The dialog still opens with the item title but without the stream section. The screen
        // records the URL in lastFailedStreamUrl and sets showingTrackInfo.
        assertEquals("(hidden)", text(shownInfo(), R.id.shoutcast_text));
        assertEquals(uri, activity.lastFailedStreamUrl);
        assertTrue(activity.showingTrackInfo);
    }
}
