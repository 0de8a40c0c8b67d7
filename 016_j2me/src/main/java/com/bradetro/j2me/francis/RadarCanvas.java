/*
 * Shows a full-screen map of the level: paint draws a 16 by 16 tile grid in 10-pixel cells, marks
 * the player's cell and adds a bottom bar with a caption. start must run first, since it stores
 * the MIDlet, the level, the bar images and the screen to return to. setActive(true) enables
 * refresh-driven repaints and shows the canvas; a key press clears the flag and restores the saved
 * screen.
 */
package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main Radar class.
 */
public final class RadarCanvas extends Canvas {  
  
  private Level level;
  private boolean radarActive = false;
  private boolean clearBackground = false;
  private MIDlet midlet;
  private Displayable previousDisplayable;
  private Image trackImage;
  private Image bottomTile;
  private Image bottomCenter;

  public final synchronized void start (MIDlet midlet, Level level) {
    this.midlet = midlet;
    this.level = level;
    // Saved before this canvas is shown, so setShown(false) puts back whatever was current when
    // start ran.
    this.previousDisplayable = Display.getDisplay(this.midlet).getCurrent();
    setFullScreenMode (true);
    clearBackground = false;
    this.bottomTile = level.bottomBarTile;
    this.bottomCenter = level.bottomBarCentre;
    try {
      this.trackImage = Image.createImage ("/res/tracks.png");
    } 
    catch (Exception e) {
      System.out.println ("LOAD ERROR - " + e);
    }
  }

  public final void setShown(boolean show) {
    if (show) {
      Display.getDisplay(midlet).setCurrent(this);
    } 
    else {
      Display.getDisplay(midlet).setCurrent(previousDisplayable);
    }
      
  }
  
  public final void refresh() {
    if (radarActive)
      repaint();
  }

  public final void setActive(boolean active) {
    this.radarActive  = active;
    if (active)
      setShown(true);
  }
    
  public final void keyPressed(int keyCode) {
    System.out.println("in radar");
    switch (keyCode) {
      // 55 is the MIDP code for the 7 key; clearing radarActive first stops refresh from
      // repainting the hidden canvas.
      case -7:
      case 55:
      // Return to previous display
        radarActive = false;
        setShown(false);
        break;
        
      default:
        break;
    }
  }

  public final void paint (Graphics g) {
    int ox = 0;
    int oy = 0;
    int xx = 0;
    int yy = 0;
    
    if (!clearBackground) {
      g.setColor (0x773300);
      g.fillRect (0, 0, getWidth(), getHeight());
    }
    
    // Cell (x, y) lands at 8 + 10x, 11 + 10y, so the grid spans x 8 to 168; zero or negative tile
    // entries stay background.
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        
        if (level.tiles[y][x] > 0) {
          int tile = level.tiles[y][x] & 0xFF;
          if (tile == 38)
            level.sprites.drawSprite (g, trackImage, 8 + (x * 10), 11 + (y * 10), 30, 10, 10);
          else {
            // Bits 8 to 15 of tileInfo pick the frame: below 31 that frame is drawn, and 30 also
            // gets frame 33 on top; 31 to 37 draw only the switch's frame, higher values nothing.
            // For example 0x1E00 gives 30, so frames 30 then 33.
            int colour = (level.tileInfo[y][x] & 0xFF00) >> 8;
            if (colour < 31)
              level.sprites.drawSprite (g, trackImage, 8 + (x * 10), 11 + (y * 10), colour, 10, 10);
            switch (colour) {
              case 30:
                level.sprites.drawSprite (g, trackImage, 8 + (x * 10), 11 + (y * 10), 33, 10, 10);
                break;
              case 34:
                level.sprites.drawSprite (g, trackImage, 8 + (x * 10), 11 + (y * 10), 31, 10, 10);
                break;
              case 35:
                level.sprites.drawSprite (g, trackImage, 8 + (x * 10), 11 + (y * 10), 31, 10, 10);
                break;
              case 36:
                level.sprites.drawSprite (g, trackImage, 8 + (x * 10), 11 + (y * 10), 37, 10, 10);
                break;
              case 33:
                level.sprites.drawSprite (g, trackImage, 8 + (x * 10), 11 + (y * 10), 33, 10, 10);
                break;
              case 37:
                level.sprites.drawSprite (g, trackImage, 8 + (x * 10), 11 + (y * 10), 34, 10, 10);
                break;
              case 32:
                level.sprites.drawSprite (g, trackImage, 8 + (x * 10), 11 + (y * 10), 33, 10, 10);
                break;
              case 31:
                level.sprites.drawSprite (g, trackImage, 8 + (x * 10), 11 + (y * 10), 31, 10, 10);
                break;
              default:
                break;
            }
          }
        }
      }
    }
    g.setColor (0xFFFFFF);
    g.fillRect (8 + (level.playerX * 10), 11 + (level.playerY * 10), 10, 10);
      
    g.setColor (0x000000);
    g.drawRect (8 + (level.playerX * 10), 11 + (level.playerY * 10), 10, 10);
        
    // Assumes a 176-pixel-wide screen: whole tiles from the left, then one right-aligned to cover
    // the remainder, e.g. a 40-pixel tile gives four at 0 to 120 plus one at 136.
    for (int i = 0; i < (176) / bottomTile.getWidth(); i ++)
      g.drawImage(bottomTile, i * bottomTile.getWidth(), 220 - bottomTile.getHeight(), 0);
    // Right hand side
    g.drawImage(bottomTile, 176 - bottomTile.getWidth(), 220 - bottomTile.getHeight(), 0);

    g.drawImage(bottomCenter, 88 - (bottomCenter.getWidth() / 2), 220 - bottomTile.getHeight(), 0);
    
    g.setColor (0xFFFFFF);
    // drawRect covers width plus one, so this frame runs from 7,10 to 169,172, one pixel outside
    // the grid.
    g.drawRect (8 - 1, 11 - 1, 161 + 1, 161 + 1);
    
    g.setColor (0x000000);
    // Black one pixel down and right, then white over it, giving a shadow.
    g.drawString (FrancisMidlet.getString(68), 175, 219, Graphics.RIGHT | Graphics.BOTTOM);

    g.setColor (0xFFFFFF);
    g.drawString (FrancisMidlet.getString(68), 174, 218, Graphics.RIGHT | Graphics.BOTTOM);    
  }
}
