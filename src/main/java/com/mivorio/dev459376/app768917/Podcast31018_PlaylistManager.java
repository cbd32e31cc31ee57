/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying a file name, playlist id or status name.
 * setStatus writes progress both to a field and to private shared preferences, so the static
 * helpers can report state from any component. A successful load or expand replaces the static
 * cached playlist, which later EXPAND and SAVE requests work on. CANCEL acts in onStartCommand on
 * the main thread, so it reaches the running loader or expander without waiting in the queue; that
 * is why fields shared across threads are volatile.
 */
package com.mivorio.dev459376.app768917;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31018_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; written by setCachedPlaylist and by a
     * successful LOAD or EXPAND, read by EXPAND and SAVE, and null until one of those writes it.
     */
    private static Playlist cachedPlaylist;

    private static final String PREF_NAME = "com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Reassigned by each load and each save; onStartCommand and onDestroy read it on the main
     * thread to cancel whatever load is current.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so once true it stays true for this service
     * instance.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status written; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, and onDestroy checks it to leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast31018_PlaylistManager() {
        super("Podcast31018_PlaylistManager");
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. A cancelled load leaves the status as it was.
     */
    private Playlist loadFromFile(String fileName, long maxAge) {
        Playlist retVal = null;

        loader = new Playlist.PlaylistLoader();  // This is set as a member variable so that it can be stopped when the service is destroyed
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the check off; a negative age, from a
                    // timestamp later than now, counts as stale. With the default maxAge of
                    // 86,400,000 and a file stamped 25 hours ago, age is 90,000,000, so the result
                    // is null and STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Bail because the playlist is too stale to return
                        retVal = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retVal = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                retVal = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                retVal = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return retVal;
    }

    /**
     * Reads the name stored by setStatus; with no stored key the result is UNKNOWN. valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_KEY_STATUS)) {
                String valueName = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                retVal = PlaylistStatus.valueOf(valueName);
            }
        }
        
        return retVal;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Null or empty input skips the save and reports ERROR_SAVING; otherwise the status moves from
     * SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING if save throws. A null
     * file name leaves the FILENAME extra out of the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean broadcastError = false;
        if (playlist == null || fileName == null || "".equals(fileName)) {
            broadcastError = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the loader here makes it visible to onStartCommand, whose CANCEL marks it
            // cancelled; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError = true;
                }
            }
        }
        if (broadcastError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns; the field is set first so broadcasts built right after use it.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status before calling this;
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME", fileName); 
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a running
     * service and report whatever was last written; after a finished load the value is FRESH,
     * STALE, NOT_FOUND or an error, which makes isLoadingOrExpanding false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader is not cancelled while the status is SAVING, so stopping the service does not
     * abandon a save; any running or pending load is cancelled by setting its state directly, and
     * any running or pending expansion through cancel().
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                   loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Each intent is handled to completion before the next one starts; CANCEL intents arrive here
     * too but do nothing, having already acted in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                boolean broadcastError = false;
                if (fileName == null || "".equals(fileName)) {
                    broadcastError = true;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    playlist = loadFromFile(fileName, maxAge);
                    // A cancel can show up as the service flag, the loader's state or the
                    // expander's state; any of them discards the loaded playlist and reports
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        playlist = null;
                        broadcastError = true;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    }
                }
                if (broadcastError) {
                    broadcastError(fileName, null);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is replaced before the broadcast goes out, so a receiver
                        // calling getCachedPlaylist gets the new playlist.
                        cachedPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The cache is read once into a local, so the whole expansion works on one
                // playlist even if setCachedPlaylist runs meanwhile.
                final Playlist cached = cachedPlaylist;
                Playlist expanded = null;
                if (cached != null) {
                    String playlistId = cached.id;
                    // A missing resource ID extra gives 0, for which getStringArray throws
                    // Resources.NotFoundException, so callers must supply all four IDs.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a file name other than the empty string; a null
                    // file name passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // The flag is checked only once, before expansion starts; a cancel during
                    // expansion is seen through expander.isCancelled below.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cached.id);
                    } else {
                        if (cached != null) {
                            final Resources res = getResources();
                            if (res != null) {
                               expander = new Playlist.PlaylistExpander(cached.id, cached.title);
                               if (expander != null) {
                                   final String[] files = res.getStringArray(filesResId);
                                   final String[] titles = res.getStringArray(titlesResId);
                                   final String[] descriptions = res.getStringArray(descriptionsResId);
                                   final String[] trackTypes = res.getStringArray(trackTypesResId);
                                   Playlist.PlaylistExpander currentExpander = expander;
                                   currentExpander.description = cached.description;
                                   currentExpander.imageUrl = cached.imageUrl;
                                   currentExpander.author = cached.author;
                                   currentExpander.link = cached.link;
                                   expanded = currentExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                               }
                            }
                        }
                    }

                    // Another way of being cancelled
                    if (expander != null && expander.isCancelled()) {
                        // This check comes before the success branch, so a cancelled expansion
                        // never replaces the cache, even when expand returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedPlaylist = expanded;
                        broadcastIntent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(broadcastIntent);
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveFileName);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a cached playlist there is no id to report, so the error broadcast
                    // carries neither id nor file name.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; with no cached playlist it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME");
                savePlaylist(cachedPlaylist, fileName);
            } else if ("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while an
     * earlier intent is still in onHandleIntent. super is still called, so the CANCEL intent is
     * queued as well and later ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel loading or expanding
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
