/*
 * Abstract full-screen MIDP canvas that turns device key codes into small game key numbers and
 * passes them to overridable onKey hooks, and offers static sound, vibration and image-drawing
 * helpers. The constructor stores the midlet in a static field before building the shared
 * SoundPlayer, since initSound reads midlet.game and every static helper goes through that midlet;
 * the most recently constructed canvas's midlet is the one they use. Probing for the media API
 * inside a catch of Throwable lets construction carry on where that API is absent.
 */
package com.bradetro.j2me.ui;

import com.bradetro.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas 
{
	/**
	 * Indexed by drawFrame's transform argument: 0 to 3 are plain rotations, 4 to 7 mirrored ones,
	 * and 8 to 11 repeat mirrored variants; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] regionTransforms = { 0, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR,
        Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90 };
            
	static SoundPlayer sound = null; 
    

	private static FrancisMidlet midlet;

	
	public GameCanvas(FrancisMidlet MIDlet) 
	{
		setFullScreenMode(true);
		
		midlet = MIDlet;
		Display.getDisplay(MIDlet) ;

		try
		{	
			if(Class.forName("javax.microedition.media.Manager") != null)
				Manager.getSupportedProtocols("audio/midi");

		}
		catch(Throwable tt)
		{
		}
		
		initSound() ;
		
		
	}

	public static final void playSound(int num)
	{
		if(FrancisMidlet.sound)
			sound.playTrack(num);
	}

	public static final void stopSound()
	{
		sound.stop();
	}
	
	public static final void vibrate( int blink , int duration )
	{
		// Runs only while FrancisMidlet.music is set; durations below 250 ms are raised to 250,
		// and any running vibration is stopped first.
		if(FrancisMidlet.music)
		{
			if(duration < 250)
				duration = 250 ;
						
			stopVibrate() ;
			
			midlet.display.vibrate( duration ) ; 
		}
	}
	
	public static final void stopVibrate()
	{
		// A duration of 0 stops vibration on MIDP.
		midlet.display.vibrate( 0 ) ; 
	}

	
	public static final void initSound()
	{
		sound = new SoundPlayer(midlet.game);
	}
	
	public final void requestRepaint()
	{
		// Repaints a fixed 176 by 220 region whatever the canvas size.
		repaint(0, 0, 176, 220);
	}
	
	public final void flushRepaints()
	{
		serviceRepaints();
	}

	/**
	 * All three key callbacks are final and go through mapKey, so subclasses see only mapped
	 * numbers, with -1 for unknown keys.
	 */
	public final void keyPressed(int keyCode)
	{
		onKeyPressed(mapKey(keyCode));
	}
	
	public final void keyRepeated(int keyCode)
	{
		onKeyRepeated(mapKey(keyCode));
	}

	public final void keyReleased(int keyCode)
	{
		onKeyReleased(mapKey(keyCode));
	}
	
	public void onKeyPressed(int key)
	{
	}
	
	public void onKeyRepeated(int key)
	{
	}
	
	public void onKeyReleased(int key)
	{
	}

	public final void showOn(Display display, MIDlet MIDlet)
	{
        // Makes this canvas current only if it is not already, then serviceRepaints forces the
        // pending paint to finish before returning.
        repaint();
        
        if(Display.getDisplay(MIDlet).getCurrent() != this)
        {
            display.setCurrent(this);
        }
        
        requestRepaint();
        flushRepaints();
	}
	
	public static final void drawFrame(Graphics g, Image image, int x, int y, 
			int anchor, int transform)
	{
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 
					regionTransforms[transform], x, y, anchor);
	}
	
	private int mapKey(int keyCode)
	{
		// Digits map to 0-9, star to 10, pound to 11, and codes -6 and -7 to 12 and 13; other
		// codes fall through to game actions: left 15, right 16, up 17, down 18, fire 19.
		int theKey = -1;
		switch (keyCode) {
        case Canvas.KEY_NUM0 :
        	theKey = 0;
            break;
        case Canvas.KEY_NUM1 :
        	theKey = 1;
            break;
        case Canvas.KEY_NUM2 :
        	theKey = 2;
            break;
        case Canvas.KEY_NUM3 :
        	theKey = 3;
            break;
        case Canvas.KEY_NUM4 :
        	theKey = 4;
            break;
        case Canvas.KEY_NUM5 :
        	theKey = 5;
            break;
        case Canvas.KEY_NUM6 :
        	theKey = 6;
            break;
        case Canvas.KEY_NUM7 :
        	theKey = 7;
            break;
        case Canvas.KEY_NUM8 :
        	theKey = 8;
            break;
        case Canvas.KEY_NUM9 :
        	theKey = 9;
            break;
        case Canvas.KEY_STAR :
        	theKey = 10;
            break;
        case Canvas.KEY_POUND :
        	theKey = 11;
            break;
        // left soft key
        case -6 :
        	theKey = 12;
            break;
        // right soft key
        case -7 :
        	theKey = 13;
            break;
        default:
            switch(getGameAction(keyCode)) {
            case Canvas.UP:
            	theKey = 17;
                break;
            case Canvas.RIGHT:
            	theKey = 16;
                break;
            case Canvas.DOWN:
            	theKey = 18;
                break;
            case Canvas.LEFT:
            	theKey = 15;
                break;
            case Canvas.FIRE:
            	theKey = 19;
                break;
            }

            
        }
		return theKey;
	}
}
