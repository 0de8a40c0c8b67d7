/*
 * Scrolls an isometric playfield sideways and draws it. scroll and centerOn move a horizontal
 * offset held within [-range, 0], and keep a 14-row window (cursor to limit) and the per-lane
 * cursor sprites in step with it. rebuildLanes turns the eight lane chains, reached through
 * laneCursors, into back-to-front draw lists in visibleLanes. insert adds single sprites to those
 * lists, and paint draws the pre-rendered backdrop frames and then each list. createFrames must
 * run before paint, and setSlots before centering or scrolling, because range starts at 0.
 */
package com.bradetro.j2me.sooty;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scroller {

    private Image frames[];
    private Sprite head;
    /**
     * First row of the visible window; limit is the row past its end, and the two usually stay 14
     * apart.
     */
    protected int cursor;
    protected int limit;
    /**
     * Position of the backdrop frames. In the middle zone it only moves within one cell before
     * jumping back.
     */
    private int bodyX;
    private int bodyY;
    /**
     * Horizontal scroll offset, kept between -range and 0, and changed by 2 per unit of dir.
     */
    private int scrollPos;
    /**
     * scrollPos at the last whole-cell step. Once scrollPos is 8 away from it, cursor and limit
     * shift by one row.
     */
    private int anchorPos;
    /**
     * Scroll units pushed past an edge. While it is nonzero and scrolling is not blocked, movement
     * works it off instead of moving the view.
     */
    private int overflow;
    private int range;
    private int slots;
    private boolean rightOpen;
    private boolean leftOpen;
    /**
     * Vertical offset added by yOf. It moves one unit per dir while scrollPos moves two, which
     * gives the 2:1 isometric slope.
     */
    private int rowOffset;
    /**
     * First sprite of each of the eight lanes. laneCursors holds the sprite nearest the window
     * start for each lane, and visibleLanes holds the draw lists.
     */
    protected Sprite baseLanes[] = new Sprite[8];
    protected Sprite laneCursors[] = new Sprite[8];
    protected Sprite visibleLanes[] = new Sprite[8];

    public Scroller() {
        head = new Sprite(0, 0, null, null, null, 0);
        reset();
    }

    public void reset() {
        bodyX = 0;
        bodyY = -68;
        scrollPos = 0;
        rowOffset = -68;
        anchorPos = 0;
        overflow = 0;
        rightOpen = false;
        leftOpen = true;
        range = 0;

        cursor = 0;
        limit = 14;
    }

    // Pre-renders the left edge, middle and right edge frames from the block tile.
    public void createFrames(Image block, Image fuzz, Image badge) {
        int y;
        int rowY, side;
        int rowX;
        int xPos;

        // The images are allocated only once, but all three are cleared and redrawn on every call.
        if (frames == null) {
            frames = new Image[3];
            frames[0] = Image.createImage(64, 64);
            frames[1] = Image.createImage(56, 92);
            frames[2] = Image.createImage(64, 64);
        }

        Graphics g = frames[0].getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, frames[0].getWidth(), frames[0].getHeight());
        y = 28;
        rowX = y;
        rowY = 0;
        // The left edge is a staircase: column n holds n+1 blocks and starts 4 pixels higher than
        // the column before. rowY is the x coordinate here.
        for (side = 0; side < 8; side++) {
            xPos = y;
            for (int r = 0; r <= side; r++) {
                g.drawImage(block, rowY, xPos, 20);
                xPos += 8;
            }
            rowY += 8;
            y -= 4;
        }

        g = frames[2].getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, frames[2].getWidth(), frames[2].getHeight());
        y = 28;
        xPos = y;
        // The right edge mirrors the left, starting at x = 64 - 16 = 48 and stepping 8 to the
        // left.
        rowY = frames[2].getWidth() - 16;
        for (side = 0; side < 8; side++) {
            rowX = y;
            for (int r = 0; r <= side; r++) {
                g.drawImage(block, rowY, rowX, 20);
                rowX += 8;
            }
            rowY -= 8;
            y -= 4;
        }

        g = frames[1].getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, frames[1].getWidth(), frames[1].getHeight());
        y = 28;
        rowX = y;
        // The middle frame has eight full columns of 8 blocks. It starts at x = -8, so the first
        // column is half clipped.
        rowY = -8;
        for (side = 0; side <= 7; side++) {
            xPos = y;
            for (int r = 0; r < 8; r++) {
                g.drawImage(block, rowY, xPos, 20);
                xPos += 8;
            }
            rowY += 8;
            y -= 4;
        }
    }

    public void setSlots(int count) {
        // With count 20, range = 28 * 8 - 96 = 128, so scrollPos can run from 0 down to -128.
        range = (count + 8) * 8 - 96;
        slots = count;
    }

    public void centerOn(Sprite newLeft) {
        bodyX = 0;
        scrollPos = 0;
        anchorPos = 0;
        overflow = 0;
        rightOpen = false;
        leftOpen = false;

        bodyY = -68;
        rowOffset = bodyY;

        cursor = -1;
        limit = 13;
        for (int i = 0; i < 8; i++)
            laneCursors[i] = baseLanes[i];

        // scrollPos is 0 here, so xOf returns the sprite's unscrolled x.
        scrollPos = 40 - xOf(newLeft);

        scrollPos = scrollPos + (newLeft.getColumn() - 4) * 4;
        // Java's % keeps the sign, so only a positive odd value is lowered. Positive values then
        // take the left-overflow branch, where halving is exact.
        if (scrollPos % 2 == 1)
            --scrollPos;

        if (scrollPos > 0) {
            overflow = -scrollPos / 2;
            scrollPos = 0;
            leftOpen = true;
            return;
        }

        if (scrollPos < -range) {
            overflow = -(scrollPos + range) / 2;
            scrollPos = -range;
            anchorPos = scrollPos;
            rowOffset -= scrollPos / 2;
            // At the right end bodyX is -136, so bodyY becomes -68 + 68 = 0.
            bodyX = -136;
            bodyY -= bodyX / 2;
            rightOpen = true;

            limit = (slots + 8) + 1;
            cursor = limit - 14 - 1;
            return;
        }

        // Left zone. For example, scrollPos = -40 gives bodyX = -40, bodyY = -68 + 20 = -48,
        // cursor = 5 - 3 = 2 and limit = 16.
        if (scrollPos >= -64) {
            leftOpen = true;
            bodyX = scrollPos;
            bodyY -= bodyX / 2;
            rowOffset = bodyY;
            cursor = -bodyX / 8;
            --cursor;
            --cursor;
            --cursor;
            limit = cursor + 14;
            anchorPos = scrollPos;
            return;
        }

        if (scrollPos <= -(range - 64)) {
            int t = scrollPos + range;
            anchorPos = scrollPos;
            rowOffset -= scrollPos / 2;
            bodyX = -136;
            bodyX += t;
            bodyY -= bodyX / 2;
            rightOpen = true;
            cursor = -(scrollPos) / 8;
            --cursor;
            --cursor;
            --cursor;
            limit = cursor + 14;
            return;
        }

        // Middle zone: the backdrop sits at a fixed phase, and only the row window follows
        // scrollPos.
        rowOffset -= scrollPos / 2;
        bodyX = -68;
        bodyY = -34;
        cursor = -(scrollPos) / 8;
        --cursor;
        --cursor;
        --cursor;
        limit = cursor + 14;
        anchorPos = scrollPos;
    }

    public void replaceLane(int col, Sprite block) {
        baseLanes[col] = null;
        laneCursors[col] = null;
        // Both slots are cleared before System.gc() so the old chain is no longer reachable
        // through this object when collection is requested.
        System.gc();
        baseLanes[col] = block;
        laneCursors[col] = block;
    }

    public void paint(Graphics g) {
        int x = bodyX + 64;
        // The middle frame is drawn twice. The second copy is 56 to the right and 28 higher,
        // matching the 8:4 slope per cell.
        int y = bodyY + 28 + 8;
        y = y - 0;
        int i;
        for (i = 0; i < 2; i++) {
            g.drawImage(frames[1], x, y, 20);
            x += 56;
            y -= 28;
        }

        if (leftOpen) {
            g.drawImage(frames[0], bodyX, bodyY + 56 + 8, 20);
        } else if (rightOpen) {
            g.setColor(0);
            g.fillRect(bodyX + 64 + 112 - 8, bodyY + 8, 8, 4);
            g.drawImage(frames[2], bodyX + 64 + 112 - 8, bodyY + 8 + 4, 20);
        }

        for (i = 0; i < 8; i++) {
            Sprite lane = visibleLanes[i];
            while (lane != null) {
                int sx = xOf(lane);
                int sy = yOf(lane);

                // Sprites are drawn only when their top-left corner is inside the window x in
                // (-26, 96) and y in (-38, 65). Anchor 20 is TOP|LEFT.
                if (sx > -26 && sx < 96 && sy > -38 && sy < 65) {
                    if (lane.image != null) {
                        g.drawImage(lane.image, sx, sy, 20);
                    } else if (lane.animation != null) {
                        lane.animation.drawFrame(lane.getX(), g, sx, sy, 20);
                    }
                }
                lane = lane.next;
            }
        }
    }

    // Returns 3 when clamped at an edge, 0 when a whole cell was crossed, 1 otherwise.
    public int scroll(int dir, boolean block) {
        // The step is applied first and then clamped, so a step that crosses an edge is cut off at
        // the edge.
        scrollPos -= dir * 2;

        if (scrollPos > 0) {
            scrollPos = 0;
            if (!block)
                overflow += dir;
            return 3;
        }

        if (scrollPos < -range) {
            scrollPos = -range;
            if (!block)
                overflow += dir;
            return 3;
        }

        if (overflow != 0 && !block) {
            // scrollPos equal to -(dir * 2) means it was 0 before the step, so the view snaps back
            // to the left edge. Otherwise it snaps back to the right edge.
            if (scrollPos == -(dir * 2))
                scrollPos = 0;
            else
                scrollPos = -range;
            overflow += dir;
            return 3;
        }

        rowOffset = rowOffset + dir;
        bodyX -= dir * 2;
        bodyY += dir;
        boolean cellShifted = false;

        rightOpen = false;
        leftOpen = false;
        if (scrollPos >= -64) {
            leftOpen = true;
            int dist = scrollPos - anchorPos;
            if (dist >= 8) {
                --cursor;
                --limit;
                anchorPos += 8;
                cellShifted = true;
            } else if (dist <= -8) {
                ++cursor;
                ++limit;
                anchorPos -= 8;
                cellShifted = true;
            }
        } else if (scrollPos <= -(range - 64)) {
            rightOpen = true;
            int dist = scrollPos - anchorPos;
            if (dist >= 8) {
                --cursor;
                --limit;
                anchorPos += 8;
                cellShifted = true;
            } else if (dist <= -8) {
                ++cursor;
                ++limit;
                anchorPos -= 8;
                cellShifted = true;
            }
        } else {
            // In the middle zone bodyY is kept within [-36, -32]. For example, from -34 two steps
            // of dir = 1 reach -32, which moves the backdrop back by one cell to (bodyX + 8, -36)
            // and advances the window.
            if (bodyY >= -32) {
                bodyX += 8;
                bodyY -= 4;
                ++cursor;
                ++limit;
                anchorPos -= 8;
                cellShifted = true;
            } else if (bodyY < -36) {
                bodyX -= 8;
                bodyY += 4;
                --cursor;
                --limit;
                anchorPos += 8;
                cellShifted = true;
            }
        }

        if (cellShifted) {
            Sprite lane;
            if (dir > 0) {
                for (int i = 0; i < 8; i++) {
                    lane = laneCursors[i];
                    if (lane != null) {
                        // Each lane is offset by its index, so lane i advances until its rowIndex
                        // reaches cursor - i - 1 or its chain ends.
                        while (lane.forward != null && lane.rowIndex < cursor - i - 1) {
                            lane = lane.forward;
                            laneCursors[i] = lane;
                        }
                    }
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    lane = laneCursors[i];
                    if (lane != null) {
                        while (lane.backward != null && lane.rowIndex > cursor - i - 2) {
                            lane = lane.backward;
                            laneCursors[i] = lane;
                        }
                    }
                }
            }
        }

        return cellShifted ? 0 : 1;
    }

    public int xOf(Sprite block) {
        int x, y;

        // Isometric projection: x = (row + col) * 8 + offsetX + scrollPos. For example, row 2, col
        // 1 gives 24 + offsetX + scrollPos.
        y = block.getRow() + block.getColumn();
        x = y << 3;
        x = x + block.getOffsetX();
        x = x + scrollPos;

        return x;
    }

    public int yOf(Sprite block) {
        int x, y;

        x = block.getRow() - block.getColumn();
        // y falls 4 pixels for each row of (row - col). The constant 28 + 4 + 64 moves it into
        // screen space along with rowOffset.
        y = 28 - (x << 2);
        y = y + block.getOffsetY();
        y += rowOffset;

        y += 4;
        y += 64;

        return y;
    }

    // Rebuilds each lane's draw list from the cursor sprite, back to front.
    public void rebuildLanes() {
        // head is a shared sentinel, so the first link needs no special case. An empty lane leaves
        // head.next null.
        for (int i = 0; i < 8; i++) {
            Sprite lane = laneCursors[i];
            Sprite prev = head;
            int lim = limit;
            Sprite start = lane;
            if (lane != null) {
                // Walk forward to the last sprite below limit, then link backward to the cursor
                // sprite, so the list runs from highest row to lowest.
                while (lane.forward != null && lane.forward.rowIndex < lim)
                    lane = lane.forward;
                prev.next = lane;
                prev = lane;
                if (lane != start) {
                    while (lane != start && lane != null) {
                        lane = lane.backward;
                        prev.next = lane;
                        prev = lane;
                    }
                    prev.next = start;
                    prev = start;
                }
            }
            prev.next = null;
            visibleLanes[i] = head.next;
        }
    }

    public boolean insert(Sprite block) {
        int row = block.getRow();
        int col = block.getColumn();
        // The window test uses row plus half the column, and allows a margin of 3 before cursor
        // and 2 past limit.
        int d = row + col / 2;
        if (d < cursor - 3)
            return false;
        if (d > limit + 2)
            return false;
        Sprite prev = visibleLanes[col];
        // The lists are ordered by descending row. The block goes after the last sprite whose row
        // is greater than its own.
        if (prev != null && prev.getRow() >= row) {
            while (prev.next != null && prev.next.getRow() > row)
                prev = prev.next;
            // A kind 5 sprite with the same row, or one row less, is stepped past so the block
            // follows it.
            if (prev.next != null && prev.next.kind == 5) {
                int b = row - prev.next.getRow();
                if (b == 0 || b == 1)
                    prev = prev.next;
            }
            block.next = prev.next;
            prev.next = block;
        } else {
            // A block one row in front of a kind 5 head goes after that head instead of becoming
            // the new head.
            if (prev != null && prev.kind == 5) {
                if (row - prev.getRow() == 1) {
                    block.next = prev.next;
                    prev.next = block;
                } else {
                    visibleLanes[col] = block;
                    block.next = prev;
                }
            } else {
                visibleLanes[col] = block;
                block.next = prev;
            }
        }
        return true;
    }
}
