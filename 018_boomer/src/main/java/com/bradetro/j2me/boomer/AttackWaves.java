/*
 * Moves enemies each tick with a scheme chosen by their type. The constructor reads eight signed
 * byte sequences of vertical offsets from a resource. applyMovement then sends an actor to a wave
 * follower, a straight mover, a boxed path or a bouncing state machine. Each mover hands the new
 * position to the actor's setPosition or aimAndFire, so firing and the timer countdowns happen as
 * part of movement. updateBounce also clears game.scrolling and reads tile collision data through
 * game.tileIndexAt and game.collideMod.
 */
package com.bradetro.j2me.boomer;

import com.bradetro.j2me.io.ResourceReader;

public class AttackWaves
{    

    private byte[] waveSeq15;
    private byte[] waveSeq16;    
    private byte[] waveSeq18;
    private byte[] waveSeq14;    
    private byte[] waveSeq17;

    private byte[] waveSeq4;
    private byte[] waveSeq2;
    private byte[] waveSeq1;
    
    ResourceReader reader;
    int readPos;
    public BoomerCanvas game;


    AttackWaves( BoomerCanvas in_game)
    {
        game = in_game;
        
        if( waveSeq1 == null)
        {
            //
            // Read in the movement sequences
            //                    
            reader = new ResourceReader("/res/AttackWaves.dat");
            // Reading starts at offset 1, past the resource's first byte; each readWave call
            // advances readPos, so the calls must stay in stored order: 1, 2, 4, 15, 16, 14, 17,
            // 18.
            readPos = 1;
                        
            waveSeq1 = readWave();
            waveSeq2 = readWave();
            waveSeq4 = readWave();
            waveSeq15 = readWave();
            waveSeq16 = readWave();
            waveSeq14 = readWave();        
            waveSeq17 = readWave();
            waveSeq18 = readWave();
            
            // Shift the stored values of these two sequences.
            int i;
            for( i = 0; i < waveSeq16.length; i++)
            {
                waveSeq16[i] -= 43;
            }
            
            for( i = 0; i < waveSeq15.length; i++)
            {
                waveSeq15[i] -= 6;
            }
        }
    }


    //
    // Reads a movement sequence.
    //
    byte [] readWave()
    {
        // Each sequence is a 16-bit unsigned length followed by that many bytes, and readPos ends
        // where the next one starts; the bytes are kept signed, so stored values above 127 become
        // negative offsets.
        int seqLen = reader.readUnsignedShort(readPos);
        readPos += 2;
        
        byte seq[] = new byte[seqLen];
        
        for( int i = 0; i < seqLen; i++)
        {
            seq[i] = (byte) reader.readByte(readPos++);
        }
        
        return seq;
    }


    //
    // Applies a movement sequence.
    //
    void applyWave( byte[] seq, Actor enemy)
    {
        int newX = enemy.posX;
        int newY = enemy.posY;

        
        newX -= enemy.hSpeed;
        // The index grows as the enemy moves left: index = 96 - x/4, so x 384 gives 0 and x 300
        // gives 21; above x 387 the index is negative and y is left unchanged.
        int index = (12*8) - (newX*1/4);
        
        if( index >= 0)
        {            
            // The sequence wraps by modulo, and each value is multiplied by 4 and added to
            // yOffset; a value of -3 puts the enemy 12 units above yOffset.
            newY = enemy.yOffset + (seq[index % seq.length]*4/1);
        }

        
        enemy.setPosition( newX, newY);
    }    
    
