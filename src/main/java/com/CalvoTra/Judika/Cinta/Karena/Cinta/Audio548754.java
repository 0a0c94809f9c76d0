/*
 * Runs an audio player screen that gets a playlist, lists it in a RecyclerView and plays it
 * through a bound AudioService, while a bound AudioCacheService tracks downloaded files. The
 * playlist comes straight from resource arrays or from the playlist manager service, whose
 * broadcasts replace the playlist field; syncServicePlaylist and refreshPlaylistAdapter then pass
 * it to the player service and the list. The player service reports back through local broadcasts,
 * which update the seek bar, times, title and play/pause buttons only while this playlist is the
 * one playing. onStart binds both services and registers the receivers, and onStop undoes both.
 * Context menu actions set sounds after permission prompts, share text, show track info and manage
 * cached files.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so each handler dispatches on a view id or on a menu group id.
 */
public class Audio548754 extends AndromoActivity
	  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity
	 * with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	/**
	 * Both are created in onCreate; several methods call recyclerView.getAdapter() without
	 * checking recyclerView, so they must only run after onCreate.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means unresolved. onCreate replaces it with the app label's string id.
	 */
	int appLabelId = -1;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
	 * "StatusText" and compared with the no_track string to decide whether the title may be
	 * replaced.
	 */
	String statusText;
	/**
	 * These views are looked up lazily by the setters below; trackTitleView is cleared in
	 * playTrack and onStop so the next setTrackTitle finds it again.
	 */
	private ImageButton playButton, pauseButton;
	private TextView trackTitleView, totalTimeView, currentTimeView;

	private SeekBar seekBar;

	/**
	 * When true the share action is forced into the toolbar; when false onCreateOptionsMenu
	 * removes it from the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * True while the track info dialog should be on screen; saved across recreation and checked by
	 * onPrepareDialog before it fills the dialog.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * reset to -1 once it has been acted on, either when the service connects or in
	 * refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played as soon as the service and playlist are both available; cleared
	 * after the attempt.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Background color from the toolbar swatch, applied to the music controls in
	 * onToolbarSwatchReady.
	 */
	private int toolbarSwatchColor;
	/**
	 * Together with pendingItemIndex this carries a sound request across the permission dialogs,
	 * the settings screen and the permission callback; -1 means nothing is pending, and types 1, 2
	 * and 3 mean ringtone, notification and alarm.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Started when the cache service connects and cancelled in onStop, so it only reads the
	 * services while they are bound.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheStateListener cacheStateListener;

	/**
	 * Each receiver is non-null exactly while it is registered with broadcastManager, from onStart
	 * until onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the playlist has to be built by the playlist manager service instead of directly
	 * from resources; saved across recreation, and it decides whether onRestart reloads and onStop
	 * saves.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Refresh menu item whose action view is expanded to show progress; null when the menu has not
	 * been built or the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation that was requested before the menu existed, so
	 * onCreateOptionsMenu can start it once refreshMenuItem is set.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Starting values only; applyThemeColors, called from onCreate, sets both colors before any
	 * indicator uses them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBindRequested stops onStart from calling bindService a second time before the
	 * connection arrives; onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;
	/**
	 * Each flag decides whether the matching context menu entry is added and whether its selection
	 * is acted on.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true,
			alarmEnabled = true, shareEnabled = true;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from loader
	 * callbacks run on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Visibility that the next blink tick applies to the current time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog from the trackInfo strings below.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the dialog's description; saved in onSaveInstanceState and restored after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; saved as a parcelable so a fetch that was interrupted by
	 * recreation starts again when the progress dialog is prepared.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info loader, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Body of the last metadata response that failed with status code -1 or -3; volatile so a
	 * write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog and onPrepareDialog.
	 */
	private static class DialogID
	{
		static final int TrackInfo = 2;
		static final int Progress = 3;
	}

	/**
	 * Connection to the player service; on connect it adopts or hands over the playlist, runs any
	 * pending auto-play and redraws the controls.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to ServiceBinder and the service read from its serviceRef; the
			// steps below check the result for null before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Redraws the controls first, so they reflect whatever the service is already doing.
			updateUi();
			// If the service is paused on this playlist, the time display resumes blinking.
			if (audioService != null)
				if (isPlayingThisPlaylist())
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						if (blinkTimer != null)
							blinkTimer.start();
			if (playlist != null && audioService != null)
			{
				Playlist playerPlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches ours replaces our copy, so the
				// activity, service and adapter share one object with its current index; a null or
				// empty one is given our playlist; a non-matching one is left alone.
				if (playerPlaylist != null && playerPlaylist.size() != 0)
				{
					if (playlist.matches(playerPlaylist))
					{
						playlist = playerPlaylist;
						audioService.startIndex = 0;
						audioService.setStarting(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playerPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStarting(false);
				}
				// An explicit auto-play index wins over the plain request to start at track 0, and
				// both are cleared once played.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// The indicators are redrawn here because the effective modes can fall back to the
			// service's modes once it is bound.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it selects the shared cache file, merges this
	 * activity's own cache file into it, then starts CacheSyncTask to reconcile cache entries with
	 * the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio548754_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and services through this back reference, so it has to
			// be set before execute.
			cacheSyncTask.activity = Audio548754.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The listener is dropped with the connection, since it relates to the service that
			// went away.
			cacheStateListener = null;
		}
	};

	// toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Applies the current flag and then flips it, so successive ticks alternate
				// between visible and invisible.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current time to the service's position and posts itself again after
	 * 1000 ms for as long as the service is playing, so it stops once playback halts.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means the service has none, and the time reads 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
		}
	};

	/**
	 * Builds the share text for an item: the title followed by any of artist, album and year in
	 * parentheses, then the URL for a remote item; without a title only the URL is used. For
	 * example title "Song", artist "A", empty album and year "1999" give "Song (A, 1999)". The
	 * text is wrapped in the listening_to string, and a null item leaves an empty text inside it.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showArtist || showAlbum || showYear)
				{
					title += " (";
					if (showArtist)
					{
						title += artist;
						if (showAlbum)
							title += ", " + album;
						if (showYear)
							title += ", " + year;
					}
					else if (showAlbum)
					{
						title += album;
						if (showYear)
							title += ", " + year;
					}
					else if (showYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
				text = title;
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					text = item.url;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once external storage may be written.
	 * Without that permission it asks for it, after a rationale dialog when the platform requests
	 * one, and uses the type as the request code so onRequestPermissionsResult can map it back;
	 * the pending fields then carry the index. With the permission it maps type 1, 2 or 3 to the
	 * RingtoneManager type and clears the pending fields.
	 */
	private void setSoundWithPermission(int ringtoneType, int index)
	{
		// Stored first, because the rationale dialog and the permission callback both read these
		// fields instead of the arguments.
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// explain why the permission is needed before asking for it
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialog, int which)
									  {
										  switch (which)
										  {
											  case DialogInterface.BUTTON_POSITIVE:
												  ActivityCompat.requestPermissions(Audio548754.this,
																					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
																					pendingRingtoneType);
												  break;
											  case DialogInterface.BUTTON_NEGATIVE:
											  default:
												  // Cancel or any other button drops the pending
												  // request, so a later permission result cannot act
												  // on it.
												  pendingRingtoneType = -1;
												  pendingItemIndex = -1;
												  break;
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener()
								  {
									  @Override
									  public void onCancel(DialogInterface dialog)
									  {
										  pendingRingtoneType = -1;
										  pendingItemIndex = -1;
									  }
								  });
			}
			else
			{
				ActivityCompat.requestPermissions(this,
												  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												  ringtoneType);
			}
			// Returns without setting anything; the sound is set later from
			// onRequestPermissionsResult if the user grants the permission.
			return;
		}
		// permission is granted
		switch (ringtoneType)
		{
			// Any type other than 1, 2 or 3 matches no case and sets nothing, but the pending
			// fields are still cleared below.
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		// reset
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMs as the
	 * maximum age extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter makes PlaylistManagerReceiver rebuild the playlist through
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Audio548754_PlaylistManager.class);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME",
						"Audio548754_playlist.json");
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMs);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a stream or for a fallback. With non-empty Shoutcast info
	 * the title gets the station description after a blank line, and the metadata text lists
	 * status, current and unique listeners, peak, maximum and bitrate on separate lines. Artist,
	 * album and year are cleared, because this path has no tag data.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo sci)
	{
		String title;
		String shoutcastMetadata = "";
		// The comparison with ShoutcastInfo.empty() is by reference, so only that exact object
		// counts as empty here.
		if (sci != null && sci != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			title = sci.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + sci.getDescription() : item.title;
			shoutcastMetadata = getString(sci.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastMetadata += lineSeparator;
			shoutcastMetadata += getString(R.string.metadata_current_listeners, sci.currentListeners, sci.uniqueListeners);
			shoutcastMetadata += lineSeparator;
			shoutcastMetadata += getString(R.string.metadata_peak_listeners, sci.peakListeners);
			shoutcastMetadata += lineSeparator;
			shoutcastMetadata += getString(R.string.metadata_max_listeners, sci.maxListeners);
			shoutcastMetadata += lineSeparator;
			shoutcastMetadata += getString(R.string.metadata_bitrate, sci.bitrate);
		}
		else
		{
			title = item.title;
		}
		trackInfoTitle = title;
		trackInfoShoutcast = shoutcastMetadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a fetch: the task and pending item are cleared at once, so a state save from now on
	 * will not restart it, and the dialog work is posted to the main-thread handler because the
	 * callback may arrive on another thread.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo sci)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next fetch gets a
					// new one from onCreateDialog.
					removeDialog(DialogID.Progress);
					fillTrackInfo(item, sci);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogID.TrackInfo);
					isDifferentUrl(item.url);
				}
			});
	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL and any
	 * other value reset the shuffle drawable with the inactive tint. A missing button is skipped.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, persists it under
	 * "PLAYLIST_MODE" and redraws the indicator. The service's playlist is shuffled separately
	 * only when it does not hold the same tracks as ours, so a shared list is shuffled once. A
	 * null or empty toastMsg shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist playerPlaylist = null;
		if (audioService != null)
			playerPlaylist = audioService.getPlaylist();
		if (playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist == null || !playerPlaylist.hasSameTracks(playlist))
					playerPlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getStoredShuffleMode sees the new value at once.
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * OFF and unknown values show the plain repeat icon with the inactive tint; ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, persists it under "REPEAT_MODE" for
	 * getStoredRepeatMode and redraws the indicator.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * OK and Cancel share one click listener that tells them apart by the button id; back or a
	 * touch outside the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create()
			.show();
	}

	/**
	 * Shows pause only when playback is running and the service is playing this playlist,
	 * otherwise play, so exactly one of the two is visible. Views are looked up if not yet cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingThis = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (playingThis)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (playingThis)
				pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
	}

	/**
	 * A null URL gives false; any other URL gives true unless it equals lastBadHtml.
	 */
	private boolean isDifferentUrl(String newUrl)
	{
		return newUrl != null && !newUrl.equals(lastBadHtml);
	}

	/**
	 * Before a sound can be set, the app needs permission to change system settings. OK opens the
	 * system screen for this package with request code 50, which onActivityResult handles; Cancel
	 * or dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType,
												int index)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener()
						  {
							  @Override
							  public void onClick(DialogInterface dialog, int which)
							  {
								  switch (which)
								  {
									  case DialogInterface.BUTTON_POSITIVE:
										  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										  intent.setData(Uri.parse("package:" + "com.CalvoTra.Judika.Cinta.Karena.Cinta"));
										  startActivityForResult(intent, 50);
										  break;
									  case DialogInterface.BUTTON_NEGATIVE:
									  default:
										  pendingRingtoneType = -1;
										  pendingItemIndex = -1;
								  }
							  }
						  },
						  new DialogInterface.OnCancelListener()
						  {
							  @Override
							  public void onCancel(DialogInterface dialog)
							  {
								  pendingRingtoneType = -1;
								  pendingItemIndex = -1;
							  }
						  });
	}

	// hands the new playlist to the audio service, keeping the track it is currently playing selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service already holds a playlist that differs from ours but matches the new
		// one, the new list is pointed at the track the service is on. The service's index is used
		// if its item is the service's current item; otherwise the current item is looked up in
		// the new list by item and then by URL. For example, if the service plays URL u and u sits
		// at index 5 of the new list, index 5 is selected. A service playlist that matches neither
		// list is left in place.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqual(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// An index of -1, or one whose item is not the one actually playing, cannot be
					// trusted, so the current item is searched for instead.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(currentItem.url);
						}
						else
						{
							index = -1;
						}
					}
					// An index not found in the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state, so the UI does not treat a
				// running track as stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist; startIndex is reset to 0 after each
			// hand-over, as elsewhere in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored; the single Toast is created on first use and its text
	 * replaced afterwards.
	 */
	private void showToast(String toastMsg)
	{
		if (toastMsg != null && toastMsg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	/**
	 * Colors the player controls. A swatch of -1 takes the text color of the toolbar theme, and
	 * activeColor keeps its old value when that theme cannot be resolved. The inactive color is
	 * derived from the active one through the theme, or equals it without a theme. Play, pause,
	 * prev, next, title and times get the active color; the shuffle and repeat indicators get the
	 * inactive one until their update methods recolor them by mode.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeId));
				activeColor = swatchColor;
			}
		}
		else
		{
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId), activeColor);
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Checks in order that storage is mounted, that a playlist exists, that the index gives an
	 * item, that it is not a live stream, and, for ringtones only, that the device has telephony;
	 * each failure shows its own toast. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type, and reports back by broadcast.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.mediaType.isStream())
					{
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
									   Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are still allowed without telephony; only
					// ringtones are refused.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this,
												   SetRingtoneService.class);
						intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up on first use and does nothing if the layout has no total time view.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Selects the track and asks the service to play it. The item is taken from the adapter, so
	 * with no adapter or no item at that index only the playlist's current index changes. The
	 * service gets the playlist before the play intent, so the intent's TRACK_INDEX refers to this
	 * list. Nothing is started while audioService is null.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				if (audioService != null)
				{
					audioService.startIndex = 0;
					audioService.setStarting(false);
				}
				Intent intent = new Intent(audioService.getPlayAction(),
										   null,
										   this,
										   audioService.getClass());
				intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so setTrackTitle finds the view again before writing the new title.
				trackTitleView = null;
				// If the connection was lost, the same play intent is used to bind again;
				// otherwise the controls are redrawn now.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateUi();
				}
			}
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Always gives "audio_event".
	 */
	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Names used in the storage and stream toasts. Only the three RingtoneManager types are
	 * accepted; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so updateUi and the receivers can still
	 * compare it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Registers a fresh automatic playlist, with this class's name as id and the effective modes,
	 * as the manager's current playlist, then asks the manager to fill it from the four resource
	 * arrays and save it as JSON afterwards. The refresh animation runs until a PLAYLIST_EXPANDED
	 * or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio548754_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio548754/playlist_991300_245788_548754";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.playlistId = getClass().getName();
		Audio548754_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548754_track_files);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548754_track_titles);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548754_track_descriptions);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548754_track_types);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME",
						"Audio548754_playlist.json");
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
	 * saved scroll. With a bound service, a pending auto-play runs only when the service is
	 * stopped, or paused on another playlist, so it never interrupts this playlist. For example
	 * with autoPlayTrack 2 and the service paused on this list, nothing plays and autoPlayTrack
	 * still becomes -1. With no service the requests stay pending for playerConnection.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
														this,
														this,
														playlist,
														R.layout.audio_list_row_audio548754));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();
		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (pendingAutoPlay)
				{
					boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive))
					{
						playTrack(0);
					}
				}
				else
				{
					// No auto-play is pending, so pendingAutoPlay, already false, is left alone.
					return;
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Preferences stored under a fixed file name, shared by any code that opens the same name; the
	 * repeat and shuffle modes live here.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins; getStoredRepeatMode only returns null when no preferences object is
	 * obtained, and only then do the playlist, the service and finally OFF serve as fallbacks.
	 * getEffectiveShuffleMode below follows the same order.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getStoredRepeatMode();
		if (repeatMode == null)
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		return repeatMode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
		if (shuffleMode == null)
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	private Playlist.RepeatMode getStoredRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			// A missing key reads as OFF, and Enum.valueOf throws IllegalArgumentException for a
			// name that is not a RepeatMode constant.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode getStoredShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			// A missing key reads as SEQUENTIAL, and an unknown name makes valueOf throw.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, with 0 when missing, and scrolls the
	 * list there.
	 */
	private void restoreListScroll()
	{
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
	 * the playlist's playback state and current track.
	 */
	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Uses Playlist.matches rather than object identity, so a copy of the same playlist held by
	 * the service counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The write-settings permission is only checked from Android M (API 23) on; earlier versions
	 * always report true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports a
	 * device without it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present its action view is expanded now; otherwise progressWhenReady
	 * is set so onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean needProgress = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		this.progressWhenReady = needProgress;
	}

	/**
	 * Collapses the action view if present and cancels any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. The seek bar is looked up again on each call, since
	 * onStop clears it. While the service plays this playlist the bar is enabled, its maximum set
	 * to the duration, the title filled if none is shown, the times set, and progressUpdater
	 * scheduled if playing. Otherwise everything resets to a disabled bar, 0:00 times, the
	 * no_track title and no blinking.
	 */
	private void updateUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// An existing title is kept unless it is missing or still the no_track text,
					// so a newer now-playing text from a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getCurrentTitle());
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					setTotalTime(dur != -1 ? TimeFormatter.format(dur) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh; it seeks only on user drags,
				// and only while this playlist is playing, but always updates the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				// The list is redrawn so rows stop showing a track as playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
	}

	/**
	 * Registers the current playlist with the manager and asks it to save it as JSON; the
	 * PLAYLIST_SAVED broadcast that follows is not acted on.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.action.SAVE",
								   null,
								   this,
								   Audio548754_PlaylistManager.class);
		intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.FILENAME",
						"Audio548754_playlist.json");
		Audio548754_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops blinking and forces the time visible, so a stop in the invisible phase does not leave
	 * it hidden.
	 */
	private void resetBlink()
	{
		if (blinkTimer != null)
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indices are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info) and the item id carries the track index, which onContextItemSelected decodes. Track
	 * info is only offered for a non-null item, and the ringtone entry also needs telephony. An
	 * invalid index or missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6,
							 index,
							 Menu.NONE,
							 R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled)
				{
					if (hasTelephony())
						menu.add(1,
								 index,
								 Menu.NONE,
								 R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
					menu.add(2,
							 index,
							 Menu.NONE,
							 R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3,
							 index,
							 Menu.NONE,
							 R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4,
							 index,
							 Menu.NONE,
							 R.string.audio_context_menu_share);
			}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio548754_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Code 50 is the write-settings request from requestWriteSettingsPermission. If the
			// permission is now held, a complete pending request moves on to the storage check; if
			// not, it is dropped. Every code is also passed on to super.
			case 50:
				if (canWriteSettings())
				{
					// User has allowed us to write settings
					if (pendingRingtoneType != -1 && pendingItemIndex != -1)
						setSoundWithPermission(pendingRingtoneType, pendingItemIndex); // will request WRITE_EXTERNAL_STORAGE permission if necessary
				}
				else
				{
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play gives the service our playlist and starts the current
	 * track, or track 0 without a playlist; pause and stop send their actions. Prev and next act
	 * on the service only while it plays this playlist; otherwise they just move the list
	 * selection without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// The playlist is handed over before the play intent so TRACK_INDEX refers
						// to it.
						audioService.setPlaylist(playlist);
						if (audioService != null)
						{
							audioService.startIndex = 0;
						}
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventKey();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(),
												   null,
												   this,
												   audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(),
												   null,
												   this,
												   audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPrevAction(),
												   null,
												   this,
												   audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						// Only the local selection changes here; the adapter is told so the
						// highlighted row moves.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(),
												   null,
												   this,
												   audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();
					if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeat = getEffectiveRepeatMode();
					switch (repeat)
					{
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
					break;
			}
	}

	/**
	 * The item id is the track index and the group id the action; an index of -1 goes to super.
	 * Groups 1 to 3 set sounds, asking for the write-settings permission first when it is missing.
	 * Group 4 shares, 6 shows track info, 11 downloads and then plays, 12 downloads, 13 cancels a
	 * download, 14 and 15 play, 16 pauses, 17 stops, 18 resets and 19 deletes the cached file.
	 * Every handled group returns true, even when its checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if (index == -1)
			return super.onContextItemSelected(menuItem);
		int groupId = menuItem.getGroupId();
		switch (groupId)
		{
			case 1:
				if (ringtoneEnabled)
					if (canWriteSettings())
						setSoundWithPermission(1, index);
					else requestWriteSettingsPermission(1, index);
				break;
			case 2:
				if (notificationEnabled)
					if (canWriteSettings())
						setSoundWithPermission(2, index);
					else requestWriteSettingsPermission(2, index);
				break;
			case 3:
				if (alarmEnabled)
					if (canWriteSettings())
						setSoundWithPermission(3, index);
					else requestWriteSettingsPermission(3, index);
				break;
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							String message = formatNowPlaying(item);
							if (message.length() == 0)
								message = getString(R.string.listening_to, ColorResolver.getDisplayName(this, appLabelId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(Audio548754.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio548754.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				onTrackInfoSelected(index);
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					// Only downloadable, non-stream items are downloaded; anything else is
					// silently ignored.
					if (item != null && item.isDownloadable() && !item.mediaType.isStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the play and load intents stay separate instead of the system reusing
						// one PendingIntent for both.
						int requestCode = RequestCodes.next();
						String title = item.title;
						Intent playIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.audio.action.PLAY",
													   null,
													   this,
													   AudioService.class);
						playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_MANAGER_PREFIX",
											Audio548754_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TITLE", title);
						// The play intent carries a PendingIntent that reloads this playlist from
						// its JSON file, so the player can get the list back after the download.
						Intent loadIntent = Audio548754_PlaylistManager.createLoadIntent(this, "Audio548754_playlist.json");
						playIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// With the cache service bound the download is queued directly;
							// otherwise the cache service is started with a DOWNLOAD intent
							// carrying the same autoplay PendingIntent.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(item.url, false, true, playPendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);
								cacheIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI",
													 item.url);
								cacheIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY",
													 true);
								cacheIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY_INTENT",
													 playPendingIntent);
								startService(cacheIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						if (item.isDownloadable() && !item.mediaType.isStream())
						{
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);
								cacheIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI",
													 item.url);
								cacheIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.AUTOPLAY",
													 false);
								startService(cacheIntent);
							}
							else
							{
								cacheService.download(item.url);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null)
					if (cacheService != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							cacheService.cancelDownload(item.url);
						}
					}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null)
				{
					// Pause is sent only if the service plays this playlist and the index is its
					// current track, so pausing another row has no effect; group 17 applies the
					// same rule to stop.
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setStarting(false);
						Intent intent = new Intent(audioService.getPauseAction(),
												   null,
												   this,
												   audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setStarting(false);
						Intent intent = new Intent(audioService.getStopAction(),
												   null,
												   this,
												   audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean refresh = false;
					// The current track is also rewound to 0. Clearing the cached size needs a
					// bound cache service; for a track that is not current, nothing else happens,
					// so the list is refreshed only if something changed.
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setStarting(false);
						audioService.seekTo(0);
						refresh = true;
						if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getUrl(index), 0);
						}
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUrl(index), 0);
						refresh = true;
					}
					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					// Without a bound cache service, the deletion is sent to it as a DELETE intent
					// instead.
					if (item != null)
						if (cacheService == null)
						{
							Intent cacheIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.AudioCache.action.DELETE",
															null,
															getApplicationContext(),
															AudioCacheService.class);
							cacheIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.FROM_URI",
												 item.url);
							startService(cacheIntent);
						}
						else
						{
							cacheService.deleteCachedFile(item.url);
						}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Only records the item and shows the progress dialog; the fetch itself starts when
	 * onPrepareDialog prepares that dialog.
	 */
	private void onTrackInfoSelected(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				pendingTrackInfoItem = item;
				showDialog(DialogID.Progress);
			}
		}
	}

	/**
	 * Inflates the controls, wires listeners and the list, and restores saved state, including the
	 * track info fields and the refresh flags. It then picks the playlist source: if the manager
	 * is already loading or expanding, the broadcasts will deliver the list; if the list is
	 * expandable, the saved JSON is loaded; otherwise it is built at once from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548754_activity_title);

		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null)
		{
			playerControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout rather than the
			// stub's id.
			playerControls.setInflatedId(View.NO_ID);
			View playerControlsView = playerControls.inflate();
			if (playerControlsView == null)
				playerControls.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once; the app label id is used for the share fallback text.
		if (appLabelId == -1)
			appLabelId = ColorResolver.resolve(this);
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A fetch that was still running when the state was saved counts as pending track
			// info, which changes the load age below.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play always starts cleared here; only autoPlayTrack from the intent can request
		// playback.
		pendingAutoPlay = false;
		if (!Audio548754_PlaylistManager.isLoadingOrExpanding(this))
		{
			int typesResId = R.array.Audio548754_track_types;
			int filesResId = R.array.Audio548754_track_files;
			playlistExpandable = Playlist.isExpandable(this,
													   typesResId,
													   filesResId);
			if (playlistExpandable)
			{
				needRefresh = true;
				// 86400000 ms is 24 hours. With track info showing or pending, 0 is passed as the
				// maximum age.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				int filesArrayResId = R.array.Audio548754_track_files;
				int titlesArrayResId = R.array.Audio548754_track_titles;
				int descriptionsArrayResId = R.array.Audio548754_track_descriptions;
				int typesArrayResId = R.array.Audio548754_track_types;
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio548754/playlist_991300_245788_548754";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, filesArrayResId,
																				  titlesArrayResId,
																				  descriptionsArrayResId,
																				  typesArrayResId);
				resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getEffectiveShuffleMode();
				resourceBuilder.repeatMode = getEffectiveRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				// The resource-built list is complete, so it goes straight to the adapter without
				// a manager round trip.
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation the restored playlistExpandable and needRefresh are kept; on a
			// fresh start they are computed from the resources.
			if (savedInstanceState == null)
			{
				int typesResId = R.array.Audio548754_track_types;
				int filesResId = R.array.Audio548754_track_files;
				playlistExpandable = Playlist.isExpandable(this,
														   typesResId,
														   filesResId);
				needRefresh = playlistExpandable;
			}
			if (Audio548754_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdFormat.Placement.DEFAULT);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 selects colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * TrackInfo inflates the view into trackInfoView so onPrepareDialog can fill it, and both OK
	 * and cancel clear showingTrackInfo. Progress is an indeterminate spinner whose cancel stops a
	 * running fetch and removes the dialog. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id)
		{
			case DialogID.TrackInfo:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					   {
						   @Override
						   public void onClick(DialogInterface dialog, int which)
						   {
							   showingTrackInfo = false;
						   }
					   }).setOnCancelListener(new DialogInterface.OnCancelListener()
						   {
							   @Override
							   public void onCancel(DialogInterface dialog)
							   {
								   showingTrackInfo = false;
							   }
						   }).create();
				return dialog;
			case DialogID.Progress:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only while a loader is recorded; once a fetch has
						// finished its callback, the field is already null.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DialogID.Progress);
						}
					}
				});
				return progressDialog;
		}
		dialog = super.onCreateDialog(id);
		return dialog;
	}

	/**
	 * The share item is forced into the toolbar with its icon, or removed. The refresh item is
	 * kept only when needRefresh is set, and a deferred refresh animation starts here once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdFormat.Placement.DEFAULT);
	}

	@Override
	public void onDestroy()
	{
		// A running info loader is cancelled and the service reference dropped, so late callbacks
		// find no pending item or service.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share text prefers the service's current title, left out when it is empty or the no_track
	 * text, followed by a space and the URL for a remote item. Without a loaded service track it
	 * uses formatNowPlaying on the playlist's current item, and falls back to the app name. The
	 * shuffle items leave handled false, so super still receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
			{
				String message = "";
				// The share text prefers the service's current track, then the playlist's current
				// item, then the app name from appLabelId.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getCurrentTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
							message += " ";
						message += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					message = formatNowPlaying(currentItem);
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, ColorResolver.getDisplayName(this, appLabelId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
				// The scroll is saved before rebuilding, so refreshPlaylistAdapter can return to
				// the same row.
				saveListScroll();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
												   null,
												   this,
												   audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll, playback state and current track each time the screen leaves the
		// foreground.
		saveListScroll();
		retainingInstance = false;
	}

	/**
	 * For TrackInfo each section (artist, album, year, Shoutcast metadata, description) is shown
	 * only when its text is non-empty, with heading and divider hidden otherwise; the title falls
	 * back to track_has_no_title. For Progress the fetch is chosen by item kind: stream metadata,
	 * tags from a bundled asset, or tags from a file path; with no pending item the spinner is
	 * removed.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DialogID.TrackInfo:
				// Nothing is filled unless the dialog is meant to show and its view exists.
				if (!showingTrackInfo)
					break;
				if (trackInfoView == null)
					break;
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
																									: getString(R.string.track_has_no_title));
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					View metadataHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView metadataTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (metadataHeading != null)
							metadataHeading.setVisibility(View.VISIBLE);
						if (metadataLine != null)
							metadataLine.setVisibility(View.VISIBLE);
						if (metadataTextView != null)
						{
							metadataTextView.setText(trackInfoShoutcast);
							metadataTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (metadataHeading != null)
							metadataHeading.setVisibility(View.GONE);
						if (metadataLine != null)
							metadataLine.setVisibility(View.GONE);
						if (metadataTextView != null)
							metadataTextView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted because the view has no layout yet, and
								// scrollTo before layout would have no effect.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case DialogID.Progress:
			{
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.mediaType.isStream())
					{
						// A stream URL equal to lastBadHtml skips the fetch and shows the
						// dialog with empty metadata.
						if (isDifferentUrl(item.url))
						{
							pendingTrackInfoItem = item;
							MetadataFetchTask.Callback metadataCallback = new MetadataFetchTask.Callback()
							{
								@Override
								public void onLoaded(ShoutcastInfo info)
								{
									showTrackInfoDialog(item, info);
								}

								@Override
								public void onError(String body, int code)
								{
									// Codes -1 and -3 keep the server's answer under "LastBad7Html".
									if (code == MetadataFetchTask.ERROR_HTTP_STATUS || code == MetadataFetchTask.ERROR_NOT_STATUS)
										lastBadHtml = body;
								}
							};
							MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
							trackInfoTask = fetchTask;
							// The result arrives through the callback, which opens the info
							// dialog; trackInfoTask lets cancel stop it meanwhile.
							fetchTask.execute(new String[] { item.url });
						}
						else
						{
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						// Tag results are applied on the main thread; tags that are null leave the
						// item's own artist, album and year.
						Id3TagsCallback tagsCallback = new Id3TagsCallback()
						{
							@Override
							public void onResult(final Id3Tags info)
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DialogID.Progress);
											trackInfoTitle = item.title;
											trackInfoArtist = info != null ? info.artist : item.artist;
											trackInfoAlbum = info != null ? info.album : item.album;
											trackInfoYear = info != null ? info.year : item.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DialogID.TrackInfo);
										}
									});
							}
						};
						if (item.isAsset())
						{
							AssetInfoLoader assetLoader = new AssetInfoLoader(tagsCallback);
							trackInfoTask = assetLoader;
							try
							{
								// Asset paths are relative to the playlist folder. For example,
								// folder "audio" and url "a.mp3" give "audio/a.mp3", and a null or
								// empty folder leaves "a.mp3". A list still loading after a restart
								// gives no folder, and an asset that then fails to open shows the
								// item's own fields.
								String assetPath = item.url;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									assetPath = folder + "/" + assetPath;
								// openFd can throw IOException, for example for a missing asset,
								// and the catch below then shows the dialog from the item's fields
								// alone.
								assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DialogID.Progress);
											fillTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DialogID.TrackInfo);
										}
									});
							}
						}
						else
						{
							// Items that are neither streams nor assets are read by URL as a file
							// path.
							FileInfoLoader fileLoader = new FileInfoLoader(tagsCallback);
							trackInfoTask = fileLoader;
							fileLoader.execute(new String[] { item.url });
						}
					}
				}
				else
				{
					// Posted rather than run now, since this runs while the dialog is being
					// prepared.
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DialogID.Progress);
							}
						});
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu items for the effective shuffle and repeat modes, and checks the
	 * repeat-off item for an unknown repeat mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleGroup = shuffleItem.getSubMenu();
			if (shuffleGroup != null)
			{
				Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();
				int shuffleModeId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleGroup.findItem(shuffleModeId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatGroup = repeatItem.getSubMenu();
			if (repeatGroup != null)
			{
				Playlist.RepeatMode repeat = getEffectiveRepeatMode();
				int repeatModeId;
				switch (repeat)
				{
					case OFF:
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatGroup.findItem(repeatModeId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by setSoundWithPermission; a grant sets the
	 * pending index as that sound, and a denial does nothing. Pending fields are cleared
	 * afterwards in every case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// reset
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only an expandable playlist is refreshed: status EXPANDED expands again, and SAVED reloads
	 * the JSON with a 24-hour maximum age; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio548754_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch item, lastBadHtml, the dialog flag and texts, the refresh flags and
	 * the title. The description scroll is read from the live view, and saved, only while the
	 * dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once, guarded by serviceBindRequested, with a START action; binds
	 * the cache service; registers the three local receivers; then redraws the controls, which
	 * show the no_track state until the connection redraws them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound)
		{
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;
				Intent bindIntent = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.audio.action.START",
											   null,
											   this,
											   AudioService.class);
				bindIntent.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.STATE_CHANGED");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.POSITION_CHANGED");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.TRACK_CHANGED");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updateUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and clears cached views so
	 * onStart looks them up again. audioService keeps its reference, but serviceBound is false
	 * afterwards.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
			if (!Audio548754_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * An rgb of -1 means no swatch and leaves the controls' background alone; the title color, -1
	 * included, goes to applyThemeColors, which handles -1 with theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int swatchTitleColor)
	{
		if (rgb != -1)
		{
			toolbarSwatchColor = rgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarSwatchColor);
		}
		applyThemeColors(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED take the manager's current playlist,
	 * override its modes with the effective ones, sync it to the service and redraw the list and
	 * indicators. LOADED also saves it again and redraws the controls, NOT_LOADED falls back to
	 * expanding from resources, and EXPANDED and ERROR_EXPANDING stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the one shown until now.
				boolean handOverToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio548754_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Modes read before the swap win over those saved in the file, so the user's
					// last choice carries over.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					// Saving right after loading writes the list back with the modes just applied.
					savePlaylist();
					if (handOverToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateUi();
					if (audioService != null)
						if (isPlayingThisPlaylist())
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
								if (blinkTimer != null)
									blinkTimer.start();
				}
			}
			else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean handOverToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist expandedPlaylist = Audio548754_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					if (handOverToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf needs the extra to name a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this playlist, so another playlist's
	 * playback never changes these controls. STATE_CHANGED resets, refreshes or blinks the
	 * controls by state and redraws the list; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.STATE");
				intent.getIntExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// On stop a real title is cleared to an empty string, while the no_track
						// text is left in place.
						if (statusText != null)
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getCurrentTitle());
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						// A full redraw sets the bar's maximum and starts progressUpdater for the
						// new track.
						updateUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only an already looked-up seek bar is moved; the time label follows the same
				// position.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// While stopped, new text is blanked unless the title still shows no_track;
					// empty or missing text shows no_track.
					if (audioService != null)
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							if (statusText != null)
								if (!statusText.equals(getString(R.string.no_track)))
									text = "";
					setTrackTitle(text);
				}
				else
				{
					setTrackTitle(getString(R.string.no_track));
				}
			}
			else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.CalvoTra.Judika.Cinta.Karena.Cinta.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background, reading the activity's fields
	 * through the back reference. A saved entry whose file is missing becomes unsaved, and a
	 * downloaded entry becomes saved or returns to NONE. With the player bound, queued downloads
	 * start on Wi-Fi, stale PLAYING or STREAMING entries become STOPPED, and the current track
	 * gets STREAMING, PLAYING or PAUSED. It returns whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio548754 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean modified = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				AudioCacheService service = activity.cacheService;
				// Checked once per run, not per item.
				boolean hasConnection = NetworkChecker.isNetworkAvailable();
				boolean hasWifi = NetworkChecker.isWifi();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item stands in, so no row of
					// this list counts as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel ends it between
					// items.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.saved)
								{
									// A file counts as present only when a network connection is
									// available and the cached file exists on disk.
									boolean hasSavedItem = hasConnection && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
															  && new File(activity.cacheService.getCachedFilePath(cacheItem.filename)).exists();
									if (!hasSavedItem)
									{
										activity.cacheService.setItemSaved(url, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasSavedItem = hasConnection && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
															  && new File(activity.cacheService.getCachedFilePath(cacheItem.filename)).exists();
									if (hasSavedItem)
										activity.cacheService.setItemSaved(url, true);
									else
										activity.cacheService.setItemStatus(url,
																		   CacheItem.CacheState.NONE);
									modified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (hasWifi && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.mediaType.isStream())
									{
										activity.cacheService.download(item.url);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
								{
									if (!samePlaylist || !isCurrentItem)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track's status is set whether or not the cache already
							// holds an entry for it.
							if (samePlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									service.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									modified = true;
								}
								else if (activity.audioService.isPaused())
								{
									service.setItemStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.saved)
								{
									boolean hasSavedItem = hasConnection && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
															  && new File(activity.cacheService.getCachedFilePath(cacheItem.filename)).exists();
									if (!hasSavedItem)
									{
										activity.cacheService.setItemSaved(url, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasSavedItem = hasConnection && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
															  && new File(activity.cacheService.getCachedFilePath(cacheItem.filename)).exists();
									if (hasSavedItem)
										activity.cacheService.setItemSaved(url, true);
									else
										activity.cacheService.setItemStatus(url,
																		   CacheItem.CacheState.NONE);
									modified = true;
								}
							}
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object argument)
		{
			// Cancelled runs skip the redraw, and the list is redrawn only when an entry changed.
			Boolean modified = (Boolean) argument;
			if (!isCancelled())
			{
				if (modified)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
