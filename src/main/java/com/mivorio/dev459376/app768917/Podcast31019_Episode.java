/*
 * Shows one episode of a podcast playlist and drives its playback and download through two bound
 * services: an AudioService that plays and an AudioCacheService that keeps downloaded files,
 * statuses and stored positions. onStart picks the playlist and track, binds both services and
 * registers three broadcast receivers, and onStop saves the cache file, unbinds and unregisters
 * them. The shared fields playlist, trackIndex, audioService and cacheService decide the labels,
 * buttons and menu items, and showTrack and updateSeekBar redraw them from that state. Clicks and
 * menu choices call a bound service directly, or send it an intent when it is not bound yet.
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
import android.os.Build;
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

import java.util.Date;

public class Podcast31019_Episode extends MivorioActivity
{
/**
 * Static, so one checker serves every instance of this page; isParentReachable asks it with the
 * "material" key.
 */
private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

/**
 * -1 means the id has not been looked up yet; onCreate resolves it once through
 * ThemeResolver.getId and showTrack reads it to build a name.
 */
int analyticsId = -1;

/**
 * Flipped by the blinker on each tick, so the current time alternates between shown and hidden
 * while playback is paused.
 */
private boolean blinkOn;
private BlinkTimer blinker;
private View buttonsView;
private AudioCacheService cacheService;
private AudioCacheServiceReceiver cacheReceiver;
/**
 * cacheBindRequested is set when bindService is called and cacheBound once the connection arrives.
 * onStart binds only when both are false, and onStop unbinds when either is true, so a bind still
 * pending at stop is released too.
 */
private boolean cacheBound;
private boolean cacheBindRequested;
private MenuItem cancelDownloadItem;
private MenuItem deleteItem;
private MenuItem downloadItem;
private ProgressBar downloadProgress;
/**
 * Static and shared by all instances; when false, the download, cancel and delete options items
 * and the download context entries stay hidden.
 */
private static boolean downloadEnabled = true;
private FileDownloaderReceiver fileDownloaderReceiver;
private MenuItem gotoTrackItem;
private ImageButton pauseButton;
private Podcast31019_Episode.PauseClickListener pauseListener;
private ImageButton playButton;
private Podcast31019_Episode.PlayClickListener playListener;
private AudioService audioService;
private AudioServiceReceiver audioReceiver;
/**
 * Same pair as the cache flags: requested marks a bindService call, bound marks a live connection.
 */
private boolean serviceBound;
private boolean serviceBindRequested;
private ServiceConnection serviceConnection;
private ServiceConnection cacheServiceConnection;
private Playlist playlist;
private SeekBar seekBar;
private Runnable seekUpdater;
private TextView statusText;
private TextView currentTimeText;
private TextView totalTimeText;
/**
 * -1 means no track is shown. It changes only in showTrack, and only when the playlist has an item
 * at the new index; onSaveInstanceState stores it under "Track".
 */
private int trackIndex = -1;
private boolean shareEnabled = true;
private int toolbarColor;
/**
 * Starts as STREAM and is replaced on each onStart by the preferred play mode; the play button and
 * context entry 15 pass it to playWithSource.
 */
private PlaybackMode playbackSource = PlaybackMode.STREAM;

/**
 * Created with the constructing thread's looper and used to restore the status label some seconds
 * after a delete.
 */
private final Handler uiHandler = new Handler();
/**
 * Kept until applyToolbarColor replaces it from the theme or from the toolbar swatch.
 */
private int tintColor = 0xdfffffff ;

public Podcast31019_Episode()
{
	// Polls the service once a second while it plays. It writes the position only when the service
	// is on this page's playlist and track, and it reposts itself only while isPlaying is true, so
	// a pause or stop ends the loop until updateSeekBar posts it again.
	seekUpdater = new Runnable()
	{	@Override
		public void run()
	{
		if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
		{
			boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
			
			if (isCurrentTrack)
			{
				int progress = audioService.getPosition();
				// A position of 0 or less, such as before the player has a position, is shown as
				// 0:00 rather than formatted.
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatTime(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(seekUpdater, 1000);
		}
	}
	
	};

	// Decides on connect who owns the playlist. Same playlist as the service: the page takes the
	// service's instance so its current index and state match. A different one: the page's
	// replaces it only when the service is not preparing, playing or paused. An empty or missing
	// service playlist is always replaced. A busy foreign playlist is left alone.
	serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder; when its reference yields null the
			// page stays unbound and nothing below runs.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService != null)
			{
				serviceBound = true;
				// Runs before the playlist is reconciled, so it reflects whatever playlist the
				// page held when the connection arrived.
				updateSeekBar();

				if (playlist != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(audioServicePlaylist))
							playlist = audioServicePlaylist;
						else if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing
								&& audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing
								&& audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							// Player type 2 is the value this page also sends in its START and
							// PLAY intents.
							audioService.playerType = 2;
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					{
						// Rebuilds the options menu so the goto and download items follow the
						// playlist just chosen.
						supportInvalidateOptionsMenu();
					}
					// Reopening the page on the paused current track resumes the blinking time,
					// provided the service's current item is this same episode.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex
							&& audioService.playbackState == AudioService.PlaybackState.Paused)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null)
						{
							if (playlistItem.isSameItem(audioService.getCurrentItem()))
							{
								startBlinking();
							}
						}
					}
				}
				else
				{
					// With no playlist of its own, the page adopts the service's only when the
					// service runs player type 2 and its playlist names this activity, either by
					// exact class name or by a fragment contained in it, then shows the service's
					// current track.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null && audioServicePlaylist.size() > 0)
					{
						if (audioService.getPlayerType() == 2)
						{
							String activityClassName = Podcast31019_Episode.this.getClass().getName();
							if (activityClassName.equals(audioServicePlaylist.activityName)
									|| activityClassName.contains(audioServicePlaylist.activityNameFragment))
							{
								playlist = audioServicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// serviceBindRequested stays set here, so onStart does not bind again until onStop has
			// unbound and cleared it.
			serviceBound = false;
			audioService = null;
		}
	};
	// The cache file is requested before any status or progress lookup below. onStop saves it under
	// the same name.
	cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// cacheBound is marked true even when the reference yields null, so onStop still
			// unbinds this connection.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			if (cacheService != null)
			{
				// Asks the cache service for this page's own cache file, the same name onStop
				// saves and the LOADED broadcast is matched against.
				cacheService.requestFile("Podcast31019_cache.dat");
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null)
					{
						updateCacheStatus(playlistItem.uri);
						// When the audio service is on this track, the seek bar takes the live
						// position from it, so the stored one is restored only for other tracks or
						// when no audio service is bound.
						if (audioService != null)
						{
							boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex;
							if (!isCurrentTrack)
								restoreCachedProgress(playlistItem.uri);
						}
						else
							restoreCachedProgress(playlistItem.uri);
					}
					// The menu items can be decided only now that the cache status is known.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Unlike the audio connection, cacheBindRequested is not cleared here either; onStop
			// resets both.
			cacheBound = false;
			cacheService = null;
		}
	};
	playListener = new PlayClickListener();
	pauseListener = new PauseClickListener();
	blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkOn)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
}

