/*
 * Decodes one level record from /res/levels.dat into arrays that the game reads afterwards. load
 * reads bytes strictly in sequence through the cursor p: a twelve-byte header, two bytes per tile,
 * two bytes per entity for a first position, the same again for a second, and then, for each
 * entity, a count byte followed by its packed frame and move deltas. Every array is replaced on
 * each load, so data from the previous level is dropped.
 */
package com.bradetro.j2me.sooty;

import com.bradetro.j2me.io.ResourceData;

public class LevelLoader
{
  GameCanvas game;

  int columns;
  int timeLimit;

  int palette;

  int tileCount;
  int totalCount;
  int staticCount;
  int dynamicCount;

  int goalCol, goalRow;
  int exitRow, exitCol;
  int playerCol;
  int playerRow;

  byte [] tileCols;
  byte [] tileRows;
  byte [] tileGroups;

  int [] guardCols;
  int [] guardRows;
  int [] backupCols;
  int [] backupRows;

  byte [][] [] frames;
  byte [][] [] moves;

  boolean [] loopA;
  boolean [] loopB;
  boolean [] hasTail;

  LevelLoader (GameCanvas game)
  {
    this.game = game;
  }

  void load (int level)
  {
    // Levels are numbered from 1, so the record index passed to ResourceData is level - 1.
    ResourceData data = new ResourceData ("/res/levels.dat", level - 1);

    int p = 0;

    columns = data.getUnsignedByte (p++);
    // The time limit is stored in units of ten, so a stored byte of 12 gives a timeLimit of 120.
    timeLimit = data.getUnsignedByte (p++) * 10;

    palette = data.getUnsignedByte (p++);

    tileCount = data.getUnsignedByte (p++);
    staticCount = data.getUnsignedByte (p++);
    dynamicCount = data.getUnsignedByte (p++);

    goalCol = data.getUnsignedByte (p++);
    goalRow = data.getUnsignedByte (p++);
    // The exit pair is stored row first, the reverse of the goal and player pairs.
    exitRow = data.getUnsignedByte (p++);
    exitCol = data.getUnsignedByte (p++);
    playerCol = data.getUnsignedByte (p++);
    playerRow = data.getUnsignedByte (p++);

    // The per-entity arrays below hold static and dynamic entries together, totalCount of each.
    totalCount = staticCount + dynamicCount;

    tileCols = new byte [tileCount];
    tileRows = new byte [tileCount];
    tileGroups = new byte [tileCount];

    for (int i = 0; i < tileCount; i++)
    {
      int t = data.getUnsignedByte (p++);
      // The low 3 bits are the column and the upper 5 bits the group.
      tileCols [i] = (byte)(t & 0x07);
      tileRows [i] = (byte)data.getUnsignedByte (p++);
      tileGroups [i] = (byte)(t >> 3);
    }

    guardCols = new int [totalCount];
    guardRows = new int [totalCount];
    backupCols = new int [totalCount];
    backupRows = new int [totalCount];
    hasTail = new boolean [totalCount];
    loopA = new boolean [totalCount];
    loopB = new boolean [totalCount];

    for (int i = 0; i < totalCount; i++)
    {
      // Bits 0-2 hold the column, bit 3 the tail flag, and bit 4 adds a closing frame step.
      int k = data.getUnsignedByte (p++);
      guardCols [i] = (k & 0x07);
      loopA [i] = (k & 0x10) != 0;
      guardRows [i] = data.getUnsignedByte (p++);
      hasTail [i] = (k & 0x08) != 0;
    }

    // The second position table uses the same two-byte layout, but here bit 4 adds a closing step
    // to moves instead of frames.
    for (int i = 0; i < totalCount; i++)
    {
      int d = data.getUnsignedByte (p++);
      backupCols [i] = (d & 0x07);
      loopB [i] = (d & 0x10) != 0;
      backupRows [i] = data.getUnsignedByte (p++);
    }

    frames = new byte [totalCount] [] [];
    moves = new byte [totalCount] [] [];

    byte sumX = 0;
    byte sumY = 0;

    for (int i = 0; i < totalCount; i++)
    {
      int counts = data.getUnsignedByte (p++);
      // The high nibble counts frame deltas and the low nibble counts move deltas, so each list
      // stores at most 15 steps plus the optional closing one.
      int sizeA = counts >> 4;
      int sizeB = counts & 0x0f;

      frames [i] = new byte [sizeA + (loopA [i] ? 1 : 0)] [2];
      moves [i] = new byte [sizeB + (loopB [i] ? 1 : 0)] [2];

      sumX = 0;
      sumY = 0;

      for (int j = 0; j < sizeA; j++)
      {
        int f = data.getUnsignedByte (p++);
        // Each byte packs a signed 4-bit x in the high nibble and a signed 4-bit y in the low
        // nibble. Setting the top bits sign-extends any nibble with bit 3 set, so 0xF1 becomes x =
        // -1, y = 1.
        frames [i] [j] [0] = (byte)(f >> 4);
        frames [i] [j] [1] = (byte)(f & 0x0f);
        if ((frames [i] [j] [0] & 0x08) != 0)
        {
          frames [i] [j] [0] |= 0xf0;
        }
        if ((frames [i] [j] [1] & 0x08) != 0)
        {
          frames [i] [j] [1] |= 0xf0;
        }
        sumX += frames [i] [j] [0];
        sumY += frames [i] [j] [1];
      }
      // The closing step is the negated sum, so the whole list adds up to zero and replaying it
      // returns to the start. For example, deltas (1, 0) and (1, 2) get a closing step of (-2,
      // -2).
      if (loopA [i])
      {
        frames [i] [sizeA] [0] = (byte)-sumX;
        frames [i] [sizeA] [1] = (byte)-sumY;
      }

      sumX = 0;
      sumY = 0;

      // Move deltas use the same nibble decoding and closing step as frames, controlled by loopB
      // instead of loopA.
      for (int j = 0; j < sizeB; j++)
      {
        int m = data.getUnsignedByte (p++);
        moves [i] [j] [0] = (byte)(m >> 4);
        moves [i] [j] [1] = (byte)(m & 0x0f);
        if ((moves [i] [j] [0] & 0x08) != 0)
        {
          moves [i] [j] [0] |= 0xf0;
        }
        if ((moves [i] [j] [1] & 0x08) != 0)
        {
          moves [i] [j] [1] |= 0xf0;
        }
        sumX += moves [i] [j] [0];
        sumY += moves [i] [j] [1];
      }
      if (loopB [i])
      {
        moves [i] [sizeB] [0] = (byte)-sumX;
        moves [i] [sizeB] [1] = (byte)-sumY;
      }
    }
  }
}
