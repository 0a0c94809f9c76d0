/*
 * Robolectric tests of the three playlist screens, Audio548754, Audio548762 and Audio619879, each
 * checked through the same helpers. start() builds a screen to the resumed state and then has the
 * harness deliver its pending work, so every assertion after it sees the finished list. listen()
 * records the screen's playlist broadcasts in order in heard, and the setUp reset keeps receivers
 * from earlier tests out of that list. The list helpers lay the RecyclerView out at a fixed size
 * so that its rows exist. The saved playlist is read straight from the app's files folder to check
 * or age its timestamp.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three playlist screens list their playlist, which each gets through its own playlist
 * manager: the shipped arrays hold a folder entry, so the list is expanded from the arrays and
 * saved when no fresh saved copy exists, and loaded from that copy otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest
{
	/**
	 * The loop tests run each screen in turn within one test. Each screen has its own broadcast
	 * stem and playlist file, so one screen's run does not feed another's assertions.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(Audio548754.class, Audio548762.class, Audio619879.class);

	/**
	 * A new harness is built for every test. The tests call deliver() after each action and before
	 * asserting.
	 */
	private PlaybackHarness harness;
	/**
	 * Entries read like "PLAYLIST_SAVED" or "PLAYLIST_NOT_LOADED:NOT_FOUND", in arrival order.
	 * Each listen() call empties the list.
	 */
	private final List<String> heard = new ArrayList<String>();

	/**
	 * LocalBroadcastManager's instance outlives a test, with the receivers of earlier tests'
	 * screens, which would answer this test's broadcasts too; each test starts with a new one.
	 */
	@Before
	public void setUp() throws Exception
	{
		// The static field is read by its private name. If the support library renames it,
		// getDeclaredField throws and every test fails in setUp.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// A null instance makes the next getInstance build a new manager that has no receivers.
		instance.set(null, null);
		harness = new PlaybackHarness(PlaybackHarness.DURATION);
	}

	/** Records the last segment of each broadcast the screen's manager sends, with its status. */
	private void listen(Class<? extends Activity> type)
	{
		heard.clear();
		// The stem holds the screen's simple name, so a receiver for Audio548754 never matches
		// Audio619879's actions.
		String stem = "com.CalvoTra.Judika.Cinta.Karena.Cinta." + type.getSimpleName() + ".PlaylistManager.broadcast.";
		IntentFilter filter = new IntentFilter();
		// An intent matches only if each of its categories is in the filter, so broadcasts sent
		// with the default category need this line to be heard.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(stem + name);
		LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The status extra's key has no screen name in it, unlike the action.
				String status = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.PlaylistManager.extra.STATUS");
				// Only the text after the last dot is kept. For example,
				// "...broadcast.PLAYLIST_NOT_LOADED" with status "NOT_FOUND" is recorded as
				// "PLAYLIST_NOT_LOADED:NOT_FOUND", while "PLAYLIST_EXPANDED" with no status stays
				// bare.
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	private ActivityController<? extends Activity> start(Class<? extends Activity> type) throws Exception
	{
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		harness.deliver();
		return controller;
	}

	private static RecyclerView list(Activity activity)
	{
		// A RecyclerView binds its view holders only during layout. Measuring and laying it out at
		// 1080 by 1920 each time brings the current rows up to date, including after a click.
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	private static View row(Activity activity, int index)
	{
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, which would
		// throw here. The four rows fit in the fixed height.
		return list(activity).findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String[] array(Class<? extends Activity> type, String name)
	{
		Resources resources = harness.app.getResources();
		// The array is found by name at run time, for example "Audio548762_track_titles". If no
		// such array exists, getIdentifier gives 0 and getStringArray throws.
		return resources.getStringArray(resources.getIdentifier(type.getSimpleName() + "_track_" + name, "array", harness.app.getPackageName()));
	}

	private File playlistFile(Class<? extends Activity> type)
	{
		return new File(harness.app.getFilesDir(), type.getSimpleName() + "_playlist.json");
	}

	private long savedTimestamp(Class<? extends Activity> type) throws Exception
	{
		// The file is read as a JSON object, and only its "timestamp" long is used.
		return new JSONObject(new String(Files.readAllBytes(playlistFile(type).toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
	}

	/**
	 * Every track shows its title and description: the two asset entries as the arrays give them,
	 * the folder entry as its two files. A tapped row becomes the marked current track.
	 */
	private void listsTheShippedTracks(Class<? extends Activity> type) throws Exception
	{
		Activity activity = start(type).get();
		String[] titles = array(type, "titles");
		String[] descriptions = array(type, "descriptions");
		// The arrays hold three entries but the list shows four rows, because the third entry is a
		// folder that expands to its two files.
		assertEquals(4, list(activity).getAdapter().getItemCount());
		// The folder's rows take their titles from its files, "chime" and "hum", and both carry
		// the folder's description, descriptions[2].
		String[] shownTitles = {titles[0], titles[1], "chime", "hum"};
		String[] shownDescriptions = {descriptions[0], descriptions[1], descriptions[2], descriptions[2]};
		for (int i = 0; i < 4; i++)
		{
			assertEquals(shownTitles[i], text(row(activity, i), R.id.row_title));
			assertEquals(shownDescriptions[i], text(row(activity, i), R.id.row_description));
		}

		// Clicking row 1 marks it. The previous row's marker turns INVISIBLE rather than GONE,
		// which is what the next assertion checks.
		row(activity, 1).performClick();
		harness.deliver();
		assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.row_marker).getVisibility());
		assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.row_marker).getVisibility());
	}

	@Test
	public void audio548754ListsTheShippedTracks() throws Exception
	{
		listsTheShippedTracks(Audio548754.class);
	}

	@Test
	public void audio548762ListsTheShippedTracks() throws Exception
	{
		listsTheShippedTracks(Audio548762.class);
	}

	@Test
	public void audio619879ListsTheShippedTracks() throws Exception
	{
		listsTheShippedTracks(Audio619879.class);
	}

	/**
	 * With no saved file, each manager reports NOT_FOUND, expands the arrays and saves the
	 * result; the next start loads that file and expands nothing.
	 */
	@Test
	public void aMissingFileIsExpandedAndSavedAndThenLoaded() throws Exception
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			listen(type);
			start(type);
			// The exact list fixes the order: the failed load comes first, then the expansion,
			// then the save.
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
			assertTrue(playlistFile(type).exists());

			// A second receiver with the same filter is registered here, so from now on each
			// broadcast is recorded twice. The checks below look only at the first entry and at
			// membership, which the duplicates do not change.
			listen(type);
			// The second screen loads the file the first one wrote, because the files folder
			// persists within a test.
			Activity again = start(type).get();
			assertEquals("PLAYLIST_LOADED", heard.get(0));
			assertFalse(heard.contains("PLAYLIST_EXPANDED"));
			assertEquals(4, list(again).getAdapter().getItemCount());
		}
	}

	/** A saved file older than a day is expanded again, and the new save carries a new timestamp. */
	@Test
	public void aStaleFileIsExpandedAgain() throws Exception
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			// The first start writes the file. The screen is paused and stopped before the test
			// rewrites that file.
			start(type).pause().stop();
			harness.deliver();
			File file = playlistFile(type);
			JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// 2 × 86,400,000 ms is two days, which is past the one-day freshness limit.
			long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
			// Only the timestamp is replaced. The rest of the saved list is written back
			// unchanged.
			saved.put("timestamp", twoDaysAgo);
			Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

			listen(type);
			start(type);
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
			// A fresh save stamps the current time, which is later than the aged value.
			assertTrue(savedTimestamp(type) > twoDaysAgo);
		}
	}

	/** Refresh expands the list again; its spinner runs until PLAYLIST_EXPANDED arrives. */
	@Test
	public void refreshRunsTheSpinnerUntilTheListIsExpanded() throws Exception
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity activity = start(type).get();
			MenuItem refresh = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
			listen(type);
			activity.onOptionsItemSelected(refresh);
			// The spinner shows at once, before any work is delivered. It is collapsed only after
			// the expansion broadcast arrives.
			assertTrue(refresh.isActionViewExpanded());
			harness.deliver();
			assertTrue(heard.contains("PLAYLIST_EXPANDED"));
			assertFalse(refresh.isActionViewExpanded());
		}
	}

	/** Rotating keeps the list and its marked track. */
	@Test
	public void rotatingKeepsTheListAndItsCurrentTrack() throws Exception
	{
		ActivityController<? extends Activity> controller = start(Audio548762.class);
		row(controller.get(), 2).performClick();
		harness.deliver();
		// recreate() destroys the screen and builds a new one, as rotation does. The marked row
		// must come back at index 2.
		controller.recreate();
		harness.deliver();
		Activity activity = controller.get();
		assertEquals(4, list(activity).getAdapter().getItemCount());
		assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.row_marker).getVisibility());
	}

	/**
	 * RoboMenu lacks ContextMenu's header methods. This menu keeps only a text header, ignoring
	 * resource-id titles, icons and header views, so the test can read the title the row sets.
	 */
	private static class TestContextMenu extends RoboMenu implements ContextMenu
	{
		CharSequence header;

		@Override
		public ContextMenu setHeaderTitle(int titleRes)
		{
			return this;
		}

		@Override
		public ContextMenu setHeaderTitle(CharSequence title)
		{
			header = title;
			return this;
		}

		@Override
		public ContextMenu setHeaderIcon(int iconRes)
		{
			return this;
		}

		@Override
		public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon)
		{
			return this;
		}

		@Override
		public ContextMenu setHeaderView(View view)
		{
			return this;
		}

		@Override
		public void clearHeader()
		{
		}
	}

	/** A long press fills the row's context menu; its share item reaches the screen with the row. */
	@Test
	public void aRowsContextMenuReachesTheScreen() throws Exception
	{
		Activity activity = start(Audio619879.class).get();
		View row = row(activity, 3);
		TestContextMenu menu = new TestContextMenu();
		// The row's listener is called directly, as a long press would, with no menu info.
		shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
		// Row 3 is the folder's second file, "hum".
		assertEquals("hum", menu.header);
		MenuItem share = null;
		// The share item is found by group id 4. If no item carries that group, share stays null.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == 4)
				share = menu.getItem(i);
		activity.onContextItemSelected(share);
		// The screen starts the share as an activity, and its text comes from the listening_to
		// string with the track title.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.listening_to, "hum"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
