package com.bradetro.j2me.ui;

import com.bradetro.j2me.francis.FrancisMidlet;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * Base full screen canvas for the game. Maps raw key codes to game key
 * numbers, owns the shared sound manager and wraps Nokia DirectGraphics
 * drawing helpers.
 */

public abstract class GameCanvas extends FullCanvas
{

  /**
   * DirectGraphics flip/rotation values, indexed by transform number.
   */
  public static int[] transforms = new int[]
  {
    0, 270, 180, 90,
    8192, 16654, 8372, 16474,
    16384, 8462,
    16564, 8282,
  };
  /**
   * Cache shared by all static drawing helpers. The DirectGraphics wrapper is rebuilt only when a
   * different Graphics object is passed in.
   */
  public static Graphics currentGraphics;
  public static DirectGraphics directGraphics;

  /**
   * Current screen state; key presses are ignored while it is 1 or lower.
   */
  public int screenState;

  /**
   * Instance of the sound manager.
   *
   */
  public static SoundManager soundManager = null;
	
  /**
   * Constructor
   */
  public GameCanvas(FrancisMidlet mother)
		{
    super();
    try
     {
      //
      // Probes for JSR135 by asking for the protocols supported for MIDI.
			if(Class.forName("javax.microedition.media.Manager")!=null)
			{
     		// Class.forName throws rather than returning null when the class is absent. A missing
     		// JSR135 therefore ends up in the catch below, and the returned protocol list is not
     		// used.
     		Manager.getSupportedProtocols("audio/midi");
		}		
     }
    catch (Throwable thr)
		{
     //
     // JSR135 isn't there, nothing to do.
		}
		// Runs whether or not the probe succeeded. It replaces the static sound manager, so every
		// canvas shares the most recently created one.
		initSoundManager();
		}
		/**
   * Makes a sound effect
   * @param nr tone number
   */
  public final static void playSound(int nr)
		{

    if (FrancisMidlet.soundOn)
				{
			// soundManager is static and set only in initSoundManager, so a GameCanvas must have
			// been constructed before sounds are played.
			soundManager.playTrack(nr);
				}

			}
  /**
   * Stops playing the sound
   */
  public final static void stopSound()
		{
    soundManager.releaseSound();
			}

  /**
   * Sets the device backlight
   *
   * @param level backlight level
   */
  public final static void setLights(int level)
		{
    // Nokia DeviceControl light 0 is the display backlight; level is a percentage from 0 to 100.
    DeviceControl.setLights(0, level);
			}
  /**
   * initializing sound manager
   */
  public final void initSoundManager()
		{
		soundManager = new SoundManager();
			}
  /**
   * Requests a repaint of the whole 240x320 screen.
   */
  public final void repaintScreen()
		{
    // The area is fixed at 240x320 whatever the real canvas size is.
    repaint(0, 0, 240, 320);
			}
  /**
   * Flushes repaints.
   */
  public final void flushRepaints()
		{
    serviceRepaints();
		}
  /** Forwards a key press as a game key, unless the screen state is 1 or lower. */
  public final void keyPressed(int keyCode)
  	{
    // Only presses are filtered by screenState. Repeats and releases still reach the handlers, so
    // a release can arrive without a matching press.
    if (screenState <= 1)
    	{
      return;
			}
		// Keys with no mapping arrive as -1.
		onKeyPressed(mapKeyCode(keyCode));
			}

  /** Forwards a key repeat as a game key. */
  public final void keyRepeated(int keyCode)
		{
		onKeyRepeated(mapKeyCode(keyCode));
			}

  /** Forwards a key release as a game key. */
  public final void keyReleased(int keyCode)
		{
		onKeyReleased(mapKeyCode(keyCode));
			}

  /**
   *
   * If a key is pressed.
   */
  public void onKeyPressed(int state)
		{
    }

  /**
   *
   * If a key is repeated.
   */
  public void onKeyRepeated(int state)
		{
    }

  /**
   *
   * If a key is released.
   */
  public void onKeyReleased(int state)
		{
    }

  public final void switchDisplay(Display display, MIDlet mother)
		{
    repaint();
    // setCurrent is called only when this canvas is not already shown on the midlet's display.
    if (Display.getDisplay(mother).getCurrent() != this)
			{
			display.setCurrent(this);
			System.out.println("SWITCHING DISPLAY");
			}

    repaintScreen();
    // Blocks until the pending repaints have been painted.
    flushRepaints();

    // Set lights to 100%
    setLights(100);
  			}

  public final static void drawTransformedImage(Graphics g, Image img, int x, int y, int anchor, int transform)
				{
    // Compared by reference, so the wrapper is re-fetched only when the Graphics changes.
    if (g != currentGraphics)
					{
     currentGraphics = g;
     directGraphics = DirectUtils.getDirectGraphics(g);
					}
    // transform is an index into transforms (0 to 11), not a raw DirectGraphics value; any other
    // index throws ArrayIndexOutOfBoundsException.
    directGraphics.drawImage(img, x, y, anchor, transforms[transform]);
				}

  public final static void setDrawColor(Graphics g, int argbVal)
				{
    if (g != currentGraphics)
					{
     currentGraphics = g;
     directGraphics = DirectUtils.getDirectGraphics(g);
					}
    directGraphics.setARGBColor(argbVal);
				}
  /**
   * Only refreshes the cached DirectGraphics for g.
   */
  public final static void prepareGraphics(Graphics g, int[] colorBuffer, int x_off, int[] targetBuffer, int colorLineOffset, int w, int h)
				{
    if (g != currentGraphics)
					{
     currentGraphics = g;
     directGraphics = DirectUtils.getDirectGraphics(g);
					}
				}

  /**
   * Soft keys: -6 maps to 12 and -7 to 13. Key codes 48 to 57 ('0' to '9') map to 0 to 9, '*' to
   * 10 and '#' to 11. Game actions map as left 15, right 16, up 17, down 18 and fire 19; anything
   * else maps to -1.
   */
  private int mapKeyCode(int keyCode)
				{
    int key = -1;
    switch (keyCode)
					{
     case -7:
      {
       key = 13;
       break;
					}
     case -6:
      {
       key = 12;
       break;
					}
     case 48:
      {
       key = 0;
       break;
					}
     case 49:
      {
       key = 1;
       break;
					}
     case 50:
      {
       key = 2;
       break;
					}
     case 51:
      {
       key = 3;
       break;
					}
     case 52:
      {
       key = 4;
       break;
					}
     case 53:
      {
       key = 5;
       break;
					}
     case 54:
      {
       key = 6;
       break;
					}
     case 55:
      {
       key = 7;
       break;
					}
     case 56:
      {
       key = 8;
       break;
					}
     case 57:
      {
       key = 9;
       break;
					}
     case 42:
      {
       key = 10;
       break;
					}
     case 35:
      {
       key = 11;
       break;
					}
     default:
      {
       // Digit, star and hash codes are matched first, so they keep their own numbers even if the
       // device also reports a game action for them.
       int gameAction = getGameAction(keyCode);
       switch (gameAction)
							{

							case GameCanvas.UP:
        {
         key = 17;
         break;
								}
       case GameCanvas.DOWN:
        {
         key = 18;
         break;
								}

       case GameCanvas.LEFT:
        {
         key = 15;
         break;
								}

       case GameCanvas.RIGHT:
        {
         key = 16;
         break;
								}
       case GameCanvas.FIRE:
        {
         key = 19;
         break;
								}
							}
      }
						}
    return key;
				}
			}
