/*
 * Starts Website481003 and checks the toolbar title and the seven-entry navigation drawer, then
 * checks that choosing a drawer entry starts its screen. Other tests check what a.c() and a.d()
 * hold after two screens open, and that AdLoader.runAfterAd starts its action at once here. The
 * last test checks that InterstitialHelperBase keeps the item carried by a Paused broadcast.
 * InterstitialHelperBase's static fields outlive each test, so pausedAudioItem is cleared after
 * use; a.e() is called before every test.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.flurry.android.a;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shell through the first top-level screen that needs no services, Website481003. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Before
    public void clearAnalytics() {
        a.e();
    }

    @Test
    public void opensWithTitleAndDrawerListingTheScreens() {
        Website481003 screen = Robolectric.setupActivity(Website481003.class);
        assertEquals("Website 481003", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        ListAdapter entries = ((ListView) screen.findViewById(R.id.drawer_list)).getAdapter();
        // Seven drawer entries, with index 1 the first podcast screen and index 6 the last website
        // screen.
        assertEquals(7, entries.getCount());
        assertEquals("Podcast 31019", entries.getItem(1));
        assertEquals("Website 481007", entries.getItem(6));
    }

    @Test
    public void choosingAnEntryStartsThatScreen() {
        Website481003 screen = Robolectric.setupActivity(Website481003.class);
        ListView list = (ListView) screen.findViewById(R.id.drawer_list);
        // performItemClick needs a row view, so getView builds one for position 6 with id 6; the
        // screen answers by starting Website481007.
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.mivorio.dev459376.app768917.Website481007", started.getComponent().getClassName());
    }

    @Test
    public void pageViewAndOneLaunchForSeveralScreensReachAnalytics() {
        Website481003 screen = Robolectric.setupActivity(Website481003.class);
        ListView list = (ListView) screen.findViewById(R.id.drawer_list);
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
        // Building the second screen from the captured intent makes two screens run in this test.
        // a.c() must still hold "app_launch" only once. The map in a.d() at the index of
        // "page_view" must give "Website" for "activity_type".
        Robolectric.buildActivity(Website481007.class, shadowOf(screen).getNextStartedActivity()).setup();
        assertEquals(1, Collections.frequency(a.c(), "app_launch"));
        int pageView = a.c().indexOf("page_view");
        assertEquals("Website", a.d().get(pageView).get("activity_type"));
    }

    @Test
    public void runAfterAdRunsTheActionWhenNoAdFills() {
        Website481003 screen = Robolectric.setupActivity(Website481003.class);
        // The test expects PodcastPreferences to have been started by the time runAfterAd returns,
        // with no ad shown in between.
        AdLoader.runAfterAd(screen, new ActivityLauncher(screen, new Intent(screen, PodcastPreferences.class)));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAudioPausedForAnAdIsTheOneResumed() {
        Context app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerStateReceiver(app);
        // With awaitingItem true, the test expects the receiver registered above to store the
        // broadcast's CURRENT_ITEM as pausedAudioItem.
        InterstitialHelperBase.awaitingItem = true;
        app.sendBroadcast(new Intent("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev459376.app768917.extra.STATE", "Paused")
                .putExtra("com.mivorio.dev459376.app768917.extra.CURRENT_ITEM",
                        new AudioItem("http://localhost/episode1.mp3", "Episode 1", null, AudioItem.TrackType.AUDIO)));
        // The registered receiver gets the broadcast only when the main looper runs, so the looper
        // is idled before unregistering.
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialHelperBase.unregisterStateReceiver(app);
        assertEquals("http://localhost/episode1.mp3", InterstitialHelperBase.pausedAudioItem.uri);
        // pausedAudioItem is static, so it is cleared for later tests.
        InterstitialHelperBase.pausedAudioItem = null;
    }
}
