/*
 * Tests SetRingtoneService against a content provider registered for the "media" authority, which
 * keeps inserted rows and the bytes written to them in static maps. The intent's extras and the
 * reply actions all start with the prefix P. The service answers by local broadcast, RINGTONE_SET
 * or ERROR, and the receiver set up in setUp stores the action with the prefix removed. runService
 * starts the service and then polls the main looper until a result is recorded, failing after 10
 * seconds.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService against a stand-in media store provider (also used by CacheScreensTest,
 * which sets sounds from the screens' assets).
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * This prefix is shared by the extra keys and the broadcast actions.
	 */
	private static final String P = "com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.";

	/** The media store: rows and the bytes written to each, by id. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * The maps are static so the tests can read them. setUp clears them, since they outlive a
		 * test.
		 */
		static final Map<String, ContentValues> rows = new HashMap<>();
		static final Map<String, ByteArrayOutputStream> files = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids count up from 1, so the first insert gives a row URI ending in "/1".
			String id = String.valueOf(rows.size() + 1);
			// The values are copied so that later changes to the caller's object do not alter the
			// stored row.
			rows.put(id, new ContentValues(values));
			files.put(id, new ByteArrayOutputStream());
			Uri row = ContentUris.withAppendedId(uri, Long.parseLong(id));
			// After this, opening an output stream on the row's URI returns that row's buffer, so
			// the bytes the service writes are kept for comparison.
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> files.get(id));
			return row;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// The row must already exist. Values are merged into it, and the count is always
			// reported as 1.
			rows.get(uri.getLastPathSegment()).putAll(values);
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return rows.remove(uri.getLastPathSegment()) != null ? 1 : 0;
		}

		@Override
		public String getType(Uri uri) {
			ContentValues row = rows.get(uri.getLastPathSegment());
			// The MIME type comes from the stored row. An unknown id gives null.
			return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gives null.
			return null;
		}
	}

	private Application app;
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		MediaProvider.rows.clear();
		MediaProvider.files.clear();
		// "media" is MediaStore's authority, so the service's MediaStore URIs resolve to this
		// provider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action without the prefix is stored, for example "RINGTONE_SET".
				results.add(intent.getAction().substring(P.length()));
			}
		}, filter());
	}

	private static IntentFilter filter() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private void runService(Intent intent) throws InterruptedException {
		// The service gets the command with flags 0 and start id 1.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		// The result arrives after startCommand returns. Each pass sleeps 10 ms and then idles the
		// main looper so posted broadcasts are delivered, and the assertion fails with "timed out"
		// once the deadline passes.
		while (results.isEmpty()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A track that is a file (not an asset) is copied from its path. */
	@Test
	public void fileTrackBecomesDefaultSound() throws Exception {
		byte[] sound = new byte[5000];
		for (int i = 0; i < sound.length; i++) {
			// The values wrap modulo 256, for example 200 becomes -56, so a truncated or
			// misaligned copy fails the byte comparison.
			sound[i] = (byte) i;
		}
		File source = new File(app.getFilesDir(), "tone.mp3");
		Files.write(source.toPath(), sound);
		AudioItem item = new AudioItem();
		item.url = source.getPath();
		item.title = "Tone";
		// The FILE type makes the service read the url as a path on disk.
		item.mediaType = AudioItem.MediaType.FILE;

		runService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", "").putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));

		assertEquals("RINGTONE_SET", results.get(0));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		// The default alarm URI names the inserted row by its last path segment.
		ContentValues row = MediaProvider.rows.get(uri.getLastPathSegment());
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// The display name is built from the title plus ".mp3".
		assertEquals("Tone.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		// IS_PENDING is 0 once the write has finished.
		assertEquals(Integer.valueOf(0), row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		assertArrayEquals(sound, MediaProvider.files.get(uri.getLastPathSegment()).toByteArray());
	}

	@Test
	public void missingTrackBroadcastsError() throws Exception {
		AudioItem item = new AudioItem();
		// The path names a file that is never written.
		item.url = new File(app.getFilesDir(), "gone.mp3").getPath();
		item.mediaType = AudioItem.MediaType.FILE;
		runService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));

		assertEquals("ERROR", results.get(0));
		// Failing on a missing source leaves no row behind and no default set.
		assertTrue(MediaProvider.rows.isEmpty());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
