package com.bradetro.j2me.colin;

/**
 * Node in a circular doubly-linked list of track positions.
 *
 */
public class TrackNode {
    /**
     * Shared thread reference, cleared when a race starts.
     */
    public static Thread ticker;
    /**
     * The priority of the node.
     */
    public int priority;
    /**
     * The RoadPoint for the node.
     */
    public RoadPoint engine;
    /**
     * The track position of the node.
     */
    public int position;
    /**
     * The previous node.
     */
    public TrackNode prev;
    /**
     * The next node.
     */
    public TrackNode next;

    /**
     * Constructs a single node with the
     * specified priority and position.
     */
    public TrackNode(RoadPoint engine, int priority, int position) {
        this.priority = priority;
        this.engine = engine;
        this.position = position;

        // initial circular linkage
        next = this;
        // A lone node is its own predecessor and successor, so insertion never meets null links.
        prev = this;
    }

    /**
     * Inserts the given node before this one,
     * i.e. at the end of the circular list.
     */
    public void insertAfter(TrackNode node) {
        // Links node between prev and this, which places it at the tail when this is the head.
        prev.next = node;
        node.prev = prev;
        node.next = this;
        prev = node;
    }

    /**
     * If doubly is true, inserts the given node directly after this one;
     * otherwise inserts it before this one.
     */
    public void insertLinked(TrackNode node, boolean doubly) {
        if (doubly) {
            next.prev = node;
            node.next = next;
            node.prev = this;
            next = node;
        } else insertAfter(node);
    }

    /**
     * Walks forward from this node to the first node at or past the given
     * position. Once the given stop node has been passed, the width is added
     * to node positions and the walk also ends on reaching this node or the
     * stop node again.
     * If reverse is true, returns the node before the one found.
     */
    public TrackNode find(int position, int width, TrackNode without, boolean reverse) {
        TrackNode current = this;
        boolean circled = false;

        // && binds tighter than ||. Before passing without, the walk continues while position is
        // short. Afterwards it continues until it reaches this with position plus width at or past
        // the target, or reaches without again.
        while (!circled && current.position < position || (circled && (current.position + width < position || current != this))) {
            current = current.next;

            if (!circled) {
                circled = (current == without);
            } else if (current == without) break;
        }

        return reverse ? current.prev : current;
    }

    /**
     * Gets the track gap between this node and the
     * given one. Adds size to a negative gap if the result stays within 32768.
     */
    public int gap(TrackNode that, int size) {
        int gap = that.position - position;

        // With this at 900, that at 100 and size 1000, the gap of -800 becomes 200.
        if ((gap < 0) && (gap + size <= 32768)) gap += size;

        return gap;
    }
}
