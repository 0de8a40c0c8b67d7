/*
 * Plays a startup sequence, then hands control to the midlet's main menu. First a ball bounces
 * across a logo, then a splash image is held for a while. A RepeatTask calls run every 50 ms. run
 * advances a logo, splash and done state machine by decrementing countdown, and any key press
 * zeroes countdown to skip the current stage. The ball follows four key points scaled to the logo
 * size: moveBall steps the x position and ballHeight derives the y position.
 */
package com.bradetro.j2me.johnny;

import com.nokia.mid.ui.FullCanvas;

import com.bradetro.j2me.timer.RepeatTask;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoCanvas extends FullCanvas implements Runnable  {

	//======================================================================

	private RepeatTask timer;
	static final boolean DEBUG = false; // Turn on debugging behaviour

	//======================================================================

	static final int STATE_LOGO = 0;
	static final int STATE_SPLASH = 1;
	static final int STATE_DONE = 2;

	static final int TIMER_PERIOD = 50;

	/**
	 * Twenty ticks per second times two gives 40 ticks, about 2 s of splash.
	 */
	static final int HOLD_FRAMES = (1000 / TIMER_PERIOD) * 2;
 
	/**
	 * Key points in 1/256ths of the logo width and height. For a 128×128 logo, {105, 82} scales to
	 * (52, 41).
	 */
	private static final int BALL_SIZE = 8; private static final int[][] BALL_POINTS= { { 19, 24 }, { 105, 82 }, { 200, 82 }, { 240, 32 } };


	int state;
	public int countdown;
	public boolean frozen;

	// Game state

	public KujuMidlet midlet;

	Image splashImage;
	Image logoImage;
	Image ballImage;

	int logoY;
	int ballX;
	int ballY;
	int[] keyX;
	int[] keyY;

	int stepSize;
	/**
	 * Index of the key point the ball has most recently passed. ballHeight uses it to choose the
	 * curve.
	 */
	int segment;

	LogoCanvas(KujuMidlet midlet) {
		loadLayout();
		this.midlet = midlet;
	}

	void loadLayout() {
		// Construct the graphics
		try {
			logoImage = Image.createImage("/res/kujulogo40.png");
			ballImage = Image.createImage("/res/kujuball40.png");
			splashImage = Image.createImage("/res/splash.png");
		} catch (IOException e) {
			System.out.println("logoInit: " + e);
			logoImage = Image.createImage(1, 1);
			ballImage = Image.createImage(1, 1);
			splashImage = Image.createImage(1, 1);
		}

		int logoWidth = logoImage.getWidth();
		int logoHeight = logoImage.getHeight();

		// Position the logo

		logoY = (getHeight() >> 1) - (logoHeight >> 1);

		// Set up the ball movements.

		keyX = new int[4];
		keyY = new int[4];

		// A 128-pixel logo gives a step of 5 pixels per tick. Logos narrower than 25 pixels,
		// including the 1×1 fallback, give a step of 0, so the ball does not move.
		stepSize = logoWidth / 25;

		for (int i = 0; i < keyX.length; ++i) {
			keyX[i] = (logoWidth * BALL_POINTS[i][0]) >> 8;
			keyY[i] = (logoHeight * BALL_POINTS[i][1]) >> 8;
		}
		segment = 0;
		ballX = keyX[0];
		ballY = keyY[0];
		//Set the display countdown
		countdown = 50;
	}

	void paintLogo(Graphics g) {
		// Clear the display.
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 128);
		// Draw the static logo.
		g.drawImage(logoImage, 0, logoY, Graphics.TOP | Graphics.LEFT);
		// Draw the ball.
		g.drawImage(ballImage, ballX - (ballImage.getWidth() >> 1), logoY + ballY - (ballImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
	}

	void moveBall() {
		if (segment < keyX.length - 1) {
			// Step.
			if (ballX + stepSize >= keyX[segment + 1]) {
				segment++;
			}
			ballX = Math.min(ballX + stepSize, keyX[keyX.length - 1]);
			ballY = ballHeight(ballX, segment == 1, segment == 2);

			// Update the display.
			repaint(0, 0, 128, 128);
		}
	}

	void releaseImages() {
		logoImage = null;
		ballImage = null;
		keyX = null;
		keyY = null;
		System.gc();
	}

	int ballHeight(int x, boolean isSegment1, boolean isSegment2) 
	{
		// Compute ball height.
		if (segment < keyY.length - 1) {
			int s = keyX[segment + 1] - keyX[segment];
			// x is made relative to the segment start and capped at the segment width s. The
			// result is offset + min(dy, x²·dy/s²), a quadratic curve. For a 128-pixel logo,
			// segment 0 runs from y 12 to 41 over s = 43. At x = 21 this gives 12 + 441·29/1849 =
			// 18.
			x = Math.min(s, x - keyX[segment]);

			int dy, offset, scale;

			if (isSegment1) {
				// Parabolic upswing.
				dy = keyY[1] - keyY[0];
				// offset works out to keyY[0], and x is shifted by s/2. The curve therefore starts
				// and ends at keyY[1] and reaches keyY[0] at the midpoint.
				offset = keyY[1] - dy;
				scale = (s >> 1) * (s >> 1);
				x -= s >> 1;
			} else if (isSegment2) {
				// Parabolic downswing.
				dy = keyY[2] - keyY[3];
				offset = keyY[3];
				// Shifting x by s makes the curve start at keyY[2] (dy + offset) and end at
				// keyY[3].
				x -= s;
				scale = s * s;
			} else {
				// First descent.
				dy = keyY[1] - keyY[0];
				offset = keyY[0];
				scale = s * s;
			}

			// A scale of 0 happens when two key x values coincide, which would otherwise divide by
			// zero. The min caps the result at dy.
			return offset + ((scale == 0) ? 0 : Math.min(dy, x * x * dy / scale));
		} else {
			return keyY[keyY.length - 1];
		}
	}

	public void paint(Graphics g) {
		// Paint the canvas if we're allowed to...
		if (timer != null) {
			if (state == STATE_LOGO)
				paintLogo(g);
			else if (state == STATE_SPLASH)
				g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 128);
		}
	}

	public void startTimer() {
		// The null check prevents a second timer while one is running.
		if (timer == null) {
			timer = new RepeatTask(this, TIMER_PERIOD);
		}
	}

	public void stopTimer() {
		if (timer != null) timer.stop();
		timer = null;
	}

	public void run() {
		// The done state is acted on one tick after the splash countdown ends. The menu is shown
		// only after the timer is stopped and the images are released.
		if (state == STATE_DONE) {
			stopTimer();
			releaseImages();

			midlet.showMainMenu();
		}
		// Otherwise, continue our logo timing
		else if (state == STATE_LOGO) {
			countdown--;
			if (countdown <= 0) {
				// Logo done, show the splash screen
				state = STATE_SPLASH;
				countdown = HOLD_FRAMES;
				repaint(0, 0, 128, 128);
			} else if (!frozen) {
				moveBall();
			}
		} else if (state == STATE_SPLASH) {
			countdown--;
			if (countdown <= 0) {
				state = STATE_DONE;
			}
		}
	}

	public void keyPressed(int keyCode) 
	{
		// At the next tick this ends the logo stage, or moves the splash stage to done.
		countdown = 0;
	}

}