    //
    // Moves the sprite along a path bounded by x 96..288 and y 60..180.
    //
    void clampToBounds(Actor sprite)
    {
        // Inside x 96..288 the path descends along x 288 until y passes 180, then climbs up-left
        // at half speed with y held at 60 or more until x reaches 96, then descends along x 96 and
        // leaves leftward once y passes 180.
        int player_x = sprite.posX;
        int player_y = sprite.posY;

        if( player_x >= 96 && player_x <= (96*3))
        {
            if( player_x == (96*3))
            {
                player_y += sprite.vSpeed;

                if( player_y > 180)
                {
                    player_x -= sprite.hSpeed >> 1;
                    player_y = 180 - (sprite.vSpeed >> 1);
                }
            }
            else if( player_x == 96)
            {
                player_y += sprite.vSpeed;

                if( player_y > 180)
                {
                    player_y = 180;
                    player_x -= sprite.hSpeed;
                }
            }
            else
            {
                player_x -= sprite.hSpeed >> 1;
                player_y -= sprite.vSpeed >> 1;
                if( player_x < 96)
                {
                    player_x = 96;
                }
                if( player_y < 60)
                {
                    player_y = 60;
                }
            }
        }
        else
        {
            // Outside the box the sprite moves left at full speed; a step that lands strictly
            // inside is snapped to x 288, the right edge of the path.
            player_x -= sprite.hSpeed;

            if( player_x > 96 && player_x < (96*3))
            {
                player_x = 96*3;
            }
        }
        
        sprite.setPosition(player_x, player_y);            
    }

            
    //
    // Moves an enemy at scroll speed.
    //
    void applyScroll( Actor enemy)
    {
        int newX = enemy.posX;
        int newY = enemy.posY;
                
        newX -= enemy.hSpeed;
        
        // With flag 128 the actor aims at the player while it moves; otherwise setPosition only
        // fires straight left when fireRate is above zero.
        if( (enemy.flags & 128) != 0)
        {
            enemy.aimAndFire( newX, newY);
        }
        else
        {
            enemy.setPosition( newX, newY); 
        }
    }


