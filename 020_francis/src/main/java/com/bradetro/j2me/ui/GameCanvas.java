package com.bradetro.j2me.ui;

import com.bradetro.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Base canvas of MenuScreen and RaceScreen on the 128x160 screen. It turns raw key codes into
 * small game codes for the onKey hooks: digits 0-9, star 10, pound 11, soft keys 12 and 13,
 * left 15, right 16, up 17, down 18, fire 19, and -1 for anything else.
 */
public abstract class GameCanvas extends Canvas
{
	/**
	 * drawFrame indexes this by its transform argument, so that argument must be 0 to 11.
	 */
	public static int[] regionTransforms = { 0, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR,
        Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90 };

	static SoundPlayer sound = null;

	/**
	 * The key this canvas saw pressed. A release is handed on only for it: the host sends the
	 * release to the screen that is current by then, so the right soft key that pauses a race
	 * would otherwise act as Back on the menu the pause shows.
	 */
	private int pressedKey = Integer.MIN_VALUE;

	public GameCanvas(FrancisMidlet midlet)
	{
		setFullScreenMode(true);
		// One player serves every canvas; it reads the sound pack once.
		if (sound == null)
			sound = new SoundPlayer();
	}

	public static final void playSound(int num)
	{
		if (FrancisMidlet.soundOn)
			sound.playTrack(num);
	}

	public static final void stopSound()
	{
		sound.stop();
	}

	public final void requestRepaint()
	{
		repaint(0, 0, 128, 160);
	}

	public final void flushRepaints()
	{
		serviceRepaints();
	}

	public final void keyPressed(int keyCode)
	{
		pressedKey = keyCode;
		onKeyPressed(mapKey(keyCode));
	}

	public final void keyRepeated(int keyCode)
	{
		onKeyRepeated(mapKey(keyCode));
	}

	public final void keyReleased(int keyCode)
	{
		if (keyCode != pressedKey)
			return;
		pressedKey = Integer.MIN_VALUE;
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

	public final void showOn(Display display, MIDlet midlet)
	{
        repaint();
        if (Display.getDisplay(midlet).getCurrent() != this)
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
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			return keyCode - Canvas.KEY_NUM0;
		switch (keyCode) {
        case Canvas.KEY_STAR:
        	return 10;
        case Canvas.KEY_POUND:
        	return 11;
        // left and right soft keys
        case -6:
        	return 12;
        case -7:
        	return 13;
		}
        // Game actions are looked up only for keys not matched above, so a digit key stays a
        // digit even if the device also maps it to UP.
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
        	return 17;
        case Canvas.RIGHT:
        	return 16;
        case Canvas.DOWN:
        	return 18;
        case Canvas.LEFT:
        	return 15;
        case Canvas.FIRE:
        	return 19;
        }
		return -1;
	}
}
