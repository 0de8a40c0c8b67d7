/*
 * Keeps the track as two parallel circular lists of scaled points: headA holds world coordinates
 * and headB the same points after render moves them into camera space. Catmull-Rom interpolation
 * over headA gives the car's centre-line point and tangent, and over headB gives the camera-space
 * samples that pointAtOffset returns. closeTrack must run once after every addPoint; after that
 * each frame calls update, then render, then samples with pointAtOffset. Car fields such as
 * position, heading, stepOffset, prevPosition and carState are read and written here, and
 * car.position counts 4096 per point.
 */
package com.bradetro.j2me.racetrack;

import com.bradetro.j2me.colin.Car;
import com.bradetro.j2me.colin.RaceScreen;

public class Physics {
	/**
	 * World-space nodes; headB has the same count and order, so walking both in step keeps each
	 * pair matched.
	 */
	private Vertex headA;
	private Vertex headB;
	private int horizonY;
	public Car car;
	private Vertex upVector;
	private Vertex rightVector;
	public Vertex point;
	private Vertex cachedPoint;
	/**
	 * Static, so it is shared by every instance and set by the last closeTrack.
	 */
	public static int lapLength;
	private int pointCount;

	private byte[] sineTable;
	/**
	 * The -1 differs from any heading, so the first render computes sine and cosine.
	 */
	private int cachedHeading = -1;
	private int sinHeading;
	private int cosHeading;
	private int lastAngle = -1;
	private int sinYaw;
	private int cosYaw;
	/**
	 * Heading of the track tangent in whole degrees, set by updateBasis.
	 */
	public int startState;
	/**
	 * The signed heading difference seen by steerHeading, before the heading is clamped.
	 */
	public int headingDelta;
	public int cameraHeight;

	public Physics(Car car, int horizonY) {
		this.car = car;
		this.horizonY = horizonY;
		this.sineTable = RaceScreen.readResource("/res/m");
		upVector = new Vertex();
		rightVector = new Vertex();
		point = new Vertex();
		cachedPoint = new Vertex();
	}

	/**
	 * Scales coordinates by 10 and makes separate nodes for the two lists. With prepend, every
	 * point goes in front, so the list ends up in reverse order; appending walks to the tail on
	 * each call.
	 */
	public Vertex addPoint(int x, int y, int z, boolean prepend) {
		int scaledX = x * 10;
		int scaledY = y * 10;
		int scaledZ = z * 10;

		Vertex nodeA = new Vertex(scaledX, scaledY, scaledZ);
		Vertex nodeB = new Vertex(scaledX, scaledY, scaledZ);

		if (headA == null) {
			headA = nodeA;
			headB = nodeB;
		} else if (prepend) {
			nodeA.next = headA;
			headA = nodeA;
			nodeB.next = headB;
			headB = nodeB;
		} else {
			Vertex pa = headA;
			Vertex pb = headB;

			while (pa.next != null) {
				pa = pa.next;
				pb = pb.next;
			}

			pa.next = nodeA;
			pb.next = nodeB;
		}

		return nodeA;
	}

	// Catmull-Rom spline point between p.next and p.next.next, t in 12-bit fixed point
	static final void interpolate(int t, Vertex p, Vertex result) {
		Vertex p0 = p;
		Vertex p1 = p0.next;
		Vertex p2 = p1.next;
		Vertex p3 = p2.next;

		int x0 = p0.x;
		int x1 = p1.x;
		int x2 = p2.x;

		// Horner form of the Catmull-Rom cubic: the three coefficients are (-p0+3p1-3p2+p3)/2,
		// (2p0-5p1+4p2-p3)/2 and (p2-p0)/2. With t 0 the result is p1, and with t 4096 it is p2,
		// apart from rounding.
		int a1 = -(x0 >> 1);
		int b1 = x2 >> 1;
		int c1 = x1 + p3.x >> 1;

		result.x = ((((((a1 + x1 - x2 - b1 + c1) * t >> 12) + x0 + (x2 - x1 << 1) - c1) * t >> 12) + (a1 + b1)) * t >> 12) + x1;

		int y0 = p0.y;
		int y1 = p1.y;
		int y2 = p2.y;

		int a2 = -(y0 >> 1);
		int b2 = y2 >> 1;
		int c2 = y1 + p3.y >> 1;

		result.y = ((((((a2 + y1 - y2 - b2 + c2) * t >> 12) + y0 + (y2 - y1 << 1) - c2) * t >> 12) + (a2 + b2)) * t >> 12) + y1;

		int z0 = p0.z;
		int z1 = p1.z;
		int z2 = p2.z;

		int a3 = -(z0 >> 1);
		int b3 = z2 >> 1;
		int c3 = z1 + p3.z >> 1;

		result.z = ((((((a3 + z1 - z2 - b3 + c3) * t >> 12) + z0 + (z2 - z1 << 1) - c3) * t >> 12) + (a3 + b3)) * t >> 12) + z1;
	}


