/*
 * Simulates one car on the track: its speed, heading, sideways offset, lane and lap progress. The
 * static fields hold what all cars share; init sets them from the TrackRenderer, and each
 * constructor overwrites the shared canvas. update moves a steered car in order: the road-edge
 * check, a speed change picked by aiMode, the queued steering step, then an optional position bias
 * toward the lane the track marks ahead. updateAgainst moves a car relative to another one: it
 * picks maxSpeed from the gap, changes lanes, eases the offset onto the lane and advances with lap
 * wraparound. setDifficulty must run before either of them, because centrifugal divides by
 * engineMass.
 */
package com.bradetro.j2me.colin;

import com.bradetro.j2me.racetrack.TrackCamera;
import com.bradetro.j2me.racetrack.Vertex;

public final class Car extends TrackNode {
    /**
     * Span of one lap in position units; position wraps at it, and position() adds lapsDone times
     * it.
     */
    public static int lapCount;
    /**
     * Road width taken from the renderer; it sizes the lanes, and update passes it to steerToLane
     * as the off-road limit.
     */
    public static int trackLength;
    /**
     * Sideways offsets of the three lanes, symmetric around 0; null until init runs.
     */
    public static int[] lanePositions;
    public static int laneWidth;
    public static TrackRenderer track;
    /**
     * Compared with lastLaneChange, so an opponent reconsiders its lane only after more than 10
     * counts.
     */
    public static int frameCounter;
    public static RaceCanvas game;
    /**
     * Picks the speed rule in update: 1 accelerates, 2 adds half throttle, 3 brakes; any other
     * value leaves speed unchanged unless the car is crashing.
     */
    public int aiMode;
    public boolean finished;
    public int penalty;
    public boolean offTrack;
    public int lastSteer;
    public int lastLaneChange;
    public byte brakeForce;
    public int speedValue;
    public int lapsDone;
    public byte baseSpeed;
    public boolean crashing;
    public byte laneIndex;
    public int steerAmount;
    public int engineMass;
    public byte maxSpeed;
    /**
     * Works with pendingSteer and queuedSteer as a latch: a new steer starts only when the car is
     * ready, and ready returns once the queued value has stayed equal to the pending one through
     * an update.
     */
    public boolean steerReady = true;
    public int queuedSteer;
    public int pendingSteer;
    /**
     * Fixed-point copy of the lane offset with 15 fraction bits, written only by setLane.
     */
    public int fixedX;
    public int heading;
    public byte targetLane;
    /**
     * One-shot turn requests; applySteer and updateAgainst clear them after acting.
     */
    public boolean turnLeft;
    public boolean turnRight;
    public Vertex body = new Vertex();

    public Car(RoadPoint point, int index, RaceCanvas owner) {
        super(point, 0, index);
        game = owner;
    }

    public void setLane(byte lane) {
        this.laneIndex = lane;
        // Before init the lane index is stored, but the offset is left unchanged.
        if (lanePositions != null) {
            this.priority = lanePositions[lane];
            this.fixedX = this.priority << 15;
        }

    }

    public static void init(TrackRenderer renderer) {
        track = renderer;
        trackLength = renderer.scaledLength;
        lapCount = renderer.length;
        lanePositions = new int[3];
        // Three quarters of the road width is split over three lanes, e.g. trackLength 400 gives
        // 400*3/4/3 = 100.
        laneWidth = trackLength * 3 / 4 / 3;

        for(int i = 0; i < 3; ++i) {
            // The subtracted term equals laneWidth, which centres the middle lane on 0; with
            // laneWidth 100 the lanes sit at -100, 0 and 100.
            lanePositions[i] = laneWidth * i - (2 * laneWidth >> 1);
        }

    }

    /**
     * The limit is half of (width - 30), e.g. 185 for width 400. Past it on either side offTrack
     * is set. If the renderer's segment count points further out (below -5 on the left, above 5 on
     * the right), speed drops by 30, floored at 0, and heading turns by a quarter of that count.
     * Above speed 60, GameScreen.resetLayout(100, 30) is also called.
     */
    public void steerToLane(int width) {
        if (this.priority < -(width - 30 >> 1)) {
            this.offTrack = true;
            int drift = track.getSegmentCount();
            if (drift < -5) {
                if (this.speedValue > 30) {
                    this.speedValue -= 30;
                } else {
                    this.speedValue = 0;
                }

                // drift is negative on this side, so heading falls and is wrapped back up by 360;
                // the shift rounds down, e.g. -6 gives -2.
                this.heading += drift >> 2;
                if (this.heading < 0) {
                    this.heading += 360;
                }
            }

            if (this.speedValue > 60) {
                GameScreen.resetLayout(100, 30);
            }
        } else if (this.priority > width - 30 >> 1) {
            this.offTrack = true;
            int drift = track.getSegmentCount();
            if (drift > 5) {
                if (this.speedValue > 30) {
                    this.speedValue -= 30;
                } else {
                    this.speedValue = 0;
                }

                this.heading += drift >> 2;
                if (this.heading > 360) {
                    this.heading -= 360;
                }
            }

            if (this.speedValue > 60) {
                GameScreen.resetLayout(100, 30);
            }
        } else {
            this.offTrack = false;
        }

    }

