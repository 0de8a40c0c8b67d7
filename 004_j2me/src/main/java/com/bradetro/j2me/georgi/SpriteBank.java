/*
 * Parses a byte array into groups of tile ids, where each tile has an x and y offset for every
 * zoom level and a flags byte. The number of zoom levels is RaceScreen.levelIndex. drawSprite
 * turns a depth into a zoom level and draws each tile of a group from the static tiles table,
 * which all banks share. allocate must run before loadTile fills the table. getIds and shiftIds
 * let the caller read and move the bank's ids.
 */
package com.bradetro.j2me.georgi;

import com.bradetro.j2me.io.PackedResourceReader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Groups of sprite tiles, each tile with per-zoom-level offsets and draw flags.
 */
public class SpriteBank {

    private short[][] sprite;
    private byte[][][] dx;
    private byte[][][] dy;
    private byte[][] snFlags;

    /**
     * Create a SpriteBank.
     *
     * @param data bank data
     */
    public SpriteBank(byte[] data) {
        // Layout: a u8 group count, then for each group a u8 tile count and, per tile, a u8 id, an
        // s8 dx, an s8 dy and a flags byte. The offsets are read signed because they are not
        // masked.
        int i = 0;
        int max = data[i++] & 0xFF;
        sprite = new short[max][];
        dx = new byte[max][][];
        dy = new byte[max][][];
        snFlags = new byte[max][];
        for (int j = 0; j < max; j++) {
            int n = data[i++] & 0xFF;
            sprite[j] = new short[n];
            dx[j] = new byte[n][];
            dy[j] = new byte[n][];
            snFlags[j] = new byte[n];
            for (int k = 0; k < n; k++) {
                dx[j][k] = new byte[RaceScreen.levelIndex];
                dy[j][k] = new byte[RaceScreen.levelIndex];
                sprite[j][k] = (short) (data[i++] & 0xFF);
                dx[j][k][RaceScreen.levelIndex-1] = data[i++];
                dy[j][k][RaceScreen.levelIndex-1] = data[i++];
                snFlags[j][k] = data[i++];
                // offsets of the smaller zoom levels are scaled from the largest
                for (int l = RaceScreen.levelIndex-2; l >= 0 ; l--) {
                    // The offset at level l is the largest offset times (l+1) / levelIndex. With
                    // levelIndex 4 and dx 20, levels 0 to 2 get 5, 10 and 15.
                    dx[j][k][l] = (byte)((dx[j][k][RaceScreen.levelIndex-1] * (l+1)) /
                            RaceScreen.levelIndex);
                    dy[j][k][l] = (byte)((dy[j][k][RaceScreen.levelIndex-1] * (l+1)) /
                            RaceScreen.levelIndex);

                }
            }
        }
    }

    /**
     * Returns the topmost tile edge when minY is set, and otherwise returns y. A null gr skips
     * drawing and only measures. y0 is the bottom of the clip.
     */
    public int drawSprite(Graphics gr, int x, int y, int y0, int I, int depth, boolean minY) {
        if (tiles == null)  {
            return 0;
        }
        // Rounds depth * levelIndex / 4096. With levelIndex 4 and depth 2048, (8192 + 2048) >> 12
        // = 2. Depth 4096 gives 4, which is clamped to 3.
        int cF = ((depth * RaceScreen.levelIndex + 2048) >> 12);
        if (cF < 0) {
            cF = 0;
        }
        if (cF >= RaceScreen.levelIndex) {
            cF = RaceScreen.levelIndex - 1;
        }

        short[] sn = sprite[I];
        byte[][] dxx = this.dx[I];
        byte[][] dyy = this.dy[I];
        byte[] flags = snFlags[I];

        if (gr != null) {
            gr.setClip(0, 0, 132, y0);
        }

        int y1 = y;

        for (int i = 0; i < sn.length; i++) {

            // Stops at the first missing tile and returns the y1 found so far, so the later tiles
            // are not drawn.
            if (tiles[sn[i]][cF] == null) {
                System.out.println("image is null at: " + sn[i]);
                return y1;
            }

            if (gr != null) {
                AudioCanvas
                    .drawImageRegion(gr, tiles[sn[i]][cF], x + dxx[i][cF],
                            y + dyy[i][cF], Graphics.HCENTER | Graphics.BOTTOM,
                            flags[i]);
            }

            if (minY) {
                // Tiles are drawn bottom-anchored, so a tile's top edge is y + dy minus its
                // height.
                int yett = y + dyy[i][cF]
                        - tiles[sn[i]][cF].getHeight();
                if (yett < y1) {
                    y1 = yett;
                }
            }
        }

        return y1;
    }

    public int size() {
        return sprite.length;
    }

    public short[] getIds() {
        int groupCount = sprite.length;
        // The array has room for 511 ids before the -1 terminator.
        short[] ids = new short[512];
        int k = 0;

        for (int i = 0; i < groupCount; i++) {
            int ni = sprite[i].length;
            for (int j = 0; j < ni; j++) {
                ids[k++] = sprite[i][j];
            }
        }
        ids[k] = -1;
        return ids;
    }

    public void shiftIds(short offs) {
        int groupCount = sprite.length;
        int k = 0;

        for (int i = 0; i < groupCount; i++) {
            int ni = sprite[i].length;
            for (int j = 0; j < ni; j++) {
                // Adds offs to every id, for example to point the bank at a later region of the
                // shared tiles table.
                sprite[i][j] += offs;
            }
        }
    }

    /** sprite collection. */
    public static Image[][] tiles;

    public static void allocate(int count) {
        // The table is created only once, and later calls keep the first count.
        if (tiles == null) {
            tiles = new Image[count][RaceScreen.levelIndex];
        }
    }

    public static void loadTile(PackedResourceReader spackFile, byte[] buffer,
            int tile, int offset) {
        for (int i = 0; i < RaceScreen.levelIndex; i++) {
            // Each tile takes levelIndex consecutive chunks, one per zoom level, starting at
            // offset * levelIndex.
            byte[] tempData = spackFile.readChunkAt(offset * RaceScreen.levelIndex + i);
            tiles[tile][i] = Image.createImage(tempData, 0, tempData.length);
        }
    }

    public static void clearTiles(int tile, int count) {
        // Clears count rows starting at tile, across every zoom level.
        for (int j = tile; j < tile + count; j++) {
            for (int i = 0; i < RaceScreen.levelIndex; i++) {
                tiles[j][i] = null;
            }
        }
    }

    public static final int[] order = {0, 1, 2, 5, 3, 6, 4, 7};

}
