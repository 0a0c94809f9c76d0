/*
 * One atomic counter is shared by all threads, so the first call returns 1001, the next 1002, and
 * so on.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on every call, so no two PendingIntents of this
 * process are merged.
 */
public class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	public static int next()
	{
		return lastCode.incrementAndGet();
	}
}