    /**
     * If exactly one of turnLeft or turnRight is set, heading turns by 10 and analogue steering is
     * skipped. Otherwise, and only while game.gameStarted is false, direction 1 lowers steerAmount
     * and 2 raises it: by 2 when reversing the last turn, or by 1 up to ±12. Any other value
     * halves it toward zero. The sign of steerAmount then turns heading by 5 per call.
     */
    public void applySteer(int direction) {
        if (this.turnLeft ^ this.turnRight) {
            if (this.turnLeft) {
                this.heading += 10;
            } else {
                this.heading -= 10;
            }
        } else if (!game.gameStarted) {
            switch(direction) {
            case 1:
                if (this.lastSteer > 0) {
                    this.steerAmount -= 2;
                } else if (this.steerAmount > -12) {
                    --this.steerAmount;
                }
                break;
            case 2:
                if (this.lastSteer < 0) {
                    this.steerAmount += 2;
                } else if (this.steerAmount < 12) {
                    ++this.steerAmount;
                }
                break;
            default:
                // Integer division truncates toward zero, so 5 decays to 2, 1, 0 and -3 decays to
                // -1, 0.
                this.steerAmount /= 2;
            }

            // crashing is recomputed on each steering step and set only when steerAmount is beyond
            // ±7 at speeds above 320; update then brakes instead of accelerating.
            this.crashing = false;
            if (this.steerAmount > 6) {
                this.heading -= 5;
                this.lastSteer = 2;
                if (this.steerAmount > 7 && this.speedValue > 320) {
                    this.crashing = true;
                }
            } else if (this.steerAmount > 0) {
                this.heading -= 5;
                this.lastSteer = 1;
            } else if (this.steerAmount < -6) {
                this.heading += 5;
                this.lastSteer = -2;
                if (this.steerAmount < -7 && this.speedValue > 320) {
                    this.crashing = true;
                }
            } else if (this.steerAmount < 0) {
                this.heading += 5;
                this.lastSteer = -1;
            } else {
                this.lastSteer = 0;
            }
        }

        // Cleared on every call, even when steering was skipped, so a turn request never outlives
        // one update.
        this.turnRight = false;
        this.turnLeft = false;
        if (this.heading >= 360) {
            this.heading -= 360;
        } else if (this.heading < 0) {
            this.heading += 360;
        }

    }

    /**
     * Positive when other is ahead once completed laps are counted.
     */
    private int distanceTo(Car other) {
        return other.position() - this.position();
    }

    /**
     * Progress including laps, e.g. position 500 after 2 laps with lapCount 10000 gives 20500.
     */
    public int position() {
        return this.position + this.lapsDone * lapCount;
    }

    /**
     * Scales the forward vector's y by 14/32768. The right shift rounds negatives down, and the
     * increment pulls them toward zero: y = -1000 gives -14000 >> 15 = -1, then 0, which matches y
     * = 1000 giving 0.
     */
    public int speedIndex() {
        int slope = track.trackData.forwardVector.y * 14 >> 15;
        if (slope < 0) {
            ++slope;
        }

        return slope;
    }

