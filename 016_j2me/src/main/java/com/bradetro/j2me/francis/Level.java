package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Image;

/**
 * The user track being laid on Track's 16x16 grid, as RadarCanvas draws it: a cell is laid when
 * tiles holds a value above 0 (38 marks the start cell), and bits 8-15 of tileInfo hold the frame
 * of /res/tracks.png that shows its piece.
 */
public final class Level {

  public int[][] tiles = new int[16][16];
  public int[][] tileInfo = new int[16][16];
  /** The cursor cell. */
  public int playerX;
  public int playerY;
  /** Draws the frames of the map. */
  public RaceCanvas sprites;
  public Image bottomBarTile;
  public Image bottomBarCentre;
}
