/*
 * onHandleIntent reads three extras and hands them to addToMediaStore. That method picks the
 * public folder and the media flag from the sound type, then works out the extension, MIME type
 * and file name from the item's URL and title. From Android 10 it inserts a pending media row and
 * streams the source into it. On older releases it writes the file into the public folder and then
 * inserts a row that points at it. open chooses the source stream, and the outcome goes out as a
 * process-local broadcast.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies AUDIO_ITEM (an asset under AUDIO_FOLDER, a file, or a remote file) into shared
 * storage's Ringtones, Notifications or Alarms folder as RINGTONE_TYPE asks (a RingtoneManager
 * type), adds it to the media store flagged as that kind of sound, and makes it the default sound
 * of that type. Broadcasts RINGTONE_SET when done and ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix of the extras and of both result actions, so senders and receivers have to use
	 * exactly these strings.
	 */
	private static final String PREFIX = "com.CalvoTra.Judika.Cinta.Karena.Cinta.SetRingtoneService.";


	public SetRingtoneService() {
		super("SetRingtoneService");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type gives 0, which none of the three cases match, so addToMediaStore throws
		// and ERROR is broadcast.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		// Starts as ERROR so that any exception below leaves it unchanged; only a full run
		// switches it to RINGTONE_SET.
		String result = "ERROR";
		try {
			Uri uri = addToMediaStore(item, folder, type);
			// Runs only after the file and its media row exist, so the default sound is never
			// pointed at a row that failed to be written.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			// Reported as ERROR; a SecurityException means settings cannot be written
		}
		Intent broadcast = new Intent(PREFIX + result);
		// LocalBroadcastManager delivers an intent only if every one of its categories is in the
		// receiver's filter, so receivers must list CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}


	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String flag;
		// Each type gives the public folder and the media flag, and any other type is rejected
		// before anything is written.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				throw new IOException("Unknown sound type " + type);
		}

		String path = Uri.parse(item.url).getPath();
		// The URL helper reads the extension from the URL text; for example, a URL ending in
		// song.MP3?x=1 gives mp3.
		String extension = MimeTypeMap.getFileExtensionFromUrl(item.url).toLowerCase(Locale.US);
		// Used only when the helper returns nothing, and only if the last dot lies in the last
		// path segment: /music/My Song.OGG gives ogg, while /a.d/track gives no extension.
		if (extension.length() == 0 && path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
			extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// An empty or unknown extension falls back to audio/mpeg.
		if (mimeType == null) {
			mimeType = "audio/mpeg";
		}
		// An empty or missing title falls back to the last segment of the URL path.
		String title = item.title != null && item.title.length() > 0 ? item.title : new File(String.valueOf(path)).getName();
		// Characters that file names cannot hold become underscores; for example, the title a/b:c
		// with extension mp3 gives a_b_c.mp3, and with no extension no dot is added.
		String name = title.replaceAll("[\\\\/:*?\"<>|]", "_") + (extension.length() > 0 ? "." + extension : "");

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// All four kinds are cleared first and then only the chosen flag is set, so the row is
		// marked as exactly one kind of sound.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		values.put(flag, true);
		ContentResolver resolver = getContentResolver();

		// From Android 10 the file goes through the media store under a relative path; older
		// releases write straight into the public folder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// IS_PENDING keeps the row hidden from other apps until the copy has finished and the
			// flag is cleared below.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
			if (uri == null) {
				throw new IOException("Not added to the media store");
			}
			try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
				copy(in, out);
			} catch (IOException | RuntimeException e) {
				// A failed copy deletes the half-written row so that no broken entry is left, then
				// rethrows so the service reports ERROR.
				resolver.delete(uri, null, null);
				throw e;
			}
			ContentValues published = new ContentValues();
			published.put(MediaStore.MediaColumns.IS_PENDING, 0);
			// Clearing IS_PENDING makes the finished file visible.
			resolver.update(uri, published, null, null);
			return uri;
		}

		File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		// The result of mkdirs is not checked; if the folder is still missing, opening the output
		// stream throws an IOException.
		target.getParentFile().mkdirs();
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
			copy(in, out);
		}
		// On these releases the DATA column is what ties the row to the file just written.
		values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
		// Chooses the internal or the external audio table from the file's path.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
		// An earlier row for the same file is replaced
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { target.getAbsolutePath() });
		Uri uri = resolver.insert(table, values);
		if (uri == null) {
			throw new IOException("Not added to the media store");
		}
		return uri;
	}


	// An asset is looked up under the playlist's folder, as the screens do
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Picks the source in this order: an asset, then a plain file path when the URL has no
		// scheme, then an http or https stream, and otherwise the content resolver.
		if (item.isAsset()) {
			String path = item.url;
			// An empty folder uses the URL as the asset path unchanged; otherwise folder Audio1
			// and track a.mp3 give Audio1/a.mp3.
			if (!"".equals(folder)) {
				path = folder + "/" + path;
			}
			return getAssets().open(path);
		}
		Uri uri = Uri.parse(item.url);
		String scheme = uri.getScheme();
		if (scheme == null) {
			return new FileInputStream(item.url);
		}
		if (scheme.equals("http") || scheme.equals("https")) {
			return new URL(item.url).openStream();
		}
		return getContentResolver().openInputStream(uri);
	}


	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16384];
		int count;
		// Copies until read returns -1; a read may return fewer bytes than the buffer holds, so
		// only count bytes are written each time.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
