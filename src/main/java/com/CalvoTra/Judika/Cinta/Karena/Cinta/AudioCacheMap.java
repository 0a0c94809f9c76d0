/*
 * An insertion-ordered map from url or stream key to CacheItem, bounded by size, that also knows
 * the download directory and the index file format. Each mutator follows one pattern: change the
 * item under the map's lock, collect the evicted entries, then delete files and notify listeners
 * outside the lock. Readers return copies, states or derived strings, never a live CacheItem.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per url or stream name, in the order the keys were added. Every
 * method locks the map, since AudioCacheService, the screens' CacheSyncTask and the loader, saver
 * and updater threads all use it. Listeners are called after the lock is released. When more
 * than size keys are held, the oldest ones are dropped and their saved files deleted, each
 * deletion told to the deleteListener. The workers persist the map through read and write.
 */
public class AudioCacheMap {

	/**
	 * url is the evicted key, path the file that delete was tried on, and deleted the result of
	 * File.delete.
	 */
	interface DeleteListener {
		void onDeleted(String url, String path, boolean deleted);
	}

	// Shared placeholder, compared by identity only
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Written first by write. read rejects any other value, so changing the layout of write needs
	 * a new value here.
	 */
	private static final int FORMAT_VERSION = 1;

	// Where downloads are written; set by init from the application's files directory
	private static volatile String directory = "";

	/**
	 * Each listener is read once into a local before the null check and call, so another thread
	 * clearing it between check and call cannot cause a null call.
	 */
	volatile DeleteListener deleteListener;
	volatile CacheStateListener.ItemStatusListener statusListener;

	/**
	 * Maximum number of keys. With 0, as EMPTY has, any key a mutator adds is evicted at once.
	 */
	private final int size;
	/**
	 * Insertion order, not access order: put on an existing key keeps its place, so the oldest key
	 * is the one added first.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();


	AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}


	/**
	 * Must run before any path is built, since every path method reads directory.
	 */
	static void init(Context context) {
		directory = new File(context.getApplicationContext().getFilesDir(), "audio_cache").getPath();
	}


