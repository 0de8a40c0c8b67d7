/*
 * Shows a five-button menu, moves a cursor with the keys and, on fire, calls the MIDlet's
 * initGame. start shows the canvas, loads the button strip from the second entry of the packed
 * select resource and starts a thread that repaints every 70 ms until finished is set. keyPressed
 * on the event thread and run on its own thread share cursor, selection and finished.
 */
package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main Select class.
 */
public final class SelectCanvas extends Canvas implements Runnable {

  private boolean finished = false;
  private int selection = 0;
  private FrancisMidlet midlet;
  private RaceCanvas sheet;
  private Image menuImage = null;
  /**
   * Index 0 to 4 into buttonPositions: 0 and 1 top row, 2 centre, 3 and 4 bottom row.
   */
  private int cursor = 0;
  // x, y pairs for each of the five buttons
  private int buttonPositions[] = { 10, 10,
                                    101, 10,
                                    56, 83,
                                    10, 153,
                                    101, 153};

  Thread thread;
  
  public final void start(FrancisMidlet midlet, RaceCanvas sheet) {
    this.midlet = midlet;
    this.sheet = sheet;
    Display.getDisplay (this.midlet).getCurrent();
    setFullScreenMode (true);
    Display.getDisplay(this.midlet).setCurrent(this);
    
    try {
      // A failure leaves menuImage null, so paint shows only the background, yet fire still
      // finishes the menu.
      sheet.packedData = sheet.loadPackedResource ("/res/select.dat");
      menuImage = Image.createImage (
                                  sheet.packedData[1],
                                  0,
                                  sheet.packedData[1].length);    
    } catch (Exception e) {
    }
   
    finished = false;
    thread = new Thread(this);
    thread.start();
  }  

  public final void refresh() {
    repaint();
  }
  
  public final void paint(Graphics g) {
    g.setColor (0, 128, 128);
    g.fillRect (0, 0, getWidth(), getHeight());
    if (menuImage != null) {
      // The strip is cut into five equal frames; frame i is drawn at pair i.
      for (int i = 0; i < 5; i++)
        sheet.drawSprite (g, menuImage, 
          buttonPositions[(i * 2)], 
          buttonPositions[(i * 2) + 1],
          i,
          menuImage.getWidth() / 5,
          menuImage.getHeight());
      g.setColor (255, 255, 255);
      // With the -1 offset and drawRect's extra pixel, the outline sits one pixel outside a 64 by
      // 41 button on each side.
      g.drawRect (buttonPositions[cursor * 2] - 1, buttonPositions[(cursor * 2) + 1] - 1, 64 + 1, 41 + 1);
    }   
  }
  
  protected final void keyPressed (int keyCode) {
    switch (keyCode) {
      case 53: // 5 = fire
      case -5: // FIRE
        // Records the choice and drops the image so it can be collected. The run loop then exits
        // and calls initGame().
        selection = cursor;
        finished = true;
        menuImage = null;
        System.gc();
        return;
      case 54: // 6 = right
      case -4: // RIGHT
        moveRight();
        return;
      case 52: // 4 = left
      case -3: // LEFT
        moveLeft();
        return;
      case 56: // 8 = down
      case -2: // DOWN
        moveDown();
        return;
      case 50: // 2 = up
      case -1: // UP
        moveUp();
        return;
    }
  }  

  public final int getSelection() {
    return selection;
  }
  
  /**
   * Up from the bottom row goes to the centre, up from the centre to button 1; keys with no
   * neighbour leave cursor unchanged.
   */
  private void moveUp() {
    switch (cursor) {
      case 2:
        cursor = 1;
        break;
      case 3:
      case 4:
        cursor = 2;
        break;
    }
  }
  
  private void moveDown() {
    switch (cursor) {
      case 0:
      case 1:
        cursor = 2;
        break;
      case 2:
        cursor = 3;
        break;
    }    
  }
  
  private void moveLeft() {
    switch (cursor) {
      case 1:
      case 4:
        cursor--;
        break;
    }      
  }
  
  private void moveRight() {
    switch (cursor) {
      case 0:
      case 3:
        cursor++;
        break;
    }      
  }  
  
  public final boolean isFinished() {
    return finished;
  }  
  
  public final void run() {
    // Keeps requesting repaints until a selection is confirmed, a frame apart: MicroEmulator's
    // event queue can lose a paint request that meets its dispatcher, which would end this thread.
    while (!isFinished()) {
      refresh();
      try {
        Thread.sleep(70);
      } catch (InterruptedException e) {
      }
    } 
      // Always true once the loop exits, so initGame runs on this thread rather than the event
      // thread.
      if (isFinished()) {
        thread = null;
        midlet.initGame();      
    }
  }  
}
