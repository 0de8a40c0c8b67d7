package com.bradetro.j2me.sooty;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen menu canvas with four modes. A timer drives the slide-in and slide-out animation and
 * the blink of the highlight and arrows. Every key press is also checked against a short key
 * history for cheat codes.
 */
public class MenuScreen extends FullCanvas {
	private SootyMidlet midlet;
	public Timer timer;

	public int period = 250;
	public int transitionFrames = 0;
	private int initialTransitionFrames = 0;
	public int holdFrames = 0, initialHoldFrames = 0;

	public String options[];
	public int optionX[], optionY[];
	
	public Font font;
	public Font secondaryFont;

	public boolean timed = false;
	public boolean transitioning = false;
	public boolean firing = false;

	public int selected;
	public CommandListener listener;
	public Command command;
	public boolean mindTricks;
	// Set by the Options toggles; -7 still sends "Back"
	public Command cancelCommand;
	
	/*
	 * 0: Main menu
	 * 1: 2x2 grid selection
	 * 2: Plain menu
	 * 4: Pages
	 */
	public int mode = 0;

	private Image background;
	private boolean assetsLoaded = false;
	private Image upActiveImage;
	private Image downActiveImage;
	private Image upInactiveImage;
	private Image downInactiveImage;

	private int slideOffset = -140;
	private int baseX = 5;
	private int baseY = 24;
	
	public byte menuType;
	public boolean enabled = false;
	
	private String title;

	// Labels for left and right softkeys
	public String leftLabel;
	public String rightLabel;


	private int tick = 0;
	private boolean blink = false;
	private int scrollIndex = 0;
	private int scrollOffsetX = 0;
	private int scrollOffsetY = 0;
	
	// Page data
	private String[] pages;
	private Image[] pageImages;
	private int pageIndex;
	
	private boolean optionMode;
	
	private boolean overflow;
  
	// Cheat code key history, searched on every key press
	public int[] keyHistory = new int[8];
	public int keyHistoryPos;
	
	public static final char[] cheatCharset = {
		'#', 
		'.', '.', '.', '.', '.', '.', '*', '.', '.', '.', '.', '.', 
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
	};

	public void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * Item positions are computed here from the default baseX and baseY. A period of 0 or less
	 * leaves the screen untimed, so the timer never starts and no animation runs.
	 */
	private MenuScreen(String options[], int period, int transitionFrames, int holdFrames) {
		
		mode = 0;
		this.options = options;
		optionX = new int[this.options.length];
		optionY = new int[this.options.length];
		
		this.font =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.secondaryFont = this.font;

		selected = 0;

		for (int i = this.options.length - 1; i >= 0; i--) {
			optionX[i] = getItemX(i);
			optionY[i] = getItemY(i);
	
		}
		
		if (period > 0) {
			timed = true;
			this.period = period;
		}
		if (transitionFrames > 0) {
			// If there is a period of slide in, then set transition mode
			transitioning = true;
			this.transitionFrames = transitionFrames;
		}
		
		
		// The exit hold is kept only when there is also a slide-in, so a screen without an entry
		// transition fires its commands at once.
		if (transitionFrames > 0)
			this.holdFrames = holdFrames;

		initialTransitionFrames = this.transitionFrames;
		initialHoldFrames = this.holdFrames;

	}

	// int holdFrames are number of frames to remain on screen.

	public final void paint(Graphics g) {
		
		// Check if there is no intro or transition
		if(!transitioning && !firing) {
			// The scroll arrows are only drawn for timed screens, because only the timer toggles
			// blink.
			paintBackground(g);
			if(timed) paintScrollArrows(g);
			// Paint menu options, taking special note of highlighted option
			if (options != null) 
			for (int i = this.options.length - 1; i >= 0; i--) {
				if (i != selected) {
					paintOption(g, i);
				} else {
					paintSelectedOption(g, selected);
				}
			}
		}
		else {
			// Perform the intro for key screens
			if(transitioning) {
				// During the slide-in every visible option is drawn in the plain colour, shifted
				// by slideOffset. The firing phase draws the same way.
				paintOptions(g, transitionFrames);
			}
			else {
				// Handle transition out
				paintMenu(g, holdFrames);
			}
		}
		
	}

