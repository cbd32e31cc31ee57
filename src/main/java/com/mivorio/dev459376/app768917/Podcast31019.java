/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or obtained from Podcast31019_PlaylistManager, which loads, expands and saves it
 * in a service and answers with broadcasts that PlaylistManagerReceiver turns back into the shared
 * playlist field. onStart binds both services and registers four receivers, and onStop saves,
 * cancels the cache refresh, unbinds and unregisters them, so service calls are meant to happen
 * between those two. Context-menu items carry the track position as item id and the action as
 * group id. Setting a ringtone, notification or alarm sound passes through a write-settings step
 * and a storage-permission step, with pendingPermissionType and pendingTrackIndex carrying the
 * request across the callbacks.
 */
package com.mivorio.dev459376.app768917;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in bindAdapter receives this activity three times, once for each listener
 * interface declared here, so row clicks arrive in onEpisodeClick and long-press menus in
 * onCreateEpisodeContextMenu.
 */
public class Podcast31019 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.EpisodeClickListener, AudioListAdapter.EpisodeMenuListener {
    /**
     * Group ids for context-menu items. onCreateEpisodeContextMenu adds each item with one of
     * these as its group and the row position as its item id, and onContextItemSelected switches
     * on the group and reads the position back from getItemId, so every value here must stay
     * distinct.
     */
    private static final int CONTEXT_MENU_ID_RINGTONE_BASE = 1;
    private static final int CONTEXT_MENU_ID_NOTIFICATION_BASE = 2;
    private static final int CONTEXT_MENU_ID_ALARM_BASE = 3;
    private static final int MENU_ID_SHARE_BASE = 4;
    private static final int MENU_ID_DETAILS_BASE = 6;
    private static final int MENU_ID_DOWNLOAD_AND_PLAY_BASE = 11;
    private static final int MENU_ID_DOWNLOAD_BASE = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD_BASE = 13;
    private static final int MENU_ID_STREAM_BASE = 14;
    private static final int MENU_ID_PLAY_BASE = 15;
    private static final int MENU_ID_PAUSE_BASE = 16;
    private static final int MENU_ID_STOP_BASE = 17;
    private static final int MENU_ID_REWIND_BASE = 18;
    private static final int MENU_ID_DELETE_BASE = 19;
    /**
     * Passed as the FILENAME extra on every LOAD, SAVE and EXPAND request, so all three manager
     * actions work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast31019_playlist.json";
    /**
     * Requested from the cache service once it connects; AudioCacheServiceReceiver reruns the
     * cache refresh only when a LOADED broadcast names exactly this file.
     */
    private static final String CACHE_FILENAME = "Podcast31019_cache.dat";
    /**
     * These three values are the cases in requestStorageAndSave. They are also passed to
     * requestPermissions as the request code and come back in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_STORAGE_RINGTONE = 0x01;
    private static final int REQUEST_CODE_STORAGE_NOTIFICATION = 0x02;

    private static final int REQUEST_CODE_STORAGE_ALARM = 0x03;
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * FETCH shows a spinner while metadata is read, and INFO shows the result. DIALOG_TRACK_INFO
     * shares its value with REQUEST_CODE_STORAGE_NOTIFICATION, which does no harm because dialog
     * ids and permission request codes are matched in separate callbacks.
     */
    static final int DIALOG_TRACK_INFO = 0x02;
    static final int DIALOG_TRACK_INFO_FETCH = 0x03;
    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this
     * code.
     */
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 0x32;
    /**
     * Bundle key under which needRefreshAction survives recreation.
     */
    private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Static, so every instance of this screen shares it; it decides whether the download items
     * can appear in the episode context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Produces "podcast_event" by lower-casing the fixed prefix and appending the suffix.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code, so the
        // list can change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable hands it this
     * activity and the fixed key shown below.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The six trackXxx strings plus trackInfoScrollY hold the contents of the track-info dialog.
     * showTrackInfo fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
     * carry them across recreation so a reopened dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is set before
     * showDialog(DIALOG_TRACK_INFO_FETCH), read by onPrepareDialog to start the fetch, and cleared
     * when the fetch ends or is cancelled. A non-null value restored in onCreate also makes the
     * playlist load with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it,
     * and clearPendingTrack drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a value written on another thread is seen by the main thread.
     * differsFromFailedUrl compares against it, and it is saved and restored with the instance
     * state.
     */
    volatile String lastFailedStreamUrl;
    /**
     * When true, bindAdapter or the audio connection starts track 0 and then clears the flag, so
     * auto-play happens at most once per set.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by showRefreshing when the refresh menu item does not exist yet; onCreateOptionsMenu
     * checks it and starts the progress once the item is found. Saved across recreation so a
     * running expansion still shows progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist has to be built by the manager service instead of directly from
     * resources; onStop saves only in that case and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Runs on the main thread, like any receiver registered without a handler, so it may touch
     * views and the playlist field directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playerIsSameList;
            if ("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be made against the new list. A player with no playlist counts
                // as being on this list, so an idle player adopts the loaded one.
                playerIsSameList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Captured before the swap: getShuffleMode reads the current playlist field, so
                // calling it after the assignment would return the incoming list's own mode.
                // Repeat comes from preferences and is copied over for the same reason.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the screen and the player untouched.
                Playlist newPlaylist = Podcast31019_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the new list's current index onto the track the player is actually on,
                    // and hands the list to the player when it plays the same list.
                    syncPlaylist(playlist);

                    bindAdapter();
                    // A freshly loaded list is saved back at once; the EXPANDED branch skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (playerIsSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the menu so the go-to-current-track item is reevaluated against the
                    // new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the stored file, so the list is rebuilt from the
                // resource arrays instead.
                expandPlaylist();

            } else if ("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playerIsSameList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast31019_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    bindAdapter();
                    if (playerIsSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh indicator is hidden even when the manager returned no playlist, so
                // the spinner cannot stay on after a finished expansion.
                hideRefreshing();

            } else if ("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; valueOf throws
                // IllegalArgumentException for any name that is not a PlaylistStatus constant.
                // Only ERROR_EXPANDING needs a reaction here: stopping the spinner that
                // expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The refresh action whose action view serves as the progress indicator; null until the menu
     * exists and whenever needRefreshAction is false.
     */
    private MenuItem refreshItem;

