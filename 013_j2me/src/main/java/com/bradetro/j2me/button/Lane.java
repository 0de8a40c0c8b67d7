package com.bradetro.j2me.button;

/**
 * Holds the rank, speed and distance of one lane.
 */
public final class Lane {
    public final int lane;
    public int rank;
    public int distance;
    public int speed;

    public Lane(int lane) {
        // Stays -1 until set is called.
        this.rank = -1;
        this.lane = lane;
    }

    /**
     * Updates the rank data for the lane.
     */
    public void set(int rank, int speed, int distance) {
        this.rank = rank;
        // Stored halved. For example, 300 becomes 150.
        this.speed = (speed >> 1);
        this.distance = distance;
    }

}
