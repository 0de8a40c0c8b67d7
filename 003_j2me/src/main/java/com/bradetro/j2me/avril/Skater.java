/*
 * Models one skater's movement, tricks and score, advanced one tick at a time by update(). Input
 * methods such as speedUp, slowDown, startJump, toggleSpin and beginFlip set state flags and
 * counters. update then applies speed changes on a per-state timer and adds points for riding
 * backward, airtime, spins and flips. Tuning comes from the loader's data bytes at construction,
 * and loadScoring can replace the scoring factors. paint picks a sprite frame from the same flags,
 * with a crash taking precedence over a flip, a spin or a jump.
 */
package com.bradetro.j2me.avril;

import com.bradetro.j2me.graphics.SpriteSheet;
import com.bradetro.j2me.resource.ResourceLoader;
import com.bradetro.j2me.skatetrix.SoundCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Skater
{

    /**
     * Copies two rows of 21 pose bytes from res.data, at offsets 22 to 42 and 43 to 63, so the
     * data must hold at least 64 bytes.
     */
    private void loadPosesData(ResourceLoader res)
    {
        int len = 21;
        poses = new byte[2][len];
        for(int i = 0; i < len; i++)
        {
            poses[0][i] = res.data[22 + i];
            poses[1][i] = res.data[43 + i];
        }
    }

    /**
     * Returns the byte in row id (0 or 1) for the current pose, or for the pose captured at jump
     * start while jumping. jumpStartPose is pose plus poseOffset (3 after reset), so pose must
     * stay below 18 to index the 21 entries.
     */
    public int getPoseFlag(int id)
    {
        int ret = 0;
        if(jumping)
            ret = poses[id][jumpStartPose];
        else
            ret = poses[id][pose];
        return ret;
    }

    public Skater(int x, int y, ResourceLoader res)
    {
    	// landingStepTicks, spinTicks and the jump timings set here are replaced from res.data
    	// below; the four scoring factors keep 10 until loadScoring runs.
    	state = STATE_IDLE;
        facingRight = true;
        spinning = false;
        comboMultiplier = 10;
        accel = 10;
        spinScore = 10;
        airMultiplier = 10;
        landingStepTicks = 10;
        spinTicks = 10;

        jumpFrames = 2;
        minThrust = 3;
        powerAccel = 4;
        jumpBoost = 2;
        savedVelocity = 0;
        jumpPose = new int[] {
            5
        };
        spinPose = new int[] {
            6
        };
        landPoses = new int[] {
            0, 1, 2, 3, 4
        };
        crashPose = new int[] {
            8
        };
        baseX = x;
        baseY = y;

        sprite = null;
        // Any exception while loading the sheet is swallowed, leaving sprite null.
        try
        {
            Image i = Image.createImage("/res/skaters.png");
            sprite = new SpriteSheet(i, 3, 6, true);
        }
        catch(Exception e) { }

        // Bytes are read signed: 11 gives the full speed, 10 the slow speed, and the leftward
        // limits are their negatives.
        maxSpeedRight = res.data[11];
        maxSpeedLeft = -maxSpeedRight;
        slowSpeedRight = res.data[10];
        slowSpeedLeft = -slowSpeedRight;

        // Byte 14 paces the flip landing steps, 12 sets the spin length, and 15 to 17 set the jump
        // press window and boost.
        landingStepTicks = res.data[14];
        spinTicks = res.data[12];

        jumpFrames = res.data[13];
        minThrust = res.data[15];
        powerAccel = res.data[16];
        jumpBoost = res.data[17];
        loadPosesData(res);
        // initialize runs last because reset and the starting speed depend on maxSpeedRight.
        initialize();
    }

    // reads a byte as an unsigned value
    public static int toUnsigned(byte value)
    {
        // Example: byte -56 gives 200, and byte 100 stays 100.
        return value < 0 ? 256 + value : (int)value;
    }

    public void loadScoring(byte[][] table)
    {
        // Row 0 of the table holds the four scoring factors at columns 7, 4, 6 and 5, each read
        // unsigned so values up to 255 work.
        comboMultiplier = toUnsigned(table[0][7]);
        airMultiplier = toUnsigned(table[0][4]);
        accel = toUnsigned(table[0][6]);
        spinScore = toUnsigned(table[0][5]);
    }

    /**
     * Facing right allows the full forward speed; facing left caps forward speed at the slow
     * value. With max 8 and slow 4, a left-facing skater tops out at 4.
     */
    int getMaxSpeedRight()
    {
        return facingRight ? maxSpeedRight : slowSpeedRight;
    }

    /**
     * Facing left allows the full negative speed, facing right only the slow one, so with max 8
     * and slow 4 a right-facing skater ranges from -4 to 8.
     */
    int getMaxSpeedLeft()
    {
        return !facingRight ? maxSpeedLeft : slowSpeedLeft;
    }

    /**
     * Each time poseToggleCount passes landingStepTicks the landing frame advances. On the fifth step
     * the flip ends and scores |speed| * comboMultiplier * the incremented combo count: speed -4,
     * multiplier 10, third combo gives 120.
     */
    private void updateLanding()
    {
        if(poseToggleCount > landingStepTicks)
        {
            poseToggleCount = 0;
            landCount++;
            if(landCount == 5)
            {
                state = STATE_IDLE;
                score += Math.abs(speed) * comboMultiplier * ++comboPressCount;
                airborne = false;
                flipDirection();
            }
        }
    }

    /**
     * Sets speed from the new facing: turning left gives maxSpeedLeft and turning right gives
     * slowSpeedLeft, both negative when the data bytes are positive.
     */
    private void flipDirection()
    {	
        facingRight = !facingRight;
        speed = getMaxSpeedLeft();
    }

    /**
     * Speed restarts at a quarter of maxSpeedRight, signed by the speed saved at the last crash
     * or, if none, by facing. Integer division drops the remainder, so a max of 6 gives 1 or -1.
     */
    public void reset()
    {
        if(savedVelocity != 0)
            if(savedVelocity > 0)
                speed = maxSpeedRight / 4;
            else
                speed = -maxSpeedRight / 4;
        else
        if(facingRight)
            speed = maxSpeedRight / 4;
        else
            speed = -maxSpeedRight / 4;
        // Clearing savedVelocity makes the next reset fall back to facing.
        savedVelocity = 0;
        comboLevel = 0;
        state = STATE_IDLE;
        stateChangeCount = 0;
        pose = 0;
        poseOffset = 3;
        jumpPower = 0;
        jumping = false;
        airborne = false;
        spinning = false;
    }

    public void initialize()
    {
    	facingRight = true;
        yOffset = baseY;
        xOffset = baseX;
        score = 0;
        reset();
        // Overrides a negative restart speed that reset may take from an earlier crash, so a fresh
        // run always starts at +maxSpeedRight/4.
        speed = maxSpeedRight / 4;
    }

    /**
     * Ignored while crashed. It adds one step of speed now, and state RIGHT makes update add one
     * more every 21 ticks up to the limit.
     */
    public void speedUp()
    {
        if(state != STATE_CRASHED)
        {
            if(speed < getMaxSpeedRight())
                speed++;
            state = STATE_RIGHT;
            stateChangeCount = 0;
        }
    }

    /**
     * Leaving the push state lets update's idle branch decay speed toward 0.
     */
    public void stopMoving()
    {
        if(state != STATE_CRASHED)
        {
            state = STATE_IDLE;
            stateChangeCount = 0;
        }
    }

    /**
     * Ignored while crashed. State LEFT makes update lower speed by one every 4 ticks, down to
     * getMaxSpeedLeft.
     */
    public void slowDown()
    {
        if(state != STATE_CRASHED)
        {
            if(speed > getMaxSpeedLeft())
                speed--;
            state = STATE_LEFT;
            stateChangeCount = 0;
        }
    }

    /**
     * Works only while jumping. A press during a spin ends it; otherwise a press starts a spin
     * with poseToggleCount and jumpCount cleared, so updateSpin times and scores it from zero.
     */
    public void toggleSpin()
    {
        if(spinning && jumping)
            spinning = false;
        else
        if(state != STATE_CRASHED && jumping)
        {
            poseToggleCount = 0;
            jumpCount = 0;
            spinning = true;
        }
    }

    public void resetCombo()
    {
        comboPressCount = 0;
    }

    /**
     * Adds accel times the absolute speed, for example 10 * |-3| = 30.
     */
    public void accumulateScore()
    {
        score += accel * Math.abs(speed);
    }

    public void update()
    {
        // Speed changes are computed into newSpeed from the speed at the start of the tick and
        // written back only at the end.
        int newSpeed = speed;
        stateChangeCount++;
        jumpTimer++;
        // Riding against the facing direction scores |speed| * spinScore each tick: facing right
        // at speed -3 with spinScore 10 adds 30.
        if(state != STATE_CRASHED && (facingRight && speed < 0 || !facingRight && speed > 0))
            score += Math.abs(speed) * spinScore;
        // poseToggleCount is the one tick counter shared by the landing steps and the spin, and
        // each of them resets it.
        poseToggleCount++;
        if(airborne && state != STATE_CRASHED)
            updateLanding();
        if(spinning && state != STATE_CRASHED)
            updateSpin();
        if(jumping)
            addAirScore();
        switch(state)
        {
        // Idle speed decays one step toward 0 every 61 ticks, or every 21 while jumping.
        case STATE_IDLE:
            int maxDelay = 60;
            if(jumping)
                maxDelay = 20;
            if(stateChangeCount > maxDelay)
            {
                if(newSpeed != 0)
                    if(newSpeed > 0)
                        newSpeed--;
                    else
                        newSpeed++;
                stateChangeCount = 0;
            }
            break;

        // Every 21 ticks in the push state adds one to speed, capped by getMaxSpeedRight.
        case STATE_RIGHT:
            if(stateChangeCount > 20)
            {
                if(newSpeed < getMaxSpeedRight())
                    newSpeed++;
                stateChangeCount = 0;
            }
            break;

        case STATE_LEFT:
            if(stateChangeCount > 3)
            {
                if(newSpeed > getMaxSpeedLeft())
                    newSpeed--;
                stateChangeCount = 0;
            }
            break;

        // A crash holds for 41 ticks, counting the update inside crash(), then returns to idle at
        // speed 0.
        case STATE_CRASHED:
            if(stateChangeCount > 40)
            {
                state = STATE_IDLE;
                newSpeed = 0;
                stateChangeCount = 0;
            }
            break;
        }
        speed = newSpeed;
    }

    /**
     * While spinning, jumpCount grows by accel per tick. After spinTicks ticks it is added to the
     * score: spinTicks 12 and accel 10 give 120. Toggling the spin off early adds nothing.
     */
    private void updateSpin()
    {
        if(poseToggleCount > spinTicks)
        {
            poseToggleCount = 0;
            state = STATE_IDLE;
            score += jumpCount;
            spinning = false;
        } else
        {
            jumpCount += accel;
        }
    }

    /**
     * savedVelocity keeps the speed at impact so reset can restart in that direction.
     */
    public void crash()
    {
        savedVelocity = speed;
        state = STATE_CRASHED;
        spinning = false;
        jumpPower = 0;
        speed = 0;
        stateChangeCount = 0;
        // The immediate update starts the crash timer and, because state is already crashed, adds
        // none of the per-tick scores.
        update();
        SoundCanvas.playSound(8);
    }

    /**
     * Starts the five-step landing flip only when not crashed and not already in one, so presses
     * mid-flip do not restart it.
     */
    public void beginFlip()
    {
        if(state != STATE_CRASHED && !airborne)
        {
            poseToggleCount = 0;
            flipTicks = 0;
            landCount = 0;
            airborne = true;
        }
    }

    private void addAirScore()
    {
        // Adds airMultiplier * |speed| on each jumping tick once GameScreen.phase reaches 40: a
        // multiplier of 10 at speed 5 adds 50.
        if(GameScreen.phase >= 40 && state != STATE_CRASHED)
            score += airMultiplier * Math.abs(speed);
    }

    public void paint(Graphics g)
    {
        // Frame priority is crash, flip, spin, jump, then the plain pose. During a flip, landCount
        // % 5 picks among landPoses.
        int toPaint = 0;
        if(state == STATE_CRASHED)
        	toPaint = crashPose[0];
        else
        if(airborne)
            toPaint = landPoses[landCount % 5];
        else
        if(spinning)
            toPaint = spinPose[0];
        else
        if(jumping)
            toPaint = jumpPose[0];
        else
            toPaint = pose;
        // Frames are drawn with their bottom edge at yOffset.
        int ty = yOffset - sprite.frameHeight;
        // left-facing frames follow the right-facing ones in the sheet
        if(!facingRight)
            sprite.drawFrame(toPaint + 9, g, xOffset, ty);
        else
            sprite.drawFrame(toPaint, g, xOffset, ty);
    }

    public int getWidth()
    {
        return sprite.frameWidth;
    }

    public int getHeight()
    {
        return sprite.frameHeight;
    }

    /**
     * The first press starts the jump. A later press within minThrust ticks or after powerAccel
     * ticks crashes. One in between adds jumpBoost to the power. The timer then jumps by 2 *
     * powerAccel, so with a positive powerAccel any further press crashes.
     */
    public void startJump(int power, boolean justPressed)
    {
        if(!jumping)
        {
            if(spinning)
                spinning = false;
            jumpPower = power;
            jumping = true;
            // jumpTimer restarts here and update advances it each tick; later presses are measured
            // against it.
            jumpTimer = 0;
            // The pose is captured, offset by poseOffset, for getPoseFlag to use for the rest of
            // the jump.
            jumpStartPose = pose + poseOffset;
        } else
        if(jumpTimer > powerAccel)
            crash();
        else
        if(jumpTimer < minThrust)
        {
            crash();
            jumpTimer += powerAccel * 2;
        } else
        {
            // Example: with minThrust 3 and powerAccel 8, a second press at tick 5 adds jumpBoost
            // and moves the timer to 21, past 8.
            jumpPower += jumpBoost;
            jumpTimer += powerAccel * 2;
        }
    }

    public int xOffset;
    public int yOffset;
    private int baseX;
    private int baseY;
    private SpriteSheet sprite;
    /**
     * One of the STATE_ constants; update switches on it.
     */
    public int state;
    /**
     * Ticks since the last state change, the timer behind each speed step and the crash recovery.
     */
    private int stateChangeCount;
    public boolean facingRight;
    /**
     * Flips landed in the current combo; each landing increments it before scoring, and resetCombo
     * clears it.
     */
    private int comboPressCount;
    private int comboMultiplier;
    private int accel;
    private int spinScore;
    private int airMultiplier;
    private int spinTicks;
    public boolean spinning;
    public boolean airborne;
    /**
     * Spin points built up by updateSpin, added to score when the spin completes.
     */
    private int jumpCount;
    private int poseToggleCount;
    private int landingStepTicks;
    /**
     * Landing steps done in the current flip; the flip ends when it reaches 5.
     */
    private int landCount;
    private int flipTicks;
    private int frameDelay;
    public int pose;
    public int poseOffset;
    /**
     * Two rows of 21 bytes from the loader, read by getPoseFlag.
     */
    public byte poses[][];
    public int maxSpeedRight;
    public int maxSpeedLeft;
    public int slowSpeedRight;
    public int slowSpeedLeft;
    /**
     * Signed speed, bounded by getMaxSpeedLeft and getMaxSpeedRight whenever input or update steps
     * it.
     */
    public int speed;
    public int comboLevel;
    public int jumpFrames;
    private int minThrust;
    private int powerAccel;
    private int jumpBoost;
    public int jumpTimer;
    public int jumpStartPose;
    public int jumpPower;
    public int jumpHeight;
    public int trickCount;
    /**
     * Speed at the last crash, 0 when there is none; reset uses only its sign.
     */
    public int savedVelocity;
    public boolean jumping;
    private int jumpPose[];
    private int spinPose[];
    private int landPoses[];
    private int crashPose[];
    /**
     * Running total; only initialize sets it back to 0.
     */
    public int score;
    public static final int ALT_TICKS = 20;
    public static final int DEFAULT_TICKS = 60;
    public static final int DEFAULT_MULTIPLIER = 10;
    public static final int SLOW_TICKS = 60;
    public static final int SHORT_TICKS = 3;
    public static final int RISE_TICKS = 20;
    public static final int INITIAL_SCORE = 0;
    public static final int STATE_IDLE = 0;
    public static final int STATE_RIGHT = 1;
    public static final int STATE_LEFT = 2;
    public static final int STATE_CRASHED = 5;
    public static final int POSE_EXTRA = 7;
    public static final int POSE_LAND = 0;
    public static final int POSE_JUMP = 5;
    public static final int POSE_SPIN = 6;
    public static final int ANIM_IDLE = 0;
    public static final int ANIM_PUSH = 1;
    public static final int ANIM_BRAKE = 2;
    public static final int ANIM_JUMP = 3;
    public static final int ANIM_FLIP = 4;
    public static final int ANIM_CRASH = 5;
    public static final int ANIM_SPIN = 6;
    public static final int SPEED_MIN = 0;
    public static final int SPEED_LIMIT = 10;
    public static final int NO_POWER = 0;
    public static final int ROW_PRIMARY = 0;
    public static final int ROW_SECONDARY = 1;
}
