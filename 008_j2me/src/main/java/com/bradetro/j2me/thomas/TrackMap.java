/*
 * Holds a tile map, paints it through a wrap-around off-screen buffer one tile larger than the
 * view on each axis, and tests sprite masks against per-tile collision masks. Setup order matters:
 * the constructor sets the screen rectangle, loadMap fixes the tile size and fills the per-type
 * tables and tile images, loadTiles reads the grid using that tile size, and initBuffer sizes and
 * allocates the buffer. In each frame, setFocus and updateCamera move the view, shiftBuffer
 * re-bases the ring buffer and marks newly exposed tiles dirty, redraw paints them, and drawBuffer
 * copies the visible part to the screen. hitTest finds the tiles under a rectangle and records up
 * to four hits.
 */
package com.bradetro.j2me.thomas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.io.BlockReader;
import com.bradetro.j2me.ui.ImageUtils;

public final class TrackMap {


    /**
     * Set to 20 by loadMap. loadTiles and initBuffer both depend on these values.
     */
    public int tileWidth;
    public int tileHeight;
    public int mapRows;
    public int mapCols;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Map pixel at the view's top-left corner, set by updateView after clamping to the map edges.
     */
    public int scrollX;
    public int scrollY;

    public Image[] tileImages;

    /**
     * Selects shortTiles over byteTiles and two-byte indexes in readIndex. The constructor sets it
     * and loadTiles overwrites it from the tile data.
     */
    public boolean wideTiles;

    public byte[][] byteTiles;
    public short[][] shortTiles;


    /**
     * Map point the view centres on, clamped into the map by setFocus.
     */
    public int focusX;
    public int focusY;

    /**
     * Lag offset subtracted from the focus; updateCamera eases it toward desiredX/desiredY.
     */
    public int viewX;
    public int viewY;

    public int desiredX;
    public int desiredY;

    /**
     * updateCamera moves the view only on every moveInterval-th call, by at most maxStep pixels
     * per axis, and only when the axis is more than deadZone pixels away from its target.
     */
    public int moveInterval = 1;
    public int maxStep = 4;
    public int frameCounter;
    public int deadZone = 4;

    public Image surface;
    public Graphics surfaceGraphics;

    /**
     * Size of the ring buffer in tiles, computed by initBuffer.
     */
    public int bufferRows;
    public int bufferCols;

    private int bufferWidth;
    private int bufferHeight;
    /**
     * Buffer pixels beyond the view on each axis. drawBuffer draws wrapped copies of the surface
     * once the offset passes this value.
     */
    private int overflowX;
    private int overflowY;

    /**
     * Buffer row and column that currently hold map tile (tileRow, tileCol); the rows and columns
     * after them wrap around.
     */
    private int bufferOffsetRow;
    private int bufferOffsetCol;

    private int prevOffsetRow;
    private int prevOffsetCol;


    /**
     * Per-type tables, indexed by a tile value masked with tileIndexMask. They hold the draw type,
     * image index, rotation and flip bits, collision kind, 20×20 mask and fill colour.
     */
    public byte[] cellTypes;
    public int[] cellImageIndex;
    public byte[] cellRotation;
    public byte[] cellKind;
    public boolean[][][] cellMasks;
    public int[] cellColors;
    public int sectionCount;


    /**
     * Map tile shown at the view's top-left corner.
     */
    public int tileRow;
    public int tileCol;

    /**
     * Indexed by buffer row and column, not by map position; redraw paints only the marked cells
     * unless told to redraw all.
     */
    public boolean[][] dirtyTiles;

    public int screenX;
    public int screenY;
    public int viewWidth;
    public int viewHeight;

    /**
     * Pixel position in the surface where the view's top-left corner lies, including the ring
     * offset; it can run past the overflow, which drawBuffer handles by wrapping.
     */
    public int offsetX;
    public int offsetY;

    public int tileIndexMask = 127;

    /**
     * When set, every cell is first filled with a band colour, or with the matching overlayImages
     * entry, before its own content is drawn.
     */
    public int[] tileColors = null;

    public Image[] overlayImages;

    /**
     * Results of the last hitTest: tile columns and rows, plus the average hit point in the slot
     * outIndex names; -1 marks an unused slot.
     */
    public int[] hitColumns = new int[4];
    public int[] hitRows = new int[4];
    public int[] hitOffsetX = new int[4];
    public int[] hitOffsetY = new int[4];

