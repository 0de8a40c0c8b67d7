/*
 * Gives each car type a fixed set of stats chosen by its id, along with per-race counters and
 * projected screen points. applyDrag lowers a solid node's remaining value by an amount taken from
 * the type's mass, and lowers it by a quarter less for a special car. setSegment runs two world
 * points through the camera transform and RoadRenderer.projectCamera and keeps the screen results.
 * tick runs the counter down and copies power and grip into the last-value fields.
 */
package com.bradetro.j2me.georgi;

import com.bradetro.j2me.racetrack.Vector3;

/**
 * Encapsulates the attributes related to the type of the car.
 *
 */
public class CarType {

    public final int typeId;
    public final int mass;
    public final int power;
    public final int maxSpeed;
    public final int grip;
    public final int cooldown;

    public final int handling;

    public CarType nextType;
    /** Car's target */
    public Vector3 target;

    // gameplay variables
    public int counter;
    public int lastPower;
    public int lastGrip;

    // projected screen coordinates
    public int startX;
    public int startY;
    public int endX;
    public int endY;

    public static boolean debugMode;

    /**
     * Ids 0 to 6 each get their own stats, and any other id gets the default set. Each branch must
     * assign every final field.
     */
    public CarType(int typeId) {
        this.typeId = typeId;

        switch (typeId) {
        case 0:
            mass = 35;
            power = 500;
            maxSpeed = 1000;
            grip = 0;
            cooldown = 5;
            handling = 13;
            break;
        case 1:
            mass = 40;
            power = 750;
            maxSpeed = 600;
            grip = 500;
            cooldown = 10;
            handling = 15;
            break;
        case 2:
            mass = 70;
            power = 750;
            maxSpeed = 650;
            grip = 1;
            cooldown = 4;
            handling = 12;
            break;
        case 3:
            mass = 40;
            power = 3500;
            maxSpeed = 600;
            grip = 2;
            cooldown = 5;
            handling = 16;
            break;
        case 4:
            mass = 0;
            power = 2000;
            maxSpeed = 100;
            grip = 1000;
            cooldown = 3;
            handling = 17;
            break;
        case 5:
            mass = 30;
            power = 5000;
            maxSpeed = 100;
            grip = 15000;
            cooldown = 1;
            handling = 14;
            break;
        case 6:
            mass = 0;
            power = 3500;
            maxSpeed = 1;
            grip = 3000;
            cooldown = 5;
            handling = 18;
            break;
        default:
            mass = 3;
            power = 250;
            maxSpeed = 300;
            grip = 1;
            cooldown = 1;
            handling = 1;
            break;
        }

        // debugMode is static and only read here, so only types built while it is set start with a
        // reset counter. Others keep the counter at 0 until reset is called.
        if (debugMode) {
            reset();
        }
    }

    public void reset() {
        // In debug mode the counter starts 500 below Integer.MAX_VALUE, so tick can decrement it a
        // very long time before it gets low.
        counter = debugMode ? Integer.MAX_VALUE - 500 : cooldown;
    }

    /**
     * Apply the drag of this car type to the given {@link PoolNode}.
     *
     * @param n
     * @return true if the node's remaining value dropped below zero
     */
    public boolean applyDrag(PoolNode n) {
        boolean wasted = false;
        if (RaceScreen.isSolid(n)) {
            // Worked example: mass 40 gives 40 << 12 = 163840. For a special car, fd -= fd >> 2
            // cuts this to 122880.
            int fd = mass << 12;
            // special car = less drag
            if ((n.typeId & 7) == 5) {
                Car car = (Car)n;
                if (car.isSpecial) {
                    // Only types 3, 1 and 4 take away the special flag and variant. Every type
                    // still gets the reduced drag against a special car.
                    if (typeId == 3 || typeId == 1 || typeId == 4) {
                        car.isSpecial = false;
                        car.variant = 0;
                    }
                    fd -= fd >> 2;
                }
            }
            n.reduceRemaining(fd);
            // A remaining value of exactly zero is not reported. A node that is not solid is left
            // untouched and the method returns false.
            if (n.getRemaining() < 0) {
                wasted = true;
            }
        }
        return wasted;
    }

    public void setSegment(Vector3 roadPos, Vector3 wellpos) {
        target = wellpos;
        // shared scratch point instead of garbage
        Vector3 t = RaceScreen.tempA;
        RaceScreen.world.simulation.transformPoint(roadPos, t);
        RoadRenderer.projectCamera(t);
        startX = t.x;
        startY = t.y;
        RaceScreen.world.simulation.transformPoint(wellpos, t);
        RoadRenderer.projectCamera(t);
        endX = t.x;
        endY = t.y;
    }


    /**
     * Decrements the counter and refreshes the last power and grip values.
     */
    public void tick() {
        // The counter is not clamped and can go below zero.
        counter--;
        lastPower = power;
        lastGrip = grip;
    }

}