	/**
	 * Only direction keys repeat, so holding fire or a softkey never sends its command more than
	 * once.
	 */
	public void keyRepeated(int keyCode) {
		int action = this.getGameAction(keyCode);
		// Fixed initial delay on repeat
		if((action == UP) || 
		   (action == DOWN) ||
		   (action == LEFT)||
		   (action == RIGHT)) {

			this.keyPressed(keyCode);
		}
	}
	
	public void keyPressed(int keyCode) {

		// This runs before the transition check, so keys are recorded even while an animation
		// ignores them.
		this.checkCheatCode(keyCode);
		
		if(!transitioning && !firing) {

			int action = this.getGameAction(keyCode);
			
			// Left softkey acts as fire
			if(keyCode == -6) {
				action = FIRE;
			}

			// Right softkey goes back
			if(keyCode == -7) {
				// Processing carries on into the mode switch after the Back command is sent.
				playBackSound();
				listener.commandAction(new Command("Back", Command.BACK, 1), this);
			}
			
			switch (mode) {
			case 0:
				/* Intentional fall through */
			case 2:
				switch (action) {
				case FIRE:
					playSelectSound();
					// On the main menu, run any exit transition before firing the command
					if(mode == 0) {
					// The command is stored and sent by onTick once holdFrames reaches 0, after
					// the options have slid out.
					if(holdFrames > 0) {
						// Begin any exit transition
						firing = true;
						command = new Command((this.options != null) ? this.options[selected] : "Fire", Command.SCREEN, 1);
						startTimer();
					}
					else {
						listener.commandAction(new Command((this.options != null) ? this.options[selected] : "Fire", Command.SCREEN, 1), this);
					}
					 
					}
					else {
						listener.commandAction(new Command((this.options != null) ? this.options[selected] : "Fire", Command.SCREEN, 1), this);
					}
					break;
				case UP:
					if (this.options != null) {
						if (selected > 0)
							selected--;
						else
							selected = this.options.length - 1;
					}

					moveSelection(true);
					break;
				case DOWN:
					if (this.options != null) {
						if (selected < this.options.length - 1)
							selected++;
						else
							selected = 0;
					}

					moveSelection(false);
					break;
				}
				break;
				case 1:
					
					switch(action) {
					case FIRE:
						/* intentional fall through */
					case -6:
						playSelectSound();
						if(holdFrames > 0) {
							// Begin any exit transition
							firing = true;
							command = new Command((this.options != null) ? this.options[selected] : "Fire", Command.SCREEN, 1);
							startTimer();
						}
						else {
							listener.commandAction(new Command((this.options != null) ? this.options[selected] : "Fire", Command.SCREEN, 1), this);
						}
						break;
					case UP: 
						/* intentional fall through */
					case DOWN:
						// The grid is numbered 0 1 over 2 3, and up or down swaps the row: 0 and
						// 2, 1 and 3.
						selected = ((selected + 2) > 3) ? (selected - 2) : (selected + 2);
						break;
					case LEFT:
						/* intentional fall through */
					case RIGHT:
						// Left or right swaps the column: 0 and 1, 2 and 3.
						selected = ((selected & 1) == 1) ? (selected - 1) : (selected + 1);
						break;
					}
					break;

				case 4:
					/* Pages */
				{
					switch(action) {
					case RIGHT:
						// A page change resets the scroll. The next paint recomputes overflow for
						// the new page.
						if(pageIndex < pages.length - 1) {
							pageIndex++;
							scrollOffsetY = 0;
							overflow = false;
						}
						else if(pages.length != 1) {
							pageIndex = 0;
							scrollOffsetY = 0;
							overflow = false;
						}
						break;
					case LEFT:
						if(pageIndex != 0) {
							pageIndex--;
							scrollOffsetY = 0;
							overflow = false;
						}
						else {
							if(pages.length != 1) {
								pageIndex = pages.length - 1;
								scrollOffsetY = 0;
								overflow = false;
							}
						}
						break;
					case UP:
						// scrollOffsetY is never positive. Up and down both step by 19, so up
						// always returns exactly to 0.
						if(scrollOffsetY != 0)
							scrollOffsetY += 19;
						break;
					case DOWN:
						// overflow is set by the last paint, so down only scrolls while text is
						// still cut off.
						if(overflow) {
							scrollOffsetY -= 19;
						}
						break;
					case FIRE:
						if(pageIndex < pages.length - 1) {
							pageIndex++;
							scrollOffsetY = 0;
							overflow = false;
						}
						else if(pages.length != 1) {
							pageIndex = 0;
							scrollOffsetY = 0;
							overflow = false;
						}
						break;
					}
				}
				break;
			}
			repaint();
			this.serviceRepaints();
		}
		else {
			// A key during the slide-in jumps to the final layout. Keys during firing are ignored
			// apart from the cheat check.
			if(transitioning) {
				// Skip past any transition phases
				transitioning = false;
				transitionFrames = 0;
				slideOffset = 0;
				// Repaint
				repaint();
				this.serviceRepaints();
			}
		}
	}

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
	 * Any running timer is cancelled first, so only one timer ever calls onTick.
	 */
	public synchronized void startTimer() {
		if (timed) {
			stopTimer();
			timer = new Timer();
			// The first tick runs immediately, then one tick every period ms.
			timer.scheduleAtFixedRate(new TimerTask() {
				MenuScreen target = MenuScreen.this;

				public void run() {
					target.onTick();
				}
			}, 0, period);
		}
	}

