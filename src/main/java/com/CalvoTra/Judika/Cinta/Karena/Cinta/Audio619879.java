/*
 * Shows a playlist of audio tracks in a list and controls playback through a bound AudioService. A
 * bound AudioCacheService tracks downloads, and a playlist manager service loads, expands and
 * saves the playlist. onCreate builds the playlist from resource arrays or asks the manager for
 * it; onStart binds both services and registers three local receivers, and onStop undoes all of
 * that after saving. When the service already holds a matching playlist its instance is adopted,
 * otherwise the activity's is handed over before playing. Context menu groups drive
 * permission-gated sound setting, sharing, caching and an asynchronously filled track info dialog,
 * while shuffle and repeat modes persist in shared preferences.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for every control button and also the item-click and
 * context-menu listener that refreshPlaylistAdapter passes to PlaylistAdapter. Row taps therefore
 * arrive in onItemClick, and long presses arrive in onCreateContextMenu and then
 * onContextItemSelected.
 */
public class Audio619879 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it only while the dialog is showing, onCreate restores it, and onPrepareDialog applies it
     * through a posted scrollTo. It is reset to 0 whenever fresh track info is about to be shown,
     * so a new dialog opens at the top.
     */
    int trackInfoScrollY;

    // Constants
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialogs
    static final int TRACK_INFO_DIALOG = Menu.FIRST + 1;
    /**
     * Ids for showDialog and removeDialog. Menu.FIRST plus 1 and plus 2 keep the two values
     * distinct. onCreateDialog and onPrepareDialog switch on exactly these two values and pass any
     * other id to the superclass.
     */
    static final int GETTING_TRACK_INFO_DIALOG = Menu.FIRST + 2;

    // UI state
    private Playlist playlist;
    /**
     * -1 until resolved to the app label's string id in onCreate.
     */
    int appLabelId = -1;
    /**
     * Static, so one checker serves every instance of this activity. isParentReachable asks it
     * about this activity with the "material" key on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which the framework calls while the
     * activity is being recreated for a configuration change, and set back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Holds 1, 2 or 3 (ringtone, notification sound, alarm sound) while a permission flow is in
     * progress, and -1 when nothing is pending. Keeping it in a field lets the flow resume in
     * onActivityResult after the system write-settings screen returns. The storage rationale
     * dialog also reads it when the user agrees.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position of the track to set as a sound, passed on to setAsRingtone as the item
     * position. -1 means nothing is pending.
     */
    private int pendingItemPosition = -1;
    /**
     * The last toolbar color other than -1 received in onToolbarSwatchReady. It is also painted
     * onto the music controls background.
     */
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints begin with the same value and are recomputed by applyThemeColors. Play, pause,
     * previous, next and the time and title texts use activeTint. The shuffle and repeat
     * indicators use inactiveTint while their mode is off and activeTint once it is on.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Records a spinner request that arrived before the options menu existed, which happens when
     * showRefreshAction runs while refreshMenuItem is still null. onCreateOptionsMenu honours it
     * once the refresh item is found. It is saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only when
     * this is set and removes it otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and track file arrays. It decides
     * whether the playlist goes through the manager service, whether onStop saves it, and whether
     * onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Set before bindService so that onStart does not bind a second time while a connection is
     * still pending. onStop unbinds when either this flag or serviceBound is set, then clears
     * both.
     */
    private boolean serviceStartRequested = false;
    /**
     * When set, track 0 is played as soon as the service connects or the adapter is refreshed with
     * a service available. onCreate clears it, and both consumers clear it once they act on it.
     */
    private boolean autoPlayPending;
    /**
     * The text most recently passed to setTrackTitle, stored even if no title view exists yet. It
     * is saved and restored with the instance state, and it is compared against the no_track
     * string to decide whether a title may be replaced.
     */
    private String statusText;

    // Local broadcasts
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers it only when the
     * field is null, and onStop unregisters it and sets it back to null, so repeated starts never
     * register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Background connections
    private AudioService audioService;
    /**
     * Set when the cache connection opens and nulled in onStop. The download, cancel, reset and
     * delete actions fall back to starting AudioCacheService with an intent, or skip the step,
     * while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds. playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private CacheStateListener cacheConnectionState;
    /**
     * A new task is created for each cache connection. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    // Feature support
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags gate both adding the context-menu entries and
     * acting on them in onContextItemSelected. All of them start as true.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share menu item is pinned to the action bar with its share icon or
     * removed from the menu entirely.
     */
    private boolean showShareAction = true;


    // Titlebar widgets
    private MenuItem refreshMenuItem;

    // Widget support
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Toggled on each blink tick. The next tick makes the current-time view visible when this is
     * true and invisible when it is false, so the view flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it. Track info
     * results use it to swap dialogs, and removeMessages clears everything still queued on it.
     */
    private final Handler handler = new Handler();
    /**
     * The timer's runnable flips the current-time view between visible and invisible.
     * pulseBlinkTimer starts it when the service pauses this playlist, and stopTimeBlink stops it
     * and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The current-time view is found lazily by setCurrentTime, so a tick can arrive before
            // it is known.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service while it plays. Each run copies the position into the seek bar and the
     * current-time text, then reposts itself one second later only if the service still reports
     * playing, so the loop ends on its own after a pause or stop. It does nothing once onStop has
     * nulled the seek bar.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int audioPosition = audioService.getPosition();
                    // A position of -1 means the service has no position. The text then shows
                    // 0:00, while -1 is handed to the seek bar unchanged.
                    if (audioPosition != -1) {
                        seekBar.setProgress(audioPosition);
                        setCurrentTime(TimeFormatter.format(audioPosition));
                    } else {
                        seekBar.setProgress(audioPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view's message
                        // queue.
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Display orientation
    private int displayRotation = -1;

    // Playlist auto-play
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service once the bind started in onStart or playTrack completes. It then
     * brings the playback controls, the shared playlist, any pending auto-play and the mode
     * indicators in line with the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance comes from the binder's serviceRef. The code below checks the
            // result for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar, times, title and buttons are refreshed first. After that the time
            // display starts blinking if the service is paused on this playlist.
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                pulseBlinkTimer();
            }

            // Reconcile the activity's playlist with the service's playlist
            if (playlist != null && audioService != null) {
                // An empty service playlist is treated the same as no playlist, so the activity's
                // playlist replaces it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // If the service is playing this playlist, use the service's instance
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance makes the list and the service share one
                        // current index and playback state. The adapter is switched to that same
                        // instance so row highlighting follows the service.
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 at each hand-over of a playlist in this class.
                        // setStarting(false) accompanies it here, in playTrack and in the pause,
                        // stop and reset context actions.
                        audioService.startIndex = 0;
                        audioService.setStarting(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                // Else the service has no usable playlist: give it the activity's playlist
                } else {
                    // When the service's playlist does not match this one but is not empty, the
                    // service keeps its own playlist. Only a null or empty service playlist is
                    // replaced here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStarting(false);
                }

                // If auto-play was requested, start playing now.
                if (autoPlayTrack >= 0) {
                    // An explicit track from the AutoPlayTrack extra wins over autoPlayPending.
                    // Both are cleared after playing, so a later reconnect does not start playback
                    // again. For example, an extra of 2 plays track 2 and leaves autoPlayTrack at
                    // -1.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when no playlist exists yet, so the shuffle and repeat indicators reflect
            // the stored preferences as soon as the service is known.
            refreshPlaybackModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here. The audioService reference stays until onDestroy, and
            // onStop still calls unbindService because serviceStartRequested may be set.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service bound in onStart. It selects the cache file, merges this
     * activity's own cache file into it, and then starts the cache sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast assumes the cache service's binder is a ServiceBinder, the same type the
            // playback connection uses.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Select and merge run before the sync task starts, because the task reads cache
            // entries from cacheService on a background thread.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio619879_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio619879.this;
            // The activity reference must be assigned before execute, since doInBackground reads
            // the playlist, the cache service and the audio service through it.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Row taps arrive here with the adapter position of the tapped row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored. Any other position
        // goes to playTrack, which itself returns when the adapter has no item there.
        if (position < 0) {
            return;
        }

        // Cue up the track at the given position in the playlist
        playTrack(position);
        String category = getEventName();
        String action = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id encodes the action (6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row
     * position, so onContextItemSelected can decode both. Nothing is added for a position the
     * playlist rejects.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        if ((playlist != null) && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                // The track info entry is added only when an item exists at the position. The
                // sound and share entries depend only on their flags.
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report a phone radio, or that
            // have no telephony manager at all, as decided by isPhoneCapable.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static checker, passing this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the class names listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio619879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets up the controls, restores the track-info and refresh state, reads the auto-play extra,
     * then either requests the playlist from the manager service or builds it from resources. It
     * finishes with the volume stream, the ad, the display rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the base class implementation
        super.onCreate(savedInstanceState);

        // Get a LocalBroadcastManager instance for sending and receiving local intent broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Audio619879_activity_title);

        // Set up the playback ui
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        // The controls stub is inflated with the music_controls layout. NO_ID keeps the inflated
        // root's own id, and the stub is hidden if inflation returns nothing.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already known and gets this activity as its
        // click listener. onClick tells the buttons apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The previous, next, shuffle and repeat buttons are wired the same way, and each one is
        // skipped if absent from the layout.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must exist in audio_main, because this line and several later methods
        // use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check the current theme
        if (appLabelId == -1) {
            // Resolved once per instance; -1 marks it as not yet resolved.
            appLabelId = ColorResolver.resolve(this);
        }

        // Restore the instance state if the activity was stopped (e.g., due to screen rotation)
        boolean gettingTrackInfo;
        // gettingTrackInfo starts from the saved showing flag and becomes true when a pending
        // track item was saved. It then selects a maximum playlist age of 0 instead of one day
        // further down, so a recreation with an open track dialog loads the playlist with a zero
        // age.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The item whose info was being fetched survives recreation, so the progress dialog
            // can start the lookup again in onPrepareDialog.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is applied at once, before the service reconnects and can supply
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Process any intent that started the activity
        Intent intent = getIntent();
        if (intent != null) {

            // Check for an auto-play track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the playlist manager service is not loading a playlist, expand or load the playlist
        autoPlayPending = false;
        // While the manager service is already loading, this activity does not start a second
        // load. The playlist then arrives later through PlaylistManagerReceiver.
        if (!Audio619879_PlaylistManager.isLoading(this)) {

            // Check whether the playlist has to be expanded via the playlist manager service
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619879_track_types, R.array.Audio619879_track_files);
            if (playlistExpandable) {
                // An expandable playlist comes from the manager service, with a maximum age of
                // 86400000 milliseconds, which is one day. That age is used only when no track
                // dialog was showing or being filled; otherwise 0 is passed. The result arrives as
                // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                needRefreshAction = true;

                // Load the playlist
                startLoadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);

            // Else build the playlist from the built-in playlist resources
            } else {
                // Builds the playlist from four parallel resource arrays: files, titles,
                // descriptions and types. Further settings go on the builder that fromResources
                // returns.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio619879/playlist_991300_245788_619879";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio619879_track_files,
                        R.array.Audio619879_track_titles, R.array.Audio619879_track_descriptions,
                        R.array.Audio619879_track_types);
                // The modes come from getShuffleMode and getRepeatMode, which read the stored
                // preferences first. The class name serves as the playlist id.
                tracksBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                // Building the list directly also attaches the adapter and restores the saved list
                // position through refreshPlaylistAdapter.
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }

            // Else the playlist manager service is loading or expanding a playlist
        } else {

            // Set the flag indicating the playlist can be expanded via the playlist manager service
            if (savedInstanceState == null) {
                // On a fresh start both flags are computed here. After recreation the values
                // restored from the bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio619879_track_types, R.array.Audio619879_track_files);
            }

            // If the service is already expanding the playlist, start the progress spinner
            if (Audio619879_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding, the spinner is shown now, or deferred through
                // startProgressWhenReady when the menu is not built yet.
                showRefreshAction();
            }
        }

        // Let the volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout. onDelayedAdLoad repeats the same call later.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdFormat.Placement.DEFAULT);

        // Get the display rotation
        WindowManager windowManager = (WindowManager)getSystemService("window");
        // The "window" service name is the same value as Context.WINDOW_SERVICE. The rotation
        // stays at -1 when no default display is returned.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the theme colors
        applyThemeColors(-1);
    }

    /**
     * Binds the playback and cache services if needed, registers the three local receivers, and
     * refreshes the playback controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player option
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service for controlling playback
        if (!serviceBound && !serviceStartRequested) {
            // The flag is set before binding so that a second onStart before the connection
            // completes does not bind again.
            serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
            // The START action and a player type of 0 travel in the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound on every start that finds it unbound. Its connection then
            // starts a new sync task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive playback status updates from the audio service
        if (audioReceiver == null) {
            // One receiver covers five service broadcasts: state change, now-playing text,
            // position, track change and error. The filter also requires the default category.
            IntentFilter audioFilter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Register to receive notifications from the ringtone-setting service
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register to receive playlist updates from the playlist-managing service
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts. Local
            // broadcasts reach only receivers in this process.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Check whether the current playlist in this activity is playing
        updatePlaybackUi();
    }

    /**
     * Handles the play, pause, stop, previous, next, shuffle and repeat controls. Each button is
     * identified by its view id.
     */
    @Override
    public void onClick(View v) {

        // Check the view
        if (v == null) {
            return;
        }

        // Respond based on the button pressed
        int viewId = v.getId();
        // Play first hands the activity's playlist to the service, then sends the service's play
        // action with the playlist's current index, or 0 without a playlist. Nothing happens until
        // the service has connected.
        if (viewId == R.id.play) {

            // Start playing the current track
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                String serviceAction = audioService.getPlayAction();
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
                startService(intent);

                String category = getEventName();
                String action = getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            // Pause and stop forward the service's own action strings through startService, and do
            // nothing while the service is unknown.
            if (audioService != null) {
                String serviceAction = audioService.getPauseAction();
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                String serviceAction = audioService.getStopAction();
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, previous is forwarded to the service.
            // Otherwise only the local playlist cursor moves back and the list is redrawn, and
            // without a playlist a toast explains why.
            if (isPlayingThisPlaylist()) {
                String serviceAction = audioService.getPrevAction();
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            // Next mirrors previous: it is forwarded to the service when the service plays this
            // playlist, and otherwise advances the local cursor with the MANUAL reason.
            if (isPlayingThisPlaylist()) {
                String serviceAction = audioService.getNextAction();
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. The toast text names the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. setRepeatMode
            // stores each step and shows its toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id carries the row position and the group id selects the action. Groups 11 to 19
     * are handled for menu items that carry those group ids, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Check if the context menu should be handled here
        int itemIndex = item.getItemId();
        // -1 is not a valid row position, so such items go straight to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Respond based on the menu item's group ID
        int groupId = item.getGroupId();
        // Group ids must match those given in onCreateContextMenu: 6 track info, 1 ringtone, 2
        // notification sound, 3 alarm, 4 share.
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // The system write-settings permission is checked first. Only then is the
                    // storage permission handled, using the group id as the request code, so 1
                    // becomes TYPE_RINGTONE later.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            // The share text comes from buildTrackDescription for the selected row. A toast
            // replaces the share sheet when there is no playlist or no item at that position.
            case 4:
                if (shareEnabled) {
                    int messageId = -1;
                    Intent intent = null;
                    if (playlist != null) {

                        // Build the share intent for the selected track
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = buildTrackDescription(audioItem);
                            if (shareText.length() == 0) {
                                // If the description is empty, the share text falls back to the
                                // listening_to string filled with the app's display name.
                                String displayName = ColorResolver.getDisplayName(this, appLabelId);
                                shareText = getString(R.string.listening_to, displayName);
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != -1) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play. A play intent for this row is wrapped in a PendingIntent and
            // handed to the cache service, which fires it once the download finishes. Without a
            // bound cache service the same request goes out as a DOWNLOAD intent with AUTOPLAY
            // set.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.mediaType.isStream()) {

                        // Set up the play intent that starts once the download is done
                        int playRequestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio619879_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TITLE", title);
                        }

                        // Add the playlist-loading intent as an extra to the play intent
                        Intent loadIntent = Audio619879_PlaylistManager.newLoadIntent(this, "Audio619879_playlist.json");
                        // The play intent carries a second PendingIntent that asks the manager
                        // service to load the saved playlist file, so playback can restore the
                        // playlist.
                        PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                        if (playIntent != null) {
                            // Streams and items that are not downloadable never reach this point,
                            // because of the check above.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            String category = getEventName();
                            String action = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.mediaType.isStream()) {
                        // Download only: the same DOWNLOAD action is used with AUTOPLAY false when
                        // the service is unbound, and a direct download call is made when it is
                        // bound.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.url);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Both groups start playback of the selected row.
            case 14:
            case 15:
                playTrack(itemIndex);
                String category = getEventName();
                String action = getActivityTitleForAnalytics();
                break;

            // Pause applies only when the service holds this playlist and the selected row is its
            // current track. Other rows are ignored.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setStarting(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setStarting(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets a track's progress. For the current track of this playlist it seeks the
            // service to 0, and in both cases it zeroes the cached item size when the cache
            // service is bound. The list is redrawn only if something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistChanged = false;
                    // playlistChanged stays false when the row is not current and no cache service
                    // is bound, so nothing is redrawn.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setStarting(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(itemIndex), 0);
                        }
                        playlistChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUrl(itemIndex), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file directly through the bound service, or through a
            // DELETE intent when the service is unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;

            // Every handled group returns true below, even when its guard prevented any action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the two track dialogs on their first showDialog call. The framework then reuses them
     * until removeDialog is called, so per-show content belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a saved state taken after
                // dismissal does not reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // An indeterminate progress dialog is shown while the track info loads. The load
            // itself starts from onPrepareDialog.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup, forgets the pending item, and removes the
                // dialog, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Audio619879.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title and shows each optional
     * section only when its text is non-empty. For the progress dialog it starts the lookup that
     * fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The fields are filled only while showingTrackInfo is set and the view exists. This
            // is the state that updateTrackInfo sets and that onCreate restores.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream info and description all follow one pattern:
                // heading, divider line and text are shown together when the text is non-empty and
                // hidden together otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so that it runs after the description text has been
                        // laid out, which restores the saved offset after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The pending item is read once. The loaders below receive this snapshot even if the
            // field is later cleared.
            final AudioItem itemBeingUsed = pendingTrackItem;
            if (itemBeingUsed != null) {

                // Streams get stream metadata instead of tags. The fetch runs only when
                // isNewTrackInfo accepts the address; otherwise the dialog opens at once with
                // empty stream info.
                if (itemBeingUsed.mediaType.isStream()) {
                    if (isNewTrackInfo(itemBeingUsed.url)) {

                        // Asynchronously load some metadata for the stream
                        pendingTrackItem = itemBeingUsed;
                        MetadataFetchTask.Callback callback = new TrackInfoMetadataCallback(this, itemBeingUsed);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        // The running task is remembered in trackInfoTask so that cancel and
                        // onDestroy can stop it.
                        metadataTask.execute(new String[]{itemBeingUsed.url});

                    } else {
                        updateTrackInfo(itemBeingUsed, ShoutcastInfo.empty());
                    }

                } else {
                    // Non-stream items have their tags read. Assets and other addresses use
                    // different loaders that share one callback.
                    pendingTrackItem = itemBeingUsed;
                    Id3TagsCallback id3Callback = new TrackInfoLoadedCallback(this, itemBeingUsed);

                    if (itemBeingUsed.isAsset()) {
                        AssetInfoLoader assetInfoTask = new AssetInfoLoader(id3Callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = itemBeingUsed.url;
                            String assets = playlist != null ? playlist.folder : null;
                            // A null or empty folder means the asset sits at the root. For
                            // example, folder "music" and address "a.mp3" open "music/a.mp3". A
                            // list still loading after a restart gives no folder either.
                            String directoryName = ((assets == null) || "".equals(assets)) ? null : assets;
                            String path = assetName;
                            if (directoryName != null) {
                                path = directoryName + '/' + assetName;
                            }
                            // openFd throws IOException when no asset exists at the path, or when
                            // the asset is stored compressed. The catch below covers both cases.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});

                        } catch (IOException e) {
                            // On failure the lookup state is cleared and the info dialog is shown
                            // from the item's own fields, posted through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Swap the progress dialog for the info dialog with the item's own fields
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, itemBeingUsed));
                            }
                        }

                    } else {
                        // Addresses that are not assets are given to the file loader as strings.
                        FileInfoLoader fileInfoTask = new FileInfoLoader(id3Callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{itemBeingUsed.url});
                    }
                }
            } else {
                // No pending item, for example after a cancel, so the progress dialog is
                // dismissed with a toast.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfo(this));
                }
            }
        }
    }

    /**
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * when the activity handles refresh. A spinner deferred by startProgressWhenReady starts once
     * the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action as an action bar item
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        // Else there is no share action
        } else {
            menu.removeItem(R.id.share);
        }

        // If the activity should handle the refresh action, keep the refresh item
        if (needRefreshAction) {
            // The refresh item is kept in refreshMenuItem so that showRefreshAction and
            // hideRefreshAction can expand and collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }

        // Else there is no refresh action
        } else {
            // Clearing the field makes later spinner requests fall back to the
            // startProgressWhenReady flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before the menu opens, checks the submenu entry that matches the current shuffle mode and
     * the one that matches the current repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed below, checks the repeat_mode_off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, go-to-current-track, stop, share and the submenu mode choices. Whatever is
     * not marked handled also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Respond based on the menu item pressed
        int itemId = item.getItemId();
        // The list position is saved first, so the list can scroll back to it after the expanded
        // playlist rebuilds the adapter.
        if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            String category = getEventName();
            String action = getActivityTitleForAnalytics();
            handled = true;

        } else if (itemId == R.id.goto_current_track) {
            // This entry always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                String serviceAction = audioService.getStopAction();
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;

        } else if (itemId == R.id.share) {
            Intent intent = null;
            String shareText = "";
            // Sharing prefers the service's current title, ignoring an empty title or the no_track
            // text. For remote items the address is appended after a space, so title T with
            // address U gives the listening_to text for T, then a space, then U.
            if ((audioService != null) && audioService.hasTrack()) {
                String audioTitle = audioService.getCurrentTitle();
                if ((audioTitle != null) && (audioTitle.length() > 0) && !audioTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, audioTitle);
                }

                // Add the track address for remote tracks
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.url;
                }
            } else if (playlist != null) {
                // Without a service track, the playlist's current item is described instead, if
                // the playlist has one.
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackDescription(audioItem);
                }
            }
            // An empty result falls back to the listening_to text with the app's display name, so
            // the share sheet always receives some text.
            if (shareText.length() == 0) {
                String displayName = ColorResolver.getDisplayName(this, appLabelId);
                shareText = getString(R.string.listening_to, displayName);
            }

            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);

            startActivity(intent);
            handled = true;

        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle entries leave handled false, so the superclass also sees these
            // selections.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (itemId == R.id.repeat_mode_all) {
            // The repeat entries count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Receives the toolbar colors. A toolbar color other than -1 also paints the controls
     * background, and the status bar color is passed to applyThemeColors, where -1 means derive
     * the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {

        // Apply the toolbar color
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply the theme colors
        applyThemeColors(statusBarColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdFormat.Placement.DEFAULT);
    }

    /**
     * Cancels any track info lookup and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called on return from the system write-settings screen. If the permission is now granted,
     * the saved request continues with the storage permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must be set. A dialog dismissed earlier resets them to -1,
                // and then nothing resumes.
                if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        // Request codes 1, 2 and 3 map onto the ringtone, notification and alarm types, the same
        // mapping used in requestStoragePermissionAndSet. The track position comes from
        // pendingItemPosition, which is read before the reset below.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
        }
        // A denied grant still counts as handled. Other request codes are left to the superclass.
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared after every result, so a stale request cannot fire later.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The first fully visible row is stored on every pause and read back by
     * refreshPlaylistAdapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * When the activity returns from the stopped state with an expandable playlist, the ad is
     * refreshed and the manager's stored status decides what happens next. EXPANDED triggers
     * another expansion, SAVED a load with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio619879_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys must match those read in onCreate. The pending item is stored as a Parcelable only
     * when a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing, because its view is
        // otherwise stale or absent.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being retained across a configuration change, then lets the
     * superclass supply the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the expandable playlist, cancels the cache task, unbinds both services, unregisters
     * the three receivers and drops the cached views. onStart redoes each step.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Audio619879_PlaylistManager.isSaving(this)) {
            // A save already running in the manager is not started twice.
            savePlaylist();
        }

        // Stop the cache task and unbind from the audio service
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService is also called for a bind that has not connected yet, which withdraws that
        // pending connection.
        if (serviceBound || serviceStartRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // The cache service reference is dropped together with the bind. Actions taken afterwards
        // use the intent fallbacks.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Unregister the local receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again lazily by setTrackTitle and updatePlaybackUi.
        titleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears the deferred-start flag.
        hideRefreshAction();
    }


    /**
     * Asks the manager service to load the playlist file, passing the maximum acceptable age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startLoadPlaylist(long maxPlaylistAge) {

        // Attempt to load the playlist
        Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.action.LOAD", null,
                this, Audio619879_PlaylistManager.class);
        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME", "Audio619879_playlist.json");
        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name. The playlist itself reaches the manager through the
     * static setLoadedPlaylist call, which must happen before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.action.SAVE", null,
                this, Audio619879_PlaylistManager.class);
        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME", "Audio619879_playlist.json");
        Audio619879_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a manager expansion of the resource-defined tracks, then shows the spinner. The
     * PLAYLIST_EXPANDED or ERROR broadcast hides the spinner again.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio619879_PlaylistManager.class);

        // The builder playlist carries only name, modes and id. It is placed in the manager
        // through setLoadedPlaylist before the EXPAND intent goes out.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio619879/playlist_991300_245788_619879";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio619879_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio619879_track_files);
        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio619879_track_titles);
        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio619879_track_descriptions);
        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio619879_track_types);
        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME", "Audio619879_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same JSON
        // file that loading reads.
        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress spinner
        showRefreshAction();
    }

    /**
     * Called with a freshly loaded or expanded playlist. If the service is on another playlist
     * that does not match it, the method returns without touching the service.
     */
    private void adoptPlaylist(Playlist externalPlaylist) {
        // Carry the service's current track and playback state over to the given playlist, then
        // hand that playlist to the service
        if ((audioService != null) && (externalPlaylist != null)) {
            // With no service playlist, the given playlist is handed over without any index or
            // state copying.
            Playlist currentPlaylist = audioService.getPlaylist();
            int trackIndex = -1;
            if (currentPlaylist != null) {
                // Runs before comparing playlists.
                Playlist.ensureLoaded();

                // When the service's playlist is the activity's current one by isEqual, no track
                // search is needed and only the playback state is carried over.
                if (!currentPlaylist.isEqual(playlist)) {

                    if (!currentPlaylist.matches(externalPlaylist)) {
                        return;
                    }

                    // Check that the expected track is playing
                    trackIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the item
                    // the service is actually playing. Otherwise the playing item is searched for
                    // in the new playlist, first by item and then by address.
                    if ((trackIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                        // Look up the playing track in the given playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // For example, if the playing item sits at index 5 of the new
                            // playlist, the search returns 5 and the new playlist's cursor moves
                            // there. -1 leaves the cursor unchanged.
                            trackIndex = externalPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = externalPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Set the given playlist's current track
                    if (externalPlaylist.isValidIndex(trackIndex)) {
                        externalPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Restore the playback state
                externalPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Make the given playlist the service's playlist
            audioService.setPlaylist(externalPlaylist);
            // Cleared whenever the service receives a new playlist.
            audioService.startIndex = 0;
        }
    }


    /**
     * Stops the blink and leaves the current time visible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the blink; stopTimeBlink ends it.
     */
    private void pulseBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument. The cancel
     * listener covers back-press and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending sound request, then asks whether to open the system screen where the
     * user grants this app write-settings access. The answer comes back through onActivityResult
     * with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemPosition) {

        // Ask the user to allow this app to modify system settings
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the
                                // write-settings page for that package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.CalvoTra.Judika.Cinta.Karena.Cinta"));
                                Audio619879.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Permission not granted
                                pendingRequestCode = -1;
                                // Declining or cancelling the dialog drops the pending request, so
                                // onActivityResult cannot resume it.
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Permission not granted
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Records the request, then sets the sound at once if the storage permission is held.
     * Otherwise it asks for the permission, with an explanation first if the platform suggests
     * one. The result arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int itemPosition) {

        // Request the storage permission if needed, otherwise set the sound right away
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the user confirms, so
                                        // the request code is the one recorded before the dialog
                                        // opened.
                                        ActivityCompat.requestPermissions(Audio619879.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // Permission not granted
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Permission not granted
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
                return;
            }

            // Without a rationale the system permission prompt is shown directly. The pending
            // fields stay set until the result comes back.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // The permission is granted
        switch (requestCode) {
            // Request code 3 (alarm) maps to TYPE_ALARM, which is 4; see getRingtoneTypeName.
            case 1:
                setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The immediate path clears the pending request itself, because no permission result will
        // follow.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service.
     * Everything is reset to idle when the service is missing or playing another playlist.
     */
    private void updatePlaybackUi() {

        // Get the UI widgets
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The idle state is a disabled seek bar, 0:00 for both times, the no_track title, a
            // stopped blink and a redrawn list.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Request the recyclerView adapter to reset the state of its list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            // Else the service is handling this playlist
            } else {
                seekBar.setEnabled(true);
                // The seek bar's maximum is the service's duration. Progress and the time texts
                // use the same units.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is known yet, no status
                    // exists, or the status shows no_track, so a now-playing text from a broadcast
                    // is kept. playTrack nulls titleView to force this replacement.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    String playingTime = "0:00";
                    int audioPosition = audioService.getPosition();
                    // An unknown position of -1 puts the bar at 0 and the text at 0:00. An unknown
                    // duration of -1 shows 0:00 as the total.
                    if (audioPosition != -1) {
                        seekBar.setProgress(audioPosition);
                        playingTime = TimeFormatter.format(audioPosition);
                    } else {
                        audioPosition = 0;
                        seekBar.setProgress(audioPosition);
                    }
                    setCurrentTime(playingTime);
                    audioPosition = audioService.getDuration();
                    playingTime = "0:00";
                    if (audioPosition != -1) {
                        playingTime = TimeFormatter.format(audioPosition);
                    }
                    setTotalTime(playingTime);

                    // Start the seekbar updater runnable
                    if (audioService.isPlaying()) {
                        // The progress loop starts only while the service plays, and it stops
                        // itself when playback ends.
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set up to handle seeks
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The button pair reflects the service's state; updatePlayPauseButtons again
                // requires this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows the current shuffle and repeat modes on the indicator buttons.
     */
    private void refreshPlaybackModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Create or refresh the adapter
        if (recyclerView.getAdapter() == null) {
            // The activity serves as all three listeners, and each row is inflated from
            // audio_list_row_audio619879. Later calls swap the playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio619879));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the recycler list scroll position
        restoreListPosition();

        // Start any pending auto-play if the service is stopped, or paused on another playlist
        if ((playlist != null) && (audioService != null)) {
            // Pending auto-play starts only if the service is stopped, or is paused on another
            // playlist, so a paused track of this playlist is not restarted. autoPlayTrack is
            // cleared whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached only from the two auto-play branches. With nothing pending the method
            // already returned above.
            autoPlayPending = false;
        }
    }

    /**
     * Shared by the repeat and shuffle settings.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. loadRepeatMode returns null only without preferences, so
     * the fallbacks to the playlist, then the service, then OFF apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The same order applies to shuffle. Stored preference first, then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE from the shared player preferences, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored name matches no mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String storedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(storedMode);
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String storedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        return mode;
    }

    /**
     * getPreferences uses this activity's own preference file, separate from the shared player
     * preferences. Without a stored position, row 0 is shown.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. It also stores the
     * playlist's playback state name and current index whenever a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist matches this activity's. Broadcasts, buttons and
     * seeking are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Finds the seek bar if it is not known, sets it to 0, and resets the current time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the playlist cursor to the index, hands the playlist to the service and sends the play
     * action with the index. If the service is not bound yet it binds with the same intent.
     */
    private void playTrack(int trackIndex) {
        AudioItem audioItem = null;

        // Cue up the specified track
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        // The cursor has already moved when the adapter has no item at the index. The method then
        // returns without any playback request.
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {

            // Hand the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStarting(false);

            // Start the audio service for playback
            String serviceAction = audioService.getPlayAction();
            Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
            intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes updatePlaybackUi take the service's title, because its
            // title check treats a missing view as replaceable.
            titleView = null;
            // When unbound, binding is requested with the play intent; onServiceConnected later
            // refreshes the controls.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);

            // Else the audio service is bound
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true when there is no telephony manager, or when it reports a phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the item is known. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always clears the deferred flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is updated even when no title view exists yet, so the title can be restored after
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up once and then reused until the activity is recreated.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows pause while playing and play otherwise. Playing counts only when the service is on
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, or any other value, sets the shuffle icon with the inactive tint. SHUFFLE keeps
     * the current icon and only applies the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        // Set the shuffle icon and color
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Resources resources = getResources();
            switch (mode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon. Only OFF gets the
     * inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        // Set the indicator icon and color
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            Resources resources = getResources();
            switch (mode) {
                default:
                case OFF:
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores the mode
     * name under REPEAT_MODE, and shows the toast. A null or empty message keeps the change
     * silent, as the menu path uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the local playlist's mode and shuffles it when the mode is SHUFFLE. The service's
     * playlist gets the same mode, then the indicator and the PLAYLIST_MODE preference follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled as well only when there is no local playlist, or
            // when hasSameTracks reports it differs from the local one.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    /**
     * Computes the active and inactive tints and applies them to the control icons and time texts.
     * The shuffle and repeat indicators start inactive; the indicator methods tint them active
     * later.
     */
    private void applyThemeColors(int statusBarColor) {
        int color = activeTint;

        // Derive the active color from the toolbar theme
        if (statusBarColor == -1) {
            // With -1, the active tint comes from the text color of the toolbar theme. If the
            // theme attribute resolves to 0, the current activeTint is kept.
            int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, attributeId));
                activeTint = color;
            }

        // Else a color was supplied
        } else {
            // Any other value is used directly as the active tint.
            activeTint = color = statusBarColor;
        }

        // Calculate the inactive color
        inactiveTint = activeTint;
        // The inactive tint equals the active tint unless a toolbar theme exists. In that case
        // getInactiveColor derives it from the active tint.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, theme), activeTint);
        }

        // Set the image color filters and text colors
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTint);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeTint);
        }
        ImageView itemImage = (ImageView)findViewById(R.id.prev);
        if (itemImage != null) {
            itemImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        itemImage = (ImageView)findViewById(R.id.next);
        if (itemImage != null) {
            itemImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        itemImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (itemImage != null) {
            itemImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        itemImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (itemImage != null) {
            itemImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(activeTint);
        }
    }

    /**
     * One Toast object is reused, so quick mode changes replace the visible text instead of
     * queuing several toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions always count as allowed.
     */
    private boolean canWriteSettings() {

        // On Marshmallow and above, it must be confirmed that this app can write system settings
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this)
                : true;
    }

    /**
     * Starts SetRingtoneService for one row and one ringtone type after several checks, and shows
     * a toast for the first check that fails.
     */
    private void setAsRingtone(final int itemPos, final int ringtoneType) {

        // The checks run in this order: storage mounted, playlist present, valid index, not a
        // stream, and a phone radio when the type is TYPE_RINGTONE.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid position such as -1 yields no item and the
                // could-not-get-selected-item toast.
                AudioItem item = playlist.isValidIndex(itemPos) ? playlist.getItem(itemPos) : null;
                if (item != null) {
                    if (item.mediaType.isStream()) {
                        Toast.makeText(Audio619879.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!Audio619879.this.isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio619879.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        // The service receives the item, the playlist folder for resolving assets,
                        // and the RingtoneManager type. Its result is broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(Audio619879.this, SetRingtoneService.class);
                        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String toastText = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio619879.this, toastText, Toast.LENGTH_LONG).show();
                }
            } else {
                String toastText = getString(R.string.error_no_playlist);
                Toast.makeText(Audio619879.this, toastText, Toast.LENGTH_LONG).show();
            }

        // Else the storage state is not mounted
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only with a bound cache service, a non-empty address, and an existing file at the path
     * the cache service gives for it. CacheSyncTask calls this from its background thread.
     */
    private boolean hasCachedFile(String fileUri) {
        boolean cachedFileExists = false;
        if ((cacheService != null) && (fileUri != null) && (fileUri.length() > 0)) {
            String filename = cacheService.getCachedFilePath(fileUri);
            File cachePath = new File(filename);
            if (cachePath.exists()) {
                cachedFileExists = true;
            }
        }
        return cachedFileExists;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }



    /**
     * Builds "title (album, artist, year)" with only the parts that are present, then appends the
     * address for remote items. A title-less item gives just its address. The result is always
     * wrapped in the listening_to string, even when empty.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {

                // Form the item's description
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // For example, title T with album A and year Y but no artist gives "T (A, Y)".
                // Artist R alone gives "T (R)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                            if (hasYear) {
                                itemTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                shareText = itemTitle;
                // Remote items add a space and their address after the title text.
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.url;
                }
            } else {
                // Without a title the address alone is used. With neither, an empty string goes
                // into listening_to.
                String address = audioItem.url;
                if ((address != null) && (address.length() > 0)) {
                    shareText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Receives AudioService broadcasts. Each one is ignored unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action matches none of the branches below.
            String action = intent.getAction();

            // Only react while the service is playing this activity's playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Respond based on the specific broadcast event
            if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.STATE_CHANGED".equals(action)) {

                // Update the playback UI
                String stateText = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.STATE");
                int playerType = intent.getIntExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // While preparing, the service's title is shown, pause is offered, the blink
                    // stops, and progress returns to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        // The PLAYING case runs updatePlaybackUi, which also restarts the progress
                        // polling.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // A pause flips the buttons back to play and starts the time display blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        pulseBlinkTimer();
                        break;

                    // A stop resets progress, stops the blink and clears the title, unless it
                    // already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Request the recyclerView adapter to update its list of playlist items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change so each row can show the new
                // playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the broadcast goes to both the bar and the time text. A
                // missing extra counts as 0.
                if (seekBar != null) {
                    int audioPosition = intent.getIntExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPosition);
                    setCurrentTime(TimeFormatter.format(audioPosition));
                }

            } else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. When the service is stopped and a real
                // title is shown, the title is cleared instead.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);

            } else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.ERROR_MESSAGE");
                // Error messages replace the track title until the next title update.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check the type of broadcast
            if (!"com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists loaded or expanded by the manager service, falls back to expansion when
     * loading fails, and hides the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Respond based on the type of broadcast
            if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Replace the service's playlist only if it has none or is playing this playlist
                boolean replaceServicePlaylist = (audioService != null) && ( (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist) );

                // Adopt the loaded playlist, preserving the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the playlist is replaced, because their fallback uses
                // the current playlist. The new playlist then keeps the user's modes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio619879_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist leaves everything unchanged. replaceServicePlaylist was
                // computed against the old playlist before this swap.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    refreshPlaybackModes();

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    // The service gets the new playlist only if it had none, or if it was playing
                    // the previous version of this one.
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the playback UI
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        pulseBlinkTimer();
                    }
                }

            // Else the playlist is not loaded
            } else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load is followed by an expansion, which rebuilds the playlist from the
                // resources and shows the spinner.
                expandPlaylist();
                return;

            // Else the playlist has been expanded
            } else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Replace the service's playlist only if it has none or is playing this playlist
                boolean replaceServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));

                // Adopt the expanded playlist, preserving the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio619879_PlaylistManager.getLoadedPlaylist();
                // Same adoption as after a load but without saving here, since the expand request
                // already asked the manager to save.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    refreshPlaybackModes();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist was delivered.
                hideRefreshAction();
                return;

            // Else an error occurred
            } else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio619879.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus name, because valueOf throws for any
                // other. Only ERROR_EXPANDING changes the UI.
                String statusName = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * isNewTrackInfo compares stream addresses against this value, and an equal address skips the
     * metadata fetch. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Reconciles cache entries for every playlist track with the files on disk and the service's
     * playback state, off the main thread. It returns true when any entry changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by the cache connection before execute. Every field the task reads is reached
         * through this reference.
         */
        Audio619879 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean setAdapter = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Network availability and Wi-Fi state are sampled once per run. Without a network
                // a cached file counts as unconfirmed, so a saved entry is marked unsaved and a
                // downloaded one is reset to NONE.
                boolean canReadCache = NetworkChecker.isNetworkAvailable();
                boolean allowDownload = NetworkChecker.isWifi();

                // With a service, entries also get playback states. Without one, only the saved
                // and downloaded checks run.
                if (activity.audioService != null) {

                    // Check if the service is playing the activity's playlist
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Get the track being played, if it belongs to this playlist
                    AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty() );

                    int trackIndex = 0;
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled before each track, so onStop's cancel ends it
                    // early.
                    while ((trackIndex < trackCount) && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String filename = audioItem.url;
                            boolean isCurrentTrack = false;
                            // When the service is on another playlist, every item is compared
                            // against AudioItem.empty() instead of a playing item.
                            if (audioItem.matches(currentItem)) {
                                isCurrentTrack = true;
                            }

                            // Bring the cache entry in line with the cached file
                            if (activity.cacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                // A saved entry stays saved only if its cached file is confirmed;
                                // otherwise it is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean cacheValid = false;
                                    if (canReadCache) {
                                        if (activity.hasCachedFile(cacheItem.filename)) {
                                            cacheValid = true;
                                        }
                                    }
                                    if (!cacheValid) {
                                        activity.cacheService.setItemSaved(filename, false);
                                        setAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheValid = false;
                                    if (canReadCache) {
                                        if (activity.hasCachedFile(cacheItem.filename)) {
                                            cacheValid = true;
                                        }
                                    }
                                    if (cacheValid) {
                                        activity.cacheService.setItemSaved(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    setAdapter = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only on Wi-Fi, and only for downloadable
                                // items that are not streams.
                                if (allowDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.mediaType.isStream()) {

                                        // Start the download
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else {

                                    // Mark tracks that are not being played as stopped
                                    if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) &&
                                            (!playingThisPlaylist || !isCurrentTrack)) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        setAdapter = true;
                                    }
                                }
                            }

                            // Mark the track being played with the service's playback state
                            if (playingThisPlaylist) {
                                // The playing track gets STREAMING or PLAYING from the service, or
                                // PAUSED when paused.
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                        }
                                        setAdapter = true;

                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                        setAdapter = true;
                                    }
                                }
                            }
                        }
                        trackIndex++;
                    }

                // Else there is no audio service
                } else {
                    // Without a service only the saved and downloaded reconciliation runs, since
                    // no playback state is available.
                    int trackIndex = 0;
                    int trackCount = activity.playlist.size();
                    while ((trackIndex < trackCount) && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String filename = audioItem.url;

                            // Bring the cache entry in line with the cached file
                            if (activity.cacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.saved) {
                                    boolean cacheValid = false;
                                    if (canReadCache) {
                                        if (activity.hasCachedFile(cacheItem.filename)) {
                                            cacheValid = true;
                                        }
                                    }
                                    if (!cacheValid) {
                                        activity.cacheService.setItemSaved(filename, false);
                                        setAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheValid = false;
                                    if (canReadCache) {
                                        if (activity.hasCachedFile(cacheItem.filename)) {
                                            cacheValid = true;
                                        }
                                    }
                                    if (cacheValid) {
                                        activity.cacheService.setItemSaved(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    setAdapter = true;
                                }
                            }
                        }
                        trackIndex++;
                    }
                }

            }
            // Boxed as a Boolean; onPostExecute unboxes it.
            return setAdapter;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean.
            boolean setAdapter = ((Boolean)result).booleanValue();
            if (!isCancelled() && setAdapter) {

                // Refresh the list to show the cache state
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }



    // Track info dialog state
    View trackInfoView;
    /**
     * Text for the track info dialog. applyTrackInfo fills these fields, onPrepareDialog reads
     * them, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, or null when no lookup is running. onPrepareDialog of
     * the progress dialog starts a lookup only when it is set.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the info dialog should be visible. Dismissal clears it, and updateTrackInfo sets
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup. The progress dialog's cancel and onDestroy cancel it, and the result
     * paths clear it.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * True for a non-null address that differs from lastBadHtml, and false for null.
     */
    private boolean isNewTrackInfo(String address) {
        boolean isNewInfo = false;
        if ((address != null) && !address.equals(lastBadHtml)) {
            isNewInfo = true;
        }
        return isNewInfo;
    }

    /**
     * Turns an item plus optional stream metadata into the dialog fields. Artist, album and year
     * are always cleared here, so those sections stay hidden for these items.
     */
    private void applyTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {

        // Format the metadata for display
        String shoutcastText;
        // The comparison with ShoutcastInfo.empty() is by reference, so only that exact object
        // counts as no metadata.
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            // Stream lines are joined with the platform line separator. A non-empty stream
            // description follows the title after a blank line.
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getDescription().length() > 0
                    ? audioItem.title + newLine + newLine + shoutcastInfo.getDescription()
                    : audioItem.title;

            String onlineStatus;
            // Any non-zero online value shows the online status text.
            if (shoutcastInfo.online != 0) {
                onlineStatus = getString(R.string.metadata_status_online);
            } else {
                onlineStatus = getString(R.string.metadata_status_offline);
            }
            shoutcastText = onlineStatus;
            // The stream text lists status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, one per line.
            String metadataText = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners);
            shoutcastText += newLine + metadataText;

            metadataText = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            shoutcastText += newLine + metadataText;

            metadataText = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            shoutcastText += newLine + metadataText;

            metadataText = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            shoutcastText += newLine + metadataText;
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a lookup ends. The lookup state is cleared at once, then the handler swaps the
     * progress dialog for the info dialog.
     */
    void updateTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posting moves the dialog changes onto the handler's thread, whatever thread
            // delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next lookup recreates it
                    // and onPrepareDialog runs again.
                    Audio619879.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    applyTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The boolean result is not used here.
                    isNewTrackInfo(audioItem.url);
                }
            });
        }
    }

    /** Drops track-info work still posted to the handler, which carries only that work. */
    void removeMessages() {
        handler.removeCallbacksAndMessages(null);
    }

    /** The lookup is over: nothing left to cancel, and a save does not restart it. */
    void stopTrackInfoUpdates() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The info dialog about to show holds a new item, so it starts at the top. */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }
}
