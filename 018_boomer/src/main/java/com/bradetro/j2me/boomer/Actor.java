/*
 * Holds one enemy's position, size, frame and firing settings, and lets it fire while it moves.
 * The movers in AttackWaves pass each new position to setPosition, or to aimAndFire for actors
 * with flag 128. Both store the position, fire through owner.spawnProjectile once fireTimer has
 * reached zero, then count fireTimer and hitTimer down. A frame id keeps a sheet index above bit 7
 * and a tile index in the low 7 bits, so frame 130 is tile 2 of owner.tileSheets[1].
 */
package com.bradetro.j2me.boomer;

import javax.microedition.lcdui.Graphics;

public class Actor
{
    int id;
    int frameId;
    int type;
    int shotFrame;
    int aimDir;
    int flags;
    int fireRate;
    int flagsExtra;
    /**
     * Ticks until the next shot; firing happens only when it is exactly 0.
     */
    int fireTimer;
    
    int posX, posY;
    /**
     * Base y that applyWave adds the scaled wave value to.
     */
    int yOffset;
    int hSpeed, vSpeed;
    int width, height;

    int state;
    
    boolean multiPart;
    boolean hit;
    
    int hitTimer;

    public BoomerCanvas owner;
    
    //
    // Ctor.
    //    
    Actor( int in_id, BoomerCanvas in_owner)
    {
        owner = in_owner;
        id = in_id;
        
        frameId = 0;
		aimDir = 0;
		flags = 0;
		shotFrame = 0;
		fireRate = 0;
		flagsExtra = 0;
		hit = false;
        multiPart = false;
        hitTimer = 0;
    }
    
    
    //
    // Copies the contents of an actor onto another one.
    //            
    public void copyFrom( Actor in_src)
    {
        // Position, type, speeds, state and multiPart are not copied. The size comes from the sheet of
        // the copied frame.
        id = in_src.id;
        frameId = in_src.frameId;
        aimDir = in_src.aimDir;
        flags = in_src.flags;
        shotFrame = in_src.shotFrame;
        fireRate = in_src.fireRate;
        flagsExtra = in_src.flagsExtra;
        width = owner.tileSheets[frameId>>7].tileWidth;
        height = owner.tileSheets[frameId>>7].tileHeight;
        hit = false;
        hitTimer = 0;
    }


