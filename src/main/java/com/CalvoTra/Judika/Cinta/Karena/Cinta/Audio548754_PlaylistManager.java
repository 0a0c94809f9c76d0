/*
 * Loads, expands and saves a single playlist on an IntentService worker thread, and reports each
 * outcome through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE
 * intents, which onHandleIntent runs one at a time. ACTION_CANCEL is acted on in onStartCommand,
 * on the main thread, by flagging the running job through volatile fields. The playlist produced
 * by a load or expand sits in a static field that expand and save then work on, so one of those
 * two (or setCurrentPlaylist) must come first. Each status passed to setStatus is also written to
 * private SharedPreferences, so static helpers can read it without a service instance.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548754_PlaylistManager extends IntentService {
	/*------------------------ Constants -----------------------------*/
	private static final String PREF_NAME = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager";
	/**
	 * Key under which setStatus stores the PlaylistStatus name; getStatus turns it back into the
	 * enum with valueOf, so only constant names may be written here.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * These four extras carry int resource IDs of string arrays that ACTION_EXPAND reads from this
	 * service's resources; a missing extra yields 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A long extra; zero or a negative value makes loadPlaylist skip the age check and read the
	 * file whatever its age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.STATUS";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_LOAD = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.ERROR";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, small enough for the int arithmetic to stay within
	 * range before widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	// 1 day.

	/**
	 * Shared start of every ACTION_ and BROADCAST_ constant; the EXTRA_ constants use a different
	 * prefix without the Audio548754 part.
	 */
	public static String getActionPrefix() {
		return "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.";
	}

	/*------------------------ Variables/Members -----------------------------*/
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; status holds the last value given to setStatus and
	 * is read by the broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Storage playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Only ever set to true, so every later LOAD or EXPAND handled by this same instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;

	/*------------------------ IntentService inherited methods -----------------------------*/
	public Audio548754_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio548754_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, before it waits in the queue, so
		// a cancel reaches a job that is already running; the cancel intent is still passed on and
		// later does nothing in onHandleIntent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.Storage.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels whatever is still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is loading or saving is marked cancelled unless the status is SAVING, so a
		// save started by ACTION_SAVE or after an expand is left to finish.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& ((playlistLoader.isLoading() || playlistLoader.isSaving()))) {
			playlistLoader.state = Playlist.Storage.State.CANCELLED;
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so an empty filename still goes LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// One day when the extra is absent; createLoadIntent passes 0, which turns the age
				// check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((fileName != null) && (!"".equals(fileName))) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel, a cancelled loader, or a cancelled expander all turn the result
					// into CANCELLED_LOADING, even when a playlist was read.
					if ((!cancelled)
							&& ((playlistLoader == null) || (!playlistLoader.isCancelled()))
							&& ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
						// A null playlist here means the file was stale, missing, unreadable, or
						// the loader failed; the status name in the broadcast, such as STALE or
						// NOT_FOUND, tells which.
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, fileName);
						} else {
							broadcastPlaylistNotLoaded(fileName);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read the shared static once so the whole expand works on one playlist.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the save extra true still
					// sets saveFlag; savePlaylist then rejects it and reports ERROR_SAVING after
					// the expanded broadcast.
					final boolean saveFlag = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// A cancel that arrived before this job started ends it here without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources sourceResources = getResources();
						if (sourceResources != null) {
							// Stored in the field so a cancel from onStartCommand or onDestroy
							// reaches this run; it takes id, title, URL and path settings from the
							// current playlist and adds tracks from the four arrays.
							playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] fileList = sourceResources.getStringArray(filesResId);
								String[] titleList = sourceResources.getStringArray(titlesResId);
								String[] descriptionList = sourceResources.getStringArray(descriptionsResId);
								String[] trackTypeList = sourceResources.getStringArray(trackTypesResId);
								playlistExpander.baseUrl = playlist.baseUrl;
								playlistExpander.subdir = playlist.subdir;
								playlistExpander.rootPath = playlist.rootPath;
								playlistExpander.extension = playlist.extension;
								// addTracks returns the expander for chaining; a null result from
								// build falls through to ERROR_EXPANDING below.
								Playlist expandedPlaylist = playlistExpander
										.addTracks(
												fileList,
												titleList,
												descriptionList,
												trackTypeList
										)
										.build();
								if (expandedPlaylist != null) {
									newPlaylist = expandedPlaylist;
								}
							}
						}
					}
					// A cancel seen after building wins, and the built playlist is dropped.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Order: AudioService is told first, then the broadcast makes newPlaylist
						// current, then the optional save writes it, moving the status from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (saveFlag) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel action is handled in onStartCommand().
			}
		}
	}

	/*------------------------ Other non-overridden methods -----------------------------*/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Also called by the loaded and expanded broadcasts, which is how a load or expand replaces
	 * the shared playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio548754_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in the field so a cancel can set its state to CANCELLED while load runs.
		playlistLoader = new Playlist.Storage();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the age is measured from the start of the request.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A failed or cancelled load leaves the playlist null and the status at LOADING.
				if ((!playlistLoader.isFailed()) && (!playlistLoader.isCancelled())) {
					// Example: a timestamp one hour ago gives 3,600,000 ms, which is within the
					// 86,400,000 ms default and counts as fresh. A timestamp in the future gives a
					// negative age and counts as stale.
					long ageOfFileMillisecs = timeNow - playlistLoader.timestamp;
					if (maxAgeMillis <= 0L) {
						// Simply ignore reading the file's date, if the maximum age param is not positive.
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else if ((ageOfFileMillisecs < 0L) || (ageOfFileMillisecs > maxAgeMillis)) {
						// Stale: the file is not read and the playlist stays null.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see isSaving and apply its SAVING rule.
			playlistLoader = new Playlist.Storage(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// The return skips the error path; an IOException falls through to ERROR_SAVING
				// and the error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName) {
		if (playlist != null) {
			// Broadcast new playlist status.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current only here, after onHandleIntent's cancel checks
			// have passed.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		// Broadcast saved status.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		// Broadcast not loaded status.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			// Broadcast new playlist status.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		// Broadcast status.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS is always present, while filename and playlist id are added only when not
		// null, so receivers must cope with either being absent.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_KEY_STATUS)) {
			String storedStatus = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a stored name that is not an enum
			// constant.
			result = PlaylistStatus.valueOf(storedStatus);
		}

		return result;
	}

	/**
	 * Both the field and the stored value change together, so broadcasts and the static checks see
	 * the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio548754_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio548754_PlaylistManager.class
		);
		intent.putExtra(Audio548754_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes the load read the file regardless of its timestamp.
		intent.putExtra(Audio548754_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These checks go by the last stored status, not by whether the service is actually running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio548754_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)
		);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio548754_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)
		);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio548754_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
}
