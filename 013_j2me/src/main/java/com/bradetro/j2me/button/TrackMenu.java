/*
 * Shows the menus, image grids, help pages and per-track stats pages of a 96x65 screen, with mode2
 * picking the page and super.mode picking how it is drawn (0 and 2 text lists, 1 image grid, 3
 * sliding stats page). The show methods (showTextMenu, showImageMenu, showPage, slideIn) set the
 * fade and countdown counters and the start offset, then call resetState and either start the
 * timer or repaint at once. The painting hooks then draw from those fields and from slideOffset,
 * which the step callbacks move frame by frame. Images live in static fields that loadImages fills
 * lazily whenever needsLoad is set, and releaseImages empties them.
 */
package com.bradetro.j2me.button;

import com.bradetro.j2me.menu.MenuCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kart Racing Menu System
 */
public class TrackMenu extends MenuCanvas {


    /**
     * Static, so every instance shares them. loadImages fills them and releaseImages sets them
     * back to null.
     */
    private static Image splashImage;
    private static Image logoImage;
    private static Image backgroundImage;
    private static Image controlImage;
    private static Image leftArrow;
    private static Image rightArrow;
    private static Image scrollArrows;
    public static Image carMarkImage;

    /**
     * Set by hideNotify, resetState and releaseImages and cleared by loadImages. Each painting
     * hook checks it first, so images reload on the next paint after any reset.
     */
    private boolean needsLoad = true;
    /**
     * Horizontal slide offset. Item text is drawn at twice this value, so the starting -60 puts
     * the text 120 px to the left, and ten fade steps of +6 bring it to 0.
     */
    private int slideOffset = -60;
    private boolean showingSplash = true;

    private ButtonMidlet midlet;

    /**
     * Copy of midlet.game.paused. While it is false on the main menu (mode2 0), item 0 is painted
     * white, left out of the list loops and skipped by onScroll.
     */
    public boolean trackLocked;

    /**
     * Page id. Pages 10 to 19 are track stats pages for track mode2 - 10; 20 to 26 and 3 get their
     * own softkeys and drawing in paintBackground.
     */
    public int mode2;

    /**
     * Grid images laid out two by two in 48x27 cells. Bit 0 of the index picks the column and bit
     * 1 picks the row.
     */
    private Image[] itemImages;
    /**
     * paintSelectedItem draws the scroll arrows only while this is true. Every assignment shown
     * sets it to false.
     */
    private boolean redrawNeeded;
    
    /**
     * Creates an image menu
     */
    public TrackMenu(ButtonMidlet midlet, int mode, String[] text, Image[] images) {
        super(text, 100, 7, 7);
	this.mode2 = mode;
        loadImages();
        showingSplash = false;
        MenuCanvas.scrollOffset = 0;
        this.midlet = midlet;
        selectedIndex = 0;
        // Mode 1 sends paintFade to the image-grid branch instead of the text list.
        super.mode = 1;
        // A null argument keeps whatever itemImages already holds, such as the four images
        // loadImages creates for pages 3 and 20.
        if (images != null) {
            this.itemImages = images;
        }
        redrawNeeded = false;
    }

    public TrackMenu(ButtonMidlet midlet, String[] text, int mode, boolean showSplash) {
        super(text, 100, showSplash ? 50 : 10, 10);
        this.mode2 = mode;
        MenuCanvas.scrollOffset = 0;
        this.showingSplash = showSplash;
        // Without a game, trackLocked stays false, which hides and skips item 0 of the main
        // menu.
        if (midlet.game != null) {
            trackLocked = midlet.game.paused;
        }
        // Page 20 starts with no fade animation.
        if (this.mode2 == 20) {
            fadeCount = 0;
            super.fading = false;
        }
        // Moves the selection forward past any item that cannot be selected, such as the hidden
        // item 0 of a locked main menu.
        onScroll(false);
        this.midlet = midlet;
        redrawNeeded = false;
    }

    
    /**
     * Runs when the canvas leaves the screen. It stops the timer and zeroes all animation counters
     * so the next show starts from a clean state, and it marks the images for reloading.
     */
    public void hideNotify() {
        stopTimer();
        
        needsLoad = true;
        super.fading = false;
        super.committed = false;
        fadeCount = 0;
        initialCountdown = 0;
        countdown = 0;
    }

