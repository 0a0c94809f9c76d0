/*
 * Records a finished download in a cache index that may not be loaded in memory, then writes the
 * index back to disk. onHandleIntent uses AudioCacheService's map when it has one. Otherwise it
 * reads the app's file, or starts an empty map of the default size when no file exists. It then
 * updates the entry for KEY and saves through AudioCacheSaver.writeMap, which locks the map while
 * writing. Each request ends with exactly one broadcast.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and saved, with its file at PATH, in the cache named
 * AUDIO_CACHE_FILENAME, which is not AudioCacheService's current one, and writes that cache back.
 * The copy in AudioCacheService's static maps is changed when there is one, else the file is
 * read. SAVED echoes the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); ERROR carries
 * KEY. Started as a foreground service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "com.CalvoTra.Judika.Cinta.Karena.Cinta.";


	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		Intent broadcast;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A null map means AudioCacheService holds no copy under this filename, so the file on
			// disk is the only record.
			if (map == null) {
				File file = getFileStreamPath(filename);
				if (file.exists()) {
					try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
						map = AudioCacheMap.read(in);
					}
				} else {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// An IOException from reading the file or from writeMap jumps to ERROR; a map that was
			// read but never written is then discarded.
			map.setDownloadPath(key, path);
			map.setItemSaved(key, true);
			map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.writeMap(this, filename, map);

			broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
			// Every extra of the request is copied, so receivers get back the same KEY and PATH
			// they sent.
			broadcast.putExtras(intent.getExtras());
		} catch (IOException e) {
			broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
			broadcast.putExtra(PREFIX + "extra.KEY", key);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}


	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