	public synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Runs on the Timer thread, not the UI thread.
	 */
	public void onTick() {
		
		if(!transitioning && !firing) { 
			advanceBlink();
		}
		else {
			if(transitioning) {
				// Updating in slide in phase
				slideIn(transitionFrames--);
				// transitionFrames is passed before it is decremented. With 14 frames, 14 ticks
				// move slideOffset from -140 to 0. The 15th tick drops the count to -1, and the
				// offset is reset to 0 before the repaint.
				if(transitionFrames < 0) {
					// No longer transitioning
					transitioning = false;
					// Reset slide offset
					slideOffset = 0;
				}
			}
			else {
				// With holdFrames 14, the options move from 0 to -140 over 14 ticks.
				slideOut(holdFrames--);
			}
		}
		
		// Repaint every tick
		repaint();
		this.serviceRepaints();
		// Check if we're going to fire a command
		if(firing && holdFrames <= 0) {
			// The timer stops before the command is sent, so the listener can restart or release
			// this screen.
			stopTimer();
			slideOffset = 0;
			listener.commandAction(command, this);
		}
	}

	/**
	 * Positions come from the current baseX and baseY, so those must be set before this call.
	 */
	public void setOptions(String options[]) {
		this.options = options;
		
		// Resize the arrays
		optionX = new int[this.options.length];
		optionY = new int[this.options.length];
		
		for (int i = this.options.length - 1; i >= 0; i--) {
			optionX[i] = getItemX(i);
			optionY[i] = getItemY(i);		
		}
		
		selected = 0;
	}
		

	/**
	 * 50 ms ticks with a 14-frame slide in each direction.
	 */
	public MenuScreen(SootyMidlet parent, String options[], byte menuType, String leftLabel, String rightLabel, String title) {

		this(options, 50, 14, 14);

		midlet = parent; 

		this.menuType = menuType;
		
		mode = 0;
	
		// Initialize some widget behaviour
		
		optionMode = true;
		overflow = false;
		
		// The font must be set before trimLabel, which measures with it.
		this.font =  Font.getDefaultFont();
		
		this.leftLabel = trimLabel(leftLabel);
			
		this.rightLabel = trimLabel(rightLabel);
		
		this.title = title;
		
		// Position items depending on how many lines there are
		if(options.length < 5) {
			// Determine the depth to offset y position to center
			int z =  (5 - options.length) / 2;
			// Fewer than 5 options are centred. For 1 option z is 2, giving 25,54. For 2 or 3
			// options z is 1, giving 15,39. For 4, z is 0.
			baseX = 5 + z * 10;
			baseY = 24 + z * 15;
		}
		else {
			baseX = 5;
			baseY = 24;
		}
		
		// set menu options
		
		setOptions(options);
		// Set initial state for the main screen
		if(!midlet.gameInProgress) {
			// Item 0 is greyed while no game is in progress, so the selection starts on item 1.
			selected = 1;
		}
					
		// Ensure images etc are loaded
		loadImages();
		 
	}
	
