/*
 * Moves an AiRacer along a closed track built from control points and prepares nearby points for
 * drawing. Points are kept in two parallel linked lists: firstPoint holds world positions, and
 * lastPoint holds copies that projectPoints overwrites with view-space positions for pointAt to
 * interpolate. Track parameters use 4096 units per segment: the upper bits pick the segment and
 * the low 12 bits the place inside it. closeLoop must run after the last addPoint and before step,
 * projectPoints or pointAt, since these walk the lists as rings and read three points ahead.
 */
package com.bradetro.j2me.racetrack;

import com.bradetro.j2me.button.AiRacer;
import com.bradetro.j2me.button.ImageLoader;

public class CarPhysics {
	private TrackPoint firstPoint;

	private TrackPoint lastPoint;

	private int height;

	public AiRacer host;

	private TrackPoint right;

	private TrackPoint forward;

	private TrackPoint pos;

	private TrackPoint interpolated;

	private int trackLength;

	private int segmentCount;

	/**
	 * Read by lookupSin as two bytes per degree for 0 to 89, where 32768 stands for one.
	 */
	private byte[] sinTable;

	/**
	 * Heading of the last projectPoints lookup; -1 forces the first lookup, and cachedAngle does
	 * the same for step.
	 */
	private int lastAngle = -1;

	private int cosCache;

	private int sinCache;

	private int cachedAngle = -1;

	private int cosTheta;

	private int sinTheta;

	private int targetAngle;

	public int steerDelta;

	public int eyeHeight = 150;

	public CarPhysics(AiRacer owner, int mountHeight) {
		host = owner;
		height = mountHeight;
		sinTable = ImageLoader.loadBytes("trig", true);
		right = new TrackPoint();
		forward = new TrackPoint();
		pos = new TrackPoint();
		interpolated = new TrackPoint();
	}

	public TrackPoint addPoint(int x, int y, int z) {
		// Coordinates are scaled by 10, and each call walks both lists to their tails. The second
		// list gets its own copy so projected values never overwrite the world point.
		int kx = x * 10, ky = y * 10, kz = z * 10;
		TrackPoint added = new TrackPoint(kx,ky,kz);
		if (firstPoint != null) {
			TrackPoint current = firstPoint, currentOff = lastPoint;
			while (current.next != null) {
				current = current.next;
				currentOff = currentOff.next;
			}
			current.next = added;
			currentOff.next = new TrackPoint(kx, ky, kz);
		} else {
			firstPoint = added;
			lastPoint = new TrackPoint(kx, ky, kz);
		}
		return added;
	}

	/**
	 * Cubic through the four consecutive points w, v, s and u in Horner form, with t from 0 to
	 * 4095. At t 0 every term multiplied by t vanishes and r equals v.
	 */
	protected void splineStep(int t, TrackPoint w, TrackPoint r) {
		TrackPoint v = w.next;
		TrackPoint s = v.next;
		TrackPoint u = s.next;
		int c0, c1, c2, c3;
		c0 = -(w.x >> 1);
		c1 = v.x >> 1;
		c2 = s.x >> 1;
		c3 = u.x >> 1;
		r.x = ((((((((c0 + (v.x + c1)) - (s.x + c2)) + c3) * t) >> 12) + ((w.x - ((v.x << 1) + c1)) + (s.x << 1)) - c3) * t >> 12) + (c0 + c2))
				* t >> 12;
		r.x += v.x;
		c0 = -(w.y >> 1);
		c1 = v.y >> 1;
		c2 = s.y >> 1;
		c3 = u.y >> 1;
		r.y = ((((((((c0 + (v.y + c1)) - (s.y + c2)) + c3) * t >> 12) + ((w.y - ((v.y << 1) + c1)) + (s.y << 1)) - c3) * t >> 12) + (c0 + c2))
				* t >> 12)
				+ v.y;
		c0 = -(w.z >> 1);
		c1 = v.z >> 1;
		c2 = s.z >> 1;
		c3 = u.z >> 1;
		r.z = ((((((((c0 + (v.z + c1)) - (s.z + c2)) + c3) * t >> 12) + ((w.z - ((v.z << 1) + c1)) + (s.z << 1)) - c3) * t >> 12) + (c0 + c2))
				* t >> 12)
				+ v.z;
	}

	public void interpolateSpline(int t, TrackPoint w, TrackPoint r) {
		TrackPoint current = w;
		// t 10000 walks 2 segments and evaluates at 10000 - 8192 = 1808.
		int steps = t >> 12;
		for (int i = 0; i < steps; ++i) {
			current = current.next;
		}
		splineStep(t - (steps << 12), current, r);
	}

