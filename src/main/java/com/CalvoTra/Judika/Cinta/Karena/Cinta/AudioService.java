/*
 * Plays a playlist's tracks through one reused MediaPlayer and keeps its state in step with the
 * screens. onStartCommand dispatches intents to play, pause, stop, previous and next. startTrack
 * resets the player, picks a data source and prepares asynchronously, and onPrepared, onCompletion
 * and onError carry on from there. Every state change goes through setState, which writes the
 * state into the shared Playlist, broadcasts STATE_CHANGED and refreshes the notification. A PLAY
 * for a playlist not yet held waits in startPlaylistId and startIndex until a playlist manager's
 * hook posts the loaded playlist to the main thread.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens hand it their playlist object
 * (both sides then share it) and send it PLAY, PAUSE, STOP, PREV and NEXT intents; it tells them
 * what happens through local broadcasts. While a track is playing or paused it keeps a
 * notification that opens the playlist's screen.
 */
public class AudioService extends Service
	  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.CalvoTra.Judika.Cinta.Karena.Cinta.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/**
	 * This channel holds the playback notification and is created in onCreate on Android O and
	 * later.
	 */
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * The cache index the screens select in AudioCacheService. A track with a saved file in it is
	 * played from that file.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The running instance, for the static hooks the playlist managers call on their worker
	 * threads.
	 */
	private static volatile AudioService runningService;

	/**
	 * The track to play once the playlist named by a PLAY intent has been loaded. It counts only
	 * while the service is starting (see setStarting).
	 */
	public int startIndex;
	/**
	 * Set while a PLAY waits for its playlist; startLoadedPlaylist acts only while it is true.
	 */
	private boolean starting;
	/**
	 * The id a waiting PLAY named, compared against the id of each loaded playlist.
	 */
	private String startPlaylistId;

	/**
	 * A main-thread handler: the static hooks post through it so their work runs on the main
	 * thread, where onStartCommand also runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private MediaPlayer player;
	/**
	 * True from onPrepared until the next reset; getPosition, getDuration and seekTo touch the
	 * player only while it is set.
	 */
	private boolean prepared;
	/**
	 * Set by setDataSource when a remote track plays from its url rather than from a cached file.
	 */
	private boolean streaming;
	/**
	 * The screens share this object and can read and change it; setState writes the playback state
	 * into it.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;

	/**
	 * Called by the playlist managers after a playlist was read from its saved file.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		// The field is read once into a local, so an onDestroy that clears it between the check
		// and the post cannot cause a null.
		final AudioService service = runningService;
		if (service != null)
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.startLoadedPlaylist(loaded);
				}
			});
	}

	/**
	 * Called by the playlist managers with a playlist they have just expanded.
	 */
	static void onPlaylistExpanded(Playlist playlist)
	{
		// An expanded playlist is treated like a loaded one: it starts only if it is the playlist
		// a PLAY is waiting for.
		onPlaylistLoaded(playlist);
	}

	/**
	 * Plays startIndex of a playlist the service was waiting for. A playlist without that track
	 * leaves the service waiting.
	 */
	private void startLoadedPlaylist(Playlist loaded)
	{
		if (starting && loaded != null && startPlaylistId.equals(loaded.id)
				&& loaded.isValidIndex(startIndex))
		{
			// starting is cleared before play, so a second load of the same playlist does not
			// restart the track.
			setStarting(false);
			setPlaylist(loaded);
			play(startIndex);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; low importance keeps the playback
		// notification silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The instance is published at the end of onCreate, after the broadcast and notification
		// managers have been set.
		runningService = this;
	}

	@Override
	public void onDestroy()
	{
		// The field is cleared only if it still points at this instance, so a newer service's
		// reference is kept.
		if (runningService == this)
			runningService = null;
		// Drops any posted hook runnables so none of them runs against a destroyed service.
		handler.removeCallbacksAndMessages(null);
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder constructed with this instance.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Unknown actions fall through and are ignored. With START_NOT_STICKY, the system does not
		// restart the service with a null intent.
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action))
			handlePlay(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREV.equals(action))
			previous();
		else if (ACTION_NEXT.equals(action))
			next();
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY that names a playlist this service does not hold, as the download-and-play path sends
	 * it, fires the playlist's load intent; the manager's onPlaylistLoaded call then starts
	 * TRACK_INDEX.
	 */
	private void handlePlay(Intent intent)
	{
		// TRACK_INDEX defaults to -1 when missing, and play treats -1 as the current track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A PLAY without PLAYLIST_ID, or one naming the playlist already held, plays at once.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Without a load intent the request is dropped, because there is no playlist to play
			// from.
			if (loadIntent != null)
			{
				startPlaylistId = playlistId;
				startIndex = index;
				setStarting(true);
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// A cancelled PendingIntent will never load the playlist, so the wait is
					// abandoned.
					setStarting(false);
				}
			}
			return;
		}
		play(index);
	}

	/**
	 * Plays track index of the playlist, or its current track for a negative index. The track
	 * that is already playing goes on, and a paused one resumes.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
			return;
		if (index < 0)
			index = Math.max(playlist.getCurrentIndex(), 0);
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		// A Stopped state forces a fresh start even for the same item, because stop has reset the
		// player.
		if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem))
		{
			// The index is still updated, because an item with the same url and type can sit at
			// another position.
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused)
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(index);
	}

	private void startTrack(int index)
	{
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		currentItem = item;
		// The player is created once and reused. Later tracks call reset, which returns it to the
		// idle state that setDataSource requires.
		if (player == null)
		{
			player = new MediaPlayer();
			player.setAudioAttributes(new AudioAttributes.Builder()
											  .setUsage(AudioAttributes.USAGE_MEDIA)
											  .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
											  .build());
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		else
		{
			player.reset();
		}
		// Cleared so that getPosition, getDuration and seekTo leave the player alone until
		// onPrepared.
		prepared = false;
		// The state goes first: the screens blank a new title that arrives while stopped.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getCurrentTitle()));
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		try
		{
			setDataSource(item);
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// Both an IOException (a missing asset or file) and runtime exceptions thrown by the
			// player end here as a failed track.
			fail();
		}
	}

	/**
	 * An asset is opened relative to the playlist folder, as the screens open it. Anything else
	 * plays from its cached file when AudioCacheService has saved one, else from its url.
	 */
	private void setDataSource(AudioItem item) throws IOException
	{
		streaming = false;
		if (item.isAsset())
		{
			// For example, url "a.mp3" in folder "songs" opens "songs/a.mp3", while an empty
			// folder opens "a.mp3" as is.
			String assetPath = item.url;
			String folder = playlist.folder;
			if (!"".equals(folder))
				assetPath = folder + "/" + assetPath;
			AssetFileDescriptor fd = getAssets().openFd(assetPath);
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// MediaPlayer lets the caller close the descriptor once setDataSource has returned.
			fd.close();
			return;
		}
		// Only the map under CACHE_FILENAME is consulted, and only when AudioCacheService already
		// holds it in memory.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
		if (cache != null && cache.isFileCached(item.url))
		{
			String path = cache.getCachedFilePath(item.url);
			// The index can name a file that no longer exists; in that case playback falls back to
			// the url.
			if (new File(path).exists())
			{
				player.setDataSource(path);
				return;
			}
		}
		// streaming is set only on this url path; a remote item played from its cached file counts
		// as local.
		streaming = item.isRemote();
		player.setDataSource(item.url);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// The track starts only if nothing has moved the state away from Preparing while the
		// player was preparing.
		if (state == PlaybackState.Preparing)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/**
	 * Repeat OFF plays the next track of the play order and stops after the last, ONE_TRACK plays
	 * the same track again and ALL_TRACKS wraps to the first.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		int index = playlist != null ? playlist.getCurrentIndex() : -1;
		// With no playlist or no current index, playback stops rather than guessing a track.
		if (index < 0)
		{
			stop();
			return;
		}
		if (getRepeatMode() != Playlist.RepeatMode.ONE_TRACK)
			index = playlist.nextIndex(index);
		if (index >= 0)
			startTrack(index);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Stops, then reports the track that could not be played. The order matters: the screens
	 * clear the title on Stopped, and the message must stay.
	 */
	private void fail()
	{
		String message = getString(R.string.playback_error, getCurrentTitle());
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void pause()
	{
		// Pause acts only while Playing, so a track that is still preparing cannot be paused.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
			// The position is sent so the screens can show where the track paused.
			broadcastPosition(player.getCurrentPosition());
		}
	}

	private void stop()
	{
		// reset rather than release, so the next startTrack reuses the same player.
		if (player != null)
			player.reset();
		prepared = false;
		setState(PlaybackState.Stopped);
		// stopSelf ends the started service; a later PLAY intent starts it again.
		stopSelf();
	}

	private void next()
	{
		if (playlist == null)
			return;
		int index = playlist.nextIndex(playlist.getCurrentIndex());
		// A negative index leaves the current track as it is.
		if (index >= 0)
			startTrack(index);
	}

	private void previous()
	{
		if (playlist == null)
			return;
		int index = playlist.previousIndex(playlist.getCurrentIndex());
		if (index >= 0)
			startTrack(index);
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		// Mirrored into the shared playlist, so screens that read it see the same state as the
		// broadcast.
		if (playlist != null)
			playlist.playbackState = newState;
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcast(intent);
		// Runs on every change, so the notification's icon, text and foreground status follow the
		// state.
		updateNotification();
	}

	private void broadcastPosition(int position)
	{
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
	}

	private void broadcast(Intent intent)
	{
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The notification is in the foreground while a track plays or prepares, stays without it
	 * while paused, and goes on stop.
	 */
	private void updateNotification()
	{
		if (state == PlaybackState.Stopped)
		{
			stopForeground(true);
			return;
		}
		Notification notification = buildNotification();
		if (state == PlaybackState.Paused)
		{
			// false lets the service leave the foreground while keeping the notification, which is
			// then reissued with the pause icon.
			stopForeground(false);
			notificationManager.notify(R.id.audio_playback_notification, notification);
		}
		else
		{
			// Calling startForeground again with the same id replaces the existing notification in
			// place.
			startForeground(R.id.audio_playback_notification, notification);
		}
	}

	/**
	 * Tapping it opens the playing playlist's screen, whose class name is the playlist's id.
	 */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getScreenTitle())
				.setContentText(getCurrentTitle())
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.setOngoing(state != PlaybackState.Paused);
		if (playlist != null && playlist.id != null)
		{
			Intent intent = new Intent();
			// setClassName uses this app's package, so the id must be a fully qualified activity
			// class name within it.
			intent.setClassName(this, playlist.id);
			intent.putExtra("fromNotification", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				flags |= PendingIntent.FLAG_IMMUTABLE;
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
		}
		return builder.build();
	}

	/**
	 * The label of the screen the notification opens, or the playlist's own title when no
	 * screen has that name.
	 */
	private CharSequence getScreenTitle()
	{
		if (playlist == null || playlist.id == null)
			return null;
		try
		{
			// The lookup throws NameNotFoundException when no activity has that class name.
			return getPackageManager().getActivityInfo(new ComponentName(this, playlist.id), 0).loadLabel(getPackageManager());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return playlist.title;
		}
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * True while a PLAY waits for its playlist to load. Any screen that hands over a playlist or
	 * acts on playback clears it, which drops that pending start.
	 */
	public void setStarting(boolean starting)
	{
		this.starting = starting;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean hasTrack()
	{
		return state != PlaybackState.Stopped && currentItem != null;
	}

	/**
	 * True while the track is read over the network rather than from an asset or a file.
	 */
	public boolean isStreaming()
	{
		// streaming is reset only in setDataSource, so the state check hides a stale value after
		// stop.
		return state != PlaybackState.Stopped && streaming;
	}

	/**
	 * Milliseconds into the track, or -1 when no track is prepared.
	 */
	public int getPosition()
	{
		// The guard skips the player before it is prepared and after a reset, when it has no valid
		// position.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * The track's length in milliseconds, or -1 while unknown.
	 */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (prepared)
		{
			// The new position is broadcast at once, without waiting for the seek to complete.
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	/**
	 * The now-playing text: the track's title, or its url when it has none.
	 */
	public String getCurrentTitle()
	{
		if (currentItem == null)
			return "";
		if (currentItem.title != null && currentItem.title.length() > 0)
			return currentItem.title;
		// An untitled track shows its url; for a stream, that is its address.
		return currentItem.url;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist, repeat is OFF and shuffle is SEQUENTIAL.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