    public void update(boolean skipLaneBias) {
        // Runs first, so the off-road slowdown is applied before this frame's throttle or brake.
        this.steerToLane(trackLength);
        int slope = this.speedIndex();
        int delta;
        if (this.crashing) {
            if (this.speedValue > 0) {
                // A crashing car brakes at half brakeForce; a positive slope lessens the drop,
                // centrifugal adds to it, and speed is floored at 0.
                delta = (this.brakeForce >> 1) - slope + this.centrifugal();
                this.speedValue -= delta;
                if (this.speedValue < 0) {
                    this.speedValue = 0;
                }
            }
        } else {
            switch(this.aiMode) {
            case 1:
                // Only a positive delta is added, so this mode never slows the car. Speed settles
                // where centrifugal reaches maxSpeed plus slope: with maxSpeed 6, engineMass 42000
                // and slope 0, speed 501 still gains 1 (251001/42000 = 5), while 502 gains 0.
                delta = this.maxSpeed + slope - this.centrifugal();
                if (delta > 0) {
                    this.speedValue += delta;
                }
                break;
            case 2:
                delta = (this.maxSpeed >> 1) + slope - this.centrifugal();
                // Unlike mode 1, a negative delta is applied, so above its lower settle point the
                // car slows down.
                this.speedValue += delta;
                break;
            case 3:
                if (this.speedValue > 0) {
                    // Full brakeForce, with centrifugal adding to the drop; speed is floored at 0,
                    // and a stopped car is left as it is.
                    delta = this.brakeForce - slope + this.centrifugal();
                    this.speedValue -= delta;
                    if (this.speedValue < 0) {
                        this.speedValue = 0;
                    }
                }
            }
        }

        // Applies the pending steer, then takes the queued one; steerReady returns only when
        // nothing new was queued, so each steer lasts at least one update.
        this.applySteer(this.pendingSteer);
        if (this.queuedSteer != this.pendingSteer) {
            this.pendingSteer = this.queuedSteer;
        } else {
            this.steerReady = true;
        }

        // Biases position toward the lane the track marks two 4096-unit segments ahead. Nibble
        // values divided by 5 give the lane, 3 counts as 2, and a middle mark (1) gives no bias.
        if (!skipLaneBias) {
            int pos;
            // A negative position is wrapped by TrackCamera.trackLength before it is used to build
            // an index.
            if ((pos = this.position) < 0) {
                pos += TrackCamera.trackLength;
            }

            int segment;
            // Near the end of the nibble table the bias is skipped instead of reading past the
            // table.
            if ((segment = (pos >> 12) + 2) < track.nibbles.length) {
                byte lane;
                if ((lane = (byte)(track.nibbles[segment] / 5)) == 3) {
                    lane = 2;
                }

                if (lane != 1) {
                    int dist0 = this.priority - lanePositions[0];
                    int dist1 = this.priority - lanePositions[1];
                    int dist2 = this.priority - lanePositions[2];
                    // The self-assignments leave positive distances unchanged; only non-positive
                    // ones are negated.
                    if (dist0 > 0) {
                        dist0 = dist0;
                    } else {
                        dist0 = -dist0;
                    }

                    if (dist1 > 0) {
                        dist1 = dist1;
                    } else {
                        dist1 = -dist1;
                    }

                    if (dist2 > 0) {
                        dist2 = dist2;
                    } else {
                        dist2 = -dist2;
                    }

                    // Applies unless the car is nearest the middle lane. The nearer outer lane is
                    // compared with the marked one: a match moves position forward by speed / 4,
                    // and a mismatch moves it back, e.g. speed 400 shifts it by 100.
                    if (dist2 <= dist1 || dist1 > dist0) {
                        int push = this.speedValue >> 2;
                        byte nearest = (byte)(dist0 < dist2 ? 0 : 2);
                        if (nearest == lane) {
                            this.position += push;
                        } else {
                            this.position -= push;
                        }
                    }
                }
            }
        }

    }

    /**
     * Drag term used by every speed rule. engineMass is 0 until setDifficulty sets it with a level
     * from 0 to 2, and dividing by 0 throws ArithmeticException.
     */
    public final int centrifugal() {
        return this.speedValue * this.speedValue / this.engineMass;
    }

    /**
     * Accepts a direction only when none is pending; a ready car starts it at once, and a busy car
     * only queues it for update to take next.
     */
    public void queueSteerLeft(int direction) {
        if (this.pendingSteer == 0) {
            if (this.steerReady) {
                this.steerReady = false;
                this.pendingSteer = direction;
                this.queuedSteer = direction;
            } else {
                this.queuedSteer = direction;
            }
        }

    }

    /**
     * Acts only for the direction now pending; a ready car clears it at once, otherwise only the
     * queue is cleared and the pending steer still runs in the next update.
     */
    public void clearSteer(int direction) {
        if (this.pendingSteer == direction) {
            if (this.steerReady) {
                this.queuedSteer = this.pendingSteer = 0;
            } else {
                this.queuedSteer = 0;
            }
        }

    }

    public void setAiMode(int mode) {
        this.aiMode = mode;
    }

