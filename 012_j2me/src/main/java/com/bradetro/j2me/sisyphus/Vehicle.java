package com.bradetro.j2me.sisyphus;

import com.bradetro.j2me.environment.Tables;
import com.bradetro.j2me.maths.FixedMath;

import javax.microedition.lcdui.Graphics;

/**
 * Vehicle physics engine.
 */
final class Vehicle {
    
    // Relative weights (out of 1024) used to pick a random gear.
    private static final int[] equalWeights = { 341, 341, 341 };
    /**
     * Each row is weighted for gears 0, 1 and 2 out of a 0-1023 draw. Curved gives about 20/60/20
     * percent. Rows sum to 1022 or 1023, so the top draws fall to gear 2.
     */
    private static final int[] curvedWeights = { 204, 614, 204 };
    /**
     * Indexed by mode, with only four rows, so randomize accepts modes 0-3 only.
     */
    private static final int[][] turnWeights = { curvedWeights, equalWeights,
            equalWeights, equalWeights };
    
    // Chance (out of 1024) per mode that the vehicle is given a turn.
    private static final int[] turnChance = { 0, 0, 256, 512, 512 };
    
    // Current mode.
    private int mode;
    
    // Current gear.
    private int gear;
    
    // Current steer direction.
    private int steer;
    
    // The current desired turn direction.
    private int turnDir;
    
    // Current position.
    private int posX, posY;
    
    // Current heading.
    private int heading;
    
    // Current rates of change for various quantities.
    private int yawRate, tiltRate, spinRate;
    
    // Current tilt.
    private int tilt;
    
    // Boulder sprite used for the overlap check.
    private BoulderSprite track;
    
    
    // ===== constructor =====================================================
    
    Vehicle(BoulderSprite track) {
        reset();
        this.track = track;
    }
    
    
    // ===== methods =========================================================
    
    final void reset() {
        mode = 0;
        posX = 0;
        posY = 0;
        // Heading starts at 11.0 and tiltRate moves it by -11.0 per second, so it reaches zero
        // after about one second of updates.
        heading = 11264;
        tilt = 0;
        tiltRate = -11264;
        yawRate = 0;
        spinRate = 0;
    }
    
    final void setGear(int gear) {
        this.gear = gear;
    }
    
    final void setSteer(int steer) {
        this.steer = steer;
    }
    
    final void setTurn(int turn) {
        this.turnDir = turn;
    }
    
    final void randomize(int mode) {
        
        int gear, steer, turn;
        gear = Math.abs(Sisyphus.random.nextInt()) % 1024;
        if(gear < turnWeights[mode][0]) {
            gear = 0;
        }
        else if(gear < turnWeights[mode][0] + turnWeights[mode][1]) {
            gear = 1;
        }
        else {
            gear = 2;
        }
        steer = Math.abs(Sisyphus.random.nextInt()) % 3;
        if(Math.abs(Sisyphus.random.nextInt()) % 1024 < turnChance[mode]) {
            // A turn goes opposite to the steer side. With steer straight (1), the side is random.
            if(steer == 0) {
                turn = 2;
            }
            else if(steer == 2) {
                turn = 0;
            }
            else {
                // A negative odd value gives -1, which also maps to 2.
                turn = (Sisyphus.random.nextInt() % 2 == 0 ? 0 : 2);
            }
        }
        else {
            turn = 1;
        }
        setGear(gear);
        setSteer(steer);
        setTurn(turn);
    }
    
    /**
     * Multiplying by 1024 is an identity here. For example, yawRate 2273 and spinRate 0 give
     * 2273*106>>10 = 235, and 235*1024/7495 = 32.
     */
    final int getSpeed() {
        return FixedMath.divide(FixedMath.multiply(FixedMath.multiply(yawRate,
                1024) + FixedMath.multiply(spinRate >> 1,
                1024), 106),
                7495);
    }
    
    /**
     * For example, gear 1: 1740*43>>10 = 73, and 73*1024/2498 = 29. Gear 0 gives 0.
     */
    final int getGearRatio() {
        return FixedMath.divide(FixedMath.multiply(Tables.gearRatios[gear],
                43),
                2498);
    }
    
