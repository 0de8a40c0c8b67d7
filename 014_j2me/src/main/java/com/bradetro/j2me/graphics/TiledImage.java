/*
 * Cuts a grid-shaped sheet image into equal tiles and draws one tile by number. The constructor
 * either pre-renders every tile into its own image, or keeps the whole sheet when useSingleImage
 * is set. drawTile then either blits the stored tile or draws the full sheet shifted and clipped
 * so only the requested cell shows.
 */
package com.bradetro.j2me.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledImage{

	private int columns;
	private int rows;
	public int tileCount;
	public int tileHeight,tileWidth;
	public int width, height;

	public Image[] tiles;
	public Image image;
	public boolean singleImage;
	
	public TiledImage(Image image, int columns, int rows, boolean useSingleImage){
		singleImage = useSingleImage;
        
		width = image.getWidth();
        height = image.getHeight();


		this.columns = columns;
		this.rows = rows;
		tileCount = this.rows * this.columns;

		// Integer division drops leftover pixels, e.g. a 100-pixel-wide sheet with 3 columns gives
		// 33-pixel tiles and ignores the last column of pixels.
		tileHeight = height/this.rows;
		tileWidth = width/this.columns;


		if (!singleImage){
			tiles = new Image[tileCount];
			int tileIndex = 0;
		
			// Column is the outer loop, so pre-cut tiles are numbered down each column first: with
			// 2 rows, column 1 row 0 is index 2.
			for (int x=0;x<this.columns;x++){
				for (int y=0;y<this.rows;y++){
					tiles[tileIndex] = Image.createImage(tileWidth,tileHeight);
					Graphics graphics = tiles[tileIndex].getGraphics();
					// The negative offset moves the wanted cell to the tile image's origin;
					// everything else falls outside the tile and is lost.
					graphics.drawImage(image,-x*tileWidth,-y*tileHeight,Graphics.TOP | Graphics.LEFT);
					tileIndex++;
				}
			}
		}else{
			this.image = image;
		}
	}



	public void drawTile(int tileID,Graphics graphics, int x, int y, boolean rowMajor){
		// Out-of-range ids silently draw nothing.
		if (tileID<0 || tileID >= tileCount){
			return;
		}

		int xOffset,yOffset,clipX, clipY, clipWidth, clipHeight, realWidth, realHeight;

		// Pre-cut tiles ignore rowMajor and always use the column-first numbering from the
		// constructor.
		if (!singleImage){
			graphics.drawImage(tiles[tileID], x, y, Graphics.TOP | Graphics.LEFT);
		}else{
			xOffset = x;
			yOffset = y;
			if (rowMajor){
				// Shifts the sheet origin so the cell lands at (x, y), e.g. 4 columns, 16-pixel
				// tiles, tileID 5 gives column 1, row 1, so the sheet is drawn 16 pixels left and
				// one tile height up.
				x = x - (tileID%columns) * tileWidth;
				y = y - (tileID/columns) * tileHeight;
			}else{
				x = x - (tileID/rows) * tileWidth;
				y = y - (tileID%rows) * tileHeight;
			}

			clipX = graphics.getClipX();
			clipY = graphics.getClipY();
			clipWidth = graphics.getClipWidth();
			clipHeight = graphics.getClipHeight();

			realWidth = tileWidth;
			realHeight = tileHeight;

			// A tile starting above or left of the origin keeps only its visible part in the clip.
			if (xOffset < 0){
				realWidth = realWidth + xOffset;
				xOffset = 0;
			}
			if (yOffset < 0){
				realHeight = realHeight + yOffset;
				yOffset = 0;
			}

			// Stops the clip at the bottom edge of the caller's existing clip.
			if ((clipY + clipHeight) < (yOffset + realHeight)){
				realHeight = (clipY + clipHeight) - yOffset;
			}

			graphics.clipRect(xOffset,yOffset,realWidth,realHeight);

			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

			// Restores the caller's clip so later drawing is not confined to this tile.
			graphics.setClip(clipX,clipY, clipWidth, clipHeight);
		}

	}

}