@Override
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Podcast31019_activity_title);
}

@Override
protected String getActivityTypeForAnalytics()
{
	return "Podcast Episode";
}

/**
 * The field is cleared in onStop, so the bar is looked up again after a restart.
 */
private SeekBar getSeekBar()
{
	if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
	return seekBar;
}

/**
 * True only when the service plays this very playlist and is positioned on the track this page
 * shows; for example service on index 3 and page on 3 gives true, page on 2 gives false.
 */
private boolean isCurrentTrackActive()
{
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex;
}

/**
 * A null or empty uri never matches, and getCurrentUri returns "" when no valid track is shown, so
 * broadcasts arrive here without matching.
 */
private boolean isCurrentFile(String uri)
{
	return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
}

/**
 * False while no cache service is bound. Otherwise any state but QUEUED, DOWNLOADING, DOWNLOADED
 * or PLAYING allows a download; for example CANCELLED or ERROR gives true and DOWNLOADED gives
 * false.
 */
private boolean canDownload(String uri)
{
	boolean allowed = false;
	if (cacheService != null)
	{
		CacheItem.CacheState status = cacheService.getStatus(uri);
		allowed = !(status == CacheItem.CacheState.QUEUED)
				&& !(status == CacheItem.CacheState.DOWNLOADING) && !(status == CacheItem.CacheState.DOWNLOADED)
				&& !(status == CacheItem.CacheState.PLAYING);
	}
	return allowed;
}

/**
 * Checks only the playlist, not the track; stop and rewind use this, so they act even when the
 * service is on another track of the same playlist.
 */
private boolean isPlaylistActive()
{
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}

/**
 * Without a bound cache service this reports false, which hides the cancel entries.
 */
private boolean isQueuedOrDownloading(String uri)
{
	boolean queuedOrDownloading = false;
	if (cacheService != null)
	{
		CacheItem.CacheState status = cacheService.getStatus(uri);
		queuedOrDownloading = (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
	}
	return queuedOrDownloading;
}

@Override
protected boolean getHandleCustomWindowColor()
{
	return false;
}

@Override
public String[] getParentClassNamesArray()
{
	return getResources().getStringArray(R.array.activity_000_classes);
}

/**
 * Returns "" when there is no playlist or trackIndex is out of range, for example the -1 used
 * before any track is shown.
 */
private String getCurrentUri()
{
	return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
}

/**
 * When the cache service is bound it deletes directly; otherwise a DELETE intent carrying the uri
 * starts the service, so delete works before or without the bind.
 */
private void deleteCachedFile(String uri)
{
	if (cacheService != null)
		cacheService.deleteFile(uri);
	else
	{
		Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DELETE", null, this.getApplicationContext(),
				AudioCacheService.class);
		intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", uri);
		startService(intent);
	}
}

/**
 * Mirrors deleteCachedFile; playAfterDownload travels as the AUTOPLAY extra and comes back on the
 * DOWNLOADED broadcast, where the cache receiver starts playback.
 */
private void downloadFile(String uri, boolean playAfterDownload)
{
	if (cacheService != null)
		cacheService.download(uri, false, playAfterDownload);
	else
	{
		Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
				AudioCacheService.class);
		intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", playAfterDownload);
		startService(intent);
	}
}

/**
 * There is no intent fallback here, so without a bound cache service the call does nothing.
 */
private void cancelDownload(String uri)
{
	if (cacheService != null)
		cacheService.cancelDownload(uri);
}

/**
 * Sets each item's visibility and invalidates the menu only when one actually changed, which keeps
 * frequent download broadcasts from rebuilding the menu each time. For a downloadable, cached
 * episode: download and cancel hidden, delete shown. Without a cache service or playlist all three
 * are hidden.
 */
private void updateDownloadMenuItems()
{
	boolean isModified = false;
	if (cacheService != null && playlist != null)
	{
		String uri = getCurrentUri();
		AudioItem playlistItem = playlist.getItem(trackIndex);
		// Not downloadable, or already cached, rules out both download and cancel.
		boolean canBeDownloaded = playlistItem != null && playlistItem.isDownloadable() && !cacheService.isCached(uri);
		if (downloadItem != null)
		{
			boolean showDownload = canBeDownloaded && canDownload(uri);
			if (downloadItem.isVisible() != showDownload)
			{
				downloadItem.setVisible(showDownload);
				isModified = true;
			}
		}
		if (cancelDownloadItem != null)
		{
			// Here cancel follows DOWNLOADING only; onPrepareOptionsMenu uses
			// isQueuedOrDownloading when the menu is next prepared.
			boolean showCancel = canBeDownloaded && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
			if (cancelDownloadItem.isVisible() != showCancel)
			{
				cancelDownloadItem.setVisible(showCancel);
				isModified = true;
			}
		}
		if (deleteItem != null)
		{
			boolean showDelete = playlistItem != null && playlistItem.isDownloadable() && cacheService.isCached(getCurrentUri());
			if (deleteItem.isVisible() != showDelete)
			{
				deleteItem.setVisible(showDelete);
				isModified = true;
			}
		}
	}
	else
	{
		if (downloadItem != null && downloadItem.isVisible())
		{
			isModified = true;
			downloadItem.setVisible(false);
		}
		if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
		{
			isModified = true;
			cancelDownloadItem.setVisible(false);
		}
		if (deleteItem != null && deleteItem.isVisible())
		{
			isModified = true;
			deleteItem.setVisible(false);
		}
	}

	if (isModified) supportInvalidateOptionsMenu();
}

/**
 * Offers a jump when the service plays this playlist but its current index is another track; for
 * example service on 4 and page on 2 shows the item, page on 4 hides it.
 */
