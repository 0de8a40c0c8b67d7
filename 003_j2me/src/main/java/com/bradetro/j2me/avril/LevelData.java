/*
 * Reads level definitions from the bytes of levels.dat. The constructor walks the file once to
 * record where each level starts and caches every time limit; the getters then read header slots
 * at those offsets. The first byte is the level count, and each level is a header followed by its
 * tile rows, with sizes and times stored as byte pairs. loadTileMap returns the tiles as rows, led
 * by a row holding ten header bytes.
 */
package com.bradetro.j2me.avril;

import com.bradetro.j2me.resource.ResourceLoader;

// ---------------------------------------------------------------------------
// Level definition reader -- loads tile-map data from levels.dat
// ---------------------------------------------------------------------------
public class LevelData {

    // Level header field offsets
    private static final int SLOT_ZERO = 0;
    private static final int SLOT_TWO = 2;
    private static final int SLOT_FOUR = 4;
    public static final int SLOT_SIX = 6;
    public static final int SLOT_SEVEN = 7;
    public static final int SLOT_EIGHT = 8;
    public static final int SLOT_NINE = 9;
    public static final int SLOT_TEN = 10;
    public static final int SLOT_ELEVEN = 11;
    private static final int SLOT_TWELVE = 12;

    private static final int SLOT_ONE = 1;

    /**
     * Loaded by a field initializer, which runs before the constructor body reads it.
     */
    ResourceLoader levelData = new ResourceLoader("/res/levels.dat");
    private int[] levelOffsets;
    public int levelCount;

    private static final int FACTOR_TEN = 10;

    private long[] levelTimeLimits;

    /**
     * Set true by the constructor; while true, GameScreen times each level as a countdown and ends
     * it at zero.
     */
    public boolean unlocked;
    private LevelData unusedLevelData;

    public LevelData() {
        // Offsets must be read first, because caching the time limits reads each level's header
        // through them.
        readLevelOffsets();
        cacheTimeLimits();
        unlocked = true;
    }

    // ---- Level data parsing ----

    private void readLevelOffsets() {
        // Each size is two bytes read as high * 100 + low. Bytes 1 and 28 give a width of 128 and
        // bytes 0 and 6 a height of 6, so the next level starts 12 + 768 bytes later.
        int pos = 0;
        levelCount = levelData.data[pos++];
        levelOffsets = new int[levelCount];

        // Each level is a 12-byte header followed by rowWidth * rowCount tile bytes
        for (int i = 0; i < levelCount; ++i) {
            levelOffsets[i] = pos;
            pos += 12 + (levelData.data[pos + 2] * 100 + levelData.data[pos + 2 + 1])
                      * (levelData.data[pos + 4] * 100 + levelData.data[pos + 4 + 1]);
        }
    }

    //-----------------------------------------------------------------------
    // Getters for each level parameter
    //-----------------------------------------------------------------------

    public int getGoalScore(int levelIndex) {
        // Slot 10 is the high byte and slot 11 the low byte of the goal, scaled by 10: 1 and 44
        // give (256 + 44) * 10 = 3000.
        int offset = levelOffsets[levelIndex];
        return (Skater.toUnsigned(levelData.data[offset + SLOT_TEN]) * 256
              + Skater.toUnsigned(levelData.data[offset + SLOT_ELEVEN])) * 10;
    }

    /**
     * Slots 6 to 9 are returned as raw signed bytes with no scaling.
     */
    public int getParamNine(int levelIndex) {
        int offset = levelOffsets[levelIndex];
        return levelData.data[offset + SLOT_NINE];
    }

    public int getParamEight(int levelIndex) {
        int offset = levelOffsets[levelIndex];
        return levelData.data[offset + SLOT_EIGHT];
    }

    public int getParamSeven(int levelIndex) {
        int offset = levelOffsets[levelIndex];
        return levelData.data[offset + SLOT_SEVEN];
    }

    public int getParamSix(int levelIndex) {
        int offset = levelOffsets[levelIndex];
        return levelData.data[offset + SLOT_SIX];
    }

    public int getRowWidth(int levelIndex) {
        int offset = levelOffsets[levelIndex];
        return levelData.data[offset + 2] * 100
               + levelData.data[offset + 2 + 1];
    }

    public int getRowCount(int levelIndex) {
        int offset = levelOffsets[levelIndex];
        return levelData.data[offset + 4] * 100
               + levelData.data[offset + 4 + 1];
    }

    public int getLevelCount() {
        return levelData.data[0];
    }

    public long getTimeLimit(int levelIndex) {
        // Returns the value cached at construction rather than rereading the header.
        return levelTimeLimits[levelIndex];
    }

    /**
     * Slot 0 holds minutes and slot 1 seconds, returned in milliseconds: 1 and 30 give 90000.
     */
    public long readTimeLimit(int levelIndex) {
        int offset = levelOffsets[levelIndex];
        return (levelData.data[offset + SLOT_ZERO] * 60
              + levelData.data[offset + SLOT_ZERO + 1]) * 1000;
    }

    // ---- Tile map loading ----

    public byte[][] loadTileMap(int levelIndex) {
        int rowWidth = getRowWidth(levelIndex);
        int rowCount = getRowCount(levelIndex);
        int offset = levelOffsets[levelIndex] + 2;

        // Row 0 holds the ten header bytes from slot 2 to slot 11, so callers get the sizes and
        // parameters along with the tiles. Rows 1 to rowCount hold rowWidth tile bytes each, in
        // file order.
        byte[][] rows = new byte[rowCount + 1][];
        rows[0] = new byte[10];
        for (int j = 0; j < rows[0].length; ++j) {
            rows[0][j] = levelData.data[offset++];
        }

        for (int i = 1; i <= rowCount; ++i) {
            rows[i] = new byte[rowWidth];
            for (int j = 0; j < rowWidth; ++j) {
                rows[i][j] = levelData.data[offset++];
            }
        }
        return rows;
    }

    //-----------------------------------------------------------------------
    // Cache time limits for all levels
    //-----------------------------------------------------------------------
    private void cacheTimeLimits() {
        // Uses byte 0 as the count, the same value readLevelOffsets stored in levelCount.
        byte count = levelData.data[0];
        levelTimeLimits = new long[count];
        for (int i = 0; i < count; i++)
            levelTimeLimits[i] = readTimeLimit(i);
    }
}
