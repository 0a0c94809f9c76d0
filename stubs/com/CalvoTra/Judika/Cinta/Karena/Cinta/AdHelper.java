// Stand-in for the app's ad helper: this build has no ad network, so it shows no ad.
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper
{
	/** Would load an ad into the layout; the layout stays empty. */
	public static void loadAd(Activity activity, LinearLayout layout, AdFormat.Placement placement)
	{
	}

	/** Would refresh the shown ad; there is none. */
	public static void refresh()
	{
	}
}
