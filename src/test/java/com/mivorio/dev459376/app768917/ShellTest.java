package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.flurry.android.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shell through screens of its own (no real screen needs to be in the build). */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /** A top-level screen: its layout holds the toolbar. */
    public static class ListScreen extends MivorioActivity {
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected String getActivityTitleForAnalytics() { return "List"; }
        @Override protected String getActivityTypeForAnalytics() { return "Test list"; }
        @Override protected void setContentView() { setContentView(R.layout.podcast_preferences_layout); }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Podcast31018_activity_title);
        }
    }

    public static class DetailScreen extends ListScreen {
        @Override protected boolean isDetailActivity() { return true; }
    }

    @Before
    public void clearAnalytics() {
        a.e();
    }

    @Test
    public void opensWithTitleAndDrawerListingTheScreens() {
        ListScreen screen = Robolectric.setupActivity(ListScreen.class);
        assertEquals("Podcast 31018", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        ListAdapter entries = ((ListView) screen.findViewById(R.id.drawer_list)).getAdapter();
        assertEquals(7, entries.getCount());
        assertEquals("Podcast 31019", entries.getItem(1));
        assertEquals("Website 481007", entries.getItem(6));
    }

    @Test
    public void choosingAnEntryStartsThatScreen() {
        ListScreen screen = Robolectric.setupActivity(ListScreen.class);
        ListView list = (ListView) screen.findViewById(R.id.drawer_list);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.mivorio.dev459376.app768917.Website481003", started.getComponent().getClassName());
    }

    @Test
    public void upReturnsToTheParent() {
        declare(ListScreen.class, null);
        declare(DetailScreen.class, ListScreen.class);

        DetailScreen detail = Robolectric.setupActivity(DetailScreen.class);
        shadowOf(detail).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(new ComponentName(detail, ListScreen.class), started.getComponent());
        assertTrue(detail.isFinishing());
    }

    /** Declares the screen as the manifest would, with its parent. */
    private static void declare(Class<?> screen, Class<?> parent) {
        ActivityInfo info = new ActivityInfo();
        info.name = screen.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.parentActivityName = parent == null ? null : parent.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
    }

    @Test
    public void pageViewAndLaunchReachAnalytics() {
        Robolectric.setupActivity(ListScreen.class);
        assertTrue(a.c().contains("app_launch"));
        int pageView = a.c().indexOf("page_view");
        assertEquals("Test list", a.d().get(pageView).get("activity_type"));
    }

    @Test
    public void runAfterAdRunsTheActionWhenNoAdFills() {
        ListScreen screen = Robolectric.setupActivity(ListScreen.class);
        AdLoader.runAfterAd(screen, new ActivityLauncher(screen, new Intent(screen, PodcastPreferences.class)));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAudioPausedForAnAdIsTheOneResumed() {
        Context app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerStateReceiver(app);
        InterstitialHelperBase.awaitingItem = true;
        app.sendBroadcast(new Intent("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev459376.app768917.extra.STATE", "Paused")
                .putExtra("com.mivorio.dev459376.app768917.extra.CURRENT_ITEM",
                        new AudioItem("http://localhost/episode1.mp3", "Episode 1", null, AudioItem.TrackType.AUDIO)));
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialHelperBase.unregisterStateReceiver(app);
        assertEquals("http://localhost/episode1.mp3", InterstitialHelperBase.pausedAudioItem.uri);
        InterstitialHelperBase.pausedAudioItem = null;
    }
}
