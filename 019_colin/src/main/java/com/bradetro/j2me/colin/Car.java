/*
 * Simulates one car on a looped track, keeping speed, heading, a lateral offset in the inherited
 * size field and a distance along the lap in position. The static fields hold data shared by every
 * car. initTrack fills them, and it has to run before setLane or any lane logic reads laneOffsets.
 * update applies the chosen behaviour's force, wall contact and the steering queued through
 * queueSteer and cancelSteer. tickRacing instead sets force from the gap to a given car, picks a
 * lane, slides size toward it and advances position, wrapping at lapLength and counting laps.
 */
package com.bradetro.j2me.colin;

import com.bradetro.j2me.racetrack.Physics;
import com.bradetro.j2me.racetrack.Vertex;

public final class Car extends RingNode {
    
    public static int lapLength;
    public static int trackWidth;
    public static int[] laneOffsets;
    public static int laneSpacing;
    public static Track track;
    public static int frameCounter;
    public static RaceScreen game;
    
    public int behaviour;
    
    public boolean finished;
    
    public int steerDir;
    public int steerTarget;
    public int nextSteer;
    /**
     * steerReady gates queueSteer: a new target is taken at once only while it is true, and update
     * sets it back once nextSteer has caught up with steerTarget.
     */
    public boolean steerReady = true;
    public int steerVelocity;
    
    public int speed;
    public int lapCount;
    
    public byte baseForce;
    public byte brakeForce;
    public byte tier;
    
    public int mass;
    public byte lane;
    public boolean spinOut;
    public byte slipLevel;
    
    public int lastTick;
    
    public Vertex carState = new Vertex();
    public int heading;
    public int stepOffset;
    public int prevPosition;
    public boolean steerLeft;
    public boolean steerRight;
    public boolean turning;

    /**
     * Writes the static game field, so every car shares the screen given to the most recently
     * built car.
     */
    public Car(RoadPoint sprite, int position, RaceScreen screen) {
        super(sprite, 0, position);
        game = screen;
    }

    /**
     * Moves the car straight onto the lane's offset only when initTrack has already built
     * laneOffsets; stepOffset keeps the same offset scaled by 2^15, so -40 becomes -1310720.
     */
    public void setLane(byte laneIndex) {
        lane = laneIndex;
        if (laneOffsets != null) {
            size = laneOffsets[laneIndex];
            stepOffset = size << 15;
        }
    }

    /**
     * Spreads three lanes evenly over three quarters of the road width, centred on zero. For
     * example, roadWidth 160 gives 160*3/4=120, laneSpacing 40, and offsets 40*i-40, that is -40,
     * 0 and 40.
     */
    public static void initTrack(Track trackData) {
        track = trackData;
        trackWidth = track.roadWidth;
        lapLength = track.length;
        laneOffsets = new int[3];
        laneSpacing = (trackWidth * 3 / 4) / 3;
        for (int i = 0; i < 3; i++) {
            laneOffsets[i] = laneSpacing * i - (2 * laneSpacing >> 1);
        }
    }

    /**
     * Treats size beyond (trackDepth-30)>>1 on either side as touching a wall; with a depth of 160
     * that limit is 65. Only when the curve pushes toward that wall (below -5 on the left, above 5
     * on the right) is 60 taken off speed, floored at 0, and heading turned by a quarter of the
     * curve, so -12 turns it by -3. Above speed 120 any contact also vibrates, if vibration is
     * enabled.
     */
    public void handleWallHit(int trackDepth) {
        int slipAngle;
        
        if (size < -(trackDepth - 30 >> 1)) {
            turning = true;
            if ((slipAngle = track.getCurve()) < -5) {
                if (speed > 60) {
                    speed -= 60;
                } else {
                    speed = 0;
                }
                heading += slipAngle >> 2;
                if (heading < 0) {
                    heading += 360;
                }
            }
            if (speed > 120) {
            	GameCanvasBase.vibrate(100, 30);
            }
        } else if (size > trackDepth - 30 >> 1) {
            turning = true;
            if ((slipAngle = track.getCurve()) > 5) {
                if (speed > 60) {
                    speed -= 60;
                } else {
                    speed = 0;
                }
                heading += slipAngle >> 2;
                if (heading > 360) {
                    heading -= 360;
                }
            }
            if (speed > 120) {
            	GameCanvasBase.vibrate(100, 30);
            }
        } else {
            turning = false;
        }
    }

