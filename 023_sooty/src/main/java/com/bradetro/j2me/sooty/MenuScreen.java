/*
 * Drives a full-screen keypad menu for the game. It lays out item labels on a diagonal 9-pixel
 * grid, tracks a selection and a five-row scroll window, and draws a background, soft-key labels
 * and blinking scroll arrows. A Timer calls tick at a fixed rate, and tick advances one of three
 * things: the idle blink, a slide-in of the items while fading is set, or a slide-out while
 * exiting is set; when the slide-out count runs out it hands the pending Command to the listener.
 * Every key press first passes through recordKey, which keeps the last eight keys and checks them
 * against keypad sequences that change the midlet's level and record fields. The reopen, showMenu,
 * showReadOnlyMenu and showDetail methods reset the shared fields and restart the timer, so the
 * same canvas can be reused for menus, read-only lists and paged detail text.
 */
package com.bradetro.j2me.sooty;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends FullCanvas {

	/**
	 * Starting horizontal offset for the slide-in. fadeIn adds 5 per tick, so about 20 ticks bring
	 * it from -100 to 0.
	 */
	public static final int FADEOUT_START = -100;

	public Timer timer;
	/**
	 * Milliseconds between ticks; the public constructor passes 50.
	 */
	public int tickPeriod = 250;
	/**
	 * Ticks left in the slide-in. tick counts it down and ends fading once it goes below zero.
	 */
	public int transitionCount = 0;
	private int savedTransitionCount = 0;
	/**
	 * Ticks left in the slide-out after a selection; when it reaches zero, tick delivers
	 * pendingCommand.
	 */
	public int countdown = 0;
	public int savedCountdown = 0;
	public String[] items;
	/**
	 * Unscrolled pixel positions of each item, computed from baseX and baseY by itemX and itemY;
	 * scrollX and scrollY are added at draw time.
	 */
	public int[] itemXs, itemYs;
	public Font labelFont;
	public Font altFont;
	public boolean animated = false;
	public boolean fading = false;
	public boolean exiting = false;
	public int selected;
	public CommandListener listener;
	/**
	 * Command held back while the slide-out plays, then passed to the listener by tick.
	 */
	public Command pendingCommand;
	/**
	 * Values used by keyPressed: 0 and 2 are list navigation (only 0 plays the slide-out before
	 * sending), 1 is a two-by-two grid, and 4 is paged detail text.
	 */
	public int mode; // 0 = menu
	private Image background;
	private boolean assetsLoaded = false;
	private Image upActiveImage, downActiveImage, upInactiveImage, downInactiveImage;
	/**
	 * Horizontal pixel offset added to every visible item while sliding; 0 is the resting
	 * position.
	 */
	private int fadeOffset = FADEOUT_START;
	/**
	 * Top-left of the first item; the public constructor and reopen push shorter lists inward to
	 * centre them.
	 */
	private int baseX = 2;
	private int baseY = 2;
	public byte screenType;
	public boolean paused = false;

	private SootyMidlet midlet;
	private String caption;
	public String leftLabel, rightLabel;
	/**
	 * Ticks since the last interactive move; every tenth tick flips blink.
	 */
	private int idleTicks = 0;
	private boolean blink = false;
	/**
	 * Index of the first visible row in the five-row window. scrollX and scrollY move by 9 pixels
	 * per step of it, so all items shift together.
	 */
	private int scrollIndex = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	private String[] detailLines;
	private Image[] images;
	private int detailIndex;
	/**
	 * When false, up and down scroll the window instead of tracking the selection, the selected
	 * item is not highlighted and activate plays no sound.
	 */
	private boolean interactive;
	/**
	 * Set by the last detail paint when text was cut off at the bottom; it gates scrolling down
	 * and the down arrow.
	 */
	private boolean textOverflows;

	/**
	 * Ring buffer of the last eight key codes; keyHistoryIndex is the next slot to write.
	 */
	public int[] keyHistory = new int[8];
	public int keyHistoryIndex;

	/**
	 * Indexed by key code minus 35: in MIDP key codes, 35 is the pound key, 42 the star key and 48
	 * to 57 the digits 0 to 9; codes outside that range fall back to entry 0.
	 */
	public static final char[] keyChars = 
	{ '#', '.', '.'
		, '.', '.' 
		, '.', '.' 
		, '*', '.'
		, '.', '.' 
		, '.', '.' 
		, '0', '1' 
		, '2', '3'
		, '4', '5'
		, '6', '7'
		, '8', '9'};

	/**
	 * A positive period turns on the timer-driven animation. A positive transitions count enables
	 * the slide-in and also the slide-out, so with transitions 0 the countdown stays 0 and FIRE
	 * sends commands at once.
	 */
	private MenuScreen(
			final String[] items,
			final int period,
			final int transitions,
			final int countdownTicks) {
		mode = 0;
		this.items = items;
		itemXs = new int[this.items.length];
		itemYs = new int[this.items.length];
		labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		altFont = labelFont;

		selected =  0;

		// baseX and baseY are still 2 here; the public constructor recomputes the positions
		// through setItems after centring.
		for (int i = this.items.length-1 ; i >= 0; i--) {
			itemXs[i] = itemX(i);
			itemYs[i] = itemY(i);
		}
		if (period > 0) {
			animated =  true;
			tickPeriod = period;
		}
		if (transitions > 0) {
			fading =  true;
			transitionCount = transitions;
		}
		if (transitions > 0) {
			countdown = countdownTicks;
		}
		savedTransitionCount = transitionCount;
		savedCountdown = countdown;
	}

	public void setCommandListener(final CommandListener cl) {
		listener = cl;
	}

	/**
	 * Chooses one of three views: the normal screen, the slide-in of the visible rows while
	 * fading, or the slide-out while exiting.
	 */
	public final void paint(final Graphics g) {
		g.setFont(labelFont);
		// Draw interface elements
		if (! fading && ! exiting) {
			drawBackground(g);
			if (animated) {
				drawScrollArrows(g);
			}
			if (items != null) {
				// Each row is drawn once, with only the selected index in the highlight colours.
				for(int i = items.length-1 ; i >= 0; i--) {
					if (i != selected) {
						drawItem(g, i);
					} else {
						drawSelectedItem(g, selected);
					}
				}
			}
		} else if (fading) {
			drawAllItems(g, transitionCount);
		} else {
			drawContent(g, countdown);
		}
	}

	/**
	 * Only direction keys auto-repeat, so holding FIRE does not send repeated commands.
	 */
	public void keyRepeated(final int keycode) {
		final int keystate = getGameAction(keycode);
		if (keystate == LEFT || keystate == RIGHT 
			|| keystate == UP || keystate == DOWN) {
			keyPressed(keycode);
		}
	}

	public void keyPressed(final int keycode) {
		// Every key is recorded, even during slides, before any other handling.
		recordKey(keycode);
		if (! fading && ! exiting) {
			int keystate = getGameAction(keycode);
			// Raw key code -6 is handled as FIRE. Key code -7 plays the back sound and sends a
			// BACK command, then still falls into the mode switch with its game action.
			if (keycode == -6) {
				keystate = FIRE;
			}
			if (keycode == -7) {
				goBack();
				listener.commandAction(new Command("Back", Command.BACK, 1), this);
			}
			switch (mode) {
			case 0:
			case 2:
				switch (keystate) {
				case (DOWN):
					if (items != null) {
						// Down wraps from the last item to the first; moveSelection then skips the
						// locked entry and adjusts the scroll window.
						selected = selected < (items.length - 1) ? selected + 1 : 0;
					}
					moveSelection(false);
					break;
				case (UP):
					if (items != null) {
						selected = selected > 0 ? selected - 1 : items.length - 1;
					}
					moveSelection(true);
					break;
				case (FIRE):
					activate();
					// In mode 0 with a positive countdown the command is stored and the slide-out
					// plays first; otherwise, and always in mode 2, it goes to the listener at
					// once.
					if (mode == 0) {
						if (countdown > 0) {
							exiting = true;
							// The command label is the selected item's text, or "Fire" when there
							// are no items.
							pendingCommand = new Command(items != null ? items[selected] : "Fire", Command.SCREEN, 1);
							startTimer();
						} else {
							listener.commandAction(new Command(items != null ? items[selected] : "Fire", Command.SCREEN, 1), this);
						}
					} else {
						listener.commandAction(new Command(items != null ? items[selected] : "Fire", Command.SCREEN, 1), this);
					}
					break;
				}
				break;
			case 1:
				switch (keystate) {
				case UP:
				case DOWN:
					// Cells are numbered 0 1 over 2 3. Up or down adds 2 modulo 4, so 3 becomes 5
					// and then 1.
					selected += 2;
					if (selected > 3) {
						selected -= 4;
					}
					break;
				case LEFT:
				case RIGHT:
					// Left or right flips the low bit, swapping 0 with 1 and 2 with 3.
					if ((selected & 1) == 1) {
						selected--;
					} else {
						selected++;
					}
					break;
				case (FIRE):
				case -6:
					activate();
					if (countdown > 0) {
						exiting = true;
						pendingCommand = new Command(items != null ? items[selected] : "Fire", Command.SCREEN, 1);
						startTimer();
					} else {
						listener.commandAction(new Command(items != null ? items[selected] : "Fire", Command.SCREEN, 1), this);
					}
					break;
				}
				break;
			case 4:
				switch (keystate) {
				case FIRE:
				case RIGHT:
					// Steps to the next page, wrapping to page 0; with one page nothing changes.
					// Each page change clears the scroll and the overflow flag until the next
					// paint measures the new page.
					if (detailIndex < detailLines.length - 1 ) {
						detailIndex++;
						scrollY = 0;
						textOverflows = false;
					} else {
						if (detailLines.length != 1) {
							detailIndex = 0;
							scrollY = 0;
							textOverflows = false;
						}
					}
					break;
				case LEFT:
					if (detailIndex != 0) { 
						detailIndex--;
						scrollY = 0;
						textOverflows = false;
					} else {
						if (detailLines.length != 1) {
							detailIndex = detailLines.length - 1;
							scrollY = 0;
							textOverflows = false;
						}
					}
					break;
				case DOWN:
					// Text moves up 12 pixels only while the last paint reported overflow, and
					// back down only while it is already scrolled.
					if (textOverflows) {
						scrollY -= 12;
					}
					break;
				case UP:
					if (scrollY != 0) {
						scrollY += 12;
					}
					break;
				}
				break;
			}
			// serviceRepaints finishes the paint now, so textOverflows is current before the next
			// key is handled.
			repaint();
			serviceRepaints();
		} else {
			// Any key during the slide-in skips it and puts the items at rest; keys during the
			// slide-out are ignored.
			if (fading) {
				fading = false;
				transitionCount = 0;
				fadeOffset = 0;
				repaint();
				serviceRepaints();
			}
		}
	}

	/**
	 * Leaving the screen stops the timer; showNotify restarts it.
	 */
	public void hideNotify() {
		pause();
	}

	public void pause() {
		stopTimer();
	}

	public void showNotify() {
		startTimer();
	}

	/**
	 * Synchronized with stopTimer so the old Timer is cancelled before a new one replaces it. With
	 * animated false no timer runs, so nothing slides or blinks.
	 */
	public synchronized void startTimer() {
		if (animated) {
			stopTimer();
			timer =  new Timer();
			timer.scheduleAtFixedRate(
					new TimerTask() {
						MenuScreen screen = MenuScreen.this;
						public void run() {
							screen.tick();
						}
					}, 0, tickPeriod);
		}
	}

	public synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer =  null;
		}
	}
	
	/**
	 * Runs on the Timer thread once per tickPeriod and performs one of three actions, then
	 * repaints.
	 */
	public void tick() {
		if (!fading && !exiting) {
			// Update blinking element
			blinkTick();
		} else if (fading) {
			// Post-decrement: starting at 20, fadeIn runs 21 times before transitionCount reaches
			// -1, moving fadeOffset from -100 to 5. The reset to 0 removes that overshoot.
			fadeIn(transitionCount--);
			if (transitionCount < 0) {
				fading = false;
				fadeOffset = 0;
			}
		} else {
			// Each step subtracts 5 from fadeOffset, sliding the items left; 20 steps move them
			// 100 pixels.
			fadeOut(countdown--);
		}
		repaint();
		serviceRepaints();
		// Checked after the repaint so the last slide frame is shown before the command is sent.
		// fadeOffset is reset so later repaints draw the items in place.
		if (exiting && countdown <= 0) {
			stopTimer();
			fadeOffset = 0;
			listener.commandAction(pendingCommand, this);
		}
	}

	/**
	 * Positions come from the current baseX and baseY, so callers set those first; a null array
	 * throws here. Resets the selection but not the scroll window.
	 */
	public void setItems(final String[] items) {
		this.items = items;

		itemXs = new int[this.items.length];
		itemYs = new int[this.items.length];
		for (int i = this.items.length-1 ; i >= 0; i--) {
			itemXs[i] = itemX(i);
			itemYs[i] = itemY(i);
		}
		selected = 0;
	}

	/**
	 * Uses 50 ms ticks and 20-tick slides in and out.
	 */
	public MenuScreen(
			final SootyMidlet app,
			final String[] items,
			final byte screenType,
			final String left,
			final String right,
			final String caption) {
		this(items, 50, 20, 20);
		midlet = app;
		this.screenType = screenType;
		mode = 0;
		interactive = true;
		textOverflows = false;
		labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		leftLabel = ellipsize(left);
		rightLabel = ellipsize(right);
		this.caption = caption;
		// Lists shorter than five are inset by half the missing rows: 3 items give a gap of
		// (5-3)/2 = 1, so baseX and baseY become 11, while 4 items give a gap of 0.
		if (items.length < 5) {
			int gap = (5 - items.length) / 2;
			baseX = 2 + gap * 9;
			baseY = 2 + gap * 9;
		} else {
			baseX = 2;
			baseY = 2;
		}
		setItems(items);
		// Entry 0 is greyed out and skipped while no game is in progress.
		if (!this.midlet.gameInProgress) {
			// The first entry is locked, start on the second one
			selected = 1;
		}
		loadAssets();
	}

	/**
	 * Resets the scroll, blink and both counters to 20, turns on the slide-in and restarts the
	 * timer. Unlike the constructor, the locked-entry skip applies here only when screenType is 0.
	 */
	public void reopen(
			final String[] items,
			final byte screenType,
			final String left,
			final String right,
			final String caption) {
		selected = 0;
		this.screenType = screenType;
        if (items.length < 5) {
            int gap = (5 - items.length) / 2;
            baseX = 2 + gap * 9;
            baseY = 2 + gap * 9;
        } else {
            baseX = 2;
            baseY = 2;
        }
        setItems(items);
        transitionCount = 20;
        countdown = 20;
        savedTransitionCount = transitionCount;
        savedCountdown = countdown;
        fading = true;
        exiting = false;
        // Puts the items back off-screen to the left so the slide-in restarts from the start.
        fadeOffset = FADEOUT_START;
        mode = 0;
        scrollIndex =  0;
        scrollX = 0;
        scrollY = 0;
        idleTicks = 0;
        blink = false;
        textOverflows = false;
		if (screenType == 0) {
			if (!midlet.gameInProgress) {
				// The first entry is locked, start on the second one
				selected = 1;
			}
		}
        interactive = true;
        leftLabel = ellipsize(left);
        rightLabel = ellipsize(right);
        this.caption = caption;
        
        if (!assetsLoaded) {
            loadAssets();
        }
        startTimer();
	}

	public void showMenu(
			final String[] items,
			final byte screenType,
			final String left,
			final String right,
			final String caption) {
		// mode is set after reopen, so FIRE in this list sends its command at once, with no
		// slide-out.
		reopen(items, screenType, left, right, caption);
		mode = 2;
	}

	public void showReadOnlyMenu(
			final String[] items,
			final byte screenType,
			final String left,
			final String right,
			final String caption) {
		reopen(items, screenType, left, right, caption);
		mode = 2;
		// Read-only: up and down move the window, and the selected item gets no highlight or
		// sound.
		interactive = false;
	}
	
	/**
	 * Each entry of items becomes one page of text, and each non-null entry of images is a
	 * resource path for that page's picture. Clearing this.items skips the list rows in paint.
	 */
	public void showDetail(
			final String[] items,
			final String[] images,
			final byte screenType,
			final String left,
			final String right,
			final String caption) {
		detailIndex = 0;
		this.screenType = screenType;
		this.items = null;
		fading = false;
		exiting = false;
		mode = 4;
		scrollY = 0;
		interactive = false;
		this.detailLines = items;
		textOverflows = false;
		leftLabel = ellipsize(left);
		rightLabel = ellipsize(right);
		this.caption = caption;
		
		if (images != null) {
			// A failed image load ends the loop, so later pages keep null and show text only.
			try {
				this.images =  new Image[images.length];
				for (int i = 0; i < images.length; i++) {
					if (images[i] != null) {
						this.images[i] =  Image.createImage(images[i]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.images =  null;
		}
		
		if (!assetsLoaded) {
			loadAssets();
		}
		startTimer();
	}
	
	/**
	 * Loads the images and the two sounds played by activate and goBack. assetsLoaded is set only
	 * when every load succeeds, so a failure is retried by the next reopen or showDetail.
	 */
	public void loadAssets() {
		try {
			background = Image.createImage("/res/menu_bg.png");
			upActiveImage = Image.createImage("/res/menu_up_active.png");
			downActiveImage = Image.createImage("/res/menu_down_active.png");
			upInactiveImage = Image.createImage("/res/menu_up_inactive.png");
			downInactiveImage = Image.createImage("/res/menu_down_inactive.png");
			midlet.engine.sounds[0] = midlet.engine.loadSound("/res/fwd.ott");
			midlet.engine.sounds[1] = midlet.engine.loadSound("/res/back.ott");
			assetsLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops references so memory can be reclaimed; reopen and showDetail reload assets when
	 * assetsLoaded is false.
	 */
	public void releaseAssets() {
		stopTimer();
		assetsLoaded =  false;
		background =  null;
		upActiveImage =  null;
		downActiveImage =  null;
		upInactiveImage =  null;
		downInactiveImage =  null;
		leftLabel = null;
		rightLabel =  null;
		caption = null;
		detailLines =  null;
		images =  null;
		items =  null;
		midlet.engine.sounds[0] = null;
		midlet.engine.sounds[1] = null;
		System.gc();
	}
	
	/**
	 * Starts the slide-out from outside; tick delivers pendingCommand when countdown reaches zero.
	 */
	public void requestExit() {
		exiting = true;
		startTimer();
	}

	public void fadeIn(final int count) {
		fadeOffset += 5;
	}

	public void fadeOut(final int count) {
		fadeOffset -= 5;
	}
	
	/**
	 * With 50 ms ticks, blink flips every 500 ms.
	 */
	public void blinkTick() {
		idleTicks++;
		if (idleTicks % 10 ==0) {
			blink = !blink;
		}
	}
	
	/**
	 * Items sit on a diagonal: with baseX 2, index 2 is drawn at x = 20.
	 */
	public int itemX(final int index) {
		return baseX + index * 9;
	}

	public int itemY(final int index) {
		return baseY + index * 9;
	}

	/**
	 * Runs after keyPressed has already moved and wrapped selected. It skips the locked entry,
	 * resets the blink and shifts the five-row window so the selection stays visible.
	 */
	public void moveSelection(final boolean up) {
		if (screenType == 0) {
			// Moving up onto locked entry 0 sets the selection to entry 1 with the window at the
			// top. Landing on it by wrapping down from the last item sets the selection back to
			// the last item.
			if (selected == 0 && !midlet.gameInProgress) {
				if (up) {
					if (selected == 0) {
						selected = 1;
						scrollIndex = 0;
						scrollX = 0;
						scrollY = 0;
					}
				} else {
					selected = selected == 1 ? selected + 1 : items.length - 1;
				}
			}
		}
		if (interactive) {
			idleTicks = 0;
			blink = false;
		}
		// Five or fewer items all fit, so no scrolling is needed.
		if (items.length <= 5) {
			return;
		}
		// In read-only lists the window itself moves one row per key, held between 0 and
		// items.length - 5.
		if (!interactive) {
    		if (up) {
        		if (scrollIndex != 0) {
            		scrollIndex--;
            		scrollX += 9;
            		scrollY += 9;
        		}
    		} else {
        		if (scrollIndex + 5 != items.length) {
            		scrollIndex++;
            		scrollX -= 9;
            		scrollY -= 9;                			
        		}            		
    		}
		}
		// When the wrap in keyPressed leaves the window, the selection is set back, so lists
		// longer than five stop at both ends. With 8 items and the window at 3, down from item 7
		// wraps to 0 and is set back to 7 with scrollIndex 3.
		if (!inWindow(selected, scrollIndex, scrollIndex + 5, items.length)) {
			// The selection left the visible window, so scroll it back in
			if (up) {
				if (selected == items.length - 1) {
					selected = 0;
					scrollIndex = 0;
            		scrollX = 0;
            		scrollY = 0;
				} else {
					scrollIndex--;
					scrollX += 9;
					scrollY += 9;
				}
			} else {
				if (selected == 0) {
					selected = items.length-1;
					scrollIndex =  items.length-5;
            		scrollX = -scrollIndex*9;
            		scrollY = -scrollIndex*9;                			
				} else {
					// One row down per step, clamped so the last window starts at items.length -
					// 5.
					scrollIndex++;
					if (scrollIndex > items.length - 5) {
						scrollIndex = items.length - 5;
					} else {
						scrollX -= 9;
						scrollY -= 9;                			
					}
				}
			}
		}
	}

	/**
	 * Tests whether coord lies in the range from window up to but not including window2. When
	 * window2 runs past windowWidth the range wraps: window 6, window2 11 and width 8 accept 6, 7,
	 * 0, 1 and 2.
	 */
	private boolean inWindow(final int coord, final int window, final int window2, final int windowWidth) {
		if (window2 > windowWidth) {
			int splitWindow2 = window2 - windowWidth;
			if (coord >= window && coord < windowWidth) {
				return true;
			} else if (coord < splitWindow2) {
				return true;
			}
			return false;
		}
		return coord >= window && coord < window2;
	}

	/**
	 * Plays sound slot 1, which loadAssets fills from the back sound.
	 */
	public void goBack() {
		midlet.engine.playSound(1);
	}

	/**
	 * Plays sound slot 0 only on interactive screens.
	 */
	public void activate() {
		if (interactive) {
			// The sound is skipped only for entry 0 of screenType 3 when soundOn is set.
			if (! midlet.soundOn || screenType != 3 || selected != 0) {
				midlet.engine.playSound(0);
			}
		}
	}

	public void drawBackground(final Graphics g) {
		// In detail mode the page image is centred at x 48 above the text, and only while the text
		// is unscrolled; the text starts below the image.
		if (mode == 4) {
            g.drawImage(background,  0, 0, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xFFEE66);
            int clipY0 = g.getClipY();

            //  Draw the image if we have one at the top of the zone
            int offset = 0 ;
            if (images != null && images[detailIndex] != null && scrollY == 0) {
                g.drawImage(images[detailIndex], 48, 2, Graphics.TOP | Graphics.HCENTER);
                offset = images[detailIndex].getHeight() + 3;
            }
            // Draw text and note whether it overflows
            g.setClip(g.getClipX(), 2 + offset, g.getClipWidth(), g.getClipHeight());
            // scrollY is zero or negative, so scrolling raises the text start and grows the height
            // by the same amount, keeping the box bottom at y 45. The return value feeds
            // textOverflows.
            textOverflows = drawWrappedText(g, detailLines[detailIndex], 2, 2 + scrollY + offset, 
            	86, 43 - scrollY - offset, g.getFont(), 1, true);
            g.setClip(g.getClipX(), clipY0, g.getClipWidth(), g.getClipHeight());
		} else {
			g.drawImage(background,  0, 0, Graphics.LEFT | Graphics.TOP);
		}
          
		if (caption != null) {
		}
		// The left label is hidden on a one-page detail view.
		if ((mode != 4 || detailLines.length != 1) && leftLabel != null) {
   			g.setColor(0xFFEE66);
            g.drawString(leftLabel, 3, 55, Graphics.LEFT | Graphics.TOP);
		}
        if (rightLabel != null) {
   			g.setColor(0xFFEE66);
            g.drawString(rightLabel, 93, 55, Graphics.RIGHT | Graphics.TOP);
	    }

	}

	/**
	 * Items outside the window are skipped. On a screenType 0 list with no game in progress, entry
	 * 0 is drawn grey.
	 */
	public void drawItem(final Graphics g, final int index) {
		if (!inWindow(index, scrollIndex, scrollIndex + 5, items.length)) {
			return;
		}
		
		if (screenType == 0) {
			if (index == 0 && !midlet.gameInProgress) {
				g.setColor(0x777777);
			} else {
				g.setColor(0xFFEE66);
			}
		} else {
			g.setColor(0xFFEE66);
		}
		g.drawString(items[index], itemXs[index] + scrollX, itemYs[index] + scrollY, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * On interactive screens the selected item alternates between two colours with blink;
	 * read-only lists draw it like the other rows.
	 */
	public void drawSelectedItem(final Graphics g, final int index) {
		if (interactive) {
    		if (blink) {
    			g.setColor(0xEEEEEE);
    		}
    		else
    		{
    			g.setColor(0x33CCFF);
    		}
		} else {
			g.setColor(0xFFEE66);
		}
		g.drawString(items[index], itemXs[index] + scrollX, itemYs[index] + scrollY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Arrows show where more content lies: in detail mode, down while text overflows and up while
	 * scrolled; in lists, up when the window is below the top and down when it is above the end.
	 * blink swaps the active and inactive images.
	 */
	public void drawScrollArrows(final Graphics g) {
		if (mode == 4) {
			if (textOverflows) {
				if(blink) {
					g.drawImage(downActiveImage, 90, 44, Graphics.LEFT | Graphics.TOP);						
				} else {
					g.drawImage(downInactiveImage, 90, 44, Graphics.LEFT | Graphics.TOP);					
				}
			}
            if (scrollY != 0) {
            	if(blink) {
            		g.drawImage(upActiveImage, 90, 4, Graphics.LEFT | Graphics.TOP);						
            	} else {
            		g.drawImage(upInactiveImage, 90, 4, Graphics.LEFT | Graphics.TOP);					
            	}
            }
		} else if (items != null && items.length > 5) {
			if (scrollIndex != 0) {
				if(blink) {
					g.drawImage(upActiveImage, 2, 39, Graphics.LEFT | Graphics.TOP);						
				} else {
					g.drawImage(upInactiveImage, 2, 39, Graphics.LEFT | Graphics.TOP);					
				}
			}
			if (scrollIndex != items.length - 5) {
				if(blink) {						
					g.drawImage(downActiveImage, 2, 47, Graphics.LEFT | Graphics.TOP);						
				} else {
					g.drawImage(downInactiveImage, 2, 47, Graphics.LEFT | Graphics.TOP);					
				}            	
			}
		}
	}

	/**
	 * Used for both slides. Only rows in the window are drawn, with fadeOffset added to x.
	 */
	public void drawAllItems(final Graphics g, final int frame) {

		drawBackground(g);
		g.setColor(0xFFEE66);
		for (int i = scrollIndex, count = (items.length < scrollIndex + 5 ? items.length : scrollIndex + 5); 
			i < count; 
			i++) {
			g.drawString(items[i], itemXs[i] + fadeOffset + scrollX, itemYs[i] + scrollY, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void drawContent(final Graphics g, final int frame) {

		drawAllItems(g, frame);
	}

	public static final boolean drawWrappedText(
			final Graphics g,
			final String text,
			final int x,
			final int y,
			final int w,
			final int h,
			final Font f,
			final int lineSpacing,
			final boolean breakOnNonLetter) {
		return drawWrappedText(g, text, x, y, w, h,
				f, lineSpacing, breakOnNonLetter, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Wraps greedily, adding characters until the width reaches w, the text ends or a newline
	 * appears. Returns true when the box height fills with text still left, and false once all
	 * text is drawn.
	 */
	public static final boolean drawWrappedText(
			final Graphics g,
			final String text,
			final int x,
			final int y,
			final int w,
			final int h,
			final Font f,
			final int lineSpacing,
			final boolean breakOnNonLetter,
			final int align) {

		int yOffset = 0;
		int lineAdvance = f.getHeight();

		int sindex = 0;
		while (yOffset < h) {
			int lineWidth = 0;
			int lastSpaceSindex = 0;
			// Build the line
			StringBuffer remainder = new StringBuffer("");
			// The loop stops only after lineWidth reaches w, so the last character added can push
			// the line past w; the wrap branches below drop it.
			while (lineWidth < w
					&& sindex < text.length() 
					&& text.charAt(sindex) != '\n') {
				remainder.append(text.charAt(sindex));
				lineWidth += f.charWidth(text.charAt(sindex));
				if (text.charAt(sindex) == ' ') {
					lastSpaceSindex = sindex;
				}
				sindex++;
			}
			// See if we wrapped or we have a newline
			if (sindex < text.length() && text.charAt(sindex) != '\n') {
				// We have a wrapped line
				if (lastSpaceSindex > 0 && breakOnNonLetter) {
					// Break at a space
					g.drawString(remainder.toString().substring(0, (remainder.toString().length() - (sindex-lastSpaceSindex))), x, y + yOffset, align);
					// Breaking at the last space drops the characters from that space onward, and
					// reading resumes after the space. A lastSpaceSindex of 0 counts as no space.
					sindex = lastSpaceSindex + 1;
				} else {
					// Break mid word
					g.drawString(remainder.toString().substring(0, remainder.toString().length() - 1), x, y + yOffset, align);
					// Breaking mid-word drops the last character and steps sindex back so it
					// starts the next line.
					sindex--;
				}
			} else {
				// We must have a non-wrapping line
				g.drawString(remainder.toString(), x, y + yOffset, align);
				// Consumes the newline so the next line does not end at once on it.
				if (sindex < text.length() && text.charAt(sindex) == '\n') {
					sindex++;
				}
			} 
			yOffset += lineAdvance + lineSpacing;
			// Fully drawn text returns false even if it exactly filled the box.
			if (sindex >= text.length()) {
				return false;
			}
		}
		return yOffset >= h;
	}

	/**
	 * Labels 44 pixels wide or wider are cut: endIndex shrinks until the prefix is narrower than
	 * 44 minus the width of "...", then "..." is appended. Null passes through.
	 */
	public String ellipsize(final String text) {
		int max = 44;
		
		if (text == null) {
			return null;
		}
		if (labelFont.stringWidth(text) >= max) {
			max = max - labelFont.stringWidth("...");
			int endIndex = text.length() - 1;
			while (endIndex > 0) {
				if (labelFont.substringWidth(text, 0, endIndex) < max) {
					break;
				}
				endIndex--;
			}
			return text.substring(0, endIndex) + "...";
		}
		return text;
	}

	public void recordKey(final int keyCode) {
		// oldIndex is the slot just written, so the rebuild starts from the newest key.
		final int oldIndex = keyHistoryIndex;
		keyHistory[keyHistoryIndex] = keyCode;
		keyHistoryIndex++;
		if (keyHistoryIndex == keyHistory.length) {
			keyHistoryIndex =  0;
		}
		// Rebuild the recent keys, newest first
		StringBuffer buf =  new StringBuffer();
		// Walks the ring backwards, newest first, so a sequence typed left to right appears
		// reversed in seq.
		int index = oldIndex;
		for(int i = 0; i < keyHistory.length; i++) {
			// Codes outside 35 to 57, including negative soft-key and direction codes, map to '#'.
			int idx = keyHistory[index] - 35;
			if (idx < 0) {
				idx = 0;
			} else if (idx > keyChars.length-1) {
				idx = 0;
			}
			buf.append(keyChars[idx]);
			index--;
			if (index < 0) {
				index = keyHistory.length - 1;
			}
		}
		// seq always holds eight characters and unused slots map to '#', so an eight-digit pattern
		// matches only once eight matching keys are in the history.
		String seq = buf.toString().trim();
		// Cheat codes typed on the keypad
		if (seq.startsWith("14408019")) {
			midlet.easyLevels = 7;
			midlet.engine.playSound(0);
		} else if (seq.startsWith("62781019")) {
			midlet.mediumLevels = 13;
			midlet.engine.playSound(0);
		} else if (seq.startsWith("24176019")) {
			midlet.hardLevels = 20;
			midlet.engine.playSound(0);
		} else if (seq.startsWith("77309019")) {
			midlet.easyLevels = 7;
			midlet.mediumLevels = 13;
			midlet.hardLevels = 20;
			midlet.showGameCompleted();
			midlet.engine.playSound(0);
		} else if (seq.startsWith("81243019")) {
			// Flips the engine's invulnerable flag on each match.
			if (midlet.engine.invulnerable) {
				midlet.engine.invulnerable =  false;
			} else {
				midlet.engine.invulnerable =  true;
			}
			midlet.engine.playSound(0);
		} else if (seq.startsWith("64643019")) {
			//Reset
			midlet.easyLevels = 0x1;
			midlet.mediumLevels = 0x1;
			midlet.hardLevels = 0x1;
			midlet.engine.invulnerable = false;
			// The fresh arrays are zero-filled; the state arrays have 7, 13 and 20 entries, the
			// same counts other sequences assign to the level fields.
			midlet.firstStates =  new short[7];
			midlet.firstRecords =  new int[5];
			midlet.secondStates =  new short[13];
			midlet.secondRecords =  new int[5];
			midlet.thirdStates =  new short[20];
			midlet.thirdRecords =  new int[5];
			midlet.extraRecords =  new int[5];
			midlet.engine.playSound(0);
		} else if (seq.startsWith("23467019")) {
			midlet.showGameCompleted();
			midlet.engine.playSound(0);
		}
	}
}
