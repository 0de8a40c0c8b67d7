/*
 * Plays a one-shot animation from a row of game.bombFrames at a point that drifts by a fixed
 * velocity each tick. Effects form a linked list through next, headed by game.effect. advance and
 * paint recurse from the called node to the tail. removeDone unlinks finished nodes starting from
 * game.effect, whichever node it is called on.
 */
package com.bradetro.j2me.boomer;

import javax.microedition.lcdui.Graphics;

public class FrameSequence
{
    int seqIndex;
    int posX, posY;
    int velX, velY;
    int frameW, frameH;

    int frameId;
    int frameNo;
    int frameCount;

    FrameSequence next;
    boolean done;

    //
    // Our local game canvas.
    //
    BoomerCanvas game;

    //
    // Sets up the frame sequence.
    //
    FrameSequence( BoomerCanvas in_game, int in_seqIndex, int in_posX, int in_posY, int in_velX, int in_velY)
    {
        posX = in_posX;
        posY = in_posY;
        velX = in_velX;
        velY = in_velY;

        seqIndex = in_seqIndex;
        game = in_game;

        frameNo = 0;
        // The frame size is cached so paint can centre the frame on posX/posY.
        frameId = game.bombFrames[seqIndex][frameNo];
        frameW = game.tileSheets[frameId>>7].tileWidth;
        frameH = game.tileSheets[frameId>>7].tileHeight;

        frameCount = game.bombFrames[seqIndex].length;

        next = null;

        done = false;
    }


    //
    // Appends another effect.
    //
    public void append( FrameSequence other)
    {
        FrameSequence fs = this;

        while( fs.next != null)
        {
            fs = fs.next;
        }

        fs.next = other;
    }


    //
    // Removes any effect that are tagged as done.
    //
    public void removeDone()
    {
        FrameSequence fs0 = game.effect;


        // Finished nodes at the head are dropped by moving game.effect forward; once the head is
        // live, finished successors are unlinked in place.
        if(fs0 == null) 
        {
            return;
        }

        while( fs0 != null)
        {
            if(fs0.done)
            {
                game.effect = fs0.next;

                fs0 = game.effect;
            }
            else
            {
                while( fs0.next != null)
                {
                    while( fs0.next.done)
                    {
                        fs0.next = fs0.next.next;

                        if(fs0.next == null)
                        {
                            return;
                        }
                    }

                    if( fs0.next != null)
                    {
                        fs0 = fs0.next;
                    }
                }
                return;
            }
        }
    }


    //
    // Advance the effect.
    //
    public void advance()
    {
        if(!done)
        {
            posX += velX;
            posY += velY;

            // The frame is picked before frameNo is incremented, so the first advance repeats
            // frame 0 and the effect is done after frameCount advances; 4 frames end on the fourth
            // call.
            frameId = game.bombFrames[seqIndex][frameNo];

            frameNo++;

            frameW = game.tileSheets[frameId>>7].tileWidth;
            frameH = game.tileSheets[frameId>>7].tileHeight;

            if(frameNo >= frameCount)
            {
                done = true;
            }
        }

        if(next != null)
        {
            next.advance();
        }

    }


    //
    // Render the effect:
    //
    public void paint(Graphics g)
    {
        if(!done)
        {
            // posX/posY are the centre in game units; they are scaled to pixels and the frame is
            // shifted by half its size.
            game.tileSheets[frameId>>7].drawTile(frameId&127, g, (posX * 11 / 24) - (frameW >> 1), (posY * 11 / 16) - (frameH >> 1), true);
        }

        if(next != null)
        {
            next.paint(g);
        }

    }
}