    /**
     * A single set direction flag turns heading by 10 at once. When both or neither flag is set
     * and game.ready is false, targetDir 1 drives steerVelocity down and 2 drives it up: by 2
     * while steerDir still points the other way, otherwise by 1 up to ±12. Any other value halves
     * it toward 0 (7, 3, 1, 0).
     */
    public void steer(int targetDir) {
        if (steerLeft ^ steerRight) {
            if (steerLeft) {
                heading += 10;
            } else {
                heading -= 10;
            }
        } else if (!game.ready) {
            switch (targetDir) {
                case 1:
                    if (steerDir > 0) {
                        steerVelocity -= 2;
                        break;
                    } else if (steerVelocity > -12) {
                        --steerVelocity;
                        break;
                    }
                    break;
                case 2:
                    if (steerDir < 0) {
                        steerVelocity += 2;
                        break;
                    } else if (steerVelocity < 12) {
                        ++steerVelocity;
                        break;
                    }
                    break;
                default:
                    steerVelocity /= 2;
                    break;
            }
            // spinOut is recomputed on each of these calls and is set only when steerVelocity goes
            // past ±7 while speed is above 320.
            this.spinOut = false;
            // The velocity's sign picks a 5-unit heading change and its size picks steerDir:
            // beyond ±6 gives ±2, a smaller nonzero value gives ±1, and zero gives 0.
            if (steerVelocity > 6) {
                heading -= 5;
                steerDir = 2;
                if (steerVelocity > 7 && speed > 320) {
                    this.spinOut = true;
                }
            } else if (steerVelocity > 0) {
                heading -= 5;
                steerDir = 1;
            } else if (steerVelocity < -6) {
                heading += 5;
                steerDir = -2;
                if (steerVelocity < -7 && speed > 320) {
                    this.spinOut = true;
                }
            } else if (steerVelocity < 0) {
                heading += 5;
                steerDir = -1;
            } else {
                steerDir = 0;
            }
        }
        // Both flags are consumed on every call, so a direction must be set again before each
        // call; heading is then folded back into 0..359.
        steerRight = false;
        steerLeft = false;
        if (heading >= 360) {
            heading -= 360;
        } else if (heading < 0) {
            heading += 360;
        }
    }

    /**
     * Positive when the other car is further round the course counting whole laps, negative when
     * it is behind.
     */
    private int distanceTo(Car otherCar) {
        return otherCar.getTotalDistance() - this.getTotalDistance();
    }

    /**
     * Distance run counting whole laps; position 5000 on lap 2 with lapLength 100000 gives 205000.
     */
    public int getTotalDistance() {
        return this.position + this.lapCount * lapLength;
    }

    /**
     * Scales the road point's y by 14/32768. Because >> rounds down, a negative result gets 1
     * added, so y=3000 gives 1 but y=-3000 gives -2+1=-1. update adds this value to driving force
     * and subtracts it from braking.
     */
    public int getRoadOffset() {
        int elevation;
        return ((elevation = track.road.point.y * 14 >> 15) < 0) ? (elevation + 1) : elevation;
    }

