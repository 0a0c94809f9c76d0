/*
 * Runs as an Android service that owns the current audio cache map, keeps loaded maps in a static
 * table keyed by file name, and hands disk and network work to other services: a loader, a saver,
 * an updater and a file downloader. Those services report back through local broadcasts, which
 * four inner receivers turn into status changes on the current map and into this service's own
 * broadcasts to observers. Switching caches goes through selectFile and selectCache, which either
 * reuse a map from the static table or install a fresh map, start a disk load and merge when it
 * arrives. Downloads are tracked by pendingUrls and downloadCount; when the count falls to zero
 * the current map is saved if it changed and the foreground notification is removed.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either by binding, which hands back a ServiceBinder wrapping this instance, or
 * by start intents whose action onStartCommand dispatches on.
 */
public class AudioCacheService extends Service implements CacheStateListener {


	/**
	 * Capacity given to each AudioCacheMap constructed in this class, and returned by
	 * getDefaultCacheSize for other code in the package.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * SharedPreferences file holding not-found markers; each marker key is NOTFOUND followed by a
	 * cache file name, so a file named a.cache is flagged under the key notfound_a.cache.
	 */
	private static final String PREFS_FILE = "AudioCacheService";
	private static final String NOTFOUND = "notfound_";

	// Keeps loaded caches in memory so they don't have to be reloaded from disk
	// Each String key is the file name of the saved cache
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * Set in onCreate; every broadcast method and all receiver registrations go through it, so
	 * none of them may run before onCreate.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Used to create the notification channel and to push progress updates onto the foreground
	 * notification.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and reused, so progress updates change the same
	 * notification rather than building a new one each time.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by showForegroundNotification for each download enqueueDownload starts; each finish,
	 * cancel or error for a pending or current-cache item lowers it, and at zero or below it is
	 * reset to 0, the cache is saved if changed and the foreground notification is removed.
	 */
	private int downloadCount;

	// The filename of the current audio cache
	private String currentFilename = "";

	// When a save has completed, this holds the time
	private long lastSaveTime;

	// When the cache changes in memory, this holds the time
	private long lastChangeTime;


	// The filename of the pending cache that will be loaded after the current one has been saved.
	//   Empty string when there is no pending cache that needs to be loaded.
	private String pendingFilename = "";

