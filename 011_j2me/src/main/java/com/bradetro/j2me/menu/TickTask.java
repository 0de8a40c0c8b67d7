/*
 * Timer task whose run calls tick on the MenuCanvas it was given.
 */
package com.bradetro.j2me.menu;

import java.util.TimerTask;

public class TickTask extends TimerTask {
	MenuCanvas canvas;

	public TickTask(MenuCanvas outer, MenuCanvas mc) {
		canvas = mc;
	}

	public void run() {
		canvas.tick();
	}
}
