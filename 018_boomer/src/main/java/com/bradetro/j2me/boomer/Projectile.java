/*
 * Models one shot or weapon effect, whose behaviour is set by kind in setup and then run by update
 * and render each tick. Positions and sizes are kept in game units: tile sizes are converted by
 * 24/11 across and 16/11 down, and drawing converts back by 11/24 and 11/16. update sets state to
 * 0 when the beam or the kind-1 animation finishes. Kind 5 steers toward an entry of game.enemies,
 * kind 3 tracks game.player, and kind 1 can play the game.bombFrames[0] row.
 */
package com.bradetro.j2me.boomer;

import javax.microedition.lcdui.Graphics;

public class Projectile
{
    int velX, velY;
    int posX, posY;

    int accelY;
    int accelX;
    int kind;
    int frame;
    int height;
    int width;
    int state;
    int timer;
    /**
     * Enemy slot last chosen by the kind-5 search; it keeps its value between updates.
     */
    int index;
    BoomerCanvas game;
    boolean playerShot;
        
    Projectile(BoomerCanvas in_game)
    {
        game = in_game;
        state = 0;
    }


    //
    // Sets up the projectile. The state variable is initialized as well.
    //
    public void setup(  int in_posX,
                        int in_posY,
		                int in_velX,
                        int in_velY,
                        int in_accelX,
                        int in_accelY,
                        int in_kind,
                        int in_frame,
                        boolean in_playerShot)
    {
        posX = in_posX;
        posY = in_posY;
        velX = in_velX;
        velY = in_velY;
        accelX = in_accelX;
        accelY = in_accelY;
        kind = in_kind;
        frame = in_frame;
        playerShot = in_playerShot;

        switch( kind)
        {
        case 0:

   
            if( playerShot)
            {
                // An 11x11 tile gives 24x16 units; player shots are sized from sheet 0 whatever
                // frame was passed.
                width = game.tileSheets[0].tileWidth * 24 / 11;
                height = game.tileSheets[0].tileHeight * 16 / 11;
                state = 1;
            }
            else
            {
                width = game.tileSheets[frame>>7].tileWidth * 24 / 11;
                height = game.tileSheets[frame>>7].tileHeight * 16 / 11;
                state = 1;
            }
            break;

        case 1:
   
            width = game.tileSheets[0].tileWidth * 24 / 11;
            height = game.tileSheets[0].tileHeight * 16 / 11;
            state = 3;
            frame = 10;
            break;
        
        case 2:
   
            width = game.tileSheets[0].tileWidth * 24 / 11;
            height = game.tileSheets[0].tileHeight * 16 / 11;
            state = 5;
            break;

        case 3:
            state = 3;
            timer = 20;
            // The beam reaches from its start to x 384, is 11 units high and lasts 20 updates.
            width = 384 - posX;
            height = 11;
            break;
        
        case 4:

            // A full-height column 19 units wide that only moves horizontally.
            width = 19;
            height = 240;
            state = 3;
            break;
        
        case 5:
            
            width = game.tileSheets[0].tileWidth * 24 / 11;
            height = game.tileSheets[0].tileHeight * 16 / 11;
            state = 10;
            frame = 47;

            break;
        }
    }

        
    public void update()
    {
        switch( kind)
        {
        // Beam that follows the player's ship.
        case 3:

            // Each update re-anchors the beam to the player's right edge, 8 units below its top.
            posX = game.player.x + game.player.width;
            posY = game.player.y + 8;
            width = 384 - posX;

            timer--;

            if( timer <= 0 || game.player.active <= 0)
            {
                state = 0;
            }
            break;

        case 1:
            if( timer > 0)
            {
                timer--;
                
                // The row is played from its end: with 5 frames and timer 5, the first update
                // decrements to 4 and shows index 1, then 2, 3 and 4; when the decrement reaches 0
                // the projectile ends.
                int index = game.bombFrames[0].length - timer;
                
                if( timer <= 0)
                {
                    state = 0;
                }
                else if( index < game.bombFrames[0].length && index >= 0)
                {
                    // Keep the projectile centred while its frame size changes.
                    frame = game.bombFrames[0][index];
                    int prev_w = width, prev_h = height;                    
                    width = game.tileSheets[frame>>7].tileWidth * 24 / 11;
                    height = game.tileSheets[frame>>7].tileHeight * 16 / 11;
                    // Growing from 24 to 48 units wide moves posX 12 left.
                    posX -= (width - prev_w) >> 1;
                    posY -= (height - prev_h) >> 1;
                }

            }
            else
            {
                // With no timer running, the position moves first and the velocity then gains the
                // acceleration.
                posX += velX;
                posY += velY;
            
                velX += accelX;
                velY += accelY;
            }
            break;
        
        case 0:
        case 2:
            posX += velX;
            posY += velY;
            
            velX += accelX;
            velY += accelY;

            break;
        
        case 4:
            posX += velX;
            break;

        // Homes in vertically on the nearest enemy ahead.
        case 5:
            posX += velX;
            
            velX += accelX;

            // The frame switches between ids 47 and 7 on every update.
            if( frame == 47)
            {
                frame = 7;
            }
            else
            {
                frame = 47;
            }
        

            // A candidate's vertical gap is measured from the shot's top to the enemy's bottom
            // when the enemy is at or below it, and from the enemy's top to the shot's bottom when
            // it is above. The gap must be under bestGap, and the gap plus horizontal distance
            // under bestScore. Both limits tighten with each pick, starting from 240 and 624.
            int bestGap = 240;
            int bestScore = bestGap + 384;

            // Only enemies with nonzero flagsExtra and lying to the right are considered.
            for( int i = game.enemies.length - 1; i >= 0; i--)
            {
                if( game.enemies[i].flagsExtra == 0)
                {
                    continue;
                }

                if( game.enemies[i].posX > posX)
                {
                    if( game.enemies[i].posY >= posY && game.enemies[i].posY + game.enemies[i].height - posY < bestGap)
                    {
                        if( (game.enemies[i].posY + game.enemies[i].height - posY) + (game.enemies[i].posX - posX) < bestScore)
                        {
                            bestGap = game.enemies[i].posY + game.enemies[i].height - posY;
                            bestScore = bestGap + (game.enemies[i].posX - posX);
                            index = i;
                        }
                    }
                    else if(game.enemies[i].posY < posY)
                    {
                        if((posY + height - game.enemies[i].posY) < bestGap)
                        {
                            if ((posY + height - game.enemies[i].posY) + (game.enemies[i].posX - posX) < bestScore)
                            {
                                bestGap = posY + height - game.enemies[i].posY;
                                bestScore = bestGap + (game.enemies[i].posX - posX);
                                index = i;
                            }
                        }
                    }
                }
            }

            // If no enemy qualified, index keeps an earlier value, and steering happens only if
            // that enemy still has nonzero flagsExtra.
            if( game.enemies[index].flagsExtra == 0)
            {
                break;
            }
            
            
            int targetCenterY = game.enemies[index].posY + (game.enemies[index].height >> 1);
            int centerY = posY + (height >> 1);

            // velY is the vertical steering step, and the move is clamped so the centre does not
            // pass the target: centre 100, target 90 and velY 15 would reach 85, so the centre is
            // put at 90.
            if( centerY > targetCenterY )
            {
                posY -= velY;

                if( posY + (height >> 1) < targetCenterY)
                {
                    posY = targetCenterY - (height >> 1);
                }
            }
            else if( centerY < targetCenterY )
            {
                posY += velY;

                if( posY + (height >> 1) > targetCenterY)
                {
                    posY = targetCenterY - (height >> 1);
                }
            }
                                
            break;
        }
    }


