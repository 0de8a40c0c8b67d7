/*
 * Moves a sprite along path, a list of (dx, dy) steps, one unit per advance: accX and accY grow by
 * the unit direction until they equal the step, then are folded into col and row and stepDone is
 * set. The caller then calls nextStep, which picks the next step, wrapping to 0 when loop is set
 * and otherwise reversing at either end. Through hold, knights only move on every second advance.
 * setDirection reads sprite, so sprite must be set before nextStep or setDirection runs.
 */
package com.bradetro.j2me.sooty;

//Controls the movement of tiles via an array of "steps"
public class Walker
{
  public Sprite sprite;

  public byte originCol;
  public byte originRow;

  public byte col;
  public byte row;

  public byte [][] path;
  public boolean loop;
  public byte step;

  public Cycler frameCounter;

  public byte direction;
  public byte dirX = 0;
  public byte dirY = 0;

  public byte accX;
  public byte accY;

  public boolean forward = true;

  public boolean hold;

  // set once the distance of the current step has been covered
  public boolean stepDone;

  public Walker (byte initialCol, byte initialRow, byte [][] path, boolean forever,
      Cycler move)
  {
    col = initialCol;
    originCol = initialCol;
    row = initialRow;
    originRow = initialRow;
    this.path = path;
    loop = forever;
    frameCounter = move;
  }

  public void reset ()
  {
    hold = false;
    stepDone = false;
    forward = true;
    accY = 0;
    accX = 0;
    col = originCol;
    row = originRow;
    step = 0;
  }

  public void advance ()
  {
    // knights only move on every other tick
    if (sprite.kind == Sprite.TILE_KNIGHT && !hold)
    {
      hold = true;
    }
    else
    {
      hold = false;

      int dir;
      if (forward)
      {
        dir = 1;
      }
      else
      {
        dir = -1;
      }

      accX += dirX;
      accY += dirY;

      // When walking back, steps are matched with their sign flipped. For example, step (0, 3)
      // walked forward needs three advances with dirY 1 before row grows by 3.
      if ((accX == dir * path [step] [0]) && (accY == dir * path [step] [1]))
      {
        // col takes the x part and row the y part, as Sprite.getColumn and getRow read them.
        col += accX;
        row += accY;
        accY = 0;
        accX = 0;

        stepDone = true;
      }
    }
  }

  public void nextStep ()
  {
    if (sprite.kind == Sprite.TILE_KNIGHT)
    {
      // hold is false after a completed step, so flipping it here makes the first advance of the
      // new step move at once.
      hold = !hold;
    }

    if (forward)
    {
      step++;
      // Without loop, a path of length 3 runs steps 0, 1, 2 forward, then 2, 1, 0 backward, then 0
      // forward again.
      if (step > path.length - 1)
      {
        if (loop)
        {
          step = 0;
        }
        else
        {
          step = (byte) (path.length - 1);
          forward = false;
        }
      }
    }
    else
    {
      step--;

      if (step < 0)
      {
        step = 0;
        forward = true;
      }
    }

    byte dirX;
    byte dirY;

    if (forward)
    {
      dirX = path [step] [0];
      dirY = path [step] [1];
    }
    else
    {
      dirX = (byte) -path [step] [0];
      dirY = (byte) -path [step] [1];
    }

    setDirection (dirX, dirY);
    stepDone = false;
  }

  /**
   * Reduces a step to a unit direction, with x taking priority over y. For knights it also selects
   * the frame set (baseX 2, 6, 4 or 0) and the pixel bias for that heading. The last branch also
   * covers a (0, 0) step.
   */
  public void setDirection (byte dx, byte dy)
  {
    // horses always use the first animation set
    if (sprite.kind == Sprite.TILE_HORSE)
    {
      sprite.baseX = 0;
    }

    if (dx > 0)
    {
      direction = 2;
      if (sprite.kind == Sprite.TILE_KNIGHT)
      {
        sprite.baseX = 2;
        sprite.biasX = -4;
        sprite.biasY = -36;
      }
      dirX = 1;
      dirY = 0;
    }
    else if (dx < 0)
    {
      direction = 3;
      if (sprite.kind == Sprite.TILE_KNIGHT)
      {
        sprite.baseX = 6;
        sprite.biasX = -8;
        sprite.biasY = -36;
      }
      dirX = -1;
      dirY = 0;
    }
    else if (dy > 0)
    {
      direction = 0;
      if (sprite.kind == Sprite.TILE_KNIGHT)
      {
        sprite.baseX = 4;
        sprite.biasX = -2;
        sprite.biasY = -36;
      }
      dirX = 0;
      dirY = 1;
    }
    else
    {
      direction = 1;
      if (sprite.kind == Sprite.TILE_KNIGHT)
      {
        sprite.baseX = 0;
        sprite.biasX = -6;
        sprite.biasY = -36;
      }
      dirX = 0;
      dirY = -1;
    }
  }
}
