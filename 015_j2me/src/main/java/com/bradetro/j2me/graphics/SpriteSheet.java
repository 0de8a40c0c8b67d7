/*
 * Cuts a sprite sheet into equal frames numbered column by column, frame = column * rows + row,
 * and draws them by index. Untiled sheets are copied into one image per frame up front. Tiled
 * sheets keep the whole image and draw it through a clip rectangle.
 */
package com.bradetro.j2me.graphics;

import com.bradetro.j2me.ambistax.KujuMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

	private int columns;
	private int rows;
	public int frameCount;
	public int frameHeight;
	public int frameWidth;
	public int width;
	public int height;
	public Image sheet;
	public Image[] frames;
	public boolean tiled;

	public SpriteSheet(Image image, int columns, int rows, boolean tiled) {
		this.tiled = tiled;
		width = image.getWidth();
		height = image.getHeight();
		this.columns = columns;
		this.rows = rows;
		frameCount = this.rows * this.columns;
		// Integer division, so leftover edge pixels belong to no frame.
		frameHeight = height / this.rows;
		frameWidth = width / this.columns;
		if (!this.tiled) {
			frames = new Image[frameCount];
			int i = 0;
			for (int col = 0; col < this.columns; col++) {
				for (int row = 0; row < this.rows; row++) {
					frames[i] = Image.createImage(frameWidth, frameHeight);
					frames[i].getGraphics().drawImage(image, -col * frameWidth, -row * frameHeight, Graphics.LEFT | Graphics.TOP);
					i++;
				}
			}
		} else {
			sheet = image;
		}
	}

	/**
	 * Out-of-range frames draw nothing.
	 */
	public void drawFrame(int frame, Graphics graphics, int x, int y) {
		if ((frame >= 0) && (frame < frameCount)) {
			if (!tiled) {
				graphics.drawImage(frames[frame], x, y, Graphics.LEFT | Graphics.TOP);
			} else {
				final int w = frameWidth;
				final int h = frameHeight;
				// Offsets the sheet so the chosen frame lands at x, y: frame 5 with 2 rows is
				// column 2, row 1, giving imgX = x - 2w and imgY = y - h.
				final int imgX = x - ((frame / rows) * w);
				final int imgY = y - (h * (frame % rows));
				final int clipX = graphics.getClipX();
				final int clipY = graphics.getClipY();
				final int clipW = graphics.getClipWidth();
				final int clipH = graphics.getClipHeight();
				int clip_w = w;
				int clip_h = h;
				// Shrinks the clip by the part that lies off the left or top edge.
				if (x < 0) {
					clip_w += x;
					x = 0;
				}
				if (y < 0) {
					clip_h += y;
					y = 0;
				}
				if (KujuMidlet.gameScale == 1) {
					clip_w++;
					clip_h++;
				}
				// Replaces the caller's clip, then restores it after drawing.
				graphics.setClip(x, y, clip_w, clip_h);
				graphics.drawImage(sheet, imgX, imgY, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(clipX, clipY, clipW, clipH);
			}
		}
	}
}
