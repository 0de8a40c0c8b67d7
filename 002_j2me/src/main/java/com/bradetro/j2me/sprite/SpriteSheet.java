/*
 * Divides a grid-shaped sprite image into equal frames numbered column by column, so frame =
 * column × rows + row. Unclipped sheets copy each frame into its own image at construction.
 * Clipped sheets keep the whole image and draw it shifted so that the wanted frame lands at x, y.
 */
package com.bradetro.j2me.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
	private int columns;
	private int rows;
	
	public int frameCount;
	public int frameHeight;
	public int frameWidth;
	
	public int imageWidth;
	public int imageHeight;

	public Image[] frames;
	
	public Image image;
	
	public boolean clipped;	
	
	public SpriteSheet(Image sprite, int columns, int rows, boolean clip)
	{
		clipped = clip;
		imageWidth = sprite.getWidth();
		imageHeight = sprite.getHeight();
		this.columns = columns;
		this.rows = rows;
		frameCount = rows*columns;
		// Integer division: pixels beyond rows × frameHeight or columns × frameWidth belong to no
		// frame.
		frameHeight = imageHeight / rows;
		frameWidth = imageWidth / columns;
		if (!clipped)
		{
			int count = 0;
			frames = new Image[frameCount];
			// Column-major order: with 3 columns and 2 rows, frame 3 is column 1, row 1.
			for (int x=0;x<columns;x++)
			{
				for (int y=0;y<rows;y++)
				{
					frames[count] = Image.createImage(frameWidth, frameHeight);
					frames[count].getGraphics().drawImage(sprite, -x*frameWidth,
									-y*frameHeight, Graphics.TOP | Graphics.LEFT);
					count++;
				}
			}
		}
		else
		{
			image = sprite;
		}
	}
	
	// For clipping to the same area, use difference between x and new x to
	// offset and draw entire resultant image
	
	public void drawFrameClipped(int frameId, Graphics graphics, int x, int y)
	{
		if (frameId < 0 || frameId >= frameCount)
		{
			return;
		}
		
		if (!clipped)
		{
			graphics.drawImage(frames[frameId], x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			int x1 = x;
			int y1 = y;
			// For frame 3 with 2 rows and 16×16 frames, the frame is column 1, row 1, so the sheet
			// is drawn at (x−16, y−16).
			int x2 = x-((frameId/rows)*frameWidth);
			int y2 = y-(frameHeight*(frameId%rows)); 

			int oldClipX = graphics.getClipX();
			int oldClipY = graphics.getClipY();
			int oldClipWidth = graphics.getClipWidth();
			int oldClipHeight = graphics.getClipHeight();

			int clipWidth = frameWidth;
			int clipHeight = frameHeight;			
			
			// The clip is trimmed at the left and top edges. For example, x = −5 starts the clip
			// at 0 and makes it 5 pixels narrower.
			if (x1<0)
			{
				clipWidth += x1;
				x1 = 0;
			}
			
			if (y1<0)
			{
				clipHeight += y1;
				y1 = 0;
			}
			graphics.setClip(x1, y1, clipWidth, clipHeight);
			graphics.drawImage(image, x2, y2, Graphics.TOP | Graphics.LEFT);
			// The caller's clip is restored so later drawing is not confined to this frame.
			graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
	}

	public void drawFrame(int frameId, Graphics graphics, int x, int y)
	{
		if (frameId < 0 || frameId >= frameCount)
		{
			return;
		}
		
		if (!clipped)
		{
			graphics.drawImage(frames[frameId], x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// No clip is set here, so neighbouring frames are drawn as well unless the current
			// clip hides them.
			graphics.drawImage(image, x-((frameId/rows)*frameWidth),
			   y-(frameHeight*(frameId%rows)),
			   Graphics.TOP | Graphics.LEFT);
		}
	}
}
