/*
 * Timer task that forwards every run to tick on its second constructor argument.
 */
package com.bradetro.j2me.menu;

import java.util.TimerTask;

public class MenuTimerTask extends TimerTask {
	MenuCanvas canvas;

	private final MenuCanvas owner;

	public MenuTimerTask(MenuCanvas c, MenuCanvas t) {
		owner = c;
		canvas = t;
	}

	public void run() {
		canvas.tick();
	}
}
