package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for a 128 x 160 screen that shows the logo and splash, item lists, three-column tables,
 * pages and a multi-tap text entry. The ticker drives run().
 */
public final class MenuScreen extends com.bradetro.j2me.ui.GameCanvas implements Runnable {
	/**
	 * Indexed by the digit 0 to 9 in handleTextKey: 0 gives a space, 1 a full stop, and 2 to 9 the
	 * letters printed on a phone keypad.
	 */
	public static final char[][] keyTable = { { ' ' }, { '.' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' } };
	private static final int BACKGROUND_RED_START_COLOR = 16772096;
	private static final int BACKGROUND_ORANGE_START_COLOR = 16767488;
	private static final int BACKGROUND_GRADIENT_COLOR = 394496;
	private static final int BACKGROUND_SELECTION_WIDTH = 128;
	private static final int TICKS_BETWEEN_AUTOSCROLL = 2000;
	public static final int ITEM_HEIGHT = 16;

	private static final int BACKGROUND_COLOR = 16777215;
	// modes that set what we should be drawing
	// or how we should be interpreting menu data

	private static final int ITEM_LIST = 0;
	private static final int ITEM_TABLE = 1;
	private static final int ITEM_SUBTITLE = 2;
	private static final int PAGE_LIST = 3;
	private static final int TEXT_ENTRY = 4;
	private static final int LOGO = 5;
	private static final int SPLASH = 6;
	// related to animation ticker
	public com.bradetro.j2me.ui.TimerTicker ticker; // drives run() periodically
	public boolean animating = true; // do we need to animate
	public int transitionTimer = 0; // spin and fade
	public boolean paused; // is ticker running

	public String leftLabel; // this is what is displayed in the softkey area
							 // left
	public String rightLabel; // this is what is displayed in the softkey area
								// right
	public String leftLabels[] = new String[2];
	public String rightLabels[] = new String[2];
	public String[] items; // contains the items being used at the moment
	public String[][] rows; // text table rows and columns [column][row]
	public Object[][] pageItems; // can be images and strings
	public int[][] pageFlags;
	public int[][] pageColors;

	public Image itemImages[]; // dynamic images for menu items, including
								// icons
	public Image splashImages[]; // which splash images to display
	public boolean overflow; // if pages don't fit
	public int mode; // sets how we interpret data
	public int selected; // the item highlighted or currently selected
	public int topIndex; // the first visible item in a menu
	public int pageIndex; // this is the currently selected page index

	public int defaultIndex; // the default select item in a menu
	public boolean[] enabled; // which menu items are currently enabled
	public int visibleRows;

	public Font boldFont;
	public Font plainFont;
	public int scrollOffset; // used to determine if we are scrolling menus
							 // or pages

	public CommandListener listener;
	public Command okCommand; // the command called for ok button
	public Command backCommand; // The command called for the cancel button

	public String title; // this is the string that is displayed at the
						 // top of menus
	public int listTop; // this is the absolute y location of the first
						// element in a list

	private Image scrollArrow; // The arrow we use for scrolling

	public char[] inputChars; // the characters we use for input
	public int caret; // position of the caret in the input

	public long lastKeyTime; // used for deciding if the next key is part
	public int keyGroup; // of current group or start a new key sequence
	public int cycleIndex; // used for text entry, the character within the key group
	public boolean caretHidden; // should we hide the caret display

	public MenuScreen(FrancisMidlet listener, Display display, boolean loadLogo) {
		super(listener);
		// When the list is first created, we animate at the beginning
		transitionTimer = (int) (1.0F * 1000 / 33);
		mode = LOGO;
		// okLabel and backLabel must be set before the first MenuScreen is built, because the
		// Commands take them here.
		okCommand = new Command(okLabel, Command.OK, 1);
		backCommand = new Command(backLabel, Command.BACK, 1);
		this.listener = listener;
		plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		loadImages2(loadLogo);
	}

	// sets a list of items to be displayed
	public final void setItems(String[] items, String subTitle, Image icons[],
			int defaultItem, String softLeft, String softRight,
			String softCenter, int mode) {
		setItemsEnabled(items, subTitle, icons, defaultItem, softLeft,
				softRight, softCenter, mode, null);
	}

	// same as the last one but adds an enabled flag to enable or disable
	// menu items
	public final void setItemsEnabled(String[] items, String subTitle, Image icons[],
			int defaultItem, String softLeft, String softRight,
			String softCenter, int mode, boolean enabled[]) {
		this.items = items;
		this.selected = 0;
		this.enabled = enabled;
		this.rows = null;
		this.defaultIndex = defaultItem;
		this.mode = mode;
		this.itemImages = icons;
		int listTop = 0;
		if (itemImages != null)
			listTop += itemImages[0].getHeight() + 3;
		this.title = subTitle;
		if (title != null) {
			// A null Graphics only measures the title's height.
			listTop += drawWrappedText(null, title, 0, 0, 128 - 8, 100,
					boldFont, 1, true, Graphics.TOP | Graphics.LEFT, 0, 0);
			listTop += 3;
		}
		// Five rows fit between listTop and the soft keys, and each ITEM_HEIGHT taken by icon and
		// title removes one. This is worked out before the 40 px banner offset is added below.
		visibleRows = 5 - com.bradetro.j2me.util.Vec3.divRound(listTop, ITEM_HEIGHT);

		leftLabel = truncateText(softLeft, plainFont);
		rightLabel = truncateText(softRight, plainFont);
		topIndex = 0;
		scrollOffset = 0;
		transitionTimer = 1;
		animating = true;
		paused = false;
		// Adds the 40 px banner so that listTop is an absolute y.
		listTop += 40;
		this.listTop = listTop;
		// Order matters. moveSelection first shifts the selection off a disabled item, or to -1 if
		// none is enabled. scrollToSelected then brings it into view, and does nothing for -1.
		moveSelection(false);
		scrollToSelected(false);
		
		startTicker();
	}

	public final void setTable(String[][] table, int defaultItem, String softLeft,
			String softRight, String softCenter, boolean[] enabled) {
		this.rows = table;
		this.selected = 0;
		this.enabled = enabled;
		this.items = null;
		this.defaultIndex = defaultItem;
		this.mode = ITEM_TABLE;
		this.itemImages = null;
		this.title = null;

		
		leftLabel = truncateText(softLeft, plainFont);
		rightLabel = truncateText(softRight, plainFont);
		topIndex = 0;
		scrollOffset = 0;
		transitionTimer = 1;
		visibleRows = 5;
		animating = true;
		paused = false;
		int listTop = 40;
		this.listTop = listTop;
		moveSelection(false);
		scrollToSelected(false);
		startTicker();
	}

	public final void setPages(Object[][] pageArray, int[][] flags, int[][] colors,
			int defaultPage, String softLeft, String softRight,
			String softCenter) {
		// pages are shown without animation
		this.defaultIndex = defaultPage;
		this.mode = PAGE_LIST;
		this.pageItems = pageArray;
		this.pageFlags = flags;
		this.pageColors = colors;
		// Pages always start at the first one; defaultPage is only stored.
		this.pageIndex = 0;

		leftLabel = truncateText(softLeft, plainFont);
		rightLabel = truncateText(softRight, plainFont);

		scrollOffset = 0;
		animating = false;
		paused = false;
		transitionTimer = 0;
		startTicker();
	}

	// opens a text entry screen
	public final void setTextEntry(String subTitle, char[] charArray,
			int defaultIndex, int caret, String centerFirst,
			String centerSecond, String leftFirst, String leftSecond,
			String rightFirst) {
		// we have to store our own copy since we're changing char arrays
		inputChars = new char[charArray.length];
		System.arraycopy(charArray, 0, inputChars, 0, charArray.length);
		this.title = subTitle;
		this.defaultIndex = defaultIndex;
		this.caret = caret;
		this.mode = TEXT_ENTRY;
		leftLabels[0] = truncateText(centerFirst, plainFont);
		leftLabels[1] = truncateText(centerSecond, plainFont);
		rightLabels[0] = truncateText(leftFirst, plainFont);
		rightLabels[1] = truncateText(leftSecond, plainFont);
		// check to set the right soft key labels
		if (caret == 0) {
			leftLabel = leftLabels[1];
			rightLabel = rightLabels[0];
		} else if (caret == inputChars.length - 1) {
			leftLabel = leftLabels[0];
			rightLabel = rightLabels[1];
		} else {
			// in the middle
			leftLabel = leftLabels[1];
			rightLabel = rightLabels[1];
		}
		// keyGroup -1 means no digit is being cycled. lastKeyTime -1 turns off the auto-advance in
		// updateTextEntry.
		keyGroup = -1;
		lastKeyTime = -1;
		cycleIndex = 0;
		scrollOffset = 0;
		animating = false;
		paused = false;
		transitionTimer = 0;
		startTicker();

	}

	/**
	 * Banner, arrow and logo images load only while FrancisMidlet.backgroundImage is still null, even
	 * when loadLogo is set. A failure is printed, and the images after it stay unloaded.
	 */
	public final void loadImages2(boolean loadLogo) {
		try {
			if (FrancisMidlet.backgroundImage == null) {
				try {
					FrancisMidlet.backgroundImage = Image.createImage("/res/ui/banner_top.png");
					FrancisMidlet.tileImage = Image.createImage("/res/ui/banner_bot.png");
					FrancisMidlet.overlayImage = Image.createImage("/res/ui/banner_bot_badge.png");
					scrollArrow = Image.createImage("/res/ui/ui_scrollarrow.png");
					// loaded but not kept
					Image.createImage("/res/ui/loadbar_end.png");
					Image.createImage("/res/ui/loadbar_shaft.png");

					Image.createImage("/res/ui/loadtray_end.png");
					Image.createImage("/res/ui/loadtray_shaft.png");
					if (loadLogo) {
						// the logo images are only loaded when requested
						splashImages = new Image[2];
						splashImages[0] = Image.createImage("/res/ui/kuju_logo.png");
						splashImages[1] = Image.createImage("/res/ui/splash.png");
					}
				} catch (Exception e) {
					System.out.println("Error: Could not load menu image\n" + e);
				}
			}

		} catch (Exception e) {
			System.out.println("Error: in loadImages();line 798 /n" + e);

		}

	}

	public final void setEnabled(boolean enabled[]) {
		this.enabled = enabled;
		moveSelection(false);
		scrollToSelected(false);
	}

	public final void paint(Graphics g) {
		try {
			// LOGO fills the whole screen itself, so the banner is skipped there.
			if (mode != LOGO)
				paintBanner(g);
			
			// While animating only the transition is drawn. Soft keys and content wait until it
			// has ended.
			if (!animating && !paused) {
				if (leftLabel != null) {
					g.setFont(plainFont);
					if (enabled != null && !enabled[selected]) /* if disabled */
						g.setColor(0x777777); /* different color */
					else
						g.setColor(0xffffff);
					g.drawString(leftLabel, 1, 158,
							Graphics.BOTTOM | Graphics.LEFT); /*
															 * make it left
															 * align and bottom
															 * anchored
															 */
				}
				if (rightLabel != null) {
					g.setFont(plainFont);
					g.setColor(0xffffff);
					g.drawString(rightLabel, 127, 158,
							Graphics.BOTTOM | Graphics.RIGHT);
				}

				if (mode == PAGE_LIST)
					paintPages(g, pageIndex);
				else if (mode == TEXT_ENTRY)
					paintTextEntry(g);
				else if (mode == LOGO || mode == SPLASH)
					paintSplash(g, 0);
				else /* render list or table */
				{
					int lastItem = 0;

					if (mode == ITEM_TABLE)
						lastItem = rows[0].length;
					else
						lastItem = items.length;
					if (lastItem > topIndex + visibleRows) /*
																	 * set last
																	 * loop iter
																	 */
						lastItem = topIndex + visibleRows;

					if (itemImages != null)
						g.drawImage(itemImages[selected], 20, 40,
								Graphics.TOP | Graphics.HCENTER);

					if (title != null) {
						int listTop = 40;
						if (itemImages != null)
							listTop += itemImages[0].getHeight() + 1;
						/* draw the subtitle with bold font */
						g.setColor(0xeeeeee);
						drawWrappedText(g, title, 20, listTop, 128 - 8, 100,
								boldFont, 1, true, Graphics.TOP
										| Graphics.LEFT, 0xeeeeee,
								0x333333);
					}

					overflow = false;
					// Clips items to the band from listTop down to y 140, above the soft keys.
					int height = 140 - listTop;
					g.setClip(0, listTop, 128, height);
					int first = 0;
					if (topIndex > 0)
						first = topIndex;

					for (int i = first; i < lastItem; i++) /*
																							 * paint
																							 * visible
																							 * items
																							 */
					{
						if (i != selected)
							paintItem(g, i, false);
						else
							/* render the selected item */{

							paintSelectedItem(g, selected);
						}

					}
					g.setClip(0, 0, 128, 160);
					int numItems = 0;

					if (items != null || rows != null) {
						if (topIndex > 0)
							drawFrame(g, scrollArrow, 1, 32,
											Graphics.TOP | Graphics.LEFT,
											8);
						if (mode == ITEM_TABLE)
							numItems = rows[0].length;
						else
							numItems = items.length;
						if (topIndex + visibleRows < numItems)
							g.drawImage(scrollArrow, 1, 102, Graphics.TOP
									| Graphics.LEFT);
					}
				}
			} else if (animating) {// show the splash while animating
				paintSplash(g, transitionTimer);
				// Checked with <= because run() can decrement past zero before the next paint.
				if (transitionTimer <= 0)
					animating = false;
			}

		} catch (Throwable e) {
			System.out.println("error line 1230 =" +e);

		}
	}

	public final void paintBanner(Graphics g) {
		FrancisMidlet.paintBackground(g);
	}

	public final void paintItem(Graphics g, int index, boolean disregardEnabled) {
		int listTop = this.listTop;
		// scrollOffset is -topIndex * ITEM_HEIGHT, so the top visible row lands on listTop:
		// listTop 40, topIndex 2 and index 3 give 40 + 48 - 32 = 56.
		int yloc = listTop + index * ITEM_HEIGHT + scrollOffset;
		g.setFont(boldFont);

		if (mode == ITEM_LIST || mode == ITEM_SUBTITLE) {
			if (!animating && !paused) {
				g.setColor(0x333333);
				g.drawString(items[index], 20 + 1, 1 + yloc, Graphics.TOP
						| Graphics.LEFT);
			}
			g.setColor(0xeeeeee);
			if (!disregardEnabled && enabled != null && enabled[index] == false)

			{
				g.setColor(0x777777);
			}

			g.drawString(items[index], 20, yloc, Graphics.TOP
					| Graphics.LEFT);
			return;
		}

		if (!animating && !paused) {
			/* create drop shadows */
			g.setColor(0x333333);
			// Tables need three columns: rows[0] left at 19, rows[1] at 40, rows[2] right-aligned
			// at 118. Shadows sit 1 px right and down and are skipped while animating or paused.
			g.drawString(rows[0][index], 19 + 1, 1 + yloc, Graphics.TOP
					| Graphics.LEFT);

			g.drawString(rows[1][index], 40 +1, 1 + yloc , Graphics.TOP
					| Graphics.LEFT);

			g.drawString(rows[2][index], 119 , 1 + yloc, Graphics.TOP
					| Graphics.RIGHT);
		}
		g.setColor(0xeeeeee);

		if (!disregardEnabled && enabled != null && enabled[index] == false)

		{
			g.setColor(0x777777);
		}
		g.drawString(rows[0][index], 19, yloc, Graphics.TOP | Graphics.LEFT);

		g.drawString(rows[2][index], 118, yloc, Graphics.TOP | Graphics.RIGHT);

		g.drawString(rows[1][index], 40, yloc, Graphics.TOP | Graphics.LEFT);
	}

	public final void paintSelectedItem(Graphics g, int index) {
		int listTop = this.listTop;
		int yloc = listTop + index * ITEM_HEIGHT + scrollOffset;
		g.setFont(boldFont);

		if (mode == ITEM_TABLE) {
			// with a left soft key label and an enabled row, draw the gradient highlight
			if (leftLabel != null && (enabled == null || enabled[index]))

			{
				int xStart = 0;
				int xEnd = BACKGROUND_SELECTION_WIDTH - 20;
				int bgColor = BACKGROUND_RED_START_COLOR;
				int height2 = this.boldFont.getHeight() + 2;
				g.setColor(bgColor);
				g.fillRect(0, yloc - 1, xEnd, height2);

				// Ten one-pixel columns at x 108 to 117 darken step by step: 0xFFEC00 minus nine
				// steps of 0x060500 ends at 0xC9BF00. Green stays above zero, so no channel
				// borrows from another.
				for (int i = xEnd; i < BACKGROUND_SELECTION_WIDTH - 10; i++) {
					g.setColor(bgColor);
					g.drawLine(i, yloc - 1, i, yloc + height2 - 2);
					bgColor -= BACKGROUND_GRADIENT_COLOR;
				}

				if (!animating && !paused) {
					g.setColor(0xbcb500);
					g.drawString(rows[0][index], 19 + 1, 1 + yloc, Graphics.TOP
							| Graphics.LEFT);
					g.drawString(rows[1][index], 40 + 1, 1 + yloc, Graphics.TOP
							| Graphics.LEFT);
					g.drawString(rows[2][index], 119, 1 + yloc,
							Graphics.TOP | Graphics.RIGHT);
				}
				if (enabled != null && enabled[index] == false)

				{
					g.setColor(0x777777);
				} else

				{
					g.setColor(0x444444);
				}

				g.drawString(rows[0][index], 19, yloc, Graphics.TOP
						| Graphics.LEFT);

				g.drawString(rows[2][index], 118, yloc, Graphics.TOP
						| Graphics.RIGHT);
				g.drawString(rows[1][index], 40, yloc, Graphics.TOP
						| Graphics.LEFT);

			} else
				paintItem(g, index, false);
			return;
		}

		int itemWidth = boldFont.stringWidth(items[index]);

		int xStart = 0;
		int xEnd = 0;
		int height = 0;
		int bgColor = BACKGROUND_ORANGE_START_COLOR;

		height = this.boldFont.getHeight() + 2;
		g.setColor(bgColor);
		g.fillRect(0, yloc - 1, BACKGROUND_SELECTION_WIDTH, height);

		for (int i = BACKGROUND_SELECTION_WIDTH; i < BACKGROUND_SELECTION_WIDTH + 10; i++) {
			g.setColor(bgColor);
			g.drawLine(i, yloc - 1, i, yloc + height - 2);
			bgColor -= BACKGROUND_GRADIENT_COLOR;
		}

		if (!animating && !paused) {
			g.setColor(0xbcb500);
			g.drawString(items[index], 20 + 1, 1 + yloc, Graphics.TOP
					| Graphics.LEFT);
		}
		if (enabled != null && enabled[index] == false)

		{
			g.setColor(0x777777);
		} else

		{
			g.setColor(0x444444);
		}
		g.drawString(items[index], 20, yloc, Graphics.TOP | Graphics.LEFT);
	}

	public final void paintSplash(Graphics g, int index) {
		g.setFont(boldFont);
		// LOGO shows the logo on white, and without a logo image it switches straight to SPLASH.
		// SPLASH draws over the banner and falls back to the logo when the splash image is
		// missing. Without splashImages nothing is drawn.
		if (mode == LOGO && splashImages != null) {
			if (splashImages[0] == null) {
				mode = SPLASH;
				return;
			}
			g.setColor(BACKGROUND_COLOR);
			g.fillRect(0, 0, 128, 160);
			g.drawImage(splashImages[0], 64, 80, Graphics.VCENTER
					| Graphics.HCENTER);
			return;
		}

		else if (mode == SPLASH && splashImages != null) {
			if (splashImages[1] == null) {
				g.setColor(BACKGROUND_COLOR);
				g.fillRect(0, 0, 128, 160);
				g.drawImage(splashImages[0], 64, 80, Graphics.VCENTER
						| Graphics.HCENTER);
				return;
			}
			g.drawImage(splashImages[1], 64, 21, Graphics.TOP
					| Graphics.HCENTER);

			return;

		}
	}

	public final void paintPages(Graphics g, int index) {
		// Screen is shortened in paging mode to accomodate page stuff
		g.setFont(boldFont);
		g.setClip(0, 40, 128, 100);
		Object[] pageArray = (Object[]) pageItems[pageIndex];
		int[] pageFlagsArray = (int[]) pageFlags[pageIndex];
		int[] pageColorArray = null;

		if (pageColors != null)
			pageColorArray = (int[]) pageColors[pageIndex];

		int xpos, ypos = 40;
		ypos += scrollOffset;
		for (int i = 0; i < pageArray.length; i++) {
			int flags = pageFlagsArray[i];
			int color = -1;
			if (pageColorArray != null)
				color = pageColorArray[i];

			// the x position of the string or image is determined by the
			// flag passed down
			if ((flags & Graphics.LEFT) == Graphics.LEFT) {
				xpos = 20;
			} else if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
				xpos = 128 - 6;
			} else
				xpos = 64;

			if (pageArray[i] instanceof Image)
			/* if this is an image render it to the screen */{
				ypos += 3;
				int height = 0;
				// A colour of -1 draws the image as it is. Any other value goes to
				// drawFrame, whose low two bits give a direction. Directions 1 and 3
				// swap width and height, so there the width is the drawn height.
				if (color == -1) {
					g.drawImage((Image) pageArray[i], xpos, ypos, flags);
					height = ((Image) pageArray[i]).getHeight();
				} else {
					drawFrame(g, (Image) pageArray[i], xpos, ypos,
									flags, color);
					// rotated images swap width and height
					int direction = color & 0x03;
					if ((direction == 3)
							|| (direction == 1)) {
						height = ((Image) pageArray[i]).getWidth();
					} else {
						height = ((Image) pageArray[i]).getHeight();
					}
				}
				// rectangle bounds checking
				if (ypos - 40 + height > 100) /* if we ran off the screen */{
					overflow = true;
					break;
				}
				if (ypos + height > 140) /* if we ran off the screen */{
					overflow = true;
					break;
				} else
					ypos += height + 3;
			} else if (pageArray[i] instanceof String) {
				int rowCount = drawWrappedText(g, (String) pageArray[i], xpos,
						ypos, 128 - 8, 140 - ypos, boldFont, 1, true, flags,
						color, 0x333333);

				if (rowCount == -1)

				{
					overflow = true;
					break;
				}

				if (ypos + rowCount > 140)

				{
					overflow = true;
					break;
				} else
					ypos += rowCount + 1;
			}
		} // end for
		g.setClip(0, 0, 128, 160);
		if (scrollOffset != 0)
			drawFrame(g, scrollArrow, 1, 32, Graphics.TOP
					| Graphics.LEFT, 8);
		if (overflow)
			g.drawImage(scrollArrow, 1, 102, Graphics.TOP | Graphics.LEFT);
		// Shows a counter such as 2/5 in the top right, only when there is more than one page.
		if (pageItems.length != 1)

		{
			g.setFont(boldFont);
			g.drawString(""+(pageIndex + 1) + "/" + pageItems.length, 126, 5,
					Graphics.TOP | Graphics.RIGHT);
		}
	}

	public final void paintTextEntry(Graphics g) {

		// render the subtitle or header for the password
		g.setColor(0xeeeeee);
		g.setFont(boldFont);
		drawWrappedText(g, title, 128 / 2, 36, 128 - 8, 50, boldFont, 1,
				true, Graphics.TOP | Graphics.HCENTER, 0xeeeeee, 0x333333);

		// render all our dingbat boxes for our password
		for (int i = 0; i < inputChars.length; i++) {
			// Each slot is an 18 px underline at 34 + 22 * i, and its character is centred at 43 +
			// 22 * i, the middle of the slot. Slot 1 spans 56 to 73 with its centre at 65.
			int inset = 34 + i * 22;
			int boxWidth = 18;
			// black for highlight
			g.setColor(0x333333);
			g.fillRect(inset + 1, 89, boxWidth, 2);
			// white
			g.setColor(0xeeeeee);
			g.fillRect(inset, 88, boxWidth, 2);
		}

		// this is how we can render characters so that the first one lines up
		int centerWidth = (22);
		for (int i = 0; i < inputChars.length; i++) {
			if (inputChars[i] != 0) {
				int xpos = (22 + 21) + i * centerWidth;
				// black drop shadow
				g.setColor(0x333333);
				g.drawChar(inputChars[i], xpos + 1, 88 - 1, Graphics.BOTTOM
						| Graphics.HCENTER);
				g.setColor(0xeeeeee);
				g.drawChar(inputChars[i], xpos, 88 - 2, Graphics.BOTTOM
						| Graphics.HCENTER);
			}
		}

		if (!caretHidden) {
			// The caret sits at the slot's left edge while the slot is empty, and 16 px further
			// right once it holds a character. A zero char marks an empty slot.
			int caretOffset = (34 + (caret * centerWidth));
			int caretSize = 16;

			if (inputChars[caret] != 0)
				caretOffset += (caretSize);

			g.setColor(0xeeeeee);
			g.fillRect(caretOffset, 88 - 18, 2, caretSize);
		}
	}

	// forwards the key codes the menu reacts to
	public final void onKeyRepeated(int keyCode) {
		// Only these codes reach onKeyReleased; all others are dropped here.
		switch (keyCode) {
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			onKeyReleased(keyCode);
			break;
		}
	}

	// handles menu actions
	public final void onKeyReleased(int keyCode) {
		if (!animating && !paused) {

			if (mode == TEXT_ENTRY) {
				handleTextKey(keyCode);
				return;
			}

			// Key 12 acts as select (19).
			if (keyCode == 12)
				keyCode = 19;

			// if the cancel button is mapped send command BACK
			if (keyCode == 13 && backCommand != null)

			{
				listener.commandAction(backCommand, this);
				return;
			}

			int itemCount = 0;
			String items[] = null;

			switch (mode) {
			case (ITEM_LIST):
			case (ITEM_TABLE):
			case (ITEM_SUBTITLE):

				if (mode == ITEM_TABLE) {
					if ((items = rows[0]) != null)
						itemCount = rows[0].length;
				} else {
					if ((items = this.items) != null)
						itemCount = this.items.length;
				}

				switch (keyCode) {
				case 8:
				case 18:
					if (items != null)
						selected = (selected < itemCount - 1 ? selected + 1 : 0);
					scrollToSelected(false);
					moveSelection(false);
					scrollToSelected(false);
					break;
				case 2:
				case 17:
					if (items != null)
						selected = (selected > 0 ? selected - 1 : itemCount - 1);
					scrollToSelected(true);
					moveSelection(true);
					scrollToSelected(true);
					break;
				case 5:
				case 19:
					// In subtitle mode only item 1 honours its enabled flag; every other item
					// sends OK regardless.
					if (mode == ITEM_SUBTITLE)

					{
						if (selected == 1) {
							if (enabled != null && enabled[selected] == false)
								break;

							if (okCommand != null && listener != null)
								listener.commandAction(okCommand, this);
							break;
						}
						listener.commandAction(okCommand, this);
						break;
					}

					if (enabled != null && enabled[selected] == false)
						break;

					if (okCommand != null && listener != null)
						listener.commandAction(okCommand, this);
					break;
				}
				break;
			case (PAGE_LIST):
				switch (keyCode) {
				case 8:
				case 18:
					// Down scrolls 10 px only while paintPages reported overflow, and up scrolls
					// back only while scrolled. Steps of 10 from 0 keep scrollOffset a multiple of
					// 10 and never above 0.
					if (overflow) {
						scrollOffset -= 10;
						overflow = false;
					}
					break;
				case 2:
				case 17:
					if (scrollOffset != 0) {
						scrollOffset += 10;
					}
					break;
				case 5:
				case 19:
					listener.commandAction(okCommand, this);
					break;
				}

				break;
			case (SPLASH):
				if (keyCode == 19 || keyCode == 5) {
					stopSound();
					((FrancisMidlet) listener).showMainMenu();
				}

			}
			return;
		}

		// Any key during the transition skips it: the timer is zeroed and the screen repainted at
		// once. On the splash a key also leaves for the main menu.
		if (animating) {
			animating = false;
			transitionTimer = 0;
			requestRepaint();
			flushRepaints();
		}
		if (mode == SPLASH) {
			stopSound();
			((FrancisMidlet) listener).showMainMenu();
			return;
		}
	}

	public final void scrollToSelected(boolean up) {
		if (selected == -1)
			return;

		if (selected < topIndex)
			topIndex = selected;
		else if (selected >= topIndex + visibleRows)
			topIndex = selected - (visibleRows - 1);

		// Keeps selected inside rows topIndex to topIndex + visibleRows - 1. With 5 rows, selected
		// 7 and topIndex 0, topIndex becomes 3 and scrollOffset -48, so row 3 draws at listTop.
		scrollOffset = -topIndex * ITEM_HEIGHT;
	}

	/**
	 * Steps through at most enabled.length items, wrapping at both ends, to the nearest enabled
	 * item. It goes backwards when up is set and the current item is disabled. If none is enabled,
	 * selected becomes -1. enabled must be as long as the item list, and selected must index it.
	 */
	public final void moveSelection(boolean up) {
		if (enabled == null)
			return;

		if (up && enabled[selected] == false) {
			for (int i = 0; i < enabled.length; i++) {
				if (enabled[selected])
					return;
				selected--;
				if (selected < 0)
					selected = (enabled.length - 1);
			}
		} else {
			if (enabled[selected])
				return;
			for (int i = 0; i < enabled.length; i++) {
				if (enabled[selected])
					return;
				selected++;
				if (selected >= enabled.length)
					selected = 0;
			}
		}
		selected = -1; // no more enabled items in menu
	}

	public final void handleTextKey(int keyCode) {
		if (keyCode >= 0 && keyCode <= 9) {
			int key = keyCode - 0;
			// reset the time (compare to last key)
			lastKeyTime = System.currentTimeMillis();

			// Multi-tap: pressing the same digit again cycles its letters in place (A, B, C,
			// A...). A different digit commits the current slot, moves the caret on and starts the
			// new letter there. On the last slot the caret stays, so the new letter overwrites
			// that slot.
			if (keyGroup != -1)/* we're cycling through a key */
			{
				if (key == keyGroup) /* new key pressed is same as old key */
				{
					cycleIndex++;
					if (cycleIndex >= keyTable[keyGroup].length)
						cycleIndex = 0;

					inputChars[caret] = keyTable[keyGroup][cycleIndex];
				}

				else /* pressed a different key, change the highlighted key */
				{
					caret++;
					if (caret >= inputChars.length) /*
																	 * caret
																	 * overflow
																	 */
					{
						caret = inputChars.length - 1;
					}

					keyGroup = key;

					cycleIndex = 0;
					inputChars[caret] = keyTable[keyGroup][cycleIndex];
				}
			} else {
				keyGroup = key;
				cycleIndex = 0;
				inputChars[caret] = keyTable[keyGroup][cycleIndex];

				// Keys 0 and 1 have one character each, so they commit at once and the caret
				// advances.
				if (keyTable[keyGroup].length == 1)/*
														 * single item in the key
														 * group
														 */
				{
					keyGroup = -1;
					cycleIndex = 0;
					caret++;

					if (caret >= inputChars.length) /*
																	 * caret
																	 * overflow
																	 */
					{
						caret = inputChars.length - 1;
					}

				}

			}
		} else if (keyCode == 12 || keyCode == 14
				|| keyCode == 19) {
			// Confirm keys (12, 14, 19) do nothing on an empty slot. On the last slot they send
			// OK, and elsewhere they commit and move right.
			if (inputChars[caret] == 0) {
				return;
			}

			if (caret == inputChars.length - 1) {
				listener.commandAction(okCommand, this);
				return;
			}

			// reset the lock on the key
			lastKeyTime = -1;
			keyGroup = -1;
			cycleIndex = 0;

			caret++;
		} else if (keyCode == 13) {
			// Clear: on an empty slot the caret first steps back, then that slot is emptied. When
			// the first slot is already empty it sends BACK instead, but only if rightLabels[0] is
			// set.
			if (caret != 0 || inputChars[caret] != 0) {
				// reset the lock on the key
				lastKeyTime = -1;
				keyGroup = -1;
				cycleIndex = 0;

				if (inputChars[caret] == 0 && caret != 0)
					caret--;
				inputChars[caret] = 0;

			} else if (rightLabels[0] != null)
				listener.commandAction(backCommand, this);
		} else if (keyCode == 16) {
			// reset the lock on the key
			lastKeyTime = -1;
			keyGroup = -1;
			cycleIndex = 0;

			// Moves right only past a filled slot, and never beyond the last.
			if (caret != inputChars.length - 1) {
				if (inputChars[caret] != 0)
					caret++;
			}
		}

		else if (keyCode == 15) {
			// reset the lock on the key
			lastKeyTime = -1;
			keyGroup = -1;
			cycleIndex = 0;

			if (inputChars[caret] == 0 && caret != 0)
				caret--;
			inputChars[caret] = 0;

		}

	}

	public final void showNotify() {
		paused = false;
		// A pending transition resumes with a new ticker; otherwise the screen is repainted at
		// once.
		if (transitionTimer > 0) {
			animating = true;
			startTicker();
		} else {
			requestRepaint();
			flushRepaints();
		}

	}

	public final synchronized void startTicker() {
		// Stopping first keeps a single ticker driving run().
		stopTicker();
		ticker = new com.bradetro.j2me.ui.TimerTicker(this, 75); /* 75 ms, about 13.3 fps */
	}

	public final synchronized void stopTicker() {
		if (ticker != null) {
			ticker.stop();
			ticker = null;
		}
	}

	public final void run() {
		try {
			if (mode == TEXT_ENTRY)
				updateTextEntry();
			else if (!animating && !paused) {
				// Reached only after paint has cleared animating at the end of the logo countdown.
				// The splash gets its own 30-tick countdown, and once that ends the next tick
				// opens the main menu.
				if (mode == LOGO) {
					mode = SPLASH;
					transitionTimer = (int) (1.0F * 1000 / 33);
					animating = true;
					playSound(0);
				} else if (mode == SPLASH) {
					((FrancisMidlet) listener).showMainMenu();
					System.gc();
				}

			} else if (animating) {

				{
					transitionTimer--;
				}

			}
		} catch (Throwable t) {
			System.out.println(" Error is ="+ t);
		}
		// Repaints every tick, even after an exception in the steps above.
		requestRepaint();
		flushRepaints();

	}

	/* handles rendering updates to the password entry screen */
	public final void updateTextEntry() {
		// After TICKS_BETWEEN_AUTOSCROLL ms (2000) with no key, a filled slot is committed and the
		// caret advances. lastKeyTime -1 means no letter is pending.
		if (lastKeyTime != -1L && inputChars[caret] != 0) {

			long currentTime = System.currentTimeMillis();
			if (currentTime - lastKeyTime > TICKS_BETWEEN_AUTOSCROLL)

			{
				if (caret < inputChars.length - 1) {
					caret++;
					// reset the lock on the key
					lastKeyTime = -1;
					keyGroup = -1;
					cycleIndex = 0;
				}
			}
		}

		// update the soft key labels for the caret position
		if (caret == 0 && inputChars[caret] == 0)
			rightLabel = rightLabels[0];
		else {
			if (inputChars[caret] != 0) {
				rightLabel = rightLabels[1];
			}
		}

		// The left label shows only on a filled slot: leftLabels[0] on the last slot,
		// leftLabels[1] elsewhere.
		if (inputChars[caret] != 0) {
			if (caret == inputChars.length - 1)
				leftLabel = leftLabels[0];
			else
				leftLabel = leftLabels[1];
		} else
			leftLabel = null;
	}

	// draws text wrapped to the given width, returns the used height or -1
	// if it does not fit
	public static final int drawWrappedText(Graphics graphics, String text,
			int x, int y, int width, int maxHeight, Font font,
			int lineDistance, boolean cutLongWords, int anchor, int color,
			int colorShadow) {
		// Returns the drawn height, which is lines times (font height + lineDistance) minus one
		// trailing lineDistance: two lines of a 12 px font with distance 1 give 25. A null
		// Graphics only measures. Returns -1 when maxHeight runs out before the text does, and at
		// once when maxHeight is zero or less.
		int yPos = 0;
		int height = font.getHeight();
		int i = 0;

		/* while the current height is less than the allotted height */
		while (yPos < maxHeight) {
			int xPos = 0;/* start at the beginning */
			int spacePos = 0;
			StringBuffer line = new StringBuffer("");

			/* check to see if we can store another character */
			while (xPos < width && i < text.length() && text.charAt(i) != '\n') {
				line.append(text.charAt(i));
				xPos += font.charWidth(text.charAt(i));

				if (text.charAt(i) == ' ')
					spacePos = i;
				i++;
			}

			// Text is left over, so this line hit the width. With a space seen and cutLongWords
			// set, the line is cut at that space. For "HELLO WOR" with i just past the R, i -
			// spacePos is 4, so "HELLO" is drawn and reading resumes after the space. Otherwise
			// the last character, the one that crossed the width, is dropped and read again on the
			// next line.
			if (i < text.length() && text.charAt(i) != '\n') {
				/* word is too long reverse back */
				if (spacePos > 0 && cutLongWords) {
					if (graphics != null) {
						if (colorShadow != -1) {
							graphics.setColor(colorShadow);
							graphics.drawString(
									line.toString().substring(
											0,
											line.toString().length()
													- (i - spacePos)), x + 1,
									y + yPos + 1, anchor);
						}
						graphics.setColor(color);
						graphics.drawString(line.toString().substring(0,
								line.toString().length() - (i - spacePos)), x, y
								+ yPos, anchor);
					}
					i = spacePos + 1;
				} else {
					if (graphics != null) {
						if (colorShadow != -1) {
							graphics.setColor(colorShadow);
							graphics.drawString(line.toString().substring(0,
									line.toString().length() - 1), x + 1, y
									+ yPos + 1, anchor);
						}
						graphics.setColor(color);
						graphics.drawString(line.toString().substring(0,
								line.toString().length() - 1), x, y + yPos, anchor);
					}
					i--;
				}
			} else /* rest of the line fits or ends at a line break */
			{
				if (graphics != null) {
					if (colorShadow != -1) {
						graphics.setColor(colorShadow);
						graphics.drawString(line.toString(), x + 1, y + yPos
								+ 1, anchor);
					}
					graphics.setColor(color);
					graphics
							.drawString(line.toString(), x, y + yPos, anchor);
				}

				// A newline ends the line and is consumed here, so the next line starts after it.
				if (i < text.length() && text.charAt(i) == '\n')
					i++;
			}

			yPos += height + lineDistance;
			// Empty text still counts as one line and returns one font height.
			if (i >= text.length()) {
				yPos -= lineDistance;
				return yPos;
			}
		}

		return -1;
	}

	public static final String truncateText(String text, Font font) {
		if (text == null)
			return null;
		int width = 0;

		// Labels 56 px or wider are cut to the longest prefix narrower than 56 minus the width of
		// "...", and "..." is appended. If no prefix fits, the label becomes "..." alone. null
		// stays null.
		if ( ( width = font.stringWidth(text) ) >= 56) {

			int maxWidth = 56 - font.stringWidth("...");

			// cut off the offending text, and chop it off
			int i = 0;
			for (i = text.length() - 1; i > 0; i--) {
				if (font.substringWidth(text, 0, i) < maxWidth)
					break;
			}

			text = text.substring(0, i) + "...";
		}

		return text;
	}

	public final void pointerPressed(int x, int y) {
	}

    public static String okLabel;
    public static String backLabel;
   }
