/*
 * Integer 3D vectors in fixed point, where 4096 stands for one, plus the trigonometry, square root
 * and overlap tests the racetrack code builds on. Most products shift each operand right by 6
 * first, so two 4096-scaled values multiply back to the 4096 scale within 32 bits, at the cost of
 * their low 6 bits. The next link lets vectors form TrackPath's point lists. sin, cos and rotateY
 * read a table that loadSinTable fills, so it must be called first.
 */
package com.bradetro.j2me.racetrack;

public class Vector3 {
    public int x;
    public int y;
    public int z;
    public Vector3 next;

    /**
     * Reused scratch vectors; hitsCylinder writes tempPool[0], so its contents do not survive
     * another call.
     */
    private static final Vector3[] tempPool = new Vector3[] {
        new Vector3(), new Vector3(), new Vector3(), new Vector3()
    };

    public Vector3() { }

    public Vector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 other) {
        this.set(other);
    }

    public void set(Vector3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public Vector3 zero() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
        return this;
    }

    /**
     * Drops 6 bits per component before squaring; (8192,0,0) gives 128² = 16384, root 128, back to
     * 8192.
     */
    public int length() {
        int sum = (x >> 6) * (x >> 6) + (y >> 6) * (y >> 6) + (z >> 6) * (z >> 6);
        int sq  = sqrt(sum);
        return sq << 6;
    }
    
    /**
     * Unshifted, so the int sum overflows past 2^31 - 1, e.g. a single component of 46341.
     */
    public int lengthSquared() {
        return x * x + y * y + z * z;
    }

    /**
     * Scales to length 4096: for (8192,0,0), len>>6 is 128 and x becomes (8192<<6)/128 = 4096. A
     * length under 64 shifts to 0 and the vector is left as is.
     */
    public Vector3 normalize() {
        int len = length();
        len = len >> 6;

        if (len != 0) {
            x = (x << 6) / len;
            y = (y << 6) / len;
            z = (z << 6) / len;
        }
        return this;
    }

    /**
     * Returns the old length, forced to at least 1 so a zero vector stays zero. The root is
     * coarse: (3000,4000,0) set to 1000 gets 4992 instead of 5000 and ends as (600,801,0).
     */
    public int setLength(int length) {
        int len = sqrt((long) x * x + (long) y * y + (long) z * z);
        if (len == 0) len = 1;

        x = (x * length << 6) / len;
        x = x >> 6;

        y = (y * length << 6) / len;
        y = y >> 6;

        z = (z * length << 6) / len;
        z = z >> 6;
        return len;
    }

    public Vector3 add(Vector3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public Vector3 subtract(Vector3 other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    /**
     * Fixed-point multiply: x 8192 scaled by 2048 gives 128*32 = 4096, that is 2 times 0.5.
     */
    public Vector3 scale(int scalar) {
        x = (x >> 6) * (scalar >> 6);
        y = (y >> 6) * (scalar >> 6);
        z = (z >> 6) * (scalar >> 6);
        return this;
    }

    public Vector3 addScaled(Vector3 other, int scalar) {
        x += (other.x >> 6) * (scalar >> 6);
        y += (other.y >> 6) * (scalar >> 6);
        z += (other.z >> 6) * (scalar >> 6);
        return this;
    }

    public static Vector3 difference(Vector3 a, Vector3 b, Vector3 result) {
        result.x = a.x - b.x;
        result.y = a.y - b.y;
        result.z = a.z - b.z;
        return result;
    }

    /**
     * angle's bits above 12 are whole degrees. Inputs lose 6 bits before meeting the 4096-scaled
     * cos and sin, and the final shift of 6 restores their scale; result.y is not written.
     */
    public static Vector3 rotateY(Vector3 input, int angle, Vector3 result) {
        int c = cos(angle >> 12);
        int s = sin(angle >> 12);

        int x = input.x + 8 >> 6;
        int z = input.z + 8 >> 6;

        result.x = (c * x + s * z  + 8) >> 6;
        result.z = (c * z + -s * x + 8) >> 6;
        return result;
    }

    public static int dot(Vector3 a, Vector3 b) {
        return (a.x >> 6) * (b.x >> 6) + (a.y >> 6) * (b.y >> 6) + (a.z >> 6) * (b.z >> 6);
    }

    /**
     * True only when on both of A's axes B's corners project into A's range, and on both of B's
     * axes A's corners project into B's range; the second check runs only if the first passes.
     */
    public static boolean overlapsBoxes(Vector3[] cornersA, Vector3[] axesA, int[] offsetsA, int[] extentsA, Vector3[] cornersB, Vector3[] axesB, int[] offsetsB, int[] extentsB) {
        return separatedOnAxes(cornersB, axesA, offsetsA, extentsA) && separatedOnAxes(cornersA, axesB, offsetsB, extentsB);
    }

    /**
     * Uses axes 0 and 1 and four corners. After subtracting offsets[a], the range needs min <
     * extents[a] and max > 0; a range that only touches an end counts as outside.
     */
    private static boolean separatedOnAxes(Vector3[] corners, Vector3[] axes, int[] offsets, int[] extents) {
        for (int a = 0; a < 2; a++) {
            // Project corner 0
            int minDot = dot(corners[0], axes[a]);
            int maxDot = minDot;

            // Find min/max projection for all corners
            for (int c = 1; c < 4; c++) {
                int projected = dot(corners[c], axes[a]);
                if (projected < minDot) {
                    minDot = projected;
                } else if (projected > maxDot) {
                    maxDot = projected;
                }
            }

            // Shift the projected range by the axis offset
            minDot -= offsets[a];
            maxDot -= offsets[a];

            // Determine if A's projection is outside B's range
            boolean outside = false;
            if (minDot < extents[a]) {
                if (maxDot <= 0) outside = true;
            } else {
                outside = true;
            }

            if (outside) return false;
        }
        return true;
    }
    
    /**
     * Returns false when the circle's range on either box axis misses (0, extent). After both axes
     * pass, it returns true if the centre's projection lies in [0, extent] on either axis;
     * otherwise the centre sits off a corner and only the distance to that corner decides.
     */
    public static boolean hitsCylinder(Vector3[] boxCorners, Vector3[] boxAxes, int[] boxOffsets, int[] boxExtents, Vector3 cylinderCenter, int radius) {
        boolean allOutside = true;
        boolean someOutside = false;
        boolean wholeOutside = false;

        for (int a = 1; a >= 0; a--) {
            int proj = dot(cylinderCenter, boxAxes[a]) - boxOffsets[a];

            if (proj - radius >= boxExtents[a] || proj + radius <= 0) {
                return false;
            }

            if (proj <= boxExtents[a]) {
                if (proj >= 0) allOutside = false;
                if (a == 1) wholeOutside = true;
            } else if (a == 0) {
                someOutside = true;
            }
        }

        if (!allOutside) return true;

        // Pick the box corner nearest to the centre
        Vector3 referenceCorner;
        if (wholeOutside) {
            if (someOutside) {
                referenceCorner = boxCorners[1];
            } else {
                referenceCorner = boxCorners[0];
            }
        } else if (someOutside) {
            referenceCorner = boxCorners[2];
        } else {
            referenceCorner = boxCorners[3];
        }

        // Direction from the centre to that corner, flat on the XZ plane
        Vector3 sep = tempPool[0].zero();
        sep.x = referenceCorner.x - cylinderCenter.x;
        sep.z = referenceCorner.z - cylinderCenter.z;
        sep.normalize();

        int max = dot(sep, referenceCorner);
        int min = dot(sep, cylinderCenter);
        
        if (max < min - radius || max > min + radius) return false;
        return true;
    }
    
    /**
     * Rounded-down integer root, one result bit per pass from bit 15. Inputs of 65536 or more are
     * divided by 4 per step and the root doubled per step, losing precision: 25,000,000 drops to
     * 24414, whose root 156 becomes 4992.
     */
    public static final int sqrt(long val) {
        int shift = 0;
        int result = 0;

        // Reduce input until <= 0xFFFF to keep square-root loop bounded
        while (val >= 65536L) {
            val >>= 2;
            shift++;
        }

        int remainder = 0;
        int step = 32768;
        int shiftVal = 15;

        do {
            int trial = (result << 1) + step << shiftVal--;
            if (val >= trial) {
                result += step;
                val -= (long) trial;
            }
            step >>= 1;
        } while (step != 0);

        // Rebuild final result with the shifted-out factor
        result = (1 << shift) * result;

        return result;
    }
    
    private static short[] sinTable;
    /**
     * Runs once; later calls return at once. Reads the resource's first chunk as 91 big-endian
     * 16-bit values, one per whole degree from 0 to 90.
     */
    public static void loadSinTable() {
        if (sinTable != null) return;

        com.bradetro.j2me.io.PackedResourceReader reader = new com.bradetro.j2me.io.PackedResourceReader("/res/t");
        byte[] raw = reader.readChunk();
        reader.close();

        sinTable = new short[91];
        for (int i = 0; i < sinTable.length; i++) {
            int high = raw[i << 1] & 0xff;
            int low  = raw[(i << 1) + 1] & 0xff;
            sinTable[i] = (short)((high << 8) + low);
        }
    }
    
    /**
     * Takes whole degrees and folds them into 0..90; -30 becomes 330, then 150 with the sign
     * flipped, then 30, giving -sinTable[30]. 360 skips the first test yet still folds to index 0.
     */
    public static final int sin(int angle) {
        boolean negate = false;

        // Normalize angle to range [0, 360]
        if (angle > 360) {
            angle %= 360;
        } else if (angle < 0) {
            angle = 360 + angle % 360;
        }

        // Handle angles in the lower half (180–360)
        if (angle >= 180) {
            angle -= 180;
            negate = true;
        }

        // Mirror angles > 90 to reduce table size
        if (angle > 90) {
            angle = 180 - angle;
        }

        short value = sinTable[angle];
        return negate ? -value : value;
    }

    public static int cos(int ANGLE) {
        return sin(90 - ANGLE);
    }
    
    /**
     * Folds the signs into a base of 360, 0, 180 or -180, divides the smaller magnitude by the
     * larger as an 8-bit fraction, turns it into degrees and takes that from the base, dropping
     * the sign at the end. For (100,100): ratio 256, denominator 328, lut 199, then 44, 90 - 44 =
     * 46 and 360 - 46 = 314; (0,0) gives 270.
     */
    public static final int angle(int x, int y) {
        int quadrant = 360;

        if (x < 0) {
            x = -x;
            quadrant = 0;
        }

        if (y < 0) {
            y = -y;
            quadrant = quadrant == 0 ? 180 : -180;
        }

        int ratio;
        int lut;

        if (y > x) {
            ratio = (x << 8) / ((y == 0) ? 1 : y);
            lut = (ratio << 8) / (256 + (72 * (ratio * ratio >> 8) >> 8));
            lut = 180 * lut / 804;
            lut = quadrant - lut;
        } else {
            ratio = (y << 8) / ((x == 0) ? 1 : x);
            lut = (ratio << 8) / (256 + (72 * (ratio * ratio >> 8) >> 8));
            lut = 180 * lut / 804;
            lut = 90 - lut;
            lut = quadrant - lut;
        }

        if (lut < 0) {
            lut = -lut;
        }

        return lut;
    }
    
    public String toString() {
        return "x: " + this.x + " y: " + this.y + " z: " + this.z;
    }
}
