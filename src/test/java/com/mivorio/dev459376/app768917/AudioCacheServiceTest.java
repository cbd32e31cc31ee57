/*
 * End-to-end tests of AudioCacheService as the screens drive it: a download passes through QUEUED,
 * DOWNLOADING and DOWNLOADED with progress reports, and a repeat request is answered from the
 * cache. A cancel mid-download must leave no files, and a delete must remove the file but keep the
 * entry. Switching cache files must save the loaded one first, and the DOWNLOAD and DELETE start
 * intents must reach the same jobs. Downloads run through runNext or a hand-built FileDownloader
 * controller, and broadcasts are checked afterwards.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev459376.app768917.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The download cache's jobs, through AudioCacheService as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends CacheTestBase {

    @Test
    public void downloadReportsEachStepAndThenFindsTheFileInTheCache() throws Exception {
        final String uri = url("/ep.mp3");
        // The third argument comes back as the AUTOPLAY extra of the DOWNLOADED broadcast checked
        // below.
        assertTrue(acs.download(uri, false, true));
        assertEquals(CacheState.QUEUED, acs.getStatus(uri));
        runNext(FileDownloader.class);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        final List<Intent> progress = got("FileDownloader.broadcast.PROGRESS");
        // More than one progress report is required, and the last must show all SIZE bytes of
        // SIZE.
        assertTrue(progress.size() > 1);
        final Intent last = progress.get(progress.size() - 1);
        assertEquals(SIZE, last.getLongExtra(PKG + "extra.PROGRESS_BYTES", 0));
        assertEquals(SIZE, last.getLongExtra(PKG + "extra.TOTAL_BYTES", 0));
        final Intent done = got("AudioCache.broadcast.DOWNLOADED").get(0);
        assertTrue(done.getBooleanExtra(PKG + "extra.AUTOPLAY", false));
        assertTrue(acs.isCached(uri));
        assertEquals(acs.getPath(uri), done.getStringExtra(PKG + "extra.TO_PATH"));
        assertArrayEquals(body(), Files.readAllBytes(new File(acs.getPath(uri)).toPath()));

        // Asking again for a cached uri still returns true, but it must start no downloader.
        assertTrue(acs.download(uri, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        // Idling the main looper delivers whatever was posted to it, so the ALREADY_IN_CACHE
        // broadcast is looked for only after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, got("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(PKG + "extra.FROM_URI"));
        assertEquals(CacheState.READY, acs.getStatus(uri));
    }

    @Test
    public void cancelDuringDownloadEndsCancelledWithNoPartialFile() throws Exception {
        final String uri = url("/slow.mp3");
        acs.download(uri, false, false);
        // The downloader is built by hand rather than through runNext so that the test can send it
        // a second intent while the first download is still running.
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waiting for the first progress report ensures the temporary file exists before the
        // cancel.
        await("FileDownloader.broadcast.PROGRESS");
        assertTrue(new File(acs.getTempPath(uri)).exists());

        acs.cancelDownload(uri);
        // The cancel request reaches the running downloader as a second start command, with start
        // id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        finish(downloader);

        assertEquals(CacheState.CANCELLED, acs.getStatus(uri));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        // A cancel must not be reported as a downloader error.
        assertTrue(got("FileDownloader.broadcast.ERROR").isEmpty());
        assertFalse(new File(acs.getPath(uri)).exists());
        assertFalse(new File(acs.getTempPath(uri)).exists());
    }

    @Test
    public void deleteFileRemovesTheFileAndResetsTheEntry() throws Exception {
        final String uri = downloaded("/ep.mp3");
        final String path = acs.getPath(uri);

        assertTrue(acs.deleteFile(uri));
        assertEquals(uri, await("AudioCache.broadcast.DELETED").getStringExtra(PKG + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(acs.isCached(uri));
        // After a delete the entry remains, reset to READY, and is no longer cached.
        assertEquals(CacheState.READY, acs.getStatus(uri));
    }

    @Test
    public void requestFileSavesTheLoadedFileBeforeLoadingAnother() {
        final String uri = url("/ep.mp3");
        acs.requestFile("a.dat");
        runNext(AudioCacheLoader.class);
        // Progress 4200, PAUSED, a path and the completed flag are set so that each of these can
        // be checked after the file is reloaded.
        acs.setStatus(uri, 4200, CacheState.PAUSED);
        acs.setPath(uri, "/cache/ep.mp3");
        acs.setCompleted(uri, true);

        acs.requestFile("b.dat");
        // The saver for a.dat must run before the loader for b.dat, or these values would be lost.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // b.dat holds its own map, which has no entry for the uri.
        assertFalse(acs.hasItem(uri));

        acs.requestFile("a.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertEquals(CacheState.PAUSED, acs.getStatus(uri));
        assertEquals(4200, acs.getProgress(uri));
        assertEquals("/cache/ep.mp3", acs.getPath(uri));
        assertTrue(acs.isCached(uri));
        assertEquals(Arrays.asList("a.dat", "b.dat", "a.dat"), fileNames("LOADED"));
        // Only two saves are expected: the final request for a.dat saves b.dat, and a.dat itself
        // is not saved again.
        assertEquals(Arrays.asList("a.dat", "b.dat"), fileNames("SAVED"));

        // The loaded map reports its changes too.
        acs.setStatus(uri, CacheState.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        // The status change must be reported for the reloaded map too, giving PAUSED followed by
        // PLAYING.
        assertEquals(Arrays.asList("PAUSED", "PLAYING"), statuses(uri));
    }

    @Test
    public void downloadAndDeleteStartActionsWorkThroughIntents() throws Exception {
        final String uri = url("/ep.mp3");
        controller.withIntent(new Intent(PKG + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", uri)).startCommand(0, 2);
        runNext(FileDownloader.class);
        assertTrue(acs.isCached(uri));
        final String path = acs.getPath(uri);
        assertTrue(new File(path).exists());

        controller.withIntent(new Intent(PKG + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", uri)).startCommand(0, 3);
        await("AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
    }

    /**
     * Collects the FILENAME extra of every broadcast with the given AudioCache action, in the
     * order in which they were received.
     */
    private List<String> fileNames(String action) {
        final List<String> names = new ArrayList<String>();
        for (Intent intent : got("AudioCache.broadcast." + action))
            names.add(intent.getStringExtra(PKG + "extra.FILENAME"));
        return names;
    }
}
