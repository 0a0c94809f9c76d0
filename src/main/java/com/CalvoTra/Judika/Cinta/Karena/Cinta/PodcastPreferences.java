/*
 * Fixes the player type rather than reading any stored setting, and ignores the context it is
 * given.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.content.Context;

/**
 * Player settings. There is one player type, so every screen gets STREAM.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
