/*
 * Timer task that advances the given screen's animation by one frame each time it fires.
 */
package com.bradetro.j2me.roger;

import java.util.TimerTask;

public class FrameTask extends TimerTask
{

    public FrameTask(GameScreen outer, GameScreen screen)
    {
        this.owner = outer;
        this.screen = screen;
    }

    public void run()
    {
        screen.advanceFrame();
    }

    private final GameScreen owner;
    GameScreen screen;
}
