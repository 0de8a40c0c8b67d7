/*
 * Holds an integer 3D point that is also a singly linked list node through next; the copy
 * constructor copies only the coordinates. normalize rescales a vector to length 32768 using
 * integerSqrt.
 */
package com.bradetro.j2me.racetrack;

public class Vertex {
	public int x;
	public int y;
	public int z;
	public Vertex next;

	public Vertex() {
		z = 0;
		y = 0;
		x = 0;
	}

	public Vertex(Vertex other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}

	public Vertex(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// bitwise integer square root; large inputs are scaled down by powers of four first
	public static final int integerSqrt(long t) {
		int s = 0;

		while (t >= 0x10000L) {
			t >>= 2;
			s++;
		}

		int n = 0;
		int b = 0x8000;
		int shift = 15;

		do {
			int ns = (n << 1) + b << shift;
			shift--;

			if (t >= ns) {
				n += b;
				t -= ns;
			}
		} while ((b >>= 1) != 0);

		return (1 << s) * n;
	}

	public void normalize() {
		// Components are shifted down by 15 before squaring so the sum fits in a long; a vector
		// shorter than 32768 is left unchanged.
		long x2 = this.x >> 15;
		long y2 = this.y >> 15;
		long z2 = this.z >> 15;

		long sum = x2 * x2 + y2 * y2 + z2 * z2;

		int value = integerSqrt(sum);
		if (value < 1)
			return;

		x = (int) (this.x / value);
		y = (int) (this.y / value);
		z = (int) (this.z / value);
	}
}