    //
    // Moves an enemy left by a fixed 6 units.
    //
    void moveBack( Actor enemy)
    {
        int newX = enemy.posX;
        int newY = enemy.posY;
        
        newX -= 6;
        
        if( (enemy.flags & 128) != 0)
        {
            enemy.aimAndFire( newX, newY);
        }
        else
        {
            enemy.setPosition( newX, newY);
        }
    }
    
    
    //
    // Moves an enemy in a bouncing fashion.
    //
    void updateBounce( Actor enemy)
    {
        int newX = enemy.posX;
        int newY = enemy.posY;
                
        // State 1 has no case, so a parked type 23 keeps its position; 2 rises, 3 falls, 4 charges
        // left, 5 returns.
        switch( enemy.state)
        {
            // The enemy is moving to the edge of the screen:
            case 0:
                {
                    // Stop scrolling.
                    if( game.scrolling != false)
                    {
                        game.scrolling = false;
                    }

                    newX -= 6;
                    
                    // The resting x leaves 24 units between the enemy's right edge and x 384; a
                    // width of 40 gives x 320.
                    if( newX <= 384 - (24 + enemy.width))
                    {
                        newX = 384 - (24 + enemy.width);

                        // Type 23 stops here; the others start bouncing.
                        if( enemy.type == 23)
                        {
                            enemy.state = 1;
                        }
                        else
                        {
                            enemy.state = 2;
                            
                            if( enemy.type == 19)
                            {
                                // Type 19 reuses aimDir as a countdown to its charge: 500/fireRate
                                // - 60 plus a random 0..119, so fireRate 5 gives 40..159 ticks of
                                // bouncing.
                                enemy.aimDir = ( 500/enemy.fireRate) - 60 + (Math.abs(game.random.nextInt()) % 120);
                            }
                        }
                    }
                }
                break;

            // The enemy is bouncing up and down:
            case 2:
                {
                    boolean offCollision = false;
                    int offPos = 0;

                    newY -= enemy.vSpeed;

                    // The mode-0 result indexes collideMod, and the mode-2 result times 16 is used
                    // as the y of the tile row's top.
                    int tileAboveIdx = game.tileIndexAt(newX, newY, 0);
                    
                    // Index 100 is excluded before collideMod is indexed. Flag bit 1 marks a tile
                    // that blocks.
                    if( tileAboveIdx != 100 && (game.collideMod[tileAboveIdx] & 1) != 0)
                    {
                        int rowTop = game.tileIndexAt(newX, newY, 2)*16;
                        // Rising into a blocking tile bounces off the bottom of that row, which is
                        // its top plus 16.
                        offPos = rowTop + 16;
                        offCollision = true;
                    }
                    else if( newY < 0 )
                    {
                        offCollision = true;
                        offPos = 0;
                    }

                    if (offCollision)
                    {
                        // This mirrors the overshoot about offPos: rising to y -5 with offPos 0
                        // ends at y 5, and the enemy then falls.
                        newY += (offPos - newY) << 1;
                        enemy.state = 3;
                    }
                }
                break;

            case 3:
                {
                    boolean offCollision = false;
                    int offPos = 0;

                    newY += enemy.vSpeed;

                    int tileBelowIdx = game.tileIndexAt(newX, newY + enemy.height, 0);
                    
                    // The tile under the bottom edge is tested, but offPos is taken from the row
                    // at the top edge newY.
                    if( tileBelowIdx != 100 && (game.collideMod[tileBelowIdx] & 1) != 0)
                    {
                        int rowTop = game.tileIndexAt(newX, newY, 2)*16;
                        offPos = rowTop;
                        offCollision = true;
                    }
                    else if( newY + enemy.height > 240)
                    {
                        offCollision = true;
                        // With height 20 and newY 225 the bottom is at 245, so offPos is 220 and
                        // the bounce leaves newY at 215.
                        offPos = 240 - enemy.height;
                    }

                    if (offCollision)
                    {
                        newY += (offPos - newY) << 1;
                        enemy.state = 2;
                    }
                }
                break;

            // The enemy is moving back:
            case 4:
                {
                    int offPos = 0;
                    boolean offCollision = false;
                    // The charge moves left at twice hSpeed and bounces off x 0 into state 5.
                    newX -= enemy.hSpeed << 1;

                    if (newX < 0)
                    {
                        offCollision = true;
                        offPos = 0;
                    }

                    if (offCollision != false)
                    {
                        newX += (offPos - newX) << 1;
                        enemy.state = 5;
                    }
                }
                break;

            // The enemy is returning to the original position:
            case 5:
                {
                    int offPos = 0;
                    boolean offCollision = false;
                    newX += enemy.hSpeed;

                    if( newX >= 384 - (24 + enemy.width))
                    {
                        offCollision = true;
                        offPos = 384 - (24 + enemy.width);
                    }

                    if (offCollision)
                    {
                        newX += (offPos - newX) << 1;
                        enemy.state = 3;
                        // Reaching the resting x again restarts bouncing in the falling state and
                        // re-arms the charge countdown.
                        enemy.aimDir = ( 500/enemy.fireRate) - 60 + (Math.abs(game.random.nextInt()) % 120);
                    }
                }
                break;
        }

        // Type 19 counts down only while bouncing; at zero it clamps aimDir to 0 and starts the
        // charge.
        if( enemy.type == 19 && (enemy.state == 3 || enemy.state == 2))
        {
            enemy.aimDir--;

            if( enemy.aimDir <= 0)
            {
                enemy.state = 4;
                enemy.aimDir = 0;
            }
        }

        // setPosition runs in every state, so a bouncing enemy still fires by its fireRate.
        enemy.setPosition( newX, newY);
    }
    
    //
    // Applies a specific movement scheme, depending on the
    // type of the enemy.
    //
    void applyMovement( Actor enemy)
    {
        // Types not listed here, such as 3 or 5, are not moved, and their timers are not counted
        // down by this method.
        switch (enemy.type)
        {
            case 0:
                moveBack( enemy);
                break;
        
            case 1:
                applyWave( waveSeq1, enemy);
                break;
        
            case 2:
                applyWave( waveSeq2, enemy);
                break;
        
            case 4:
                applyWave( waveSeq4, enemy);
                break;

            case 6:
                applyScroll( enemy);
                break;
            
            case 7:
                clampToBounds(enemy);
                break;

            case 14:
                applyWave( waveSeq14, enemy);
                break;

            case 15:
                applyWave( waveSeq15, enemy);
                break;
            
            case 16:
                applyWave( waveSeq16, enemy);
                break;

            case 17:
                applyWave( waveSeq17, enemy);
                break;
            
            case 18:
                applyWave( waveSeq18, enemy);
                break;
                
            case 19:
            case 21:
            case 23:
                updateBounce(enemy);
                break;
        }
    }

    

}
