/*
 * Stand-in for the phone's Nokia Sound API: the speaker is not rebuilt; a Sound checks and keeps
 * what it is given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private byte[] data;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public Sound(int freq, long duration) {
        if (freq < 0 || duration < 0) throw new IllegalArgumentException();
    }

    public void init(byte[] data, int type) {
        if (data == null) throw new NullPointerException();
        if (type != FORMAT_TONE) throw new IllegalArgumentException();
        this.data = data;
    }

    public void play(int loop) {
        if (loop < 0) throw new IllegalArgumentException();
    }

    public void stop() {
    }
}
