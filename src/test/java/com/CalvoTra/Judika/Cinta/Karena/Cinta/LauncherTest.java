/*
 * Opens each screen from the launcher's list and checks three things: the intent's target class,
 * the screen title against the row text, and that Up starts the launcher with CLEAR_TOP and
 * finishes the screen.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	/**
	 * The order must match the launcher's rows, since row i has to open SCREENS[i].
	 */
	private static final Class<?>[] SCREENS = { Audio548754.class, Audio548762.class, Audio619879.class, Html148278.class };

	/** Each screen opens from the launcher under its title, and Up returns to the launcher. */
	@Test
	public void eachScreenOpensFromTheLauncherAndUpReturnsToIt() throws Exception
	{
		// Audio screens bind to the playback service when they start, so the harness must exist
		// before they are built; deliver then handles their started intents.
		PlaybackHarness system = new PlaybackHarness(PlaybackHarness.DURATION);
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		assertEquals(SCREENS.length, list.getAdapter().getCount());
		for (int i = 0; i < SCREENS.length; i++)
		{
			list.performItemClick(list.getChildAt(i), i, i);
			Intent opened = shadowOf(launcher).getNextStartedActivity();
			assertEquals(SCREENS[i].getName(), opened.getComponent().getClassName());

			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) SCREENS[i], opened).setup().get();
			system.deliver();
			// The text the adapter returns for the row is the title the screen must show.
			assertEquals(list.getAdapter().getItem(i), screen.getTitle().toString());

			shadowOf(screen).clickMenuItem(android.R.id.home);
			Intent up = shadowOf(screen).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(screen.isFinishing());
		}
	}
}
