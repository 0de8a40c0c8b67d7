package com.bradetro.j2me.roger;

public class GameSettings
{
    public static boolean soundOn = true;
    public static boolean shakesOn = true;
    /**
     * Ten high scores in falling order, from 2500 at index 0 down to 25.
     */
    public static int[] highScores = new int[] { 2500, 2000, 1500, 1000, 750, 500, 200, 100, 50, 25 };
}
