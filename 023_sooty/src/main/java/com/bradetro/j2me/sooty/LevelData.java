package com.bradetro.j2me.sooty;

import com.bradetro.j2me.io.ResourceData;

/**
 * One level of /res/levels.dat, read into the names SootyGameCanvas.loadLevel uses. The layout is
 * that of the 128x128 build's LevelLoader: a 12-byte header, two bytes per tile, two tables of
 * two bytes per guard, then each guard's two routes.
 */
public class LevelData
{
  SootyGameCanvas game;

  int columns;
  int timeLimit;
  int palette;
  int tileCount;
  int guardCount;

  int doorX, doorY;
  int startX, startY;

  byte [] tileX;
  byte [] tileY;
  byte [] tileImage;

  int [] guardX;
  int [] guardY;
  int [] returnX;
  int [] returnY;

  byte [][] [] guardRoute;
  byte [][] [] returnRoute;

  boolean [] guardMode;
  boolean [] returnMode;
  boolean [] geonosian;

  LevelData (SootyGameCanvas game)
  {
    this.game = game;
  }

  /** Reads entry level-1 of the pack, so levels count from 1. */
  void load (int level)
  {
    ResourceData data = new ResourceData ("/res/levels.dat", level - 1);

    int p = 0;

    columns = data.getUnsignedByte (p++);
    // Stored in tens, so a byte of 12 gives 120.
    timeLimit = data.getUnsignedByte (p++) * 10;
    palette = data.getUnsignedByte (p++);
    tileCount = data.getUnsignedByte (p++);
    int staticCount = data.getUnsignedByte (p++);
    int dynamicCount = data.getUnsignedByte (p++);
    doorX = data.getUnsignedByte (p++);
    doorY = data.getUnsignedByte (p++);
    // Bytes 8 and 9 hold the exit's cell, which the tiles give as well.
    p += 2;
    startX = data.getUnsignedByte (p++);
    startY = data.getUnsignedByte (p++);

    guardCount = staticCount + dynamicCount;

    tileX = new byte [tileCount];
    tileY = new byte [tileCount];
    tileImage = new byte [tileCount];

    for (int i = 0; i < tileCount; i++)
    {
      int t = data.getUnsignedByte (p++);
      // The low 3 bits are the lane and the upper 5 bits the image.
      tileX [i] = (byte)(t & 0x07);
      tileY [i] = (byte)data.getUnsignedByte (p++);
      tileImage [i] = (byte)(t >> 3);
    }

    guardX = new int [guardCount];
    guardY = new int [guardCount];
    returnX = new int [guardCount];
    returnY = new int [guardCount];
    geonosian = new boolean [guardCount];
    guardMode = new boolean [guardCount];
    returnMode = new boolean [guardCount];

    for (int i = 0; i < guardCount; i++)
    {
      // Bits 0-2 hold the lane, bit 3 marks a geonosian, and bit 4 adds a closing step.
      int k = data.getUnsignedByte (p++);
      guardX [i] = (k & 0x07);
      guardMode [i] = (k & 0x10) != 0;
      guardY [i] = data.getUnsignedByte (p++);
      geonosian [i] = (k & 0x08) != 0;
    }

    for (int i = 0; i < guardCount; i++)
    {
      int d = data.getUnsignedByte (p++);
      returnX [i] = (d & 0x07);
      returnMode [i] = (d & 0x10) != 0;
      returnY [i] = data.getUnsignedByte (p++);
    }

    guardRoute = new byte [guardCount] [] [];
    returnRoute = new byte [guardCount] [] [];

    for (int i = 0; i < guardCount; i++)
    {
      // The high nibble is the first route's step count and the low nibble the second's.
      int counts = data.getUnsignedByte (p++);
      guardRoute [i] = readRoute (data, p, counts >> 4, guardMode [i]);
      p += counts >> 4;
      returnRoute [i] = readRoute (data, p, counts & 0x0f, returnMode [i]);
      p += counts & 0x0f;
    }
  }

  /**
   * Each byte packs two signed 4-bit steps, high nibble first. A closing step cancels the sum, so
   * the route ends where it began.
   */
  private static byte [][] readRoute (ResourceData data, int p, int size, boolean close)
  {
    byte [][] route = new byte [size + (close ? 1 : 0)] [2];
    byte sumX = 0;
    byte sumY = 0;
    for (int j = 0; j < size; j++)
    {
      int s = data.getUnsignedByte (p++);
      route [j] [0] = (byte)((byte)s >> 4);
      route [j] [1] = (byte)((byte)(s << 4) >> 4);
      sumX += route [j] [0];
      sumY += route [j] [1];
    }
    if (close)
    {
      route [size] [0] = (byte)-sumX;
      route [size] [1] = (byte)-sumY;
    }
    return route;
  }
}
