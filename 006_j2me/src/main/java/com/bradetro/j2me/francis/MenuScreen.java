/*
 * Runs a full-screen 240 by 320 menu canvas that, depending on its mode, shows two splash logos, a
 * scrolling menu, a three-column table, paged text and images, or a multi-tap text entry. Each
 * show method loads the content, resets the scroll and effect state and starts a TimerTicker, with
 * this class as its Runnable. run advances the splash, delay and blink counters and then repaints.
 * paint reads the shared fields type, selected, startRow, ycam and the effect flags to choose what
 * to draw. onKeyReleased changes those same fields and sends cmdOk or cmdBack to the listener.
 */
package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The type field picks the mode: 0 and 2 are plain menus, 1 is the table, 3 is paged content, 4 is
 * text entry, and 5 and 6 are the first and second splash screens.
 */
public final class MenuScreen extends com.bradetro.j2me.ui.GameCanvas implements Runnable {

	public FrancisMidlet midlet;

	
	// menu button text
	public static String okString, backString;

	// frame ticker
	public com.bradetro.j2me.ui.TimerTicker ticker;

	// menu state
	public int selected;
	/**
	 * Per-row enable flags indexed like the rows, where null enables every row; disabled rows are
	 * drawn grey and skipped, and selected becomes -1 when no row is enabled.
	 */
	public boolean[] visible;

	// y scroll position
	public int ycam, ycamd;

	// cursor blink time
	public long blinkTime;

	
	// menu types
    public int type;
	
	// number of visible rows
	public int he;


	// current effect
	public int effectTime = 0, effectPause = 0, effectWait2 = 0;
	/**
	 * While true, run lowers effectTime once per tick and paint shows the splash; any key release
	 * clears it at once.
	 */
	public boolean effectRunning;

	
	/**
	 * Index of the first row in view; checkRow keeps selected between startRow and startRow + he -
	 * 1.
	 */
	public int startRow;

	// y of the first row
	public int ght;
		
	// menu
	public String[] menu;
			

	// number of rows
	public int numRows;

	
	/**
	 * Type 3 content: list[page] holds Image or String items, drawn with the matching listAlign
	 * anchors and, when present, listEffects values.
	 */
	public Object list[][];
	public int listAlign[][];
	public int listEffects[][];
	public int page;
	/**
	 * Set by paintPage when an item did not fit on the page; scrolling down is allowed only while
	 * it is true.
	 */
	public boolean moreBelow;
	
	/**
	 * Type 1 columns: textTable[0], [1] and [2] each hold one entry per row, so
	 * textTable[0].length is the row count.
	 */
	public String[][] textTable;
	
	/**
	 * One character per slot, where a zero char marks an empty slot.
	 */
	public char[] text_entry_text;
	public String[] text_entry_soft_right = new String[2];
	public String[] text_entry_soft_left = new String[2];
	public int text_entry_character_index;
	public long text_entry_ticker;
	public int text_entry_last_key;
	/**
	 * Index into keyChars[text_entry_last_key] of the character shown in the current slot.
	 */
	public int text_entry_key_watch;


	/**
	 * Optional images, one per row; paint draws loading[selected], and the height of the first
	 * image pushes the rows down.
	 */
	public Image[] loading;

	private Image arrow;
	
	public Font bodyFont;

	public CommandListener listener;
	
	/**
	 * Blink phase toggled by run; the text cursor is drawn only while it is false.
	 */
	public boolean ticker_flip;


	/**
	 * Select command held back during the select delay and sent by run when effectPause reaches
	 * zero.
	 */
	public Command pendingCmd;

	public Command cmdOk;

	public Command cmdBack;

	// font for soft label
	public Font softFont;

	// soft key labels
	public String lsk;
	public String rsk;

	// msg to player
	public String message;

	// ticker paused
	public boolean isPaused;
	
	/**
	 * Splash images, created only when loadImages gets true: logos[0] for type 5, logos[1] for
	 * type 6.
	 */
	public Image logos[];
	
	public Displayable returnMenu;
	
	/**
	 * Starts in splash type 5 with a 50-tick effect but creates no ticker; showNotify starts one
	 * because effectTime is above zero, and paint draws nothing before that.
	 */
	public MenuScreen(FrancisMidlet midlet, Display display, boolean LargeScreen) {
		super(midlet);
		this.midlet = midlet;
		this.effectRunning = true;
		this.effectTime	= 50;
		type = 5;

		listener	= midlet;

		// In MIDP, command type 4 is OK and 2 is BACK, both with priority 1.
		cmdOk = new Command(okString, 4, 1);
		cmdBack = new Command(backString, 2, 1);

		softFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		
		loadImages(LargeScreen);
	}
	
	/**
	 * Same as showItemsEnabled with every row enabled.
	 */
	public final void showItems(String[] menu, String title, Image img[], int selected, String lsk, String rsk, String csk, int type) {
		showItemsEnabled(menu, title, img, selected, lsk, rsk, csk, type, null);
	}
	
