/*
 * Colours are read through obtainStyledAttributes and resource ids through Theme.resolveAttribute.
 * getInactiveColor combines a given colour with the theme's disabledAlpha.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public class ThemeUtils
{
	/**
	 * The colour the attribute names in the theme, or black when it names none.
	 */
	public static int resolveColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, Color.BLACK);
		// Recycled only after the colour has been read; the array must not be used after this
		// call.
		values.recycle();
		return color;
	}

	/**
	 * The resource id the attribute names in the theme, or 0 when it names none.
	 */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points at another attribute gives
		// the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	public static Context themedContext(Context context, int themeRes)
	{
		// Lookups made through the returned context use themeRes as their theme.
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The theme's primary text colour, which the controls use when they are active.
	 */
	public static int getTextColor(Context context)
	{
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The active colour faded by the theme's disabled alpha, for controls that are off.
	 */
	public static int getInactiveColor(Context context, int activeColor)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		// 0.5 is used when the theme gives no disabledAlpha.
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		int faded = Math.round(Color.alpha(activeColor) * alpha);
		// Only the alpha byte changes: for opaque white 0xFFFFFFFF and an alpha of 0.5, 255 × 0.5
		// = 127.5 rounds to 128, which gives 0x80FFFFFF.
		return (activeColor & 0x00FFFFFF) | (faded << 24);
	}
}