    /**
     * Runs the wall check, the speed change and steering on every call; coastingOnly stops it
     * before the lane-layout drift at the end.
     */
    public void update(boolean coastingOnly) {
        handleWallHit(trackWidth);
        
        // While spun out the behaviour is ignored and the car only slows, by half the brake force
        // plus drag less the road offset, never below 0.
        if (spinOut) {
            if (speed > 0) {
                speed -= (brakeForce >> 1) - getRoadOffset() + getDrag();
                if (speed < 0) {
                    speed = 0;
                }
            }
        } else {
            switch (behaviour) {
                // Mode 1 adds net force only when it is positive, then falls through into case 0's
                // break. Mode 2 adds half the base force unchecked. Mode 3 brakes down to 0. Mode
                // 0 and unlisted modes leave speed as it is.
                case 1:
                {
                    int netForce = baseForce + getRoadOffset() - getDrag();
                    if (netForce > 0) {
                        speed += netForce;
                    }
                }
                case 0:
                    break;
                case 2:
                    speed += (baseForce >> 1) + getRoadOffset() - getDrag();
                    break;
                case 3:
                    if (speed > 0) {
                        speed -= brakeForce - getRoadOffset() + getDrag();
                        if (speed < 0) {
                            speed = 0;
                        }
                    }
            }
        }
        
        // Steering uses the target held before this call. A changed nextSteer becomes the target
        // only afterwards, and steerReady returns once the two agree, so a queued change steers
        // one call later.
        steer(steerTarget);
        
        if (nextSteer != steerTarget) {
            steerTarget = nextSteer;
        } else {
            steerReady = true;
        }
        
        if (coastingOnly) {
            return;
        }
        
        byte terrainLane;
        int segIdx = this.position;
        if (segIdx < 0) {
            segIdx += Physics.lapLength;
        }
        // Looks two segments of 4096 position units ahead. A layout value divided by 5 gives a
        // lane, with 3 clamped to 2, so a value of 10 means lane 2. Lane 1, or an index past the
        // table, ends the update.
        if ((segIdx = (segIdx >> 12) + 2) < track.laneLayout.length) {
            if ((terrainLane = (byte) (track.laneLayout[segIdx] / 5)) == 3) {
                terrainLane = 2;
            }
            if (terrainLane == 1) {
                return;
            }
            int dist0 = size - laneOffsets[0];
            int dist1 = size - laneOffsets[1];
            int dist2 = size - laneOffsets[2];
            int absDist0 = dist0 > 0 ? dist0 : -dist0;
            int absDist1 = dist1 > 0 ? dist1 : -dist1;
            int absDist2;
            // Nothing moves when the middle lane is nearest, meaning it is closer than lane 2 and
            // no farther than lane 0.
            if ((absDist2 = dist2 > 0 ? dist2 : -dist2) > absDist1 && absDist1 <= absDist0) {
                return;
            }
            // Otherwise position moves a quarter of speed forward when the nearer side lane
            // matches the layout lane, and backward when it does not.
            int lateralStep = speed >> 2;
            byte nearestLane = absDist0 < absDist2 ? (byte) 0 : 2;
            if (nearestLane == terrainLane) {
                this.position += lateralStep;
            } else {
                this.position -= lateralStep;
            }
        }
    }

    /**
     * Drag is quadratic in speed: speed 300 with mass 45000 gives 2. It needs a nonzero mass set
     * by setCarClass before any call. Force and drag balance near speed sqrt(force*mass), about
     * 502 for force 6 and mass 42000.
     */
    public final int getDrag() {
        return speed * speed / mass;
    }

    /**
     * Ignored while a target is active. When steerReady is true the direction is used on the next
     * update and blocks further immediate changes; otherwise it waits in nextSteer until update
     * promotes it at the end of its next call.
     */
    public void queueSteer(int direction) {
        if (steerTarget == 0) {
            if (steerReady) {
                steerReady = false;
                steerTarget = direction;
                nextSteer = direction;
            } else {
                nextSteer = direction;
            }
        }
    }

    /**
     * Clears only a matching active target; while steerReady is false the clear waits in nextSteer
     * until update applies it.
     */
    public void cancelSteer(int direction) {
        if (steerTarget == direction) {
            if (steerReady) {
                steerTarget = 0;
                nextSteer = 0;
            } else {
                nextSteer = 0;
            }
        }
    }

    public void setBehaviour(int behaviourMode) {
        behaviour = behaviourMode;
    }

