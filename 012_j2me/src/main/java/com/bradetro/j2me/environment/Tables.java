/*
 * Constant tables shared by the game: Vehicle uses the heading-to-frame lookup and the gear
 * ratios, and LoadThread uses the sprite load order and the empty unload sets.
 */
package com.bradetro.j2me.environment;

import javax.microedition.lcdui.Font;

/**
 * defines the constant datums of the game
 */
public class Tables {
    
    /**
     * Indexed by heading in whole units, clamped in Vehicle.getFrame; 64 is added to each value to
     * get the sprite id, so index 6 gives 3 and then sprite 67.
     */
    public static final int[] frameTable = { 0, 1, 1, 2, 2, 2, 3, 4, 5, 6, 7 };
    
    public static final int[] offsetTable = { 0, -27648, -27648, 0, 27648,
            27648 };
    
    public static final int[] spinTable = { 18432, 18432, 26624, 26624, 18432,
            26624 };
    
    /**
     * Indexed by the vehicle's gear, 0 to 2, which Vehicle.randomize picks.
     */
    public static final int[] gearRatios = { 0, 1740, 2252 };
    
    public static final Font defaultFont = Font.getDefaultFont();
    
    /**
     * Sprite ids that LoadThread loads first, in this order.
     */
    public static final int[] indexOrder = { 0, 1, 2, 3, 4, 5, 24, 25, 26, 27,
            28, 29, 30, 31, 42, 43, 51, 52, 70, 32, 37, 38, 39, 40, 41, 53, 54,
            55, 56, 57, 58, 59, 33, 34, 35, 36, 44, 45, 46, 47, 48, 49, 50, 12,
            13, 14, 15, 6, 7, 8, 9, 10, 11, 16, 17, 18, 19, 20, 21, 22, 23 };
    
    public static final int[] emptySetA = {};
    
    public static final int[] emptySetB = {};
    
    public static final int[] emptySetC = {};

}
