package com.bradetro.j2me.francis;

import com.bradetro.j2me.util.Vec3;

/**
 * What Track moves along its tiles: a racer's place on the track (tile, offset in it, lane, lap),
 * its position and heading in the world, and the hooks Track calls on a change of tile type and
 * on entering a type-0 tile. The race's car extends it.
 */
public abstract class RacerState
{
    /** Offset into the current tile, 16.16. */
    public int position;
    /** Index of the current tile. */
    public int segIndex;
    /** The lane: true reads the forward tables, false the reverse ones. */
    public boolean side;
    public int laps;
    public int posX;
    public int posY;
    /** Heading of the track at the racer's place, 16.16 degrees. */
    public int startHeading;
    /** Unit vector along the track at the racer's place. */
    public Vec3 thrust = new Vec3();
    /** Scratch vector for the tangent. */
    public Vec3 spareVec = new Vec3();
    /** When set, a change of tile type is handed to recordEvent(0). */
    public boolean recording;

    public int lastTile;
    /** Sum of the lengths of the tiles left behind. */
    public int distance;
    public int stopValue;
    /** The tile distanceTo stopped at. */
    public int targetTile;

    public abstract void recordEvent(int event);

    /** Called when the racer enters a type-0 tile, which it can't drive along. */
    public abstract void startFall();
}
