/*
 * Models the player's ship in coordinates four times finer than the screen: positions and sizes
 * are stored scaled up and divided by 4 when drawn, within a 384 by 240 field. update runs once
 * per tick and goes through phases held in flags: waiting, flying off, flying in, and then normal
 * control from GameScreen.keys. Under normal control it handles ramped movement, main and special
 * shots, and the flash countdown. Shots are created through GameScreen.addProjectile, and the ship
 * reaches back into GameScreen for sprites, ammo, redraw flags and the game state it sets when it
 * leaves the field.
 */
package com.bradetro.j2me.boomer;

import javax.microedition.lcdui.Graphics;

/**
 * This is the player's ship. The player can move and shoot with it.
 */
public class PlayerShip
{
    // Size
    int width;
    int height;
         
    // Position and speed
    int x;
    int y;
    /**
     * While a direction key is held, the step is the full speed (12 across, 8 up or down) and vx
     * or vy only ramp toward it. On release, dx and dy follow the speed as it decays.
     */
    int dx;
    int dy;
    int vx;
    int vy;
    
    /**
     * Limits for x and y in scaled units; the left and top may go slightly past the screen edge.
     */
    int minX,maxX,minY,maxY;
    
    // Frame number and active state
    int frame;
    /**
     * At 0, update skips key handling and paint draws nothing.
     */
    int active;
    
    // Current level sprite position
    int levelPos;
    
    // Type of current special weapon
    int weaponType;
    
    // Bit field for player ship flags
    // 0 = BACKPOD 1 active
    // 1 = BACKPOD 2 active
    // 2 = Ship shield is shown
    // 3 = Ship is flying in
    // 4 = Ship is flying off to the right
    // 5 = BACKPODs are leaving
    // 6 = Ship is waiting before flying off
    int flags;
    
    // Backpod y-coordinates
    int leftPodY;
    int rightPodY;
    /**
     * Scaled x at which the pods are drawn. It tracks x + 20 until the pods leave, then drifts
     * left 6 per tick.
     */
    int drawX;
    
    // Game (engine) reference
    GameScreen game;
    
    // Fire delay between shots
    int fireCooldown;
    /**
     * Ticks before weapon type 1 may add its extra shot again.
     */
    int specialCooldown;
    /**
     * timer counts down the shield after a reset and the wait before flying off; flashTimer, while
     * above 0, drives the blinking in update.
     */
    int timer, flashTimer;
    boolean showSprite, blinkPhase;
    
    // Constructor
    PlayerShip(GameScreen gs, int levelpos, int framen,int wt)
    {
        game    = gs;
        showSprite = true;
        blinkPhase = true;
        levelPos = levelpos;
        weaponType = wt;
        active   = 1;
        // Size is the frame of sprite levelPos>>7 scaled by 4, so a 24-pixel frame gives a width
        // of 96.
        width  = game.sprites[levelPos>>7].frameWidth * 4 / 1;
        height = game.sprites[levelPos>>7].frameHeight * 4 / 1;
        weaponType = wt;
        flashTimer = 0;
        flags = 0;
        minY = -8;
        maxY = 240 - height;
        minX = -20;
        // maxX and maxY keep the right and bottom edges inside the 384 by 240 field.
        maxX = 384 - width;
        reset();
    }
    
    // Reset (centre) the ship
    public void reset()
    {
        active = 1;
        // The ship starts off the left edge at minus four thirds of its width, so a 96-wide ship
        // starts at -128.
        x = -width * 4 / 3;
        switch(game.startLane)
        {
            // startLane 0, 1 and 2 centre the ship on y 120, 60 and 180; any other value leaves y
            // unchanged.
            case 0: y = 120 - ( height >> 1 );
            break;
            case 1: y = 60 - ( height >> 1 );
            break;
            case 2: y = 180 - ( height >> 1 );
            break;
        }
        // Flying-in (bit 3) and the shield (bit 2) are set, with the shield lasting 20 ticks.
        flags |= 8;
        flags |= 4;
        timer = 20;
        drawX = x + 20;
        // Pods sit 48 units above and 24 units below the ship's centre line.
        leftPodY = y + ( height >> 1 ) - 48;
        rightPodY = y + ( height >> 1 ) + 24;
        vx = 0; vy = 0;
        dx = 0; dy = 0;
        fireCooldown = 4;
        specialCooldown = 0;
        frame = 0;
    }
    
