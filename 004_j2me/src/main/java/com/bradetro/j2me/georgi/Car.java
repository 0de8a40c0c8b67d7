/*
 * Simulates one race car, player or computer-driven, in 12-bit fixed point. updateSpeed and
 * updateSteerForce build a per-step force in velocity from the car-frame motion. integrate rotates
 * that force into the world and adds it to position, and updateTrackPosition turns position into
 * track coordinates (segment, segmentOffset, sortKey, column) through RaceScreen.trackPath.
 * updateAI sets steerState and throttle for computer cars by aiming at a look-ahead point, and the
 * collide methods push cars apart by changing position. Cars are taken from and returned to
 * RaceScreen.vehiclePool, and the three static scratch vectors are shared by every instance.
 */
package com.bradetro.j2me.georgi;

import com.bradetro.j2me.racetrack.Vector3;

public class Car extends PoolNode {
    /**
     * Counted down by updateWeapons; while positive, kind-3 effects are spawned ahead of the car.
     * The case-11 AI sets it to 1000.
     */
    public int steerInput;
    /**
     * Shared by both spawn paths in updateWeapons and reset to 333 after each spawn.
     */
    public int fireCooldown;
    /**
     * Durability shifted left by 12, so it compares directly with getRemaining().
     */
    public int maxDurability;
    /**
     * Scratch vectors shared by all cars: updateAI, collidesWithNode and the collide methods
     * overwrite them, so no value in them lasts across such calls.
     */
    public static Vector3 tempVec = new Vector3();
    public static Vector3 tempVecB = new Vector3();
    public static Vector3 scratchVec = new Vector3();
    /**
     * Per-step force: built in the car frame by updateSpeed and updateSteerForce, then rotated
     * into the world frame inside integrate.
     */
    public Vector3 velocity;
    /**
     * The position vector rotated into the car frame by heading; z is forward motion and x is
     * sideways slip.
     */
    public Vector3 relVelocity;
    /**
     * The position vector rotated by targetHeading into the track frame; updateTrackPosition adds
     * its x to column and its z to segmentOffset.
     */
    public Vector3 screenPos;
    /**
     * World-frame motion that integrate accumulates and updateTrackPosition moves along the track;
     * the collide methods change it to push cars apart.
     */
    public Vector3 position;
    /**
     * Heading change per 1024 time units, set by updateSteerAngle and used by integrate.
     */
    public int steerRate;
    public int speed;
    public int dragForce;
    public int gripLimit;
    /**
     * Multiplier used in every force-to-motion step; derived from gripLimit in setup.
     */
    public int tireGrip;
    public int steerExtent;
    public int brakeForce;
    public int brakeDecel;
    public int maxGrip;
    public int throttle;
    public boolean accelerating;
    /**
     * Gauge from 0 to 4096; startSpin needs it full, and updateWeapons refills it for the player
     * only.
     */
    public int repairLevel;
    public boolean recovering;
    public int recoverTimer;
    public int collisionCooldown;
    public int surfaceType;
    /**
     * 0 centred, 1 set by steerRight, 2 set by steerLeft.
     */
    public int steerState;
    public boolean steeringReversed;
    public boolean bigBoost;
    public boolean boostFlag;
    public boolean wheelSpin;
    /**
     * Degrees shifted left by 12, kept within 0 to 360 × 4096 by integrate.
     */
    public int heading;
    public int segmentOffset;
    /**
     * sortKey is built as (segment << 12) plus progress within the segment, so 4096 sortKey units
     * make one segment.
     */
    public int segment;
    public int height;
    /**
     * Values from before the last updateTrackPosition; resetPosition sets them equal to the
     * current ones.
     */
    public int prevSegmentOffset;
    public int prevSegment;
    public int prevSortKey;
    public int prevHeading;
    public int prevColumn;
    public int prevHeight;
    public int wheelbase;
    public int carLength;
    /**
     * Oriented box in corner units (track point shifted left by 12), rebuilt by updateCorners;
     * edges, edgeOffset and edgeMax hold its two axes and the extents along them.
     */
    public Vector3[] corners;
    public Vector3[] edges;
    public int[] edgeMax;
    public int[] edgeOffset;
    public int spare;
    public Vector3 velocityStep;
    public Vector3 forwardDir;
    public Vector3 rawDir;
    public int targetHeading;
    /**
     * Ring of seven entries built by initWaypoints; the last entry links back to the first.
     */
    public CarType[] types;
    public CarType emptyType;
    public CarType currentWaypoint;
    /**
     * Cursor into the bonus list, kept between updateAI calls so the walk resumes where it
     * stopped.
     */
    public PoolNode trackNode;
    /**
     * Lateral target for the current AI step; updateAI ends by restoring it to savedSteer.
     */
    public int aiSteer;
    public Vector3 tmpPos;
    public int attackCooldown;
    public int attackCount;
    public boolean spareFlag;
    public boolean frozen;
    public boolean isSpecial;
    public boolean spinFlag;
    /**
     * aiSteer as it was at reset(), restored at the end of each updateAI.
     */
    private int savedSteer;
    /**
     * Throttle that updateAI starts from, chosen by car index in reset().
     */
    private int baseThrottle;
    public boolean drifting;
    public int slideTimer;
    /**
     * Current weave direction, plus or minus targetX, or 0 when none is chosen.
     */
    private int slideSign;
    /**
     * Set by clampColumn when the car is outside the road without barriers; it adds drag and
     * causes damage.
     */
    public boolean airborne;

    public Car() {
        // The gauge starts full, and all vectors are allocated here once so the per-step methods
        // only write into them.
        this.repairLevel = 4096;
        this.corners = new Vector3[4];
        for (int i = 0; i < 4; i++) {
            this.corners[i] = new Vector3();
        }
        this.edges = new Vector3[2];
        for (int i = 0; i < 2; i++) {
            this.edges[i] = new Vector3();
        }
        this.edgeMax = new int[2];
        this.edgeOffset = new int[2];
        this.velocity = new Vector3();
        this.relVelocity = new Vector3();
        this.screenPos = new Vector3();
        this.position = new Vector3();
        this.velocityStep = new Vector3();
        this.forwardDir = new Vector3();
        this.rawDir = new Vector3();
        this.tmpPos = new Vector3();
    }

