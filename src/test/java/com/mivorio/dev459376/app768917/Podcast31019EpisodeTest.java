/*
 * Runs the Podcast31019_Episode screen on top of EpisodeTestBase, which this class sets up through
 * its constructor and through two overrides: one names the list screen and one gives the expected
 * share text. Each test opens an entry by its list index. Index 1 is a streamed episode whose
 * total time comes from the shadow media player. Index 0 is the bundled file, and its asset
 * descriptor must be registered with that player before it can play.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Podcast31019_Episode, opened from the Podcast31019 list (a bundled welcome and two episodes). */
@RunWith(RobolectricTestRunner.class)
public class Podcast31019EpisodeTest extends EpisodeTestBase {
    /**
     * The share text and the playable() registration both use this URL, so it has to match the
     * address the list gives this episode.
     */
    static final String EPISODE1 = "http://localhost:8431/podcast31019/episode1.wav";

    public Podcast31019EpisodeTest() {
        super(1, EPISODE1, "Podcast31019_cache.dat");
    }

    @Override
    Class<? extends Activity> listScreen() {
        return Podcast31019.class;
    }

    /**
     * Expected share text for this episode: the title, a space and the episode URL, with no album
     * or date part.
     */
    @Override
    String shareText() {
        return "Episode 1: Getting started " + EPISODE1;
    }

    @Test
    public void showsTheEpisodeAndTheLengthThePlayerFinds() {
        // Row 1 is the second of three entries, so the track line reads "2 of 3". The date view is
        // gone for this episode. The total time shows the player's length only after playback has
        // run.
        playable(EPISODE1);
        openEpisode(1);
        assertEquals("Episode 1: Getting started", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals(View.GONE, view(R.id.date_text).getVisibility());
        assertEquals("The first episode.", text(R.id.description_text));
        click(R.id.play);
        play(1000);
        assertEquals(FormatUtils.formatTime(LENGTH), text(R.id.time_total));
    }

    @Test
    public void playsTheBundledFile() throws Exception {
        // The shadow player keys a descriptor-based source through this transform, so registering
        // MediaInfo under "asset@" plus the asset's start offset lets it recognise the bundled
        // file. MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("audio/intro.wav");
        asset.close();
        long offset = asset.getStartOffset();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new MediaInfo(5000, 0));
        openEpisode(0);
        click(R.id.play);
        play(1000);
        // isStreaming being false tells local playback of the asset apart from the network case.
        assertTrue(audio.get().isPlaying());
        assertFalse(audio.get().isStreaming());
        assertEquals(label(CacheItem.CacheState.PLAYING), text(R.id.status_text));
    }
}