	/**
	 * Lays out a menu: ofset adds the first image height plus 5 and the wrapped title height plus
	 * 5; it moves the first row down to ght = 76 + ofset and lowers the visible row count he from
	 * 6. selected always restarts at 0.
	 */
	public final void showItemsEnabled(String[] menu, String title, Image img[], int selected, String lsk, String rsk, String csk, int type, boolean[] vis) {
		int ofset = 0;

		this.menu = menu;
		this.selected = 0;
		this.visible = vis;
	
		this.textTable = null;
		this.numRows = selected;
		this.type = type;

		loading	= null;
		// The old image array is released and collected before the new one is held.
		System.gc();

		loading = img;

		if (loading != null)
			ofset = 0 + (loading[0].getHeight() + 5);


		this.message = title;
		if (this.message != null) 
		{			
			// A null Graphics makes drawWrappedText only measure the title within 260 pixels.
			ofset += drawWrappedText(null, this.message, 0, 0, 208, 260, bodyFont, 1, true, Graphics.TOP | Graphics.LEFT, 0x000000, 0);
			ofset += 5;
		}
		
		he = 6 - com.bradetro.j2me.util.Vec3.divRound(ofset, 31);

		this.lsk = truncate(lsk, softFont);
		this.rsk = truncate(rsk, softFont);

		startRow		= 0;
		ycam			= 0;
		// effectTime 2 with effectRunning hides the list for two ticks, during which paintSplash
		// draws nothing for menu types; effectWait2 sets a two-tick select delay.
		ycamd		= -48;
		effectTime	= 2;
		effectPause = effectWait2 = 2;
		
		effectRunning = true;
		isPaused = false;
		
		ght		= 76 + ofset;
		
		// Moves selection forward off a disabled row 0, then scrolls it into view.
		skipDisabled(false);
		checkRow(false);
		startTicker();
	}
	
	public final void showTable(String[][] table, int selected, String lsk, String rsk, String csk, boolean[] vis) {
		this.textTable = table;
		this.selected = 0;
		this.visible = vis;
		this.menu = null;
		this.numRows = selected;
		this.type = 1;
		this.loading = null;
		this.message = null;
	
		// A null left label stays null, and paintItem then draws the selected table row without
		// its highlight bar.
		if (lsk == null)
			this.lsk = null;
		else
			this.lsk = truncate(lsk, softFont);
		this.rsk = truncate(rsk, softFont);
		
		startRow = 0;
		ycam = 0;
		ycamd = -48;
		effectTime = 2;
		effectPause = effectWait2 = 2;
		
		// Table mode has no title or images, so all six rows and the base y of 76 are used.
		he = 6;
		
		effectRunning = true;
		isPaused = false;
		
		ght = 76;
		
		skipDisabled(false);
		checkRow(false);
		startTicker();
		
	}
	
	/**
	 * Page mode opens on page 0 with no effect or delay, so the first tick already paints content.
	 */
	public final void showPages(Object[][] list, int[][] align, int[][] effects, int selected, String lsk, String rsk, String csk) {
		this.numRows = selected;
		this.type = 3;
		
		this.list = list;
		this.listAlign = align;
		this.listEffects = effects;
		this.page = 0;
		this.moreBelow = false;
		
		this.lsk = truncate(lsk, softFont);
		this.rsk = truncate(rsk, softFont);
		
		ycam = 0;
		effectRunning = false;
		isPaused = false;
		effectPause = 0;
		effectTime = 0;

		startTicker();
	}		
	
	public final void showTextEntry(String title, char[] ch, int gridSize, int selected, String squarePrimary, String squareSecondary, String triPrimary, String triSecondary, String triTertiary) {
		// The characters are copied, so typing writes only into this screen's array.
		this.text_entry_text = new char[ch.length];
		System.arraycopy(ch, 0, this.text_entry_text, 0, ch.length);
		 
		this.message = title;
		this.numRows = gridSize;
		
		this.text_entry_character_index = selected;
		this.type = 4;
		
		this.text_entry_soft_left[0]	= truncate(squarePrimary, softFont);
		this.text_entry_soft_left[1]	= truncate(squareSecondary, softFont);
		this.text_entry_soft_right[0]	= truncate(triPrimary, softFont);
		this.text_entry_soft_right[1]	= truncate(triSecondary, softFont);
		
		// Initial labels follow the start slot: slot 0 shows the first right label, the last slot
		// the first left label, any other both second labels.
		if (text_entry_character_index == 0) {
			this.lsk = text_entry_soft_left[1];
			this.rsk = text_entry_soft_right[0];
		} else if (text_entry_character_index == text_entry_text.length - 1) {
			this.lsk = text_entry_soft_left[0];
			this.rsk = text_entry_soft_right[1];
		} else {
			this.lsk = text_entry_soft_left[1];
			this.rsk = text_entry_soft_right[1];
		}

		// -1 here means no digit is being cycled and no auto-advance is pending.
		text_entry_last_key = -1;
		text_entry_ticker	= -1;
		text_entry_key_watch = 0;
		
		ycam = 0;
		effectRunning = false;
		isPaused = false;
		effectPause = 0;
		effectTime = 0;
		startTicker();
	}		
	