    public void setup(int carIndex, int[] stats, boolean vary) {
        // The low three bits hold 5 and carIndex sits above them; updateAI and reset read it back
        // with (typeId & ~7) >> 3.
        this.typeId = (short)(byte) (5 | carIndex << 3);
        this.variant = 0;
        // Passing false for vary keeps these parameters fixed, while brakeForce, dragForce,
        // maxGrip and steerExtent get the random widening.
        this.brakeDecel = this.scaleParam(stats[6], -40960, 10, false);
        this.brakeForce = this.scaleParam(stats[5], 122880, 20, vary);
        this.dragForce = this.scaleParam(stats[2], 4096, 20, vary);
        this.maxGrip = this.scaleParam(stats[7], 180 * 64 << 6, 10, vary);
        this.steerExtent = this.scaleParam(stats[4], 90 * 32 << 6, 10, vary);
        this.scale = this.scaleParam(stats[8], 100 << 10, 10, false);
        this.wheelbase = this.scaleParam(stats[9], 2 * 36 << 10, 10, false);
        this.carLength = this.scaleParam(stats[10], 5 * 40 << 10, 10, false);
        this.gripLimit = this.scaleParam(stats[3], 3276800, 10, false);
        // With stat 127, gripLimit stays 3276800 and gives 3276800 >> 12 = 800, then 800 / 10 = 80
        // and 4096 / 80 = 51.
        this.tireGrip = 4096 / ((this.gripLimit >> 12) / 10);
        this.surfaceType = stats[11];
        // Car indexes 4 and 5 start with variant 1 instead of 0.
        this.isSpecial = carIndex == 4 || carIndex == 5;
        if (this.isSpecial) {
            this.variant = 1;
        }
    }

    // Scales base by a stat value centred on 127; extra adds a random variation to the weight.
    public int scaleParam(int value, int base, int layers, boolean extra) {
        if (extra) {
            // Masking with 2 adds either 0 or 2 to the weight.
            layers += RaceScreen.random.nextInt() & 2;
        }
        // The sum happens before the shift. With base 4096, value 200 and weight 20, 64 × (73 × 20
        // + 12700) / 12700 = 71, and 71 << 6 gives 4544. Value 127 returns base with its low six
        // bits dropped.
        return (base >> 6) * ((value - 127) * layers + 10 * 1270) / ( 10 * 1270) << 6;
    }
    
    public void setRemaining(int durability) {
        // The shifted value is both the cap used by setGear and the starting remaining amount.
        this.maxDurability = durability << 12;
        super.setRemaining(this.maxDurability);
    }

    /**
     * Builds the seven-entry ring plus a separate entry with id -1, and selects entry 0.
     */
    public void initWaypoints() {
        this.types = new CarType[7];
        int i = 0;

        while (i < 7) {
            this.types[i] = new CarType(i);
            i++;
        }

        this.emptyType = new CarType(-1);
        this.currentWaypoint = this.types[0];
        i = 1;

        while (i < 7) {
            this.types[i - 1].nextType = this.types[i];
            i++;
        }

        this.types[6].nextType = this.types[0];
    }