private void updateGotoMenuItem()
{
	if (gotoTrackItem != null)
	{
		boolean isVisible = gotoTrackItem.isVisible();
		boolean shouldBeVisible = audioService != null && trackIndex != -1
				&& isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
		if (isVisible != shouldBeVisible)
		{
			gotoTrackItem.setVisible(shouldBeVisible);
			supportInvalidateOptionsMenu();
		}
	}
}

@Override
protected boolean isDetailActivity()
{
	return true;
}

@Override
protected boolean isParentReachable()
{
	return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled()
{
	return true;
}

/**
 * finish runs first, then the base handling.
 */
@Override
public void onBackPressed()
{
	finish();
	super.onBackPressed();
}

/**
 * Ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel, 16
 * pause, 17 stop, 18 rewind, 14 stream regardless of preference, 15 play with the preferred
 * source, 19 delete. Any other id goes to the base class.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
{
	boolean handled = true;
	switch (item.getItemId())
	{
		case 11:
			downloadFile(getCurrentUri(), true);
			getActivityTitleForAnalytics();
			break;
		case 12:
			downloadFile(getCurrentUri(), false);
			break;
		case 13:
			cancelDownload(getCurrentUri());
			break;
		case 16:
			// Pause applies only when the service is on this page's track, so a long-press here
			// never pauses another episode.
			if (isCurrentTrackActive())
				pausePlayback();
			break;
		case 17:
			if (isPlaylistActive())
			{
				// Stop is always sent as an intent, even when the service is bound.
				startService(new Intent("com.mivorio.dev459376.app768917.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
			}
			break;
		case 18:
			if (isPlaylistActive())
			{
				// Rewinding also zeroes the stored progress, otherwise restoreCachedProgress would
				// move the bar back to the old position on the next showTrack. The bar is reset
				// only when this page shows the playing track.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null)
						cacheService.setProgress(playlistItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case 14:
			playWithSource(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			break;
		case 15:
			playWithSource(playbackSource);
			getActivityTitleForAnalytics();
			break;
		case 19:
			deleteCachedFile(getCurrentUri());
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
	}
	return handled;
}

/**
 * Looks up the controls, wires click listeners and registers them for long-press context menus,
 * then restores the track index, loads the banner and sets colors.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setToolbarTitle(R.string.Podcast31019_activity_title);

	if (playButton == null)
		playButton = (ImageButton) findViewById(R.id.play);
	if (playButton != null)
	{
		// Registering the buttons and their row for context menus makes a long-press open the menu
		// built in onCreateContextMenu.
		playButton.setOnClickListener(playListener);
		registerForContextMenu(playButton);
	}
	if (pauseButton == null)
		pauseButton = (ImageButton) findViewById(R.id.pause);
	if (pauseButton != null)
	{
		pauseButton.setOnClickListener(pauseListener);
		registerForContextMenu(pauseButton);
	}
	if (buttonsView == null)
		buttonsView = findViewById(R.id.buttons);
	if (buttonsView != null)
		registerForContextMenu(buttonsView);

	if (analyticsId == -1)
		analyticsId = ThemeResolver.getId(this, "com.mivorio.dev459376.app768917.Podcast31019");

	if (savedInstanceState != null)
	{
		// onSaveInstanceState always writes this key, so a restored page keeps the track it
		// showed, or -1 if none was shown.
		trackIndex = savedInstanceState.getInt("Track");

		if (playlist != null && trackIndex != -1)
		{
			showTrack(trackIndex);
		}
	}

	if (playlist != null)
	{
		if (trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31019_PlaylistManager.getCurrentPlaylist();
				showTrack(selectedIndex);
			}
		}
	}

	AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	// Hardware volume keys adjust the music stream while this page is in front, even when nothing
	// plays.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// -1 takes the tint from the theme; onToolbarSwatchReady may replace it later.
	applyToolbarColor(-1);
}

/**
 * Skips ids already present, so adding the same entry from two branches does not duplicate it.
 */
private static void addMenuItem(ContextMenu menu, int menuId, int titleResource)
{
	if (menu.findItem(menuId) == null)
	{
		menu.add(Menu.NONE, menuId, Menu.NONE, titleResource);
	}
}

/**
 * Splits on whether the episode can play now. Not downloadable, or cached: play, pause or stop by
 * service state. Otherwise download, cancel and stream by cache state, plus pause and stop for the
 * active track. For a downloadable, uncached episode in state NONE: download and play, download,
 * and stream. Without a cache service or playlist only the header is set.
 */
@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
{
	super.onCreateContextMenu(menu, v, menuInfo);
	if (menu != null)
	{
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null)
		{
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem == null || !playlistItem.isDownloadable() || cacheService.isCached(getCurrentUri()))
			{
				if (audioService != null)
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				// Both download entries also need downloadEnabled, and canDownload rules them out
				// while queued, downloading, downloaded or playing.
				if (downloadEnabled && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// streaming is offered only while the file is not already streaming, downloading, downloaded or in use
				String uri = getCurrentUri();
				boolean streamable = false;
				if (cacheService != null)
				{
					CacheItem.CacheState status = cacheService.getStatus(uri);
					streamable = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
							&& status != CacheItem.CacheState.PAUSED;
				}
				if (streamable)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			// Rewind appears only when the bar has moved past 0, and delete whenever the file is
			// in the cache, in either branch.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (cacheService.isCached(getCurrentUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
}

/**
 * Keeps references to the goto, download, cancel and delete items so later updates can toggle them
 * outside the menu callbacks; share is forced into the toolbar when enabled and removed otherwise.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	final MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	gotoTrackItem = menu.findItem(R.id.goto_current_track);
	downloadItem = menu.findItem(R.id.download);
	cancelDownloadItem = menu.findItem(R.id.cancel_download);
	deleteItem = menu.findItem(R.id.delete);
	if (shareEnabled)
	{
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null)
		{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	}
	else
	{
		menu.removeItem(R.id.share);
	}
	// The base class gets the inflater and menu with true as its third argument and decides the
	// return value.
	return super.onCreateOptionsMenu(inflater, menu, true);
}

@Override
protected void onDestroy()
{
	super.onDestroy();
}

/**
 * setIntent makes later getIntent calls read the new extras. The playlist is refreshed from the
 * manager only when it returns one, and a missing TRACK_INDEX, read as -1, keeps the current
 * track.
 */
@Override
protected void onNewIntent(Intent intent)
{
	if (intent != null)
	{
		setIntent(intent);
		Playlist currentPlaylist = Podcast31019_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null)
			playlist = currentPlaylist;
		int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (selectedIndex != -1)
		{
			showTrack(selectedIndex);
		}
	}
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	boolean handled = false;
	switch (item.getItemId())
	{
		// Builds "title (author, category, date) uri" from the parts present. For example title Ep
		// 1, author Ann, no category and a parsable date gives "Ep 1 (Ann, <short date>) uri";
		// with none of them it gives "Ep 1 uri". With no playlist the page title is used instead.
		case R.id.share:
		{
			String linkText = "";
			String title = getTitle().toString();
			if (playlist != null)
			{
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null)
				{
					String itemTitle = playlistItem.title;
					String itemAuthor = playlistItem.author;
					String itemCategory = playlistItem.category;
					String itemDate = playlistItem.pubDate;
					boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
					boolean hasCategory = itemCategory != null && itemCategory.length() > 0;
					boolean hasDate = itemDate != null && itemDate.length() > 0;
					if (hasAuthor || hasCategory || hasDate)
					{
						itemTitle += " (";
						if (hasAuthor)
						{
							itemTitle += itemAuthor;
							if (hasCategory)
								itemTitle += (", " + itemCategory);
							if (hasDate)
							{
								// A date DateParser cannot read is left out; only parsed dates are
								// formatted, abbreviated with FORMAT_ABBREV_ALL.
								Date date = DateParser.parse(itemDate);
								if (date != null) itemTitle += (", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
						}
						else if (hasCategory)
						{
							itemTitle += itemCategory;
							if (hasDate)
							{
								Date date = DateParser.parse(itemDate);
								if (date != null) itemTitle += (", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
						}
						else if (hasDate)
						{
							Date date = DateParser.parse(itemDate);
							if (date != null) itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						itemTitle += ")";
					}
                    itemTitle += " ";
                    itemTitle += playlistItem.uri;
					linkText = itemTitle;
				}
			}
			else
			{
				linkText = title;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text is wrapped in the listening_to resource string and offered to any app that
			// accepts plain text.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, linkText));
			startActivity(intent);
			handled = true;
			break;
		}
		// Same steps as context entry 18: seek the service, zero the stored progress, then reset
		// the bar only for the active track.
		case R.id.rewind:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null)
						cacheService.setProgress(playlistItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			handled = true;
			break;
		case R.id.stop:
			if (isPlaylistActive())
			{
				startService(new Intent("com.mivorio.dev459376.app768917.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
			}
			handled = true;
			break;
		// Jumps to the playlist's current index; -1 means nothing is current and only a toast is
		// shown.
		case R.id.goto_current_track:
			if (playlist != null)
			{
				int index = playlist.getCurrentIndex();
				if (index != -1)
				{
					showTrack(index);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.download:
			downloadFile(getCurrentUri(), false);
			handled = true;
			break;
		case R.id.cancel_download:
			cancelDownload(getCurrentUri());
			handled = true;
			break;
		case R.id.delete:
			deleteCachedFile(getCurrentUri());
			handled = true;
			break;
		case R.id.preferences:
		{
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
			break;
	}
	return handled;
}

@Override
protected void onPause()
{
	super.onPause();
}

/**
 * Recomputes visibility each time the menu is prepared. Goto needs both playlist and service and a
 * current index other than this track, and the three download items are hidden when downloads are
 * disabled or the cache service or playlist is missing.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	if (gotoTrackItem != null)
	{
		if (playlist != null && audioService != null)
		{
			boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			int currentIndex = playlist.getCurrentIndex();
			gotoTrackItem.setVisible(isActivePlaylist && currentIndex != -1 && currentIndex != trackIndex);
		}
		else
		{
			gotoTrackItem.setVisible(false);
		}
	}
	if (!downloadEnabled || cacheService == null || playlist == null)
	{
		if (downloadItem != null)
			downloadItem.setVisible(false);
		if (cancelDownloadItem != null)
			cancelDownloadItem.setVisible(false);
		if (deleteItem != null)
			deleteItem.setVisible(false);
	}
	else
	{
		String uri = getCurrentUri();
		AudioItem playlistItem = playlist.getItem(trackIndex);
		boolean canBeDownloaded = playlistItem != null && playlistItem.isDownloadable() && !cacheService.isCached(uri);
		if (downloadItem != null)
			downloadItem.setVisible(canBeDownloaded && canDownload(uri));
		if (cancelDownloadItem != null)
			cancelDownloadItem.setVisible(canBeDownloaded && isQueuedOrDownloading(uri));
		if (deleteItem != null)
			deleteItem.setVisible(playlistItem != null && playlistItem.isDownloadable() && cacheService.isCached(getCurrentUri()));
	}

	return super.onPrepareOptionsMenu(menu);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onResume()
{
	super.onResume();
}

@Override
public void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
	// onCreate reads this key back when the activity is recreated.
	outState.putInt("Track", trackIndex);
}

/**
 * Order matters: the playlist and track are chosen first so the views are filled before either
 * service connects, then services are bound, receivers registered, and finally the seek bar is
 * drawn from whatever is known.
 */
@Override
protected void onStart()
{
	super.onStart();

	if (playlist == null)
	{
		playlist = Podcast31019_PlaylistManager.getCurrentPlaylist();
		playlist = Podcast31019_PlaylistManager.getCurrentPlaylist();
	}

	if (playlist != null)
	{
		// A track kept from saved state wins over the intent's TRACK_INDEX; the intent is read
		// only while trackIndex is still -1.
		if (trackIndex != -1)
		{
			showTrack(trackIndex);
		}
		else
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
				if (selectedIndex != -1)
				{
					showTrack(selectedIndex);
				}
			}
		}
	}

	// Read on every start, so a play mode changed in the preferences screen applies on return.
	playbackSource = PodcastPreferences.getDefaultPlayMode(this);

	// The requested flag stops a second bind while the first is still pending, for example when
	// startPlayerService has already bound.
	if (!serviceBound && !serviceBindRequested)
	{
		serviceBindRequested = true;
		Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.START", null, getApplicationContext(),
				AudioService.class);
		intent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	if (!cacheBound && !cacheBindRequested)
	{
		cacheBindRequested = true;
		Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.START", null, getApplicationContext(),
				AudioCacheService.class);
		bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
	}

	// Each receiver is created once per start and nulled in onStop, so a start never registers the
	// same kind twice.
	if (audioReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev459376.app768917.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev459376.app768917.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev459376.app768917.broadcast.TRACK_CHANGED");
		filter.addAction("com.mivorio.dev459376.app768917.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioReceiver = new AudioServiceReceiver();
		if (audioReceiver != null) registerAppReceiver(audioReceiver, filter);
	}

	if (fileDownloaderReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app768917.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		fileDownloaderReceiver = new FileDownloaderReceiver();
		if (fileDownloaderReceiver != null) registerAppReceiver(fileDownloaderReceiver, filter);
	}

	if (cacheReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.DELETED");
		filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR");
		filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.LOADED");
		filter.addAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADING");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		cacheReceiver = new AudioCacheServiceReceiver();
		if (cacheReceiver != null) registerAppReceiver(cacheReceiver, filter);
	}

	updateSeekBar();
}

/**
 * From API 33 the receiver is registered as not exported, so broadcasts from other apps do not
 * reach it; older releases take the two-argument form.
 */
private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
{
	if (Build.VERSION.SDK_INT >= 33)
		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	else
		registerReceiver(receiver, filter);
}

/**
 * Returns null for a null or unknown state name instead of throwing, and the receiver then ignores
 * the broadcast.
 */
private static AudioService.PlaybackState parsePlaybackState(String name)
{
	if (name == null)
		return null;
	try
	{
		return AudioService.PlaybackState.valueOf(name);
	}
	catch (IllegalArgumentException e)
	{
		return null;
	}
}

/**
 * Saves the cache under the same name requested on connect. When unbound, a SAVE_CACHE intent
 * starts the service with the file name so the save still happens.
 */
@Override
protected void onStop()
{
	super.onStop();
	if (cacheService != null)
		cacheService.saveCache("Podcast31019_cache.dat");
	else
	{
		Intent intent = new Intent("com.mivorio.dev459376.app768917.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(),
				AudioCacheService.class);
		intent.putExtra("com.mivorio.dev459376.app768917.extra.FILENAME", "Podcast31019_cache.dat");
		startService(intent);
	}

	// A bind that was only requested is released too, because bindService already registered the
	// connection.
	if (serviceBound || serviceBindRequested)
	{
		unbindService(serviceConnection);
		serviceBound = false;
		serviceBindRequested = false;
		audioService = null;
	}

	if (cacheBound || cacheBindRequested)
	{
		unbindService(cacheServiceConnection);
		cacheBound = false;
		cacheBindRequested = false;
		cacheService = null;
	}

	if (audioReceiver != null)
	{
		unregisterReceiver(audioReceiver);
		audioReceiver = null;
	}

	if (fileDownloaderReceiver != null)
	{
		unregisterReceiver(fileDownloaderReceiver);
		fileDownloaderReceiver = null;
	}

	if (cacheReceiver != null)
	{
		unregisterReceiver(cacheReceiver);
		cacheReceiver = null;
	}

	// Both views are looked up again after the next start.
	statusText = null;
	seekBar = null;
}

/**
 * -1 for the toolbar color leaves the backgrounds alone; the tint is applied either way, and a -1
 * tint falls back to the theme.
 */
@Override
protected void onToolbarSwatchReady(int toolbarColor, int tintColor)
{
	if (toolbarColor != -1)
	{
		this.toolbarColor = toolbarColor;

		LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
		if (controls != null)
			controls.setBackgroundColor(this.toolbarColor);

		LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
		if (header != null)
			header.setBackgroundColor(this.toolbarColor);
	}

	applyToolbarColor(tintColor);
}

/**
 * A -1 tint resolves the toolbar theme's color; when the attribute is not found, the current
 * tintColor stays in force.
 */
private void applyToolbarColor(int tintColor)
{
	if (tintColor == -1)
	{
		int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			this.tintColor = ThemeUtils.getColorFromStyle(ThemeUtils.resolveStyle(this, attr));
		}
	}
	else
		this.tintColor = tintColor;

	applyTintColor();
}

/**
 * SRC_IN keeps each icon's shape and replaces its color with the tint; the time, status, track and
 * date texts take the same color.
 */
private void applyTintColor()
{
	ImageView playImage = (ImageView) findViewById(R.id.play);
	if (playImage != null)
		playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

	ImageView pauseImage = (ImageView) findViewById(R.id.pause);
	if (pauseImage != null)
		pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

	TextView textView = (TextView) findViewById(R.id.time_current);
	if (textView != null)
		textView.setTextColor(tintColor);

	textView = (TextView) findViewById(R.id.status_text);
	if (textView != null)
		textView.setTextColor(tintColor);

	textView = (TextView) findViewById(R.id.time_total);
	if (textView != null)
		textView.setTextColor(tintColor);

	textView = (TextView) findViewById(R.id.track_text);
	if (textView != null)
		textView.setTextColor(tintColor);

	textView = (TextView) findViewById(R.id.date_text);
	if (textView != null)
		textView.setTextColor(tintColor);
}

@Override
protected void setContentView()
{
	setContentView(R.layout.audio_episode_main);
}

/**
 * Prefers the cache's own status and uses the given fallback when it reports NONE or no cache
 * service is bound; for example STREAMING stays STREAMING while NONE with fallback PLAYING gives
 * PLAYING.
 */
private CacheItem.CacheState statusOrDefault(String uri, CacheItem.CacheState currentState)
{
	CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
	return status != CacheItem.CacheState.NONE ? status : currentState;
}

/**
 * The cache status is marked PAUSED before the PAUSE intent is sent, so status lookups read paused
 * even before the service reports its new state.
 */
private void pausePlayback()
{
	if (audioService != null && playlist != null)
	{
		boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
		if (isCurrentTrack)
		{
			if (cacheService != null)
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			startService(new Intent("com.mivorio.dev459376.app768917.audio.action.PAUSE", null, this.getApplicationContext(),
					AudioService.class));
		}
	}
}

/**
 * Hands this playlist to a bound service first, then picks a path. Live or external items play at
 * once. A downloadable item not yet complete plays from cache when cached, streams when the source
 * is STREAM, or else starts a download that plays when done. Without a bound cache service only
 * the cache error toast appears.
 */
private void playWithSource(PlaybackMode source)
{
	if (playlist != null && playlist.isValidIndex(trackIndex))
	{
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			if ((item.isLiveStream() || item.isExternal()))
			{
				Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY", null, this.getApplicationContext(),
						AudioService.class);
				intent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);

				// The bar's position goes out as SEEK_TO and into the cache, so playback starts
				// where the bar stands, for example at a stored 120000 after reopening.
				int position = getSeekPosition();
				intent.putExtra("com.mivorio.dev459376.app768917.extra.SEEK_TO", position);
				if (cacheService != null)
					cacheService.setProgress(item.uri, position);

				setStatusText(CacheItem.CacheState.PLAYING);

				startPlayerService(intent);
			}
			else if (!item.isCompleteDownload() && item.isDownloadable())
			{
				if (cacheService != null)
				{
					if (cacheService.isCached(item.uri))
					{
						Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY", null, this.getApplicationContext(),
								AudioService.class);
						intent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);

						int position = getSeekPosition();
						intent.putExtra("com.mivorio.dev459376.app768917.extra.SEEK_TO", position);
						cacheService.setProgress(item.uri, position);

						// A cached file is labelled STREAMING only while the service is still
						// streaming this same file; otherwise it is labelled PLAYING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							setStatusText(CacheItem.CacheState.STREAMING);
						else
							setStatusText(CacheItem.CacheState.PLAYING);

						startPlayerService(intent);
					}
					else if (source == PlaybackMode.STREAM)
					{
						Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY", null, this.getApplicationContext(),
								AudioService.class);
						intent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);

						int position = getSeekPosition();
						intent.putExtra("com.mivorio.dev459376.app768917.extra.SEEK_TO", position);
						cacheService.setProgress(item.uri, position);

						// The reverse case: a stream request is labelled PLAYING when the service
						// already reports this file as cached.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached())
							setStatusText(CacheItem.CacheState.PLAYING);
						else
							setStatusText(CacheItem.CacheState.STREAMING);

						startPlayerService(intent);
					}
					else if (canDownload(item.uri))
					{
						String uri = item.uri;
						if (uri != null && uri.length() > 0)
						{
							if (StorageUtils.isStorageAvailable())
							{
								// Storing the position before downloading lets the DOWNLOADED
								// handler read it back and resume playback from it.
								cacheService.setProgress(item.uri, getSeekPosition());
								// The third argument asks for playback after the download,
								// matching downloadFile; a false result shows the start error
								// toast.
								if (!cacheService.download(uri, false, true))
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}

/**
 * A stored progress of 0 or less leaves the bar where it is.
 */
private void restoreCachedProgress(String uri)
{
	if (cacheService != null)
	{
		int progress = cacheService.getProgress(uri);
		if (progress > 0 && getSeekBar() != null)
		{
			seekBar.setProgress(progress);
			setCurrentTime(FormatUtils.formatTime(progress));
		}
	}
}

/**
 * Without a bar the position is 0, so playback starts from the beginning.
 */
private int getSeekPosition()
{
	return getSeekBar() != null ? seekBar.getProgress() : 0;
}

private void setCurrentTime(String text)
{
	if (currentTimeText == null)
		currentTimeText = (TextView) findViewById(R.id.time_current);
	if (currentTimeText != null)
		currentTimeText.setText(text);
}

private void setTotalTime(String text)
{
	if (totalTimeText == null)
		totalTimeText = (TextView) findViewById(R.id.time_total);
	if (totalTimeText != null)
		totalTimeText.setText(text);
}

private void setStatusMessage(String message)
{
	if (statusText == null)
		statusText = (TextView) findViewById(R.id.status_text);
	if (statusText != null)
		statusText.setText(message);
}

/**
 * STOPPED and READY clear the label; every other state shows its own text from getLabel.
 */
private void setStatusText(CacheItem.CacheState state)
{
	if (statusText == null)
		statusText = (TextView) findViewById(R.id.status_text);

	if (statusText != null)
	{
		if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
			statusText.setText("");
		else
			statusText.setText(state.getLabel(this));
	}
}

/**
 * Fills the page for one track and makes it current. An index with no item changes nothing, not
 * even trackIndex. After the texts, it sets cache status, stored progress and length, refreshes
 * both menus and then mirrors the service's state.
 */
private void showTrack(int trackIndex)
{
	if (playlist != null)
	{
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			this.trackIndex = trackIndex;
			String title = item.title;
			String desc = item.description;
			String dateText = "";
			if (item.pubDate != null && item.pubDate.length() > 0)
			{
				// A readable date becomes a relative span such as "3 days ago" in abbreviated
				// form; an unreadable one is shown as the raw pubDate string.
				Date date = DateParser.parse(item.pubDate);
				Date now = new Date();
				if (date != null)
					dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				else
					dateText = item.pubDate;
			}
			TextView titleTextView = (TextView) findViewById(R.id.title_text);
			if (titleTextView != null)
				titleTextView.setText(title);

			TextView trackTextView = (TextView) findViewById(R.id.track_text);
			if (this.trackIndex != -1 && playlist != null)
			{
				// The index is zero-based, so index 2 in a playlist of 10 shows as 3 of 10.
				String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
				if (trackTextView != null)
				{
					trackTextView.setText(trackText);
					trackTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (trackTextView != null)
					trackTextView.setVisibility(View.GONE);
			}

			TextView dateTextView = (TextView) findViewById(R.id.date_text);
			if (dateText != null && dateText.length() > 0)
			{
				if (dateTextView != null)
				{
					dateTextView.setText(dateText);
					dateTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (dateTextView != null)
					dateTextView.setVisibility(View.GONE);
			}

			TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
			if (descriptionTextView != null)
			{
				// A null description is replaced by the no_description string; an empty one is
				// shown as is.
				if (desc != null)
					descriptionTextView.setText(desc);
				else
					descriptionTextView.setText(getString(R.string.no_description));
			}

			TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
			View artistLineView = findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) findViewById(R.id.artist_text);

			String itemArtistText = "";

			if (itemArtistText.length() > 0)
			{
				if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
				if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
				if (artistTextView != null)
				{
					artistTextView.setText(itemArtistText);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
				if (artistLineView != null) artistLineView.setVisibility(View.GONE);
				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}

			updateCacheStatus(item.uri);
			restoreCachedProgress(item.uri);

			// A duration of 0 or less leaves the total time and bar maximum unchanged. For 90 the
			// total shows as formatted by formatDuration and the bar maximum becomes 90000;
			// updateSeekBar later replaces it with the service's duration for the active track.
			if (item.duration > 0)
			{
				setTotalTime(FormatUtils.formatDuration(item.duration));
				if (getSeekBar() != null)
				{
					seekBar.setMax(item.duration * 1000);
				}
			}

			updateGotoMenuItem();
			updateDownloadMenuItems();

			if (audioService != null)
			{
				// The buttons follow the service's overall isPlaying, and the branches below
				// follow its playback state.
				updatePlayPauseButtons(audioService.isPlaying());

				AudioService.PlaybackState playbackState = audioService.getPlaybackState();
				if (playbackState == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();
					// The time blinks only while paused; the other states stop it and leave it
					// shown.
					stopBlinking();
					setStatusText(statusOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
				}
				else if (playbackState == AudioService.PlaybackState.Paused)
				{
					startBlinking();
					setStatusText(CacheItem.CacheState.PAUSED);
				}
				else if (playbackState == AudioService.PlaybackState.Stopped)
				{
					// Stopped returns the bar and time to zero before the status is set.
					resetProgress();
					stopBlinking();
					setStatusText(statusOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));
				}
				else if (playbackState == AudioService.PlaybackState.Preparing)
				{
					stopBlinking();
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(this.trackIndex);
						// Buffering is shown only for a downloadable episode that is not cached;
						// other Preparing cases keep the current label.
						if (playlistItem != null && playlistItem.isDownloadable() && (cacheService == null || !cacheService.isCached(playlistItem.uri)))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}

			getActivityTitleForAnalytics();
			String meta = "Podcast (" + ThemeResolver.getName(this, analyticsId) + ")";
		}
	}
}

/**
 * Looks the bar up directly because the field may have been cleared in onStop.
 */
private void resetProgress()
{
	if (seekBar == null)
		seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null)
		seekBar.setProgress(0);
	setCurrentTime("0:00");
}

/**
 * Starting the service keeps it running beyond this page's binding; the same intent is then used
 * to bind when no connection exists, and a bound page just redraws the seek bar, which restarts
 * the one-second updater.
 */
private void startPlayerService(Intent intent)
{
	startService(intent);
	if (!serviceBound)
	{
		serviceBindRequested = true;
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	else
		updateSeekBar();
}

/**
 * Does nothing until the time view has been found by setCurrentTime; the time is shown before the
 * first tick.
 */
private void startBlinking()
{
	if (blinker != null && currentTimeText != null)
	{
		blinker.start();
		currentTimeText.setVisibility(View.VISIBLE);
	}
}

/**
 * Ends with the time visible, so stopping in a hidden phase does not leave it blank.
 */
private void stopBlinking()
{
	if (blinker != null) blinker.stop();
	if (currentTimeText != null) currentTimeText.setVisibility(View.VISIBLE);
}

private void updateCacheStatus(String uri)
{
	if (cacheService != null)
		setStatusText(cacheService.getStatus(uri));
}

/**
 * Exactly one of play and pause is visible, and a click on the whole button row does what the
 * visible button does.
 */
private void updatePlayPauseButtons(boolean isPlaying)
{
	if (playButton == null)
		playButton = (ImageButton) findViewById(R.id.play);
	if (pauseButton == null)
		pauseButton = (ImageButton) findViewById(R.id.pause);
	if (buttonsView == null)
		buttonsView = findViewById(R.id.buttons);

	if (buttonsView != null)
	{
		buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
	}
	if (playButton != null)
	{
		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	}
	if (pauseButton != null)
	{
		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
}

/**
 * Always looks the bar up again. For this page's loaded active track it takes max, position and
 * length from the service and restarts polling while playing. Otherwise it shows the stored
 * position from the cache, or 0. It then replaces the drag listener and sets the buttons.
 */
private void updateSeekBar()
{
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null && audioService != null)
	{
		boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == this.trackIndex;

		if (audioService.isLoaded() && isCurrentTrack)
		{
			// The service's duration replaces the maximum that showTrack derived from the item's
			// duration.
			seekBar.setMax(audioService.getDuration());

			int progress = audioService.getPosition();
			if (progress > 0)
			{
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatTime(progress));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if (duration > 0)
				setTotalTime(FormatUtils.formatTime(duration));
			else
				setTotalTime("0:00");

			if (audioService.isPlaying())
				seekBar.postDelayed(seekUpdater, 1000);
		}
		else
		{
			AudioItem item = playlist != null ? playlist.getItem(this.trackIndex) : null;
			if (cacheService != null && item != null)
			{
				int progress = cacheService.getProgress(item.uri);
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatTime(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				// Only drags by the user count; progress set from code also fires this listener
				// and must not seek the service.
				if (fromUser && audioService != null)
				{
					boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
					if (isCurrentTrack)
					{
						// A drag seeks the service only for the active track, but the time and
						// stored progress are updated either way, so a later play starts from the
						// dragged spot.
						audioService.seekTo(progress);
					}
					setCurrentTime(FormatUtils.formatTime(progress));
					if (cacheService != null)
					{
						cacheService.setProgress(getCurrentUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar)
			{
			}
		});

		// Play is shown unless the service is playing this very track; for example while another
		// track plays, this page shows play.
		boolean showPlay = !audioService.isPlaying() || !isCurrentTrack;
		updatePlayPauseButtons(!showPlay);
	}
}

/**
 * Pauses only when the service is on this page's track, through pausePlayback.
 */
private final class PauseClickListener implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		pausePlayback();
	}
}

/**
 * Plays with the source chosen in preferences; the stream-only choice is context entry 14.
 */
private final class PlayClickListener implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		playWithSource(playbackSource);
		getActivityTitleForAnalytics();
	}
}

/**
 * Reacts to the cache service's broadcasts. LOADED is matched by this page's cache file name, and
 * the others only when their uri is the current track's, so news about other episodes does not
 * touch this page.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
			if (filename != null && filename.equals("Podcast31019_cache.dat"))
			{
				updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
			if (uri != null && uri.length() > 0)
			{
				if (uri.equals(getCurrentUri()))
					updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev459376.app768917.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
			if (uri != null && uri.length() > 0)
			{
				if (uri.equals(getCurrentUri()))
				{
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					updateDownloadMenuItems();

					// With AUTOPLAY set, playback starts here once the file is in the cache.
					boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);
					if (playAfterDownload)
					{
						Intent playIntent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY", null, getApplicationContext(),
								AudioService.class);
						setStatusText(CacheItem.CacheState.PLAYING);
						if (uri != null && cacheService != null && playlist != null)
						{
							// The position stored before the download is kept, and playback
							// resumes from it.
							int progress = cacheService.getProgress(uri);
							// -1 means no stored position, so the status is set without one;
							// SEEK_TO clamps -1 to 0, so playback starts from the beginning.
							if (progress != -1)
								cacheService.setStatus(uri, progress, CacheItem.CacheState.PLAYING);
							else
								cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							playIntent.putExtra("com.mivorio.dev459376.app768917.extra.SEEK_TO", Math.max(progress, 0));
						}
						playIntent.putExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 2);
						startPlayerService(playIntent);
					}
					else
					{
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						if (uri != null && cacheService != null && playlist != null)
						{
							// Without autoplay, the bound service's current position is stored
							// with the DOWNLOADED status when a service is bound.
							int progress = audioService != null ? audioService.getPosition() : -1;
							if (progress != -1)
								cacheService.setStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
							else
								cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
		}
		else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.DELETED".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
			if (uri != null && uri.length() > 0)
			{
				if (uri.equals(getCurrentUri()))
				{
					// The deleted message stays for 4500 ms, then the label is rebuilt from the
					// service's play state or the cache status and the menu refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null)
						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheState.PAUSED);
									else if (cacheService != null)
										setStatusText(cacheService.getStatus(getCurrentUri()));
								}
								else if (cacheService != null)
									setStatusText(cacheService.getStatus(getCurrentUri()));

								updateDownloadMenuItems();
							}
						}, 4500);
					// The toast is shown at once, independent of the delayed label update.
					Toast.makeText(Podcast31019_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		}
		else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
			if (uri != null && uri.length() > 0)
			{
				if (uri.equals(getCurrentUri()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
		}
		else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
			if (uri != null && uri.length() > 0)
			{
				if (uri.equals(getCurrentUri()))
				{
					String error = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else
						setStatusText(CacheItem.CacheState.ERROR);

					updateDownloadMenuItems();
				}
			}
		}
		else if ("com.mivorio.dev459376.app768917.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			// This broadcast names the file in FILE, not FROM_URI, and an unknown status name ends
			// the handling without any change.
			String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILE");
			if (uri != null && uri.length() > 0)
			{
				if (uri.equals(getCurrentUri()))
				{
					String statusAsString = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.STATUS");
					if (statusAsString != null)
					{
						CacheItem.CacheState status;
						try
						{
							status = CacheItem.CacheState.valueOf(statusAsString);
						}
						catch (IllegalArgumentException e)
						{
							return;
						}
						setStatusText(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
}

/**
 * Mirrors the audio service's broadcasts. STATE_CHANGED changes the controls only for player type
 * 2 and only when the reported item is the playlist's current item at this page's index; any other
 * state broadcast returns the page to idle.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED".equals(action))
		{
			String stateAsString = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev459376.app768917.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.mivorio.dev459376.app768917.extra.CURRENT_ITEM");
			// For example, while the service plays track 5 and the page shows 2, this fails and
			// the else branch resets the bar and shows play.
			if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem()))
			{
				AudioService.PlaybackState state = parsePlaybackState(stateAsString);
				if (state == null)
					return;
				boolean isPlaying = state == AudioService.PlaybackState.Playing;
				updatePlayPauseButtons(isPlaying);
				if (state == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();
					stopBlinking();
					setStatusText(statusOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					startBlinking();
					setStatusText(CacheItem.CacheState.PAUSED);
				}
				else if (state == AudioService.PlaybackState.Stopped)
				{
					resetProgress();
					stopBlinking();
					setStatusText(statusOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					stopBlinking();
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null && playlistItem.isDownloadable() && (cacheService == null || !cacheService.isCached(playlistItem.uri)))
							setStatusMessage(getString(R.string.buffering));
					}
				}
				// Only a Playing state refreshes the goto item.
				if (state == AudioService.PlaybackState.Playing)
					updateGotoMenuItem();
			}
			else
			{
				resetProgress();
				updatePlayPauseButtons(false);
				stopBlinking();
			}
		}
		else if ("com.mivorio.dev459376.app768917.broadcast.POSITION_CHANGED".equals(action))
		{
			// The position is stored in the cache as well, so reopening this episode later resumes
			// from it.
			String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILE");
			if (isCurrentFile(uri))
			{
				int progress = intent.getIntExtra("com.mivorio.dev459376.app768917.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatTime(progress));
				}
				if (cacheService != null) cacheService.setProgress(uri, progress);
			}
		}
		else if ("com.mivorio.dev459376.app768917.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			// nothing to update for this broadcast
		}
		else if ("com.mivorio.dev459376.app768917.broadcast.TRACK_CHANGED".equals(action))
		{
			// The page follows the service to the track it changed to in this playlist.
			int newIndex = intent.getIntExtra("com.mivorio.dev459376.app768917.extra.TRACK_INDEX", -1);
			if (newIndex != trackIndex && isPlaylistActive())
				showTrack(newIndex);
		}
		else if ("com.mivorio.dev459376.app768917.broadcast.ERROR".equals(action))
		{
			// Errors are shown only while the service is bound.
			if (audioService != null)
			{
				setStatusText(CacheItem.CacheState.ERROR);
			}
		}
	}
}

/**
 * Shows the file downloader's progress, cancel and error for the current track's uri, keeping the
 * status text, progress bar and download menu in step.
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev459376.app768917.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
			if (uri != null && uri.length() > 0)
			{
				if (uri.equals(getCurrentUri()))
				{
					long progress = intent.getLongExtra("com.mivorio.dev459376.app768917.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev459376.app768917.extra.TOTAL_BYTES", 0);
					// With a known total the message shows both sizes and the bar is drawn; a
					// total of 0 means unknown size, so only the downloaded amount is shown.
					if (total > 0)
					{
						setStatusMessage(FormatUtils.formatBytesProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts pass through toProgressKb, so maximum and progress
						// share one scale; the bar hides once progress reaches the total.
						int currentProgress = FormatUtils.toProgressKb(progress);
						int totalProgress = FormatUtils.toProgressKb(total);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalProgress);
							downloadProgress.setProgress(currentProgress);
							downloadProgress.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			}
		}
		else if ("com.mivorio.dev459376.app768917.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
			if (uri != null && uri.length() > 0)
			{
				if (uri.equals(getCurrentUri()))
				{
					// A cancelled download clears the progress bar and refreshes the menu so
					// download can be offered again.
					setStatusText(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					updateDownloadMenuItems();
				}
			}
		}
		else if ("com.mivorio.dev459376.app768917.FileDownloader.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
			if (uri != null && uri.length() > 0)
			{
				if (uri.equals(getCurrentUri()))
				{
					// A non-empty error message is shown through the error_message format;
					// otherwise the generic ERROR label appears, and the bar is hidden either way.
					String error = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else
						setStatusText(CacheItem.CacheState.ERROR);
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					updateDownloadMenuItems();
				}
			}
		}
	}
}
}
