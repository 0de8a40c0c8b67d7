/*
 * Holds constant colour tables and two step tables. Each palette has ten RGB entries indexed by
 * track number, and TrackRenderer reads lightPalette and greyPalette by trackIndex. Both
 * speedSteps rows rise strictly. The first row ends in Integer.MAX_VALUE, so every int is at most
 * some entry.
 */
package com.bradetro.j2me.colin;

public class PaletteTable {

    public static final int[] darkPalette = {
            0x777711, 0x558855, 0x777711, 0x558855, 0x333333,
            0x558855, 0x333333, 0x333333, 0x777711, 0x558855
    };

    public static final int[] lightPalette = {
            0x888811, 0x559955, 0x888811, 0x559955, 0x222222,
            0x559955, 0x222222, 0x222222, 0x888811, 0x559955
    };

    public static final int[] greyPalette = {
            0xAAAAAA, 0xAAAAAA, 0xAAAAAA, 0xAAAAAA, 0xAAAAAA,
            0xAAAAAA, 0xAAAAAA, 0xAAAAAA, 0xAAAAAA, 0xAAAAAA
    };

    public static final int[] midPalette = {
            0x999999, 0x999999, 0x999999, 0x999999, 0x999999,
            0x999999, 0x999999, 0x999999, 0x999999, 0x999999
    };

    public static final int[] highlightPalette = {
            0xeeffff, 0xeeeeff, 0xeeffff, 0xeeeeff, 0x222222,
            0xeeeeff, 0x222222, 0x222222, 0xeeffff, 0xeeeeff
    };

    public static final int[][] speedSteps = new int[][]{{
                                                          3000, 7500, 10000, Integer.MAX_VALUE
                                                  }, {
                                                         100, 300, 650, 1150, 2250, 4350, 7650, 15000
                                                 }};

}
