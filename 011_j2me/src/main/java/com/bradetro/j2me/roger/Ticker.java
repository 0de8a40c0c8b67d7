/*
 * Repeats an action on a dedicated java.util.Timer every interval milliseconds, starting at once;
 * stop cancels task and timer.
 */
package com.bradetro.j2me.roger;

import java.util.Timer;
import java.util.TimerTask;

public class Ticker extends TimerTask {
	private Runnable action;
	private Timer timer;

	Ticker(Runnable action, int interval) {
		this.action = action;
		timer = new Timer();
		timer.schedule(this, 0, interval);
	}

	public void run() {
		action.run();
	}

	void stop() {
		if (timer != null) {
			cancel();
			timer.cancel();
			timer = null;
		}
	}
}
