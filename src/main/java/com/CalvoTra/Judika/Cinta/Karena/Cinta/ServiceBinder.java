/*
 * A client in the same process reaches the service through serviceRef. The binder keeps no strong
 * reference, so holding the binder does not keep the service alive.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a client that
 * outlives the service gets null from serviceRef.get().
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
