/*
 * Holds one drawable object: its place in a column chain (forward, backward), its link in a draw
 * list (next), an image or animation sheet, and pixel biases. Without a walker the sprite stays at
 * colIndex and rowIndex. With a walker, position, frame and pixel offset come from the walker, so
 * the getters must be used rather than the fields. The walker constructor links the walker back to
 * the sprite and sets its direction from the first path step, so that path needs at least one
 * entry.
 */
package com.bradetro.j2me.sooty;

import com.bradetro.j2me.graphics.TileSheet;
import javax.microedition.lcdui.Image;

public class Sprite
{
  public static final int TILE_KNIGHT = 3;
  public static final int TILE_HORSE = 4;
  public static final int TILE_LADDER = 5;

  public Sprite forward;
  public Sprite backward;
  public Sprite next;

  public int colIndex;
  public int rowIndex;

  public Image image;
  public TileSheet animation;

  public byte kind;
  public byte baseX;
  public byte biasX;
  public byte biasY;

  public Walker walker;

  public Sprite (int column, int row, Sprite forward, Sprite backward)
  {
    colIndex = column;
    rowIndex = row;
    this.forward = forward;
    this.backward = backward;
    next = null;
  }

  public Sprite (int column, int row, Sprite forward, Sprite backward, Image image, int kind)
  {
    this (column, row, forward, backward);
    this.image = image;
    animation = null;
    this.kind = (byte)kind;
    biasX = 0;
    if (image != null)
    {
      // Lifts the image so its bottom edge sits 4 px below the tile point; a 20 px high image gets
      // -16.
      biasY = (byte)(-image.getHeight () + 4);
    }
    else
    {
      biasY = 0;
    }
  }

  public Sprite (int column, int row, Sprite forward, Sprite backward,
      TileSheet animation, int baseX, int kind)
  {
    this (column, row, forward, backward);
    image = null;
    this.animation = animation;
    this.baseX = (byte)baseX;
    this.kind = (byte)kind;
    biasX = 0;
    // Animation frames are lifted the same way; horses are placed a further 2 px higher.
    biasY = (byte)(-animation.frameHeight + 4);

    if (kind == TILE_HORSE)
    {
      biasX += 0;
      biasY -= 2;
    }
  }

  public Sprite (int column, int row, Sprite forward, Sprite backward,
      TileSheet animation, int baseX, int kind, Walker walker)
  {
    this (column, row, forward, backward, animation, baseX, kind);
    this.walker = walker;
    // Walker.setDirection reads sprite, so this link must be set before the call below.
    this.walker.sprite = this;
    byte dx = this.walker.path [0] [0];
    byte dy = this.walker.path [0] [1];
    this.walker.setDirection (dx, dy);
  }

  public int getX ()
  {
    if (walker == null)
    {
      return baseX;
    }
    else
    {
      // The frame index is baseX plus the walker's frame counter, so setDirection selects the
      // frame set through baseX.
      return baseX + walker.frameCounter.current;
    }
  }

  public int getColumn ()
  {
    if (walker == null)
    {
      return colIndex;
    }
    else
    {
      // While the sprite is walking, accX adds the partial step that is not yet committed to col.
      return walker.col + walker.accX;
    }
  }

  public int getRow ()
  {
    if (walker == null)
    {
      return rowIndex;
    }
    else
    {
      return walker.row + walker.accY;
    }
  }

  public int getOffsetX ()
  {
    if (walker == null)
    {
      return biasX;
    }
    else
    {
      // Interpolates between tiles. For most sprites x = 2 * current - 2, giving -2, 0 and 2 for
      // counter values 0, 1 and 2. For knights, hold shifts the value by 4 px, giving 2 at counter
      // 0 when hold is set and -2 when it is not.
      int x;
      if (kind == TILE_KNIGHT)
      {
        x = (walker.hold ? 0 : 2);
        x -= walker.frameCounter.current;
        x--;
        x *= -2;
      }
      else
      {
        x = (1 - walker.frameCounter.current) * -2;
      }

      return (biasX + (walker.dirX + walker.dirY) * x);
    }
  }

  public int getOffsetY ()
  {

    if (walker == null)
    {
      return biasY;
    }
    else
    {
      // The vertical offset is half the horizontal one and signed by dirX - dirY, matching
      // screenY, where each row raises the sprite 4 px and each column lowers it 4 px.
      int y;
      if (kind == TILE_KNIGHT)
      {
        y = (walker.hold ? 0 : 2);
        y -= walker.frameCounter.current;
        y--;
        y *= -1;
      }
      else
      {
        y = (1 - walker.frameCounter.current) * -1;
      }

      return (biasY + (walker.dirX - walker.dirY) * y);
    }
  }

  public String toString ()
  {
    return "" + kind + " at " + colIndex + ", " + rowIndex;
  }
}
