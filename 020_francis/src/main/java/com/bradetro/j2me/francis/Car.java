/*
 * Simulates one racer per frame: update turns the keys into boost and lane-change requests, and
 * move integrates the car according to its state, returning whether a lap was crossed. stop,
 * startBounce, startFall and placeOnTrack switch between the states, and onCollision undoes a step
 * after the caller has found a hit. updateSprite then picks the sprite frame and drawing offset
 * from heading and state. driveAi sets the keys for computer cars every 125 ms from the segment
 * kinds ahead and from the car at race.currentCar. recordEvent and getReplayData store state
 * changes as a byte stream behind the five lap times, and loadGhost and playGhost move a ghost
 * along the track to reach each recorded event at its recorded time.
 */
package com.bradetro.j2me.francis;

import com.bradetro.j2me.util.Vec3;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A car of the race: its physics and states (0 on the track, 1 thrown off, 2 put back, 3 changing
 * lane, 4 falling), the AI driver, and the recording and replay of a ghost. Adapted from 016's
 * Kart for the 128x160 build: five sprite frames per octant. A car that is not reversed drives
 * on the forward lane (side true).
 */
public final class Car extends RacerState {

    /**
     * Base handling values. setUpgrade adds one of the step values below to gripLimit, dampB or
     * mass and recomputes invMass as 2^32 / mass; 4294967296 / 5374 gives 799212.
     */
    public int mass              = 5374;
    public int inertia           = 56;
    public int invMass           = 799212; // 1/mass
    public int dampA             = 9175;
    public int dampB             = 42590;
    public int gripLimit         = 11250;
    /**
     * keys[0] raises boost in update and keys[2] lowers it when the accelerator is locked. keys[1]
     * asks update for a lane change. driveAi writes all three for computer cars.
     */
    public boolean[] keys;
    /**
     * Both are set by updateSprite: frame indexes the five-entry offset tables, and transform is a
     * code chosen from the eighth of the turn that heading is in.
     */
    public int frame;
    public int transform;
    public int speed;
    /**
     * The jump that placeOnTrack made, which state 2 eases back to zero over its 750 ms timer.
     */
    public int lookAheadX, lookAheadY;
    /**
     * The spin rate that states 1 and 4 add to heading; each stop sets it to three times speed.
     */
    public int impactSpeed;
    public int targetX, targetY;
    public int targetHeading;
    /**
     * Remaining distance to the landing point in state 4, along x or along y. A change of sign
     * means the car has passed the target.
     */
    public int pathDelta;
    /**
     * Set by playGhost to the time and lap count of the ghost's last lap crossing.
     */
    public long markTime;
    public int lapsMark;
    public int savedPosX;
    public int savedPosY;
    public int savedHeading;
    public int height;
    public int turnRate;
    public Vec3 velocity;
    public Vec3 turnVec;
    public Vec3 force;
    public Track track;
    /**
     * position at the start of the last state-0 step, which onCollision goes back to.
     */
    public int reverseDistance;
    /**
     * Toggled together with side in every lane switch here, and starts true as side does.
     */
    public boolean flipped;
    public int spare;
    public int offsetX;
    public int offsetY;
    /**
     * Accelerator level from 0 to 65536, raised and lowered in update and turned into forward
     * force through dampB in move.
     */
    public int boost;
    /**
     * Ghost playback: track distance from the last event to the next one, that event's code and
     * time gap, and the segment and position it was recorded at (-1 for none).
     */
    private long nextDistance;
    private int nextEvent;
    private int nextEventTime;
    public int nextSegment;
    private int nextPos;
    private boolean waiting;
    /**
     * Set to -position at each event, so playClock + position counts the distance covered since
     * that event.
     */
    public long playClock;
    public RaceScreen race;
    /**
     * Written by recordEvent; getReplayData puts the lap-time header in front of it. playIn reads
     * the same layout back for a ghost.
     */
    private ByteArrayOutputStream recBuffer;
    private DataInputStream playIn;
    /**
     * 0 on the track, 1 thrown off, 2 put back, 3 changing lane, 4 falling. prevState holds the
     * value from the start of the last move.
     */
    public int state;
    public int prevState;
    /**
     * Milliseconds left in states 1 to 3. The steps in those states divide by it, and each state
     * ends as soon as it reaches zero, so it stays positive while they run.
     */
    public int timer;
    public int heading;
    public int power;
    public long lastTick;
    /**
     * Counts down deltaTime so that driveAi decides once every 125 ms.
     */
    public int frameAccum;
    /**
     * Subtracted from the system time by elapsedMillis; resetClock sets it to 0.
     */
    public long clockBase;
    public int[] lapTimes;
    public int lastLap;
    public long lapStartTime;
    public long pausedTime;
    /**
     * Set when a recorded gap does not fit 16 bits; getReplayData then returns null.
     */
    public boolean recordFull;

