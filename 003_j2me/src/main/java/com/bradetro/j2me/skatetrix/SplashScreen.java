/*
 * Shows a logo with a ball that travels along curves between anchor points, then a full-screen
 * splash image, then hands off to the main menu. A PeriodicTask calls run every TICK_MS on its
 * timer thread, and counter drives the state from logo to black to done. A key press zeroes
 * counter so the current phase ends on the next tick. The done state stops the ticker, drops the
 * images and calls game.showMainMenu.
 */
package com.bradetro.j2me.skatetrix;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen
extends SoundCanvas
implements Runnable
{
	static final boolean DEBUG = false;

	static final int STATE_LOGO = 0;
	static final int STATE_BLACK = 1;
	static final int STATE_DONE = 2;

	static final int TICK_MS = 50;
	/**
	 * 40 ticks, about 2 seconds of the splash image.
	 */
	static final int FADE_TICKS = (2000 / TICK_MS);
	private PeriodicTask ticker;

	private static final int MARGIN = 8;

	/**
	 * Anchor positions given as 256ths of the logo's width and height; the ball passes through
	 * them in order.
	 */
	private static final int[][] ANCHORS =
				{ { 0x13, 0x18 }, { 0x69, 0x52 }, { 0xc8, 0x52 },
				{ 0xf0, 0x20 } };

	int state;
	public int counter;

	public boolean paused;

	public GameMidlet game;

	Image splashImage;
	Image logoImage;
	Image ballImage;
	int logoY;
	int ballX;
	int ballY;
	int [] stopX;
	int [] stopY;
	int step;
	int segment;


	SplashScreen(GameMidlet theGame)
	{
		init();
		game = theGame;
	}

	void init()
	{
		try
		{
			logoImage = Image.createImage("/res/kujulogo60.png");
			ballImage = Image.createImage("/res/kujuball60.png");
			splashImage = Image.createImage("/res/splash_60.png");
		}
		catch(IOException e)
		{
			System.out.println("logoInit: " + e);
			logoImage = Image.createImage(1, 1);
			ballImage = Image.createImage(1, 1);
			splashImage = Image.createImage(1, 1);
		}

		int logoWidth = logoImage.getWidth();
		int logoHeight = logoImage.getHeight();

				// y draw offset for all drawing
		logoY = logoHeight >> 1;
		// Places the logo so that its vertical middle sits at row 0x68.
		logoY = 0x68 - logoY;

				// compute pixel positions, given in 8.8 fixed point
		stopX = new int [4];
		stopY = new int [4];
				// 1 / 25 so 25 frames until ball disappears
		step = logoWidth / 25;
		for(int i = 0; i < stopX.length; ++i)
		{
			// For example, a 128-pixel-wide logo with anchor 0x69 (105) gives 128*105>>8 = 52.
			stopX[i] = (logoWidth * ANCHORS[i][0]) >> 8;
			stopY[i] = (logoHeight * ANCHORS[i][1]) >> 8;
		}

		segment = 0;
		ballX = stopX[0];
		ballY = stopY[0];

		// Here counter counts ticks: 50 ticks of 50 ms keep the logo up for about 2.5 s.
		counter = TICK_MS;		// auto start
	}

	void drawFrame(Graphics g)
	{
		g.setColor(0xffffffff);
		g.fillRect(0, 0, 176, 208);

		g.drawImage(logoImage, 0, logoY, Graphics.TOP | Graphics.LEFT);

		g.drawImage(ballImage,
					ballX - (ballImage.getWidth() >> 1),
					logoY + ballY - (ballImage.getHeight() >> 1),
					Graphics.TOP | Graphics.LEFT);
	}

	void advance()
	{
				// only move until the last anchor is reached
		if(segment < stopX.length - 1)
		{
			// The segment moves on once the next step reaches the next anchor, and x is capped at
			// the last anchor.
			if(ballX + step >= stopX[segment + 1])
				++segment;

			ballX = Math.min(ballX + step, stopX[stopX.length - 1]);

			ballY = computeY(ballX, segment == 1, segment == 2);

			repaint(0, 0, 176, 208);
		}
	}

	void releaseImages()
	{
		logoImage = null;
		ballImage = null;

		stopX = null;
		stopY = null;

		System.gc();
	}

	/**
	 * Fits a parabola y = base + offset²·deltaY/width², capped at deltaY. Segment 0 runs from
	 * stopY[0] to stopY[1]. Segment 1 is at stopY[1] at both ends and stopY[0] in the middle.
	 * Segment 2 runs from stopY[2] to stopY[3].
	 */
	int computeY(int x,
					boolean duck,
					boolean over)
	{
				// clamp on last point
		if(segment >= stopY.length - 1)
			return stopY[stopY.length - 1];

		int segWidth = stopX[segment + 1] - stopX[segment];
		int offset = Math.min(segWidth, x - stopX[segment]);
		int deltaY;
		int baseY;

		int peak;
		int curve;

		if(duck)
		{
			deltaY = stopY[1] - stopY[0];
			baseY = stopY[1] - deltaY;
				// parabola with peak in middle
			offset -= segWidth >> 1;
			curve = (segWidth >> 1) * (segWidth >> 1);
		}
		else
			if(over)
			{
				deltaY = stopY[2] - stopY[3];
				baseY = stopY[3];
				offset -= segWidth;
				curve = segWidth * segWidth;
			}
			else
			{
				deltaY = stopY[1] - stopY[0];
				baseY = stopY[0];
				curve = segWidth * segWidth;
			}

				// clamp due to fixed point rounding error
		peak = (curve == 0) ? 0 : Math.min(deltaY, (offset * offset * deltaY) / curve);

		return baseY + peak;
	}

	public void paint(Graphics g)
	{
		// With no ticker, before start or after stop, only a blank screen is painted.
		if(ticker != null)
		{
			if(state == STATE_LOGO)
				drawFrame(g);
			else
				if(state == STATE_BLACK)
				{
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(splashImage, 0, 0,
									Graphics.TOP | Graphics.LEFT);
				}
		}
		else
		{
				// paint blank
			g.setColor(0xffffffff);
			g.fillRect(0, 0, 176, 208);
		}
	}


	public void start()
	{
		if(ticker == null)
			ticker = new PeriodicTask(this, TICK_MS);
	}

	public void stop()
	{
		if(ticker != null)
			ticker.stop();
		ticker = null;
	}


	public void run()
	{
		if(state == STATE_DONE)
		{
			// Stopping first keeps later ticks from repeating the hand-off; showMainMenu then
			// calls stop again, which does nothing once ticker is null.
			stop();
			releaseImages();

			game.showMainMenu();
		}
		else
			if(state == STATE_LOGO)
			{
				--counter;
				if(counter <= 0)
				{
					state = STATE_BLACK;
					counter = FADE_TICKS;

					repaint(0, 0, 176, 208);
				}
				else
					if(!paused)
						advance();
			}
			else
				if(state == STATE_BLACK)
				{
					// Called on every tick of this phase, but loadSounds only builds the sound
					// array on its first call.
					SoundCanvas.loadSounds();

					if(--counter <= 0)
						state = STATE_DONE;
				}
	}


	public void keyPressed(int code)
	{
		// In the logo phase the next tick switches to the image; in the image phase it finishes.
		counter = 0;
	}
}
