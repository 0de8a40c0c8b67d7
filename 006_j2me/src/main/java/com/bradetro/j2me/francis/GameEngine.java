package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Lets the user lay a closed loop on Track's 16x16 grid, drawn as a radar map of 14-pixel cells
 * for the 240x320 screen. Each arrow (or 2, 4, 6, 8) lays the piece of the cursor's cell, straight
 * or a quarter turn from the way the cursor came in, and moves the cursor on; stepping back into
 * the start cell closes the loop, and 5 or fire then keeps it. The right soft key leaves without a
 * track. buildTrack() hands the loop to the race as a Track, the start cell last.
 */
public final class GameEngine extends Canvas {

  /** True from start() until the loop is kept or dropped. */
  public static boolean busy;

  private MIDlet midlet;
  private Displayable previousDisplayable;
  private RaceCanvas sprites;
  private Image trackImage;
  private boolean active;
  private boolean closed;
  private boolean success;
  // A cell is laid when tiles holds a value above 0 (38 marks the start cell); bits 8-15 of
  // tileInfo hold the frame of /res/tracks.png that shows its piece.
  private int[][] tiles = new int[16][16];
  private int[][] tileInfo = new int[16][16];
  private int playerX;
  private int playerY;
  // One position byte (col << 4 | row) and one direction (0 up, 1 right, 2 down, 3 left) per
  // cell of the path; the start cell is entry 0.
  private byte[] cells = new byte[256];
  private int[] exits = new int[256];
  private byte[] pieces = new byte[256];
  private int count;

  public final void start(RaceCanvas game, FrancisMidlet midlet, FrancisMidlet owner) {
    this.midlet = midlet;
    sprites = game;
    previousDisplayable = Display.getDisplay(midlet).getCurrent();
    playerX = 7;
    playerY = 7;
    tiles[7][7] = 38;
    cells[0] = (byte) (7 << 4 | 7);
    count = 1;
    try {
      trackImage = Image.createImage("/res/tracks.png");
    }
    catch (Exception e) {
      System.out.println("LOAD ERROR - " + e);
    }
    setFullScreenMode(true);
    busy = true;
    active = true;
    Display.getDisplay(midlet).setCurrent(this);
  }

  public final boolean isBusy() {
    return busy;
  }

  public final boolean isActive() {
    return active;
  }

  public final boolean isLoaded() {
    return success;
  }

  /**
   * Keys act on release: the menu that opened this screen selects on release, so a closing key's
   * release must not reach it.
   */
  protected final void keyReleased(int keyCode) {
    int dir = -1;
    switch (keyCode) {
      case 50: dir = 0; break;
      case 54: dir = 1; break;
      case 56: dir = 2; break;
      case 52: dir = 3; break;
      case -7: finish(false); return;
      default:
        switch (getGameAction(keyCode)) {
          case UP: dir = 0; break;
          case RIGHT: dir = 1; break;
          case DOWN: dir = 2; break;
          case LEFT: dir = 3; break;
          case FIRE:
            if (closed)
              finish(true);
            return;
        }
    }
    if (dir >= 0 && !closed)
      lay(dir);
    repaint();
  }

  /**
   * Lays the cursor's cell as the piece from the way it was entered to dir and steps on, unless
   * that leaves the grid, turns back, or enters a laid cell other than the start.
   */
  private void lay(int dir) {
    int x = playerX + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
    int y = playerY + (dir == 2 ? 1 : dir == 0 ? -1 : 0);
    if (x < 0 || y < 0 || x > 15 || y > 15)
      return;
    boolean home = x == 7 && y == 7;
    if (tiles[y][x] != 0 && !(home && count >= 4))
      return;
    int in = count == 1 ? dir : exits[count - 2];
    if ((in + 2) % 4 == dir)
      return;
    exits[count - 1] = dir;
    pieces[count - 1] = piece(in, dir);
    tileInfo[playerY][playerX] = frame(in, dir) << 8;
    if (count > 1)
      tiles[playerY][playerX] = 1;
    playerX = x;
    playerY = y;
    if (home) {
      // The start cell's piece joins the last way in to the first way out.
      pieces[0] = piece(dir, exits[0]);
      closed = true;
    } else {
      cells[count++] = (byte) (x << 4 | y);
    }
  }

  /** Type byte: straight (kind 1) or quarter turn (kind 2, variant 1 to the left). */
  private static byte piece(int in, int out) {
    if (in == out)
      return (byte) (1 << 4 | in * 2);
    if (out == (in + 1) % 4)
      return (byte) (2 << 4 | in * 2);
    return (byte) (2 << 4 | 8 | ((in + 1) % 4) * 2);
  }

  /** Frame of /res/tracks.png: 0-1 straights, 2-9 the turns. */
  private static int frame(int in, int out) {
    if (in == out)
      return in & 1;
    return 2 + in * 2 + (out == (in + 1) % 4 ? 0 : 1);
  }

  private void finish(boolean keep) {
    success = keep;
    active = false;
    Display.getDisplay(midlet).setCurrent(previousDisplayable);
    busy = false;
  }

  /** Sets the race's track to the loop laid, from the cell after the start round to the start. */
  public final void buildTrack(RaceCanvas game) {
    byte[] data = new byte[count * 2];
    for (int i = 0; i < count; i++) {
      int from = (i + 1) % count;
      data[i * 2] = cells[from];
      data[i * 2 + 1] = pieces[from];
    }
    game.track = new Track(data, false);
  }

  /**
   * The map is a 16x16 grid of 14-pixel cells starting at (8, 30); the laid pieces are frames of
   * /res/tracks.png, the cursor cell is white, and the bottom strip and logo of /res/h close it.
   */
  protected final void paint(Graphics g) {
    g.setColor(0x773300);
    g.fillRect(0, 0, getWidth(), getHeight());
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        if (tiles[y][x] > 0) {
          int frame = (tiles[y][x] & 0xFF) == 38 ? 30 : (tileInfo[y][x] & 0xFF00) >> 8;
          sprites.drawFrame(g, trackImage, 8 + x * 14, 30 + y * 14, frame, 14, 14);
        }
      }
    }
    g.setColor(0xFFFFFF);
    g.fillRect(8 + playerX * 14, 30 + playerY * 14, 14, 14);
    g.setColor(0x000000);
    g.drawRect(8 + playerX * 14, 30 + playerY * 14, 14, 14);
    for (int i = 0; i < 240; i += 12) {
      if (FrancisMidlet.bottomStrip != null)
        g.drawImage(FrancisMidlet.bottomStrip, i, 300, 20);
    }
    if (FrancisMidlet.logoImage != null)
      g.drawImage(FrancisMidlet.logoImage, 120, 320, 33);
    g.setColor(0xFFFFFF);
    g.drawRect(8 - 1, 30 - 1, 224 + 1, 224 + 1);
    g.setColor(0x000000);
    g.drawString(FrancisMidlet.getString(68), 239, 319, Graphics.RIGHT | Graphics.BOTTOM);
    g.setColor(0xFFFFFF);
    g.drawString(FrancisMidlet.getString(68), 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
  }
}
