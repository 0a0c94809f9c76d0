/*
 * Saves a cache index that AudioCacheService holds in memory to app-private storage on a worker
 * thread, then reports the outcome by local broadcast. onStartCommand puts up the foreground
 * notification before each request is queued. onHandleIntent looks the map up by filename and
 * calls writeMap, and onDestroy removes the notification once the queue has drained.
 * AudioCacheUpdater also uses writeMap, and both synchronize on the map object itself.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService published under FILENAME into the app's private file of that
 * name, then broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service, so
 * each start puts up its own notification on AudioCacheService's "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "com.CalvoTra.Judika.Cinta.Karena.Cinta.";


	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for every start, before super queues the intent for
		// onHandleIntent on the worker thread.
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}


	/** The notification AudioCacheSaver and AudioCacheUpdater show while they write a cache. */
	static Notification savingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// The result starts as ERROR, so both a filename with no map in AudioCacheService and a
		// failed write report ERROR; only a completed writeMap turns it into SAVED.
		String result = "ERROR";
		if (map != null) {
			try {
				writeMap(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				// Reported as ERROR
			}
		}
		// The action is built from the result, for example PREFIX +
		// "AudioCacheSaver.broadcast.SAVED". The FILENAME extra tells a receiver which cache the
		// result belongs to.
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}


	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}


	/**
	 * Writes a temporary file first, so a failed write leaves the previous index in place. The
	 * map stays locked until the file is in place, so the last write of a map is the newest.
	 */
	static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
		synchronized (map) {
			File file = context.getFileStreamPath(filename);
			// createTempFile puts a generated part between the filename prefix and ".tmp" and
			// places the file in the same directory as the target, so the later renameTo stays
			// within one file system.
			File temporary = File.createTempFile(filename, ".tmp", context.getFilesDir());
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
				map.write(out);
			}
			// When the rename fails, the temporary copy is removed and the old file is left as it
			// was.
			if (!temporary.renameTo(file)) {
				temporary.delete();
				throw new IOException("Unable to write " + file);
			}
		}
	}
}
