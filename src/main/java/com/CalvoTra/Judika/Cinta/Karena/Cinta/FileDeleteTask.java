/*
 * Runs the deletions on AsyncTask's background thread and passes one combined result to the
 * callback.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background, then tells the callback on the main
 * thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteCallback {
		void onDeleted(boolean deleted);
	}

	private final FileDeleteCallback callback;


	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}


	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= keeps going after a failure, so every path is still tried, and a single false
			// makes the result false. An empty list gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}


	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