	/**
	 * These weights yield a direction rather than a position: at t 0 they are -2048, 0, 2048 and
	 * 0, so r is 16384 times (s minus w).
	 */
	protected void basisStep(int t, TrackPoint w, TrackPoint r) {
		TrackPoint v = w.next;
		TrackPoint s = v.next;
		TrackPoint u = s.next;
		int s2 = t * t >> 12;
		int B0 = -3 * s2;
		int B1 = 9 * s2;
		int B2 = -9 * s2;
		int B3 = 3 * s2;
		B0 += 4 * t - 4096;
		B1 += -10 * t;
		B2 += 8 * t + 4096;
		B3 += -2 * t;
		B0 >>= 1;
		B1 >>= 1;
		B2 >>= 1;
		B3 >>= 1;
		r.x = (B0 * w.x + B1 * v.x + B2 * s.x + B3 * u.x) << 3;
		r.y = (B0 * w.y + B1 * v.y + B2 * s.y + B3 * u.y) << 3;
		r.z = (B0 * w.z + B1 * v.z + B2 * s.z + B3 * u.z) << 3;
	}

	public void basisAt(int t, TrackPoint w, TrackPoint r) {
		TrackPoint current = w;
		int steps = t >> 12;
		for (int i = 0; i < steps; ++i) {
			current = current.next;
		}
		basisStep(t - (steps << 12), current, r);
	}

	/**
	 * t is relative to host.value, and a negative sum wraps by trackLength. Sums past the end need
	 * no wrap because the list is a ring. Every call overwrites the shared interpolated point.
	 */
	public final TrackPoint pointAt(int t) {
		TrackPoint current = lastPoint;
		t += host.value;
		if (t < 0) {
			t += trackLength;
		}
		int steps = t >> 12;
		for (int i = 0; i < steps; ++i) {
			current = current.next;
		}
		splineStep(t - (steps << 12), current, interpolated);
		return interpolated;
	}

	public int getTilt() {
		// pos is normalized to about 32768, so pos.y 16384 gives 30 and 8192 gives 15.
		int j = (60 * pos.y) >> 15;
		if (j < -30) {
			j = -30;
		}
		if (j > 30) {
			j = 30;
		}
		return j;
	}

	public void clear() {
		firstPoint = null;
		lastPoint = null;
		sinTable = null;
	}

	public int closeLoop() {
		TrackPoint current = firstPoint, currentOff = lastPoint;
		// Counting starts at 1 for the head, so five points give 5 segments and a trackLength of
		// 20480.
		for (this.segmentCount = 1; current.next != null; ++this.segmentCount) {
			current = current.next;
			currentOff = currentOff.next;
		}
		current.next = firstPoint;
		currentOff.next = lastPoint;
		this.trackLength = this.segmentCount << 12;
		updateFrame();
		host.heading = computeAngle(pos.x, pos.z);
		return this.trackLength;
	}

	// Approximate angle in degrees of the direction (dx, dz).
	private final int computeAngle(int dx, int dz) {
		// Example dx = dz = 100: the else branch gives ratio 256 and denom 328, then 65536/328 =
		// 199 and 199*180/804 = 44, so 90 - 44 = 46 and the result is 360 - 46 = 314. A negative
		// dz moves offset to 180 or -180, and a negative result is returned as its magnitude.
		int offset = 360;
		if (dx < 0) {
			dx = -dx;
			offset = 0;
		}
		if (dz < 0) {
			dz = -dz;
			offset = offset == 0 ? 180 : -180;
		}
		int angle;
		if (dz > dx) {
			int ratio = ((dx << 8) / (dz == 0 ? 1 : dz));
			int denom = (((ratio * ratio >> 8) * 72) >> 8) + 256;
			ratio = ((ratio << 8) / denom) * 180 / 804;
			angle = offset - ratio;
		} else {
			int ratio = ((dz << 8) / (dx == 0 ? 1 : dx));
			int denom = (((ratio * ratio >> 8) * 72) >> 8) + 256;
			ratio = ((ratio << 8) / denom) * 180 / 804;
			ratio = 90 - ratio;
			angle = offset - ratio;
		}
		if (angle < 0) {
			return -angle;
		}
		return angle;
	}

	private final void updateSteering() {
		// The difference is wrapped across 0 and 360, so target 10 with heading 350 gives -340,
		// which becomes 20. Beyond 25 either way the heading is pulled to 25 degrees from target,
		// so target 100 with heading 50 moves it to 75.
		int diff = targetAngle - host.heading;
		if (diff > 180) {
			diff = -(360 - targetAngle + host.heading);
		}
		if (diff < -180) {
			diff = 360 - host.heading + targetAngle;
		}
		if (diff < -25) {
			host.heading = targetAngle + 25;
			if (host.heading >= 360) {
				host.heading -= 360;
			}
		}
		if (diff > 25) {
			host.heading = targetAngle - 25;
			if (host.heading < 0) {
				host.heading += 360;
			}
		}
		steerDelta = diff;
	}

	private void updateFrame() {
		// host.path gets the point on the curve and pos the normalized direction. forward is pos
		// turned in the x-z plane, and right is derived from forward scaled by pos.y.
		interpolateSpline(host.value, firstPoint, host.path);
		basisAt(host.value, firstPoint, pos);
		pos.normalize();
		int dz = pos.z, dx = pos.x;
		forward.x = dz;
		forward.z = -dx;
		right.x = (pos.y * forward.z >> 15);
		right.z = -(pos.y * forward.x) >> 15;
		targetAngle = computeAngle(pos.x, pos.z);
	}

