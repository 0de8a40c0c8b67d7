/*
 * Holds a closed track centre line as a linked list of Vector3 control points and samples it as a
 * spline. Positions are fixed point: the bits above 12 pick a segment and the low 12 bits are the
 * fraction t in 0..4095. Points are appended with addPoint, then initialise closes the list into a
 * ring and loads per-segment arc lengths and eight correction bytes per segment. The point getters
 * walk the ring to a segment and interpolate through four consecutive nodes, while distanceAt uses
 * the lengths and bytes to turn a position into a distance.
 */
package com.bradetro.j2me.racetrack;

public class TrackPath {
    public Vector3 firstPoint;
    private short[] arcLengths;
    private byte[][] coefficients;
    public int totalLength;
    public int pointCount;

    /**
     * Shared tangent buffer for getOffsetPoint; each call overwrites the tangent left by the
     * previous one.
     */
    private static Vector3 scratch = new Vector3();

    /**
     * Must follow all addPoint calls while the list is still open and firstPoint is set, since the
     * counting loop stops at the first null link. Returns the sum of the given lengths.
     */
    public int initialise(short[] lengths, byte[] coeffData) {
        // Convert linked list into circular linked list
        Vector3 node = firstPoint;
        pointCount = 1;
        while (node.next != null) {
            node = node.next;
            pointCount++;
        }
        // Closing the ring lets the four-node interpolation and the segment walks run past the
        // last point without null checks.
        node.next = firstPoint;

        // Parse raw coefficient data into byte[][] arrays
        coefficients = new byte[(coeffData.length / 8)][8]; 
        for (int i = 0; i < coefficients.length; i++) {
            for (int j = 0; j < coefficients[i].length; j++) {
                coefficients[i][j] = coeffData[i * 8 + j];
            }
        }

        // Populate arc lengths and accumulate total
        arcLengths = new short[pointCount];
        // A mismatch is only printed: a shorter lengths array leaves the tail arc lengths at zero,
        // a longer one throws while copying past pointCount.
        if (pointCount != lengths.length) {
            System.out.println("Initialise track: WARNING: numPoints = " + pointCount + ", aArcLengths.length = " + lengths.length);
        }

        totalLength = 0;
        for (int i = 0; i < lengths.length; i++) {
            arcLengths[i] = lengths[i];
            totalLength += lengths[i];
        }
        return totalLength;
    }

    /**
     * Walks one node per segment from firstPoint, so cost grows with the segment index; pos 10240
     * is segment 2 with t 2048, which walks to node 2 and lands halfway between nodes 3 and 4.
     */
    public Vector3 getPoint(int pos, Vector3 out) {
        int segment = pos >> 12;
        Vector3 pt = firstPoint;

        // Walk to the correct segment
        for (int i = segment - 1; i >= 0; i--) {
            pt = pt.next;
        }

        // Interpolate within that segment
        interpolate(pos - (segment << 12), pt, out);
        return out;
    }

    public Vector3 getOffsetPoint(int pos, int offset, Vector3 out) {
        // Offsets the centre line perpendicular to the track direction;
        // a negative offset moves to the other side.
        Vector3 pt = firstPoint;
        int segment = pos >> 12;
        for (int i = segment - 1; i >= 0; i--) {
            pt = pt.next;
        }

        // Interpolate centre point
        interpolateWithDerivative(pos - (segment << 12), pt, out, scratch);

        // Moves the point sideways along (tangent.z, -tangent.x); both factors lose 6 bits to keep
        // the product in range, so the shift is about offset/4096, e.g. tangent (4096,0,0) with
        // offset 8192 lowers z by 2.
        out.x += ((scratch.z >> 6) * (offset >> 6)) >> 12;
        out.z -= ((scratch.x >> 6) * (offset >> 6)) >> 12;
        return out;
    }

    /**
     * Same result as getOffsetPoint, but the unit tangent goes into the caller's deriv, which
     * keeps it after the call and avoids the shared scratch vector.
     */
    public Vector3 getOffsetPointUsing(int pos, int offset, Vector3 out, Vector3 deriv) {
        // Offsets the centre line perpendicular to the track direction;
        // a negative offset moves to the other side.
        Vector3 pt = firstPoint;
        int segment = pos >> 12;
        for (int i = segment - 1; i >= 0; i--) {
            pt = pt.next;
        }

        // Interpolate centre point
        interpolateWithDerivative(pos - (segment << 12), pt, out, deriv);

        // Offset perpendicular to track direction
        out.x += ((deriv.z >> 6) * (offset >> 6)) >> 12;
        out.z -= ((deriv.x >> 6) * (offset >> 6)) >> 12;
        return out;
    }

