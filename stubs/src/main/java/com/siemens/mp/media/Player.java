/*
 * Stand-in for the phone's Siemens media API: the speaker is not rebuilt; a Player keeps its data
 * and its state and plays nothing.
 */
package com.siemens.mp.media;

public class Player {

    public static final int CLOSED = 0;
    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;

    private final byte[] data;
    private final String contentType;
    private int state = UNREALIZED;

    Player(byte[] data, String contentType) {
        this.data = data;
        this.contentType = contentType;
    }

    public void realize() {
        check();
        if (state < REALIZED) state = REALIZED;
    }

    public void prefetch() {
        realize();
        if (state < PREFETCHED) state = PREFETCHED;
    }

    public void start() {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        check();
        if (state == STARTED) state = PREFETCHED;
    }

    public void deallocate() {
        check();
        if (state > REALIZED) state = REALIZED;
    }

    private void check() {
        if (state == CLOSED) throw new IllegalStateException();
    }
}
