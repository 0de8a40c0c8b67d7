/*
 * Draws and drives a 176x220 menu canvas for the midlet in one of several modes picked by a
 * setter: label lists (0, 2), three-column tables (1), scrolling pages of images and wrapped text
 * (3), multi-tap text entry (4) and a two-stage splash (5 then 6). Each setter stores its content
 * in shared fields and restarts a TimerTicker whose run() advances the intro, hold and
 * cursor-blink state and then repaints. paint() reads those same fields to draw the soft-key
 * labels and the body of the current mode. Key releases move the selection, scroll or edit the
 * text buffer, and report choices to the midlet as select or back commands through its
 * CommandListener.
 */
package com.bradetro.j2me.francis;

import com.bradetro.j2me.ui.GameCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas implements Runnable {
    /**
     * Kept typed as FrancisMidlet so loadImages can reach its game's packed resources and
     * showMainMenu can be called; listener holds the same object as a CommandListener.
     */
    public FrancisMidlet midlet3;

    /**
     * Read by the constructor to build selectCommand and backCommand, so both labels must be
     * assigned before any MenuScreen is created.
     */
    public static String selectLabel;
    public static String backLabel;

    /**
     * When set, a release of key 13 only restores savedDisplayable on the Display and returns,
     * before any menu handling runs.
     */
    public boolean dialogShown = false;

    // Characters cycled through by each numeric key during text entry
    public static final char[][] keyChars = {
        {' '},
        {'.'},
        {'A', 'B', 'C'},
        {'D', 'E', 'F'},
        {'G', 'H', 'I'},
        {'J', 'K', 'L'},
        {'M', 'N', 'O'},
        {'P', 'Q', 'R', 'S'},
        {'T', 'U', 'V'},
        {'W', 'X', 'Y', 'Z'}
    };
    /**
     * paint() draws nothing while this is null, so stopTicker also stops all drawing until
     * restartTicker runs again.
     */
    public com.bradetro.j2me.ui.TimerTicker ticker;
    /**
     * Ticks left in the current fade-in; run() lowers it by one per tick while fadingIn is set,
     * and paint() clears fadingIn once it reaches zero.
     */
    public int introTicks = 0;
    /**
     * Ticks left before pendingCommand is sent; run() lowers it by one per tick while holding is
     * set.
     */
    public int holdTicks = 0;
    /**
     * Number of ticks a selection is held before its command fires; zero (the starting value)
     * sends the command at once, and setItems and setTable set it to 2.
     */
    public int holdDuration = 0;
    /**
     * Starts at -48 and run() adds 24 per intro or hold tick, so it reaches 0 after the two ticks
     * that the list setters allow.
     */
    public int scrollOffset;
    /**
     * Vertical pixel offset added to every row or page item; lists keep it at -topIndex * 21,
     * pages move it in steps of 22.
     */
    public int scrollY;
    /**
     * Selects the layout: 0 and 2 draw labels, 1 draws the columns table, 3 pages, 4 text entry, 5
     * the first splash image and 6 the second.
     */
    public int mode;
    /**
     * Set by drawPages when an item did not fit above y 198; it both shows the lower scroll
     * indicator and is the only condition under which the down key scrolls a page.
     */
    public boolean overflow;
    /**
     * Time at which blinkOn next toggles; restartTicker resets it to the current time.
     */
    public long blinkTime;
    public int itemCount;
    /**
     * Number of 21-pixel rows shown at once; six minus the rows taken by the icon and title
     * header.
     */
    public int visibleRows;
    public Image[] icons;
    /**
     * Screen y of row topIndex; 46 plus any header height.
     */
    public int listTop;
    public String title;
    public Font listFont;
    public Font labelFont;
    public String topText;
    public String bottomText;
    /**
     * Index of the first visible row; scrollToSelection keeps selected within topIndex to topIndex
     * + visibleRows - 1.
     */
    public int topIndex;
    public String[][] columns;
    public String[] labels;
    /**
     * One flag per entry, or null when every entry is selectable; its length is used as the entry
     * count when skipping disabled rows.
     */
    public boolean[] enabled;
    /**
     * Index of the highlighted entry, or -1 when skipDisabledItems found no enabled entry.
     */
    public int selected;
    /**
     * Each page is an array of Image or String items, with a matching pageFlags anchor and
     * optional pageColors value per item.
     */
    public Object[][] pages;
    public int[][] pageFlags;
    public int[][] pageColors;
    public int pageIndex;
    /**
     * One char per slot; a zero char marks an empty slot, which drawTextEntry leaves blank and the
     * key handlers treat as unfilled.
     */
    public char[] textBuffer;
    /**
     * Index 0 is the top label when the last slot is filled (confirm then sends select), index 1
     * when a filled slot is not the last.
     */
    public String[] leftLabels = new String[2];
    /**
     * Index 0 is the bottom label while the buffer is empty at slot 0 (back then sends
     * backCommand), index 1 once the cursor slot is filled.
     */
    public String[] rightLabels = new String[2];
    public int cursorPos;
    /**
     * Time of the last digit press, or -1 when no multi-tap letter is waiting; updateTextPrompt
     * commits the letter two seconds after it.
     */
    public long lastKeyTime;
    /**
     * Digit whose letters are being cycled in the cursor slot, or -1 when none is pending.
     */
    public int pendingKey;
    /**
     * Position within keyChars[pendingKey] of the letter now in the cursor slot.
     */
    public int keyCycle;
    /**
     * Index 0 is the first splash and index 1 the second; left null unless the constructor was
     * asked for a splash.
     */
    public Image[] splashImages;
    private Image scrollIndicator;
    /**
     * Set while a selection waits out holdTicks; in the shown code it is cleared only by
     * showNotify and the setters, not when the command fires.
     */
    public boolean holding;
    public CommandListener listener;
    public Command selectCommand;
    public Command backCommand;
    /**
     * Command sent by run() once holdTicks runs out during a hold, then cleared so it fires once.
     */
    public Command pendingCommand;
    /**
     * Toggled by run(); the text cursor is drawn only while this is false.
     */
    public boolean blinkOn;
    /**
     * True while an intro countdown runs; paint() then draws only the splash, and key releases
     * skip the intro instead of acting on the menu.
     */
    public boolean fadingIn;
    /**
     * Displayable put back on the Display when key 13 dismisses the dialog.
     */
    public Displayable savedDisplayable;

    /**
     * Starts in splash mode 5 with a 50-tick intro. Fonts use face 64, style 1 and size 0, which
     * are MIDP's proportional, bold and medium constants. The select command uses type 4 (OK) and
     * the back command type 2 (BACK). Images load here, but nothing ticks until a setter or
     * showNotify calls restartTicker.
     */
    public MenuScreen(FrancisMidlet midlet, Display display, boolean withSplash) {
        super(midlet);
        this.midlet3 = midlet;
        this.fadingIn = true;
        this.introTicks = 50;
        this.mode = 5;
        this.listener = midlet;
        this.selectCommand = new Command(selectLabel, 4, 1);
        this.backCommand = new Command(backLabel, 2, 1);
        this.labelFont = Font.getFont(64, 1, 0);
        this.listFont = Font.getFont(64, 1, 0);
        this.loadImages(withSplash);
    }

    /**
     * Same as setItemsEnabled with every entry enabled.
     */
    public final void setItems(String[] labels, String title, Image[] icons, int itemCount, String topText, String bottomText, String disabledText, int mode) {
        this.setItemsEnabled(labels, title, icons, itemCount, topText, bottomText, disabledText, mode, null);
    }

    /**
     * Lays out a label list. The header height is measured first, because it fixes both how many
     * 21-pixel rows fit and where row 0 starts. Then the selection moves to the first enabled
     * entry and the list scrolls to show it. Example: an icon 30 pixels high and no title give a
     * header of 35 and listTop 81, and visibleRows is 6 minus Vec3.divRound(35, 21). A two-tick
     * fade is then started.
     */
    public final void setItemsEnabled(String[] labels, String title, Image[] icons, int itemCount, String topText, String bottomText, String disabledText, int mode, boolean[] enabled) {
        int headerHeight = 0;
        this.labels = labels;
        this.selected = 0;
        this.enabled = enabled;
        this.columns = (String[][]) null;
        this.itemCount = itemCount;
        this.mode = mode;
        this.icons = null;
        // The old icon array is dropped and collected before the new one is kept, so both sets are
        // not held in memory at once.
        System.gc();
        this.icons = icons;
        if (this.icons != null) {
            headerHeight += this.icons[0].getHeight() + 5;
        }
        this.title = title;
        if (this.title != null) {
            // With a null Graphics, drawWrappedText only measures, returning the wrapped title
            // height within a 144x152 box, or -1 if the title does not fit.
            headerHeight += drawWrappedText(null, this.title, 0, 0, 144, 152, this.listFont, 1, true, 20, 0, 0);
            headerHeight += 5;
        }
        this.visibleRows = 6 - com.bradetro.j2me.util.Vec3.divRound(headerHeight, 21);
        this.topText = truncateToWidth(topText, this.labelFont);
        this.bottomText = truncateToWidth(bottomText, this.labelFont);
        this.topIndex = 0;
        this.scrollY = 0;
        this.scrollOffset = -48;
        this.introTicks = 2;
        this.holdTicks = 2;
        this.holdDuration = 2;
        this.fadingIn = true;
        this.holding = false;
        this.listTop = 46 + headerHeight;
        // Moves selected from 0 to the first enabled entry (or -1 if none) before scrolling, so
        // the first highlighted row is selectable.
        this.skipDisabledItems(false);
        this.scrollToSelection(false);
        this.restartTicker();
    }

    /**
     * Lays out a three-column table in mode 1 with no icon or title header, so all six rows are
     * available from y 46; columns[0] sets the entry count when drawing and navigating.
     */
    public final void setTable(String[][] columns, int itemCount, String topText, String bottomText, String disabledText, boolean[] enabled) {
        this.columns = columns;
        this.selected = 0;
        this.enabled = enabled;
        this.labels = null;
        this.itemCount = itemCount;
        this.mode = 1;
        this.icons = null;
        this.title = null;
        if (topText == null) {
            this.topText = null;
        } else {
            this.topText = truncateToWidth(topText, this.labelFont);
        }
        this.bottomText = truncateToWidth(bottomText, this.labelFont);
        this.topIndex = 0;
        this.scrollY = 0;
        this.scrollOffset = -48;
        this.introTicks = 2;
        this.holdTicks = 2;
        this.holdDuration = 2;
        this.visibleRows = 6;
        this.fadingIn = true;
        this.holding = false;
        this.listTop = 46;
        this.skipDisabledItems(false);
        this.scrollToSelection(false);
        this.restartTicker();
    }

    /**
     * Shows paged content in mode 3 starting at page 0 and the top of the page, with no fade or
     * hold, so content is drawn on the first tick.
     */
    public final void setPages(Object[][] pages, int[][] pageFlags, int[][] pageColors, int itemCount, String topText, String bottomText, String disabledText) {
        this.itemCount = itemCount;
        this.mode = 3;
        this.pages = pages;
        this.pageFlags = pageFlags;
        this.pageColors = pageColors;
        this.pageIndex = 0;
        this.overflow = false;
        this.topText = truncateToWidth(topText, this.labelFont);
        this.bottomText = truncateToWidth(bottomText, this.labelFont);
        this.scrollY = 0;
        this.fadingIn = false;
        this.holding = false;
        this.holdTicks = 0;
        this.introTicks = 0;
        this.restartTicker();
    }

    /**
     * Starts text entry on a copy of buffer, so edits do not write into the caller's array. The
     * initial labels depend on the cursor: at slot 0 the top label is leftLabels[1] and the bottom
     * label rightLabels[0]; at the last slot they are leftLabels[0] and rightLabels[1]; elsewhere
     * leftLabels[1] and rightLabels[1]. updateTextPrompt replaces them on each tick from then on.
     */
    public final void setTextEntry(String title, char[] buffer, int itemCount, int cursorPos, String topText1, String topText2, String bottomText1, String bottomText2, String disabledText) {
        this.textBuffer = new char[buffer.length];
        System.arraycopy(buffer, 0, this.textBuffer, 0, buffer.length);
        this.title = title;
        this.itemCount = itemCount;
        this.cursorPos = cursorPos;
        this.mode = 4;
        this.leftLabels[0] = truncateToWidth(topText1, this.labelFont);
        this.leftLabels[1] = truncateToWidth(topText2, this.labelFont);
        this.rightLabels[0] = truncateToWidth(bottomText1, this.labelFont);
        this.rightLabels[1] = truncateToWidth(bottomText2, this.labelFont);
        if (this.cursorPos == 0) {
            this.topText = this.leftLabels[1];
            this.bottomText = this.rightLabels[0];
        } else if (this.cursorPos == this.textBuffer.length - 1) {
            this.topText = this.leftLabels[0];
            this.bottomText = this.rightLabels[1];
        } else {
            this.topText = this.leftLabels[1];
            this.bottomText = this.rightLabels[1];
        }
        // No multi-tap letter is pending at the start, so the first digit press writes into the
        // slot at cursorPos.
        this.pendingKey = -1;
        this.lastKeyTime = -1L;
        this.keyCycle = 0;
        this.scrollY = 0;
        this.fadingIn = false;
        this.holding = false;
        this.holdTicks = 0;
        this.introTicks = 0;
        this.restartTicker();
    }

    /**
     * Loads the shared images from the packed resource "/res/h" only while FrancisMidlet.backdrop
     * is still null. Indexes 0 to 9 and 11 fill the shared images and this screen's
     * scrollIndicator, and 10 and 12 fill the splash pair. Any exception is swallowed, leaving the
     * images set before it in place. Because backdrop is assigned first, a later failure still
     * leaves it set, so later calls skip the whole load.
     */
    public final void loadImages(boolean withSplash) {
        if (FrancisMidlet.backdrop == null) {
            try {
                byte[][] resources;
                FrancisMidlet.backdrop = Image.createImage((resources = this.midlet3.game.loadPackedResource("/res/h"))[11], 0, resources[11].length);
                FrancisMidlet.roadTile = Image.createImage(resources[0], 0, resources[0].length);
                FrancisMidlet.roadBottom = Image.createImage(resources[1], 0, resources[1].length);
                FrancisMidlet.roadTop = Image.createImage(resources[2], 0, resources[2].length);
                FrancisMidlet.logo = Image.createImage(resources[3], 0, resources[3].length);
                this.scrollIndicator = Image.createImage(resources[4], 0, resources[4].length);
                FrancisMidlet.trophyImage = Image.createImage(resources[5], 0, resources[5].length);
                FrancisMidlet.spareImage = Image.createImage(resources[6], 0, resources[6].length);
                FrancisMidlet.arrowImage = Image.createImage(resources[7], 0, resources[7].length);
                FrancisMidlet.bannerImage = Image.createImage(resources[8], 0, resources[8].length);
                FrancisMidlet.hudImage = Image.createImage(resources[9], 0, resources[9].length);
                if (withSplash) {
                    splashImages = new Image[2];
                    splashImages[0] = Image.createImage(resources[10], 0, resources[10].length);
                    splashImages[1] = Image.createImage(resources[12], 0, resources[12].length);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Drops this screen's splash, indicator and icon references and asks for a collection; the
     * shared images on FrancisMidlet are kept.
     */
    public final void releaseImages() {
        this.splashImages = null;
        this.scrollIndicator = null;
        this.icons = null;
        System.gc();
    }

    /**
     * Swaps the enabled flags and moves the current selection to an enabled entry. selected must
     * still be a valid index, because skipDisabledItems reads enabled[selected] first.
     */
    public final void setEnabled(boolean[] enabled) {
        this.enabled = enabled;
        this.skipDisabledItems(false);
        this.scrollToSelection(false);
    }

    /**
     * Draws nothing until the shared images exist and a ticker runs. During an intro only the
     * splash is drawn, and during a hold only the background. Otherwise it draws the soft-key
     * labels and then the body of the mode. Any Throwable from drawing is swallowed so the frame
     * just stops short.
     */
    public final void paint(Graphics graphics) {
        if (FrancisMidlet.backdrop == null || this.ticker == null) {
            return;
        }
        // The first splash fills the whole screen itself, so the backdrop is skipped only in mode
        // 5.
        if (mode != 5) {
            this.drawBackground(graphics);
        }
        try {
            if (this.fadingIn || this.holding) {
                if (this.fadingIn) {
                    this.drawSplash(graphics, this.introTicks);
                    // The intro ends here rather than in run(), so a splash stage advances only
                    // after a frame has been painted with introTicks at zero.
                    if (this.introTicks <= 0) {
                        this.fadingIn = false;
                    }
                }
            } else {
                int end;
                if (this.topText != null) {
                    graphics.setFont(this.labelFont);
                    // shadow of the label
                    graphics.setColor(7829367);
                    // Anchor 36 is BOTTOM|LEFT, so the label sits in the lower-left corner, with
                    // the shadow drawn one pixel right and down.
                    graphics.drawString(this.topText, 3, 219, 36);
                    // The top label is drawn in the shadow color when the selected entry is
                    // disabled or nothing is selectable.
                    if (this.enabled == null || (this.selected >= 0 && this.enabled[this.selected])) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(7829367);
                    }
                    graphics.drawString(this.topText, 2, 218, 36);
                }
                if (this.bottomText != null) {
                    graphics.setFont(this.labelFont);
                    // shadow of the label
                    graphics.setColor(7829367);
                    // Anchor 40 is BOTTOM|RIGHT, placing this label in the lower-right corner.
                    graphics.drawString(this.bottomText, 175, 219, 40);
                    graphics.setColor(0);
                    graphics.drawString(this.bottomText, 174, 218, 40);
                }
                if (this.mode == 3) {
                    this.drawPages(graphics, this.pageIndex);
                } else if (this.mode == 4) {
                    this.drawTextEntry(graphics);
                } else if (mode != 5 && mode != 6) {
                    // Only rows topIndex up to topIndex + visibleRows - 1 are drawn. Example: 10
                    // labels, topIndex 3 and 6 visible rows draw rows 3 to 8.
                    end = this.mode == 1 ? this.columns[0].length : this.labels.length;
                    if (end > this.topIndex + this.visibleRows) {
                        end = this.topIndex + this.visibleRows;
                    }
                    int titleY;
                    if (this.icons != null) {
                        // Anchor 17 is TOP|HCENTER, so the icon of the selected entry is drawn
                        // centred on x 22, just above the title.
                        graphics.drawImage(this.icons[this.selected], 22, 46, 17);
                    }
                    if (this.title != null) {
                        titleY = 46;
                        if (this.icons != null) {
                            titleY += this.icons[0].getHeight() + 1;
                        }
                        graphics.setColor(15658734);
                        drawWrappedText(graphics, this.title, 22, titleY, 144, 152, this.listFont, 1, true, 20, 15658734, 3355443);
                    }
                    this.overflow = false;
                    // Rows are clipped to the band from listTop down to y 198, which keeps partly
                    // scrolled rows off the header and the soft-key labels.
                    int clipHeight = 198 - this.listTop;
                    graphics.setClip(0, this.listTop, 176, clipHeight);
                    for (titleY = this.topIndex > 0 ? this.topIndex : 0; titleY < end; ++titleY) {
                        if (titleY != this.selected) {
                            this.drawItem(graphics, titleY, false);
                        } else {
                            this.drawSelectedItem(graphics, this.selected);
                        }
                    }
                    graphics.setClip(0, 0, 176, 220);
                    // An upper indicator appears when rows are hidden above and a lower one when
                    // rows remain below; the upper one goes through drawFrame with value 8.
                    if (this.labels != null || this.columns != null) {
                        if (this.topIndex > 0) {
                            drawFrame(graphics, this.scrollIndicator, 2, 40, 20, 8);
                        }
                        end = this.mode == 1 ? this.columns[0].length : this.labels.length;
                        if (this.topIndex + this.visibleRows < end) {
                            graphics.drawImage(this.scrollIndicator, 2, 174, 20);
                        }
                    }
                } else {
                    // Modes 5 and 6 reach this branch once their intro is over, holding the last
                    // splash frame on screen.
                    this.drawSplash(graphics, 0);
                }
            }
        } catch (Throwable t) {
        }
    }

    public final void drawBackground(Graphics graphics) {
        FrancisMidlet.paintBackground(graphics);
    }

    /**
     * Each row sits at listTop + index * 21 + scrollY. Since scrollY is -topIndex * 21, row
     * topIndex lands on listTop. Modes 0 and 2 draw one label, and every other mode draws the
     * three columns at x 20, 60 and 166; anchor 24 right-aligns the third column. Each string is
     * drawn first as a shadow one pixel right and down. Disabled rows use the shadow color unless
     * ignoreEnabled is set.
     */
    public final void drawItem(Graphics graphics, int index, boolean ignoreEnabled) {
        int y = this.listTop + index * 21 + this.scrollY;
        graphics.setFont(this.listFont);
        if (this.mode != 0 && this.mode != 2) {
            graphics.setColor(3355443);
            graphics.drawString(this.columns[0][index], 21, y + 1, 20);
            graphics.drawString(this.columns[1][index], 61, y + 1, 20);
            graphics.drawString(this.columns[2][index], 167, y + 1, 24);
            graphics.setColor(15658734);
            if (!ignoreEnabled && this.enabled != null && !this.enabled[index]) {
                graphics.setColor(7829367);
            }
            graphics.drawString(this.columns[0][index], 20, y, 20);
            graphics.drawString(this.columns[2][index], 166, y, 24);
            graphics.drawString(this.columns[1][index], 60, y, 20);
        } else {
            graphics.setColor(3355443);
            graphics.drawString(this.labels[index], 23, y + 1, 20);
            graphics.setColor(15658734);
            if (!ignoreEnabled && this.enabled != null && !this.enabled[index]) {
                graphics.setColor(7829367);
            }
            graphics.drawString(this.labels[index], 22, y, 20);
        }
    }

    /**
     * Draws a highlight bar one font height plus two pixels tall behind the row, with the trophy
     * image right-aligned at x 16 and vertically centred (anchor 10). In table mode the bar is
     * drawn only when a top label exists and the row is enabled; otherwise the row is drawn like
     * any other.
     */
    public final void drawSelectedItem(Graphics graphics, int index) {
        int y = this.listTop + index * 21 + this.scrollY;
        graphics.setFont(this.listFont);
        int width;
        int x;
        int j;
        int color;
        // Modes 0 and 2 highlight even a disabled row, drawing its label in the shadow color on
        // the bar.
        if (this.mode != 1) {
            x = this.listFont.stringWidth(this.labels[index]);
            width = 0;
            x = 0;
            int c = 16767488;
            int h = this.listFont.getHeight() + 2;
            graphics.setColor(c);
            graphics.fillRect(0, y - 1, 176, h);
            // fading edge of the highlight bar
            for (j = 176; j < 186; ++j) {
                graphics.setColor(c);
                graphics.drawLine(j, y - 1, j, y + h - 2);
                c -= 394496;
            }

            if (FrancisMidlet.trophyImage != null) {
                graphics.drawImage(FrancisMidlet.trophyImage, 16, y + (this.listFont.getHeight() >> 1), 10);
            }

            graphics.setColor(12367104);
            graphics.drawString(this.labels[index], 23, y + 1, 20);
            if (this.enabled != null && !this.enabled[index]) {
                graphics.setColor(7829367);
            } else {
                graphics.setColor(4473924);
            }

            graphics.drawString(this.labels[index], 22, y, 20);
        } else if (this.topText != null && (this.enabled == null || this.enabled[index])) {
            x = y - 1;
            width = 176;
            j = this.listFont.getHeight() + 2;
            color = 16772096;
            graphics.setColor(color);
            graphics.fillRect(0, x, width, j);

            for (int xi = 176; xi < 186; ++xi) {
                graphics.setColor(color);
                graphics.drawLine(xi, x, xi, x + j - 1);
                color -= 394496;
            }

            if (FrancisMidlet.trophyImage != null) {
                graphics.drawImage(FrancisMidlet.trophyImage, 16, y + (this.listFont.getHeight() >>  1), 10);
            }

            graphics.setColor(12367104);
            graphics.drawString(this.columns[0][index], 21, y + 1, 20);
            graphics.drawString(this.columns[1][index], 61, y + 1, 20);
            graphics.drawString(this.columns[2][index], 167, y + 1, 24);
            if (this.enabled != null && !this.enabled[index]) {
                graphics.setColor(7829367);
            } else {
                graphics.setColor(4473924);
            }

            graphics.drawString(this.columns[0][index], 20, y, 20);
            graphics.drawString(this.columns[2][index], 166, y, 24);
            graphics.drawString(this.columns[1][index], 60, y, 20);
        } else {
            this.drawItem(graphics, index, false);
        }
    }

    /**
     * Mode 5 fills the screen white and centres the first image on (88, 110). A missing first
     * image switches straight to mode 6. Mode 6 draws the second image top-centred at y 38 over
     * the backdrop, or repeats the first screen if the second is missing.
     */
    public final void drawSplash(Graphics graphics, int introTicks) {
        graphics.setFont(this.listFont);
        if (this.mode == 5 && this.splashImages != null) {
            if (this.splashImages[0] == null) {
                this.mode = 6;
                return;
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 220);
            graphics.drawImage(this.splashImages[0], 88, 110, 3);
        } else if (this.mode == 6 && this.splashImages != null) {
            if (this.splashImages[1] == null) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(this.splashImages[0], 88, 110, 3);
            } else {
                graphics.drawImage(this.splashImages[1], 88, 38, 17);
            }
        }
    }

    /**
     * Lays out the items of the current page top to bottom from y 46 plus scrollY. Each image gets
     * a five-pixel gap above and below it, and text one pixel below each block. Layout stops at
     * the first item that would pass y 198 and sets overflow, which enables scrolling down. The
     * clip keeps the band between y 46 and 198.
     */
    public final void drawPages(Graphics graphics, int pageIndex) {
        graphics.setFont(this.listFont);
        graphics.setClip(0, 46, 176, 152);
        Object[] items = this.pages[this.pageIndex];
        int[] flags = this.pageFlags[this.pageIndex];
        int[] colors = null;
        if (this.pageColors != null) {
            colors = this.pageColors[this.pageIndex];
        }

        int x;
        int anchor;
        int color;
        int align;
        // scrollY is zero or negative here, so scrolling down moves the items up past the top of
        // the clip.
        int y = 46 + this.scrollY;
        for (int index = 0; index < items.length; ++index) {
            anchor = flags[index];
            color = -1;
            if (colors != null) {
                color = colors[index];
            }

            // horizontal position follows the anchor's LEFT / RIGHT bits
            if ((anchor & 4) == 4) {
                x = 24;
            } else if ((anchor & 8) == 8) {
                x = 168;
            } else {
                x = 88;
            }
            int height;
            if (items[index] instanceof Image) {
                y += 5;
                if (color == -1) {
                    graphics.drawImage((Image) items[index], x, y, anchor);
                    height = ((Image) items[index]).getHeight();
                } else {
                    // With a color value present, the image is drawn through drawFrame with that
                    // value. When its low two bits are 1 or 3, the image's width is used as the
                    // height it takes on the page.
                    drawFrame(graphics, (Image) items[index], x, y, anchor, color);
                    align = color & 3;
                    if (align != 3 && align != 1) {
                        height = ((Image) items[index]).getHeight();
                    } else {
                        height = ((Image) items[index]).getWidth();
                    }
                }

                // The image has already been drawn by now, so an item that overflows still shows
                // partly inside the clip.
                if (y - 46 + height > 152) {
                    this.overflow = true;
                    break;
                }

                if (y + height > 198) {
                    this.overflow = true;
                    break;
                }

                y += height + 5;
            } else if (items[index] instanceof String) {


                // The text is wrapped to 144 pixels in whatever height remains above y 198; -1
                // means it did not all fit.
                if ((height = drawWrappedText(graphics, (String) items[index], x, y, 144, 198 - y, this.listFont, 1, true, anchor, color, 3355443)) == -1) {
                    this.overflow = true;
                    break;
                }

                if (y + height > 198) {
                    this.overflow = true;
                    break;
                }

                y += height + 1;
            }
        }

        graphics.setClip(0, 0, 176, 220);
        // A non-zero scrollY means content lies above, so the upper indicator is shown.
        if (this.scrollY != 0) {
            drawFrame(graphics, this.scrollIndicator, 2, 40, 20, 8);
        }

        if (this.overflow) {
            graphics.drawImage(this.scrollIndicator, 2, 174, 20);
        }

        // Page counter such as "2/5", right-aligned at x 126, drawn only when there is more than
        // one page.
        if (this.pages.length != 1) {
            graphics.setFont(this.listFont);
            graphics.drawString((this.pageIndex + 1) + "/" + this.pages.length, 126, 5, 24);
        }

    }

    /**
     * Draws the title centred at the top, then one underline per slot at x = 70 + i * 24, each 20
     * pixels wide. Filled characters are bottom-centred (anchor 33) over their slot at x = 80 + i
     * * 24. Example: slot 2 has its underline at x 118 and its character centred on x 128.
     */
    public final void drawTextEntry(Graphics graphics) {
        graphics.setColor(15658734);
        graphics.setFont(this.listFont);
        drawWrappedText(graphics, this.title, 88, 52, 144, 50, this.listFont, 1, true, 17, 15658734, 3355443);

        int x;
        int called;
        for(called = 0; called < this.textBuffer.length; ++called) {
            x = 70 + called * 24;
            int y = 0;
            graphics.setColor(3355443);
            graphics.fillRect(x + 1, 129 + y, 20, 3);
            graphics.setColor(15658734);
            graphics.fillRect(x, 128 + y, 20, 3);

        }

        for(called = 0; called < this.textBuffer.length; ++called) {
            if (this.textBuffer[called] != 0) {
                x = 80 + called * 24;
                graphics.setColor(3355443);
                graphics.drawChar(this.textBuffer[called], x + 1, 127, 33);
                graphics.setColor(15658734);
                graphics.drawChar(this.textBuffer[called], x, 126, 33);
            }
        }

        // blinking cursor
        if (!this.blinkOn) {
            // The cursor bar sits at the left edge of an empty slot and 18 pixels in on a filled
            // one, that is after its character.
            x = 70 + this.cursorPos * 24;
            if (this.textBuffer[this.cursorPos] != 0) {
                x += 18;
            }

            graphics.setColor(15658734);
            graphics.fillRect(x, 106, 2, 20);
        }

    }

    /**
     * Only navigation, select and text-editing keys auto-repeat by replaying them through
     * onKeyPressed; the other listed keys and any unknown key do nothing.
     */
    public final void onKeyRepeated(int key) {
        switch (key) {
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
                this.onKeyPressed(key);
            case 3:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
        }
    }

    /**
     * Key releases are the screen's input. Key 12 counts as select (19) outside text entry, and
     * key 13 sends the back command when one exists. In list modes, 2 or 17 move up and 8 or 18
     * move down, both wrapping. 5 or 19 select. While an intro or hold is running, a key only
     * skips the intro or leaves the second splash.
     */
    public final void onKeyReleased(int key) {
        if(dialogShown && key == 13) {
            dialogShown = false;
            Display.getDisplay(midlet3).setCurrent(savedDisplayable);
            return;
        }
        if (!this.fadingIn && !this.holding) {
            // Text entry handles every key itself, including 12 and 13, so the back command and
            // the select mapping below never apply in mode 4.
            if (this.mode == 4) {
                handleTextKey(key);
                return;
            }

            if (key == 12) {
                key = 19;
            }

            if (key == 13 && this.backCommand != null) {
                this.listener.commandAction(this.backCommand, this);
            } else {
                switch (this.mode) {
                    case 0:
                    case 1:
                    case 2:
                        // strings only tracks whether an entry array exists; with none, up and
                        // down leave selected unchanged but still run the scroll and skip steps.
                        int entryCount = 0;
                        String[] strings;
                        if (this.mode == 1) {
                            if ((strings = this.columns[0]) != null) {
                                entryCount = this.columns[0].length;
                            }
                        } else if ((strings = this.labels) != null) {
                            entryCount = this.labels.length;
                        }

                        switch (key) {
                            case 2:
                            case 17://Scrolling Up
                                if (strings != null) {
                                    this.selected = this.selected > 0 ? this.selected - 1 : entryCount - 1;
                                }

                                // Scrolling before the skip keeps the view tied to the entry just
                                // above. Example with 10 rows and 6 visible: moving up from 0
                                // wraps to 9 and topIndex becomes 4. If rows 8 and 9 are disabled
                                // the skip stops at 7, which is still visible, so topIndex stays
                                // 4. Scrolling only once would give topIndex 2.
                                this.scrollToSelection(true);
                                this.skipDisabledItems(true);
                                this.scrollToSelection(true);
                                break;
                            case 5:
                            case 19:
                                // In mode 2 every entry except index 2 sends select at once, with
                                // no enabled check and no hold.
                                if (this.mode == 2 && this.selected != 2) {
                                    this.listener.commandAction(this.selectCommand, this);
                                } else {
                                    // Nothing happens on select when the highlighted entry is
                                    // disabled or no entry is selectable.
                                    if (this.enabled != null && (this.selected < 0 || !this.enabled[this.selected])) {
                                        return;
                                    }

                                    // With a hold set, the command is queued and holding blocks
                                    // drawing and input while run() counts holdTicks down; with
                                    // holdDuration 2 it fires on the second tick.
                                    if (holdDuration > 0) {
                                        this.pendingCommand = this.selectCommand;
                                        this.holding = true;
                                        this.holdTicks = this.holdDuration;
                                        this.scrollOffset = -48;
                                        this.restartTicker();
                                    } else if (this.selectCommand != null && this.listener != null) {
                                        this.listener.commandAction(this.selectCommand, this);
                                    }
                                }
                                break;
                            case 8:
                            case 18://SCROLL DOWN
                                if (strings != null) {
                                    // Down wraps from the last entry back to 0, then runs the same
                                    // scroll, skip, scroll sequence in the forward direction.
                                    this.selected = this.selected < entryCount - 1 ? this.selected + 1 : 0;
                                }

                                this.scrollToSelection(false);
                                this.skipDisabledItems(false);
                                this.scrollToSelection(false);
                                break;
                        }
                        break;
                    case 3:
                        switch (key) {
                            case 2:
                            case 17:
                                // Pages scroll 22 pixels per press. Up works only while scrolled,
                                // and down only when the last paint reported overflow; clearing
                                // overflow here allows one step per paint.
                                if (this.scrollY != 0) {
                                    this.scrollY += 22;
                                }
                                break;
                            case 5:
                            case 19:
                                this.listener.commandAction(this.selectCommand, this);
                                break;
                            case 8:
                            case 18:
                                if (this.overflow) {
                                    this.scrollY -= 22;
                                    this.overflow = false;
                                }
                        }
                        break;
                    case 6:
                        // Selecting on the second splash after its intro stops the sound and opens
                        // the main menu.
                        if (key == 19 || key == 5) {
                            this.stopSound();
                            ((FrancisMidlet) this.listener).showMainMenu();
                        }
                }
            }
        } else {
            // A key during an intro ends it at once. During the first splash, the next tick then
            // starts the second splash.
            if (this.fadingIn) {
                this.fadingIn = false;
                this.introTicks = 0;
                requestRepaint();
                this.flushRepaints();
            }
            // Any key while the second splash is up leaves for the main menu, even during its
            // intro.
            if (mode == 6) {
                this.stopSound();
                ((FrancisMidlet) this.listener).showMainMenu();
                return;
            }
        }
    }

    /**
     * Touch input is ignored.
     */
    public final void pointerPressed(int x, int y) {
    }

    /**
     * Moves topIndex as little as needed to bring selected into view, then derives scrollY from
     * it. Example: 6 visible rows, topIndex 0, selected 8 give topIndex 3 and scrollY -63. With
     * selected -1 nothing changes. The direction flag is not used.
     */
    public final void scrollToSelection(boolean up) {
        if (this.selected == -1) {
            return;
        }

        if (this.selected < this.topIndex) {
            this.topIndex = this.selected;
        } else if (this.selected >= this.topIndex + this.visibleRows) {
            this.topIndex = this.selected - (this.visibleRows - 1);
        }

        this.scrollY = -this.topIndex * 21;
    }

    /**
     * Moves selected to the nearest enabled entry, searching backward when up is set and the
     * current entry is disabled, otherwise forward, and wrapping at both ends. At most
     * enabled.length steps are tried before selected becomes -1. Null flags leave the selection as
     * it is. selected must be a valid index on entry.
     */
    public final void skipDisabledItems(boolean up) {
        if (this.enabled != null) {
            if (up && !this.enabled[this.selected]) {
                for (int i = 0; i < this.enabled.length; ++i) {
                    if (this.enabled[this.selected]) {
                        return;
                    }

                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = this.enabled.length - 1;
                    }
                }
            } else {
                if (this.enabled[this.selected]) {
                    return;
                }

                for (int i = 0; i < this.enabled.length; ++i) {
                    if (this.enabled[this.selected]) {
                        return;
                    }

                    ++this.selected;
                    if (this.selected >= this.enabled.length) {
                        this.selected = 0;
                    }
                }
            }

            // no enabled entry found
            this.selected = -1;
        }
    }

    /**
     * Keys 0 to 9 type by multi-tap from keyChars. Repeating the pending digit cycles its letters
     * in place, wrapping, so 2, 2 gives 'B'. A different digit moves the cursor one slot right
     * (never past the last) and starts over there, so 2, 2, 3 gives "BD". Keys 0 and 1 have one
     * character each, so they are written and the cursor moves on at once.
     */
    public final void handleTextKey(int key) {
        if (key >= 0 && key <= 9) {
            key -= 0;

            this.lastKeyTime = System.currentTimeMillis();
            if (this.pendingKey != -1) {
                if (key == this.pendingKey) {
                    ++this.keyCycle;
                    if (this.keyCycle >= keyChars[this.pendingKey].length) {
                        this.keyCycle = 0;
                    }

                    this.textBuffer[this.cursorPos] = keyChars[this.pendingKey][this.keyCycle];
                } else {
                    // A different digit first commits the pending letter by moving right; at the
                    // last slot the cursor stays and the new letter overwrites it.
                    ++this.cursorPos;
                    if (this.cursorPos >= this.textBuffer.length) {
                        this.cursorPos = this.textBuffer.length - 1;
                    }

                    this.pendingKey = key;
                    this.keyCycle = 0;
                    this.textBuffer[this.cursorPos] = keyChars[this.pendingKey][this.keyCycle];
                }
            } else {
                this.pendingKey = key;
                this.keyCycle = 0;
                this.textBuffer[this.cursorPos] = keyChars[this.pendingKey][this.keyCycle];
                if (keyChars[this.pendingKey].length == 1) {
                    this.pendingKey = -1;
                    this.keyCycle = 0;
                    ++this.cursorPos;
                    if (this.cursorPos >= this.textBuffer.length) {
                        this.cursorPos = this.textBuffer.length - 1;
                    }
                }
            }
        } else {
            switch (key) {
                case 12:
                case 14:
                case 19:
                    // Confirm (12, 14 or 19) is ignored on an empty slot. On a filled last slot it
                    // sends select, and on any other filled slot it commits the letter and moves
                    // right.
                    if (this.textBuffer[this.cursorPos] != 0) {
                        if (this.cursorPos == this.textBuffer.length - 1) {
                            this.listener.commandAction(this.selectCommand, this);
                        } else {
                            this.lastKeyTime = -1L;
                            this.pendingKey = -1;
                            this.keyCycle = 0;
                            ++this.cursorPos;
                        }
                    }
                    break;
                case 13:
                    // Back (13) on an empty buffer at slot 0 sends the back command, but only if
                    // rightLabels[0] is set. Otherwise it erases like key 15.
                    if (this.cursorPos == 0 && this.textBuffer[this.cursorPos] == 0) {
                        if (this.rightLabels[0] != null) {
                            this.listener.commandAction(this.backCommand, this);
                        }
                    } else {
                        this.lastKeyTime = -1L;
                        this.pendingKey = -1;
                        this.keyCycle = 0;
                        // Erasing clears the cursor slot when it is filled; on an empty slot it
                        // first steps one slot left, so repeated presses delete backwards.
                        if (this.textBuffer[this.cursorPos] == 0 && this.cursorPos != 0) {
                            --this.cursorPos;
                        }

                        this.textBuffer[this.cursorPos] = 0;
                    }
                    break;
                // Key 15 always erases and never sends back.
                case 15:
                    this.lastKeyTime = -1L;
                    this.pendingKey = -1;
                    this.keyCycle = 0;
                    if (this.textBuffer[this.cursorPos] == 0 && this.cursorPos != 0) {
                        --this.cursorPos;
                    }

                    this.textBuffer[this.cursorPos] = 0;
                    break;
                // Key 16 commits the pending letter and moves right, but only from a filled slot
                // that is not the last one.
                case 16:
                    this.lastKeyTime = -1L;
                    this.pendingKey = -1;
                    this.keyCycle = 0;
                    if (this.cursorPos != this.textBuffer.length - 1 && this.textBuffer[this.cursorPos] != 0) {
                        ++this.cursorPos;
                    }
            }
        }
    }

    /**
     * On becoming visible any hold is cancelled. An unfinished intro restarts the ticker;
     * otherwise one frame is repainted with the current ticker.
     */
    public final void showNotify() {
        this.holdTicks = this.holdDuration;
        this.holding = false;
        if (this.introTicks > 0) {
            this.fadingIn = true;
            this.restartTicker();
        } else {
            requestRepaint();
            this.flushRepaints();
        }

    }

    /**
     * Synchronized with stopTicker so that two callers cannot each leave a ticker running; the old
     * one is stopped before the new one is built.
     */
    public final synchronized void restartTicker() {
        this.stopTicker();

        this.ticker = new com.bradetro.j2me.ui.TimerTicker(this, 70);
        this.blinkTime = System.currentTimeMillis();
    }

    public final synchronized void stopTicker() {
        if (this.ticker != null) {
            this.ticker.stop();


            this.ticker = null;
        }
    }

    /**
     * Runs on every ticker tick. It toggles the cursor blink, then advances the text prompt, the
     * splash stages or the intro and hold countdowns. It sends a queued command once its hold has
     * run out and always ends with a repaint. Any Throwable in the update is swallowed so the
     * repaint still happens.
     */
    public final void run() {
        try {
            // The cursor shows for 400 and hides for 125 time units. Each deadline is stepped from
            // the previous one, not from now, so after a stall it toggles once per tick until it
            // catches up.
            if (System.currentTimeMillis() > this.blinkTime) {
                if (this.blinkOn) {
                    this.blinkOn = false;
                    this.blinkTime += 400L;
                } else {
                    this.blinkOn = true;
                    this.blinkTime += 125L;
                }
            }

            if (this.mode == 4) {
                this.updateTextPrompt();
            } else if (!this.fadingIn && !this.holding) {
                // Once the first splash's intro is over, the second splash starts with its own
                // 50-tick intro and a sound. When that one ends, the next tick opens the main
                // menu.
                if (mode == 5) {
                    mode = 6;
                    introTicks = 50;
                    fadingIn = true;
                    playSound(0);
                } else if (mode == 6) {
                    ((FrancisMidlet) this.listener).showMainMenu();
                    System.gc();
                }
                if (mode != 5 && mode != 6) {
                }
            } else if (this.fadingIn) {
                --this.introTicks;
                this.scrollOffset += 24;
            } else {
                --this.holdTicks;
                this.scrollOffset += 24;
            }

            // holdTicks is checked after the countdown, so with holdTicks 2 the command fires on
            // the second tick of the hold.
            if (this.holdTicks <= 0 && this.holding && this.pendingCommand != null) {
                this.listener.commandAction(this.pendingCommand, this);
                this.pendingCommand = null;
            }
        } catch (Throwable ignored) {
        }
        requestRepaint();
        this.flushRepaints();
    }

    /**
     * Commits a pending multi-tap letter two seconds after the last digit, except in the last
     * slot, where the letter stays pending. It then picks the soft-key labels from the cursor
     * slot. The bottom label is back (rightLabels[0]) only when slot 0 is empty. The top label is
     * hidden on an empty slot, and is leftLabels[0] on a filled last slot, where confirm submits.
     */
    public final void updateTextPrompt() {
        long now;
        // a pending multi-tap letter is committed after two seconds
        if (this.lastKeyTime != -1L && this.textBuffer[this.cursorPos] != 0 && (now = System.currentTimeMillis()) - this.lastKeyTime > 2000L && this.cursorPos < this.textBuffer.length - 1) {
            ++this.cursorPos;
            this.lastKeyTime = -1L;
            this.pendingKey = -1;
            this.keyCycle = 0;
        }

        // On an empty slot past 0 the bottom label keeps whatever it showed before.
        if (this.cursorPos == 0 && this.textBuffer[this.cursorPos] == 0) {
            this.bottomText = this.rightLabels[0];
        } else if (this.textBuffer[this.cursorPos] != 0) {
            this.bottomText = this.rightLabels[1];
        }

        if (this.textBuffer[this.cursorPos] != 0) {
            if (this.cursorPos == this.textBuffer.length - 1) {
                this.topText = this.leftLabels[0];
            } else {
                this.topText = this.leftLabels[1];
            }
        } else {
            this.topText = null;
        }

    }

    /**
     * Wraps sString into lines of at most nWidth pixels within nHeight pixels. It returns the
     * height used without the trailing line spacing, or -1 if the text runs out of room. A null g
     * only measures. Example: a two-line string with font height 16 and spacing 1 returns 33. An
     * empty string returns one font height. An nHeight of zero or less returns -1 at once.
     */
    public static final int drawWrappedText(Graphics g, String sString, int nX, int nY, int nWidth, int nHeight, Font font, int newlineSpacing, boolean wordWrap, int hAlign, int textColor, int shadowColor) {
        int nLineY = 0;
        int fontHeight = font.getHeight();
        int i = 0;

        while (nLineY < nHeight) {
            int fW = 0;
            int lastSpaceIndex = 0;
            StringBuffer sLine = new StringBuffer("");

            // Characters are added until the width reaches nWidth, so the line holds one character
            // too many; the branches below take it back off.
            while (fW < nWidth && i < sString.length() && sString.charAt(i) != '\n') {
                sLine.append(sString.charAt(i));
                fW += font.charWidth(sString.charAt(i));
                if (sString.charAt(i) == 32) {
                    lastSpaceIndex = i;
                }

                ++i;
            }

            // The line stopped mid-text because it was too wide, not at a newline or the end of
            // the string.
            if (i < sString.length() && sString.charAt(i) != '\n') {
                // Without a usable space, or with wrapping off, the line is cut one character
                // short and that character starts the next line. A single character wider than
                // nWidth therefore never advances, and the call ends with -1.
                if (lastSpaceIndex <= 0 || !wordWrap) {
                    if (g != null) {
                        if (shadowColor != -1) {
                            g.setColor(shadowColor);
                            g.drawString(sLine.toString().substring(0, sLine.toString().length() - 1), nX + 1, nY + nLineY + 1, hAlign);
                        }

                        g.setColor(textColor);
                        g.drawString(sLine.toString().substring(0, sLine.toString().length() - 1), nX, nY + nLineY, hAlign);
                    }

                    --i;
                } else {
                    if (g != null) {
                        if (shadowColor != -1) {
                            g.setColor(shadowColor);
                            // Removing i - lastSpaceIndex characters cuts the line just before its
                            // last space; the next line starts after that space.
                            g.drawString(sLine.toString().substring(0, sLine.toString().length() - (i - lastSpaceIndex)), nX + 1, nY + nLineY + 1, hAlign);
                        }

                        g.setColor(textColor);
                        g.drawString(sLine.toString().substring(0, sLine.toString().length() - (i - lastSpaceIndex)), nX, nY + nLineY, hAlign);
                    }

                    i = lastSpaceIndex + 1;
                }
            } else {
                if (g != null) {
                    if (shadowColor != -1) {
                        g.setColor(shadowColor);
                        g.drawString(sLine.toString(), nX + 1, nY + nLineY + 1, hAlign);
                    }

                    g.setColor(textColor);
                    g.drawString(sLine.toString(), nX, nY + nLineY, hAlign);
                }

                // A newline ends the line and is skipped, so it is never drawn.
                if (i < sString.length() && sString.charAt(i) == '\n') {
                    ++i;
                }
            }

            nLineY += fontHeight;
            nLineY += newlineSpacing;
            if (i >= sString.length()) {
                return nLineY - newlineSpacing;
            }
        }

        // Reached when the lines already used fill nHeight before the text is done.
        return -1;
    }

    /**
     * Shortens a soft-key label to fit 80 pixels. A label of 80 pixels or wider keeps its longest
     * prefix narrower than 80 minus the width of "...", then gets "..." appended. If no prefix
     * fits, only "..." remains. Null passes through.
     */
    public static final String truncateToWidth(String s, Font f) {
        if (s == null) {
            return null;
        }
        int w = f.stringWidth(s), mw = 176-96;

        int curr = 0;
        int max_width = mw;
        if (w >= max_width) {
            max_width -= f.stringWidth("...");
            for (curr = s.length() - 1; curr > 0; curr--) {
                if (f.substringWidth(s, 0, curr) < max_width) {
                    break;
                }
            }
            s = s.substring(0, curr) + "...";
        }
        return s;
    }
}