	/**
	 * Resets all scroll, blink and animation state and restarts the slide-in. Images load only if
	 * not already loaded.
	 */
	public void setupMenu(String options[], byte menuType, String leftLabel, String rightLabel, String title) {
		selected = 0;
		
		this.menuType = menuType;
		
		// Position items depending on how many lines there are
		if(options.length < 5) {
			// Determine the depth to offset y position to center
			int z =  (5 - options.length) / 2;
			baseX = 5 + z * 10;
			baseY = 24 + z * 15;
		}
		else {
			baseX = 5;
			baseY = 24;
		}
		
		// set menu options
		
		setOptions(options);
		
		transitionFrames = 14; 
		this.holdFrames = 14;
		
		initialTransitionFrames = transitionFrames;
		initialHoldFrames = this.holdFrames;
		transitioning = true;
		firing = false;
		
		slideOffset = -140;
		mode = 0;
		
		scrollIndex = 0;
		
		scrollOffsetX = 0;
		scrollOffsetY = 0;
		tick = 0;
		blink = false;
		overflow = false;
		
		// Set initial state for the main screen
		if(menuType == 0 && !midlet.gameInProgress) {
			selected = 1;
		}
		
		// Initialize some widget behaviour
		
		optionMode = true;
		
		
		this.leftLabel = trimLabel(leftLabel);
			
		this.rightLabel = trimLabel(rightLabel);
		
		this.title = title;
		
		if(!assetsLoaded) loadImages();
		
		startTimer();
		
	}
	
	public void showMenu(String options[], byte menuType, String leftLabel, String rightLabel, String title) {
		setupMenu(options, menuType, leftLabel, rightLabel, title);
		
		// Set after setupMenu, which leaves mode 0. In mode 2 fire sends the command without the
		// slide-out.
		mode = 2;
	}
	
	public void showMenuSilent(String options[], byte menuType, String leftLabel, String rightLabel, String title) {
		setupMenu(options, menuType, leftLabel, rightLabel, title);
		
		mode = 2;
		
		// With optionMode off there is no blinking highlight and no select sound, and the list
		// scrolls on every move.
		optionMode = false;
	}
	