    public void updateAI(int dt) {
        // Same as the no-barrier half road width in clampColumn; it is used as the widest lateral
        // target and as the divisor for column indexes.
        int targetX = RaceScreen.world.roadWidth * 48 * 40;
        // Look-ahead along the track in sortKey units: one segment unless a node or drifting
        // shortens it.
        int targetY = 4096;

        int targetThrottle = this.baseThrottle;
        // attackTick is true on the step attackCooldown goes negative, and the cooldown is then
        // refilled with 350. This tick paces the shots, the weaving and the slide flips below.
        int trackDist = this.attackCooldown -= dt;
        boolean attackTick = trackDist < 0;

        if (attackTick) {
            this.attackCooldown = 350;
        }

        if (this.trackNode == null) {
            this.trackNode = RaceScreen.bonusHead;
        }
        // Advances until the first node not behind this car, or the last node; the cursor only
        // moves forward.
        while(this.trackNode.sortKey < this.sortKey && this.trackNode.next != null) {
            this.trackNode = this.trackNode.next;
        }

        // nodeFarAhead means the next node is more than four segments ahead.
        boolean nodeFarAhead = this.trackNode.sortKey - this.sortKey > 16384;

        // A node up to eight segments ahead (32768) becomes the lateral target. Within one
        // segment, the look-ahead shrinks to half the gap, so a gap of 3000 gives targetY 1500.
        if (this.trackNode.sortKey > this.sortKey && (this.trackNode.sortKey - this.sortKey) < 32768) {
            this.aiSteer = this.trackNode.column;
            if ((this.trackNode.sortKey - this.sortKey) < 4096) {
                targetY = (this.trackNode.sortKey - this.sortKey) / 2;
            }
        }

        // While sliding, the car weaves between -targetX and targetX. The start side depends on
        // whether sortKey is even, and on even keys the side flips on each attack tick.
        if (this.slideTimer > 0) {
            this.slideTimer -= dt;
            boolean isEvenY = (this.sortKey & 1) == 0;

            if (this.slideSign == 0) {
                this.slideSign = isEvenY ? - targetX: targetX;
            }

            if (attackTick && isEvenY) {
                this.slideSign = - this.slideSign;
            }

            this.aiSteer = this.slideSign;
        } else {
            // slideSign is left alone for frozen cars because the frozen block below reuses it.
            this.slideTimer = 0;
            if (!this.frozen) {
                this.slideSign = 0;
            }
        }

        // Columns are cut into 32 steps per targetX: with targetX 1920, column 600 gives index 10.
        // Cars whose indexes differ by at most 3 count as lined up.
        int playerColumnIndex = (RaceScreen.player.column << 5) / targetX;
        int diffY = this.sortKey - RaceScreen.player.sortKey;
        boolean isBehind = diffY < 0;

        // Within ten segments (40960), trackDist is the squared distance between track points,
        // made negative when this car is behind the player. Beyond that it saturates to the
        // extreme of the matching sign.
        if (Math.abs(diffY) < 40 * 1024) {
            scratchVec.set(this.track);
            scratchVec.subtract(RaceScreen.player.track);
            int dist = scratchVec.lengthSquared();

            if (dist > 0 && isBehind) {
                dist = -dist;
            }

            trackDist = dist;
        } else {
            // Player is very far ahead or behind
            trackDist = isBehind ? Integer.MIN_VALUE: Integer.MAX_VALUE;
        }

        // Drifting cars close to the player, up to 30000 ahead or 10000 behind, aim straight at
        // the player's column with no look-ahead.
        if (this.drifting && !nodeFarAhead && trackDist > -10000 && trackDist < 30000) {
            this.aiSteer = RaceScreen.player.column;
            targetY = 0;
        }

        // Behaviour by the car index given to setup.
        switch ((this.typeId & ~7) >> 3) {
        case 0:
        case 3:
            boolean shoot = false;

            // On attack ticks, a car well ahead swings across to the player's column.
            if (!nodeFarAhead && trackDist > 15000 && attackTick) {
                this.aiSteer = RaceScreen.player.column;
            }

            // Speed matches the gap: far ahead (over 125000) it slows to 3072, ahead to 6144, and
            // level or behind it speeds up to 8192.
            if (trackDist > 125000) {
                int columnIndex = (this.column << 5) / targetX;

                if (!nodeFarAhead && Math.abs(columnIndex - playerColumnIndex) <= 3 && trackDist < 200000) {
                    shoot = true;
                }

                targetThrottle = 3072;
            } else if (trackDist > 0) {
                targetThrottle = 6144;
            } else {
                targetThrottle = 8192;
            }

            if (this.slideTimer > 0) {
                shoot = true;
                this.aiSteer = RaceScreen.player.column;
            }

            // Obstacles drop at most once per attack tick, 250 sortKey units behind the car and in
            // its own column. Every fifth drop stretches the pause to 1250.
            if (attackTick && shoot) {
                GeorgiMidlet.game.addObstacle(this.sortKey - 250, this.column);
                ++this.attackCount;
                if (this.attackCount % 5 == 0) {
                    this.attackCooldown = 1250;
                }
            }
            break;

        case 4:
        case 5:
        case 7:
        case 10:
        case 12:
            // Same rubber banding with lower limits: 2048 when more than 10000 ahead.
            if (trackDist > 10000) {
                targetThrottle = 2048;
            } else if (trackDist > 0) {
                targetThrottle = 6144;
            } else {
                targetThrottle = 8192;
            }
            break;

        case 11:
            int stageIndex = 12 + RaceScreen.variant;
            int stageValue = RaceScreen.vehicleStats[11][stageIndex];

            if (true) {
                // Once the squared gap enters the range from -15000 to 100000, the player's
                // steering is reversed and RaceScreen.triggerFlash is called. The steeringReversed
                // test limits this to one call while it stays set.
                if (trackDist > ( -15 * 1000) && trackDist < 100 * 1000 && !RaceScreen.player.steeringReversed) {
                    RaceScreen.triggerFlash();
                    RaceScreen.player.steeringReversed = true;
                    RaceScreen.player.updateGear();
                }
            } else {
                RaceScreen.player.steeringReversed = false;
                RaceScreen.player.updateGear();
            }

            if (trackDist > 100000) {
                int targetColumnIndex = (this.column << 5) / targetX;

                if (attackTick && Math.abs(targetColumnIndex - playerColumnIndex) <= 3) {
                    this.attackCooldown = 350;

                    GeorgiMidlet.game.addObstacle(this.sortKey - 250, this.column);
                    ++this.attackCount;
                    if (this.attackCount % 5 == 0) {
                        this.attackCooldown = 1250;
                    } else if (this.attackCount % 5 == 1) {
                        this.steerInput = 1000;
                    }
                } else if (!nodeFarAhead) {
                    this.aiSteer = RaceScreen.player.column;
                }
            } else {
                targetThrottle = 6144;
            }
            break;

        default:
            break;
        }

        // Handles the list neighbour up to three segments (12288) ahead; next is cast to Car here.
        if (this.next != null && !nodeFarAhead) {
            int diffZ = this.next.sortKey - this.sortKey;

            if (diffZ > 0 && diffZ < 12288) {
                Car nextcar = (Car) this.next;

                // Behind the player, the car aims at the mirror of the player's target. If that
                // mirror is within targetX / 2 of zero, it goes to targetX instead.
                if (nextcar == RaceScreen.player && !this.drifting) {
                    this.aiSteer = - nextcar.aiSteer;
                    if (Math.abs(this.aiSteer) < targetX >> 1) {
                        this.aiSteer = targetX;
                    }
                } else if (this.throttle > nextcar.throttle) {
                    this.aiSteer = - nextcar.aiSteer;
                    int halfTarget = targetX >> 1;

                    if (Math.abs(this.aiSteer) < halfTarget) {
                        nextcar.aiSteer += halfTarget;
                        this.aiSteer -= halfTarget;
                    }
                } else {
                    // A slower car holds back at 3072 or 2048 so it stays behind.
                    targetThrottle = nextcar.throttle > 3072 ? 3072: 2048;
                }
            }
        }

        // Frozen cars weave between -targetX and targetX, flipping on attack ticks when sortKey is
        // a multiple of 4.
        if (this.frozen) {
            if (this.slideSign == 0) {
                this.throttle = 6144;
                this.slideSign = ((this.sortKey & 1) == 0) ? - targetX: targetX;
            }

            if (attackTick && (this.sortKey & 3) == 0) {
                this.throttle = 0;
                this.slideSign = - this.slideSign;
            }

            this.aiSteer = this.slideSign;
        }

        // One-shot reverse throttle, cleared here so it applies to a single call.
        if (this.spinFlag) {
            targetThrottle = -2048;
            this.spinFlag = false;
        }

        // Finds the aim point targetY ahead at lateral offset aiSteer and takes its offset from
        // the car's track point. It then scales x and z by 64 and rotates by heading so the angle
        // is measured from the car's own direction.
        RaceScreen.trackPath.getOffsetPoint(this.sortKey + targetY, this.aiSteer, scratchVec);
        Vector3.difference(scratchVec, this.track, this.tmpPos);
        this.tmpPos.x <<= 6;
        this.tmpPos.z <<= 6;
        Vector3.rotateY(this.tmpPos, this.heading, this.tmpPos);

        int targetAngle = Vector3.angle(this.tmpPos.x, this.tmpPos.z);
        trackDist = targetAngle;

        // Folds 0 to 360 into -180 to 180; for example, 350 becomes -10, which steers left.
        if (targetAngle > 180) {
            trackDist = targetAngle - 360;
        }

        if (trackDist >= 1) {
            // A turn sharper than 5 degrees toward the node's column halves the throttle.
            if (this.aiSteer == this.trackNode.column && trackDist > 5) {
                targetThrottle >>= 1;
            }

            this.steerRight();
        } else if (trackDist <= -1) {
            if (this.aiSteer == this.trackNode.column && trackDist < -5) {
                targetThrottle >>= 1;
            }

            this.steerLeft();
        } else {
            this.steerCenter();
        }

        this.throttle = targetThrottle;
        // The lateral target is recomputed each call from the saved baseline, not carried over.
        this.aiSteer = this.savedSteer;
    }

