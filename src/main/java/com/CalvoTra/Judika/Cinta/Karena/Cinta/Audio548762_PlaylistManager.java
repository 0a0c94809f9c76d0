/*
 * Requests are queued and handled one at a time on a single worker thread, while onStartCommand
 * catches CANCEL on the main thread and flags the running loader or expander. Each step writes a
 * PlaylistStatus both to a field and to private shared preferences, and results go out as local
 * broadcasts carrying that status. A loaded or expanded playlist is held in a static field that
 * EXPAND reads and SAVE writes out, so both need a LOAD or setCurrentPlaylist first. AudioService
 * is told of each loaded or expanded playlist before the broadcast goes out.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link Audio548762_PlaylistManager} is a worker service which runs in the
 * background and does the following things:
 *   1) Loads a given playlist from a particular file
 *   2) Expands a particular playlist
 *   3) Saves the current playlist to a particular file
 */
public class Audio548762_PlaylistManager extends IntentService {
	
	/*
	 * Playlist loading related Intent IDs
	 */
	/** Load a playlist */
	private static final String ACTION_LOAD =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.action.LOAD";
	
	/** Name of the playlist file */
	private static final String EXTRA_FILENAME =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME";
	
	/** The maximum age of a playlist in milliseconds */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Current status of the playlist operation */
	private static final String EXTRA_STATUS =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.STATUS";
	
	/*
	 * Playlist expansion related Intent IDs
	 */	
	/** Expand a playlist */
	private static final String ACTION_EXPAND = 
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.action.EXPAND";
	
	/** ID of the playlist */
	private static final String EXTRA_PLAYLIST_ID =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Resource ID of the string array of track files */
	private static final String EXTRA_FILES_RES_ID = 
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILES_RES_ID";
	
	/** Resource ID of the string array of track titles */
	private static final String EXTRA_TITLES_RES_ID = 
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Resource ID of the string array of track descriptions */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Resource ID of the string array of track types */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Save the playlist once fully expanded? */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/*
	 * Playlist saving related Intent IDs
	 */
	/** Save a playlist */
	private static final String ACTION_SAVE = 
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.action.SAVE";
	
	/** Cancels a playlist operation of some sort */
	private static final String ACTION_CANCEL = 
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.action.CANCEL";
	
	/*
	 * Broadcast actions
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent when a load finishes uncancelled but yields no playlist. It carries the status and
	 * filename.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Sent after a successful expansion with the new playlist's id; currentPlaylist already holds
	 * that playlist.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Sent after a successful save with the filename.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Shared by every failure and cancellation. The status extra tells them apart, and filename or
	 * playlist id are added only when not null.
	 */
	private static final String BROADCAST_ERROR =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.ERROR";
	
	/** Name of the shared preferences holding the status */
	private static final String PREFS_NAME =
		"com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager";
		
	/**
	 * Static so the playlist outlives each service instance: IntentService stops itself once its
	 * queue is empty, and the static accessors below read it with no running service.
	 */
	private static Playlist currentPlaylist;

	/** Storage related member variables */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set only in onStartCommand and never cleared in this class, so once set it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;	
	
	/** Playlist-related broadcast */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio548762_PlaylistManager() {
		// The name is given to the worker thread, which handles intents one at a time in arrival
		// order.
		super("Audio548762_PlaylistManager");
	}
	
