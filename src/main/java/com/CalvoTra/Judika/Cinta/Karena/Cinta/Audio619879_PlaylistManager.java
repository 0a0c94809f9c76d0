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

// Background service that loads, expands and saves playlists and reports the results through local broadcasts.

public class Audio619879_PlaylistManager extends IntentService {

    /**
     * Also serves as the SharedPreferences file name for the saved status, and as the stem of the
     * action and broadcast names.
     */
    public final static String PRFX = "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager";

    // Prefix of all intent extra names
    public static final String EXTRA_PREFIX = "com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.";

    // Resource id of the string array with the track files
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    // Resource id of the string array with the track titles
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    // Resource id of the string array with the track descriptions
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // Resource id of the string array with the track types
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Name of the playlist file
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // Maximum age of a saved playlist file before it counts as stale
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PREFIX = PRFX + ".broadcast.";

    // Intent filter action for broadcast that playlist been saved
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Intent filter action for broadcast that playlist been loaded
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    // Intent filter action for broadcast that playlist not been loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    //Intent filter action for broadcast that an error occurred
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Name of extra with the status name of the service.
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Name of extra with Audio619879 playlist ID.
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    //The action to tell our IntentService to load playlist
    public static final String ACTION_LOAD = PRFX + ".action.LOAD";

    //The action to tell our IntentService to build playlist
    public static final String ACTION_EXPAND = PRFX + ".action.EXPAND";

    //The action to tell our IntentService to save playlist
    public static final String ACTION_SAVE = PRFX + ".action.SAVE";

    //The action to tell our IntentService to stop operating.
    public static final String ACTION_CANCEL = PRFX + ".action.CANCEL";

    // Loads and saves playlist files
    private volatile Playlist.Storage loader;

    // Builds a full playlist from a partial one
    private volatile Playlist.Expander expander;

    /**
     * Static so it outlives the service instance. It is set by the load and expand broadcasts and
     * read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist loadedPlaylist = null;

    // Current status of this service
    private volatile PlaylistStatus status;

    // For sending broadcast messages to other component
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by ACTION_CANCEL and read by the worker thread between steps.
     */
    private volatile boolean cancelled = false;

    public Audio619879_PlaylistManager() {
        super("Audio619879_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // will load playlist if necessary
    static Intent newLoadIntent(Context context, String filename) {
        Intent i =
                new Intent(ACTION_LOAD, null, context, Audio619879_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 turns off the staleness check in loadPlaylist, so this intent accepts a saved
        // file of any age. Without the extra, onHandleIntent falls back to one day.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on a stale, missing, unreadable, cancelled or failed file. On cancel or failure
     * the status is left as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist resultingPlaylist = null;
        loader = new Playlist.Storage();

        if (null != loader) {
            try {
                // Get system time
                long now = System.currentTimeMillis();

                // Try to load the file
                loader.load(this, filename);

                // Only use the file if loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age of the loaded file
                    long ageMillis = now - loader.timestamp;
                    // A max age of zero or less disables this check. A negative age means the
                    // timestamp lies in the future, and that also counts as stale. Example: with
                    // 86400000 ms, a file saved 90000000 ms ago is stale.
                    if (maxAgeMilliseconds > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliseconds)) {
                        // File is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist before the loaded broadcast goes
                        // out.
                        resultingPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(resultingPlaylist);
                    }
                }
            }
            // All the possible errors end as a NOT_FOUND / ERROR_LOADING status.
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return resultingPlaylist;
    }

    /* Reads the last saved status of the service */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PRFX, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expanding counts as loading, and isSaving counts it as saving too, since an expansion
        // may end in a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The prefix of the action and broadcast names, followed by a dot.
     */
    public static String getPrefix() {
        return PRFX + ".";
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // For sending local broadcasts to other components
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or an expansion is cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                null != loader &&
                (loader.isLoading() ||
                        loader.isSaving()))
            loader.state =
                    Playlist.Storage.State.CANCELLED;

        if (null != expander &&
                (expander.isRunning() ||
                        expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    // Sets the status of playlist service
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted so readStatus can report it to components that hold no reference to this
        // service.
        saveStatus("STATUS", status);
    }

    // Saves status for use later
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp =
                getSharedPreferences(PRFX, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                spEditor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            i.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Whether the save succeeded
        boolean savedOK = false;

        // Don't do anything if playlist doesn't exist
        if (null != playlist) {
            // Only save with a non-empty file name
            if (null != filename && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.Storage(playlist);
                if (null != loader) {
                    try {
                        loader.save(this, filename);
                        savedOK = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        // A null playlist, an empty file name and an IOException all end here as ERROR_SAVING with
        // an error broadcast.
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (null != intent) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time, so a cancel would otherwise wait behind the work it is meant to stop.
            // This is why the shared fields are volatile.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel loading or expansion work.
                if (null != loader)
                    loader.state =
                            Playlist.Storage.State.CANCELLED;
                if (null != expander)
                    expander.cancel();

                // Stop IntentService
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
        // it arrives.
        return super.onStartCommand(intent, flags, startid);
    }

    /**
     * Runs on the single worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Get data from intent
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Name of the playlist file
                String filename =
                        workIntent.getStringExtra(EXTRA_FILENAME);

                // Maximum age of the file, one day by default
                long maxAgeMilliSecs =
                        workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or missing name fails at once, without creating a storage object.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation wins over the result, so a playlist that did load is not broadcast
                // if a cancel arrived meanwhile.
                if (cancelled ||
                        (null != loader && loader.isCancelled()) ||
                        null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != p) {
                    broadcastPlaylistLoaded(filename, p);
                } else {
                    notifyNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Partial playlist loaded earlier
                Playlist partialPlaylist = loadedPlaylist;
                if (null == partialPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after expansion can still name the partial playlist.
                String partialPlaylistId = partialPlaylist.id;

                // A missing id stays 0, and getStringArray(0) throws Resources.NotFoundException,
                // so callers must pass all four array ids.
                int filesResId =
                        workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                        workIntent.getStringExtra(EXTRA_FILENAME);

                // A null file name passes this check, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename)) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // New playlist
                Playlist playlist = null;

                // Was the playlist complete
                boolean playlistComplete = true;
                // A cancel that arrived before expansion started skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    playlistComplete = false;
                    return;
                } else {
                    Resources resources = getResources();
                    if (null == resources) {
                        playlistComplete = false;
                    } else {
                        expander =
                                new Playlist.Expander(partialPlaylist.id, partialPlaylist.title);
                        if (null == expander) {
                            playlistComplete = false;
                        } else {
                            // Track data from the resource arrays
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            // From the Playlist we are expanding, fill in the non-Track data.
                            expander.baseUrl = partialPlaylist.baseUrl;
                            expander.subdir = partialPlaylist.subdir;
                            expander.rootPath = partialPlaylist.rootPath;
                            expander.extension = partialPlaylist.extension;
                            playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
                                    trackTypesArray).build();
                            if (null == playlist)
                                playlistComplete = false;
                        }
                    }
                }

                // A cancelled builder is reported as cancelled, even if it produced a playlist.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylistId);
                } else if (playlistComplete) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, partialPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the currently loaded playlist
                setStatus(PlaylistStatus.SAVING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled by onStartCommand().
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting, so receivers calling getLoadedPlaylist see the new
            // playlist.
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void notifyNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (null != expandedPlaylist) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the partial playlist, so a later ACTION_SAVE writes the expanded one.
            loadedPlaylist = expandedPlaylist;
            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
}
