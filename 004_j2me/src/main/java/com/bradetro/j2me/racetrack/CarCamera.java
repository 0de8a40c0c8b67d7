/*
 * Turns world positions into a car-relative view space in fixed point, where 4096 stands for one.
 * updateView reads the attached car's position and heading and builds a yaw rotation plus a fixed
 * pitch. It writes a window of the race screen's track path, converted into that space, into its
 * own cameraPoints list. It also caches the rotation and origin that transformPoint applies to any
 * other point, so setCar must come first and updateView must run before transformPoint each frame.
 */
package com.bradetro.j2me.racetrack;

import com.bradetro.j2me.georgi.Car;
import com.bradetro.j2me.georgi.PoolNode;
import com.bradetro.j2me.georgi.RaceScreen;
import com.bradetro.j2me.georgi.SpawnEntry;

public class CarCamera {
    public Car car;
    public TrackPath cameraPoints;

    /**
     * Added to the negated car position before rotating, so they shift the view origin in world
     * units.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    public int offsetZ = 0;

    /**
     * Heading cosine and sine saved by updateView for transformPoint, in the 4096 scale.
     */
    private int cosYaw;
    private int sinYaw;
    public int originX;
    public int originY;
    public int originZ;
    public int reserveA;
    public int reserveB;

    public PoolNode frontLeftWheel;
    public PoolNode frontRightWheel;
    public PoolNode rearLeftWheel;
    public PoolNode rearRightWheel;

    public Car frontSuspension;
    public Car rearSuspension;
    public SpawnEntry frontAxle;
    public SpawnEntry rearAxle;

    public Vector3 cameraPosition;

    /**
     * Builds one head node plus 16 more; updateView overwrites the first 14 in place, so no nodes
     * are allocated per frame.
     */
    public CarCamera() {
        cameraPoints = new TrackPath();
        cameraPoints.firstPoint = new Vector3();

        Vector3 node = cameraPoints.firstPoint;
        cameraPosition = new Vector3();
        for (int i = 16; i > 0; i--) {
            node.next = new Vector3();
            node = node.next;
        }
        cameraPoints.pointCount = 16;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    /**
     * Scales rawDir.y by 60/4096 and clamps to ±30: rawDir.y of 1024 gives 15, while 4096 gives 60
     * and is clipped to 30.
     */
    public int getTiltAngle() {
        int tilt = ((60 * car.rawDir.y) >> 12);
        if (tilt < -30) tilt = -30;
        if (tilt > 30) tilt = 30;
        return tilt;
    }

    public void updateView() {
        int dx = -car.track.x + offsetX;
        int dy = -car.track.y + offsetY;
        int dz = -car.track.z + offsetZ;

        // heading carries 12 fraction bits; the shift leaves the whole degrees that Vector3.sin
        // and cos index.
        int cosH = Vector3.cos(car.heading >> 12);
        int sinH = Vector3.sin(car.heading >> 12);

        // Rotate by heading about Y
        int rx = (cosH * dx + sinH * dz) >> 12;
        int rz = (-sinH * dx + cosH * dz) >> 12;

        // Apply pitch about X
        int pitchCos = 3784;
        int pitchSin = 1567;

        int py = (pitchCos * dy - pitchSin * rz) >> 12;
        int pz = (pitchSin * dy + pitchCos * rz) >> 12;

        // These locals shadow the fields and are copied into them only at the end of the method.
        int originY  = py;
        int originX  = rx;
        int originZ  = pz + 176;

        // Precompute rotation terms for sample points
        int m00 = -pitchSin * -sinH >> 12;
        int m01 = -pitchSin * cosH  >> 12;
        int m10 = pitchCos * -sinH  >> 12;
        int m11 = pitchCos * cosH   >> 12;

        // Walk track points and compute camera-space positions
        Vector3 src = cameraPoints.firstPoint;
        Vector3 trackStart = RaceScreen.trackPath.firstPoint;

        // Skip to the relevant section
        int startIndex = (car.sortKey >> 12) - 2;
        for (int i = startIndex - 1; i >= 0; i--) {
            trackStart = trackStart.next;
        }
        // Convert track samples into cameraPoints[]
        for (int i = 14; i != 0; i--) {
            int tx = trackStart.x;
            int ty = trackStart.y;
            int tz = trackStart.z;

            int outY = (m00 * tx + pitchCos * ty + m01 * tz >> 12) + originY;
            int outX = (cosH * tx + sinH * tz >> 12) + originX;
            int outZ = (m10 * tx + pitchSin * ty + m11 * tz >> 12) + originZ;

            src.x = outX;
            src.y = outY;
            src.z = outZ;

            src = src.next;
            trackStart = trackStart.next;
        }

        this.cosYaw = cosH;
        this.sinYaw = sinH;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        // Only X and Z of cameraPosition are written, rotated by heading.
        Vector3.rotateY(car.track, car.heading, cameraPosition);
    }

    public Vector3 transformPoint(Vector3 input, Vector3 output) {
        int x = input.x;
        int y = input.y;
        int z = input.z;

        int cosH = this.cosYaw;
        int sinH = this.sinYaw;

        int pitchCos = 3784;
        int pitchSin = 1567;

        int m00 = -pitchSin * -sinH >> 12;
        int m01 = -pitchSin * cosH  >> 12;
        int m10 = pitchCos * -sinH  >> 12;
        int m11 = pitchCos * cosH   >> 12;

        // Apply yaw
        int yx = (cosH * x + sinH * z) >> 12;

        // Apply offsets
        output.x = yx + this.originX;
        output.y = (m00 * x + pitchCos * y + m01 * z >> 12) + this.originY;
        output.z = (m10 * x + pitchSin * y + m11 * z >> 12) + this.originZ;
        return output;
    }
}