    /**
     * Only the player gets a frame index in state: 1 is centred, and 0 and 2 are the turn frames,
     * swapped when steering is reversed. With barriers, an offset of 3, 6 or 9 is added, plus 9
     * more when cheatFlag is set and the offset is non-zero.
     */
    public void updateGear() {
        if (this == RaceScreen.player) {
            this.variant = 1;
            if (this.steerState == 1) {
                if (this.steeringReversed) {
                    ++this.variant;
                } else {
                    --this.variant;
                }
            } else if (this.steerState == 2) {
                if (this.steeringReversed) {
                    --this.variant;
                } else {
                    ++this.variant;
                }
            }

            if (RaceScreen.sceneFlag) {
                int frameOffset = 0;

                if (this.accelerating) {
                    frameOffset = 0;
                } else if (this.recovering) {
                    frameOffset = 9;
                } else if (this.speed > 50) {
                    frameOffset = 6;
                } else if (this.speed > 0) {
                    frameOffset = 3;
                }

                if (RaceScreen.cheatFlag && frameOffset > 0) {
                    frameOffset += 9;
                }

                this.variant += frameOffset;
            } else if (this.accelerating) {
                this.variant += 3;
            }
        }
    }

    /**
     * Recovery keeps its own 6144 throttle, so this has no effect until recovery ends.
     */
    public void clearSpin() {
        if (!this.recovering) {
            this.throttle = 4096;
        }
    }

    public void startSpin() {
        // Runs only with a full gauge and no recovery already running. It empties the gauge, and
        // updateWeapons then runs the 4000-unit recovery.
        if (!this.recovering && this.repairLevel == 4096) {
            this.repairLevel = 0;
            this.recovering = true;
            this.recoverTimer = 4000;
            this.throttle = 6144;
        }
    }

    public void accelerate() {
        this.accelerating = true;
        this.updateGear();
    }

    public void releaseAccelerator() {
        this.accelerating = false;
        // Throttle 0 while stopped or rolling back enables the reverse stop-clamp in updateSpeed
        // and integrate.
        if (this.relVelocity.z <= 0) {
            this.throttle = 0;
        }

        this.updateGear();
    }

    public void steerRight() {
        this.steerState = 1;
        this.updateGear();
    }

    public void steerLeft() {
        this.steerState = 2;
        this.updateGear();
    }

    public void steerCenter() {
        this.steerState = 0;
        this.updateGear();
    }

    public void updateSpeed() {
        // velocity is zeroed here, so updateSteerForce, which adds to velocity.x, has to run after
        // this and before integrate.
        Vector3.rotateY(this.position, this.heading, this.relVelocity);

        this.velocity.zero();
        int forwardSpeed;

        // With accelerating set, forward motion is opposed by brakeDecel (negative for stats near
        // 127) and backward motion gets a quarter of brakeForce. At throttle 0 while rolling back,
        // subtracting brakeDecel pushes toward zero.
        if (this.accelerating) {
            if (this.relVelocity.z > 0) {
                this.velocity.z += this.brakeDecel;
            } else if (this.relVelocity.z < 0) {
                this.velocity.z -= this.brakeForce >> 2;
            }
        } else if (this.throttle == 0 && this.relVelocity.z < 0) {
            this.velocity.z -= this.brakeDecel;
        }

        if (!this.accelerating) {
            // Throttle 4096 yields exactly brakeForce: 122880 gives 1920 × 64 = 122880. Throttle
            // 8192 doubles it, and the -2048 spin throttle pushes backward.
            this.velocity.z += (this.brakeForce >> 6) * (this.throttle >> 6);
        }

        forwardSpeed = this.relVelocity.z >> 12;

        // Drag grows with the square of forward speed and keeps its sign; speed 20 with dragForce
        // 4096 gives 400. Off-road motion adds 600 per unit of speed, and barrier mode adds 100.
        int drag = forwardSpeed * forwardSpeed * this.dragForce >> 12;

        if (forwardSpeed < 0) {
            drag = -drag;
        }

        if (this.airborne) {
            drag = drag + forwardSpeed * 600;
        } else if (RaceScreen.sceneFlag) {
            drag = drag + forwardSpeed * 100;
        }

        this.velocity.z -= drag;
    }

