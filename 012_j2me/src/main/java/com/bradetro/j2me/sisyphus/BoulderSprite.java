/*
 * Simulates a boulder that waits on the ground, wobbles, then flies on a ballistic arc to one of
 * six hill points, and reports its sprite frame and bounds for drawing. startRoll picks a target
 * point at random and arms a tick deadline. advance then moves state 1 to 2 (beginSlide), state 2
 * to 3 (computeTarget sets a launch velocity), and state 3 to 5 once step reports landing. An
 * energy budget, spent by advance only when deceleration is allowed, shortens the deadlines. A
 * stateLimit of -1 means the current state has no deadline.
 */
package com.bradetro.j2me.sisyphus;

import com.bradetro.j2me.environment.Tables;
import com.bradetro.j2me.maths.FixedMath;
import javax.microedition.lcdui.Graphics;

/**
 * Boulder sprite that rolls between the points of the hill.
 */
final class BoulderSprite
{
    // Current position offset.
    private int posX;
    /**
     * Fixed-point height; positive is up, because paint subtracts it from the screen anchor, and
     * the ground line sits at half the sprite height.
     */
    private int posY;
    /**
     * Fixed-point velocities, set by computeTarget and changed only by step.
     */
    private int velX;
    private int velY;
    
    // Current behaviour.
    private int frame;
    /**
     * Values used here are 0, 1, 2, 3 and 5; currentFrame maps each to a frame group.
     */
    private int state;
    private boolean mirrored;
    /**
     * Tick budget starting at 1000; it shrinks the deadlines set by startRoll and beginSlide.
     */
    private int energy;
    /**
     * Tick count at which the current state ends, or -1 for no deadline; compared against
     * stateTicks.
     */
    private int stateLimit;
    private int stateTicks;
    
    // Rolling direction.
    private int direction;
  
    /**
     * Chances, out of 1024, that we stay put when we are at the peek point.
     */
    private static final int[] stayChances = { 1024 * 1/6,
                                               1024 * 1/6,
                                               1024 * 4/6,
                                               1024 * 1/1000,
                                               1024 * 1/1000 };
  
    /**
     * Chances, out of 1024, that we keep the nearest point rather than
     * moving to a neighbouring one.
     */
    private static final int[] turnChances = { 1024 * 1/3,
                                               1024 * 1/3, 
                                               1024 * 2/4,
                                               1024 * 5/6,
                                               1024 * 5/6 };

    /**
     * Chances, out of 1024, that we keep the chosen direction rather than
     * switching to its mirrored one. This is not used if we are already at
     * the peek point.
     */
    private static final int[] reverseChances = { 1024 * 2/4,
                                                  1024 * 2/4,
                                                  1024 * 2/4,
                                                  1024 * 2/4,
                                                  1024 * 3/4 };
  
    /**
     * Flight duration in ticks for each target point; computeTarget and currentFrame divide by the
     * entry for the current direction.
     */
    private static final int[] phaseLengths = { 0,
                                                400,
                                                400,
                                                400,
                                                400,
                                                400 };
    
    private static final int[] idleFrames = { 0, 
                                              1 };
    
    private static final int[] wobbleFrames = { 0, 
                                                1 };
    
    // Direction and moving frame offsets.
    private static final int[][] frameSequences = { { 0 },
                                                    { 4 },
                                                    { 3 },
                                                    { 2 },
                                                    { 7 },
                                                    { 6 } };
  
  
    /**
     * Resting frame per direction, used in states 4 and 5.
     */
    private static final int[] stateFrames = { 0, 5, 5, 0, 8, 8 }; 

    BoulderSprite()
    {
        reset();
        mirrored = true;
    }

    final void reset()
    {
        state = 0;
        energy = 1000;
        stateLimit = -1;
        stateTicks = 0;
        direction = 0;
        
        frame = currentFrame();

        posX = 0;
        // Half the sprite height, so the sprite's lower edge rests on y = 0.
        posY = FixedMath.toFixed(Sisyphus.getSpriteHeight(frame)>>1);
        
        velX = 0;
        velY = 0;
    }

    final void setMirrored(boolean mirrored)
    {
        this.mirrored = mirrored;
        frame = currentFrame();
    }

    final void beginSlide(int newDirection)
    {
        direction = newDirection;  
        state = 2;
        // With energy 600, the slide lasts 600 - 400 = 200 ticks; it is clamped to zero, never
        // negative.
        stateLimit = Math.max(energy - phaseLengths[direction], 0);
        stateTicks = 0;
    }

    final void startRoll(int incoming, int x, int y)
    {
        // x and y are in whole units, not fixed point, since findNearestPoint compares them with
        // converted table values.
        int nearest = findNearestPoint(x, y);
    
        direction = chooseDirection(nearest, incoming);
        if (direction == 0)
        {
            // Direction 0 means staying on the peak point, so state 1 never ends by itself.
            stateLimit = -1;
        }
        else
        {
            // The extra 200 ticks delay the slide; with energy 1000 and a 400-tick phase, state 1
            // lasts 1000 - 600 = 400 ticks.
            stateLimit = Math.max(energy - (200 + phaseLengths[direction]), 0);
        }

        stateTicks = 0;
        state = 1;
    }

