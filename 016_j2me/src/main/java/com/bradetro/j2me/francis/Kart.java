/*
 * Simulates one kart: a fixed-point driving model, a five-state machine for driving, crash flight,
 * sliding back onto the track, lane changes and falls, a timed AI driver, and event recording with
 * ghost playback. update is called each frame with elapsed milliseconds and dispatches on state,
 * while the start* methods switch state and set the timer that the matching branch counts down.
 * Progress along the track lives in segIndex and position and is handed to the track's advance,
 * which refreshes posX/posY. computeOffset derives a heading-dependent offset from the four static
 * 7-byte tables. Events go through recordEvent into a byte buffer that getRecording packages and
 * startPlayback/advancePlayback replay.
 */
package com.bradetro.j2me.francis;

import com.bradetro.j2me.util.Vec3;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

//==========================================================
// «游戏引擎» - 卡丁车物理模型和状态机
//==========================================================
public final class Kart extends RacerState {

    //--- 卡丁车参数 ---
    public int mass              = 5374;   // 质量
    public int inertia           = 56;     // 转动惯量
    /**
     * Kept equal to 2^32 / mass: 4294967296 / 5374 = 799212, and setTuning recomputes it whenever
     * it changes mass.
     */
    public int invMass           = 799212; // 1/mass
    public int dampA             = 9175;   // 阻尼系数A
    public int dampB             = 42590;  // 阻尼系数B
    public int gripLimit         = 11250;  // 抓地力极限
    /**
     * sense sets these for AI karts and updateGrip consumes them; index 1 stays set until assist
     * mode clears it after the lane change starts.
     */
    public boolean[] flags;   // AI输入标志 [加速, 换道, 减速]
    public int segment;          // 朝向扇区索引
    public int segmentKind;      // 朝向扇区类型
    public int forwardSpeed;     // 转向角速度
    public int slideX, slideY;   // 滑行偏移
    public int recoil;           // 弹回时的旋转速度
    public int targetX, targetY; // 目标位置
    public int targetHeading;    // 目标朝向
    public int pathDelta;        // 路径增量 (Fall状态追踪赛道)
    public long markTime;        // 标记时间
    public int lapsMark;         // 标记圈数
    public int savedPosX;        // 保存的X坐标
    public int savedPosY;        // 保存的Y坐标
    public int savedHeading;     // 保存的朝向
    public int height;           // 高度
    public int turnRate;         // 纵向加速度
    public Vec3 velocity;        // 速度向量
    public Vec3 turnVec;         // 转弯矢量
    public Vec3 force;           // 力向量
    public Track track;          // 所属赛道
    public int prevPosition;     // 上一帧位置
    /**
     * Flipped together with side at every lane change, so the two always move in step.
     */
    public boolean sideParity;
    public int spare;            // 备用整数
    public int offsetX;          // 当前朝向的X偏移
    public int offsetY;          // 当前朝向的Y偏移
    public int grip;             // 油门量
    // Ghost重放用
    private long nextDistance;
    private int nextEvent;
    /**
     * Milliseconds between the previous recorded event and the next one, restored from the stored
     * value by adding 32768.
     */
    private int nextEventTime;
    /**
     * Segment and position stored with the pending event, applied when the following event is
     * read; -1 means the event carried none.
     */
    public int nextSegment;
    private int nextPos;
    /**
     * True while a playback kart is in state 4 and is being eased toward targetX/targetY instead
     * of advancing along the track.
     */
    private boolean waiting;
    /**
     * Set to -position whenever an event is read, so playClock + position counts progress since
     * then; a fall adds a fixed 98304 to it.
     */
    public long playClock;
    public RaceCanvas race;
    // 录制数据
    private ByteArrayOutputStream recBuffer;
    private DataInputStream playIn;
    /**
     * 0 drives on the track, 1 flies and spins after a crash, 2 slides back to the track, 3 moves
     * across to the other lane, 4 is airborne after leaving the track.
     */
    public int state;            // 汽车状态
    public int prevState;        // 上一帧状态
    /**
     * Milliseconds left in states 1 to 3; states 2 and 3 divide by it, so the method entering them
     * sets it positive.
     */
    public int timer;            // 状态计时器
    /**
     * Kept in 0..23592960 after each update; 23592960 is the value the code wraps by as one full
     * turn.
     */
    public int heading;          // 当前朝向
    public int speed;            // 速度
    public long lastTick;          // 上次录制的时间戳
    public int frameAccum; // 决策计时器 (每125ms触发一次AI决策)
    public long clockBase;
    /**
     * Five ints written big-endian as the 20-byte header of getRecording and read back first by
     * startPlayback.
     */
    public int[] records;        // 竞速计时记录 [5]
    public boolean recordFull;      // 录制间隔过长，录制作废