    //
    // Moves the sprite to the specified position.
    //    
    public void setPosition( int in_posX, int in_posY)
    {
        posX = in_posX;
        posY = in_posY;

        
        if( fireTimer == 0 && fireRate > 0)
        {
            int height_cur = 0;
            
            // Bits 0-1 of flags pick the muzzle height: 0 gives half the height, 1 a quarter, 2
            // three quarters, and 3 leaves it at the top edge.
            switch( flags & 3)
            {
            case 0:
                height_cur = height >> 1;
                break;
            
            case 1:
                height_cur = height >> 2;
                break;
            
            case 2:
                height_cur = (height * 3) >> 2;
                break;
            }

            // The shot sprite is centred horizontally on the actor and vertically on the chosen
            // height, and it flies left at 18 units per tick.
            int x = posX + (width >> 1) - (owner.tileSheets[shotFrame>>7].tileWidth >> 1);
            int y = posY + height_cur - (owner.tileSheets[shotFrame>>7].tileHeight >> 1);

            owner.spawnProjectile( x, y, -18, 0, 0, 0, 0, shotFrame, false);

            // The delay is 100/fireRate plus a random -20..+19, so fireRate 2 gives 30..69 ticks;
            // fireRate 10 gives -10..29, and a negative result falls back to 10.
            fireTimer = ( 100/fireRate) - 20 + (Math.abs(owner.random.nextInt()) % 40);
        
            if( fireTimer < 0)
            {
                fireTimer = 100/fireRate;
            }
        }

        // The timer is decremented in the same call that reset it, so the real wait is one tick
        // shorter than computed.
        if( fireTimer > 0)
        {
            fireTimer--;
        }

        if( hitTimer > 0)
        {
            hitTimer--;
        }
    }

    
    //
    // Aims at the player and fires at him.
    //    
    public void aimAndFire(int in_posX, int in_posY)
    {
        posX = in_posX;
        posY = in_posY;

        
        //
        // Offset from the player's centre to this actor's centre.
        //
		int centerX = posX + (width >> 1);
		int centerY = posY + (height >> 1);
        int playerCenterX = owner.player.x + (owner.player.width >> 1);
		int playerCenterY = owner.player.y + (owner.player.height >> 1);
		int dx = centerX - playerCenterX;
		int dy = centerY - playerCenterY;
        
        
		// A zero horizontal offset becomes 1 so the division cannot fail.
		if(dx == 0) 
        {
			dx = 1;
        }
		// dx is positive when the actor is right of the player; dx 20 and dy 10 give slope 5,
		// which selects direction 1 and velocity (-12, -4).
		int slope = (dy * 10) / dx;
		// Shallow slopes with the player to the left give 0, 4..10 give 1, 11..37 give 2, -37..-11
		// give 4, -10..-4 give 5, and magnitudes over 37 give 3; a shallow slope with the player
		// to the right matches nothing here and is set to 6 below.
		if(slope >= -3 && slope <= 3 && dx > 0)	
        {
			aimDir = 0;
        }
		else if(slope > 3 && slope <= 10) 
        {
			aimDir = 1;
        }
		else 
        if(slope > 10 && slope <= 37)              
        {
			aimDir = 2;
        }
        else
		if(slope <= 37 && slope >= -37)
		{
			if(slope >= -37 && slope < -10) 
            {
				aimDir = 4;
            }
			else if(slope >= -10 && slope < -3) 
                {
				aimDir = 5;
                }
		}
		else
		{
			aimDir = 3;
		}


		if(slope >= -3 && slope <= 3 && dx < 0) 
        {
			aimDir = 6;
        }

		if (fireTimer == 0)
		{
			int shotVelX = 0, shotVelY = 0;

			switch( aimDir)
			{
			case 0: 
				shotVelX = -18;
				break;
			case 1: 
				shotVelX = -12;
				shotVelY = -4;
				break;
			case 2: 
				shotVelX = -6;
				shotVelY = -8;
				break;
			case 3: 
				shotVelY = -12;
				break;
			case 4: 
				shotVelX = 6;
				shotVelY = -8;
				break;
			case 5: 
				shotVelX = 12;
				shotVelY = -4;
				break;
			case 6: 
				shotVelX = 18;
				break;
			}

			// Flag 64 mirrors the diagonal shot directions.
			if( (flags & 64) != 0 && aimDir != 6 && aimDir != 0)
			{
				shotVelX = -1 * shotVelX;
				shotVelY = -1 * shotVelY;
			}



			int gunX = posX + (width >> 1) - (owner.tileSheets[shotFrame>>7].tileWidth >> 1);
			int gunY = posY + (height >> 1) - (owner.tileSheets[shotFrame>>7].tileHeight >> 1);


			owner.spawnProjectile(gunX, gunY, shotVelX, shotVelY, 0, 0, 0, shotFrame, false);
			
			fireTimer = (100/fireRate) - 20 + (Math.abs(owner.random.nextInt()) % 40);
			
			if( fireTimer < 0)
			{
				fireTimer = 100/fireRate;
			}
		}

		if(fireTimer > 0)
		{
			fireTimer--;
		}

		if(hitTimer > 0)
		{
			hitTimer--;
		}
    }

                
    //
    // Renders the sprite.
    //    
    public void paint(Graphics g)
    {
        // Game units become screen pixels: x 384 maps to 176 and y 240 to 165.
        int x = (posX * 11) / 24;
		int y = (posY * 11) / 16;
        
        
        // With flag 128 the direction tiles follow frameId one after another, so aimDir is added
        // to the tile index.
        if( (flags & 128) != 0)
        {
            owner.tileSheets[frameId>>7].drawTile((frameId&127) + aimDir, g, x, y, true);
        }
        else
        {
            owner.tileSheets[frameId>>7].drawTile(frameId&127, g, x, y, true);
        }
    }
}
