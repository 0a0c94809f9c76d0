/*
 * Streams a remote file to local storage on the IntentService worker thread, with
 * AudioCacheService following along through broadcasts. onStartCommand records cancel times in a
 * concurrent map. The worker checks that map before starting and after every read, so a cancel
 * takes effect between buffers. download opens the connection with timeouts, rejects non-2xx codes
 * and listed MIME types, copies into a .part file while sending throttled progress, and moves the
 * result into place. Every path ends with one outcome broadcast and the removal of the part file.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the service's worker thread, and tells
 * AudioCacheService through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR)
 * that echo the request's extras. The file is written next to TO_PATH and renamed to it once
 * complete. A CANCEL is taken in onStartCommand, so it reaches the download running before it:
 * every request for its url made at or before its TIMESTAMP is dropped.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.CalvoTra.Judika.Cinta.Karena.Cinta.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

	// Time between two PROGRESS broadcasts of one download
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * Holds the latest cancel time per url. It is written on the main thread and read on the
	 * worker thread, hence the concurrent map. Entries are never removed, so a cancel keeps
	 * covering later requests whose TIMESTAMP is not newer.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();


	public FileDownloader() {
		super("FileDownloader");
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel without TIMESTAMP uses the current time, which covers every request made up
			// to now.
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		// The cancel also goes through the queue, so the service stops only after its last start
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_CANCEL.equals(intent.getAction())) {
			download(intent);
		}
	}


	private boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancelTimes.get(url);
		// For example, a cancel at 1000 drops requests stamped 900 or 1000 but not 1100.
		return cancelTime != null && cancelTime >= timestamp;
	}


	private void download(Intent request) {
		String url = request.getStringExtra(EXTRA_FROM_URI);
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		// A request without TIMESTAMP gets 0, so any cancel for its url drops it.
		long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		if (isCancelled(url, timestamp)) {
			broadcast("CANCELLED", request);
			return;
		}
		broadcast("DOWNLOADING", request);

		File target = new File(toPath);
		File part = new File(toPath + ".part");
		URLConnection connection = null;
		try {
			connection = new URL(url).openConnection();
			// That is 15 s to connect and 30 s between reads; a stall beyond either throws an
			// IOException that becomes ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				// For example, 200 and 206 pass, while 404 gives 4 and is reported along with the
				// code.
				if (code / 100 != 2) {
					error(request, getString(R.string.download_http_error, code));
					return;
				}
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null) {
				// For example, "audio/MPEG; charset=x" becomes "audio/mpeg" before the comparison.
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mimeType)) {
					error(request, getString(R.string.download_unacceptable_type, mimeType));
					return;
				}
			}
			// An unknown length of -1 is sent as 0 in TOTAL_BYTES.
			long total = Math.max(connection.getContentLengthLong(), 0);

			long bytes = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after every read, so a cancel stops the download within one buffer
					// of at most 16 KB.
					if (isCancelled(url, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always sends PROGRESS, and
					// later chunks send it at most every 500 ms.
					if (now - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = now;
						Intent progress = newBroadcast("PROGRESS", request);
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			if (cancelled) {
				part.delete();
				broadcast("CANCELLED", request);
				return;
			}
			// An old target is deleted first, because File.renameTo is not guaranteed to replace
			// an existing file.
			if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
				throw new IOException("Unable to write " + toPath);
			}
			broadcast("DOWNLOADED", request);
		} catch (IOException e) {
			error(request, e.toString());
		} finally {
			// Runs on every exit, including the early returns for HTTP and MIME type errors. After
			// a successful rename the part file is already gone.
			part.delete();
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}


	private void error(Intent request, String message) {
		Intent error = newBroadcast("ERROR", request);
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}


	private void broadcast(String name, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(name, request));
	}


	private static Intent newBroadcast(String name, Intent request) {
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carrying every request extra lets receivers match the broadcast to its download by url
		// and path.
		intent.putExtras(request.getExtras());
		return intent;
	}
}
