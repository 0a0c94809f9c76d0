/*
 * Tests AudioService through a PlaybackHarness built with LENGTH, using a playlist assembled from
 * Audio548754's resource arrays. afterTheEndOf installs the playlist and repeat mode and sends a
 * play. It then advances the harness by LENGTH, which the tests treat as one track's full length,
 * so each repeat mode can be checked by which index plays next. Other tests check the
 * notification's target screen, a play that has to load a saved playlist first, and that a cached
 * copy of a remote track is what gets played.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final int LENGTH = 1000;
	/**
	 * Prefix of the extras the service reads.
	 */
	private static final String EXTRA = "com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.";
	private PlaybackHarness harness;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		harness = new PlaybackHarness(LENGTH);
		service = harness.service;
		Resources res = harness.app.getResources();
		new Playlist.PlaylistBuilder(harness.app);
		// The tracks come from Audio548754's file, title, description and type resource arrays.
		playlist = new Playlist.Expander(Audio548754.class.getName(), "Audio548754/playlist_991300_245788_548754")
				.addTracks(res.getStringArray(R.array.Audio548754_track_files),
						   res.getStringArray(R.array.Audio548754_track_titles),
						   res.getStringArray(R.array.Audio548754_track_descriptions),
						   res.getStringArray(R.array.Audio548754_track_types))
				.build();
	}

	private void send(String action, int index)
	{
		Intent intent = new Intent(action, null, harness.app, AudioService.class);
		// A negative index sends no TRACK_INDEX at all, which is how the stop case is sent.
		if (index >= 0)
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 0);
		// Runs the work onStartCommand posted before the test looks at the result.
		harness.idle();
	}

	/**
	 * Plays index to its end and returns the index playing after it, or -1 once stopped.
	 */
	private int afterTheEndOf(Playlist.RepeatMode mode, int index)
	{
		service.setPlaylist(playlist);
		service.setRepeatMode(mode);
		send(service.getPlayAction(), index);
		assertTrue(service.isPlaying());
		harness.advance(LENGTH);
		// -1 marks a stop, so it cannot be mistaken for any track index.
		return service.isPlaying() ? playlist.getCurrentIndex() : -1;
	}

	@Test
	public void repeatOffPlaysTheNextTrackAndStopsAfterTheLast()
	{
		int last = playlist.size() - 1;
		// Starts at the next-to-last track, so one track end moves playback onto the last track.
		assertEquals(last, afterTheEndOf(Playlist.RepeatMode.OFF, last - 1));
		assertSame(playlist.getItem(last), service.getCurrentItem());
		// A second track end, this time at the last track with repeat off.
		harness.advance(LENGTH);
		assertTrue(service.isStopped());
		// The playlist's own state has to follow the service's stop.
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
	}

	@Test
	public void repeatOneTrackPlaysTheSameTrackAgain()
	{
		// Track 1 ends and track 1 plays again.
		assertEquals(1, afterTheEndOf(Playlist.RepeatMode.ONE_TRACK, 1));
	}

	@Test
	public void repeatAllTracksWrapsToTheFirst()
	{
		// The last track ends and index 0 follows.
		assertEquals(0, afterTheEndOf(Playlist.RepeatMode.ALL_TRACKS, playlist.size() - 1));
	}

	@Test
	public void theNotificationOpensThePlayingPlaylistsScreenUntilStop()
	{
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// Reads the Intent wrapped inside the notification's content PendingIntent.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio548754.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));
		send(service.getStopAction(), -1);
		// Stopping also has to take the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * As the download-and-play path sends it: the service holds no playlist, so it loads the saved
	 * one through its manager and then plays TRACK_INDEX.
	 */
	@Test
	public void aPlayForAPlaylistNotHeldLoadsItAndPlays() throws Exception
	{
		// Saved under the same file name that the load intent below names.
		new Playlist.Storage(playlist).save(harness.app, "Audio548754_playlist.json");
		Intent play = new Intent("com.CalvoTra.Judika.Cinta.Karena.Cinta.audio.action.PLAY", null, harness.app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 2);
		play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio548754_PlaylistManager.getActionPrefix());
		Intent load = Audio548754_PlaylistManager.createLoadIntent(harness.app, "Audio548754_playlist.json");
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(harness.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 0);
		harness.deliver();
		assertTrue(service.isPlaying());
		assertEquals(playlist.id, service.getPlaylist().id);
		// Index 2 of the saved playlist is the track that plays.
		assertEquals(playlist.getUrl(2), service.getCurrentItem().url);
	}

	@Test
	public void aTrackWithACachedFilePlaysThatFile() throws Exception
	{
		List<DataSource> played = new ArrayList<DataSource>();
		// Records every data source given to the player and reports each one as LENGTH
		// milliseconds long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
		});
		AudioItem remote = playlist.getItem(0);
		// A remote URL, so playing it directly would give a different source from the cached path
		// checked below.
		remote.url = "http://127.0.0.1:1/song.mp3";
		remote.mediaType = AudioItem.MediaType.FILE;
		AudioCacheMap.init(harness.app);
		AudioCacheMap cache = new AudioCacheMap(10, null);
		String path = cache.createDownloadPath(remote.url);
		cache.setDownloadPath(remote.url, path);
		cache.setItemSaved(remote.url, true);
		new File(path).getParentFile().mkdirs();
		// An empty file at the cached path is enough, since only the path handed to the player is
		// checked.
		new FileOutputStream(path).close();
		// Installs the map under the shared index name, the key AudioCacheService keeps its
		// in-memory maps under.
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		try
		{
			service.setPlaylist(playlist);
			send(service.getPlayAction(), 0);
			assertTrue(service.isPlaying());
			assertEquals(DataSource.toDataSource(cache.getCachedFilePath(remote.url)), played.get(played.size() - 1));
		}
		finally
		{
			// Cleared in finally so that later tests do not see this cache.
			AudioCacheService.putCacheMap("audio_cache.dat", null);
		}
	}
}