    /**
     * Check if we're idle.
     */
    final boolean isIdle()
    {
        return state == 0;
    }
 
    /**
     * Advance the state and velocity timers.
     */
    final void advance(int ticks, boolean canDecelerate)
    {
        // Clamp to maximum energy remaining.
        if (energy > 0 && ticks > energy)
        {
            // Only when energy is positive; with zero energy, ticks pass unclamped.
            ticks = energy;
        }
        
        while (ticks > 0)
        {
            int curticks;
         
            // Clamp to our next state change.
            if (stateLimit != -1)
            {
                // Stops each chunk at the deadline so the switch below sees the exact moment the
                // state changes, even within one call.
                curticks = Math.min(ticks, stateLimit - stateTicks);
                curticks = Math.max(curticks, 0);
            }
            else
            {
                curticks = ticks;
            }

            ticks -= curticks;
            stateTicks += curticks;

            if (canDecelerate)
            {
                // Energy drops one per tick spent, so later deadlines set from it come sooner.
                energy -= curticks;
            } 
            else if (stateLimit != -1)
            {
                // Without deceleration, the deadline moves forward by as much as stateTicks did,
                // which freezes the countdown.
                stateLimit += curticks;
            }

            switch (state)
            {
            case 1:
                if (direction != 0 &&
                    stateTicks >= stateLimit)
                {
                    beginSlide(direction);
                }
                break;

            case 2:
                if (stateTicks >= stateLimit)
                {
                    // The launch velocity is computed from the current position, before state 3
                    // starts moving it.
                    computeTarget();
                    state = 3;
                    stateLimit =  -1;
                    stateTicks = 0;
                }
                break;

            case 3:
                if (!step(curticks))
                {
                    state = 5;
                    stateLimit = -1;
                    stateTicks = 0;
                }
                break;
            }
         
            frame = currentFrame();
            // Outside flight, and on the first chunk of flight, the boulder is pinned to the
            // ground for the current frame's height; during flight, step owns posY.
            if (state != 3 || stateTicks == 0)
            {
                posY = FixedMath.toFixed(Sisyphus.getSpriteHeight(frame)>>1);
            }
        }
    }

    final int[] getBounds()
    {
        int[] bounds = new int[4];
        bounds[2] = Sisyphus.getSpriteWidth(frame);
        bounds[3] = Sisyphus.getSpriteHeight(frame);
        bounds[0] = FixedMath.fromFixed(posX) - (bounds[2]>>1);
        // posY is negated because screen y grows downward; the result is [left, top, right,
        // bottom] around the boulder's origin.
        bounds[1] = FixedMath.fromFixed(-posY) - (bounds[3]>>1);
        bounds[2] += bounds[0];
        bounds[3] += bounds[1];

        return bounds;
    }

    /**
     * Paint the boulder.
     */
    protected void paint(Graphics canvas)
    {
        // The fixed anchor 88, 81 places the boulder's origin on screen, and y is flipped for the
        // same reason as in getBounds.
        Sisyphus.drawSprite(frame,
                            canvas,
                            88+FixedMath.fromFixed(posX),
                            81-FixedMath.fromFixed(posY),
                            Graphics.HCENTER | Graphics.VCENTER);
    }

    private final int findNearestPoint(int x, int y)
    {
        int nearest = 0;
        // The large starting value lets the first point always win; because the comparison is
        // strict, a tie keeps the lower index.
        int nearestDistSq = 10000000;
        for (int i = 0; i < 6; i++)
        {
            // offsetTable gives each point's x and spinTable its y, both in fixed point.
            int dx = FixedMath.fromFixed(Tables.offsetTable[i]) - x;
            int dy = FixedMath.fromFixed(Tables.spinTable[i]) - y;
            int distSq = dx*dx + dy*dy;
            if (distSq < nearestDistSq)
            {
                nearestDistSq = distSq;
                nearest = i;
            }
        }
  
        return nearest;
    }
  