    // ===== physics =========================================================
    
    final void computeSpeed() {
        
        int sx;
        
        // Set the initial speed based on the steering mode.
        switch(steer) {
        case 0: // left
            sx = -2273;
            break;
        
        case 2: // right
            sx = 2273;
            break;
        
        default:
            sx = 0;
        }
        
        int swx;
        
        // Steering and turning in the same direction: pick a random spin.
        if((steer == 0) && (turnDir == 0) || (steer == 2) && (turnDir == 2)) {
            // A negative remainder falls to the default case.
            switch(Sisyphus.random.nextInt() % 3) {
            case 0:
                swx = 1249;
                break;
            case 1:
                swx = 1474;
                break;
            default:
                swx = 1699;
            }
            
            if(turnDir == 0) swx = -swx;
        }
        
        // Going straight: no spin.
        else if(turnDir == 1) {
            swx = 0;
        }
        
        // Determine the turn rates.
        else {
            swx = (turnDir == 0) ? -2273 : 2273;
            if(((steer == 0) && (turnDir == 2))
                    || ((steer == 2) && (turnDir == 0))) { // opposite directions
                // When steer and turn point opposite ways, both rates are doubled.
                sx <<= 1;
                swx <<= 1;
            }
        }
        
        // Set the wobble speeds.
        yawRate = FixedMath.divide(sx, 1024);
        spinRate = FixedMath.divide(swx << 1, 1024);
        
        // Set the pitch.
        tilt = FixedMath.divide(Tables.gearRatios[gear], 1024)
                + FixedMath.multiply(5017, 1024);
        tilt = -tilt;
    }
    
    final void update(int deltaT) {
        
        // Calculate deltaT in fixed-point seconds.
        int deltaS = FixedMath.toFixed(deltaT) / 1000;
        
        // Calculate the half-step velocity changes for this iteration.
        int dx = FixedMath.multiply(spinRate, (deltaS >> 1));
        int dw = FixedMath.multiply(10035, (deltaS >> 1));
        
        // Apply the first half of the velocity change.
        yawRate += dx;
        tilt += dw;
        
        // Calculate the movement for this iteration.
        int rx = FixedMath.multiply(yawRate, deltaS);
        int ry = FixedMath.multiply(tilt, deltaS);
        int rwx = FixedMath.multiply(tiltRate, deltaS);
        
        // Apply the second half of the velocity change.
        yawRate += dx;
        tilt += dw;
        
        // Check whether the heading reaches zero during this step.
        if((mode == 0) && (Math.abs(rwx) >= Math.abs(heading))) {
            int t = FixedMath.divide(Math.abs(heading), Math.abs(rwx));
            posX += FixedMath.multiply(t, rx);
            posY += FixedMath.multiply(t, ry);
            heading = 0;
            if(overlapsTrack()) {
                // Reverses tiltRate and keeps 204/1024, about 20 percent.
                tiltRate = -FixedMath.multiply(tiltRate, 204);
                mode = 3;
            } // overlaps the boulder
            else if((Math.abs(posX) >= 3635) && (Math.abs(posX) < 3859)) {
                tiltRate = -FixedMath.multiply(tiltRate, 204);
                mode = 2;
            }
            else if(posX >= -3747 && posX <= 3747) {
                mode = 1;
            }
            else {
                mode = 2;
            }
            
            // spinRate is cleared on every outcome once heading reaches zero.
            spinRate = 0;
        } // if(rwx >= heading)
        
        // Otherwise just update.
        else {
            posX += rx;
            posY += ry;
            heading += rwx;
        }
        
        // Now we just check the generic collision cases.
        if(posY > 0) {
            tilt = -FixedMath.multiply(tilt, 204);
            posY = 0;
        }
        
        // Check the limits in mode 1.
        if(mode == 1) {
            if(Math.abs(posX) > 3635) {
                posX = posX > 0 ? 3635 : -3635;
                yawRate = -FixedMath.multiply(yawRate, 204);
                spinRate = 0;
            }
            
            if(posY < -2386) {
                posY = -2386;
                tilt = -FixedMath.multiply(tilt, 204);
            }
            
            // Once heading passes -1424 it snaps to -1536. tiltRate's 20 percent share moves into
            // tilt and tiltRate stops, so heading no longer changes.
            if(heading < -1424) {
                heading = -1536;
                tilt += FixedMath.multiply(tiltRate, 204);
                tiltRate = 0;
            }
        }
    }
    
