/*
 * Models a playlist screen's track list and its playback position, and the three ways one is made
 * or kept. PlaylistBuilder copies the resource arrays as they are. Expander replaces folder
 * entries by the asset files within them on a worker thread. Storage writes and reads the whole
 * playlist, modes and current index included, as JSON. Navigation runs through step, which moves
 * in list order or in the shuffled order kept in order, wrapping only when all tracks repeat. The
 * static appContext, set by a builder or isExpandable, must be set before an Expander lists
 * assets.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen, with the screen's current track, its modes and the player's
 * state. A playlist is made from the screen's four parallel string arrays (files, titles,
 * descriptions, types). Each entry's type is one of the TYPE_ values below; a TYPE_FOLDER entry
 * names an asset folder and stands for the tracks in it, which the Expander puts in its place.
 * Asset paths are relative to the playlist's folder, the part of its title before the last '/'.
 */
public class Playlist {

	/** A track bundled in the app's assets. */
	public static final String TYPE_ASSET = "asset";
	/** A remote audio file, which may be downloaded. */
	public static final String TYPE_FILE = "file";
	/** A live stream. */
	public static final String TYPE_STREAM = "stream";
	/** An asset folder whose files the Expander lists as asset tracks. */
	public static final String TYPE_FOLDER = "folder";

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum CreationMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL
	}

	/**
	 * The application context of the last builder, for the Expander, which is made without one
	 * on a playlist manager's worker thread.
	 */
	private static volatile Context appContext;

	public String id;
	public String title;
	/**
	 * Derived from the title when a playlist is made; Storage.read sets it from the file instead.
	 */
	public String folder;
	public String baseUrl;
	public String subdir;
	public String rootPath;
	public String extension;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private List<AudioItem> tracks;
	/**
	 * -1 means no current track; getCurrentItem then returns null.
	 */
	private int currentIndex = -1;
	/** With SHUFFLE, the list indexes in the order they play; made by shuffle(). */
	private List<Integer> order;
	/** When the track list was made, in ms since the epoch; Storage saves it as the file's timestamp. */
	private long created;

	/**
	 * The list is kept, not copied; both builders pass a fresh copy of theirs.
	 */
	private Playlist(String id, String title, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.folder = folderOf(title);
		this.tracks = tracks;
		this.created = System.currentTimeMillis();
	}

	private static String folderOf(String name) {
		int slash = name.lastIndexOf('/');
		// slash > 0 here: "Radio/Hits" gives "Radio", while both "Hits" and "/Hits" give "".
		return slash > 0 ? name.substring(0, slash) : "";
	}

	private static AudioItem newItem(String url, String title, String description, String type) {
		AudioItem item = new AudioItem();
		item.url = url;
		item.title = title;
		item.description = description;
		// Anything but "stream" or "file", a folder entry or an unknown type included, becomes an
		// ASSET track with the entry's file as its URL.
		if (TYPE_STREAM.equals(type))
			item.mediaType = AudioItem.MediaType.STREAM;
		else if (TYPE_FILE.equals(type))
			item.mediaType = AudioItem.MediaType.FILE;
		else
			item.mediaType = AudioItem.MediaType.ASSET;
		return item;
	}

	/**
	 * True when the arrays hold an entry the Expander expands, so the list has to go through the
	 * playlist manager instead of being built from the arrays.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// Stored here because an Expander made later on the manager's thread has no Context of its
		// own.
		appContext = context.getApplicationContext();
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter array; a folder entry with an empty file name does not count.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (TYPE_FOLDER.equals(types[i]) && files[i].length() > 0)
				return true;
		return false;
	}

	/**
	 * The tracks are held in memory whole, so there is nothing to load before a comparison.
	 */
	static void ensureLoaded() {
	}

	public int size() {
		return tracks.size();
	}

	/** The same playlist: the same id and title, whatever its tracks. */
	public boolean matches(Playlist other) {
		return other != null && same(id, other.id) && same(title, other.title);
	}

	/** The same playlist with the same tracks in the same order and the same current track. */
	public boolean isEqual(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof Playlist) || !matches((Playlist) other))
			return false;
		Playlist playlist = (Playlist) other;
		// Checked before the loop, so URLs are compared only for lists of equal length.
		if (playlist.currentIndex != currentIndex || playlist.size() != size())
			return false;
		// Tracks are compared by URL only; their titles and descriptions may differ.
		for (int i = 0; i < size(); i++)
			if (!same(getUrl(i), playlist.getUrl(i)))
				return false;
		return true;
	}

	/**
	 * Whether the other playlist holds this very track set, and so is this playlist with its play
	 * order: shuffling one shuffles both.
	 */
	public boolean hasSameTracks(Playlist other) {
		// Reference identity, not content: two builds from the same arrays make separate lists and
		// give false.
		return other.tracks == tracks;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** The track at index, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** The index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		return tracks.indexOf(item);
	}

	public int indexOfUrl(String url) {
		// The first match wins when a URL appears twice; a track with a null url never matches.
		for (int i = 0; i < tracks.size(); i++)
			if (tracks.get(i).url != null && tracks.get(i).url.equals(url))
				return i;
		return -1;
	}

	/**
	 * Makes a new shuffled play order that begins at the current track. The list keeps its order,
	 * so each index still names the track shown at it.
	 */
	public void shuffle() {
		// The current track is kept out of the shuffle and put first: with 4 tracks and current 2,
		// [0, 1, 3] may shuffle to [3, 0, 1], and the order becomes [2, 3, 0, 1].
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++)
			if (i != currentIndex)
				indexes.add(i);
		Collections.shuffle(indexes);
		// With no valid current track every index is shuffled and none is put first.
		if (isValidIndex(currentIndex))
			indexes.add(0, currentIndex);
		order = indexes;
	}

	/**
	 * The track that plays after index: the next in list order, or with SHUFFLE in the shuffled
	 * order, which is made when first needed. After the last, the first only when all tracks
	 * repeat, else -1.
	 */
	public int nextIndex(int index) {
		return step(index, 1);
	}

	/** The track that plays before index, as nextIndex goes the other way. */
	public int previousIndex(int index) {
		return step(index, -1);
	}

	private int step(int index, int direction) {
		int size = tracks.size();
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// The order is made the first time shuffled play needs it and reused until shuffle() is
		// called again.
		if (shuffled && order == null)
			shuffle();
		// In shuffled play, index is first looked up in order. An index not in it, such as -1 for
		// no current track, gives position 0 going forward, so either mode then starts at the
		// first track of its order.
		int position = (shuffled ? order.indexOf(index) : index) + direction;
		// With 3 tracks, stepping forward from position 2 gives 3. That yields -1 unless all
		// tracks repeat, in which case it wraps to 0; stepping back from 0 wraps to 2 the same
		// way.
		if (position < 0 || position >= size) {
			// An empty list never wraps, so it always gives -1.
			if (repeatMode != RepeatMode.ALL_TRACKS || size == 0)
				return -1;
			position = direction > 0 ? 0 : size - 1;
		}
		return shuffled ? order.get(position) : position;
	}

	/**
	 * Moves the current track back one in play order; from the first to the last only when all
	 * tracks repeat. Returns whether it moved.
	 */
	public boolean previous() {
		return moveTo(previousIndex(currentIndex));
	}

	/**
	 * Moves the current track on one in play order; from the last to the first only when all
	 * tracks repeat. Returns whether it moved.
	 */
	public boolean advance(AdvanceReason reason) {
		return moveTo(nextIndex(currentIndex));
	}

	private boolean moveTo(int index) {
		// -1 leaves the current track where it was.
		if (index < 0)
			return false;
		currentIndex = index;
		return true;
	}

	/**
	 * Builds a playlist on the screen's side: with fromResources, from the four arrays as they
	 * are; without, an empty template that a playlist manager expands.
	 */
	public static class PlaylistBuilder {
		public String name;
		public String playlistId;
		public CreationMode creationMode = CreationMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Filled by fromResources; build copies it, so later changes to the builder never reach a
		 * built playlist.
		 */
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// titles, descriptions and types need at least as many entries as files; any extra
			// entries in them are ignored.
			for (int i = 0; i < files.length; i++)
				tracks.add(newItem(files[i], titles[i], descriptions[i], types[i]));
			return this;
		}

		public Playlist build() {
			// No current track is set, so the playlist starts at -1, and baseUrl and the other
			// path fields stay null.
			Playlist playlist = new Playlist(playlistId, name, new ArrayList<AudioItem>(tracks));
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Builds the full playlist on a playlist manager's worker thread: every entry of the arrays
	 * becomes a track, except that a folder entry becomes the tracks of the asset folder it names
	 * (under the playlist's folder), in name order, each titled after its file and described by
	 * the entry's description. cancel() may come from another thread at any time.
	 */
	public static class Expander {
		private enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public String baseUrl;
		public String subdir;
		public String rootPath;
		public String extension;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Volatile so a cancel() from another thread is seen by the loop in addTracks at its next
		 * entry.
		 */
		private volatile State state = State.PENDING;

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Runs only once: a second call, or one after cancel, leaves the tracks as they are.
			if (state != State.PENDING)
				return this;
			state = State.RUNNING;
			String folder = folderOf(title);
			// The state is rechecked for each entry, so a cancel or a failure stops the expansion
			// before the next one.
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				if (!TYPE_FOLDER.equals(types[i])) {
					tracks.add(newItem(files[i], titles[i], descriptions[i], types[i]));
					continue;
				}
				// Asset folders are looked up under the playlist's folder, but the track URL keeps
				// the entry's own path. With title "Music/List" and entry "Pop", "Music/Pop" is
				// listed, and its "a.mp3" becomes URL "Pop/a.mp3" titled "a".
				String path = folder.length() > 0 ? folder + "/" + files[i] : files[i];
				try {
					String[] names = appContext.getAssets().list(path);
					// Sorted so the tracks follow file-name order, whatever order the asset
					// listing returns.
					Arrays.sort(names);
					for (String name : names) {
						// dot > 0 keeps a name like ".hidden" whole, while "b.song.mp3" becomes
						// "b.song".
						int dot = name.lastIndexOf('.');
						tracks.add(newItem(files[i] + "/" + name, dot > 0 ? name.substring(0, dot) : name, descriptions[i], TYPE_ASSET));
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Synchronized with cancel so a failure never replaces CANCELLED; the loop
					// then ends, as the state is no longer RUNNING.
					synchronized (this) {
						if (state == State.RUNNING)
							state = State.FAILED;
					}
				}
			}
			return this;
		}

		/** The expanded playlist, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			// Only a RUNNING expansion can finish, and it moves to DONE under the lock. A
			// concurrent cancel() therefore either comes first, and null is returned, or comes
			// after and changes nothing.
			synchronized (this) {
				if (state != State.RUNNING)
					return null;
				state = State.DONE;
			}
			Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(tracks));
			playlist.baseUrl = baseUrl;
			playlist.subdir = subdir;
			playlist.rootPath = rootPath;
			playlist.extension = extension;
			return playlist;
		}

		public synchronized void cancel() {
			if (state == State.PENDING || state == State.RUNNING)
				state = State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's private files. The file's
	 * timestamp is the time its track list was made, so a list that is only loaded and saved
	 * again still ages. state may be set to CANCELLED from another thread.
	 */
	public static class Storage {
		public enum State {
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		/**
		 * Public and volatile, so another thread can stop a running load by setting CANCELLED.
		 */
		public volatile State state = State.IDLE;
		/** The saved list's timestamp, in ms since the epoch, once loaded. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public Storage() {
		}

		public Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, an unreadable one
		 * IOException.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = State.LOADING;
			try {
				// A missing file's FileNotFoundException is an IOException, so it is marked FAILED
				// and rethrown below.
				InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						// Checked once per 8 KB chunk; a cancelled load returns without an
						// exception and leaves json unset by this call.
						if (state == State.CANCELLED)
							return;
						bytes.write(buffer, 0, n);
					}
					json = new JSONObject(bytes.toString("UTF-8"));
					// A file without a numeric timestamp fails with JSONException, which is
					// reported as an IOException.
					timestamp = json.getLong("timestamp");
				} finally {
					in.close();
				}
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
			synchronized (this) {
				// Only LOADING becomes LOADED, so a CANCELLED set after the last chunk is kept.
				if (state == State.LOADING)
					state = State.LOADED;
			}
		}

		/** The playlist the loaded file holds. */
		public Playlist read(Context context) throws IOException {
			try {
				// Needs a load that succeeded first, as it reads json as that load left it.
				JSONArray items = json.getJSONArray("tracks");
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					AudioItem track = new AudioItem();
					track.url = item.getString("url");
					// A title or description saved as null was left out by JSONObject.put, so it
					// comes back as "".
					track.title = item.optString("title");
					track.description = item.optString("description");
					// A mediaType or mode name that is no enum constant throws
					// IllegalArgumentException, which is caught below and reported as an
					// IOException.
					track.mediaType = AudioItem.MediaType.valueOf(item.getString("mediaType"));
					tracks.add(track);
				}
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), tracks);
				loaded.folder = json.optString("folder");
				// These stay null through the explicit default, since a null value was left out
				// when saving.
				loaded.baseUrl = json.optString("baseUrl", null);
				loaded.subdir = json.optString("subdir", null);
				loaded.rootPath = json.optString("rootPath", null);
				loaded.extension = json.optString("extension", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.currentIndex = json.getInt("currentIndex");
				// The saved timestamp becomes the creation time, so saving this playlist again
				// keeps its original age.
				loaded.created = timestamp;
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		/** Writes the playlist, replacing the file only once it is written whole. */
		public void save(Context context, String fileName) throws IOException {
			state = State.SAVING;
			try {
				JSONObject out = new JSONObject();
				out.put("timestamp", playlist.created);
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("folder", playlist.folder);
				out.put("baseUrl", playlist.baseUrl);
				out.put("subdir", playlist.subdir);
				out.put("rootPath", playlist.rootPath);
				out.put("extension", playlist.extension);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					JSONObject item = new JSONObject();
					item.put("url", track.url);
					item.put("title", track.title);
					item.put("description", track.description);
					item.put("mediaType", track.mediaType.name());
					items.put(item);
				}
				out.put("tracks", items);
				File file = new File(context.getFilesDir(), fileName);
				// Written to fileName.part first, so a failed write leaves the old file untouched;
				// only the rename replaces it.
				File part = new File(context.getFilesDir(), fileName + ".part");
				FileOutputStream stream = new FileOutputStream(part);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				// renameTo returns false rather than throwing, and that case fails the save as an
				// IOException.
				if (!part.renameTo(file))
					throw new IOException("Unable to replace " + file);
				state = State.SAVED;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