    static {
        int[] sizes = {20, 24, 40, 36, 24, 40, 40, 20, 36, 24, 20, 36};
    }



    /**
     * A non-null overlayImage becomes the drawing surface, so initBuffer does not create one.
     */
    public TrackMap(int x, int y, int width, int height, boolean allowOverflow, Image overlayImage)
    {
        screenX = x;
        screenY = y;
        viewWidth = width;
        viewHeight = height;
        wideTiles = allowOverflow;

        if (overlayImage != null) {
            surface = overlayImage;
        }
    }

    /**
     * The config starts with a palette count and a mask-set count, each read by readIndex as one
     * or two bytes. Next come paletteCount indexes, the first section count, paletteCount more
     * indexes, two size bytes and eight skipped bytes. One byte follows the images, and then come
     * the per-section records. Each record has a skipped byte, type, image index, rotation, kind,
     * 400 mask bytes when kind is 1, and a 4-byte colour.
     */
    public final void loadMap(byte[] config, byte[] cellData, BlockReader maskReader, BlockReader imageReader)
    {
        ByteArrayInputStream stream = new ByteArrayInputStream(config, 0, config.length);

        int paletteCount = 0;
        int maskSetCount = 0;
        int x = 0;
        int y = 0;
        int w2 = 0;
        int h2 = 0;

        try {
            paletteCount = readIndex(stream);
            maskSetCount = readIndex(stream);

            // These indexes are read only to move past them.
            for (int i = 1; i <= paletteCount; i++) {
                readIndex(stream);
            }

            int firstSectionCount = readIndex(stream);
            sectionCount = firstSectionCount;
            for (int i = 1; i <= paletteCount; i++) {
                int extraSections = readIndex(stream);
                if (i == 0) {
                    sectionCount += extraSections;
                }
            }

            w2 = stream.read();
            h2 = stream.read();

            for (int i = 0; i < 8; i++) {
                stream.read();
            }

            // The mask loop below reads tileWidth × tileHeight bytes, 400 per masked section.
            tileWidth = 20;
            tileHeight = 20;

            // Tile values up to 65535 can index the tables with this mask.
            tileIndexMask = 0xFFFF;

            byte[] imageData = null;
            // The mask-set count picks the image folder: 65 for carpets, 49 for track_layer, 3 for
            // obstacle. Any other count loads no images. maskReader is only tested for null here.
            // A PNG that fails to load leaves its slot null, which drawCell then skips.
            tileImages = new Image[65];

            if (maskReader != null) {
                for(int i = 0; i < maskSetCount; i++){
                    try{
                        if(maskSetCount == 65) {
                            tileImages[i] = Image.createImage("/res/carpets/" + i + ".png");
                        }
                        else if(maskSetCount == 49) {
                            tileImages[i] = Image.createImage("/res/track_layer/" + i + ".png");
                        }
                        else if(maskSetCount == 3) {
                            tileImages[i] = Image.createImage("/res/obstacle/" + i + ".png");
                        }

                    }
                    catch(Exception e){ System.out.println("EXCE==== "+e); }
                }

            }

            BlockReader maskImageLayerLoader = null;

            stream.read();

            cellTypes = new byte[sectionCount];
            cellKind = new byte[sectionCount];
            cellMasks = new boolean[sectionCount][][];
            cellColors = new int[sectionCount];
            cellRotation = new byte[sectionCount];
            cellImageIndex = new int[sectionCount];

            for (int i = 0; i < sectionCount; i++) {
                // sections past the first block are read from the second data array
                if (i == firstSectionCount) {
                    stream.close();
                    stream = new ByteArrayInputStream(cellData, 0, cellData.length);
                }

                stream.read();

                cellTypes[i] = (byte) stream.read();
                cellImageIndex[i] = (byte) stream.read();
                cellRotation[i] = (byte) stream.read();
                cellKind[i] = (byte) stream.read();

                // The mask bytes arrive row by row, 20 per row, and are stored as [column][row],
                // the [x][y] order that overlapCells reads.
                if (cellKind[i] == 1) {
                    int maskW = tileWidth;
                    int maskH = tileHeight;
                    cellMasks[i] = new boolean[tileWidth][tileHeight];

                    for (int row = 0; row < maskW; row++) {
                        for (int col = 0; col < maskH; col++) {
                            cellMasks[i][col][row] = stream.read() != 0;
                        }
                    }
                }

                // Big-endian colour; for example, bytes 00 FF 00 00 give 0x00FF0000.
                cellColors[i] = (stream.read() << 24) | (stream.read() << 16) | (stream.read() << 8) | stream.read();

                // A kind-3 section uses its colour field as the index of another section and
                // shares that section's mask; for example, a value of 7 shares section 7's mask.
                // The referenced section must come earlier in the data, or its mask is still null
                // here.
                if (cellKind[i] == 3) {
                    cellMasks[i] = cellMasks[cellColors[i]];
                }
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Byte 0 is skipped, byte 1 is the wide flag, and bytes 2 and 3 give the row and column
     * counts. The tiles then follow row by row, two big-endian bytes each when wide. The pixel
     * size uses the tileWidth set by loadMap.
     */
    public final void loadTiles(byte[] data)
    {
        int offset = 1;
        wideTiles = data[offset++] != 0;
        mapRows = (int) data[offset++];
        mapCols = (int) data[offset++];

        pixelWidth = mapCols * tileWidth;
        pixelHeight = mapRows * tileHeight;

        if (wideTiles) {
            this.shortTiles = new short[mapRows][mapCols];

            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapCols; col++) {
                    int msb = data[offset++];

                    // Turns the signed byte into 0..255; for example, 0x81 reads as -127 and
                    // becomes 129. A high byte of 1 and a low byte of 44 give tile 300.
                    if (msb < 0) {
                        msb += 256;
                    }

                    shortTiles[row][col] = (short) (msb << 8);
                    int lsb = data[offset++];

                    if (lsb < 0) {
                        lsb += 256;
                    }

                    shortTiles[row][col] += (short) lsb;
                }
            }
        } else {
            byteTiles = new byte[mapRows][mapCols];

            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapCols; col++) {
                    byte value = data[offset++];
                    byteTiles[row][col] = value;
                }
            }
        }
    }

    public final void setFocus(int x, int y)
    {
        // Clamps into [0, size-1] with clamp, so the focus always lies on a map pixel.
        focusX = clamp(x, pixelWidth);
        focusY = clamp(y, pixelHeight);
    }

    public final void updateCamera(int targetX, int targetY) {
        desiredX = targetX;
        desiredY = targetY;
        frameCounter++;

        // With the default moveInterval of 1, the view moves on every call.
        if (frameCounter == moveInterval)
        {
            frameCounter = 0;
            int dx = desiredX - viewX;
            int distX = dx;

            if (distX < 0) {
                distX = -distX;
            }

            // For example, with viewX 0 and a target of 10, steps of 4 reach 4 and then 8. The
            // distance is then 2, which is within the dead zone of 4, so the view stops at 8.
            if (distX > deadZone)
            {
                int step = maxStep < distX ? maxStep : distX;
                // dx differs from its absolute value only when dx is negative, so the step goes
                // toward the target.
                this.viewX += dx != distX ? -step : step;
            }

            int dy = desiredY - viewY;
            int distY = dy;

            if (distY < 0) {
                distY = -distY;
            }

            if (distY > deadZone) {
                int step = maxStep < distY ? maxStep : distY;
                this.viewY += dy != distY ? -step : step;
            }
        }
    }

    /**
     * Returns true only when recenterBuffer reset the ring without marking any tiles dirty; the
     * whole buffer then no longer matches the view and must be repainted, for example with
     * redraw(true).
     */
    public final boolean shiftBuffer()
    {
        boolean shifted = false;
        shifted = recenterBuffer();

        return shifted;
    }

    private boolean recenterBuffer() {
        boolean recenteredCompletely = false;
        prevOffsetRow = bufferOffsetRow;
        prevOffsetCol = bufferOffsetCol;

        // The first updateView uses the old ring offsets only to find the new top-left tile.
        int oldRow = tileRow;
        int oldCol = tileCol;
        updateView();

        int rowDelta = tileRow - oldRow;
        int colDelta = tileCol - oldCol;

        if (rowDelta == 0 && colDelta == 0) {
            return false;
        }

        // When the view moved a full buffer or more on an axis, no old tile can be reused, so the
        // ring origin goes back to zero.
        if (Math.abs(rowDelta) >= bufferRows || Math.abs(colDelta) >= bufferCols) {
            bufferOffsetRow = 0;
            bufferOffsetCol = 0;
            recenteredCompletely = true;
        } else {
            // For example, with 10 rows, an old offset of 9 and a delta of +1, the new offset is 0
            // and row 9 is marked. That row held the old top row and now holds the new bottom row.
            // With a delta of -1 and an old offset of 0, the start is 9 and the end is 8, so only
            // row 9 is marked, which is the new top row.
            bufferOffsetRow = wrap(bufferOffsetRow + rowDelta, bufferRows);
            bufferOffsetCol = wrap(bufferOffsetCol + colDelta, bufferCols);
            int startRow = prevOffsetRow;
            if (rowDelta < 0) {
                startRow = wrap(prevOffsetRow - 1, bufferRows);
            }
            int endRow = wrap(startRow + rowDelta, bufferRows);

            int rowIncrement;
            if (rowDelta < 0) {
                rowIncrement = -1;
            } else {
                rowIncrement = 1;
            }
            for (int row = startRow; row != endRow; row = wrap(row + rowIncrement, bufferRows)) {
                for (int col = 0; col < bufferCols; col++) {
                    dirtyTiles[row][col] = true;
                }
            }

            int startCol = prevOffsetCol;
            if (colDelta < 0) {
                startCol = wrap(prevOffsetCol - 1, bufferCols);
            }
            int endCol = wrap(startCol + colDelta, bufferCols);

            int colIncrement;
            if (colDelta < 0) {
                colIncrement = -1;
            } else {
                colIncrement = 1;
            }
            for (int col = startCol; col != endCol; col = wrap(col + colIncrement, bufferCols)) {
                for (int row = 0; row < bufferRows; row++) {
                    dirtyTiles[row][col] = true;
                }
            }
        }
        // Run again so offsetX and offsetY include the new ring offsets.
        updateView();

        return recenteredCompletely;
    }

    public final void redraw(boolean redrawAll) {
        for (int row = bufferRows - 1; row >= 0; row--) {
            for (int col = bufferCols - 1; col >= 0; col--) {
                if(!redrawAll) {
                    if (!dirtyTiles[row][col]) continue;
                }
                // Turns a buffer row into a map row; buffer rows before the ring origin sit one
                // buffer height further down. For example, with 10 rows, offset 3 and tileRow 20,
                // buffer row 3 is map row 20 and buffer row 2 is map row 29. The result is wrapped
                // into the map.
                int mapRow = tileRow + row - bufferOffsetRow;
                if (mapRow < tileRow) {
                    mapRow += bufferRows;
                }
                mapRow = wrap(mapRow, mapRows);

                int mapCol = tileCol + col - bufferOffsetCol;
                if (mapCol < tileCol) {
                    mapCol += bufferCols;
                }
                mapCol = wrap(mapCol, mapCols);

                int tileValue;
                if (wideTiles) {
                    tileValue = shortTiles[mapRow][mapCol];
                } else {
                    tileValue = byteTiles[mapRow][mapCol];
                }

                // Cells are painted at their buffer pixel position, not their map position.
                drawCell(tileValue, col * tileWidth, row * tileHeight, true, 0, mapRow, mapCol);
                if(!redrawAll) {
                    dirtyTiles[row][col] = false;
                }
            }
        }
    }

    private void drawCell(int tile, int px, int py, boolean drawTile, int rotationOverride, int mapRow, int mapCol) {
        
        // An index outside the tables throws, and the catch returns without drawing, not even the
        // band background.
        int index = tile & tileIndexMask;
        byte type;
        try {
            type = cellTypes[index];
        } catch (Exception ex) {
            return;
        }

        if (tileColors != null) {
            // Bands are 4 tiles wide. For example, with two colours, map row 5 gives row band 1,
            // map col 9 gives col band 2, and colour (2+1)%2 = 1 is used. With four colours, odd
            // row bands shift by two instead of one.
            int rowBand = mapRow >> 2;
            int colBand = mapCol >> 2;
            int band = (rowBand & 0x01);
            if (tileColors.length == 4) {
                band = band << 1;
            }
            int colorIndex = (colBand + band) % tileColors.length;

            if(overlayImages != null) {
                surfaceGraphics.drawImage(this.overlayImages[colorIndex], px, py, Graphics.TOP | Graphics.LEFT);
            }
            else {
                surfaceGraphics.setColor(tileColors[colorIndex]);
                surfaceGraphics.fillRect(px, py, tileWidth, tileHeight);
            }
        }

        // Type 0 gets only the band background, if any.
        if(type == 0) return;

        if (type == 5 || type == 2) {
            surfaceGraphics.setColor(cellColors[index]);
            surfaceGraphics.fillRect(px, py, tileWidth, tileHeight);
        }

        // Types 1 and 5 draw their image, and type 5 does so over its colour fill. A nonzero
        // rotationOverride replaces the stored rotation.
        switch (type) {
            case 1:
            case 5:
                int rot = 0;
                if(rotationOverride == 0) rot = cellRotation[index]; else rot = rotationOverride;
                Image img;
                // A missing tile image leaves only the fill.
                if ((img = tileImages[cellImageIndex[index]]) == null) return;

                if (rot == 0) surfaceGraphics.drawImage(img, px, py, Graphics.TOP | Graphics.LEFT);
                 else ImageUtils.drawTransformed(surfaceGraphics, img, px, py, Graphics.TOP | Graphics.LEFT, rot);
            break;
        }
        
    }

    private void updateView() {
        // Centres the view on the focus minus the lag offset. For example, with focusX 200, viewX
        // 0 and viewWidth 176, scrollX is 112, tileCol is 5 and offsetX is 12 plus the ring
        // offset.
        scrollX = focusX - viewX - (viewWidth >> 1);
        scrollY = focusY - viewY - (viewHeight >> 1);

        tileRow = scrollY / tileHeight;
        tileCol = scrollX / tileWidth;

        offsetX = scrollX - tileCol * tileWidth + bufferOffsetCol * tileWidth;
        offsetY = scrollY - tileRow * tileHeight + bufferOffsetRow * tileHeight;

        // Near the map edges the buffer is pinned to the map. For example, with 30 columns (600
        // pixels), a 176-pixel view and 10 buffer columns, the right edge gives tileCol 20 and
        // offsetX 24 plus the ring offset.
        if (scrollX < 0) {
            tileCol = 0;
            scrollX = 0;
            offsetX = bufferOffsetCol * tileWidth;
        } else if (scrollX >= pixelWidth - viewWidth) {
            tileCol = mapCols - bufferCols;
            scrollX = tileCol * tileWidth;
            offsetX = pixelWidth - viewWidth - tileCol * tileWidth + bufferOffsetCol * tileWidth;
        }

        if (scrollY < 0) {
            tileRow = 0;
            scrollY = 0;
            offsetY = bufferOffsetRow * tileHeight;
        } else if (scrollY >= pixelHeight - viewHeight) {
            tileRow = mapRows - bufferRows;
            scrollY = tileRow * tileHeight;
            offsetY = pixelHeight - viewHeight - tileRow * tileHeight + bufferOffsetRow * tileHeight;
        }
    }

    public final int toScreenX(int worldX) {
        // For example, with tileCol 5, a ring offset of 0 and offsetX 12, world x 200 maps to
        // screenX + 88.
        return worldX + this.screenX - (tileCol - bufferOffsetCol) * tileWidth - offsetX;
    }

    public final int toScreenY(int worldY) {
        return worldY + this.screenY - (tileRow - bufferOffsetRow) * tileHeight - offsetY;
    }

    public final void initBuffer()
    {
        // Enough tiles to cover the view at any sub-tile alignment. For example, (176-1)/20 + 2 =
        // 10 columns, since 176 pixels can straddle 10 tiles of 20. It must run after loadMap and
        // loadTiles and before shiftBuffer or redraw, because it allocates dirtyTiles.
        bufferCols = ((viewWidth - 1) / tileWidth) + 2;
        bufferRows = ((viewHeight - 1) / tileHeight) + 2;
        bufferWidth = bufferCols * tileWidth;
        bufferHeight = bufferRows * tileHeight;
        overflowX = bufferWidth - viewWidth;
        overflowY = bufferHeight - viewHeight;
        if (surface == null) {
            surface = Image.createImage(bufferWidth, bufferHeight);
        }

        surfaceGraphics = null;
        surfaceGraphics = surface.getGraphics();
        bufferOffsetRow = 0;
        bufferOffsetCol = 0;

        // Computes the first view position with the ring origin at zero; every buffer cell is then
        // marked for painting.
        updateView();
        if (dirtyTiles == null) {
            dirtyTiles = new boolean[bufferRows][bufferCols];
        }

        for (int row = 0; row < bufferRows; row++)
            for (int col = 0; col < bufferCols; col++)
                dirtyTiles[row][col] = true;
    }

    public final void drawBuffer(Graphics graphics){
        if (surface == null) {
            return;
        }
        graphics.setClip(screenX, screenY, viewWidth, viewHeight);
        graphics.translate(screenX, screenY);
        // Draws the surface at minus the offset. When offsetX passes overflowX, the view runs past
        // the surface's right edge, so a second copy placed at bufferWidth - offsetX shows the
        // wrapped left columns. For example, with bufferWidth 200, viewWidth 176 and offsetX 50,
        // the copy lands at 150. The same holds vertically, with a fourth copy for the corner.
        graphics.drawImage(surface, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
        if (offsetX > overflowX) {
            graphics.drawImage(surface, bufferWidth - offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (offsetY > overflowY) {
            graphics.drawImage(surface, -offsetX, bufferHeight - offsetY, Graphics.TOP | Graphics.LEFT);
            if (offsetX > overflowX) {
                graphics.drawImage(surface, bufferWidth - offsetX, bufferHeight - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (screenX != 0 || screenY != 0) {
            // Resets the total translation to zero, not only the part added above.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        }
    }

    /**
     * Compares a tile rectangle at (pixelX, pixelY) with a hit rectangle at (x, y). An odd
     * rotation swaps a rectangle's width and height. Low rotation bits give quarter turns, bit 4 a
     * horizontal flip and bit 8 a vertical flip. An outIndex of -1 returns on the first solid
     * pixel; otherwise every solid pixel in the overlap is counted, and the average hit point,
     * relative to the hit rectangle, goes into outX and outY at outIndex.
     */
    public static final boolean overlapCells(int pixelX, int pixelY, int tileW, int tileH, boolean[][] tileMask, int tileRot, int tileKind, int x, int y, int w, int h, boolean[][] hitMask, int hitRot, int outIndex, int[] outX, int[] outY) {

        int hitW = w;
        int hitH = h;

        if ((hitRot & 0x01) == 1 || (hitRot & 0x03) == 3) {
            hitW = h;
            hitH = w;
        }

        int rotTileW = tileW;
        int rotTileH = tileH;

        if ((tileRot & 0x01) == 1 || (tileRot & 0x03) == 3) {
            rotTileW = tileH;
            rotTileH = tileW;
        }

        int tileRight = 0;
        int tileDown = 0;
        int hitLeft = 0;
        int hitUp = 0;
        int overlapW = 0;
        int overlapH = 0;

        // hitLeft and hitUp give where the overlap starts inside the hit rectangle, and tileRight
        // and tileDown give where it starts inside the tile. For example, a tile at x 40 and width
        // 20 against a hit at x 50 gives tileRight 10 and an overlap width of 10. With no overlap
        // the width goes negative and the loops below never run.
        if (x < pixelX) {
            hitLeft = pixelX - x;
            overlapW = hitW - hitLeft;

            if (overlapW > rotTileW) {
                overlapW = rotTileW;
            }
        } else if (x > pixelX) {
            tileRight = x - pixelX;
            overlapW = rotTileW - tileRight;

            if (overlapW > hitW) {
                overlapW = hitW;
            }
        } else if (x == pixelX) {
            overlapW = rotTileW;

            if (rotTileW > hitW) {
                overlapW = hitW;
            }
        }

        if (y < pixelY) {
            hitUp = pixelY - y;
            overlapH = hitH - hitUp;

            if (overlapH > rotTileH) {
                overlapH = rotTileH;
            }
        } else if (y > pixelY) {
            tileDown = y - pixelY;
            overlapH = rotTileH - tileDown;

            if (overlapH > hitH) {
                overlapH = hitH;
            }
        } else {
            overlapH = rotTileH;

            if (rotTileH > hitH) {
                overlapH = hitH;
            }
        }

        int hitRotBits = hitRot & 3;
        int tileRotBits = tileRot & 3;
        int hitFlipH = (hitRot & 4) == 4 ? 1 : 0;
        int hitFlipV = (hitRot & 8) == 8 ? 1 : 0;
        int tileFlipH = 0;
        int tileFlipV = 0;

        if (tileMask != null) {
            tileFlipH = (tileRot & 4) == 4 ? 1 : 0;
            tileFlipV = (tileRot & 8) == 8 ? 1 : 0;
        }
            int hitCount = 0;
            int sumX = 0;
            int sumY = 0;
            boolean collided = false;
            for (int row = overlapH - 1; row >= 0; row--) {

                for (int col = overlapW - 1; col >= 0; col--) {
                    int testX = col + hitLeft;
                    int testY = row + hitUp;
                    int matchedY = 0;

                    boolean result = false;

                {
                    // A null hit mask makes the whole hit rectangle solid.
                    if (hitMask == null) {
                        result = true;
                    } else {
                        // Maps the rotated point back into the unrotated mask. For example, with w
                        // 10, h 4 and a quarter turn, the point (2,7) reads hitMask[7][4-2-1],
                        // that is [7][1].
                        if (hitRotBits == 1) {
                            int temp = testY;
                            testY = hitW - testX - 1;
                            testX = temp;
                        } else if (hitRotBits == 2) {
                            testX = w - testX - 1;
                            testY = h - testY - 1;
                        } else if (hitRotBits == 3) {
                            int temp = testY;
                            testY = testX;
                            testX = hitH - temp - 1;
                        }

                        if (hitFlipH != 0) {
                            testX = w - testX - 1;
                        }

                        if (hitFlipV != 0) {
                            testY = h - testY - 1;
                        }

                        result = hitMask[testX][testY];
                    }
                }
                if (result) {

                    // A tile with no mask is solid only when its kind is 2; any other kind never
                    // collides.
                    if (tileMask != null) {
                        int tileTestX = col + tileRight;
                        int tileTestY = row + tileDown;

                        if (tileRotBits == 1) {
                            int temp = tileTestY;
                            tileTestY = rotTileW - tileTestX - 1;
                            tileTestX = temp;
                        } else if (tileRotBits == 2) {
                            tileTestX = rotTileW - tileTestX - 1;
                            tileTestY = rotTileH - tileTestY - 1;
                        } else if (tileRotBits == 3) {
                            int temp = tileTestY;
                            tileTestY = tileTestX;
                            tileTestX = rotTileH - temp - 1;
                        }

                        if (tileFlipH != 0) {
                            tileTestX = tileW - tileTestX - 1;
                        }

                        if (tileFlipV != 0) {
                            tileTestY = tileH - tileTestY - 1;
                        }

                        if (tileMask[tileTestX][tileTestY]) {
                            if (outIndex == -1) {
                                return true;
                            }

                            sumX += col + hitLeft;
                            sumY += row + hitUp;
                            hitCount++;
                            collided = true;
                        }
                    } else if (tileKind == 2) {
                        if (outIndex == -1) {
                            return true;
                        }

                        sumX += col + hitLeft;
                        sumY += row + hitUp;
                        hitCount++;
                        collided = true;
                        outX[outIndex] = (byte) (col + hitLeft);
                        outY[outIndex] = (byte) (row + hitUp);
                    }
                }
            }
        }

        if (outIndex != -1) {
            if (collided) {
                // For example, hits at hit-rectangle x 3 and x 5 store 4.
                outX[outIndex] = (byte) (sumX / hitCount);
                outY[outIndex] = (byte) (sumY / hitCount);
            }
        }

        return collided;
    }

    /**
     * Results are cleared to -1 first. Each tile under the rectangle with a nonzero collision kind
     * is tested, passing the current hit index as outIndex. Without isMultiHit the first hit
     * returns true; with it, up to four tiles are recorded before returning.
     */
    public final boolean hitTest(int x, int y, int w, int h, int hitRot, boolean[][] hitMask, boolean isMultiHit)
    {
        boolean hitsFound = false;
        int hitIndex = 0;

        int endX = 0;
        int endY = 0;

        int startX = 0;

        for (int platformIdx = 0; platformIdx < hitColumns.length; platformIdx++) {
            hitColumns[platformIdx] = -1;
            hitRows[platformIdx] = -1;
            hitOffsetX[platformIdx] = -1;
            hitOffsetY[platformIdx] = -1;
        }

        // endX is the width after rotation and startX the height after rotation, as in
        // overlapCells.
        if ((hitRot & 1) == 1 || (hitRot & 3) == 3) endX = h; else endX = w;
        if ((hitRot & 1) == 1 || (hitRot & 3) == 3)  startX = w;  else startX = h;

        // For example, x 35 with width 10 and 20-pixel tiles covers tile columns 1 through 45/20 =
        // 2. The range is then clamped to the map.
        int minTileX = x / tileWidth;
        int maxTileX = (x + endX) / tileWidth;
        int minTileY = y / tileHeight;
        int maxTileY = (y + (endY = startX)) / tileHeight;

        if (minTileX < 0) {
            minTileX = 0;
        }

        if (minTileY < 0) {
            minTileY = 0;
        }

        if (maxTileX > mapCols - 1) {
            maxTileX = mapCols - 1;
        }

        if (maxTileY > mapRows - 1) {
            maxTileY = mapRows - 1;
        }

        for (int col = minTileX; col <= maxTileX; col++) {
            for (int row = minTileY; row <= maxTileY; row++) {
                short tileValue;
                if (wideTiles) {
                    tileValue = shortTiles[row][col];
                } else {
                    tileValue = byteTiles[row][col];
                }
                if (cellKind[tileValue] != 0) {
                    if (hitTestTile(row, col, x, y, w, h, hitRot, hitMask, hitIndex)) {
                        if (!isMultiHit) {
                            return true;
                        }

                        hitColumns[hitIndex] = col;
                        hitRows[hitIndex] = row;
                        hitIndex++;
                        hitsFound = true;

                        if (hitIndex >= hitColumns.length) {
                            return true;
                        }
                    }
                }
            }
        }

        return hitsFound;
    }

    public final boolean hitTestTile(int tileRow, int tileCol, int x, int y, int w, int h, int hitRot, boolean[][] hitMask, int hitIndex) {
        int pixelX = tileCol * tileWidth;
        int pixelY = tileRow * tileHeight;
        short tileValue;
        if (wideTiles) {
            tileValue = shortTiles[tileRow][tileCol];
        } else {
            tileValue = byteTiles[tileRow][tileCol];
        }
        byte kind = cellKind[tileValue];
        byte rot = cellRotation[tileValue];
        boolean[][] tileMask = null;

        // Only kinds 1 and 3 carry a mask; kind 3 holds the mask shared from another section.
        if (kind == 1 || kind == 3) {
            tileMask = cellMasks[tileValue];
        }

        return overlapCells(pixelX, pixelY, tileWidth, tileHeight, tileMask, rot, kind, x, y, w, h, hitMask, hitRot, hitIndex, hitOffsetX, hitOffsetY);
    }

    /**
     * One unsigned byte, or two big-endian bytes when wideTiles is set; for example, 0x01 0x00
     * gives 256.
     */
    public final int readIndex(InputStream stream) throws IOException {
        int value = 0;

        if (wideTiles) {
            value = (stream.read() << 8) | stream.read();
        } else value = stream.read() & 255;

        return value;
    }

    /**
     * Brings the value into [0, range) by repeated subtraction or addition, so range must be
     * greater than zero. For example, wrap(-1, 10) is 9 and wrap(23, 10) is 3.
     */
    public static final int wrap(int value, int range) {
        int wrapped = value;

        while (wrapped >= range) {
            wrapped -= range;
        }

        while (wrapped < 0) {
            wrapped += range;
        }

        return wrapped;
    }

    /**
     * Limits the value to [0, axis-1]; for example, clamp(-5, 600) is 0 and clamp(600, 600) is
     * 599.
     */
    public static final int clamp(int value, int axis) {
        int clamped = value;

        if (value < 0) clamped = 0;
        else if (value >= axis) clamped = axis - 1;

        return clamped;
    }

}
