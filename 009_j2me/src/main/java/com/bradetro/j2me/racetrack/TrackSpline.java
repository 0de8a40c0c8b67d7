/*
 * Keeps a chain of control points as a track and places a camera on it. addPoint appends into two
 * parallel linked lists: the first keeps the points, the second a copy that transform overwrites
 * with camera-space coordinates. setPosition finds the segment for a progress value in which 4096
 * is one segment, evaluates a Catmull-Rom curve for the eye and a look-ahead target, and builds
 * camera axes with 1 << 15 as unit length. sample then reads the camera-space copies from the
 * cursor setPosition leaves.
 */
package com.bradetro.j2me.racetrack;

public class TrackSpline
{
	public Vector3	position;
	public Vector3	forward;
	public Vector3	up;

	/**
	 * Heads of the two parallel lists; node k of one matches node k of the other.
	 */
	protected Vector3	first;
	protected Vector3	firstOffset;
	protected int		offsetX	= 0;
	protected int		progress	= 0;
	/**
	 * Added to the third camera-space coordinate of every projected point.
	 */
	protected int		height;
	/**
	 * Scratch result shared by setPosition and sample; sample returns this object, so the next
	 * call overwrites what a caller holds.
	 */
	protected Vector3	interpolated;
	protected Vector3	segmentTemp;
	/**
	 * Whole segments skipped by setPosition; cursor and cursorNode sit at that index in their
	 * lists.
	 */
	protected int		segmentIndex;
	protected Vector3	cursor;
	protected Vector3	cursorNode;

	public TrackSpline(int height)
	{
		this.height = height;
		this.interpolated = new Vector3();
		this.segmentTemp = new Vector3();
		this.position = new Vector3();
		this.forward = new Vector3();
		this.up = new Vector3();
	}

	/**
	 * Walks both lists together to their tails, so each append costs time proportional to length;
	 * the returned node is the original point, not the copy.
	 */
	public Vector3 addPoint(int x, int y, int z)
	{
		Vector3 point = new Vector3(x, y, z);
		if (this.first != null)
		{
			Vector3 item = this.first;
			Vector3 offset = this.firstOffset;
			while (item.next != null)
			{
				item = item.next;
				offset = offset.next;
			}
			item.next = point;
			offset.next = new Vector3(x, y, z);
		}
		else
		{
			this.first = point;
			this.firstOffset = new Vector3(x, y, z);
		}
		return point;
	}

	/**
	 * Catmull-Rom cubic through item and its next three nodes, running from next at t = 0 to the
	 * node after it at t = 4096. If fewer than four nodes remain, the result is (0, 0,
	 * Integer.MAX_VALUE).
	 */
	protected void interpolate(final int t, Vector3 item, Vector3 interpolated)
	{
		if (item == null)
		{
			interpolated.x = 0;
			interpolated.y = 0;
			interpolated.z = Integer.MAX_VALUE;
			return;
		}
		Vector3 next = item.next;
		if (next == null)
		{
			interpolated.x = 0;
			interpolated.y = 0;
			interpolated.z = Integer.MAX_VALUE;
			return;
		}
		Vector3 nextButOne = next.next;
		if (nextButOne == null)
		{
			interpolated.x = 0;
			interpolated.y = 0;
			interpolated.z = Integer.MAX_VALUE;
			return;
		}
		Vector3 nextButTwo = nextButOne.next;
		if (nextButTwo == null)
		{
			interpolated.x = 0;
			interpolated.y = 0;
			interpolated.z = Integer.MAX_VALUE;
			return;
		}

		int x0 = item.x;
		int x1 = next.x;
		int x2 = nextButOne.x;

		// Halved terms in Horner form. For x values 0, 0, 4096, 4096 at t = 2048 the nested stages
		// give 4096, then 4096, and the result is 2048, halfway between the middle two.
		int h1 = -(x0 >> 1);
		int h2 = x1 >> 1;
		int h3 = x2 >> 1;
		int h4 = nextButTwo.x >> 1;
		interpolated.x = ((((((h1 + x1 + h2 - x2 - h3 + h4) * t >> 12) + x0 - (x1 << 1) - h2 + (x2 << 1) - h4) * t >> 12)
				+ h1 + h3) * t >> 12) + x1;

		x0 = item.y;
		x1 = next.y;
		x2 = nextButOne.y;

		h1 = -(x0 >> 1);
		h2 = x1 >> 1;
		h3 = x2 >> 1;
		h4 = nextButTwo.y >> 1;
		interpolated.y = ((((((h1 + x1 + h2 - x2 - h3 + h4) * t >> 12) + x0 - (x1 << 1) - h2 + (x2 << 1) - h4) * t >> 12)
				+ h1 + h3) * t >> 12) + x1;

		x0 = item.z;
		x1 = next.z;
		x2 = nextButOne.z;

		h1 = -(x0 >> 1);
		h2 = x1 >> 1;
		h3 = x2 >> 1;
		h4 = nextButTwo.z >> 1;
		interpolated.z = ((((((h1 + x1 + h2 - x2 - h3 + h4) * t >> 12) + x0 - (x1 << 1) - h2 + (x2 << 1) - h4) * t >> 12)
				+ h1 + h3) * t >> 12) + x1;

	}

