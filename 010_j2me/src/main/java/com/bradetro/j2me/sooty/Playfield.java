/*
 * Keeps eight columns of sprites for an isometric view that scrolls sideways, and paints the
 * visible part. Each column is a chain linked by forward and backward, and setStack stores its
 * head. The cursors track where the visible row window minRow..maxRow begins in each chain. moveBy
 * shifts the view and that window, rebuildBuckets turns each windowed chain into a next-linked
 * draw list, insert adds extra sprites to those lists, and paint draws the frame images and then
 * every bucket. setLevel must run before startSlide or moveBy because they read limit, and
 * buildTiles must run before paint because paint draws images.
 */
package com.bradetro.j2me.sooty;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Playfield
{
  protected int minRow;
  protected int maxRow;

  /**
   * Holds the head sprite of each column chain, set by setStack.
   */
  protected Sprite [] stacks = new Sprite [8];
  /**
   * Holds each column's position in its chain near minRow; moveBy walks it along the chain and
   * rebuildBuckets starts from it.
   */
  protected Sprite [] cursors = new Sprite [8];
  /**
   * Holds the per-column draw lists linked by next, highest row first. rebuildBuckets builds them
   * and insert extends them.
   */
  protected Sprite [] buckets = new Sprite [8];
  /**
   * A dummy head that lets rebuildBuckets append without a special first case; its next is
   * overwritten for every column.
   */
  private Sprite sentinel = new Sprite (0, 0, null, null, null, 0);

  private int offsetX;
  private int offsetY;
  /**
   * The horizontal scroll in pixels, kept between -limit and 0 by moveBy and added directly by
   * screenX.
   */
  private int scroll;
  /**
   * Holds the scroll value at the last row-window shift; moveBy compares scroll against it in
   * steps of 8 px.
   */
  private int lastScroll;
  /**
   * Holds movement the view could not scroll because it was at an edge. Moves in the opposite
   * direction must bring it back to zero before scrolling resumes.
   */
  private int carry;
  /**
   * The furthest scroll distance from 0, set by setLevel.
   */
  private int limit;
  private int level;
  private boolean rightOpen;
  private boolean leftOpen;
  private Image [] images;
  private int originY;

  public Playfield ()
  {
    reset ();
  }

  public void reset ()
  {
    offsetX = 0;
    offsetY = -48;
    scroll = 0;
    originY = -48;
    lastScroll = 0;
    carry = 0;
    rightOpen = false;
    leftOpen = true;
    limit = 0;
    minRow = 0;
    // The row window spans 20 rows.
    maxRow = 20;
  }

  /**
   * Renders three offscreen images, each cleared to black first. The first is a box of eight
   * stacks that grow from one to eight tiles, each stack 8 px right and 4 px up from the last. The
   * second mirrors it from the right edge, and the third is a strip of ten full eight-tile stacks.
   * The images are created on the first call and redrawn on later calls.
   */
  public void buildTiles (Image stackTile, Image leftCap, Image rightCap)
  {
    final int FRAME_BOX = 0;
    final int FRAME_LEFT = 1;
    final int FRAME_RIGHT = 2;

    final int TILE_WIDTH = 16;
    final int TILE_HEIGHT = 8;

    if (images == null)
    {
      images = new Image [3];
      images [FRAME_BOX] = Image.createImage (64, 91);
      images [FRAME_LEFT] = Image.createImage (24, 103);
      images [FRAME_RIGHT] = Image.createImage (64, 91);
    }

    Graphics g = images [FRAME_BOX].getGraphics ();
    g.setColor (0x000000);
    g.fillRect (0, 0, images [FRAME_BOX].getWidth (), images [FRAME_BOX].getHeight ());

    final int CAP_TOP = 27;
    final int STACK_TOP = 55;

    int boxY = STACK_TOP;
    int tileX = 0;
    int tileY = boxY;

    int capY = tileY;

    for (int i = 0; i < 8; i++)
    {
      tileY = boxY;
      // Each cap is drawn 23 px (CAP_TOP - 4) above the top of its stack.
      g.drawImage (leftCap, tileX, capY - CAP_TOP + TILE_HEIGHT / 2, Graphics.TOP
          | Graphics.LEFT);
      for (int j = 0; j <= i; j++)
      {
        g.drawImage (stackTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
        tileY += TILE_HEIGHT;
      }
      tileX += 8;
      boxY -= TILE_HEIGHT / 2;
      capY -= TILE_HEIGHT / 2;
    }

    g = images [FRAME_RIGHT].getGraphics ();
    g.setColor (0x000000);
    g.fillRect (0, 0, images [FRAME_RIGHT].getWidth (), images [FRAME_RIGHT].getHeight ());

    boxY = STACK_TOP;
    tileX = images [FRAME_RIGHT].getWidth () - TILE_WIDTH;
    tileY = boxY;

    capY = tileY;

    for (int i = 0; i < 8; i++)
    {
      tileY = boxY;
      g.drawImage (rightCap, tileX + 8, capY - CAP_TOP +
          TILE_HEIGHT / 2, Graphics.TOP | Graphics.LEFT);
      for (int j = 0; j <= i; j++)
      {
        g.drawImage (stackTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
        tileY += TILE_HEIGHT;
      }
      tileX -= 8;
      boxY -= TILE_HEIGHT / 2;
      capY -= TILE_HEIGHT / 2;
    }

    g = images [FRAME_LEFT].getGraphics ();
    g.setColor (0x000000);
    g.fillRect (0, 0, images [FRAME_LEFT].getWidth (), images [FRAME_LEFT].getHeight ());

    boxY = 39;
    // Starting at x = -8 means the first stack is clipped at the image's left edge.
    tileX = -8;
    tileY = boxY;

    for (int i = 0; i <= 9; i++)
    {
      tileY = boxY;
      g.drawImage (leftCap, tileX, tileY - CAP_TOP + TILE_HEIGHT / 2, Graphics.TOP
          | Graphics.LEFT);
      for (int j = 0; j < 8; j++)
      {
        g.drawImage (stackTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
        tileY += TILE_HEIGHT;
      }
      tileX += 8;
      boxY -= TILE_HEIGHT / 2;
    }
  }

  public void setLevel (int level)
  {
    // limit is the widest scroll distance. For example, level 12 gives 20 * 8 - 128 = 32, so
    // scroll may run from 0 to -32.
    limit = (level + 8) * 8 - 128;
    this.level = level;
  }

  /**
   * Re-centres the view on the selected sprite. scroll is first set to bring that sprite's screenX
   * to 64, then clamped, and the flags, offsets and row window are set according to which part of
   * the range the result falls in.
   */
  public void startSlide (Sprite selected)
  {
    offsetX = 0;
    scroll = 0;
    lastScroll = 0;
    carry = 0;
    rightOpen = false;
    leftOpen = false;
    offsetY = -48;
    originY = -48;
    minRow = -1;
    maxRow = 19;

    for (int i = 0; i < 8; i++)
    {
      cursors [i] = stacks [i];
    }

    // screenX reads scroll, which was zeroed above, so this uses the sprite's unscrolled x.
    scroll = 64 - screenX (selected);

    if ((scroll % 2) == 1)
    {
      scroll--;
    }

    // Past the left edge, half the overshoot goes into carry. For example, an unscrolled x of 40
    // gives scroll 24, so carry becomes -12 and scroll 0.
    if (scroll > 0)
    {
      carry = -scroll / 2;
      scroll = 0;
      leftOpen = true;
    }
    else if (scroll < -limit)
    {
      // Past the right edge, the view is pinned at -limit with the right frame shown, and half the
      // overshoot is stored in carry as a positive value.
      carry = -(scroll + limit) / 2;
      scroll = -limit;
      lastScroll = scroll;
      originY -= scroll / 2;
      offsetX = -136;
      offsetY -= offsetX / 2;
      rightOpen = true;
      // Sets the row window for the right end; level 12 gives maxRow 21 and minRow 0.
      maxRow = level + 8 + 1;
      minRow = maxRow - 20 - 1;
    }
    else if (scroll >= -64)
    {
      // Near the left end, the frame offset follows scroll directly. The window starts three rows
      // before -offsetX / 8, so scroll -40 gives rows 2 to 22.
      leftOpen = true;
      offsetX = scroll;
      offsetY -= offsetX / 2;
      originY = offsetY;

      minRow = -offsetX / 8 - 3;
      maxRow = minRow + 20;
      lastScroll = scroll;
    }
    else if (scroll <= -(limit - 64))
    {
      // Near the right end, extra is the distance still left before -limit; it is added to the
      // right-end offsetX of -136.
      int extra = scroll + limit;
      lastScroll = scroll;
      originY -= scroll / 2;
      offsetX = -136;
      offsetX += extra;
      offsetY -= offsetX / 2;
      rightOpen = true;
      minRow = -scroll / 8 - 3;
      maxRow = minRow + 20;
    }
    else
    {
      // In the middle range, the offsets take fixed values and only originY follows scroll.
      originY -= scroll / 2;
      offsetX = -76;
      offsetY = -10;
      minRow = -scroll / 8 - 3;
      maxRow = minRow + 20;
      lastScroll = scroll;
    }
  }

  public void setStack (int column, Sprite top)
  {
    // Both references are dropped before System.gc, so the old chain is no longer reachable from
    // this column while the collector runs.
    stacks [column] = null;
    cursors [column] = null;
    System.gc ();
    stacks [column] = top;
    cursors [column] = top;
  }

  public void paint (Graphics g)
  {
    // Draws the strip image six times, each 24 px right and 12 px up, before the end frames and
    // sprites, so those are drawn over it.
    int x = offsetX + 64;

    int y = offsetY + 60 + 8 - 27;

    for (int c = 0; c < 6; c++)
    {
      g.drawImage (images [1], x, y, Graphics.TOP | Graphics.LEFT);
      x += 24;
      y -= 12;
    }

    // Only one end frame is drawn, and leftOpen is checked first.
    if (leftOpen)
    {
      g.drawImage (images [0], offsetX,
          offsetY + 72 + 8 - 27, Graphics.TOP
              | Graphics.LEFT);
    }
    else if (rightOpen)
    {
      g.setColor (0x000000);
      // The right frame is drawn 4 px lower, with an 8x4 black block filling the gap above it.
      g.fillRect (offsetX + 64 + 144 - 8, offsetY + 8 - 27, 8, 4);
      g.drawImage (images [2], offsetX + 64 + 144 - 8, offsetY + 8 + 4 - 27,
          Graphics.TOP | Graphics.LEFT);
    }

    for (int c = 0; c < 8; c++)
    {
      Sprite tile = buckets [c];
      while (tile != null)
      {
        int tilex = screenX (tile);
        int tiley = screenY (tile);
        // Culls against a 128x128 screen; the margins of 26 and 38 px let sprites that start left
        // of or above the screen still show in part.
        if (tilex > -26
            && tilex < 128 && tiley > -38
            && tiley < 128)
        {
          if (tile.image != null)
          {
            g.drawImage (tile.image, tilex, tiley, Graphics.TOP | Graphics.LEFT);
          }
          else if (tile.animation != null)
          {
            // Animated sprites pick their frame from getX, which adds a walker's frame counter to
            // baseX.
            tile.animation.drawFrame (tile.getX (), g, tilex, tiley, Graphics.TOP | Graphics.LEFT);
          }
        }
        tile = tile.next;
      }
    }
  }

  /**
   * Scrolls speed * 2 px sideways and speed px vertically per call. It returns 3 when the view did
   * not move because it was clamped or absorbed by carry, 0 when the row window shifted, and 1
   * otherwise.
   */
  public int moveBy (int speed, boolean noCarry)
  {
    scroll -= speed * 2;
    if (scroll > 0)
    {
      scroll = 0;
      if (!noCarry)
      {
        carry += speed;
      }

      return 3;
    }
    else if (scroll < -limit)
    {
      scroll = -limit;
      if (!noCarry)
      {
        carry += speed;
      }

      return 3;
    }
    else if (carry != 0 && !noCarry)
    {
      // While carry is non-zero the view stays pinned at its edge. A scroll of exactly -(speed *
      // 2) means the previous value was 0, so that is the left edge. Each call adds speed, so
      // carry -12 with speed 2 clears after six calls.
      if (scroll == -(speed * 2))
      {
        scroll = 0;
      }
      else
      {
        scroll = -limit;
      }
      carry += speed;
      return 3;
    }

    // originY and offsetY move by half the sideways move, matching the 2:1 ratio between screenX
    // and screenY per row.
    originY += speed;

    offsetX -= speed * 2;
    offsetY += speed;

    boolean shifted = false;
    rightOpen = false;
    leftOpen = false;

    // Near either end the frame image slides with the view, and every 8 px of scroll since
    // lastScroll moves the row window by one row.
    if (scroll >= -64)
    {
      leftOpen = true;
      int delta = scroll - lastScroll;
      if (delta >= 8)
      {
        minRow--;
        maxRow--;
        lastScroll += 8;
        shifted = true;
      }
      else if (delta <= -8)
      {
        minRow++;
        maxRow++;
        lastScroll -= 8;
        shifted = true;
      }
    }
    else if (scroll <= -(limit - 64))
    {
      rightOpen = true;
      int delta = scroll - lastScroll;
      if (delta >= 8)
      {
        minRow--;
        maxRow--;
        lastScroll += 8;
        shifted = true;
      }
      else if (delta <= -8)
      {
        minRow++;
        maxRow++;
        lastScroll -= 8;
        shifted = true;
      }
    }
    else
    {
      // In the middle, the repeating strip is pulled back by one tile step (8, -4) whenever
      // offsetY leaves the range from -16 up to -12. The row window shifts to match, so the
      // offsets stay within that range.
      if (offsetY >= -12)
      {
        offsetX += 8;
        offsetY -= 4;
        minRow++;
        maxRow++;
        lastScroll -= 8;
        shifted = true;
      }
      else if (offsetY < -16)
      {
        offsetX -= 8;
        offsetY += 4;
        minRow--;
        maxRow--;
        lastScroll += 8;
        shifted = true;
      }
    }
    // After a shift, each cursor moves along its chain: forward past rows below minRow - c - 1
    // when speed is positive, otherwise back while its row is above minRow - c - 2. It stops at
    // the end of the chain.
    if (shifted)
    {
      Sprite tile;
      if (speed > 0)
      {
        for (int c = 0; c < 8; c++)
        {
          tile = cursors [c];
          if (tile != null)
          {
            while (tile.forward != null && tile.rowIndex < minRow - c - 1)
            {
              cursors [c] = tile.forward;
              tile = tile.forward;
            }
          }
        }
      }
      else
      {
        for (int c = 0; c < 8; c++)
        {
          tile = cursors [c];
          if (tile != null)
          {
            while (tile.backward != null && tile.rowIndex > minRow - c - 2)
            {
              cursors [c] = tile.backward;
              tile = tile.backward;
            }
          }
        }
      }
    }

    return shifted ? 0 : 1;
  }

  public int screenX (Sprite tile)
  {
    // Each step in column or row moves 8 px right. For example, column 2, row 3, no offset and
    // scroll -16 give 40 - 16 = 24.
    return 8 * tile.getColumn ()
        + 8 * tile.getRow () + tile.getOffsetX () +
        scroll;
  }

  public int screenY (Sprite tile)
  {
    // Each row raises the sprite by 4 px and each column lowers it by 4 px. The +48 cancels the
    // -48 start of originY, so after reset a sprite with column equal to row sits at y 64 plus its
    // offset.
    return 64 - 4 * (tile.getRow () - tile.getColumn ()) +
        tile.getOffsetY () + originY + 4 + 44;
  }

  /**
   * For each column, walks forward from the cursor to the last sprite whose row is below maxRow,
   * then links back through backward to the cursor. buckets[i] therefore lists the window from
   * highest row to lowest, the order paint draws them in.
   */
  public void rebuildBuckets ()
  {
    // reverse order is forward
    for (int i = 0; i < 8; i++)
    {
      Sprite cursor = cursors [i];
      Sprite prev = sentinel;
      int limit = maxRow;

      if (cursor != null)
      {
        while (cursor.forward != null && cursor.forward.rowIndex < limit)
        {
          cursor = cursor.forward;
        }

        prev.next = cursor;
        prev = cursor;

        // When the cursor is itself the last sprite in the window, it is the only entry. Otherwise
        // the walk back ends on the cursor, which is relinked here and terminated below.
        if (cursor != cursors [i])
        {
          while ((cursor != null) && (cursor != cursors [i]))
          {
            cursor = cursor.backward;
            prev.next = cursor;
            prev = cursor;
          }
          prev.next = cursors [i];
          prev = cursors [i];
        }
      }
      prev.next = null;
      // An empty column leaves sentinel.next null, so buckets[i] becomes null.
      buckets [i] = sentinel.next;
    }
  }

  /**
   * Adds a moving sprite to its column's draw list using getRow and getColumn, keeping rows in
   * descending order. It returns false without change when row + column / 2 lies outside minRow -
   * 3..maxRow + 2; for example, column 4 and row 10 give 12. rebuildBuckets relinks every list
   * from the column chains, so insert must be called after it.
   */
  public boolean insert (Sprite tile)
  {
    int tileRow = tile.getRow ();
    int tileColumn = tile.getColumn ();
    int tilePos = tileRow + tileColumn / 2;
    if (tilePos < minRow - 3)
    {
      return false;
    }
    if (tilePos > maxRow + 2)
    {
      return false;
    }
    Sprite bucket = buckets [tileColumn];

    if ((bucket != null) && (bucket.getRow () >= tileRow))
    {
      while ((bucket.next != null) && (bucket.next.getRow () > tileRow))
      {
        bucket = bucket.next;
      }

      // A ladder right after the insertion point, at the same row or one row lower, is stepped
      // over so the sprite is drawn after the ladder.
      if ((bucket.next != null) && (bucket.next.kind == Sprite.TILE_LADDER))
      {
        int diff = tileRow - bucket.next.getRow ();
        if ((diff == 0) || (diff == 1))
        {
          bucket = bucket.next;
        }
      }

      tile.next = bucket.next;
      bucket.next = tile;
    }
    else if ((bucket != null) && (bucket.kind == Sprite.TILE_LADDER))
    {
      int diff = tileRow - bucket.getRow ();
      if (diff == 1)
      {
        tile.next = bucket.next;
        bucket.next = tile;
      }
      else
      {
        buckets [tileColumn] = tile;
        tile.next = bucket;
      }
    }
    else
    {
      // For an empty list or a head with a lower row, the sprite becomes the head.
      buckets [tileColumn] = tile;
      tile.next = bucket;
    }
    return true;
  }
}