	public final void loadImages(boolean sri)
	{
		if (FrancisMidlet.backgroundImage == null) {
		try{
		    // All images load only once, while backgroundImage is still null. Any failure leaves the
		    // remaining images null, and paint then draws nothing while backgroundImage is null.
		    byte rawData[][] = midlet.game.loadResource("/res/h");

			// Index 11 is decoded first, so once it succeeds the guard above stays false on later
			// calls.
			FrancisMidlet.backgroundImage = Image.createImage(rawData[11], 0, rawData[11].length);
			FrancisMidlet.roadTile = Image.createImage(rawData[0], 0, rawData[0].length);
			FrancisMidlet.bottomStrip = Image.createImage(rawData[1], 0, rawData[1].length);
			FrancisMidlet.topStrip = Image.createImage(rawData[2], 0, rawData[2].length);
			FrancisMidlet.logoImage = Image.createImage(rawData[3], 0, rawData[3].length);
			arrow = Image.createImage(rawData[4], 0, rawData[4].length);
			FrancisMidlet.iconImage1 = Image.createImage(rawData[5], 0, rawData[5].length);
			FrancisMidlet.iconImage2 = Image.createImage(rawData[6], 0, rawData[6].length);
			FrancisMidlet.iconImage3 = Image.createImage(rawData[7], 0, rawData[7].length);
			FrancisMidlet.iconImage4 = Image.createImage(rawData[8], 0, rawData[8].length);
			FrancisMidlet.iconImage5 = Image.createImage(rawData[9], 0, rawData[9].length);	
				
			// Without these logos paintSplash draws no logo for types 5 and 6.
			if(sri)
			{
				logos = new Image[2];
				logos[0] = Image.createImage(rawData[10], 0, rawData[10].length);
				logos[1] = Image.createImage(rawData[12], 0, rawData[12].length);
			}
			}
		    catch( Exception e )
		    {
		    }
    }
	}
		
	
	/**
	 * Only this screen's images are dropped; loadImages recreates arrow and logos only while
	 * FrancisMidlet.backgroundImage is null.
	 */
	public final void releaseImages() {
		logos		= null;
		arrow		= null;
		loading	= null;
		System.gc();
	}	
	
	/**
	 * Moves selection forward off a now-disabled row and scrolls it into view.
	 */
	public final void setEnabled(boolean[] vis) {

		visible = vis;
		skipDisabled(false);
		checkRow(false);
	}
	
	
	public final void paint(Graphics g) {
		if (FrancisMidlet.backgroundImage == null || ticker == null) return;
	    
	    // Splash type 5 paints its own white background, so the backdrop is skipped there.
	    if( this.type != 5 ) paintBackdrop( g );
	    
		try{
			// Soft keys and content are hidden while an effect runs or a select is pending.
			if (!effectRunning && !isPaused) 
			{
				
				if (lsk != null){
					g.setFont(softFont);
					
					// Each label is drawn grey one pixel down-right and then again on top as a
					// shadow; anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
					g.setColor(0x777777);
					g.drawString(lsk, 3, 319, 36);
					
					// The left label turns grey when the selected row is disabled or nothing is
					// selectable.
					if (visible != null && (selected < 0 || !visible[selected]))
						g.setColor(0x777777);
					else
						g.setColor(0);
					
					g.drawString(lsk, 2, 318, 36);
				}
				
				if (rsk != null) {
					g.setFont(softFont);
					
					g.setColor(0x777777);
					g.drawString(rsk, 239, 319, 40);
					g.setColor(0);
					g.drawString(rsk, 238, 318, 40);
				}
				
				
				
				if(type == 3)
				{
					paintPage(g, page);
				}
				else if(type == 4)
				{
					paintKeypad(g);
				}
				else if (type != 5 && type != 6)
				{
					// max is one past the last row drawn, the row count capped at startRow + he;
					// 10 rows, startRow 2 and he 6 draw rows 2 to 7.
					int max = type == 1 ? textTable[0].length : menu.length;
						
					if (max > startRow + he) max = startRow + he;
	
					if(loading != null)
						g.drawImage(loading[selected], 22, 76, Graphics.HCENTER | Graphics.TOP);
	
					if (message != null)
					{
						int y = 76;
						
						if(loading != null)
							y = 76 + (loading[0].getHeight() + 1);
							
						g.setColor(0xEEEEEE);
						drawWrappedText(g, message, 22, y, 208, 260, bodyFont, 1, true, Graphics.LEFT | Graphics.TOP, 0xEEEEEE, 0x333333);
					}
					
					moreBelow = false;
					// Rows are clipped to the band from ght to y 306, so scrolled rows do not
					// cover the title or soft keys.
					g.setClip(0, ght, 240, 306 - ght);
					
					int first = 0;
					if (startRow > 0) first = startRow;
					
					for (int row = first; row < max; row++)
					{
						if(row != selected){
							paintRow(g, row, false);
						}else{
							paintItem(g, selected);
						}
					}
					g.setClip(0, 0, 240, 320);
	
					if(menu != null || textTable != null){
						// The top arrow shows when rows are scrolled off above, the one at y 289
						// when rows remain past startRow + he.
						if (startRow > 0) drawTransformedImage(g, arrow, 2, 45, Graphics.LEFT | Graphics.TOP, 8);
						
						int num = type == 1 ? textTable[0].length : menu.length;
						if (startRow + he < num) g.drawImage(arrow, 2, 289, Graphics.LEFT | Graphics.TOP);
					}
				}
				else
				{
					// Types 5 and 6 land here once their effect is over.
					paintSplash(g, 0);
				}			    
			} else if (effectRunning) {
				
				paintSplash(g, effectTime);
				
				// run lowers effectTime, but paint is what clears effectRunning once it reaches
				// zero.
				if (effectTime <= 0) effectRunning = false;
			}
		
		}catch(Throwable e){
		}
		
		
		
	}
	
	public final void paintBackdrop( Graphics g )
	{
	    FrancisMidlet.paintBackground( g );
	}
	
