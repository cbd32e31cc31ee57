/*
 * Drives the Podcast31019 list screen as a user would, through ListScreenTestBase helpers: they
 * open the screen, read rows as "title | state" strings, open context menus, choose entries, and
 * wait with settleUntil for the player or cache to catch up. Row 0 is the bundled welcome file and
 * rows 1 and 2 are streamed episodes, so their context menus differ. The bundled row offers only
 * Play and Share while idle, while a streamed row offers download and stream choices. After each
 * action the tests read the shared audio and cache objects to confirm the state the menus and rows
 * show.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast31019, the podcast whose episodes are given in its arrays, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31019Test extends ListScreenTestBase {
    /**
     * URL of row 1. The download test polls the cache with it, and the share tests expect it at
     * the end of the shared text.
     */
    private static final String EPISODE1 = HOST + "podcast31019/episode1.wav";

    @Test
    public void repeatAndShuffleButtonsCycleTheModesAndTheMenuTurnsShuffleOn() {
        repeatAndShuffleButtonsCycleTheModesAndTheMenuTurnsShuffleOn(Podcast31019.class);
    }

    @Test
    public void opensWithTheEpisodesOfItsArrays() {
        Podcast31019 activity = open(Podcast31019.class);
        assertEquals(Arrays.asList("Welcome | ", "Episode 1: Getting started | ", "Episode 2: Going further | "), rows(activity));
        // The list comes up without anything started for the Podcast31019.PlaylistManager
        // component.
        assertTrue(startedOf(PKG + "Podcast31019.PlaylistManager").isEmpty());
    }

    @Test
    public void bundledEpisodePlaysPausesAndStops() throws Exception {
        Podcast31019 activity = open(Podcast31019.class);
        assertEquals(Arrays.asList("Play", "Share"), contextMenu(activity, 0));
        choose(activity, 0, "Play");
        // Waits for a position above zero, not just isPlaying, so the menu is read only after
        // playback has really advanced.
        settleUntil(() -> audio.isPlaying() && audio.getPosition() > 0);
        assertEquals("intro.wav", audio.getCurrentItem().uri);
        assertTrue(row(activity, 0).isActivated());
        // While the bundled row plays it is marked activated, and its menu swaps Play for Pause
        // and adds Stop and Rewind. After Pause, Play returns while Stop and Rewind stay.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Share"), contextMenu(activity, 0));
        choose(activity, 0, "Pause");
        assertTrue(audio.isPaused());
        assertEquals(Arrays.asList("Play", "Stop", "Rewind", "Share"), contextMenu(activity, 0));
        choose(activity, 0, "Stop");
        assertTrue(audio.isStopped());
    }

    @Test
    public void downloadAndDeleteShowTheNewState() throws Exception {
        Podcast31019 activity = open(Podcast31019.class);
        // A streamed row that is not downloaded offers these four choices. Once Download finishes
        // the row state reads Downloaded, and Delete download brings it back to Ready.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), contextMenu(activity, 1));
        choose(activity, 1, "Download");
        settleUntil(() -> cache.isCached(EPISODE1));
        assertEquals("Episode 1: Getting started | Downloaded", rows(activity).get(1));
        choose(activity, 1, "Delete download");
        settleUntil(() -> !cache.isCached(EPISODE1));
        assertEquals("Episode 1: Getting started | Ready", rows(activity).get(1));
    }

    @Test
    public void shareLeavesOutADateThatCannotBeRead() {
        Podcast31019 activity = open(Podcast31019.class);
        AudioItem item = audio.getPlaylist().getItem(1);
        // The album goes in parentheses after the title, while a pubDate that cannot be read as a
        // date adds nothing. The result is "Listening to Episode 1: Getting started (Basics)"
        // followed by the URL.
        item.album = "Basics";
        item.pubDate = "last week";
        choose(activity, 1, "Share");
        assertEquals("Listening to Episode 1: Getting started (Basics) " + EPISODE1,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tapOpensTheEpisodeAtItsIndex() {
        Podcast31019 activity = open(Podcast31019.class);
        // tap returns the intent the row starts. Row 2 carries TRACK_INDEX 2, and the -1 default
        // shows the extra was really set.
        Intent episode = tap(activity, 2);
        assertEquals(Podcast31019_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void optionsMenuSharesTheNowPlayingTextAndSetsRepeat() throws Exception {
        Podcast31019 activity = open(Podcast31019.class);
        // Streaming row 1 gives the options-menu share something that is now playing. With no
        // album set, the text is just "Listening to", the title and the URL.
        choose(activity, 1, "Stream");
        settleUntil(() -> audio.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 1: Getting started " + EPISODE1,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        // The stop button is clicked directly, and settle lets the player react before isPlaying
        // is checked.
        activity.findViewById(R.id.stop).performClick();
        settle();
        assertFalse(audio.isPlaying());
    }
}
