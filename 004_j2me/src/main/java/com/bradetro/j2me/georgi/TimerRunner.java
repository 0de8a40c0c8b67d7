package com.bradetro.j2me.georgi;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple timer which executes a specified {@link Runnable} in specified interval
 * using the {@link Timer} class.
 *
 */
public class TimerRunner extends TimerTask {
    /** {@link Runnable} to be executed. */
    private Runnable root;
    /** {@link Timer} that executes the {@link Runnable}. */
    private Timer timer;

    /**
     * @param root       {@link Runnable} to be executed
     * @param msInterval interval in milliseconds
     */
    public TimerRunner(Runnable root, int msInterval) {
        this.root = root;
        timer = new Timer();
        // Starts at once and repeats with a fixed delay on this Timer's own thread; a TimerTask
        // can be scheduled only once, so each instance runs one schedule.
        timer.schedule(this, 0L, msInterval);
    }

    public void run() {
        root.run();
    }
}
