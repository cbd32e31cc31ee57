/*
 * Starts SetRingtoneService with the extras the podcast screens send, then checks its reply
 * broadcast and what it writes to the media store. setUp registers a receiver that records each
 * reply action without PREFIX. It also builds an AudioCacheService and binds it, so the service
 * under test reaches that same cache. Each test prepares the cache or content resolver, then calls
 * setAs, which starts the service and pumps the main looper until a reply arrives. Every test
 * expects exactly one reply.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started as the podcast screens' set-as menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra name and reply action is this prefix followed by a short name, such as PREFIX +
     * "RINGTONE_SET".
     */
    static final String PREFIX = "com.mivorio.dev459376.app768917.SetRingtoneService.";
    static final String URI = "http://localhost/ep1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reply actions with PREFIX removed. Tests compare its toString, so "[RINGTONE_SET]" means
     * exactly one success reply and nothing else.
     */
    private final List<String> replies = new ArrayList<String>();
    private AudioCacheService cache;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For PREFIX + "ERROR" this adds "ERROR".
                replies.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService call for AudioCacheService now gets this instance's binder, so the paths
        // and completion flags set on cache are what the service sees.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
    }

    private void setAs(int type) throws InterruptedException {
        // A plain AUDIO item at URI, which each test either puts in the cache or leaves
        // undownloaded.
        setAs(new AudioItem(URI, "One", "", AudioItem.TrackType.AUDIO), type);
    }

    private void setAs(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The copy runs in the background and answers on the main looper.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            // Each round runs whatever the background copy has posted, then sleeps 10 ms. The 500
            // rounds cap the wait at about five seconds, after which replies stays empty and the
            // assertion does not hold.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void cachedEpisodeBecomesDefaultRingtone() throws Exception {
        byte[] audio = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
        File file = File.createTempFile("ep1", ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(audio);
        out.close();
        // The temp file is registered as the completed cached copy of URI, which gives the service
        // a finished local file to copy.
        cache.setPath(URI, file.getPath());
        cache.setCompleted(URI, true);
        // The test expects the first insert to come back as the table URI plus "/1", so the
        // service's copy lands in the stream registered for that URI and can be compared byte for
        // byte.
        Uri stored = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(stored, copy);
        setAs(RingtoneManager.TYPE_RINGTONE);
        assertEquals("[RINGTONE_SET]", replies.toString());
        // The inserted row's URI becomes the default for the type passed, here TYPE_RINGTONE.
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(audio, copy.toByteArray());
    }

    @Test
    public void bundledEpisodeIsStoredUnderItsOwnNameAndAudioType() throws Exception {
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());
        // A bundled ASSET item is set as an alarm. Its inserted row must keep the file name as
        // DISPLAY_NAME and carry an audio/ MIME type.
        setAs(new AudioItem("intro.wav", "Intro", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals("[RINGTONE_SET]", replies.toString());
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("intro.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
    }

    @Test
    public void episodeNotDownloadedGivesError() throws Exception {
        // Only a path with no file behind it is set, and the item is not marked completed. The
        // service answers ERROR and the notification default stays unset.
        cache.setPath(URI, "/nowhere/ep1.mp3");
        setAs(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[ERROR]", replies.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
