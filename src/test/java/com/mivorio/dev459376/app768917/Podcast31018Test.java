/*
 * Drives the Podcast31018 list screen through the shared list test base: opening, refreshing and
 * recreating it, the per-row context menu, the player buttons and the options menu. The tests
 * check which manager and downloader intents the screen starts and what the audio service and
 * cache then report. Rows read as title and download state joined by " | ", with an empty state
 * before any download.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Podcast31018, the podcast whose episodes come from the feed, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31018Test extends ListScreenTestBase {
    /**
     * Action prefix of this screen's playlist manager, used to pick its intents out of those
     * started.
     */
    private static final String MANAGER = PKG + "Podcast31018.PlaylistManager.action.";
    private static final String EPISODE3 = HOST + "podcast31018/episode3.wav";
    /**
     * The three feed episodes, newest first, none downloaded yet.
     */
    private static final List<String> FRESH = Arrays.asList("Episode 3: Tuning in | ", "Episode 2: Sound checks | ", "Episode 1: Hello | ");

    @Test
    public void opensWithTheFeedsEpisodesAndReturnsToTheSavedPlaylist() {
        Podcast31018 activity = open(Podcast31018.class);
        assertEquals(FRESH, rows(activity));
        // A first open starts LOAD and then EXPAND, in that order.
        assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), startedOf(MANAGER));

        started.clear();
        // With the host down and the screen left and reopened, only a load is started, and the
        // rows still show all three episodes.
        host.stop();
        leaveAndReturn();
        assertTrue(startedOf(MANAGER).contains(MANAGER + "LOAD"));
        assertFalse(startedOf(MANAGER).contains(MANAGER + "EXPAND"));
        assertEquals(FRESH, rows(activity));
    }

    @Test
    public void repeatAndShuffleButtonsCycleTheModesAndTheMenuTurnsShuffleOn() {
        repeatAndShuffleButtonsCycleTheModesAndTheMenuTurnsShuffleOn(Podcast31018.class);
    }

    @Test
    public void refreshExpandsTheFeedAgainShowingProgressAndKeepsShuffle() {
        Podcast31018 activity = open(Podcast31018.class);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        started.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while expansion runs and collapses once it
        // ends.
        assertTrue(refresh.isActionViewExpanded());
        settle();
        // A refresh asks only for expansion, with no load first.
        assertEquals(Arrays.asList(MANAGER + "EXPAND"), startedOf(MANAGER));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(FRESH, rows(activity));
        // Shuffle, turned on before the refresh, is still set on the expanded playlist.
        assertSame(Playlist.ShuffleMode.SHUFFLE, Podcast31018_PlaylistManager.getCachedPlaylist().shuffleMode);
    }

    @Test
    public void recreatedWhileTheManagerIsStillLoadingShowsItsLastList() {
        open(Podcast31018.class);
        // A load that the screen started is still running when the screen is recreated
        app.getSharedPreferences(PKG + "Podcast31018.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        screen.recreate();
        // Rows show the last list rather than staying empty while the stored status says LOADING.
        settle();
        assertEquals(FRESH, rows(screen.get()));
    }

    @Test
    public void tapOpensTheEpisodeAtItsIndex() {
        Podcast31018 activity = open(Podcast31018.class);
        Intent episode = tap(activity, 1);
        assertEquals(Podcast31018_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        // Opening an episode leaves the cached playlist's three items in place.
        assertEquals(3, Podcast31018_PlaylistManager.getCachedPlaylist().size());
    }

    @Test
    public void downloadAndPlayStartsPlaybackOnceTheFileIsIn() throws Exception {
        Podcast31018 activity = open(Podcast31018.class);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), contextMenu(activity, 0));
        choose(activity, 0, "Download and play");
        // Playback waits for the download, so the cache must hold the file by the time it plays.
        settleUntil(() -> audio.isPlaying());
        assertTrue(cache.isCached(EPISODE3));
        assertEquals(EPISODE3, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertEquals("Episode 3: Tuning in | Downloaded", rows(activity).get(0));
        // The playing row is activated.
        assertTrue(row(activity, 0).isActivated());
    }

    @Test
    public void streamedEpisodeCanBePausedRewoundAndStopped() throws Exception {
        Podcast31018 activity = open(Podcast31018.class);
        choose(activity, 1, "Stream");
        settleUntil(() -> audio.isPlaying() && audio.getPosition() > 0);
        assertTrue(audio.isStreaming());
        // While streaming, Pause, Stop and Rewind join the menu.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "Rewind", "Share"),
                contextMenu(activity, 1));
        choose(activity, 1, "Pause");
        assertTrue(audio.isPaused());
        // Once paused, Rewind sits at position 4, one place earlier than while playing.
        assertEquals("Rewind", contextMenu(activity, 1).get(4));
        choose(activity, 1, "Rewind");
        assertEquals(0, audio.getPosition());
        choose(activity, 1, "Stop");
        assertTrue(audio.isStopped());
    }

    @Test
    public void downloadedEpisodePlaysFromTheCacheAndCanBeDeleted() throws Exception {
        Podcast31018 activity = open(Podcast31018.class);
        choose(activity, 0, "Download");
        settleUntil(() -> cache.isCached(EPISODE3));
        assertEquals("Episode 3: Tuning in | Downloaded", rows(activity).get(0));
        // A downloaded episode's menu replaces the download and stream entries with Play and
        // Delete download.
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), contextMenu(activity, 0));
        choose(activity, 0, "Play");
        settleUntil(() -> audio.isPlaying());
        assertFalse(audio.isStreaming());
        choose(activity, 0, "Stop");
        choose(activity, 0, "Delete download");
        settleUntil(() -> !cache.isCached(EPISODE3));
        assertFalse(new File(cache.getPath(EPISODE3)).exists());
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        // After deletion the row reads Ready, not empty as on a fresh list.
        assertEquals("Episode 3: Tuning in | Ready", rows(activity).get(0));
    }

    @Test
    public void cancelDownloadAsksTheDownloaderToStop() throws Exception {
        Podcast31018 activity = open(Podcast31018.class);
        // The state a running download reports
        cache.setStatus(EPISODE3, CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList("Cancel download", "Share"), contextMenu(activity, 0));
        choose(activity, 0, "Cancel download");
        // The cancel is the last intent started.
        Intent cancel = started.get(started.size() - 1);
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE3, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void shareSendsTheEpisodesTextEvenWithAnUnreadableDate() {
        Podcast31018 activity = open(Podcast31018.class);
        Playlist playlist = Podcast31018_PlaylistManager.getCachedPlaylist();
        // Episode 3's date comes from the feed; one that cannot be read is set here
        playlist.getItem(0).artist = "Ann";
        playlist.getItem(1).artist = "Ann";
        // Episode 2's date cannot be read, so its share text gives only the artist in parentheses.
        playlist.getItem(1).pubDate = "some day";
        choose(activity, 0, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The year is shown only when it is not the current one
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(
                "Listening to Episode 3: Tuning in \\(Ann, Dec 7(, 2026)?\\) " + Pattern.quote(EPISODE3)));
        choose(activity, 1, "Share");
        assertEquals("Listening to Episode 2: Sound checks (Ann) " + HOST + "podcast31018/episode2.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playerButtonsDriveTheService() throws Exception {
        Podcast31018 activity = open(Podcast31018.class);
        // Next is pressed before anything has played, and play still starts at the first episode.
        activity.findViewById(R.id.next).performClick();
        settle();
        activity.findViewById(R.id.play).performClick();
        settleUntil(() -> audio.isPlaying());
        assertEquals("Episode 3: Tuning in", audio.getCurrentItem().title);
        activity.findViewById(R.id.next).performClick();
        settleUntil(() -> audio.isPlaying());
        assertEquals("Episode 2: Sound checks", audio.getCurrentItem().title);
        activity.findViewById(R.id.prev).performClick();
        settleUntil(() -> audio.isPlaying());
        assertEquals("Episode 3: Tuning in", audio.getCurrentItem().title);
        activity.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audio.isPaused());
        activity.findViewById(R.id.stop).performClick();
        settle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void optionsMenuActsOnTheCurrentTrack() throws Exception {
        Podcast31018 activity = open(Podcast31018.class);
        choose(activity, 1, "Stream");
        settleUntil(() -> audio.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        // The toolbar share of the current track gives title and uri only, with no artist or date.
        assertEquals("Listening to Episode 2: Sound checks " + HOST + "podcast31018/episode2.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast31018_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The repeat mode is stored in the SoundBoardActivity preferences as the enum name.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(PKG + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
        shadowOf(activity).clickMenuItem(R.id.stop);
        settle();
        assertTrue(audio.isStopped());
        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cleanupOnStartMarksADownloadWhoseFileHasGoneAsNotDownloaded() throws Exception {
        Podcast31018 activity = open(Podcast31018.class);
        choose(activity, 0, "Download");
        settleUntil(() -> cache.isCached(EPISODE3));
        // The file is removed behind the cache's back.
        assertTrue(new File(cache.getPath(EPISODE3)).delete());
        leaveAndReturn();
        settleUntil(() -> !cache.isCached(EPISODE3));
        // Cleanup on return leaves the item marked not complete.
        assertFalse(cache.getItem(EPISODE3).complete);
    }
}
