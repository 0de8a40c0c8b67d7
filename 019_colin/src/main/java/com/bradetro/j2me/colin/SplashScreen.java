/*
 * Splash canvas whose run method is called through a PeriodicTask created with 50 and steps a
 * three-state machine. State 0 moves a marker along a curved path over a background image for 50
 * ticks, state 1 shows a centered splash image with a sound for 50 ticks, and state 2 stops the
 * timer, drops the images and calls the midlet back. The constructor reads the three images from
 * consecutive chunks of one packed resource; a load failure is swallowed and leaves the fields
 * null.
 */
package com.bradetro.j2me.colin;

import com.bradetro.j2me.io.PackedResourceReader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends GameCanvasBase implements Runnable
{
	int state;
	
	public int frameCounter;
	
	public boolean paused;
	
	public int baseY;
	
	// hard-coded animation "path" descriptions, in 1/256ths of the background size
	private static int[][] anchors =
	{ {19,24}, {105,82}, {200,82}, {240,32} };
	
	public Image background;
	public Image marker;
	public Image splash;
	
	public int[] xStops;
	public int[] yStops;
	
	public int step;
	public int segment;
	
	public int markerX;
	public int markerY;
	
	/** The owning MIDlet. */
	public ColinMidlet midlet;
	
	private PeriodicTask timer;
	
	public SplashScreen(ColinMidlet midlet)
	{
		super(true);
		this.midlet = midlet;
		
		try
		{
			PackedResourceReader rd = new PackedResourceReader("/res/f");
			rd.readChunkAt(0);
			background = Image.createImage(rd.data, 0, rd.data.length);
			rd.readChunk();
			marker = Image.createImage(rd.data, 0, rd.data.length);
			rd.readChunk();
			splash = Image.createImage(rd.data, 0, rd.data.length);
			int w = background.getWidth();
			int h = background.getHeight();
			// Centers the background vertically on the canvas.
			baseY = (getHeight() >> 1) - (h >> 1);
			xStops = new int[4];
			yStops = new int[4];
			step = w / 25;
			for (int i = 0; i < xStops.length; i++)
			{
				// Example with a 128-wide image: the x stops come out as 9, 52, 100 and 120, and
				// step is 128 / 25 = 5.
				xStops[i] = (w * anchors[i][0]) >> 8;
				yStops[i] = (h * anchors[i][1]) >> 8;
			}
			
			segment = 0;
			markerX = xStops[0];
			markerY = yStops[0];
			frameCounter = 50;
		}
		catch (Throwable ex)
		{
		}
	}
	
	void drawScene(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(background, 0, baseY, Graphics.TOP | Graphics.LEFT);
		int mx = markerX - (marker.getWidth() >> 1);
		int my = baseY + markerY - (marker.getHeight() >> 1);
		g.drawImage(marker, mx, my, Graphics.TOP | Graphics.LEFT);
	}
	
	void advance()
	{
		if (segment < xStops.length - 1)
		{
			// Moves to the next segment as soon as this step would reach that segment's end stop.
			if (markerX + step >= xStops[segment + 1])
			{
				segment++;
			}
			// Clamped so the marker never passes the last stop; once segment reaches the last
			// index, nothing more moves.
			markerX = Math.min(markerX + step, xStops[xStops.length - 1]);
			markerY = computeY(markerX, segment == 1, segment == 2);
			repaint(0, 0, 128, 128);
		}
	}
	
	void release()
	{
		background = null;
		marker = null;
		splash = null;
		xStops = null;
		yStops = null;
		anchors = null;
	}
	
	/**
	 * Returns a parabolic y for the segment: base + min(height, curPos² · height / width²).
	 * Segment 1 shifts curPos by half the width, giving a symmetric arc that leaves yStops[1],
	 * reaches yStops[0] at mid-span and returns. Segment 2 measures back from the end, easing from
	 * yStops[2] to yStops[3].
	 */
	int computeY(int curX, boolean special, boolean special2)
	{
		if (segment >= yStops.length - 1)
		{
			return yStops[yStops.length - 1];
		}
		int origWidth = xStops[segment + 1] - xStops[segment];
		int width = origWidth;
		int base;
		int height;
		int curPos = Math.min(width, curX - xStops[segment]);
		if (special)
		{
			height = yStops[1] - yStops[0];
			base = yStops[1] - height;
			width = (origWidth >> 1) * (origWidth >> 1);
			curPos -= origWidth >> 1;
		}
		else if (special2)
		{
			height = yStops[2] - yStops[3];
			base = yStops[3];
			width *= width;
			curPos -= origWidth;
		}
		else
		{
			height = yStops[1] - yStops[0];
			base = yStops[0];
			width *= width;
		}
		// Example for segment 0 with stops 9→52, heights 12→41: curX 30 gives curPos 21, 21·21·29
		// / 1849 = 6, so y = 18.
		int y = Math.min(height, (curPos * curPos * height) / width);
		return base + y;
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	@Override
	public void paint(Graphics g)
	{
		
		if (timer != null)
		{
			if (state == 0)
			{
				drawScene(g);
			}
			else if (state == 1)
			{
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				g.drawImage(splash, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		else
		{
			// Without a running timer, only a blank white frame is drawn.
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 128, 128);
		}
	}
	
	public void startTimer()
	{
		if (timer == null)
		{
			timer = new PeriodicTask(this, 50);
		}
	}
	
	public void stopTimer()
	{
		if (timer != null)
		{
			timer.cancelTimer();
		}
		// Cleared even if it was already null, so startTimer can build a fresh task.
		timer = null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		if (state == 2)
		{
			stopTimer();
			release();
			midlet.onSplashFinished();
		}
		else if (state == 0)
		{
			if (--frameCounter <= 0)
			{
				state = 1;
				playSound(0);
				frameCounter = 50;
				repaint(0, 0, 128, 128);
			}
			else if (!paused)
			{
				// While paused the marker stays put, but frameCounter still runs down.
				advance();
			}
		}
		else if (state == 1)
		{
			if (--frameCounter <= 0)
			{
				state = 2;
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	@Override
	public void keyPressed(int keyCode)
	{
		// Zeroing the counter makes the next tick end the current state: a key in state 0 skips to
		// the splash, and a key in state 1 finishes it.
		frameCounter = 0;
		if (state == 1)
		{
			stopSound();
		}
	}
}
