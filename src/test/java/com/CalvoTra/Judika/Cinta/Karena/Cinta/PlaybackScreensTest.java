/*
 * Plays through the three audio screens against the harness's single AudioService and checks that
 * the screen, the service and the notification agree. Each test starts screens with start, then
 * acts through row taps, button clicks or menu items, and calls deliver after each action so
 * started intents and posted work settle before the assertions. Calling setUp again in the middle
 * of a test builds a new harness and service, which stands in for a restart while stored settings
 * remain. The shuffle tests repeat their walks because a shuffled order can match list order by
 * chance.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest
{
	private PlaybackHarness harness;
	private AudioService service;

	@Before
	public void setUp()
	{
		// Each harness also clears LocalBroadcastManager, so screens from earlier tests stop
		// hearing broadcasts.
		harness = new PlaybackHarness(PlaybackHarness.DURATION);
		service = harness.service;
	}

	private Activity start(Class<? extends Activity> type) throws Exception
	{
		Activity activity = Robolectric.buildActivity(type).setup().get();
		harness.deliver();
		return activity;
	}

	private View tapRow(Activity activity, int index) throws Exception
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// RecyclerView creates view holders only during layout, so the list is first measured and
		// laid out at a fixed 1080 by 1920. A row outside that area has no holder, and the lookup
		// returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		View row = list.findViewHolderForAdapterPosition(index).itemView;
		row.performClick();
		harness.deliver();
		return row;
	}

	private void click(Activity activity, int id) throws Exception
	{
		activity.findViewById(id).performClick();
		harness.deliver();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int visibility(Activity activity, int id)
	{
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * A row tap plays that row; Pause pauses it and the current time blinks; Next plays the next
	 * row; the seek bar seeks; Previous goes back; Stop (menu) stops. The screen follows each step,
	 * and the notification shows the screen's title and the track.
	 */
	private void controlsReachTheService(Class<? extends Activity> type, int titleId) throws Exception
	{
		Activity activity = start(type);
		// Row 1 leaves room for Next to move to row 2 and for Previous to come back to row 1.
		tapRow(activity, 1);
		assertTrue(service.isPlaying());
		assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
		assertEquals(service.getCurrentTitle(), text(activity, R.id.track_title));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(activity.getString(titleId), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(service.getCurrentTitle(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
		assertEquals(View.GONE, visibility(activity, R.id.play));

		click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(activity, R.id.play));
		// 600 ms into the pause, the current time must be in its hidden phase.
		harness.advance(600);
		assertEquals(View.INVISIBLE, visibility(activity, R.id.time_current));

		click(activity, R.id.next);
		assertTrue(service.isPlaying());
		assertSame(service.getPlaylist().getItem(2), service.getCurrentItem());
		assertEquals(service.getCurrentTitle(), text(activity, R.id.track_title));
		// Playing again ends the blinking and shows the time.
		assertEquals(View.VISIBLE, visibility(activity, R.id.time_current));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// This is a user seek to 30000 ms; 30000 ms is 30 s, shown as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		harness.idle();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(activity, R.id.time_current));

		click(activity, R.id.prev);
		// From row 2 at 30 s, Previous must return to row 1.
		assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		harness.deliver();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, visibility(activity, R.id.play));
	}

	@Test
	public void audio548754ControlsReachTheService() throws Exception
	{
		controlsReachTheService(Audio548754.class, R.string.Audio548754_activity_title);
	}

	@Test
	public void audio548762ControlsReachTheService() throws Exception
	{
		controlsReachTheService(Audio548762.class, R.string.Audio548762_activity_title);
	}

	@Test
	public void audio619879ControlsReachTheService() throws Exception
	{
		controlsReachTheService(Audio619879.class, R.string.Audio619879_activity_title);
	}

	@Test
	public void aPlaybackErrorShowsItsMessage() throws Exception
	{
		// Set after the harness is built, so it replaces the harness's provider: every source
		// fails 10 ms into playback.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(PlaybackHarness.DURATION, 0);
			info.scheduleErrorAtOffset(10, 1, 0);
			return info;
		});
		Activity activity = start(Audio619879.class);
		tapRow(activity, 0);
		// Advancing 20 ms passes the 10 ms error offset.
		harness.advance(20);
		assertTrue(service.isStopped());
		// The title line shows playback_error with the row's title in place of the track title.
		assertEquals(activity.getString(R.string.playback_error, service.getPlaylist().getItem(0).title), text(activity, R.id.track_title));
	}

	private static boolean checked(Activity activity, int itemId)
	{
		// The PopupMenu only supplies a fresh menu; running create and then prepare on it reads
		// the check marks from the currently stored modes.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(itemId).isChecked();
	}

	@Test
	public void shuffleAndRepeatAreStoredAndShownOnAllScreens() throws Exception
	{
		Activity first = start(Audio548754.class);
		// Shuffle is set on the first screen and repeat on the second, and all three must show
		// both, so the modes are shared rather than kept per screen.
		click(first, R.id.indicator_shuffle);
		Activity second = start(Audio548762.class);
		click(second, R.id.indicator_repeat);
		Activity third = start(Audio619879.class);
		for (Activity activity : new Activity[] {first, second, third})
		{
			assertTrue(checked(activity, R.id.shuffle_mode_on));
			assertTrue(checked(activity, R.id.repeat_mode_single));
		}
		third.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		// A screen started after the change reads shuffle as off.
		assertFalse(checked(start(Audio548754.class), R.id.shuffle_mode_on));
	}

	/**
	 * Taps row 1, then presses Next once a track and once more: the rows play every track once
	 * and then wrap to row 1. Returns whether they came in list order.
	 */
	private boolean walkFollowsListOrder(Activity activity) throws Exception
	{
		TextView rowTitle = (TextView) tapRow(activity, 1).findViewById(R.id.row_title);
		// The tapped row must play the title it shows, whatever the play order.
		assertEquals(rowTitle.getText().toString(), service.getCurrentTitle());
		Playlist list = service.getPlaylist();
		List<Integer> played = new ArrayList<Integer>();
		List<Integer> listOrder = new ArrayList<Integer>();
		// The loop runs size+1 times; with 4 tracks the expected list order is 1, 2, 3, 0, 1.
		for (int i = 0; i <= list.size(); i++)
		{
			played.add(list.indexOf(service.getCurrentItem()));
			listOrder.add((1 + i) % list.size());
			click(activity, R.id.next);
		}
		// There are size+1 entries but size distinct indices, so every track plays once and only
		// the last entry repeats.
		assertEquals(list.size(), new HashSet<Integer>(played).size());
		// This needs repeat all, set by the caller, so that Next wraps after the last track.
		assertEquals(Integer.valueOf(1), played.get(list.size()));
		return played.equals(listOrder);
	}

	/**
	 * With shuffle on, a tapped row plays the track it shows and Next walks all tracks in a
	 * shuffled order, also after a restart, where the loaded list only carries the mode; shuffle
	 * off makes Next follow list order again.
	 */
	@Test
	public void shuffleDecidesThePlayOrderOnAllScreens() throws Exception
	{
		for (Class<? extends Activity> type : Arrays.asList(Audio548754.class, Audio548762.class, Audio619879.class))
		{
			Activity activity = start(type);
			// Repeat all lets walkFollowsListOrder wrap back to row 1.
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
			int tries = 0;
			do
			{
				// Fails once 20 walks have all come in list order.
				assertTrue(tries++ < 20);
				// Shuffle is selected again on each try, so a walk that came in list order gets a
				// new attempt.
				activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
			}
			while (walkFollowsListOrder(activity));
			tries = 0;
			do
			{
				assertTrue(tries++ < 20);
				// A new harness and service stand in for a restart; only the stored shuffle mode
				// carries over.
				setUp();
				activity = start(type);
			}
			while (walkFollowsListOrder(activity));
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
			// With shuffle off, a single walk must match list order.
			assertTrue(walkFollowsListOrder(activity));
		}
	}

	/**
	 * A PLAY for a screen's playlist that has no saved file waits for it; the screen's expansion
	 * then starts the asked-for track of the expanded list, one from its folder.
	 */
	@Test
	public void aWaitingPlayStartsOnTheExpandedListOnAllScreens() throws Exception
	{
		Intent[] loads = {Audio548754_PlaylistManager.createLoadIntent(harness.app, "Audio548754_playlist.json"),
				Audio548762_PlaylistManager.createLoadIntent(harness.app, "Audio548762_playlist.json"),
				Audio619879_PlaylistManager.newLoadIntent(harness.app, "Audio619879_playlist.json")};
		Class<?>[] types = {Audio548754.class, Audio548762.class, Audio619879.class};
		for (int i = 0; i < types.length; i++)
		{
			// A new harness for each screen, so no earlier playlist or playback carries over.
			setUp();
			Intent play = new Intent(service.getPlayAction(), null, harness.app, AudioService.class);
			// Asks for track 3 of the playlist named by the screen's class, with a pending intent
			// the service can use to load that playlist.
			play.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.TRACK_INDEX", 3);
			play.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_ID", types[i].getName());
			play.putExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(harness.app, i, loads[i], PendingIntent.FLAG_IMMUTABLE));
			service.onStartCommand(play, 0, 0);
			harness.deliver();

			// Starting the screen expands its playlist, and the waiting PLAY must then run on the
			// expanded list.
			start(types[i].asSubclass(Activity.class));
			assertTrue(types[i].getSimpleName(), service.isPlaying());
			// Track 3 of the expanded list must be the file from its folder.
			assertEquals("more/hum.wav", service.getCurrentItem().url);
		}
	}

	private static String sharedText(Activity activity)
	{
		// Reads the next started activity, which must be a SEND.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsTheNowPlayingTextAndARowsText() throws Exception
	{
		Activity activity = start(Audio548762.class);
		tapRow(activity, 1);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals(activity.getString(R.string.listening_to, service.getCurrentTitle()), sharedText(activity));

		RoboMenuItem rowShare = new RoboMenuItem();
		// The expected text uses row 2, the same number as this item id.
		rowShare.setGroupId(4);
		rowShare.setItemId(2);
		activity.onContextItemSelected(rowShare);
		assertEquals(activity.getString(R.string.listening_to, service.getPlaylist().getItem(2).title), sharedText(activity));
	}
}
