/*
 * Turns a queued spawn record into a live Car. spawnObject takes a Car from the pool, places it at
 * one of two reserve positions, copies this entry's flags, column and tall setting, loads its
 * stored value from the stats table and links it into the vehicleHead list in ascending sortKey
 * order.
 */
package com.bradetro.j2me.georgi;

public class SpawnEntry extends PoolNode {
    public boolean tall;
    public int offset;
    public byte kind;

    public Car spawnObject() {
        Car e = Car.obtainFromPool(kind);
        if (e == null) {
            return null;
        }
        int pos;
        // A positive offset picks reserveB; zero or negative picks reserveA.
        if (this.offset > 0) {
            pos = RaceScreen.world.simulation.reserveB;
        } else {
            pos = RaceScreen.world.simulation.reserveA;
        }

        e.resetPosition(pos, this.column);
        e.flags = this.flags;
        e.aiSteer = this.column;
        e.bigBoost = this.tall;
        e.frozen = false;
        e.reset();

        // The table column depends on the game mode.
        int idx;
        switch (RaceScreen.variant) {
        case 0:
            idx = 12;
            break;
        case 1:
            idx = 13;
            break;
        case 2:
            idx = 14;
            break;
        default:
            idx = 12;
            break;
        }
        // setRemaining drops the low 6 bits, so a stat of 100 is read back as 64.
        e.setRemaining(RaceScreen.vehicleStats[this.kind][idx]);

        // Sorted insert by sortKey
        Car cur = RaceScreen.vehicleHead;
        Car prev = null;
        // The walk stops at the first entry whose sortKey is equal or larger, so e goes before
        // equal keys.
        while (cur != null && e.sortKey > cur.sortKey) {
            prev = cur;
            cur = (Car) cur.next;
        }

        if (prev == null) {
            RaceScreen.vehicleHead.prev = e;
            e.next = RaceScreen.vehicleHead;
            e.prev = null;
            RaceScreen.vehicleHead = e;
        } else {
            prev.next = e;
            e.prev = prev;
            e.next = cur;
            if (cur != null) {
                cur.prev = e;
            }
        }

        return e;
    }

    public boolean hasPassed(int threshold, boolean tallOnly) {
        if (tallOnly && !this.tall) {
            return false;
        }
        // True once threshold exceeds sortKey minus offset; with sortKey 500 and offset 100,
        // threshold 401 or more passes.
        return threshold > (this.sortKey - this.offset);
    }
}