    // ===== accessors =======================================================
    
    final int getMode() {
        return mode;
    }
    
    final int getSteer() {
        return steer;
    }
    
    // ===== drawing =========================================================
    
    protected void draw(Graphics g) {
        int x = getScreenX();
        int shadowOffset = getScaleOffset();
        int vehicleOffset = shadowOffset + getScreenY();
        int frame = getFrame();
        
        // Sprite 72 sits at the shadow offset and is drawn first, so the vehicle frame paints over
        // it.
        Sisyphus.drawSprite(72, g, 88 + x,
                81 + shadowOffset, Graphics.HCENTER
                        | Graphics.VCENTER);
        Sisyphus.drawSprite(frame, g, 88 + x,
                81 + vehicleOffset, Graphics.HCENTER
                        | Graphics.VCENTER);
    }
    
    // ===== private methods =================================================
    
    /**
     * Check if the vehicle overlaps the boulder.
     */
    private boolean overlapsTrack() {
        int[] vehicleBox = getBounds();
        int[] boulderBox = track.getBounds();
        // True when a vehicle corner coordinate lies inside the boulder on both axes. Ends are
        // exclusive.
        boolean result =
                (((boulderBox[0] <= vehicleBox[0]) && (vehicleBox[0] < boulderBox[2])) || ((boulderBox[0] <= vehicleBox[2]) && (vehicleBox[2] < boulderBox[2]))) &&
                (((boulderBox[1] <= vehicleBox[1]) && (vehicleBox[1] < boulderBox[3])) || ((boulderBox[1] <= vehicleBox[3]) && (vehicleBox[3] < boulderBox[3]))
                );
        if(!result) {
            // This catches the boulder lying entirely inside the vehicle, where no vehicle edge
            // falls within the boulder.
            if((vehicleBox[0] <= boulderBox[0])
                    && (boulderBox[2] < vehicleBox[2])
                    && (vehicleBox[1] <= boulderBox[1])
                    && (boulderBox[3] < vehicleBox[3])) result = true;
        }
        return result;
    }
    
    /**
     * Get the position of the vehicle's bounding box. The bounding box is
     * encoded as (startX, startY, endX, endY)
     */
    private final int[] getBounds() {
        int frame = getFrame();
        int[] result = new int[4];
        // The size may be measured here on first use, decoding the sprite briefly.
        result[2] = Sisyphus.getSpriteWidth(frame);
        result[3] = Sisyphus.getSpriteHeight(frame);
        result[0] = getScreenX() - (result[2] >> 1);
        result[1] = getScreenY() - (result[3] >> 1);
        result[2] += result[0];
        result[3] += result[1];
        return result;
    }
    
    private final int getScreenX() {
        // heading must stay below 24080, or the divisor becomes zero or flips the sign. The long
        // product keeps large posX from overflowing.
        int radius = 24080 - heading;
        return FixedMath.multiply((int) (((long) posX * 6672) / radius), 52);
    }
    
    private final int getScreenY() {
        int radius = 24080 - heading;
        return FixedMath.multiply((int) (((long) posY * 6672) / radius), 63);
    }
    
    private final int getScaleOffset() {
        // For example, heading 11264 gives 95*12800/12800 - 5 = 90. Heading -1536 or below gives
        // -5.
        int scaleOffset = 95 * Math.max(heading + 1536, 0) / 12800;
        scaleOffset -= 5;
        return scaleOffset;
    }
    
    private final int getFrame() {
        // For example, heading 3072 gives 3, frameTable[3] = 2, so sprite 66.
        int degrees = FixedMath.fromFixed(heading);
        int frame;
        if(degrees <= 0) frame = 0;
        else if(degrees >= Tables.frameTable.length) frame = 7;
        else frame = Tables.frameTable[degrees];
        return (frame + 64);
    }
}
// end of class Vehicle
