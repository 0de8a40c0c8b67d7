/*
 * Runs the given Runnable on its own Timer, first at once and then every delay milliseconds, from
 * construction until cancelTimer stops it.
 */
package com.bradetro.j2me.luke;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatingTask extends TimerTask {
	private Runnable task;
	private Timer timer;
	RepeatingTask(Runnable task, int delay) {
		this.task = task;
		timer = new Timer();
		timer.schedule(this, 0, delay);
	}

	public void run() {
		task.run();
	}

	void cancelTimer() {
		if (timer == null) {
			return;
		}
		cancel();
		timer.cancel();
		// Clearing the timer makes any later cancelTimer call return early.
		timer = null;
	}

}