	static final void interpolateSegment(int idx, Vertex start, Vertex result) {
		// The high bits count whole segments and the low 12 bits are t. For example, idx 10240
		// skips 2 nodes and interpolates halfway along the next span.
		int anchorCount = idx >> 12;
		Vertex p = start;

		for (int i = anchorCount - 1; i >= 0; i--)
			p = p.next;

		interpolate(idx - (anchorCount << 12), p, result);
	}

	// tangent (derivative) of the Catmull-Rom spline at t
	static final void interpolateQuad(int t, Vertex p, Vertex result) {
		Vertex p0 = p;
		Vertex p1 = p0.next;
		Vertex p2 = p1.next;
		Vertex p3 = p2.next;

		// The weights are the derivative of the cubic: for t 0 they are -2048, 0, 2048 and 0,
		// which gives the tangent (p2-p0)/2. updateBasis normalizes the result, so its overall
		// scale does not matter there.
		int t2 = t * t >> 12;

		int t2x3 = (t2 << 1) + t2;
		int t2x9 = (t2 << 3) + t2;
		int tx8 = t << 3;
		int tx2 = t << 1;
		int inner = t2x9 - tx8;

		int b0 = (t << 2) - t2x3 - 4096 >> 1;
		int b1 = inner - tx2 >> 1;
		int b2 = 4096 - inner >> 1;
		int b3 = t2x3 - tx2 >> 1;

		result.x = (p0.x * b0 + p1.x * b1 + p2.x * b2 + p3.x * b3) << 3;
		result.y = (p0.y * b0 + p1.y * b1 + p2.y * b2 + p3.y * b3) << 3;
		result.z = (p0.z * b0 + p1.z * b1 + p2.z * b2 + p3.z * b3) << 3;
	}
	

	static final void interpolateQuadSegment(int idx, Vertex start, Vertex result) {
		int anchorCount = idx >> 12;
		Vertex p = start;

		for (int i = anchorCount - 1; i >= 0; i--)
			p = p.next;

		interpolateQuad(idx - (anchorCount << 12), p, result);
	}

	public final Vertex pointAtOffset(int offset) {
		Vertex p = headB;

		// A negative index wraps once by lapLength; an index past the lap needs no wrap because
		// the list is circular.
		int idx = offset + car.position;

		if (idx < 0) {
			idx += lapLength;
		}

		// Reads headB, so the result is in camera space, as written by the last render.
		int anchorCount = idx >> 12;

		for (int i = anchorCount - 1; i >= 0; i--)
			p = p.next;

		interpolate(idx - (anchorCount << 12), p, cachedPoint);

		// The same object is reused on every call, so callers needing a stable value use
		// pointAt.
		return cachedPoint;
	}

	public Vertex pointAt(int offset) {
		Vertex result = pointAtOffset(offset);
		return new Vertex(result);
	}

	public int computeBank() {
		// point has unit length 32768, so this spans about ±60 before clamping to ±30.
		int bank = point.y * 60 >> 15;

		if (bank < -30)
			bank = -30;

		if (bank > 30)
			bank = 30;

		return bank;
	}