    public int getArcLength(int i) {
        return arcLengths[i];
    }

    /**
     * Converts a position measured from segment startIdx, where a segment spans its arc length
     * times 4096, into a distance where each whole segment counts 4096. A partial segment is cut
     * into eight equal parts, each counting 512 plus twice its signed correction byte, so eight
     * zero bytes sum to 4096. Example: arc length 10, pos 12000, zero bytes: subLen 5120, two
     * whole parts add 1024 and the remaining 1760 adds 512*1760/5120 = 176, returning 1200.
     */
    public int distanceAt(int pos, int startIdx) {
        int segmentIndex = startIdx;
        if (segmentIndex >= arcLengths.length) {
            return 0;
        }

        int segLen = arcLengths[segmentIndex] << 12;
        int dist = 0;

        // Skip full segments
        while (pos >= segLen) {
            pos -= segLen;
            segmentIndex++;
            dist += 4096;
            // Past the last segment the distance so far is returned, so positions beyond the data
            // are clamped.
            if (segmentIndex >= arcLengths.length) {
                return dist;
            }
            segLen = arcLengths[segmentIndex] << 12;
        }

        // Walk sub-segments using coefficient data to approximate arc length
        int subLen = segLen >> 3;
        int subIdx = 0;
        while (pos >= subLen) {
            pos -= subLen;
            if (segmentIndex >= coefficients.length) {
                return dist;
            }
            dist += coefficients[segmentIndex][subIdx] * 2 + 512;
            // After the eighth part subIdx stays at 7, so any leftover pos is scaled against that
            // last part.
            if (subIdx >= 7) {
                break;
            }
            subIdx++;
        }

        // Fraction of final sub‑segment
        if (segmentIndex >= coefficients.length) {
            return dist;
        }
        dist += (coefficients[segmentIndex][subIdx] * 2 + 512) * pos / subLen;
        return dist;
    }

    /**
     * Returns the fraction of pos (0..4095) times that segment's arc length; pos 6144 gives 2048 *
     * arcLengths[1].
     */
    public int remainingLength(int pos) {
        int i = pos >> 12;
        return (pos - (i << 12)) * arcLengths[i];
    }

    /**
     * Stores x negated. The tail walk needs an open list, so this only works before initialise: on
     * the closed ring it never reaches null.
     */
    public Vector3 addPoint(int x, int y, int z) {
        Vector3 pt = new Vector3(-x, y, z);
        if (firstPoint == null) {
            firstPoint = pt;
        } else {
            Vector3 last = firstPoint;
            while (last.next != null) {
                last = last.next;
            }
            last.next = pt;
        }
        return pt;
    }

