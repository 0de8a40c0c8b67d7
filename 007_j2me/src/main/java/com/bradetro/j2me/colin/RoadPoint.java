/*
 * Holds one road sample: a fixed slot, a distance of -1 until setState runs, half the given
 * offset, and a height.
 */
package com.bradetro.j2me.colin;

public final class RoadPoint {

    public final int slot;
    public int distance = -1;
    public int offset;
    public int height;

    public RoadPoint(int slot) {
        this.slot = slot;
    }
    
    public void setState(int distance, int offset, int height) {
        this.distance = distance;
        this.offset = offset >> 1;
        this.height = height;
    }
    
}
