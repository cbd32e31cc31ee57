/*
 * Keeps a map of audio cache entries keyed by source URI and runs as a bound and started Android
 * service. Its CacheStore methods pass through to whichever map is current, and return fixed
 * defaults once onDestroy has set that map to null. Downloading, saving the map and loading a map
 * run in other services started by intents. Three inner receivers, registered in onCreate, turn
 * those services' result broadcasts into cache updates and AudioCache broadcasts. requestFile
 * switches cache files in a set order: it saves the current file and records the new name as
 * pending, and the saver receiver then loads the pending file whatever the save's outcome. A
 * listener placed on each map it installs rebroadcasts every status callback and forwards it to
 * the optional external listener.
 */
package com.mivorio.dev459376.app768917;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev459376.app768917.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Name of the file the current map came from. It is set only by a LOADED broadcast that
	 * matches loadingFileName, and it stays empty until then.
	 */
	private String loadedFileName = "";
	/**
	 * File asked for by requestFile while a different file is loaded. The saver receiver loads it
	 * after the current file's save ends.
	 */
	private String pendingFileName = "";
	/**
	 * Target of every delegating method below. A LOADED broadcast replaces it with a new map, and
	 * onDestroy sets it to null, which is why each delegate checks for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean saving;
	/**
	 * Name of the save in flight, or empty when none is running. saveCache uses it to drop a
	 * repeated request, and the saver receiver uses it to ignore results for other names.
	 */
	private String savingFileName;
	private boolean loading;
	/**
	 * Name of the load in flight, or empty when none is running. It plays the same role for loads
	 * as savingFileName does for saves.
	 */
	private String loadingFileName;
	/**
	 * External listener that receives forwarded status changes. It may be null.
	 */
	private CacheListener listener;
	private final Handler handler = new Handler();

	@Override
	public final CacheItem getItem(final String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean hasItem(final String fromUri) {
		if (cache != null) {
			return cache.hasItem(fromUri);
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCached(final String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		} else {
			return false;
		}
	}

	@Override
	public final int getProgress(final String fromUri) {
		if (cache != null) {
			return cache.getProgress(fromUri);
		} else {
			return -1;
		}
	}

	@Override
	public final CacheState getStatus(final String fromUri) {
		if (cache != null) {
			return cache.getStatus(fromUri);
		} else {
			return CacheState.NONE;
		}
	}

	@Override
	public final String getPath(final String fromUri) {
		if (cache != null) {
			return cache.getPath(fromUri);
		} else {
			return "";
		}
	}

	@Override
	public final String getTempPath(final String fromUri) {
		if (cache != null) {
			return cache.getTempPath(fromUri);
		} else {
			return "";
		}
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		} else {
			return "";
		}
	}

	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String fromUri, final int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setStatus(final String fromUri,
			final int progress, final CacheState status) {
		if (cache != null) {
			cache.setStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setStatus(final String fromUri, final CacheState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setPath(final String fromUri, final String toPath) {
		if (cache != null) {
			cache.setPath(fromUri, toPath);
		}
	}

	@Override
	public final void setCompleted(final String fromUri,
			final boolean completed) {
		if (cache != null) {
			cache.setCompleted(fromUri, completed);
		}
	}

	@Override
	public final String createPath(final String fromUri) {
		if (cache != null) {
			return cache.createPath(fromUri);
		} else {
			return "";
		}
	}

	/**
	 * Starts AudioCacheSaver with the whole map and the target name in the intent. If the save of
	 * a different name starts while one is in flight, savingFileName is overwritten, and the
	 * receiver then ignores the earlier save's result.
	 */
	final void saveCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			// A repeat request for the name already being saved is dropped. The saver receiver
			// clears savingFileName on SAVED, CANCELLED or ERROR.
			if (filename.equals(savingFileName)) {
				return;
			}

			final Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast needs the map to be an AudioCacheMap, which is true of every map this class
			// assigns.
			intent.putExtra("com.mivorio.dev459376.app768917.extra.AUDIO_CACHE",
					(AudioCacheMap) cache);
			intent.putExtra("com.mivorio.dev459376.app768917.extra.FILENAME", filename);

			saving = true;
			savingFileName = filename;

			startService(intent);
		}
	}

	/**
	 * Starts AudioCacheLoader with only the filename. The loaded map comes back later in the
	 * LOADED broadcast, not as a return value.
	 */
	final void loadCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (filename.equals(loadingFileName)) {
				return;
			}

			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev459376.app768917.extra.FILENAME", filename);

			loading = true;
			loadingFileName = filename;

			startService(intent);

			// Clearing the pending name here stops the saver receiver from starting the same load
			// a second time when a save ends.
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * filename must be non-null, since length() is called on it directly. Example: with "a.dat"
	 * loaded, requestFile("b.dat") sets pending to "b.dat" and saves "a.dat". When SAVED arrives
	 * for "a.dat", the saver receiver calls loadCache("b.dat").
	 */
	public final void requestFile(final String filename) {
		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFileName)) {
				pendingFileName = filename;

				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Returns true when the file is already on disk, after sending ALREADY_IN_CACHE, or when a
	 * download service was started. It returns false for a null or empty URI, a missing map, or no
	 * connectivity. overwrite only decides whether the existing-file check runs.
	 */
	public final boolean download(final String fromUri,
			final boolean overwrite, final boolean autoplay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isCached(fromUri)) {
				// The file is in the cache and is set to not be overwritten
				final String toPath = cache.getPath(fromUri);
				final File f = new File(toPath);
				// An entry marked cached whose file is gone from disk falls through to a fresh
				// download.
				if (f.exists()) {
					// The file already exists
					cache.setStatus(fromUri, CacheState.READY);

					// Create an Intent to broadcast the file has already been
					// cached
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev459376.app768917.extra.TO_PATH", toPath);
					intent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}

			// Check connectivity before continuing
			if (ConnectivityCheck.isAvailable()) {
				// Update cache status to "Queued"
				cache.setStatus(fromUri, CacheState.QUEUED);

				// Ensure that the cache directory exists
				final File dir = new File(cache.getCacheDirectory());
				// noinspection ResultOfMethodCallIgnored
				dir.mkdirs();

				// Create the path for the file that will be downloaded
				final String toPath = cache.createPath(fromUri);
				// The path is stored before the intent is built, so TO_PATH reads the value just
				// stored in the map.
				cache.setPath(fromUri, toPath);

				// Build the Intent to start the download service
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev459376.app768917.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.mivorio.dev459376.app768917.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.mivorio.dev459376.app768917.extra.OVERWRITE", false);

				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(
						"com.mivorio.dev459376.app768917.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);

				// Start the download service
				startService(intent);
				return true;
			}
		}

		// The download failed to start, return false
		return false;
	}

	/**
	 * Only DOWNLOADING entries get a CANCEL intent. Entries in any other state are left alone, and
	 * the entry becomes CANCELLED only when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Check the status of the file
			final CacheState status = cache.getStatus(fromUri);
			if (status == CacheState.QUEUED) {
				// Queued downloads are not cancelled here
			} else if (status == CacheState.DOWNLOADING) {
				// Create an Intent to fire to the service
				final Intent intent = new Intent(
						"com.mivorio.dev459376.app768917.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);

				// Start the download service with the cancel action
				startService(intent);
			}
		}
	}

	/**
	 * Needs connectivity and a cached entry even though the deletion is local. It returns true
	 * once those checks pass, even if the path is empty or the delete is still running. The actual
	 * outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteFile(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0
				&& ConnectivityCheck.isAvailable() && cache.isCached(fromUri)) {
			final String toPath = cache.getPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				final File file = new File(toPath);
				if (file.exists()) {
					// noinspection unchecked
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onComplete(final boolean success) {
							if (success) {
								// On success the entry is marked not completed and READY rather
								// than removed, so it stays in the map for a later download.
								cache.setCompleted(fromUri, false);
								cache.setStatus(fromUri, CacheState.READY);
								final Intent intent = new Intent();
								intent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
								intent.putExtra("com.mivorio.dev459376.app768917.extra.TO_PATH", toPath);
								sendBroadcast(intent);
							} else {
								final String message = getString(
										R.string.unable_to_delete_file, toPath);
								final Intent errorIntent = new Intent();
								errorIntent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR");
								errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
								errorIntent.putExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE", message);
								errorIntent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
								sendBroadcast(errorIntent);
							}
						}
					}).execute(toPath);
				} else {
					// When the file is already missing, the entry is reset at once and no
					// broadcast is sent.
					cache.setCompleted(fromUri, false);
					cache.setStatus(fromUri, CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Generic error with an empty FILE extra and no message. It is used when the downloader sends
	 * no message and for every saver or loader error.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev459376.app768917.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev459376.app768917.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * STATUS carries the enum's name() string, so a receiver can turn it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(final String fromUri,
			final CacheState cacheState) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev459376.app768917.extra.STATUS", cacheState.name());
		intent.putExtra("com.mivorio.dev459376.app768917.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new ServiceBinder built around this instance, and clients call the
		// public methods through it.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// A null map or the EMPTY instance is replaced, so the listener below is placed on a map
		// of this service's own.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String fromUri, final CacheState cacheState) {
				broadcastStatus(fromUri, cacheState);
				if(listener != null) {
					listener.onStatusChanged(fromUri, cacheState);
				}
			}
		});

		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev459376.app768917.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev459376.app768917.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// A non-static inner receiver is tied to this instance, so its callbacks reach this
			// instance's fields. The null check that follows always passes.
			downloaderReceiver = this.new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev459376.app768917.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev459376.app768917.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev459376.app768917.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = this.new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);

				// The save state is reset only when the receiver is newly registered, so no stale
				// name blocks the first save.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev459376.app768917.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev459376.app768917.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev459376.app768917.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = this.new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);

				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * On API 33 and above, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
	 * Older versions use the two-argument overload, which has no such flag.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver,
			final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// This must run before the map is set to null, because saveCache needs a non-null map to
		// parcel. When nothing was loaded, loadedFileName is empty and no save starts.
		saveCache(loadedFileName);

		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Gets the action from the Intent
		final String action = intent.getAction();

		if (action.equals("com.mivorio.dev459376.app768917.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.mivorio.dev459376.app768917.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// When the intent has no filename, this fixed default cache file name is used;
				// LOAD_CACHE below does the same.
				filename = "com.mivorio.dev459376.app768917_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.mivorio.dev459376.app768917.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev459376.app768917_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.mivorio.dev459376.app768917.AudioCache.action.SET_ITEM")) {
			// Not handled
		} else if (action.equals("com.mivorio.dev459376.app768917.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent
					.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra(
					"com.mivorio.dev459376.app768917.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra(
					"com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);
			// The boolean result is discarded, so a failed start leaves no trace here.
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev459376.app768917.AudioCache.action.DELETE")) {
			final String fromUri = intent
					.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
			deleteFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Maps FileDownloader broadcasts onto entry states and resends them under AudioCache actions.
	 * Broadcasts for URIs not in the current map are ignored, for example after another cache file
	 * was loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// This check is a separate if, not part of the chain below. Since an action matches
			// only one string, at most one branch runs.
			if ("com.mivorio.dev459376.app768917.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						final String toPath = intent
								.getStringExtra("com.mivorio.dev459376.app768917.extra.TO_PATH");
						cache.setStatus(fromUri, CacheState.DOWNLOADING);

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev459376.app768917.extra.TO_PATH", toPath);
						sendBroadcast(broadcastIntent);
					}
				}
			}

			if ("com.mivorio.dev459376.app768917.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// The download has finished, update the cache
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						final String toPath = intent
								.getStringExtra("com.mivorio.dev459376.app768917.extra.TO_PATH");
						// Update cache status
						cache.setCompleted(fromUri, true);
						cache.setStatus(fromUri, CacheState.DOWNLOADED);

						final boolean autoplay = intent.getBooleanExtra(
								"com.mivorio.dev459376.app768917.extra.AUTOPLAY", false);

						// Broadcast that the file has finished downloading
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.DOWNLOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev459376.app768917.extra.TO_PATH", toPath);
						broadcastIntent.putExtra("com.mivorio.dev459376.app768917.extra.AUTOPLAY", autoplay);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev459376.app768917.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Download was cancelled, update the cache status
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						// A cancel only changes the entry's status. No AudioCache broadcast is
						// sent for it here.
						cache.setStatus(fromUri, CacheState.CANCELLED);
					}
				}
			} else if ("com.mivorio.dev459376.app768917.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev459376.app768917.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						cache.setStatus(fromUri, CacheState.ERROR);
						final String errorMessage = intent
								.getStringExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE");
						// When a message is present, it is sent with the URI. Otherwise the
						// generic error is sent, and that one carries no URI.
						if (errorMessage != null && errorMessage.length() > 0) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev459376.app768917.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.mivorio.dev459376.app768917.extra.FROM_URI", fromUri);
							sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only to results whose filename equals savingFileName. All three outcomes clear the
	 * save state and then load any pending file, so a requested switch goes ahead even when the
	 * save fails or is cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev459376.app768917.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev459376.app768917.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						// The pending name is cleared after loadCache, which already clears it on
						// a match. This covers the case where loadCache returned early.
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	
	/**
	 * Handles only results whose filename matches loadingFileName. CANCELLED and ERROR leave
	 * loadedFileName and the current map as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev459376.app768917.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The whole map is replaced by the one parceled in the broadcast. Any entries
					// held only in the old map are lost here unless they were saved earlier.
					cache = (AudioCacheMap) intent
							.getParcelableExtra("com.mivorio.dev459376.app768917.extra.AUDIO_CACHE");

					if(filename.equals(pendingFileName)) {
						pendingFileName = "";
					}

					// The new map needs its own forwarding listener, because the one from onCreate
					// was set on the map just replaced.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(final String fromUri, final CacheState cacheState) {
							broadcastStatus(fromUri, cacheState);
							if(listener != null) {
								listener.onStatusChanged(fromUri, cacheState);
							}
						}
					});

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev459376.app768917.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev459376.app768917.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);

					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev459376.app768917.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev459376.app768917.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();

					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
}
