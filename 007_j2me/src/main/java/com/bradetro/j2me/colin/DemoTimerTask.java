/*
 * Timer task whose run calls onPauseHook on its target DemoCanvas to start the demo.
 */
package com.bradetro.j2me.colin;

import java.util.TimerTask;

public class DemoTimerTask extends TimerTask {
    public DemoCanvas target;
    private final DemoCanvas owner;

    public DemoTimerTask(DemoCanvas owner, DemoCanvas target) {
        this.owner = owner;
        this.target = target;
    }

    public void run() {
        this.target.onPauseHook();
    }
}