	// Entries of other are added to this map and replace those with the same key
	void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> copies = new ArrayList<Map.Entry<String, CacheItem>>();
		// Copies are taken under other's lock and put under this one, never both at once, so two
		// maps merging into each other cannot deadlock. The copies also keep the maps from sharing
		// CacheItem objects.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
			}
		}
		List<Map.Entry<String, CacheItem>> evicted;
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : copies) {
				items.put(entry.getKey(), entry.getValue());
			}
			evicted = evict();
		}
		deleteEvicted(evicted);
	}


	/**
	 * Adds the key when it is new, which can evict the oldest key.
	 */
	void setItemSize(String urlOrStream, int size) {
		List<Map.Entry<String, CacheItem>> evicted;
		synchronized (this) {
			item(urlOrStream).size = size;
			evicted = evict();
		}
		deleteEvicted(evicted);
	}


	void setItemSizeAndStatus(String urlOrStream, int size, CacheItem.CacheState status) {
		// Two separate lock sections, so a reader between them can see the new size with the old
		// status.
		setItemSize(urlOrStream, size);
		setItemStatus(urlOrStream, status);
	}


	// Adds the key when it is new. The status listener is told only of a real change.
	void setItemStatus(String urlOrStream, CacheItem.CacheState status) {
		boolean changed;
		List<Map.Entry<String, CacheItem>> evicted;
		synchronized (this) {
			CacheItem item = item(urlOrStream);
			// Enum constants are compared by identity, so a change is detected exactly.
			changed = item.state != status;
			item.state = status;
			evicted = evict();
		}
		deleteEvicted(evicted);
		CacheStateListener.ItemStatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(urlOrStream, status);
		}
	}


	/**
	 * null for an unknown key, unlike getCacheItem, which returns an empty item.
	 */
	synchronized CacheItem.CacheState getStatus(String urlOrStream) {
		CacheItem item = items.get(urlOrStream);
		return item != null ? item.state : null;
	}


	void setItemSaved(String urlOrStream, boolean saved) {
		List<Map.Entry<String, CacheItem>> evicted;
		synchronized (this) {
			item(urlOrStream).saved = saved;
			evicted = evict();
		}
		deleteEvicted(evicted);
	}


	synchronized boolean isFileCached(String urlOrStream) {
		CacheItem item = items.get(urlOrStream);
		// A file counts as cached only when it is marked saved and has a name. A saved item
		// without a name is not cached.
		return item != null && item.saved && item.filename.length() > 0;
	}


	/**
	 * The path of the key's file in the cache directory, or "" when it has none. An argument that
	 * is no key is taken as a file name in the cache directory, which is how the screens pass
	 * CacheItem.filename.
	 */
	synchronized String getCachedFilePath(String urlOrFilename) {
		CacheItem item = items.get(urlOrFilename);
		// Example: "abc.mp3", which is no key, gives directory/abc.mp3; a key whose filename is ""
		// gives "".
		String name = item != null ? item.filename : urlOrFilename;
		if (name.length() == 0) {
			return "";
		}
		return new File(getDirectory(), name).getPath();
	}


	String getDirectory() {
		return directory;
	}


	// A path in the cache directory named by a digest of the key, keeping the url's extension
	String createDownloadPath(String urlOrStream) {
		String name = urlOrStream;
		// The query is dropped only for the extension test. The digest below covers the whole key,
		// so urls that differ only in their query get different files.
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		String extension = "";
		int dot = name.lastIndexOf('.');
		if (dot > name.lastIndexOf('/') && name.length() - dot <= 6) {
			extension = name.substring(dot);
		}
		StringBuilder digest = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("SHA-1").digest(urlOrStream.getBytes(StandardCharsets.UTF_8))) {
				// Each byte becomes two lowercase hex digits, so a SHA-1 digest gives a
				// 40-character name.
				digest.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			// Falls back to the key's hashCode in hex, a shorter name that other keys can share.
			digest.append(Integer.toHexString(urlOrStream.hashCode()));
		}
		return new File(getDirectory(), digest + extension).getPath();
	}


	void setDownloadPath(String urlOrStream, String path) {
		List<Map.Entry<String, CacheItem>> evicted;
		synchronized (this) {
			// Only the file name is stored, and paths are rebuilt from directory on every read, so
			// the cache directory can change without rewriting items.
			item(urlOrStream).filename = new File(path).getName();
			evicted = evict();
		}
		deleteEvicted(evicted);
	}


	synchronized String getDownloadPath(String urlOrStream) {
		CacheItem item = items.get(urlOrStream);
		// Unlike getCachedFilePath, an unknown key gives "" rather than being taken as a file
		// name.
		if (item == null || item.filename.length() == 0) {
			return "";
		}
		return new File(getDirectory(), item.filename).getPath();
	}


	// A copy of the key's item, or an empty item for an unknown key
	synchronized CacheItem getCacheItem(String urlOrStream) {
		CacheItem item = items.get(urlOrStream);
		return item != null ? item.copy() : CacheItem.empty();
	}


	synchronized boolean containsItem(String urlOrStream) {
		return items.containsKey(urlOrStream);
	}


	/**
	 * Layout: version, count, then per entry the key, filename, state name, saved flag and size.
	 * read expects exactly this order.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(FORMAT_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filename);
			// Stored by name, so renaming a CacheState constant makes older files fail in read.
			out.writeUTF(item.state.name());
			out.writeBoolean(item.saved);
			out.writeInt(item.size);
		}
	}


	static AudioCacheMap read(DataInputStream in) throws IOException {
		if (in.readInt() != FORMAT_VERSION) {
			throw new IOException("Unknown cache format");
		}
		// The map gets the default size and no delete listener; callers attach listeners
		// afterwards.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.filename = in.readUTF();
			try {
				// A state name that is no longer a constant becomes an IOException, so callers
				// handle one exception type.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache state", e);
			}
			item.saved = in.readBoolean();
			item.size = in.readInt();
			// Entries go straight into items without evict, so a file with more entries than the
			// size keeps them all until the next mutator runs.
			map.items.put(key, item);
		}
		return map;
	}


	// Caller holds the lock
	private CacheItem item(String urlOrStream) {
		CacheItem item = items.get(urlOrStream);
		if (item == null) {
			item = new CacheItem();
			items.put(urlOrStream, item);
		}
		return item;
	}


	// Caller holds the lock. Removes the oldest keys beyond size and returns them.
	private List<Map.Entry<String, CacheItem>> evict() {
		// Stays null when nothing is removed, which avoids a list per call. deleteEvicted accepts
		// null.
		List<Map.Entry<String, CacheItem>> evicted = null;
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// Example: with size 2 and keys a, b, c, only a is removed, as the first in insertion
		// order.
		while (items.size() > size && iterator.hasNext()) {
			if (evicted == null) {
				evicted = new ArrayList<Map.Entry<String, CacheItem>>();
			}
			evicted.add(iterator.next());
			iterator.remove();
		}
		return evicted;
	}


	private void deleteEvicted(List<Map.Entry<String, CacheItem>> evicted) {
		if (evicted != null) {
			for (Map.Entry<String, CacheItem> entry : evicted) {
				CacheItem item = entry.getValue();
				// Only items marked saved with a file name have a file to delete. Other evicted
				// entries are dropped without notice.
				if (item.saved && item.filename.length() > 0) {
					File file = new File(getDirectory(), item.filename);
					// false when the file is missing or cannot be removed; the listener is told
					// either way.
					boolean deleted = file.delete();
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleted(entry.getKey(), file.getPath(), deleted);
					}
				}
			}
		}
	}
}
