package com.bradetro.j2me.button;

import com.bradetro.j2me.racetrack.TrackPoint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Represents an AI racer
 *
 */
public final class AiRacer extends RacerNode {

    public int state = 1;

    public int speed;

    public int lap;
    
    public int targetSpeed;
    
    private int baseSpeed;
    private int cruiseSpeed;
    
    private byte acceleration;
    private byte lane;

    public byte turnMode;

    private int lapDistance;
    private int penalty;
    
    private int lastClock;

    public TrackPoint path;
    public int heading;
    /**
     * Lateral position in fixed point, equal to distance shifted left by 15.
     */
    public int offsetX;

    public int brakeCount;

    public static int lapLength;
    public static int trackSize;
    public static int[] lanePositions;
    
    /** Spacing between AI lanes on the track */
    public static int laneSpacing;
    public static TrackView track;
    public static int clock;
    
    /**
     * Ring buffer of turning samples, allocated only for CPU racers. historySum holds the newest
     * 14 of its 15 slots.
     */
    private int[] history;
    private int historyIndex;
    
    public int historySum;

    /** Events such as boost or usable are signalled to AI racers this way */
    public int pendingEvent = -1;
    
    /** How many turns to lock steering */
    public int lockTicks;
    
    /** How many turns to boost for */
    public int boostTicks;

    public AiRacer(Lane itemLane, int startIndex) {
        super(itemLane, 0, startIndex);
        this.path = new TrackPoint();
        this.boostTicks = -1;
        this.lockTicks = -1;
    }

    /**
     * Position is left alone until setTrack has filled lanePositions, and lane must be 0..2.
     * offsetX is distance times 32768, so -30 gives -983040.
     */
    public void setLane(byte lane) {
        this.lane = lane;
        if (lanePositions != null) {
            distance = lanePositions[lane];
            this.offsetX = (distance) << 15;
        }
    }

    public static void setTrack(TrackView view) {
        track = view;
        trackSize = track.trackWidth;
        lapLength = track.trackLength;
        // Three lane centres measured from the track middle. A width of 90 gives spacing 30 and
        // centres -30, 0 and 30.
        lanePositions = new int[3];
        laneSpacing = trackSize / 3;
        for (int i = 0; i < 3; i++) {
            lanePositions[i] = laneSpacing * i + (laneSpacing >> 1)
                    - (trackSize >> 1);
        }
    }

    /**
     * Set a different race state
     * 
     * @param which
     *            New state
     */
    public void setState(int which) {
        // While not in state 1, only states 6, 8, 9 and 10 are accepted. State 4 is also refused
        // while a boost is running.
        if (this.state != 1
            && which != 6
            && which != 8
            && which != 9
            && which != 10) {
            return;
        }
        if (which == 4 && boostTicks > 0) {
            return;
        }
        this.state = which;
    }

    /**
     * Return to normal state if the current state is over
     */
    public void clearStateIfDone() {
        // States 6 and 7 are never cleared here. State 8 clears once |historySum| drops below 5350,
        // under the 5500 that sets it. Only states 9 and 10 reach the lockTicks decrement, because
        // of short-circuiting; with the post-decrement, lockTicks 2 clears on the fourth call.
        if (state != 6
                && state != 7
                && (state != 8
                    || Math.abs(historySum) < 5350)
                && (state != 9
                && state != 10 || lockTicks-- < 0)) {
            state = 1;
        }
    }

    public void correctHeading(int trackWidth) {
        // Edge margin of 15 each side: a width of 90 leaves free movement within 30 of the centre.
        // Past it, when the bend turns the same way, speed drops by 60 (not below 0) and heading
        // turns by a quarter of the bend.
        if (this.distance < -((trackWidth - 30) >> 1)) {
            this.lockTicks = -1;
            int bendAngle = 0;
            if ((bendAngle = track.getTrackSize()) < -3) {
                if (this.speed > 60) {
                    this.speed -= 60;
                } else
                    this.speed = 0;
                this.heading += bendAngle >> 2;
                // The left-side wrap keeps heading in 0..359, while the right side allows 360.
                if (this.heading < 0) {
                    this.heading += 360;
                }
            }
            if (this.speed > 120) {
                RaceCanvas.vibrate(30);
            }
        } else if (this.distance > ((trackWidth - 30) >> 1)) {
            this.lockTicks = -1;
            int bendAngle = 0;
            if ((bendAngle = track.getTrackSize()) > 3) {
                if (this.speed > 60) {
                    this.speed -= 60;
                } else
                    this.speed = 0;
                this.heading += bendAngle >> 2;
                if (this.heading > 360) {
                    this.heading -= 360;
                }
            }
            if (this.speed > 120) {
                RaceCanvas.vibrate(30);
            }
        }
    }

