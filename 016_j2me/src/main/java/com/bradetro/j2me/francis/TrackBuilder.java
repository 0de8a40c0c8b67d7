package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Lets the user lay a closed loop on Track's 16x16 grid. Each arrow (or 2, 4, 6, 8) lays the piece
 * of the cursor's cell, straight or a quarter turn from the way the cursor came in, and moves the
 * cursor on; stepping back into the start cell closes the loop, and fire then keeps it. The right
 * soft key leaves without a track. The grid is drawn by RadarCanvas. build() hands the loop
 * to the race as a Track, the start cell last.
 */
public final class TrackBuilder extends Canvas {

  private Level level;
  private RadarCanvas radar;
  private MIDlet midlet;
  private boolean busy;
  private boolean active;
  private boolean closed;
  private boolean success;
  // One position byte (col << 4 | row) and one direction (0 up, 1 right, 2 down, 3 left) per
  // cell of the path; the start cell is entry 0.
  private byte[] cells = new byte[256];
  private int[] exits = new int[256];
  private byte[] pieces = new byte[256];
  private int count;

  public final void start(RaceCanvas game, MIDlet midlet, FrancisMidlet owner) {
    this.midlet = midlet;
    level = new Level();
    level.sprites = game;
    level.bottomBarTile = FrancisMidlet.roadBottom;
    level.bottomBarCentre = FrancisMidlet.logo;
    level.playerX = 7;
    level.playerY = 7;
    level.tiles[7][7] = 38;
    cells[0] = (byte) (7 << 4 | 7);
    count = 1;
    radar = new RadarCanvas();
    radar.start(midlet, level);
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

  public final boolean succeeded() {
    return success;
  }

  protected final void paint(Graphics g) {
    radar.paint(g);
  }

  protected final void keyPressed(int keyCode) {
    int dir = -1;
    switch (keyCode) {
      case 50: dir = 0; break;
      case 54: dir = 1; break;
      case 56: dir = 2; break;
      case 52: dir = 3; break;
      default:
        switch (getGameAction(keyCode)) {
          case UP: dir = 0; break;
          case RIGHT: dir = 1; break;
          case DOWN: dir = 2; break;
          case LEFT: dir = 3; break;
        }
    }
    if (dir >= 0 && !closed)
      lay(dir);
    repaint();
  }

  /** Leaving acts on the release, so that the menu shown next does not get it. */
  protected final void keyReleased(int keyCode) {
    if (keyCode == -7)
      finish(false);
    else if (closed && getGameAction(keyCode) == FIRE)
      finish(true);
  }

  /**
   * Lays the cursor's cell as the piece from the way it was entered to dir and steps on, unless
   * that leaves the grid, turns back, or enters a laid cell other than the start.
   */
  private void lay(int dir) {
    int x = level.playerX + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
    int y = level.playerY + (dir == 2 ? 1 : dir == 0 ? -1 : 0);
    if (x < 0 || y < 0 || x > 15 || y > 15)
      return;
    boolean home = x == 7 && y == 7;
    if (level.tiles[y][x] != 0 && !(home && count >= 4))
      return;
    int in = count == 1 ? dir : exits[count - 2];
    if ((in + 2) % 4 == dir)
      return;
    exits[count - 1] = dir;
    pieces[count - 1] = piece(in, dir);
    level.tileInfo[level.playerY][level.playerX] = frame(in, dir) << 8;
    if (count > 1)
      level.tiles[level.playerY][level.playerX] = 1;
    level.playerX = x;
    level.playerY = y;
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
    radar.setShown(false);
    busy = false;
  }

  /** Sets the race's track to the loop laid, from the cell after the start round to the start. */
  public final void build(RaceCanvas game) {
    byte[] data = new byte[count * 2];
    for (int i = 0; i < count; i++) {
      int from = (i + 1) % count;
      data[i * 2] = cells[from];
      data[i * 2 + 1] = pieces[from];
    }
    game.trackMap = new Track(data, false);
  }
}
