package com.bradetro.j2me.roger;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.menu.MenuCanvas;

/**
 * UI screen that is used for menus and content pages.
 *
 */
public class RogerMenu extends MenuCanvas
{
    /** Colour of text that might be used for scrolling text. */
    private final static int[] colors =
            new int[] { 0xFF0000, 0x00FF00, 0x0000FF };
    /** Set bit for each locked item */
    private int lockMask;
    /** For random text scrolling. */
    private Random rng = new Random();
    /**
     * Flag set for each character of scrolling text.
     */
    private boolean[][] revealed;
    /**
     * Font used for menu text.
     */
    private Font font = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Font used for title heading.
     */
    private Font titleFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Font used for menu command labels.
     */
    private Font commandFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The menu title shown at the top of the screen.
     */
    private String title;
    /**
     * Flags denoting which optional image resources need to be loaded
     * for each menu.
     */
    private int[] itemFlags = {
        0x1F, 0x1C, 0x1C, 0x1C
    };
    /**
     * Names of the possible optional image resources.
     */
    private String[] imageNames = {
        "nokia", "splash", "uibg", "arrows", "uiBumper"
    };
    /**
     * Nokia logo shown during the start-up sequence.
     */
    public Image nokiaLogo;
    /**
     * Splash image shown during the start-up sequence.
     */
    public Image splashImage;
    /**
     * Bumper image drawn at the bottom left corner.
     */
    public Image bumperImage;
    /**
     * Up and down arrow indicators.
     */
    public Image arrowsImage;
    /**
     * Background image for the menu.
     */
    public Image uiBackground;
    /**
     * Menu has fixed items per page and is navigated 1 page at a time.
     */
    private boolean paged = false;
    /** Image resources enabled? */
    private boolean imagesEnabled = false;
    /** For launching other types of screen */
    private RogerMidlet midlet;
    /** Labels toggle: used to hide labels during picture slideshows. */
    public boolean showLabels = true;

    /**
     * Sets up a menu with the specified number of items.
     * @param game The owning midlet.
     * @param menuIndex Menu index for image assets.
     * @param title The title shown at the top of the screen.
     * @param items The text for each menu item.
     * @param scroller Set to <code>true</code> for scrolling menu.
     * @param lockMask Set bit for each locked item.
     */
    public RogerMenu(RogerMidlet game, int menuIndex, String title,
            String[] items, boolean scroller, int lockMask)
    {
        this(game, menuIndex, title, items, scroller, lockMask, false);
    }

    /**
     * Sets up a menu with the specified number of items.
     * @param game The owning midlet.
     * @param menuIndex Menu index for image assets.
     * @param title The title shown at the top of the screen.
     * @param items The text for each menu item.
     * @param scroller Set to <code>true</code> for scrolling menu.
     * @param lockMask Set bit for each locked item.
     * @param paged Single page at a time.
     */
    public RogerMenu(RogerMidlet game, int menuIndex, String title,
            String[] items, boolean scroller, int lockMask, boolean paged)
    {
        // Scrolling menus pass 72 as the middle layout value and other menus pass 2. MenuScreen
        // gives these values their meaning.
        super(1, scroller ? 72
                : 2, 3);

        midlet = game;

        // This must be set before loadImages, which fetches the start-up logo and splash only
        // while images are enabled.
        imagesEnabled = scroller;
        // Items must be in place before resetState, which sizes the per-character reveal flags
        // from them.
        setItems(items);

        this.paged = paged;

        this.lockMask = lockMask;

        // set the visible rows count
        setPendingIndex(6);
        this.title = title;
        // Title, flags and images are set first. resetState then clears commands and scrolling and
        // picks the starting item.
        loadImages(menuIndex);
        resetState();

    }

    /**
     * Recycles this menu instance to show different content.
     * @param menuIndex Menu index for image assets.
     * @param title The title shown at the top of the screen.
     * @param content The text for each menu item.
     * @param withCountdown Selects a countdown of 3 before FIRE selects, instead of 0.
     */
    public void resetMenu(int menuIndex, String title, String[] content,
            boolean withCountdown)
    {
        resetMenuFull(menuIndex, title, content, withCountdown, 0, false);
    }

