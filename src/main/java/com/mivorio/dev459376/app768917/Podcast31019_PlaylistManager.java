package com.mivorio.dev459376.app768917;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** A service running in the background that loads, expands and saves a playlist. */
public class Podcast31019_PlaylistManager extends IntentService {
    /** Intent actions to the service */
    public static final String ACTION_LOAD   = "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.action.LOAD";
    /**
     * Handled on the worker thread one intent at a time, so an expand waits behind any queued load
     * or save.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   = "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.action.CANCEL";

    /** Broadcast texts sent by the service */
    public static final String BROADCAST_ERROR            = "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED  = "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED= "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED   = "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Extra fields in intent to/from the service */
    public static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev459376.app768917.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev459376.app768917.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev459376.app768917.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev459376.app768917.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME            = "com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev459376.app768917.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev459376.app768917.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS              = "com.mivorio.dev459376.app768917.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev459376.app768917.PlaylistManager.extra.PLAYLIST_ID";

    /** Keys on the shared preferences used by the service to publish the status of operations */
    private static final String PREFS_NAME     = "com.mivorio.dev459376.app768917.Podcast31019.PlaylistManager";
    /**
     * The value is an enum constant name, and readStatus parses it with valueOf, so only setStatus
     * should write this key.
     */
    private static final String PREFS_STATUS   = "STATUS"; // Used to get the status of the last operation

    /** Default max age of a playlist in milliseconds. Older playlists are reported as stale */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    /** Status of the single operation the service can handle at a time.      */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;     // Use for load/save ops
    private volatile Playlist.PlaylistExpander expander; // Use for expand ops
    private volatile boolean cancelled;                  // Was a cancel requested

    /** The current playlist, shared through a static field. */
    private static Playlist sharedPlaylist = null;
    /** This is the "getter" for the current playlist */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /* Sets the current playlist from the outside. */
    static void setCurrentPlaylist(Playlist playlist) {
        // The service also calls this after a successful load or expand, replacing whatever was
        // set before.
        sharedPlaylist = playlist;
    }

    //Check status of the Playlist manager
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when the key was never written. A stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * EXPANDING counts as loading here, and also as saving below, because an expand may end with a
     * save (EXTRA_SAVE_AFTER_EXPANDING).
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //Status of the Playlist manager service (saved to shared preferences)
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so other components calling readStatus see the new status
        // as soon as this returns.
        this.status = status;
        //We also save the status into a shared preferences file to make it easier to query it
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    //Broadcasts an error together with the current status
    private void broadcastError(String filename, String playlistID) {
        // EXTRA_STATUS carries the current status, so callers must call setStatus before this to
        // report the right reason. A null filename or ID is left out of the extras.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Info about the error
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        //Invoke sendBroadcast to notify the main app that there's an error
        sendBroadcast(broadcastIntent);
    }

    /** Loads a playlist from local storage.
     * @param filename File name of the playlist in local storage.
     * @param maxAgeMilliSecs Max age of the playlist; older playlists are reported as stale (0 or less: no limit).
     * @return Playlist. Is "null" if the playlist is stale, not found, could not be read or the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // If the loader ends cancelled without throwing, status is left unchanged and null is
        // returned.
        Playlist playList = null;
        //Make loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            //Load data
            long timeProcessingStarted = System.currentTimeMillis();
            loader.load(this, filename);
            if (!(loader.isCancelled() || loader.hasFailed())) {
                long playlistAge = timeProcessingStarted - loader.timestamp;
                // Example: with the default max age of 86,400,000 and a timestamp 90,000,000 ms
                // before the start, the playlist is STALE. A timestamp after the start (negative
                // age) is also STALE. A max age of 0 or less skips both checks.
                if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    //Generate Playlist from data
                    playList = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playList;
    }

    /** Saves a playlist to local storage.
     * @param playlist Playlist to save
     * @param filename Name of the file used to store the Playlist data.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        //If no playlist is passed in, or no filename is specified, report error
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            // A null playlist or a null or empty filename fails without touching storage. The
            // error broadcast then has no filename extra when filename is null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        //Save playlist to local storage
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a cancel arriving during a save targets this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) try {
            //Save data
            loader.save(this, filename);
            // SAVED is set only after save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            //Tell the main app that the playlist has been saved
            Intent broadcastIntent = new Intent();
            // Define broadcast used to notify main UI that a save op has been completed
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Put filename in the Intent extras
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public Podcast31019_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast31019_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running save is left to finish. Only loads and expands are marked cancelled here.
     */
    @Override
    public void onDestroy() {
        // Do not cancel a save operation
        if ((status != PlaylistStatus.SAVING) && (loader != null))
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. Cancels are acted on in
        // onStartCommand, because here they would queue behind the running operation.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, one day is used. A value of 0 or less turns off the
                // staleness check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && (!("".equals(filename)))) {
                    Playlist playList = loadPlaylist(filename, maxAgeMilliSecs);
                    //If there was a cancel request, set that status and exit
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        //Save the current playlist and send a broadcast to the main app
                        if (playList != null) {
                            Intent broadcastIntent = new Intent();
                            // Define broadcast used to notify main UI that a load op has been completed
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //Update the current playlist
                            setCurrentPlaylist(playList);
                            // Put filename in the Intent extras
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            // A null result covers stale, missing and unreadable files.
                            // EXTRA_STATUS says which: STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            // Define broadcast used to notify main UI that the playlist was not loaded
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Put status and filename in the Intent extras
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands whatever playlist is current, so a load or setCurrentPlaylist must come
                // first. Otherwise the result is ERROR_EXPANDING with no ID.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist. If there is none, report error
                Playlist playList = getCurrentPlaylist();
                if (playList != null) {
                    // The ID is kept aside so error broadcasts can still name the playlist after
                    // playList is set to null.
                    String playlistID = playList.id;
                    // All four resource IDs must be supplied. With the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a filename. A null filename passes this check
                    // and then ends as ERROR_SAVING in savePlaylist.
                    boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        //If there was a cancel request, set that status and exit
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playList.id);
                        playList = null;
                    } else {
                        //Get resources, which hold the track details
                        Resources resources;
                        if (playList != null) {
                            resources = getResources();
                            if (resources != null) {
                                //Create the expander
                                expander = new Playlist.PlaylistExpander(playList.id, playList.title);
                                if (expander != null) {
                                    //Get the details of the tracks
                                    String[] urls = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Expand the playlist
                                    expander.description = playList.description;
                                    expander.imageUrl = playList.imageUrl;
                                    expander.link = playList.link;
                                    expander.author = playList.author;
                                    playList = expander.expand(urls, titles, descriptions, trackTypes).toPlaylist();
                                } else {
                                    playList = null;
                                }
                            } else {
                                playList = null;
                            }
                        } else {
                            playList = null;
                        }
                    }
                    //Verify once more to see if the expander was cancelled
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playList != null) {
                        // EXPANDED is set before any save. A save then moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        //Save the current playlist and send a broadcast to the main app
                        if (playList != null) {
                            Intent broadcastIntent = new Intent();
                            // Define broadcast used to notify main UI that an expand op has been completed
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //Update the current playlist
                            setCurrentPlaylist(playList);
                            // Put playlist ID in the Intent extras
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(playList, filename);
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Nothing to do, onStartCommand does the cancellation
            }
        }

    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued. That is why a
     * cancel can stop an operation already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //We do cancellations here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                //Stop the operation by setting the cancel flag of the loader/expander
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
