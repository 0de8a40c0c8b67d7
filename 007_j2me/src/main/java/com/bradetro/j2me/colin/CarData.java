/*
 * Holds constant lookup data in public static arrays with no methods; the five colour tables share
 * a ten-entry layout, so one index picks matching entries across them.
 */
package com.bradetro.j2me.colin;

/**
 * Static colour and threshold tables; each colour table has ten entries.
 */
public class CarData {

    /**
     * Indices 4, 6 and 7 hold dark grey 0x333333; the others alternate between 0x777711 and
     * 0x558855.
     */
    public static final int[] shadeColors = {
        0x777711, 0x558855, 0x777711, 0x558855, 0x333333,
        0x558855, 0x333333, 0x333333, 0x777711, 0x558855
    };

    /**
     * Each entry is close to the same index in shadeColors, e.g. 0x777711 becomes 0x888811 and
     * grey 0x333333 becomes 0x222222.
     */
    public static final int[] shadeColorsDim = {
        0x888811, 0x559955, 0x888811, 0x559955, 0x222222,
        0x559955, 0x222222, 0x222222, 0x888811, 0x559955
    };

    public static final int[] flatColors = {
        0xaaaaaa, 0xaaaaaa, 0xaaaaaa, 0xaaaaaa, 0xaaaaaa,
        0xaaaaaa, 0xaaaaaa, 0xaaaaaa, 0xaaaaaa, 0xaaaaaa
    };

    public static final int[] grayColors = {
        0x999999, 0x999999, 0x999999, 0x999999, 0x999999,
        0x999999, 0x999999, 0x999999, 0x999999, 0x999999
    };

    /**
     * Near-white where shadeColors is coloured, and near-black 0x111111 at indices 4, 6 and 7,
     * where it is dark grey.
     */
    public static final int[] highlightColors = {
        0xeeffff, 0xeeeeff, 0xeeffff, 0xeeeeff, 0x111111,
        0xeeeeff, 0x111111, 0x111111, 0xeeffff, 0xeeeeff
    };

    /**
     * Two rows of ascending thresholds, each ending in Integer.MAX_VALUE.
     */
    public static final int[][] thresholdTable = {
        {
            300, 900, 1750, 3100,
            4750, 7450, 14500, Integer.MAX_VALUE
        },
        {
            500, 1200, 2050, 3400,
            5050, 7750, 14800, Integer.MAX_VALUE
        }
    };
}