    // Fire the main gun
    public void fire()
    {
        game.addProjectile( x + width - 16, y + 16, 18, 0, 0, 0, 0, 6, true);
        // The cooldown is decremented in the same tick, so holding fire shoots every fourth tick.
        fireCooldown = 4;
        // Pods fire only while they are not leaving.
        if ( ( flags & (1 << 5 ) ) == 0 )
        {
        if ( (flags & 1) != 0 ) game.addProjectile( x + ( width >> 1 ), leftPodY, 18, 0, 0, 0, 0, 6, true);
        if ( (flags & 2) != 0 ) game.addProjectile( x + ( width >> 1 ), rightPodY, 18, 0, 0, 0, 0, 6, true);
        }
        // Weapon type 1 adds a shot from the ship's underside, held back by its own 10-tick
        // cooldown.
        if (weaponType == 1 && specialCooldown == 0)
        {
            int rx = x + ( width >> 1 );
            int ry = y + height;
            game.addProjectile( rx, ry, 16, 6, 0, 2, 1, 0, true);
            specialCooldown = 10;
        }
    }
    
    // Fire special weapons
    public void fireWeapon()
    {
        // Spawns the shots for the current special weapon and plays its sound when sounds are on.
        // Each call spends one unit of specialAmmo, and reaching 0 drops back to weaponType 0.
        int rx, ry;
        switch (weaponType)
        {
            case 3:
                // Beam
                rx = x + width;
                ry = y + 16;
                game.addProjectile( rx, ry, 0, 0, 0, 0, 3, 0, true);
                break;
            case 2:
                // Missile
                rx = x + width - 16;
                ry = y + 16;
                // The missile weapon sends five shots from one point at once.
                game.addProjectile( rx, ry, 6, 8, 0, 0, 2, 0, true);
                game.addProjectile( rx, ry, 12, 4, 0, 0, 2, 0, true);
                game.addProjectile( rx, ry, 18, 0, 0, 0, 2, 0, true);
                game.addProjectile( rx, ry, 12, -4, 0, 0, 2, 0, true);
                game.addProjectile( rx, ry, 6, -8, 0, 0, 2, 0, true);
                break;
            case 4:
                // Wall
                rx = x + width;
                ry = 0;
                game.addProjectile( rx, ry, 18, 0, 0, 0, 4, 0, true);
                break;
            case 5:
                // Homing missile
                rx = x + width - 16;
                ry = y + 16;
                game.addProjectile( rx, ry, 15, 10, 0, 0, 5, 0, true);
                break;
        }
        if (game.midlet.soundsOn)
        {
            switch(weaponType)
            {
                case 2:
                    game.getSound("/res/swarmingMissiles.ott").play(1);
                    break;
                case 3:
                    game.getSound("/res/energyBeam.ott").play(1);
                    break;
                case 4:
                    game.getSound("/res/energyWall.ott").play(1);
                    break;
                case 5:
                    game.getSound("/res/homingMissiles.ott").play(1);
            }
        }
        game.specialAmmo--;
        // Redraw bit 2 is requested here and at every other weapon change below.
        game.redrawFlags |= (1 << 2);
        if (game.specialAmmo == 0)
            weaponType = 0;
    }
    
