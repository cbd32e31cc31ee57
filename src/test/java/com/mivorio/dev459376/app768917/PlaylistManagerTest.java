/*
 * Drives the two playlist managers as services under Robolectric, sending action intents and
 * checking the broadcasts and static playlists that come back. A receiver registered before each
 * test queues every manager broadcast, and next() pumps the main looper until one arrives, so
 * assertions read broadcasts in the order they were sent. Feed expansion talks to a PodcastHost,
 * or to a bare ServerSocket on the host's port when a test needs a wrong reply or none; both are
 * closed after each test so the port is free again. Later commands reach the same service instance
 * through its controller, with rising start ids.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import podcasthost.PodcastHost;

/** The playlist managers driven as the podcast screens drive them: intents in, broadcasts and the static playlist out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name, with one
     * prefix per manager.
     */
    private static final String P18 = "com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.";
    private static final String P19 = "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.";
    /**
     * Extras use one prefix shared by both managers, unlike actions.
     */
    private static final String EXTRA = "com.mivorio.dev459376.app768917.PlaylistManager.extra.";
    /**
     * Names in the app's private files directory, as getFileStreamPath resolves them, with one
     * file per manager.
     */
    private static final String FILE18 = "Podcast31018_playlist.json";
    private static final String FILE19 = "Podcast31019_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver and drained from the front by next().
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private PodcastHost host;
    /**
     * Set only by serve(), where it holds the host's port in place of a PodcastHost.
     */
    private ServerSocket socket;

    @Before
    public void listen() {
        // Ten actions, five per manager, so a broadcast from the wrong manager is still caught and
        // fails as a wrong action rather than as a timeout.
        IntentFilter filter = new IntentFilter();
        for (String manager : new String[]{P18, P19}) {
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(manager + "broadcast." + action);
            }
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts carrying the default category through, while ones with no category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopHosts() throws Exception {
        // Stopping the host and closing the socket frees the port for the next test to bind.
        if (host != null) host.stop();
        if (socket != null) socket.close();
    }

    @Test
    public void expandFetchesTheFeedInFeedOrderAndSavesWhenAsked() throws Exception {
        // Serves the bundled feed whose three episodes the assertions below expect.
        host = PodcastHost.start(new File(PodcastHost.DEFAULT_ROOT));
        ServiceController<Podcast31018_PlaylistManager> manager = start(Podcast31018_PlaylistManager.class, expand18());

        // The expansion is broadcast before the save that SAVE_AFTER_EXPANDING asks for, so these
        // two next() calls must stay in this order.
        assertEquals(P18 + "broadcast.PLAYLIST_EXPANDED", next().getAction());
        Playlist expanded = Podcast31018_PlaylistManager.getCachedPlaylist();
        // Feed order, newest first, as names() reduces each uri: ".../episode3.wav" gives
        // "episode3".
        assertEquals(Arrays.asList("episode3", "episode2", "episode1"), names(expanded));
        AudioItem newest = expanded.getItem(0);
        assertEquals("Episode 3: Tuning in", newest.title);
        assertEquals("The newest episode, <b>first</b> in the feed.", newest.description);
        assertEquals("Mon, 07 Dec 2026 08:00:00 GMT", newest.pubDate);
        assertEquals("ana@example.com (Ana Reyes)", newest.author);
        assertEquals("Ben Ortiz", expanded.getItem(1).author);
        assertEquals(Arrays.asList(3725, 750, 95), Arrays.asList(newest.duration, expanded.getItem(1).duration, expanded.getItem(2).duration));
        assertTrue(newest.isDownloadable());
        // The seed's settings that the manager does not copy reach the episode screens.
        assertEquals("com.mivorio.dev459376.app768917.Podcast31018_Episode", expanded.activityName);
        assertEquals("Podcast31018_Episode", expanded.activityNameFragment);
        assertEquals("audio", expanded.assetFolder);

        // The save follows the expansion without another command.
        assertEquals(P18 + "broadcast.PLAYLIST_SAVED", next().getAction());
        assertEquals(PlaylistStatus.SAVED, Podcast31018_PlaylistManager.readStatus(manager.get()));
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the file was written moments ago, so it
        // loads. This second command uses start id 2.
        manager.withIntent(load(P18, FILE18, 24 * 60 * 60 * 1000L)).startCommand(0, 2);
        assertEquals(P18 + "broadcast.PLAYLIST_LOADED", next().getAction());
        // The saved and reloaded list keeps the expanded order.
        assertEquals(names(expanded), names(Podcast31018_PlaylistManager.getCachedPlaylist()));
    }

    @Test
    public void saveWritesTheFileThatLoadReadsBack() {
        Playlist built = buildPodcast31019();
        // A non-default index, so the reload below proves the current index is stored in the file.
        built.setCurrentIndex(2);
        // SAVE writes whatever playlist is set here; the intent carries only the file name.
        Podcast31019_PlaylistManager.setCurrentPlaylist(built);
        Intent save = new Intent(P19 + "action.SAVE", null, context, Podcast31019_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE19);
        ServiceController<Podcast31019_PlaylistManager> manager = start(Podcast31019_PlaylistManager.class, save);
        Intent saved = next();
        assertEquals(P19 + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(FILE19, saved.getStringExtra(EXTRA + "FILENAME"));
        // The file exists and is not empty before any load reads it.
        assertTrue(context.getFileStreamPath(FILE19).length() > 0);

        manager.withIntent(load(P19, FILE19, 86400000L)).startCommand(0, 2);
        assertEquals(P19 + "broadcast.PLAYLIST_LOADED", next().getAction());
        Playlist loaded = Podcast31019_PlaylistManager.getCurrentPlaylist();
        // A new object with the same id and items, not the one that was saved.
        assertNotSame(built, loaded);
        assertTrue(loaded.isSamePlaylist(built));
        assertEquals(names(built), names(loaded));
        assertEquals(2, loaded.getCurrentIndex());
        // After a load the status is FRESH, where after a save the first test saw SAVED.
        assertEquals(PlaylistStatus.FRESH, Podcast31019_PlaylistManager.readStatus(manager.get()));
    }

    @Test
    public void loadThatCannotUseTheFileSaysWhy() throws Exception {
        // No file has been written in this test, so the first load finds nothing.
        ServiceController<Podcast31019_PlaylistManager> manager = start(Podcast31019_PlaylistManager.class, load(P19, FILE19, 86400000L));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        Playlist old = buildPodcast31019();
        // 25 hours old against a 24-hour max age, so the load must report STALE instead of loading
        // it.
        old.timestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        new Playlist.PlaylistLoader(old).save(context, FILE19);
        manager.withIntent(load(P19, FILE19, 86400000L)).startCommand(0, 2);
        assertNotLoaded(PlaylistStatus.STALE);

        OutputStream out = new FileOutputStream(context.getFileStreamPath(FILE19));
        // A timestamp and an unclosed items array, which cannot be parsed as JSON.
        out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        out.close();
        // With a max age of 0 and a timestamp of 1, the expected status is ERROR_LOADING, not
        // STALE. This is the third command, with start id 3.
        manager.withIntent(load(P19, FILE19, 0)).startCommand(0, 3);
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandOfABrokenFeedGivesErrorExpandingAndKeepsThePlaylist() throws Exception {
        // A 200 reply whose body is HTML, not a feed.
        serve("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>Moved</body></html>");
        start(Podcast31018_PlaylistManager.class, expand18());
        // The seed set by expand18(); it must still be the cached object after the failed
        // expansion.
        Playlist seed = Podcast31018_PlaylistManager.getCachedPlaylist();
        Intent error = next();
        assertEquals(P18 + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // The error names the playlist by the id given to the seed.
        assertEquals("Podcast31018/podcast_playlist_768917_459376_31018", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(seed, Podcast31018_PlaylistManager.getCachedPlaylist());
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnTheHost() throws Exception {
        // Binds the port without answering, so the manager's request waits.
        serve(null);
        ServiceController<Podcast31018_PlaylistManager> manager = start(Podcast31018_PlaylistManager.class, expand18());
        // Waits up to 20 s for the manager's worker to connect, so the cancel below lands while
        // that request is open.
        socket.setSoTimeout(20000);
        Socket waiting = socket.accept();
        long cancelledAt = System.currentTimeMillis();
        manager.withIntent(new Intent(P18 + "action.CANCEL", null, context, Podcast31018_PlaylistManager.class)).startCommand(0, 2);
        Intent error = next();
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // The error must arrive within 10 s while the host has still sent nothing, so the cancel
        // itself has to end the wait.
        assertTrue(System.currentTimeMillis() - cancelledAt < 10000);
        assertTrue(shadowOf(manager.get()).isStoppedBySelf());
        // Closed here because no thread owns this accepted connection.
        waiting.close();
    }

    @Test
    public void nonExpandablePodcastIsBuiltFromItsArrays() throws Exception {
        // isExpandable is true for the 31018 arrays and false for the 31019 ones.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast31018_track_types, R.array.Podcast31018_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Podcast31019_track_types, R.array.Podcast31019_track_files));
        Playlist playlist = buildPodcast31019();
        assertEquals(3, playlist.size());
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset() && !asset.isDownloadable());
        // An asset is opened from the playlist's asset folder joined to the item's uri; reading
        // one byte proves the path resolves to a file.
        InputStream in = context.getAssets().open(playlist.assetFolder + "/" + asset.uri);
        assertEquals('R', in.read());
        in.close();
        for (int i = 1; i < 3; i++) {
            assertTrue(playlist.getItem(i).isDownloadable());
            // The other two tracks are remote files on the local host.
            assertTrue(playlist.getUri(i).startsWith("http://localhost:8431/podcast31019/"));
        }
        assertEquals("Episode 1: Getting started", playlist.getItem(1).title);
    }

    /** As Podcast31019 builds its list in onCreate. */
    private Playlist buildPodcast31019() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Podcast31019/podcast_playlist_768917_459376_31019";
        // fromResources returns the expander to go on with, so its result replaces the local
        // before the remaining settings are made.
        expander = expander.fromResources(context, R.array.Podcast31019_track_files, R.array.Podcast31019_track_titles,
                R.array.Podcast31019_track_descriptions, R.array.Podcast31019_track_types);
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.detailActivityClass = "com.mivorio.dev459376.app768917.Podcast31019_Episode";
        return expander.build();
    }

    /** As Podcast31018.startPlaylistExpansion: the seed goes into the manager, the arrays into the intent. */
    private Intent expand18() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Podcast31018/podcast_playlist_768917_459376_31018";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClass = "com.mivorio.dev459376.app768917.Podcast31018_Episode";
        // The manager starts from this cached seed, whose detail activity and asset settings the
        // expanded list keeps, as the first test checks.
        Podcast31018_PlaylistManager.setCachedPlaylist(expander.build());
        return new Intent(P18 + "action.EXPAND", null, context, Podcast31018_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast31018_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast31018_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast31018_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast31018_track_types)
                .putExtra(EXTRA + "FILENAME", FILE18)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(String manager, String fileName, long maxAge) {
        // Any prefix other than P18 goes to the 31019 manager.
        Class<?> service = manager.equals(P18) ? Podcast31018_PlaylistManager.class : Podcast31019_PlaylistManager.class;
        return new Intent(manager + "action.LOAD", null, context, service)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static <T extends Service> ServiceController<T> start(Class<T> service, Intent intent) {
        // create() runs onCreate and the first command goes in with start id 1; later commands
        // through the returned controller reach the same instance.
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    private void assertNotLoaded(PlaylistStatus status) {
        Intent intent = next();
        // Not-loaded cases are only checked for the 31019 manager and its file.
        assertEquals(P19 + "broadcast.PLAYLIST_NOT_LOADED", intent.getAction());
        assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILE19, intent.getStringExtra(EXTRA + "FILENAME"));
    }

    /** The next broadcast: the worker thread runs on its own, broadcasts arrive on the main looper. */
    private Intent next() {
        // A 20 s limit. Each pass idles the main looper so posted receiver calls run, then sleeps
        // 10 ms so the worker thread can go on.
        long end = System.currentTimeMillis() + 20000;
        while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (broadcasts.isEmpty()) fail("No broadcast");
        // The oldest broadcast is returned first.
        return broadcasts.remove(0);
    }

    /** Holds the host's port; each connection gets the reply, or no answer at all when it is null. */
    private void serve(final String reply) throws Exception {
        // A BindException is retried every 500 ms; after 60 waits, about 30 s, the 61st failure is
        // rethrown.
        for (int attempt = 0; socket == null; attempt++) {
            try {
                socket = new ServerSocket(PodcastHost.PORT);
            } catch (java.net.BindException e) {
                if (attempt == 60) throw e;
                Thread.sleep(500);
            }
        }
        // With no reply, no thread accepts, and a test that needs the connection accepts it
        // itself.
        if (reply == null) return;
        new Thread() {
            @Override
            public void run() {
                try {
                    // The thread accepts a single connection and reads one chunk of the request,
                    // up to 4096 bytes, without parsing it. It then writes the reply and closes.
                    Socket client = socket.accept();
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write(reply.getBytes("UTF-8"));
                    client.close();
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    private static List<String> names(Playlist playlist) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            String uri = playlist.getUri(i);
            // The last path segment without ".wav".
            names.add(uri.substring(uri.lastIndexOf('/') + 1).replace(".wav", ""));
        }
        return names;
    }
}
