/*
 * Tests AudioCacheService end to end under Robolectric. setUp serves three paths from an embedded
 * HTTP server: a full file, an HTML page, and a file that stalls halfway until release is counted
 * down. newService builds a service on cleared shared index maps. runUntil keeps idling the main
 * looper and driving the worker services the cache service starts, until a condition holds or ten
 * seconds pass. The static cache maps are cleared before each test, so no index left in memory by
 * one test can leak into the next.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService with its worker services, downloading from an HTTP server on 127.0.0.1. The
 * workers the service starts are run here as Robolectric services; other started intents are
 * collected in {@link #others}.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Package prefix shared by the actions, extras and worker class names.
	 */
	private static final String P = "com.CalvoTra.Judika.Cinta.Karena.Cinta.";
	private static final String INDEX = "audio_cache.dat";

	/**
	 * setUp fills this with a repeating pattern, so a short or out-of-order copy fails
	 * assertArrayEquals.
	 */
	private final byte[] audio = new byte[100000];
	/**
	 * The /slow.mp3 handler waits on this after sending the first half; the tests and tearDown
	 * count it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * One controller per worker class, so a later intent reaches the same service instance, as it
	 * would for a started service that is still running.
	 */
	private final Map<String, ServiceController<?>> workers = new HashMap<>();
	private final List<Intent> others = new ArrayList<>();
	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Rises with every worker start, so each start gets its own start id.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < audio.length; i++) {
			audio[i] = (byte) (i * 7);
		}
		// Clears the static maps kept for both index names, so each test begins with nothing in
		// memory.
		AudioCacheService.putCacheMap(INDEX, null);
		AudioCacheService.putCacheMap("other.dat", null);
		// Port 0 lets the system pick a free port, which base reads back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(audio);
			}
		});
		server.createContext("/page.mp3", exchange -> {
			// An HTML answer with an HTML content type, used to check that a non-audio answer is
			// rejected.
			byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		// Sends half the file, then waits for the test before sending the rest
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(audio, 0, audio.length / 2);
				out.flush();
				// Waits up to ten seconds, until a test or tearDown counts release down or the
				// wait times out.
				release.await(10, TimeUnit.SECONDS);
				out.write(audio, audio.length / 2, audio.length - audio.length / 2);
			} catch (InterruptedException | IOException e) {
				// The client went away
			}
		});
		// A pooled executor, so a stalled /slow.mp3 handler does not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Frees any handler still waiting on release before the server stops.
		release.countDown();
		server.stop(0);
	}

	private AudioCacheService newService() {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Points the service at INDEX, the file the tests read back from disk.
		service.selectFile(INDEX);
		return service;
	}

	// Starts the worker services asked for so far, in order; collects the other intents
	private void runStarted() {
		Intent intent;
		// Drains the application's queue of started-service intents in the order they were sent.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Short class names begin with a dot for components in the app package, for example
			// .FileDownloader.
			String name = intent.getComponent() != null ? intent.getComponent().getShortClassName() : "";
			if (Arrays.asList(".FileDownloader", ".AudioCacheLoader", ".AudioCacheSaver", ".AudioCacheUpdater").contains(name)) {
				ServiceController<?> worker = workers.get(name);
				if (worker == null) {
					try {
						// Builds the worker from its name: .AudioCacheLoader becomes P +
						// AudioCacheLoader.
						worker = Robolectric.buildService(Class.forName(P + name.substring(1)).asSubclass(android.app.Service.class)).create();
					} catch (ClassNotFoundException e) {
						throw new AssertionError(e);
					}
					workers.put(name, worker);
				}
				// Delivers the intent through onStartCommand, as a startService call would.
				worker.withIntent(intent).startCommand(0, ++startId);
			} else {
				// Other targets, such as the player that an autoplay PendingIntent starts, are
				// only recorded for checks.
				others.add(intent);
			}
		}
	}

	// Runs the main looper and the started workers until done holds
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		// The ten-second limit makes a hung download fail the test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the main-thread work that was posted before any intents it queued are started.
			shadowOf(Looper.getMainLooper()).idle();
			runStarted();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Gives the background download threads time to make progress between rounds.
			Thread.sleep(10);
		}
	}

	private static AudioCacheMap readIndex(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// Parses the saved index with AudioCacheMap's own reader, so the check is on the file
			// and not on memory.
			return AudioCacheMap.read(in);
		}
	}

	private Intent downloadIntent(String url) {
		// An explicit intent to the service that carries the URL in FROM_URI.
		return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", url);
	}

	@Test
	public void downloadIntentStoresFileMarksItemSavedAndWritesIndex() throws Exception {
		AudioCacheService service = newService();
		String url = base + "/song.mp3";
		File index = app.getFileStreamPath(INDEX);
		// Calls onStartCommand directly; the next line checks that the service is already in the
		// foreground with the download notification.
		service.onStartCommand(downloadIntent(url), 0, 1);
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

		// Waits for both the index file and the in-memory state, since the two are updated at
		// different times.
		runUntil(() -> index.exists() && service.isFileCached(url));

		// Compares byte for byte with what the server sent.
		assertArrayEquals(audio, Files.readAllBytes(new File(service.getCachedFilePath(url)).toPath()));
		CacheItem item = service.getCacheItem(url);
		assertTrue(item.saved);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// Reading the file back checks the saved index, not just the service's memory.
		assertTrue(readIndex(index).isFileCached(url));
		// The download notification is removed once nothing is downloading
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception {
		AudioCacheService service = newService();
		String url = base + "/page.mp3";
		List<Intent> errors = new ArrayList<>();
		// The receiver matches only broadcasts whose categories are all in this filter.
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, filter);
		// The request is accepted even though the download fails later.
		assertTrue(service.download(url));

		runUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.ERROR);

		// Observers hear which item failed, and why
		Intent error = errors.get(errors.size() - 1);
		assertEquals(url, error.getStringExtra(P + "extra.FILE"));
		// The message names the type without its charset: the header text/html; charset=utf-8 is
		// expected as text/html.
		assertEquals(app.getString(R.string.download_unacceptable_type, "text/html"), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertFalse(service.isFileCached(url));
		// No partial file may remain at the path the cached file would have had.
		assertFalse(new File(service.getCachedFilePath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		AudioCacheService service = newService();
		String url = base + "/song.mp3";
		service.download(url);
		runUntil(() -> service.isFileCached(url));
		File file = new File(service.getCachedFilePath(url));
		assertTrue(file.exists());

		// The DELETE intent has no component; since onStartCommand is called directly, no target
		// is needed.
		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);

		// Waits, because the delete finishes only after onStartCommand has returned.
		runUntil(() -> !file.exists() && !service.isFileCached(url));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		AudioCacheService service = newService();
		String url = base + "/slow.mp3";
		service.download(url);
		// DOWNLOADING is reached while the server is still holding back the second half.
		runUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);

		service.cancelDownload(url);
		// Runs any worker intents the cancel queued before the rest of the file is sent, so the
		// cancel lands in the middle of the download.
		runStarted();
		// Lets the handler finish writing, or fail on a closed connection.
		release.countDown();

		runUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(service.isFileCached(url));
		assertFalse(new File(service.getCachedFilePath(url)).exists());
	}

	@Test
	public void indexIsLoadedAgainByNewService() throws Exception {
		String url = base + "/song.mp3";
		AudioCacheService first = newService();
		first.download(url);
		runUntil(() -> app.getFileStreamPath(INDEX).exists() && first.isFileCached(url));
		// Drops the in-memory map, so the second service has to read the index from disk.
		AudioCacheService.putCacheMap(INDEX, null);

		AudioCacheService second = newService();

		// Only a reload of the saved file can make this true.
		runUntil(() -> second.isFileCached(url));
		assertTrue(new File(second.getCachedFilePath(url)).exists());
	}

	@Test
	public void downloadAndPlayFiresAutoplayIntent() throws Exception {
		AudioCacheService service = newService();
		String url = base + "/song.mp3";
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
		// A PendingIntent for AudioService's play action; runStarted records it in others once the
		// cache service fires it.
		PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);

		service.enqueueDownload(url, false, true, autoplay);

		// Passes once the fired autoplay intent reaches the queue of started services.
		runUntil(() -> others.stream().anyMatch(i -> (P + "audio.action.PLAY").equals(i.getAction())));
		assertTrue(service.isFileCached(url));
	}

	@Test
	public void alreadyCachedDownloadLeavesNoNotification() throws Exception {
		AudioCacheService service = newService();
		String url = base + "/song.mp3";
		service.download(url);
		runUntil(() -> service.isFileCached(url));

		// A second download of a URL that is already cached is still accepted.
		assertTrue(service.download(url));

		// A condition that is already true gives exactly one round of looper and workers, so any
		// follow-up work runs.
		runUntil(() -> true);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theFirstSelectedFileKeepsWhatWasRecordedBefore() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Recorded before any index file has been selected.
		service.setItemSize("early.mp3", 5);

		// The first selection must keep what was recorded earlier instead of replacing the map.
		service.selectFile(INDEX);

		assertTrue(service.containsItem("early.mp3"));
	}

	@Test
	public void downloadForAnotherCacheIsWrittenByUpdater() throws Exception {
		// Built without newService so that other.dat is the first file selected.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.selectFile("other.dat");
		String url = base + "/slow.mp3";
		service.download(url);
		runUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);

		// Switches to a different index while the download is still stalled.
		service.selectFile(INDEX);
		release.countDown();

		File other = app.getFileStreamPath("other.dat");
		// The service leaves the foreground once nothing is downloading, which is after the
		// stalled file has finished.
		runUntil(() -> shadowOf(service).isForegroundStopped());
		// The finished item goes into the index it was started under, not the one selected now.
		assertTrue(readIndex(other).isFileCached(url));
		// The item also stays out of the map that is selected now.
		assertFalse(service.containsItem(url));
	}
}
