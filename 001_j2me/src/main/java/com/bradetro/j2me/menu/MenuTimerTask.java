package com.bradetro.j2me.menu;

import java.util.TimerTask;

/**
 * Forwards each java.util.Timer tick to target.onTimer on the timer's thread, not the UI thread.
 */
public class MenuTimerTask extends TimerTask {

    MenuScreen target;
    private final MenuScreen owner;

    public MenuTimerTask(MenuScreen owner, MenuScreen menuscreen) {
        this.owner = owner;
        target = menuscreen;
    }

    public void run() {
        target.onTimer();
    }
}
