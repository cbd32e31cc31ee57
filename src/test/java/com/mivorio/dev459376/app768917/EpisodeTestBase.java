/*
 * Shared tests for both episode screens. A subclass supplies the episode's list position, remote
 * URI, cache file name, list screen and share text. Before each test the podcast host starts,
 * external storage is marked mounted, and both services are created with their binders offered for
 * the intents the screens bind with. Tests open the list and then the episode through openList,
 * tapRow and openScreen. pump runs every service intent the app started, while idle and play
 * advance main-looper time. holdBackHost and startDownload swap in a host that sends the file in
 * quarters, gated by the started and release latches.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/**
 * An episode screen opened as its list screen opens it, with AudioService and AudioCacheService bound as
 * the screen binds them and run with the intents it starts them with, and the stand-in podcast host serving
 * the episode files. The jobs below are the same in both episode screens.
 */
abstract class EpisodeTestBase {
    static final String PKG = "com.mivorio.dev459376.app768917.";
    /** Length of every episode as the player sees it (ms). */
    static final int LENGTH = 95000;

    final Application app = RuntimeEnvironment.getApplication();
    PodcastHost host;
    private HttpServer slowHost;
    /** Size of an episode as the held-back host serves it. */
    static final int LONG_FILE = 100 * 1024;
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * How many bytes the held-back host has written so far; the remainder is sent once release
     * opens.
     */
    private int sent;
    ServiceController<AudioCacheService> cache;
    ServiceController<AudioService> audio;
    ActivityController<? extends Activity> list;
    ActivityController<? extends Activity> screen;
    private int startId;

    /** The list position and file of a remote episode, and the cache file of the screen. */
    final int episode;
    final String uri;
    final String cacheFile;

    EpisodeTestBase(int episode, String uri, String cacheFile) {
        this.episode = episode;
        this.uri = uri;
        this.cacheFile = cacheFile;
    }

    /** The list screen that opens the episodes. */
    abstract Class<? extends Activity> listScreen();

    /** What share sends for the episode. */
    abstract String shareText();

