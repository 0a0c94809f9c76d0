/*
 * An IntentService worker that loads a saved cache index. Each request names a file; the index is
 * read from it and handed to AudioCacheService, and one local broadcast reports the result.
 * Requests are handled one at a time on the worker thread.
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
 * Reads the cache index named FILENAME from the app's private files, one request at a time.
 * The map is published with AudioCacheService.putCacheMap before LOADED is broadcast. Every
 * broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "com.CalvoTra.Judika.Cinta.Karena.Cinta.";


	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Extra and action names are built from PREFIX, so senders and receivers must use the same
		// strings.
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		// Resolves the name inside the app's private files directory. The name must be a plain
		// file name, not a path.
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			// try-with-resources closes the streams whether reading succeeds or throws.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
				// AudioCacheMap.read throws IOException for an unknown format version or cache
				// state, and that ends in ERROR.
				AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
				result = "LOADED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The result word ends the action, for example
		// "com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCacheLoader.broadcast.LOADED", so each
		// outcome needs its own receiver filter.
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		// The flag is passed back unchanged, false when absent, so the receiver knows what to do
		// with the loaded map.
		broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
