/*
 * Gives the application's label, either as a string id or as display text.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.content.Context;

/**
 * Names the source the user listens with, for share texts that have no track to name.
 */
public class ColorResolver
{
	/**
	 * The string id of the application's label, or 0 when the label is not a resource.
	 */
	public static int resolve(Context context)
	{
		// labelRes is 0 when the manifest label is a literal string, and getDisplayName then loads
		// that string through the package manager.
		return context.getApplicationInfo().labelRes;
	}

	public static String getDisplayName(Context context, int id)
	{
		if (id != 0)
			return context.getString(id);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