    public void render( Graphics g)
    {
        int posX_cur = posX * 11 / 24;
        int posY_cur = posY * 11 / 16;
        int curWidth = width * 11 / 24;
        int curHeight = height * 11 / 16;

        int xPos, yPos;
                
        switch( kind)
        {
        case 0:
            if( playerShot)
            {
                // Player shots draw tile 6 of sheet 0 whatever frame was given to setup.
                game.tileSheets[0].drawTile(6, g, posX_cur, posY_cur, true);
            }
            else
            {
                game.tileSheets[frame>>7].drawTile(frame&127, g, posX_cur, posY_cur, true);
            }
            break;
        
        case 5:
            game.tileSheets[frame>>7].drawTile(frame&127, g, posX_cur, posY_cur, true);                            
            break;

        case 1:
            game.tileSheets[frame>>7].drawTile(frame&127, g, posX_cur, posY_cur, true);                            
            break;

        case 2:
            game.tileSheets[0].drawTile(11, g, posX_cur, posY_cur, true);
            break;

        case 3:
            game.tileSheets[0].drawTile(8, g, posX_cur, posY_cur, true);

            // Repeat the beam segment up to the right edge of the screen.
            xPos = posX_cur;

            // The do-while draws at least one segment and steps by the sheet-0 tile width until
            // xPos reaches screenWidth, both in pixels.
            do
            {
                xPos += game.tileSheets[0].tileWidth;
                game.tileSheets[0].drawTile(9, g, xPos, posY_cur, true);
            } 
            while( xPos < game.screenWidth);

        
            break;

        case 4:
            // Stack the wall segments down to the bottom of the screen.
            for( yPos = posY_cur; yPos < game.screenHeight; yPos += game.tileSheets[2].tileHeight)
            {
                game.tileSheets[2].drawTile(14, g, posX_cur, yPos, true);
            }

            break;
        }
    }
}
