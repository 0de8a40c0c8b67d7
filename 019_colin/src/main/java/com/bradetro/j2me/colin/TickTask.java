/*
 * A TimerTask that runs one tick of the canvas passed as the second constructor argument each time
 * its Timer fires.
 */
package com.bradetro.j2me.colin;

import java.util.TimerTask;

public class TickTask extends TimerTask {
    
	MenuCanvas engine;
	private final MenuCanvas owner;

    public TickTask(MenuCanvas owner, MenuCanvas canvas) {
        this.owner = owner;
        this.engine = canvas;
    }

    public void run() {
        engine.tick();
    }
}