    @Before
    public void startHostAndServices() throws Exception {
        host = PodcastHost.start(new File(PodcastHost.DEFAULT_ROOT));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startCache();
        // Created but never started directly; pump delivers the screens' intents to this
        // controller.
        audio = Robolectric.buildService(AudioService.class).create();
        IBinder audioBinder = audio.get().onBind(null);
        // Binding with either intent returns this same binder, so the screen and the test share
        // one service instance.
        offer(new Intent(PKG + "audio.action.START", null, app, AudioService.class), audioBinder);
        offer(new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class), audioBinder);
        idle(0);
    }

    @After
    public void stopHosts() {
        // Both latches are opened so a held-back response finishes before the hosts stop.
        started.countDown();
        release.countDown();
        if (host != null)
            host.stop();
        if (slowHost != null)
            slowHost.stop(0);
    }

    /** A new AudioCacheService, as after the app's process was ended. */
    void startCache() {
        // Replaces the controller, so later pumps deliver to the new instance that the screens
        // will bind to.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        IBinder binder = cache.get().onBind(null);
        offer(new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class), binder);
        // The app also binds to the cache with an intent that has no action.
        offer(new Intent(app, AudioCacheService.class), binder);
    }

    private void offer(Intent intent, IBinder binder) {
        // Robolectric returns this binder whenever the app binds with a matching intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Media info for an episode: streamed from the host, or played from the cache's file. */
    void playable(String episodeUri) {
        // Registers both the stream URI and the cache's path for it, each 95000 ms long with a 200
        // ms preparation, so either source can play.
        for (String source : new String[] {episodeUri, cache.get().createPath(episodeUri)})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(LENGTH, 200));
    }

    /**
     * Opens the episode at a list position as the user does: the list screen (opened once, when it has
     * loaded its playlist) is tapped on the episode's row, and the episode screen starts with the intent it
     * sends.
     */
    void openEpisode(int position) {
        openScreen(tapRow(position));
    }

    /** Taps the row in the list screen (opened once) and gives the intent the list sends. */
    Intent tapRow(int position) {
        if (list == null)
            openList();
        row(position).performClick();
        idle(0);
        // The list screen starts the episode screen rather than opening it itself; this pops the
        // intent it started.
        return shadowOf(list.get()).getNextStartedActivity();
    }

    /** Starts the episode screen with the intent. */
    void openScreen(Intent intent) {
        // setup runs create, start and resume; pump then runs the services the screen started.
        screen = Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent).setup();
        pump();
    }

    /** Opens the list screen and lets it load its playlist. */
    void openList() {
        list = Robolectric.buildActivity(listScreen()).setup();
        // One second of looper time lets the list load its playlist before rows are tapped.
        play(1000);
    }

    View row(int position) {
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns a missing class into a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the services the app started, as the system would (intents cross a parcel), until none is left.
     * Robolectric lists bound intents among the started ones: those the app only binds with are passed over.
     */
    void pump() {
        // Loops until nothing is left. Intents for the two services go to the existing controllers
        // with fresh start ids; any other class runs as a new IntentService to completion, and
        // whatever those start is picked up on later rounds.
        for (Intent next; (next = nextStarted()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(next).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(next).startCommand(0, ++startId);
            } else {
                CacheTestBase.finish(startIntentService(next));
            }
        }
        idle(0);
    }

    private Intent nextStarted() {
        // Idles first so work just posted can start its services before the list is read.
        idle(0);
        Intent next = shadowOf(app).getNextStartedService();
        // Binding intents are dropped, since binding has already been served through offer.
        while (next != null && isBinding(next))
            next = shadowOf(app).getNextStartedService();
        if (next == null)
            return null;
        Parcel parcel = Parcel.obtain();
        next.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        next = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets parcelable extras of app classes be read from the rebuilt intent.
        next.setExtrasClassLoader(getClass().getClassLoader());
        return next;
    }

    /** The intents the app binds the two services with: START, or none at all. */
    private static boolean isBinding(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Only the two services count, and only with no action or an action ending in
        // ".action.START"; a PLAY intent to AudioService is run rather than skipped.
        return (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName()))
                && (intent.getAction() == null || intent.getAction().endsWith(".action.START"));
    }

    private ServiceController<? extends IntentService> startIntentService(Intent intent) {
        // Each call builds a new controller, so start id 1 is always new.
        return Robolectric.buildService(classOf(intent).asSubclass(IntentService.class), intent).create().startCommand(0, 1);
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets time pass, running what the screen starts meanwhile. */
    void play(long millis) {
        // Pumps before and after the idle, so services started both before and during the wait get
        // run.
        pump();
        idle(millis);
        pump();
    }

    /** Waits for work of other threads (downloads, file deletion) until the status line shows the text. */
    void awaitStatus(String start) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; on failure the message shows the status
        // text actually seen.
        for (int i = 0; i < 500 && !text(R.id.status_text).startsWith(start); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith(start));
    }

    View view(int id) {
        return screen.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        pump();
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks an item of the options menu as the user does. */
    void select(int id) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    void choose(int id) {
        select(id);
        pump();
    }

    /** A tap on the seek bar at a fraction of its width. */
    void tapSeekBar(float fraction) {
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // x lies inside the track, past the padding: with width 200 and 10 px padding on each
        // side, 0.5 gives 10 + 0.5 * 180 = 100.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place, halfway down the bar, make a tap rather
        // than a drag.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        pump();
    }

    String label(CacheItem.CacheState state) {
        return state.getLabel(app);
    }

    String size(long bytes) {
        return Formatter.formatFileSize(app, bytes);
    }

    void setPlayMode(PlaybackMode mode) {
        // commit writes at once, so a screen opened right after reads the new mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", mode.name()).commit();
    }

    /**
     * The podcast host held back, serving each episode as a longer recording (100 KB): it sends a quarter, a
     * second quarter once the test has seen the download start, and the rest once the test releases it.
     */
    void holdBackHost() throws Exception {
        // The regular host is stopped so this one can take its port.
        host.stop();
        // Waits for the port as PodcastHost does, while another test's host holds it
        for (int attempt = 0; slowHost == null; attempt++) {
            try {
                slowHost = HttpServer.create(new InetSocketAddress("localhost", PodcastHost.PORT), 0);
            } catch (BindException e) {
                // Gives up after 60 retries 500 ms apart, about 30 seconds.
                if (attempt == 60)
                    throw e;
                Thread.sleep(500);
            }
        }
        slowHost.createContext("/", exchange -> {
            // The episode file, zero-padded or cut to 102400 bytes by copyOf.
            byte[] body = Arrays.copyOf(Files.readAllBytes(new File(PodcastHost.DEFAULT_ROOT,
                    exchange.getRequestURI().getPath()).toPath()), LONG_FILE);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            try {
                // A quarter goes out, then it waits for started; a second quarter goes out, then
                // it waits for release. The last 51200 bytes follow, so the test sees exactly half
                // before releasing.
                for (CountDownLatch wait : new CountDownLatch[] {started, release}) {
                    out.write(body, sent, LONG_FILE / 4);
                    out.flush();
                    sent += LONG_FILE / 4;
                    wait.await(10, TimeUnit.SECONDS);
                }
                out.write(body, sent, LONG_FILE - sent);
            } catch (IOException | InterruptedException e) {
                // The download was cancelled.
            } finally {
                exchange.close();
            }
        });
        slowHost.start();
    }

    /** Starts the download the cache asked for and waits until half the file has come. */
    ServiceController<? extends IntentService> startDownload() throws InterruptedException {
        // The download intent must be the next one the cache started, and it must be
        // FileDownloader's.
        Intent download = nextStarted();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The downloader runs on its own worker looper and blocks on the held-back response, so
        // this call returns while the download is under way.
        ServiceController<? extends IntentService> downloader = startIntentService(download);
        for (int i = 0; i < 500 && cache.get().getStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            idle(0);
        }
        // Once the cache reports DOWNLOADING, the host may send its second quarter, which brings
        // the total to half of 102400.
        started.countDown();
        awaitStatus(app.getString(R.string.downloading_x_of_y_bytesize, size(LONG_FILE / 2), size(LONG_FILE)));
        return downloader;
    }

    @Test
    public void playStreamsAndThePlayerFollowsPauseSeekRewindAndStop() {
        playable(uri);
        openEpisode(episode);
        click(R.id.play);
        // Before the 200 ms preparation passes, the status line shows buffering.
        assertEquals(app.getString(R.string.buffering), text(R.id.status_text));
        play(1000);
        assertTrue(audio.get().isStreaming());
        assertTrue(audio.get().isPlaying());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // Half the bar, so the position lands between a third and two thirds of 95000 ms and
        // matches the player within 100 ms.
        tapSeekBar(0.5f);
        int position = ((SeekBar) view(R.id.seekbar)).getProgress();
        assertTrue(position > LENGTH / 3 && position < LENGTH * 2 / 3);
        assertEquals(FormatUtils.formatTime(position), text(R.id.time_current));
        assertEquals(position, audio.get().getPosition(), 100);

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(label(CacheItem.CacheState.PAUSED), text(R.id.status_text));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // 0 and 4 are VISIBLE and INVISIBLE: while paused, the elapsed time blinks.
        assertEquals("[0, 4]", timeVisibility().toString());

        click(R.id.play);
        play(1000);
        assertTrue(audio.get().isPlaying());
        assertEquals("[0]", timeVisibility().toString());
        assertTrue(audio.get().getPosition() > position);

        choose(R.id.rewind);
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        // Rewind returns the player to zero; under 100 ms allows for the time the pump took.
        assertTrue(audio.get().getPosition() < 100);

        click(R.id.pause);
        // Stop is chosen while paused.
        choose(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("[0]", timeVisibility().toString());
    }

    /** The visibilities the elapsed time shows over two seconds: it blinks only while paused. */
    Set<Integer> timeVisibility() {
        Set<Integer> seen = new TreeSet<Integer>();
        // Eight looks 250 ms apart span two seconds; the TreeSet keeps each visibility once, in
        // ascending order.
        for (int i = 0; i < 8; i++) {
            idle(250);
            seen.add(view(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void downloadAndPlayModeDownloadsTheEpisodeThenPlaysItsFileFromTheChosenPoint() {
        playable(uri);
        setPlayMode(PlaybackMode.DOWNLOAD_AND_PLAY);
        openEpisode(episode);
        // The list, now behind the page, stops
        list.pause().stop();
        // The bar spans the feed's duration where it gives one (an hour for Podcast31018's newest)
        tapSeekBar(0.02f);
        // The progress the tap set becomes the point the player must have reached once the
        // downloaded file plays.
        int chosen = ((SeekBar) view(R.id.seekbar)).getProgress();
        click(R.id.play);
        play(1000);
        assertTrue(cache.get().isCached(uri));
        assertTrue(audio.get().isPlaying());
        assertTrue(audio.get().isCached());
        assertTrue(audio.get().getPosition() >= chosen);
        assertEquals(label(CacheItem.CacheState.PLAYING), text(R.id.status_text));
    }

    @Test
    public void downloadAndPlayModeWithoutStorageSaysSoAndDownloadsNothing() {
        setPlayMode(PlaybackMode.DOWNLOAD_AND_PLAY);
        openEpisode(episode);
        // Storage is removed after the screen has opened, so only the play is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.play);
        assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(cache.get().isCached(uri));
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void downloadFromTheMenuShowsItsProgressThenDeleteRemovesTheFile() throws Exception {
        openEpisode(episode);
        holdBackHost();
        assertTrue(menuItem(R.id.download).isVisible());
        select(R.id.download);
        ServiceController<? extends IntentService> downloader = startDownload();
        assertEquals(View.VISIBLE, view(R.id.download_progress).getVisibility());
        assertFalse(menuItem(R.id.download).isVisible());
        assertTrue(menuItem(R.id.cancel_download).isVisible());

        release.countDown();
        CacheTestBase.finish(downloader);
        assertEquals(label(CacheItem.CacheState.DOWNLOADED), text(R.id.status_text));
        assertEquals(View.GONE, view(R.id.download_progress).getVisibility());
        assertTrue(menuItem(R.id.delete).isVisible());
        assertFalse(menuItem(R.id.cancel_download).isVisible());

        String path = cache.get().getPath(uri);
        assertTrue(new File(path).isFile());
        // A delete that fails (a non-empty folder in the file's place) shows its error
        File file = new File(path);
        File blocker = new File(file, "blocker");
        assertTrue(file.delete() && file.mkdir() && blocker.createNewFile());
        choose(R.id.delete);
        awaitStatus(app.getString(R.string.error_message, app.getString(R.string.unable_to_delete_file, path)));
        assertTrue(blocker.delete() && file.delete() && file.createNewFile());

        choose(R.id.delete);
        awaitStatus(app.getString(R.string.status_deleted));
        assertFalse(new File(path).exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // After 4.5 seconds the menu offers download again instead of delete.
        idle(4500);
        assertTrue(menuItem(R.id.download).isVisible());
        assertFalse(menuItem(R.id.delete).isVisible());
    }

    @Test
    public void anEpisodeDownloadedFromTheListShowsAsDownloaded() {
        openList();
        row(episode).performLongClick();
        idle(0);
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if ("Download".equals(entries.getAdapter().getItem(i).toString()))
                shadowOf(entries).performItemClick(i);
        pump();
        assertTrue(cache.get().isCached(uri));

        openEpisode(episode);
        assertEquals(label(CacheItem.CacheState.DOWNLOADED), text(R.id.status_text));
        assertTrue(menuItem(R.id.delete).isVisible());
        assertFalse(menuItem(R.id.download).isVisible());
    }

    @Test
    public void cancelDownloadStopsTheDownload() throws Exception {
        openEpisode(episode);
        holdBackHost();
        select(R.id.download);
        ServiceController<? extends IntentService> downloader = startDownload();
        select(R.id.cancel_download);
        // Cancel starts the downloader again; its intent goes to the same controller with start id
        // 2 while the first download is still held.
        downloader.withIntent(nextStarted()).startCommand(0, 2);
        // Releasing the host lets the blocked transfer return, so finish can drain the worker.
        release.countDown();
        CacheTestBase.finish(downloader);
        assertEquals(label(CacheItem.CacheState.CANCELLED), text(R.id.status_text));
        assertEquals(View.GONE, view(R.id.download_progress).getVisibility());
        assertFalse(cache.get().isCached(uri));
        assertTrue(menuItem(R.id.download).isVisible());
        assertFalse(menuItem(R.id.cancel_download).isVisible());
    }

    @Test
    public void leavingSavesTheCacheFileAndTheNextVisitLoadsIt() {
        openEpisode(episode);
        choose(R.id.download);
        assertTrue(menuItem(R.id.delete).isVisible());
        // Stopping the screen makes the cache file get written under the app's files folder.
        screen.pause().stop();
        pump();
        assertTrue(new File(app.getFilesDir(), cacheFile).isFile());

        // A new cache service must load that file to know the episode is cached.
        startCache();
        openEpisode(episode);
        assertTrue(cache.get().isCached(uri));
        assertTrue(menuItem(R.id.delete).isVisible());
        assertFalse(menuItem(R.id.download).isVisible());
    }

    @Test
    public void aPageOpenedWithoutATrackIndexShowsNoEpisodeActions() {
        Intent fromList = tapRow(episode);
        // The key removed is the bare "TRACK_INDEX".
        fromList.removeExtra("TRACK_INDEX");
        openScreen(fromList);
        assertFalse(menuItem(R.id.download).isVisible());
        assertFalse(menuItem(R.id.delete).isVisible());
    }

    @Test
    public void aTrackChangeInAnotherPlaylistLeavesThePageOnItsEpisode() {
        openEpisode(episode);
        String title = text(R.id.title_text);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // A different id makes this a separate playlist from the screen's.
        expander.id = "another/podcast";
        Playlist other = expander.fromResources(app, R.array.Podcast31019_track_files, R.array.Podcast31019_track_titles,
                R.array.Podcast31019_track_descriptions, R.array.Podcast31019_track_types).build();
        // Plays the next episode of the other playlist; the page must keep its own title.
        playable(other.getUri(episode + 1));
        audio.get().setPlaylist(other);
        audio.withIntent(new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", episode + 1)).startCommand(0, ++startId);
        play(1000);
        assertEquals(other.getUri(episode + 1), audio.get().getCurrentItem().uri);
        assertEquals(title, text(R.id.title_text));
    }

    @Test
    public void upReturnsToTheListScreen() {
        openEpisode(episode);
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(listScreen().getName(), up.getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void goToCurrentTrackShowsTheTrackTheServiceIsPlaying() {
        playable(uri);
        openEpisode(episode);
        String title = text(R.id.title_text);
        click(R.id.play);
        play(1000);
        // The page now shows another episode, so going to the current track must bring back the
        // one that is playing.
        openEpisode(episode + 1);
        assertTrue(menuItem(R.id.goto_current_track).isVisible());
        choose(R.id.goto_current_track);
        assertEquals(title, text(R.id.title_text));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void shareSendsTheEpisodeAndPreferencesOpen() {
        openEpisode(episode);
        choose(R.id.share);
        Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text comes from the subclass and is wrapped in the listening_to string.
        assertEquals(app.getString(R.string.listening_to, shareText()), send.getStringExtra(Intent.EXTRA_TEXT));
        choose(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
