package com.bradetro.j2me.menu;

import java.util.TimerTask;

/**
 * Forwards each java.util.Timer tick to target.tick on the timer's thread, not the UI thread.
 */
public class MenuTimerTask extends TimerTask {

    MenuCanvas target;
    private final MenuCanvas owner;

    public MenuTimerTask(MenuCanvas owner, MenuCanvas menuscreen) {
        this.owner = owner;
        target = menuscreen;
    }

    public void run() {
        target.tick();
    }
}