    // 游戏标志
    public boolean crashed, offTrack, stuck, assist;
    public boolean playing;
    // AI配置表
    public static short[] gripLimitSteps = {700, 1750, 2050};
    public static short[] dampBSteps = {3000, 6000, 7500};
    public static short[] massSteps = {-524, -1180, -1250};
    public int difficulty;      // 难度: 0=简单, 1=中等, 2=困难
    /**
     * Copied from steeringData and physicsData by every constructor; shared by all karts and
     * indexed 0..6 by computeOffset.
     */
    public static byte[] tableX;
    public static byte[] tableY;
    public static byte[] tableXAlt;
    public static byte[] tableYAlt;
    // Frame sizes of the car sprites, and two blocks of /res/g: steeringData holds tableX then
    // tableY, physicsData tableXAlt then tableYAlt, 7 bytes each.
    public static byte[] frameWidths;
    public static byte[] frameHeights;
    public static byte[] steeringData;
    public static byte[] physicsData;
    /**
     * Starts in state 0 with no recording or playback; the static tables are re-split from
     * steeringData and physicsData, which must already hold at least 14 bytes each.
     */
    public Kart(Track t, RaceCanvas g) {
        track  = t;
        race   = g;
        sideParity     = true;
        playing = false;
        recording = false;
        assist = false;
        state       = 0;
        clockBase = 0L;
        // 初始化向量
        velocity    = new Vec3();
        force     = new Vec3();
        turnVec  = new Vec3();
        records = new int[5];
        flags  = new boolean[3];
        tableX = split(steeringData, 0);
        tableY = split(steeringData, 7);
        tableXAlt = split(physicsData, 0);
        tableYAlt = split(physicsData, 7);
    }
    /**
     * Copies the 7 bytes of block starting at from into a fresh array; block must hold from + 7
     * bytes.
     */
    private static byte[] split(byte[] block, int from) {
        byte[] table = new byte[7];
        System.arraycopy(block, from, table, 0, 7);
        return table;
    }
    /**
     * Advances the kart by deltaTime milliseconds in its current state and returns true only when
     * driving in state 0 crossed a lap on lapTrack. The pose at the start is saved first so rewind
     * can undo the step.
     */
    public final boolean update(int deltaTime, Track lapTrack) {
        boolean crossedLap = false;
        prevState = state;
        savedPosX = posX;
        savedPosY = posY;
        savedHeading = heading;
        if (state == 0) {
            prevPosition = position;
            int angleDiff = startHeading - heading;
            // Wraps the difference into -11796480..11796480, half a turn either way, so the forces
            // below see the short way round.
            if (angleDiff > 11796480) {
                angleDiff -= 23592960;
            } else if (angleDiff < -11796480) {
                angleDiff += 23592960;
            }
            // Sine, cosine and speed are shifted down 8 bits before multiplying so the products
            // stay within int range; speedX and speedY resolve speed by the angle between kart and
            // segment start heading.
            int cosH = Vec3.cos(angleDiff) >> 8;
            int sinH = Vec3.sin(angleDiff) >> 8;
            int speedX = cosH * (speed >> 8);
            int speedY = sinH * (speed >> 8);
            // turnDrag scales the yaw rate by dampA, gripDrag the throttle by dampB; gripDrag is
            // the only term added along y that can be positive, so it alone can raise speed.
            int turnDrag = (dampA >> 8) * (forwardSpeed >> 8);
            int gripDrag = (dampB >> 8) * (grip >> 8);
            int lateralDrag = (speed >> 8) * (speed >> 8) >> 8;
            // -64 per scaled speed unit plus -4 per unit of the scaled square; it is added to
            // turnVec after the rotation below, unlike the other terms.
            int rollingDrag   = (speed >> 8) * -64 + lateralDrag * -4;
            int forwardDrag = (forwardSpeed >> 8) * (forwardSpeed >> 8) >> 8;
            // Square of the yaw rate times mass, negated and scaled by 256, so yawing slows the
            // kart.
            int downforceDrag = forwardDrag * (mass >> 8) >> 8;
            downforceDrag *= -256;
            // Angles of the velocity components, the second with turnDrag taken off speedY; both
            // are negated and weighted by -30 and -98 into the sideways force.
            int tireForce = -Vec3.toFixedAngle(Vec3.arcTangent(Vec3.abs(speedX), speedY));
            int slip          = -Vec3.toFixedAngle(Vec3.arcTangent(Vec3.abs(speedX), speedY - turnDrag));
            int lateralForce  = -30 * (tireForce  >> 8);
            int slipForce = (slip >> 8) * -98;
            force.xComp = lateralForce + slipForce;
            force.yComp = gripDrag + downforceDrag;
            // Rotates force by angleDiff into turnVec; its x part is the sideways load tested
            // against the grip limit, its y part plus rollingDrag becomes the speed change.
            Vec3.rotate(force, angleDiff, turnVec);
            turnVec.yComp += rollingDrag;
            // Torque from the slip force and dampA, turned into yaw acceleration through inertia
            // further down.
            int recoilStore = (slipForce >> 8) * (dampA >> 8);
            int effectiveDamp = gripLimit;
            // When the yaw rate has the same sign as the angle, the limit grows with the angle:
            // gripLimit 11250 and angleDiff 1966080 give 43 * 7680 / 180 = 1834, so 13084.
            if (Vec3.sign(forwardSpeed) == Vec3.sign(angleDiff)) {
                effectiveDamp += (effectiveDamp >> 8) * (angleDiff >> 8) / 180;
            }
            // Below speed 16384, or on a tile whose high nibble is 0, onGround is false and the
            // kart cannot spin out below.
            boolean onGround = true;
            int roadSurface    = 0;
            int turnSpeedLimit   = 0;
            if (speed < 16384) {
                onGround = false;
            } else {
                roadSurface = (track.tileTypes[segIndex] & 0xf0) >> 4;
                if (roadSurface == 0) {
                    onGround = false;
                }
            }
            // Normal driving unless the sideways load exceeds effectiveDamp - 2000 (9250 with
            // default tuning and no angle bonus); otherwise the kart crashes into state 1.
            if (!onGround || Vec3.abs(turnVec.xComp) <= effectiveDamp - 2000) {
                int oldSpeed = speed;
                // Force over mass using a 16-bit left shift done in long; speed changes by it per
                // 1024 units of deltaTime and is clamped at 0, so it never goes negative.
                turnRate = (int) (((long) turnVec.yComp << 16) / mass);
                speed += turnRate * deltaTime >> 10;
                speed   = (speed > 0) ? speed : 0;
                // Mean of old and new speed times deltaTime/1024 with the lowest bit cleared, then
                // cut to three quarters. Speed 40000 both times and deltaTime 50 give 3906, then
                // 2930 added to position.
                int avgSpeed = (speed + oldSpeed) * deltaTime >> 11 << 1;
                avgSpeed  -= avgSpeed / 4;
                position   += avgSpeed;
                int accelTerm = forwardSpeed;
                // Yaw acceleration from recoilStore over inertia, integrated like speed; accelTerm
                // keeps the old rate so the heading change uses old plus new.
                long angularAccel = ((long) recoilStore << 16) / inertia;
                forwardSpeed += (int) (angularAccel * deltaTime >> 10);
                int yawChange = 0;
                // Above speed 25000 the full turn is applied, between 500 and 25000 one eighth of
                // it (shift 11 instead of 8), and at 500 or below none.
                if (speed > 25000) {
                    yawChange = Vec3.toDegrees((forwardSpeed + accelTerm) * deltaTime >> 8);
                } else if (speed > 500) {
                    yawChange = Vec3.toDegrees((forwardSpeed + accelTerm) * deltaTime >> 11);
                }
                heading += yawChange;
                // Moves the kart along by the new position and reports whether a lap line was
                // crossed.
                crossedLap = lapTrack.advance(this);
                if (crossedLap) {
                    laps++;
                }
                // Refreshes velocity from speed and thrust so a later crash or impulse starts from
                // the current motion.
                computeDrive();
            } else {
                // Spin-out: thrust gets z set to 16384 and is renormalised, so the velocity built
                // for the flight has an upward part; the yaw rate times three becomes the spin.
                thrust.zComp = 16384;
                thrust.normalize();
                computeDrive();
                startRecovery();
                recoil   = forwardSpeed * 3;
            }
        } else if (state == 1) {
            // 弹回状态：从当前位置抛物线过渡回位置
            if (timer > 0) {
                // Horizontal velocity and spin lose deltaTime/timer of what is left each step,
                // reaching about zero as timer runs out, while gravity of 642908 per 1024 ms pulls
                // z down.
                velocity.xComp   -= velocity.xComp   * deltaTime / timer;
                velocity.yComp -= velocity.yComp * deltaTime / timer;
                velocity.zComp -= 642908 * deltaTime >> 10;
                recoil            -= recoil            * deltaTime / timer;
                posX      += velocity.xComp   * deltaTime >> 10;
                posY         += velocity.yComp * deltaTime >> 10;
                height             += velocity.zComp * deltaTime >> 10;
                heading            += Vec3.toDegrees(recoil * deltaTime >> 10);
                // On touching the ground the vertical speed is reversed and cut to 192/256, three
                // quarters, so the kart bounces.
                if (height <= 0) {
                    height = 0;
                    velocity.zComp = -(velocity.zComp >> 8) * 192;
                }
                timer -= deltaTime;
            }
            // Flight over: zero all motion, move the kart to a free track spot and start the 750
            // ms slide in state 2; slideX/slideY hold the old position relative to the new spot.
            if (timer <= 0) {
                state      = 2;
                timer   = 750;
                forwardSpeed = 0;
                recoil         = 0;
                speed    = 0;
                grip     = 0;
                int startX = posX;
                int startY = posY;
                placeOnTrack();
                slideX      = startX - posX;
                slideY      = startY - posY;
                heading = startHeading;
            }
        } else if (state == 2) {
            // Each step removes deltaTime/timer of the remaining offset, so it shrinks to zero
            // with timer; the offsets are then forced to 0 and the end of recovery is recorded as
            // event 4.
            slideX -= slideX * deltaTime / timer;
            slideY -= slideY * deltaTime / timer;
            timer -= deltaTime;
            if (timer <= 0) {
                slideY = 0;
                slideX = 0;
                state     = 0;
                recordEvent(4);
            }
        } else if (state == 3) {
            // Moves position and heading by deltaTime/timer of the remaining gap to the targets
            // set in startBounce, arriving when timer reaches deltaTime; the heading gap is
            // wrapped like angleDiff.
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
            // Airborne: same gravity as state 1, no drag, and yaw from the unchanged forwardSpeed.
            velocity.zComp -= 642908 * deltaTime >> 10;
            posX += velocity.xComp * deltaTime >> 10;
            posY   += velocity.yComp * deltaTime >> 10;
            height     += velocity.zComp * deltaTime >> 10;
            int yawChange = Vec3.toDegrees(forwardSpeed * deltaTime >> 10);
            heading        += yawChange;
            // Hitting the ground before the track target counts as a crash: recovery with spin and
            // a bounce.
            if (height <= 0) {
                // 撞地了 → 弹回
                startRecovery();
                crashed  = true;
                recoil       = forwardSpeed * 3;
                height           = 0;
                velocity.zComp = -(velocity.zComp >> 8) * 192;
            } else {
                // pathDelta keeps the sign of the target gap from startFall, along x or along y
                // when x is already reached. While the gap keeps that sign the kart is still
                // closing in; a sign change or zero gap means it has reached or passed the target.
                int diffX = targetX - posX;
                int diffY = targetY - posY;
                boolean progressStalled  = true;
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
                if (progressStalled) {
                    // Passed the target: height below 5904 crashes, below 22000 lands cleanly in
                    // state 0 as event 10, and higher leaves the kart stuck in recovery.
                    if (height   - 10000 < -4096) {
                        startRecovery();
                        crashed = true;
                        recoil  = forwardSpeed * 3;
                    } else if (height   - 10000 < 12000) {
                        state      = 0;
                        height         = 0;
                        velocity.zComp = 0;
                        recordEvent(10);
                    } else {
                        startRecovery();
                        stuck  = true;
                        recoil = forwardSpeed * 3;
                    }
                } else if (Vec3.abs(pathDelta) < 8192 && height   - 10000 < 0) {
                    startRecovery();
                    crashed = true;
                    recoil  = forwardSpeed * 3;
                }
            }
        }
        // Puts heading back in 0..23592960 with a single add or subtract; 23592960 itself is kept.
        if (heading < 0) {
            heading += 23592960;
        } else if (heading > 23592960) {
            heading -= 23592960;
        }
        return crossedLap;
    }
    /**
     * Enters state 1 for 1500 ms, recording event 11 when leaving a fall and 1 otherwise, and
     * vibrates. computeOffset then uses the halved alternate tables, so position and saved pose
     * are shifted by the offset change converted with Track.toFixed.
     */
    public final void startRecovery() {
        if (state == 4) {
            recordEvent(11);
        } else {
            recordEvent(1);
        }
        RaceCanvas.vibrate(35, 350);
        state     = 1;
        timer  = 1500;
        int oldOffsetX = offsetX;
        int oldOffsetY = offsetY;
        // A tile whose high nibble is 0 marks the kart as stuck.
        int pathKind = (track.tileTypes[segIndex] & 0xf0) >> 4;
        if (pathKind == 0) {
            stuck = true;
        }
        computeOffset();
        int dx = Track.toFixed(offsetX - oldOffsetX);
        int dy  = Track.toFixed(offsetY - oldOffsetY);
        posX += dx;
        posY   += dy;
        savedPosX  += dx;
        savedPosY  += dy;
        // In assist mode pending inputs are cleared, so no accelerate, lane change or brake
        // carries over past the crash.
        if (assist) {
            flags[0]  = false;
            flags[1] = false;
            flags[2]   = false;
        }
    }
    /**
     * Undoes the last update step, using the pose saved at its start.
     */
    public final void rewind() {
        if (state != 0) {
            // After a step that began in state 1 only the saved pose is restored, with no offset
            // correction.
            if (prevState == 1) {
                posX  = savedPosX;
                posY    = savedPosY;
                heading = savedHeading;
            } else {
                // Restores the pose and shifts position from the old offsets to those of the saved
                // heading in the current state, in two steps through the state 0 offsets;
                // computeOffset depends only on heading and state, so the second call repeats the
                // first.
                int savedState  = state;
                int oldOffsetX = offsetX;
                int oldOffsetY = offsetY;
                posX               = savedPosX;
                posY                 = savedPosY;
                heading            = savedHeading;
                state                 = 0;
                computeOffset();
                int offX = Track.toFixed(offsetX - oldOffsetX);
                int offY   = Track.toFixed(offsetY - oldOffsetY);
                posX += offX;
                posY += offY;
                computeOffset();
                int newOldX = offsetX;
                int newOldY = offsetY;
                state           = savedState;
                computeOffset();
                offX = Track.toFixed(offsetX - newOldX);
                offY   = Track.toFixed(offsetY - newOldY);
                posX += offX;
                posY += offY;
            }
        } else {
            // position only grows within a state 0 step, so a smaller value is taken as advance
            // having entered the next segment; segIndex steps back, undoing a lap on wrap, and
            // side flips back where the tile transition is not valid.
            if (prevPosition > position) {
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
            // Restores distance and heading and lets advance rebuild the world position.
            position  = prevPosition;
            heading = savedHeading;
            track.advance(this);
        }
    }
    /**
     * Starts a 300 ms lane change: finds where the kart will be on the other lane after 300 ms at
     * its current speed, then interpolates there in state 3. Event 2 is recorded even when the
     * change is undone.
     */
    public final void startBounce() {
        // 换到另一车道
        state     = 3;
        timer  = 300;
        int savedPos = position;
        int savedX   = posX;
        int savedY   = posY;
        int savedSeg = segIndex;
        // Heading relative to the segment start, carried over to the start heading found on the
        // new lane.
        int lapAdj = heading - startHeading;
        int newPos   = track.getOffset(this);  // 另一车道的对应位置
        side  = !side;
        sideParity     = !sideParity;
        position     = newPos;
        // Distance covered in 300 ms: speed * timer / 1024, e.g. speed 40960 gives 12000.
        int advance = speed * timer >> 10;
        position += advance;
        boolean crossedLap = track.advance(this);
        // If advance left the kart in state 4, the switch is abandoned and the old lane, segment
        // and position restored.
        if (state == 4) {
            // 换道后进入下落状态，撤销换道
            state       = 0;
            velocity.zComp  = 0;
            height          = 0;
            side   = !side;
            sideParity      = !sideParity;
            position      = savedPos;
            segIndex      = savedSeg;
            track.advance(this);
        } else {
            // The new pose becomes the target, the kart goes back to where it was, and velocity
            // holds the per-1024-ms rate that covers the gap in timer ms.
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
            velocity.xComp = (targetX - posX << 10) / timer;
            velocity.yComp   = (targetY - posY << 10) / timer;
            if (crossedLap) {
                laps++;
            }
        }
        recordEvent(2);
    }
    /**
     * Enters state 4 with speed at least 45000 and velocity from thrust; advance is run only to
     * find the track pose, which becomes the target, while the kart keeps its posX/posY.
     */
    public final void startFall() {
        state       = 4;
        if (speed < 45000) {
            speed       = 45000;
        }
        int savedX    = posX;
        int savedY    = posY;
        computeDrive();
        track.advance(this);
        targetX  = posX;
        targetY = posY;
        posX   = savedX;
        posY = savedY;
        int diffX = targetX - posX;
        int diffY   = targetY - posY;
        // Records which way the target lies, along x unless x already matches, for the progress
        // test in update.
        if (diffX != 0) {
            pathDelta = diffX;
        } else {
            pathDelta = diffY;
        }
    }
    /**
     * Resets motion and flags and puts the kart on a track spot that race.collidesWithOther
     * reports free.
     */
    public final void placeOnTrack() {
        // 定位汽车到可用的赛道位置，避免与其他车重叠
        height           = 0;
        velocity.clear();
        speed      = 0;
        crashed  = false;
        stuck    = false;
        offTrack  = false;
        int nextSeg = segIndex + 1;
        if (nextSeg >= track.tileTypes.length) {
            nextSeg = 0;
        }
        // Tile kind from the high nibble: on kind 0 position is raised to at least 19000; on kind
        // 4 the kart goes to the start of the previous segment, wrapping to the last; before a
        // kind 4 tile it goes to the start of the current one.
        int curKind  = (track.tileTypes[segIndex] & 0xf0) >> 4;
        int nextKind = (track.tileTypes[nextSeg] & 0xf0) >> 4;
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
        computeOffset();
        boolean shouldSwap = race.collidesWithOther(this);  // 碰撞检测
        // Tries the other lane at the matching position; if that collides too, returns to the
        // first lane, moves 16384 through retreat and tests again, repeating until a free spot is
        // found.
        while (shouldSwap) {
            int savedPos = position;
            position  = track.getOffset(this);  // 换到另一车道的对应位置
            side  = !side;
            sideParity    = !sideParity;
            track.advance(this);
            heading = startHeading;
            computeOffset();
            shouldSwap = race.collidesWithOther(this);
            if (shouldSwap) {  // 左右赛道都被占用
                position  = savedPos;
                side  = !side;
                sideParity    = !sideParity;
                track.retreat(this, -16384);  // 沿赛道前移
                track.advance(this);
                heading = startHeading;
                computeOffset();
                shouldSwap = race.collidesWithOther(this);
            }
        }
    }
    /**
     * Sets velocity to thrust scaled by three times speed and returns what scaleInto returns.
     */
    public final Vec3 computeDrive() {
        return Vec3.scaleInto(thrust, 3 * speed, velocity);
    }
    /**
     * Applies impulse along direction with lever arm torque: velocity changes by impulse/mass
     * along direction, and the z part of torque x (direction * impulse) over inertia changes the
     * spin. Overwrites Vec3.pool[0], so callers must not hold that vector across the call.
     */
    public final void applyImpulse(int impulse, Vec3 direction, Vec3 torque) {
          if (state == 0) {
                computeDrive();
          }
          int linearAccel = (int) (((long) impulse << 16) / mass);
          velocity.addScaled(direction, linearAccel);
          Vec3 scratch = Vec3.pool[0];
          scratch.clear();
          Vec3.scaleInto(direction, impulse, scratch);
          Vec3.cross(torque, scratch, scratch);
          int angularAccel = (int) (((long) scratch.zComp << 16) / inertia);
          // On the track a sixteenth of the angular change reaches the yaw rate and speed is
          // re-read from velocity turned by -startHeading, clamped at 0; otherwise a quarter goes
          // into the spin.
          if (state == 0) {
                forwardSpeed += angularAccel >> 4;
                scratch.clear();
                Vec3.rotate(velocity, -startHeading, scratch);
                speed  = -scratch.yComp / 2;
                speed  = (speed < 0) ? 0 : speed;
            } else {
                recoil += angularAccel >> 2;
            }
    }
    /**
     * True only while driving in state 0 faster than 133650.
     */
    public final boolean isFast() {
        if (state == 0 && speed > 133650) {
            return true;
        }
        return false;
    }
    /**
     * && binds tighter than ||: any kind 2 tile counts, a kind 3 tile only above speed 133650.
     */
    public final boolean isOnRamp() {
        int sectionKind = (track.tileTypes[segIndex] & 240) >> 4;
        if (sectionKind == 2 || sectionKind == 3 && speed > 133650) {
            return true;
        }
        return false;
    }
    /**
     * Sets one tuning value to its base plus the step for level, which must be 2 to 4. For mass,
     * level 4 gives 5374 - 1250 = 4124 and invMass 4294967296 / 4124 = 1041456; other param values
     * change nothing.
     */
    public final void setTuning(int param, int level) {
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
    /**
     * AI driver: every 125 ms of accumulated deltaTime, while in state 0, looks four tiles ahead
     * and at the player's kart and sets flags for updateGrip. From 75, deltaTime 50 leaves 25,
     * then -25, which triggers and adds 125 to give 100.
     */
    public final void sense(int deltaTime, Kart player) {
        frameAccum -= deltaTime;
        if (frameAccum < 0) {
            frameAccum += 125;                    // 每125ms一次
            if (state != 0) {
                return;  // 只有ON状态才做决策
            }
            // === 预读未来4段赛道 ===
            int spanIndex = segIndex;
            // Each tile byte gives a kind in its high nibble and a side bit in bit 3; indices wrap
            // with the tile count.
            int curKind    = (track.tileTypes[spanIndex % track.tileTypes.length] & 240) >> 4;   // 当前段
            int curSide   = (track.tileTypes[spanIndex % track.tileTypes.length] & 8) >> 3;
            ++spanIndex;
            int nextKind   = (track.tileTypes[spanIndex % track.tileTypes.length] & 240) >> 4;             // 前1段
            int nextSide  = (track.tileTypes[spanIndex % track.tileTypes.length] & 8) >> 3;
            ++spanIndex;
            int nextKind2    = (track.tileTypes[spanIndex % track.tileTypes.length] & 240) >> 4;          // 前2段
            int nextSide2 = (track.tileTypes[spanIndex % track.tileTypes.length] & 8) >> 3;
            ++spanIndex;
            int nextKind3    = (track.tileTypes[spanIndex % track.tileTypes.length] & 240) >> 4;          // 前3段
            int nextSide3 = (track.tileTypes[spanIndex % track.tileTypes.length] & 8) >> 3;
            // === AI决策：选择最优赛道 ===
            int speedLimit;                                // 速度控制阈值
            // Base limit by difficulty; the track checks below override it.
            if (difficulty == 0) {
                speedLimit = 80000;
            } else if (difficulty == 2) {
                speedLimit = 140000;
            } else {
                speedLimit = 125000;
            }
            // preferRight follows the side value the kart would have at a kind 2 tile, flipped for
            // each boundary isValidTransition rejects; true there leads to a lane change
            // (stayOnTrack false) and limit 10000, false to limit 40000.
            boolean preferRight    = side;                    // 先假设偏好当前赛道
            boolean stayOnTrack  = true;
            boolean turnDetected    = false;
            if (curKind == 4 || nextKind == 4) {
                // 当前段或下一段为类型4
                speedLimit = 120000;
            } else if (curKind == 2) {
                // 当前段为类型2
                if (difficulty != 2 || nextKind != 2 || side) {
                    // Already on a kind 2 tile: slow down unless on hard difficulty with side
                    // false and another kind 2 tile next.
                    speedLimit  = preferRight ? 10000 : 40000;
                    turnDetected    = true;
                }
            } else if (nextKind == 2) {
                // 前1段为类型2 → 提前变线
                boolean merged  = false;
                if (!track.isValidTransition(curKind, nextKind, curSide, nextSide)) {
                    preferRight = !preferRight;
                    merged = true;
                }
                // merged forces the slowdown whenever the side flips before the kind 2 tile, even
                // on hard.
                if (difficulty != 2 || nextKind2 != 2 || preferRight || merged) {
                    turnDetected = true;
                    speedLimit = preferRight ? 10000 : 40000;
                    stayOnTrack  = !preferRight;
                }
            } else if (nextKind2 == 2) {
                // 前2段为类型2 → 提前变线
                if (!track.isValidTransition(curKind, nextKind, curSide, nextSide)) {
                    preferRight = !preferRight;
                }
                if (!track.isValidTransition(nextKind, nextKind2, nextSide, nextSide2)) {
                    preferRight = !preferRight;
                }
                speedLimit = preferRight ? 10000 : 40000;
                stayOnTrack  = !preferRight;
            } else if (difficulty == 0 && nextKind3 == 2) {
                // 前3段为类型2(简单难度) → 也会处理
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
            // maxSpeed is a throttle level: below the limit the AI presses accelerate while grip
            // is under 65536 (hard) or 49152; above it, it brakes if a turn was found or grip
            // exceeds 0 (hard) or 16384, and otherwise presses accelerate again, so inputs can
            // alternate between decisions.
            int maxSpeed   = 0;
            if (speed < speedLimit) {
                // 速度低，可以加速
                if (difficulty == 2) {
                    maxSpeed = 65536;
                } else {
                    maxSpeed = 49152;
                }
                if (grip < maxSpeed && !flags[0]) {
                    flags[0]  = true;
                    flags[2]   = false;
                }
            } else {
                // 速度高，需要减速
                if (difficulty == 2) {
                    maxSpeed = 0;
                } else {
                    maxSpeed = 16384;
                }
                if ((turnDetected || grip > maxSpeed) && flags[0]) {
                    flags[0] = false;
                    flags[2]  = true;
                } else if (!flags[0]) {
                    flags[0]  = true;
                    flags[2]   = false;
                }
            }
            // === 与玩家车辆的相对位置 ===
            Kart otherCar = race.playerKarts[race.currentPlayer];
            boolean dummy          = false;
            if (otherCar.state == 0 || otherCar.state == 2) {
                // Segment gap wrapped so a kart just past the start counts as ahead: with 20
                // tiles, 1 - 19 = -18 becomes 2.
                int segDiff = otherCar.segIndex - segIndex;
                if (segDiff < -(track.tileTypes.length / 2)) {
                    segDiff += track.tileTypes.length;
                }
                // Same segment and lane, behind and faster: switch lanes now to pass. Same
                // segment, other lane, with the player within 16384 of the matching position:
                // suppress any lane change.
                if (segDiff == 0) {
                    if (side == otherCar.side) {
                        if (position < otherCar.position && speed > otherCar.speed) {
                            flags[1] = true;
                            return;
                        }
                    } else if (Vec3.abs(track.getOffset(this) - otherCar.position) < 16384) {
                        dummy = true;
                    }
                } else if (segDiff == 1) {
                    // Player one segment ahead: if the kart would end up on the player's side
                    // there and is faster, switch lanes now.
                    if (!track.isValidTransition(curKind, nextKind, curSide, nextSide)) {
                        preferRight = !side;
                    }
                    if (preferRight == otherCar.side && speed > otherCar.speed) {
                        flags[1] = true;
                        return;
                    }
                }
            }
            // Otherwise the lane change request follows the lookahead decision.
            if (dummy || stayOnTrack) {
                flags[1] = false;
            } else {
                flags[1] = true;
            }
        }
    }
    // 根据朝向所在扇区计算偏移
    public final void computeOffset() {
        // Splits the turn into eight ranges of 2949120, each of six sectors of 491520. The sector
        // counts up from the range start in even ranges and down from the end in odd ones, so it
        // runs 0..6 and the 7-entry tables mirror around the turn: heading 3000000 gives (5898240
        // - 3000000) / 491520 = 5. State 1 uses the halved alternate tables, otherwise main tables
        // or alternate minus main, with x and y swapped in some ranges.
        if (heading < 2949120) {
            segment   = heading / 491520;
            // segmentKind records which range matched, as 0, 5, 1, 8, 2, 7, 3, 4 in heading order.
            segmentKind = 0;
            if (state == 1) {
                int offsetXAlt = tableXAlt[segment];
                int offsetYAlt = tableYAlt[segment];
                offsetX = offsetXAlt >> 1;
                offsetY   = offsetYAlt >> 1;
            } else {
                offsetX = tableX[segment];
                offsetY   = tableY[segment];
            }
        } else if (heading < 5898240) {
            segment    = (5898240 - heading) / 491520;
            segmentKind = 5;
            int offsetXAlt = tableXAlt[segment];
            int offsetYAlt = tableYAlt[segment];
            if (state == 1) {
                offsetX  = offsetYAlt >> 1;
                offsetY = offsetXAlt >> 1;
            } else {
                offsetX  = offsetYAlt - tableY[segment];
                offsetY = offsetXAlt - tableX[segment];
            }
        } else if (heading < 8847360) {
            segment    = (heading - 5898240) / 491520;
            segmentKind = 1;
            int offsetYAlt = tableYAlt[segment];
            if (state == 1) {
                int offsetXAlt = tableXAlt[segment];
                offsetX  = offsetYAlt >> 1;
                offsetY = offsetXAlt >> 1;
            } else {
                offsetX  = offsetYAlt - tableY[segment];
                offsetY = tableX[segment];
            }
        } else if (heading < 11796480) {
            segment    = (11796480 - heading) / 491520;
            segmentKind = 8;
            int offsetYAlt = tableYAlt[segment];
            if (state == 1) {
                offsetX  = tableXAlt[segment] >> 1;
                offsetY = offsetYAlt >> 1;
            } else {
                offsetX  = tableX[segment];
                offsetY = offsetYAlt - tableY[segment];
            }
        } else if (heading < 14745600) {
            segment    = (heading - 11796480) / 491520;
            segmentKind = 2;
            int offsetXAlt = tableXAlt[segment];
            int offsetYAlt = tableYAlt[segment];
            if (state == 1) {
                offsetX  = offsetXAlt >> 1;
                offsetY = offsetYAlt >> 1;
            } else {
                offsetX  = offsetXAlt - tableX[segment];
                offsetY = offsetYAlt - tableY[segment];
            }
        } else if (heading < 17694720) {
            segment    = (17694720 - heading) / 491520;
            segmentKind = 7;
            int offsetXAlt = tableXAlt[segment];
            int offsetYAlt = tableYAlt[segment];
            if (state == 1) {
                offsetX  = offsetYAlt >> 1;
                offsetY = offsetXAlt >> 1;
            } else {
                offsetX  = tableY[segment];
                offsetY = tableX[segment];
            }
        } else if (heading < 20643840) {
            segment    = (heading - 17694720) / 491520;
            segmentKind = 3;
            int offsetXAlt = tableXAlt[segment];
            if (state == 1) {
                offsetX  = tableYAlt[segment] >> 1;
                offsetY = offsetXAlt >> 1;
            } else {
                offsetX  = tableY[segment];
                offsetY = offsetXAlt - tableX[segment];
            }
        } else {
            segment    = (23592960 - heading) / 491520;
            segmentKind = 4;
            int offsetXAlt = tableXAlt[segment];
            if (state == 1) {
                int offsetYAlt = tableYAlt[segment];
                offsetX  = offsetXAlt >> 1;
                offsetY = offsetYAlt >> 1;
            } else {
                offsetX  = offsetXAlt - tableX[segment];
                offsetY = tableY[segment];
            }
        }
    }
    // 更新油门量并处理换道请求
    public final void updateGrip(int deltaTime) {
        // Throttle moves by 98304 * deltaTime / 1024, 96 per unit, so 0 to the 65536 cap takes
        // about 683 units. Without accelerate it always drains when ghostEnabled is off, but only
        // with brake set when it is on.
        if (!flags[0]) {
            if (!FrancisMidlet.ghostEnabled) {
                grip -= (98304 * deltaTime >> 10);
                if (grip < 0) {
                    grip = 0;
                }
            } else if (flags[2]) {
                grip -= (98304 * deltaTime >> 10);
                if (grip < 0) {
                    grip = 0;
                }
            }
        } else {
            grip += (98304 * deltaTime >> 10);
            if (grip > 65536) {
                grip = 65536;
            }
        }
        // A lane change request starts one only in state 0; without assist the flag stays set, so
        // another starts whenever the kart is back in state 0 and this runs.
        if (flags[1] && state == 0) {
            startBounce();
            if (assist) {
                flags[1] = false;
            }
        }
    }
    /**
     * Begins a fresh recording with event times measured from now; recordEvent writes only while
     * recording is true.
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
    /**
     * Appends event, the milliseconds since the previous one as two bytes offset by -32768, and
     * for events 1 to 4 segIndex and position >> 10 as one byte each, keeping only their low 8
     * bits. Delta 1000 is written as -31768, bytes 0x83 0xE8; a gap of 65536 ms or more cannot fit
     * and marks the recording unusable.
     */
    public final void recordEvent(int event) {
        if (recording && recBuffer != null) {
            long now = elapsedMillis();
            int delta    = (int) (now - lastTick);
            lastTick = now;
            if (delta >= 65536) {
                recordFull = true;  // 间隔过长，录制作废
            } else {
                delta -= 32768;
                recBuffer.write(event);
                recBuffer.write(delta >> 8 & 0xff);
                recBuffer.write(delta & 0xff);
                if (event >= 1 && event <= 4) {
                    recBuffer.write(segIndex);
                    recBuffer.write(position >> 10);
                }
            }
        }
    }
    /**
     * Returns null when recordFull; otherwise the five records as big-endian ints (20 bytes)
     * followed by the event bytes, the layout startPlayback reads. startRecording must have run
     * first.
     */
    public final byte[] getRecording() {
        byte[] result = null;
        if (!recordFull) {
            byte[] eventData = recBuffer.toByteArray();
            result            = new byte[20 + eventData.length];
            int offset = 0;
            for (int i = 0; i < 5; i++) {
                int val    = records[i];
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
     * Reads the header ints, stopping quietly if data is shorter than 20 bytes, then arms
     * playback; nextSegment -1 keeps the first readNextEvent from moving the kart.
     */
    public final void startPlayback(byte[] data) {
        playIn   = new DataInputStream(new ByteArrayInputStream(data));
        int i = 0;
        try {
            while (i < records.length) {
                records[i] = playIn.readInt();
                ++i;
            }
        } catch (IOException ioe) {
        }
        playing     = true;
        playClock      = 0L;
        waiting = false;
        nextSegment = -1;
        readNextEvent();
    }
    /**
     * Drives a ghost kart toward the next recorded event: once the recorded distance is covered it
     * waits until at most half a frame before the event's time, applies it and reads the next; the
     * remaining distance is spread evenly over the frames left.
     */
    public final void advancePlayback(int deltaTime) {
        if (playIn != null) {
            long remainingDist = nextDistance - (playClock + position);
            long now = elapsedMillis();
            int elapsed = (int) (now - lastTick);
            int timeUntilEvent = nextEventTime - elapsed;
            if (remainingDist <= 0L) {
                // 该处理下一个录制事件了
                if (timeUntilEvent > deltaTime >> 1) {
                    return;  // 时间还早，不急着处理
                }
                // Event 2 is a lane change, replayed by flipping sides.
                if (nextEvent == 2) {
                    side  = !side;
                    sideParity    = !sideParity;
                }
                readNextEvent();
                remainingDist = nextDistance;
                timeUntilEvent = nextEventTime;
            }
            // 把剩余距离分摊到剩余帧
            int frameCount = timeUntilEvent / deltaTime;
            if (frameCount <= 0) {
                frameCount = 1;
            }
            int distPerFrame = (int) (remainingDist / frameCount);
            // 下落(Fall)状态特殊处理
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
            // 分步处理移动
            while (distPerFrame > 0 && !waiting) {
                int step = distPerFrame > 35000 ? 35000 : distPerFrame;
                distPerFrame -= step;
                position += step;
                if (track.advance(this)) {
                    laps++;
                    long newMarkTime = elapsedMillis();
                    markTime   = newMarkTime;
                    lapsMark = laps;
                }
                heading   = startHeading;
            }
            // Eases by 1/frameCount of the gap per frame, or snaps and returns to state 0 when one
            // frame is left or the pending event is 11.
            if (waiting) {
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
    // elapsedMillis: 当前时间减去时钟基准
    private long elapsedMillis() {
        // Milliseconds since clockBase; after setClock clockBase is 0, so this is plain system
        // time.
        return System.currentTimeMillis() - clockBase;
    }
    /**
     * Sets the lap-mark and event timestamps to clock; elapsed times are then taken against plain
     * system time.
     */
    public final void setClock(long clock) {
        markTime = clock;
        lastTick    = clock;
        clockBase  = 0L;
    }
    /**
     * Applies the pending event's stored segment and position, then reads the next event; with
     * fewer than 3 bytes left playback ends by dropping playIn. Events other than 0, 10 and 11
     * carry the segment and position bytes that recordEvent writes for 1 to 4.
     */
    private void readNextEvent() {
        try {
            if (playIn.available() < 3) {
                playIn = null;  // 没有更多事件，播放结束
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
                // track.distanceTo for nextSegment, minus the current position, plus nextPos.
                nextDistance = (track.distanceTo(this, nextSegment) - position) + nextPos;
            }
            // Restarts the time and distance counters at the event just read.
            lastTick    = elapsedMillis();
            playClock      = -position;
        } catch (IOException ioe) {
        }
    }
}
