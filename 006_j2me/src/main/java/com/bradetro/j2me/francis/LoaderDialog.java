/*
 * Shows /res/orange.png full screen over whatever screen was current, while a worker thread counts
 * in a loop until an accepted key sets the finished flag, then puts the saved screen back. start
 * records the MIDlet and previous screen that run() later uses.
 */
package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Operator promo screen: shows /res/orange.png until a key dismisses it, then the previous screen.
 */
public final class LoaderDialog extends Canvas implements Runnable {

  public Thread thread;
  MIDlet midlet;
  // volatile: run() spins on it, and the host's JIT would otherwise never see the key's write.
  private volatile boolean finished = false;
  private Displayable previousDisplayable;
  private int counter;
  private Image logo;
  
  public final void start(MIDlet midlet, RaceCanvas sheet, int select) {
    this.midlet = midlet;
    // Saved so run() can restore it once the loop ends.
    this.previousDisplayable = Display.getDisplay (this.midlet).getCurrent();
    try {
      // A load failure is swallowed, leaving logo null.
      this.logo = Image.createImage ("/res/orange.png");
    } catch (Exception e) {
    }
    setFullScreenMode (true);
    thread = new Thread( this );
    thread.setPriority (Thread.NORM_PRIORITY);
    thread.start();
    Display.getDisplay(this.midlet).setCurrent(this);
    counter = 0;
  }
  
  protected final void paint (Graphics g) {
    g.drawImage(logo, 0, 0, 0);
  } 
  
  public final void run() {
    // Each pass increments counter, and keyPressed only accepts a dismissal once counter exceeds
    // 100.
    while (!finished) {
      counter++;
    }
    Display.getDisplay (midlet).setCurrent(previousDisplayable);
  }
  
  protected final void keyPressed (int keyCode) {
    System.out.println ("key pressed - " + keyCode);
    // Codes 52 and 53 are Canvas.KEY_NUM4 and KEY_NUM5, and any other code is ignored.
    switch (keyCode) {
      case 52:
      case 53:
      case -3:
      case -5:
      case -6:
      case -7:
        if (counter > 100)
          finished = true;
        break;
      default:
        break;
    }
  }    
}
