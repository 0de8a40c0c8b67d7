/*
 * Stand-in for the phone's Nokia UI API: the device's lights and vibra are not rebuilt; this
 * keeps the state that the games set and does nothing else.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static int lightLevel = 100;
    public static long vibraUntil;

    public static void setLights(int num, int level) {
        if (level < 0 || level > 100) throw new IllegalArgumentException();
        lightLevel = level;
    }

    public static void startVibra(int frequency, long duration) {
        if (frequency < 0 || frequency > 100 || duration < 0) throw new IllegalArgumentException();
        vibraUntil = System.currentTimeMillis() + duration;
    }
}
