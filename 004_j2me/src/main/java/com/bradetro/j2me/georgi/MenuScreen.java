/*
 * Runs every menu and text screen drawn on the game canvas. A start* method loads list, table,
 * page or typewriter content into shared fields. update() advances the animation and fires a
 * deferred command once the short close animation ends, and paint() draws the frame according to
 * screenType. handleKey() turns key presses into selection moves or Command objects, which
 * activateItem() and handleBack() route by menuId to the show* methods, so most screen changes
 * pass through a start* method again. Images come from a packed resource file and nothing is
 * painted until loadImages() has run; wrapped text is cached in a static per-key array shared with
 * the static message-box painters.
 */
package com.bradetro.j2me.georgi;

import com.bradetro.j2me.io.PackedResourceReader;
import com.bradetro.j2me.racetrack.Vector3;
import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.TextField;
import com.siemens.mp.resource.Resource;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class MenuScreen implements CommandListener {
	/**
	 * One flag per stage row of the stage menu. activateItem copies entry levelNumber into
	 * RaceScreen.sceneFlag, which showStats reads to pick the second image set and menu 9 reads to
	 * add 3 to the track index.
	 */
	public static final boolean unlockFlagsA[] = {
		false, true, false, false, true, true, false, false, false, false
	};
	/**
	 * Companion per-stage table copied into RaceScreen.cheatFlag when a stage is picked. Both
	 * tables are indexed by levelNumber, so they need at least as many entries as stageNames has
	 * rows (10).
	 */
	public static final boolean unlockFlagsB[] = {
		false, false, true, false, true, true, false, false, false, false
	};
	/**
	 * Passed as the per-item y table of page screens, where drawPageContents hands each entry to
	 * drawWrappedText as the text color: the first string on a page is white, the second light
	 * blue.
	 */
	public static final int highlightColors[][] = {
		{0xffffff, 0x81d4ff}
	};
	/**
	 * Per-item anchors for page screens in left-to-right mode. 20 is Graphics.TOP|LEFT, which
	 * drawPageContents maps to x 6. currentColumns() returns this array, and callers compare its
	 * identity, not its content, with columnsWide to choose the table column order.
	 */
	public static final int columnsNormal[][] = {
		{20, 20, 20}
	};
	/**
	 * Right-to-left counterpart: 24 is TOP|RIGHT, mapped to x 126, and table columns are drawn in
	 * mirrored order while this array is current.
	 */
	public static final int columnsWide[][] = {
		{24, 24, 24}
	};
	/**
	 * Anchors for the stats pages: 17 is TOP|HCENTER, so every item is centered at x 66.
	 */
	public static final int textAlignment[][] = {
		{17, 17, 17}
	};
	/**
	 * Multi-tap groups indexed by digit key: key 0 gives a space, key 1 a dot, and keys 2 to 9
	 * cycle through their letters in handleNameKey.
	 */
	public static final char keypadLetters[][] = {
		{' '}, {'.'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}
	};
	/**
	 * Digit sequences that handleCheatKey matches against the tail of the recent key history; the
	 * array index selects the effect.
	 */
	public static final String cheatCodes[] = {
		"4684624253", "865625", "2733487", "338373734"
	};
	/**
	 * Bar fill percentages, one row per bar type and one column per stats page; drawBarRow scales
	 * them to a 42-pixel bar.
	 */
	public static final int statBarPercents[][] = {
		{100, 66, 40}, {100, 60, 40}, {60, 80, 100}, {33, 66, 100}
	};
	public static char nameInitials[] = new char[3];
	public static String mainMenuItems[];
	public static String optionsItems[];
	public static String levelNames[];
	public static String yesNoItems[];
	public static String stageNames[];
	public static String stageTexts[];
	public static String settingItems[];
	public static String confirmItems[];
	public static String highScoreRows[][];
	public static String restartItems[];
	public static String rankTitles[][];
	public static String helpPages[][];
	public static String tipTexts[][];
	public static String infoTexts[][];
	public static String startMenuItems[];
	public static String gameOverItems[];
	public static String statsText[][];
	public static String resultRows[][];
	public static String summaryLabels[][];
	public static String endingTexts[][][];
	public static String optionTitles[];
	public static String pauseTitles[];
	public static String leftHintTemplate;
	public static String rightHintTemplate;
	public static Image spriteFrames[][][];
	/**
	 * Canvas that owns this menu. handleCommand does nothing while it is null, and activateItem
	 * drives its pendingAction, pause state and sounds.
	 */
	private RaceScreen gameRoot;
	/**
	 * Shared OK and Back commands, built in initTexts. Key handling and both forms route through
	 * them, and handleCommand tells them apart by identity.
	 */
	public static javax.microedition.lcdui.Command okCommand;
	public static javax.microedition.lcdui.Command backCommand;
	/**
	 * The LEFT and RIGHT game actions send these two through handleCommand, where only the options
	 * menu (menu 11) reacts; they are matched by identity, so their labels play no part here.
	 */
	public javax.microedition.lcdui.Command decreaseCommand = new javax.microedition.lcdui.Command("", 4, 1);
	public javax.microedition.lcdui.Command increaseCommand = new javax.microedition.lcdui.Command("", 2, 2);
	/**
	 * Built when the class is initialized, using GeorgiMidlet.getString(26) and a center-key icon,
	 * so the string table must be loaded before MenuScreen is first used.
	 */
	public static final Command selectCommand = new Command(GeorgiMidlet.getString(26), 1, 1, Resource.getCenterKeyIcon(1));
	/**
	 * Command to fire once the close animation ends; set by the key handlers and consumed in
	 * update().
	 */
	public javax.microedition.lcdui.Command pendingCommand;
	/**
	 * Frames left in the opening transition. startMenu sets 1, so a single update() ends it;
	 * startPageMenu sets 0, so the first paint ends it.
	 */
	private int transitionFrames = 0;
	private int closeFrames = 0;
	/**
	 * Length of the close animation, copied into closeFrames. With 0 the key handlers fire
	 * commands at once. startMenu and startTableMenu set 1, while startPageMenu keeps whatever
	 * value is already there.
	 */
	private int closeDelay = 0;
	/**
	 * Vertical shift in pixels applied to rows or page content. Lists keep it at -16 times
	 * firstVisible; page screens move it in 16-pixel steps with the up and down keys.
	 */
	private int scrollOffset;
	private int firstVisible;
	private int screenType;
	private int menuId;
	/**
	 * Number of 16-pixel list rows left below any header image and body text; 5 when there are
	 * none.
	 */
	private int visibleRows;
	private String titleText;
	private String topLabel;
	private String bottomLabel;
	private Image headerImages[];
	private String itemLabels[];
	/**
	 * Per-row enabled flags, or null when every row is enabled; set through setEnabledItems.
	 */
	private boolean itemEnabled[];
	/**
	 * Highlighted row. It becomes -1 when moveSelection finds nothing enabled, and activateItem
	 * and handleCommand give -1 its own action in menus -1 and 11.
	 */
	private int selectedIndex;
	/**
	 * Y of the first list row: 62 plus the height taken by any header image and body text.
	 */
	private int contentTop;
	/**
	 * Marquee position for an over-long highlighted label; the text starts scrollPos / 3
	 * characters in.
	 */
	private int scrollPos;
	private String itemColumns[][];
	private Object pageContents[][];
	/**
	 * Wrapped lines per cache key for drawWrappedText; each entry holds one page of lines. The
	 * array is static, so the instance and the static message boxes share it and reuse keys 0 to 2
	 * for different texts.
	 */
	private static String wrapCache[][][];
	/**
	 * Pages of wrapped lines for the typewriter screen (type 5), built by startTyping.
	 */
	private static String typewriterLines[][];
	/**
	 * Set by key -4 on a typewriter page so that advanceTyping jumps straight to the following
	 * screen.
	 */
	private static boolean skipTyping;
	private int pageXs[][];
	private int pageYs[][];
	/**
	 * Set by the last paint of a page screen when the content overflowed its window; the down key
	 * scrolls only while it is true.
	 */
	private boolean needsScroll;
	/**
	 * Time at which typing of the current page began; any negative value shows the whole page at
	 * once.
	 */
	private long typeStartTime;
	/**
	 * Highest typewriter page reached; pages up to it are shown whole when revisited.
	 */
	private int maxTyped;
	private int pageIndex;
	/**
	 * Divisor for the background dial radii, recomputed in each update() from a cosine of the
	 * time.
	 */
	private int spinSpeed;
	private int spinOffset;
	private String bodyText;
	private char nameBuffer[];
	private int nameCursor;
	/**
	 * Frames left in the marquee's pause at either end of a long label.
	 */
	private int scrollWait;
	/**
	 * Multi-tap state: the time of the last digit key (-1 when no letter is pending), its group,
	 * and the letter index within the group. A group of -1 means the next digit starts a fresh
	 * letter.
	 */
	private long lastKeyTime;
	private int lastKeyGroup;
	private int lastKeyIndex;
	/**
	 * Two soft-key hints each for name entry; updateNameCursor picks which one is shown.
	 */
	private String hintTextTop[] = new String[2];
	private String hintTextBottom[] = new String[2];
	private int slideY;
	/**
	 * Time at which blinkOn next flips; on phases last 500 ms and off phases 1000 ms.
	 */
	private long blinkDeadline;
	private Form inputForm;
	/**
	 * Set by drawMessageBoxNotice when the two pause texts do not fit together; then only the pane
	 * in selectedPane is drawn. refreshTitles resets both fields.
	 */
	public static boolean twoLines;
	public static int selectedPane;
	private static Image bgImage;
	private static Image pointerImage;
	private static Image buttonImage;
	private static Image topBanner;
	private static Image scrollArrow;
	private static Image pageArrow;
	private static Image iconImage;
	private static Image bitmapStrip[];
	public boolean fadingIn;
	public boolean closing;
	public boolean blinkOn;
	public boolean confirming;
	public boolean restarted;
	public boolean noBack;
	private boolean visible;
	/**
	 * Read and cleared by goBackToMain, which then returns to the stage menu.
	 */
	public static boolean comeFromPause;
	public static boolean pendingPanel;
	private StringBuffer keyHistory;
	/**
	 * Text-input form built by showTextInput and read back in commandAction.
	 */
	private com.siemens.mp.lcdui.Form textForm;
	public static final char punctuation[] = {
		'.', ',', '-', '!', '?', ':', ';', '%'
	};

	/**
	 * Hides the canvas menu and shows a form holding one text field. The form is built once and
	 * reused until releaseImages clears it, so defaultText takes effect only when the form is
	 * built. OK and Back on the form arrive in commandAction, which uses menuId to decide what the
	 * entered text means.
	 */
	private void showTextInput(int menuId, String title, String defaultText)
	{
		// With visible false, paint and handleKey skip the canvas menu while the form is on
		// screen.
		visible = false;
		this.menuId = menuId;
		if (textForm == null)
		{
			textForm = new com.siemens.mp.lcdui.Form(null);
			TextField textField = new TextField(GeorgiMidlet.getString(18), defaultText, 5, 524288);
			if (topBanner != null)
				textForm.appendStaticItem(new ImageItem("", topBanner, 3, ""));
			textForm.addCommand(backCommand);
			textForm.addCommand(selectCommand);
			textForm.append(textField);
			textForm.setCommandListener(this);
		}
		GeorgiMidlet.display.setCurrent(textForm);
	}
	/**
	 * The initial spin values give the dial a fixed size until the first update(); initTexts
	 * builds the label tables and the shared commands.
	 */
	public MenuScreen(RaceScreen gameRoot)
	{
		this.gameRoot = gameRoot;
		spinSpeed = 100;
		spinOffset = 0;
		initTexts();
	}
	/**
	 * Sets up a list screen with optional header images above and wrapped body text. Item rows get
	 * what is left of five 16-pixel rows: a body measuring 28 px gives blockHeight 44, rows (44 +
	 * 8) / 16 = 3, visibleRows 2 and contentTop 106. Selection, enabled flags, scroll and the wrap
	 * cache are all reset, so callers that need another starting row set it after this returns.
	 */
	public void startMenu(int menuId, int type, String title, String items[], String body, Image headers[], String bottomText, String topText)
	{
		this.menuId = menuId;
		screenType = type;
		scrollWait = 0;
		scrollPos = 0;
		nameCursor = 0;
		noBack = false;
		titleText = title;
		// -1 asks ellipsize for its default width, 60 minus the icon width.
		topLabel = ellipsize(topText, RaceScreen.boldFont, -1);
		bottomLabel = ellipsize(bottomText, RaceScreen.boldFont, -1);
		itemLabels = items;
		selectedIndex = 0;
		itemEnabled = (boolean[])null;
		itemColumns = (String[][]) null;
		headerImages = headers;
		bodyText = body;
		firstVisible = 0;
		scrollOffset = 0;
		slideY = -264;
		transitionFrames = 1;
		closeFrames = 1;
		closeDelay = 1;
		fadingIn = true;
		closing = false;
		// Cleared before measuring so the body text is wrapped afresh into cache key 0, which
		// paint then reuses.
		wrapCache = (String[][][]) null;
		needsScroll = false;
		int blockHeight = 0;
		if (headerImages != null)
			blockHeight += headerImages[0].getHeight() + 16;
		if (bodyText != null)
		{
			blockHeight += 16;
			// Called with a null Graphics only to measure; it returns the height used, or -1 when
			// the text runs past 142 px.
			blockHeight += drawWrappedText(null, bodyText, 0, 0, 122, 142, RaceScreen.plainFont, 4, true, 0, 0);
		}
		// Adding 8 rounds the block to the nearest 16-pixel row.
		int rows = (blockHeight + 8) / 16;
		contentTop = 62 + blockHeight;
		visibleRows = 5 - rows;
		visible = true;
	}
	/**
	 * Sets up a read-only table (type 1), where rows[k][i] is column k of row i and the row count
	 * comes from rows[0]. Up, down and fire move no selection in tables, and all five rows are
	 * available.
	 */
	public void startTableMenu(int menuId, String title, String rows[][], String bottomText, String topText)
	{
		this.menuId = menuId;
		screenType = 1;
		scrollWait = 0;
		nameCursor = 0;
		noBack = false;
		wrapCache = (String[][][]) null;
		titleText = title;
		topLabel = ellipsize(topText, RaceScreen.boldFont, -1);
		bottomLabel = ellipsize(bottomText, RaceScreen.boldFont, -1);
		itemColumns = rows;
		selectedIndex = 0;
		itemEnabled = (boolean[])null;
		itemLabels = (String[]) null;
		headerImages = (Image[]) null;
		bodyText = null;
		firstVisible = 0;
		scrollOffset = 0;
		slideY = -264;
		transitionFrames = 1;
		closeFrames = 1;
		closeDelay = 1;
		visibleRows = 5;
		contentTop = 62;
		fadingIn = true;
		closing = false;
		needsScroll = false;
		visible = true;
	}
	/**
	 * Sets up paged content: pages[p] lists the Strings and Images of page p, xs[0] gives each
	 * item's anchor, and ys[0], which may be null, gives each item's text color or image
	 * transform. Labels are clipped to 42 px so the page counter fits between them, or to 124 px
	 * when there is one page and no top label.
	 */
	public void startPageMenu(int menuId, int type, String title, Object pages[][], int xs[][], int ys[][], String bottomText, String topText)
	{
		contentTop = 62;
		wrapCache = (String[][][]) null;
		scrollWait = 0;
		nameCursor = 0;
		this.menuId = menuId;
		screenType = type;
		noBack = false;
		int maxWidth = 42;
		if (topText == null && pages.length == 1)
			maxWidth = 124;
		titleText = title;
		topLabel = ellipsize(topText, RaceScreen.boldFont, maxWidth);
		bottomLabel = ellipsize(bottomText, RaceScreen.boldFont, maxWidth);
		pageContents = pages;
		pageXs = xs;
		pageYs = ys;
		scrollOffset = 0;
		pageIndex = 0;
		closeFrames = 0;
		transitionFrames = 0;
		fadingIn = true;
		closing = false;
		needsScroll = false;
		visible = true;
	}
	/**
	 * Wraps the text into pages no taller than maxHeight, using RaceScreen.plainFont with a
	 * 4-pixel gap, and starts the typewriter clock. Callers run this before startMenu with type 5,
	 * since startMenu does not touch these fields.
	 */
	public void startTyping(String text, Font font, int maxWidth, int maxHeight)
	{
		typewriterLines = wrapLines(text, maxWidth, maxHeight, RaceScreen.plainFont, 4, true, true);
		if (GeorgiMidlet.rightToLeft)
			passRows(typewriterLines);
		typeStartTime = System.currentTimeMillis();
		pageIndex = 0;
		maxTyped = 0;
		visible = true;
	}
	/**
	 * Reads seven images from consecutive chunks of the packed file, starting at chunk 3, in the
	 * order the fields are assigned. Once bgImage exists it returns at once. Any failure is
	 * swallowed and leaves the images read so far; paint stays blank while bgImage is null.
	 */
	public void loadImages()
	{
		if (imagesLoaded())
			return;
		try
		{
			PackedResourceReader in = new PackedResourceReader("/res/l");
			byte data[] = in.readChunkAt(3);
			bgImage = Image.createImage(data, 0, data.length);
			data = in.readChunk();
			pointerImage = Image.createImage(data, 0, data.length);
			data = in.readChunk();
			buttonImage = Image.createImage(data, 0, data.length);
			data = in.readChunk();
			topBanner = Image.createImage(data, 0, data.length);
			data = in.readChunk();
			scrollArrow = Image.createImage(data, 0, data.length);
			data = in.readChunk();
			pageArrow = Image.createImage(data, 0, data.length);
			data = in.readChunk();
			iconImage = Image.createImage(data, 0, data.length);
			in.close();
			in = null;
		}
		catch (Throwable thr)
		{
		}
	}
	/**
	 * Loads once, from chunk 10 on: four bar icons for drawBarRow, then two sets of three images
	 * that showStats uses as pages. The reader is closed even when decoding fails, and a failure
	 * leaves the arrays partly filled.
	 */
	public void loadStripImages()
	{
		try
		{
			if (bitmapStrip == null)
			{
				PackedResourceReader in = new PackedResourceReader("/res/l");
				try
				{
					in.seek(10);
					bitmapStrip = new Image[4];
					for (int t = 0; t < 4; t++)
					{
						byte data[] = in.readChunk();
						bitmapStrip[t] = Image.createImage(data, 0, data.length);
					}
					spriteFrames = new Image[2][3][1];
					for (int set = 0; set < 2; set++)
					{
						for (int i = 0; i < 3; i++)
						{
							byte data[] = in.readChunk();
							spriteFrames[set][i][0] = Image.createImage(data, 0, data.length);
						}
					}
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Throwable thr)
		{
		}
	}
	/**
	 * Only bgImage is checked; it is the first image loadImages assigns.
	 */
	public boolean imagesLoaded()
	{
		if (bgImage == null)
			return false;
		return true;
	}
	/**
	 * Drops every image, form and cached layout. Afterwards paint draws nothing until loadImages
	 * runs again, and both forms are rebuilt on their next use.
	 */
	public void releaseImages()
	{
		topBanner = null;
		buttonImage = null;
		pointerImage = null;
		bgImage = null;
		scrollArrow = null;
		pageArrow = null;
		iconImage = null;
		bitmapStrip = (Image[]) null;
		spriteFrames = (Image[][][]) null;
		pageContents = (Object[][]) null;
		headerImages = (Image[]) null;
		inputForm = null;
		textForm = null;
		wrapCache = (String[][][]) null;
		visible = false;
	}
	/**
	 * Per-frame tick that paint depends on for the transitions to advance. It recomputes the dial
	 * animation, flips the blink phase, keeps the name-entry cursor moving, steps the open and
	 * close counters, and fires pendingCommand once closeFrames reaches 0.
	 */
	public void update()
	{
		// One degree per 64 ms. If Vector3.cos(angle) returns 4096, spinSpeed becomes 60 + (20 ×
		// 4096 >> 12) = 80 and spinOffset 360.
		int angle = (int)(System.currentTimeMillis() >> 6) % 360;
		spinSpeed = 60 + (20 * Vector3.cos(angle) >> 12);
		spinOffset = 360 * Vector3.cos(angle) >> 12;
		// The off phase lasts 1000 ms and the on phase 500 ms; the name cursor is drawn while
		// blinkOn is false.
		if (System.currentTimeMillis() > blinkDeadline)
		{
			if (blinkOn)
			{
				blinkOn = false;
				blinkDeadline = System.currentTimeMillis() + 1000L;
			}
			else
			{
				blinkOn = true;
				blinkDeadline = System.currentTimeMillis() + 500L;
			}
		}
		if (screenType == 4)
			updateNameCursor();
		if (fadingIn)
		{
			transitionFrames--;
			slideY += 17;
		}
		else if (closing)
		{
			closeFrames--;
			slideY += 17;
		}
		// The deferred command fires only after the close animation. closing is cleared first so
		// the screen that handleCommand opens starts clean, and pendingCommand is cleared
		// afterwards so it fires once.
		if (closeFrames <= 0 && closing && pendingCommand != null)
		{
			closing = false;
			handleCommand(pendingCommand);
			pendingCommand = null;
		}
	}
	/**
	 * Moves the cursor to the next slot when a letter has sat for over 2 s, which ends its
	 * multi-tap cycle, then picks the soft-key hints. An empty first slot shows bottom hint 0 and
	 * a filled slot bottom hint 1; the top hint becomes entry 0 once the last slot is filled.
	 */
	public void updateNameCursor()
	{
		if (lastKeyTime != -1L && nameBuffer[nameCursor] != '\0' && System.currentTimeMillis() - lastKeyTime > 2000L && nameCursor < nameBuffer.length - 1)
		{
			nameCursor++;
			lastKeyTime = -1L;
			lastKeyGroup = -1;
			lastKeyIndex = 0;
		}
		if (nameCursor == 0 && nameBuffer[nameCursor] == '\0')
			bottomLabel = hintTextBottom[0];
		else if (nameBuffer[nameCursor] != '\0')
			bottomLabel = hintTextBottom[1];
		if (nameBuffer[nameCursor] != '\0')
		{
			if (nameCursor == nameBuffer.length - 1)
				topLabel = hintTextTop[0];
			else
				topLabel = hintTextTop[1];
		}
		else if (nameCursor == 0)
			topLabel = hintTextTop[1];
	}
	/**
	 * Draws the background, title and soft-key labels, then the body for the current screenType.
	 * Nothing is drawn until the images are loaded and a start* method has made the menu visible.
	 */
	public void paint(Graphics g)
	{
		if (!imagesLoaded() || !visible)
			return;
		// Ends the opening fade once update() has counted transitionFrames down.
		if ((fadingIn || closing) && fadingIn && transitionFrames <= 0)
			fadingIn = false;
		// Background
		drawSpinner(g);
		// Drawing top banner
		if (topBanner != null)
			g.drawImage(topBanner, 0, 0, 20);
		// Drawing menu title string
		if (titleText != null)
		{
			// Titles wider than 124 px are cut with an ellipsis on type 6 and split into two lines
			// on other types. Each label is drawn twice, black one pixel down and right and then
			// white, which gives it a shadow.
			if (RaceScreen.boldFont.stringWidth(titleText) > 124)
			{
				if (screenType == 6)
				{
					String truncated = truncateWithSuffix(titleText, 124, RaceScreen.boldFont, "...");
					g.setFont(RaceScreen.boldFont);
					g.setColor(0);
					drawLabel(g, truncated, 67, 27, 17);
					g.setColor(0xffffff);
					drawLabel(g, truncated, 66, 26, 17);
					g.drawImage(pointerImage, 66, 31 + RaceScreen.boldFont.getHeight(), 17);
				}
				else
				{
					String wrapped[] = splitForWidth(titleText, 124, RaceScreen.boldFont);
					g.setFont(RaceScreen.boldFont);
					g.setColor(0);
					drawLabel(g, wrapped[0], 67, 21, 17);
					g.setColor(0xffffff);
					drawLabel(g, wrapped[0], 66, 20, 17);
					g.setColor(0);
					drawLabel(g, wrapped[1], 67, 28 + RaceScreen.boldFont.getHeight() - 6, 17);
					g.setColor(0xffffff);
					drawLabel(g, wrapped[1], 66, 27 + RaceScreen.boldFont.getHeight() - 6, 17);
					g.drawImage(pointerImage, 66, 30 + RaceScreen.boldFont.getHeight() + RaceScreen.boldFont.getHeight() - 6, 17);
				}
			}
			else
			{
				g.setFont(RaceScreen.boldFont);
				g.setColor(0);
				drawLabel(g, titleText, 67, 27, 17);
				g.setColor(0xffffff);
				drawLabel(g, titleText, 66, 26, 17);
				g.drawImage(pointerImage, 66, 31 + RaceScreen.boldFont.getHeight(), 17);
			}
		}
		// Drawing top label string
		if (topLabel != null && canGoBack())
		{
			g.setFont(RaceScreen.boldFont);
			// While the selected row is disabled the left label is grey and has no shadow. It is
			// hidden entirely when canGoBack is false.
			if (itemEnabled != null && !itemEnabled[selectedIndex])
				g.setColor(0x999999);
			else
			{
				g.setColor(0x336699);
				drawLabel(g, topLabel, 6, 172, 36);
				g.setColor(0xffffff);
			}
			// 36 is Graphics.BOTTOM|LEFT, which places the label in the lower-left corner.
			drawLabel(g, topLabel, 5, 171, 36);
		}
		// Drawing bottom label string
		if (bottomLabel != null)
		{
			g.setFont(RaceScreen.boldFont);
			g.setColor(0x336699);
			// 40 is BOTTOM|RIGHT, which places the label in the lower-right corner.
			drawLabel(g, bottomLabel, 128, 172, 40);
			g.setColor(0xffffff);
			drawLabel(g, bottomLabel, 127, 171, 40);
		}
		// Switching by screen type
		switch (screenType)
		{
			// Types 3 and 6 are pages (6 adds stat bars), 4 is name entry and 5 the typewriter; 0,
			// 1 and 2 fall through to the list painter.
			case 3:
				drawPageContents(g, pageIndex);
				break;
			case 4:
				drawNameEntry(g);
				break;
			case 5:
				drawTypedPage(g);
				break;
			case 6:
				drawPageContents(g, pageIndex);
				drawDifficultyBars(g, pageIndex);
				break;
			default:
				// 33 is BOTTOM|HCENTER, so the icon sits between the two soft-key labels.
				if (bottomLabel != null)
					g.drawImage(iconImage, 66, 171, 33);
				drawMenuItems(g);
				break;
		}
	}
	/**
	 * Clears the 132×176 screen and draws the background image, then two ring dials and three
	 * triangles whose radii are constants divided by spinSpeed, so they grow as spinSpeed drops:
	 * at spinSpeed 60 the first dial has radius 3000 / 60 = 50. The second dial and the triangles
	 * turn against the first. A light-blue frame with black corner notches goes on top.
	 */
	private void drawSpinner(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, 132, 176);
		RaceScreen.drawImageRegion(g, bgImage, 0, 20, 20, 0);
		RaceScreen.drawImageRegion(g, bgImage, 0, 176, 36, 3);
		int cx = 66;
		int cy = 88;
		g.setColor(0x1e3e60);
		drawRingDial(g, cx, cy, 3000 / spinSpeed, 500 / spinSpeed, spinOffset);
		int a = 360 - spinOffset;
		g.setColor(0x2d567d);
		drawRingDial(g, cx, cy, 4500 / spinSpeed, 800 / spinSpeed, a);
		g.setColor(0x1e3e60);
		drawTriangleRing(g, cx, cy, 2500 / spinSpeed, 5500 / spinSpeed, a);
		g.setColor(0x81d4ff);
		g.fillRect(0, 2, 2, 176);
		g.fillRect(130, 2, 2, 176);
		g.fillRect(0, 174, 132, 2);
		g.setColor(0x000000);
		g.drawLine(129, 176, 131, 174);
		g.drawLine(131, 175, 131, 176);
		g.drawLine(2, 176, 0, 174);
		g.drawLine(0, 175, 0, 176);
	}
	/**
	 * Draws a volume slider: a 66-pixel line from x 33 with a 4×5 handle at 33 + 66 × volume /
	 * 100, so volume 50 puts the handle at x 66. Row -1 reads effectsVolume and any other row
	 * reads musicVolume.
	 */
	private void drawCheckItem(Graphics g, int row, boolean highlighted)
	{
		int left = 33;
		int y = contentTop + row * 16 + scrollOffset + 2;
		int barWidth = 66;
		int val = row == -1 ? GeorgiMidlet.effectsVolume : GeorgiMidlet.musicVolume;
		int handleX = left + barWidth * val / 100;
		g.setColor(highlighted ? 0xffffff : 0x81d4ff);
		g.drawLine(left, y, left + barWidth, y);
		g.fillRect(handleX, y - 2, 4, 5);
	}
	/**
	 * Draws an on/off row: the label centered at x 60 and an 11-pixel box to its right. For a
	 * label 40 px wide, half = (40 + 13) >> 1 = 26, the box starts at 66 + 26 - 13 + 5 = 84, and
	 * the highlight caps sit at 37 and 101. A checked box gets a tick drawn two pixels thick.
	 */
	private void drawTextItem(Graphics g, int index, boolean checked)
	{
		int half = RaceScreen.plainFont.stringWidth(itemLabels[index]) + 13 >> 1;
		int boxX = 66 + half - 13 + 5;
		int left = 66 - half - 3;
		int right = 66 + half + 9;
		int y = contentTop + index * 16 + scrollOffset;
		g.setFont(RaceScreen.plainFont);
		g.setColor(0x81d4ff);
		if (index == selectedIndex)
		{
			g.setFont(RaceScreen.boldFontAlt);
			g.setColor(0xffffff);
			RaceScreen.drawImageRegion(g, buttonImage, left, y, 24, 0);
			RaceScreen.drawImageRegion(g, buttonImage, right, y, 20, 3);
		}
		drawLabel(g, itemLabels[index], 60, y, 17);
		g.setColor(0x81d4ff);
		g.drawRect(boxX + 1, y + 1, 11, 11);
		if (checked)
		{
			g.setColor(0xffffff);
			g.drawLine(boxX + 4, y + 8, boxX + 2, y + 4);
			g.drawLine(boxX + 4, y + 8, boxX + 13, y - 2);
			g.drawLine(boxX + 5, y + 8, boxX + 2, y + 4);
			g.drawLine(boxX + 5, y + 8, boxX + 13, y - 2);
		}
	}
	/**
	 * Draws a list row that is not highlighted, or any table row. Disabled rows are grey unless
	 * noDim is set. Tables put column 0 at the left edge, column 1 at x 20 and column 2
	 * right-aligned at 126, mirrored in right-to-left mode. List labels wider than the space
	 * between the button caps are cut with an ellipsis.
	 */
	private void drawSelectedItem(Graphics g, int index, boolean noDim)
	{
		int y = contentTop + index * 16 + scrollOffset;
		g.setFont(RaceScreen.plainFont);
		g.setColor(0x81d4ff);
		if (!noDim && itemEnabled != null && !itemEnabled[index])
			g.setColor(0x999999);
		// Types 0 and 2 are lists; every other type that reaches here is drawn as a table.
		if (screenType != 0 && screenType != 2)
		{
			if (currentColumns() == columnsWide)
			{
				g.drawString(itemColumns[2][index], 6, y, 20);
				g.drawString(itemColumns[1][index], 112, y, 24);
				g.drawString(itemColumns[0][index], 126, y, 24);
			}
			else
			{
				g.drawString(itemColumns[0][index], 6, y, 20);
				g.drawString(itemColumns[1][index], 20, y, 20);
				g.drawString(itemColumns[2][index], 126, y, 24);
			}
		}
		else
		{
			String label = itemLabels[index];
			// Truncate label if too long
			int maxW = 132 - buttonImage.getWidth() * 2 - 8;
			if (RaceScreen.plainFont.stringWidth(label) > maxW)
				label = truncateWithSuffix(label, maxW, RaceScreen.plainFont, "...");
			drawLabel(g, label, 66, y, 17);
		}
	}
	/**
	 * Draws the highlighted list row between the two halves of the button image. A label wider
	 * than maxW scrolls as a marquee that advances one character every three paints. When its tail
	 * fits, the marquee holds for 16 frames, jumps back to the start and holds for 40 frames
	 * before scrolling again. The timing runs in paint, so it follows the paint rate.
	 */
	private void drawMenuItemRow(Graphics g, int index)
	{
		int y = contentTop + index * 16 + scrollOffset;
		g.setFont(RaceScreen.boldFontAlt);
		if (itemEnabled != null && !itemEnabled[index])
			g.setColor(0x999999);
		else
			g.setColor(0xffffff);
		if (screenType == 1)
		{
			if (topLabel == null)
				drawSelectedItem(g, index, false);
			else if (currentColumns() == columnsWide)
			{
				g.drawString(itemColumns[2][index], 6, y, 20);
				g.drawString(itemColumns[1][index], 112, y, 24);
				g.drawString(itemColumns[0][index], 126, y, 24);
			}
			else
			{
				g.drawString(itemColumns[0][index], 6, y, 20);
				g.drawString(itemColumns[1][index], 20, y, 20);
				g.drawString(itemColumns[2][index], 126, y, 24);
			}
			return;
		}
		String label = itemLabels[index];
		int maxW = 132 - buttonImage.getWidth() * 2 - 12;
		int half = RaceScreen.plainFont.stringWidth(label) / 2;
		// Long labels scroll through, pausing at both ends
		if (RaceScreen.plainFont.stringWidth(label) > maxW)
		{
			String remainder = label.substring(scrollPos / 3);
			label = truncateWithSuffix(remainder, maxW, RaceScreen.plainFont, "").trim();
			// The tail fits when trimming removed nothing.
			if (label.equals(remainder))
			{
				if (scrollWait > 0)
				{
					scrollWait--;
					if (scrollWait == 0)
					{
						scrollPos = 0;
						scrollWait = 40;
					}
				}
				else
					scrollWait = 16;
			}
			else if (scrollWait > 0)
				scrollWait--;
			else
				scrollPos++;
			// Long labels get a fixed width so the caps stay still while the text scrolls.
			half = maxW / 2 + 2;
		}
		int left = 66 - half - 3;
		int right = 66 + half + 5;
		RaceScreen.drawImageRegion(g, buttonImage, left, y, 24, 0);
		drawLabel(g, label, 66, y, 17);
		RaceScreen.drawImageRegion(g, buttonImage, right, y, 20, 3);
	}
	/**
	 * Draws the current typewriter page at (5, 62), the page counter, and arrows when there are
	 * pages before or after it. bottomLabel is reset on every frame to a label clipped to 42 px so
	 * it fits beside the counter.
	 */
	public void drawTypedPage(Graphics g)
	{
		drawWrappedTextRow(g, 5, 62, pageIndex, 0xffffff);
		int pages = typewriterLines.length;
		g.setColor(0x81d4ff);
		g.drawString((pageIndex + 1) + "/" + pages, 66, 169, 33);
		bottomLabel = ellipsize(GeorgiMidlet.getString(6), RaceScreen.boldFont, 42);
		if (pageIndex > 0)
			g.drawImage(pageArrow, 56, 167, 40);
		if (pageIndex + 1 < typewriterLines.length)
			RaceScreen.drawImageRegion(g, pageArrow, 78, 167, 36, 3);
	}
	/**
	 * Reveals one character per 64 ms since typeStartTime, line by line: after one second 1000 >>
	 * 6 = 15 characters show. Finished lines are drawn whole, the current line up to the count
	 * with an underscore after it, and later lines not at all. Once the page is complete, an
	 * underscore under the last line blinks while remaining % 8 < 4, a 512 ms cycle. Right-to-left
	 * text is right-anchored at 132 - x.
	 */
	public void drawWrappedTextRow(Graphics g, int x, int y, int pageIdx, int color)
	{
		if (g == null)
			return;
		g.setFont(RaceScreen.plainFont);
		g.setColor(color);
		int lines = typewriterLines[pageIdx].length;
		int total = 0;
		for (int i = 0; i < lines; i++)
			total += typewriterLines[pageIdx][i].length();
		int remaining;
		// A negative start time shows the whole page.
		if (typeStartTime < 0L)
			remaining = total;
		else
			remaining = (int)(System.currentTimeMillis() - typeStartTime >> 6);
		for (int i = 0; i < lines; i++)
		{
			int len = typewriterLines[pageIdx][i].length();
			int lineY = (RaceScreen.plainFont.getHeight() + 4) * i;
			if (remaining >= len)
			{
				if (currentColumns() == columnsWide)
					g.drawString(typewriterLines[pageIdx][i], 132 - x, y + lineY, 24);
				else
					g.drawString(typewriterLines[pageIdx][i], x, y + lineY, 20);
				remaining -= len;
				if (i == lines - 1 && remaining % 8 < 4)
				{
					if (currentColumns() == columnsWide)
						g.drawChar('_', 132 - x, y + lineY + RaceScreen.plainFont.getHeight() + 4, 24);
					else
						g.drawChar('_', x, y + lineY + RaceScreen.plainFont.getHeight() + 4, 20);
				}
				continue;
			}
			if (currentColumns() == columnsWide)
			{
				g.drawString(typewriterLines[pageIdx][i].substring(0, remaining), 132 - x, y + lineY, 24);
				g.drawChar('_', 132 - (x + RaceScreen.plainFont.substringWidth(typewriterLines[pageIdx][i], 0, remaining)), y + lineY, 24);
			}
			else
			{
				g.drawString(typewriterLines[pageIdx][i].substring(0, remaining), x, y + lineY, 20);
				g.drawChar('_', x + RaceScreen.plainFont.substringWidth(typewriterLines[pageIdx][i], 0, remaining), y + lineY, 20);
			}
			break;
		}
	}
	/**
	 * Draws the header image of the selected row, the body text, then rows firstVisible up to
	 * firstVisible + visibleRows inside a clip that starts at contentTop. Because scrollOffset is
	 * -16 times firstVisible, row firstVisible lands exactly at contentTop. Arrows mark rows
	 * hidden above or below.
	 */
	private void drawMenuItems(Graphics g)
	{
		int total = 0;
		if (itemLabels != null || itemColumns != null)
			total = screenType == 1 ? itemColumns[0].length : itemLabels.length;
		if (total > firstVisible + visibleRows)
			total = firstVisible + visibleRows;
		if (headerImages != null)
			g.drawImage(headerImages[selectedIndex], 66, 62, 17);
		if (bodyText != null)
		{
			int y = 62;
			if (headerImages != null)
				y += headerImages[0].getHeight() + 4;
			g.setColor(0xffffff);
			drawWrappedText(g, bodyText, 66, y, 122, 142, RaceScreen.plainFont, 4, true, 17, 0xffffff);
		}
		needsScroll = false;
		int clipHeight = 204 - contentTop;
		g.setClip(0, contentTop, 132, clipHeight);
		int start = 0;
		if (firstVisible > 0)
			start = firstVisible;
		for (int i = start; i < total; i++)
		{
			// The options menu draws its rows as checkboxes: row 0 shows whether effectsVolume is
			// non-zero and row 1 whether vibration is on.
			if (menuId == 11)
			{
				if (i != -1 && i != -1)
				{
					if (i == 1)
						drawTextItem(g, i, GeorgiMidlet.vibrationOn);
					else if (i == -1)
						drawTextItem(g, i, GeorgiMidlet.musicVolume != 0);
					else if (i == 0)
						drawTextItem(g, i, GeorgiMidlet.effectsVolume != 0);
				}
				else
					drawCheckItem(g, i, selectedIndex == i - 1);
			}
			else if (i == selectedIndex && screenType != 1)
				drawMenuItemRow(g, selectedIndex);
			else
				drawSelectedItem(g, i, false);
			// On the stage menu, bit i of the current slot's completion mask strikes row i through
			// with a grey line no wider than 96 px. The mask is indexed with currentSlot minus 1,
			// which activateItem only sets to 1 or more.
			if (menuId == 4)
			{
				// Strike through completed levels
				int completedLevels = GeorgiMidlet.completeMasks[GeorgiMidlet.currentSlot - 1];
				int y = contentTop + i * 16 + scrollOffset;
				if ((completedLevels & 1 << i) == 1 << i)
				{
					int w = RaceScreen.plainFont.stringWidth(itemLabels[i]) / 2;
					if (w > 48)
						w = 48;
					int yy = y + RaceScreen.plainFont.getHeight() / 2;
					g.setColor(0x999999);
					g.drawLine(66 - w, yy, 66 + w, yy);
				}
			}
		}
		g.setClip(0, 0, 132, 176);
		if (itemLabels != null || itemColumns != null)
		{
			if (firstVisible > 0)
				RaceScreen.drawImageRegion(g, scrollArrow, 66, 56, 33, 3);
			int count = screenType == 1 ? itemColumns[0].length : itemLabels.length;
			if (firstVisible + visibleRows < count)
				g.drawImage(scrollArrow, 66, 143, 17);
		}
	}
	/**
	 * Lays out the items of the current page downward from y 62 + scrollOffset inside an 80-pixel
	 * window from y 62 to 142. Anchor bit LEFT puts an item at x 6, RIGHT at x 126, anything else
	 * at 66. Strings wrap to 122 px with the item index as cache key and take their color from the
	 * y table; Images take that entry as a transform, where -1 means a plain drawImage. Layout
	 * stops at the first item that overflows and sets needsScroll.
	 */
	private void drawPageContents(Graphics g, int pageIdx)
	{
		int clipHeight = 142 - contentTop;
		g.setFont(RaceScreen.plainFont);
		g.setClip(5, 62, 122, clipHeight);
		Object items[] = pageContents[pageIndex];
		int xs[] = pageXs[0];
		int ys[] = (int []) null;
		if (pageYs != null)
			ys = pageYs[0];
		int y = 62 + scrollOffset;
		for (int i = 0; i < items.length; i++)
		{
			int wrap = -1;
			if (ys != null)
				wrap = ys[i];
			int x;
			if ((xs[i] & 4) == 4)
				x = 6;
			else if ((xs[i] & 8) == 8)
				x = 126;
			else
				x = 66;
			if (items[i] instanceof Image)
			{
				// Images are drawn 4 px higher than text would be.
				y -= 4;
				int height;
				if (wrap == -1)
				{
					g.drawImage((Image) items[i], x, y, xs[i]);
					height = ((Image) items[i]).getHeight();
				}
				else
				{
					RaceScreen.drawImageRegion(g, (Image) items[i], x, y, xs[i], wrap);
					int transform = wrap & 3;
					if (transform != 6 && transform != 5)
						height = ((Image) items[i]).getHeight();
					else
						height = ((Image) items[i]).getWidth();
				}
				needsScroll = false;
				if (y - 62 + height > clipHeight)
				{
					needsScroll = true;
					break;
				}
				if (y + height > 62 + clipHeight)
				{
					needsScroll = true;
					break;
				}
				// A 16-pixel gap follows an image; text is followed by 4 px.
				y += height + 16;
			}
			else if (items[i] instanceof String)
			{
				// The remaining window height is passed as maxHeight, so -1 means the text ran
				// past the window.
				int heightUsed = drawWrappedText(g, (String) items[i], x, y, 122, clipHeight + 62 - y, RaceScreen.plainFont, 4, true, xs[i], wrap, i);
				needsScroll = false;
				if (heightUsed == -1)
				{
					needsScroll = true;
					break;
				}
				if (y + heightUsed > 62 + clipHeight)
				{
					needsScroll = true;
					break;
				}
				y += heightUsed + 4;
			}
		}
		g.setClip(0, 0, 132, 176);
		if (scrollOffset != 0)
			RaceScreen.drawImageRegion(g, scrollArrow, 66, 56, 33, 3);
		if (needsScroll)
			g.drawImage(scrollArrow, 66, 143, 17);
		// The page counter and arrows appear only for content with more than one page.
		if (pageContents.length != 1)
		{
			g.setFont(RaceScreen.plainFont);
			g.setColor(0x81d4ff);
			g.drawString((pageIndex + 1) + "/" + pageContents.length, 66, 169, 33);
			if (pageIndex > 0)
				g.drawImage(pageArrow, 56, 167, 40);
			if (pageIndex + 1 < pageContents.length)
				RaceScreen.drawImageRegion(g, pageArrow, 78, 167, 36, 3);
		}
	}
	/**
	 * Draws the optional body text, then one underline per name slot, 19 px apart from x 36. Each
	 * entered letter is centered above its underline with a black shadow, and a 2×11 cursor bar is
	 * drawn while blinkOn is false. The bar moves 15 px right when the current slot already holds
	 * a letter.
	 */
	private void drawNameEntry(Graphics g)
	{
		g.setColor(0x81d4ff);
		g.setFont(RaceScreen.plainFont);
		if (bodyText != null)
		{
			int y = 62;
			if (headerImages != null)
				y += headerImages[0].getHeight() + 4;
			g.setColor(0xffffff);
			drawWrappedText(g, bodyText, 66, y, 122, 142, RaceScreen.plainFont, 4, true, 17, 0xffffff);
		}
		for (int i = 0; i < nameBuffer.length; i++)
		{
			int x = 36 + i * 19;
			int y = 98;
			g.setColor(0);
			g.fillRect(x + 1, y + 1, 17, 2);
			g.setColor(0x81d4ff);
			g.fillRect(x, y, 17, 2);
		}
		for (int i = 0; i < nameBuffer.length; i++)
			if (nameBuffer[i] != '\0')
			{
				int x = 43 + i * 19;
				int y = 96;
				g.setColor(0);
				g.drawChar(nameBuffer[i], x + 1, y + 1, 33);
				g.setColor(0x81d4ff);
				g.drawChar(nameBuffer[i], x, y, 33);
			}
		if (!blinkOn)
		{
			int x = 36 + nameCursor * 19;
			int y = 86;
			if (nameBuffer[nameCursor] != '\0')
				x += 15;
			g.setColor(0xddeeff);
			g.fillRect(x, y, 2, 11);
		}
	}
	/**
	 * Draws four stat bars in a 2×2 grid for the current stats page, bar types 0 and 1 on the top
	 * row and 3 and 2 below, with a caption above them for pages 0 to 2.
	 */
	private void drawDifficultyBars(Graphics g, int pageIdx)
	{
		drawBarRow(g, 8, 115, pageIdx, 0);
		drawBarRow(g, 69, 115, pageIdx, 1);
		drawBarRow(g, 8, 133, pageIdx, 3);
		drawBarRow(g, 69, 133, pageIdx, 2);
		g.setFont(RaceScreen.plainFont);
		g.setColor(0xffffff);
		String label = "";
		switch (pageIdx)
		{
			case 0:
				label = GeorgiMidlet.getString(58);
				break;
			case 1:
				label = GeorgiMidlet.getString(57);
				break;
			case 2:
				label = GeorgiMidlet.getString(56);
				break;
			default:
				break;
		}
		drawLabel(g, label, 66, 62, 33);
	}
	/**
	 * Draws icon bitmapStrip[type] at (x, y), then a 42×12 frame starting 14 px to its right,
	 * filled to statBarPercents[type][page]: 60 percent gives 42 × 60 / 100 = 25 px.
	 */
	private void drawBarRow(Graphics g, int x, int y, int page, int type)
	{
		g.drawImage(bitmapStrip[type], x, y, 20);
		int barWidth = 42 * statBarPercents[type][page] / 100;
		g.setColor(0x81d4ff);
		g.fillRect(x + 12 + 2, y, barWidth, 12);
		g.setColor(0xffffff);
		g.drawRect(x + 12 + 2, y, 42, 12);
	}
	/**
	 * Overload that uses cache key 0.
	 */
	public static int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, Font font, int lineGap, boolean centered, int anchor, int color)
	{
		return drawWrappedText(g, text, x, y, maxWidth, maxHeight, font, lineGap, centered, anchor, color, 0);
	}
	/**
	 * Draws text wrapped to maxWidth, or only measures it when g is null, and returns its height
	 * without the final gap, or -1 when maxHeight was reached before the last line. A line is
	 * drawn whenever its top is still above maxHeight. With 12-pixel lines and a 4-pixel gap,
	 * three lines return 44 for maxHeight 40, but for maxHeight 30 two lines are drawn and -1 is
	 * returned.
	 */
	public static int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, Font font, int lineGap, boolean centered, int anchor, int color, int cacheKey)
	{
		if (g != null)
		{
			g.setFont(font);
			g.setColor(color);
		}
		int wrapY = 0;
		int rowH = font.getHeight();
		// Growing replaces the whole array, which drops every other cached entry.
		if (wrapCache == null || wrapCache.length <= cacheKey)
			wrapCache = new String[cacheKey + 1][][];
		// A cached wrap is reused while the text starts with its first cached line; otherwise the
		// text is rewrapped as one page of unlimited height, so only page 0 is read below.
		if (wrapCache[cacheKey] == null || !text.startsWith(wrapCache[cacheKey][0][0]))
		{
			wrapCache[cacheKey] = wrapLines(text, maxWidth, Integer.MAX_VALUE, font, lineGap, centered, false);
			wrapCache[cacheKey] = passRows(wrapCache[cacheKey]);
		}
		int i = 0;
		int lineCount = wrapCache[cacheKey][0].length;
		while (wrapY < maxHeight)
		{
			if (g != null)
				g.drawString(wrapCache[cacheKey][0][i], x, y + wrapY, anchor);
			wrapY += rowH + lineGap;
			if (++i >= lineCount)
				return wrapY - lineGap;
		}
		return -1;
	}
	/**
	 * Draws two circles, at outerR and at outerR minus the ring width (innerR, or outerR / 5 when
	 * innerR is 0), plus spokes that run inward from the inner circle by half the width. With
	 * outerR 50 and width 8 this gives circles of radius 50 and 42 and spokes from radius 42 to
	 * 38.
	 */
	private void drawRingDial(Graphics g, int cx, int cy, int outerR, int innerR, int angle)
	{
		int ringWidth = innerR > 0 ? innerR : outerR / 5;
		// (outerR - i) << 1 is the diameter; the loop runs for i = 0 and i = ringWidth.
		for (int i = 0; i <= ringWidth; i += ringWidth)
			g.drawArc(cx - outerR + i, cy - outerR + i, outerR - i << 1, outerR - i << 1, 0, 360);
		drawSpokes(g, cx, cy, outerR - ringWidth, outerR - ringWidth - (ringWidth >> 1), angle, 18);
	}
	/**
	 * Draws a triangle every 120 degrees, each with its tip at radius innerR and a base spanning
	 * 15 degrees either side at radius outerR. The loop includes angle + 360, so the first
	 * triangle is drawn twice. At spinSpeed 60 the tip radius is 41 and the base radius 91.
	 */
	private void drawTriangleRing(Graphics g, int cx, int cy, int innerR, int outerR, int angle)
	{
		int endAngle = angle + 360;
		for (int a = angle; a <= endAngle; a += 120)
		{
			int ax = cx + sinScaled(innerR, a);
			int ay = cy + cosScaled(innerR, a);
			int bx = cx + sinScaled(outerR, a + 15);
			int by = cy + cosScaled(outerR, a + 15);
			int cx2 = cx + sinScaled(outerR, a - 15);
			int cy2 = cy + cosScaled(outerR, a - 15);
			g.drawLine(ax, ay, bx, by);
			g.drawLine(bx, by, cx2, cy2);
			g.drawLine(cx2, cy2, ax, ay);
		}
	}
	/**
	 * Draws lines from radius innerR to outerR every 360 / spokeCount degrees; 18 spokes give
	 * 20-degree steps, and the inclusive end redraws the first spoke.
	 */
	private void drawSpokes(Graphics g, int cx, int cy, int innerR, int outerR, int angle, int spokeCount)
	{
		int endAngle = angle + 360;
		int step = 360 / spokeCount;
		for (int a = angle; a <= endAngle; a += step)
		{
			int ix = cx + sinScaled(innerR, a);
			int iy = cy + cosScaled(innerR, a);
			int ox = cx + sinScaled(outerR, a);
			int oy = cy + cosScaled(outerR, a);
			g.drawLine(ix, iy, ox, oy);
		}
	}
	/**
	 * X offset for a point at radius r: r times Vector3.cos(angle), shifted down 12 bits.
	 */
	private int sinScaled(int r, int angle)
	{
		return r * Vector3.cos(angle) >> 12;
	}
	/**
	 * Matching y offset, taken from Vector3.sin.
	 */
	private int cosScaled(int r, int angle)
	{
		return r * Vector3.sin(angle) >> 12;
	}
	/**
	 * Slides the visible window just far enough to include selectedIndex, then sets scrollOffset
	 * to match. With visibleRows 5, selecting row 7 from firstVisible 0 gives firstVisible 3 and
	 * scrollOffset -48. Does nothing while the selection is -1.
	 */
	public void scrollToSelection(boolean auto)
	{
		if (selectedIndex == -1)
			return;
		if (selectedIndex < firstVisible)
			firstVisible = selectedIndex;
		else if (selectedIndex >= firstVisible + visibleRows)
			firstVisible = selectedIndex - (visibleRows - 1);
		scrollOffset = -firstVisible * 16;
	}
	/**
	 * Moves selectedIndex off disabled rows, wrapping around: backward when moving up onto a
	 * disabled row, forward otherwise. Every row is tried once, and if none is enabled the
	 * selection becomes -1. Tables, and menus without an enabled array, are left alone.
	 */
	public void moveSelection(boolean upDirection)
	{
		if (screenType == 1)
			return;
		if (itemEnabled != null)
		{
			if (upDirection && !itemEnabled[selectedIndex])
			{
				for (int i = 0; i < itemEnabled.length; i++)
				{
					if (itemEnabled[selectedIndex])
						return;
					selectedIndex--;
					if (selectedIndex < 0)
						selectedIndex = itemEnabled.length - 1;
				}
			}
			else
			{
				if (itemEnabled[selectedIndex])
					return;
				for (int i = 0; i < itemEnabled.length; i++)
				{
					if (itemEnabled[selectedIndex])
						return;
					selectedIndex++;
					if (selectedIndex >= itemEnabled.length)
						selectedIndex = 0;
				}
			}
			// No enabled item found
			selectedIndex = -1;
		}
	}
	/**
	 * The array is kept, not copied, so later changes to it affect the menu. The selection is then
	 * moved forward to the first enabled row and scrolled into view.
	 */
	public void setEnabledItems(boolean enabled[])
	{
		itemEnabled = enabled;
		moveSelection(false);
		scrollToSelection(false);
	}
	/**
	 * False only on page 0 of screens that set noBack; paint then hides the left label.
	 */
	public boolean canGoBack()
	{
		if (noBack && pageIndex == 0)
			return false;
		return true;
	}
	/**
	 * Entry point for canvas key events, where action is the game action of keyCode. Every key
	 * feeds the cheat detector first. While a transition runs, a key only ends the opening fade;
	 * otherwise it is dispatched by screenType. Keys -1 and -12 leave the screen, queueing
	 * backCommand behind the close animation, or okCommand for -12 on menus 12, 14, 15 and 16.
	 */
	public void handleKey(int keyCode, int action)
	{
		if (!visible)
			return;
		handleCheatKey(keyCode);
		if (!fadingIn && !closing)
		{
			if (screenType == 4)
			{
				handleNameKey(keyCode, action);
				return;
			}
			// Key -26 is ignored on page and name-entry screens.
			if (screenType != 0 && screenType != 2 && screenType != 1 && screenType != 5 && keyCode == -26)
				return;
			switch (screenType)
			{
				case 0:
				case 1:
				case 2:
				{
					int count = 0;
					String items[];
					if (screenType == 1)
						items = itemColumns[0];
					else
						items = itemLabels;
					if (items != null)
						count = items.length;
					if (keyCode != -1 && keyCode != -12)
					{
						switch (action)
						{
							// Canvas game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE. Up and
							// down wrap from one end of the list to the other.
							case 1:
								scrollWait = 0;
								scrollPos = 0;
								nameCursor = 0;
								if (items != null)
									selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : count - 1;
								// Scrolling both before and after moveSelection keeps the window
								// right whether or not skipping disabled rows moved the selection.
								scrollToSelection(true);
								moveSelection(true);
								scrollToSelection(true);
								break;
							case 2:
								handleCommand(decreaseCommand);
								break;
							case 5:
								handleCommand(increaseCommand);
								break;
							case 6:
								scrollWait = 0;
								scrollPos = 0;
								nameCursor = 0;
								if (items != null)
									selectedIndex = selectedIndex < count - 1 ? selectedIndex + 1 : 0;
								scrollToSelection(false);
								moveSelection(false);
								scrollToSelection(false);
								break;
							case 8:
								// Type 2 lists fire okCommand at once, without the close
								// animation.
								if (screenType == 2)
								{
									handleCommand(okCommand);
									break;
								}
								if (itemEnabled != null && !itemEnabled[selectedIndex])
									break;
								// With a close delay, the command waits for update() to finish the
								// close animation.
								if (closeDelay > 0)
								{
									pendingCommand = okCommand;
									closing = true;
									closeFrames = closeDelay;
									break;
								}
								if (okCommand != null)
									handleCommand(okCommand);
								break;
							default:
								break;
						}
						break;
					}
					if (closeDelay > 0)
					{
						pendingCommand = backCommand;
						if (keyCode == -12 && (menuId == 16 || menuId == 14 || menuId == 15 || menuId == 12))
							pendingCommand = okCommand;
						closing = true;
						closeFrames = closeDelay;
						break;
					}
					if (backCommand != null)
						handleCommand(backCommand);
					break;
				}
				case 3:
				case 6:
					if (keyCode == -1 || keyCode == -12)
					{
						if (closeDelay > 0)
						{
							pendingCommand = backCommand;
							if (keyCode == -12 && (menuId == 16 || menuId == 14 || menuId == 15 || menuId == 12))
								pendingCommand = okCommand;
							closing = true;
							closeFrames = closeDelay;
							break;
						}
						if (backCommand != null)
						{
							handleCommand(backCommand);
							break;
						}
					}
					// Up scrolls back only if the content is scrolled, and down scrolls only if
					// the last paint found overflow. Changing page resets the scroll.
					switch (action)
					{
						case 1:
							if (scrollOffset != 0)
							{
								scrollOffset += 16;
								needsScroll = false;
							}
							break;
						case 2:
							if (pageIndex > 0)
							{
								pageIndex--;
								needsScroll = false;
								scrollOffset = 0;
							}
							break;
						case 5:
							if (pageIndex < pageContents.length - 1)
							{
								pageIndex++;
								needsScroll = false;
								scrollOffset = 0;
							}
							break;
						case 6:
							if (needsScroll)
							{
								scrollOffset -= 16;
								needsScroll = false;
							}
							break;
						case 8:
							if (closeDelay > 0)
							{
								pendingCommand = okCommand;
								closing = true;
								closeFrames = closeDelay;
								break;
							}
							if (okCommand != null)
								handleCommand(okCommand);
							break;
						default:
							break;
					}
					break;
				case 5:
					// Leave keys and LEFT step back a page, which is then shown whole, or leave
					// the screen from the first page. Of the other keys only -4, FIRE and RIGHT
					// advance; -4 also tells advanceTyping to skip the remaining pages.
					if (keyCode != -1 && keyCode != -12 && action != 2)
					{
						if (keyCode != -4 && action != 8 && action != 5)
							break;
						if (keyCode == -4)
							skipTyping = true;
						if (closeDelay > 0)
						{
							pendingCommand = okCommand;
							closing = true;
							closeFrames = closeDelay;
							break;
						}
						if (okCommand != null)
							commandAction(okCommand, gameRoot);
						break;
					}
					if (pageIndex > 0)
					{
						typeStartTime = -2147483648L;
						pageIndex--;
						break;
					}
					if (closeDelay > 0)
					{
						pendingCommand = backCommand;
						closing = true;
						closeFrames = closeDelay;
						break;
					}
					if (backCommand != null)
						handleCommand(backCommand);
					break;
				default:
					break;
			}
		}
		else if (fadingIn)
		{
			// A key during the opening fade only ends it; keys during the close animation are
			// dropped.
			fadingIn = false;
			transitionFrames = 0;
		}
	}
	/**
	 * Multi-tap name entry. A digit starts a new letter in the current slot, or cycles the group
	 * when the same key is pressed again: keys 2, 2, 3 give 'B', then 'D' in the next slot.
	 * One-character groups (keys 0 and 1) move the cursor on at once. LEFT and key -1 erase the
	 * current slot, stepping back first if it is empty; RIGHT moves on after a filled slot; key -4
	 * confirms on a filled last slot and moves on otherwise.
	 */
	private void handleNameKey(int keyCode, int action)
	{
		if (keyCode == -26)
			return;
		if (fadingIn || closing)
			return;
		if (keyCode >= 48 && keyCode <= 57)
		{
			int keyIndex = keyCode - 48;
			lastKeyTime = System.currentTimeMillis();
			if (lastKeyGroup == -1)
			{
				lastKeyGroup = keyIndex;
				lastKeyIndex = 0;
				nameBuffer[nameCursor] = keypadLetters[lastKeyGroup][lastKeyIndex];
				if (keypadLetters[lastKeyGroup].length == 1)
				{
					lastKeyGroup = -1;
					lastKeyIndex = 0;
					nameCursor++;
					// The cursor stops at the last slot, so a further letter overwrites it.
					if (nameCursor >= nameBuffer.length)
						nameCursor = nameBuffer.length - 1;
				}
			}
			else if (keyIndex == lastKeyGroup)
			{
				lastKeyIndex++;
				if (lastKeyIndex >= keypadLetters[lastKeyGroup].length)
					lastKeyIndex = 0;
				nameBuffer[nameCursor] = keypadLetters[lastKeyGroup][lastKeyIndex];
			}
			else
			{
				nameCursor++;
				if (nameCursor >= nameBuffer.length)
					nameCursor = nameBuffer.length - 1;
				lastKeyGroup = keyIndex;
				lastKeyIndex = 0;
				nameBuffer[nameCursor] = keypadLetters[lastKeyGroup][lastKeyIndex];
			}
		}
		else if (keyCode != -4 && keyCode != -26)
		{
			if (keyCode != -1 && keyCode != -12)
			{
				if (action == 2)
				{
					lastKeyTime = -1L;
					lastKeyGroup = -1;
					lastKeyIndex = 0;
					if (nameBuffer[nameCursor] == '\0' && nameCursor != 0)
						nameCursor--;
					nameBuffer[nameCursor] = '\0';
				}
				else if (action == 5)
				{
					lastKeyTime = -1L;
					lastKeyGroup = -1;
					lastKeyIndex = 0;
					if (nameCursor != nameBuffer.length - 1 && nameBuffer[nameCursor] != '\0')
						nameCursor++;
				}
			}
			else if (keyCode != -12 && (nameCursor != 0 || nameBuffer[nameCursor] != '\0'))
			{
				lastKeyTime = -1L;
				lastKeyGroup = -1;
				lastKeyIndex = 0;
				if (nameBuffer[nameCursor] == '\0' && nameCursor != 0)
					nameCursor--;
				nameBuffer[nameCursor] = '\0';
			}
			else if (hintTextBottom[0] != null)
			{
				// Reached by key -12, or by -1 with nothing entered: the screen is left through
				// backCommand after the close animation.
				pendingCommand = backCommand;
				closing = true;
				closeFrames = closeDelay;
			}
		}
		else if (nameBuffer[nameCursor] != '\0')
		{
			if (nameCursor == nameBuffer.length - 1)
			{
				pendingCommand = okCommand;
				closing = true;
				closeFrames = closeDelay;
			}
			else
			{
				lastKeyTime = -1L;
				lastKeyGroup = -1;
				lastKeyIndex = 0;
				nameCursor++;
			}
		}
	}
	/**
	 * Static overlay: a bottom box with string 138 and a top box titled with string 61 holding the
	 * two pause texts, all measured first with a null Graphics. When both texts together exceed
	 * maxTextHeight (176 minus the bottom box and 55 px of margins), only pane selectedPane is
	 * drawn, with a triangle pointing toward the other, and twoLines stays set until
	 * refreshTitles. Uses wrap cache keys 0, 1 and 2.
	 */
	public static void drawMessageBoxNotice(Graphics g, int index)
	{
		int pane = selectedPane;
		int anchor = 20;
		int margin = 10;
		// In right-to-left mode the text is right-anchored at x 122.
		if (currentColumns() == columnsWide)
		{
			anchor = 24;
			margin = 132 - margin;
		}
		if (pauseTitles == null)
			refreshTitles();
		int boxHeight = drawWrappedText(null, GeorgiMidlet.getString(138), 0, 0, 112, 156, RaceScreen.plainFont, 1, true, 17, 0x81d4ff, 0);
		boxHeight += 10;
		int maxTextHeight = 176 - boxHeight - 16 - 15 - 16 - 8;
		g.setColor(0);
		g.fillRect(0, 176 - boxHeight, 131, boxHeight - 1);
		g.setColor(0xffffff);
		g.drawRect(0, 176 - boxHeight, 131, boxHeight - 1);
		drawWrappedText(g, GeorgiMidlet.getString(138), 66, 176 - boxHeight + 5, 112, 176, RaceScreen.plainFont, 1, true, 17, 0x81d4ff, 0);
		int h1 = drawWrappedText(null, pauseTitles[0], 0, 0, 112, 156, RaceScreen.plainFont, 1, true, 0, 0x81d4ff, 1);
		int h2 = drawWrappedText(null, pauseTitles[1], 0, 0, 112, 156, RaceScreen.plainFont, 1, true, 0, 0x81d4ff, 2);
		int totalH = h1 + h2;
		if (totalH > maxTextHeight)
		{
			if (pane == 0)
				totalH -= h2 + 4;
			else
				totalH -= h1 + 4;
			twoLines = true;
		}
		totalH += 24;
		g.setColor(0);
		g.fillRect(5, 5, 122, totalH + 10);
		g.setColor(0xffffff);
		g.drawRect(5, 5, 122, totalH + 10);
		g.setFont(RaceScreen.boldFontAlt);
		drawLabel(g, GeorgiMidlet.getString(61), margin, 10, anchor);
		if (!twoLines || pane == 0)
		{
			drawWrappedText(g, pauseTitles[0], margin, 30, 112, maxTextHeight, RaceScreen.plainFont, 1, true, anchor, 0xffffff, 1);
			if (twoLines)
			{
				int triY = 5 + totalH + 10;
				g.setColor(0xffffff);
				g.fillTriangle(125, triY - 5, 122, triY - 8, 122, triY - 2);
			}
		}
		if (!twoLines)
			drawWrappedText(g, pauseTitles[1], margin, 34 + h1, 112, maxTextHeight - h1 - 4, RaceScreen.plainFont, 1, true, anchor, 0x81d4ff, 2);
		else if (pane == 1)
		{
			drawWrappedText(g, pauseTitles[1], margin, 30, 112, maxTextHeight, RaceScreen.plainFont, 1, true, anchor, 0x81d4ff, 2);
			int triY = 5 + totalH + 10;
			g.setColor(0xffffff);
			g.fillTriangle(122, triY - 5, 125, triY - 8, 125, triY - 2);
		}
	}
	/**
	 * Static overlay: an optional bottom footer with string 263, at least 32 px tall, then a top
	 * box sized to optionTitles[index] using cache key index + 1. When targetX is not -1 and the
	 * target lies below the box, a 2-pixel connector runs down from the box center to halfway,
	 * across to targetX and down to targetY: a box bottom at 40 and a target at y 100 put the bend
	 * at 70.
	 */
	public static void drawMessageBox(Graphics g, int index, boolean showFooter, int targetX, int targetY)
	{
		if (showFooter)
		{
			int h = drawWrappedText(null, GeorgiMidlet.getString(263), 0, 0, 112, 156, RaceScreen.plainFont, 1, true, 17, 0x81d4ff, 0);
			h += 10;
			if (h < 32)
				h = 32;
			g.setColor(0);
			g.fillRect(0, 176 - h, 131, h - 1);
			g.setColor(0xffffff);
			g.drawRect(0, 176 - h, 131, h - 1);
			drawWrappedText(g, GeorgiMidlet.getString(263), 66, 176 - h + 5, 112, 176, RaceScreen.plainFont, 1, true, 17, 0x81d4ff, 0);
		}
		int textH = drawWrappedText(null, optionTitles[index], 0, 0, 112, 156, RaceScreen.plainFont, 1, true, 0, 0x81d4ff, index + 1);
		g.setColor(0);
		g.fillRect(5, 5, 122, textH + 10);
		g.setColor(0xffffff);
		g.drawRect(5, 5, 122, textH + 10);
		if (targetX != -1)
		{
			// Connector line from the box to the target point
			int pivotY = 5 + textH + 10;
			int pivotX = 66;
			if (targetY > pivotY)
			{
				int midY = pivotY + (targetY - pivotY) / 2;
				g.fillRect(pivotX, pivotY, 2, midY - pivotY);
				if (targetX > pivotX)
					g.fillRect(pivotX, midY, targetX - pivotX, 2);
				else
					g.fillRect(targetX, midY, pivotX - targetX + 2, 2);
				g.fillRect(targetX, midY, 2, targetY - midY);
			}
		}
		drawWrappedText(g, optionTitles[index], 66, 10, 112, 124, RaceScreen.plainFont, 1, true, 17, 0x81d4ff, index + 1);
	}
	/**
	 * Returns null for null. When the text is at least maxWidth wide, characters are dropped until
	 * the prefix is narrower than maxWidth minus the width of "...", and the dots are appended.
	 * The default width uses the icon width only when the icon is loaded.
	 */
	public static String ellipsize(String text, Font font, int maxWidth)
	{
		if (text == null)
			return null;
		if (maxWidth == -1)
			maxWidth = 60 - (iconImage != null ? iconImage.getWidth() : 0);
		if (font.stringWidth(text) >= maxWidth)
		{
			int width = maxWidth - font.stringWidth("...");
			int len = text.length() - 1;
			while (len > 0 && font.substringWidth(text, 0, len) >= width)
				len--;
			text = text.substring(0, len) + "...";
		}
		return text;
	}
	/**
	 * Routes a command by identity and ignores all commands while RaceScreen.busy is set. Left and
	 * right change a volume only in the options menu, row -1 music and row 0 effects; OK or the
	 * select command activate the row, and Back goes back.
	 */
	public void handleCommand(javax.microedition.lcdui.Command c)
	{
		if (gameRoot == null || RaceScreen.busy)
			return;
		if (c == increaseCommand)
		{
			if (menuId == 11)
			{
				if (selectedIndex == -1)
					GeorgiMidlet.adjustMusicVolume(true);
				else if (selectedIndex == 0)
					GeorgiMidlet.adjustEffectsVolume(true);
			}
		}
		else if (c == decreaseCommand)
		{
			if (menuId == 11)
			{
				if (selectedIndex == -1)
					GeorgiMidlet.adjustMusicVolume(false);
				else if (selectedIndex == 0)
					GeorgiMidlet.adjustEffectsVolume(false);
			}
		}
		else if (c == okCommand || c == selectCommand)
			activateItem();
		else if (c == backCommand)
			handleBack();
	}
	/**
	 * Acts on the selected row of the menu named by menuId, usually opening the next screen
	 * through a show* method and playing a click. The stage flow runs: the stage menu (4) sets
	 * levelNumber and both flags, settings (5) sets variant, the typewriter intro (7) leads to the
	 * story pages (8), then the stats pages (9), whose OK sets trackIndex and starts the race.
	 */
	public void activateItem()
	{
		switch (menuId)
		{
			// Menu -1 is opened by showQuitConfirm; a selection of -1 there opens the info card.
			case -1:
				switch (selectedIndex)
				{
					case -1:
						showInfoCard();
						break;
					case 0:
						confirming = false;
						gameRoot.pendingAction = 3;
						break;
					case 1:
						confirming = false;
						// Unpausing restarts the ticker before pendingAction is set.
						if (gameRoot.paused)
						{
							gameRoot.paused = false;
							gameRoot.startTicker();
						}
						gameRoot.pendingAction = 4;
						break;
					case 2:
						showOptions();
						break;
					case 3:
						showLoadMenu();
						break;
					case 4:
						confirming = false;
						showMainMenu();
						break;
					default:
						break;
				}
				gameRoot.playSound(8);
				break;
			case 0:
				switch (selectedIndex)
				{
					case 0:
						showLevels();
						gameRoot.playSound(8);
						break;
					case 1:
						showOptions();
						gameRoot.playSound(8);
						break;
					case 2:
						showHighScores();
						gameRoot.playSound(8);
						break;
					case 3:
						showLoadMenu();
						gameRoot.playSound(8);
						break;
					case 4:
						showHelp();
						gameRoot.playSound(8);
						break;
					case 5:
						RaceScreen.midlet.destroyApp(true);
						break;
					default:
						break;
				}
				break;
			// Rows 1 to 3 are saved player slots; row 0 asks for a new name.
			case 1:
				switch (selectedIndex)
				{
					case 0:
						showAbout();
						break;
					default:
						GeorgiMidlet.currentSlot = selectedIndex;
						restarted = false;
						showLevelSelect();
						break;
				}
				gameRoot.playSound(8);
				break;
			case 2:
				switch (selectedIndex)
				{
					case 0:
						gameRoot.playSound(7);
						GeorgiMidlet.updateUnlocks();
						// restarted is set after a new player is added, so a fresh player gets the
						// typed intro text and cleared level scores.
						if (restarted)
						{
							showExtras();
							GeorgiMidlet.resetLevelScores();
							break;
						}
						GeorgiMidlet.loadLevelScores();
						if (GeorgiMidlet.isBonusUnlocked())
						{
							showCheatResult();
							break;
						}
						showStageMenu();
						break;
					case 1:
						showTitleMenu();
						break;
					default:
						break;
				}
				gameRoot.playSound(8);
				break;
			case 3:
				GeorgiMidlet.addPlayer("" + nameBuffer[0] + nameBuffer[1] + nameBuffer[2]);
				restarted = true;
				showLevelSelect();
				gameRoot.playSound(8);
				break;
			case 4:
				RaceScreen.levelNumber = selectedIndex;
				RaceScreen.sceneFlag = unlockFlagsA[RaceScreen.levelNumber];
				RaceScreen.cheatFlag = unlockFlagsB[RaceScreen.levelNumber];
				showStageTexts();
				gameRoot.playSound(8);
				break;
			case 5:
				RaceScreen.variant = selectedIndex;
				showIntro();
				gameRoot.playSound(7);
				break;
			case 6:
			case 7:
			case 23:
				gameRoot.playSound(7);
				advanceTyping(menuId);
				break;
			case 8:
				showStats();
				gameRoot.playSound(8);
				break;
			case 9:
				// The stats page picks the track, offset by 3 when sceneFlag is set: page 1 with
				// the flag gives track 4.
				RaceScreen.trackIndex = pageIndex + (RaceScreen.sceneFlag ? 3 : 0);
				if (gameRoot.paused)
				{
					gameRoot.paused = false;
					gameRoot.startTicker();
				}
				gameRoot.pendingAction = 4;
				gameRoot.playSound(8);
				break;
			case 11:
				if (selectedIndex == 1)
				{
					GeorgiMidlet.toggleVibration();
					RaceScreen.vibrate(100, 100);
					break;
				}
				if (selectedIndex == -1)
				{
					GeorgiMidlet.toggleMusic();
					gameRoot.playSound(8);
					break;
				}
				if (selectedIndex == 0)
				{
					GeorgiMidlet.toggleEffects();
					gameRoot.playSound(8);
				}
				break;
			case 12:
			case 16:
			case 24:
				gameRoot.playSound(9);
				showMainMenu();
				break;
			case 13:
				switch (selectedIndex)
				{
					case 0:
						showRankings();
						break;
					case 1:
						showDifficulty();
						break;
					default:
						break;
				}
				gameRoot.playSound(8);
				break;
			case 14:
			case 15:
				gameRoot.playSound(9);
				showLoadMenu();
				break;
			case 17:
			case 20:
				switch (selectedIndex)
				{
					case 0:
						showStats();
						break;
					case 1:
						showStageMenu();
						break;
					case 2:
						showMainMenu();
						break;
					default:
						break;
				}
				gameRoot.playSound(8);
				break;
			case 18:
				// A zero from checkAchievement opens the menu 26 page and flags a later return to
				// the stage menu; any other value goes through goBackToMain.
				if (GeorgiMidlet.checkAchievement() == 0)
				{
					comeFromPause = true;
					showCheatResult();
				}
				else
					goBackToMain();
				gameRoot.playSound(8);
				break;
			case 19:
				// Only a won run on stage 9 leads to the ending.
				if (RaceScreen.levelNumber == 9 && RaceScreen.leftRuleStatus == 1)
					showEnding();
				else
					showGameOver();
				gameRoot.playSound(8);
				break;
			case 21:
				// The three name slots are joined as entered, including any '\0' left in empty
				// slots.
				GeorgiMidlet.insertHighScore("" + nameBuffer[0] + nameBuffer[1] + nameBuffer[2], RaceScreen.resultB);
				showHighScoreEntry();
				gameRoot.playSound(8);
				break;
			case 22:
				if (selectedIndex == 0)
				{
					GeorgiMidlet.removePlayer();
					showLevels();
				}
				else
					showLevels();
				gameRoot.playSound(8);
				break;
			case 25:
				goBackToMain();
				break;
			case 26:
				leaveScreen(false);
				break;
			case 27:
				goBackToMain();
				break;
			case 28:
				switch (selectedIndex)
				{
					case 0:
						showSoundChoice();
						break;
					case 1:
						GeorgiMidlet.slotBonus[3] = true;
						goBackToMain();
						break;
					default:
						break;
				}
				break;
			case 29:
				switch (selectedIndex)
				{
					case 0:
						showVibrateChoice();
						break;
					case 1:
						GeorgiMidlet.slotDone[3] = true;
						goBackToMain();
						break;
					default:
						break;
				}
				break;
			case 30:
				switch (selectedIndex)
				{
					case 0:
						chooseDifficulty(true);
						break;
					case 1:
						showSaveChoice();
						break;
					default:
						break;
				}
				break;
			case 31:
				switch (selectedIndex)
				{
					case 0:
						leaveScreen(true);
						break;
					case 1:
						showPlayerChoice();
						break;
					default:
						break;
				}
				break;
			case 32:
				switch (selectedIndex)
				{
					case 0:
						chooseDifficulty(false);
						break;
					case 1:
						goBackToMain();
						break;
					default:
						break;
				}
				break;
			case 33:
				switch (selectedIndex)
				{
					case 0:
						leaveScreen(false);
						break;
					case 1:
						goBackToMain();
						break;
					default:
						break;
				}
				break;
			case 34:
				showMainMenu();
				gameRoot.playSound(8);
				break;
			case 35:
				showLevelSelect();
				gameRoot.playSound(8);
				break;
			case 36:
				showGameOver();
				gameRoot.playSound(8);
				break;
			default:
				break;
		}
	}
	/**
	 * Chooses where Back goes by menuId. The options menu saves settings, then falls through: if
	 * confirming is set (the menu was reached from the menu -1 list) it returns there, otherwise
	 * to the main menu. Back on the main menu exits the application.
	 */
	public void handleBack()
	{
		switch (menuId)
		{
			case 0:
				RaceScreen.midlet.destroyApp(true);
				break;
			case 11:
				GeorgiMidlet.saveGame();
				// falls through
			case 13:
				if (confirming)
				{
					showQuitConfirm();
					break;
				}
				// falls through
			case 1:
				showMainMenu();
				gameRoot.playSound(9);
				break;
			case 2:
			case 3:
			case 4:
			case 22:
				showLevels();
				gameRoot.playSound(9);
				break;
			case 5:
				showStageMenu();
				gameRoot.playSound(9);
				break;
			case 7:
				showStageTexts();
				gameRoot.playSound(9);
				break;
			case 8:
				showIntro();
				gameRoot.playSound(7);
				break;
			case 9:
				showStory();
				gameRoot.playSound(9);
				break;
			case 37:
				showQuitConfirm();
				gameRoot.playSound(9);
				break;
			case 38:
				showInputForm();
				break;
			default:
				break;
		}
	}
	/**
	 * Handles commands from the text-input form, and OK from typewriter pages when there is no
	 * close delay. The entered name is the string of the last javax TextField in textForm. A new
	 * player (menu 3) is added only on OK, and cancelling returns to the player list; a high-score
	 * name (menu 21) is recorded on either command. Each branch switches the display back to a
	 * canvas.
	 */
	public void commandAction(javax.microedition.lcdui.Command c, Displayable d)
	{
		if (c != okCommand && c != selectCommand)
		{
			switch (menuId)
			{
				case 3:
					showLevels();
					GeorgiMidlet.display.setCurrent(GeorgiMidlet.game);
					break;
				case 21:
				{
					String name = "";
					for (int i = 0; i < textForm.size(); i++)
					{
						Item item = textForm.get(i);
						if (item instanceof javax.microedition.lcdui.TextField)
							name = ((javax.microedition.lcdui.TextField) item).getString();
					}
					GeorgiMidlet.insertHighScore(name, RaceScreen.resultB);
					showHighScoreEntry();
					GeorgiMidlet.display.setCurrent(gameRoot);
					break;
				}
				default:
					showInfoCard();
					GeorgiMidlet.display.setCurrent(GeorgiMidlet.game);
					break;
			}
		}
		else
		{
			switch (menuId)
			{
				case 3:
				{
					String name = "";
					for (int i = 0; i < textForm.size(); i++)
					{
						Item item = textForm.get(i);
						if (item instanceof javax.microedition.lcdui.TextField)
							name = ((javax.microedition.lcdui.TextField) item).getString();
					}
					GeorgiMidlet.addPlayer(name);
					restarted = true;
					showLevelSelect();
					GeorgiMidlet.display.setCurrent(gameRoot);
					break;
				}
				case 21:
				{
					String name = "";
					for (int i = 0; i < textForm.size(); i++)
					{
						Item item = textForm.get(i);
						if (item instanceof javax.microedition.lcdui.TextField)
							name = ((javax.microedition.lcdui.TextField) item).getString();
					}
					GeorgiMidlet.insertHighScore(name, RaceScreen.resultB);
					showHighScoreEntry();
					GeorgiMidlet.display.setCurrent(gameRoot);
					break;
				}
				default:
					GeorgiMidlet.display.setCurrent(GeorgiMidlet.game);
					break;
			}
		}
	}
	/**
	 * Fire on a typewriter page. If the page is still typing, with 500 ms of grace counted, it is
	 * shown whole instead; otherwise the next page starts typing, or after the last page the
	 * screen for menuIdNext opens (6 stage menu, 7 story, 23 main menu). A 40-character page takes
	 * 40 × 64 = 2560 ms, so a press within 3060 ms of its start completes it.
	 */
	public void advanceTyping(int menuIdNext)
	{
		// skipTyping skips all remaining pages and is cleared so the next typewriter screen types
		// normally.
		if (skipTyping)
		{
			skipTyping = false;
			switch (menuIdNext)
			{
				case 6:
					showStageMenu();
					break;
				case 7:
					showStory();
					break;
				case 23:
					showMainMenu();
					break;
				default:
					break;
			}
			return;
		}
		try
		{
			int total = 0;
			int elapsed;
			// An out-of-range page counts as finished, so the press advances.
			if (typewriterLines != null && pageIndex >= 0 && pageIndex < typewriterLines.length)
			{
				for (int i = 0; i < typewriterLines[pageIndex].length; i++)
					total += typewriterLines[pageIndex][i].length();
				if (typeStartTime < 0L)
					elapsed = total;
				else
					elapsed = (int)(System.currentTimeMillis() - 500L - typeStartTime >> 6);
			}
			else
			{
				total = 0;
				elapsed = 1;
			}
			if (total > elapsed)
				typeStartTime = -2147483648L;
			else
			{
				pageIndex++;
				typeStartTime = System.currentTimeMillis();
				if (pageIndex >= typewriterLines.length)
				{
					switch (menuIdNext)
					{
						case 6:
							showStageMenu();
							break;
						case 7:
							showStory();
							break;
						case 23:
							showMainMenu();
							break;
						default:
							break;
					}
				}
				// Revisited pages skip typing; a new page becomes the furthest reached.
				if (pageIndex <= maxTyped)
					typeStartTime = -2147483648L;
				else
					maxTyped = pageIndex;
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
	}
	/**
	 * Chooses where a finished flow returns: the stage menu when comeFromPause or pendingPanel is
	 * set (each is cleared), the ending or name entry after stage 9 depending on
	 * RaceScreen.leftRuleStatus, and the stage menu otherwise.
	 */
	private void goBackToMain()
	{
		if (comeFromPause)
		{
			comeFromPause = false;
			showStageMenu();
		}
		else if (pendingPanel)
		{
			pendingPanel = false;
			showStageMenu();
		}
		else if (RaceScreen.levelNumber == 9)
		{
			if (RaceScreen.leftRuleStatus == 1)
				showEnding();
			else
				showNameEntry();
		}
		else
			showStageMenu();
	}
	/**
	 * Once slotDone[3] is set, this goes straight to goBackToMain. Otherwise the result of
	 * GeorgiMidlet.installMedia picks the next screen: 0 sets slotDone[3] and returns, 1 to 3 set
	 * unlockDisabled and open a choice or help page, and other values do nothing.
	 */
	private void leaveScreen(boolean backToGame)
	{
		if (GeorgiMidlet.slotDone[3])
		{
			goBackToMain();
			return;
		}
		switch (GeorgiMidlet.installMedia(0, backToGame))
		{
			case 0:
				GeorgiMidlet.slotDone[3] = true;
				goBackToMain();
				break;
			case 1:
				GeorgiMidlet.unlockDisabled = true;
				showPlayerChoice();
				break;
			case 2:
				GeorgiMidlet.unlockDisabled = true;
				showHelpDetails();
				break;
			case 3:
				GeorgiMidlet.unlockDisabled = true;
				showRetryChoice();
				break;
			default:
				break;
		}
	}
	/**
	 * Both argument values lead to goBackToMain.
	 */
	private void chooseDifficulty(boolean userRequested)
	{
		goBackToMain();
	}
	/**
	 * Appends digits, '#' and '*' to a history capped at the last 32 keys and checks whether it
	 * ends with any cheat code. On a match it plays MIDI note 70 for 100 ms at volume 50 through
	 * Manager.playTone, applies that code's effect, and clears the history so the same keys cannot
	 * trigger it twice. Tone failures are ignored.
	 */
	private void handleCheatKey(int keyCode)
	{
		if (keyHistory == null)
			keyHistory = new StringBuffer();
		if (keyCode >= 48 && keyCode <= 57)
			keyHistory.append((char)(48 + (keyCode - 48)));
		else
			switch (keyCode)
			{
				case 35:
					keyHistory.append('#');
					break;
				case 42:
					keyHistory.append('*');
					break;
				default:
					break;
			}
		while (keyHistory.length() > 32)
			keyHistory.deleteCharAt(0);
		String history = keyHistory.toString();
		for (int i = 0; i < cheatCodes.length; i++)
		{
			if (!history.endsWith(cheatCodes[i]))
				continue;
			try
			{
				Manager.playTone(70, 100, 50);
			}
			catch (MediaException e) {}
			switch (i)
			{
				case 0:
					RaceScreen.autoThrottle = true;
					break;
				case 1:
					GeorgiMidlet.cheatMode = true;
					// Stage index 0 is skipped; every later flag is set.
					for (int j = 1; j < GeorgiMidlet.unlockedFlags.length; j++)
						GeorgiMidlet.unlockedFlags[j] = true;
					break;
				case 2:
					showGameOverScreen();
					break;
				case 3:
					CarType.debugMode = true;
					break;
				default:
					break;
			}
			keyHistory = new StringBuffer();
			return;
		}
	}
	/**
	 * Opens the five-row menu -1 with an empty right label; confirming makes Back from the options
	 * and load menus (11 and 13) return here.
	 */
	public void showQuitConfirm()
	{
		confirming = true;
		startMenu(-1, 0, GeorgiMidlet.getString(137), mainMenuItems, null, null, GeorgiMidlet.getString(0), "");
	}
	/**
	 * A pending load failure is reported once, on a single-page notice (menu 34) whose OK leads
	 * back to the main menu.
	 */
	public void showMainMenu()
	{
		if (GeorgiMidlet.loadFailed)
		{
			GeorgiMidlet.loadFailed = false;
			showEndingList(2);
		}
		else
			startMenu(0, 0, null, optionsItems, null, null, GeorgiMidlet.getString(0), GeorgiMidlet.getString(5));
	}
	public void showOptions()
	{
		startMenu(11, 0, GeorgiMidlet.getString(10), confirmItems, null, null, GeorgiMidlet.getString(0), GeorgiMidlet.getString(2));
	}
	/**
	 * The table is fetched again each time so new entries show.
	 */
	public void showHighScores()
	{
		highScoreRows = GeorgiMidlet.getHighScoreTable();
		startTableMenu(12, GeorgiMidlet.getString(12), highScoreRows, GeorgiMidlet.getString(2), null);
	}
	/**
	 * Page screens get per-item anchors from currentColumns() and text colors from
	 * highlightColors.
	 */
	public void showDifficulty()
	{
		startPageMenu(15, 3, GeorgiMidlet.getString(34), rankTitles, currentColumns(), highlightColors, GeorgiMidlet.getString(2), null);
	}
	public void showRankings()
	{
		startPageMenu(14, 3, GeorgiMidlet.getString(33), infoTexts, currentColumns(), highlightColors, GeorgiMidlet.getString(2), null);
	}
	public void showHelp()
	{
		startPageMenu(16, 3, GeorgiMidlet.getString(30), helpPages, currentColumns(), highlightColors, GeorgiMidlet.getString(2), null);
	}
	public void showLoadMenu()
	{
		startMenu(13, 0, GeorgiMidlet.getString(11), restartItems, null, null, GeorgiMidlet.getString(0), GeorgiMidlet.getString(2));
	}
	/**
	 * Menu 3 tells commandAction to treat the entered text as a new player name.
	 */
	public void showAbout()
	{
		showTextInput(3, GeorgiMidlet.getString(17), "");
	}
	/**
	 * Yes/no prompt for the chosen slot, with the slot name in the body text.
	 */
	public void showLevelSelect()
	{
		String levelName = levelNames[GeorgiMidlet.currentSlot];
		startMenu(2, 0, GeorgiMidlet.getString(14), yesNoItems, GeorgiMidlet.getString(14) + " - " + levelName, null, GeorgiMidlet.getString(0), GeorgiMidlet.getString(2));
	}
	/**
	 * Row 0 (new player) is enabled only while fewer than three slots are named, and named slots
	 * are enabled. With any named slot the selection starts at row 1, and setEnabledItems then
	 * moves it forward to the first enabled row: with slots 2 and 3 named and slot 1 empty, row 2
	 * is selected.
	 */
	public void showLevels()
	{
		levelNames = GeorgiMidlet.getPlayerNames();
		startMenu(1, 0, GeorgiMidlet.getString(16), levelNames, null, null, GeorgiMidlet.getString(0), GeorgiMidlet.getString(2));
		boolean enabled[] = new boolean[4];
		int count = 0;
		for (int i = 1; i < 4; i++)
			if (!levelNames[i].equals(""))
			{
				enabled[i] = true;
				count++;
			}
		if (count < 3)
			enabled[0] = true;
		if (count > 0)
			selectedIndex = 1;
		setEnabledItems(enabled);
	}
	/**
	 * Stages are selectable only where GeorgiMidlet.unlockedFlags is true; the array is shared,
	 * not copied.
	 */
	public void showStageMenu()
	{
		startMenu(4, 0, GeorgiMidlet.getString(39), stageNames, null, null, GeorgiMidlet.getString(0), GeorgiMidlet.getString(2));
		setEnabledItems(GeorgiMidlet.unlockedFlags);
	}
	public void showTitleMenu()
	{
		startMenu(22, 0, GeorgiMidlet.getString(78), startMenuItems, null, null, GeorgiMidlet.getString(26), GeorgiMidlet.getString(79));
	}
	public void showStageTexts()
	{
		startMenu(5, 0, GeorgiMidlet.getString(41), settingItems, null, null, GeorgiMidlet.getString(0), GeorgiMidlet.getString(2));
		// Row 1 is preselected after startMenu has reset the selection.
		selectedIndex = 1;
	}
	public void showExtras()
	{
		wrapLines(GeorgiMidlet.strings[168], 122, 80, RaceScreen.plainFont, 1, true, true);
		startTyping(GeorgiMidlet.strings[168], RaceScreen.plainFont, 122, 80);
		startMenu(6, 5, GeorgiMidlet.getString(61), null, null, null, GeorgiMidlet.getString(6), GeorgiMidlet.getString(2));
		// noBack hides the left label on the first typed page.
		noBack = true;
	}
	/**
	 * Mode 5 loads obstacle data first because its text takes a count from leftRules.
	 */
	public void showIntro()
	{
		String text = stageTexts[RaceScreen.levelNumber];
		if (RaceScreen.levelNumber == 5)
		{
			GeorgiMidlet.game.loadObstacleData();
			text = formatWithNumber(text, RaceScreen.leftRules[0][2]);
		}
		startTyping(text, RaceScreen.plainFont, 122, 80);
		startMenu(7, 5, GeorgiMidlet.getString(61), null, null, null, GeorgiMidlet.getString(6), GeorgiMidlet.getString(2));
	}
	public void showStory()
	{
		// buildPageLines also sets summaryLabels and the hint templates that the pause box uses
		// during the race.
		resultRows = buildPageLines(RaceScreen.levelNumber, true);
		startPageMenu(8, 3, GeorgiMidlet.getString(61), resultRows, currentColumns(), highlightColors, GeorgiMidlet.getString(3), GeorgiMidlet.getString(2));
	}
	public void showStats()
	{
		// spriteFrames is indexed directly, so loadStripImages must succeed; the stats pages start
		// on the middle of three images.
		loadStripImages();
		startPageMenu(9, 6, GeorgiMidlet.getString(55), spriteFrames[RaceScreen.sceneFlag ? 1 : 0], textAlignment, null, GeorgiMidlet.getString(4), GeorgiMidlet.getString(2));
		pageIndex = 1;
	}
	/**
	 * Score on a finished run: 1000, plus 700 with the bonus, plus time, rank and lap bonus. 300 +
	 * 200 + 100 with the bonus gives 2300, and variant 1 doubles it to 4600 before
	 * recordScore.
	 */
	public void showResults()
	{
		// variant is the row picked on the settings menu, so the multiplier is that row plus one.
		int multiplier = RaceScreen.variant + 1;
		if (RaceScreen.leftRuleStatus == 1)
		{
			GeorgiMidlet.markLevelComplete(RaceScreen.levelNumber, RaceScreen.rightRuleStatus == 1);
			int base = 1000;
			int extra = RaceScreen.rightRuleStatus == 1 ? 700 : 0;
			RaceScreen.resultA = base + extra + RaceScreen.bonusScore + RaceScreen.rank + RaceScreen.penalty;
			RaceScreen.resultB = GeorgiMidlet.recordScore(RaceScreen.levelNumber, RaceScreen.resultA * multiplier);
			if (RaceScreen.levelNumber == 9)
				GeorgiMidlet.saveLevelScores();
			else
				GeorgiMidlet.clearLevelScores();
			// Each breakdown line fills one string's '{0}'; the total line shows resultA before
			// multiplying, with the factor appended, and the last line shows the value recordScore
			// returned.
			statsText[0][0] =
				formatWithNumber(GeorgiMidlet.getString(69), base)
					+ "\n" + formatWithNumber(GeorgiMidlet.getString(70), extra)
					+ "\n" + formatWithNumber(GeorgiMidlet.getString(71), RaceScreen.bonusScore)
					+ "\n" + formatWithNumber(GeorgiMidlet.getString(73), RaceScreen.rank)
					+ "\n" + formatWithNumber(GeorgiMidlet.getString(72), RaceScreen.penalty)
					+ "\n\n" + formatWithNumber(GeorgiMidlet.getString(74), RaceScreen.resultA) + " (X" + multiplier + ")\n"
					+ formatWithNumber(GeorgiMidlet.getString(75), RaceScreen.resultB);
			startPageMenu(18, 3, GeorgiMidlet.getString(68), statsText, currentColumns(), highlightColors, GeorgiMidlet.getString(1), null);
		}
		else
		{
			// A failed run scores only bonus plus rank, still multiplied, and offers the game-over
			// choices of menu 17.
			RaceScreen.resultA = RaceScreen.bonusScore + RaceScreen.rank;
			RaceScreen.resultB = GeorgiMidlet.recordScore(RaceScreen.levelNumber, RaceScreen.resultA * multiplier);
			GeorgiMidlet.clearLevelScores();
			startMenu(17, 0, GeorgiMidlet.getString(76), gameOverItems, null, null, GeorgiMidlet.getString(0), null);
		}
	}
	/**
	 * Scores a stage-9 run without the multiplier, then asks for a name only if the score
	 * qualifies for the high-score table.
	 */
	public void showNameEntry()
	{
		RaceScreen.resultA = RaceScreen.bonusScore + RaceScreen.rank;
		RaceScreen.resultB = GeorgiMidlet.recordScore(RaceScreen.levelNumber, RaceScreen.resultA);
		if (GeorgiMidlet.qualifiesForHighScore(RaceScreen.resultB))
			showTextInput(21, GeorgiMidlet.getString(38), GeorgiMidlet.playerNames[GeorgiMidlet.currentSlot]);
		else
			showGameOver();
	}
	public void showGameOver()
	{
		// The score line shows resultB, the value that recordScore returned.
		startMenu(20, 0, GeorgiMidlet.getString(66), gameOverItems, GeorgiMidlet.getString(67) + ": " + RaceScreen.resultB, null, GeorgiMidlet.getString(0), null);
		GeorgiMidlet.resetLevelScores();
	}
	public void showHighScoreEntry()
	{
		highScoreRows = GeorgiMidlet.getHighScoreTable();
		startTableMenu(19, GeorgiMidlet.getString(12), highScoreRows, GeorgiMidlet.getString(1), "");
	}
	public void showEnding()
	{
		// Types string 224, the same string as stageTexts[10], on a noBack screen and clears the
		// level scores.
		startTyping(GeorgiMidlet.strings[224], RaceScreen.plainFont, 122, 80);
		startMenu(23, 5, null, null, null, null, GeorgiMidlet.getString(6), GeorgiMidlet.getString(2));
		noBack = true;
		GeorgiMidlet.resetLevelScores();
	}
	public void showGameOverScreen()
	{
		startPageMenu(24, 3, GeorgiMidlet.getString(29), tipTexts, currentColumns(), highlightColors, GeorgiMidlet.getString(2), null);
	}
	public void showCheatResult()
	{
		startPageMenu(26, 3, GeorgiMidlet.getString(149), endingTexts[0], currentColumns(), highlightColors, GeorgiMidlet.getString(26), null);
	}
	public void showEndingList(int index)
	{
		int id = 34;
		String text = GeorgiMidlet.getString(254);
		String options[][] = {{text}};
		// Single-string notice page, menu 34.
		startPageMenu(id, 3, GeorgiMidlet.getString(152), options, currentColumns(), highlightColors, GeorgiMidlet.getString(26), null);
	}
	public void showHelpDetails()
	{
		startPageMenu(27, 3, GeorgiMidlet.getString(152), new String[][]{{GeorgiMidlet.getString(155)}}, currentColumns(), highlightColors, GeorgiMidlet.getString(26), null);
	}
	public void showPlayerChoice()
	{
		// This prompt and showSaveChoice share title, rows and body and differ only in menuId (29
		// and 28), which activateItem routes differently.
		startMenu(29, 0, GeorgiMidlet.getString(152), new String[]{GeorgiMidlet.getString(26), GeorgiMidlet.getString(79)},
			GeorgiMidlet.getString(153) + "\n" + GeorgiMidlet.getString(154), null, GeorgiMidlet.getString(26), null);
	}
	public void showSaveChoice()
	{
		startMenu(28, 0, GeorgiMidlet.getString(152), new String[]{GeorgiMidlet.getString(26), GeorgiMidlet.getString(79)},
			GeorgiMidlet.getString(153) + "\n" + GeorgiMidlet.getString(154), null, GeorgiMidlet.getString(26), null);
	}
	public void showRetryChoice()
	{
		startMenu(32, 0, GeorgiMidlet.getString(152), new String[]{GeorgiMidlet.getString(77), GeorgiMidlet.getString(79)}, GeorgiMidlet.getString(156), null, GeorgiMidlet.getString(26), null);
	}
	public void showSoundChoice()
	{
		startMenu(30, 0, GeorgiMidlet.getString(78), startMenuItems, null, null, GeorgiMidlet.getString(26), GeorgiMidlet.getString(79));
	}
	public void showVibrateChoice()
	{
		startMenu(31, 0, GeorgiMidlet.getString(78), startMenuItems, null, null, GeorgiMidlet.getString(26), GeorgiMidlet.getString(79));
	}
	/**
	 * Page menu 37 holding a string and then RaceScreen.extraImage, anchored 20 (TOP|LEFT) and 17
	 * (TOP|HCENTER). The string is white, and -1 draws the image without a transform. Back from it
	 * returns to the menu -1 list.
	 */
	public void showInfoCard()
	{
		Object options[][] = new Object[1][2];
		options[0][0] = GeorgiMidlet.getString(227);
		options[0][1] = RaceScreen.extraImage;
		int xs[][] = new int[1][2];
		xs[0][0] = 20;
		xs[0][1] = 17;
		int ys[][] = new int[1][2];
		ys[0][0] = highlightColors[0][0];
		ys[0][1] = -1;
		startPageMenu(37, 3, GeorgiMidlet.getString(226), options, xs, ys, GeorgiMidlet.getString(228), GeorgiMidlet.getString(2));
	}
	/**
	 * Form with a 32-character field using constraint 3 (TextField.PHONENUMBER), the extra image,
	 * and a 1024-character field using 0 (ANY). It is built once and reused, and its commands
	 * arrive in commandAction.
	 */
	public void showInputForm()
	{
		if (inputForm == null)
		{
			inputForm = new Form(GeorgiMidlet.getString(226));
			javax.microedition.lcdui.TextField t1 = new javax.microedition.lcdui.TextField(GeorgiMidlet.getString(242), null, 32, 3);
			inputForm.append(t1);
			inputForm.append(RaceScreen.extraImage);
			javax.microedition.lcdui.TextField t2 = new javax.microedition.lcdui.TextField(GeorgiMidlet.getString(240), null, 1024, 0);
			inputForm.append(t2);
			inputForm.addCommand(backCommand);
			inputForm.addCommand(okCommand);
			inputForm.setCommandListener(this);
		}
		GeorgiMidlet.display.setCurrent(inputForm);
	}
	/**
	 * Builds the two page texts for a mode, along with the summary labels and hint templates that
	 * the pause box uses later. Each hint template has "{1}" filled now and "{0}" left for
	 * buildHintLeft/buildHintRight. A null template means that side shows the plain label. With
	 * reload set, obstacle data is loaded first, because the limits are read from
	 * RaceScreen.leftRules and rightRules.
	 */
	public static String[][] buildPageLines(int modeIndex, boolean reload)
	{
		String lines[][] = new String[1][2];
		summaryLabels = new String[1][2];
		if (reload)
			GeorgiMidlet.game.loadObstacleData();
		switch (modeIndex)
		{
			case 0:
			{
				// Both limits come from the first rule rows, loaded above when reload is set.
				int target = RaceScreen.leftRules[0][2];
				int limit = RaceScreen.rightRules[0][2];
				lines[0][0] = GeorgiMidlet.strings[63] + "\n" + formatWithNumber(GeorgiMidlet.strings[171], target);
				lines[0][1] = GeorgiMidlet.strings[64] + "\n" + formatWithNumber(GeorgiMidlet.strings[172], limit);
				summaryLabels[0][0] = GeorgiMidlet.strings[171];
				summaryLabels[0][1] = GeorgiMidlet.strings[172];
				leftHintTemplate = fillPlaceholders(GeorgiMidlet.strings[173], new String[]{null, Integer.toString(target)});
				rightHintTemplate = fillPlaceholders(GeorgiMidlet.strings[174], new String[]{null, Integer.toString(limit)});
				break;
			}
			case 1:
			{
				int target = RaceScreen.leftRules[0][2];
				lines[0][0] = GeorgiMidlet.strings[63] + "\n" + formatWithNumber(GeorgiMidlet.strings[176], target);
				leftHintTemplate = fillPlaceholders(GeorgiMidlet.strings[178], new String[]{null, Integer.toString(target)});
				int limit = RaceScreen.rightRules[0][2];
				lines[0][1] = GeorgiMidlet.strings[64] + "\n" + formatWithNumber(GeorgiMidlet.strings[177], limit);
				rightHintTemplate = fillPlaceholders(GeorgiMidlet.strings[179], new String[]{null, Integer.toString(limit)});
				summaryLabels[0][0] = GeorgiMidlet.strings[176];
				summaryLabels[0][1] = GeorgiMidlet.strings[177];
				break;
			}
			case 2:
			{
				int limit = RaceScreen.rightRules[0][2];
				lines[0][0] = GeorgiMidlet.strings[63] + "\n" + GeorgiMidlet.strings[181];
				lines[0][1] = GeorgiMidlet.strings[64] + "\n" + formatWithNumber(GeorgiMidlet.strings[182], limit);
				leftHintTemplate = null;
				rightHintTemplate = fillPlaceholders(GeorgiMidlet.strings[184], new String[]{null, Integer.toString(limit)});
				summaryLabels[0][0] = GeorgiMidlet.strings[181];
				summaryLabels[0][1] = GeorgiMidlet.strings[182];
				break;
			}
			case 3:
			{
				int target = RaceScreen.leftRules[0][2];
				int limit = RaceScreen.rightRules[0][2];
				lines[0][0] = GeorgiMidlet.strings[63] + "\n" + formatWithNumber(GeorgiMidlet.strings[186], target);
				lines[0][1] = GeorgiMidlet.strings[64] + "\n" + formatWithNumber(GeorgiMidlet.strings[187], limit);
				leftHintTemplate = fillPlaceholders(GeorgiMidlet.strings[188], new String[]{null, Integer.toString(target)});
				rightHintTemplate = fillPlaceholders(GeorgiMidlet.strings[189], new String[]{null, Integer.toString(limit)});
				summaryLabels[0][0] = GeorgiMidlet.strings[186];
				summaryLabels[0][1] = GeorgiMidlet.strings[187];
				break;
			}
			case 4:
				lines[0][0] = GeorgiMidlet.strings[63] + "\n" + GeorgiMidlet.strings[191];
				// Stage 4 uses the fixed number 6 instead of a rule value.
				lines[0][1] = GeorgiMidlet.strings[64] + "\n" + formatWithNumber(GeorgiMidlet.strings[197], 6);
				leftHintTemplate = null;
				rightHintTemplate = fillPlaceholders(GeorgiMidlet.strings[194], new String[]{null, Integer.toString(6)});
				summaryLabels[0][0] = GeorgiMidlet.strings[191];
				summaryLabels[0][1] = GeorgiMidlet.strings[197];
				break;
			case 5:
			{
				// Stage 5 fills both placeholders of string 201 on the page, while the summary
				// keeps '{0}' open for the live count.
				int limit = RaceScreen.rightRules[0][2];
				int complete = RaceScreen.rightRules[1][1];
				String values[] = {Integer.toString(limit), Integer.toString(complete)};
				lines[0][0] = GeorgiMidlet.strings[63] + "\n" + GeorgiMidlet.strings[200];
				lines[0][1] = GeorgiMidlet.strings[64] + "\n" + fillPlaceholders(GeorgiMidlet.strings[201], values);
				leftHintTemplate = null;
				rightHintTemplate = fillPlaceholders(GeorgiMidlet.strings[203], new String[]{null, Integer.toString(limit)});
				summaryLabels[0][0] = GeorgiMidlet.strings[200];
				values[0] = null;
				summaryLabels[0][1] = fillPlaceholders(GeorgiMidlet.strings[201], values);
				break;
			}
			case 6:
			{
				int target = RaceScreen.leftRules[0][2];
				int limit = RaceScreen.rightRules[0][2];
				lines[0][0] = GeorgiMidlet.strings[63] + "\n" + formatWithNumber(GeorgiMidlet.strings[205], target);
				lines[0][1] = GeorgiMidlet.strings[64] + "\n" + formatWithNumber(GeorgiMidlet.strings[206], limit);
				leftHintTemplate = fillPlaceholders(GeorgiMidlet.strings[207], new String[]{null, Integer.toString(target)});
				rightHintTemplate = fillPlaceholders(GeorgiMidlet.strings[208], new String[]{null, Integer.toString(limit)});
				summaryLabels[0][0] = GeorgiMidlet.strings[205];
				summaryLabels[0][1] = GeorgiMidlet.strings[206];
				break;
			}
			case 7:
			{
				int target = RaceScreen.leftRules[0][2];
				int limit = RaceScreen.rightRules[0][2];
				lines[0][0] = GeorgiMidlet.strings[63] + "\n" + formatWithNumber(GeorgiMidlet.strings[210], target);
				lines[0][1] = GeorgiMidlet.strings[64] + "\n" + formatWithNumber(GeorgiMidlet.strings[211], limit);
				leftHintTemplate = fillPlaceholders(GeorgiMidlet.strings[212], new String[]{null, Integer.toString(target)});
				rightHintTemplate = fillPlaceholders(GeorgiMidlet.strings[213], new String[]{null, Integer.toString(limit)});
				summaryLabels[0][0] = GeorgiMidlet.strings[210];
				summaryLabels[0][1] = GeorgiMidlet.strings[211];
				break;
			}
			case 8:
			{
				// Stage 8's target adds the first two left rules together.
				int target = RaceScreen.leftRules[0][2] + RaceScreen.leftRules[1][2];
				int limit = RaceScreen.rightRules[0][2];
				lines[0][0] = GeorgiMidlet.strings[63] + "\n" + formatWithNumber(GeorgiMidlet.strings[215], target);
				lines[0][1] = GeorgiMidlet.strings[64] + "\n" + formatWithNumber(GeorgiMidlet.strings[216], limit);
				leftHintTemplate = fillPlaceholders(GeorgiMidlet.strings[217], new String[]{null, Integer.toString(target)});
				rightHintTemplate = fillPlaceholders(GeorgiMidlet.strings[218], new String[]{null, Integer.toString(limit)});
				summaryLabels[0][0] = GeorgiMidlet.strings[215];
				summaryLabels[0][1] = GeorgiMidlet.strings[216];
				break;
			}
			case 9:
			{
				// Stage 9 has no templates, so the pause box shows its labels as they are.
				int limit = RaceScreen.rightRules[1][2];
				int secondLimit = RaceScreen.rightRules[1][3];
				lines[0][0] = GeorgiMidlet.strings[63] + "\n" + GeorgiMidlet.strings[220];
				lines[0][1] = GeorgiMidlet.strings[64] + "\n" + formatWithNumber(GeorgiMidlet.strings[221], limit);
				leftHintTemplate = null;
				rightHintTemplate = null;
				summaryLabels[0][0] = GeorgiMidlet.strings[220];
				summaryLabels[0][1] = formatWithNumber(GeorgiMidlet.strings[221], limit);
				break;
			}
			default:
				break;
		}
		return lines;
	}
	/**
	 * Rebuilds the pause texts from summaryLabels, filling '{0}' with the live count from
	 * buildHintLeft and buildHintRight when the stage has a template. The whole wrap cache is
	 * cleared so the new texts are rewrapped, and the pane state of drawMessageBoxNotice is reset.
	 * buildPageLines must have run first to set summaryLabels.
	 */
	public static void refreshTitles()
	{
		wrapCache = (String[][][]) null;
		String leftStat = buildHintLeft();
		String rightStat = buildHintRight();
		if (pauseTitles == null)
			pauseTitles = new String[2];
		pauseTitles[0] = leftStat != null ? fillPlaceholders(summaryLabels[0][0], new String[]{leftStat}) : summaryLabels[0][0];
		pauseTitles[1] = rightStat != null ? fillPlaceholders(summaryLabels[0][1], new String[]{rightStat}) : summaryLabels[0][1];
		twoLines = false;
		selectedPane = 0;
	}

	/**
	 * Left counter text for the current stage: the first type-zero count, or on stage 7 the first
	 * type-one count, filled into '{0}'. The count is 0 while RaceScreen.busy is set or before the
	 * counts exist, and the result is null when there is no template.
	 */
	private static String buildHintLeft()
	{
		if (leftHintTemplate == null)
			return null;
		switch (RaceScreen.levelNumber)
		{
			case 0:
			case 1:
			case 3:
			case 6:
			case 8:
			{
				int leftIdx = 0;
				if (!RaceScreen.busy && RaceScreen.typeZeroCounts != null)
					leftIdx = RaceScreen.typeZeroCounts[0];
				return formatWithNumber(leftHintTemplate, leftIdx);
			}
			case 7:
			{
				int rankIdx = 0;
				if (!RaceScreen.busy && RaceScreen.typeOneCounts != null)
					rankIdx = RaceScreen.typeOneCounts[0];
				return formatWithNumber(leftHintTemplate, rankIdx);
			}
			default:
				return null;
		}
	}

	/**
	 * Right counter text: the second type-one count, the second type-two count, or crossCount on
	 * stage 4, under the same rules as the left counter.
	 */
	private static String buildHintRight()
	{
		if (rightHintTemplate == null)
			return null;
		switch (RaceScreen.levelNumber)
		{
			case 0:
			case 2:
			case 3:
			case 5:
			case 8:
			{
				int rightIdx = 0;
				if (!RaceScreen.busy && RaceScreen.typeOneCounts != null)
					rightIdx = RaceScreen.typeOneCounts[1];
				return formatWithNumber(rightHintTemplate, rightIdx);
			}
			case 1:
			case 6:
			case 7:
			{
				int timeIdx = 0;
				if (!RaceScreen.busy && RaceScreen.typeTwoCounts != null)
					timeIdx = RaceScreen.typeTwoCounts[1];
				return formatWithNumber(rightHintTemplate, timeIdx);
			}
			case 4:
			{
				int pickIdx = 0;
				if (!RaceScreen.busy)
					pickIdx = RaceScreen.crossCount;
				return formatWithNumber(rightHintTemplate, pickIdx);
			}
			default:
				return null;
		}
	}
	/**
	 * Builds every label array from GeorgiMidlet.strings and creates okCommand (type 4,
	 * Command.OK) and backCommand (type 2, Command.BACK). Arrays indexed by stage must keep their
	 * sizes: stageNames has 10 rows for the stage menu, and stageTexts has 11, with index 10 the
	 * ending text.
	 */
	public static void initTexts()
	{
		mainMenuItems = new String[5];
		mainMenuItems[0] = GeorgiMidlet.strings[59];
		mainMenuItems[1] = GeorgiMidlet.strings[60];
		mainMenuItems[2] = GeorgiMidlet.strings[10];
		mainMenuItems[3] = GeorgiMidlet.strings[11];
		mainMenuItems[4] = GeorgiMidlet.strings[5];
		optionsItems = new String[6];
		optionsItems[0] = GeorgiMidlet.strings[9];
		optionsItems[1] = GeorgiMidlet.strings[10];
		optionsItems[2] = GeorgiMidlet.strings[12];
		optionsItems[3] = GeorgiMidlet.strings[11];
		optionsItems[4] = GeorgiMidlet.strings[30];
		optionsItems[5] = GeorgiMidlet.strings[13];
		yesNoItems = new String[2];
		yesNoItems[0] = GeorgiMidlet.strings[1];
		yesNoItems[1] = GeorgiMidlet.strings[15];
		statsText = new String[1][1];
		gameOverItems = new String[3];
		gameOverItems[0] = GeorgiMidlet.strings[77];
		gameOverItems[1] = GeorgiMidlet.strings[1];
		gameOverItems[2] = GeorgiMidlet.strings[8];
		stageNames = new String[10];
		stageNames[0] = GeorgiMidlet.strings[45];
		stageNames[1] = GeorgiMidlet.strings[46];
		stageNames[2] = GeorgiMidlet.strings[47];
		stageNames[3] = GeorgiMidlet.strings[48];
		stageNames[4] = GeorgiMidlet.strings[49];
		stageNames[5] = GeorgiMidlet.strings[50];
		stageNames[6] = GeorgiMidlet.strings[51];
		stageNames[7] = GeorgiMidlet.strings[52];
		stageNames[8] = GeorgiMidlet.strings[53];
		stageNames[9] = GeorgiMidlet.strings[54];
		settingItems = new String[3];
		settingItems[0] = GeorgiMidlet.strings[42];
		settingItems[1] = GeorgiMidlet.strings[43];
		settingItems[2] = GeorgiMidlet.strings[44];
		confirmItems = new String[2];
		confirmItems[0] = GeorgiMidlet.strings[21];
		confirmItems[1] = GeorgiMidlet.strings[22];
		restartItems = new String[2];
		restartItems[0] = GeorgiMidlet.strings[33];
		restartItems[1] = GeorgiMidlet.strings[34];
		startMenuItems = new String[2];
		startMenuItems[0] = GeorgiMidlet.strings[26];
		startMenuItems[1] = GeorgiMidlet.strings[79];
		rankTitles = new String[6][1];
		rankTitles[0][0] = GeorgiMidlet.strings[160];
		rankTitles[1][0] = GeorgiMidlet.strings[161];
		rankTitles[2][0] = GeorgiMidlet.strings[162];
		rankTitles[3][0] = GeorgiMidlet.strings[163];
		rankTitles[4][0] = GeorgiMidlet.strings[165];
		rankTitles[5][0] = GeorgiMidlet.strings[164];
		infoTexts = new String[1][1];
		infoTexts[0][0] = GeorgiMidlet.strings[167];
		stageTexts = new String[11];
		stageTexts[0] = GeorgiMidlet.strings[170];
		stageTexts[1] = GeorgiMidlet.strings[175];
		stageTexts[2] = GeorgiMidlet.strings[180];
		stageTexts[3] = GeorgiMidlet.strings[185];
		stageTexts[4] = GeorgiMidlet.strings[195];
		stageTexts[5] = GeorgiMidlet.strings[199];
		stageTexts[6] = GeorgiMidlet.strings[204];
		stageTexts[7] = GeorgiMidlet.strings[209];
		stageTexts[8] = GeorgiMidlet.strings[214];
		stageTexts[9] = GeorgiMidlet.strings[219];
		stageTexts[10] = GeorgiMidlet.strings[224];
		optionTitles = new String[7];
		optionTitles[0] = GeorgiMidlet.strings[124];
		optionTitles[1] = GeorgiMidlet.strings[125];
		optionTitles[2] = GeorgiMidlet.strings[126];
		optionTitles[3] = GeorgiMidlet.strings[127];
		optionTitles[4] = GeorgiMidlet.strings[128];
		optionTitles[5] = GeorgiMidlet.strings[129];
		optionTitles[6] = GeorgiMidlet.strings[131];
		helpPages = new String[1][2];
		// The first help page embeds GeorgiMidlet.version between two strings.
		helpPages[0][0] = GeorgiMidlet.getString(43) + " " + GeorgiMidlet.getString(31) + GeorgiMidlet.version + " " + GeorgiMidlet.getString(32);
		helpPages[0][1] = GeorgiMidlet.getString(158);
		tipTexts = new String[1][1];
		tipTexts[0][0] = GeorgiMidlet.getString(157);
		endingTexts = new String[2][1][1];
		endingTexts[0][0][0] = GeorgiMidlet.getString(150);
		endingTexts[1][0][0] = GeorgiMidlet.getString(151);
		okCommand = new javax.microedition.lcdui.Command(GeorgiMidlet.getString(26), 4, 1);
		backCommand = new javax.microedition.lcdui.Command(GeorgiMidlet.getString(2), 2, 1);
	}
	/**
	 * Fills '{0}' with value. In right-to-left mode the digits are reversed first, so 125 is
	 * inserted as "521".
	 */
	public static String formatWithNumber(String fmt, int value)
	{
		String numStr = Integer.toString(value);
		if (GeorgiMidlet.rightToLeft)
		{
			StringBuffer sb = new StringBuffer(numStr);
			sb.reverse();
			numStr = sb.toString();
		}
		return fillPlaceholders(fmt, new String[]{numStr});
	}
	/**
	 * Replaces every '{i}' with values[i]; a null value leaves its placeholder for a later pass.
	 * Template "{0} of {1}" with values {null, "3"} gives "{0} of 3".
	 */
	public static String fillPlaceholders(String template, String values[])
	{
		StringBuffer sb = new StringBuffer(template);
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
			{
				String key = (new StringBuffer(3)).append("{").append(i).append("}").toString();
				for (int pos = sb.toString().indexOf(key); pos >= 0; pos = sb.toString().indexOf(key))
				{
					sb.delete(pos, pos + key.length());
					sb.insert(pos, values[i]);
				}
			}
		return sb.toString();
	}
	/**
	 * Word-wraps text to maxWidth pixels and returns pages of lines. '\n' ends a line, and '^'
	 * ends a line and, in multi-page mode, the page; tabs count as four spaces. In multi-page mode
	 * a page closes when one more line would pass maxHeight: with 12-pixel lines, a 4-pixel gap
	 * and maxHeight 80, pages hold five lines, since 5 × 12 + 4 × 4 + 12 = 88 > 80. Otherwise
	 * everything lands in one page.
	 */
	public static String[][] wrapLines(String text, int maxWidth, int maxHeight, Font font, int lineGap, boolean centered, boolean multiPage)
	{
		int lineH = font.getHeight();
		int i = 0;
		String pages[][] = new String[32][];
		String lines[] = new String[32];
		int lineCount = 0;
		int pageNum = 0;
		int len = text.length();
		while (i < len)
		{
			int ch = 0;
			int lastSpaceCol = 0;
			int visibleWidth = 0;
			int charInWord = 0;
			StringBuffer lineBuf = new StringBuffer();
			boolean paragraphStart = false;
			// Leading spaces of each line are skipped.
			while (i < len && text.charAt(i) == ' ')
				i++;
			while (visibleWidth < maxWidth && i < len && text.charAt(i) != '\n' && text.charAt(i) != '^')
			{
				if (text.charAt(i) == '\t')
				{
					lineBuf.append("    ");
					visibleWidth += font.charWidth(' ') << 2;
					lastSpaceCol = ch;
					charInWord = -1;
				}
				else
				{
					lineBuf.append(text.charAt(i));
					visibleWidth += font.charWidth(text.charAt(i));
					if (text.charAt(i) == ' ')
					{
						charInWord = -1;
						lastSpaceCol = ch;
					}
				}
				i++;
				ch++;
				charInWord++;
			}
			// Over-wide line: it breaks at the last space if there was one after column 0 and the
			// trailing word is at most 12 characters long, or of any length in right-to-left mode;
			// otherwise the word is hyphenated.
			if (visibleWidth >= maxWidth)
			{
				if (lastSpaceCol != 0 && (GeorgiMidlet.rightToLeft || charInWord <= 12))
				{
					// Non-centered mode only drops the final character, which is read again for
					// the next line.
					if (!centered)
					{
						int end = lineBuf.toString().length() - 1;
						lines[lineCount++] = lineBuf.toString().substring(0, end);
						i--;
					}
					else
					{
						// Centered mode cuts back to the last space and rewinds i to just after
						// it.
						int end = lineBuf.toString().length() - (ch - lastSpaceCol);
						lines[lineCount++] = lineBuf.toString().substring(0, end);
						i += lastSpaceCol + 1 - ch;
					}
				}
				else
				{
					// Hyphenate a word that does not fit
					int end = lineBuf.toString().length() - 2;
					// The last two characters move to the next line and a hyphen takes their
					// place.
					i -= 2;
					lines[lineCount++] = lineBuf.toString().substring(0, end) + "-";
				}
			}
			else if (i >= len)
			{
				String wrapped = lineBuf.toString().trim();
				if (wrapped.length() > 0)
					lines[lineCount++] = wrapped;
			}
			else if (ch == 0 && lineCount == 0)
			{
				// A line break met before any line of the current page is skipped.
				i++;
			}
			else
			{
				if (text.charAt(i) == '^')
					paragraphStart = true;
				lines[lineCount++] = lineBuf.toString().trim();
				i++;
			}
			if (multiPage && lineCount > 0 && (paragraphStart || lineCount * lineH + (lineCount - 1) * lineGap + lineH > maxHeight))
			{
				pages[pageNum] = new String[lineCount];
				for (int ll = 0; ll < lineCount; ll++)
					pages[pageNum][ll] = lines[ll];
				pageNum++;
				lineCount = 0;
			}
			// The line buffer grows by half when it is full.
			if (lineCount == lines.length)
			{
				String grown[] = lines;
				lines = new String[3 * grown.length / 2];
				System.arraycopy(grown, 0, lines, 0, grown.length);
			}
		}
		if (lineCount > 0)
		{
			pages[pageNum] = new String[lineCount];
			for (int ll = 0; ll < lineCount; ll++)
				pages[pageNum][ll] = lines[ll];
			pageNum++;
		}
		// Trims the page array down to the pages actually filled.
		String result[][] = new String[pageNum][];
		for (int p = 0; p < pageNum; p++)
			result[p] = pages[p];
		return result;
	}
	public static void drawLabel(Graphics g, String text, int x, int y, int anchor)
	{
		g.drawString(text, x, y, anchor);
	}
	/**
	 * Callers compare the returned array by identity with columnsWide to detect right-to-left
	 * layout.
	 */
	public static int[][] currentColumns()
	{
		if (GeorgiMidlet.rightToLeft)
			return columnsWide;
		return columnsNormal;
	}
	public static String[][] passRows(String rows[][])
	{
		return rows;
	}
	/**
	 * Drops characters from the end until the text fits maxWidth minus the suffix width, then
	 * appends the suffix; an empty suffix just cuts the text to fit.
	 */
	public static String truncateWithSuffix(String text, int maxWidth, Font font, String suffix)
	{
		int width = maxWidth - font.stringWidth(suffix);
		while (font.stringWidth(text) > width)
			text = text.substring(0, text.length() - 1);
		return text + suffix;
	}
	/**
	 * Splits text into two lines. cut starts at the longest prefix no wider than maxWidth and then
	 * backs up to a space. If a space is found and the rest fits, both halves are trimmed at it;
	 * otherwise the first line is the widest prefix plus '-'. Callers pass text wider than
	 * maxWidth, as paint does, so the first cut lies inside the text.
	 */
	public static String[] splitForWidth(String text, int maxWidth, Font font)
	{
		int cut;
		for (cut = text.length(); font.substringWidth(text, 0, cut) > maxWidth; cut--)
		{
		}
		int limit = cut;
		for (; cut > 0 && text.charAt(cut) != ' '; cut--)
		{
		}
		String result[] = new String[2];
		if (cut != 0 && font.substringWidth(text, cut, text.length() - cut) <= maxWidth)
		{
			result[0] = text.substring(0, cut).trim();
			result[1] = text.substring(cut).trim();
		}
		else
		{
			result[0] = text.substring(0, limit) + "-";
			result[1] = text.substring(limit).trim();
		}
		return result;
	}
}
