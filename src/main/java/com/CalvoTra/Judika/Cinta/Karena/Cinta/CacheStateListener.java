/*
 * Declares only the nested callback; the outer interface has no methods of its own.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

/**
 * Implemented by AudioCacheService. Its nested listener is what an AudioCacheMap tells when an
 * item's state changes.
 */
public interface CacheStateListener {

	interface ItemStatusListener {
		void onStatusChanged(String url, CacheItem.CacheState status);
	}
}
