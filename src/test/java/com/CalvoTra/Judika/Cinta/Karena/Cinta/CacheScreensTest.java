/*
 * Drives the three playlist activities against a real AudioService and AudioCacheService, which
 * are built by Robolectric and bound through the shadow application. Media store calls go to a
 * fake provider taken from SetRingtoneServiceTest. deliver does the running: it idles the main
 * looper, then takes each started-service intent in turn. It sends player intents to
 * onStartCommand, runs any IntentService on the test thread by calling its protected
 * onHandleIntent, and idles again until the queue is empty. Tests start screens with start, pick
 * context-menu entries with menuItem, and then check the cache, the player and the default sounds.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three playlist screens with the cache service bound and the ringtone entries of the row
 * context menu. Services the screens start are run here: IntentServices on the test thread, the
 * player through its onStartCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreensTest {

	private static final String P = "com.CalvoTra.Judika.Cinta.Karena.Cinta.";
	/**
	 * The screens that the per-screen tests loop over.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Activity>[] SCREENS = new Class[] { Audio548754.class, Audio548762.class, Audio619879.class };

	/**
	 * Every started-service intent that deliver has taken, so tests can check which services were
	 * asked for.
	 */
	private final List<Intent> handled = new ArrayList<>();
	private Application app;
	private AudioService player;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		player = Robolectric.buildService(AudioService.class).create().get();
		// Binding with the START intent hands the screens this player instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		newCacheService();
		// Clears the fake provider's rows and files, which are kept statically across tests.
		SetRingtoneServiceTest.MediaProvider.rows.clear();
		SetRingtoneServiceTest.MediaProvider.files.clear();
		// Registers the fake under the media authority, so MediaStore calls reach it.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// A new cache service with no index in memory, bound by the screens started next
	private void newCacheService() {
		// Drops the shared in-memory index, so the new service starts with nothing loaded.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Later bindService calls for AudioCacheService get this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	// Runs posted work and the started services until nothing is left
	private void deliver() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			handled.add(intent);
			String target = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
			if (target.equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 0);
			} else if (IntentService.class.isAssignableFrom(Class.forName(target))) {
				IntentService service = (IntentService) Robolectric.buildService(Class.forName(target).asSubclass(IntentService.class)).create().get();
				// onHandleIntent is protected, so it is called through reflection on a new
				// instance built for each intent.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			// Work the service posted runs before the next intent is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ActivityController<? extends Activity> start(Class<? extends Activity> screen) throws Exception {
		// setup takes the activity through create, start, post-create, resume and visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		// Runs whatever the screen started while it was coming up.
		deliver();
		return controller;
	}

	private static AudioItem row(Activity activity, int index) {
		// Returns the adapter's own item object, so changes a test makes to it are what the screen
		// then acts on.
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
	}

	private static RoboMenuItem menuItem(int group, int index) {
		// Only the group and the item id are set; the tests pass the row index as the id, matching
		// row(activity, 0).
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		return item;
	}

	/**
	 * Looks at handled rather than the live queue, so it also sees services that deliver has
	 * already run.
	 */
	private boolean startedRingtoneService() {
		for (Intent intent : handled) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each screen binds the cache service, selects the shared index and then merges its own, and
	 * once bound runs a CacheSyncTask: a row left PLAYING that the player does not play is set to
	 * STOPPED.
	 */
	@Test
	public void screensBindCacheServiceAndSyncIt() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			// A new service for each screen, so each one loads its indexes afresh.
			newCacheService();
			handled.clear();
			ActivityController<? extends Activity> controller = start(screen);
			List<String> loads = new ArrayList<>();
			for (Intent intent : handled) {
				if (intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) {
					// Records each load as the file name followed by its merge flag, for example
					// audio_cache.datfalse.
					loads.add(intent.getStringExtra(P + "extra.FILENAME") + intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
				}
			}
			// For Audio548754 the expected text is [audio_cache.datfalse,
			// Audio548754_cache.dattrue].
			assertEquals(screen.getSimpleName(), "[audio_cache.datfalse, " + screen.getSimpleName() + "_cache.dattrue]", loads.toString());

			String url = row(controller.get(), 0).url;
			cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
			// Restarting the screen makes it bind and sync again.
			controller.stop().start();
			long end = System.currentTimeMillis() + 10000;
			// Polls, running deliver each round, until the sync sets STOPPED or ten seconds pass.
			while (cache.getCacheItem(url).state != CacheItem.CacheState.STOPPED) {
				assertTrue(screen.getSimpleName(), System.currentTimeMillis() < end);
				Thread.sleep(10);
				deliver();
			}
			// Tears the screen down so its binding ends before the next screen starts.
			controller.pause().stop().destroy();
		}
	}

	/**
	 * 'Download and play' on a remote row downloads the track into the cache, and the autoplay
	 * intent then has the player play the cached file.
	 */
	@Test
	public void downloadAndPlayPlaysCachedFile() throws Exception {
		// 20000 zero bytes; only where the played file lies is checked, not what it contains.
		byte[] audio = new byte[20000];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(audio);
			}
		});
		server.start();
		try {
			List<DataSource> sources = new ArrayList<>();
			ShadowMediaPlayer.setMediaInfoProvider(source -> {
				sources.add(source);
				// Reports every source as a 60-second track.
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			});
			Activity activity = start(Audio548754.class).get();
			AudioItem item = row(activity, 0);
			// Rewrites the first row as a remote file served by the local server.
			item.mediaType = AudioItem.MediaType.FILE;
			item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

			activity.onContextItemSelected(menuItem(11, 0));
			// Runs the chain of started services until none is left.
			deliver();

			assertTrue(cache.isFileCached(item.url));
			assertTrue(player.isPlaying());
			// The player must have been given the cached file's path, not the URL.
			assertEquals(DataSource.toDataSource(cache.getCachedFilePath(item.url)), sources.get(sources.size() - 1));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * With settings writable and storage granted, 'Ringtone', 'Notification sound' and 'Alarm
	 * sound' make the row's track the default sound of that type, on each screen.
	 */
	@Test
	public void soundEntriesSetDefaultSounds() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = start(screen).get();
			AudioItem item = row(activity, 0);
			byte[] track;
			// The reference bytes are the row's asset read from the screen's folder, the same path
			// SetRingtoneService builds.
			try (InputStream in = app.getAssets().open(screen.getSimpleName() + "/" + item.url)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				track = out.toByteArray();
			}
			for (int i = 0; i < 3; i++) {
				// In this loop, groups 1, 2 and 3 are paired with types[0], types[1] and types[2].
				activity.onContextItemSelected(menuItem(i + 1, 0));
				deliver();

				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
				// The last segment of the default sound URI is the row id that the fake provider
				// keys its rows and files by.
				String id = uri.getLastPathSegment();
				assertTrue(screen.getSimpleName(), SetRingtoneServiceTest.MediaProvider.rows.get(id).getAsBoolean(flags[i]));
				// The copied file must match the asset byte for byte.
				assertArrayEquals(screen.getSimpleName(), track, SetRingtoneServiceTest.MediaProvider.files.get(id).toByteArray());
			}
		}
	}

	/**
	 * Where settings cannot be written yet, the entry first opens the write-settings screen with
	 * request code 50; once allowed, the storage permission is asked and the sound is set.
	 */
	@Test
	public void writeSettingsScreenComesFirst() throws Exception {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED makes write-settings read as not allowed.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Activity activity = start(Audio548754.class).get();

		activity.onContextItemSelected(menuItem(2, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		deliver();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(50, settings.requestCode);
		// Nothing may be set before the settings screen returns.
		assertTrue(!startedRingtoneService());

		// Allows it now, as if the user had done so on that screen.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The settings screen's result is what moves the flow on to the storage request.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Reports the grant back, as the system would after the permission dialog.
		activity.onRequestPermissionsResult(2, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		deliver();

		// A non-null URI means a notification sound has been set.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void liveStreamIsRefusedWithToast() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = start(Audio548754.class).get();
		// Marks row 0 as a stream so the refusal path runs.
		row(activity, 0).mediaType = AudioItem.MediaType.STREAM;

		activity.onContextItemSelected(menuItem(2, 0));
		deliver();

		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertTrue(!startedRingtoneService());
	}

	@Test
	public void deniedStoragePermissionSetsNothing() throws Exception {
		// Storage is not granted here, so the entry has to ask for it.
		Activity activity = start(Audio548754.class).get();

		activity.onContextItemSelected(menuItem(3, 0));
		deliver();
		activity.onRequestPermissionsResult(3, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		deliver();

		assertTrue(!startedRingtoneService());
		// Still null, so no alarm sound has been set.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
