/*
 * Models one target spot in the shooting area, driven by a table of shorts shared by all targets.
 * initFromData must run first: it attaches the table and reads the per-target flag that decides
 * whether this target takes part. setSlot then loads one 35-value record and sets state 1. Each
 * update moves the state up through frames 1 to 3, holds at 3 while counting the lifetime, then
 * steps back down to 0 when it expires, or up through 4 and 5 to 0 after a kill. takeHit and draw
 * read that same state.
 */
package com.bradetro.j2me.johnny;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Target {

    private int elapsed;
    private int tickCount;
    static Random random = new Random();
    private int slotIndex;
    private int slot;
    public int imageX;
    public int imageY;
    public int dirtyX;
    public int dirtyY;
    public int dirtyWidth;
    public int dirtyHeight;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int markX;
    public int markY;
    public static Image[] markerImages = new Image[3];
    int lifetime;
    int blinkInterval;
    int blinkChance;
    int blinkFrame;
    public boolean flashing;
    int health;
    boolean expired;
    public boolean active;
    public boolean innocent;
    boolean needsClear = false;
    Image backgroundImage;
    short[] levelData;
    int dataOffset;
    int recordOffset;
    int state;
    int targetIndex;

    public Target(int targetID) {
        targetIndex = targetID;
        active = false;
    }

    public void initFromData(short[] levels, int offset, Image image) {
        levelData = levels;
        dataOffset = offset;
        // check if active
        int nRefOffset = dataOffset + 7 + (targetIndex * 1);
        active = levelData[nRefOffset] == 1;
        if (active == false) {
            // Inactive targets are parked at state 5, but update, takeHit and draw all check
            // active first, so these targets never change or appear.
            state = 5;
        } else {
            expired = false;
            state = 0;
        }
        elapsed = 0;
        tickCount = 0;
        backgroundImage = image;
        blinkFrame = -1;
        flashing = false;
    }

    public boolean update() {
        boolean doIt = false;
        if (active == true) {
            if (state != 0) {
                if (expired == true) {
                    // Each state change waits for three calls: tickCount runs 0, 1, 2, and the
                    // step happens on the call that sees 2.
                    if (tickCount == 2) {
                        state--;
                        if (state == 0) {
                            expired = false;
                        }
                        doIt = true;
                        tickCount = 0;
                    } else {
                        tickCount++;
                    }
                } else if (state != 3) {
                    if (tickCount == 2) {
                        state++;
                        doIt = true;
                        // After a kill the state climbs to 4, then 5, then wraps past 5 to 0,
                        // which hides the target.
                        if (state > 5) {
                            state = 0;
                        }
                        tickCount = 0;
                    } else {
                        tickCount++;
                    }
                } else if (state <= 3) {
                    elapsed++;
                    // The lifetime ends on the first tick where elapsed exceeds it; from then on
                    // the expired branch above steps the frames back down to 0.
                    if (elapsed > lifetime) {
                        expired = true;
                    }
                    // Handle blinking target warning
                    if ((state == 3) && (blinkInterval > 0)) {
                        if ((elapsed % blinkInterval) == 0) {
                            blinkFrame = 0;
                        }
                        if (blinkFrame >= 0) {
                            ++blinkFrame;
                            if (blinkFrame > 6) {
                                blinkFrame = -1;
                                // A blink runs for seven ticks, with blinkFrame going 0 to 6, and
                                // restarts every blinkInterval ticks. When one ends, flashing is
                                // drawn again: the shift and mask give 0 to 127, so it comes out
                                // true with odds of blinkChance in 128.
                                flashing = (random.nextInt() >>> 1 & 0x7F) < blinkChance;
                            }
                        }
                    }
                }
            }
        }
        return doIt;
    }

    public boolean takeHit() {
        // the state check stops repeated shooting of target
        boolean hit = false;
        // Hits count only in states 1 to 3. With health 3 a target needs three hits. The last hit
        // sets state 4 and clears expired, so update moves the target up into the kill frames
        // instead of back down.
        if (active == true) {
            if (state >= 1) {
                if (state <= 3) {
                    hit = true;
                    health--;
                    if (health <= 0) {
                        state = 4;
                        expired = false;
                    }
                }
            }
        }
        return hit;
    }

    public void setSlot(int slotID, int slotEvent, com.bradetro.j2me.sprite.SpriteSheet[] spySprite) {
        slotIndex = slotID;
        // Each 35-short record sits 16 shorts past the data offset. Fields 0 to 5 hold the
        // innocent flag (0 means innocent), health, points multiplier, blink interval, blink
        // chance and lifetime. A targetIndex % 3 of 0, 1 or 2 picks the 8-value group at record
        // offset 11, 19 or 27.
        recordOffset = dataOffset + 7 + 9 + (slotIndex * 35);
        // activate target record
        state = 1;
        elapsed = 0;
        tickCount = 0;
        expired = false;
        // get it's lifetime
        lifetime = levelData[recordOffset + 5];
        // shorten the lifetime, but not below 5
        if (slotEvent != 0) {
            lifetime -= slotEvent;
            // Example: a lifetime of 12 with slotEvent 9 would drop to 3, so it is raised to 5.
            if (lifetime < 5) {
                lifetime = 5;
            }
        }
        slot = slotIndex;
        blinkFrame = -1;
        blinkInterval = levelData[recordOffset + 3];
        blinkChance = levelData[recordOffset + 4];
        // health is the amount of hits the target takes to defeat it
        health = levelData[recordOffset + 1];
        // decide whether target is innocent or not...
        innocent = levelData[recordOffset + 0] == 0;

        // get right target image refs from level data
        // the last 24 values of the 35 value record hold 8 values for each
        // of the 3 target positions; targetIndex % 3 picks the set
        int nTargetOffset = recordOffset + 35 - ((3 -
                (targetIndex % 3)) * 8);
        // Level coordinates are relative to the play area's top-left corner at (28, 62), the same
        // point where draw restores the background.
        imageX = (28 + levelData[nTargetOffset + 0]);
        imageY = 62 + levelData[nTargetOffset + 1];
        clipX = (28 + levelData[nTargetOffset + 2]);
        clipY = 62 + levelData[nTargetOffset + 3];
        clipWidth = levelData[nTargetOffset + 4];
        clipHeight = levelData[nTargetOffset + 5];

        // Derive dirty rectangle

        // Intersect the bounds of the target image with its clip
        // rectangle within the target area
        int tw = spySprite[slot].frameWidth;
        int th = spySprite[slot].frameHeight;
        // Example: an image at x 40 with frame width 20 spans 40 to 60, and a clip at x 50 with
        // width 30 spans 50 to 80, so dirtyX is 50 and dirtyWidth is 10. When the two don't
        // overlap, the width is clamped to 0.
        dirtyX = imageX > clipX ? imageX : clipX;
        dirtyY = imageY > clipY ? imageY : clipY;
        int w = imageX + tw < clipX + clipWidth ? imageX + tw : clipX +
                clipWidth;
        dirtyWidth = w - dirtyX < 0 ? 0 : w - dirtyX;
        int h = imageY + th < clipY + clipHeight ? imageY + th : clipY +
                clipHeight;
        dirtyHeight = h - dirtyY < 0 ? 0 : h - dirtyY;

        // Target marker position
        markX = 28 + levelData[nTargetOffset + 6];
        markY = 62 + levelData[nTargetOffset + 7];
    }

    public int getPoints() {
        // Fewer elapsed ticks score more: lifetime 40, elapsed 10 and multiplier 5 give (40 - 10 +
        // 2) * 5 = 160.
        return (lifetime - elapsed + 2) * levelData[recordOffset + 2];
    }

    public boolean isActive() {
        return (state != 0) && (active == true);
    }

    void draw(Graphics g, com.bradetro.j2me.sprite.SpriteSheet[] spySprite) {
        if (active == true) {
            // needsClear is set after every sprite draw, so the next call first repaints the
            // background inside the clip rectangle, erasing the previous frame.
            if (needsClear == true) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.drawImage(backgroundImage, 28, 62,
                        Graphics.TOP | Graphics.LEFT);
                needsClear = false;
            }
            if ((state != 0)) {
                // draw the target image
                g.setClip(dirtyX, dirtyY, dirtyWidth, dirtyHeight);
                // States 1 to 5 map to sprite frames 0 to 4.
                spySprite[slot].drawFrame(state - 1, g,
                                                      imageX, imageY);
                needsClear = true;
                // Blink frames 1 to 3 draw marker image 0, and frames 4 to 6 draw image 1.
                if ((blinkFrame > 0) && (blinkFrame <= 6)) {
                    // Draw the blinking marker
                    g.drawImage(markerImages[(blinkFrame - 1) / 3],
                                markX, markY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

    }

}
