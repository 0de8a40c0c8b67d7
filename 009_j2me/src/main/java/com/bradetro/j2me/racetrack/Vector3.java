/*
 * Integer 3-vector that doubles as a singly linked list node through next, with fixed-point length
 * helpers.
 */
package com.bradetro.j2me.racetrack;

public class Vector3
{

	public int		x;
	public int		y;
	public int		z;
	public Vector3	next;

	public Vector3()
	{
		this.z = 0;
		this.y = 0;
		this.x = 0;
	}

	public Vector3(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Large inputs lose low bits: sqrt(1 << 20) shrinks to 16384 after three shifts, roots to 128
	 * and returns 1024.
	 */
	public static final int sqrt(long v)
	{
		// skip some bits
		int s = 0;
		while (v >= 65536)
		{
			v >>= 2;
			s++;
		}
		// compute high bits
		int bit, err, y, shift;
		for (y = 0, bit = 1 << 15, shift = 15; bit != 0; bit >>= 1, shift--)
		{
			if (v >= (err = (y << 1) + bit << shift))
			{
				y += bit;
				v -= err;
			}
		}
		// scale
		return (1 << s) * y;
	}

	// scales the vector to a length of 1 << 15
	public void normalize()
	{
		long x = this.x;
		long y = this.y;
		long z = this.z;

		// Squares are taken in long; a zero vector stays unchanged, and (3, 4, 0) becomes (19660,
		// 26214, 0).
		int valid = sqrt(x * x + y * y + z * z);
		if (valid >= 1)
		{
			this.x = (int) ((x << 15) / valid);
			this.y = (int) ((y << 15) / valid);
			this.z = (int) ((z << 15) / valid);
		}
	}

}