	/**
	 * Links the tails to the heads, making both lists circular. This must run after the last
	 * addPoint and before pointAt, update or render, which read three nodes ahead. For example, 50
	 * points give lapLength 204800.
	 */
	public int closeTrack() {
		Vertex p = headA;
		Vertex r = headB;

		pointCount = 1;

		while (p.next != null) {
			p = p.next;
			r = r.next;
			pointCount++;
		}

		p.next = headA;
		r.next = headB;

		lapLength = pointCount << 12;

		// Aligns the car's heading with the track direction at its starting position.
		updateBasis();
		car.heading = angleOf(point.x, point.z);

		return lapLength;
	}

	// approximate atan2 in whole degrees
	public static final int angleOf(int sx, int sy) {
		// Folds the signs into a base of 360, 180, 0 or -180, then uses atan(t) ≈ t/(1+0.28t²),
		// with 72/256 ≈ 0.28 and 804 ≈ 256π to turn radians into degrees. For example, (100, 100)
		// gives t 256, adjusted 199, angle 44 and a result of 314.
		int quadrant = 360;

		if (sx < 0) {
			sx = -sx;
			quadrant = 0;
		}

		if (sy < 0) {
			sy = -sy;
			quadrant = quadrant == 0 ? 180 : -180;
		}

		int result;

		if (sy > sx) {
			int frac1 = sx << 8;
			int denominator1 = sy;
			if (denominator1 == 0)
				denominator1 = 1;

			int t = frac1 / denominator1;
			int tSquared = t * t >> 8;
			int correction = 72 * tSquared >> 8;
			int factor = 256 + correction;
			int adjusted = (t << 8) / factor;
			int angle = adjusted * 180 / 804;
			result = quadrant - angle;
		} else {
			int frac2 = sy << 8;
			int denominator2 = sx;
			if (denominator2 == 0)
				denominator2 = 1;

			int t = frac2 / denominator2;
			int tSquared = t * t >> 8;
			int correction = 72 * tSquared >> 8;
			int factor = 256 + correction;
			int adjusted = (t << 8) / factor;
			int angle = adjusted * 180 / 804;
			result = quadrant - (90 - angle);
		}

		if (result < 0)
			return -result;

		return result;
	}

	private final void steerHeading() {
		// Wraps the difference into ±180. For example, startState 10 and heading 350 give -340,
		// which becomes 20. The heading is then kept within 25 degrees of the track direction.
		int diff = startState - car.heading;

		if (diff > 180)
			diff = -(360 - startState + car.heading);

		if (diff < -180)
			diff = 360 - car.heading + startState;

		if (diff < -25) {
			car.heading = startState + 25;

			if (car.heading >= 360)
				car.heading -= 360;
		}

		if (diff > 25) {
			car.heading = startState - 25;

			if (car.heading < 0)
				car.heading += 360;
		}

		headingDelta = diff;
	}

	private void updateBasis() {
		interpolateSegment(car.position, headA, car.carState);
		interpolateQuadSegment(car.position, headA, point);

		point.normalize();
		rightVector.x = point.z;
		rightVector.z = -point.x;
		upVector.x = point.y * rightVector.z >> 15;
		upVector.z = -(point.y * rightVector.x) >> 15;

		startState = angleOf(point.x, point.z);
	}

