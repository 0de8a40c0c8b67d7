package com.bradetro.j2me.roger;

import javax.microedition.lcdui.Image;

/**
 * A goal keeper in place of a flipper, animated through three levels, with per-tile angle maps
 * for the moving and resting states.
 */
public class Goal {

    public short[] openX;
    public short[] openY;
    public short[] closeX;
    public short[] closeY;

    private GameWorld world;

    /** level runs from 1 to 3, 3 being the resting image; mode is -1, 0 or 1. */
    public int level;
    public int mode;
    public int x;
    public int y;
    public int offsetX;
    public int offsetY;
    public int posX;
    public int posY;

    public Image idleImage;
    public Image closeImage;
    public Image openImage;
    public Image image;
    public Image litImage;
    public boolean hit;

    public Goal(GameWorld world) {
        this.world = world;
        this.mode = 0;
        this.level = 3;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.offsetX = x / 2;
        this.offsetY = y / 2;
    }

    public void press() {
        if (!world.overdrive) {
            this.mode = -1;
            this.update();
        }
    }

    public void release() {
        this.mode = 1;
        this.update();
    }

    public void reset() {
        this.mode = 0;
        this.level = 3;
        this.image = idleImage;
        this.litImage = openImage;
    }

    public void update() {
        // One level per call, none while hit is set; reaching either end clears mode.
        if (!this.hit && this.mode != 0) {
            if (this.mode == -1 && this.level == 1 || this.mode == 1 && this.level == 3) {
                this.mode = 0;
            } else {
                this.level += this.mode;
                switch (this.level) {
                    case 1: this.image = openImage; break;
                    case 2: this.image = closeImage; break;
                    case 3: this.image = idleImage; break;
                }
            }
            this.hit = true;
        }
    }

    /** The strength (high bits) and angle (low byte) of the map tile at x, y; 0 where empty. */
    public int hitTest(int x, int y) {
        int pos = y * this.posX + x;
        short tile = 0;
        int strength = 0;
        if (mode == 1) {
            tile = closeX[pos];
            strength = 650;
        } else if (mode == -1) {
            tile = openY[pos];
            strength = 650;
        } else if (level == 3) {
            tile = closeY[pos];
            strength = 0x78;
        } else if (level == 1) {
            tile = openX[pos];
            strength = 0x78;
        }
        if (tile == 0) {
            strength = 0;
        }
        return strength << 8 | tile & 0xff;
    }
}
