/*
 * Holds the per-track cache record that AudioCacheMap stores, with a copy method that hands out a
 * separate instance.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

/**
 * One entry of an AudioCacheMap, keyed there by the track's url or stream name. filename is the
 * name of the cached file inside the cache directory ("" while none was chosen), saved tells that
 * the file was downloaded completely, and size holds the number AudioCacheService.setItemSize
 * stores for the track.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	boolean saved;
	String filename = "";
	CacheState state = CacheState.NONE;
	int size;


	static CacheItem empty() {
		return new CacheItem();
	}


	/**
	 * Copies field by field, so any new field must be added here too or copies will lose it.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.saved = saved;
		item.filename = filename;
		item.state = state;
		item.size = size;
		return item;
	}
}
