/*
 * Runs the pinball screen: a Ticker calls run on each tick, which grows the plunger while key 2 is
 * held, advances the shared Table through update, then repaints and waits for the paint. paint
 * draws a 128x14 message strip above the table. The strip holds either a text message that slides
 * down or the score digits, and showMessage pre-renders it into messageImage. Key presses and
 * releases drive the flippers, nudges, plunger launch and exit. resume must run before any paint,
 * since it binds state, creates digits and the strip image, and starts the ticker.
 */
package com.bradetro.j2me.roger;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This canvas responds to key presses, and contains the logic for whether the game is currently paused, and other properties.
public final class RogerCanvas extends FullCanvas implements Runnable {

	public RogerMidlet midlet;
	private Ticker ticker;
	/**
	 * Static, so the paused flag is shared by every canvas and survives a new canvas being built.
	 */
	public static boolean paused = false;
	public long startTime = System.currentTimeMillis();
	public Table state;
	public Random random = new Random();
	/**
	 * Eight characters shown as the score, filled by updateDigits and drawn when message is null.
	 */
	private char[] digits;
	private boolean charging;
	private boolean inputLocked;
	public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * -999 means no message is being held; 0 or more means a message is on screen, and values
	 * above 0 are slide-in frames still left.
	 */
	public int messageFrames = -999;
	public Image messageImage;
	private short[] pixels;
	private Graphics imageGraphics;
	private DirectGraphics directGraphics;
	public long messageStart;
	private String message;

	public RogerCanvas(RogerMidlet midlet) {
		this.midlet = midlet;
		this.charging = false;
	}
	
	/**
	 * A fresh start (not paused) clears any held message, makes the zero digits once and resets
	 * the table, while a resume after pause keeps all three. inputLocked then mirrors ballReady,
	 * so a ready ball waits for key 2.
	 */
	public synchronized void resume() {
		if (!paused) {
			messageFrames = -999;
			
			if (digits == null) {
				digits = new char[8];
				
				for (int i = 0; i < 8; i++) {
					digits[i] = '0';
				}
			}
			
			// Builds messageImage before the first paint, which draws it.
			showMessage("");
		}
		
		state = midlet.gameTable;
		
		if (ticker == null) {
			ticker = new Ticker(this, 100);
		}
		
		if (!paused) {
			state.reset();
		}
		
		paused = false;
		this.inputLocked = !state.ballReady;
	}

	public synchronized void stopTicker() {
		if (ticker != null) {
			ticker.stop();
			ticker = null;
		}
	}

	/**
	 * Does nothing once lives reach 0.
	 */
	public void exit() {
		if (state.lives > 0) {
			paused = true;
			stopTicker();
			midlet.showMainMenu(false);
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 128, 14);
		paintMessage(g);
		state.paint(g);
	}

	public void keyRepeated(int keyCode) {}

	public void keyPressed(int keyCode) {
		// While locked, only -7 (exit) and 50 (key 2) get through.
		if ((inputLocked) && (keyCode != -7) && (keyCode != 50)) { return; }
		
		switch (keyCode) {
			case -7:
				this.exit();
				break;
			case 50:
				inputLocked = false;
				// The sound plays once per press, since charging stays true until key 2 is
				// released.
				if ((!this.charging) && (state.ballReady)) {
					state.playSound(4);
					this.charging = true;
				}
				break;
			case 52:
				state.leftFlipper.moveBack();
				break;
			case 53:
				state.leftFlipper.moveBack();
				state.rightFlipper.moveBack();
				break;
			case 54:
				state.rightFlipper.moveBack();
				break;	
			case 55:
				if (!state.gameOver) {
					state.nudge(-5);
				}
				break;
			case 56:
				if (!state.gameOver) {
					state.nudge(-1);
				}
				break;
			case 57:
				if (!state.gameOver) {
					state.nudge(5);
				}
				break;		
		}
	}

	public void keyReleased(int keyCode) {
		switch (keyCode) {
			case 50:
				this.charging = false;
				if ((state.plungerOffset > 0) && (state.ballReady)) {
					// The shift amount on an int is taken mod 32, so << 62 >> 62 acts as << 30 >>
					// 30, sign-extending the low two bits to -2..1. With plungerOffset 20 the
					// second argument is 22 to 25.
					state.ball.setVelocity(1, 4 + (1 * state.plungerOffset) + (random.nextInt() << 62 >> 62), 1, 0);
					// Puts the ball back at the plunger's rest height of 224, where run had pushed
					// it down by plungerOffset.
					state.ball.setPosition(121, 224);
					state.plungerOffset = 0;
					state.ballReady = false;
					state.startTime = System.currentTimeMillis();
				}
				break;
			case 52:
				state.leftFlipper.moveForward();
				break;
			case 53:
				state.leftFlipper.moveForward();
				state.rightFlipper.moveForward();
				break;
			case 54:
				state.rightFlipper.moveForward();
				break;
		}
	}

	public void run() {
		if (!inputLocked) {
			if (charging && state.plungerOffset < 20) {
				// Steps of 2 below 10 and then 1, so from 0 the offset reads 2, 4, 6, 8, 10, 11 …
				// 20: fifteen ticks to full charge.
				state.plungerOffset += (state.plungerOffset < 10 ? 2 : 1);
				if (state.ball != null) {
					state.ball.setPosition(121, 224 + state.plungerOffset);
				}
			}
			
			state.update();	
		}
		repaint();
		// Blocks until the paint has run, so each tick's frame is drawn before the next update.
		serviceRepaints();
	}
	
