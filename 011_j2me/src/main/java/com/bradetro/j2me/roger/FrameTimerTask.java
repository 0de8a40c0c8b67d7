/*
 * Advances a table canvas one frame each time a timer runs this task.
 */
package com.bradetro.j2me.roger;

import java.util.TimerTask;

public class FrameTimerTask extends TimerTask
{

    public FrameTimerTask(TableCanvas outer, TableCanvas screen)
    {
        this.owner = outer;
        this.screen = screen;
    }

    public void run()
    {
        // Runs on the Timer's own background thread, not the display's event thread.
        screen.nextFrame();
    }

    private final TableCanvas owner;
    TableCanvas screen;
}
