/*
 * Drives a repeating callback on the main looper through a Runnable that reposts itself.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). A second start()
 * restarts the timer instead of adding another one.
 */
public class BlinkTimer
{
	private static final long PERIOD_MS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			// The next tick is posted after this one has run, so a slow tick delays the later ones
			// instead of queuing them up.
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		// Removing any pending loop first keeps at most one loop waiting.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, PERIOD_MS);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