    public boolean wallContact, overlapping, skipNextExit, autoDrive;
    public boolean ghost;
    public static short[] gripLimitSteps = {700, 1750, 2050};
    public static short[] dampBSteps = {3000, 6000, 7500};
    public static short[] massSteps = {-524, -1180, -1250};
    public int aiType;
    /**
     * Shared by every car and rebuilt from overlayData and shadowData by each constructor, so
     * those two blocks must hold at least 10 bytes before the first Car is built.
     */
    public static byte[] tableX;
    public static byte[] tableY;
    public static byte[] tableXAlt;
    public static byte[] tableYAlt;
    // Frame sizes of the car sprites, and two blocks of /res/g: overlayData holds tableX then
    // tableY, shadowData tableXAlt then tableYAlt, 5 bytes each.
    public static byte[] spriteWidths;
    public static byte[] spriteHeights;
    public static byte[] overlayData;
    public static byte[] shadowData;
    /**
     * Starts on the forward lane, on the track, with no recording or ghost. The three keys and
     * five lap times start cleared.
     */
    public Car(Track t, RaceScreen g) {
        track  = t;
        race   = g;
        flipped     = true;
        side = true;
        ghost = false;
        recording = false;
        autoDrive = false;
        state       = 0;
        clockBase = 0L;
        velocity    = new Vec3();
        force     = new Vec3();
        turnVec  = new Vec3();
        lapTimes = new int[5];
        keys  = new boolean[3];
        tableX = split(overlayData, 0);
        tableY = split(overlayData, 5);
        tableXAlt = split(shadowData, 0);
        tableYAlt = split(shadowData, 5);
    }
    /**
     * Copies the five bytes that start at from into a new table.
     */
    private static byte[] split(byte[] block, int from) {
        byte[] table = new byte[5];
        System.arraycopy(block, from, table, 0, 5);
        return table;
    }
    /**
     * Position and heading from before the step are saved first, so onCollision can restore them.
     * Returns true when a lap was crossed.
     */
    public final boolean move(int deltaTime, Track lapTrack) {
        boolean crossedLap = false;
        // prevState and the saved position and heading let onCollision undo this step.
        prevState = state;
        savedPosX = posX;
        savedPosY = posY;
        savedHeading = heading;
        if (state == 0) {
            // Kept so onCollision can put the car back to where it was along the track.
            reverseDistance = position;
            int angleDiff = startHeading - heading;
            // Brings the difference to within half of the 23592960 wrap range, so the turn is
            // taken the short way round.
            if (angleDiff > 11796480) {
                angleDiff -= 23592960;
            } else if (angleDiff < -11796480) {
                angleDiff += 23592960;
            }
            // The direction is split into two parts and multiplied by power >> 8; each factor is
            // shifted down by 8 first so the product fits in an int.
            int cosH = Vec3.cos(angleDiff) >> 8;
            int sinH = Vec3.sin(angleDiff) >> 8;
            int speedX = cosH * (power >> 8);
            int speedY = sinH * (power >> 8);
            // Drag terms: turnDrag from speed, gripDrag as forward force from boost, rollingDrag
            // growing with power and its square, and downforceDrag from the square of speed times
            // mass.
            int turnDrag = (dampA >> 8) * (speed >> 8);
            int gripDrag = (dampB >> 8) * (boost >> 8);
            int lateralDrag = (power >> 8) * (power >> 8) >> 8;
            int rollingDrag   = (power >> 8) * -64 + lateralDrag * -4;
            int forwardDrag = (speed >> 8) * (speed >> 8) >> 8;
            int downforceDrag = forwardDrag * (mass >> 8) >> 8;
            downforceDrag *= -256;
            // Angles of the motion with and without turnDrag, taken from |speedX| and speedY, each
            // turned into a restoring force.
            int tireForce = -Vec3.toFixedAngle(Vec3.arcTangent(Vec3.abs(speedX), speedY));
            int slip          = -Vec3.toFixedAngle(Vec3.arcTangent(Vec3.abs(speedX), speedY - turnDrag));
            int lateralForce  = -30 * (tireForce  >> 8);
            int slipForce = (slip >> 8) * -98;
            force.xComp = lateralForce + slipForce;
            force.yComp = gripDrag + downforceDrag;
            // The forces are rotated by angleDiff into turnVec, whose y part then gets rollingDrag
            // and drives power below, while its x part is tested against the grip.
            Vec3.rotate(force, angleDiff, turnVec);
            turnVec.yComp += rollingDrag;
            // The yaw torque from slipForce; it is divided by inertia below.
            int recoilStore = (slipForce >> 8) * (dampA >> 8);
            int effectiveDamp = gripLimit;
            // When speed and angleDiff have the same sign, grip rises with the angle. For example,
            // gripLimit 11250 and angleDiff 655360 add 43 * 2560 / 180 = 611, for 11861.
            if (Vec3.sign(speed) == Vec3.sign(angleDiff)) {
                effectiveDamp += (effectiveDamp >> 8) * (angleDiff >> 8) / 180;
            }
            boolean onGround = true;
            int roadSurface    = 0;
            int turnSpeedLimit   = 0;
            // Below power 16384, or on a segment whose kind nibble is 0, the skid test is skipped
            // and the normal branch always runs.
            if (power < 16384) {
                onGround = false;
            } else {
                roadSurface = (track.tileTypes[segIndex] & 0xf0) >> 4;
                if (roadSurface == 0) {
                    onGround = false;
                }
            }
            // The car keeps grip while the sideways force stays within effectiveDamp less 2000;
            // otherwise it is thrown off in the else branch.
            if (!onGround || Vec3.abs(turnVec.xComp) <= effectiveDamp - 2000) {
                int oldSpeed = power;
                // Acceleration is force over mass, shifted up 16 bits before the division so the
                // fraction is kept. power cannot drop below zero.
                turnRate = (int) (((long) turnVec.yComp << 16) / mass);
                power += turnRate * deltaTime >> 10;
                power   = (power > 0) ? power : 0;
                // Distance uses the average of the old and new power, and a quarter of it is taken
                // off. Power 40000 on both sides and dt 50 give (80000 * 50 >> 11 << 1) = 3906,
                // then 3906 - 976 = 2930.
                int avgSpeed = (power + oldSpeed) * deltaTime >> 11 << 1;
                avgSpeed  -= avgSpeed / 4;
                position   += avgSpeed;
                int accelTerm = speed;
                // Angular acceleration is the torque over inertia, and accelTerm keeps the old
                // speed so that heading turns by the average of the old and new yaw rates.
                long angularAccel = ((long) recoilStore << 16) / inertia;
                speed += (int) (angularAccel * deltaTime >> 10);
                int yawChange = 0;
                // Above power 25000 the yaw is applied in full, between 500 and 25000 at an eighth
                // (>> 11 instead of >> 8), and a nearly stopped car does not turn.
                if (power > 25000) {
                    yawChange = Vec3.toDegrees((speed + accelTerm) * deltaTime >> 8);
                } else if (power > 500) {
                    yawChange = Vec3.toDegrees((speed + accelTerm) * deltaTime >> 11);
                }
                heading += yawChange;
                // lapTrack.advance places the car at its new position and reports a crossing of
                // the line, which counts a lap here.
                crossedLap = lapTrack.advance(this);
                if (crossedLap) {
                    laps++;
                }
                // velocity follows the new power, so a collision or fall that starts later works
                // with the current motion.
                snapToTrack();
            } else {
                // Velocity is rebuilt from the current power before stop, so the bounce
                // starts with the kart's actual motion.
                thrust.zComp = 16384;
                thrust.normalize();
                snapToTrack();
                stop();
                // Thrown off: the car spins at three times its yaw rate.
                impactSpeed   = speed * 3;
            }
        } else if (state == 1) {
            if (timer > 0) {
                // Each frame removes the fraction deltaTime/timer of what is left, so horizontal
                // power reaches zero as timer runs out. The timer > 0 guard keeps the division
                // valid.
                velocity.xComp   -= velocity.xComp   * deltaTime / timer;
                velocity.yComp -= velocity.yComp * deltaTime / timer;
                // Fall speed gains 642908 per 1024 ms. For example, dt 50 takes 31391 off
                // velocity.zComp.
                velocity.zComp -= 642908 * deltaTime >> 10;
                impactSpeed            -= impactSpeed            * deltaTime / timer;
                posX      += velocity.xComp   * deltaTime >> 10;
                posY         += velocity.yComp * deltaTime >> 10;
                height             += velocity.zComp * deltaTime >> 10;
                heading            += Vec3.toDegrees(impactSpeed * deltaTime >> 10);
                if (height <= 0) {
                    height = 0;
                    // The bounce keeps 192/256 of the downward power with its sign flipped. For
                    // example, -100000 becomes 391*192 = 75072.
                    velocity.zComp = -(velocity.zComp >> 8) * 192;
                }
                // The timer counts down only while it is positive, and the block below then
                // returns the car to the track.
                timer -= deltaTime;
            }
            // Everything is zeroed because placeOnTrack also clears velocity and power, and state
            // 2 expects a car at rest.
            if (timer <= 0) {
                state      = 2;
                timer   = 750;
                speed = 0;
                impactSpeed         = 0;
                power    = 0;
                boost     = 0;
                // placeOnTrack moves the kart. lookAheadX/lookAheadY hold the jump so it can be eased away
                // over the 750 ms of state 2.
                int startX = posX;
                int startY = posY;
                placeOnTrack();
                lookAheadX      = startX - posX;
                lookAheadY      = startY - posY;
                heading = startHeading;
            }
        } else if (state == 2) {
            // State 2: the sprite offset shrinks by deltaTime/timer of what is left each step. It
            // reaches 0 as the timer runs out, and the car goes back to state 0 with a recorded
            // event 4.
            lookAheadX -= lookAheadX * deltaTime / timer;
            lookAheadY -= lookAheadY * deltaTime / timer;
            timer -= deltaTime;
            if (timer <= 0) {
                lookAheadY = 0;
                lookAheadX = 0;
                state     = 0;
                recordEvent(4);
            }
        } else if (state == 3) {
            // State 3: position and heading move toward the target set by startBounce by the
            // fraction deltaTime/timer, so they land on it when the 300 ms end. The heading
            // difference is wrapped first so the turn is short.
            int diffX = targetX - posX;
            int diffY = targetY - posY;
            int diffH = targetHeading - heading;
            if (diffH > 11796480) {
                diffH -= 23592960;
            } else if (diffH < -11796480) {
                diffH += 23592960;
            }
            posX += diffX * deltaTime / timer;
            posY   += diffY * deltaTime / timer;
            heading    += diffH * deltaTime / timer;
            timer -= deltaTime;
            if (timer <= 0) {
                state = 0;
            }
        } else if (state == 4) {
            // State 4 falls freely, with the same gravity as state 1, along the velocity that
            // startFall left.
            velocity.zComp -= 642908 * deltaTime >> 10;
            posX += velocity.xComp * deltaTime >> 10;
            posY   += velocity.yComp * deltaTime >> 10;
            height     += velocity.zComp * deltaTime >> 10;
            int yawChange = Vec3.toDegrees(speed * deltaTime >> 10);
            heading        += yawChange;
            // Touching the ground before the landing test counts as a crash: the car is thrown off
            // and the bounce reverses three quarters of the fall speed.
            if (height <= 0) {
                stop();
                wallContact  = true;
                impactSpeed       = speed * 3;
                height           = 0;
                velocity.zComp = -(velocity.zComp >> 8) * 192;
            } else {
                int diffX = targetX - posX;
                int diffY = targetY - posY;
                boolean progressStalled  = true;
                // Progress continues while the remaining distance keeps the sign of pathDelta, and
                // pathDelta follows the shrinking distance. A zero or flipped distance is treated
                // as having passed the target.
                if (diffX != 0) {
                    if (pathDelta > 0 && diffX > 0 || pathDelta < 0 && diffX < 0) {
                        pathDelta = diffX;
                        progressStalled = false;
                    }
                } else if (pathDelta > 0 && diffY > 0
                        || pathDelta < 0 && diffY < 0) {
                    pathDelta = diffY;
                    progressStalled = false;
                }
                // Once past the target, the height decides the outcome: below 5904 is a crash,
                // below 22000 is a landing in state 0, and anything higher counts as skipNextExit.
                if (progressStalled) {
                    if (height   - 10000 < -4096) {
                        stop();
                        wallContact = true;
                        impactSpeed  = speed * 3;
                    } else if (height   - 10000 < 12000) {
                        state      = 0;
                        height         = 0;
                        velocity.zComp = 0;
                        recordEvent(10);
                    } else {
                        stop();
                        skipNextExit  = true;
                        impactSpeed = speed * 3;
                    }
                } else if (pathDelta < 8192 && height   - 10000 < 0) {
                    stop();
                    wallContact = true;
                    impactSpeed  = speed * 3;
                }
            }
        }
        // A single wrap is enough because no step changes heading by a full turn.
        if (heading < 0) {
            heading += 23592960;
        } else if (heading > 23592960) {
            heading -= 23592960;
        }
        return crossedLap;
    }
    /**
     * Records why the car left the track (11 from a fall, 1 otherwise), then starts the 1500 ms
     * state-1 flight that move runs. A computer car lets go of all its keys.
     */
    public final void stop() {
        if (state == 4) {
            recordEvent(11);
        } else {
            recordEvent(1);
        }
        state     = 1;
        timer  = 1500;
        int oldOffsetX = offsetX;
        int oldOffsetY = offsetY;
        // A stop on a kind-0 segment also sets skipNextExit, as a high state-4 landing does.
        int pathKind = (track.tileTypes[segIndex] & 0xf0) >> 4;
        if (pathKind == 0) {
            skipNextExit = true;
        }
        // state is already 1 at this point, so the offset comes from the halved Alt tables.
        // Position and the saved position both shift by the change, so the kart does not appear to
        // jump and onCollision stays consistent.
        updateSprite();
        int dx = Track.toFixed(offsetX - oldOffsetX);
        int dy  = Track.toFixed(offsetY - oldOffsetY);
        posX += dx;
        posY   += dy;
        savedPosX  += dx;
        savedPosY  += dy;
        if (autoDrive) {
            keys[0]  = false;
            keys[1] = false;
            keys[2]   = false;
        }
    }
    /**
     * Undoes the last move after a hit. Off the track it restores the saved position, heading and
     * drawing offset. On the track it goes back along the road to reverseDistance.
     */
    public final void onCollision() {
        if (state != 0) {
            // A car that was already thrown off has not changed its offset, so restoring the saved
            // values is enough.
            if (prevState == 1) {
                posX  = savedPosX;
                posY    = savedPosY;
                heading = savedHeading;
            } else {
                // The offset shift is redone in two passes: first to the state-0 offsets, then to
                // those of the current state. Each time, position moves by the change in offset so
                // the sprite stays in place on screen.
                int savedState  = state;
                int oldOffsetX = offsetX;
                int oldOffsetY = offsetY;
                posX               = savedPosX;
                posY                 = savedPosY;
                heading            = savedHeading;
                state                 = 0;
                updateSprite();
                int offX = Track.toFixed(offsetX - oldOffsetX);
                int offY   = Track.toFixed(offsetY - oldOffsetY);
                posX += offX;
                posY += offY;
                updateSprite();
                int newOldX = offsetX;
                int newOldY = offsetY;
                state           = savedState;
                updateSprite();
                offX = Track.toFixed(offsetX - newOldX);
                offY   = Track.toFixed(offsetY - newOldY);
                posX += offX;
                posY += offY;
            }
        } else {
            // When position is now below reverseDistance, segIndex is stepped back one. Wrapping to
            // the last segment takes a lap back, and the lane flips where keepsSide says so.
            if (reverseDistance > position) {
                int curKind = (track.tileTypes[segIndex] & 240) >> 4;
                int curParity   = (track.tileTypes[segIndex] & 8) >> 3;
                segIndex--;
                if (segIndex < 0) {
                    segIndex += track.tileTypes.length;
                    laps--;
                }
                int prevKind = (track.tileTypes[segIndex] & 240) >> 4;
                int prevParity   = (track.tileTypes[segIndex] & 8) >> 3;
                if (!track.isValidTransition(curKind, prevKind, curParity, prevParity)) {
                    side = !side;
                }
            }
            // track.advance then recomputes the car's place from the restored position.
            position  = reverseDistance;
            heading = savedHeading;
            track.advance(this);
        }
    }
    /**
     * Switches to the other lane at the matching offset, 300 ms ahead. If the move ends in a fall,
     * the switch is undone; otherwise the car keeps its place and state 3 slides it over.
     */
    public final void startBounce() {
        state     = 3;
        timer  = 300;
        int savedPos = position;
        int savedX   = posX;
        int savedY   = posY;
        int savedSeg = segIndex;
        // lapAdj keeps heading relative to the road, so after the switch targetHeading turns by
        // the same angle from the new lane's startHeading.
        int lapAdj = heading - startHeading;
        int newPos   = track.getOffset(this);
        side  = !side;
        flipped     = !flipped;
        position     = newPos;
        // This is the distance covered during the switch. For example, power 40000 gives 40000*300
        // >> 10 = 11718.
        int advance = power * timer >> 10;
        position += advance;
        boolean crossedLap = track.advance(this);
        // If track.advance left the car in state 4, the lane, position and segment are put back
        // and the car stays on the track in state 0.
        if (state == 4) {
            state       = 0;
            velocity.zComp  = 0;
            height          = 0;
            side   = !side;
            flipped      = !flipped;
            position      = savedPos;
            segIndex      = savedSeg;
            track.advance(this);
        } else {
            targetX = posX;
            targetY   = posY;
            targetHeading     = startHeading + lapAdj;
            if (targetHeading < 0) {
                targetHeading += 23592960;
            } else if (targetHeading > 23592960) {
                targetHeading -= 23592960;
            }
            posX   = savedX;
            posY   = savedY;
            // Recorded as the slide's speed in units per 1024 ms. For example, a target 3000 away
            // over 300 ms gives (3000 << 10) / 300 = 10240.
            velocity.xComp = (targetX - posX << 10) / timer;
            velocity.yComp   = (targetY - posY << 10) / timer;
            if (crossedLap) {
                laps++;
            }
        }
        // Event 2 is recorded in both branches; during playback, playGhost flips the ghost's lane
        // when it reaches it.
        recordEvent(2);
    }
    /**
     * Enters state 4 with power at least 45000. The landing point is found with locate and the
     * kart is then put back where it was.
     */
    public final void startFall() {
        // The landing point comes from track.advance, and the car's position is then restored so
        // the fall starts where it left the road.
        state       = 4;
        if (power < 45000) {
            power       = 45000;
        }
        int savedX    = posX;
        int savedY    = posY;
        snapToTrack();
        track.advance(this);
        targetX  = posX;
        targetY = posY;
        posX   = savedX;
        posY = savedY;
        int diffX = targetX - posX;
        int diffY   = targetY - posY;
        // The sign of pathDelta lapTimes the direction of travel, along x, or along y when x does
        // not change.
        if (diffX != 0) {
            pathDelta = diffX;
        } else {
            pathDelta = diffY;
        }
    }
    /**
     * Clears motion and keys, then moves the kart off kind-0 and kind-4 spots. The loop ends only
     * when no collision is found, trying the other lane first and then moving 16384 along the
     * track.
     */
    public final void placeOnTrack() {
        // Motion and contact flags are cleared first, so a car placed here starts at rest.
        height           = 0;
        velocity.clear();
        power      = 0;
        wallContact  = false;
        skipNextExit    = false;
        overlapping  = false;
        int nextSeg = segIndex + 1;
        if (nextSeg >= track.tileTypes.length) {
            nextSeg = 0;
        }
        int curKind  = (track.tileTypes[segIndex] & 0xf0) >> 4;
        int nextKind = (track.tileTypes[nextSeg] & 0xf0) >> 4;
        // On kind 0 the car goes at least 19000 into the segment. On kind 4 it goes to the start
        // of the segment before. If the next segment is kind 4, it goes to the start of the
        // current one.
        if (curKind == 0) {
            if (position < 19000) {
                position = 19000;
            }
        } else if (curKind == 4) {
            position = 0;
            segIndex--;
            if (segIndex < 0) {
                segIndex = track.tileTypes.length - 1;
            }
        } else if (nextKind == 4) {
            position = 0;
        }
        track.advance(this);
        heading = startHeading;
        updateSprite();
        // Each try is checked against the other racers with race.checkRivalCollision, and the loop
        // runs until one is free.
        boolean shouldSwap = race.checkRivalCollision(this);
        while (shouldSwap) {
            int savedPos = position;
            position  = track.getOffset(this);
            side  = !side;
            flipped    = !flipped;
            track.advance(this);
            heading = startHeading;
            updateSprite();
            shouldSwap = race.checkRivalCollision(this);
            if (shouldSwap) {
                position  = savedPos;
                side  = !side;
                flipped    = !flipped;
                track.retreat(this, -16384);
                track.advance(this);
                heading = startHeading;
                updateSprite();
                shouldSwap = race.checkRivalCollision(this);
            }
        }
    }
    /**
     * velocity becomes thrust scaled by 3*power.
     */
    public final Vec3 snapToTrack() {
        // For example, power 40000 scales thrust by 120000.
        return Vec3.scaleInto(thrust, 3 * power, velocity);
    }
    /**
     * Adds an impulse along direction: impulse << 16 over mass changes velocity, for example 1000
     * << 16 / 5374 = 12195. The z part of torque crossed with the scaled direction, over inertia,
     * changes the spin.
     */
    public final void applyImpulse(int impulse, Vec3 direction, Vec3 torque) {
          // On track, velocity is rebuilt from power first, so the impulse adds to the current
          // motion.
          if (state == 0) {
                snapToTrack();
          }
          int linearAccel = (int) (((long) impulse << 16) / mass);
          velocity.addScaled(direction, linearAccel);
          Vec3 scratch = Vec3.pool[0];
          scratch.clear();
          Vec3.scaleInto(direction, impulse, scratch);
          Vec3.cross(torque, scratch, scratch);
          int angularAccel = (int) (((long) scratch.zComp << 16) / inertia);
          if (state == 0) {
                // On track, the yaw rate gets 1/16 of the angular term and power is read back from
                // velocity turned into the track frame, clamped at 0. Otherwise impactSpeed gets 1/4.
                speed += angularAccel >> 4;
                scratch.clear();
                Vec3.rotate(velocity, -startHeading, scratch);
                power  = -scratch.yComp / 2;
                power  = (power < 0) ? 0 : power;
            } else {
                impactSpeed += angularAccel >> 2;
            }
    }
    /**
     * True only for a car on the track whose power is above 133650.
     */
    public final boolean isDrifting() {
        if (state == 0 && power > 133650) {
            return true;
        }
        return false;
    }
    public final boolean isPowersliding() {
        int sectionKind = (track.tileTypes[segIndex] & 240) >> 4;
        // && binds tighter than ||, so kind 2 always counts, while kind 3 counts only above power
        // 133650.
        if (sectionKind == 2 || sectionKind == 3 && power > 133650) {
            return true;
        }
        return false;
    }
    /**
     * level starts at 2 as an index into the step tables, so levels 2 to 4 pick the three steps.
     * For example, mass at level 4 is 5374 - 1250 = 4124, which makes invMass 4294967296 / 4124 =
     * 1041456.
     */
    public final void setUpgrade(int param, int level) {
        switch (param) {
        case 0:
            gripLimit = 11250 + gripLimitSteps[level - 2];
            break;
        case 1:
            dampB = 42590 + dampBSteps[level - 2];
            break;
        case 2:
            mass = 5374 + massSteps[level - 2];
            invMass = (int) (4294967296L / mass);
        }
    }
    public final void driveAi(int deltaTime, Car player) {
        // Decisions run once every 125 ms; between them the keys keep the values last set.
        frameAccum -= deltaTime;
        if (frameAccum < 0) {
            frameAccum += 125;
            if (state != 0) {
                return;
            }
            // Reads the kind (high nibble) and the side bit (bit 3) of the current segment and the
            // three after it. The indices wrap at the track's length.
            int spanIndex = segIndex;
            int curKind    = (track.tileTypes[spanIndex % track.tileTypes.length] & 240) >> 4;
            int curSide   = (track.tileTypes[spanIndex % track.tileTypes.length] & 8) >> 3;
            ++spanIndex;
            int nextKind   = (track.tileTypes[spanIndex % track.tileTypes.length] & 240) >> 4;
            int nextSide  = (track.tileTypes[spanIndex % track.tileTypes.length] & 8) >> 3;
            ++spanIndex;
            int nextKind2    = (track.tileTypes[spanIndex % track.tileTypes.length] & 240) >> 4;
            int nextSide2 = (track.tileTypes[spanIndex % track.tileTypes.length] & 8) >> 3;
            ++spanIndex;
            int nextKind3    = (track.tileTypes[spanIndex % track.tileTypes.length] & 240) >> 4;
            int nextSide3 = (track.tileTypes[spanIndex % track.tileTypes.length] & 8) >> 3;
            // The power cap depends on aiType: 80000 for 0, 140000 for 2, 125000 for any other
            // value. Kind 4 on this or the next segment caps it at 120000 instead.
            int speedLimit;
            if (aiType == 0) {
                speedLimit = 80000;
            } else if (aiType == 2) {
                speedLimit = 140000;
            } else {
                speedLimit = 125000;
            }
            boolean preferRight    = side;
            boolean stayOnTrack  = true;
            boolean turnDetected    = false;
            // preferRight follows the lane through each segment change ahead where keepsSide is
            // false, and the power cap is set from the lane it ends on.
            if (curKind == 4 || nextKind == 4) {
                speedLimit = 120000;
            } else if (curKind == 2) {
                if (aiType != 2 || nextKind != 2 || side) {
                    speedLimit  = preferRight ? 10000 : 40000;
                    turnDetected    = true;
                }
            } else if (nextKind == 2) {
                boolean merged  = false;
                if (!track.isValidTransition(curKind, nextKind, curSide, nextSide)) {
                    preferRight = !preferRight;
                    merged = true;
                }
                if (aiType != 2 || nextKind2 != 2 || preferRight || merged) {
                    turnDetected = true;
                    speedLimit = preferRight ? 10000 : 40000;
                    stayOnTrack  = !preferRight;
                }
            } else if (nextKind2 == 2) {
                if (!track.isValidTransition(curKind, nextKind, curSide, nextSide)) {
                    preferRight = !preferRight;
                }
                if (!track.isValidTransition(nextKind, nextKind2, nextSide, nextSide2)) {
                    preferRight = !preferRight;
                }
                speedLimit = preferRight ? 10000 : 40000;
                stayOnTrack  = !preferRight;
            } else if (aiType == 0 && nextKind3 == 2) {
                if (!track.isValidTransition(curKind, nextKind, curSide, nextSide)) {
                    preferRight = !preferRight;
                }
                if (!track.isValidTransition(nextKind, nextKind2, nextSide, nextSide2)) {
                    preferRight = !preferRight;
                }
                if (!track.isValidTransition(nextKind2, nextKind3, nextSide2, nextSide3)) {
                    preferRight = !preferRight;
                }
                speedLimit = preferRight ? 10000 : 40000;
                stayOnTrack  = !preferRight;
            }
            // Below the cap the car accelerates until boost reaches 65536 (aiType 2) or 49152.
            // Above it, the car lifts off when a kind-2 segment is detected or boost is above 0
            // (aiType 2) or 16384; otherwise it accelerates.
            int maxSpeed   = 0;
            if (power < speedLimit) {
                if (aiType == 2) {
                    maxSpeed = 65536;
                } else {
                    maxSpeed = 49152;
                }
                // keys[0] and keys[2] are always set as opposites here.
                if (boost < maxSpeed && !keys[0]) {
                    keys[0]  = true;
                    keys[2]   = false;
                }
            } else {
                if (aiType == 2) {
                    maxSpeed = 0;
                } else {
                    maxSpeed = 16384;
                }
                if ((turnDetected || boost > maxSpeed) && keys[0]) {
                    keys[0] = false;
                    keys[2]  = true;
                } else if (!keys[0]) {
                    keys[0]  = true;
                    keys[2]   = false;
                }
            }
            // segDiff is the other car's lead in segments, taken forward across the line. For
            // example, on 20 segments with the other car at 1 and this one at 19, -18 becomes 2.
            Car otherCar = race.cars[race.currentCar];
            boolean dummy          = false;
            if (otherCar.state == 0 || otherCar.state == 2) {
                int segDiff = otherCar.segIndex - segIndex;
                if (segDiff < -(track.tileTypes.length / 2)) {
                    segDiff += track.tileTypes.length;
                }
                if (segDiff == 0) {
                    // On the same lane, behind and faster: ask for a lane change and return at
                    // once. On the other lane within 16384 of the mirrored offset: dummy is set,
                    // which keeps this car from changing lane.
                    if (side == otherCar.side) {
                        if (position < otherCar.position && power > otherCar.power) {
                            keys[1] = true;
                            return;
                        }
                    } else if (Vec3.abs(track.getOffset(this) - otherCar.position) < 16384) {
                        dummy = true;
                    }
                } else if (segDiff == 1) {
                    // With the other car one segment ahead, the lane this car will be on there is
                    // worked out. If that is the other car's lane and this car is faster, it
                    // changes lane.
                    if (!track.isValidTransition(curKind, nextKind, curSide, nextSide)) {
                        preferRight = !side;
                    }
                    if (preferRight == otherCar.side && power > otherCar.power) {
                        keys[1] = true;
                        return;
                    }
                }
            }
            // Otherwise a lane change is requested only when neither dummy nor stayOnTrack holds.
            if (dummy || stayOnTrack) {
                keys[1] = false;
            } else {
                keys[1] = true;
            }
        }
    }
    public final void updateSprite() {
        // heading is split into eight ranges of 2949120. frame is 0..4 (4 exactly at a range
        // edge), so every table needs at least 5 entries. State 1 uses the Alt tables halved.
        if (heading < 2949120) {
            frame   = heading / 737280;
            transform = 0;
            if (state == 1) {
                int offsetXAlt = tableXAlt[frame];
                int offsetYAlt = tableYAlt[frame];
                offsetX = offsetXAlt >> 1;
                offsetY   = offsetYAlt >> 1;
            } else {
                offsetX = tableX[frame];
                offsetY   = tableY[frame];
            }
        } else if (heading < 5898240) {
            frame    = (5898240 - heading) / 737280;
            transform = 5;
            int offsetXAlt = tableXAlt[frame];
            int offsetYAlt = tableYAlt[frame];
            if (state == 1) {
                offsetX  = offsetYAlt >> 1;
                offsetY = offsetXAlt >> 1;
            } else {
                offsetX  = offsetYAlt - tableY[frame];
                offsetY = offsetXAlt - tableX[frame];
            }
        } else if (heading < 8847360) {
            frame    = (heading - 5898240) / 737280;
            transform = 1;
            int offsetYAlt = tableYAlt[frame];
            if (state == 1) {
                int offsetXAlt = tableXAlt[frame];
                offsetX  = offsetYAlt >> 1;
                offsetY = offsetXAlt >> 1;
            } else {
                offsetX  = offsetYAlt - tableY[frame];
                offsetY = tableX[frame];
            }
        } else if (heading < 11796480) {
            frame    = (11796480 - heading) / 737280;
            transform = 8;
            int offsetYAlt = tableYAlt[frame];
            if (state == 1) {
                offsetX  = tableXAlt[frame] >> 1;
                offsetY = offsetYAlt >> 1;
            } else {
                offsetX  = tableX[frame];
                offsetY = offsetYAlt - tableY[frame];
            }
        } else if (heading < 14745600) {
            frame    = (heading - 11796480) / 737280;
            transform = 2;
            int offsetXAlt = tableXAlt[frame];
            int offsetYAlt = tableYAlt[frame];
            if (state == 1) {
                offsetX  = offsetXAlt >> 1;
                offsetY = offsetYAlt >> 1;
            } else {
                offsetX  = offsetXAlt - tableX[frame];
                offsetY = offsetYAlt - tableY[frame];
            }
        } else if (heading < 17694720) {
            frame    = (17694720 - heading) / 737280;
            transform = 7;
            int offsetXAlt = tableXAlt[frame];
            int offsetYAlt = tableYAlt[frame];
            if (state == 1) {
                offsetX  = offsetYAlt >> 1;
                offsetY = offsetXAlt >> 1;
            } else {
                offsetX  = tableY[frame];
                offsetY = tableX[frame];
            }
        } else if (heading < 20643840) {
            frame    = (heading - 17694720) / 737280;
            transform = 3;
            int offsetXAlt = tableXAlt[frame];
            if (state == 1) {
                offsetX  = tableYAlt[frame] >> 1;
                offsetY = offsetXAlt >> 1;
            } else {
                offsetX  = tableY[frame];
                offsetY = offsetXAlt - tableX[frame];
            }
        } else {
            frame    = (23592960 - heading) / 737280;
            transform = 4;
            int offsetXAlt = tableXAlt[frame];
            if (state == 1) {
                int offsetYAlt = tableYAlt[frame];
                offsetX  = offsetXAlt >> 1;
                offsetY = offsetYAlt >> 1;
            } else {
                offsetX  = offsetXAlt - tableX[frame];
                offsetY = tableY[frame];
            }
        }
    }
    public final void update(int deltaTime) {
        // update is the only place keys[0] and keys[2] act on boost here; move then turns boost
        // into forward force.
        if (!keys[0]) {
            // With accelLocked, letting go of the accelerator holds boost, and only keys[2] lowers
            // it.
            if (!FrancisMidlet.accelLocked) {
                boost -= (98304 * deltaTime >> 10);
                if (boost < 0) {
                    boost = 0;
                }
            } else if (keys[2]) {
                boost -= (98304 * deltaTime >> 10);
                if (boost < 0) {
                    boost = 0;
                }
            }
        } else {
            // boost moves 98304 per 1024 ms and stays within 0..65536. For example, dt 50 changes
            // it by 4800.
            boost += (98304 * deltaTime >> 10);
            if (boost > 65536) {
                boost = 65536;
            }
        }
        // A lane change starts only in state 0. With autoDrive on, the request fires once.
        if (keys[1] && state == 0) {
            startBounce();
            if (autoDrive) {
                keys[1] = false;
            }
        }
    }
    /**
     * Reuses the 2048-byte buffer when there is one. lastTick starts the first event's time gap
     * from now.
     */
    public final void startRecording() {
        if (recBuffer == null) {
            recBuffer = new ByteArrayOutputStream(2048);
        } else {
            recBuffer.reset();
        }
        lastTick = elapsedMillis();
        recordFull = false;
    }
    public final void recordEvent(int event) {
        if (recording && recBuffer != null) {
            long now = elapsedMillis();
            int delta    = (int) (now - lastTick);
            lastTick = now;
            // A gap too large for 16 bits makes the whole recording unusable, and getReplayData
            // then returns null.
            if (delta >= 65536) {
                recordFull = true;
            } else {
                // The gap is moved into the signed 16-bit range and written high byte first. For
                // example, 1000 becomes -31768, written as 0x83 0xE8, and readShort + 32768 gives
                // back 1000.
                delta -= 32768;
                recBuffer.write(event);
                recBuffer.write(delta >> 8 & 0xff);
                recBuffer.write(delta & 0xff);
                // Events 1 to 4 also carry the segment and position >> 10; write keeps only the
                // low 8 bits of each.
                if (event >= 1 && event <= 4) {
                    recBuffer.write(segIndex);
                    recBuffer.write(position >> 10);
                }
            }
        }
    }
    public final byte[] getReplayData() {
        byte[] result = null;
        if (!recordFull) {
            byte[] eventData = recBuffer.toByteArray();
            // The 20-byte header holds the five lapTimes as big-endian ints, which loadGhost
            // reads back with readInt.
            result            = new byte[20 + eventData.length];
            int offset = 0;
            for (int i = 0; i < 5; i++) {
                int val    = lapTimes[i];
                result[offset++] = (byte) (val >>> 24 & 0xff);
                result[offset++] = (byte) (val >>> 16 & 0xff);
                result[offset++] = (byte) (val >>> 8 & 0xff);
                result[offset++] = (byte) (val >>> 0 & 0xff);
            }
            System.arraycopy(eventData, 0, result, offset, eventData.length);
        }
        return result;
    }
    /**
     * Reads the five lap times, marks the car as a ghost, and reads the first event so playGhost
     * has a target.
     */
    public final void loadGhost(byte[] data) {
        playIn   = new DataInputStream(new ByteArrayInputStream(data));
        int i = 0;
        // A short header ends the read early, and the remaining lapTimes keep their old values.
        try {
            while (i < lapTimes.length) {
                lapTimes[i] = playIn.readInt();
                ++i;
            }
        } catch (IOException ioe) {
        }
        ghost     = true;
        playClock      = 0L;
        waiting = false;
        nextSegment = -1;
        readNextEvent();
    }
    /**
     * When the recorded distance is used up, the ghost waits until the event's time is within half
     * a frame, applies a lane flip for event 2, and reads the next event. Between events it covers
     * the remaining distance in equal shares over the frames left.
     */
    public final void playGhost(int deltaTime) {
        if (playIn != null) {
            long remainingDist = nextDistance - (playClock + position);
            long now = elapsedMillis();
            int elapsed = (int) (now - lastTick);
            int timeUntilEvent = nextEventTime - elapsed;
            if (remainingDist <= 0L) {
                if (timeUntilEvent > deltaTime >> 1) {
                    return;
                }
                if (nextEvent == 2) {
                    side  = !side;
                    flipped    = !flipped;
                }
                readNextEvent();
                remainingDist = nextDistance;
                timeUntilEvent = nextEventTime;
            }
            // For example, 90000 left, 300 ms to go and dt 50 give 6 frames of 15000. At least one
            // frame is used, so a late event is reached at once.
            int frameCount = timeUntilEvent / deltaTime;
            if (frameCount == 0) {
                frameCount = 1;
            }
            int distPerFrame = (int) (remainingDist / frameCount);
            // On entering state 4, 98304 is added once to playClock, which takes that much off the
            // distance still to cover, and the advance below pauses. Leaving state 4 puts the
            // ghost on its target.
            if (state == 4) {
                if (!waiting) {
                    waiting        = true;
                    playClock += 98304L;
                }
            } else if (waiting) {
                waiting = false;
                state      = 0;
                posX     = targetX;
                posY       = targetY;
            }
            while (distPerFrame > 0 && !waiting) {
                // Steps are at most 35000 long, and track.advance runs after each one so that
                // every segment and lap crossing is seen. A crossing stores the time and lap
                // count.
                int step = distPerFrame > 35000 ? 35000 : distPerFrame;
                distPerFrame -= step;
                position += step;
                if (track.advance(this)) {
                    long newMarkTime = elapsedMillis();
                    markTime   = newMarkTime;
                    lapsMark = laps;
                }
                heading   = startHeading;
            }
            if (waiting) {
                // While waiting, the ghost moves 1/frameCount of the way to the target each frame.
                // In the last frame, or for event 11, it is put on the target and returns to state
                // 0.
                if (frameCount > 1 && nextEvent != 11) {
                    posX += (targetX - posX) / frameCount;
                    posY   += (targetY - posY) / frameCount;
                } else {
                    waiting = false;
                    state      = 0;
                    posX     = targetX;
                    posY       = targetY;
                }
            }
        }
    }
    private long elapsedMillis() {
        return System.currentTimeMillis() - clockBase;
    }
    /**
     * markTime and lastTick become clock, and since clockBase is zeroed, elapsedMillis then
     * returns the system time.
     */
    public final void resetClock(long clock) {
        markTime = clock;
        lastTick    = clock;
        clockBase  = 0L;
    }
    /**
     * Fewer than 3 bytes left ends the playback by clearing playIn. Otherwise the car first jumps
     * to the segment and position stored with the previous event, then reads the next event's
     * code, its time gap and, except for codes 0, 10 and 11, its segment and position.
     */
    private void readNextEvent() {
        try {
            if (playIn.available() < 3) {
                playIn = null;
            } else {
                if (nextSegment != -1) {
                    segIndex = nextSegment;
                    position   = nextPos;
                }
                nextEvent  = playIn.read();
                nextEventTime = playIn.readShort() + 32768;
                if (nextEvent != 0 && nextEvent != 10 && nextEvent != 11) {
                    nextSegment = playIn.read();
                    nextPos = playIn.read() << 10;
                } else {
                    nextSegment = -1;
                    nextPos = 0;
                }
                // Distance from the current position to the recorded spot: the track distance to
                // that segment, less the current position, plus the recorded offset.
                nextDistance = (track.distanceTo(this, nextSegment) - position) + nextPos;
            }
            lastTick    = elapsedMillis();
            // Together with the check at the top of playGhost, this makes the distance count
            // restart from zero at every event.
            playClock      = -position;
        } catch (IOException ioe) {
        }
    }
}
