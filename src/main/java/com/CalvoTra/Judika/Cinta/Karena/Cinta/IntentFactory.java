package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.net.Uri;

/**
 * Gives the data Uri of the intent a web page's link starts.
 */
public class IntentFactory
{
	/**
	 * The link's Uri with its scheme in lower case (the scheme is kept, as the page's about:blank
	 * replay routes on it). The tag names the kind of link at the call site and changes nothing.
	 */
	public static Uri prepare(Uri uri, int tag)
	{
		return uri.normalizeScheme();
	}

	/** The Uri opened outside the app for a link that does not stay in the page. */
	public static Uri toExternal(Uri uri)
	{
		return uri.normalizeScheme();
	}
}
