/*
 * Shows a five-frame picker over a background, where left and right keys cycle the choice and
 * releasing raw key -6 confirms it. start loads images from the RaceCanvas packed data, shows this
 * canvas and starts a thread whose run loop repaints until done is set. The choice goes back to
 * RaceCanvas.tireFrameIndex as a 1-based value, and the thread then restores the screen that was
 * current before.
 */
package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable {
	FrancisMidlet midlet;

	private boolean done = false;

	private Displayable previousScreen;

	private Image sprites = null;

	private Image background = null;

	private Image overlay;

	private RaceCanvas levelData;

	public Thread thread = null;

	private int selection = 0;

	private int mode;

	private int frameWidth;

	private int frameHeight;

	public final void start(FrancisMidlet m, RaceCanvas gameData, int displayMode) {
		midlet = m;
		levelData = gameData;
		mode = displayMode;
		// Captured before setCurrent(this) below, so it holds the screen to return to, not this
		// canvas.
		previousScreen = Display.getDisplay(midlet).getCurrent();
		done = false;
		try {
			// Background and overlay are cached across calls, but the sprite strip is reloaded
			// each time; any load failure sets done, so the new thread exits at once.
			if (background == null)
				background = Image.createImage(this.levelData.packedData[0], 0,
						this.levelData.packedData[0].length);
			sprites = Image.createImage(this.levelData.packedData[3], 0,
					this.levelData.packedData[3].length);
			// The strip holds five equal frames side by side, one per selection 0 to 4; a
			// 200-pixel strip gives 40-pixel frames.
			frameWidth = sprites.getWidth() / 5;
			frameHeight = sprites.getHeight();
		} catch (Exception exception) {
			done = true;
		}
		try {
			if (overlay == null)
				overlay = Image.createImage(this.levelData.packedData[2], 0,
						this.levelData.packedData[2].length);
		} catch (Exception exception) {
			done = true;
		}
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
		if (thread != null) {
			thread = null;
			System.gc();
		}
		thread = new Thread(this);
		thread.start();
		// tireFrameIndex is 1-based; a value outside 1 to 5 leaves paint drawing no frame.
		selection = RaceCanvas.tireFrameIndex - 1;
	}

	protected final void paint(Graphics g) {
		g.drawImage(background, 0, 0, 0);
		// Shared RaceCanvas state, set only around this draw and cleared afterwards.
		levelData.anchorTopLeft = true;
		switch (selection) {
		case 0:
			levelData.drawSprite(g, sprites, (getWidth() - frameWidth) / 2,
					(getHeight() - frameHeight) / 2 + 10, 0, frameWidth,
					frameHeight);
			break;

		case 1:
			levelData.drawSprite(g, sprites, (getWidth() - frameWidth) / 2,
					(getHeight() - frameHeight) / 2 + 10, 1, frameWidth,
					frameHeight);
			break;

		case 2:
			levelData.drawSprite(g, sprites, (getWidth() - frameWidth) / 2,
					(getHeight() - frameHeight) / 2 + 10, 2, frameWidth,
					frameHeight);
			break;

		case 3:
			levelData.drawSprite(g, sprites, (getWidth() - frameWidth) / 2,
					(getHeight() - frameHeight) / 2 + 10, 3, frameWidth,
					frameHeight);
			break;

		case 4:
			levelData.drawSprite(g, sprites, (getWidth() - frameWidth) / 2,
					(getHeight() - frameHeight) / 2 + 10, 4, frameWidth,
					frameHeight);
			break;
		}
		levelData.anchorTopLeft = false;
		// The clip is fixed to 240 by 320, not to the canvas size.
		g.setFont(Font.getFont(0, 1, 0));
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		// Anchor 36 is BOTTOM|LEFT, so the text's bottom-left corner sits at (2, 218).
		g.drawString(FrancisMidlet.getString(67), 2, 218, 36);
		if (mode == 0)
			g.drawImage(overlay, 0, 0, 0);
	}

	/**
	 * Repaints once a frame until a key release sets done. It then restores the saved screen and
	 * either resumes an interrupted game, clearing the resuming flag, or proceeds.
	 */
	public final void run() {
		do {
			if (done)
				break;
			repaint();
			// A frame between repaints: MicroEmulator's event queue can lose a paint request that
			// meets its dispatcher, which would end this thread.
			try {
				Thread.sleep(70);
			} catch (InterruptedException e) {
			}
		} while (true);
		Display.getDisplay(midlet).setCurrent(previousScreen);
		if (done)
			if (!midlet.inTrackMenu)
				midlet.showRetryPrompt();
			else if (midlet.inTrackMenu) {
				midlet.inTrackMenu = false;
				midlet.retryRace();
			}
	}

	protected final void keyPressed(int key) {
		// With a game action, 2 and 5 are LEFT and RIGHT; keys without one stay raw, so 52 and 54
		// are the 4 and 6 keys.
		if (getGameAction(key) != 0)
			key = getGameAction(key);
		switch (key) {
		case 2:
		case 52:
			// Wraps within 0 to 4: LEFT from 0 gives 4, and RIGHT from 4 gives 0.
			if (selection == 0)
				selection = 4;
			else
				selection--;
			break;

		case 5:
		case 54:
			if (selection == 4)
				selection = 0;
			else
				selection++;
			break;
		}
	}

	protected final void keyReleased(int key) {
		// Raw codes are matched here; confirming stores selection 2 as tireFrameIndex 3, and any
		// other release clears done.
		switch (key) {
		case -6:
			done = true;
			RaceCanvas.tireFrameIndex = selection + 1;
			break;

		default:
			done = false;
			break;
		}
	}

	public MenuCanvas() {
		done = false;
	}

	public MenuCanvas(MenuScreen startup) {
	}

}