    /**
     * Levels 0 to 2 set the presets, and any other level keeps the earlier values. A lower
     * engineMass raises centrifugal and so lowers top speed.
     */
    public void setDifficulty(int level, boolean fullStrength) {
        switch(level) {
        case 0:
            this.maxSpeed = this.baseSpeed = 6;
            this.engineMass = 42000;
            this.brakeForce = 5;
            break;
        case 1:
            this.maxSpeed = this.baseSpeed = 6;
            this.engineMass = 50000;
            this.brakeForce = 5;
            break;
        case 2:
            this.maxSpeed = this.baseSpeed = 7;
            this.engineMass = 45000;
            this.brakeForce = 5;
        }

        if (!fullStrength) {
            // Removes a sixteenth plus a random 0 to 4095, e.g. 42000 becomes 39375 minus up to
            // 4095, so it ends between 35280 and 39375.
            int reduction = this.engineMass >> 4;
            this.engineMass -= reduction;
            this.engineMass -= RaceCanvas.random.nextInt() & 4095;
        }

    }

    /**
     * The change time is recorded first, so even a call that keeps the lane delays the next lane
     * check in updateAgainst.
     */
    public void chooseLane(boolean followTrack) {
        this.lastLaneChange = frameCounter;
        if (followTrack) {
            int pos;
            if ((pos = this.position) < 0) {
                pos += TrackCamera.trackLength;
            }

            int segment;
            if ((segment = (pos >> 12) + 2) < track.nibbles.length) {
                byte lane;
                if ((lane = (byte)(track.nibbles[segment] / 5)) == 3) {
                    lane = 2;
                }

                // Only an outer marked lane is taken; a middle mark or an out-of-range segment
                // leaves laneIndex unchanged.
                if (lane != 1) {
                    this.laneIndex = lane;
                    return;
                }
            }
        } else {
            if (this.laneIndex == 1) {
                // nextInt() & 2 is 0 or 2, so a middle-lane car moves to a random outer lane, and
                // an outer-lane car goes back to the middle.
                this.laneIndex = (byte)(RaceCanvas.random.nextInt() & 2);
                return;
            }

            this.laneIndex = 1;
        }
    }

    public int updateAgainst(Car other) {
        int distance = this.distanceTo(other);
        // The cap depends on the gap to other: a car more than 10000 behind runs at baseSpeed, one
        // more than 10000 ahead at baseSpeed - 2, and one within 10000 at baseSpeed - 1.
        if (Math.abs(distance) - 10000 > 0) {
            if (distance > 0) {
                this.maxSpeed = this.baseSpeed;
            } else {
                this.maxSpeed = (byte)(this.baseSpeed - 2);
            }
        } else {
            this.maxSpeed = (byte)(this.baseSpeed - 1);
        }

        // Unlike update, there is no slope term and no floor at zero here.
        int delta = this.maxSpeed - this.centrifugal();
        this.speedValue += delta;

        if (this.turnLeft && this.turnRight) {
            this.turnRight = false;
            this.turnLeft = false;
        }

        if (this.turnRight) {
            // turnRight lowers the lane index and turnLeft raises it. At the outermost lane the
            // car is instead nudged 40 further sideways, and the easing below pulls it back.
            if (this.laneIndex != 0) {
                this.lastLaneChange = frameCounter;
                --this.laneIndex;
            } else {
                this.priority -= 40;
            }

            this.turnRight = false;
        } else if (this.turnLeft) {
            if (this.laneIndex != 2) {
                this.lastLaneChange = frameCounter;
                ++this.laneIndex;
            } else {
                this.priority += 40;
            }

            this.turnLeft = false;
        } else if ((RaceCanvas.random.nextInt() & 511) == 511) {
            this.chooseLane(false);
        } else if (frameCounter - this.lastLaneChange > 10) {
            boolean blocked = false;
            Car ahead = (Car) this.next;

            // look at the cars just ahead and change lane if one is in the way
            for(int gap = gap(ahead, lapCount); gap > 0 && gap < 1024; gap = gap(ahead, lapCount)) {
                boolean close = Math.abs(this.priority - ahead.priority) < 50;
                if (close) {
                    this.chooseLane(false);
                    blocked = true;
                    break;
                }

                ahead = (Car) ahead.next;
            }

            if (!blocked) {
                this.chooseLane(true);
            }
        }

        int offset;
        // Eases the offset onto the lane centre by 20 per call and snaps it once within 20, e.g.
        // an offset of -55 becomes -35, -15, then 0.
        if ((offset = this.priority - lanePositions[this.laneIndex]) < -20) {
            this.priority += 20;
        } else if (offset > 20) {
            this.priority -= 20;
        } else if (offset != 0) {
            this.priority = lanePositions[this.laneIndex];
        }

        // Advances by twice the speed and wraps at most once per call; a position equal to
        // lapCount stays unwrapped until it passes it.
        this.position += this.speedValue << 1;
        if (this.position > lapCount) {
            this.position -= lapCount;
            ++this.lapsDone;
        }

        return this.distanceTo(other);
    }
}
