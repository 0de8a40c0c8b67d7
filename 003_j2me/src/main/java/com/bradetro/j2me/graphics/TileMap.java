package com.bradetro.j2me.graphics;

import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------------------
// Side-scrolling tile map of a level (avril GameScreen)
//
// The level grid is LevelData.loadTileMap's: row 0 is the level header, rows 1 and on hold one
// tile code per column. Code 0 is empty, 99 marks the end of the level, and code c of 1 to the
// strip's frame count is drawn with frame c - 1.
//
// tileData is [a][b], then a rows of b bytes, one byte per frame:
//   row 0: collision class; low 7 bits 0 free, 2/4 gap (bit 7 set: the skater falls),
//          3/5 slope, 7 fatal;
//   row 1, row 2: the surface's depth below the tile's top at its left and right edge.
// blockData is [count][L][L bytes][2 * count bytes][N][3 * N bytes]; the L bytes are the type
// of each code (typeOf), the sections after them are not used.
// ---------------------------------------------------------------------------
public class TileMap {

    // World x under the skater's centre, the pixel width of the level, the code of the surface
    // tile under scrollX and the height of that surface from the map's top.
    public int scrollX;
    public int pixelWidth;
    public int currentTile;
    public int groundY;

    private int x, y, width, height;
    private SpriteSheet tiles;
    private int tileW, tileH;
    private byte[][] level;
    private byte[] tileData;
    private byte[] blockData;
    private int centre;

    // The int (metadata byte 5) and the flag are passed by GameScreen; nothing here needs them.
    public TileMap(int x, int y, int width, int height, SpriteSheet tiles, int param,
                   byte[][] level, boolean flag, byte[] tileData, byte[] blockData,
                   int scrollX) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.tiles = tiles;
        this.tileData = tileData;
        this.blockData = blockData;
        tileW = tiles.frameWidth;
        tileH = tiles.frameHeight;
        // The map starts scrolled to its left edge, so the skater's centre stays at this x.
        centre = scrollX;
        setTiles(level);
        scrollTo(scrollX);
    }

    public void setTiles(byte[][] level) {
        this.level = level;
        pixelWidth = level[1].length * tileW;
    }

    public void scrollTo(int worldX) {
        scrollX = worldX;
        findGround();
    }

    public void scroll(int dx) {
        scrollTo(scrollX + dx);
    }

    // The code at a world point, y from the map's top; 0 outside the map.
    public int tileAt(int worldX, int yFromTop) {
        int col = worldX / tileW, row = yFromTop / tileH + 1;
        if (worldX < 0 || yFromTop < 0 || row >= level.length || col >= level[row].length)
            return 0;
        return level[row][col];
    }

    public int typeOf(int tile) {
        return tile >= 0 && tile < blockData[1] ? blockData[2 + tile] : tile;
    }

    // The class of the tile at a point at or below its surface; 0 above the surface.
    public byte collisionAt(int worldX, int yFromTop) {
        int tile = tileAt(worldX, yFromTop);
        if (!solid(tile) || yFromTop % tileH < surface(tile, worldX % tileW))
            return 0;
        return tileData[2 + tile - 1];
    }

    public void draw(Graphics g) {
        int left = scrollX - centre;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        g.setColor(0xCAEDF9);
        g.fillRect(x, y, width, height);
        for (int row = 1; row < level.length; row++)
            for (int col = left / tileW; col <= (left + width) / tileW && col < level[row].length; col++)
                if (solid(level[row][col]))
                    tiles.drawFrame(level[row][col] - 1, g, x + col * tileW - left, y + (row - 1) * tileH);
        g.setClip(cx, cy, cw, ch);
    }

    private boolean solid(int tile) {
        return tile > 0 && tile <= tileData[1];
    }

    // The surface's depth below the tile's top at dx, between its left and right edge depths.
    private int surface(int tile, int dx) {
        int b = tileData[1];
        int l = tileData[2 + b + tile - 1], r = tileData[2 + 2 * b + tile - 1];
        return l + (r - l) * dx / (tileW - 1);
    }

    // The topmost tile of the column under scrollX is the one the skater stands on.
    private void findGround() {
        int col = scrollX / tileW;
        currentTile = 0;
        groundY = height;
        if (col < 0 || col >= level[1].length)
            return;
        for (int row = 1; row < level.length; row++) {
            int tile = level[row][col];
            if (tile == 99 || solid(tile)) {
                currentTile = tile;
                if (tile != 99)
                    groundY = (row - 1) * tileH + surface(tile, scrollX % tileW);
                return;
            }
        }
    }
}
