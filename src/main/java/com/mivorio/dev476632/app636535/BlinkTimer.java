package com.mivorio.dev476632.app636535;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval while running; the owner posts task once and sets running.
 */
final class BlinkTimer
{
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500L;
	boolean running;
	final Runnable task;

	BlinkTimer(final Runnable action)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				if (running)
				{
					action.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	void stop()
	{
		running = false;
		handler.removeCallbacks(task);
	}
}