    /**
     * maxAge is in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The outcome comes back asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        // onCreate passes 0 when a track-info dialog is being restored and the manager's default
        // otherwise.
        Intent playlistIntent = new Intent("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.action.LOAD", null, this, Podcast31019_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.action.SAVE", null, this, Podcast31019_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed to the manager before the service starts, so the SAVE request
        // works on this exact object; swapping these two steps could save whatever list the
        // manager held before.
        Podcast31019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        // Uses the application context, so the request does not hold on to this activity.
        Intent playlistIntent = new Intent("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31019_PlaylistManager.class);
        // The expander here sets only the id and the modes, so the seeded list carries no tracks;
        // the track data travels to the service as the resource-array ids below. Repeat is forced
        // OFF, and the receiver puts back the stored repeat mode once PLAYLIST_EXPANDED arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast31019/podcast_playlist_768917_459376_31019";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClass = "com.mivorio.dev459376.app768917.Podcast31019_Episode";
        Podcast31019_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31019_track_files);
        playlistIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31019_track_titles);
        playlistIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31019_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31019_track_types);
        playlistIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Tells the manager to store the result itself, which is why the EXPANDED branch of the
        // receiver does not save again.
        playlistIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshing();
    }

    /**
     * Builds the adapter on the first call and afterwards only swaps in the current playlist, so
     * the list keeps its adapter across reloads. The cache store may still be null on the first
     * call; cacheConnection attaches it once the service connects.
     */
    private void bindAdapter() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast31019);
                recyclerView.setAdapter(adapter);

            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCacheStore(cacheService);
                    }
                }
            }

            // Restores the scroll position that savePreferences stored under "listIndex" when the
            // screen was last paused; 0 when nothing was stored.
            SharedPreferences prefs = getPreferences (MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // Auto-play starts track 0 only if the player is stopped, or is paused on a different
            // list; a player already playing, or paused on this list, is left alone. The flag is
            // cleared either way, so it fires at most once.
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                boolean playerIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playerIsSameList) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out missing parts and the brackets when
     * none are present, and wraps it in the listening_to string. Example: title "Ep 1", artist
     * "Ann", no album and a parseable date give "Ep 1 (Ann, <short date>) <uri>". With an empty
     * title only the uri is used, and a null item gives an empty name, yet the formatted
     * listening_to text is still returned.
     */
    private String describeTrack(AudioItem item) {
        String itemName = "";
        if (item != null) {
            if (!((item.title == null) || (item.title.length() == 0))) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.pubDate;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                // A date only counts when DateParser can parse it, so an unparseable pubDate is
                // dropped instead of shown raw. It is parsed again wherever it is used below.
                boolean haveDate = (pubDate != null) && (pubDate.length() > 0) && (DateParser.parse(pubDate) != null);

                String description = title;
                if (haveArtist || haveAlbum || haveDate) {
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveDate) {
                            long when = DateParser.parse(pubDate).getTime();
                            description += ", " + DateUtils.formatDateTime(this, when, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveDate) {
                            long when = DateParser.parse(pubDate).getTime();
                            description += ", " + DateUtils.formatDateTime(this, when, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        long when = DateParser.parse(pubDate).getTime();
                        description += DateUtils.formatDateTime(this, when, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }

                // The title is non-empty on this path, so the test always passes and one space
                // separates the text from the uri.
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;

                itemName = description;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                itemName = item.uri;
            }
        }
        return getString(R.string.listening_to, itemName);
    }

    /**
     * Track position that a pending sound request applies to; -1 means no request is pending. It
     * always changes together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Both values are stored first because the answer may arrive much later in
     * onRequestPermissionsResult or onActivityResult, which read these fields rather than any
     * argument.
     */
    private void requestStorageAndSave(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog comes first; the
            // positive button then asks for the permission, while the negative button, any other
            // button and cancelling all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from pendingPermissionType at click time,
                            // not from requestCode. Clearing the field before the click would
                            // turn the request into code -1.
                            ActivityCompat.requestPermissions(Podcast31019.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No rationale is needed, so the system prompt appears directly and
                // onRequestPermissionsResult finishes the request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already held, the sound is set immediately and the pending state
            // is cleared. Other request codes are ignored.
            switch (requestCode) {
                case REQUEST_CODE_STORAGE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_STORAGE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling, such as pressing back, goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The list shown on screen. It is replaced by the playlist receiver, by onCreate, and by the
     * audio connection when the player already holds the same list, so both then share one object
     * and one current index.
     */
    private Playlist playlist;
    private CacheStore dataSource;

    /**
     * The latest cache refresh; each new start overwrites it, and onStop cancels whichever is
     * stored.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Set in the connection callbacks. cacheService is cleared on disconnect and in onStop, while
     * audioService stays set until onDestroy, so its null checks do not prove the service is still
     * bound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * -1 until onCreate resolves the theme; used to name the app in share text when no track text
     * exists.
     */
    int themeIndex = -1;
    /**
     * Only a colour other than -1 from onToolbarSwatchReady replaces the stored value.
     */
    private int toolbarColor;

    /**
     * Last error text from the player; onSaveInstanceState stores it and onCreate shows it again
     * after recreation.
     */
    private String statusText;
    /**
     * True while the track-info dialog is shown; its OK button and cancel clear it. It decides
     * whether onPrepareDialog fills the view and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; it stays
     * null until the info dialog is first created.
     */
    private View trackInfoView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The binding flags are set before bindService so a second onStart cannot bind again while a
     * connection is still pending. onStop unbinds when either flag is set, because a requested but
     * not yet connected binding still has to be released.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Request code of the sound request awaiting a permission, or -1 when none is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * One toast is reused, so a new shuffle or repeat message replaces the previous one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private int lastSeekMs = -536870913;
    private int lastDurationMs = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Each flag gates one context-menu action in onContextItemSelected; shareEnabled also decides
     * whether the share item is added to the episode menu, and shareMenuEnabled whether the
     * toolbar share action is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed; showTrackInfo and the info fetch post to it so
     * their work lands on this handler's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run applies the current blinkVisible state and then flips it, so consecutive runs
     * alternate the elapsed-time label between shown and hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the player's position to the seek bar and time label, then posts itself again after
     * 1000 ms while the player is playing, so the loop ends by itself on pause or stop. A position
     * of -1 means none is known and shows "0:00". The loop also ends once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play hands this list to the player and starts the current track, or index 0 when there is no
     * list; without a bound player none of the playback buttons do anything.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.ChangeSource.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position set in onCreateEpisodeContextMenu; INVALID_POSITION,
     * like any unknown group, is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int trackIndex = item.getItemId();
        if (trackIndex != AdapterView.INVALID_POSITION) {
            handled = true;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_ID_RINGTONE_BASE:
                    // Setting a sound needs two grants in order: write-settings first, then
                    // storage. Without write-settings, requestWriteSettings opens the system
                    // screen and onActivityResult continues with requestStorageAndSave once the
                    // grant is present.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(REQUEST_CODE_STORAGE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_CODE_STORAGE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ID_NOTIFICATION_BASE:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(REQUEST_CODE_STORAGE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_CODE_STORAGE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ID_ALARM_BASE:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(REQUEST_CODE_STORAGE_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_CODE_STORAGE_ALARM, trackIndex);
                        }
                    }
                    break;
                case MENU_ID_SHARE_BASE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                // Shares the described track as plain text; an empty description
                                // falls back to naming the app through the theme.
                                String shareText = describeTrack(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeResolver.getName(this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Only pendingItem is set here; onPrepareDialog for the fetch dialog reads it and
                // starts the matching metadata task.
                case MENU_ID_DETAILS_BASE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            boolean isShoutcast = selectedItem.trackType.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_FETCH);
                        }
                    }
                    break;
                // Live streams and non-downloadable items are skipped. Without a bound cache
                // service the request goes out as a DOWNLOAD intent with AUTOPLAY true, and the
                // DOWNLOADED broadcast then starts playback in AudioCacheServiceReceiver. The
                // bound call differs from MENU_ID_DOWNLOAD_BASE only in its last argument, just as
                // the AUTOPLAY extra does.
                case MENU_ID_DOWNLOAD_AND_PLAY_BASE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_ID_DOWNLOAD_BASE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent fallback as there is for
                // downloading.
                case MENU_ID_CANCEL_DOWNLOAD_BASE:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case MENU_ID_STREAM_BASE:
                    playTrack(trackIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ID_PLAY_BASE:
                    playTrack(trackIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the player's current track on
                // this same list, so a menu left over from an earlier state cannot stop a
                // different track.
                case MENU_ID_PAUSE_BASE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playerIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playerIsSameList && playlist.isCurrentIndex(trackIndex);
                        if (playerIsSameList && isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case MENU_ID_STOP_BASE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playerIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playerIsSameList && playlist.isCurrentIndex(trackIndex);
                        if (playerIsSameList && isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the player's current track, the player seeks to 0 and the stored progress is
                // reset. For any other track with the cache bound, only the stored progress is
                // reset, so playTrack later passes SEEK_TO 0. Rows are redrawn only when something
                // was reset.
                case MENU_ID_REWIND_BASE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean progressReset = false;
                        boolean playerIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playerIsSameList && playlist.isCurrentIndex(trackIndex);
                        if (playerIsSameList && isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            progressReset = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The delete request goes to the bound service, or as a DELETE intent when
                // unbound; the DELETED broadcast then shows the confirmation toast.
                case MENU_ID_DELETE_BASE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The list's current index moves first, then the item is fetched from the adapter at the same
     * index. If the adapter or the player is missing, nothing starts.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", index);
            // Resumes where listening stopped: a stored progress of 125000 adds SEEK_TO 125000, 0
            // restarts from the beginning, and a negative value adds no extra.
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(selectedItem.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev459376.app768917.extra.SEEK_TO", seekPosition);
                }
            }
            startService(playIntent);
            // Dropped so showStatusText looks the view up again for the next message.
            trackTitleView = null;
            // Binding with the same intent connects to the service that was just started if no
            // connection is held yet.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, and
     * the item is not a live stream, with a toast for each failure. A device without a phone radio
     * (PHONE_TYPE_NONE) can still set notification and alarm sounds, but not a ringtone. The work
     * itself is done by SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem soundItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (soundItem != null) {
                    if (!soundItem.trackType.isLiveStream()) {
                        boolean canSetRingtone = true;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            canSetRingtone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        }

                        if (!canSetRingtone && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev459376.app768917.SetRingtoneService.AUDIO_ITEM", soundItem);
                            serviceIntent.putExtra("com.mivorio.dev459376.app768917.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            serviceIntent.putExtra("com.mivorio.dev459376.app768917.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
     * handled here; setAsSound passes only those three.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            // The cache file is requested right after connecting; its LOADED broadcast reruns the
            // refresh once the entries are in memory.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestFile(CACHE_FILENAME);
            // If the player is already on this list, it is marked active again now that the cache
            // service is present.
            if (audioService != null) {
                if (playlist != null) {
                    boolean playerIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playerIsSameList) {
                        audioService.setActive(true);
                    }
                }
            }

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }

            // A refresh runs now against whatever entries the service already holds, and again
            // when LOADED arrives.
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // The adapter loses its cache store, so rows stop reading download state from a
            // service that is gone.
            cacheServiceBound = false;
            dataSource = null;
            cacheService = null;

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    // Brings the cache entries' status in line with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        /**
         * For each track: a complete entry whose file is missing is marked incomplete; a QUEUED
         * entry restarts its download when a data connection exists; a PLAYING or STREAMING entry
         * that is not the player's current track becomes STOPPED; and the player's current track
         * is set to STREAMING, PLAYING or PAUSED. Without a player only the file check runs. The
         * loop stops early once the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void...params) {
            boolean changed = false;
            // Read once, so a list or service that the main thread swaps meanwhile is not mixed in.
            final Playlist playlist = Podcast31019.this.playlist;
            final AudioService audioService = Podcast31019.this.audioService;
            final AudioCacheService cacheService = Podcast31019.this.cacheService;
            if ((playlist != null) && (cacheService != null)) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean isDataConnected = ConnectivityCheck.isAvailable();
                if (audioService != null) {
                    boolean playerIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player is on another list an empty item is used, so no row counts
                    // as current and every PLAYING or STREAMING entry here is reset to STOPPED.
                    AudioItem currentItem = (playerIsSameList) ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int index = 0; (index < playlistSize) && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameItem(currentItem);
                            if (cacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = cacheService.getItem(audioUri);
                                boolean isDownloadComplete = cacheItem.complete;
                                if (isDownloadComplete) {
                                    // Unavailable storage counts as a missing file, so while
                                    // storage is unmounted every complete entry is marked
                                    // incomplete.
                                    boolean fileExists = storageAvailable && (cacheService != null) && (audioUri != null) && (audioUri.length() > 0) && new File(cacheService.getPath(audioUri)).exists();
                                    if (!fileExists) {
                                        cacheService.setCompleted(audioUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                if (isDataConnected && (status == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!playerIsSameList || !isCurrentTrack) {
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (playerIsSameList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = playlist.size();
                    for (int index = 0; (index < playlistSize) && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (cacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = cacheService.getItem(audioUri);
                                boolean isDownloadComplete = cacheItem.complete;
                                if (isDownloadComplete) {
                                    boolean fileExists = storageAvailable && (cacheService != null) && (audioUri != null) && (audioUri.length() > 0) && new File(cacheService.getPath(audioUri)).exists();
                                    if (!fileExists) {
                                        cacheService.setCompleted(audioUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // True when any cache status was changed, which tells onPostExecute to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Broadcasts are acted on only while the player holds this same list, so another screen's
     * playback does not move this seek bar or show its errors here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev459376.app768917.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 0);

                    // A state change redraws every row so play, pause and stop indicators follow
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev459376.app768917.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when missing, which also moves the seek bar
                    // to the start.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev459376.app768917.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(seekPosition));
                        }
                    }
                } else if ("com.mivorio.dev459376.app768917.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev459376.app768917.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev459376.app768917.broadcast.ERROR".equals(action)) {
                    // The error text goes to the title view and into statusText, so it survives
                    // recreation.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Unlike the player receiver, this one does not check which list is playing; each branch
     * filters by uri or filename itself.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev459376.app768917.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0)) {
                    int index = (playlist != null) ? playlist.indexOfUri(audioUri) : -1;
                    if (index != -1) {
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }
                            Intent playIntent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY", null, Podcast31019.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
                            startService(playIntent);

                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.DELETED".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0)) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(audioUri) != -1) {
                            Toast.makeText(Podcast31019.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
                // Only the cache file this screen asked for reruns the refresh.
                if ((filename != null) && filename.equals(CACHE_FILENAME)) {
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE");
                // Empty error texts show no toast.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast31019.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * True only when the player is bound and holds a list that isSamePlaylist reports equal to
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Registered in onStart and unregistered in onStop; neither of the two actions it filters for
     * triggers any work here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app768917.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev459376.app768917.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private boolean differsFromFailedUrl(String url) {
        return (url != null) && !url.equals(lastFailedStreamUrl);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31019_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Brings the player and this screen onto one playlist object. If the player holds a different
     * list, it returns before touching the player. If the player holds the same list in another
     * instance, the player's current track is carried over to the active list first. Callers pass
     * the playlist field itself, so the isIdentical check below compares the player's list with the
     * active list.
     */
    private void syncPlaylist(Playlist activePlaylist) {
        if ((audioService != null) && (activePlaylist != null)) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                if (!playerPlaylist.isIdentical(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(activePlaylist)) {
                        return;
                    }
                    int index = playerPlaylist.getCurrentIndex();
                    // The player's list index is trusted only if the item there is still the
                    // player's current item. Otherwise the current item is looked up in the active
                    // list, first as the same item and then by uri, so an index of 3 in a
                    // reordered copy can become 5 in the new one.
                    boolean trackChanged = (index == -1) || !AudioItem.areSameItem(playerPlaylist.getItem(index), audioService.getCurrentItem());
                    if (trackChanged) {
                        AudioItem newTrack = audioService.getCurrentItem();
                        int newTrackIndex = (newTrack != null) ? activePlaylist.indexOfItem(newTrack) : -1;
                        if ((newTrackIndex == -1) && (newTrack != null)) {
                            newTrackIndex = activePlaylist.indexOfUri(newTrack.uri);
                        }
                        index = newTrackIndex;
                    }
                    // An index of -1, from a track not found in the list, leaves the active list's
                    // current index unchanged.
                    if (activePlaylist.isValidIndex(index)) {
                        activePlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the lists were already equal, because the
                // context menu reads playlist.playbackState rather than asking the service.
                activePlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the player had no list or the lists matched; either way the player now
            // holds the active list object.
            audioService.setPlaylist(activePlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * A player without a list or with an empty one receives this list. A player on the same list
     * has its instance adopted, so the screen and the player share one object and one current
     * index. A player on a different non-empty list is left as it is.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {

                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Runs after the list decision above, so the refresh compares statuses against the
                // list the player now holds.
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Called even when there was no playlist, so the go-to-current-track item reflects the
            // new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Falls back in order: the playlist's mode, then the player's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so those versions always count
        // as allowed.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private void showRefreshing() {
        // Expanding the refresh action view shows it as the progress indicator.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not created yet; start the progress once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not show progress for work
     * that has already ended.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31019_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (themeIndex == -1) {
            themeIndex = ThemeResolver.getId(this);
        }
        boolean showTrackInfoOnResume = false;
        // Restores the dialog, status and menu state saved by onSaveInstanceState.
        // showTrackInfoOnResume is true when a fetch was pending or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfoOnResume = (pendingItem != null) || showingTrackInfo;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }


            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it, with max age 0 if a
        // track-info dialog is being restored, and a fixed list is built at once from the four
        // resource arrays. When the manager is busy, its coming broadcast will deliver the list.
        if (!Podcast31019_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31019_track_types, R.array.Podcast31019_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showTrackInfoOnResume ? 0L : Podcast31019_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast31019/podcast_playlist_768917_459376_31019";
                expander = expander.fromResources(this, R.array.Podcast31019_track_files, R.array.Podcast31019_track_titles, R.array.Podcast31019_track_descriptions, R.array.Podcast31019_track_types);
                expander.advanceMode = Playlist.AdvanceMode.MANUAL;
                // Unlike expandPlaylist, this path takes both shuffle and repeat from current
                // settings, because no broadcast follows to restore them.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.detailActivityClass = "com.mivorio.dev459376.app768917.Podcast31019_Episode";
                playlist = expander.build();
                bindAdapter();
            }
        } else {
            // On a first start the flags come from the resource arrays; after recreation the
            // values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31019_track_types, R.array.Podcast31019_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast31019_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
            // Until then, or when that broadcast came while no screen was there, the manager's
            // last list is shown.
            playlist = Podcast31019_PlaylistManager.getCurrentPlaylist();
            bindAdapter();
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner container is handed to AdLoader.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // The current display rotation is recorded in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private int displayRotation = -1;

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so a change in the preferences
        // screen applies when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();

        // Binding is skipped while a binding is still pending, which keeps a quick stop-start from
        // creating two connections.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so receivers are never registered twice.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev459376.app768917.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev459376.app768917.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev459376.app768917.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev459376.app768917.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app768917.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev459376.app768917.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * The same guard as for the cache service keeps repeated calls from onStart and from auto-play
     * downloads down to one binding.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev459376.app768917.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * After returning from the background, an expandable list is refreshed from the manager's
     * recorded status: EXPANDED expands again and SAVED reloads with the default max age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.checkPending();
            PlaylistStatus listStatus = Podcast31019_PlaylistManager.readStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (listStatus == PlaylistStatus.SAVED) {
                loadPlaylist(Podcast31019_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Teardown order: save, cancel the refresh, unbind the player, detach the cache store from the
     * adapter, unbind the cache, unregister receivers, drop views. Detaching before unbinding
     * keeps rows from reading a service that is going away.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save already running is not doubled.
        if (playlistExpandable && !Podcast31019_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater loop, which checks it on every run.
        trackTitleView = null;
        seekBar = null;

        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An info fetch still running would otherwise call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when the system write-settings screen returns. With the grant present, the stored
        // request moves on to the storage step; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestStorageAndSave(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so bindAdapter can restore it.
        savePreferences();
        retainingInstance = false;
    }

    private void savePreferences() {
        if (layoutManager != null) {

            // The first fully visible row is stored; NO_POSITION, as with an empty list, is stored
            // as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the screen is
                    // paused further.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only when non-null, and onCreate treats its presence as a fetch to
        // resume.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", (startProgressWhenReady));
        savedInstanceState.putBoolean(KEY_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is forced into the toolbar and given its icon, or removed entirely when
        // shareMenuEnabled is false.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here because showRefreshing needs the item; a progress request
        // that came before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the player holds this list and the
        // list has a current index other than -1.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playerIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playerIsSameList && (currentTrack != -1));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {


            case R.id.share: {
                String message = "";

                // With a loaded player, the text is the now-playing title, unless it is empty or
                // equals the no_track string, followed by the current item's uri. Otherwise the
                // list's current item is described, and if everything is empty the app name is
                // used.
                if ((audioService != null) && audioService.isLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeResolver.getName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean playerIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (playerIsSameList && (currentTrack != -1)) {
                        // The manager is given this list first so the episode screen opens on the
                        // same object.
                        Intent intent = new Intent(this, Podcast31019_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast31019_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first because the expansion ends in bindAdapter,
                // which scrolls back to the stored position.
                savePreferences();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                handled = true;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = true;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all:
                // Without a playlist the repeat items report unhandled and fall through to the
                // superclass.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }
        // The superclass is asked only when no case here handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /** The mode that setRepeatMode stored, OFF before one was chosen. */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app768917.SoundBoardActivity", MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /** Applied to both the player and this list. A null or empty message shows no toast. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffle lives only on the player and the list, while repeat is also written to
        // preferences, so only repeat survives a fresh playlist.
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored under REPEAT_MODE in a shared preference file, which getRepeatMode reads back.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app768917.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Posted to the handler so the dialog work runs on its thread even when called from a fetch
     * callback. The progress dialog is removed first, and then the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_FETCH);
                    // An info that is the same object as ShoutcastInfo.empty() counts as no data,
                    // leaving only the item title and an empty stream section.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        final String NEWLINE = System.getProperty("line.separator");
                        // With a current song the title becomes the item title, a blank line, then
                        // the song.
                        if (info.getCurrentSong().length() > 0) {
                            trackTitle = item.title + NEWLINE + NEWLINE + info.getCurrentSong();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status shows the online text; listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        trackShoutcast =
                                ((info.status != 0) ? getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline)) + NEWLINE + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Starts the new dialog at its top instead of at a scroll offset left from the
                    // previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * The members below are called by the track-info callbacks Podcast31019_ShoutcastListener,
     * _SongInfoListener, _BasicTrackInfo and _TrackInfoUnavailable, which are separate classes.
     */
    static void showTrackInfo(Podcast31019 owner, AudioItem item, ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    /** The fetch has ended, so another info request can start. */
    static void clearPendingTrack(Podcast31019 owner) {
        owner.trackInfoTask = null;
        owner.pendingItem = null;
    }

    /** The new track's info is shown from its top. */
    static void updateTrackViews(Podcast31019 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** A track-info dialog left from an earlier track is dropped, so showDialog builds it anew. */
    static void prepareTrackDialog(Podcast31019 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream, description) shows its heading, ruler and
        // text only when its value is non-empty, and hides all three otherwise. An empty title
        // falls back to the track_has_no_title string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            titleView.setText(trackTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View rulerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rulerView != null) {
                            rulerView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rulerView != null) {
                            rulerView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    rulerView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rulerView != null) {
                            rulerView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rulerView != null) {
                            rulerView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    rulerView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rulerView != null) {
                            rulerView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rulerView != null) {
                            rulerView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rulerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rulerView != null) {
                            rulerView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rulerView != null) {
                            rulerView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    rulerView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rulerView != null) {
                            rulerView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);


                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog is laid out; an
                                // earlier scroll would be lost on a view without size. It is
                                // applied only in the description branch.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rulerView != null) {
                            rulerView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_FETCH) {
            // Managed dialogs call onPrepareDialog on every showDialog, so each request starts a
            // new fetch for the pending item.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream is fetched only when its uri differs from lastFailedStreamUrl.
                    // Otherwise it is shown without stream metadata.
                    if (differsFromFailedUrl(item.uri)) {
                        // The task and pendingItem are stored so cancelling the dialog can stop it
                        // and clearPendingTrack can release it.
                        pendingItem = item;
                        Podcast31019_ShoutcastListener callback = new Podcast31019_ShoutcastListener(this, item);
                        ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Podcast31019_SongInfoListener callback = new Podcast31019_SongInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist.assetFolder;
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder opens "ep1.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast31019_BasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Any non-asset, non-live item is read from its uri.
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing is pending: the progress dialog is closed with a message.
                if (handler != null) {
                    handler.post(new Podcast31019_TrackInfoUnavailable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog, which
        // prepareTrackDialog and the fetch cancel listener call so the next showDialog builds a
        // new one.
        Dialog createdDialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_FETCH:
                createdDialog = new ProgressDialog(this);
                ((ProgressDialog) createdDialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) createdDialog).setIndeterminate(true);
                ((ProgressDialog) createdDialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and drops the pending item; with no
                        // task stored the dialog closes but stays cached.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_FETCH);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                createdDialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                createdDialog = super.onCreateDialog(id);
                break;
        }
        return createdDialog;
    }

    /**
     * statusText is stored before the view is touched, so the text survives even when the title
     * view does not exist yet.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The request is stored before the dialog, because the system settings screen returns to
     * onActivityResult, which reads only these fields.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package; the result arrives with
                        // REQUEST_CODE_SYSTEM_SETTINGS.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev459376.app768917"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, since the callback carries only the request
        // code. An empty grantResults, as from an interrupted request, counts as denied.
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_STORAGE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass, so a stale
        // track index cannot be reused.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Two menus exist: one for downloadable remote items not yet cached, offering download,
     * cancel, stream and playback items, and one for everything else, offering play, pause, stop,
     * rewind and delete. Both need the bound cache service; share is added in either case, and the
     * row position becomes each item's id.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (cacheService != null) {

                    if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                        if (downloadEnabled) {
                            CacheItem.CacheState status;

                            String audioUri = item.uri;
                            // status is assigned inside the condition so it can be reused. QUEUED,
                            // DOWNLOADING, DOWNLOADED and PLAYING block downloading; STREAMING
                            // still allows plain download but not download-and-play.
                            boolean canDownload = (cacheService != null)
                                    && ((status = cacheService.getStatus(audioUri)) != CacheItem.CacheState.QUEUED)
                                    && (status != CacheItem.CacheState.DOWNLOADING)
                                    && (status != CacheItem.CacheState.DOWNLOADED)
                                    && (status != CacheItem.CacheState.PLAYING);
                            if (canDownload) {
                                if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(MENU_ID_DOWNLOAD_AND_PLAY_BASE, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(MENU_ID_DOWNLOAD_BASE, position, 0, R.string.audio_context_menu_download);
                            }
                        }

                        String audioUri = item.uri;
                        boolean isDownloading = (cacheService != null) && (cacheService.getStatus(audioUri) == CacheItem.CacheState.DOWNLOADING);
                        if (isDownloading) {
                            menu.add(MENU_ID_CANCEL_DOWNLOAD_BASE, position, 0, R.string.audio_context_menu_cancel_download);
                        }

                        audioUri = item.uri;
                        boolean canStream;
                        CacheItem.CacheState status;
                        if (cacheService != null) {
                            status = cacheService.getStatus(audioUri);
                            // Streaming is offered only while the item is not already streaming,
                            // downloading, downloaded or playing.
                            canStream = (status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING);
                            canStream = canStream && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
                        } else {
                            canStream = false;
                        }

                        if (canStream) {
                            menu.add(MENU_ID_STREAM_BASE, position, 0, R.string.audio_context_menu_stream);
                        }

                        boolean playerIsSameList = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playerIsSameList && playlist.isCurrentIndex(position);

                        // For the player's current track, playing shows pause, stop and rewind,
                        // and paused shows stop and rewind; rewind needs a position above 0. Any
                        // other track shows rewind only when stored progress is above 0.
                        if (playerIsSameList && isCurrentTrack && audioService.isPlaying()) {
                            menu.add(MENU_ID_PAUSE_BASE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerIsSameList && isCurrentTrack && audioService.isPlaying()) {
                            menu.add(MENU_ID_STOP_BASE, position, 0, R.string.audio_context_menu_stop);
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(MENU_ID_REWIND_BASE, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (playerIsSameList && isCurrentTrack && audioService.isPaused()) {
                            menu.add(MENU_ID_STOP_BASE, position, 0, R.string.audio_context_menu_stop);
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(MENU_ID_REWIND_BASE, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (cacheService.getProgress(item.uri) > 0) {
                                menu.add(MENU_ID_REWIND_BASE, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        boolean playerIsSameList = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playerIsSameList && playlist.isCurrentIndex(position);
                        // This branch reads the state copied into the list by syncPlaylist, not
                        // the live service state.
                        AudioService.PlaybackState playbackState = playlist.playbackState;

                        // Play is offered unless this row is the current track and its state is
                        // Playing, so a paused or stopped current track can be resumed from here.
                        if (!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing)) {
                            menu.add(MENU_ID_PLAY_BASE, position, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                                menu.add(MENU_ID_PAUSE_BASE, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(MENU_ID_STOP_BASE, position, 0, R.string.audio_context_menu_stop);
                            }
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(MENU_ID_REWIND_BASE, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (cacheService.getProgress(item.uri) > 0) {
                                menu.add(MENU_ID_REWIND_BASE, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete appears only for files the cache reports as cached.
                        if ((item != null) && (cacheService.isCached(item.uri))) {
                            menu.add(MENU_ID_DELETE_BASE, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
                if (shareEnabled) {
                    menu.add(MENU_ID_SHARE_BASE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions are ignored. The manager receives this list so the episode screen
        // reads the same object, and the launch is handed to AdLoader.runAfterAd wrapped in an
        // ActivityLauncher.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast31019_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast31019_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.runAfterAd(this, new ActivityLauncher(this, intent));
        }
    }
}
