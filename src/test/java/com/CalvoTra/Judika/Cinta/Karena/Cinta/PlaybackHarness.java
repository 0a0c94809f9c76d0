/*
 * Builds one AudioService and one AudioCacheService in the test's process and registers their
 * binders with the shadow application, so a bindService from any screen gets them. deliver is the
 * pump: it alternates running the main looper with handing queued startService intents to the
 * matching service, until no work is left. advance moves the looper clock forward for timed
 * effects. A new harness also replaces the MediaPlayer info provider, so a test that wants a
 * different one must set it after construction.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the system in the playback tests: binds the screens to one AudioService (and
 * the cache service), lets MediaPlayer play any source for DURATION ms, and hands started
 * intents to AudioService and the playlist managers.
 */
final class PlaybackHarness
{
	static final int DURATION = 60000;
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService service;

	PlaybackHarness(int duration)
	{
		// As in a new process, no screen of an earlier test hears the broadcasts
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Every source reports DURATION ms and has no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		ShadowApplication shadowApp = shadowOf(app);
		ComponentName name = new ComponentName(app, AudioService.class);
		// One binding per action, so a bind intent that carries either action reaches the same
		// service.
		for (String action : new String[] {"com.CalvoTra.Judika.Cinta.Karena.Cinta.audio.action.START", service.getPlayAction()})
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class), name, service.onBind(null));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/**
	 * Runs what is posted and delivers the started intents until nothing is left.
	 */
	void deliver() throws Exception
	{
		idle();
		Intent intent;
		// Handling one intent can start more services, so the queue is read again until it is
		// empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// An intent without a component gets "" and matches neither branch, so it is dropped.
			String target = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
			if (target.equals(AudioService.class.getName()))
				service.onStartCommand(intent, 0, 0);
			else if (target.endsWith("_PlaylistManager"))
			{
				// A fresh manager is built for each intent. onHandleIntent is protected, so it is
				// called by reflection, at once and on the test thread rather than on a worker
				// thread.
				Class<? extends Service> type = Class.forName(target).asSubclass(Service.class);
				Service manager = Robolectric.buildService(type).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(manager, intent);
			}
			// Lets the posts and broadcasts caused by this intent run before the next intent is
			// taken.
			idle();
		}
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	void advance(int millis)
	{
		// Moves the paused looper's clock forward and runs the delayed tasks that fall due within
		// millis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