	public static void vibrate(int length) {
		if (GameSettings.shakesOn) {
			// Vibration follows the shakesOn flag; a failure clears it, so later calls skip
			// vibrating.
			try { DeviceControl.startVibra(50, length); } 
			catch (Exception e) { GameSettings.shakesOn = false; } // Could not vibrate
		}
	}

	public void hideNotify() {
		if (this.state.lives != 0) {
			paused = true;
			this.exit();
		}
	}
	
	// Writes the score as seven digits followed by a trailing zero.
	private void updateDigits() {
		// Repeated subtraction from the millions place down gives seven digits. A score of 4205
		// becomes "0004205" and, with the fixed last '0', "00042050".
		int place = 1000000;
		int num = state.score;
		int count = 0;
		
		for (int j = 0; place > 0; place /= 10) {
			while (num >= place) {
				++count;
				num -= place;
			}
			
			digits[j++] = (char) (48 + count);
			count = 0;
		}
		
		digits[7] = '0';
	}

	public void showMessage(String message) {
		this.message = message;
		
		if ("EN-UK".startsWith("CHI")) {
			return;
		}
		
		int j;
		
		if (messageImage == null) {
			messageImage = Image.createImage(128, 14);
			imageGraphics = messageImage.getGraphics();
			directGraphics = DirectUtils.getDirectGraphics(imageGraphics);
			// Holds the strip's pixels in the 4444 format used by getPixels and drawPixels below.
			pixels = new short[128 * 14];
		}
		
		drawMessage(imageGraphics, 0);
		directGraphics.getPixels(pixels, 0, 128, 0, 0, 128, 14, 4444);

		// Recolour the rendered text in a pattern repeating every three rows and columns
		j = 0;
		int r = 0;
		
		// Rows run from the bottom (y = 13) up. r counts rows and j counts columns, each mod 3,
		// and j restarts at each row, so rows 13, 10, 7, 4 and 1 take the r == 0 branch.
		for (int y = 13; y >= 0; --y) {
			int rowEnd = (y + 1) * 128;
			
			for (int x = y * 128; x < rowEnd; ++x) {
				if (r == 0) {
					if (j == 0 && pixels[x] != -4096) {
							pixels[x] = -4096;
						} else if (j != 0 && pixels[x] != -4096) {
							pixels[x] = -176;
						}
				} else if (j == 0 && pixels[x] != -4096) {
					pixels[x] = -176;
				} else if (j != 0 && pixels[x] == -4096) {
					pixels[x] = -2304;
				}
				
				if (++j == 3) {
					j = 0;
				}
			}
			
			j = 0;
			if (++r == 3) {
				r = 0;
			}
		}
		
		directGraphics.drawPixels(pixels, false, 0, 128, 0, 0, 128, 14, 0, 4444);
	}
	
	public void restart() {
		paused = false;
		midlet.checkHighScore();	
	}
	
	public static String formatMessage(String msg, String value) {
		int i;
		
		// Only the first "{0}" is replaced; with "Balls {0}" and "3" the result is "Balls 3". Text
		// without the placeholder comes back unchanged.
		if ((i = msg.indexOf("{0}")) >= 0) {
			int end = i + "{0}".length();
			return msg.substring(0, i) + value.trim() + msg.substring(end);
		}

		return msg;
	}

	public void showMessageOnce(String message) {
		if (!state.gameOver && (System.currentTimeMillis() > messageStart + 1000)) {
			// We're at least one second away from the last message
			showMessage(message);
			messageStart = System.currentTimeMillis();
			
			// Hold the new message
			if (this.messageFrames == -999) {
				// A message already held keeps its slide instead of restarting at 4.
				this.messageFrames = 4;
			}
		}
	}
	
	public void drawMessage(Graphics g, int offsetY) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 14);
		g.setColor(0xFFEE00);
		g.setFont(largeFont);

		if (this.message != null) {
			// Anchor 0x21 is HCENTER|BOTTOM, so the text is centred on x 64 with its bottom at 15
			// plus the offset. The digits below use 0x24, LEFT|BOTTOM, from x 60.
			g.drawString(message, 64, 15 + offsetY, 0x21);
		} else {
			g.drawChars(digits, 0, 8, 60, 15 + offsetY, 0x24);
		}
	}
	
	// Paint a temporary message at the top, or draw the default message if none.
	public void paintMessage(Graphics g) {
				
		if (messageFrames == -999) {
			// No message, so redraw default message

			if ("EN-UK".startsWith("CHI")) {
				drawMessage(g, 0);
			} else {
				g.drawImage(messageImage, 0, 0, 4 | 16);
			}
			
			// Each choice renders the image for the next paint. "Hit 2" and the ball count set
			// messageFrames to 0, so they are held. The score leaves it at -999, so the digits are
			// rebuilt on every paint.
			if (this.inputLocked) {
				showMessage("Hit 2");
				messageFrames = 0;
			} else if (!state.ballReady) {
				updateDigits();
				showMessage(null);
			} else {
				showMessage(formatMessage("Balls {0}", "" + state.lives));
				messageFrames = 0;
			}
		}
		
		if (messageFrames != -999) {
			// Draw temporary message
			int y = (messageFrames > 0 ? -(messageFrames * 3) : 0);

			if ("EN-UK".startsWith("CHI")) {
				drawMessage(g, y);
			} else {
				g.drawImage(messageImage, 0, y, 4 | 16);
			}
			
			if (messageFrames > 0) {
				--messageFrames;
			}
			
			// messageStart only changes in showMessageOnce, so any held message ends once two
			// seconds have passed since that call.
			if (System.currentTimeMillis() > messageStart + 2000) {
				messageFrames = -999;
			}
		}
	}
}