    public void resetMenuWithMask(int menuIndex, String title, String[] content,
            boolean withCountdown, int lm)
    {
        resetMenuFull(menuIndex, title, content, withCountdown, lm, false);
    }

    public void resetMenuFull(int menuIndex, String title, String[] content,
            boolean withCountdown, int lm, boolean paged)
    {
        // A recycled menu never loads the start-up logo or splash. loadImages releases them unless
        // this menu's flags still list them.
        imagesEnabled = false;
        // The third layout value is 3 when withCountdown is set and 0 otherwise.
        if (withCountdown)
        {
            setup(1, 2, 3);
        }
        else
        {
            setup(1, 2, 0);
        }
        this.title = title;
        showLabels = true;
        lockMask = lm;
        this.paged = paged;
        // set the visible rows count
        setPendingIndex(6);
        loadImages(menuIndex);
        // Items come before resetState, which sizes the reveal flags from them. layoutItems runs
        // last so positions follow the new labels.
        setItems(content);
        resetState();
        startTimer();
    }

    /**
     * Updates the items shown in the menu.
     * @param labels The menu item labels.
     */
    public void refreshItems(String[] labels)
    {
        // resetState clears the selection and both commands, so they are saved here and put back
        // afterwards. The old index is restored as it is, so labels should hold more items than
        // that index.
        countingDown = false;
        Command left = selectCommand;
        Command rightCmd = backCommand;
        int oldSelected = selectedIndex;
        setItems(labels);
        resetState();
        selectedIndex = oldSelected;
        // restore the commands cleared by the reset
        addCommand(left);
        addCommand(rightCmd);
        repaint();
        // make sure menu is painted on the screen
        serviceRepaints();
    }

    /**
     * Called when the menu screen is switched to another screen.
     */
    public void hideNotify()
    {
        // MicroEmulator also calls this after the menu is set current over itself, which a phone
        // does not: the timer of the menu still on screen keeps running.
        if (!isShown())
        {
            stopTimer();
        }
    }

    /**
     * Positions the specified menu item horizontally.
     * @param index Menu item index.
     * @return X position.
     */
    protected int measureWidth(int index)
    {
        // centres the item text, shifted right by 10 pixels
        return 64 - (font.charsWidth(items[index].toCharArray(), 0,
                items[index].length()) >> 1) + 10;
    }

