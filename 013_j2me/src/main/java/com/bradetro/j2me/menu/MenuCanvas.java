/*
 * Full-screen menu canvas with three states: the live menu, a committed countdown that holds a
 * chosen command, and a fade. Subclasses draw through empty hooks. A Timer runs MenuTimerTask,
 * which calls tick. tick repaints and waits on serviceRepaints, so paint decrements countdown or
 * fadeCount, and then delivers the held command once countdown is used up. Key presses move the
 * selection according to mode and report choices to the CommandListener as a new Command labelled
 * with the selected item. The static scroll fields are shared by every instance: drawWrappedText
 * sets them and keyPressed reads them.
 */
package com.bradetro.j2me.menu;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends FullCanvas {
	protected Timer timer;

	/**
	 * Period in milliseconds between timer runs; replaced by ticks when that is positive.
	 */
	protected int delay = 250;

	/**
	 * Fade frames left; paint decrements it once per fade frame and leaves the fade at zero.
	 */
	protected int fadeCount = 0;

	private int initialFadeCount = 0;

	/**
	 * Countdown frames left while committed; showNotify restores it from initialCountdown.
	 */
	protected int countdown = 0;

	protected int initialCountdown = 0;

	public String[] items;

	protected int[] itemWidths;

	protected int[] itemHeights;

	protected Font titleFont;

	protected Font font;

	/**
	 * startTimer schedules nothing unless this is true, and the overlay is painted only when it
	 * is.
	 */
	protected boolean animated = false;

	public boolean fading = false;

	public boolean committed = false;

	public int selectedIndex;

	protected CommandListener commandListener;

	public Command pendingCommand;

	/**
	 * Navigation scheme for keyPressed: 0 and 2 are a wrapping vertical list, 1 is a grid of four
	 * cells, and 3 pages with LEFT and RIGHT.
	 */
	public int mode = 0;

	/**
	 * Pixel scroll of wrapped text; keyPressed moves it one line, lineHeight plus lineSpacing, at
	 * a time.
	 */
	public static int scrollOffset = 0;

	public static boolean hasMoreText = false;

	public static int lineHeight;

	public static int lineSpacing;

	public MenuCanvas(String[] modes, int ticks, int fadeTicks, int silentTicks) {
		items = modes;
		itemWidths = new int[items.length];
		itemHeights = new int[items.length];
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		titleFont = font;
		this.font = font;
		selectedIndex = 0;		
		// itemWidth and itemHeight run during construction, before any subclass field
		// initializers, so overrides can rely only on their argument and this class's state.
		for (int i = items.length - 1; i >= 0; --i) {
			itemWidths[i] = itemWidth(i);
			itemHeights[i] = itemHeight(i);
		}
		if (ticks > 0) {
			animated = true;
			delay = ticks;
		}
		if (fadeTicks > 0) {
			fading = true;
			fadeCount = fadeTicks;
		}
		// silentTicks is kept only when fadeTicks is positive; otherwise countdown stays 0 and
		// FIRE delivers at once.
		if (fadeTicks > 0) {
			countdown = silentTicks;
		}
		initialFadeCount = fadeCount;
		initialCountdown = countdown;
	}

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	protected final void paint(Graphics g) {

		// Fading wins over committed; the menu is drawn only when neither is set.
		if (!fading && !committed) {
			paintBackground(g);
			if (animated) {
				paintOverlay(g);
			}
			if (items != null) {
				// Items are drawn from last to first, with the selected one going through
				// paintSelectedItem.
				for (int i = items.length - 1; i >= 0; --i) {
					if (i != selectedIndex) {
						paintItem(g, i);
					} else {
						paintSelectedItem(g, selectedIndex);
					}
				}
			}
		} else if (!fading) {
			// The hook gets the value before the decrement: a countdown of 2 paints 2 and then 1,
			// after which tick sees 0 and delivers.
			paintCountdown(g, countdown--);
		} else {
			// With fadeCount 3, fade frames paint 3, 2 and 1, and the third one clears fading.
			paintFade(g, fadeCount--);
			if (fadeCount == 0) {

				fading = false;

			}

		}
	}

	protected void paintBackground(Graphics g) {
	}

	protected void paintItem(Graphics g, int idx) {
	}

	protected void paintSelectedItem(Graphics g, int idx) {
	}

	protected void paintOverlay(Graphics g) {
	}

	protected void paintFade(Graphics g, int c) {
	}

	protected void paintCountdown(Graphics g, int c) {
	}

	public void keyPressed(int keyCode) {
		// Keys are ignored while committed; during a fade any key cancels the rest of it.
		if (!fading && !committed) {
			int action = super.getGameAction(keyCode);

			// Keypad 4 and 6 stand in for LEFT and RIGHT and the left soft key for FIRE; the right
			// soft key sends a BACK command right away, and the mode switch still runs with the
			// game action.
			switch (keyCode) {
			case Canvas.KEY_NUM4:
				action = Canvas.LEFT;
				break;

			case Canvas.KEY_NUM6:
				action = Canvas.RIGHT;
				break;

			case FullCanvas.KEY_SOFTKEY1:
				action = Canvas.FIRE;
				break;
			case FullCanvas.KEY_SOFTKEY2:
				onBack();
				// commandListener must be set before key input, since every delivery path calls it
				// unchecked.
				commandListener.commandAction(new Command("Back", Command.BACK, 1), this);
				break;
			}
			switch (mode) {

			case 0:
			case 2:

				switch (action) {
				case Canvas.UP:
					if (items != null) {
						// Wraps: UP from 0 selects the last item, and DOWN from the last selects
						// 0.
						selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : items.length - 1;
					}
					if (scrollOffset > 0) {
						scrollOffset -= (lineHeight + lineSpacing);
					}
					onScroll(true);
					break;
				case Canvas.DOWN:
					if (items != null) {
						selectedIndex = (selectedIndex < (items.length - 1)) ? selectedIndex + 1 : 0;
					}
					if (hasMoreText) {
						scrollOffset += (lineHeight + lineSpacing);
					}
					onScroll(false);
					break;
				case Canvas.FIRE:
					onFire();
					// Mode 0 with a positive countdown holds the command and starts the timer for
					// tick to deliver it; mode 2 always delivers at once.
					if (this.mode == 0) {
						if (countdown <= 0) {

							commandListener.commandAction((new Command((items != null) ? items[selectedIndex]
									: "Fire", Command.SCREEN, 1)), this);
						} else {
							committed = true;
							pendingCommand = new Command((items != null) ? items[selectedIndex] : "Fire",
									Command.SCREEN, 1);
							startTimer();
						}
					} else {
						commandListener.commandAction((new Command((items != null) ? items[selectedIndex] : "Fire",
								Command.SCREEN, 1)), this);
					}
					break;
				}
				break;
			case 1:
				switch (action) {
				// The raw value -6 is accepted as FIRE alongside the game action.
				case -6:
				case Canvas.FIRE:
					onFire();
					if (countdown <= 0) {

						commandListener.commandAction((new Command((items != null) ? items[selectedIndex]
								: "Fire", Command.SCREEN, 1)), this);
					} else {
						committed = true;
						pendingCommand = new Command((items != null) ? items[selectedIndex] : "Fire",
								Command.SCREEN, 1);
						startTimer();
					}
					break;
				case Canvas.UP:
					// On cells 0 to 3, UP maps 0 to 3, 1 to 2, 2 to 0 and 3 to 1; for example 0
					// minus 2 is -2, plus 5 gives 3.
					selectedIndex -= 2;
					if (selectedIndex < 0) {
						selectedIndex += (selectedIndex == -2) ? 5 : 3;
					}
					break;
				case Canvas.LEFT:
					--selectedIndex;
					if (selectedIndex < 0) {
						selectedIndex += 4;
					}
					break;
				case Canvas.RIGHT:
					++selectedIndex;
					if (selectedIndex > 3) {
						selectedIndex -= 4;
					}
					break;
				case Canvas.DOWN:
					// DOWN maps 0 to 2, 1 to 3, 2 to 1 (4 minus 3) and 3 to 0 (5 minus 5).
					selectedIndex += 2;
					if (selectedIndex > 3) {
						selectedIndex -= (selectedIndex == 5) ? 5 : 3;
					}
					break;
				}
				break;
			case 3:
				switch (action) {
				case Canvas.LEFT:
					if (mode == 3) {
						onPrevPage();
					}
					break;
				case Canvas.RIGHT:
					if (mode == 3) {
						onNextPage();
					}
					break;

				case Canvas.FIRE:
					onFire();
					// Paging mode never holds a command, even with a positive countdown.
					commandListener.commandAction((new Command((items != null) ? items[selectedIndex] : "Fire",
							Command.SCREEN, 1)), this);
					break;
				}
				break;

			}
			// serviceRepaints makes the repaint finish before this method returns.
			repaint();
			serviceRepaints();

		} else if (fading) {
			// fadeCount is zeroed, so showNotify will not restart this fade.
			fading = false;
			fadeCount = 0;
			repaint();
			serviceRepaints();

			return;

		}
	}

	/**
	 * Restores the countdown and drops any held state each time the canvas is shown; fadeCount is
	 * not restored, so a fade runs again only while it is still above zero.
	 */
	protected void showNotify() {
		countdown = initialCountdown;
		committed = false;

		if (fadeCount > 0) {
			fading = true;
			startTimer();
		} else {
			repaint();
			serviceRepaints();

		}
	}

	/**
	 * Each call adds another task to the same Timer, first run immediately, so two calls without
	 * stopTimer give two tasks ticking.
	 */
	public synchronized void startTimer() {
		if (animated) {
			if (timer == null) {
				timer = new Timer();
			}
			timer.scheduleAtFixedRate(new MenuTimerTask(this, this), 0, delay);
		}
	}

	public synchronized void stopTimer() {
		if (timer != null) {
			// A cancelled Timer takes no new tasks, so the field is cleared and startTimer builds
			// a fresh one.
			timer.cancel();
			timer = null;
		}
	}

	protected void onFadeStep(int counter) {
	}

	protected void onCountdownStep(int counter) {
	}

	protected void onIdleTick() {
	}

	protected int itemWidth(int i) {
		return 0;
	}

	protected int itemHeight(int i) {
		return 0;
	}

	/**
	 * Runs on the timer thread. serviceRepaints makes paint's decrement happen before the
	 * countdown check below. At countdown 0 or below while committed, the timer stops and the held
	 * command is delivered.
	 */
	protected void tick() {

		// The hook is picked by the same tests as paint and sees the counter before paint
		// decrements it.
		if (!fading && !committed) {
			onIdleTick();
		} else if (fading) {
			onFadeStep(this.fadeCount);
		} else {
			onCountdownStep(this.countdown);
		}
		repaint();
		serviceRepaints();
		if ((countdown <= 0) && committed) {
			stopTimer();
			commandListener.commandAction(pendingCommand, this);

		}
	}

	/**
	 * Blocks key input and holds a command labelled with message; a later tick delivers it once
	 * countdown is at or below zero, so a running timer is needed.
	 */
	public void showMessage(String message) {
		committed = true;
		pendingCommand = new Command(message, Command.SCREEN, 1);
	}

	public void onScroll(boolean scrollup) {
	};

	public void onNextPage() {
	};

	public void onPrevPage() {
	};

	public void onBack() {
	};

	public void onFire() {
	};

	/**
	 * Rebuilds the size caches and resets the selection to 0, keeping selectedIndex in range when
	 * the array shrinks.
	 */
	public void setItems(String[] newOt) {
		items = newOt;
		itemWidths = new int[items.length];
		itemHeights = new int[items.length];
		for (int i = items.length - 1; i >= 0; --i) {
			itemWidths[i] = itemWidth(i);
			itemHeights[i] = itemHeight(i);
		}
		this.selectedIndex = 0;
	}

	// Draws the text line by line, skipping lines above scrollOffset; sets hasMoreText when text is cut off at the bottom.
	public static final void drawWrappedText(Graphics g, String Buffer, int x, int y,
			int canvasWidth, int canvasHeight, Font font, int lineSpacing, boolean wordWrap) {
		int CharWidth = 0, offset = 0, i;
		i = 0;
		Font bodyTextFont = font;
		int font_height = bodyTextFont.getHeight();
		// Stored statically so keyPressed scrolls by exactly one line.
		lineHeight = font_height;
		MenuCanvas.lineSpacing = lineSpacing;
		while (offset - scrollOffset < canvasHeight && i < Buffer.length()) {
			CharWidth = 0;
			StringBuffer my_string_b = new StringBuffer("");
			int last_word_index = 0;
			// Characters are gathered until the width reaches canvasWidth, a newline or the end,
			// so the last one taken is the one that crossed the width.
			while ((CharWidth < canvasWidth) && (i < Buffer.length())
					&& (Buffer.charAt(i) != '\n')) {

				my_string_b.append(Buffer.charAt(i));
				CharWidth += bodyTextFont.charWidth(Buffer.charAt(i));
				if (Buffer.charAt(i) == ' ') {
					last_word_index = i;
				}

				i++;
			}
			if ((i < Buffer.length() && (Buffer.charAt(i) != '\n'))) {
				// With 6-pixel characters, width 30 and "ab cdef", the loop stops at 'e' holding
				// "ab cd" with the last space at 2; 3 characters are dropped, "ab" is drawn and
				// the next line starts at 'c'.
				if ((last_word_index > 0) && wordWrap) {
					if (offset >= scrollOffset) {
						g.drawString(my_string_b.toString().substring(0, my_string_b.toString().length() - (i - last_word_index)), x,
								y + offset - scrollOffset, Graphics.TOP | Graphics.LEFT);
					}
					i = last_word_index;
					i++;
				} else {
					// Without a usable space, the character that crossed the width is dropped and
					// i steps back to it: in the same example "ab c" is drawn and the next line
					// starts at 'd'.
					if (offset >= scrollOffset) {
						g.drawString(my_string_b.toString().substring(0, my_string_b.toString().length() - 1), x, y + offset - scrollOffset,
								Graphics.TOP | Graphics.LEFT);
					}
					i--;

				}

			} else {

				if (offset >= scrollOffset) {
					g.drawString(my_string_b.toString(), x, y + offset - scrollOffset, Graphics.TOP | Graphics.LEFT);
				}
				if ((i < Buffer.length()) && (Buffer.charAt(i) == '\n')) {

					i++;
				}

			}

			offset += font_height + lineSpacing;

		}

		// More text remains only if the loop stopped at the canvas bottom with characters unread.
		if (offset - scrollOffset >= canvasHeight && (i < Buffer.length())) {
			hasMoreText = true;
		} else {
			hasMoreText = false;
		}
	}
}
