package com.bradetro.j2me.roger;

public class VibraControl
{
    public static boolean soundsOn = true;
    /** Vibration on hits and drains, the Shakes option. */
    public static boolean shakesOn = true;
    /** The ten high scores, highest first. */
    public static int[] highScores = new int[] { 2500, 2000, 1500, 1000, 750, 500, 200, 100, 50, 25 };
}