    public void updateSteerForce() {
        int maxDriftSpeed;

        if (RaceScreen.sceneFlag) {
            maxDriftSpeed = 12288;
        } else {
            maxDriftSpeed = 2457;
        }

        int steerForce;

        // The grip force opposes sideways slip and stays 0 when there is none.
        if (this.relVelocity.x == 0) {
            steerForce = 0;
        } else {
            int vzNorm = this.relVelocity.z >> 6;

            if (vzNorm == 0) {
                vzNorm = 1;
            }

            // Holds the slip-to-forward ratio in 12-bit fixed point. vzNorm is forced to 1 at
            // zero, so pure sideways motion does not divide by zero and reaches the cap.
            int driftAngleFixed = Math.abs((this.relVelocity.x << 6) / vzNorm);

            // The cap is 12288 (3.0) with barriers and 2457 (about 0.6) without.
            if (driftAngleFixed > maxDriftSpeed) {
                steerForce = this.maxGrip;
            } else {
                int driftRatio = (driftAngleFixed << 6) / maxDriftSpeed;

                // The sum is taken before the shift. With ratio 32 and maxGrip 737280, (1 + 737279
                // × 32) >> 6 gives 368639, about half the maximum.
                steerForce = 1 + (this.maxGrip - 1) * driftRatio >> 6;
            }
        }

        if (this.relVelocity.x > 0) {
            steerForce = -steerForce;
        }

        this.velocity.x += steerForce;
    }

    public void updateSteerAngle() {
        int steerAmount;

        if (this.steerState == 0) {
            steerAmount = 0;
        } else {
            steerAmount = this.steerExtent;
            if (this.steerState == 2) {
                steerAmount = -steerAmount;
            }
        }

        // Rolling backward mirrors the steering unless integrate has just clamped the car to a
        // stop. Reversed steering flips it again, so both together cancel.
        if (this.relVelocity.z < 0 && !this.wheelSpin) {
            steerAmount = -steerAmount;
        }

        if (this.steeringReversed) {
            steerAmount = -steerAmount;
        }

        this.steerRate = steerAmount;
    }

    public ParticleEffect updateWeapons(int i) {
        // Throttle is held at 6144 while recovering and returns to 4096 when the timer runs out.
        if (this.recovering) {
            this.recoverTimer -= i;
            if (this.recoverTimer < 0) {
                this.recoverTimer = 0;
                this.recovering = false;
                this.throttle = 4096;
            } else {
                this.throttle = 6144;
            }
        } else if (this == RaceScreen.player) {
            // Ignoring per-call rounding, a full refill from 0 takes about 6831 time units at
            // variant 2, 13662 at variant 0 and 10255 otherwise.
            if (RaceScreen.variant == 2) {
                this.repairLevel += (614 * i) >> 10;
            } else if (RaceScreen.variant == 0) {
                this.repairLevel += (307 * i) >> 10;
            } else {
                this.repairLevel += (409 * i) >> 10;
            }

            if (this.repairLevel > 4096) {
                this.repairLevel = 4096;
            }
        }

        if (this.collisionCooldown > 0) {
            this.collisionCooldown -= i;
        }

        if (this.spare > 0) {
            this.spare -= i;
        }

        // If fireCooldown is already spent, a kind-3 effect is spawned speed × 4 ahead and the
        // call returns at once, so at most one effect comes out per call.
        if (this.steerInput > 0) {
            this.steerInput -= i;

            if (this.fireCooldown <= 0) {
                this.fireCooldown = 333;
                return ParticleEffect.spawn(this.column, this.height, this.sortKey + (this.speed << 2), (byte) 3);
            } else {
                // The cooldown drains faster with speed: at speed 64 the drain is (2 + 2) << 1 = 8
                // per time unit, so 333 lasts about 42.
                int drain = (2 + (this.speed >> 5)) << 1;

                this.fireCooldown -= i * drain;
            }
        }

        int effectKind = 4;

        // Below 40% of maxDurability, an effect spawns 1024 behind each time fireCooldown runs
        // out; below 20% its kind changes from 4 to 2.
        if (this.getRemaining() < this.maxDurability * 2 / 10) {
            effectKind = 2;
        }

        if (this.getRemaining() < this.maxDurability * 4 / 10) {
            if (this.fireCooldown <= 0) {
                this.fireCooldown = 333;
                return ParticleEffect.spawn(this.column, this.height, this.sortKey - 1024, (byte) effectKind);
            } else {
                this.fireCooldown -= i;
            }
        }

        return null;
    }

    public void integrate(int dt) {
        // Each step, a force component becomes motion as (force >> 6) × tireGrip >> 6 × dt.
        int steerComp = ((this.velocity.x >> 6) * this.tireGrip) >> 6;

        steerComp *= dt;
        // If the lateral force would carry slip past zero, velocity.x is chosen so the same
        // formula lands exactly on zero: (neg << 6) / (dt × grip) << 6, run back through it,
        // returns neg.
        if (steerComp < 0 && this.relVelocity.x > 0 && steerComp + this.relVelocity.x < 0) {
            int neg = -this.relVelocity.x;

            this.velocity.x = ((neg << 6) / ((dt * this.tireGrip))) << 6;
        } else if (steerComp > 0 && this.relVelocity.x < 0 && steerComp + this.relVelocity.x > 0) {
            int neg = -this.relVelocity.x;

            this.velocity.x = ((neg << 6) / ((dt * this.tireGrip))) << 6;
        }

        this.wheelSpin = false;
        int accelComp = ((this.velocity.z >> 6) * this.tireGrip) >> 6;

        accelComp *= dt;
        // Same stop-at-zero rule for a car rolling back with zero throttle; it also sets
        // wheelSpin, which keeps updateSteerAngle from mirroring the steering.
        if (this.throttle == 0 && accelComp > 0 && this.relVelocity.z < 0 && accelComp + this.relVelocity.z > 0) {
            int negx = -this.relVelocity.z;

            this.velocity.z = ((negx << 6) / ((dt * this.tireGrip))) << 6;
            this.wheelSpin = true;
        }

        // Rotates the force from the car frame into the world frame before adding it to position.
        Vector3.rotateY(this.velocity, -this.heading, this.velocity);

        int zDelta = ((this.velocity.z >> 6) * this.tireGrip) >> 6;

        zDelta *= dt;

        this.position.z += zDelta;

        int xDelta = ((this.velocity.x >> 6) * this.tireGrip) >> 6;

        xDelta *= dt;

        this.position.x += xDelta;
        this.prevHeading = this.heading;

        int steerDelta = (this.steerRate * dt) >> 10;

        this.heading += steerDelta;
        // Keeps heading within 0 to 360 × 4096 after the turn step.
        if (this.heading < 0) {
            this.heading += 360 * 4096;
        } else if (this.heading > 360 * 4096) {
            this.heading -= 360 * 4096;
        }

        // Projects the world motion onto the track direction so updateTrackPosition can apply it
        // as column and along-track progress.
        Vector3.rotateY(this.position, this.targetHeading, this.screenPos);
        this.speed = this.position.length() >> 13;
        // Off-road damage is 250 per unit of (speed × dt) >> 10, and for the player it also calls
        // RaceScreen.activateBoost.
        if (this.airborne) {
            int damage = this.speed * dt >> 10;

            this.reduceRemaining(1024 * 1000 * damage >> 12);
            if (this == RaceScreen.player) {
                RaceScreen.activateBoost();
            }
        }
    }

