/*
 * Stand-in for the phone's Nokia Sound API: the speaker is not rebuilt; a Sound checks and keeps
 * what it is given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int gain = 255;
    private int state = SOUND_STOPPED;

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
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        if (gain < 0 || gain > 255) throw new IllegalArgumentException();
        this.gain = gain;
    }

    public void release() {
        stop();
        data = null;
    }
}
