/*
 * Reads media tags from a bundled asset on a background thread as an AsyncTask. doInBackground
 * parses the file on a worker thread, and onPostExecute hands the result to the callback on the
 * main thread.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which it closes. The callback
 * runs on the main thread, with null when the asset has no tags or cannot be read.
 */
final class AssetInfoLoader extends AsyncTask<AssetFileDescriptor, Void, Id3Tags> implements TrackInfoLoader {
	private final Id3TagsCallback callback;

	AssetInfoLoader(Id3TagsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Id3Tags doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor passed to execute is used.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit the retriever to the asset's slice of the packaged file,
			// rather than the whole file behind the descriptor.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return Id3Tags.read(retriever);
		} catch (RuntimeException e) {
			// Not an audio file the retriever can parse.
			return null;
		} finally {
			try {
				retriever.release();
				file.close();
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