    /**
     * Classes 0 to 2 set the stats; any other value keeps the previous ones. When randomVariance
     * is false, mass loses an eighth and then a random 0..4095, so class 1 goes from 50000 to
     * 43750 and then into 39655..43750. Lighter mass means more drag and so a lower top speed.
     */
    public void setCarClass(int carClass, boolean randomVariance) {
        switch (carClass) {
            case 0:
                tier = 6;
                baseForce = 6;
                mass = 42000;
                brakeForce = 5;
                break;
            case 1:
                tier = 6;
                baseForce = 6;
                mass = 50000;
                brakeForce = 5;
                break;
            case 2:
                tier = 7;
                baseForce = 7;
                mass = 45000;
                brakeForce = 5;
        }
        if (!randomVariance) {
            mass -= mass >> 3;
            int jitter = RaceScreen.random.nextInt() & 0xFFF;
            mass -= jitter;
        }
    }

    /**
     * Always restamps lastTick, which tickRacing uses to space out lane checks. The optimal branch
     * reads the same two-segments-ahead layout as update and keeps the current lane when that says
     * 1 or the index is out of range. Otherwise a middle car jumps to lane 0 or 2 at random
     * (random & 2), and a side car returns to the middle.
     */
    public void chooseLane(boolean optimal) {
        lastTick = frameCounter;
        if (optimal) {
            byte terrainLane;
            int segIdx = this.position;
            if (segIdx < 0) {
                segIdx += Physics.lapLength;
            }
            if ((segIdx = (segIdx >> 12) + 2) < track.laneLayout.length) {
                if ((terrainLane = (byte) (track.laneLayout[segIdx] / 5)) == 3) {
                    terrainLane = 2;
                }
                if (terrainLane != 1) {
                    lane = terrainLane;
                }
            }
        } else if (lane == 1) {
            lane = (byte) (RaceScreen.random.nextInt() & 2);
        } else {
            lane = 1;
        }
    }

    /**
     * Returns the gap to playerCar after this car has moved.
     */
    public int tickRacing(Car playerCar) {
        int gapToPlayer;
        
        // Beyond 10000 units the force depends on who leads: the car gets its full tier when
        // playerCar is ahead and tier-2 when playerCar is behind. Within range it gets tier-1, so
        // tier 7 gives 7, 5 or 6.
        if (Math.abs(gapToPlayer = distanceTo(playerCar)) - 10000 > 0) {
            if (gapToPlayer > 0) {
                baseForce = tier;
            } else {
                baseForce = (byte) (tier - 2);
            }
        } else {
            baseForce = (byte) (tier - 1);
        }
        speed += baseForce - getDrag();
        // Both flags together cancel out. A single flag moves one lane, or at the outer lane
        // pushes size 40 further out.
        if (steerLeft && steerRight) {
            steerRight = false;
            steerLeft = false;
        }
        if (steerRight) {
            if (lane != 0) {
                lastTick = frameCounter;
                --lane;
            } else {
                size -= 40;
            }
            steerRight = false;
        } else if (steerLeft) {
            if (lane != 2) {
                lastTick = frameCounter;
                ++lane;
            } else {
                size += 40;
            }
            steerLeft = false;
        } else if ((RaceScreen.random.nextInt() & 0x1FF) == 511) {
            chooseLane(false);
        } else if (frameCounter - lastTick > 10) {
            boolean laneChanged = false;
            RingNode lapCar = (Car) next;
            int gapBehind = distanceTo(lapCar, lapLength);
            while (gapBehind > 0 && gapBehind < 1024) {
                if (Math.abs(size - lapCar.size) < 50) {
                    chooseLane(false);
                    laneChanged = true;
                    break;
                }
                lapCar = (Car) lapCar.next;
                gapBehind = distanceTo(lapCar, lapLength);
            }
            if (!laneChanged) {
                chooseLane(true);
            }
        }
        // size slides 20 per call toward the lane offset and snaps once within 20, so it goes from
        // -40 to 40 in four calls.
        int laneDelta = size - laneOffsets[lane];
        if (laneDelta < -20) {
            size += 20;
        } else if (laneDelta > 20) {
            size -= 20;
        } else if (laneDelta != 0) {
            size = laneOffsets[lane];
        }
        // Position advances by twice the speed, and one subtraction per call wraps it and counts a
        // lap.
        position += speed << 1;
        if (this.position > lapLength) {
            position -= lapLength;
            ++lapCount;
        }
        return distanceTo(playerCar);
    }
}