    /**
     * Positions the specified menu item vertically.
     * @param index Menu item index.
     * @return Y position.
     */
    protected int measureHeight(int index)
    {
        // Fewer than six rows are centred in a 70-pixel band below y 29, and the centring uses the
        // bare font height without the 4-pixel gap. With a 12-pixel font, 3 items and index 1: 29
        // + 16 + 17 = 62.
        if (items.length < 6)
        {
            return 29
                    // offset from top + (index * item height)
                    + (index * (font.getHeight() + 4))
                    // offset to center the menu items vertically
                    + ((70 - items.length
                    * font.getHeight()) >> 1);
        }
        else
        {
            // With six or more rows, items start at y 29 with no centring. The paint code
            // subtracts the scroll offset.
            return 29
                    // offset from top + (index * item height)
                    + (index * (font.getHeight() + 4));
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void onFadeTick(int index)
    {
    }

    /**
     * Paints a frame of the start-up sequence.
     * @param g Graphics context.
     * @param index Frame index.
     */
    protected void drawFade(Graphics g, int index)
    {
        // Frames above 37 show the logo and frames 3 to 37 show the splash. From 37 down the logo
        // is no longer drawn, so it is dropped for the collector.
        if (index <= 37)
        {
            nokiaLogo = null;
            System.gc();
        }
        if (index <= 2)
        {
            // The splash is not drawn at 2 or below, so it is released as well. Frames 0 to 2
            // reveal the item text at random.
            splashImage = null;
            System.gc();
            paintFrame(g, index);
            g.setFont(font);
            // cc starts at 0, which is not in the colour table, so the first character always sets
            // its colour. Later setColor calls are skipped when the random pick repeats.
            int cc = 0;
            for (int i = 0; i < items.length; i++)
            {
                int x = itemWidths[i];
                for (int c = 0; c < items[i].length(); c++)
                {
                    int rc = colors[Math.abs(rng.nextInt()) % colors.length];
                    if (rc != cc)
                    {
                        g.setColor(rc);
                        cc = rc;
                    }
                    // Each hidden character has an even chance per frame to appear, and it stays
                    // revealed once set.
                    if (!revealed[i][c])
                    {
                        if (Math.abs(rng.nextInt()) % 2 == 0)
                        {
                            revealed[i][c] = true;
                        }
                    }
                    // When scrolling, rows scrollTop to scrollTop + visibleRows inclusive are
                    // drawn, which is visibleRows + 1 rows.
                    if (revealed[i][c]
                            // only on visible rows when scrolling menu
                            && (!pending || (i >= scrollOffset
                            && i <= pendingIndex
                            + scrollOffset)))
                    {
                        // itemYs hold unscrolled positions. Subtracting scrollTop rows of font
                        // height plus 4 matches the spacing used in getItemY.
                        g.drawChar(items[i].charAt(c), x,
                                itemHeights[i]
                                // menu item vertical position with scrolling
                                // offset if needed
                                - (pending ? (scrollOffset * (font.getHeight()
                                + 4)) : 0),
                                Graphics.TOP | Graphics.LEFT);
                    }
                    // The pen advances past hidden characters too, so each letter lands in its
                    // final place when it appears.
                    x += font.charWidth(items[i].charAt(c));
                }
            }

            return;
        }
        else if (index <= 37)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(splashImage, 64,
                    64, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(nokiaLogo, 64,
                    64,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Stops the current sound before handling a key press.
     * @param keyCode Key code.
     */
    public void keyPressed(int keyCode)
    {
        // A sound whose state is 0 is stopped before the key is handled.
        if (RogerMidlet.startSound != null)
        {
            // Any exception from the sound is swallowed, so the key still reaches the base class.
            try
            {
                if (RogerMidlet.startSound.getState() == 0)
                {
                    RogerMidlet.startSound.stop();
                }
            }
            catch (Exception e)
            {
            }
        }
        super.keyPressed(keyCode);
    }

    /**
     * Hides the menu.
     */
    protected void onTick()
    {
        stopTimer();
    }

    /**
     * Paints the background, the command labels and the scroll arrows.
     * @param g Graphics context.
     */
    protected void drawBackground(Graphics g)
    {
        // This repaints the whole background, so anything drawn earlier in the frame is covered.
        paintBackground(g);
        g.setColor(0);
        g.setFont(commandFont);
        if (selectCommand != null)
        {
            // Labels sit in the bottom corners of the 128-pixel screen and are truncated so both
            // fit.
            g.drawString(truncateLabel(selectCommand.getLabel()), 1, 127,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        if (backCommand != null)
        {
            g.drawString(truncateLabel(backCommand.getLabel()), 127, 127,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((closed || transitioning) && arrowsImage != null)
        {
            // when only one direction is possible, show one half of the arrows
            if (!closed)
            {
                // The arrows image is centred at x 74. With no upward scroll, only its left half
                // is left visible.
                g.setClip(64 - (arrowsImage.getWidth() >> 1) + 10,
                        128 - arrowsImage.getHeight(),
                        arrowsImage.getWidth() >> 1, arrowsImage.getHeight());
            }
            if (!transitioning)
            {
                // With no downward scroll, only the right half, starting at x 74, is shown.
                g.setClip(74, 128 - arrowsImage.getHeight(),
                        arrowsImage.getWidth() >> 1, arrowsImage.getHeight());
            }
            g.drawImage(arrowsImage, 74, 127,
                    Graphics.BOTTOM | Graphics.HCENTER);
            // The clip goes back to the whole 128 by 128 screen for later painting.
            g.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Paints a single menu item.
     * @param g Graphics context to be used for painting the item.
     * @param index Item index.
     */
    protected void drawItem(Graphics g, int index)
    {


        g.setFont(font);
        if (!pending || (index >= scrollOffset
                && index <= pendingIndex + scrollOffset))
        {
            // Four copies, offset one pixel left, right, down and up in a pale colour, form an
            // outline behind the main text.
            if (showLabels)
            {
                g.setColor(0xFFF0CD);
                g.drawString(items[index], itemWidths[index] + 1,
                        itemHeights[index]
                        - (pending ? (scrollOffset * (font.getHeight() + 4)) : 0),
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(items[index], itemWidths[index] - 1,
                        itemHeights[index]
                        - (pending ? (scrollOffset * (font.getHeight() + 4)) : 0),
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(items[index], itemWidths[index],
                        1 + itemHeights[index]
                        - (pending ? (scrollOffset * (font.getHeight() + 4)) : 0),
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(items[index], itemWidths[index],
                        -1 + itemHeights[index]
                        - (pending ? (scrollOffset * (font.getHeight() + 4)) : 0),
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // Locked?
        if ((lockMask & (1 << index)) != (1 << index))
        {
            // A clear bit for this index gives dark blue.
            g.setColor(0x000066);
        }
        else
        {
            // setColor ignores the top byte, so this draws 0x0266CE.
            g.setColor(0xFF0266CE);
        }

        // Draw the text.
        g.setFont(font);
        if (!pending || (index >= scrollOffset
                && index <= pendingIndex + scrollOffset))
        {
            g.drawString(items[index], itemWidths[index],
                    itemHeights[index]
                    - (pending ? (scrollOffset * (font.getHeight() + 4)) : 0),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void drawSelectedItem(Graphics g, int index)
    {
        // Paged menus draw the focused item like any other item, without a box.
        if (paged)
        {
            drawItem(g, index);
            return;
        }
        // A dark red box two pixels right of and below the white box acts as its shadow.
        g.setColor(0x660000);
        g.setFont(font);
        g.fillRect(16, (2 + itemHeights[index]
                // menu item vertical position with scrolling offset
                - (pending ? (scrollOffset * (font.getHeight() + 4)) : 0)) - 1,
                106, font.getHeight() + 2);
        g.setColor(0xFFFFFF);
        g.fillRect(14, (itemHeights[index]
                // menu item vertical position with scrolling offset
                - (pending ? (scrollOffset * (font.getHeight() + 4)) : 0)) - 1,
                106, font.getHeight() + 2);
        g.setColor(0);
        int x = itemWidths[index];
        for (int c = 0; c < items[index].length(); c++)
        {
            // Characters cycle red, green and blue by position, unlike the random colours used
            // during the reveal.
            g.setColor(colors[c % colors.length]);
            g.drawChar(items[index].charAt(c), x,
                    itemHeights[index]
                    // menu item vertical position with scrolling offset
                    - (pending ? (scrollOffset * (font.getHeight() + 4)) : 0),
                    Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(items[index].charAt(c));
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void onCountdownTick(int itemNo)
    {
    }

    /**
     * {@inheritDoc}
     */
    protected void drawCountdown(Graphics g, int frame)
    {
        // Frame 0 draws only the selected item. Later frames also draw the revealed characters of
        // the other items.
        paintBackground(g);
        g.setFont(font);
        for (int i = 0; i < items.length; i++)
        {
            // dim colour except for the selected item
            g.setColor((i != selectedIndex) ? 0x000066
                    : 0x000000);
            int x = itemWidths[i];
            for (int c = 0; c < items[i].length(); c++)
            {
                if (revealed[i][c])
                {
                    // Unselected items lose each revealed character with a one-in-three chance per
                    // frame. Nothing here reveals them again, so they fade out.
                    if (i != selectedIndex)
                    {
                        if (Math.abs(rng.nextInt()) % 3 == 0)
                        {
                            revealed[i][c] = false;
                        }
                    }
                }
                if (i == selectedIndex || (frame > 0 && revealed[i][c]
                        // only on visible rows when scrolling menu
                        && (!pending || (i >= scrollOffset
                        && i <= pendingIndex
                        + scrollOffset))))
                {
                    g.drawChar(items[i].charAt(c), x,
                            itemHeights[i]
                            // menu item vertical position with scrolling offset
                            - (pending ? (scrollOffset * (font.getHeight() + 4)) : 0),
                            Graphics.TOP | Graphics.LEFT);
                }
                x += font.charWidth(items[i].charAt(c));
            }
        }
    }

    /**
     * Resets the menu to the "original" state.
     */
    private void resetState()
    {
        // There is one flag array per item, sized to the item's length, and every flag starts
        // false.
        revealed = new boolean[items.length][];
        for (int i = items.length - 1; i >= 0; i--)
        {
            revealed[i] = new boolean[items[i].length()];
            for (int c = items[i].length() - 1; c >= 0; c--)
            {
                revealed[i][c] = false;
            }
        }

        // Commands and scroll state are cleared; the listener stays. Callers that keep their
        // commands must add them back afterwards.
        pendingCommand = null;
        backCommand = null;
        selectCommand = null;
        moveCommand = null;
        transitioning = false;
        closed = false;
        scrollOffset = 0;

        // Starting from 0, moveSelection may step past item 0, depending on its lock bit.
        selectedIndex = 0;
        onItemScrolled(false);
    }

    /**
     * Paints the menu background.
     * @param g Graphics context to be used for painting the menu.
     */
    public final void paintBackground(Graphics g)
    {
        paintFrame(g, 0);
    }

    /**
     * index is not used, so every frame paints the same background for the 128 by 128 screen.
     */
    public final void paintFrame(Graphics g, int index)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 128);


        g.setColor(0xB9C4D8);
        g.fillRoundRect(16, 21, 168, 128, 90, 90);

        g.setColor(0x2696DE);
        g.fillRect(0, 112, 17, 16);
        g.setColor(0xB9C4D8);
        g.fillRoundRect(-5, 102, 22, 18, 15, 15);
        g.setColor(0x2696DE);
        g.fillRoundRect(17, 22, 168, 168, 90, 90);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(-6, 102, 22, 18, 15, 15);

        // uiBackground is drawn only when bumperImage is loaded.
        if (bumperImage != null)
        {
            g.drawImage(bumperImage, 0, 113, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(uiBackground, 1, 3, Graphics.TOP | Graphics.LEFT);
        }

        // Show the title at the top in grey then black.
        g.setFont(titleFont);
        // A grey copy two pixels right and one pixel down shadows the black title.
        g.setColor(0xCCCCCC);
        g.drawString(title, 76, 5,
                Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x000000);
        g.drawString(title, 74, 4,
                Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * Releases the images.
     */
    public final void releaseImages()
    {
        splashImage = null;
        nokiaLogo = null;
        System.gc();
    }

    /**
     * Releases the images.
     */
    public final void releaseImagesOnHide()
    {
        splashImage = null;
        nokiaLogo = null;
        System.gc();
    }

    /**
     * Loads the images needed for the menu.
     * @param item Menu index.
     */
    private final void loadImages(int item)
    {
        // Bit i of itemFlags[item] selects imageNames[i]. 0x1F loads all five images, while 0x1C
        // loads only uibg, arrows and uiBumper. item must be 0 to 3.
        int index = 0;
        // i runs 1, 2, 4, 8, 16 while index runs 0 to 4.
        for (int i = 1; i < (1 << imageNames.length); i <<= 1, index++)
        {
            if ((itemFlags[item] & i) == i)
            {
                switch (index)
                {
                    case 0:
                        // The start-up images load only when the menu was built as a scroller.
                        if (nokiaLogo == null && imagesEnabled)
                        {
                            // loadImage returns null on any failure, so every image field may stay
                            // null.
                            nokiaLogo = ResourceLoader.loadImage(
                                    imageNames[index]);
                        }
                        break;
                    case 1:
                        if (splashImage == null && imagesEnabled)
                        {
                            splashImage = ResourceLoader.loadImage(
                                    imageNames[index]);
                        }
                        break;
                    case 2:
                        // Background, arrows and bumper are kept once loaded and are never
                        // released here.
                        if (bumperImage == null)
                        {
                            uiBackground = ResourceLoader.loadImage(
                                    imageNames[index]);
                        }
                        break;
                    case 3:
                        if (arrowsImage == null)
                        {
                            arrowsImage = ResourceLoader.loadImage(
                                    imageNames[index]);
                        }
                        break;
                    case 4:
                        if (bumperImage == null)
                        {
                            bumperImage = ResourceLoader.loadImage(
                                    imageNames[index]);
                        }
                        break;
                }
            }
            else
            {
                // Cleared bits release only the logo and the splash.
                switch (index)
                {
                    case 0:
                        nokiaLogo = null;
                        break;
                    case 1:
                        splashImage = null;
                        break;
                }
            }
        }
    }

    /**
     * Moves the menu focus up or down.
     * @param up Set to <code>true</code> to move up.
     */
    public void onItemScrolled(boolean up)
    {
        // Paged menus scroll a row instead of moving the selection.
        if (paged)
        {
            scrollPage(up);
            refreshScrollState();
            return;
        }

        // The selection moves only while the current item's bit is set. Moving up from 0 wraps to
        // the last item.
        if ((lockMask & (1 << selectedIndex)) == (1 << selectedIndex))
        {

            if (up)
            {
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = items.length - 1;
                }
            }
            else
            {
                selectedIndex++;
                if (selectedIndex >= items.length - 1)
                {
                    selectedIndex = 0;
                }
            }
        }
        refreshScrollState();
    }

    /**
     * Scrolls the page by one row.
     * @param up Set to <code>true</code> to move up.
     */
    public void scrollPage(boolean up)
    {
        // vertical scrolling of the form
        if (up)
        {
            if (closed)
            {
                scrollOffset--;
            }
        }
        else if (transitioning)
        {
            scrollOffset++;
        }
    }

    /**
     * Updates the scroll indicators.
     */
    public void updateScrollIndicators()
    {
        // With 10 items and 6 visible rows, scrolling down is allowed while scrollTop is below 3.
        closed = scrollOffset != 0;
        transitioning = scrollOffset < items.length - 1 - pendingIndex;
    }

    /**
     * Updates the scroll indicators.
     */
    public void refreshScrollState()
    {
        if (paged)
        {
            updateScrollIndicators();
            return;
        }

        // update scrolling (i.e. drawing up/down arrows)
        closed = scrollOffset != 0;
        // This is the same bound as in updateScrollIndicators, written the other way round.
        transitioning = scrollOffset + pendingIndex
                < items.length - 1;
    }

    /**
     * Moves the cursor state.
     * @param down Set to <code>true</code> to move down.
     */
    public void onItemChanged(boolean down)
    {
        if (!paged)
        {

            // Moving up from item 0, or from item 1 when item 0's bit is set, jumps back to the
            // top.
            if ((selectedIndex == 0 && !down) || (selectedIndex == 1 && (lockMask & 1)
                    == 1))
            {
                scrollOffset = 0;
                refreshScrollState();
            }
            else if ((items != null)
                    && (selectedIndex == (items.length - 1))
                    && pendingIndex < items.length - 1
                    && (down))
            {
                // Moving down on the last item jumps to the last page: 10 items and 6 visible rows
                // give scrollTop 3.
                scrollOffset = items.length - 1 - pendingIndex;
                refreshScrollState();
            }
            else if (!down && selectedIndex > pendingIndex
                    && pendingIndex + scrollOffset < items.length - 1)
            {
                // menu scrolling down
                scrollOffset++;
                refreshScrollState();
            }
            else if (down && selectedIndex < scrollOffset)
            {
                // menu scrolling up
                scrollOffset--;
                refreshScrollState();
            }
        }
    }

    /** 
     * Truncates a run of text.
     * @param label Text to be truncated
     * @return Truncated text.
     */
    public String truncateLabel(String label)
    {
        // Null labels pass through unchanged.
        if (label == null)
        {
            return null;
        }
        // 59 pixels is under half the 128-pixel width, so the left and right labels do not meet.
        int truncate = 59;
        if (commandFont.stringWidth(label) >= truncate)
        {
            int end = truncate - commandFont.stringWidth("...");
            // At least one character is always dropped. The loop stops at length 0, which leaves
            // just the ellipsis.
            int len = label.length() - 1;
            while (len > 0 && commandFont.substringWidth(label, 0, len) >= end)
            {
                len--;
            }
            label = label.substring(0, len) + "...";
        }
        return label;
    }
}
