/*
 * Runs the Podcast31018 episode screen against the host's feed through the shared episode test
 * base, given the first track, the newest episode's uri and the podcast's cache file. Two tests
 * swap in a one-episode feed to see how the screen shows a date it cannot parse, a missing
 * description and length, and a failed download.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import podcasthost.PodcastHost;

/** Podcast31018_Episode, opened from the Podcast31018 list (the episodes of the podcast's feed). */
@RunWith(RobolectricTestRunner.class)
public class Podcast31018EpisodeTest extends EpisodeTestBase {
    static final String EPISODE3 = "http://localhost:8431/podcast31018/episode3.wav";

    public Podcast31018EpisodeTest() {
        super(0, EPISODE3, "Podcast31018_cache.dat");
    }

    @Override
    Class<? extends Activity> listScreen() {
        return Podcast31018.class;
    }

    @Override
    String shareText() {
        // The expected text is title, then author and the feed date as an abbreviated date in
        // parentheses, then the uri.
        long date = DateParser.parse("Mon, 07 Dec 2026 08:00:00 GMT").getTime();
        return "Episode 3: Tuning in (ana@example.com (Ana Reyes), "
                + DateUtils.formatDateTime(app, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + ") " + EPISODE3;
    }

    @Test
    public void showsTheEpisodeWithItsDateAndLength() {
        openEpisode(0);
        assertEquals("Episode 3: Tuning in", text(R.id.title_text));
        // The newest episode is first of three.
        assertEquals("1 of 3", text(R.id.track_text));
        assertEquals(View.VISIBLE, view(R.id.date_text).getVisibility());
        assertEquals("The newest episode, <b>first</b> in the feed.", text(R.id.description_text));
        // 3725 seconds is 1 h 2 min 5 s, shown as 1:02:05; the seek bar counts the same length in
        // milliseconds.
        assertEquals("1:02:05", text(R.id.time_total));
        assertEquals(3725000, ((SeekBar) view(R.id.seekbar)).getMax());
    }

    /** The podcast's feed changed to one episode, which the host does not have. */
    private void serveOneEpisodeFeed() throws Exception {
        // A fresh temp directory as host root, holding only the new feed; live.wav is never
        // written, so the host has no such file.
        File root = Files.createTempDirectory("host").toFile();
        new File(root, "podcast31018").mkdir();
        Files.write(new File(root, "podcast31018/feed.xml").toPath(), ("<rss><channel><item><title>Live</title>"
                + "<pubDate>Tuesday evening</pubDate><enclosure url=\"http://localhost:8431/podcast31018/live.wav\"/>"
                + "</item></channel></rss>").getBytes("UTF-8"));
        // The running host is replaced so that the following requests read the new root.
        host.stop();
        host = PodcastHost.start(root);
    }

    @Test
    public void showsADateItCannotReadAsItIsAndTheNoDescriptionText() throws Exception {
        serveOneEpisodeFeed();
        openEpisode(0);
        assertEquals("1 of 1", text(R.id.track_text));
        // An unparseable pubDate is shown as written.
        assertEquals("Tuesday evening", text(R.id.date_text));
        assertEquals(app.getString(R.string.no_description), text(R.id.description_text));
        // A feed item with no length shows 0:00.
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void downloadOfAnEpisodeTheHostLacksShowsTheError() throws Exception {
        serveOneEpisodeFeed();
        openEpisode(0);
        choose(R.id.download);
        // The host's 404 reaches the status line.
        assertEquals(app.getString(R.string.error_message, "HTTP 404 Not Found"), text(R.id.status_text));
        assertEquals(View.GONE, view(R.id.download_progress).getVisibility());
        // Once the download has failed, the download entry comes back and the cancel entry goes
        // away.
        assertTrue(menuItem(R.id.download).isVisible());
        assertFalse(menuItem(R.id.cancel_download).isVisible());
    }

    @Test
    public void playsTheCachedFileWhenStreamingIsPreferred() {
        playable(EPISODE3);
        openEpisode(0);
        choose(R.id.download);
        click(R.id.play);
        play(1000);
        assertTrue(audio.get().isPlaying());
        assertTrue(audio.get().isCached());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }
}