	public final void paintRow(Graphics g, int row, boolean highlighted) {
		// Rows are 31 pixels apart, shifted by ycam = -startRow * 31; with ght 76 and startRow 1,
		// row 3 lands at 76 + 93 - 31 = 138, the third visible slot.
		int y = ght + row * 31 + ycam;
		g.setFont(bodyFont);
		// Types 0 and 2 draw one menu string; other types draw three table columns, the third with
		// anchor 24, TOP|RIGHT, at x 226.
		if (type == 0 || type == 2) {			
			
				g.setColor(0x333333);
				g.drawString(menu[row], 23, y + 1, 20);
				g.setColor(0xEEEEEE);
				if (!highlighted && visible != null && !visible[row])
					g.setColor(0x777777);
				
				g.drawString(menu[row], 22, y, 20);
				
		} else {

			g.setColor(0x333333);
			g.drawString(textTable[0][row], 31, y + 1, 20);
			g.drawString(textTable[1][row], 83, y + 1, 20);
			g.drawString(textTable[2][row], 227, y + 1, 24);
			
			g.setColor(0xEEEEEE);


			if (!highlighted && visible != null && !visible[row]) 
			{
				g.setColor(0x777777);
			}

			g.drawString(textTable[0][row], 30, y, 20);
			g.drawString(textTable[2][row], 226, y, 24);
			g.drawString(textTable[1][row], 82, y, 20);
		}
	}
	
