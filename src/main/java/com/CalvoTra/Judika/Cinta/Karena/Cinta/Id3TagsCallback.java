package com.CalvoTra.Judika.Cinta.Karena.Cinta;

/** Hears the tags an AssetInfoLoader or FileInfoLoader read; runs on the main thread. */
interface Id3TagsCallback {
	/** @param tags the tags read, or null when the file could not be read or has none */
	void onResult(Id3Tags tags);
}
