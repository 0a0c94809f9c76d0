/*
 * Runs an audio playlist screen: it shows a Playlist in a RecyclerView through PlaylistAdapter and
 * drives playback by sending Intents to AudioService, while a binding to that service supplies its
 * state and position. onStart binds the player and cache services and registers local receivers,
 * and onStop undoes all of it. Broadcasts from the player, the playlist manager and the ringtone
 * service update the title, seek bar, buttons and list. Context menu actions cover ringtones
 * (through permission steps), sharing, downloads and a track info dialog filled by background
 * loaders. Shuffle and repeat modes are stored in SharedPreferences and copied to both playlists.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

import com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioService.PlaybackState;
import com.CalvoTra.Judika.Cinta.Karena.Cinta.CacheItem.CacheState;
import com.CalvoTra.Judika.Cinta.Karena.Cinta.Playlist.AdvanceReason;
import com.CalvoTra.Judika.Cinta.Karena.Cinta.Playlist.CreationMode;
import com.CalvoTra.Judika.Cinta.Karena.Cinta.Playlist.RepeatMode;
import com.CalvoTra.Judika.Cinta.Karena.Cinta.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateContextMenu with a row position.
 */
public class Audio548762 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * ===============================================================================================================
	 * 
	 * Constants
	 * 
	 * ===============================================================================================================
	 */

	private static final String LIST_INDEX = "listIndex";

	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. Id 3 is the
	 * progress dialog shown while tags or stream metadata are fetched, and the loader results then
	 * open id 2 with the collected fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The ringtone request codes double as the permission types stored in permissionRequestCode.
	 * PERMISSION_REQUEST_NONE (-1) means nothing is pending.
	 */
	private static final int PERMISSION_REQUEST_NONE = -1;
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * A context menu item carries the row position as its item id and the action as its group id,
	 * and onContextItemSelected switches on the group. onCreateContextMenu adds only the track
	 * info, ringtone, notification, alarm and share groups; the other groups are handled when an
	 * item with that group id reaches onContextItemSelected.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Named preference file that holds the repeat and shuffle modes as enum names under the two
	 * keys below; it is separate from the per-activity preferences that hold the list scroll
	 * position.
	 */
	private static final String PREFS_NAME = "com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioActivity";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * ===============================================================================================================
	 * 
	 * Static members
	 * 
	 * ===============================================================================================================
	 */

	private static boolean sEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" variant.
	 */
	private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

	/**
	 * Lower-cases the activity type and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * ===============================================================================================================
	 * 
	 * Members
	 * 
	 * ===============================================================================================================
	 */

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state, and code compares it
	 * with the no_track string to decide whether the title may be cleared or refreshed from the
	 * service.
	 */
	private String statusText;
	/**
	 * Set when the player binding connects and cleared in onDestroy, so code tests it for null
	 * rather than trusting serviceBound.
	 */
	private AudioService playerService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheService is set on connection and nulled in onStop together with cacheBound. When it is
	 * null, the menu actions send Intents to AudioCacheService instead of calling it directly.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled again from the
	 * info fields below each time onPrepareDialog runs.
	 */
	private View infoView;
	/**
	 * Values shown in the track info dialog. The loader callbacks write them on the main thread
	 * through the handler, and they are saved and restored with the instance state so the dialog
	 * can be rebuilt after recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * pendingItem is the row whose info is being fetched and pendingTask is its background loader.
	 * Both are cleared when a result arrives, and the task is cancelled when the progress dialog
	 * is cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoLoader pendingTask;
	/**
	 * Written by the MetadataFetchTask error callback and saved in the instance state;
	 * hasTrackChanged compares a stream URL against it before a new metadata request is made.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track lists must be expanded by the playlist manager. It decides
	 * whether onCreate loads a saved list, whether onStop saves the list and whether onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the bound service exist; onCreate sets
	 * it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshAnimating records that the refresh spinner should run once the options menu exists,
	 * and onCreateOptionsMenu replays it. needRefresh decides whether the refresh menu item is
	 * kept at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean needRefresh;
	/**
	 * True while the track info dialog should be visible. It is saved across recreation and
	 * cleared when the dialog is closed with OK or cancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown on screen. onCreate may build it from resources, or the playlist manager's
	 * broadcast replaces it later; when it matches the service's list, the service's instance is
	 * adopted instead.
	 */
	private Playlist playlist;
	private CacheStateListener cacheStateListener;
	/**
	 * Views are looked up lazily by the setters. onStop drops titleView and seekBar so they are
	 * looked up again, and playTrackAt clears titleView so the next updateSeekBar takes the title
	 * from the service.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until ColorResolver supplies the app label id in onCreate.
	 */
	int appLabelId = -1;
	/**
	 * These keep the ringtone type and row across the asynchronous permission and settings steps.
	 * Declining, cancelling, denying or finishing resets them to PERMISSION_REQUEST_NONE and -1.
	 */
	private int permissionRequestCode = PERMISSION_REQUEST_NONE;
	private int pendingRingtonePosition = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colors for the transport controls and for the shuffle and repeat indicators.
	 * applyToolbarTheme replaces them; the starting value remains only when no theme color is
	 * found.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindRequested is set before bindService, so a second onStart does not bind again while the
	 * connection is still pending. onStop unbinds if either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context menu entries and the share action. They start true and this class
	 * only reads them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by the blink timer so that the current time alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkState = false;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * update dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded in onCreate from the rotation of the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack intent extra, or -1 for none. It is consumed by
	 * refreshPlaylistView or by the player connection, whichever first finds both the playlist and
	 * the service present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding to the player service. On connect it reconciles the activity's playlist with the
	 * service's, plays any pending track, then refreshes the seek bar and the shuffle and repeat
	 * indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
			// The service is read from the binder's serviceRef; later steps still check
			// playerService for null before using it.
			final ServiceBinder binder = (ServiceBinder) iBinder;
			playerService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation below, so it reflects the playlist the
			// activity held when the binding was made.
			updateSeekBar();

			// After a rebind, a paused track of this list starts the time display blinking again.
			if (playerService != null && isPlayingThisPlaylist() && playerService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If the service has a playlist use it instead
			if (playlist != null && playerService != null) {
				final Playlist serviceList = playerService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// matches decides whether both describe the same list. If they do, the
					// service's instance, with its current index and state, replaces the
					// activity's list and the adapter is pointed at it; a service list that does
					// not match is left alone.
					if (playlist.matches(serviceList) == true) {
						playlist = serviceList;
						// Every handoff to the service resets startIndex to 0 and clears the
						// starting flag, as playTrackAt and the context menu actions also do.
						playerService.startIndex = 0;
						playerService.setStarting(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A missing or empty service list is replaced by the activity's playlist.
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					playerService.setStarting(false);
				}

				// Play according to the last state
				if (autoPlayTrack >= 0) {
					// autoPlayTrack takes priority over autoPlayPending. Here both are consumed
					// without the stopped-or-paused check that refreshPlaylistView applies first.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending == true) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Set after the playlist so the buttons will be enabled
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared and playerService keeps its last reference. onStop still
			// unbinds, since bindRequested stays true.
			serviceBound = false;
		}
	};

	/**
	 * Binding to the cache service. On connect it selects the shared cache data file, merges this
	 * screen's own cache file into it and starts a CacheSyncTask tied to this activity; a
	 * disconnect also drops the cache state listener.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
			final ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			// The merge is requested before the sync task starts reading cache entries.
			cacheService.mergeCache("Audio548762_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio548762.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheStateListener = null;
		}
	};

	// Makes the current time blink while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips the visibility. showTimeView stops the timer and forces the view
				// visible, so the time does not stay hidden after playback resumes.
				if (timeBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and copies the position into the seek bar and
	 * the time label. It reschedules itself only while isPlaying is true, so a pause ends the loop
	 * and a later updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (playerService != null) {
				if (seekBar != null) {
					final int currPosn = playerService.getPosition();
					if (currPosn != -1) {
						seekBar.setProgress(currPosn);
						setCurrentTime(TimeFormatter.format(currPosn));
					} else {
						// A position of -1 goes to the seek bar unchanged, and ProgressBar clamps
						// it to its minimum, while the label shows 0:00.
						seekBar.setProgress(currPosn);
						setCurrentTime("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text: the title, then whichever of artist, album and year exist, in parentheses
	 * and joined by commas, then the URL for remote items. Without a title only the URL is used,
	 * and a null item gives empty text. For example title "Song", no artist, album "B" and year
	 * "2001" give "Song (B, 2001)". The text is passed through the listening_to format in every
	 * case.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				text = title;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else {
				final String url = audioItem.url;
				if (url != null && url.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the type and row, then either asks for external storage write permission, first
	 * showing a rationale dialog when Android advises one, or, if it is already granted, sets the
	 * sound at once and clears the pending state. The permission request code is the ringtone
	 * type, which onRequestPermissionsResult switches on.
	 */
	private void requestRingtonePermission(final int permissionType, final int position) {
		permissionRequestCode = permissionType;
		pendingRingtonePosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Okay to request the permission
									ActivityCompat.requestPermissions(Audio548762.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEUTRAL:
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining the rationale drops the pending request, so no
									// later callback acts on it.
									permissionRequestCode = PERMISSION_REQUEST_NONE;
									pendingRingtonePosition = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(final DialogInterface dialog) {
							permissionRequestCode = PERMISSION_REQUEST_NONE;
							pendingRingtonePosition = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		} else {
			// permission already granted. run as before.
			switch (permissionType) {
				// The three types map to RingtoneManager types. Any other value sets nothing, but
				// the pending state is still cleared below.
				case PERMISSION_REQUEST_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = PERMISSION_REQUEST_NONE;
			pendingRingtonePosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's saved JSON list, passing ageLimit as
	 * the maximum age in milliseconds. The outcome comes back as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void startPlaylistLoad(final long ageLimit) {
		final Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.action.LOAD", null, this, Audio548762_PlaylistManager.class);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME", "Audio548762_playlist.json");
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
	}

	/**
	 * Finishes a stream metadata lookup. It clears the pending task and item at once, then on the
	 * handler fills the dialog fields and swaps the progress dialog for the info dialog. Without
	 * metadata only the item title is shown; otherwise any description is appended after a blank
	 * line, and the status, listener counts and bitrate fill the stream section.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The comparison uses ==, so the info counts as empty only when it is the very
					// object returned by ShoutcastInfo.empty().
					if (info == null || info == ShoutcastInfo.empty()) {
						infoTitle = item.title;
						infoShoutcast = "";
					} else {
						final String sep = System.getProperty("line.separator");
						if (info.getDescription().length() > 0) {
							infoTitle = item.title + sep + sep + info.getDescription();
						} else {
							infoTitle = item.title;
						}
						// online is read as a flag: any non-zero value selects the online status
						// text.
						infoShoutcast = getString(
										info.online != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline) +
								sep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Streams carry no tag data here, so artist, album and year are blanked and
					// onPrepareDialog hides their rows.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasTrackChanged(item.url);
				}
			});
		}
	}

	/**
	 * Colors the shuffle button with the primary color when shuffling and the secondary color when
	 * sequential. The icon is reset for the sequential and the default cases.
	 */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			final int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, stores it and shows the
	 * message. Switching to SHUFFLE reorders the activity's list, but the service's list is
	 * reshuffled only when it does not hold the same tracks, so a shared or matching list ends up
	 * with one order.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist serviceList = playerService != null ? playerService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// Don't reshuffle the service's list if it already has our order
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameTracks(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Uses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. Repeat on is
	 * drawn in the primary color and repeat off in the secondary color.
	 */
	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			final int color;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service first, then to the activity's list, the indicator and the
	 * preferences. The message is optional; null or empty shows no toast.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. A back press
	 * or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause only while the service is playing this screen's list; playback of another list
	 * leaves the play button showing.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a cache service or a file name; otherwise it checks whether the service's path
	 * for that name exists on disk.
	 */
	private boolean cachedFileExists(final String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCachedFilePath(filename)).exists();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean hasTrackChanged(final String url) {
		return (url != null && url.equals(lastBadHtml) == false);
	}

	/**
	 * Stores the type and row, then on OK opens the system screen that grants write-settings
	 * access to this package, with request code 50. onActivityResult reads the stored values and
	 * continues with requestRingtonePermission if access was granted.
	 */
	private void requestWriteSettingsPermission(final int permissionType, final int position) {
		permissionRequestCode = permissionType;
		pendingRingtonePosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = PERMISSION_REQUEST_NONE;
								pendingRingtonePosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						permissionRequestCode = PERMISSION_REQUEST_NONE;
						pendingRingtonePosition = -1;
					}
				});
	}

	// Hands the new playlist to the service, keeping the current track if it is the same list
	private void syncPlaylistWithService(final Playlist newList) {
		// With no service list, newList is simply handed over. When the service holds a list that
		// is not equal to the activity's current one and does not match newList either, the method
		// returns and leaves the service alone. Otherwise newList takes the service's current
		// track as its current index and its playback state, then replaces the service list.
		if (playerService != null && newList != null) {
			final Playlist serviceList = playerService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureLoaded();
				if (serviceList.isEqual(playlist) == false) {
					if (serviceList.matches(newList) == false) {
						return;
					}
					// The service list's index is trusted only when its item is the service's
					// current item; otherwise that item is looked up in newList by item and then
					// by URL. For example, a track at index 4 of the service list that sits at
					// index 2 of newList makes 2 the current index of newList.
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || (AudioItem.areSame(serviceList.getItem(index), playerService.getCurrentItem()) == false)) {
						final AudioItem item = playerService.getCurrentItem();
						if (item != null) {
							index = newList.indexOf(item);
							if (index == -1) {
								index = newList.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					// A lookup that finds nothing leaves -1, and the index is applied only when
					// isValidIndex accepts it.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.playbackState = playerService.getPlaybackState();
			}
			playerService.setPlaylist(newList);
			playerService.startIndex = 0;
		}
	}

	/**
	 * One Toast instance is kept and its text replaced, so quick successive messages reuse it.
	 * Null or empty text is ignored.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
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
	 * A color of -1 means the primary color comes from the toolbar theme. If that theme
	 * attribute is missing, primaryColor keeps its previous value. secondaryColor falls back to
	 * primaryColor. Transport buttons and times get the primary color, and the shuffle and repeat
	 * indicators get the secondary one.
	 */
	private void applyToolbarTheme(int color) {
		// Set the default color
		if (color == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeId));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}
		// The inactive shade is derived from the final primary color, so it is computed only after
		// the -1 case has been resolved.
		this.secondaryColor = this.primaryColor;
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId), this.primaryColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Hands the item, the playlist folder and the type to SetRingtoneService. It refuses with a
	 * toast when external storage is not mounted, there is no playlist, the row is invalid, the
	 * item is a live stream, or a phone ringtone is requested on a device without telephony.
	 */
	private void setAsRingtone(final int position, final int type) {
		if (Audio548762.isExternalStorageMounted() == true) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.mediaType.isStream() == true) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, 
										getTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// hasTelephony treats a missing TelephonyManager as telephony present, so only
					// a device reporting PHONE_TYPE_NONE is refused here.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, 
							getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(final String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Marks the row current, hands the whole playlist to the service and sends a play Intent with
	 * the index. The item is read from the adapter, so a missing adapter or a row it does not
	 * return does nothing beyond setting the index. If the binding has dropped, it rebinds and
	 * returns, and the connection callback refreshes the UI.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && playerService != null) {

			// Push the current playlist to the service (works even if it's playing)
			playerService.setPlaylist(playlist);
			playerService.startIndex = 0;
			playerService.setStarting(false);

			final Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TRACK_INDEX", position);
			startService(intent);

			// Clear the title so it will be reacquired from the service
			titleView = null;

			// Update the UI
			if (serviceBound == false) {
				bindRequested = true;
				// Binding with the play Intent only reconnects; the track was already started by
				// startService above.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTime(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException; the callers here pass only the three supported constants.
	 */
	private String getTypeName(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default: 
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// UI state
	private void setTrackTitle(final String title) {
		// statusText is stored even when the view cannot be found, so the saved state still
		// carries the last title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds an automatic playlist with the current modes and this class name as its id, hands it
	 * to the playlist manager as its current playlist, then asks the manager to fill it from the
	 * four resource arrays and save the result. The refresh spinner starts here and stops on
	 * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		// Start the playlist manager to read the resources lists
		final Intent managerIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio548762_PlaylistManager.class);

		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio548762/playlist_991300_245788_548762";
		playlistBuilder.creationMode = CreationMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.playlistId = this.getClass().getName();
		Audio548762_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		// Set the IDs of the resource arrays
		managerIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548762_track_files);
		managerIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548762_track_titles);
		managerIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548762_track_descriptions);
		managerIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548762_track_types);
		managerIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME", "Audio548762_playlist.json");
		managerIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row. A pending auto-play request is consumed here even when the stopped-or-paused
	 * check below skips playback; with no request pending the method returns without touching
	 * autoPlayPending.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548762));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Set the scroll position
		restoreListPosition();

		// Start playback if requested
		if (playlist != null && playerService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isThisPlaylist = playlist.matches(playerService.getPlaylist());
				// Playback starts only when playerService.isStopped() is true, or when the service
				// is paused on a different playlist, so a paused track of this list is not
				// restarted.
				if ((playerService.isStopped() || (playerService.isPaused() && isThisPlaylist == false))) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending == true) {
				final boolean isThisPlaylist = playlist.matches(playerService.getPlaylist());
				if ((playerService.isStopped() || (playerService.isPaused() && isThisPlaylist == false))) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preference file, unlike the per-activity getPreferences file used for the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * The stored preference is used first, and a missing key reads as OFF. The playlist, service
	 * and OFF fallbacks apply only when loadRepeatMode returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the stored preference first, with a missing key reading as
	 * SEQUENTIAL, then the playlist, the service and SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name.
	 */
	private RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode name.
	 */
	private ShuffleMode loadShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Reads the row saved by saveListPosition from the activity's own preferences, 0 when none is
	 * stored, and scrolls it into view.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Gates most UI updates: while the service is busy with another screen's list, this screen's
	 * controls stay idle.
	 */
	private boolean isPlayingThisPlaylist() {
		return playerService != null && playlist != null && playlist.matches(playerService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Write settings permission is only needed on Android 6 and up
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony() {
		final TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
		return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item does not exist yet, refreshAnimating stays true, so onCreateOptionsMenu
	 * starts the animation once refreshItem has been found.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not start
	 * the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Rebuilds the transport area from the service. When it plays this list, the bar is enabled
	 * with the duration as its maximum, position, total and possibly title are filled,
	 * progressUpdater is scheduled while playing and a listener seeks on user drags. Otherwise the
	 * bar is disabled and zeroed, the title shows no_track, blinking stops and the list redraws.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((playerService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (playerService.hasTrack()) {
					seekBar.setMax(playerService.getDuration());
					// The title is taken from the service only when none is shown yet or it still
					// reads no_track, so a newer title set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getCurrentTitle());
					}
					final int currPosn = playerService.getPosition();
					if (currPosn != -1) {
						seekBar.setProgress(currPosn);
						setCurrentTime(TimeFormatter.format(currPosn));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = playerService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek; the updater's own setProgress calls report
						// fromUser as false and are ignored here.
						if (fromUser) {
							if (playerService != null) {
								if (isPlayingThisPlaylist()) {
									playerService.seekTo(progress);
								}
								// The label follows the drag even if the service has moved to
								// another list and no seek is sent.
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Clear the blinker
				showTimeView();

				// Redraw the list so no row keeps the 'current item' colors
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Publishes the activity's playlist as the manager's current playlist before asking it to
	 * save, because the save Intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.action.SAVE", null, this, Audio548762_PlaylistManager.class);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME", "Audio548762_playlist.json");
		Audio548762_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateIndicators() {
		// Uses the resolved modes rather than the list fields, so the indicators match what the
		// preferences hold.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void showTimeView() {
		// Acts only once currentTimeView has been looked up; the blink timer changes nothing
		// before then.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Ignore invalid position
		if (position < 0) {
			return;
		}
		// A tapped row starts playing at once through the same path as the context menu's play
		// action.
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		// Each entry uses the row position as its item id and the action as its group id, which
		// onContextItemSelected reads back. The ringtone entry also needs telephony; an invalid
		// row or missing playlist leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548762_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the possible parent screens come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != PERMISSION_REQUEST_NONE && pendingRingtonePosition != -1) {
					requestRingtonePermission(permissionRequestCode, pendingRingtonePosition);
				}
			} else {
				permissionRequestCode = PERMISSION_REQUEST_NONE;
				pendingRingtonePosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		// Play hands the playlist to the service and plays its current index, or 0 without a list.
		// Prev and next go through the service only while it plays this list; otherwise they move
		// the list's own current index and redraw the rows. Shuffle toggles, and repeat cycles
		// OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					final Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					final Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					final Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent prevIntent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent nextIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Item id -1 carries no row position, so the base class handles it. Track info is handled
		// before the switch: it only records pendingItem and shows the progress dialog, and
		// onPrepareDialog starts the loader.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Setting a sound needs write-settings access first, then storage permission;
					// both routes end in setAsRingtone with the stored row.
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							final String description = describeTrack(audioItem);
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							// Empty share text falls back to the app's display name looked up with
							// appLabelId.
							shareIntent.putExtra(Intent.EXTRA_TEXT, description.length() == 0
									? getString(R.string.listening_to, ColorResolver.getDisplayName(this, appLabelId))
									: description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only downloadable items that are not streams qualify. A PendingIntent that plays
			// this row, with the playlist id, manager prefix, title and a PendingIntent that
			// reloads the saved list, goes to the cache so playback can start when the file
			// arrives, either through the bound service or through a download Intent.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next, because
						// PendingIntents whose Intents differ only in extras and share a request
						// code are treated as the same one.
						final int requestCode = RequestCodes.next();
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_MANAGER_PREFIX", Audio548762_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TITLE", title);
						}
						final Intent loadIntent = Audio548762_PlaylistManager.createLoadIntent(this, "Audio548762_playlist.json");
						playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.url, false, true, pendingPlay);
							} else {
								final Intent downloadIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				// Same eligibility as download-and-play, with autoplay off; the bound service is
				// called directly when present.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isStream()) {
						if (cacheService == null) {
							final Intent downloadIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.download(audioItem.url);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PAUSE:
				// Pause and stop apply only when the row is the service's current track of this
				// list, so choosing them on another row does nothing.
				if (playerService != null && playlist != null
						&& playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					playerService.startIndex = 0;
					playerService.setStarting(false);
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}
				break;
			case MENU_GROUP_STOP:
				if (playerService != null && playlist != null
						&& playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					playerService.startIndex = 0;
					playerService.setStarting(false);
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				break;
			case MENU_GROUP_RESET_POSITION:
				// The row's cached size is reset to 0, and when the row is the one playing,
				// playback also seeks to 0. Without a cache service only the playing row changes,
				// and the list redraws only when something changed.
				if (playerService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						playerService.startIndex = 0;
						playerService.setStarting(false);
						playerService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUrl(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUrl(position), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GROUP_DELETE:
				// The cached file is removed through the bound service, or through a delete Intent
				// when the service is not bound.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService == null) {
							final Intent deleteIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The controls are wired before the saved state restores the title. The playlist is either
		// built from resources at once or left to the playlist manager, whose broadcast fills it
		// in later, and the theme is applied last so the inflated controls already exist.
		super.onCreate(savedInstanceState);

		// Prepare the broadcast receiver
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548762_activity_title);

		// Get the transport controls
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated view's own id from its layout instead of replacing it.
			musicControlsStub.setInflatedId(View.NO_ID);
			final View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find the app label id used in share text
		if (appLabelId == -1) {
			appLabelId = ColorResolver.resolve(this);
		}

		boolean detailsShown;
		if (savedInstanceState != null) {
			detailsShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = detailsShown;
			// Keys match those written by onSaveInstanceState. A saved pendingItem means a lookup
			// was running, so it also counts as details being shown.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				detailsShown = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			detailsShown = false;
		}

		// Get the position of a track to play
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent asks for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from its saved file and a fixed
		// list is built from the resource arrays right here. When it is busy, its broadcast will
		// deliver the list, and only the spinner state is restored.
		if (Audio548762_PlaylistManager.isLoadingOrExpanding(this) == false) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio548762_track_types, R.array.Audio548762_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Reload a saved list older than one day, unless track info is being shown
				startPlaylistLoad(!showingTrackInfo && !detailsShown ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio548762/playlist_991300_245788_548762";
				final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(
					this,
					R.array.Audio548762_track_files,
					R.array.Audio548762_track_titles,
					R.array.Audio548762_track_descriptions,
					R.array.Audio548762_track_types
				);
				tracksBuilder.creationMode = CreationMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.playlistId = this.getClass().getName();
				this.playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// The playlist manager is loading or expanding a playlist in its own thread
			if (savedInstanceState == null) {
				// Sets needRefresh and playlistExpandable to the same value; after recreation both
				// come from the saved state instead.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio548762_track_types, R.array.Audio548762_track_files);
			}

			if (Audio548762_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allow volume change
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdFormat.Placement.DEFAULT);

		// Keep track of display orientation
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Kept in displayRotation.
			displayRotation = display.getRotation();
		}

		// Update the UI by applying the default toolbar colors
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		// Each dialog is created once; onPrepareDialog fills it every time it is shown. Cancelling
		// the progress dialog cancels the running loader and removes the dialog so a fresh one is
		// created next time.
		switch (id) {
			case DIALOG_TRACK_INFO:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dlg, final int which) {
								// Don't show the dialog automatically on orientation changes
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(final DialogInterface dlg) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dlg) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The refresh item is kept only when the list needs refreshing, and a refresh started
		// before the menu existed starts its animation now. The share item is shown as an action
		// only when showShareAction is set.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction == true) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh == true) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating == true) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdFormat.Placement.DEFAULT);
	}

	@Override
	public void onDestroy() {
		// Cancels a running info loader and drops the service reference; unbinding was already
		// done in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// goto_current_track only shows a toast. Refresh saves the scroll row and expands the list
		// from resources again. Repeat items count as handled only with a playlist, and shuffle
		// items apply the mode but leave handled false, so the base class also sees them.
		boolean handled = false;
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				// Share the playing track, or else the one last selected
				String description = "";
				// Uses the service's current title when it has a track, followed by the URL for
				// remote items; otherwise the playlist's current item is described.
				if (playerService != null && playerService.hasTrack()) {
					final String trackTitle = playerService.getCurrentTitle();
					if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {
						description = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, ColorResolver.getDisplayName(this, appLabelId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (playerService != null) {
					final Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The scroll row is saved on every pause so restoreListPosition can return to it.
		// retainingInstance is reset here and set again only by
		// onRetainCustomNonConfigurationInstance.
		super.onPause();

		// Save the position of the current item
		saveListPosition();

		retainingInstance = false;
	}

	// Executes on main thread before the dialog is actually displayed
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each section for artist, album, year, stream status and description
		// is shown with its heading and divider only when its text is non-empty; otherwise all
		// three views are hidden.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (infoView != null)) {
				final TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text.
					if (infoTitle == null || infoTitle.length() == 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(infoTitle);
					}
				}

				View heading = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until after layout, when the description
							// text has its height.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the lookup each time the progress dialog is shown. Streams fetch metadata
			// through MetadataFetchTask unless hasTrackChanged is false for their URL, in which
			// case the dialog opens with empty metadata; assets are read through an
			// AssetFileDescriptor, and other items pass their URL to FileInfoLoader.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.mediaType.isStream()) {
					if (hasTrackChanged(item.url) == true) {
						pendingItem = item;
						final MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Callback() {

							@Override
							public void onLoaded(final ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(final String body, final int code) {
								// Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS keep the text in lastBadHtml. Other errors
								// are ignored.
								if (code == MetadataFetchTask.ERROR_HTTP_STATUS || code == MetadataFetchTask.ERROR_NOT_STATUS) {
									lastBadHtml = body;
								}
							}
						});
						pendingTask = metadataTask;
						metadataTask.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					return;
				}
				pendingItem = item;
				// The tag callback clears the pending state, then moves to the main thread through
				// the handler before touching dialogs or fields.
				final Id3TagsCallback listener = new Id3TagsCallback() {

					@Override
					public void onResult(final Id3Tags tags) {
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									infoTitle = item.title;
									// A null result clears the tags so earlier values are not shown.
									infoAlbum = tags != null ? tags.album : "";
									infoArtist = tags != null ? tags.artist : "";
									infoYear = tags != null ? tags.year : "";
									infoShoutcast = "";
									infoDescription = item.description;
									infoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				// Local track
				if (item.isAsset()) {
					final AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
					pendingTask = assetLoader;
					try {
						String path = item.url;
						// A null or empty audio folder means the asset root. For example, folder
						// "audio" and URL "a.mp3" open "audio/a.mp3". A list still loading after a
						// restart gives no folder either.
						if (playlist != null && playlist.folder != null && "".equals(playlist.folder) == false) {
							path = playlist.folder + "/" + path;
						}
						// openFd throws an IOException for a missing asset or one stored
						// compressed. The info dialog then shows the item's own title and
						// description.
						final AssetFileDescriptor afd = getAssets().openFd(path);
						assetLoader.execute(new AssetFileDescriptor[] { afd });
					} catch (final IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									infoTitle = item.title;
									infoAlbum = "";
									infoArtist = "";
									infoYear = "";
									infoShoutcast = "";
									infoDescription = item.description;
									infoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
					return;
				}
				final FileInfoLoader fileLoader = new FileInfoLoader(listener);
				pendingTask = fileLoader;
				fileLoader.execute(new String[] { item.url });
				return;
			}
			// With no item to look up, the progress dialog is removed with a toast and the info
			// fields are cleared.
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio548762.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						infoTitle = "";
						infoAlbum = "";
						infoArtist = "";
						infoYear = "";
					}
				});
			}
		}
	}

	// Executes on the main thread before the menu is displayed
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entry matching the stored modes each time the menu opens. Any shuffle
		// mode other than SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK
		// or ALL_TRACKS checks off.
		SubMenu subMenu = null;
		MenuItem subMenuItem = null;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final ShuffleMode shuffleMode = getShuffleMode();
				int submenuId = R.id.shuffle_mode_on;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					submenuId = R.id.shuffle_mode_off;
				}
				subMenuItem = subMenu.findItem(submenuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				int submenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						submenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						submenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				subMenuItem = subMenu.findItem(submenuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code is the ringtone type stored by requestRingtonePermission; an empty or
		// denied result sets nothing. The pending type and row are cleared afterwards in every
		// case, including codes passed to the base class.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = PERMISSION_REQUEST_NONE;
		pendingRingtonePosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's stored status decides the step: EXPANDED expands
		// again from resources, and SAVED reloads the file with the same 86400000 ms, or 24 hour,
		// age limit used in onCreate.
		if (playlistExpandable) {
			AdHelper.refresh();

			final PlaylistStatus status = Audio548762_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise TrackInfoScrollY is not written, and onCreate reads 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (infoView != null)) {
			final View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds the player with a START Intent, which creates the service if needed, binds the
		// cache service, registers the three local receivers and refreshes the seek bar from any
		// service already known. Each step is guarded, so a repeated onStart without onStop does
		// not bind or register twice.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind the player service
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			final Intent startIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheBound == false) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts from the playback services
		if (audioReceiver == null) {
			final IntentFilter iFilter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.STATE_CHANGED");
			iFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}

		// Register for broadcasts from the ringtone service
		if (ringtoneReceiver == null) {
			final IntentFilter iFilter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		// Register for broadcasts from the playlist manager
		if (playlistReceiver == null) {
			final IntentFilter iFilter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save playlist to file if it's newly created
		if (playlistExpandable && Audio548762_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested covers a bind whose connection has not arrived yet; that binding still has
		// to be released.
		if (serviceBound == true || bindRequested == true) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound == true) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int colorPrimary, final int colorAccent) {
		// -1 means no primary color, and the control background is left as it is. The accent color
		// then becomes the primary control color through applyToolbarTheme, where -1 again means
		// the toolbar theme.
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;

			// Force the player control background color
			final LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}

		// Update the UI
		applyToolbarTheme(colorAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * ===============================================================================================================
	 * 
	 * Public member classes
	 * 
	 * ===============================================================================================================
	 */

	// =========================================================================
	// This broadcast receiver receives status messages from the SetRingtoneService while it is running
	// =========================================================================

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// =========================================================================
	// This broadcast receiver receives status messages from the PlaylistManager while it is running
	// =========================================================================

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's current playlist, apply the resolved
			// modes, sync it with the service and refresh the list and indicators. reloadService
			// is worked out from the old list before the swap, so the service is pointed at the
			// new list only if it had none or held one matching the old list. LOADED also saves
			// the list and refreshes the seek bar, and EXPANDED stops the spinner.
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was loaded from file
				final boolean reloadService = (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist)));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newList = Audio548762_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateIndicators();
					savePlaylist();
					if (reloadService) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					updateSeekBar();
					if (playerService != null && isPlayingThisPlaylist() && playerService.getPlaybackState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist could not be loaded from file
				expandPlaylist();
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist was expanded using file names from resources
				final boolean reloadService = (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist)));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newList = Audio548762_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateIndicators();
					if (reloadService) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				// Stop the refresh animation
				stopRefreshAnimation();
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved to file
			} else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548762.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status string is not a PlaylistStatus name; only
					// ERROR_EXPANDING stops the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop the refresh animation
							stopRefreshAnimation();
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
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	// =========================================================================
	// This broadcast receiver receives status messages from the AudioService while it is playing
	// =========================================================================

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are dropped while the service is not playing this list. STATE_CHANGED
			// updates the buttons, time and blinking and redraws the list; POSITION_CHANGED moves
			// the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the
			// title.
			if (isPlayingThisPlaylist() == false) {
				return;
			}
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.STATE");
				intent.getIntExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a PlaybackState name.
				switch (PlaybackState.valueOf(state)) {
					case Preparing:
						if (playerService != null) {
							setTrackTitle(playerService.getCurrentTitle());
						}
						// Preparing already shows the pause button, before playback has begun.
						updatePlayPauseButtons(true);
						showTimeView();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						showTimeView();
						// Stopping clears the title unless it already reads no_track.
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						showTimeView();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Update the list
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int pos = intent.getIntExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				return;
			}
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					// Empty text shows no_track, so the title area is not left blank while nothing
					// plays.
					text = getString(R.string.no_track);
				} else if ((playerService != null) && 
						(playerService.getPlaybackState() == PlaybackState.Stopped)) {
					// Clear the title while stopped unless it already says there is no track
					if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
						text = "";
					}
				}
				setTrackTitle(text);
				return;
			}
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * ===============================================================================================================
	 * 
	 * Private member classes
	 * 
	 * ===============================================================================================================
	 */

	// =========================================================================
	// CacheSyncTask class, brings the cache states in line with the files and the player
	// =========================================================================

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by the cache connection before execute; the task reaches the playlist, both services
		 * and the list view through it.
		 */
		Audio548762 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Walks every playlist row the cache knows. A saved entry loses its saved flag when
			// offline or its file is gone, and a DOWNLOADED entry becomes saved when online with
			// its file present, else NONE. With a player bound, queued items download on Wi-Fi,
			// PLAYING or STREAMING entries of rows not playing become STOPPED, and the playing row
			// takes STREAMING, PLAYING or PAUSED from the service. Returns whether anything
			// changed.
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				final boolean online = NetworkChecker.isNetworkAvailable();
				final boolean wifi = NetworkChecker.isWifi();
				if (activity.playerService != null) {
					// isPlayingItem is used only together with playing, so rows of a list the
					// service is not playing are not treated as the playing row.
					final boolean playing = activity.playlist.matches(activity.playerService.getPlaylist());
					final AudioItem playingItem = playing ? activity.playerService.getCurrentItem() : AudioItem.empty();
					final int n = activity.playlist.size();
					// isCancelled is checked for each row, so the cancel in onStop ends the loop
					// early.
					for (int index = 0; index < n && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String url = item.url;
							final boolean isPlayingItem = item.matches(playingItem);
							if (activity.cacheService.containsItem(url) == true) {
								// Update the cache state if the file was removed from the cache folder
								final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.saved) {
									// Being offline counts like a missing file: for example, a
									// saved entry whose file exists is still marked unsaved while
									// there is no network.
									if (!(online && activity.cachedFileExists(cacheItem.filename))) {
										activity.cacheService.setItemSaved(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (online && activity.cachedFileExists(cacheItem.filename)) {
										activity.cacheService.setItemSaved(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
								final CacheState cacheState = cacheItem.state;
								if (wifi && (cacheState == CacheState.QUEUED)) {
									if (item.isDownloadable() && (item.mediaType.isStream() == false)) {
										activity.cacheService.download(item.url);
									}
								} else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
										&& (playing == false || isPlayingItem == false)) {
									activity.cacheService.setItemStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
							if (playing && isPlayingItem) {
								// Follow the playback state of the current track
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(url, CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.playerService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the saved and downloaded checks run; queue and
					// playback states are left alone.
					final int n = activity.playlist.size();
					for (int index = 0; index < n && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String url = item.url;
							if (activity.cacheService.containsItem(url) == true) {
								// Update the cache state if the file was removed from the cache folder
								final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.saved) {
									if (!(online && activity.cachedFileExists(cacheItem.filename))) {
										activity.cacheService.setItemSaved(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (online && activity.cachedFileExists(cacheItem.filename)) {
										activity.cacheService.setItemSaved(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			// The result redraws the list on the main thread only if something changed and the
			// task was not cancelled; a cancelled task calls onCancelled instead of this method.
			final Boolean changed = (Boolean) o;
			if (isCancelled() == false && changed.booleanValue() && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
