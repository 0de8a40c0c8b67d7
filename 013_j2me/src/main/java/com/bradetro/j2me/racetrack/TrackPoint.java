/*
 * Mutable 3D point that links into the track lists, with an integer square root used to scale
 * vectors to a length of about 32768.
 */
package com.bradetro.j2me.racetrack;

public class TrackPoint {
	public int x, y, z;
	public TrackPoint next;

	public TrackPoint() {
		x = y = z = 0;
	}

	public TrackPoint(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// Integer square root, pre-scaling large inputs down by powers of four.
	public static final int isqrt(long n) {
		int headroom = 0;
		while (n >= 65536L) {
			n >>= 2;
			headroom++;
		}
		int result = 0;
		int bit = 32768;
		int shift = 15;
		do {
			int s = shift--;
			int trial = (result << 1) + bit << s;
			if (n >= trial) {
				result += bit;
				n -= trial;
			}
			bit >>= 1;
		} while (bit != 0);
		int scaled = result * (1 << headroom);
		return scaled;
	}

	/**
	 * Components are shifted down 15 bits before squaring, so (98304, 0, 131072) gives 3, 0, 4 and
	 * length 5, and becomes (19660, 0, 26214). A length of 0 leaves the point unchanged.
	 */
	public void normalize() {
		long fx = (long) x >> 15;
		long fy = (long) y >> 15;
		long fz = (long) z >> 15;
		long sum = fx * fx + fy * fy + fz * fz;
		int len = isqrt(sum);
		if (len >= 1) {
			x = (int) ((long) x / len);
			y = (int) ((long) y / len);
			z = (int) ((long) z / len);
		}
	}
}
