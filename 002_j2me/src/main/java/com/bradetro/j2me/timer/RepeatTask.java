/*
 * Runs a Runnable repeatedly at a fixed period on its own Timer, starting at construction. stop
 * cancels the task and the timer.
 */
package com.bradetro.j2me.timer;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatTask extends TimerTask {
	private Timer timer;
	private Runnable action;

	public RepeatTask(Runnable action, int period)
	{
		this.action = action;
		timer = new Timer();
		// The delay is 0, so the first run happens right away.
		timer.schedule(this, 0, period);
	}

	public void run() {
		action.run();
	}
	
	public void stop() {
		if (timer == null)
			return;

		cancel();
		timer.cancel();
		timer = null;
	}
}
