/*
 * Shows one podcast episode from a cached playlist and drives its playback through a bound audio
 * service and its download and caching through a bound cache service. onStart loads the playlist
 * and track, binds both services and registers three broadcast receivers; onStop saves the cache
 * file, unbinds both services and unregisters the receivers, so either service reference can be
 * null whenever a method runs. User actions from the play and pause buttons, the options menu and
 * the long-press context menu go through startPlayback, pausePlayback or direct cache-service
 * calls, and the services answer with broadcasts. Those broadcasts update the seek bar, time and
 * status texts, the play and pause buttons and which menu items are visible. Playback position is
 * stored per URI in the cache service, so a track shown again later puts its seek bar at the saved
 * position, and the next play starts from there.
 */
package com.mivorio.dev459376.app768917;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev459376.app768917.AudioService.PlaybackState;
import com.mivorio.dev459376.app768917.CacheItem.CacheState;

import java.util.Date;

/**
 * Every intent and playlist assignment made here carries player type 2, and the state receiver and
 * the service connection both compare against that value to ignore players other than this one.
 */
public class Podcast31018_Episode extends MivorioActivity {
	//	context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These ids are only matched in onContextItemSelected; addMenuItem skips an id that is already
	 * in the menu, so each value must differ from the others and from ids the base class adds.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * -1 means not yet resolved; onCreate looks it up through ThemeResolver.getId, and loadTrack
	 * passes it to ThemeResolver.getName.
	 */
	int podcastId = -1;

	/**
	 * -1 means no episode is loaded. Only loadTrack sets it, and only when the playlist has an
	 * item at the requested index; onSaveInstanceState stores it under "Track" so a recreated
	 * activity can reload the same episode in onStart.
	 */
	private int trackIndex = -1;
	/**
	 * While true, onCreateOptionsMenu pins the share item to the toolbar; while false, it removes
	 * that item from the menu.
	 */
	private boolean showShareAction = true;

	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeTotalText;
	private TextView timeCurrentText;

    /**
     * When false, onPrepareOptionsMenu hides all three download items, and the context menu leaves
     * out its two download entries.
     */
    private static boolean downloadsEnabled = true;

	/**
	 * Only a preference default; onStart replaces it with PodcastPreferences.getDefaultPlayMode.
	 * startPlayback uses it to decide whether a downloadable track that is not cached is streamed
	 * or downloaded first.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Flipped on every blink tick; the tick shows the current time when it is true and hides it
	 * when it is false.
	 */
	private boolean blinkVisible;
    /**
     * Created on the main thread with the activity, so the runnable that DELETED posts later can
     * touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	//	options menu items
	private MenuItem goToTrackItem;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every method that updates
	 * them checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	//	bound services
	private boolean audioBound;
	/**
	 * True from bindService until onStop. It stops onStart and startAndBind from binding again
	 * before onServiceConnected has set audioBound.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
    private Playlist playlist;

    //	receivers
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	//	colors and skins
	private int toolbarColor;
	/**
	 * Tint for the controls and texts; applyTheme overwrites it, and it keeps this starting value
	 * if the toolbar theme attribute cannot be resolved.
	 */
	private int activeColor = 0xdfffffff;

	private boolean audioCacheBound;
	/**
	 * Same requested-versus-bound pair as the audio service, used in onStart and onStop for the
	 * cache service connection.
	 */
	private boolean audioCacheBindRequested;
	private AudioCacheService audioCacheService;

	//	ui controls
	private ProgressBar downloadProgress;
	/**
	 * The button and container fields are found lazily by updatePlayButtons or onCreate and are
	 * kept for the life of the activity.
	 */
	private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

	//	click listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Both listeners are built once, so updatePlayButtons can swap the same two instances on the
	 * buttons container instead of making new ones on every state change.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Looks the bar up only when the cached field is empty. onStop clears the field, so the first
	 * call after a restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * A NONE status, or no bound cache service, falls back to the caller's default. For example,
	 * with the service reporting NONE and a default of PLAYING the result is PLAYING, but a
	 * service status of STREAMING is returned unchanged.
	 */
	private CacheState resolveCacheState(String fromUri, CacheState defaultState) {
		CacheState state = CacheState.NONE;
		if (audioCacheService != null)
			state = audioCacheService.getStatus(fromUri);
		if (state == CacheState.NONE)
			state = defaultState;
		return state;
	}

