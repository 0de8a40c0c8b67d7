/*
 * Cuts a sprite sheet into equal frames and draws one frame by index, numbering frames column by
 * column (index = column * rows + row). With singleImage false the constructor copies every frame
 * into its own image up front. With true it keeps the whole sheet, and drawFrame shows one frame
 * by offsetting the sheet and clipping to the frame's rectangle.
 */
package com.bradetro.j2me.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {
	public byte frameCount;
	public short frameWidth;
	public short frameHeight;	
	public short imageWidth;
	public short imageHeight;
	private byte columns;
	private byte rows;
    public Image sheetImage;
    public Image frames[];
    public boolean singleImage;

	/**
	 * Frame size is image size divided by the counts, so remainder pixels at the right and bottom
	 * are never shown; rows * columns is stored in a byte, so it must stay at most 127.
	 */
	public TileSheet(Image image,int columnCount,int rowCount,boolean singleImage) {
		this.singleImage = singleImage;
		imageWidth = (short) image.getWidth();
		imageHeight = (short) image.getHeight();
		columns = (byte) columnCount;
		rows = (byte) rowCount;
		frameCount = (byte) (rows * columns);
		frameHeight = (short) (imageHeight / rows);
		frameWidth = (short) (imageWidth / columns);

		if (!singleImage) {
			frames = new Image[frameCount];
			int f = 0;
			// The outer loop walks columns (named y) and the inner loop rows (named x), giving the
			// column-major numbering drawFrame relies on.
			for(int y = 0;y < columns; y++) {
				for(int x = 0; x < rows; x++) {
					frames[f] = Image.createImage(frameWidth,frameHeight);
					frames[f].getGraphics().drawImage(image, -y * frameWidth, -x * frameHeight, Graphics.TOP|Graphics.LEFT);
					f++;
				}
			}
		} else {
			sheetImage = image;
		}
	}

	public void draw(int frame,Graphics g,int screenX,int screenY) {
		drawFrame(frame,g,screenX,screenY,Graphics.TOP|Graphics.LEFT);
	}

	public void drawFrame(int frame,Graphics g,int screenX,int screenY,int anchor) {

		if (frame < 0 || frame >= frameCount) {
			return;
		}

		if (singleImage == false) {
				g.drawImage(frames[frame],screenX,screenY,anchor);
		} else {
			int xOffset = screenX;
			int yOffset = screenY;

			// Example with 2 rows: frame 5 is column 5/2=2, row 5%2=1, so the sheet is shifted
			// left 2 frame widths and up 1 frame height to put that frame at screenX, screenY.
			xOffset -= (frame/rows) * frameWidth;
			yOffset -= frameHeight * (frame % rows);

			int clipXOld = g.getClipX();
			int clipYOld = g.getClipY();
			int clipWidthOld = g.getClipWidth();
			int clipHeightOld = g.getClipHeight();

			int clipX = screenX;
			int clipY = screenY;
			int clipWidth = frameWidth;
			int clipHeight = frameHeight;
			// The clip is trimmed at the left and top screen edges and at the bottom of the
			// existing clip, and the old clip is restored after drawing.
			if (clipX < 0) {
				clipWidth += clipX;
				clipX = 0;
			}
			if (clipY < 0) {
				clipHeight += clipY;
				clipY = 0;
			}
			if (clipYOld + clipHeightOld < clipY + clipHeight) {
				clipHeight = clipYOld + clipHeightOld - clipY;
			}
		
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.drawImage(sheetImage,xOffset,yOffset,anchor);

			g.setClip(clipXOld, clipYOld, clipWidthOld, clipHeightOld);
		}

	}



}