    // Update
    public void update()
    {
        // Phases are checked in order and each returns early: waiting (bit 6), flying off (bit 4),
        // then flying in (bit 3). Keys are ignored until all three are clear.
        if ( ( flags & 64 ) != 0 )
        {
            // Waiting before flying off
            timer--;
            flags &= ~4;
            if (timer <= 0)
            {
                flags &= ~64;
                // When the wait ends, flying off takes over from the next tick.
                flags |= (1 << 4);
            }
            return;
        }
        if ((flags & (1 << 4)) != 0)
        {
            x += 24;
            // Once the ship passes the right edge of the field, control returns to GameScreen
            // through gameState.
            if (x > 384)
            {
                game.gameState = 2;
                game.stateTimer = 0;
            }
            drawX = x + 20;
            return;
        }
        if ( ( flags & (1 << 3) ) != 0 )
        {
            x += 12;
            // Flying in moves 12 units per tick and stops at x 20; from -128 this takes 13 ticks.
            if (x >= 20) { x = 20; flags &= ~(1 << 3); }
            drawX = x + 20;
            return;
        }
        if (active == 0) return;
        // Index 1 moves down, 0 up, 2 right and 3 left. Holding both keys of a pair counts as
        // holding neither.
        if ( game.keys[1] && !game.keys[0] )
        {
            dy = 8;
            // Reversing first zeroes the speed in the old direction; vy then ramps by 2 per tick
            // up to 8.
            if ( vy < 0 ) vy = 0;
            if ( vy < dy ) vy += 2;
        }
        if ( game.keys[0] && !game.keys[1] )
        {
            dy = -8;
            if ( vy > 0 ) vy = 0;
            if ( vy > dy ) vy -= 2;
        }
        if ( game.keys[2] && !game.keys[3] )
        {
            dx = 12;
            if ( vx < 0 ) vx = 0;
            if ( vx < dx ) vx += 3;
        }
        if ( game.keys[3] && !game.keys[2] )
        {
            dx = -12;
            if ( vx > 0 ) vx = 0;
            if ( vx > dx ) vx -= 3;
        }
        // With both or neither key down, the speed on that axis decays toward 0.
        if (game.keys[1] == game.keys[0])
            updateVerticalSpeed();
        if (game.keys[3] == game.keys[2])
            updateHorizontalSpeed();
        applyMovement();
        if ( game.keys[4] && fireCooldown == 0) fire();
        // The special key is cleared after one use, so each special shot needs a fresh press.
        if (game.keys[5] && game.specialAmmo != 0) { fireWeapon(); game.keys[5] = false; }
        if (fireCooldown > 0) fireCooldown--;
        if (specialCooldown > 0) specialCooldown--;
        if (flashTimer > 0)
        {
            flashTimer--;
            switch(flashTimer)
            {
                // The sprite is hidden on ticks 30, 20, 15, 10, 7, 5, 3, 1 and 0, so blinking
                // grows denser as the timer runs down.
                case 30: case 20: case 15: case 10: case 7: case 5: case 3: case 1: case 0: showSprite = false; break;
                default: showSprite = true; break;
            }
            // blinkPhase flips on these eight ticks, and each flip requests a redraw.
            if (flashTimer == 30 || flashTimer == 27 || flashTimer == 23 ||
                flashTimer == 20 || flashTimer == 17 || flashTimer == 13 ||
                flashTimer == 10 || flashTimer == 7)
            {
                game.redrawFlags |= (1 << 2);
                blinkPhase = !blinkPhase;
            }
            if (flashTimer == 0)
            {
                // When flashing ends, attached pods start leaving and the special weapon is
                // dropped.
                if ((flags & (1 << 0 | 1 << 1)) != 0) flags |= (1 << 5);
                weaponType = 0;
                game.redrawFlags |= (1 << 2);
                blinkPhase = true;
            }
        }
        if (timer > 0)
        {
            timer--;
            // The shield shown after a reset lasts until the timer reaches 0.
            if (timer == 0) flags &= ~4;
        }
    }
    
    /**
     * Brakes by 2 per tick without passing 0, so a speed of 8 stops in 4 ticks.
     */
    public void updateVerticalSpeed()
    {
        if (vy > 0)
        {
            vy -= 2;
            if (vy < 0) vy = 0;
        }
        else if (vy < 0)
        {
            vy += 2;
            if (vy > 0) vy = 0;
        }
        dy = vy;
    }
    
