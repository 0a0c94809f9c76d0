/*
 * Reads a track's artist, album and year tags off the main thread. execute(url) runs
 * doInBackground, which points a MediaMetadataRetriever at the URL and hands it to Id3Tags.read.
 * onPostExecute then passes the result, possibly null, to the callback given at construction. Each
 * instance serves one lookup, as an AsyncTask runs only once.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its URL: an http(s) address is read over the network, anything
 * else as a local file path. The callback runs on the main thread, with null when the file has
 * no tags or cannot be read.
 */
final class FileInfoLoader extends AsyncTask<String, Void, Id3Tags> implements TrackInfoLoader {
	private final Id3TagsCallback callback;

	FileInfoLoader(Id3TagsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Id3Tags doInBackground(String... urls) {
		// Only the first URL is read; any further ones passed to execute are ignored.
		String url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.startsWith("http://") || url.startsWith("https://"))
				retriever.setDataSource(url, new HashMap<String, String>());
			else
				retriever.setDataSource(url);
			return Id3Tags.read(retriever);
		} catch (RuntimeException e) {
			// Missing file, no connection, or not audio the retriever can parse.
			return null;
		} finally {
			// Runs on every path, after a result or after the null return, so the retriever is
			// released even when setDataSource throws.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Id3Tags tags) {
		callback.onResult(tags);
	}
}
