/*
 * Turns the comma-separated status line from a streaming server's status page into an immutable
 * value. parse cuts out the HTML body text, splits it into six numbers and a title, and returns
 * null when it cannot. empty() gives one shared all-zero value, which callers test for by identity
 * rather than by its fields.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

/**
 * The status line of a SHOUTcast v1 server, as its /7.html page gives it inside the body:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
final class ShoutcastInfo {
	/**
	 * The single shared empty value; any other all-zero instance would fail the identity check
	 * that callers use.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** The stream status: non-zero while a source feeds the server. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbps. */
	final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The "no stream information" value; callers compare with it by identity. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The current song title; "" when the server names none. */
	String getDescription() {
		return songTitle;
	}

	/**
	 * Reads the status line out of a /7.html answer. Returns null when the text holds no such line
	 * (fewer than seven fields, or a count that is not a number).
	 */
	static ShoutcastInfo parse(String html) {
		String text = html;
		// The lower-case copy is used only to find the tags, so tag matching ignores case while
		// the text is still cut from the original and keeps its case.
		String lower = html.toLowerCase();
		int body = lower.indexOf("<body");
		if (body >= 0) {
			// The body text starts just after the closing > of the body tag; if there is no
			// </body>, the text runs to the end.
			int start = lower.indexOf('>', body) + 1;
			int end = lower.indexOf("</body", start);
			text = html.substring(start, end >= 0 ? end : html.length());
		}
		// The limit of 7 keeps any commas inside the song title: 1,1,5,100,3,128,A, B gives the
		// title "A, B".
		String[] fields = text.trim().split(",", 7);
		if (fields.length < 7)
			return null;
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				fields[6].trim());
	}
}