    /**
     * Update the running history of turns
     * @param sample Amount of turning between sampling
     */
    public void recordSample(int sample) {
        // Each call fills the oldest slot and subtracts the next-oldest, keeping historySum as the
        // total of the 14 newest samples. An absolute total over 5500 sets state 8 directly,
        // bypassing setState. Racers without history are unaffected.
        int DANGER_LEVEL = 5500;
        if (history != null) {
            history[historyIndex] = sample;
            historySum += sample;
            historyIndex++;
            if (historyIndex == history.length) {
                historyIndex = 0;
            }
            historySum -= history[historyIndex];
            if (Math.abs(historySum) > DANGER_LEVEL) {
                this.state = 8;
            }
        }
    }
    
    /**
     * Load AI values for this racer object
     * 
     * @param index  Index of AI to load
     * @param aiData AI data tables
     * @param isCPU  Are we a CPU controlled racer?
     */
    public void loadData(int index, byte[] aiData, boolean isCPU) {
        // Table layout: a big-endian short per racer at index * 2 (bytes 0..7). Then come signed
        // bytes at 8 + index, 12 + index and 16 + index. So index is 0..3 and aiData needs at
        // least 20 bytes.
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
                aiData));
        try {
            stream.skip(0L);
            stream.skip(index << 1);
            targetSpeed = stream.readShort();
            if (!isCPU) {
                // A non-CPU racer keeps 7/8 of the table speed (400 gives 350). A CPU racer
                // cruises at 3/4 (400 gives 300); cruiseSpeed stays 0 for non-CPU racers.
                targetSpeed -= targetSpeed >> 3; // -12%
            } else {
                cruiseSpeed = targetSpeed - (targetSpeed >> 2);
            }
            this.baseSpeed = targetSpeed;
            stream.close();
        } catch (IOException ioe) {
            // A read failure sets both speeds to 100; the byte reads below still run.
            baseSpeed = 100;
            targetSpeed = 100;
        }
        acceleration = aiData[8 + index];
        lapDistance = aiData[12 + index];
        penalty = aiData[16 + index];
        if (isCPU) {
            this.history = new int[15];
        }
    }

    /**
     * Carries out AI logic
     * 
     * @param player  Player racer to interact with
     * @return Current distance between this racer and player
     */
    public int update(AiRacer player) {
        int range = 0;
        // Beyond a gap of 10000, the target becomes baseSpeed plus gap / 128. Trailing the player
        // by 12800 adds 100; leading by 12800 subtracts 100.
        if (Math.abs(range = gapTo(player)) - 10000 > 0) {
            targetSpeed = this.baseSpeed + (range >> 7);
        }

        // Boost pins speed at 1.5x baseSpeed (200 gives 300). advance also decrements boostTicks.
        if (this.boostTicks > 0) {
            // 150% speed
            this.speed = this.baseSpeed + (this.baseSpeed >> 1);
            this.boostTicks--;
        } else if (speed < targetSpeed) {
            speed += acceleration;
        } else if (speed > targetSpeed) {
            speed -= acceleration;
        }

        // Randomly switch lanes, or dodge a racer just ahead
        if ((RaceCanvas.random.nextInt() & 127) == 127) {
            randomizeLane();
        } else if (clock - lastClock > 20) {
            RacerNode neighbour = (AiRacer) next;
            int distFront = distanceTo(neighbour, AiRacer.lapLength);
            while (distFront > 0 && distFront < 1024) {
                if (Math.abs(this.distance - neighbour.distance) < 40) {
                    randomizeLane();
                    break;
                }
                neighbour = (AiRacer) neighbour.next;
                distFront = distanceTo(neighbour, AiRacer.lapLength);
            }
        }

        // Slide into lane
        int dist = distance - AiRacer.lanePositions[lane];
        if (dist < -10) {
            distance += 10;
        } else if (dist > 10) {
            distance -= 10;
        } else if (dist != 0) {
            distance = AiRacer.lanePositions[lane];
        }

        // Each update has a 1-in-64 chance to act on the event. Event 1 starts a 40-tick boost;
        // any other positive value adds a node to the track's item list.
        if (this.pendingEvent > 0
                && (RaceCanvas.random.nextInt() & 0x3f) == 0) {
            if (this.pendingEvent == 1) {
                this.boostTicks = 40;
                this.pendingEvent = -1;
            } else {
                this.handOver(AiRacer.track.items, AiRacer.track.racers[1]);
            }
        }
        value += speed;

        // value wraps at lapLength and counts a lap; a value exactly equal to lapLength is kept.
        if (value > lapLength) {
            value -= lapLength;
            lap++;
        }

        return gapTo(player);
    }

    /**
     * Find the length of track between this racer and specified one
     * 
     * @param elem Target racer to measure difference
     * @return Length between racers
     */
    private int gapTo(AiRacer elem) {
        return elem.position() - position();
    }

    /**
     * Return the real-time distance of this racer along the track
     * 
     * @return Length from start
     */
    public int position() {
        return value + lap * lapLength;
    }

    /**
     * Carry out per-turn custom state processing
     * 
     */
    public void advance() {
        correctHeading(trackSize);
        final int deviation = 3; // Max degree change on pivot

        // -1 means no boost, and the count stops there.
        if (boostTicks >= 0) {
            this.boostTicks--;
        }

        switch (state) {
            case 1:
                recordSample(0);
                // Normal driving without boost: speed rises to cruiseSpeed and falls back to
                // targetSpeed, holding anywhere between. Early in a boost it ramps toward 1.5x
                // target at four times the acceleration. In the last 10 ticks it eases back down.
                if (boostTicks <= 0) {
                    if (speed < this.cruiseSpeed) {
                        speed += this.acceleration;
                    } else if (speed > targetSpeed) {
                        speed -= this.acceleration;
                    }
                } else if (boostTicks > 10) {
                    if (speed < (targetSpeed + (targetSpeed >> 1))) {
                        speed += (this.acceleration << 2);
                    }
                } else {
                    if (speed > targetSpeed) {
                        speed -= this.acceleration;
                    }
                }
                break;
            case 2:
            case 9:
                // Turning records speed into history, so sustained turning builds toward state 8.
                // Heading moves 3 degrees per tick, wrapped to 0..359.
                recordSample(-speed);
                heading += deviation;
                if (heading >= 360) {
                    heading -= 360;
                }
                if (state == 9) {
                    clearStateIfDone();
                    break;
                }
                break;
            case 3:
            case 10:
                recordSample(speed);
                heading -= deviation;
                if (heading < 0) {
                    heading += 360;
                }
                if (state == 10) {
                    clearStateIfDone();
                    break;
                }
                break;
            case 4:
                recordSample(0);
                speed += this.acceleration;
                if (speed > targetSpeed && boostTicks <= 0) {
                    speed = targetSpeed;
                }
                break;
            case 5:
                recordSample(0);
                speed -= 12;
                if (speed < 0) {
                    speed = 0;
                }
                break;
            case 8:
                recordSample(0);
                speed -= 3;
                if (speed < 0) {
                    speed = 0;
                }
                clearStateIfDone();
            default:
                break;
        }
    }

    /**
     * Add a new node at this racer's position to the given list
     * 
     * @param listParent
     * @param newLane
     */
    public void handOver(RacerNode listParent, Lane newLane) {
        // The new node takes this racer's lateral distance and track value. sort restores list
        // order after linking, and its head, the lowest node, becomes the track's item list.
        RacerNode clone = new RacerNode(newLane, distance, value);
        
        listParent.link(clone);
        track.items = listParent.sort();
        
        pendingEvent = -1;
    }

    /** Switch to a random or preset lane, to avoid collisions */
    public void randomizeLane() {
        lastClock = clock;
        // From the middle lane, nextInt() & 2 picks lane 0 or 2. From an outer lane the racer
        // returns to 1.
        if (lane == 1) {
            lane = (byte) (RaceCanvas.random.nextInt() & 2);
        } else {
            lane = 1;
        }
    }
}