    /**
     * Advances the fade animation by one frame.
     * @param frameNum
     */
    protected void onFadeStep(int frameNum) {
        // In list modes, frames above 10 keep the splash up, and later frames hide it and move the
        // text 6 px right each. In mode 3 the offset moves 19 px toward zero per frame, starting
        // from the ±96 that slideIn sets.
        if (super.mode == 0 || super.mode == 2) {
            if (frameNum > 10) {
                showingSplash = true;
            } else {
                showingSplash = false;
                this.slideOffset += 6;
            }
        } else if (super.mode == 3) {
            if (this.slideOffset < 0) {
                this.slideOffset += 19;
            } else {
                this.slideOffset -= 19;
            }
        }

    }

    protected void paintFade(Graphics g, int counterValue) {
        // Images may have been released since the last paint.
        if (needsLoad)
            loadImages();
        if (super.mode == 0 || super.mode == 2) {
            // The splash image shows while counterValue is below 35. After that, the logo is
            // centred at (48, 32) on a black screen for as long as showingSplash stays set.
            if (showingSplash && counterValue < 35) {
                drawHeader(g);
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            } else if (showingSplash) {
                g.setColor(0);
                g.fillRect(0, 0, 96, 65);
                g.drawImage(logoImage, 48, 32, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            drawHeader(g);

            g.setColor(0x0);

            g.setFont(titleFont);


            // An item is drawn only when both its own y and its scrolled y lie strictly between 0
            // and 50, which keeps it above the softkey row at y 55. Each step of selectedIndex
            // moves every item up 10 px and left 3 px.
            for (int i = super.items.length - 1; i >= 0; i--) {
                if (this.itemHeights[i] < 50
                        && this.itemHeights[i] > 0 && this.itemHeights[i]
                        - (selectedIndex * 10) < 50
                        && this.itemHeights[i] - (selectedIndex * 10) > 0 &&
                        // on the main menu, skip the first item unless
                        // trackLocked is set
                        ((this.mode2 != 0) || (this.trackLocked) || (i != 0))) {
                    g.drawChars(super.items[i].toCharArray(), 0,
                            super.items[i].length(), itemWidths[i]
                                    - (slideOffset << 1) - (selectedIndex * 3), this.itemHeights[i]
                                    - (selectedIndex * 10), Graphics.TOP
                                    | Graphics.LEFT);
                }
            }
        } else {
            if (this.mode2 == 3 || this.mode2 == 23
                    || this.mode2 == 22) {
                // The header is drawn only on the first frame (counterValue 7), because
                // paintBackground skips it for pages 22 and 23.
                if ((this.mode2 == 23 || this.mode2 == 22)
                        && counterValue == 7) {
                    drawHeader(g);
                }
                // Picks one grid cell per frame, counting down. counterValue 7 or 6 gives cell 0,
                // 5 or 4 cell 1, 3 or 2 cell 2, and 1 or 0 cell 3. For example, cell 3 lands at x
                // 46, y 27.
                int i = 3 - (counterValue >> 1);
                g.drawImage(itemImages[i], (-2) + (((i & 1) == 1) ? 48 : 0),
                        0 + ((i >> 1 > 0) ? 27 : 0), Graphics.TOP
                                | Graphics.LEFT);

                if (this.mode2 == 23
                        || this.mode2 == 22) {

                    g.setColor(0x0);
                    g.setFont(titleFont);
                    // The label is centred 24 px into its cell, with its bottom edge at y 29 in
                    // the top row or y 56 in the bottom row.
                    g.drawString(super.items[i], 24 + (((i & 1) == 1) ? 48 : 0),
                            -3 + 32 + ((i >> 1 > 0) ? 27 : 0), Graphics.HCENTER
                                    | Graphics.BOTTOM);

                }
                if (this.mode2 == 23) {
                	
                	// Champion or No Champion message
                	if (this.midlet.raceIndex == 7) {
                    	String message = "Game Over";
                    	if (ButtonMidlet.rankOrder[0] == this.midlet.game.localIndex) {
                    		message = "Congratulations!";
                    	}
                        RaceCanvas.drawBanner(g, message, message);
                	}
                }
            } else if (super.mode == 3) {
                drawRaceStats(g);
            }
        }
    }

    /**
     * Once the animation has finished, the offset snaps to 0, which drawRaceStats needs before it
     * draws its arrows, and the timer stops.
     */
    protected void onIdleTick() {
        if (needsLoad) {
            loadImages();
        }
        this.slideOffset = 0;
        stopTimer();
    }

    /**
     * The per-index steps of 3 here and 10 in itemHeight match the per-selection shifts used when
     * painting. So, as long as the item positions come from these methods, the selected item stays
     * at x 20, y 15.
     */
    protected int itemWidth(int index) {
        return 20 + index * 3;
    }

    protected int itemHeight(int index) {
        return 15 + (index * 10);
    }

    protected void paintBackground(Graphics g) {
        if (needsLoad)
            loadImages();
        // Pages 22 and 23 draw their header from paintFade instead.
        if (this.mode2 != 23 && this.mode2 != 22) {
            drawHeader(g);
        }
        g.setColor(0x0);

        g.setFont(titleFont);

        // Left softkey label. Pages 3, 6 and 8 have none.
        switch (mode2) {
            case 3:
            case 6:
            case 8:
                break;
            case 20:
            case 22:
            case 23:
            case 26:

                g.drawString("OK", 0, 55, Graphics.TOP
                        | Graphics.LEFT);
                break;
            case 24:
            case 25:

                g
                        .drawString("Next", 0, 55, Graphics.TOP
                                | Graphics.LEFT);
                break;
            default:

                g.drawString("Select", 0, 55, Graphics.TOP
                        | Graphics.LEFT);
                break;
        }
        // Right softkey label. Page 5 shows Cancel only when the sound or shake setting differs
        // from the midlet's saved value; the listed pages have no right key.
        if (this.mode2 == 0) {
            g.drawString("Exit", 96, 55, Graphics.TOP
                    | Graphics.RIGHT);
        } else if (mode2 == 5
                && ((midlet.savedShake != RaceCanvas.vibrationEnabled)
                || (midlet.savedSound != midlet.game.soundEnabled))) {
            g.drawString("Cancel", 96, 55, Graphics.TOP
                    | Graphics.RIGHT);
        } else if (mode2 != 20
                && mode2 != 23
                && mode2 != 22
                && mode2 != 21
                && mode2 != 3) {
            g.drawString("Back", 96, 55, Graphics.TOP
                    | Graphics.RIGHT);
        }
        // Page 20 shows the local racer's image and joins all items, separated by spaces, into one
        // wrapped text block that starts 3 px below item 0's height.
        if (mode2 == 20) {
            g.drawImage(itemImages[midlet.game.localIndex], 0, 0, Graphics.TOP
                    | Graphics.LEFT);

            StringBuffer text = new StringBuffer();
            for (int i = 0; i < super.items.length; i++) {
                text.append(super.items[i]);
                text.append(" ");
            }
            drawWrappedText(g, text.toString(), 2, this.itemHeights[0] + 3, 92, 50
                    - (this.itemHeights[0] + 3), titleFont, 2, true);
        } else if (mode2 >= 10 && mode2 < 20) {
            drawRaceStats(g);
        } else {

            g.setColor(0x0);
            g.setFont(titleFont);
            switch (mode2) {
                case 3:
                    g.setColor(0x0);
                    // Fills the selected cell black before the images are drawn over it, using the
                    // same bit layout as the cells.
                    g.fillRect((selectedIndex & 1) == 1 ? 48 : 0,
                            ((selectedIndex >> 1) > 0) ? 27
                                    : 0, 48, 27);
                    for (int i = 0; i < itemImages.length; i++) {
                        g.drawImage(itemImages[i], (-2) + (((i & 1) == 1) ? 48 : 0), 
                                ((i >> 1) > 0) ? 27
                                        : 0,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(0);
                    break;
                case 6:
                    g.drawImage(controlImage, 10, 0, Graphics.TOP
                            | Graphics.LEFT);
                    break;
                case 8:
                    drawWrappedText(
                            g,
                            "Kart Racing \u00a9 Copyright Example Games 2003", 1, 2, 95, 50,
                            titleFont, 0, true);
                    break;
                case 21:
                    g.drawString("Try again?", 10, 5, Graphics.TOP
                            | Graphics.LEFT);
                    break;
                case 24:
                    drawWrappedText(
                            g,
                            "Cup - Win the most points over 8 races.\n\n"
                                    + "Quick Race - A single, one-off race.\n\n"
                                    + "Time Trial - Try and beat the best time for a track.",
                            1, 2, 95, 50, titleFont, 0, true);
                    break;
                case 25:
                    drawWrappedText(g,
                            "Finish first and beat best times to unlock new tracks!",
                            1, 2, 95, 50, titleFont, 0, true);
                    break;
                case 26:
                    drawWrappedText(
                            g,
                            "Pick up turbo and oil slick power-ups to gain the advantage over your opponents.",
                            1, 2, 95, 50, titleFont, 0, true);
                    break;
            }

        }

        // Scroll arrows for help pages 24 to 26 and page 20. The outer test needs either more text
        // or a nonzero scroll offset, so at most one of the two half-image clips below applies.
        // The left half is drawn alone at the top, and the right half alone when no text remains.
        if (scrollArrows != null
                && ((this.mode2 >= 24
                        && this.mode2 <= 26) || this.mode2 == 20)
                && (MenuCanvas.hasMoreText || MenuCanvas.scrollOffset > 0)) {
            if (MenuCanvas.scrollOffset <= 0)
                g.setClip(48 - (scrollArrows.getWidth() >> 1), 65
                        - scrollArrows.getHeight(), scrollArrows.getWidth() >> 1,
                        scrollArrows.getHeight());

            if (!MenuCanvas.hasMoreText)
                g.setClip(48, 65 - scrollArrows.getHeight(),
                        scrollArrows.getWidth() >> 1, scrollArrows.getHeight());

            g.drawImage(scrollArrows, 48, 64, Graphics.BOTTOM
                    | Graphics.HCENTER);
            // Restores the full-screen clip for the later drawing.
            g.setClip(0, 0, 96, 65);
        }
    }

    protected void paintItem(Graphics g, int itemIndex) {
        // Page 20 draws its items as one wrapped block in paintBackground.
        if (this.mode2 == 20)
            return;
        if ((super.mode == 0 || super.mode == 2)) {

            // The locked item 0 is painted white, the same colour drawHeader fills the screen with
            // when no background image is loaded.
            if (this.mode2 == 0 && this.trackLocked == false && itemIndex == 0) {
                g.setColor(0xffffff);
            } else
                g.setColor(0x000000);
            if (this.itemHeights[itemIndex] - (selectedIndex * 10) < 50
                    && this.itemHeights[itemIndex] - (selectedIndex * 10) > 0) {
                g.setFont(titleFont);

                if (this.mode2 != 21) {
                    g.drawString(super.items[itemIndex], itemWidths[itemIndex]
                            - (selectedIndex * 3), this.itemHeights[itemIndex]
                            - (selectedIndex * 10), Graphics.TOP
                            | Graphics.LEFT);
                } else {
                    // Page 21 draws only the selected item and the ones after it.
                    if (itemIndex > selectedIndex - 1) {
                        g.drawString(super.items[itemIndex],
                                itemWidths[itemIndex] - (selectedIndex * 3),
                                this.itemHeights[itemIndex]
                                        - (selectedIndex * 10),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

        }
    }

    protected void paintSelectedItem(Graphics g, int itemIndex) {
        // Counts the scroll steps needed to bring the selected item's bottom inside y 50. For
        // example, a height of 55 gives (65 - 50) / 10 + 1 = 2. The value is used only for the
        // arrow clipping below.
        int scrollIndex = ((itemHeights[selectedIndex] + 10) - 50) / 10 + 1;
        if (this.mode2 != 20 && (super.mode == 0 || super.mode == 2)) {
            font.stringWidth(super.items[itemIndex]);
            g.setColor(0xffffff);
            g.setFont(font);
            g.setColor(0x0);
            // A black 96x10 bar at the item's scrolled y, with the text in white and the car mark
            // drawn 5 px to the left of the text.
            g.fillRect(0, (this.itemHeights[itemIndex] - (selectedIndex * 10)), 96, 10);
            g.setColor(0xffffff);
            g.drawChars(super.items[itemIndex].toCharArray(), 0,
                    super.items[itemIndex].length(), itemWidths[itemIndex]
                             - (selectedIndex * 3), this.itemHeights[itemIndex]
                             - (selectedIndex * 10), Graphics.TOP
                             | Graphics.LEFT);
            g.drawImage(carMarkImage, itemWidths[itemIndex]
                                              - (carMarkImage.getWidth() + 5) - (selectedIndex * 3),
                                              this.itemHeights[itemIndex] - (selectedIndex * 10), 
                                              Graphics.TOP | Graphics.LEFT);
        }

        if (redrawNeeded) {
            // Keeps the left half of the arrows while item 0 would still sit at or below y 5, and
            // the right half while the last item fits by y 50. If both hold, the second clip
            // replaces the first.
            if (this.itemHeights[0] - (scrollIndex * 10) >= 5) {
                g.setClip(48 - (scrollArrows.getWidth() >> 1), 65
                        - scrollArrows.getHeight(), scrollArrows.getWidth() >> 1,
                        scrollArrows.getHeight());
            }
            if (this.itemHeights[super.items.length - 1]
            - (scrollIndex * 10) <= 50) {
                g.setClip(48, 65 - scrollArrows.getHeight(),
                        scrollArrows.getWidth() >> 1, scrollArrows.getHeight());
            }
            g.drawImage(scrollArrows, 48, 64, Graphics.BOTTOM
                    | Graphics.HCENTER);
            g.setClip(0, 0, 96, 65);
        }
    }

    /**
     * Skips items that cannot be selected.
     */
    public final void onScroll(boolean up) {

        // Skips the "???" items of page 2 and the hidden item 0 of a locked main menu. It steps in
        // the scroll direction, wraps at either end and checks again recursively. For example,
        // moving up from item 0 of a locked main menu wraps to the last item.
        if ((this.mode2 == 2 && super.items[selectedIndex] == "???")
                || (this.mode2 == 0 && this.trackLocked == false && selectedIndex == 0)) {
            if (up) {
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = super.items.length - 1;
            } else {
                selectedIndex++;
                if (selectedIndex > super.items.length - 1)
                    selectedIndex = 0;
            }
            onScroll(up);
            return;
        }

    }

    /**
     * In mode 0 the text slides 12 px left per step, 24 px on screen once doubled. On page 3 any
     * other mode drops back to mode 1.
     */
    protected void onCountdownStep(int frameNum) {
        if (super.mode == 0) {
            this.slideOffset -= 12;
        } else {
            if (this.mode2 == 3) {
                super.mode = 1;
            }
        }
    }

    /**
     * @param g
     * @param itemIndex
     */
    protected void paintCountdown(Graphics g, int itemIndex) {
        if (super.mode == 0) {
            drawHeader(g);

            g.setColor(0x0);
            g.setFont(titleFont);
            // Uses the same visibility and hidden-item tests as the list branch of paintFade.
            for (int i = super.items.length - 1; i >= 0; i--) {
                if (this.itemHeights[i] - (selectedIndex * 10) < 50
                        && this.itemHeights[i] - (selectedIndex * 10) > 0 &&
                        // on the main menu, skip the first item unless
                        // trackLocked is set
                        ((this.mode2 != 0) || (this.trackLocked) || (i != 0)))
                    g.drawString(super.items[i], itemWidths[i]
                            - (slideOffset << 1) - (selectedIndex * 3), this.itemHeights[i]
                            - (selectedIndex * 10), Graphics.TOP
                            | Graphics.LEFT);
            }
        } else if (this.mode2 == 3) {
            // Maps the countdown frame to a grid cell and shifts it back one when it is at or
            // before the selection. For example, frame 5 with selection 1 gives cell 2, the
            // bottom-left one. Only cells 0 to 3 are filled.
            int checkIndex = (itemIndex >> 1);
            checkIndex -= checkIndex <= selectedIndex ? 1 : 0;
            g.setColor(0x0);
            if (checkIndex < 4 && checkIndex >= 0)
                g.fillRect(((checkIndex & 1) == 1) ? 48 : 0,
                        (checkIndex >> 1) > 0 ? 27
                                : 0, 48, 27);
        }
    }

    /**
     * @param mode
     * @param images
     */
    public void showImageMenu(int mode, Image[] images) {
        // Releasing first sets itemImages to null, so a null argument leaves it empty until
        // loadImages fills it for pages 3 and 20. Seven fade frames let paintFade's cell formula
        // step through all four cells.
        releaseImages();
        this.mode2 = mode;
        if (images != null) {
            this.itemImages = images;
        }
        this.fadeCount = 7;
        this.fading = true;
        this.initialCountdown = 7;
        this.countdown = 7;
        super.mode = 1;
        super.items = null;
        resetState();
        startTimer();
    }

    /**
     * @param text
     * @param mode
     */
    public void showTextMenu(String[] text, int mode) {
        releaseImages();
        this.mode2 = mode;
        setItems(text);
        this.showingSplash = false;
        // Ten frames of +6 from -60 bring the text to offset 0 as the fade ends.
        this.fadeCount = 10;
        this.fading = true;
        this.slideOffset = -60;
        super.mode = 0;
        this.initialCountdown = 10;
        this.countdown = 10;
        // Are we showing the main menu? Then get data from track.
        if (this.mode2 == 0) {
            // Reads game without a null check, so the main menu cannot be shown this way
            // before game exists.
            this.trackLocked = midlet.game.paused;
        }
        // Page 5 rewrites its first two labels from the current sound and shake settings and uses
        // list mode 2.
        if (this.mode2 == 5) {
            super.items[0] = midlet.game.soundEnabled ? "Sounds On" : "Sounds Off";
            super.items[1] = RaceCanvas.vibrationEnabled ? "Shakes On" : "Shakes Off";
            super.mode = 2;
        }
        resetState();
        startTimer();
    }

    /**
     * Shows a page with no animation in mode 2. serviceRepaints makes the paint finish before this
     * method returns.
     */
    public void showPage(int mode) {
        releaseImages();
        this.fading = false;
        this.countdown = 0;
        this.initialCountdown = 0;
        this.fadeCount = 0;
        super.items = null;
        this.mode = 2;
        this.mode2 = mode;
        resetState();
        repaint();
        serviceRepaints();
    }

    /**
     * Starts a three-frame slide of a stats page from one full screen width (96 px) to the right
     * when left is true, or to the left otherwise. Unlike the other show methods, it does not
     * release images first.
     */
    public void slideIn(int mode, boolean left) {
        this.fading = true;
        super.items = null;
        this.fadeCount = 3;
        this.initialCountdown = 0;
        this.countdown = 0;
        super.mode = 3;
        slideOffset = left ? 96 : -96;
        this.mode2 = mode;
        resetState();
        startTimer();
    }

    /**
     * Shared reset for every show method. It scrolls to the top, moves the selection to the first
     * selectable item and marks the images for reloading.
     */
    private void resetState() {
        MenuCanvas.scrollOffset = 0;
        selectedIndex = 0;
        super.committed = false;
        onScroll(false);
        redrawNeeded = false;
        needsLoad = true;
    }

    /**
     * Cycles through the stats pages 10 to 19, wrapping from 19 back to 10.
     */
    public final void onNextPage() {
        mode2++;
        if (mode2 >= 20) {
            mode2 = 10;
        }
        slideIn(mode2, true);
    }

    public final void onPrevPage() {
        mode2--;
        // Wraps below 10 by adding the number of track names. With 10 names, page 9 becomes 19.
        if (mode2 < 10) {

            mode2 += ButtonMidlet.trackNames.length;
        }

        slideIn(mode2, false);
    }
    
    private void loadImages() {
        this.needsLoad = false;
        // The splash loads only for the main menu while the splash is showing, and only once. A
        // width other than 96, the screen width, sets the midlet's trimImages flag.
        if (this.mode2 == 0 && splashImage == null && showingSplash) {
            logoImage = ImageLoader.loadImage("nokia");
            splashImage = ImageLoader.loadImage("splash");
            this.midlet.trimImages = splashImage.getWidth() != 96 ? true : false;
        }
        
        Image stuffImage = backgroundImage;
        if (scrollArrows == null)
            scrollArrows = ImageLoader.loadImage("scrollArrows");
        if (carMarkImage == null)
        	carMarkImage = ImageLoader.loadImage("carmark");        
        if (this.mode2 == 6 && controlImage == null)
            controlImage = ImageLoader.loadImage("control");
        // Creates a new four-image array on every call for pages 3 and 20, replacing any array
        // passed in.
        if (this.mode2 == 3
                || this.mode2 == 20) {

            itemImages = new Image[4];
            itemImages[0] = ImageLoader.loadImage("geneva");
            itemImages[1] = ImageLoader.loadImage("panda");
            itemImages[2] = ImageLoader.loadImage("monkey");
            itemImages[3] = ImageLoader.loadImage("snake");
            
        }
        // The slide arrows are loaded as a pair, and only for mode 3.
        if (super.mode == 3) {
            if (leftArrow == null) {
                leftArrow = ImageLoader.loadImage("left");
                rightArrow = ImageLoader.loadImage("right");
            }
            
        }
    }

    /**
     * Clears every static image except scrollArrows, empties the item images and the item texts,
     * then asks for garbage collection.
     */
    public void releaseImages() {
        this.needsLoad = true;
        splashImage = null;
        logoImage = null;
        backgroundImage = null;
        controlImage = null;
        leftArrow = null;
        rightArrow = null;
        carMarkImage = null;
        if (itemImages != null) {
            itemImages[0] = null;
            itemImages[1] = null;
            itemImages[2] = null;
            itemImages[3] = null;
            itemImages = null;
        }
        super.items = null;
        System.gc();
    }

    public void onBack() {
        midlet.playMusic();
    }
    /**
     * On page 5, item 0 toggles sound here, before playEffect runs.
     */
    public void onFire() {
        // On page 5, item 0 toggles sound here, before playEffect runs.
        if (this.mode2 == 5 && selectedIndex == 0) {
            midlet.game.soundEnabled = !midlet.game.soundEnabled;
        }
        midlet.playEffect();
    }
    

    public final void drawHeader(Graphics g) {

        // A white strip covers the top 11 rows and a 1-pixel line covers the bottom row. Without a
        // background image the whole screen is filled in the same white.
        g.setColor(0xffffff);
        g.fillRect(0, 0, 96, 11);

        g.setColor(0xffffff);
        g.fillRect(0, 64, 96, 1);

        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 11, Graphics.TOP | Graphics.LEFT);

        } else
            g.fillRect(0, 0, 96, 65);
    }

    public final void drawRaceStats(Graphics g) {
        drawHeader(g);
        g.setColor(0x0);
        g.setFont(titleFont);
        g.drawChars("Next".toCharArray(), 0, "Next".length(), 0, 55, Graphics.TOP
                | Graphics.LEFT);
        g.drawChars("Back".toCharArray(), 0, "Back".length(), 96, 55, Graphics.TOP | Graphics.RIGHT);

        // Stats pages 10 to 19 map to tracks 0 to 9.
        int track = mode2 - 10;
        String text = ButtonMidlet.trackNames[track];
        int place = (48 - (font.stringWidth(text) >> 1)) + slideOffset;

        // Times are split into a whole part and a two-digit remainder with a zero pad. For
        // example, 1205 becomes 12"05 and 1234 becomes 12"34.
        String paceString = TrackConfig.paceLimits[track] / 100
        + "\"" + ((TrackConfig.paceLimits[track] % 100) < 10 ? "0" : "") + (TrackConfig.paceLimits[track] % 100);
        String timeString = (midlet.bestTimes[track] / 100) + "\""
        + (((midlet.bestTimes[track] % 100) < 10) ? "0" : "") + (midlet.bestTimes[track] % 100);


        g.drawString(text, place, 15, Graphics.TOP | Graphics.LEFT);

        // A best time of 0 means the track has not been raced.
        if (midlet.bestTimes[track] != 0) {
            g.setColor(midlet.bestPositions[track] == 1 ? 0x0 : 0x0);
            g.drawString("Best position: " + midlet.bestPositions[track], 10
                    + slideOffset, itemHeight(1), Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x0);
            g.drawString("Not raced", 10 + slideOffset, itemHeight(1),
                    Graphics.TOP | Graphics.LEFT);
        }

        // The limit counts as beaten when a recorded best time is at or under it.
        if (TrackConfig.paceLimits[track] >= midlet.bestTimes[track] && midlet.bestTimes[track] != 0) {
            g.setColor(0x0);
            g.drawString("You beat: " + paceString, 10 + slideOffset, itemHeight(2),
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x0);
            g.drawString("Must beat: " + paceString, 10 + slideOffset,
                    itemHeight(2), Graphics.TOP | Graphics.LEFT);
        }
        if (midlet.bestTimes[track] != 0) {
            g.drawString("Your best: " + timeString, 10 + slideOffset, itemHeight(3),
                    Graphics.TOP | Graphics.LEFT);
        }

        // left and right arrows, only if not moving
        if (slideOffset == 0) {
            // The arrows appear only once slideOffset has settled at 0, as onIdleTick leaves it.
            g.drawImage(leftArrow, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(rightArrow, 96, 0, Graphics.RIGHT | Graphics.TOP);
        }
    }
}
