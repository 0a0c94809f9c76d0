/*
 * Builds and starts the intents for a web page's links. Plain URLs go to other apps, and message
 * links get a send or view intent. App links are resolved by reflection to one of this package's
 * activities.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents of a web page's links.
 */
public class IntentLauncher
{
	/**
	 * The extra key under which openAppLink passes the page path to the opened screen.
	 */
	static final String NAVIGATION_PAGE = "com.CalvoTra.Judika.Cinta.Karena.Cinta.NAVIGATION_PAGE";

	/** Opens the URL in another app; throws ActivityNotFoundException when none takes it. */
	public static void openUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The intent of a message link: smsto: writes to the number, sms: views it. */
	public static Intent createIntent(Uri uri, String scheme)
	{
		// The scheme is compared exactly, so any value but "smsto", null included, gives
		// ACTION_VIEW.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens an app link, andromo://Screen/page: Screen is one of the app's activities, and a page
	 * after it is handed over as the NAVIGATION_PAGE extra (a path under the screen's assets).
	 * Returns false when no such screen exists or it cannot be started.
	 */
	public static boolean openAppLink(Activity activity, Uri uri)
	{
		Class<?> screen;
		try
		{
			screen = Class.forName(IntentLauncher.class.getPackage().getName() + "." + uri.getHost());
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
		Intent intent = new Intent(activity, screen);
		String page = uri.getPath();
		// A bare "/" or an empty path adds no extra; a page keeps its leading slash, e.g.
		// "/about.html".
		if (page != null && page.length() > 1)
			intent.putExtra(NAVIGATION_PAGE, page);
		try
		{
			// A class that exists but is no registered activity throws here and yields false.
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
		return true;
	}
}
