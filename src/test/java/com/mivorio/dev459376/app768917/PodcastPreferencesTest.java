/*
 * Opens PodcastPreferences and checks that its DEFAULT_PLAY_MODE list preference first shows
 * Stream, then picks the second entry from the list dialog as a user would. Afterwards the summary
 * must read "Download and play", and the static getDefaultPlayMode must return
 * PlaybackMode.DOWNLOAD_AND_PLAY, so the shown and stored values agree.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void showsPlayModeAndStoresTheNewChoice() {
        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        assertEquals("Preferences", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.performClick();
        // The list dialog is shown through the main looper, so the looper is idled before
        // getLatestDialog. It is idled again after the click so the new value is saved and the
        // summary redrawn.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second choice, "Download and play".
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(screen));
    }
}
