/*
 * Looks up a live stream's status in the background. doInBackground derives the server's /7.html
 * address from the stream URL, reads at most about 64 KB of it and has ShoutcastInfo.parse read
 * the text. Failures go through fail, which records a body and code in fields and returns null.
 * onPostExecute reads those fields on the main thread to decide whether onError precedes onLoaded.
 * One instance serves one lookup.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream's SHOUTcast v1 server from its /7.html page. The callback
 * runs on the main thread. On failure onError comes first and onLoaded then gets null, so the
 * caller always hears the end of the lookup.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoLoader {

	interface Callback {
		void onLoaded(ShoutcastInfo info);

		/**
		 * @param body the server's answer for ERROR_NOT_STATUS and ERROR_HTTP_STATUS, else null
		 * @param code one of the ERROR_ codes
		 */
		void onError(String body, int code);
	}

	/** The server answered, but not with a status line (e.g. a page of another server). */
	static final int ERROR_NOT_STATUS = -1;
	/** No answer: the address is bad or the connection failed. */
	static final int ERROR_CONNECTION = -2;
	/** The server answered with an HTTP error status. */
	static final int ERROR_HTTP_STATUS = -3;

	/**
	 * Applied separately to connecting and to each read, so a slow server may take longer than 15
	 * s in all.
	 */
	private static final int TIMEOUT_MS = 15000;

	private final Callback callback;
	private String errorBody;
	/**
	 * Zero means success, as every ERROR_ code is negative; AsyncTask makes values written in
	 * doInBackground visible in onPostExecute.
	 */
	private int errorCode;

	MetadataFetchTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			// A URL whose scheme is not http or https gives a connection that is no
			// HttpURLConnection; the cast throws and is reported as ERROR_CONNECTION.
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A SHOUTcast v1 server gives the page only to a browser; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int status = connection.getResponseCode();
			// Any status outside 200 to 299 is an error: 404 / 100 is 4, while 204 / 100 is 2.
			if (status / 100 != 2) {
				InputStream error = connection.getErrorStream();
				// With no error stream the body is "" rather than null, so the caller can tell
				// this case from ERROR_CONNECTION.
				return fail(error != null ? read(error) : "", ERROR_HTTP_STATUS);
			}
			String body = read(connection.getInputStream());
			ShoutcastInfo info = ShoutcastInfo.parse(body);
			return info != null ? info : fail(body, ERROR_NOT_STATUS);
		} catch (IOException | RuntimeException e) {
			// A malformed URL, a timeout and the failed cast all end here, with no body.
			return fail(null, ERROR_CONNECTION);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private ShoutcastInfo fail(String body, int code) {
		errorBody = body;
		errorCode = code;
		return null;
	}

	/** Reads at most 64 KB: a status page is tiny, and a server streaming audio never ends. */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			// The size is checked before each read, so up to 4095 bytes past the cap may be kept:
			// at 65535 bytes one more read of 4096 gives 69631.
			while (out.size() < 65536 && (n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// onError comes first so the caller has the error before onLoaded(null) ends the lookup.
		if (errorCode != 0)
			callback.onError(errorBody, errorCode);
		callback.onLoaded(info);
	}
}