    // Fixed‑point helper
    private static void interpolate(int t, Vector3 start, Vector3 out) {
        Vector3 p0 = start;
        Vector3 p1 = p0.next;
        Vector3 p2 = p1.next;
        Vector3 p3 = p2.next;

        // t squared and cubed, kept in the same 4096 scale as t.
        int t2 = (((t * t) + 2048) >> 12);
        int t3 = (((t * t2) + 2048) >> 12);

        // Cubic Hermite sample for X.
        int p0x = p0.x << 0; // x0
        int p1x = p1.x << 0;
        int p2x = p2.x << 0;
        int p3x = p3.x << 0;

        int c0x = (3 * (p1x - p2x) - p0x + p3x + 1) >> 1; // cubic
        int c1x = ((p0x << 1) - 5 * p1x + (p2x << 2) - p3x + 1) >> 1; // quadratic
        int mx = (p2x - p0x + 1) >> 1; // linear

        out.x = ((c0x * t3 + 2048) >> 12) + 
                ((c1x * t2 + 2048) >> 12) + 
                ((mx * t + 2048) >> 12) + p1x;

        // Cubic Hermite sample for Y.
        int p0y = p0.y << 0; // y0
        int p1y = p1.y << 0; // y1
        int p2y = p2.y << 0; // y2
        int p3y = p3.y << 0; // y3

        int c0y = (3 * (p1y - p2y) - p0y + p3y + 1) >> 1; // cubic
        int c1y = ((p0y << 1) - 5 * p1y + (p2y << 2) - p3y + 1) >> 1; // quadratic
        int my = (p2y - p0y + 1) >> 1; // linear

        out.y = ((c0y * t3 + 2048) >> 12) + 
                ((c1y * t2 + 2048) >> 12) + 
                ((my * t + 2048) >> 12) + p1y;

        // Cubic Hermite sample for Z.
        int p0z = p0.z << 0; // z0
        int p1z = p1.z << 0; // z1
        int p2z = p2.z << 0; // z2
        int p3z = p3.z << 0; // z3

        int c0z = (3 * (p1z - p2z) - p0z + p3z + 1) >> 1; // cubic
        int c1z = ((p0z << 1) - 5 * p1z + (p2z << 2) - p3z + 1) >> 1; // quadratic
        int mz = (p2z - p0z + 1) >> 1; // linear

        out.z = ((c0z * t3 + 2048) >> 12) + 
                ((c1z * t2 + 2048) >> 12) + 
                ((mz * t + 2048) >> 12) + p1z;
    }

    /**
     * Same position as interpolate plus the tangent 3a·t² + 2b·t + c per axis, each term scaled to
     * the coordinate times 64 before normalize brings the tangent to length 4096.
     */
    private static void interpolateWithDerivative(int t, Vector3 start, Vector3 out, Vector3 deriv) {
        Vector3 p0 = start;
        Vector3 p1 = p0.next;
        Vector3 p2 = p1.next;
        Vector3 p3 = p2.next;

        int t2 = (((t * t) + 2048) >> 12);
        int t3 = (((t * t2) + 2048) >> 12);

        // --- Coordinate X ---
        int p0x = p0.x;
        int p1x = p1.x;
        int p2x = p2.x;
        int p3x = p3.x;

        int aX = (3 * (p1x - p2x) - p0x + p3x + 1) >> 1;
        int bX = ((p0x << 1) - 5 * p1x + (p2x << 2) - p3x + 1) >> 1;
        int cX = (p2x - p0x + 1) >> 1;

        // position X
        out.x = ((aX * t3 + 2048) >> 12) +
                ((bX * t2 + 2048) >> 12) +
                ((cX * t + 2048) >> 12) + p1x;

        // tangent X = 3a*t^2 + 2b*t + c
        deriv.x = ((3 * aX * t2 + 32) >> 6) +
                ((2 * bX * t + 32) >> 6) +
                (cX << 6);

        // --- Coordinate Y ---
        int p0y = p0.y;
        int p1y = p1.y;
        int p2y = p2.y;
        int p3y = p3.y;

        int aY = (3 * (p1y - p2y) - p0y + p3y + 1) >> 1;
        int bY = ((p0y << 1) - 5 * p1y + (p2y << 2) - p3y + 1) >> 1;
        int cY = (p2y - p0y + 1) >> 1;

        out.y = ((aY * t3 + 2048) >> 12) +
                ((bY * t2 + 2048) >> 12) +
                ((cY * t + 2048) >> 12) + p1y;

        deriv.y = ((3 * aY * t2 + 32) >> 6) +
                ((2 * bY * t + 32) >> 6) +
                (cY << 6);

        // --- Coordinate Z ---
        int p0z = p0.z;
        int p1z = p1.z;
        int p2z = p2.z;
        int p3z = p3.z;

        int aZ = (3 * (p1z - p2z) - p0z + p3z + 1) >> 1;
        int bZ = ((p0z << 1) - 5 * p1z + (p2z << 2) - p3z + 1) >> 1;
        int cZ = (p2z - p0z + 1) >> 1;

        out.z = ((aZ * t3 + 2048) >> 12) +
                ((bZ * t2 + 2048) >> 12) +
                ((cZ * t + 2048) >> 12) + p1z;

        deriv.z = ((3 * aZ * t2 + 32) >> 6) +
                ((2 * bZ * t + 32) >> 6) +
                (cZ << 6);

        // Normalise tangent
        deriv.normalize();
    }
}