	public void update() {
		steerHeading();

		int yaw = 360 - car.heading;

		if (yaw != lastAngle) {
			sinYaw = sinOf(yaw);
			cosYaw = sinOf(yaw + 90);
			lastAngle = yaw;
		}

		// The speed is split by the yaw sine and cosine into two 15-bit components.
		int f_scale = car.speed >> 2;

		int thrust = f_scale * sinYaw >> 15;
		int strafe = f_scale * cosYaw >> 15;

		// Projects the motion onto the right, up and tangent axes. Only the tangent part advances
		// position, scaled by 268435/32768.
		int fwdMove = rightVector.x * thrust + rightVector.z * strafe;
		int g_move = upVector.x * thrust + upVector.z * strafe;
		int trackSpeed = point.x * thrust + point.z * strafe;

		car.stepOffset += fwdMove;
		car.prevPosition -= g_move;
		car.position += ((trackSpeed >> 15) * 268435 >> 15);

		// The vertical offset is floored at zero.
		if (car.prevPosition < 0)
			car.prevPosition = 0;

		// The basis must be recomputed after trackOffset moves so the offsets below use the new
		// position. It also resets car.carState to the centre-line point.
		updateBasis();

		// The offsets are kept multiplied by 32768 and shifted down before use.
		int latSide = car.stepOffset >> 15;
		int vertSide = car.prevPosition >> 15;

		car.carState.x += upVector.x * -vertSide + rightVector.x * latSide >> 15;
		car.carState.y += upVector.y * -vertSide + rightVector.y * latSide >> 15;
		car.carState.z += upVector.z * -vertSide + rightVector.z * latSide >> 15;
		car.size = car.stepOffset >> 15;
	}

	public void render() {
		// Translates by the car, rotates about the vertical axis by the heading, moves 100
		// forward, then applies the fixed pitch, and adds horizonY to the depth.
		int originX = -car.carState.x;
		int originY = -car.carState.y + cameraHeight;
		int originZ = -car.carState.z;

		if (car.heading != cachedHeading) {
			sinHeading = sinOf(car.heading);
			cosHeading = sinOf(car.heading + 90);
			cachedHeading = car.heading;
		}

		int cosH = cosHeading;
		int sinH = sinHeading;

		int localX = originX * cosH + originZ * sinH >> 15;
		int localZ = -originX * sinH + originZ * cosH >> 15;

		localZ += 100;

		// fixed camera pitch: 28378 and 16384 are cos and sin of 30 degrees in 15-bit fixed point
		int yScaled = 28378 * originY - 16384 * localZ >> 15;
		int zScaled = 16384 * originY + 28378 * localZ >> 15;

		int finalX = localX;
		int finalY = yScaled;
		int finalZ = zScaled + horizonY;

		// These are the products of the heading rotation and the pitch, precomputed so each point
		// costs one matrix multiply.
		int row0c0 = -16384 * -sinH >> 15;
		int row0c2 = -16384 * cosH >> 15;
		int row1c0 = 28378 * -sinH >> 15;
		int row1c2 = 28378 * cosH >> 15;

		Vertex result = headB;
		Vertex source = headA;
		// Only twelve nodes from the car's segment onward are rewritten each frame.
		int offset = car.position >> 12;

		for (int i = offset - 1; i >= 0; i--) {
			source = source.next;
			result = result.next;
		}

		int remaining = 12;

		while (true) {
			if (remaining == 0)
				break;
			remaining--;

			int x = source.x;
			int y = source.y;
			int z = source.z;

			result.x = finalX + (cosH * x + sinH * z >> 15);
			result.y = finalY + (row0c0 * x + 28378 * y + row0c2 * z >> 15);
			result.z = finalZ + (row1c0 * x + 16384 * y + row1c2 * z >> 15);

			result = result.next;
			source = source.next;
		}
	}

	/**
	 * Returns sine in 15-bit fixed point, where 32768 is 1. It folds any angle into 0..90 using
	 * symmetry, and the table holds two big-endian bytes per degree. Cosine is taken as
	 * sinOf(angle+90).
	 */
	public final int sinOf(int angle) {
		while (angle < 0)
			angle += 360;
		while (angle >= 360)
			angle -= 360;

		int sign = 0;

		// For example, 210 becomes 30 with the sign set, giving -sin 30, and 135 folds to 45.
		if (angle >= 180) {
			angle -= 180;
			sign = 1;
		}

		if (angle > 90)
			angle = 180 - angle;

		int value;

		// 90 is handled without the table, so the table is read only for degrees 0 to 89.
		if (angle == 90) {
			value = 32768;
		} else {
			int tableOffset = angle << 1;
			value = (sineTable[tableOffset] << 8) + (sineTable[tableOffset + 1] & 0xFF);
		}

		if (sign != 0)
			value = -value;

		return value;
	}
}
