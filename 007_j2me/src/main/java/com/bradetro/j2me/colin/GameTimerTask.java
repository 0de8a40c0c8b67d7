package com.bradetro.j2me.colin;

import java.util.TimerTask;

/**
 * Runs target.tick() on the Timer's own background thread.
 */
public class GameTimerTask extends TimerTask {
    Callback target;
    private final Callback owner;

    public GameTimerTask(Callback owner, Callback target) {
        this.owner = owner;
        this.target = target;
    }

    public void run() {
        this.target.tick();
    }
}
