/*
 * Drives one table element: update runs behaviour chosen by kind, such as launching or steering
 * the ball, scoring and vibrating, and returns a timer value, then walks the element's Step list.
 * Each step either runs at once through the shared Table or is handed to it for scheduling. All
 * work goes through the static resources Table, which each constructor sets. refresh pushes layout
 * into the flippers and fills in step values, and reset restores the starting active state.
 */
package com.bradetro.j2me.roger;

import javax.microedition.lcdui.Image;

public class Actor
{

    public Actor(int layer, Table pmd)
    {
        this.layer = layer;
        resources = pmd;
        active = false;
        paused = false;
    }

    /**
     * visible is forced true first; only kind 13 with highlightOn false clears it in runState,
     * which skips this element's steps for this update.
     */
    public int update()
    {
        visible = true;
        int timerValue = runState();
        if(visible)
            processSteps();
        return timerValue;
    }

    private int runState()
    {
        // Kinds not handled below keep 180 and score nothing.
        int timerValue = 180;
        boolean scored = false;
        switch(kind)
        {
        // Kinds 5 and 6 behave the same: the timer comes from alphaValue, and the element pauses
        // and scores.
        case 5:
            timerValue = alphaValue();
            paused = true;
            scored = true;
            resources.canvas.vibrate(64);
            break;

        case 6:
            timerValue = alphaValue();
            paused = true;
            scored = true;
            resources.canvas.vibrate(64);
            break;

        case 7:
            timerValue = 0;
            // Kind 7 launches only while active and kind 8 only while inactive; both return 0.
            if(active)
            {
                scored = true;
                resources.ball.launch(launchValue, this);
            }
            break;

        case 8:
            timerValue = 0;
            if(!active)
            {
                scored = true;
                resources.ball.launch(launchValue, this);
            }
            break;

        case 9:
            timerValue = 0;
            scored = true;
            if(mode != 0)
                resources.ball.setVelocity(mode, alpha, 6, 0);
            break;

        case 2:
            timerValue = 100;
            // Once 30 seconds have passed since resources.startTime, the ball is no longer
            // repositioned or launched; the timer stays 100 either way.
            if(System.currentTimeMillis() - resources.startTime > 30000L)
                break;
            // (width << 1) + 4 is width*2+4, so width 10 gives x 24.
            resources.ball.setPosition((width << 1) + 4, (height << 1) + 4);
            resources.ball.launch(launchValue, this);
            break;

        case 10:
            if(active)
            {
                scored = true;
                timerValue = 100;
            }
            else
                timerValue = 0;
            break;

        case 12:
            timerValue = 0;
            // Setting highlightOn here arms kinds 14 and 13; trigger on a kind-13 element clears
            // it again.
            resources.highlightOn = true;
            resources.ball.setVelocity(mode, alpha, targetX, targetY);
            break;

        case 14:
            if(resources.highlightOn)
            {
                timerValue = 0;
                resources.ball.setVelocity(mode, alpha, targetX, targetY);
            }
            break;

        case 13:
            timerValue = 0;
            if(resources.highlightOn)
            {
                scored = true;
                visible = true;
                resources.ball.launch(2, this);
            } else
            {
                visible = false;
            }
            break;
        }
        // Score is cooldown points. sound is one-based and 0 means no sound, so sound 3 plays
        // index 2.
        if(scored)
        {
            resources.addScore(cooldown);
            if(sound != 0)
                resources.playSound(sound - 1);
        }
        return timerValue;
    }

    private void processSteps()
    {
        // activated is not cleared after an executed step, so once one step fires, later steps run
        // whatever their type until a code-6 step is scheduled and resets it.
        boolean activated = false;
        for(Step step = this.steps; step != null; step = step.following)
        {
            switch(step.type)
            {
            case 0:
                activated = true;
                break;

            case 1:
                if(active)
                    activated = true;
                break;

            case 2:
                if(!active)
                    activated = true;
                break;
            }
            if(!activated)
                continue;
            // Code-6 steps go to scheduleEvent with no TriggerGroup instead of running now.
            if(step.code == 6)
            {
                resources.scheduleEvent(step, this, null);
                activated = false;
            } else
            {
                resources.executeCommand(step);
            }
        }

    }

    public void setActive(boolean activated)
    {
        active = activated;
    }

    public void trigger()
    {
        Ball ball = resources.ball;
        switch(kind)
        {
        case 2:
            paused = true;
            ball.setVelocity(mode, alpha, targetX, targetY);
            break;

        case 13:
            ball.setPosition(ball.getX() + 3, ball.getY() + 2);
            ball.setVelocity(mode, alpha, targetX, targetY);
            resources.highlightOn = false;
            break;

        case 7:
            ball.setPosition((width << 1) + 4, (height << 1) + 4);
            ball.setVelocity(mode, alpha, targetX, targetY);
            break;

        case 8:
            ball.setVelocity(mode, alpha, targetX, targetY);
            break;
        }
    }

    /**
     * Layers 3 and 4 push baseX and baseY into the left and right flipper sizes; bottom is only
     * updated when an image is set.
     */
    public void refresh()
    {
        switch(layer)
        {
        case 3:
            resources.leftFlipper.setSize(baseX, baseY);
            break;

        case 4:
            resources.rightFlipper.setSize(baseX, baseY);
            break;
        }
        if(image != null)
            bottom = baseY + image.getHeight();
        if(steps != null)
            steps.applyValue(layer, startY);
    }

    private int alphaValue()
    {
        int timerValue = 180;
        // Mode 1 uses alpha as is, and mode 4 scales a percent to 0-255 (40 gives 4080/100 = 102);
        // other modes give 180.
        switch(mode)
        {
        case 1:
            timerValue = alpha;
            break;

        case 4:
            timerValue = (alpha * 255) / 100;
            break;
        }
        return timerValue;
    }

    public void reset()
    {
        active = defaultActive;
        paused = false;
    }

    /**
     * Static: each constructor overwrites it with its own Table, so all actors share the most
     * recently passed one.
     */
    public static Table resources = null;


    public int startX;
    public int startY;
    public boolean paused;
    public boolean defaultActive;
    public Image image;
    public Actor next;
    public int layer;
    public boolean visible;
    public boolean active;
    public int kind;
    public int baseX;
    public int baseY;
    public int mode;
    public int width;
    public int height;
    public int phase;
    public int targetX;
    public int targetY;
    public int launchValue;
    public int delay;
    public int cooldown;
    public int sound;
    public int alpha;
    public Step steps;
    public int bottom;
}
