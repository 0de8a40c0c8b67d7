/*
 * Static lookup tables of per-track constants, each indexed by track number. TrackView reads
 * skyColors, groundOffsets and roadColors with its track index when it is built.
 */
package com.bradetro.j2me.button;

/**
 * Per-track constants for colours, speeds and pace.
 */
public class TrackConfig {
    
    // ===== Track Visual Properties =====
    
    public static final int[] groundOffsets = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final int[] roadColors = { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215 };
    public static final int[] skyColors = { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215 };
    /**
     * maxSpeeds, minSpeeds and thresholds hold six entries, so their indices run 0 to 5, while the
     * other tables hold ten.
     */
    public static final int[] maxSpeeds = { 10000, 7000, 7000, 7000, Integer.MAX_VALUE, Integer.MAX_VALUE };
    public static final int[] minSpeeds = { 7500, 3000, 3000, 3000, Integer.MAX_VALUE, Integer.MAX_VALUE };
    public static final int[] thresholds = { 3000, 500, 1000, 1000, Integer.MAX_VALUE, 1500 };
    
    // Pace values for each track.
    public static final int[] paceLimits = { 245, 240, 235, 230, 235, 235, 225, 220, 245, 245 };
}
