/*
 * Tests the track info dialog on the three screens. A row's "Track info" item is simulated as a
 * menu item in group 6 whose item id is the row index. The lookup runs as an AsyncTask whose
 * executor is replaced so the work runs inline, and the resulting dialog is fetched as the latest
 * one shown. Tag values come from ShadowMediaMetadataRetriever, keyed by the data source "asset"
 * that every asset descriptor maps to. Stream rows point at a local HTTP server that gives a fixed
 * status and body, which the screens parse into the status text or keep as lastBadHtml.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * The dialog's multi-line texts are joined with the platform line separator.
	 */
	private static final String SEP = System.getProperty("line.separator");

	private PlaybackHarness harness;
	private HttpServer server;
	private String requestedPath;

	@Before
	public void setUp()
	{
		harness = new PlaybackHarness(PlaybackHarness.DURATION);
		// Every asset descriptor reads as the data source "asset".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	private ActivityController<? extends Activity> start(Class<? extends Activity> type) throws Exception
	{
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		harness.deliver();
		return controller;
	}

	private static AudioItem item(Activity activity, int index)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The tests edit the returned item and expect the dialog to show the edit.
		return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(index);
	}

	/** Picks "Track info" in a row's context menu. */
	private static void pickTrackInfo(Activity activity, int index)
	{
		RoboMenuItem menuItem = new RoboMenuItem();
		// Group 6 selects "Track info", and the item id carries the row index. No real menu is
		// built.
		menuItem.setGroupId(6);
		menuItem.setItemId(index);
		activity.onContextItemSelected(menuItem);
	}

	/** Picks "Track info" for a row and returns the dialog shown at the end. */
	private Dialog trackInfo(Activity activity, int index) throws Exception
	{
		// Running tasks inline means the lookup has finished by the time pickTrackInfo and
		// deliver() return.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		pickTrackInfo(activity, index);
		harness.deliver();
		// If no new dialog was shown, this gives an earlier one.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static boolean shown(Dialog dialog, int id)
	{
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Serves every path with this status and body; the stream lives at /;stream.mp3. */
	private String serve(int status, String body) throws Exception
	{
		// Port 0 lets the system choose a free port. The server listens on loopback only.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The context "/" matches every path. The last requested path is kept, for example
			// "/7.html".
			requestedPath = exchange.getRequestURI().getPath();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The declared length is the UTF-8 byte count, so the body is sent in full.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private static AudioItem makeStream(Activity activity, int index, String url)
	{
		AudioItem item = item(activity, index);
		// The item is changed in place, so the screen treats the row as a stream at this URL.
		item.mediaType = AudioItem.MediaType.STREAM;
		item.url = url;
		return item;
	}

	@Test
	public void anAssetsTagsAreShownAndEmptyRowsHidden() throws Exception
	{
		DataSource asset = DataSource.toDataSource("asset");
		// Only artist and year are set, so the album rows stay empty.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		for (Class<? extends Activity> type : new Class[] {Audio548754.class, Audio548762.class, Audio619879.class})
		{
			Activity activity = start(type).get();
			AudioItem item = item(activity, 0);
			Dialog dialog = trackInfo(activity, 0);
			assertTrue(type.getSimpleName(), dialog.isShowing());
			assertEquals(item.title, text(dialog, R.id.title_text));
			assertEquals("The Testers", text(dialog, R.id.artist_text));
			assertEquals("1999", text(dialog, R.id.year_text));
			assertEquals(item.description, text(dialog, R.id.description_text));
			// No album tag and no stream: those rows are hidden.
			assertFalse(shown(dialog, R.id.album_heading));
			assertFalse(shown(dialog, R.id.album_line));
			assertFalse(shown(dialog, R.id.album_text));
			assertFalse(shown(dialog, R.id.shoutcast_text));
		}
	}

	@Test
	public void withoutTagsAudio548754ShowsTheItemsOwnFields() throws Exception
	{
		Activity activity = start(Audio548754.class).get();
		// No tags are registered in this test, so the dialog falls back to the item's own artist,
		// and the year row is hidden.
		item(activity, 0).artist = "Listed Artist";
		Dialog dialog = trackInfo(activity, 0);
		assertEquals("Listed Artist", text(dialog, R.id.artist_text));
		assertFalse(shown(dialog, R.id.year_text));
	}

	@Test
	public void theInfoDialogSurvivesRotation() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ActivityController<? extends Activity> controller = start(Audio619879.class);
		String title = item(controller.get(), 0).title;
		trackInfo(controller.get(), 0);
		// The info dialog must come back on the new screen, with the album row filled from its
		// tag.
		controller.recreate();
		harness.deliver();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, text(dialog, R.id.title_text));
		assertEquals("Tones", text(dialog, R.id.album_text));
	}

	/**
	 * A rotation during the lookup, while the list is loaded again: the progress dialog that the
	 * system restores (id 3 on each screen) takes the lookup up again and ends in the info dialog.
	 */
	@Test
	public void aLookupCutOffByRotationEndsInTheInfoDialog() throws Exception
	{
		for (Class<? extends Activity> type : new Class[] {Audio548754.class, Audio548762.class, Audio619879.class})
		{
			ActivityController<? extends Activity> controller = start(type);
			String title = item(controller.get(), 0).title;
			// This executor drops the task, so the lookup never runs before the rotation.
			// Restoring the inline executor lets the restarted lookup finish during deliver().
			ShadowPausedAsyncTask.overrideExecutor(task -> { });
			pickTrackInfo(controller.get(), 0);
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			controller.recreate();
			// The call does what the system does when it restores the progress dialog with id 3.
			controller.get().showDialog(3);
			harness.deliver();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(type.getSimpleName(), dialog.isShowing());
			assertEquals(title, text(dialog, R.id.title_text));
		}
	}

	@Test
	public void aStreamShowsItsServersStatus() throws Exception
	{
		// The body's fields give 12 and 10 for the current listeners, 40 for the peak, 100 for the
		// maximum, 128 for the bitrate, and the song text. The assertion below expects the online
		// status.
		String url = serve(200, "<html><head></head><body>12,1,40,100,10,128,Some Artist - Some Song</body></html>");
		for (Class<? extends Activity> type : new Class[] {Audio548754.class, Audio548762.class, Audio619879.class})
		{
			Activity activity = start(type).get();
			AudioItem item = makeStream(activity, 1, url);
			Dialog dialog = trackInfo(activity, 1);
			// The screens request /7.html on the stream's host and ignore the stream's own path.
			assertEquals("/7.html", requestedPath);
			// The title row holds the item's title, two line separators, and then the song.
			assertEquals(type.getSimpleName(), item.title + SEP + SEP + "Some Artist - Some Song", text(dialog, R.id.title_text));
			assertEquals(activity.getString(R.string.metadata_status_online) + SEP
					+ activity.getString(R.string.metadata_current_listeners, 12, 10) + SEP
					+ activity.getString(R.string.metadata_peak_listeners, 40) + SEP
					+ activity.getString(R.string.metadata_max_listeners, 100) + SEP
					+ activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
			assertFalse(shown(dialog, R.id.artist_text));
		}
	}

	@Test
	public void anErrorAnswerIsKeptAndTheTitleShown() throws Exception
	{
		// An HTTP error (code -3)
		String notFound = "<html><body>404 Not Found</body></html>";
		Audio619879 third = (Audio619879) start(Audio619879.class).get();
		AudioItem item = makeStream(third, 1, serve(404, notFound));
		Dialog dialog = trackInfo(third, 1);
		// The body of the 404 answer is kept as lastBadHtml.
		assertEquals(notFound, third.lastBadHtml);
		// When the lookup fails, the title row still shows the item's title, and the status row is
		// hidden.
		assertEquals(item.title, text(dialog, R.id.title_text));
		assertFalse(shown(dialog, R.id.shoutcast_text));
		// The first server is stopped here, because serve() overwrites the field that tearDown
		// stops.
		server.stop(0);

		// A page that holds no status line (code -1)
		String page = "<html><body>Welcome</body></html>";
		Audio548762 second = (Audio548762) start(Audio548762.class).get();
		makeStream(second, 1, serve(200, page));
		trackInfo(second, 1);
		// A 200 answer with no status line is kept in the same way.
		assertEquals(page, second.lastBadHtml);
	}
}
