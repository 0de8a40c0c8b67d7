package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Car chooser shown before a race: one of five cars from a sprite strip. Runs its own repaint
 * thread until a key release ends it, then hands the display back; the MIDlet polls isLoaded().
 */
public final class GhostRecorder extends Canvas implements Runnable {
	FrancisMidlet midlet;

	private volatile boolean done = false;

	private volatile boolean loaded = false;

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
		// Captured before this canvas is shown, so run() can hand the display back to it.
		previousScreen = Display.getDisplay(midlet).getCurrent();
		done = false;
		loaded = false;
		try {
			// Background and overlay are decoded once and kept across menu visits; the sprite
			// strip is decoded on every start.
			if (background == null)
				background = Image.createImage(this.levelData.tileData[0], 0,
						this.levelData.tileData[0].length);
			sprites = Image.createImage(this.levelData.tileData[3], 0,
					this.levelData.tileData[3].length);
			// The strip holds five equal frames side by side, one for each selection 0 to 4.
			frameWidth = sprites.getWidth() / 5;
			frameHeight = sprites.getHeight();
		} catch (Exception exception) {
			// A failed load sets done, so run() exits at once and the menu is skipped.
			done = true;
		}
		try {
			if (overlay == null)
				overlay = Image.createImage(this.levelData.tileData[2], 0,
						this.levelData.tileData[2].length);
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
		// carSkin is 1-based; a value outside 1 to 5 leaves paint drawing no frame.
		selection = RaceCanvas.carSkin - 1;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	protected final void paint(Graphics g) {
		g.drawImage(background, 0, 0, 0);
		levelData.flipped = true;
		if (selection >= 0 && selection < 5)
			levelData.drawFrame(g, sprites, (getWidth() - frameWidth) / 2,
					(getHeight() - frameHeight) / 2 + 10, selection, frameWidth,
					frameHeight);
		levelData.flipped = false;
		g.setFont(Font.getFont(0, 1, 0));
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		// Anchor 36 is BOTTOM|LEFT, so the text's bottom edge sits at y 318.
		g.drawString(FrancisMidlet.getString(67), 2, 318, 36);
		if (mode == 0)
			g.drawImage(overlay, 0, 0, 0);
	}

	/**
	 * Repaints continuously until a key release sets done, then restores the saved screen.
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
		loaded = true;
	}

	protected final void keyPressed(int key) {
		// Game actions LEFT (2) and RIGHT (5) replace the raw key; 52 and 54 are the number keys 4
		// and 6. The selection wraps within 0 to 4.
		if (getGameAction(key) != 0)
			key = getGameAction(key);
		switch (key) {
		case 2:
		case 52:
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
		switch (key) {
		// Key code -6 confirms, and the choice is stored 1-based. Any other release clears done.
		case -6:
			done = true;
			RaceCanvas.carSkin = selection + 1;
			break;

		default:
			done = false;
			break;
		}
	}
}
