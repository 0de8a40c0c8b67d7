package com.bradetro.j2me.button;

import java.util.Timer;
import java.util.TimerTask;

/**
 * TimerTask that runs a Runnable on its own Timer.
 */
public class PeriodicTask extends TimerTask {

    private Runnable task;
    private Timer timer;

    /**
     * Creates a task that runs immediately and then every interval milliseconds.
     */
    PeriodicTask(Runnable task, int interval) {
        this.task = task;

        this.timer = new Timer();
        // Runs at once, then repeats with a fixed delay of interval milliseconds.
        this.timer.schedule(this, 0L, interval);
    }

    public void run() {
        task.run();
    }

    void stop() {
        if (timer != null) {
            // Cancels both the task and its Timer. Nulling timer makes a second stop do nothing.
            cancel();
            timer.cancel();
            timer = null;
        }
    }
}