	public void step() {
		// Steering runs first so the heading is clamped before the table lookups, which repeat
		// only when it changes.
		updateSteering();
		int heading = 360 - host.heading;
		if (heading != cachedAngle) {
			cosTheta = lookupSin(heading);
			sinTheta = lookupSin(heading + 90);
			cachedAngle = heading;
		}
		// Speed is split by the heading and projected onto forward, right and the track direction.
		// offsetX and brakeCount accumulate the results scaled by 32768, brakeCount is floored at
		// 0, and value advances along the track.
		int frameScale = host.speed >> 3;
		int fx = frameScale * cosTheta >> 15;
		int fz = frameScale * sinTheta >> 15;
		int worldX = forward.x * fx + forward.z * fz;
		int worldZ = right.x * fx + right.z * fz;
		int worldY = pos.x * fx + pos.z * fz;
		host.offsetX += worldX;
		host.brakeCount -= worldZ;
		host.value += (worldY >> 15) * 268435 >> 15;
		if (host.brakeCount < 0) {
			host.brakeCount = 0;
		}
		// The frame is rebuilt at the new value before the stored offsets displace the path point
		// from the curve.
		updateFrame();
		worldX = host.offsetX >> 15;
		worldZ = -(host.brakeCount >> 15);
		int combinedX = forward.x * worldX + right.x * worldZ;
		int combinedY = forward.y * worldX + right.y * worldZ;
		int combinedZ = forward.z * worldX + right.z * worldZ;
		host.path.x += combinedX >> 15;
		host.path.y += combinedY >> 15;
		host.path.z += combinedZ >> 15;
		host.distance = host.offsetX >> 15;
	}

	// Transforms the next seven track points into view space: rotate by heading, then by a fixed pitch, then translate.
	public void projectPoints() {
		// The translation is the negated path point with eyeHeight added, rotated like the points
		// so it can be added after their rotation.
		int cx = -host.path.x;
		int cy = -host.path.y + eyeHeight;
		int cz = -host.path.z;
		int angle = host.heading;
		if (angle != lastAngle) {
			cosCache = lookupSin(angle);
			sinCache = lookupSin(angle + 90);
			lastAngle = angle;
		}
		int cos = cosCache;
		int sin = sinCache;
		int rx = sin * cx + cos * cz >> 15;
		int ry = -cos * cx + sin * cz >> 15;
		int rz;
		ry += 100;
		int ntx = rx;
		int nty = 30791 * cy - 11207 * ry >> 15;
		int ntz = 11207 * cy + 30791 * ry >> 15;
		int tx = ntx;
		int ty = nty;
		int tz = ntz + height;
		int m00 = sin;
		int m01 = cos;
		int m10 = -11207 * -cos >> 15;
		int m11 = 30791;
		int m12 = -11207 * sin >> 15;
		int m20 = 30791 * -cos >> 15;
		int m21 = 11207;
		int m22 = 30791 * sin >> 15;
		TrackPoint current = lastPoint;
		TrackPoint curOff = firstPoint;
		// Both lists are walked together, so each projected copy stays paired with its world
		// point.
		int steps = host.value >> 12;
		for (int l = 0; l < steps; ++l) {
			curOff = curOff.next;
			current = current.next;
		}
		// Exactly seven points from the racer's segment are written; the rest of the lastPoint
		// list keeps older values.
		int hits = 7;
		TrackPoint cur = curOff;
		TrackPoint r = current;
		for (;;) {
			int ox = cur.x;
			int oy = cur.y;
			int oz = cur.z;
			rx = m00 * ox + m01 * oz >> 15;
			ry = m10 * ox + m11 * oy + m12 * oz >> 15;
			rz = m20 * ox + m21 * oy + m22 * oz >> 15;
			ntx = rx;
			nty = ry;
			ntz = rz;
			ntx += tx;
			nty += ty;
			ntz += tz;
			r.x = ntx;
			r.y = nty;
			r.z = ntz;
			r = r.next;
			cur = cur.next;
			if (--hits == 0) {
				break;
			}
		}
	}

	private final int lookupSin(int degrees) {
		// 210 becomes 30 with the sign flipped and reads bytes 60 and 61; 135 folds to 45; 90
		// returns 32768 without reading the table.
		while (degrees < 0) {
			degrees += 360;
		}
		while (degrees >= 360) {
			degrees -= 360;
		}
		boolean neg = false;
		if (degrees >= 180) {
			degrees -= 180;
			neg = true;
		}
		if (degrees > 90) {
			degrees = 180 - degrees;
		}
		int r;
		if (degrees == 90) {
			r = 32768;
		} else {
			int idx = degrees << 1;
			r = (sinTable[idx] << 8) + sinTable[idx + 1];
		}
		return neg ? -r : r;
	}
}
