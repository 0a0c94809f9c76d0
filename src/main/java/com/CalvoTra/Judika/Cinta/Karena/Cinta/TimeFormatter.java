/*
 * Integer division drops the leftover milliseconds, so 59999 shows as 0:59 and 3725000 shows as
 * 1:02:05.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public class TimeFormatter
{
	public static String format(int millis)
	{
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
