package com.bradetro.j2me.georgi;

import com.bradetro.j2me.racetrack.Vector3;

/**
 * Base node for pooled game objects kept in intrusive doubly linked lists.
 *
 * <p>This class is extended by:
 * <ul>
 * <li>{@link Car}</li>
 * <li>{@link ParticleEffect}</li>
 * <li>{@link SpawnEntry}</li>
 * </ul>
 *
 * <p>Free nodes are kept in the {@link RaceScreen#obstaclePool} list, handled by
 * {@link #obtain(int)} and {@link #recycle()} through the {@link #next} pointer.
 *
 * @see Car
 * @see ParticleEffect
 */
public class PoolNode {

    /** Type id recorded by {@link #obtain(int)}. */
    public short typeId;
    /** Bit-packed state flags. */
    public byte flags;

    public byte variant;

    /** Value stored without its low 6 bits; see {@link #setRemaining(int)}. */
    public short remaining;

    /** Shared scale value, initially 20480. */
    public int scale;

    /** Forward link in the intrusive list. */
    public PoolNode next;

    /** Backward link in the intrusive list. */
    public PoolNode prev;
    
    public int column;
    public int sortKey;
    public Vector3  track;

    public PoolNode() {
        this.scale = 20480;
        this.track = new Vector3();
    }

    /**
     * Links {@code nq} directly after this node and sets {@code nq.prev = this}.
     *
     * @param nq node to chain after this one.
     */
    public void linkNext(PoolNode nq) {
        // Only two links are set: the node previously after this one keeps its prev, and nq.next
        // is left as it was.
        this.next = nq;
        nq.prev = this;
    }

    /**
     * Freelist allocator. Pops the freelist head ({@link RaceScreen#obstaclePool}), or allocates a new
     * node if the freelist is empty, then records {@code type} and clears its
     * {@code next} / {@code prev} pointers.
     *
     * @param type type id to record.
     * @return the node, ready to be linked into a list.
     */
    public static PoolNode obtain(int type) {
        PoolNode nq = RaceScreen.obstaclePool;
        if (nq == null) {
            nq = new PoolNode();
        } else {
            // Pops the head of the free list; the popped node's links are cleared below.
            RaceScreen.obstaclePool = RaceScreen.obstaclePool.next;
        }
        nq.typeId = (short) type;
        nq.next = null;
        nq.prev = null;
        return nq;
    }

    /**
     * Returns this node to {@link RaceScreen#obstaclePool} for future reuse.
     */
    public void recycle() {
        // This overwrites next, so the node must no longer be relied on in any other list that
        // uses next. prev is left unchanged.
        this.next = RaceScreen.obstaclePool;
        RaceScreen.obstaclePool = this;
    }

    /**
     * Stores the value in the packed short field, dropping its low 6 bits.
     */
    public void setRemaining(int value) {
        // The short holds value >> 6, so values up to 32767 << 6 = 2097088 fit. setRemaining(1000)
        // stores 15, and getRemaining then returns 960.
        this.remaining = (short) (value >> 6);
    }

    /**
     * Reads the stored value back, shifted up by 6 bits.
     */
    public int getRemaining() {
        return this.remaining << 6;
    }

    /**
     * Subtracts {@code value} (with its low 6 bits dropped) from the stored value in place.
     */
    public void reduceRemaining(int value) {
        // The low 6 bits of value are dropped before subtracting, so repeated amounts under 64
        // never reduce the stored value.
        this.remaining -= (short) (value >> 6);
    }

}
