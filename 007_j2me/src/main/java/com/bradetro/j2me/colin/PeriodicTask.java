/*
 * Runs the given action on its own Timer thread, starting at once and repeating with a fixed delay
 * of interval milliseconds.
 */
package com.bradetro.j2me.colin;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTask extends TimerTask {

    private Runnable action;
    private Timer timer;

    PeriodicTask(Runnable action, int interval) {
        this.action = action;
        timer = new Timer();
        timer.schedule(this, 0L, interval);
    }

    @Override
    public void run() {
        action.run();
    }
    
    /**
     * Cancels both task and timer; clearing timer makes later calls do nothing, and a cancelled
     * task cannot be scheduled again.
     */
    void cancelTimer() {
        if (timer != null) {
            cancel();
            timer.cancel();
            timer = null;
        }
    }
    
}