	/**
	 * pages must be non-empty. A non-null images array must cover every page index, because it is
	 * indexed by pageIndex.
	 */
	public void showPages(String pages[], String images[], byte menuType, String leftLabel, String rightLabel, String title) {
				
		pageIndex = 0;
		this.menuType = menuType;
		options = null;
		
		// Cancel any transitions
		transitioning = false;
		firing = false;
		
		mode = 4;
		
		scrollOffsetY = 0;
		optionMode = false;
		
		this.pages = pages;
		
		overflow = false;
		
		this.leftLabel = trimLabel(leftLabel);
			
		this.rightLabel = trimLabel(rightLabel);
		
		this.title = title;
		
		// Try to instantiate any page images
		try {
			if(images != null) {
				pageImages = new Image[images.length];
				// If one image fails to load, the loop stops and the later entries stay null.
				for(int i = 0; i < images.length; i++) {
					if(images[i] != null)
						pageImages[i] = Image.createImage(images[i]);
				}
			}
			else {
				// Set null
				pageImages = null;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!assetsLoaded) loadImages();
		
		startTimer();
		
	}
	
	/**
	 * Any failure leaves assetsLoaded false, so the next setup tries again.
	 */
	public void loadImages() {
		try {
			background = Image.createImage("/res/menu_bg.png");
			upActiveImage = Image.createImage("/res/menu_up_active.png");
			downActiveImage = Image.createImage("/res/menu_down_active.png");
			upInactiveImage = Image.createImage("/res/menu_up_inactive.png");
			downInactiveImage = Image.createImage("/res/menu_down_inactive.png");
				
			midlet.game.sounds[0] = midlet.game.loadSound("/res/fwd.ott");
		    midlet.game.sounds[1] = midlet.game.loadSound("/res/back.ott");
			
			// Set asset flag
			assetsLoaded = true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * After this, setupMenu or showPages must run before the next paint, because options and
	 * images are null.
	 */
	public void release() {
		
		// Stop ticking..
		stopTimer();
		
		assetsLoaded = false;
		background = null;
		upActiveImage = null;
		downActiveImage = null;
		upInactiveImage = null;
		downInactiveImage = null;
		leftLabel = null;
		rightLabel = null;
		title = null;
		pages = null;
		pageImages = null;
		options = null;
		
		midlet.game.sounds[0] = null;
	    midlet.game.sounds[1] = null;
		
		System.gc();
	}
	
	/**
	 * Uses whatever command and holdFrames are already set.
	 */
	public void beginFire() {
		
		firing = true;
		startTimer();
		
	}
	

	/**
	 * The label shows on the right softkey.
	 */
	public Command createCommand(String label) {
		rightLabel = trimLabel(label);
		return new Command(label, Command.BACK, 1);
	}

	public void slideIn(int frame) {
		slideOffset += 10;
	}
	
	public void slideOut(int frame) {
		slideOffset -= 10;
	}

	/**
	 * blink toggles every third tick, which is every 150 ms at a 50 ms period.
	 */
	public void advanceBlink() {
		tick++;
		if(tick % 3 == 0) {
			blink = !blink;
		}
	}
	
	// Returns the default x position for the given item
	public  int getItemX(int i) {
		return baseX + (i * 10);
		
	}
	
	public  int getItemY(int i) {
		return baseY + (i * 15);
	}
	
	public  void moveSelection(boolean up) {
		
		if(menuType == 0 && selected == 0 && !midlet.gameInProgress) {
			// Move up/down to skip selection of continue option
			if(up) {
				// Going up onto the greyed item moves the selection back to 1, so it never wraps
				// through item 0.
				if(selected == 0) {
					selected = 1; scrollIndex = 0; scrollOffsetX = 0; scrollOffsetY = 0;
				}
			}
			else {
				// Going down, the wrap onto item 0 is undone by moving the selection to the last
				// item.
				selected = ((selected == 1) ? selected + 1: options.length - 1);
			}
		}
		
		if(optionMode) {
			tick = 0;
			blink = false;
		}
		
		// If there are 5 or fewer elements, return as no shuffling is needed
		if(options.length <= 5) {
			// Up to 5 options fit on screen without scrolling.
			return;
		}
		
		if(!optionMode) {
			if(up) {
				// Check if we can shuffle up
				if(scrollIndex != 0) {
					scrollIndex--;
					scrollOffsetX += 10;
					scrollOffsetY += 15;
				}
			}
			else {
				// Check if we can shuffle down
				if(scrollIndex + 5 != options.length) {
					scrollIndex++;
					scrollOffsetX -= 10;
					scrollOffsetY -= 15;
					
				}
			}
		}
		
		// The window is scrollIndex to scrollIndex+4. Each step moves the offsets by the 10 and 15
		// pixel item spacing, so the visible rows keep their screen positions.
		if(!inWindow(selected, scrollIndex, scrollIndex + 5, options.length)) {
			
			if(up) {
				if(selected == (options.length - 1)) {
					// Wrapping, so reset the selection
					selected = 0;	
					scrollIndex = 0;
					scrollOffsetX = 0;
					scrollOffsetY = 0;
				}
				else {
					// Prefer cosmetic effect over non-sensical wrapping
					scrollIndex--;
					scrollOffsetX += 10;
					scrollOffsetY += 15;
				}
			}
			else {
				if(selected == 0) {
					// Wrapping,
					selected = options.length - 1;
					// Example with 8 options: scrollIndex becomes 3 and the offsets become -30 and
					// -45.
					scrollIndex = options.length - 5;
					scrollOffsetX = -scrollIndex * 10;
					scrollOffsetY = -scrollIndex * 15;
				}
				else {
					// Prefer cosmetic effect over non-sensical wrapping
					scrollIndex++;
					// Clamped so the window never passes the last option.
					if(scrollIndex > options.length - 5) {
						scrollIndex = options.length - 5;
					}
					else {
						scrollOffsetX -= 10;
						scrollOffsetY -= 15;
					}
				}
			}
		}
	}
	
	/**
	 * A window that runs past max wraps to the start. For example, with max 7, start 5 and
	 * rangeMax 10, the indexes 5, 6, 0, 1 and 2 are in the window.
	 */
	private boolean inWindow(int var, int rangeStart, int rangeMax, int max) {
		// Handle wrapping in rangeMax
		if(rangeMax > max) {
			int rangeMinWrap = rangeMax - max;
			
			if(var >= rangeStart && var < max)
				return true;
			
			if(var < rangeMinWrap)
				return true;
			
			return false;
		}
		else {
			return (var >= rangeStart) && (var < rangeMax);
		}
	}
	
	public  void playBackSound() {
		
		midlet.game.playSound(1);
		
	}
	
	public  void playSelectSound() {
		
		if(optionMode) {
			// The sound is skipped only when sound is on, menuType is 3 and item 0 is selected.
			if (!midlet.soundOn || (menuType != 3 ||
					selected != 0)) {
				midlet.game.playSound(0);
			}
		}
	}
	
	public void paintBackground(Graphics g) {
		
		if(mode == 4) {
			// Draw text background
			g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xFFEE66);
			// Remember any prior clip height
			int ph = g.getClipY();
			int offset = 0;
			// Check if images associated with page
			if(pageImages != null) {
				// The image is shown only on an unscrolled page. Once scrolled, offset is 0 and
				// the text starts at y 24.
				if(pageImages[pageIndex] != null && scrollOffsetY == 0) {
					// Draw image
					g.drawImage(pageImages[pageIndex], 64, 24, Graphics.HCENTER | Graphics.TOP);
					offset = pageImages[pageIndex].getHeight() + 3;
				}
			}
			// Render text; true means the text did not fit
			g.setClip(g.getClipX(), 24 + offset, g.getClipWidth(), g.getClipHeight());
			// scrollOffsetY is negative when scrolled, so the height allowed grows as the text
			// moves up. The returned overflow drives the down key and the down arrow.
			overflow = drawWrappedText(g, pages[pageIndex], 5, 24 + scrollOffsetY + offset, 118, 70 - scrollOffsetY - offset, g.getFont(), 3, true);
			
			g.setClip(g.getClipX(), ph, g.getClipWidth(), g.getClipHeight());
			Font oldFont = g.getFont();
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// The page counter, for example "2/5", is drawn right-aligned.
			g.drawString(new StringBuffer().append((pageIndex + 1)).append("/").append(pages.length).toString(),126 ,5 ,Graphics.RIGHT | Graphics.TOP);
			g.setFont(oldFont);
		}
		else {
			g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		
		if(title != null) {
			g.setColor(0xFFEE66);
			g.drawString(title, 64, 2, Graphics.HCENTER | Graphics.TOP);
		}
		
		// Don't render left menu option in paging mode
		if(!((mode == 4) && (pages.length == 1))) {
			// The left label is hidden on a single page, where paging does nothing.
			if(leftLabel != null) {
				g.setColor(0xFFEE66);
				g.drawString(leftLabel, 5, 111, Graphics.LEFT | Graphics.TOP);
			}
		}
		if(rightLabel != null) {
			g.setColor(0xFFEE66);
			g.drawString(rightLabel, 123, 111, Graphics.RIGHT | Graphics.TOP);
		}
		
	}
	
	public void paintOption(Graphics g, int i) {
		// Do not paint non visible options
		if(!inWindow(i, scrollIndex, scrollIndex + 5, options.length)) {
			return;
		}
		
		if(menuType == 0 && i == 0 && !midlet.gameInProgress) {
			// Grey, on main menu, if no game in progress
			g.setColor(0x777777);
		}
		else {
			g.setColor(0xFFEE66);
		}
		
		g.drawString(options[i], optionX[i] + scrollOffsetX, optionY[i] + scrollOffsetY, Graphics.LEFT | Graphics.TOP);
	}
	
	public void paintSelectedOption(Graphics g, int i) {
		if(optionMode) {
			if (blink) {
				// Light grey
				g.setColor(0xEEEEEE);
			} else {
				// Light blue
				g.setColor(0x33CCFF);
			}
		}
		else{
			g.setColor(0xFFEE66);
		}
		
		g.drawString(options[i], optionX[i] + scrollOffsetX, optionY[i] + scrollOffsetY, Graphics.LEFT | Graphics.TOP);
	}
	
	public void paintScrollArrows(Graphics g) {
		if(mode == 4) {
			// Hack in paging menu
			if(overflow) {
				if(blink) {
					g.drawImage(downActiveImage, 54, 99, Graphics.LEFT | Graphics.TOP);
				}
				else {
					g.drawImage(downInactiveImage, 54, 99, Graphics.LEFT | Graphics.TOP);
				}
			}
			if(scrollOffsetY != 0) {
				if(blink) {
					g.drawImage(upActiveImage, 65, 99, Graphics.LEFT | Graphics.TOP);
				}
				else {
					g.drawImage(upInactiveImage, 65, 99, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		else {
			if(options != null) {
				// Only draw these if there are more than 5 entries
				if(options.length > 5) {
					if(scrollIndex != 0) {
						if(blink) {
							g.drawImage(upActiveImage, 6, 79, Graphics.LEFT | Graphics.TOP);
						}
						else {
							g.drawImage(upInactiveImage, 6, 79, Graphics.LEFT | Graphics.TOP);
						}
					}
					
					if(scrollIndex != options.length - 5) {
						if(blink) {
							g.drawImage(downActiveImage, 6, 90, Graphics.LEFT | Graphics.TOP);
						}
						else {
							g.drawImage(downInactiveImage, 6, 90, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
			}
		}
	}
	
	public void paintOptions(Graphics g, int frame) {
		
		// Paint background
		paintBackground(g);
		
		g.setColor(0xFFEE66);
		
		// Loop through and paint options
		int len = (options.length < scrollIndex + 5) ? options.length : scrollIndex + 5;
		
		// At most 5 options are drawn, starting at scrollIndex.
		for(int i = scrollIndex; i < len; i++) {
			g.drawString(options[i], optionX[i] + slideOffset + scrollOffsetX, optionY[i] + scrollOffsetY, Graphics.LEFT | Graphics.TOP);			
		}
		
	}
	
	public void paintMenu(Graphics g, int frame) {
		paintOptions(g, frame);
	}
	
	public static final boolean drawWrappedText(Graphics g, String text, int x, int y, int width, int height, Font font, int vertPading, boolean wordJump) {
		return drawWrappedTextLeading(g, text, x, y, width, height, font, vertPading, wordJump, Graphics.LEFT | Graphics.TOP);
	}
	
	// Returns true if the text ran out of vertical space before it was all drawn
	public static final boolean drawWrappedTextLeading(Graphics g, String text, int x, int y, int width, int height, Font font, int vertPading, boolean wordJump, int lead) {
		// The text is drawn one line at a time. Each line ends at the width, a newline or the end
		// of the text.
		int yoff = 0;
		int charOffset = 0;
		String toRender;
		String growString;
		int currentPixelCount;
		int lastValidBreak;
		
		int fontHeight = font.getHeight();
		
		do {
			// The loop always ends, because yoff grows every line until it reaches height. Empty
			// text draws one empty line and returns false.
			if(yoff >= height) {
				return true;
			}
			
			currentPixelCount = 0;
			lastValidBreak = 0;
			growString = "";
			
			// The character that crosses the width is added before the check, and is dropped again
			// below when the line breaks.
			while(currentPixelCount < width && charOffset < text.length() && text.charAt(charOffset) != '\n') {
				growString = new StringBuffer().append(growString).append(text.charAt(charOffset)).toString();
				currentPixelCount += font.charWidth(text.charAt(charOffset));
				if(text.charAt(charOffset) == ' ') {
					// Keep track of last space for potential whitespace lookahead break when wordJump
					lastValidBreak = charOffset;
				}
				charOffset++;
			}
			
			// Check char offset ... can we skip to a suitable last space, or should we hyphenate the word?
			if((charOffset < text.length()) && (text.charAt(charOffset) != '\n')) {
				// If we have found a last safe break, or we have been instructed not to
				// hyphenate then we skip to that space and break the word position (forward)
				if((lastValidBreak > 0) && wordJump) {
					// Example: the line "hello wor" ends at offset 9 with a space at offset 5. The
					// last 4 characters, " wor", are dropped, "hello" is drawn, and the next line
					// resumes at offset 6.
					toRender = growString.toString().substring(0, (growString.toString().length() - (charOffset - lastValidBreak)));
					g.drawString(toRender, x, y + yoff, lead);
					charOffset = lastValidBreak + 1;
				}
				else {
					// Just render a potentially hyphenated word
					toRender = growString.toString().substring(0, growString.toString().length() - 1);
					// Without a usable space, the word is cut and the overflowing character is
					// read again on the next line.
					g.drawString(toRender, x, y + yoff, lead);
					charOffset--;
				}
			}
			else {
				// render up to newline
				toRender = growString.toString();
				g.drawString(toRender, x, y + yoff, lead);	
				// step over newline if we've hit one in this round
				if(text.length() > charOffset && text.charAt(charOffset) == '\n') {
					charOffset++;
				}
			}
		
			// Each line advances by the font height plus vertPading.
			yoff += fontHeight + vertPading;
			
		} while(charOffset < text.length());
		
		return false;
		
	}
	
	/**
	 * Labels 60 px or wider are cut to the longest prefix that fits with "..." added. If no prefix
	 * fits, the result is just "...".
	 */
	public String trimLabel(String label) {
		
		if(label == null) {
			return null;
		}
		
		// Sort out string overflow truncation
		int maxWidth = 60;
		
		// Terminate one letter before the overflow region, add ...
		if(font.stringWidth(label) >= maxWidth) {
			// Find best trim point
			int terminal = maxWidth - font.stringWidth("...");
			int i = label.length() - 1;
			
			while(i > 0) {
				if(font.substringWidth(label, 0, i) < terminal) {
					break;
				}
				i--;
			}
			
			label = new StringBuffer().append(label.substring(0, i)).append("...").toString();
		}
		return label;
	}
	
	/**
	 * Cheat detection code.
	 * 
	 * The key press history is traversed backwards from the most recent key,
	 * so the codes below are matched against the keys in reverse order.
	 */
	public void checkCheatCode(int keyCode) {
		
		// This is the slot about to be written, so the scan below starts from the newest key.
		int bufferPosition = keyHistoryPos;
		int ch;

		keyHistory[keyHistoryPos] = keyCode;
		keyHistoryPos++;
		
		if(keyHistoryPos == keyHistory.length) {
			keyHistoryPos = 0;
		}
				
		// Do we have a matching cheat code?		
		StringBuffer keys = new StringBuffer();
		
		for(int i = 0; i < keyHistory.length; i++) {
			// Build up buffer string index (limited character set)
			ch = keyHistory[bufferPosition] - 35;
			// Index is keyCode minus 35, so '#' (35) maps to 0, '*' (42) to 7, and '0' to '9' (48
			// to 57) to 13 to 22. Any other code, such as a softkey, becomes '#'.
			if(ch < 0) {
				ch = 0;
			}
			else {
				if(ch > cheatCharset.length - 1) {
					ch = 0;
				}
			}
			keys.append(cheatCharset[ch]);
			bufferPosition--;
			if(bufferPosition < 0) {
				bufferPosition = keyHistory.length - 1;
			}
		}
		
		// The string always has 8 characters, newest first, so each code must match the whole
		// history.
		String result = keys.toString().trim();
		if(result.startsWith("14408019")) {
			// Easy level, unlock all
			midlet.easyLevelCount = 7;
			midlet.game.playSound(0);
		}
		else
			// Medium level, unlock all
			if(result.startsWith("62781019")) {
			midlet.mediumLevelCount = 13;
			midlet.game.playSound(0);
		}
		else 
			// Hard level, unlock all
			if(result.startsWith("24176019")) {
			midlet.hardLevelCount = 20;
			midlet.game.playSound(0);
		}
		else
			// Unlock all
			if(result.startsWith("77309019")) {
			midlet.easyLevelCount = 7;
			midlet.mediumLevelCount = 13;
			midlet.hardLevelCount = 20;
			midlet.unlockMaster();
			midlet.game.playSound(0);
		}
		else
			// Toggle death
			if(result.startsWith("81243019")) {
			if(midlet.game.invulnerable) {
				midlet.game.invulnerable = false;
			}
			else {
				midlet.game.invulnerable = true;
			}
			midlet.game.playSound(0);
		}
		else
			// Reset
			if(result.startsWith("64643019")) {
			midlet.easyLevelCount = 1;
			midlet.mediumLevelCount = 1;
			midlet.hardLevelCount = 1;
			midlet.game.invulnerable = false;
			
			// Clearing the stats and scores by replacing the arrays; their sizes 7, 13 and 20
			// match the level counts set by the unlock codes.
			midlet.easyStats = new short[7];
			midlet.easyScores = new int[5];
			
			midlet.mediumStats = new short[13];
			midlet.mediumScores = new int[5];
				
			midlet.hardStats = new short[20];
			midlet.hardScores = new int[5];
				
			midlet.masterScores = new int[5];
			midlet.game.playSound(0);
		}
		else
		// Unlock master
		if(result.startsWith("23467019")) {
			midlet.unlockMaster();
			midlet.game.playSound(0);
		}
		
	}
	
}