	/**
	 * The filename must not be null or empty, or the load ends in ERROR_LOADING.
	 */
	static Intent createLoadIntent(
		Context context, String filename
	) {
		// An explicit intent naming this class, so it reaches this service whatever the action
		// string is.
		Intent intent = new Intent(
			ACTION_LOAD, null, context,
			Audio548762_PlaylistManager.class
		);
		
		intent.putExtra(
			EXTRA_FILENAME, filename
		);
		
		// 0 turns off the age check in loadPlaylist, so a stored playlist of any age is accepted.
		intent.putExtra(
			EXTRA_MAX_AGE_MILLISECS, 0L
		);		
		
		return intent;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override public void onDestroy() {
		// While a save is in progress the loader is left alone, so the write is not marked
		// cancelled on teardown.
		if (status != PlaylistStatus.SAVING) {
			// Writes the state directly instead of calling a cancel method on the loader.
			if (
				loader != null &&
				(loader.isLoading() || loader.isSaving())
			) loader.state = Playlist.Storage.State.CANCELLED;
		}
		
		// A pending expander is cancelled too, not only a running one.
		if (
			expander != null &&
			(expander.isRunning() || expander.isPending())
		) expander.cancel();
		
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override protected void onHandleIntent(Intent intent) {
		// A null intent does nothing: no status is written and no broadcast is sent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before any check, so readStatus and isLoadingOrExpanding report LOADING
				// at once, even when the filename is rejected.
				setStatus(PlaylistStatus.LOADING);
				
				// Extract the parameters from the intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 3600 * 1000 = 86,400,000 ms (one day) applies only when the
				// extra is absent. createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					24 * 3600 * 1000
				);
				
				if (filename == null || "".equals(filename)) {
					/*
					 * The filename was empty, so 
					 * bail out. 
					 */
					setStatus(PlaylistStatus.ERROR_LOADING);
					// filename may be "" here, and it is then sent as the filename extra. A null
					// filename is left out.
					broadcastError(filename, null);
					return;
				}
				
				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				/*
				 * Broadcast the relevant status and wrap up
				 */
				if (
					cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
				) {
					// Cancellation is checked before the result. A cancelled load reports
					// CANCELLED_LOADING even if a playlist came back, and currentPlaylist stays
					// unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// The error broadcast carries CANCELLED_LOADING as its status.
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					// Broadcast the "playlist loaded" event
					Intent i = new Intent(); 
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					
					// CATEGORY_DEFAULT is added to every broadcast here, so receivers' filters
					// must list it.
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Broadcast the loaded playlist 
					currentPlaylist = playlist;
					
					i.putExtra(
						EXTRA_FILENAME, filename
					);    		
					
					// The id lets receivers match this event to the later EXPANDED broadcast for
					// the same playlist.
					i.putExtra(
						EXTRA_PLAYLIST_ID, playlist.id
					);
					
					// No separate status is set on success; the FRESH that loadPlaylist wrote
					// stays stored.
					this.broadcaster.sendBroadcast(i);
					return;
				} else {
					// Broadcast the "playlist not loaded" event
					Intent i = new Intent(); 
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					
					this.broadcaster.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING covers the whole step, including an optional save. savePlaylist
				// replaces it with SAVING or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDING);
				// Read the static once so every step below works on the same playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist current = currentPlaylist;
				// Expansion needs a playlist from an earlier LOAD or from setCurrentPlaylist.
				// Without one the error carries neither filename nor id.
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist playlist = null;
				// Kept apart so the cancel and error broadcasts below name the playlist whether or
				// not expansion produced one.
				String playlistId = current.id;
				
				// Load the resource IDs of the track data
				int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
				// A null filename passes the test below, since only "" is rejected. savePlaylist
				// then refuses it with ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename that is not empty.
				boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Set by a CANCEL that arrived earlier in this instance. No expander is built in
				// that case.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					Resources r = getResources();
					if (r != null) {
						// Stored in the field before tracks are added, so a CANCEL arriving during
						// addTracks or build can reach this expander.
						expander = new Playlist.Expander(
							current.id, current.title
						);
						
						if (expander != null) {
							String[] files = r.getStringArray(filesID);
							String[] titles = r.getStringArray(titlesID);
							String[] descs = r.getStringArray(descsID);
							String[] trackTypes = r.getStringArray(trackTypesID);
							
							// Carry the playlist's attributes over to the expanded one
							expander.baseUrl = current.baseUrl;
							expander.subdir = current.subdir;
							expander.rootPath = current.rootPath;
							expander.extension = current.extension;
							
							playlist = expander
								.addTracks(files, titles, descs, trackTypes)
								.build();
						}
					}
				}
				
				// onStartCommand may cancel the expander from the main thread during addTracks or
				// build. A cancel then overrides any playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);	
					return;										
				}					
				
				// Broadcast the status to any registered listeners
				if (playlist != null) {
					// The order is status, then AudioService, then the broadcast. AudioService
					// receives the playlist before currentPlaylist is replaced below.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent i = new Intent(); 
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Broadcast the expanded playlist 
						currentPlaylist = playlist;
						
						i.putExtra(
							EXTRA_PLAYLIST_ID, playlist.id
						);
						
						this.broadcaster.sendBroadcast(i);
					}
					
					// Saves the expanded playlist, which is now also currentPlaylist.
					if (save) this.savePlaylist(playlist, filename);
				} else {
					// Reached when getResources returned null, so no expander ran.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again once its inputs pass. The early set lets
				// onDestroy see SAVING and leave the loader alone.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. A null playlist or an empty or null filename ends in
				// ERROR_SAVING.
				savePlaylist(
					currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override public void onCreate() {
		super.onCreate();
		
		// Set here because onCreate runs before any intent is delivered, so every broadcast in
		// onHandleIntent finds it.
		this.broadcaster = 
			android.support.v4.content.LocalBroadcastManager
			.getInstance(this);		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {		
		if (
			intent != null && ACTION_CANCEL.equals(intent.getAction())
		) {
			// onStartCommand runs on the main thread as soon as the intent arrives, whereas
			// onHandleIntent would see it only after the running job. So the flags are set here
			// for the worker to check.
			cancelled = true;
			// The worker's loader.load or loader.save is flagged through this shared state and
			// reports cancelled afterwards.
			if (loader != null) loader.state = Playlist.Storage.State.CANCELLED;
			if (expander != null) expander.cancel();
			// Asks the service to stop once the cancel is handled.
			this.stopSelf();
		}
			
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the stored status, so any component can query it whether or not the service is
	 * running, including a status left by a destroyed instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preference file and "STATUS" key as writeStatus.
		SharedPreferences pref =
			wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The stored value must be a PlaylistStatus name, as writeStatus stores it. valueOf throws
		// on any other string.
		if (pref != null && pref.contains("STATUS")) status = PlaylistStatus.valueOf(
			pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())
		);
		// UNKNOWN when no status has ever been stored.
		return status;
	}
	
	public static String getActionPrefix() {
		// Shared by every ACTION_ and BROADCAST_ string. The EXTRA_ keys lack the Audio548762
		// segment and do not start with it.
		return "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other components replace the playlist that the next EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the stored status, not the field, so they work from any component without
	 * a service instance.
	 */
	static boolean 
	isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean
	isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING
		);
	}
	
	static boolean 
	isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING
		);		
	}
	
	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable playlist. A cancel or
	 * failure sets no status here, so LOADING stays stored until the caller writes
	 * CANCELLED_LOADING or the not-loaded broadcast carries LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Initialize the loader
		loader = new Playlist.Storage();
		if (loader == null) return null;
		Playlist playlist = null;
		
		try {
			// Taken before loading, so the time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			
			// Load the playlist
			loader.load(this, filename);
			
			// Has the loading process been aborted?
			if (loader.isCancelled() || loader.isFailed()) return playlist;
					
			/*
			 * Is the loaded playlist too old? If so, then bail out.
			 */
			long age = now - loader.timestamp;
			// maxAge <= 0 turns the check off. A negative age means the stored timestamp lies in
			// the future and also counts as stale. Example: maxAge 86,400,000 with age 90,000,000
			// gives STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// Reached only when the age check passes or is turned off.
			playlist = loader.read(this);
					
			/*
			 * Mark the playlist as fresh         
			 */
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent checks for cancellation,
			// even when the load is then reported as cancelled.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			// Must come before the IOException catch, since FileNotFoundException is a subclass of
			// it.
			setStatus(PlaylistStatus.NOT_FOUND);	
		} catch (IOException ex) {
			// ERROR_LOADING covers every other I/O failure while reading.
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);	
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Inputs are checked before any status change beyond the caller's, so a bad request never
		// reaches storage.
		if (
			playlist == null ||
			filename == null || "".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);					
			return;
		}		
		setStatus(PlaylistStatus.SAVING); 
		
		// Replacing loader lets a cancel intent reach this save through onStartCommand.
		loader = new Playlist.Storage(playlist);
		if (loader == null) return;
		
		try {
			// Save the playlist
			loader.save(this, filename);
						
		    // Mark the playlist as saved
	        setStatus(PlaylistStatus.SAVED);
	        // The success broadcast carries only the filename, not the playlist id.
	        broadcastPlaylistSaved(filename);
	        return;
	    } catch (IOException ex) {
			ex.printStackTrace();			
		}
				
		// Reached only when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}

	/**
	 * The only success broadcast that carries no status extra.
	 */
	private void
	broadcastPlaylistSaved(String filename) {
		/*
		 * Broadcast the "playlist saved" event
		 */
		Intent i = new Intent(); 
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcaster.sendBroadcast(i);		
	}
	
	/**
	 * Either argument may be null, and the matching extra is then left out.
	 */
	private void
	broadcastError(String filename, String playlistId) {
		/*
		 * Broadcast the "error" event
		 */
		Intent i = new Intent(); 
		i.setAction(BROADCAST_ERROR);
			
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reads the field, so callers must set the status first. Every error broadcast carries the
		// status that explains it.
		i.putExtra(
			EXTRA_STATUS, status.name()
		);
		
		if (filename != null) i.putExtra(
			EXTRA_FILENAME, filename
		);
		
		if (playlistId != null) i.putExtra(
			EXTRA_PLAYLIST_ID, playlistId
		);		
			
		this.broadcaster.sendBroadcast(i);			
	}		
	
	/**
	 * Every status change goes through here, so the field and the stored value always match after
	 * the call.
	 */
	private void
	setStatus(PlaylistStatus status) {			
		// The field feeds broadcasts, and the preference feeds readStatus in other components.
		this.status = status;
		writeStatus("STATUS", status);
	}	

	/**
	 * Every caller passes "STATUS", the key readStatus reads.
	 */
	private void
	writeStatus(String key, PlaylistStatus status) {
		SharedPreferences pref =
			this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE
			);
		
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();	
			
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast and a receiver calling readStatus sees it.
				edit.commit();
			}
		}
	}	
}
