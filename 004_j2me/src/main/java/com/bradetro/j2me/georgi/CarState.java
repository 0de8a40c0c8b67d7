package com.bradetro.j2me.georgi;

import com.bradetro.j2me.racetrack.Vector3;

/**
 * Moves along the track from a {@link com.bradetro.j2me.georgi.Car}'s position,
 * kept in a linked list of active states and a free list for reuse.
 *
 */
public class CarState {

    public int position;
    public Vector3 startPos = new Vector3();
    public int progress;
    public int lap;

    /** Direction vector */
    public Vector3 pos = new Vector3();

    /** Target point when not steering. */
    public Vector3 target;

    /** Scratch vector for the node search. */
    public Vector3 tempVec = new Vector3();

    /** The {@link PoolNode} that is followed. */
    public PoolNode follow;

    public boolean useSteering;

    /** Next element of the list. */
    public CarState next;

    /** Previous element of the active list. */
    public CarState prev;

    /** Sum of the steps taken, 180 each. */
    public int timeLeft;

    /**
     * Initialize a {@link CarState}.
     *
     * @param car {@link Car}
     * @param p
     * @param b
     */
    public void start(Car car, Vector3 p, boolean b) {
        timeLeft = 0;
        this.useSteering = b;
        position = car.sortKey;
        progress = car.segmentOffset;
        lap = car.segment;
        startPos.set(car.track);
        pos.set(p);
        if (useSteering) {
            follow = RaceScreen.findBlocker(startPos, pos, tempVec);
            if (follow == null) {
                follow = car.trackNode;
            }
            // Steering moves 60 per step towards the followed node; a null result falls back to
            // the car's current node.
            pos.setLength(60);
        } else {
            pos.setLength(90);
            // target is three times the 90-long direction, i.e. 270 long.
            target = new Vector3(pos);
            target.add(pos);
            target.add(pos);
        }
        // Pushed onto the head of the active list.
        prev = null;
        next = RaceScreen.carStates;
        if (RaceScreen.carStates != null) RaceScreen.carStates.prev = this;
        RaceScreen.carStates = this;
    }

    /**
     * One step forward the state.
     *
     * @return true when the followed node is close enough or the time is up
     */
    public boolean step() {
        boolean ret = false;
        if (follow != null) {
            pos.set(follow.track);
            pos.subtract(startPos);
            if (pos.setLength(60) <= 180) {
                ret = true;
            }
        }
        timeLeft += 180;
        // 180 per step, so the state ends after 6 steps (1080).
        if (timeLeft > 1000) {
            follow = null;
            ret = true;
        }

        advance();
        return ret;
    }

    /**
     * One step forward the state.
     *
     * @return true when it's means that state is done, else false
     */
    public boolean stepFollow() {
        boolean ret = false;
        follow = RaceScreen.findBlocker(startPos, target, tempVec);
        if (follow != null) {
            ret = true;
        }
        timeLeft += 180;
        // Ends after 4 steps (720) if no node is found before then.
        if (timeLeft > 650) {
            ret = true;
        }

        // progress forward
        advance();
        return ret;
    }

    private void advance() {
        // Both modes advance 180 per step.
        progress += useSteering ? 180 : 180;
        int t = RaceScreen.trackPath.distanceAt(progress, lap);
        // position is computed before the lap check, so this step can report t of 4096 or more.
        position = (lap << 12) + t;
        // Past the end of the lap: progress is rebased by the lap's arc length and the lap counter
        // advances.
        if (t >= (1 << 12)) {
            progress -= RaceScreen.trackPath.getArcLength(lap) << 12;
            lap++;
        }
    }

    public CarState unlink() {
        if (RaceScreen.carStates == this) {
            RaceScreen.carStates = next;
        } else if (this.prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        // next is saved before recycle() overwrites it with the free-list link; the caller
        // continues from the returned element.
        CarState res = next;
        recycle();
        return res;
    }

    /**
     * Retrieve a {@link CarState} from the free list, or create a brand new
     * {@link CarState} if the list is empty.
     *
     * @return {@link CarState}
     */
    public static CarState obtain() {
        CarState car = RaceScreen.spareStates;
        if (car == null) {
            // grow!
            car = new CarState();
        } else {
            // Pops the free-list head; fields other than next keep old values until start() sets
            // them.
            RaceScreen.spareStates = RaceScreen.spareStates.next;
        }

        // reset
        car.next = null;
        return car;
    }

    /**
     * Make the current {@link CarState} free, by adding it to the free list.
     */
    public void recycle() {
        // Pushes onto the free list through next, the same link the active list uses.
        next = RaceScreen.spareStates;
        RaceScreen.spareStates = this;
    }

}
