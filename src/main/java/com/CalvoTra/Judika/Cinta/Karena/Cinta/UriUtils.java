/*
 * Each helper looks only at a URI's scheme or its string form, and the scheme tests are
 * case-sensitive exact matches.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.net.Uri;

/**
 * Tests and texts for the links of a web page.
 */
public class UriUtils
{
	/** A link to one of the app's own screens (see IntentLauncher.openAppLink). */
	public static boolean isAppLink(Uri uri)
	{
		return "andromo".equals(uri.getScheme());
	}

	/** The number of a tel: link as dialer data (a "//" some pages write after "tel:" dropped). */
	public static Uri toDialUri(Uri uri)
	{
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//"))
			number = number.substring(2);
		return Uri.parse("tel:" + number);
	}

	/** A page shipped in the app (file:), which stays in the web view. */
	public static boolean isLocalUri(Uri uri)
	{
		return "file".equals(uri.getScheme());
	}

	/** The link as shown in a message. */
	public static String describe(Uri uri)
	{
		return uri.toString();
	}

	/** A local page's description shortened to its file name. */
	public static String format(String description)
	{
		return description.substring(description.lastIndexOf('/') + 1);
	}
}
