/*
 * Failure and edge cases of the download cache: a download that fails must leave an ERROR entry
 * with no final or temporary file and report the failed uri. Content-type checks must match the
 * base type exactly, and with no network no download may start. A file that is not a saved cache
 * must fail to load and may be requested again, and episodes with the same file name must get
 * distinct paths in the cache directory.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivorio.dev459376.app768917.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** The rules and error paths the download cache's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFaultsTest extends CacheTestBase {

    /**
     * Shared checks for a failed download; returns its first ERROR broadcast so that each test can
     * check the message.
     */
    private Intent failedDownload(String path) {
        final String uri = downloaded(path);
        assertEquals(CacheState.ERROR, acs.getStatus(uri));
        assertFalse(acs.isCached(uri));
        assertFalse(new File(acs.getPath(uri)).exists());
        // The temporary file must be gone too, so a failure leaves nothing half-written behind.
        assertFalse(new File(acs.getTempPath(uri)).exists());
        final Intent error = got("AudioCache.broadcast.ERROR").get(0);
        assertEquals(uri, error.getStringExtra(PKG + "extra.FROM_URI"));
        return error;
    }

    @Test
    public void aWebPageInPlaceOfAudioEndsAsErrorWithTheMessage() {
        // The message is compared exactly, so changing its wording breaks this test.
        assertEquals("Unacceptable content-type.", failedDownload("/page.mp3").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void anHttpErrorEndsAsErrorWithTheStatus() {
        // Only a "404" inside the message is required, so its other wording may change.
        assertTrue(failedDownload("/missing.mp3").getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void onlyTheBaseMimeTypeIsMatched() throws Exception {
        assertTrue(HttpUtils.isUnacceptableContentType(HttpUtils.openConnection(url("/page"), "audio/*", null,
                1000, 1000), Collections.singletonList("text/html")));
        // A type that merely begins with "text/html" must not count as text/html.
        assertFalse(HttpUtils.isUnacceptableContentType(HttpUtils.openConnection(url("/type/text_htmlx"), "audio/*",
                null, 1000, 1000), Collections.singletonList("text/html")));
    }

    @Test
    public void withoutNetworkNoDownloadStarts() {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        final String uri = url("/ep.mp3");

        // Besides returning false, no downloader may be started and no entry may be created for
        // the uri.
        assertFalse(acs.download(uri, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(acs.hasItem(uri));
    }

    @Test
    public void aFileThatIsNotASavedCacheFailsToLoadAndIsTriedAgain() throws Exception {
        final FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE);
        out.write("not a saved cache".getBytes("UTF-8"));
        out.close();

        acs.requestFile("bad.dat");
        runNext(AudioCacheLoader.class);
        assertEquals(1, got("AudioCache.broadcast.ERROR").size());
        assertTrue(got("AudioCache.broadcast.LOADED").isEmpty());

        // Requesting the same name again must run the loader once more, so a failed load does not
        // block a retry.
        acs.requestFile("bad.dat");
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void episodesWithTheSameFileNameGetTheirOwnPaths() {
        final String a = acs.createPath(url("/a/ep.mp3"));
        // The two URLs share the last segment "ep.mp3" but must still get different paths, and
        // both must lie directly in the cache directory.
        assertNotEquals(a, acs.createPath(url("/b/ep.mp3")));
        assertEquals(acs.getCacheDirectory(), new File(a).getParent());
    }
}
