/*
 * Holds the three tags a MediaMetadataRetriever reports for a track. read is the only way to make
 * one, so an instance always has at least one tag set.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.media.MediaMetadataRetriever;

/** The artist, album and year tags of an audio file; a tag the file lacks is null. */
final class Id3Tags {
	final String artist;
	final String album;
	final String year;

	private Id3Tags(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags from a retriever whose data source is set; null when it has none of them. */
	static Id3Tags read(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A file with only a year, say, still gives an instance with artist and album null; only
		// when all three are missing is the result null.
		if (artist == null && album == null && year == null)
			return null;
		return new Id3Tags(artist, album, year);
	}
}