    private final int chooseDirection(int nearest, int incoming)
    {
        // incoming indexes the five-entry chance tables, so it must be in 0..4.
        boolean stay;
        boolean forward;
        
        if (nearest == 0)
        {
            // Moving directly in to or out of the peek.
            if (Math.abs(Sisyphus.random.nextInt())%1024 < stayChances[incoming])
            {
                stay = true;
                // Staying on the peak forces forward, so the result is direction 0.
                forward = true;
            }
            else
            {
                stay = false;
                forward = Math.abs(Sisyphus.random.nextInt()) % 2 == 0;
            }
        }
        else
        {
            // Check if we should keep the nearest point.
            stay = Math.abs(Sisyphus.random.nextInt())%1024 < turnChances[incoming];
      
            // Check if we should keep the direction.
            forward = Math.abs(Sisyphus.random.nextInt())%1024 < reverseChances[incoming] || !stay && Math.abs(Sisyphus.random.nextInt())%2 == 0;
        }

        int direction = nearest;

        // If we're not staying then step to a neighbouring point.
        if (!stay)
        {
            // Pick a random choice between the two neighbouring points.
            int oppositeNum = Math.abs(Sisyphus.random.nextInt())%2;
         
            // Points 0, 1 and 4 form one group and 2, 3 and 5 another; each point steps only to
            // the two others in its group.
            switch (nearest)
            {
            case 0: direction = oppositeNum == 0 ? 1 : 4; break;
            case 1: direction = oppositeNum == 0 ? 0 : 4; break;
            case 2: direction = oppositeNum == 0 ? 3 : 5; break;
            case 3: direction = oppositeNum == 0 ? 2 : 5; break;
            case 4: direction = oppositeNum == 0 ? 1 : 0; break;
            default: direction = oppositeNum == 0 ? 2 : 3; break;
            }
        }

        // If we're not going forward, switch to the mirrored direction.
        if (!forward)
        {
            // Mirroring maps 0 to 3, 1 to 2 and 4 to 5, which swaps the two groups. For example,
            // nearest 1, not staying, oppositeNum 1 gives 4, and not forward then gives 5.
            switch (direction)
            {
            case 0: direction = 3; break;
            case 1: direction = 2; break;
            case 2: direction = 1; break;
            case 3: direction = 0; break;
            case 4: direction = 5; break;
            default: direction = 4; break;
            }
        }

        return direction;
    }
  
    private final void computeTarget()
    {
        // Flight time as a fixed-point fraction; 400 ticks becomes about 0.4.
        int phaseLength = FixedMath.toFixed(phaseLengths[direction])/1000;
     
        velX = FixedMath.divide(Tables.offsetTable[direction] - posX, phaseLength);
        // For a constant downward acceleration g, the start speed Δy/T + gT/2 reaches the target
        // height at time T; 88442 is half of the 176885 that step subtracts per unit time.
        velY = FixedMath.divide(Tables.spinTable[direction] - posY, phaseLength) +
            FixedMath.multiply(88442, phaseLength);
    }

    private final boolean step(int curticks)
    {
        // Converts the chunk to the same fraction scale that computeTarget uses.
        int amount = FixedMath.toFixed(curticks)/1000;

        // Calculate the accelerating velocity.
        int accel = FixedMath.multiply(amount, 176885)>>1;

        // Apply half the acceleration.
        velY -= accel;

        // Apply the velocity.
        posX += FixedMath.multiply(velX, amount);
        // Position is moved with the velocity at mid-interval, after half the acceleration is
        // applied, which is exact for constant acceleration.
        posY += FixedMath.multiply(velY, amount);

        // Clamp so we don't round the side of the rock.
        int sideLimit = Tables.offsetTable[direction];
        if (sideLimit < 0)
        {
            // The sign of the target x chooses the side, so posX never passes the target
            // horizontally.
            posX = Math.max(sideLimit, posX);
        }
        else
        {
            posX = Math.min(sideLimit, posX);
        }
        
        // Apply the rest of the acceleration.
        velY -= accel;

        // Check if we've hit the ground.
        boolean result = true;
        int offset = Sisyphus.getSpriteHeight(frame)>>1;
        // Landing means dropping below the resting height of the current frame; posY snaps back to
        // it and false ends the flight.
        if (FixedMath.fromFixed(posY) < offset)
        {
            posY = FixedMath.toFixed(offset);
            result = false;
        }

        return result;
    }
 
    private int currentFrame()
    {
        int frame = this.frame;
        
        switch (state)
        {
        case 0:
        case 1:
            if (energy < 1000)
            {
                // With less than full energy, the first idle frame is held; at full energy the
                // frames alternate every 300 ticks.
                frame = idleFrames[0];
            }
            else
            {
                int nFrames = (int) idleFrames.length;
                int curFrame = (stateTicks/300)%nFrames;
                frame = idleFrames[curFrame];
            }
            break;

        case 2:
            {
                int nFrames = (int) wobbleFrames.length;
                // Frame index grows with stateTicks / stateLimit, so the last wobble frame shows
                // near the end of the slide.
                int curFrame = Math.min(nFrames-1, (stateTicks*nFrames)/stateLimit);
                frame = wobbleFrames[curFrame];
            }
            break;

        case 3:
            {
                int nFrames = (int) frameSequences[direction].length; 
                // Each sequence currently holds one frame, so the index is always 0.
                int curFrame = Math.min(nFrames-1, (stateTicks* nFrames)/phaseLengths[direction]);
                frame = frameSequences[direction][curFrame];
            }
            break;

        case 4:
        case 5:
            frame = stateFrames[direction];
            break;
        }

        // The added offset picks between the mirrored and unmirrored sprite sets.
        return frame + (mirrored ? 42 : 51);
    }
}
