/*
 * Drives AudioService under Robolectric the way the podcast screens drive it. setUp records every
 * player broadcast and gives ShadowMediaPlayer a 60-second entry for each of three episode URIs.
 * Each test then calls bind or playFirstTrack to create the service, reach it through its binder
 * and hand it the playlist. Commands go in through send, which gives each one a new start id. Time
 * moves only when idle advances the main looper, so preparation, position and track ends all
 * follow those calls, and assertions read the getters and the recorded broadcasts through states
 * and last.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the podcast screens drive it: bound for the getters, started with their intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action names are built as ACTION plus a suffix, as in ACTION + "PLAY".
     */
    static final String ACTION = "com.mivorio.dev459376.app768917.audio.action.";
    static final String BROADCAST = "com.mivorio.dev459376.app768917.broadcast.";
    static final String EXTRA = "com.mivorio.dev459376.app768917.extra.";
    /**
     * These URIs are never fetched: ShadowMediaPlayer answers them from the media info that setUp
     * registers.
     */
    static final String[] URIS = {"http://localhost/ep1.mp3", "http://localhost/ep2.mp3", "http://localhost/ep3.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order and never cleared within a test, so states and last
     * see the whole history.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised before each send, so every startCommand carries a start id the service has not seen
     * yet.
     */
    private int startId;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // A broadcast carrying the default category only matches a filter that lists it as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        for (String uri : URIS) {
            // MediaInfo(60000, 200) gives a 60000 ms track that takes 200 ms to prepare, so an
            // idle of 300 ms is enough to reach Playing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(60000, 200));
        }
        // Titles One, Two and Three are what getNowPlayingText and the error message show; each
        // item gets an empty description and the type "audio".
        playlist = new Playlist.PlaylistExpander("test", "Test").expand(URIS, new String[] {"One", "Two", "Three"},
                new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"}).toPlaylist();
    }

    /** Creates and binds the service with the screens' START intent and hands it the playlist. */
    private void bind() {
        // The player type 2 given here is the same one that send and the service's playerType
        // field carry.
        Intent start = new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 2);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder holds a reference to the service instance, which the tests then call
        // directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        // Runs any work the service posted to the main looper while it was being created.
        idle(0);
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setActive(true);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends the bare action, as pause, stop, next and previous do, with no
        // track index and no player type.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 2);
        }
        // The controller's intent is replaced before each startCommand, so onStartCommand sees
        // exactly this intent.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lists the STATE extras of STATE_CHANGED broadcasts in order; a play that completes gives
     * "[Preparing, Playing]".
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Gives the latest broadcast with that name, or null if none has arrived.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found = intent;
            }
        }
        return found;
    }

    private void playFirstTrack() {
        bind();
        send(service.getPlayAction(), 0);
        // 300 ms passes the 200 ms preparation, so track 0 is playing when this returns.
        idle(300);
    }

    @Test
    public void playsTrackOfPlaylist() {
        bind();
        send(ACTION + "PLAY", 1);
        // Nothing has idled yet, so the player is still preparing and has no position to report.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertEquals(-1, service.getPosition());
        idle(300);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, service.currentTrackIndex);
        assertEquals("[Preparing, Playing]", states().toString());
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(URIS[1], ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(60000, service.getDuration());
        // With the track playing, 5000 ms of looper time moves the position to at least 5000.
        idle(5000);
        assertTrue(service.getPosition() >= 5000);
        // The item's URI is remote and is not in the cache, so it plays as a stream.
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseAndPlayAgainResumes() {
        playFirstTrack();
        idle(3000);
        send(service.getPauseAction(), -1);
        // The position is taken at the moment of pausing; it must still be the same after another
        // 3000 ms.
        int position = service.getPosition();
        idle(3000);
        assertTrue(service.isPaused());
        assertEquals(position, service.getPosition());
        Intent moved = last("POSITION_CHANGED");
        assertEquals(position, moved.getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(URIS[0], moved.getStringExtra(EXTRA + "FILE"));
        send(service.getPlayAction(), 0);
        idle(1000);
        assertTrue(service.isPlaying());
        // Playing again resumes from the paused position and does not restart, so 1000 ms later
        // the position is at least position + 1000.
        assertTrue(service.getPosition() >= position + 1000);
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
    }

    @Test
    public void stopEndsPlayback() {
        playFirstTrack();
        // No idle follows: stop takes effect inside the start command.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isLoaded());
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveThroughPlaylist() {
        playFirstTrack();
        send(service.getNextAction(), -1);
        idle(300);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // Next followed by previous with no idle in between ends on index 1 again, as the
        // track-changed broadcast shows.
        send(service.getNextAction(), -1);
        send(service.getPrevAction(), -1);
        idle(300);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekToMovesPositionAndIsBroadcast() {
        playFirstTrack();
        service.seekTo(30000);
        idle(0);
        // idle(0) is enough for the seek broadcast to arrive with the requested 30000.
        assertEquals(30000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        idle(2000);
        // Playback goes on from the seek point: 30000 + 2000 ms of idle gives at least 32000.
        assertTrue(service.getPosition() >= 32000);
    }

    @Test
    public void seekToExtraStartsTrackThere() {
        bind();
        // The SEEK_TO extra of 20000 makes track 2 start at that point rather than at zero.
        controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "SEEK_TO", 20000)).startCommand(0, 1);
        idle(300);
        assertTrue(service.getPosition() >= 20000);
    }

    @Test
    public void cachedItemPlaysFromItsFileAndOtherStreams() throws IOException {
        // A real AudioCacheService whose binder is handed to the audio service when it binds.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        File file = File.createTempFile("ep1", ".mp3");
        // Marks episode one as fully cached in a temp file, so the player should read that file
        // rather than the URI.
        cache.setPath(URIS[0], file.getPath());
        cache.setCompleted(URIS[0], true);
        // The temp file needs its own media info, or the player could not prepare from it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(60000, 200));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records the shadow of each MediaPlayer as it is created; the first one is checked for
        // its data source.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        playFirstTrack();
        assertTrue(service.isCached());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
        send(service.getPlayAction(), 1);
        idle(300);
        assertTrue(service.isStreaming());
        // After the switch to track 1, the first player created now holds the remote URI, so it is
        // reused for the stream.
        assertEquals(DataSource.toDataSource(URIS[1]), players.get(0).getDataSource());
    }

    @Test
    public void assetPlaysFromPlaylistAssetFolder() throws IOException {
        // A file-descriptor data source is keyed as "asset@" plus its offset, so the asset can be
        // given media info like any URI.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = app.getAssets().openFd("audio/intro.wav").getStartOffset();
        // 5000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new MediaInfo(5000, 0));
        // Built from the application rather than an id and title, so the "asset" type resolves
        // against the app's asset folder.
        playlist = new Playlist.PlaylistExpander(app).expand(new String[] {"intro.wav"}, new String[] {"Intro"},
                new String[] {""}, new String[] {"asset"}).toPlaylist();
        playFirstTrack();
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void failingDataSourceGivesError() {
        // setDataSource on episode three throws this IOException, so the service never gets past
        // Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[2]), new IOException("unreachable"));
        bind();
        send(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        // The error text names the track by its title, "Three".
        assertEquals(app.getString(R.string.audio_unable_to_play, "Three"),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("[Preparing, Stopped]", states().toString());
    }

    @Test
    public void errorWhilePlayingGivesError() {
        // The player reports an error 1000 ms into playback; the 2000 ms idle that follows passes
        // it.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URIS[0])).scheduleErrorAtOffset(1000, 1, 0);
        playFirstTrack();
        idle(2000);
        assertTrue(service.isStopped());
        assertNotNull(last("ERROR"));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playFirstTrack();
        // Each 61000 ms idle passes the 60000 ms track end. ONE_TRACK replays index 0, ALL_TRACKS
        // moves on to index 1, and OFF stops while keeping index 1 as current.
        idle(61000);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(61000);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(61000);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void interstitialPausesAndResumesOnlyItsItem() {
        playFirstTrack();
        // As AdMobInterstitial.showAd and onAdClosed do around the ad.
        InterstitialHelperBase.registerStateReceiver(app);
        InterstitialHelperBase.awaitingItem = true;
        send(ACTION + "PAUSE_IF_PLAYING", -1);
        InterstitialHelperBase.unregisterStateReceiver(app);
        AudioItem paused = InterstitialHelperBase.pausedAudioItem;
        InterstitialHelperBase.pausedAudioItem = null;
        assertEquals(URIS[0], paused.uri);
        assertTrue(service.isPaused());
        controller.withIntent(new Intent(ACTION + "PLAY_IF_PAUSED", null, app, AudioService.class)
                .putExtra(EXTRA + "AUDIO_ITEM", playlist.getItem(1))).startCommand(0, ++startId);
        assertTrue(service.isPaused());
        controller.withIntent(new Intent(ACTION + "PLAY_IF_PAUSED", null, app, AudioService.class)
                .putExtra(EXTRA + "AUDIO_ITEM", paused)).startCommand(0, ++startId);
        assertTrue(service.isPlaying());
    }
}