    /**
     * Brakes by 3 per tick, so a speed of 12 stops in 4 ticks.
     */
    public void updateHorizontalSpeed()
    {
        if (vx > 0)
        {
            vx -= 3;
            if (vx < 0) vx = 0;
        }
        else if (vx < 0)
        {
            vx += 3;
            if (vx > 0) vx = 0;
        }
        dx = vx;
    }
    
    /**
     * Applies dx and dy with x clamped. The pods follow vertically unless they are leaving, in
     * which case they spread apart and drift left 6 per tick.
     */
    public void applyMovement()
    {
        x += dx;
        if ( x > maxX ) x = maxX;
        if ( x < minX ) x = minX;
        y += dy;
        if ( ( flags & ( 1 << 5 ) ) == 0 )
        {
            leftPodY += dy;
            rightPodY += dy;
            drawX = x + 20;
        }
        else
        {
            leftPodY -= 6;
            rightPodY += 6;
            drawX -= 6;
            if ( leftPodY + 6 < 0 ) flags &= ~1;
            if ( rightPodY > 240 ) flags &= ~2;
            // Leaving ends once both pods are gone or drawX falls below minX - 12; at that point
            // the pods, the weapon and the leaving bit are all cleared.
            if ( (flags & 3) == 0 || drawX + 12 < minX )
            { flags &= ~( 1 | (1 << 1) | (1 << 5) ); weaponType = 0; game.redrawFlags |= (1 << 2); }
        }
        if ( y > maxY || y < minY )
        {
            if ( y > maxY ) y = maxY;
            if ( y < minY ) y = minY;
            // The pods received the full dy while the ship was clamped, so they are re-anchored to
            // the ship's centre.
            if ( ( flags & ( 1 << 5 ) ) == 0 )
            {
                int cy = y + ( height >> 1 );
                leftPodY = cy - 48;
                rightPodY = cy + 24;
            }
        }
    }
    
    // Paint
    public void paint(Graphics g)
    {
        int spriteN, spriteF;
        if (active == 0) return;
        // Dividing the scaled coordinates by 4 gives screen pixels.
        int ax = x * 1 / 4;
        int ay = y * 1 / 4;
        // The shield frame skips timer values 4, 8 and 12 so it flickers, and it stays hidden
        // while the ship waits to fly off.
        if ((flags & 4) != 0 && timer != 4 && timer != 8 && timer != 12 && ( flags & ( 1 << 6 ) ) == 0)
            game.sprites[3].drawFrame(6, g, ax, ay, true);
        int bx = drawX * 1 / 4;
        if ( (flags & 1) != 0 )
        {
            int by = leftPodY * 1 / 4;
            // Frame 16 of sprite 0, offset by one pixel, blinks with showSprite; frame 1 of sprite
            // 1 is always drawn.
            if (showSprite)
                game.sprites[0].drawFrame(16, g, bx + 1, by + 1, true);
            game.sprites[1].drawFrame(1, g, bx, by, true);
        }
        if ( (flags & (1 << 1)) != 0 )
        {
            int by = rightPodY * 1 / 4;
            if (showSprite)
                game.sprites[0].drawFrame(16, g, bx + 1, by + 1, true);
            game.sprites[1].drawFrame(1, g, bx, by, true);
        }
        game.sprites[3].drawFrame(0, g, ax, ay, true);
        // frame packs a sprite index in bit 7 and a frame number in the low seven bits. Left gives
        // sprite 0, frame 1; right or flying in or off gives 128, which is sprite 1, frame 0;
        // otherwise sprite 0, frame 0.
        if (game.keys[3])
            frame = 1;
        else if (game.keys[2] || (flags & (3 << 3)) != 0)
            frame = 128;
        else
            frame = 0;
        spriteF = frame >> 7;
        spriteN = frame & 127;
        // The frame is placed with its right edge 10 pixels into the ship and 4 pixels lower.
        int cx = ax - game.sprites[spriteF].frameWidth + 10;
        game.sprites[spriteF].drawFrame(frame & 127, g, cx, ay + 4, true);
     }
}