	// The filename of the cache which is currently being saved
	//   Empty string when no cache is being saved
	private String savingFilename;
	/**
	 * Each receiver field is null until onCreate registers it and null again after onDestroy
	 * unregisters it; onCreate checks for null so a receiver is never registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	// The filename of the cache which is currently being loaded
	//   Empty string when no cache is being loaded
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	// The file and stream names of the files which are currently being downloaded
	private Set<String> pendingUrls;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * When not null, it receives each status change after the STATUS_CHANGE broadcast has gone
	 * out.
	 */
	private CacheStateListener.ItemStatusListener listener;


	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}


	/**
	 * Attached to each map this service makes current, so deletions done inside AudioCacheMap
	 * become a DELETED broadcast, or an ERROR broadcast whose message names the path when the
	 * delete failed.
	 */
	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String url, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Current audio cache
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);


	/**
	 * Set as statusListener on the current map; every status change stamps lastChangeTime, which
	 * isChangedSinceSave compares with lastSaveTime to decide whether a save is due.
	 */
	private CacheStateListener.ItemStatusListener statusListener = new CacheStateListener.ItemStatusListener() {
		@Override
		public final void onStatusChanged(String url, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			// Tells observers that the item has a new status
			Intent intent = new Intent();
			// Observers get the state as the enum's name string rather than the enum itself,
			// together with the item it belongs to.
			intent.setAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.STATUS", status.name());
			intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILE", url);
			localBroadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(url, status);
			}
		}
	};




	/**
	 * Each call counts one more download before startForeground; the same notification id is
	 * reused, so several downloads share one notification and only the count tells when
	 * stopForeground may be called.
	 */
	private void showForegroundNotification(Notification notification) {
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}


	// Maintains a static copy so it doesn't have to be loaded from disk every time
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		// A null or empty filename is ignored; a null cacheMap removes the entry instead of
		// storing null, which ConcurrentHashMap would reject.
		if (filename != null && filename.length() > 0) {
			// The table is created lazily on the first store, so getCacheMap returns null for
			// every name until then.
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (audioCacheMaps != null) {
				if (cacheMap != null) {
					audioCacheMaps.put(filename, cacheMap);
				} else {
					audioCacheMaps.remove(filename);
				}
			}
		}
	}


	// Returns a static copy of the saved cache so that it doesn't have to be loaded from disk
	public static AudioCacheMap getCacheMap(String filename) {
		// Null or empty names and a table never created all give null, which callers read as the
		// map not being in memory yet.
		if (filename != null && filename.length() > 0) {
			if (audioCacheMaps != null) {
				return audioCacheMaps.get(filename);
			}
		}
		return null;
	}


	// Remembers that the filename does not exist so we don't keep checking disk
	private static void markNotFound(Context context, String filename) {
		// Written with apply, so the flag is visible in memory at once and reaches disk in the
		// background; mergeCache reads it through isNotFound.
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(NOTFOUND + filename, true);
					editor.apply();
				}
			}
		}
	}


	/**
	 * Defaults to false for names never marked and for null or empty names, so only files marked
	 * after a merge, or after a merge-mode FILE_NOT_FOUND report, are skipped by mergeCache.
	 */
	private static boolean isNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			if (preferences != null) {
				return preferences.getBoolean(NOTFOUND + filename, false);
			}
		}
		return false;
	}


	// Merges the current cache into the loaded one, then deletes the loaded file from disk
	private boolean mergeAndDeleteCache(String filename) {
		// Works only when the static table holds a map for filename by the time LOADED arrives; if
		// it has none, or filename is the current file, nothing changes and false is returned.
		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			AudioCacheMap map = getCacheMap(filename);
			if (map != null) {
				// The loaded map is about to become the current one, so it takes over both
				// listeners before anything is merged into it.
				map.deleteListener = cacheDeleteListener;
				map.statusListener = statusListener;
				// Entries of the old current map are merged into the loaded map so the result
				// holds both; the identity check keeps a map from being merged into itself.
				if (map != cache && cache != null) {
					map.mergeFrom(cache);
				}
				cache = map;
				// The merged map is stored under the current file name, not under filename,
				// because it now stands for the current cache.
				putCacheMap(currentFilename, cache);

				File file = getFileStreamPath(filename);
				final String path = file.getAbsolutePath();
				if (file.exists()) {
					// The delete result is ignored; the name is marked not found and dropped from
					// the table whether or not the file existed or the delete worked.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onDeleted(boolean deleted) {
							// Nothing to report once the merged file is deleted
						}
					});
					task.execute(path);
				}

				// Marking the merged file not found stops later mergeCache calls from asking the
				// loader for it again.
				markNotFound(this, filename);
				if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
					audioCacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}


	// Saves the cache if it has changed
	private void saveCurrentIfChanged() {
		if (isChangedSinceSave()) {
			startSaver(currentFilename, cache);
		}
	}


	/**
	 * Sent instead of DOWNLOADED when enqueueDownload finds the file already on disk, carrying the
	 * same FROM_URI and TO_PATH extras so observers can treat both alike.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		// Tells observers that the item is already in the cache
		Intent intent = new Intent();
		intent.setAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", fromUri);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Unlike saveCurrentIfChanged, this does not check isChangedSinceSave; selectFile calls it
	 * before switching away so the outgoing map is both in the static table and written under its
	 * own name.
	 */
	private void persistCurrent() {
		// Persist the current into a saved map
		putCacheMap(currentFilename, cache);

		requestSave(currentFilename);
	}


	private boolean isChangedSinceSave() {
		// Both times come from System.currentTimeMillis. Before any change both are 0, so a fresh
		// service reports no change; a change stamped in the same millisecond as a completed save
		// also counts as no change.
		return (lastChangeTime > lastSaveTime);
	}


	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Built once and reused; the channel id audio_cache matches the channel onCreate
			// creates on Android O and later, where a notification on an unknown channel is not
			// shown.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}


	// Starts the process of saving the audio map to disk
	private void requestSave(String filename) {
		// The map handed over is always the current one; filename picks only the name it is stored
		// and written under.
		startSaver(filename, cache);
	}


	// Adds the url or stream name to the list of pending files being downloaded
	private void addPendingUrl(String urlOrStream) {
		// The set is created on demand and set back to null by the receivers once emptied, which
		// is why isPending checks for null first.
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(urlOrStream);
	}


	final void startLoading(String filename) {
		// A name already being loaded is skipped so a repeated request doesn't start a second
		// loader; loadingFilename is cleared when the loader reports back for that file.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME", filename);

			// Recorded before the loader starts, so any further request for the same file is
			// skipped by the check above.
			loadingFilename = filename;
			startService(intent);

			if (filename.equals(pendingFilename)) {
				// No longer pending since it started loading
				pendingFilename = "";
			}
		}
	}


	private void startSaver(String filename, AudioCacheMap cacheMap) {
		// A request for the file already being saved is dropped. Only the file name goes in the
		// intent; the map itself is left in the static table under that name.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME", filename);
			savingFilename = filename;
			// On Android O and later startForegroundService obliges the started service to call
			// startForeground promptly; ContextCompat falls back to startService on older
			// versions.
			ContextCompat.startForegroundService(this, intent);
		}
	}


	/**
	 * These setters, like the getters in the public API, do nothing or return an empty default
	 * while cache is null, which is the case after onDestroy.
	 */
	public final void setItemSize(String urlOrStream, int size) {
		if (cache != null) {
			cache.setItemSize(urlOrStream, size);
		}
	}


	public final void setItemSizeAndStatus(String urlOrStream, int size, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemSizeAndStatus(urlOrStream, size, status);
		}
	}


	public final void setItemStatus(String urlOrStream, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemStatus(urlOrStream, status);
		}
	}


	final void broadcastLoaded(String filename) {
		// Tells observers that a cache has been loaded
		Intent intent = new Intent();
		intent.setAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sent both for downloads finished in the current cache and, from the updater receiver, for
	 * ones written into another cache's file.
	 */
	final void broadcastDownloaded(String urlOrStream, String path) {
		// Tells observers that an item has been downloaded
		Intent intent = new Intent();
		intent.setAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", urlOrStream);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastDeleted(String urlOrStream, String path) {
		// Tells observers that the item has been deleted from disk
		Intent intent = new Intent();
		intent.setAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", urlOrStream);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastCancelled(String filename) {
		// Tells observers that the cancelation finished
		Intent intent = new Intent();
		intent.setAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * The FILE extra is the empty string, so receivers can't tell which item failed;
	 * broadcastErrorMessage uses the same ERROR action with the item and a text.
	 */
	final void broadcastError() {
		// Tells observers there was an error without a message
		Intent intent = new Intent();
		intent.setAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastErrorMessage(String urlOrStream, String message) {
		// Tells observers there was an error, with a message
		Intent intent = new Intent();
		intent.setAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILE", urlOrStream);
		localBroadcastManager.sendBroadcast(intent);
	}


	// Tells anything using AudioCacheService that it should use another (or the same) filename
	public final void selectFile(String filename) {
		// An empty filename does nothing; a null one throws on the length call.
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					// This is already selected
					return;
				}
				// With no file selected yet, the entries gathered so far are carried into the new
				// cache, since there is no earlier file to save them under.
				if (currentFilename == null || currentFilename.length() <= 0) {
					selectCache(filename, true);
					return;
				}
				// Otherwise the outgoing map is saved under its own name before the switch, and
				// the new cache starts without its entries.
				persistCurrent();
			}
			// Also reached when cache is null, for example after onDestroy; selectCache then
			// installs a map without merging.
			selectCache(filename, false);
		}
	}


	/**
	 * Looks the filename up in the static map first. On a miss, a new map becomes current at
	 * once, holding the current entries when mergeCurrent is true, and a disk load starts. When
	 * the loader reports LOADED for this filename while it is still current, this method runs
	 * again with mergeCurrent true. That merges whatever was recorded in the meantime into the
	 * loaded map. currentFilename is set last, after cache already points at the new map.
	 */
	private void selectCache(String filename, boolean mergeCurrent) {
		// Checks in the static map first
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);

		if (map == null) {
			// This is the first time this cache has been used, and we don't have a map for it yet
			// This will load the saved cache from disk
			AudioCacheMap current = cache;
			// The fresh map becomes current before the load has finished, so items recorded while
			// loading land in it rather than in the outgoing map.
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
			if (mergeCurrent && current != null) {
				cache.mergeFrom(current);
			}
			cache.statusListener = statusListener;
			// Until the loader reports back, the static table holds this fresh map under filename.
			AudioCacheService.putCacheMap(filename, cache);

			startLoading(filename);
		} else {
			// The map is already in memory, so it is not loaded from disk again
			map.deleteListener = cacheDeleteListener;
			map.statusListener = statusListener;

			if (mergeCurrent && cache != null && map != cache) {
				// Keep the latest data we have in memory
				map.mergeFrom(cache);
			}
			cache = map;
		}

		currentFilename = filename;
	}


	// Returns true if the item is queued or downloading
	final boolean isPending(String url) {
		// A null url or an empty, null set both give false.
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}


	///////// Public API /////////

	// Queues a download without overwriting and without autoplay
	public final boolean download(String urlOrStream) {
		return enqueueDownload(urlOrStream, false, false, null);
	}

	/**
	 * Returns true when the item is already pending, already on disk, or handed to FileDownloader;
	 * false when the argument is null or empty, cache is null, or the file is missing and no
	 * network is available.
	 */
	public final boolean enqueueDownload(String urlOrStream, boolean redownload, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;

		if (isPending(urlOrStream)) {
			result = true;
		} else {
			if (cache != null && urlOrStream != null && urlOrStream.length() > 0) {
				// With redownload false, a cached entry whose file still exists ends at READY with
				// no download; if the entry says cached but the file is gone, control falls
				// through to a fresh download.
				if (!redownload && cache.isFileCached(urlOrStream)) {
					String path = cache.getCachedFilePath(urlOrStream);
					if (new File(path).exists()) {
						cache.setItemStatus(urlOrStream, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(urlOrStream, path);
						result = true;
					}
				}
				if (!result && NetworkChecker.isNetworkAvailable()) {
					cache.setItemStatus(urlOrStream, CacheItem.CacheState.QUEUED);

					// Local file not found and we're online, so download
					String toPath = null;

					File f = new File(cache.getDirectory());
					// The mkdirs result is ignored; an existing directory and a failed creation
					// both let the code carry on.
					f.mkdirs();

					toPath = cache.createDownloadPath(urlOrStream);
					cache.setDownloadPath(urlOrStream, toPath);

					Intent intent = new Intent(this, FileDownloader.class);

					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", urlOrStream);
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TO_PATH", cache.getCachedFilePath(urlOrStream));
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY", autoplay);
					// The cache file name travels with the download; FileDownloaderReceiver reads
					// AUDIO_CACHE_FILENAME back from reports and compares it with currentFilename
					// to tell whether the cache was switched in the meantime.
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// OVERWRITE is false here even when redownload is true; redownload only
					// decides whether the cached-file check above is skipped.
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.OVERWRITE", false);
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					intent.putStringArrayListExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

					// This starts the notification and makes it necessary to call stopForeground when all processing is finished
					showForegroundNotification(getNotificationBuilder().setContentText("").build());

					startService(intent);

					// Recorded as pending after the start, so a second call for the same url
					// returns true at the top without starting another download.
					addPendingUrl(urlOrStream);
					result = true;
				}
			}
		}

		return result;
	}


	public final void cancelDownload(String urlOrStream) {
		if (cache != null && urlOrStream != null && urlOrStream.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(urlOrStream);
			// Only QUEUED or DOWNLOADING items get a cancel request; the downloader's CANCELLED
			// report is then handled in FileDownloaderReceiver, which sets CANCELLED and lowers
			// downloadCount.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", urlOrStream);
				intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}


	public final boolean deleteCachedFile(final String urlOrStream) {
		boolean allowed = false;
		if (cache != null && urlOrStream != null && urlOrStream.length() > 0) {
			// Without a network connection nothing is deleted and false comes back. Once the item
			// is known to be cached the result is true even if the later delete fails; the outcome
			// reaches observers as DELETED or ERROR.
			if (NetworkChecker.isNetworkAvailable()) {
				if (cache.isFileCached(urlOrStream)) {
					allowed = true;
					final String path = cache.getCachedFilePath(urlOrStream);
					if (path != null && path.length() > 0) {
						File existing = new File(path);
						if (existing.exists()) {
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public final void onDeleted(boolean deleted) {
									// The map is updated only after the delete succeeds, so a
									// failed delete leaves the item marked saved.
									if (deleted) {
										cache.setItemSaved(urlOrStream, false);
										cache.setItemStatus(urlOrStream, CacheItem.CacheState.READY);
										broadcastDeleted(urlOrStream, path);
										return;
									}
									broadcastErrorMessage(urlOrStream, getString(R.string.unable_to_delete_file, path));
								}
							});
							task.execute(path);
						} else {
							// A file already missing from disk is just marked unsaved and READY,
							// with no broadcast.
							cache.setItemSaved(urlOrStream, false);
							cache.setItemStatus(urlOrStream, CacheItem.CacheState.READY);
						}
					}
				}
			}
		}
		return allowed;
	}


	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}


	public final CacheItem getCacheItem(String urlOrStream) {
		if (cache != null) {
			return cache.getCacheItem(urlOrStream);
		}
		return CacheItem.empty();
	}


	public final boolean containsItem(String urlOrStream) {
		if (cache != null) {
			return cache.containsItem(urlOrStream);
		}
		return false;
	}


	public final boolean isFileCached(String urlOrStream) {
		if (cache != null) {
			return cache.isFileCached(urlOrStream);
		}
		return false;
	}


	public final String getCachedFilePath(String url) {
		if (cache != null) {
			return cache.getCachedFilePath(url);
		}
		return "";
	}


	public final String getDownloadPath(String url) {
		if (cache != null) {
			return cache.getDownloadPath(url);
		}
		return "";
	}


	public final void setItemSaved(String url, boolean saved) {
		if (cache != null) {
			cache.setItemSaved(url, saved);
		}
	}


	// Loads the given cache so that it gets merged into the current one and then deleted
	public final void mergeCache(String filename) {
		// Asks the loader to read filename with MERGE_AND_DELETE set, without touching
		// loadingFilename; AudioCacheLoaderReceiver merges on LOADED or marks the name not found
		// on FILE_NOT_FOUND. A null filename throws; names already marked not found and the
		// current file are skipped.
		if (filename.length() > 0) {
			if (!isNotFound(this, filename)) {
				if (!filename.equals(currentFilename)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME", filename);
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}


	///////// End Public API /////////


	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder around this instance, through which clients call the
		// public API directly.
		return new ServiceBinder<AudioCacheService>(this);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first, since the receiver registrations below and every broadcast method use
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.init(this);
		AudioCacheMap.init(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android O; the id matches the builder's, and low importance
		// with no lights, vibration or badge keeps the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already made a map, so this only replaces it when it is null or
		// the shared EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
		}
		// Attached here because the initializer passes only the delete listener.
		cache.statusListener = statusListener;

		// No double registrations
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Marks that no save is in progress when the saver receiver is first registered.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}


	@Override
	public void onDestroy() {
		// Receivers come off first, so reports arriving during teardown no longer touch the map.
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This last save starts after the saver receiver is gone, so its SAVED report will not
		// update lastSaveTime or start a pending load.
		saveCurrentIfChanged();

		// Listeners are detached because the map can live on in the static table after this
		// service is gone.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START and SET_ITEM only make sure the service is running; the other actions read their
		// extras and call the matching method.
		String action = intent.getAction();

		if (action.equals("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.START")) {
			// Nothing to do, starting the service is enough
		} else if (action.equals("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME");
			// A missing FILENAME falls back to the current file; with none selected, filename
			// stays null or empty and startSaver ignores the request.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED true skips the save when nothing changed since the last completed
			// save; the default false saves regardless.
			if (!onlyIfChanged || isChangedSinceSave()) {
				requestSave(filename);
			}
		} else if (action.equals("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			// As with saving, a null or empty name here is ignored by startLoading.
			startLoading(filename);
		} else if (action.equals("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action
		} else if (action.equals("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DOWNLOAD")) {
			// The caller's OVERWRITE extra becomes the redownload flag.
			enqueueDownload(intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI"), intent.getBooleanExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY", false), intent.getParcelableExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI");
			deleteCachedFile(url);
		}

		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new start intents are pending.
		return Service.START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}


	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}


	/**
	 * Handles the loader's reports; plain loads are matched against loadingFilename or
	 * currentFilename, while merge loads carry MERGE_AND_DELETE and never touch loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// The merge counts as a change, so the next saveCurrentIfChanged writes
						// the combined map.
						if (mergeAndDeleteCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A LOADED report for a file that is no longer current is ignored.
						if (filename.equals(currentFilename)) {
							// mergeCurrent true keeps the items recorded while the load was
							// running.
							selectCache(filename, true);

							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}

							// Stamped as changed so the merged map is saved later even though it
							// was just read from disk.
							lastChangeTime = System.currentTimeMillis();

							// Tells anyone observing that the CacheMap has now been loaded in
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A merge source that doesn't exist is remembered so mergeCache won't ask for
					// it again.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			// No error state for merging
			}
		}
	}


	/**
	 * Every outcome for the file being saved, whether saved, cancelled or failed, clears
	 * savingFilename and starts the load named in pendingFilename, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime, so isChangedSinceSave stays true
					// after a cancelled or failed save.
					lastSaveTime = System.currentTimeMillis();

					// Tells anyone observing that the CacheMap has now been saved
					Intent saved = new Intent();
					saved.setAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saved);

					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// Load the pending cache now that the save has finished
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// Load the pending cache now that the save has finished
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// Load the pending cache now that the save has finished
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}


	/**
	 * Handles reports from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that finished under a cache other than the current one; the item is named by KEY here, not
	 * FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.KEY");
				if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY", false);
					// Autoplay is fired before the pending bookkeeping, and a cancelled
					// PendingIntent is skipped without stopping the rest.
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Doesn't matter, just continue without calling it
							}
						}
					}

					// Only items still in pendingUrls lower downloadCount; others get just the
					// DOWNLOADED broadcast.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(key, toPath);

						// With two downloads started, the first report takes downloadCount from 2
						// to 1 and nothing else happens; the second takes it to 0, saves if
						// changed and removes the notification.
						downloadCount--;
						// Clamping at 0 keeps the count from going negative when more reports
						// arrive than downloads were counted.
						if (downloadCount <= 0) {
							downloadCount = 0;

							saveCurrentIfChanged();
							// Everything downloaded and now everything is saved
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, toPath);
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveCurrentIfChanged();
							// Everything downloaded and now everything is saved
							stopForeground(true);
						}
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveCurrentIfChanged();
							// Everything downloaded and now everything is saved
							stopForeground(true);
						}
					}
				}
			}
		}
	}


	/**
	 * Reports carry AUDIO_CACHE_FILENAME; when it matches currentFilename the item belongs to the
	 * current map, and otherwise the report is still applied if the current map contains the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean isCurrent = false;

			String action = intent.getAction();
			String filename = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUDIO_CACHE_FILENAME");

			if (filename != null && filename.equals(currentFilename)) {
				isCurrent = true;
			}

			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String urlOrStream = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI");
				if (urlOrStream != null && urlOrStream.length() > 0) {

					if (isCurrent || cache.containsItem(urlOrStream)) {

						String toPath = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TO_PATH");

						cache.setItemStatus(urlOrStream, CacheItem.CacheState.DOWNLOADING);

						// Adds the item to pendingUrls without changing downloadCount, which only
						// showForegroundNotification raises.
						addPendingUrl(urlOrStream);

						// Tells anyone observing that the item is downloading
						Intent downloading = new Intent();
						downloading.setAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.broadcast.DOWNLOADING");
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", urlOrStream);
						downloading.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(downloading);
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String urlOrStream = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI");
				if (urlOrStream != null && urlOrStream.length() > 0) {

					if (isCurrent || cache.containsItem(urlOrStream)) {

						String toPath = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TO_PATH");

						// The saved flag and DOWNLOADED status go onto the map before the
						// broadcast, so observers reading the map on DOWNLOADED see the new state.
						cache.setItemSaved(urlOrStream, true);
						cache.setItemStatus(urlOrStream, CacheItem.CacheState.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Doesn't matter, just continue without calling it
								}
							}
						}

						// Read before the item is removed from pendingUrls below, since removing
						// it first would make isPending false.
						boolean wasPending = (isCurrent || isPending(urlOrStream));

						if (pendingUrls != null) {
							pendingUrls.remove(urlOrStream);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						// Tells anyone observing that the item has been downloaded
						broadcastDownloaded(urlOrStream, toPath);

						if (wasPending) {
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download for a cache which is not the current one is written into that cache's file
					if (!isCurrent) {
						String path = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TO_PATH");

						// Don't send this if the filename, the key, or the path is missing
						if (filename != null && !filename.isEmpty() && urlOrStream != null && !urlOrStream.isEmpty()
								&& path != null && !path.isEmpty()) {

							Intent updaterIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All extras of the report, AUTOPLAY and AUTOPLAY_INTENT included,
								// are copied along so they are available to the updater.
								updaterIntent.putExtras(intent.getExtras());
							}

							// Set after putExtras so these three values override any copies taken
							// from the report.
							updaterIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.KEY", urlOrStream);
							updaterIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String urlOrStream = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI");
				if (urlOrStream != null && urlOrStream.length() > 0) {

					if (isCurrent || cache.containsItem(urlOrStream)) {
						// The bar shows progressBytes, the byte count so far, out of totalBytes.
						// For example, 1,500,000 of 3,000,000 shows half
						// full. Both values are cast to int, which holds byte counts up to
						// Integer.MAX_VALUE. With max 0 and progress 0 the notification shows no
						// progress bar.
						long progressBytes = intent.getLongExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TOTAL_BYTES", 0);

						String path = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TO_PATH");
						String text = "";
						if (path != null) {
							// Shows only the file name
							int index = path.lastIndexOf('/');
							if (index < 0) {
								// Falls back to a backslash separator; with neither, the whole
								// path is shown. For /data/x/song.mp3 the text becomes song.mp3.
								index = path.lastIndexOf('\\');
							}
							if (index >= 0) {
								path = path.substring(index + 1);
							}
							text = path;
						}
						// Notifying with the same id as startForeground updates the foreground
						// notification in place rather than adding a second one.
						Notification notification = getNotificationBuilder().setContentText(text).setProgress((int)totalBytes, (int)progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String urlOrStream = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI");
				if (urlOrStream != null && urlOrStream.length() > 0) {

					if (isCurrent || cache.containsItem(urlOrStream)) {
						// The status changes even for items that are not pending; only pending or
						// current-cache items lower downloadCount.
						cache.setItemStatus(urlOrStream, CacheItem.CacheState.CANCELLED);

						if (isCurrent || isPending(urlOrStream)) {
							if (pendingUrls != null) {
								pendingUrls.remove(urlOrStream);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveCurrentIfChanged();
								// Everything downloaded and now everything is saved
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.FileDownloader.broadcast.ERROR".equals(action)) {
				String urlOrStream = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI");
				if (urlOrStream != null && urlOrStream.length() > 0) {

					if (isCurrent || cache.containsItem(urlOrStream)) {
						cache.setItemStatus(urlOrStream, CacheItem.CacheState.ERROR);
						String message = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.ERROR_MESSAGE");
						// An empty or missing message sends the message-less ERROR, whose FILE
						// extra is empty.
						if (message == null || message.length() == 0) {
							broadcastError();
						} else {
							broadcastErrorMessage(urlOrStream, message);
						}

						if (isCurrent || isPending(urlOrStream)) {
							if (pendingUrls != null) {
								pendingUrls.remove(urlOrStream);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveCurrentIfChanged();
								// Everything downloaded and now everything is saved
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}


}