	/**
	 * A color of -1 means use the color of the toolbar theme style. If that attribute is missing,
	 * activeColor keeps its earlier value. The play and pause images are tinted with SRC_IN, so
	 * only their shapes take the color, and the five texts take it as their text color.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			//	No color given, take it from the toolbar theme
			int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attrId != 0)
				activeColor = ThemeUtils.getColorFromStyle(ThemeUtils.resolveStyle(this, attrId));
		} else
			activeColor = color;

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null)
			currentText.setTextColor(activeColor);

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(activeColor);

		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null)
			totalText.setTextColor(activeColor);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(activeColor);

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(activeColor);
	}

	/**
	 * The service is started before binding, so it keeps running after onStop unbinds. When a
	 * connection already exists, onServiceConnected will not fire again, so the view is synced
	 * here instead.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			syncWithService();
	}

	/**
	 * Adds the entry only when no item with that id is present, so calling it twice for one id
	 * leaves a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
	}

	/**
	 * STOPPED and READY clear the text rather than showing a label; every other state shows the
	 * label that CacheState gives for this context.
	 */
	private void setStatusText(CacheState status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Needs a URI, the cache service and a playlist, and does nothing otherwise. The player's
	 * position is stored with the state only when the audio service is bound and reports a
	 * position other than -1; otherwise only the state is stored.
	 */
	private void storeCacheStatus(String uri, CacheState state) {
		if (uri != null && audioCacheService != null && playlist != null) {
			int position;
			if (audioService != null)
				position = audioService.getPosition();
			else
				position = -1;
			if (position != -1)
				audioCacheService.setStatus(uri, position, state);
			else
				audioCacheService.setStatus(uri, state);
		}
	}

	/**
	 * Does nothing without a playlist or a valid trackIndex. A local or cached track, or a
	 * downloadable track already in the cache, is sent to the audio service as a PLAY intent. An
	 * uncached downloadable track is streamed in STREAM mode and otherwise downloaded with
	 * autoplay. A remote track that is stream-only or not downloadable reaches none of these
	 * branches.
	 */
	private void startPlayback(PlaybackMode playbackMode) {
        int position;

		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// The playlist and player type are set on the service before the PLAY intent is sent, so
		// the TRACK_INDEX in the intent indexes this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem track = playlist.getItem(trackIndex);
		if (track != null) {

			if (track.isLocal() || track.isCached()) {
				//	Play local file
				Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
				// The seek bar holds the position restored from the cache or set by the user, so
				// playback starts there. The same value is written back to the cache under the
				// track URI.
				position = getSeekPosition();
				intent.putExtra("com.mivorio.dev459376.app768917.extra.SEEK_TO", position);
				if (audioCacheService != null)
					audioCacheService.setProgress(track.uri, position);
				setStatusText(CacheState.PLAYING);
				startAndBind(intent);
			} else if (!track.isStreamOnly() && track.isDownloadable()) {
				if (audioCacheService != null) {
					if (audioCacheService.isCached(track.uri)) {
						//	Play file from cache
						Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
						position = getSeekPosition();
						intent.putExtra("com.mivorio.dev459376.app768917.extra.SEEK_TO", position);
						audioCacheService.setProgress(track.uri, position);
						// STREAMING is shown only when the service's current item is this same URI
						// and the service reports that it is streaming; any other case shows
						// PLAYING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							setStatusText(CacheState.STREAMING);
						else
							setStatusText(CacheState.PLAYING);
						startAndBind(intent);
					} else if (playbackMode == PlaybackMode.STREAM) {
						//	Stream file
						Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
						position = getSeekPosition();
						intent.putExtra("com.mivorio.dev459376.app768917.extra.SEEK_TO", position);
						audioCacheService.setProgress(track.uri, position);
						// The reverse of the cached case: PLAYING is shown only when the service
						// already has this URI loaded from the cache, and any other case shows
						// STREAMING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached())
							setStatusText(CacheState.PLAYING);
						else
							setStatusText(CacheState.STREAMING);
						startAndBind(intent);
					} else if (canDownload(track.uri)) {
						//	Download and cache file
                        String fromUri = track.uri;
                        // An empty or null URI silently skips the download. The stored progress
                        // lets the autoplay branch of AudioCacheServiceReceiver resume from this
                        // position once the file arrives.
                        if (fromUri != null && fromUri.length() > 0) {
                            if (StorageUtils.isStorageAvailable()) {
                                position = getSeekPosition();
                                audioCacheService.setProgress(track.uri, position);
                                // The third argument matches the AUTOPLAY extra that the menu
                                // handlers' intent fallback uses for download-and-play. A false
                                // return only shows a toast and leaves the status unchanged.
                                if (!audioCacheService.download(fromUri, false, true))
                                    Toast.makeText(Podcast31018_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(Podcast31018_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
					}
				} else
					Toast.makeText(Podcast31018_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons, and points the container's click at the
	 * action that button stands for, so tapping anywhere on the controls toggles playback.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * False when the cache service is unbound. Also false when the URI is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; for example, NONE, CANCELLED or ERROR allow a download.
	 */
	private boolean canDownload(String uri) {
		boolean can = false;

		if (audioCacheService != null) {
			CacheState state = audioCacheService.getStatus(uri);
			if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING)
				can = true;
		}

		return can;
	}

	/**
	 * An index with no playlist item leaves the activity unchanged. trackIndex is set first
	 * because getCurrentUri, which the status, menu and playback-state code below relies on, reads
	 * it.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String pubDate = "";
                // A date that DateParser can read is shown relative to now, abbreviated and at
                // minute resolution; a date it cannot read is shown as the raw string.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date parsed = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (parsed != null)
                        pubDate = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        pubDate = item.pubDate;
                }

				//	No artist line is shown for podcast episodes
				String artist = "";

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				// The label gets a one-based position; for index 2 in a playlist of 10 items it is
				// formatted with 3 and 10.
				if (this.trackIndex != -1 && playlist != null) {
					String trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackLabel);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				// An empty date hides the date view instead of showing a blank line.
				if (pubDate != null && pubDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description text; an empty one is shown as
					// it is.
					if (description != null)
						descriptionText.setText(description);
					else
						descriptionText.setText(getString(R.string.no_description));
				}

				TextView artistHead = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// artist is always empty here, so this check always takes the else branch and
				// hides the heading, the divider line and the artist text.
				if (artist != null && artist.length() > 0) {
					if (artistHead != null)
						artistHead.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHead != null)
						artistHead.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// The cache status and saved position are applied before the service state below,
				// so a bound service that is playing can then override the status and position
				// with its own.
				refreshCacheState(item.uri);
				restoreSavedPosition(item.uri);

				// item.duration is scaled by 1000 to match the milliseconds the service reports; a
				// duration of 1800 gives a maximum of 1800000. A duration of 0 or less leaves the
				// total time and the maximum unchanged.
				if (item.duration > 0) {
					setTotalTimeText(FormatUtils.formatDuration(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
					
				updateGoToTrackItem();
				updateDownloadMenuItems();

				// Uses the same state handling as the STATE_CHANGED broadcast, so opening a track
				// while the service is active shows its state at once instead of waiting for the
				// next broadcast.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());

					PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == PlaybackState.Playing) {
						syncWithService();
						stopTimeBlink();
						setStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						startTimeBlink();
						setStatusText(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						stopTimeBlink();
						setStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						// Buffering is shown only for downloadable items that the cache does not
						// hold; otherwise the status text from above stays.
						stopTimeBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(this.trackIndex);
							if (currentItem != null && currentItem.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ThemeResolver.getName(this, podcastId)).append(")");
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen, whichever
	 * track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;

        if (audioCacheService != null) {
            CacheState state = audioCacheService.getStatus(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
                result = true;
        }

		return result;
	}

	/**
	 * Like isPlaylistActive, but the service's current index must also be the displayed track.
	 */
	private boolean isCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty name never matches, so a broadcast without a file name is ignored.
	 */
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
	}

	/**
	 * Acts only when the service is on this playlist and this track. The cache status is set to
	 * PAUSED before the PAUSE intent is sent; the button change waits for the STATE_CHANGED
	 * broadcast.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
				startService(new Intent("com.mivorio.dev459376.app768917.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null)
			position = seekBar.getProgress();
		return position;
	}

	private void refreshCacheState(String uri) {
		if (audioCacheService != null)
			setStatusText(audioCacheService.getStatus(uri));
	}

	/**
	 * Returns an empty string when there is no valid track, so the URI comparisons in the
	 * receivers fail rather than match.
	 */
	private String getCurrentUri() {
		return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
	}

	/**
	 * Only a stored position above 0 is applied, so a track with no saved progress keeps the seek
	 * bar where it is.
	 */
	private void restoreSavedPosition(String uri) {
		int position;

		if (audioCacheService != null) {
			position = audioCacheService.getProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatTime(position));
			}
		}
	}

	/**
	 * The item is shown when the service plays this playlist and its current index differs from
	 * the displayed track. The menu is invalidated only when visibility actually changes, to avoid
	 * rebuilding it on every call.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean visible = goToTrackItem.isVisible();
			boolean showItem = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);

			if (visible != showItem) {
				goToTrackItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(totalTimeText);
	}

	/**
	 * Compares each wanted visibility with the current one and invalidates the menu once, and only
	 * if something changed. Download needs a downloadable, uncached item for which canDownload is
	 * true. Cancel needs DOWNLOADING here, while onPrepareOptionsMenu also accepts QUEUED. Delete
	 * needs a downloadable item that is cached.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidate = false;
		boolean visible;

		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean canBeDownloaded = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				canBeDownloaded = item.isDownloadable();
				if (canBeDownloaded)
					if (audioCacheService.isCached(uri))
						canBeDownloaded = false;
			}

			if (this.downloadItem != null) {
				visible = this.downloadItem.isVisible();
				boolean doDownload = canBeDownloaded && canDownload(uri);
				if (visible != doDownload) {
					downloadItem.setVisible(doDownload);
					invalidate = true;
				}
			}

			if (this.cancelDownloadItem != null) {
				visible = this.cancelDownloadItem.isVisible();
				boolean doCancel = false;
				if (canBeDownloaded)
					if (audioCacheService != null)
						if (audioCacheService.getStatus(uri) == CacheState.DOWNLOADING)
							doCancel = true;
				if (visible != doCancel) {
					cancelDownloadItem.setVisible(doCancel);
					invalidate = true;
				}
			}

			if (this.deleteItem != null) {
				visible = this.deleteItem.isVisible();
				boolean doDelete = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri());
				if (visible != doDelete) {
					deleteItem.setVisible(doDelete);
					invalidate = true;
				}
			}
		} else {
			// Without the cache service or a playlist, nothing about the download state is known,
			// so all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(currentTimeText);
	}

	/**
	 * Resets only the displayed position; the progress stored in the cache service is left as it
	 * is.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up again on every call. With the service on this track and loaded, the
	 * maximum, position and total come from the service; otherwise the position saved in the cache
	 * is shown. The seek listener is installed again on each call and replaces the earlier one.
	 */
	private void syncWithService() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

			if (audioService.isLoaded() && currentTrack) {
				// The maximum is set before the progress so that a position past the previous
				// maximum is not clamped.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTimeText(FormatUtils.formatTime(duration));
				else
					setTotalTimeText("0:00");

				// Starts the once-per-second position refresh only while playing; a paused track
				// keeps its last position.
				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(FormatUtils.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else
					seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				// Only user drags act. The service seeks only when this track is its current one,
				// but the time text and the stored progress always change, so a later play starts
				// at the dragged position.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
							audioService.seekTo(progress);
						setCurrentTimeText(FormatUtils.formatTime(progress));
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentUri(), progress);
					}
				}
			});

			// The buttons show pause only when the service is playing this very track; playing
			// another track shows play.
			boolean isPlaying = audioService.isPlaying() && currentTrack;
			updatePlayButtons(isPlaying);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service is playing. One pass still runs while
     * paused, but it does not post again, so the chain ends at the first tick after playback
     * pauses or stops.
     */
    private final Runnable positionUpdater = new Runnable() {
		public void run() {
			boolean currentTrack;

			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

				if (currentTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			}
		}
	};

	//	Toggles the current time text on every tick while paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public void run() {
			// Does nothing until the time text has been found by setCurrentTimeText, so no blink
			// happens before the first time update.
			if (timeCurrentText != null) {
				if (blinkVisible)
					timeCurrentText.setVisibility(View.VISIBLE);
				else
					timeCurrentText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The timer toggles the time text through the runnable above until stopTimeBlink is called.
	 */
	private void startTimeBlink() {
		if (blinkTask != null)
			blinkTask.start();
	}

	/**
	 * Stops the timer only once the time text is known, and then forces the text visible, so a
	 * stop never leaves it hidden halfway through a blink.
	 */
	private void stopTimeBlink() {
		if (blinkTask != null) {
			if (timeCurrentText != null) {
				blinkTask.stop();
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Gets the service object from the binder's reference; if that reference is empty, the binding
	 * stays unmarked and nothing is synced. With a playlist already loaded, it decides whether to
	 * hand that playlist to the service or adopt the service's copy. With none loaded, it adopts
	 * the service's playlist when that playlist came from this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			if (audioService != null) {
				audioBound = true;
				syncWithService();

				//	If a playlist was left in queue, set the playlist now
				if (playlist != null) {
					boolean setNewPlaylist = false;

					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.size() == 0) {
						//	The service has no playlist
						//	Set playlist
						setNewPlaylist = true;
					} else if (!playlist.isSamePlaylist(serviceList)) {
						//	The service has a different playlist
						if (serviceList.playbackState != PlaybackState.Preparing && serviceList.playbackState != PlaybackState.Playing && serviceList.playbackState != PlaybackState.Paused) {
							//	The service playlist isn't active
							//	Set playlist
							setNewPlaylist = true;
						}
					} else {
						//	Same playlist with possible different state
						playlist = serviceList;
					}

					// The playlist is handed over only when the service had none or was idle on
					// another one, so a track that another screen is playing is not interrupted.
					if (setNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the menu so onPrepareOptionsMenu sees the now-bound service when it
					// sets the go-to-track item.
					supportInvalidateOptionsMenu();

					if (audioService != null) {
						// When the service is paused on the displayed track, the time starts
						// blinking at once instead of waiting for the next state broadcast.
						if (playlist.getCurrentIndex() == trackIndex) {
							if (audioService.playbackState == PlaybackState.Paused) {
								AudioItem currentFile = playlist.getCurrentItem();
								if (currentFile != null && currentFile.isSameItem(audioService.getCurrentItem()))
									startTimeBlink();
							}
						}
					}
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String activityClassName = Podcast31018_Episode.this.getClass().getName();
							// The service's playlist is adopted when its stored activity name
							// equals this class name or is contained in it; the service's current
							// index then becomes the displayed track.
							if (activityClassName.equals(serviceList.activityName) || activityClassName.contains(serviceList.activityNameFragment)) {
								playlist = serviceList;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// Only the reference and the bound flag are cleared; every later use of audioService
		// checks for null.
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		// Asks the service to load this podcast's cache file; the LOADED broadcast for that file
		// name later refreshes the download items.
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			audioCacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.requestFile("Podcast31018_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheState(item.uri);

						// The saved position is restored only when this track is not the service's
						// current one; otherwise syncWithService has already shown the live
						// position.
						boolean sameTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!sameTrack)
							restoreSavedPosition(item.uri);
					}

					updateDownloadMenuItems();
				}
			}
		}

		// Clears the reference; the menu and playback code treat a null cache service as
		// unavailable or fall back to intents.
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();
    }

	/**
	 * Inflates audio_episode_main, whose view ids every lookup in this class uses.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Reads playbackMode when clicked, so a preference change loaded in onStart applies to the
	 * next tap.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    /**
     * Wires the play and pause buttons and their container to the click listeners and to the
     * long-press context menu. trackIndex comes back from the saved state; the playlist itself,
     * and loading of the track, come in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31018_activity_title);

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The id is looked up by this activity's podcast key and is kept on later calls because it
		// is no longer -1.
		if (podcastId == -1)
			podcastId = ThemeResolver.getId(this, "com.mivorio.dev459376.app768917.Podcast31018");

		if (savedInstanceState != null) {
			// A missing "Track" key reads as 0, so a bundle without it selects the first episode.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);	//	Values are ready, load\prepare track
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31018_PlaylistManager.getCachedPlaylist();
				loadTrack(index);
			}
		}

		// The banner goes into contentAdLayout from the inflated layout.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 selects the toolbar theme color until onToolbarSwatchReady supplies a swatch color.
		applyTheme(-1);
	}

	/**
	 * Replaces the playlist only when the manager has one cached, and loads the new index only
	 * when the intent carries one; an intent without TRACK_INDEX keeps the current episode.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast31018_PlaylistManager.getCachedPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				loadTrack(index);
		}
	}

	/**
	 * Only the track index is saved; the playlist is loaded again from
	 * Podcast31018_PlaylistManager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * A saved or already loaded trackIndex wins over the intent's TRACK_INDEX. Binding is guarded
	 * by both flags, and each receiver is registered only if its field is null, so repeated starts
	 * register once. The final sync does nothing until the audio service has connected, and
	 * onServiceConnected then calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast31018_PlaylistManager.getCachedPlaylist();

	        playlist = Podcast31018_PlaylistManager.getCachedPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1)
				loadTrack(trackIndex);	//	Values are ready, load\prepare track
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The requested flag covers the time between bindService and onServiceConnected, so a
		// second onStart in that window does not bind twice.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// The START action with player type 2 goes only to bindService here; starting the
			// service with an intent happens later in startAndBind.
			Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			// STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR are handled by
			// AudioServiceReceiver; NOW_PLAYING_TEXT_CHANGED is received but ignored.
			IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev459376.app768917.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev459376.app768917.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev459376.app768917.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev459376.app768917.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null) {
			// The downloader's DOWNLOADED action is registered, but FileDownloaderReceiver only
			// handles PROGRESS, CANCELLED and ERROR; completion is handled through the cache
			// service's DOWNLOADED broadcast.
			IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev459376.app768917.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
		}
		
		if (audioCacheReceiver == null) {
			// All eight cache actions here are handled by AudioCacheServiceReceiver.
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR");
			audioCacheFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, audioCacheFilter);
		}
		
		syncWithService();
	}

	/**
	 * The cache file is saved directly when the cache service is bound, and otherwise through a
	 * SAVE_CACHE intent. Both services are unbound even if only a bind was requested, and all
	 * flags are reset so onStart binds again. The cached statusText and seekBar views are cleared
	 * so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
        super.onStop();

		if (audioCacheService != null)
			audioCacheService.saveCache("Podcast31018_cache.dat");
		else {
			Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev459376.app768917.extra.FILENAME", "Podcast31018_cache.dat");
			startService(intent);
		}

        if (audioBound || audioBindRequested) {
        	unbindService(audioConnection);
        	audioBound = false;
        	audioBindRequested = false;
        	audioService = null;
        }

        if (audioCacheBound || audioCacheBindRequested) {
        	unbindService(audioCacheConnection);
        	audioCacheBound = false;
        	audioCacheBindRequested = false;
        	audioCacheService = null;
        }

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	/**
	 * finish is called before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
        super.onBackPressed();
	}
	
	/**
	 * The parent class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Keeps references to the four items that updateGoToTrackItem, updateDownloadMenuItems and
	 * onPrepareOptionsMenu toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With the share action enabled, the item is pinned to the toolbar and given the share
		// icon; otherwise it is removed from the menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to item is shown only when the service holds the same playlist and that
		// playlist's current index is set and differs from the displayed track.
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				boolean different = index != trackIndex;
				boolean visible = sameList && index != -1 && different;
				goToTrackItem.setVisible(visible);
			} else
				goToTrackItem.setVisible(false);
		}

		// Same visibility rules as updateDownloadMenuItems, except that downloadsEnabled is
		// checked and cancel is also shown for QUEUED items.
		if (!downloadsEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		} else {
			String uri = getCurrentUri();
			boolean canBeDownloaded = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				canBeDownloaded = item.isDownloadable();
				if (canBeDownloaded)
					if (audioCacheService.isCached(uri))
						canBeDownloaded = false;
			}

			if (this.downloadItem != null)
				downloadItem.setVisible(canBeDownloaded && canDownload(uri));

			if (this.cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canBeDownloaded && isQueuedOrDownloading(uri));

			if (this.deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri()));
		}
			
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Download and delete fall back to intents to the cache service when it is unbound; cancel
	 * does nothing then. Rewind and stop act only when the service plays this playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					int newIndex = playlist.getCurrentIndex();
					if (newIndex != -1)
						loadTrack(newIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false, false);
                else {
                    Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);
                    startService(intent);
                }
				break;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				break;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteFile(getCurrentUri());
                else {
                    Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
				break;
			// Rewind seeks the service to 0 and clears the stored progress of the playlist's
			// current item. The seek bar is reset only if that item is the displayed one.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev459376.app768917.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;
			// The shared text is the title, then a parenthesised part with author, album and date,
			// then the URI. For example, title "Ep 5" with author "Host", no album and a readable
			// date gives "Ep 5 (Host, <date>) <uri>". Without a playlist, the screen title is
			// shared instead.
			case R.id.share: {
				String shareText = "";
				String pageTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String author = audioItem.author;
						String album = audioItem.album;
						String pubDate = audioItem.pubDate;

						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;

						if (hasAuthor || hasAlbum || hasPubDate) {
							title += " (";

							if (hasAuthor) {
								title += author;
								if (hasAlbum)
									title += ", " + album;
								if (hasPubDate) {
									final Date parsedDate = DateParser.parse(pubDate);
									if (parsedDate != null) {
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasPubDate) {
									final Date parsedDate = DateParser.parse(pubDate);
									if (parsedDate != null) {
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								final Date parsedDate = DateParser.parse(pubDate);
								if (parsedDate != null) {
									title += DateUtils.formatDateTime(this, parsedDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title += ")";
						}

						shareText = title + " " + audioItem.uri;
					}
				} else
					shareText = pageTitle;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
		 		break;
			}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Entries are added only when the cache service and a playlist are available. A downloadable
	 * item that is not cached offers download, cancel, stream, pause and stop according to its
	 * status; a cached or non-downloadable item offers play, pause and stop. Rewind and delete are
	 * added in either case when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentUri())) {
					//	File not cached and downloadable
					if (downloadsEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentUri()))
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

					if (audioCacheService != null) {
						String uri = getCurrentUri();
						CacheState state = audioCacheService.getStatus(uri);
						// Stream is offered unless the URI is already streaming, downloading,
						// downloaded, playing or paused.
						boolean canPlay = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED ;
						if (canPlay)
							addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
					}

					// isCurrentTrack is checked first and is false without a bound service, so
					// audioService is never dereferenced while null here.
					if (isCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

					if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				} else if (audioService != null) {
					//	File cached or not downloadable
					if (!isCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					if (isCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				} else if (!isCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);

				// Rewind is offered only when the bar shows a position past 0.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

				if (audioCacheService.isCached(getCurrentUri()))
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * MENU_PLAY uses the preferred playback mode, while MENU_STREAM always streams. Download and
	 * delete fall back to intents when the cache service is unbound; cancel does nothing then.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case MENU_PLAY:
				startPlayback(this.playbackMode);
				getActivityTitleForAnalytics();
				break;
			case MENU_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false, false);
                else {
                    Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);
                    startService(intent);
                }
				break;
			// Download-and-play sets autoplay, so the DOWNLOADED broadcast starts playback from
			// the position stored for this URI.
			case MENU_DOWNLOAD_AND_PLAY:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false, true);
                else {
                    Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", true);
                    startService(intent);
                }
				getActivityTitleForAnalytics();
				break;
			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				break;
			case MENU_REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			case MENU_PAUSE:
				// Checked again here because the service may have moved to another track since the
				// menu was built.
				if (isCurrentTrack())
					pausePlayback();
				break;
			case MENU_STOP:
				if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev459376.app768917.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;
			case MENU_DELETE:
				if (audioCacheService != null)
					audioCacheService.deleteFile(getCurrentUri());
                else {
                    Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
			case MENU_STREAM:
				startPlayback(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			default:
				result = super.onContextItemSelected(item);
		}
		
		return result;
	}

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31018_activity_title);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A primary color of -1 leaves the control and header backgrounds unchanged. The secondary
	 * color goes to applyTheme, where -1 again means use the toolbar theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControls != null)
	        	musicControls.setBackgroundColor(toolbarColor);

	        LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
	        if (episodeHeader != null)
	        	episodeHeader.setBackgroundColor(toolbarColor);
		}

		applyTheme(secondaryColor);
	}

	/**
	 * Reacts to audio service broadcasts. State changes count only for player type 2 when this
	 * playlist's current index is the displayed track and the broadcast's item is that same item;
	 * any other state broadcast resets the shown progress and shows play.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED".equals(action)) {
                boolean shouldResetProgress = true;

				String state = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev459376.app768917.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && currentItem != null) {
					if (playlist.getCurrentIndex() == trackIndex) {
						if (currentItem.isSameItem(playlist.getCurrentItem())) {
                            shouldResetProgress = false;

                            // The STATE extra must be the name of a PlaybackState constant;
                            // Enum.valueOf throws for any other value, including null.
                            PlaybackState playbackState = PlaybackState.valueOf(state);
							boolean isPlaying = playbackState == PlaybackState.Playing;
							updatePlayButtons(isPlaying);

							if (playbackState == PlaybackState.Playing) {
								syncWithService();
								stopTimeBlink();
								setStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
							} else if (playbackState == PlaybackState.Paused) {
								startTimeBlink();
								setStatusText(CacheState.PAUSED);
							} else if (playbackState == PlaybackState.Stopped) {
								resetProgress();
								stopTimeBlink();
								setStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
							} else if (playbackState == PlaybackState.Preparing) {
								stopTimeBlink();
								if (playlist != null) {
									AudioItem currentFileItem = playlist.getItem(trackIndex);
									if (currentFileItem != null && currentFileItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(currentFileItem.uri)))
										setStatusMessage(getString(R.string.buffering));
								}
							}

							if (PlaybackState.valueOf(state) == PlaybackState.Playing)
								updateGoToTrackItem();
						}
					}
				}

				// Any state broadcast that is not about the displayed track clears its progress
				// and blink, because the displayed track is then not the one playing.
				if (shouldResetProgress) {
					resetProgress();
					updatePlayButtons(false);
					stopTimeBlink();
				}
			} else if ("com.mivorio.dev459376.app768917.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILE");
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.mivorio.dev459376.app768917.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev459376.app768917.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//	Nothing shown for the now playing text
			} else if ("com.mivorio.dev459376.app768917.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", -1);
				// Only a change in this playlist is followed. The default of -1 differs from any
				// loaded index, so such a broadcast without TRACK_INDEX also reaches loadTrack.
				if (newIndex != trackIndex && isPlaylistActive())
					loadTrack(newIndex);
			} else if ("com.mivorio.dev459376.app768917.broadcast.ERROR".equals(action)) {
				// Shown only while the service is bound; an error broadcast after unbinding is
				// ignored.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts for the displayed URI only; any other URI is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app768917.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long bytesCopied = intent.getLongExtra("com.mivorio.dev459376.app768917.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.mivorio.dev459376.app768917.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows copied and total sizes and the bar
					// shows the ratio in kilobyte units. The bar hides itself once the progress
					// reaches its maximum. Without a total, only the copied size is shown.
					if (bytesTotal > 0) {
						setStatusMessage(FormatUtils.formatBytesProgress(context, bytesCopied, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));

						int progress = FormatUtils.toProgressKb(bytesCopied);
						int maxSize = FormatUtils.toProgressKb(bytesTotal);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(maxSize);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < maxSize ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(FormatUtils.formatBytes(context, bytesCopied, context.getString(R.string.downloading_x_bytesize)));
					}

					// The menu is refreshed on every progress tick so download and cancel follow
					// the cache status as it changes.
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev459376.app768917.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev459376.app768917.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown inside the error_message
					// text; otherwise the generic error label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Finds the bar lazily, like the progress handler, so it can be hidden even before any
	 * progress arrived.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Handles cache service broadcasts. LOADED counts only for this podcast's cache file; every
	 * other action counts only for the displayed URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
				if (filename != null && filename.equals("Podcast31018_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
					updateDownloadMenuItems();
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev459376.app768917.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateDownloadMenuItems();

					// With autoplay, playback is started through startAndBind; otherwise the item
					// is marked DOWNLOADED, together with the player's position when one is
					// available.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent audioIntent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheState.PLAYING);
						// Playback resumes from the position stored when the download was asked
						// for; the player's own position may belong to another track.
						if (audioCacheService != null) {
							audioCacheService.setStatus(fromUri, CacheState.PLAYING);
							// Math.max turns a negative stored progress into 0; for example, a
							// stored -1 starts playback at 0.
							audioIntent.putExtra("com.mivorio.dev459376.app768917.extra.SEEK_TO", Math.max(audioCacheService.getProgress(fromUri), 0));
						}
						audioIntent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);

						startAndBind(audioIntent);
					} else {
						setStatusText(CacheState.DOWNLOADED);
						storeCacheStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4500 ms. After that, the status shows playing
					// or paused from the service, or otherwise the cache status, and the menu is
					// refreshed.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusText(CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheState.PAUSED);
									else {
										if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
								} else {
									if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentUri()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast31018_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheState.ERROR);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String stateText = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.STATUS");
					if (stateText != null) {
						CacheState state = CacheState.valueOf(stateText);
						setStatusText(state);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
