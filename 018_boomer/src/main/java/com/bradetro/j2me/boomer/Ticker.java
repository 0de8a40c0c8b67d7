package com.bradetro.j2me.boomer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The game loop: calls BoomerCanvas.tick about every 100 ms on its own Timer. The game counts
 * time in these ticks (10 a second for the game-over countdown, 3 for a 300 ms vibration).
 */
public class Ticker extends TimerTask
{
	BoomerCanvas canvas;
	Timer timer;

	Ticker(BoomerCanvas canvas)
	{
		this.canvas = canvas;
		timer = new Timer();
		timer.schedule(this, 0L, 100L);
	}

	public void run()
	{
		canvas.tick();
	}

	/**
	 * Ends the timer's thread; a second call does nothing.
	 */
	void stop()
	{
		if (timer == null)
		{
			return;
		}
		cancel();
		timer.cancel();
		timer = null;
	}
}
