/*
 * Shows a podcast's episode list and drives its playback through two bound services: an audio
 * service that plays the list and a cache service that downloads episode files. onStart binds both
 * services and registers four broadcast receivers, and onStop releases them, first saving the
 * playlist when it can be expanded. The list comes either from the playlist manager service, whose
 * load or expand broadcasts swap in its cached list, or is built straight from resource arrays in
 * onCreate. Taps, toolbar items and context-menu choices become intents or calls to the two
 * services, and a background task reconciles cache entries with files on disk and with what is
 * playing. Setting an episode as a ringtone, notification or alarm sound goes through a permission
 * flow kept in pendingPermissionType and pendingPermissionTarget, and track details are shown
 * through the managed showDialog dialogs.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the adapter's click and context-menu listener, so each list row routes its taps and
 * long-presses back into this activity.
 */
public class Podcast31018 extends MivorioActivity
	implements View.OnClickListener,
		AudioListAdapter.EpisodeClickListener,
		AudioListAdapter.EpisodeMenuListener
{
	/**
	 * Managed dialog id for the track-details dialog; onPrepareDialog fills it from the trackInfo
	 * fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog id for the progress dialog; onPrepareDialog starts the info fetch for
	 * gettingTrackInfo each time it is shown.
	 */
	static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume the
	 * set-as flow.
	 */
	private static final int REQUEST_CODE_SETTINGS = 50;

	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeResolver, and the share text falls
	 * back to the podcast name for this id.
	 */
	int podcastId = -1;
	/**
	 * Sound type 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission, also used as
	 * the permission request code; -1 when nothing is pending.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the episode waiting on that permission; reset to -1 together with the type
	 * once the request is answered, refused or cancelled.
	 */
	private int pendingPermissionTarget = -1;

	/**
	 * Set when the service connects; null before that and after onDestroy, so callers check it
	 * before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * Replaced in onStart by the default play mode from the preferences screen.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Static, so the switch applies to every instance; it gates the download entries in the
	 * context menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Last text passed to setTrackTitle; saved in instance state and shown again by onCreate.
	 */
	private String statusText;
	/**
	 * One Toast is reused by setRepeatMode and setShuffleMode, so quick taps replace the text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;

	private int lastSeekMs = -536870913;
	private int lastDurationMs = -536870913;

	/**
	 * When true, the next service connection or adapter refresh plays track 0 and then clears the
	 * flag.
	 */
	private boolean refreshPending;
	/**
	 * True when the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it then, and it is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh item stays in the menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Result of Playlist.isExpandable; it decides whether onStop saves the list and whether
	 * onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * The refresh menu item whose action view is expanded as the busy animation; null before the
	 * menu is built or when the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Controls the toolbar share item; showShareAction controls the per-episode share entry
	 * (context group 4).
	 */
	private boolean showShareMenuItem = true;
	private boolean showShareAction = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True while the track-details dialog is meant to be up; saved so the dialog comes back after
	 * recreation and cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the details text, read from the live view on save and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Episode whose details are being fetched; non-null while a fetch runs, and saved so a
	 * recreated screen can show the progress dialog again.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URL whose details are not fetched again: isDifferentFromLastFailedUrl compares
	 * against it, and it is kept in instance state.
	 */
	volatile String lastFailedStreamUrl;
	/**
	 * View inflated for the details dialog in onCreateDialog; onSaveInstanceState reads its scroll
	 * position.
	 */
	private View trackInfoView;

	/**
	 * "Requested" is set when bindService is called and "bound" when the connection arrives;
	 * onStop unbinds when either is set, so a bind that has not connected yet is still released.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	/**
	 * These three flags gate context-menu groups 1, 2 and 3 (set as ringtone, notification,
	 * alarm).
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Toggled by the blinker on each tick.
	 */
	private boolean blinkVisible = false;

	private CacheStore cacheStore;
	/**
	 * Views looked up by id on first use and dropped in onStop, so they are found again after the
	 * layout is back.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Shared checker used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The latest cleanup task; a new one starts on each service connection and on the cache LOADED
	 * broadcast, and onStop cancels it.
	 */
	private CacheCleanupTask cacheCleanupTask;
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main thread and may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * On connect, the activity either adopts the service's playlist when both hold the same list,
	 * or hands its own list to a service that has none.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			// The service object is taken from the ServiceBinder reference; audioService is
			// checked for null below before any use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				// Check whether the service already has a playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a different non-empty playlist is left as it is; only an empty
				// or missing list is replaced.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// There is already a playlist loaded; do they match?
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's own instance means the activity and the service
						// share one current index and playback state; the adapter is switched to
						// it as well.
						playlist = servicePlaylist;
						// The same player type 2 that bindAudioService sends in its intent extra.
						audioService.playerType = 2;
						audioService.setActive(true);
						// Update the adapter with this playlist
						AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// There is not already a playlist, set our playlist in the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Rerun now that audioService is known, so the task can also mark the current
				// track's playing or paused status.
				cacheCleanupTask = new CacheCleanupTask();
				if (cacheCleanupTask != null) {
					cacheCleanupTask.execute();
				}
				// Play the track if we were waiting for this
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Rebuilds the menu so goto_current_track reflects whether the service is using this
			// list.
			supportInvalidateOptionsMenu();
		}
		// Only the flag is cleared; the audioService reference is kept until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	/**
	 * On connect, the cache service loads this screen's cache file, is handed to the adapter as
	 * its CacheStore and triggers a cleanup pass.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			// The cache service later broadcasts LOADED with this file name, and
			// AudioCacheServiceReceiver then runs another cleanup and redraws the list.
			audioCacheService.requestFile("Podcast31018_cache.dat");
			if (audioService != null) {
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Reactivates the audio service only when it holds the same list as this
					// screen.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						audioService.setActive(true);
					}
				}
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((AudioListAdapter)adapter).setCacheStore(audioCacheService);
			}
			cacheCleanupTask = new CacheCleanupTask();
			if (cacheCleanupTask != null) {
				cacheCleanupTask.execute();
			}
		}

		// References are cleared and the adapter detached so rows stop reading from a service that
		// is gone.
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheStore = null;
			audioCacheService = null;
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((AudioListAdapter)adapter).setCacheStore(null);
			}
		}
	};

	/**
	 * Each tick shows or hides the elapsed-time label and then flips blinkVisible; it starts
	 * false, so the first tick hides the label and the second shows it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}		}
	});

	/**
	 * Updates the seek bar and elapsed time from the service, then reposts itself every 1000 ms
	 * while the service is playing, so it stops by itself once playback stops.
	 */
	private Runnable progressTicker = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is handed to the seek bar as it is and the label reads
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(FormatUtils.formatTime(position));
						}
					} else {
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the share and "listening to" text. For example, a title "Show" with artist "Ann" and
	 * a date gives "Show (Ann, <abbreviated date>) <uri>". With album only it gives "Show (Live)
	 * <uri>". A date that cannot be read is left out. With no title, only the URI is used.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0 && DateParser.parse(date) != null;
				nowPlayingText = title;
				if (hasArtist || hasAlbum || hasDate) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (hasAlbum) {
							nowPlayingText = nowPlayingText + ", " + album;
						}
						if (hasDate) {
							nowPlayingText = nowPlayingText  + ", " +
									DateUtils.formatDateTime(this,
											com.mivorio.dev459376.app768917.DateParser.parse(date).getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasDate) {
							nowPlayingText = nowPlayingText  + ", " +
									DateUtils.formatDateTime(this,
											com.mivorio.dev459376.app768917.DateParser.parse(date).getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						nowPlayingText = nowPlayingText +
								DateUtils.formatDateTime(this,
										com.mivorio.dev459376.app768917.DateParser.parse(date).getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					nowPlayingText = nowPlayingText + ")";
				}
				if (nowPlayingText.length() > 0) {
					nowPlayingText = nowPlayingText + " ";
				}
				nowPlayingText = nowPlayingText + audioItem.uri;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to string, so even a null item or one with
		// no title and an empty URI gives that string with an empty argument.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Stores the pending type and index first, so the permission and dialog callbacks know what to
	 * set once storage access is granted.
	 */
	private void requestSetAs(int ringtoneType, int itemIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTarget = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested if they accept
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					// showConfirmDialog passes this listener to both OK and Cancel, so the button
					// id tells them apart; anything but OK drops the pending request.
					public void onClick(DialogInterface dialog, int id) {
						switch(id) {
							case Dialog.BUTTON_POSITIVE:
								// The sound type 1 to 3 is used as the request code, so
								// onRequestPermissionsResult knows which sound to set.
								ActivityCompat.requestPermissions(Podcast31018.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTarget = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTarget = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
        	// Permission already given
			switch (ringtoneType) {
				// Local codes 1, 2 and 3 are turned into RingtoneManager constants here, since
				// setAs and getTypeLabel expect those.
				case 1:
					setAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAs(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request was handled synchronously, so nothing is pending any more.
			pendingPermissionType = -1;
			pendingPermissionTarget = -1;
		}
    }

    /**
     * Asks the playlist manager service to load the saved JSON list with the given maximum age;
     * its answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
		// Load the playlist
		Intent intent = new Intent("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.action.LOAD", null,
				this, Podcast31018_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME",
				"Podcast31018_playlist.json");
		intent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once and then posts the dialog work to the main-thread handler,
	 * which closes the progress dialog, fills the trackInfo fields and shows the details dialog.
	 */
	private void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			final AudioItem item = audioItem;
			final ShoutcastInfo info = shoutcastInfo;
			handler.post(
					new Runnable() {
						public void run() {
							removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
							String shoutcastDescription = "";
							// A null info, or the value returned by ShoutcastInfo.empty()
							// (compared by reference), gives a plain title and no stream section.
							if (info != null && info != ShoutcastInfo.empty()) {
								String lineSeparator = System.getProperty("line.separator");
								// The stream's current song is added under the episode title after
								// a blank line when the stream reports one.
								if (info.getCurrentSong().length() > 0) {
									trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getCurrentSong();
								} else {
									trackInfoTitle = item.title;
								}
								// Builds one line each for online or offline status, current and
								// unique listeners, peak, maximum and bitrate, joined with the
								// platform line separator.
								shoutcastDescription =
										(info.status != 0
												? getString(R.string.metadata_status_online)
												: getString(R.string.metadata_status_offline)) + lineSeparator +
												getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
												+ lineSeparator +
												getString(R.string.metadata_peak_listeners, info.peakListeners)
												+ lineSeparator +
												getString(R.string.metadata_max_listeners, info.maxListeners)
												+ lineSeparator +
												getString(R.string.metadata_bitrate, info.bitrate);
							} else {
								trackInfoTitle = item.title;
								shoutcastDescription = "";
							}
							trackInfoShoutcast = shoutcastDescription;
							// Artist, album and year are always emptied here, so those sections
							// are hidden by onPrepareDialog.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isDifferentFromLastFailedUrl(item.uri);
						}
					}
			);
		}
	}

	/**
	 * The members below are called by the track-info callbacks Podcast31018_ShoutcastListener,
	 * _SongInfoListener, _BasicTrackInfo and _TrackInfoUnavailable, which are separate classes.
	 */
	static void showTrackInfo(Podcast31018 owner, AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(audioItem, shoutcastInfo);
	}

	/** The fetch has ended, so another info request can start. */
	static void clearPendingTrack(Podcast31018 owner) {
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
	}

	/** The new track's info is shown from its top. */
	static void updateTrackViews(Podcast31018 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** A track-info dialog left from an earlier track is dropped, so showDialog builds it anew. */
	static void prepareTrackDialog(Podcast31018 owner) {
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

    /**
     * Delegates to the shared checker with the fixed key "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Releases everything onStart set up, in a fixed order: save the list, cancel the cleanup
     * task, unbind the audio service, detach and unbind the cache service, unregister the
     * receivers, then drop the cached views and stop the animation.
     */
    protected void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			// No save is queued while the manager reports that it is saving or expanding, so this
			// save does not run alongside that work.
			if (!Podcast31018_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		// Unbinding only when this activity bound or asked to bind avoids calling unbindService
		// for a connection that was never bound, which throws IllegalArgumentException.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter lets go of the cache service before that service is unbound below.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((AudioListAdapter)adapter).setCacheStore(null);
		}

		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		// Each receiver registered in onStart is unregistered and nulled here, so the next onStart
		// registers a fresh one.
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so they are looked up again after the activity comes back.
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshAnimating, so a stopped screen does not restart the animation later.
		stopRefreshAnimation();
	}

	/**
	 * Reads the play mode, binds both services once and registers four receivers; the null and
	 * flag checks keep a repeated start from binding or registering twice.
	 */
	protected void onStart()
	{
		super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

		// The two flags keep a second onStart from binding the cache service again while the first
		// bind is pending or live.
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR");
			// The default category is added to each filter here, as it is to the other three
			// below.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app768917.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev459376.app768917.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * For an expandable list, checks the manager's saved status when the screen comes back:
	 * EXPANDED starts a new expansion, SAVED reloads with a one-day limit, and other statuses
	 * change nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.checkPending();

			// What is the playlist status?
			PlaylistStatus status = Podcast31018_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpansion();
			} else if (status == PlaylistStatus.SAVED) {
				// 24*60*60*1000 gives 86,400,000 ms, one day.
				loadPlaylist(24*60*60*1000L);
			}
		}
	}

	/**
	 * Puts a playlist built from the expander settings into the manager's cache, then sends EXPAND
	 * with the resource array ids and file name and asks for a save afterwards; PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status later stops the animation started here.
	 */
	private void startPlaylistExpansion() {
		Intent intent = new Intent("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast31018_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast31018/podcast_playlist_768917_459376_31018";
		expander.advanceMode = Playlist.AdvanceMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		// Repeat is OFF here, but the PLAYLIST_EXPANDED handler applies the stored repeat mode to
		// the list it gets back.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClass = "com.mivorio.dev459376.app768917.Podcast31018_Episode";
		Playlist expandedPlaylist = expander.build();
		// Stored in the manager's static cache before the intent is sent.
		Podcast31018_PlaylistManager.setCachedPlaylist(expandedPlaylist);

		intent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31018_track_files);
		intent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31018_track_titles);
		intent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31018_track_descriptions);
		intent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31018_track_types);
		intent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME",
				"Podcast31018_playlist.json");
		intent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The list travels through the manager's static cache, not the intent, so setCachedPlaylist
	 * has to run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.action.SAVE", null,
				this, Podcast31018_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.FILENAME",
				"Podcast31018_playlist.json");
		Podcast31018_PlaylistManager.setCachedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expanding the refresh item's action view is the busy animation; without the item yet, the
	 * request is remembered in refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Creates the adapter on first use or hands the current list and cache service to the existing
	 * one, restores the scroll position saved by savePreferences, and then carries out a pending
	 * play request.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				// The cache service may still be null here; it is handed to the adapter later when
				// it connects.
				recyclerView.setAdapter(new AudioListAdapter(this, this,
						this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31018));
			} else {
				AudioListAdapter listAdapter = (AudioListAdapter) adapter;
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						listAdapter.setCacheStore(audioCacheService);
					}
				}
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				// Reads back the "listIndex" written by savePreferences; 0 when none was saved.
				int listIndex = sp.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Play the track if we were waiting for this
			if (refreshPending && playlist != null && audioService != null) {
				boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: with refreshPending set and the service paused on another list, track 0
				// of this list starts; paused on this same list, nothing starts.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsLoaded)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Saves the scroll position and, when there is a list, its playback state and current index in
	 * this activity's private preferences.
	 */
	private void savePreferences()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is returned when no row is fully visible; 0 is stored instead.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Remember the play state
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are in place before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Cancels a running details fetch and drops the service reference, since the connection
	 * callbacks can no longer be relied on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	@Override protected void onPause()
	{
		super.onPause();

		savePreferences();

		retainingInstance = false;
	}

	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * True only when the service holds the same list as this screen; the receivers and the
	 * prev/next buttons branch on it.
	 */
	private boolean isPlaylistActive() {
		boolean active = false;
		if (audioService != null && playlist != null) {
			active = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return active;
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's list; state changes
	 * redraw the rows, position changes move the seek bar and label, and errors replace the track
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistActive()) {
				// This refers to the currently loaded playlist
				if ("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev459376.app768917.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev459376.app768917.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(FormatUtils.formatTime(position));
						}
					}
				} else if ("com.mivorio.dev459376.app768917.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev459376.app768917.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev459376.app768917.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE");
					if (message != null) {
						// setTrackTitle also stores the message in statusText, so it survives
						// recreation.
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * False when the cache service is not bound or the URI is empty; otherwise whether the file at
	 * the cache service's path for that URI exists.
	 */
	private boolean isCachedFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * One background pass over the list: complete entries whose file is gone are marked
	 * incomplete, queued downloads start when connectivity is available, stale PLAYING or
	 * STREAMING marks are reset to STOPPED, and the current track gets its live status. The result
	 * says whether anything changed.
	 */
	final class CacheCleanupTask extends AsyncTask {
		protected Object doInBackground(Object[] params) {
			boolean changesMade = false;
			// Read once, so a list or service that the main thread swaps meanwhile is not mixed in.
			final Playlist playlist = Podcast31018.this.playlist;
			final AudioService audioService = Podcast31018.this.audioService;
			final AudioCacheService audioCacheService = Podcast31018.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				// Queued downloads only start when ConnectivityCheck reports that a connection is
				// available.
				boolean autoDownload = ConnectivityCheck.isAvailable();
				if (audioService != null) {
					boolean playlistIsLoadedInService = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands in for the current track when the service holds
					// another list, so no item counts as the current track.
					AudioItem currentTrack = (playlistIsLoadedInService
							? audioService.getCurrentItem() : AudioItem.empty());
					int listSize = playlist.size();
					// isCancelled is checked before each item, so onStop's cancel(true) ends the
					// pass at the next item.
					for (int i = 0; i < listSize && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentTrack = item.isSameItem(currentTrack);
							if (audioCacheService.hasItem(key)) {
								CacheItem cacheItem = audioCacheService.getItem(key);
								// Example: an entry marked complete while storage is unavailable
								// or its file is missing gets setCompleted(key, false) and counts
								// as a change.
								if (cacheItem.complete) {
									boolean fileExists = storageAvailable && isCachedFilePresent(key);
									if (!fileExists) {
										// The folder can't be mounted, or it doesn't exist yet
										audioCacheService.setCompleted(key, false);
										changesMade = true;
									}
								}
								CacheItem.CacheState status = cacheItem.status;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									// Only downloadable items that are not live streams are
									// downloaded; the false arguments match the non-autoplay
									// download used by context group 12.
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A track marked playing or streaming that is not the
									// service's current track of this list is reset to STOPPED.
									if (!playlistIsLoadedInService || !isCurrentTrack) {
										audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changesMade = true;
									}
								}
							}
							// Runs whether or not the item had a cache entry, and marks the
							// current track STREAMING, PLAYING or PAUSED from the service's state.
							if (playlistIsLoadedInService && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										changesMade = true;
									} else {
										audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										changesMade = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file check runs, since nothing is known
					// about what is playing.
					int listSize = playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (audioCacheService.hasItem(key)) {
								CacheItem cacheItem = audioCacheService.getItem(key);
								if (cacheItem.complete) {
									boolean fileExists = storageAvailable && isCachedFilePresent(key);
									if (!fileExists) {
										// The folder can't be mounted, or it doesn't exist yet
										audioCacheService.setCompleted(key, false);
										changesMade = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changesMade);
		}

		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread; the list is redrawn only when the pass changed something and
		 * was not cancelled.
		 */
		protected void onPostExecute(Object result) {
			// The result of the operation
			Boolean changesMade = (Boolean)result;
			// Update the UI
			if (!isCancelled()) {
				if (changesMade && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Takes a RingtoneManager constant, not the local codes 1 to 3; for example the local alarm
	 * code 3 would throw here, since TYPE_ALARM is 4.
	 */
	private String getTypeLabel(int ringtoneType) {
		String typeLabel;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

	/**
	 * Explains why the system write-settings permission is needed; OK opens the system screen for
	 * this package, and onActivityResult resumes with the stored pending values.
	 */
	private void requestWriteSettings(final int ringtoneType, final int itemIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTarget = itemIndex;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch(id) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the system screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev459376.app768917"));
						startActivityForResult(intent, REQUEST_CODE_SETTINGS);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionTarget = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTarget = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				onClickListener, onCancelListener);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Applies the mode to the service and the list, stores it under REPEAT_MODE in a named
	 * preferences file, and shows the message in the shared Toast when one is given; menu callers
	 * pass null, so they show none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// The same preferences file that getRepeatMode reads, so the choice survives a restart of
		// this screen.
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev459376.app768917.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** The mode that setRepeatMode stored, OFF before one was chosen. */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev459376.app768917.SoundBoardActivity", MODE_PRIVATE);
		// The mode is stored with name(), so valueOf reads it back; a stored string that names no
		// constant would throw IllegalArgumentException.
		return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/** The mode is applied to the service and to the playlist, and shown in the reused Toast. */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		// Unlike the repeat mode, shuffle is not written to preferences; getShuffleMode reads it
		// back from the list or the service.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Binds once; the start intent carries player type 2, and BIND_AUTO_CREATE creates the service
	 * if it is not running.
	 */
	private void bindAudioService() {
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Takes the list's mode first, then the service's, and SEQUENTIAL when neither exists; for
	 * example, with no list yet but a bound service set to SHUFFLE, SHUFFLE is returned.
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

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reacts to the cache service: status changes redraw the rows, a finished or already cached
	 * download of one of this list's episodes may start it playing, a deleted file shows a notice,
	 * this screen's cache file finishing loading reruns cleanup, and errors are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev459376.app768917.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(uri);
					}
					// -1 means the URI is not in this list, so broadcasts for other screens'
					// downloads are ignored.
					if (index != -1) {
						// If autoplay was requested, do it now
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService != null) {
								// This list is handed to the service before PLAY, so the track
								// index in the intent refers to it.
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}
							// startService keeps playback running apart from the binding;
							// bindAudioService then only binds if no bind is live or pending.
							Intent requestIntent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY", null,
									Podcast31018.this, AudioService.class);
							requestIntent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", index);
							requestIntent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
							startService(requestIntent);
							bindAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(uri);
					}
					if (index != -1) {
						Toast.makeText(Podcast31018.this,
								com.mivorio.dev459376.app768917.R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
				// Only this screen's cache file counts; the same file name was requested when the
				// cache service connected.
				if (cacheFileName != null && cacheFileName.equals("Podcast31018_cache.dat")) {
					cacheCleanupTask = new CacheCleanupTask();
					if (cacheCleanupTask != null) {
						cacheCleanupTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast31018.this,
							message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app768917.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev459376.app768917.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Hands a newly loaded list to the audio service while keeping what it is playing: a service
	 * holding a different playlist is left untouched, otherwise its current track is located in
	 * the new list and its playback state copied over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
			if (serviceCurrentPlaylist != null) {
				Playlist.prepare();
				// Both callers assign the new list to playlist first, so this compares the
				// service's list with newPlaylist itself; when they are the same object, the index
				// search is skipped and only the state is copied.
				if (!serviceCurrentPlaylist.isIdentical(playlist)) {
					// Leave the service alone if it holds a different playlist
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Now we care whether we're playing the same song or not
					int serviceCurrentIndex = serviceCurrentPlaylist.getCurrentIndex();
					// The service list's own index is trusted only when its item equals the
					// service's current item; otherwise the track is looked up in the new list,
					// first as an item and then by URI.
					if (serviceCurrentIndex == -1 ||
							!AudioItem.areSameItem(serviceCurrentPlaylist.getItem(serviceCurrentIndex),
									audioService.getCurrentItem())) {
						// Find the track index in the new playlist where the audio service's current track is playing
						AudioItem serviceCurrentTrack = audioService.getCurrentItem();
						if (serviceCurrentTrack != null) {
							serviceCurrentIndex = newPlaylist.indexOfItem(serviceCurrentTrack);
							if (serviceCurrentIndex == -1) {
								// Find it by URI instead
								serviceCurrentIndex = newPlaylist.indexOfUri(serviceCurrentTrack.uri);
							}
						} else {
							serviceCurrentIndex = -1;
						}
					}
					// A lookup that found nothing (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(serviceCurrentIndex)) {
						newPlaylist.setCurrentIndex(serviceCurrentIndex);
					}
				}
				// And we need to set the playback state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Handles the manager's replies: a loaded or expanded list replaces the current one and is
	 * synced to the service, a missing saved list starts an expansion, and an expansion error
	 * stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine whether the audioService is using this playlist
				boolean playlistIsInService = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				// Read before the field is replaced, so the old list's shuffle mode carries over
				// to the new one; repeat comes from preferences.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Podcast31018_PlaylistManager.getCachedPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					// Save the updated playlist
					savePlaylist();
					if (playlistIsInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Make the request now
				startPlaylistExpansion();
			} else if ("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Determine whether the audioService is using this playlist
				boolean playlistIsInService = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Podcast31018_PlaylistManager.getCachedPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					if (playlistIsInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev459376.app768917.Podcast31018.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev459376.app768917.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException when the status string names no
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Saves the dialog and fetch state, the refresh flags, the expandable flag and the status text
	 * under keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastFailedStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is up; otherwise
		// the key is left out and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31018_activity_title);
	}

    /**
     * Sets up the list, restores saved state and picks the playlist source: an expandable list is
     * requested from the manager, a fixed list is built from resource arrays here, and while the
     * manager is busy its cached list is shown until its broadcast arrives.
     */
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast31018_activity_title);

		boolean restoringTrackInfoFetch = false;

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize lets RecyclerView skip a full layout pass when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (podcastId == -1) {
			podcastId = ThemeResolver.getId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// If there's a track we were fetching info for, show dialog again
			if (gettingTrackInfo != null) {
				// A fetch that was running before recreation means the progress dialog comes back,
				// and the list is then loaded with maximum age 0.
				restoringTrackInfoFetch = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Shows the saved error or status text again in the title view.
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;

		if (!Podcast31018_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check whether the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast31018_track_types,
					R.array.Podcast31018_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age 0 while the details dialog or its fetch is being restored, otherwise
				// 86,400,000 ms (one day).
				loadPlaylist(restoringTrackInfoFetch || showingTrackInfo ? 0 : 24*60*60*1000L);
			} else {
				// Playlist is not expandable; build it from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast31018/podcast_playlist_768917_459376_31018";
				// The expander is filled from the four parallel resource arrays of files, titles,
				// descriptions and track types.
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(Podcast31018.this,
						R.array.Podcast31018_track_files,
						R.array.Podcast31018_track_titles,
						R.array.Podcast31018_track_descriptions,
						R.array.Podcast31018_track_types);
				resourceExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.detailActivityClass = "com.mivorio.dev459376.app768917.Podcast31018_Episode";
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Check whether the playlist can be expanded
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast31018_track_types,
						R.array.Podcast31018_track_files);
			}
			// The animation resumes when the manager is still expanding; the finishing broadcast
			// stops it.
			if (Podcast31018_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
			// The manager's broadcast brings the list it is working on. Until then, or when that
			// broadcast came while no screen was there, its last list is shown.
			playlist = Podcast31018_PlaylistManager.getCachedPlaylist();
			refreshAdapter();
		}

		// Volume keys change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Shows share as an action with an icon or removes it, keeps the refresh item only when
	 * needRefreshAction is set, and starts a deferred refresh animation now that the item exists.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareMenuItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// Stored so startRefreshAnimation and stopRefreshAnimation can expand and collapse its
			// action view.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * goto_current_track is visible only when the service is using this list and the list has a
	 * current track.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = null;

		item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean hasTrack = false;
			if (playlist != null && audioService != null) {
				boolean serviceUsingUs = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				hasTrack = serviceUsingUs && currentTrackIndex != -1;
			}
			item.setVisible(hasTrack);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
		// -1 means no colour was found, so the previous toolbar colour is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	/**
	 * Runs the toolbar actions; repeat items count as handled only when a list exists, and
	 * unhandled items go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean wasHandled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean serviceUsingUs = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (serviceUsingUs && currentTrackIndex != -1) {
						Intent episodeIntent = new Intent(this, Podcast31018_Episode.class);
						// FLAG_ACTIVITY_CLEAR_TOP brings an existing episode screen in the task to
						// the top and closes anything above it.
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
						// Store the playlist in the Podcast31018_PlaylistManager so it doesn't have to get it from the service
						Podcast31018_PlaylistManager.setCachedPlaylist(playlist);
						startActivity(episodeIntent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				wasHandled = true;
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				wasHandled = true;
				break;
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				wasHandled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				wasHandled = true;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					wasHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					wasHandled = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshAdapter can restore it once the
				// expanded list arrives.
				savePreferences();
				// Download the file
				startPlaylistExpansion();
				getEventName();
				getActivityTitleForAnalytics();
				wasHandled = true;
				break;
			case R.id.share:
			{
				String message = "";
				// Example: with a loaded service saying "Episode 5", the message is the
				// listening_to text for it, a space and the current item's URI; the service's
				// no_track text is left out, leaving only the URI.
				if (audioService != null && audioService.isLoaded()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getNowPlayingText(playlist.getCurrentItem());
				}
				// Falls back to the listening_to text with the podcast name when nothing else gave
				// a message.
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							com.mivorio.dev459376.app768917.ThemeResolver.getName(this, podcastId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				wasHandled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				wasHandled = true;
				break;
			default:
				break;
		}
		return wasHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the player buttons: play hands this list to the service and starts its current
	 * track; prev and next go to the service when it plays this list and otherwise only move the
	 * list's own index; the indicators toggle shuffle and cycle repeat.
	 */
	public void onClick(View view)
	{
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.ChangeSource.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				switch (getShuffleMode()) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					case SHUFFLE:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from the stored
				// mode.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The group id of each entry encodes the action and the item id the row position;
	 * onContextItemSelected dispatches on the group. Remote downloadable episodes not yet cached
	 * get download, stream, cancel, pause, stop and rewind entries, while other episodes get play,
	 * pause, stop, rewind and delete.
	 */
	public void onCreateContextMenu(ContextMenu menu, int pos) {
		// An invalid position gives an empty menu.
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// True for a downloadable, non-local episode that the cache service does not hold
				// yet.
				boolean downloadAvailable = (item != null &&
						item.isDownloadable() &&
						!item.isLocalFile() &&
						!audioCacheService.isCached(item.uri));
				if (downloadAvailable) {
					if (downloadsEnabled) {
						String key = item.uri;
						boolean allowDownload = false;
						if (audioCacheService != null) {
							CacheItem.CacheState status = audioCacheService.getStatus(key);
							// Example: a status of STOPPED allows a download, while QUEUED,
							// DOWNLOADING, DOWNLOADED or PLAYING do not.
							allowDownload = (status != CacheItem.CacheState.QUEUED &&
									status != CacheItem.CacheState.DOWNLOADING &&
									status != CacheItem.CacheState.DOWNLOADED &&
									status != CacheItem.CacheState.PLAYING);
						}

						if (allowDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								// Not currently streaming; can do download & play
								menu.add(11, pos, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, pos, 0, R.string.audio_context_menu_download);
						}
					}
					String key = item.uri;
					boolean allowStop = false;
					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getStatus(key);
						// Cancel is offered only while the file is downloading.
						allowStop = (status == CacheItem.CacheState.DOWNLOADING);
					}
					if (allowStop) {
						menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
					}
					key = item.uri;
					allowStop = false;
					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getStatus(key);
						// Streaming is offered unless the episode is already streaming,
						// downloading, downloaded or playing.
						allowStop = (status != CacheItem.CacheState.STREAMING &&
								status != CacheItem.CacheState.DOWNLOADING &&
								status != CacheItem.CacheState.DOWNLOADED &&
								status != CacheItem.CacheState.PLAYING) ;
					}
					if (allowStop) {
						// Not currently streaming; can stream
						menu.add(14, pos, 0, R.string.audio_context_menu_stream);
					}
					// True only when the service plays this list and this row is its current
					// index.
					boolean isCurrentTrack = (audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos));
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, pos, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, pos, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrentTrack = (audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos));
					// This branch reads the list's own playback state rather than asking the
					// service.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, pos, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, pos, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, pos, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only for episodes the cache service holds.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, pos, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (showShareAction) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the row position; -1 or an unknown group goes to the superclass, and
	 * every known group counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean wasHandled = false;
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// Each set-as group needs its feature flag; without the system write-settings
					// permission, that permission is requested first.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSetAs(1, itemIndex);
						} else {
							requestWriteSettings(1, itemIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetAs(2, itemIndex);
						} else {
							requestWriteSettings(2, itemIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetAs(3, itemIndex);
						} else {
							requestWriteSettings(3, itemIndex);
						}
					}
					break;
				case 4:
				{
					if (showShareAction) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String message = getNowPlayingText(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											com.mivorio.dev459376.app768917.ThemeResolver.getName(this, podcastId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, com.mivorio.dev459376.app768917.R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, com.mivorio.dev459376.app768917.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioItem.trackType.isLiveStream();
							gettingTrackInfo = audioItem;
							// showDialog runs onPrepareDialog, which starts the fetch for
							// gettingTrackInfo.
							showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								// The true third argument corresponds to the AUTOPLAY extra of the
								// fallback intent; the resulting broadcast then starts playback in
								// AudioCacheServiceReceiver.
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								// Without a bound cache service, the download is sent as an
								// explicit start intent through the application context.
								Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 16:
					// Make sure the audio service is playing the selected audio!
					if (audioService != null && playlist != null) {
						boolean serviceUsingUs = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pauses only when the service is playing this list and the chosen row is
						// its current track.
						if (serviceUsingUs && playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 14:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case 17:
					// Only stop when the audio service is playing the selected audio
					if (audioService != null && playlist != null) {
						boolean serviceUsingUs = playlist.isSamePlaylist(audioService.getPlaylist());
						if (serviceUsingUs && playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						boolean serviceUsingUs = playlist.isSamePlaylist(audioService.getPlaylist());
						// For the current track, the service seeks to 0 and the saved progress is
						// cleared; for any other row only the saved progress is cleared, so its
						// next play starts from the beginning.
						if (serviceUsingUs && playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							rewound = true;
							if (audioCacheService != null) {
								String key = playlist.getUri(itemIndex);
								audioCacheService.setProgress(key , 0);
							}
						} else {
							if (audioCacheService != null) {
								String key = playlist.getUri(itemIndex);
								audioCacheService.setProgress(key, 0);
								rewound = true;
							}
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			wasHandled = true;
		} else {
			wasHandled = super.onContextItemSelected(item);
		}
		return wasHandled;
	}

	/**
	 * Makes the index current, takes the item from the adapter, hands this list to the service and
	 * sends PLAY with the saved progress as the seek point; nothing happens without a bound
	 * service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Get the selected track
		AudioItem audioItem = null;
		// The adapter must already be set; refreshAdapter creates it.
		AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
		if (listAdapter != null) {
			audioItem = (AudioItem) listAdapter.getItem(trackIndex);
		}

		// Play the audio
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", trackIndex);
				if (audioCacheService != null) {
					int seekPointMillisecs = audioCacheService.getProgress(audioItem.uri);
					// Example: saved progress of 90000 is sent as SEEK_TO 90000; a negative value
					// sends no seek point, while 0 is sent and starts at the beginning.
					if (seekPointMillisecs >= 0) {
						intent.putExtra("com.mivorio.dev459376.app768917.extra.SEEK_TO", seekPointMillisecs);
					}
				}
				startService(intent);
				trackTitleView = null;
				if (!audioBound) {
					audioBindRequested = true;
					// Binding with the play intent marks the bind as requested, so onStop releases
					// it.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks external storage, the index, live streams and, for ringtones, the presence of a phone
	 * radio before asking SetRingtoneService to set the sound; each refusal is explained in a
	 * Toast using the RingtoneManager type label.
	 */
	private void setAs(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		boolean mounted = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mounted = true;
		}
		if (mounted) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Ringtones can't be set on devices without a phone radio
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// PHONE_TYPE_NONE means the device has no phone radio; only the ringtone
						// type is refused then.
						boolean wifiOnlyDevice = telephonyManager != null &&
								telephonyManager.getPhoneType() ==
										TelephonyManager.PHONE_TYPE_NONE;
						if (wifiOnlyDevice && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev459376.app768917.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev459376.app768917.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.mivorio.dev459376.app768917.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request codes 1 to 3 are the sound types sent by requestSetAs; a grant sets the pending
	 * episode, and the pending values are cleared afterwards for every request code.
	 */
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTarget = -1;
	}

	/**
	 * Managed dialogs are created once per id and cached until removeDialog, which is why the
	 * fetch is started in onPrepareDialog rather than here.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_DOWNLOADING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and removes the dialog, so the next
						// showDialog builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// OK and cancel both clear showingTrackInfo, so the dialog is not brought
						// back after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			default :
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog; each section's heading, divider and text are shown only when
		// its text is non-empty, and the title falls back to a "no title" string.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// Handle the track title
					TextView textView;

					// Title
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = "";
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}
					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the view has been laid out and
								// its content has a height.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_DOWNLOADING_TRACK_INFO) {
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// Only fetch the stream info if the URL differs from the last bad one
					if (isDifferentFromLastFailedUrl(item.uri)) {
						gettingTrackInfo = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new Podcast31018_ShoutcastListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfo = item;
					Podcast31018_SongInfoListener taskCallback = new Podcast31018_SongInfoListener(this, item);
					// Asset episodes are read through a file descriptor, with the list's asset
					// folder put in front of the name.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
						String assetFileName = item.uri;
						trackInfoTask = assetInfoTask;
						try {
							String assetFolder = playlist.assetFolder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFileName = assetFolder + "/" + assetFileName;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// basic-details callback is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Podcast31018_BasicTrackInfo(this, item));
							}
						}
					} else {
						// Any other episode is read from its URI.
						UrlInfoTask infoTask;
						infoTask = new UrlInfoTask(taskCallback);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without an item, the unavailable callback is posted instead.
				if (handler != null) {
					handler.post(new Podcast31018_TrackInfoUnavailable(this));
				}
			}
		}
	}

	private boolean isDifferentFromLastFailedUrl(String url) {
		// False for a null URL, true for any other URL that does not equal lastFailedStreamUrl.
		return url != null && !url.equals(lastFailedStreamUrl);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons, and the cancel listener covers back or a
		// tap outside the dialog.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void setTrackTitle(String title) {
		// Stored before display, so the text survives recreation even when the view is not found.
		statusText = title;
		if (trackTitleView == null) {
			// Title
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean canWriteSettings() {
		boolean hasPermission = true;
		// Before API 23 (M) this permission is granted at install time, so the check returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: with the permission granted and a request
		// pending, requestSetAs runs again and may still ask for storage access; otherwise the
		// pending request is dropped.
		if (requestCode == REQUEST_CODE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTarget != -1) {
					requestSetAs(pendingPermissionType, pendingPermissionTarget);
				}
			} else {
				// Failed to get the permission
				pendingPermissionType = -1;
				pendingPermissionTarget = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateEpisodeContextMenu(ContextMenu contextMenu, int position) {
		// Row long-presses from the adapter build the context menu through onCreateContextMenu.
		onCreateContextMenu(contextMenu, position);
	}

	@Override
	public void onEpisodeClick(int position) {
		// Negative positions are ignored; otherwise the episode screen opens for that index after
		// AdLoader.runAfterAd, with the list placed in the manager's cache for it.
		if (position >= 0) {
			// Launch the activity for the selected episode
			Intent intent = new Intent(this, Podcast31018_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			// Store the playlist in the Podcast31018_PlaylistManager so it doesn't have to get it from the service
			Podcast31018_PlaylistManager.setCachedPlaylist(playlist);
			AdLoader.runAfterAd(this, new ActivityLauncher(this, intent));
		}
	}

	@Override
	protected void setContentView() {
		// Supplies this screen's layout.
		setContentView(R.layout.audio_main);
	}
}