    public void updateTrackPosition(int dt) {
        this.prevSegment = this.segment;
        this.prevSegmentOffset = this.segmentOffset;
        this.prevSortKey = this.sortKey;
        this.prevColumn = this.column;
        this.prevHeight = this.height;
        // Heading is clamped to the track direction before this step's motion is applied.
        this.wrapHeading();
        // Both deltas use the screenPos from the last integrate.
        int columnDelta = (this.screenPos.x * dt) >> 10;
        int offsetDelta = (this.screenPos.z * dt) >> 10;

        this.column += columnDelta;
        this.clampColumn();
        this.segmentOffset += offsetDelta;
        // At most one segment boundary is crossed per call in each direction. Stepping back below
        // segment 2 parks the car at the start of segment 2 and stops it.
        if (this.segmentOffset < 0) {
            this.segment--;

            this.segmentOffset += RaceScreen.trackPath.getArcLength(this.segment) << 12;
            if (this.segment < 2) {
                this.segment = 2;
                this.segmentOffset = 0;
                this.position.zero();
            }
        }

        int newY = RaceScreen.trackPath.distanceAt(this.segmentOffset, this.segment);

        // sortKey is built before the forward wrap, so on the step that crosses a segment it can
        // exceed (segment + 1) << 12 while segment still holds the old value.
        this.sortKey = (this.segment << 12) + newY;
        if (newY >= 4096) {
            this.segmentOffset -= RaceScreen.trackPath.getArcLength(this.segment) << 12;
            this.segment++;
        }

        if (this.height < 0) {
            this.height = 0;
        }

        // Refreshes the track point and direction fields from the new coordinates.
        this.setPosition(this.sortKey, this.column, this.height);
    }

    public void setPosition(int sortKey, int column, int height) {
        this.sortKey = sortKey;
        this.column = column;
        this.height = height;
        // Writes the world point into track and the track direction into rawDir.
        RaceScreen.trackPath.getOffsetPointUsing(this.sortKey, this.column, this.track, this.rawDir);
        // rawDir turned 90 degrees in the x-z plane gives the track's sideways normal, which
        // collideWithBarrier uses as the wall normal.
        this.forwardDir.x = this.rawDir.z;
        this.forwardDir.z = - this.rawDir.x;
        this.velocityStep.x = (this.rawDir.y * this.forwardDir.z) >> 12;
        this.velocityStep.z = - (this.rawDir.y * this.forwardDir.x) >> 12;
        // Gives the track direction in heading units; integrate and wrapHeading compare heading
        // against it.
        this.targetHeading = Vector3.angle(this.rawDir.x, this.rawDir.z) << 12;
    }

    public void resetPosition(int sortKey, int column) {
        // Puts the car directly on the track with prev values equal to the current ones and
        // heading aligned to the track, then rebuilds its box.
        this.segment = sortKey >> 12;
        this.prevSegment = this.segment;
        this.segmentOffset = RaceScreen.trackPath.remainingLength(sortKey);
        this.prevSegmentOffset = this.segmentOffset;
        this.prevSortKey = sortKey;
        this.prevColumn = column;
        this.prevHeight = 0;
        this.setPosition(sortKey, column, 0);
        this.heading = this.targetHeading;
        this.updateCorners();
        this.updateEdges();
    }

    public void wrapHeading() {
        // diff is in degrees, folded into -180 to 180. 100 × 1024 is 25 × 4096, so heading is kept
        // within 25 degrees of the track: target 90 with heading 130 gives diff -40, and heading
        // becomes 115.
        int diff = this.targetHeading - this.heading >> 12;

        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }

        if (diff < -25) {
            this.heading = this.targetHeading + 100 * 1024;
            if (this.heading >= 360 * 4096) {
                this.heading -= 360 * 4096;
            }
        }