	/**
	 * The first argument is the eye, the second the target. position gets the unit view direction,
	 * up a horizontal unit vector perpendicular to it, and forward their cross product; then up to
	 * nine points from cursorNode are written into the matching cursor nodes.
	 */
	public void transform(Vector3 interpolated, Vector3 offset)
	{
		int _offX = -interpolated.x;
		int _offY = -interpolated.y;
		int _offZ = -interpolated.z;
		this.position.x = offset.x + _offX;
		this.position.y = offset.y + _offY;
		this.position.z = offset.z + _offZ;
		this.position.normalize();
		int dirX = this.position.x;
		int dirY = this.position.y;
		int dirZ = this.position.z;
		this.up.x = dirZ;
		this.up.y = 0;
		this.up.z = -dirX;
		this.up.normalize();
		int rX = this.up.x;
		int rZ = this.up.z;
		this.forward.x = dirY * rZ >> 15;
		this.forward.y = (dirZ * rX >> 15) - (dirX * rZ >> 15);
		this.forward.z = -(dirY * rX) >> 15;
		this.forward.normalize();
		int fX = this.forward.x;
		int fY = this.forward.y;
		int fZ = this.forward.z;
		int uX = this.up.x;
		int uY = this.up.y;
		int uZ = this.up.z;
		// The second and third axes are weighted sums of forward and the view direction, using the
		// same two weights with a sign swap, so they stay perpendicular.
		int rX2 = 13848;
		int saX = 29698 * fX - rX2 * dirX >> 15;
		int saY = 29698 * fY - rX2 * dirY >> 15;
		int saZ = 29698 * fZ - rX2 * dirZ >> 15;
		int saUX = 13848 * fX + 29698 * dirX >> 15;
		int saUY = 13848 * fY + 29698 * dirY >> 15;
		int saUZ = 13848 * fZ + 29698 * dirZ >> 15;
		// Translation is each axis dotted with the negated eye, with offsetX subtracted on the
		// first axis and height added on the third.
		int ux = (uX * _offX + uY * _offY + uZ * _offZ >> 15) - offsetX;
		int uy = saX * _offX + saY * _offY + saZ * _offZ >> 15;
		int uz = (saUX * _offX + saUY * _offY + saUZ * _offZ >> 15) + height;
		// The counter stops the pass after nine nodes; later cursor nodes keep their earlier
		// values.
		int i = 9;
		int x, y, z;
		Vector3 item = this.cursorNode;
		Vector3 projected = this.cursor;
		while (item != null)
		{
			if (i-- == 0)
				break;
			x = item.x;
			y = item.y;
			z = item.z;
			projected.x = ux + (uX * x + uY * y + uZ * z >> 15);
			projected.y = uy + (saX * x + saY * y + saZ * z >> 15);
			projected.z = uz + (saUX * x + saUY * y + saUZ * z >> 15);
			projected = projected.next;
			item = item.next;
		}
	}

	/**
	 * For progress 8000 it skips 1 node with t = 3904, and the look-ahead at 8512 walks one more
	 * node with t = 320. Without any point it returns before touching state.
	 */
	public void setPosition(int offsetX, int progress)
	{
		if (this.first == null)
			return;
		this.offsetX = offsetX;
		this.progress = progress;

		Vector3 localPosition = this.firstOffset;
		Vector3 interpolationFrom = this.first;

		int steps = progress >> 12;
		for (int i = 0; i < steps; i++)
		{
			if (localPosition != null)
				localPosition = localPosition.next;
			if (interpolationFrom != null)
				interpolationFrom = interpolationFrom.next;
		}
		this.cursor = localPosition;
		this.cursorNode = interpolationFrom;
		this.segmentIndex = steps;

		int t = progress - (steps << 12);

		this.interpolate(t, interpolationFrom, this.segmentTemp);
		// The eye is placed 25 lower in y than the curve value.
		this.segmentTemp.y -= 25;

		// look-ahead point 512 units further along the track
		steps = progress + 512;
		steps = steps >> 12;
		// Walking continues from the node already reached, so only the extra whole segments are
		// crossed.
		for (int i = this.segmentIndex; i < steps; i++)
		{
			if (interpolationFrom != null)
				interpolationFrom = interpolationFrom.next;
		}

		t = steps << 12;
		t = (progress + 512) - t;

		this.interpolate(t, interpolationFrom, this.interpolated);
		this.transform(this.segmentTemp, this.interpolated);
	}

	/**
	 * Evaluates the curve offset units past progress over the camera-space copies, walking forward
	 * from segmentIndex; only nodes the last transform refreshed hold camera-space values.
	 */
	public final Vector3 sample(final int offset)
	{
		Vector3 current = this.cursor;
		int pos = offset + this.progress;
		int i = pos >> 12;
		for (int j = this.segmentIndex; j < i; j++)
		{
			if (current != null)
				current = current.next;
		}
		int t = i << 12;
		t = pos - t;
		this.interpolate(t, current, this.interpolated);
		return this.interpolated;
	}

	/**
	 * Takes r = 256·x/z (z = 0 counts as 1), divides 256·r by 256 + 72·r²/65536, then scales by
	 * 180/804. When x equals z, r = 256, the divisor is 328 and the result is 44.
	 */
	public int getYaw()
	{
		int h = this.position.x;
		int v = this.position.z;
		long r = (long) h << 8;
		v = (v == 0 ? 1 : v);
		r /= v;
		long d = 256 + (72 * (r * r >> 8) >> 8);
		r = r << 8;
		r /= d;
		h = (int) ((r * 180) / 804);
		return h;
	}

	/**
	 * Same computation with y over z; y equal to z also gives 44.
	 */
	public int getPitch()
	{
		int h = this.position.y;
		int v = this.position.z;
		long r = (long) h << 8;
		v = (v == 0 ? 1 : v);
		r /= v;
		long d = 256 + (72 * (r * r >> 8) >> 8);
		r = r << 8;
		r /= d;
		h = (int) ((r * 180) / 804);
		return h;
	}

}
