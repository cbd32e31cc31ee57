package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import podcasthost.PodcastHost;

/**
 * Runs a podcast list screen as the system would: the stand-in podcast host serves the feed and
 * the episodes, AudioService and AudioCacheService are created once and bound by the screen, and
 * every service intent started on the way is carried out (IntentServices run to their end).
 */
abstract class ListScreenTestBase {
    static final String PKG = "com.mivorio.dev459376.app768917.";
    static final String HOST = "http://localhost:" + PodcastHost.PORT + "/";

    final Application app = RuntimeEnvironment.getApplication();
    PodcastHost host;
    ServiceController<AudioService> audioController;
    ServiceController<AudioCacheService> cacheController;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<? extends Activity> screen;
    /** The service intents started, in order. */
    final List<Intent> started = new ArrayList<Intent>();
    private int startId;

    @Before
    public void startHostAndServices() throws Exception {
        host = PodcastHost.start(new File(PodcastHost.DEFAULT_ROOT));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Bundled files are known to Robolectric's media shadows by their offset in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Intent cacheStart = new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class, cacheStart).create();
        cache = cacheController.get();
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheName, cache.onBind(cacheStart));
        // AudioService binds the cache with a plain intent
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), cacheName, cache.onBind(cacheStart));
        Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        audioController = Robolectric.buildService(AudioService.class, start).create();
        audio = audioController.get();
        // The screens bind with the START intent, and with a PLAY intent while not bound yet
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(start));
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** The repeat and shuffle buttons cycle the modes, saying each, and the menu turns shuffle on. */
    void repeatAndShuffleButtonsCycleTheModesAndTheMenuTurnsShuffleOn(Class<? extends Activity> listScreen) {
        Activity activity = open(listScreen);
        View repeat = activity.findViewById(R.id.indicator_repeat);
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        List<String> said = new ArrayList<String>();
        for (View button : new View[] {repeat, repeat, repeat, shuffle, shuffle}) {
            button.performClick();
            said.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList(app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                app.getString(R.string.repeat_is_off), app.getString(R.string.audio_shuffle_is_on),
                app.getString(R.string.audio_shuffle_is_off)), said);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shuffle.performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screen = controller;
        settle();
        return controller.get();
    }

    /** Leaves the screen and comes back to it (onStop, onRestart, onStart). */
    void leaveAndReturn() {
        screen.pause().stop();
        settle();
        screen.restart().start().resume();
        settle();
    }

    /** Carries out the started services and delivers main-thread work until nothing more happens. */
    void settle() {
        int quiet = 0;
        while (quiet < 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                run(next);
                quiet = 0;
            } else {
                quiet++;
                sleep(15);
            }
        }
    }

    /** The actions of the started service intents that begin with prefix. */
    List<String> startedOf(String prefix) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : started) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    /** Delivers main-thread work until the condition holds. */
    void settleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60; i++) {
            settle();
            if (condition.call()) {
                return;
            }
        }
        fail("the screen did not get there");
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        boolean bound = name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
        if (bound && (intent.getAction() == null || intent.getAction().endsWith(".action.START"))) {
            return; // Robolectric lists the intents of bindService with the started ones
        }
        started.add(intent);
        if (name.equals(AudioService.class.getName())) {
            audioController.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheController.withIntent(intent).startCommand(0, ++startId);
        } else {
            // An IntentService; the intent crosses a parcel, as between processes
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            try {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                intent.setExtrasClassLoader(type.getClassLoader());
                ServiceController<? extends IntentService> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
                service.destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    RecyclerView list(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    /** The rows' texts: "title | cache state". */
    List<String> rows(Activity activity) {
        RecyclerView recycler = list(activity);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.status_text)).getText());
        }
        return rows;
    }

    View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row and gives the screen the app started then (after the interstitial step). */
    Intent tap(Activity activity, int position) {
        row(activity, position).performClick();
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Long-presses the row and gives the titles of its context menu. */
    List<String> contextMenu(Activity activity, int position) {
        row(activity, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses the row and chooses the context menu entry. */
    void choose(Activity activity, int position, String entry) {
        int index = contextMenu(activity, position).indexOf(entry);
        if (index < 0) {
            fail("no " + entry + " in the context menu");
        }
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(entries).performItemClick(index);
        settle();
    }
}