        if (diff > 25) {
            this.heading = this.targetHeading - 100 * 1024;
            if (this.heading < 0) {
                this.heading += 360 * 4096;
            }
        }
    }

    public void clampColumn() {

        // Hard limit of plus or minus 1000 × 1024, applied before the road-width test.
        if (this.column > 1000 * 1024) {
            this.column = 1000 * 1024;
        } else if (this.column < -1000 * 1024) {
            this.column = -1000 * 1024;
        }

        // airborne is recomputed on every call.
        this.airborne = false;
        int halfWidth;

        // Half road width is roadWidth × 1120 with barriers and roadWidth × 1920 without.
        if (RaceScreen.sceneFlag) {
            halfWidth = RaceScreen.world.roadWidth * 35 * 32;
        } else {
            halfWidth = RaceScreen.world.roadWidth * 60 * 32;
        }

        // With barriers, the car is pinned to the edge and bounced. Without them it may leave the
        // road and is flagged airborne.
        if (this.column > halfWidth || this.column < - halfWidth) {
            if (RaceScreen.sceneFlag) {
                this.column = this.column > 0 ? halfWidth: -halfWidth;
                this.collideWithBarrier();
            } else {
                this.airborne = true;
            }
        }
    }

    public void updateCorners() {
        int cosHeading = Vector3.cos(this.heading >> 12) >> 6;
        int sinHeading = Vector3.sin(this.heading >> 12) >> 6;
        int halfWidth = (cosHeading * this.scale) >> 7;
        int halfHeight = (sinHeading * this.scale) >> 7;
        int halfJWidth = (cosHeading * this.carLength) >> 7;
        int halfJHeight = (sinHeading * this.carLength) >> 7;
        // The track point is shifted into corner units.
        int cx = this.track.x << 12;
        int cz = this.track.z << 12;

        // Working the sums through, corners 0 and 1 sit at the track point minus and plus
        // (halfWidth, halfHeight). Corners 3 and 2 are those moved by twice (-halfJHeight,
        // halfJWidth), so the box spans twice carLength along (-sin, cos).
        cx -= halfJHeight;
        cz += halfJWidth;
        this.corners[0].x = cx - halfWidth + halfJHeight;
        this.corners[0].z = cz - halfHeight - halfJWidth;
        this.corners[1].x = cx + halfWidth + halfJHeight;
        this.corners[1].z = cz + halfHeight - halfJWidth;
        this.corners[2].x = cx + halfWidth - halfJHeight;
        this.corners[2].z = cz + halfHeight + halfJWidth;
        this.corners[3].x = cx - halfWidth - halfJHeight;
        this.corners[3].z = cz - halfHeight + halfJWidth;
    }

    public void updateEdges() {
        // The two axes are the edges from corner 0 to corners 1 and 3; updateCorners must have run
        // first.
        this.edges[0].x = this.corners[1].x - this.corners[0].x;
        this.edges[0].z = this.corners[1].z - this.corners[0].z;
        this.edges[1].x = this.corners[3].x - this.corners[0].x;
        this.edges[1].z = this.corners[3].z - this.corners[0].z;

        int i = 0;

        while (i < 2) {
            this.edges[i].normalize();
            // Stores, for each axis, the interval from edgeOffset to edgeOffset + edgeMax that the
            // box covers.
            this.edgeOffset[i] = Vector3.dot(this.corners[0], this.edges[i]);
            int tmp1 = Vector3.dot(this.corners[1], this.edges[i]) - this.edgeOffset[i];
            int tmp2 = Vector3.dot(this.corners[2], this.edges[i]) - this.edgeOffset[i];
            int tmp3 = Vector3.dot(this.corners[3], this.edges[i]) - this.edgeOffset[i];

            this.edgeMax[i] = Math.max(tmp1, Math.max(tmp2, tmp3));
            ++i;
        }
    }

    public boolean collidesWith(Car car) {
        // Both cars need current corners and edges from updateCorners and updateEdges.
        return Vector3.overlapsBoxes(this.corners, this.edges, this.edgeOffset, this.edgeMax, car.corners, car.edges, car.edgeOffset, car.edgeMax);
    }

    public boolean collidesWithNode(PoolNode object) {
        // Puts the object's point in corner units and uses its scale as the radius.
        scratchVec.x = object.track.x << 12;
        scratchVec.z = object.track.z << 12;
        return Vector3.hitsCylinder(this.corners, this.edges, this.edgeOffset, this.edgeMax, scratchVec, object.scale);
    }

    public static int collideCars(Car first, Car second) {
        int x1 = first.track.x << 6;
        int z1 = first.track.z << 6;
        int x2 = second.track.x << 6;
        int z2 = second.track.z << 6;

        tempVec.x = x1 - x2;
        tempVec.y = 0;
        tempVec.z = z1 - z2;
        tempVec.normalize();

        // 29360128 is 7 << 22; with a grip of 51 on each car, mass_mag is 287844.
        int mass_mag = 29360128 / (first.tireGrip + second.tireGrip);

        Vector3.difference(second.position, first.position, tempVecB);
        int relVel = Vector3.dot(tempVecB, tempVec);

        // relVel is made non-negative, a closing speed being halved and its sign flipped.
        if (relVel <= 0) {
            relVel = - (relVel >> 1);
        }

        // Grip cancels, so first moves about relVel × 7/4 × g1 / (g1 + g2) along the normal away
        // from second, and second moves its share the other way; with equal grip each gets 7/8 of
        // relVel.
        int impulse = (relVel >> 6) * (mass_mag >> 6);
        int diff = ((impulse >> 6) * first.tireGrip) >> 6;
        int diff_b = ((-impulse >> 6) * second.tireGrip) >> 6;

        first.position.addScaled(tempVec, diff);
        second.position.addScaled(tempVec, diff_b);
        if (first.recovering) {
            first.recovering = false;
            first.throttle = 4096;
        }

        if (second.recovering) {
            second.recovering = false;
            second.throttle = 4096;
        }

        // Both cooldowns are set to 500 and any recovery is cancelled for both cars.
        first.collisionCooldown = 500;
        second.collisionCooldown = 500;
        if (first.collisionCooldown <= 0) {
            first.collisionCooldown = 500;
        }

        if (second.collisionCooldown <= 0) {
            second.collisionCooldown = 500;
        }

        // The returned strength is clamped to 16 through 255; only values above 16 trigger the
        // player boost.
        int out = Math.abs(impulse >> 20);

        if (out > 255) {
            out = 255;
        }

        if (out < 16) {
            out = 16;
        }

        if (out > 16 && (first == RaceScreen.player || second == RaceScreen.player)) {
            RaceScreen.activateBoost();
        }

        return out;
    }

    public static int collideWithNode(Car car, PoolNode obstacle, boolean swap) {
        int x1 = car.track.x << 6;
        int z1 = car.track.z << 6;
        int x2 = obstacle.track.x << 6;
        int z2 = obstacle.track.z << 6;

        tempVec.x = x1 - x2;
        tempVec.y = 0;
        tempVec.z = z1 - z2;
        tempVec.normalize();

        // Only this car's grip enters the mass, as if the obstacle does not move.
        int mass = 29360128 / car.tireGrip;

        int relVel = Vector3.dot(car.position, tempVec);

        // relVel is made non-positive, so the push always points away from the obstacle.
        if (relVel >= 0) {
            relVel = - (relVel >> 1);
        }

        int impulse = (mass >> 6) * (relVel >> 6);

        // With swap, the car's motion is scaled by 3686 instead of pushed, and recovery and
        // cooldown are left alone.
        if (swap) {
            car.position.scale(3 * 1024 + 614);
        } else {
            int diff = -((impulse >> 6) * car.tireGrip) >> 6;

            car.position.addScaled(tempVec, diff);
            if (car.recovering) {
                car.recovering = false;
                car.throttle = 4096;
            }

            if (car.collisionCooldown <= 0) {
                car.collisionCooldown = 500;
            }
        }

        int out = Math.abs(impulse >> 20);

        if (out > 255) {
            out = 255;
        }

        // Unlike collideCars, a weak hit returns 0 here.
        if (out < 16) {
            out = 0;
        }

        if (out > 16 && car == RaceScreen.player) {
            RaceScreen.activateBoost();
        }

        return out;
    }

    public int collideWithBarrier() {
        // The wall normal is the track's sideways vector, and relVel is not halved here.
        tempVec.set(this.forwardDir);
        tempVec.normalize();

        int mass = 29360128 / this.tireGrip;
        int relVel = Vector3.dot(this.position, tempVec);
        int impulse = (relVel >> 6) * (mass >> 6);

        // Grip cancels, so diff comes to about -7/4 of relVel and sends the sideways motion back
        // the other way.
        int diff = -((impulse >> 6) * this.tireGrip) >> 6;

        this.position.addScaled(tempVec, diff);
        int out = Math.abs(impulse >> 20);

        if (out > 255) {
            out = 255;
        }

        if (out < 16) {
            out = 16;
        }

        // The player's boost is called on every barrier hit, whatever the strength.
        if (this == RaceScreen.player) {
            RaceScreen.activateBoost();
        }

        return out;
    }

    public void setGear(int i) {
        if (i == 8) {
            // Code 8 restores half of maxDurability, capped at the maximum. Codes 0 to 6 restart
            // and select that ring entry, except 2 when RaceScreen.variant > 0; 7 and codes above
            // 8 do nothing.
            super.setRemaining(this.getRemaining() + (this.maxDurability >> 1));
            if (this.getRemaining() > this.maxDurability) {
                super.setRemaining(this.maxDurability);
            }
        } else if (i < 7) {
            if (i == 2 && RaceScreen.variant > 0) {
                return;
            }

            this.types[i].reset();
            this.currentWaypoint = this.types[i];
        }
    }

    public void advanceWaypoint() {
        CarType candidate = this.currentWaypoint.nextType;

        // Moves round the ring to the next entry with a positive counter; if none has one, the
        // walk ends back at the current entry.
        while (candidate.counter <= 0 && candidate != this.currentWaypoint) {
            candidate = candidate.nextType;
        }

        this.currentWaypoint = candidate;
        this.currentWaypoint.lastGrip = 0;
    }

    public static Car obtainFromPool(int vehicleType) {
        Car car = RaceScreen.vehiclePool;

        if (car == null) {
            return null;
        } else {
            // Pops the pool head and detaches it, then re-rolls its stats with vary on. It returns
            // null when the pool is empty.
            RaceScreen.vehiclePool = (Car) RaceScreen.vehiclePool.next;
            car.next = null;
            car.prev = null;
            car.setup(vehicleType, RaceScreen.vehicleStats[vehicleType], true);
            return car;
        }
    }

    public void recycle() {
        this.next = RaceScreen.vehiclePool;
        RaceScreen.vehiclePool = this;
        // prev is left as it was here; obtainFromPool clears it on reuse.
        RaceScreen.spawnCount--;
    }

    public Car unlink() {
        // Read before recycle overwrites next; callers get the following car to continue a walk.
        Car nextPoolItem = (Car) this.next;

        if (RaceScreen.vehicleHead == this) {
            RaceScreen.vehicleHead = nextPoolItem;
        }

        // The simulation's two car references move to a neighbour, or to null when the car had
        // none.
        if (RaceScreen.world.simulation.frontSuspension == this) {
            RaceScreen.world.simulation.frontSuspension = (Car) (this.next != null ? this.next: this.prev);
        }

        if (RaceScreen.world.simulation.rearSuspension == this) {
            RaceScreen.world.simulation.rearSuspension = (Car) (this.prev != null ? this.prev: this.next);
        }

        PoolNode last = this.prev;
        PoolNode next = this.next;

        if (last != null) {
            last.next = next;
        }

        if (next != null) {
            next.prev = last;
        }

        this.recycle();
        return nextPoolItem;
    }

    /**
     * Frame index like updateGear's: centred 1, turn frames 0 and 2 swapped by reversal, and +3
     * for accelerating only while centred.
     */
    public int getStepCount(boolean guide) {
        int i = 1;

        if (this.steerState == 1) {
            if (this.steeringReversed) {
                i++;
            } else {
                i--;
            }
        } else if (this.steerState == 2) {
            if (this.steeringReversed) {
                i--;
            } else {
                i++;
            }
        } else if (this.accelerating) {
            i += 3;
        }

        // A boost, or guide, adds 3, or 6 with bigBoost; steering right without reversal plus a
        // big boost gives 0 + 6 = 6.
        if (this.boostFlag || guide) {
            if (this.bigBoost) {
                i += 6;
            } else {
                i += 3;
            }
        }

        return i;
    }

    public void reset() {
        // Saves the lateral target that each updateAI call ends on, and clears any drift or slide.
        this.savedSteer = this.aiSteer;
        this.drifting = false;
        this.slideSign = 0;
        this.slideTimer = 0;

        switch ((this.typeId & ~7) >> 3) {
        case 0:
        case 3:
            this.baseThrottle = 4096;
            break;

        case 1:
        case 2:
        case 6:
        case 8:
        case 9:
        case 13:
            this.baseThrottle = 2048;
            break;

        case 4:
        case 5:
        case 7:
        case 10:
        case 12:
            this.baseThrottle = 4096;
            // steerExtent is doubled on each call, so a second reset without a new setup doubles
            // it again.
            this.steerExtent *= 2;
            this.drifting = true;
            break;

        case 11:
            this.baseThrottle = 4096;
            this.drifting = true;
            break;

        default:
            break;
        }
    }
}