	/**
	 * The selected row sits on a yellow bar one font height plus 2 tall, with the icon
	 * right-aligned at x 16 and dark text over a yellow-brown shadow.
	 */
	public final void paintItem(Graphics g, int row) {
		int y = ght + row * 31 + ycam;
		int color, height;

		g.setFont(bodyFont);
		if (type == 1) {
			// Table rows get the bar only when a left label exists and the row is enabled;
			// otherwise they are drawn as plain rows.
			if (lsk != null && (visible == null || visible[row])) {
				color = 0xFFEC00;
				height = bodyFont.getHeight() + 2;
				
				g.setColor(color);
				g.fillRect(0, y - 1, 240, height);
				// fading edge past the right border
				for (int l = 240; l < 250; l++) {
					// Each column lowers red and green, taking 0xFFEC00 to 0xC3BA00 after ten
					// columns.
					g.setColor(color);
					g.drawLine(l, y - 1, l, y + height - 2);
					color -= 0x060500;
				}
				
				if (FrancisMidlet.iconImage1 != null)
					g.drawImage(FrancisMidlet.iconImage1, 16, y + (bodyFont.getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
				
				g.setColor(0xBCB500);
				g.drawString(textTable[0][row], 31, y + 1, 20);
				g.drawString(textTable[1][row], 83, y + 1, 20);
				g.drawString(textTable[2][row], 227, y + 1, 24);
				
				if (visible != null && !visible[row]) {
					g.setColor(0x777777);
				} else {
					g.setColor(0x444444);
				}
				
				g.drawString(textTable[0][row], 30, y, 20);
				g.drawString(textTable[2][row], 226, y, 24);
				g.drawString(textTable[1][row], 82, y, 20);
				return;
			}
			paintRow(g, row, false);
			return;
		}
		
		bodyFont.stringWidth(menu[row]);
		color = 0xFFDA00;
		height = bodyFont.getHeight() + 2;
		
		g.setColor(color);
		g.fillRect(0, y - 1, 240, height);
		// fading edge past the right border
		for (int l = 240; l < 250; l++) {
			// Here 0xFFDA00 ends at 0xC3A800 after the ten columns.
			g.setColor(color);
			g.drawLine(l, y - 1, l, y + height - 2);
			color -= 0x060500;
		}
		
		if (FrancisMidlet.iconImage1 != null)
			g.drawImage(FrancisMidlet.iconImage1, 16, y + (bodyFont.getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
		
		g.setColor(0xBCB500);
		g.drawString(menu[row], 23, y + 1, 20);

		if (visible != null && !visible[row]) {
			g.setColor(0x777777);
		} else {
			g.setColor(0x444444);
		}

		g.drawString(menu[row], 22, y, 20);

	}
	
	/**
	 * Type 5 shows logos[0] centred on white and moves to type 6 when it is missing; type 6 shows
	 * logos[1] at the top centre, or logos[0] again when logos[1] is missing.
	 */
	public final void paintSplash(Graphics g, int fade) {
		g.setFont(bodyFont);
		
		if (type == 5 && logos != null) {

			if (logos[0] == null) {
				type = 6;
				return;
			}

			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(logos[0], 120, 160, 3);
			
			return;
		}
		
		if(type == 6 && logos != null){

			if (logos[1] == null) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(logos[0], 120, 160, 3);
				return;
			}

			g.drawImage(logos[1], 120, 45, 17);
		}		
	}
	
	public final void paintPage(Graphics g, int pageIndex) {
		int x;
		g.setFont(bodyFont);
		// Content is clipped to y 46 to 306 and starts at 46 + ycam, so each 22 pixel scroll step
		// moves the page up by 22.
		g.setClip(0, 46, 240, 260);
		
		Object[] items = list[page];
		int[] aligns = listAlign[page];
		int[] effects = null;
		if (listEffects != null) effects = listEffects[page];

		int y = 46 + ycam;
		
		for (int i = 0; i < items.length; i++) {
			int alig = aligns[i];
			
			int effe = -1;
			if (effects != null) effe = effects[i];
			
			// The alignment flags also pick x: 24 for LEFT, 232 for RIGHT, otherwise the centre
			// 120.
			if ((alig & Graphics.LEFT) == Graphics.LEFT) {
				x = 24;
			} else if ((alig & Graphics.RIGHT) == Graphics.RIGHT) {
				x = 232;
			} else {
				x = 120;
			}
			
				
			if (items[i] instanceof Image) {
				y += 5;
				int h;
				
				if (effe == -1) {
					g.drawImage((Image) items[i], x, y, alig);
					h = ((Image) items[i]).getHeight();
				} else {
					drawTransformedImage(g, (Image) items[i], x, y, alig, effe);

					// rotated images swap width and height
					int scal = effe & 0x3;
					if (scal != 3 && scal != 1) {
						h = ((Image) items[i]).getHeight();
					} else {
						h = ((Image) items[i]).getWidth();
					}
				}
				
				// An image reaching past y 306 ends the page and sets moreBelow.
				if (y - 46 + h > 260) {
					moreBelow = true;
					break;
				}
				if (y + h > 306) {
					moreBelow = true;
					break;
				}
				y += h + 5;
			} else if (items[i] instanceof String) {
				int h;
					
				// Text wraps at 208 pixels within the room left above y 306; a return of -1 means
				// it ran out of room. effe is the text colour here.
				if ((h = drawWrappedText(g, ((String) items[i]), x, y, 208, 306 - y, bodyFont, 1, true, alig, effe, 0x333333)) == -1) {
					moreBelow = true;
					break;
				}
				if (y + h > 306) {
					moreBelow = true;
					break;
				}
				y += h + 1;
			}
		}
		g.setClip(0, 0, 240, 320);
		
		// A non-zero ycam means the page is scrolled, so the up arrow shows.
		if (ycam != 0) drawTransformedImage(g, arrow, 2, 45, Graphics.LEFT | Graphics.TOP, 8);
		if (moreBelow) g.drawImage(arrow, 2, 289, Graphics.LEFT | Graphics.TOP);


		if (list.length != 1) {
			g.setFont(bodyFont);
			// The counter, such as 2/3 on the second of three pages, is drawn only when there is
			// more than one page.
			g.drawString("" + (page + 1) + "/" + list.length, 120 + 6, 5, Graphics.RIGHT | Graphics.TOP);
		}
	}	

	/**
	 * Slots are 24 pixels apart from x 70: a 20 by 3 underline at y 162, with each character
	 * centred at 80 + 24 times its index and resting on y 160.
	 */
	public final void paintKeypad(Graphics g) {

		g.setColor(0xEEEEEE);

		g.setFont(bodyFont);
		
		drawWrappedText(g, message, 120, 52, 208, 50, bodyFont, 1, true, Graphics.HCENTER | Graphics.TOP, 0xEEEEEE, 0x333333);
		
		int x;
		int y;
		
		y = 100 + 62;
		for (int i = 0; i < text_entry_text.length; i++) {
			
			x = 70 + i * 24;

			int text_acc = 0;

			g.setColor(0x333333);
			g.fillRect(x + 1, y + 1, 20, 3);
			g.setColor(0xEEEEEE);

			g.fillRect(x, y, 20, 3);
		}
		
		y = 100 + 60;
		for (int i = 0; i < text_entry_text.length; i++) {
			
			if (text_entry_text[i] != '\0') {
				x = 80 + i * 24;

				g.setColor(0x333333);
				g.drawChar(text_entry_text[i], x + 1, y + 1, Graphics.HCENTER | Graphics.BOTTOM);

				g.setColor(0xEEEEEE);

				g.drawChar(text_entry_text[i], x, y, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}

		// The cursor is a 2 by 20 bar at the slot's left edge, 18 pixels further right on a filled
		// slot; slot 2 filled puts it at x 136.
		if (!ticker_flip) {
			x = 70 + text_entry_character_index * 24;

			if (text_entry_text[text_entry_character_index] != 0x00)
				x += 18;

			g.setColor(0xEEEEEE);
			g.fillRect(x, y - 20, 2, 20);
		}
	}

	/**
	 * Only codes 2, 4, 5, 6, 8 and 15 to 19 repeat; holding a digit or key 13 gives one action.
	 */
	public final void onKeyRepeated(int key) {

		switch(key){
		case 2: case 4: case 5: case 6: case 8:
		case 15: case 16: case 17: case 18: case 19:
			onKeyPressed(key);
			break;
		default:
			break;
		}
	}
	
	/**
	 * When set, a release of key 13 returns to returnMenu before any other key handling.
	 */
	public boolean isPostOnDisplay = false;
	
	public final void onKeyReleased(int keyId) {

		if(this.isPostOnDisplay && keyId == 13) {
			
			// While GameEngine.busy is set the key is ignored and the flag stays set.
			if(GameEngine.busy) return;
		
			try {
				Thread.sleep(200);
			} catch (Exception ex) {
			}
			
			this.isPostOnDisplay = false;
			Display.getDisplay(midlet).setCurrent(this.returnMenu);
			return;
		}		
		
		if (!effectRunning && !isPaused) {
		
			// Text entry receives every key, including 13.
			if (type == 4) {
				handleTextKey(keyId);
				return;
			}
			
			
			// key 12 acts as select
			if (keyId == 12) {
				try { Thread.sleep(200); } catch (Exception ex) {}
				keyId = 19;
			}

			// Back is handled here for all non-text types, before the type switch.
			if (keyId == 13 && cmdBack != null) {
				// They pressed the back key.
				try { Thread.sleep(200); } catch (Exception ex) {}
				listener.commandAction(cmdBack, this);
				return;
			}
			
			switch (type) {
				case 0:
				case 1:
				case 2:
				{
					// rowCount stays 0 when the source is null, and selected is then left
					// unchanged.
					int rowCount = 0;
					String[] source;
					if (type == 1) {
						if ((source = textTable[0]) != null)
							rowCount = textTable[0].length;
					} else {
						if ((source = menu) != null)
							rowCount = menu.length;
					}
		
					switch (keyId) {
						// up
						case 2:
						case 17:
							// Up wraps from row 0 to the last row; with five rows and row 4
							// disabled, up from 0 goes to 4, then skipDisabled moves it back to 3.
							if (source != null) selected = selected > 0 ? selected - 1 : rowCount - 1;
							checkRow(true);
							skipDisabled(true);
							checkRow(true);
							break;
		
						// select
						case 5:
						case 19:
							// In type 2, any row other than 2 sends cmdOk at once, with no delay
							// or enable check.
							if (type == 2 && selected != 2) {
								listener.commandAction(cmdOk, this);
								break;
							}
		
							if (visible != null && (selected < 0 || !visible[selected])) {
								break;
							}
							
							// With a delay set, the command is parked and the screen pauses; with
							// effectWait2 2, run sends it on the second tick.
							if (effectWait2 > 0) {
								pendingCmd = cmdOk;
								isPaused = true;
								effectPause = effectWait2;
								ycamd = -48;
								startTicker();
								break;
							}
							
							if (cmdOk != null && listener != null)
								listener.commandAction(cmdOk, this);
							break;
							
						// down
						case 8:
						case 18:
							// Down wraps from the last row to 0, then skips forward past disabled
							// rows.
							if (source != null) selected = selected < rowCount - 1 ? selected + 1 : 0;
							checkRow(false);
							skipDisabled(false);
							checkRow(false);
							break;
						default:
							break;
					}
					
					return;
				}
				case 3:
					switch (keyId) {
						case 2:
						case 17:
							// Pages scroll by 22 pixels; up only while scrolled, down only while
							// moreBelow, which the next paint sets again.
							if (ycam != 0)
								ycam += 22;
							break;
						case 5:
						case 19:
							listener.commandAction(cmdOk, this);
							break;
						case 8:
						case 18:
							if (moreBelow) {
								ycam -= 22;
								moreBelow = false;
							}
							break;
						default:
							break;
					}
					return;
				case 6:
					if (keyId != 19 && keyId != 5) {
						break;
					}
					stopSound();
					((FrancisMidlet)listener).showMainMenu();
					break;
				default:
					break;
			}
		} else {
			// A key release during the effect skips it and repaints at once; on the second splash
			// it then shows the main menu.
			if (effectRunning) {
				effectRunning = false;
				effectTime = 0;
				
				repaintScreen();
				flushRepaints();
			}
			if (type == 6) {
				stopSound();
				((FrancisMidlet)listener).showMainMenu();
				return;
			}
		}

	}
			
	/**
	 * Scrolls so selected is in view; with he 6, startRow 0 and selected 7 it gives startRow 2 and
	 * ycam -62. A selected of -1 keeps the scroll.
	 */
	public final void checkRow(boolean dir) {
		if (selected == -1) return;
		
		if (selected < startRow) {
			startRow = selected;
		} else if (selected >= startRow + he) {
			startRow = selected - (he - 1);
		}

		ycam = -startRow * 31;		
	}
	
	/**
	 * Moves selected off a disabled row, backwards when dir is true and forwards otherwise,
	 * wrapping and trying each row once; flags {true, false, false, true} with selected 1 end on 3
	 * going forward, and all-false flags give -1.
	 */
	public final void skipDisabled(boolean dir) {
		if (this.visible == null) return;
		
		if (dir && !this.visible[selected]) {
			for (int i = 0; i < this.visible.length; i++) {
				if (this.visible[selected]) return;
				if (--selected < 0) selected = this.visible.length - 1;
			}
		} else if (!this.visible[selected]) {									
			for (int i = 0; i < this.visible.length; i++) {
				if (this.visible[selected]) return;
				if (++selected >= this.visible.length) selected = 0;
			}
		} else {
			return;
		}
		
		selected = -1;
	}
	
	/**
	 * Multi-tap over keyChars: a digit writes its first letter, the same digit cycles that slot,
	 * and a different digit first moves one slot on; 2, 2, 3 gives B and then D in the next slot.
	 */
	public final void handleTextKey(int key) {
		// Check for digits. First, account for possible autorepeat situations.
		if (key >= 0 && key <= 9) {
			int gsk = key - 0;
			text_entry_ticker = System.currentTimeMillis();
			if (text_entry_last_key != -1) {
				if (gsk == text_entry_last_key) {
					// Same key.
					text_entry_key_watch++;
					// Cycling wraps, so a fourth press of 2 shows A again.
					if (text_entry_key_watch >= keyChars[text_entry_last_key].length) text_entry_key_watch = 0;
					text_entry_text[text_entry_character_index] = keyChars[text_entry_last_key][text_entry_key_watch];
					return;
				}
				// Different key. Time to autoadvance.
				text_entry_character_index++;
				// At the last slot the index is clamped, so a new digit overwrites the last
				// character.
				if (text_entry_character_index >= text_entry_text.length) text_entry_character_index = text_entry_text.length - 1;

				text_entry_last_key = gsk;
				text_entry_key_watch = 0;
				text_entry_text[text_entry_character_index] = keyChars[text_entry_last_key][text_entry_key_watch];
				return;
			}
			
			text_entry_last_key = gsk;
			text_entry_key_watch = 0;
			text_entry_text[text_entry_character_index] = keyChars[text_entry_last_key][text_entry_key_watch];
			
			// Keys 0 and 1 each hold one character, a space and a full stop.
			if (keyChars[text_entry_last_key].length == 1) {
				// They hit a one-character key. Auto advance and set last key to -1.
				text_entry_last_key = -1;
				text_entry_key_watch = 0;
				text_entry_character_index++;
				if (text_entry_character_index >= text_entry_text.length) text_entry_character_index = text_entry_text.length - 1;
			}
		} else if (key == 12 || key == 14 || key == 19) {
			// advance, or confirm at the last position.
			if (text_entry_text[text_entry_character_index] != 0x00) {
				// At the last slot a filled character confirms with cmdOk; on an empty slot these
				// keys do nothing.
				if (text_entry_character_index == text_entry_text.length - 1) {
					listener.commandAction(cmdOk, this);
				} else {
					text_entry_ticker = -1;
					text_entry_last_key = -1;
					text_entry_key_watch = 0;
					text_entry_character_index++;
				}
			}
			
		} else if (key == 13) {
			// backspace
			if (text_entry_character_index == 0 && text_entry_text[text_entry_character_index] == 0x00) {
				// With the first slot empty, key 13 goes back only when a first right label was
				// given.
				if (text_entry_soft_right[0] != null)
					listener.commandAction(this.cmdBack, this);
			} else {
				// Update the char.
				text_entry_ticker = -1;
				text_entry_last_key = -1;
				text_entry_key_watch = 0;
				// On an empty slot the cursor steps back and clears the previous character; a
				// filled slot is cleared in place.
				if (text_entry_text[text_entry_character_index] == 0x00 && text_entry_character_index != 0) {
					text_entry_character_index--;
				}
				text_entry_text[text_entry_character_index] = 0x00;
			}
		
		} else if (key == 15) {
			// back btn
			text_entry_ticker = -1;
			text_entry_last_key = -1;
			text_entry_key_watch = 0;
			if (text_entry_text[text_entry_character_index] == 0x00 && text_entry_character_index != 0) 
				text_entry_character_index--;
			text_entry_text[text_entry_character_index] = 0x00;
		} else if (key == 16) {
			// fwd btn
			text_entry_ticker = -1;
			text_entry_last_key = -1;
			text_entry_key_watch = 0;
			// Forward moves only past a filled slot and never beyond the last one.
			if (text_entry_character_index != text_entry_text.length - 1 && text_entry_text[text_entry_character_index] != 0x00) text_entry_character_index++;
		}
	}
	/**
	 * Drops any pending pause and resets the select delay; a leftover effect restarts with a new
	 * ticker, otherwise the screen just repaints.
	 */
	public final void showNotify() {
		
		effectPause = effectWait2;
		isPaused = false;
		
		if (effectTime > 0) {
			effectRunning = true;
			startTicker();
			return;
		}
		repaintScreen();
		flushRepaints();
	}
	
	/**
	 * Stops any previous ticker first, so only the latest one drives run, and restarts the blink
	 * clock from now.
	 */
	public final synchronized void startTicker() {
		stopTicker();
		ticker = new com.bradetro.j2me.ui.TimerTicker(this, 70);
		blinkTime		= System.currentTimeMillis();
	}

	public final synchronized void stopTicker() {
		if (ticker != null) { 
			ticker.stop();
			ticker = null;
		}
	}

	public final void run()
	{
		try{
			// The clock advances from its last switch time, so the cursor shows for 400 ms and
			// hides for 125 ms.
			if (System.currentTimeMillis() > blinkTime) {
				if (ticker_flip) {
					ticker_flip = false;
					blinkTime += 400;
				} else {
					ticker_flip = true;
					blinkTime += 125;
				}
			}

			if (type == 4) {
				refreshTextEntry();
			} else if (!effectRunning && !isPaused) {
				// When the first splash's effect ends, type 6 starts its own 50-tick effect with
				// sound 0; when that ends, the main menu is shown.
				if (type == 5) {
					type = 6;
					effectTime = 50;
					effectRunning = true;
					playSound(0);
				} else if (type == 6) {
					((FrancisMidlet)listener).showMainMenu();
					System.gc();
				}
					
				if(type == 5 || type == 6) setLights( 100 );
			} else if (effectRunning) {
				// effectPause counts only while paused with no effect; ycamd advances by 24 in
				// both cases.
				effectTime--;
				ycamd += 24;
			} else {
				effectPause--;
				ycamd += 24;
			}
	
			// pendingCmd is cleared after sending, so the parked select fires once.
			if (effectPause <= 0 && isPaused && pendingCmd != null) {
				listener.commandAction(pendingCmd, this);
				pendingCmd = null;
			}
		}catch(Throwable e){
		}
		repaintScreen();
		flushRepaints();
	}

		
	public final void refreshTextEntry() {
		// A filled slot left for over 2000 ms after its last digit moves the cursor on, except at
		// the last slot.
		if (text_entry_ticker != -1 && text_entry_text[text_entry_character_index] != 0x00
				&& System.currentTimeMillis() - text_entry_ticker > 2000
				&& text_entry_character_index < text_entry_text.length - 1) {
			// Check for autofire and autoadvance getting hit.
			text_entry_character_index++;
			text_entry_ticker = -1;
			text_entry_last_key = -1;
			text_entry_key_watch = 0;
		}

		// Disable right nav as appropriate.
		if (text_entry_character_index == 0 && text_entry_text[text_entry_character_index] == 0x00) {

			rsk = text_entry_soft_right[0];

		
		} else if (text_entry_text[text_entry_character_index] != 0x00) {

			rsk = text_entry_soft_right[1];

		}

		// Update the left nav.
		if (text_entry_text[text_entry_character_index] != 0x00) {
		
			if (text_entry_character_index == text_entry_text.length - 1) {
			
				lsk = text_entry_soft_left[0];
				return;

			}
			lsk = text_entry_soft_left[1];
			return;
		}
		// An empty slot past the first shows no left label and keeps the previous right one.
		lsk = null;
	}

	/**
	 * Wraps text to about w pixels, breaking at a newline, at the last space, or mid-word when no
	 * space was seen or splitWords is false; each line gets a one-pixel shadowColor copy unless
	 * that is -1, then effe. Returns the height used, or -1 when h is too small. A null g only
	 * measures.
	 */
	public static final int drawWrappedText(Graphics g, String text, int x, int y, int w, int h, Font fnt, int padding, boolean splitWords, int alig, int effe, int shadowColor) {		
		int line, yOff = 0, height = fnt.getHeight(), ofs = 0;
		int last = 0;
		StringBuffer line_text;
		
		while (yOff < h) {
			line = 0;
			last = 0;
			line_text = new StringBuffer("");
			
			// Characters are added until the width reaches w, so the last one can overshoot it.
			while (line < w && ofs < text.length() && text.charAt(ofs) != '\n') {
				line_text.append(text.charAt(ofs));
				line += fnt.charWidth(text.charAt(ofs));
				if (text.charAt(ofs) == ' ') last = ofs;
			
				ofs++;
			}
			
			if (ofs < text.length() && text.charAt(ofs) != '\n') {
				// With no usable space, the line drops its last character and ofs steps back; if
				// the width is reached on the 20th character, 19 are drawn.
				if (last <= 0 || !splitWords) {
					if (g != null) {
						if (shadowColor != -1) {
							g.setColor(shadowColor);
							g.drawString(line_text.toString().substring(0, line_text.toString().length() - 1), x + 1, y + yOff + 1, alig);
						}
						
						g.setColor(effe);
						g.drawString(line_text.toString().substring(0, line_text.toString().length() - 1), x, y + yOff, alig);
					}
					
					ofs--;
				} else {
					if (g != null) {
						if (shadowColor != -1) {
							g.setColor(shadowColor);
							g.drawString(line_text.toString().substring(0, line_text.toString().length() - (ofs - last)), x + 1, y + yOff + 1, alig);
						}
						
						g.setColor(effe);
				
						g.drawString(line_text.toString().substring(0, line_text.toString().length() - (ofs - last)), x, y + yOff, alig);
					}
					// Otherwise the line ends before the last space, length minus (ofs - last)
					// characters, and the next line starts after that space.
					ofs = last + 1;
				}
			} else {
				if (g != null) {
					if (shadowColor != -1) {
						g.setColor(shadowColor);
						g.drawString(line_text.toString(), x + 1, y + yOff + 1, alig);
					}
					g.setColor(effe);
				
					g.drawString(line_text.toString(), x, y + yOff, alig);
				}
				
				// A newline is consumed so the next line starts after it.
				if (ofs < text.length() && text.charAt(ofs) == '\n') {
					ofs++;
				}
			}
			yOff += height + padding;
			// A 20 pixel font with padding 1 and three lines returns 3 * 21 - 1 = 62.
			if (ofs >= text.length()) return yOff - padding;
		}

		return -1;
	}


	public final void pointerPressed(int arg0, int arg1) {
		
	}
	
	/**
	 * Labels 112 pixels or wider are cut to the longest prefix narrower than 112 minus the width
	 * of "..." and get "..." appended; if no prefix fits, only "..." remains. null stays null.
	 */
	public static final String truncate( String str, Font font ) {		
		if (str == null) return null;
		
		int length = 0;

		if ((length = font.stringWidth(str)) >= 112) {
			int width = 112 - font.stringWidth("...");
		
			for (length = str.length() - 1; length > 0 && font.substringWidth(str, 0, length) >= width; length--);

			
			str = new StringBuffer().append(str.substring(0, length)).append("...").toString();
		}

		return str;
	}

	/**
	 * Row k holds the letters for digit key k: 0 a space, 1 a full stop, 2 to 9 letters as on a
	 * phone keypad, with four letters on 7 and 9.
	 */
	public static final char keyChars[][] = 
	{
		{
			' '
		}, 
		{
			'.'
		}, 
		{
			'A', 
			'B', 
			'C'
		}, 
		{
			'D', 
			'E', 
			'F'
		}, 
		{
			'G', 
			'H', 
			'I'
		}, 
		{
			'J', 
			'K', 
			'L'
		}, 
		{
			'M', 
			'N', 
			'O'
		}, 
		{
			'P', 
			'Q', 
			'R', 
			'S'
		}, 
		{
			'T', 
			'U', 
			'V'
		}, 
		{
			'W', 
			'X', 
			'Y', 
			'Z'
		}
	};

}
