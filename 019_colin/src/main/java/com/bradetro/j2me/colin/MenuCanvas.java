/*
 * Drives a 128x128 menu screen for a J2ME game with three modes: scrolling lists (modes 0 and 2)
 * and a multi-page text viewer (mode 4). A Timer fires TickTask at refreshDelay intervals, and
 * tick() advances one of three animations before repainting. The intro slides list items in from
 * the sides, the fire animation slides them out before the chosen command is sent, and otherwise
 * the selected entry pulses. Key presses move the selection or page, report choices to the
 * listener as Commands built from the selected item's text, and feed an eight-key history checked
 * for digit codes that change the midlet's saved progress. The show methods and reset() must run
 * before a screen is painted, because they set the mode, item positions and the images that
 * painting uses.
 */
package com.bradetro.j2me.colin;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.io.PackedResourceReader;

public class MenuCanvas extends GameCanvasBase implements CommandListener {
    protected Timer timer;
    /**
     * Milliseconds between timer ticks; the constructor replaces it with 50.
     */
    protected int refreshDelay = 250;
    /**
     * Ticks left in the intro slide; tick() counts it down below zero.
     */
    protected int slideSteps = 0;
    private int initialSlideSteps = 0;
    /**
     * Ticks left in the slide-out after FIRE; the pending command is sent when it reaches zero.
     */
    protected int fireCountdown = 0;
    protected int initialCountdown = 0;
    public String[] items;
    public String[] itemDetails;
    protected int[] itemX;
    protected int[] itemY;
    protected Font font;
    protected Font fallbackFont;
    public Font titleFont;
    /**
     * Gate for startAnimation(); no timer is scheduled while this is false.
     */
    protected boolean animating = false;
    public boolean introActive = false;
    public boolean firing = false;
    /**
     * Index of the highlighted item, kept in step with items by setItems() and moveCursor().
     */
    public int selected;
    protected CommandListener listener;
    public Command defaultCommand;
    public Command leftCommand;
    public Command rightCommand;
    /**
     * 0 is a list whose FIRE plays the slide-out, 2 is a list that sends FIRE at once, and 4 is
     * the page viewer.
     */
    public int mode = 0;
    private Image headerImage;
    private boolean imagesLoaded = false;
    private Image upArrowActive;
    private Image downArrowActive;
    private Image upArrowIdle;
    private Image downArrowIdle;
    /**
     * Horizontal displacement for sliding items; -128 is one full screen width to the left, so the
     * intro starts off-screen.
     */
    private int slideOffset = -128;
    private int centerX = 64;
    /**
     * Y of the first list row; getItemY() adds 12 pixels per row below it.
     */
    private int listTop = 42;
    private int textWidth;
    private int textX;
    public int menuType;
    public boolean dirty = false;
    private ColinMidlet midlet;
    private String title;
    public String leftLabel;
    public String rightLabel;
    /**
     * Counts pulse() ticks; highlighted flips on every second count.
     */
    private int pulseCounter = 0;
    private boolean highlighted = false;
    /**
     * Index of the first row in the scroll window; visibleCount rows from here are drawn.
     */
    private int firstVisible = 0;
    private int visibleCount = 6;
    /**
     * Pixel offsets added to every drawn row; yShift also holds the vertical scroll of a text page
     * in mode 4.
     */
    private int xShift = 0;
    private int yShift = 0;

    // page view fields
    // 页面浏览模式字段
    private String[] pageTexts;
    /**
     * Per-page images for mode 4, or per-item images drawn below a list; entries may be null.
     */
    private Image[] images;
    private int pageIndex;
    private boolean centered;
    private boolean pageOverflow;
    private boolean wideText;
    /**
     * When true and no preview frames are set, paintBackground only clears the list area instead
     * of redrawing the whole screen; setting it false forces one full redraw.
     */
    private boolean needsRedraw;

    // preview fields
    // 预览图字段
    public int[] previewFrames;
    public Image previewImage;
    public int imageX;
    public int imageY;
    /**
     * Background loader that receives the frame id to fetch; a new one is started whenever the old
     * thread is no longer alive.
     */
    private ImageLoader previewThread;

    // checkbox image
    // 复选框图片
    public Image checkImage;
    public boolean[] checked;

    // cheat code key history
    public int[] keyHistory = new int[8];
    /**
     * Next slot to write in keyHistory, which is used as a ring of eight entries.
     */
    public int keyHistoryIndex;
    /**
     * Indexed by key code minus 35, so code 35 maps to '#', 42 to '*' and 48 to 57 to the digits;
     * other codes in range map to '.'.
     */
    public static final char[] keyChars = {'#', '.', '.', '.', '.', '.', '.', '*', '.', '.', '.', '.', '.', '0',
            '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    public void setListener(ColinMidlet midlet) {
        listener = midlet;
    }

    /**
     * Clip and font are set on every call because each paint pass may narrow the clip or change
     * the font.
     */
    protected final void paint(Graphics graphics) {
        try {
            graphics.setClip(0, 0, 128, 128);
            graphics.setFont(font);

            // Normal state: full or partial background, then every list row inside the clipped
            // list area below the header.
            if (!introActive && !firing) {
                paintBackground(graphics);
                if (animating) {
                    paintArrows(graphics);
                }

                // Limits row drawing to y 37 to 127 so rows scrolled up by yShift cannot overwrite
                // the header.
                graphics.setClip(0, 37, 128, 91);

                if (mode != 4 && items != null) {
                    // Rows are painted from last to first, and only the selected index uses the
                    // highlight colours.
                    for (int idx = itemX.length - 1; idx >= 0; --idx) {
                        if (idx != selected) {
                            paintItem(graphics, idx);
                        } else {
                            paintSelectedItem(graphics, idx);
                        }
                    }
                }
                return;
            }

            if (introActive) {
                paintSliding(graphics, slideSteps);
                return;
            }

            // Reached only while firing, which paints the slide-out using fireCountdown.
            paintIntro(graphics, fireCountdown);
        } catch (Throwable e) {
        }
    }

    public void keyRepeated(int keyCode) {
        int action;
        // Only the four direction actions auto-repeat; a held FIRE or soft key is not re-sent.
        if ((action = getGameAction(keyCode)) == LEFT || action == RIGHT
                || action == UP || action == DOWN) {
            keyPressed(keyCode);
        }
    }

    public void keyPressed(int keyCode) {
        // Every key, including the ones ignored below, goes into the code history first, and the
        // press is reported to the midlet's activity tracker.
        recordKey(keyCode);
        midlet.activityTracker.registerKeyPress();

        // Any key during the intro jumps straight to its final layout, while keys pressed during
        // the slide-out are swallowed so the pending command is not sent twice.
        if (introActive || firing) {
            if (introActive) {
                introActive = false;
                slideSteps = 0;
                slideOffset = 0;
                repaint(0, 0, 128, 128);
                serviceRepaints();
            }
            return;
        }

        int action = getGameAction(keyCode);

        // left soft key acts as fire
        if (keyCode == -6) {
            // Key code -6 is handled as FIRE, regardless of what getGameAction returned.
            action = FIRE;
        }

        // right soft key goes back
        if (keyCode == -7) {
            // Key code -7 acts as Back only when a right label is shown; the timer is stopped
            // before the listener switches screens.
            if (rightLabel != null) {
                cancelTimer();
                navigateBack();
                listener.commandAction(new Command("Back", Command.BACK, 1), this);
            }
            return;
        }

        switch (mode) {
            case 0:
            case 2: {
                switch (action) {
                    case UP: {
                        int prev = selected;
                        if (items != null) {
                            // Moving up from index 0 wraps to the last item; moveCursor() then
                            // applies the skip and scroll rules.
                            selected = selected > 0 ? selected - 1 : items.length - 1;
                        }

                        moveCursor(true);

                        // When the selection changes, needsRedraw is cleared so the next paint
                        // redraws the whole screen, including the image area below the list.
                        if (previewFrames != null && prev != selected) {
                            needsRedraw = false;
                            // A running loader picks up the new id; a finished loader cannot be
                            // restarted, so a fresh thread is created for the current frame.
                            previewThread.imageId = previewFrames[selected];

                            if (!previewThread.isAlive()) {
                                previewThread = new ImageLoader(this, this);
                                previewThread.imageId = previewFrames[selected];
                                previewThread.start();
                            }
                        } else if (images != null && prev != selected) {
                            needsRedraw = false;
                        }
                        break;
                    }

                    case DOWN: {
                        int prev = selected;
                        if (items != null) {
                            // Moving down from the last item wraps to index 0 before moveCursor()
                            // adjusts it.
                            selected = selected < items.length - 1 ? selected + 1 : 0;
                        }

                        moveCursor(false);

                        if (previewFrames != null && prev != selected) {
                            needsRedraw = false;
                            previewThread.imageId = previewFrames[selected];

                            if (!previewThread.isAlive()) {
                                previewThread = new ImageLoader(this, this);
                                previewThread.imageId = previewFrames[selected];
                                previewThread.start();
                            }
                        } else if (images != null && prev != selected) {
                            needsRedraw = false;
                        }
                        break;
                    }

                    case FIRE: {
                        // The forward sound is played before the command is dispatched or
                        // deferred.
                        navigateForward();
                        if (mode == 0) {
                            // In mode 0 the command is stored in defaultCommand and sent by tick()
                            // after fireCountdown ticks of slide-out; with a zero countdown it is
                            // sent at once.
                            if (fireCountdown > 0) {
                                firing = true;
                                defaultCommand = new Command(
                                        items != null ? items[selected] : "Fire", Command.SCREEN, 1);
                                startAnimation();
                            } else {
                                listener.commandAction(
                                        new Command(items != null ? items[selected] : "Fire",
                                                Command.SCREEN, 1), this);
                            }
                        } else {
                            listener.commandAction(
                                    new Command(items != null ? items[selected] : "Fire",
                                            Command.SCREEN, 1), this);
                        }
                        break;
                    }
                }
                break;
            }

            case 4: {
                switch (action) {
                    case LEFT: {
                        // Stepping left from page 0 wraps to the last page; each page change
                        // resets the scroll and overflow state for the new text.
                        if (pageIndex != 0) {
                            pageIndex--;
                            yShift = 0;
                            pageOverflow = false;
                        } else if (pageTexts.length != 1) {
                            // A single page never wraps, so its scroll state is kept.
                            pageIndex = pageTexts.length - 1;
                            yShift = 0;
                            pageOverflow = false;
                        }
                        break;
                    }

                    case RIGHT: {
                        if (pageIndex < pageTexts.length - 1) {
                            pageIndex++;
                            yShift = 0;
                            pageOverflow = false;
                        } else if (pageTexts.length != 1) {
                            pageIndex = 0;
                            yShift = 0;
                            pageOverflow = false;
                        }
                        break;
                    }

                    case UP: {
                        if (yShift != 0) {
                            // Scrolls back up by 11 pixels, only while the page is already
                            // scrolled down.
                            yShift += 11;
                        }
                        break;
                    }

                    case DOWN: {
                        if (pageOverflow) {
                            // Scrolls down only while the last paint reported text below the
                            // visible area.
                            yShift -= 11;
                        }
                        break;
                    }

                    case FIRE: {
                        // a single page is confirmed, otherwise fire turns the page
                        if (pageTexts.length == 1) {
                            // A single page sends a plain "Fire" command instead of turning the
                            // page.
                            listener.commandAction(
                                    new Command("Fire", Command.SCREEN, 1), this);
                        } else if (pageIndex < pageTexts.length - 1) {
                            pageIndex++;
                            yShift = 0;
                            pageOverflow = false;
                        } else {
                            pageIndex = 0;
                            yShift = 0;
                            pageOverflow = false;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public void hideNotify() {
        // Stops the timer while the canvas is hidden; showNotify() restarts it.
        stopAnimation();
    }

    public void stopAnimation() {
        cancelTimer();
    }

    protected void showNotify() {
        startAnimation();
    }

    public synchronized void startAnimation() {
        // Any existing timer is cancelled first, so repeated calls never leave two timers ticking
        // on the same canvas.
        if (animating) {
            cancelTimer();
            timer = new Timer();
            // The first tick runs at once, then one runs every refreshDelay milliseconds.
            timer.scheduleAtFixedRate(new TickTask(this, this), 0L, refreshDelay);
        }
    }

    public synchronized void cancelTimer() {
        // A cancelled Timer cannot be reused, so the field is cleared and startAnimation() creates
        // a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected void tick() {
        // Only one animation advances per tick: the intro takes precedence over the slide-out, and
        // the pulse runs only when neither is active.
        if (introActive || firing) {
            if (introActive) {
                // Each intro tick adds 16 to slideOffset: from -128 it reaches 0 after 8 ticks
                // with slideSteps 8 down to 1, the ninth tick overshoots to 16 and drops
                // slideSteps to -1, and the offset is then reset to 0.
                slideIn(slideSteps);
                --slideSteps;

                if (slideSteps < 0) {
                    introActive = false;
                    slideOffset = 0;
                }
            } else {
                slideOut(fireCountdown);
                --fireCountdown;
            }
        } else {
            pulse();
        }

        repaint(0, 0, 128, 128);
        // Forces the repaint to finish before the command below, so the final slide-out frame is
        // drawn before the listener changes screens.
        serviceRepaints();

        // With fireCountdown starting at 8, the eighth slide-out tick leaves slideOffset at -128
        // and sends defaultCommand; firing stays true until the next reset().
        if (firing && fireCountdown <= 0) {
            cancelTimer();
            slideOffset = 0;
            listener.commandAction(defaultCommand, this);
        }
    }

    /**
     * Sets the menu items and computes their positions.
     */
    public void setItems(String[] itemList) {
        // Each row's position is cached here from getItemX/getItemY, so subclasses can change the
        // layout by overriding those two methods; for example, row 3 sits at y 42 + 36 = 78.
        items = itemList;

        if (items != null) {
            itemX = new int[items.length];
            itemY = new int[items.length];
            for (int idx = items.length - 1; idx >= 0; --idx) {
                itemX[idx] = getItemX(idx);
                itemY[idx] = getItemY(idx);
            }
        }

        // Any new item list starts with the first item selected.
        selected = 0;
    }

    public MenuCanvas(ColinMidlet mid, String[] itemList, int type, String leftLabel, String rightLabel,
                      String title) {
        // The countdowns are copied into initialSlideSteps and initialCountdown after they are
        // set, so both hold 8.
        super(true);
        refreshDelay = 50;
        mode = 0;
        slideSteps = 8;
        fireCountdown = 8;
        introActive = true;
        animating = true;

        initialSlideSteps = slideSteps;
        initialCountdown = fireCountdown;

        midlet = mid;
        menuType = type;
        mode = 0;
        centered = true;
        pageOverflow = false;

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        fallbackFont = font;

        this.leftLabel = fitText(leftLabel);
        this.rightLabel = fitText(rightLabel);

        this.title = title;
        centerX = 64;
        listTop = 42;

        // Without a continue option, item 0 of the main menu is disabled, so the selection starts
        // on item 1.
        if (!midlet.continueAvailable) {
            selected = 1;
        }

        // Created but not started; the first preview request starts it or replaces it.
        previewThread = new ImageLoader(this, this);

        checked = new boolean[10];

        // loadImages() also installs the items through setItems(), which resets selected to 0.
        loadImages(itemList);
    }

    /**
     * Resets the menu to list mode with the given items and labels, loading
     * the title and arrow images if they haven't been loaded yet.
     */
    public void reset(String[] items, int type, String leftLabel, String rightLabel, String title) {
        // Clears per-screen state left by an earlier show call, such as images, previews,
        // scrolling and pulse, and rearms the intro slide from 128 pixels off-screen.
        mode = 0;
        visibleCount = 6;
        images = null;
        previewFrames = null;
        previewImage = null;

        selected = 0;
        menuType = type;
        centerX = 64;
        listTop = 42;

        setItems(items);

        slideSteps = 8;
        fireCountdown = 8;
        initialSlideSteps = slideSteps;
        initialCountdown = fireCountdown;
        introActive = true;
        firing = false;
        slideOffset = -128;
        firstVisible = 0;
        xShift = 0;
        yShift = 0;
        pulseCounter = 0;
        highlighted = false;
        pageOverflow = false;

        if (menuType == 0 && !midlet.continueAvailable) {
            selected = 1;
        }

        centered = true;

        this.leftLabel = fitText(leftLabel);
        this.rightLabel = fitText(rightLabel);
        this.title = title;

        // Images are loaded only once and are reloaded after release(); a failed load leaves
        // imagesLoaded false, so the next call tries again.
        if (!imagesLoaded) {
            loadImages(items);
        }

        // Forces the first paint of the new screen to redraw everything, because the partial path
        // would keep the previous screen's header and labels.
        needsRedraw = false;
        startAnimation();
    }

    public void showWithImages(String[] items, int type, String leftLabel, String rightLabel, String title,
                               Image[] images, int imageX, int imageY) {
        reset(items, type, leftLabel, rightLabel, title);

        this.images = images;
        visibleCount = 6;
        this.imageX = imageX;
        this.imageY = imageY;

        // Shrinks the window to the rows whose text, plus 2 pixels, ends at or above imageY; for
        // example, with imageY 80 and a 12-pixel font, rows end at 56, 68, 80 and 92, so
        // visibleCount becomes 3.
        if (this.images != null) {
            int glyphOffset = font.getHeight() + 2;
            for (int idx = 0; idx < this.items.length; ++idx) {
                if (itemY[idx] + glyphOffset > imageY) {
                    visibleCount = idx;
                    return;
                }
            }
        }
    }

    public void showWithPreviews(String[] items, int type, String leftLabel, String rightLabel, String title,
                                 int[] previewFrames, int imageX, int imageY) {
        reset(items, type, leftLabel, rightLabel, title);

        this.previewFrames = previewFrames;
        this.imageX = imageX;
        this.imageY = imageY;

        if (this.previewFrames != null) {
            // Points a running loader at the first frame, or starts a new loader for the selected
            // frame when the old thread has finished.
            previewThread.imageId = this.previewFrames[0];

            if (!previewThread.isAlive()) {
                previewThread = new ImageLoader(this, this);
                previewThread.imageId = this.previewFrames[selected];
                previewThread.start();
            }

            // Uses the same row-fit rule as showWithImages(), so list rows stop above the preview
            // image.
            int glyphOffset = font.getHeight() + 2;
            for (int idx = 0; idx < this.items.length; ++idx) {
                if (itemY[idx] + glyphOffset > imageY) {
                    visibleCount = idx;
                    return;
                }
            }
        }
    }

    public void showItems(String[] items, int type, String leftLabel, String rightLabel, String title) {
        reset(items, type, leftLabel, rightLabel, title);
        mode = 2;
    }

    public void showDetails(String[] items, String[] details, int type, String leftLabel, String rightLabel,
                            String title) {
        reset(items, type, leftLabel, rightLabel, title);
        mode = 2;
        // Non-centred rows are left aligned, can show a check mark and have a right-aligned detail
        // column.
        centered = false;
        itemDetails = details;
    }

    public void showImageList(String[] pageTexts, Image[] loadedImages, int type, String leftLabel, String rightLabel,
                              String title) {
        // Passing null as the image list leaves images cleared, so the images already loaded are
        // then installed directly.
        showPages(pageTexts, null, type, leftLabel, rightLabel, title);
        images = loadedImages;
    }

    public void showPages(String[] pageTexts, String[] imageUrls, int type, String leftLabel, String rightLabel,
                          String title) {
        // Puts the canvas in page mode with no intro, no list items and the first page scrolled to
        // the top.
        pageIndex = 0;
        menuType = type;
        items = null;
        introActive = false;
        firing = false;
        mode = 4;
        yShift = 0;
        centered = false;
        this.pageTexts = pageTexts;
        pageOverflow = false;

        this.leftLabel = fitText(leftLabel);
        this.rightLabel = fitText(rightLabel);
        this.title = title;

        centerX = 64;
        listTop = 42;
        // In page mode textX is passed to drawWrappedText as the height budget, and textWidth is
        // the wrap width in pixels.
        textX = 64;
        textWidth = 104;
        wideText = true;

        if (imageUrls != null) {
            try {
                // Each name is loaded as an image resource; the first failure ends the loop, so
                // earlier images stay loaded and the rest stay null.
                images = new Image[imageUrls.length];
                for (int idx = 0; idx < imageUrls.length; ++idx) {
                    if (imageUrls[idx] != null) {
                        images[idx] = Image.createImage(imageUrls[idx]);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            images = null;
        }

        if (!imagesLoaded) {
            loadImages(null);
        }

        needsRedraw = false;
        startAnimation();
    }

    public void showPage(String pageText, Image image, int type, String leftLabel, String rightLabel) {
        pageIndex = 0;
        menuType = type;
        items = null;
        // Wraps the single text and image in one-element arrays, so paging keys never wrap and
        // FIRE confirms.
        images = new Image[]{image};
        introActive = false;
        firing = false;
        mode = 4;
        yShift = 0;
        centered = false;
        pageTexts = new String[]{pageText};
        pageOverflow = false;

        this.leftLabel = fitText(leftLabel);
        this.rightLabel = fitText(rightLabel);
        // With no title, neither the title line nor the page counter is drawn.
        title = null;

        centerX = 64;
        listTop = 42;
        textX = 64;
        textWidth = 104;
        wideText = true;

        if (!imagesLoaded) {
            loadImages(null);
        }

        needsRedraw = false;
        startAnimation();
    }

    public void loadImages(String[] items) {
        // The shared images come from consecutive chunks of the packed resource, starting at chunk
        // 3 in a fixed order: header, active up and down arrows, idle up and down arrows, check
        // mark; changing the order changes which picture each field gets.
        PackedResourceReader reader = new PackedResourceReader("/res/f");

        setItems(items);

        try {
            reader.readChunkAt(3);

            headerImage = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            upArrowActive = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            downArrowActive = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            upArrowIdle = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            downArrowIdle = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            checkImage = Image.createImage(reader.data, 0, reader.data.length);
            // Set only after all six images decode; any failure skips it, so the next show call
            // retries.
            imagesLoaded = true;
        } catch (Exception e) {
        }
    }

    public void release() {
        // Stops the timer and drops the loaded images and screen data; imagesLoaded is cleared, so
        // the next show call reloads the images.
        cancelTimer();

        imagesLoaded = false;
        headerImage = null;
        upArrowActive = null;
        downArrowActive = null;
        upArrowIdle = null;
        downArrowIdle = null;

        leftLabel = null;
        rightLabel = null;
        title = null;

        pageTexts = null;
        images = null;
        items = null;
        itemX = null;
        itemY = null;
        previewImage = null;
        previewFrames = null;
    }

    public void fire() {
        // Starts the slide-out directly without choosing a command, so defaultCommand must already
        // be set when the countdown ends.
        firing = true;
        startAnimation();
    }

    protected void slideIn(int step) {
        // The step argument is not used; each call moves the items 16 pixels, which is one eighth
        // of the 128-pixel slide.
        slideOffset += 16;
    }

    protected void slideOut(int step) {
        slideOffset -= 16;
    }

    protected void pulse() {
        // Flips highlighted on every second tick, so at 50 ms per tick the highlight changes every
        // 100 ms.
        ++pulseCounter;
        if (pulseCounter % 2 == 0) {
            highlighted = !highlighted;
        }
    }

    protected int getItemX(int index) {
        return centerX;
    }

    protected int getItemY(int index) {
        return listTop + index * 12;
    }

    public void moveCursor(boolean up) {
        // adjust selection for special first item states
        if (menuType == 0 && selected == 0 && !midlet.continueAvailable) {
            if (up) {
                selected = items.length - 1;
                firstVisible = 0;
                xShift = 0;
                yShift = 0;
            } else {
                selected = selected < items.length - 1 ? selected + 1 : 0;
            }
        } else if (menuType == 0 && selected == -1 && midlet.continueAvailable) {
            if (up) {
                selected = -2;
            } else {
                selected = 0;
            }
        }

        // Restarts the pulse so the new selection first shows in its base colour.
        if (centered) {
            pulseCounter = 0;
            highlighted = false;
        }

        // When every row fits, no scrolling is needed.
        if (items.length <= visibleCount) {
            return;
        }

        // scroll window
        if (!centered) {
            // Non-centred lists scroll the window one row, 12 pixels to match the row spacing,
            // with each move while there is room.
            if (up) {
                if (firstVisible != 0) {
                    --firstVisible;
                    yShift += 12;
                }
            } else {
                if (firstVisible + visibleCount != items.length) {
                    ++firstVisible;
                    yShift -= 12;
                }
            }
        }

        // wrap or scroll if selection goes out of visible range
        if (inRange(selected, firstVisible, firstVisible + visibleCount, items.length)) {
            return;
        }

        if (up) {
            // When moving up wrapped the selection to the last item, it is set back to 0 and the
            // window returns to the top.
            if (selected == items.length - 1) {
                selected = 0;
                firstVisible = 0;
                yShift = 0;
            } else {
                --firstVisible;
                yShift += 12;
            }
            return;
        }

        // When moving down wrapped to 0, the selection is set to the last item and the window to
        // the bottom; for example, with 10 items and 6 visible, firstVisible becomes 4 and yShift
        // becomes -48.
        if (selected == 0) {
            selected = items.length - 1;
            firstVisible = items.length - visibleCount;
            yShift = -firstVisible * 12;
            return;
        }

        ++firstVisible;
        // The window never starts past items.length - visibleCount, and the pixel offset changes
        // only when the window actually moves.
        if (firstVisible > items.length - visibleCount) {
            firstVisible = items.length - visibleCount;
        } else {
            yShift -= 12;
        }
    }

    private boolean inRange(int value, int start, int end, int length) {
        // A window that runs past the end wraps to the front; for example, start 4 and end 10 in
        // an 8-item list accept 4 to 7 and 0 to 1.
        if (end > length) {
            int wrap = end - length;
            if (value >= start && value < length) {
                return true;
            }
            return value < wrap;
        }
        return value >= start && value < end;
    }

    public void navigateBack() {
        // The back sound plays only when a right label is shown, matching the keyPressed check.
        if (rightLabel != null) {
            playSound(2);
        }
    }

    public void navigateForward() {
        // Centred lists play the forward sound, except when sound is enabled, menuType is 2 and
        // item 0 is chosen.
        if (centered && (!midlet.soundEnabled || menuType != 2 || selected != 0)) {
            playSound(1);
        }
    }

    // -- Painting --

    protected void paintBackground(Graphics graphics) {
        // Two paths: a partial path that only clears the list area, or a full redraw of the
        // header, title, page or images and the soft-key labels.
        graphics.setColor(0);

        if (needsRedraw && previewFrames == null) {
            // The partial clear stops above a per-item image; for example, imageY 80 clears rows
            // 37 to 78 and leaves the image.
            int bottomY = 115;
            if (images != null) {
                bottomY = imageY - 1;
            }
            graphics.fillRect(0, 37, 128, bottomY - 37);
            return;
        }

        // Later paints in list modes take the partial path until something clears needsRedraw;
        // page mode always redraws fully.
        if (mode != 4) {
            needsRedraw = true;
        }

        graphics.fillRect(0, 0, 128, 128);

        if (title != null) {
            graphics.setColor(0x777777);
            graphics.fillRect(0, 34, 128, 3);
        }

        graphics.drawImage(headerImage, 64, 0, Graphics.TOP | Graphics.HCENTER);

        if (mode == 4) {
            graphics.setColor(255, 255, 255);
            graphics.getClipY();
            int offsetY = 0;

            // The page image is drawn first, and the text starts 3 pixels below it.
            graphics.setClip(0, 42, 128, 128);

            if (images != null && images[pageIndex] != null) {
                graphics.drawImage(images[pageIndex], 64, 42, Graphics.TOP | Graphics.HCENTER);
                offsetY = images[pageIndex].getHeight() + 3;
            }

            graphics.setClip(0, listTop + offsetY, 128, 128);

            // The height budget is textX minus yShift, so it grows as the page scrolls down and
            // text above the clip still counts; the return value decides whether DOWN may scroll
            // further.
            pageOverflow = drawWrappedText(graphics, pageTexts[pageIndex],
                    centerX, listTop + yShift + offsetY, textWidth,
                    textX - yShift - offsetY, graphics.getFont(), 2, true,
                    wideText ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);

            graphics.setClip(0, 0, 128, 128);

            if (title != null) {
                // With a title, a 1-based page counter such as "2/5" is drawn at the top right.
                graphics.drawString(String.valueOf(pageIndex + 1) + "/" + String.valueOf(pageTexts.length),
                        126, 26, Graphics.TOP | Graphics.RIGHT);
            }
        } else if (images != null) {
            // Draws the image for the selected item, so each list entry needs an image at its
            // index.
            graphics.drawImage(images[selected], imageX, imageY, Graphics.TOP | Graphics.HCENTER);
        } else if (previewFrames != null && previewImage != null) {
            graphics.drawImage(previewImage, imageX, imageY, Graphics.TOP | Graphics.HCENTER);
        } else if (previewFrames != null) {
            needsRedraw = false;
        }

        if (title != null) {
            graphics.setFont(titleFont);
            graphics.setColor(255, 255, 255);
            graphics.drawString(title, 64, 26, Graphics.TOP | Graphics.HCENTER);
            graphics.setFont(font);
        }

        // Restores the full-screen clip so the soft-key labels at y 116 are not cut off by a clip
        // set for page text.
        graphics.setClip(0, 0, 128, 128);

        if (leftLabel != null) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(leftLabel, 5, 116, Graphics.TOP | Graphics.LEFT);
        }

        if (rightLabel != null) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(rightLabel, 123, 116, Graphics.TOP | Graphics.RIGHT);
        }
    }

    protected void paintItem(Graphics graphics, int index) {
        // Rows outside the scroll window are skipped, and so are rows whose text is null.
        if (!inRange(index, firstVisible, firstVisible + visibleCount, items.length)) {
            return;
        }

        // The disabled first entry of the main menu is drawn in dark grey.
        if (menuType == 0 && index == 0 && !midlet.continueAvailable
                || menuType == 0 && index == -1 && midlet.continueAvailable) {
            graphics.setColor(0x555555);
        } else {
            graphics.setColor(255, 255, 255);
        }

        if (items[index] == null) {
            return;
        }

        if (centered) {
            graphics.drawString(items[index], itemX[index] + xShift,
                    itemY[index] + yShift, Graphics.TOP | Graphics.HCENTER);
        } else {
            // With centerX 64, the check mark goes at x 2, the label at x 14, and the detail text
            // ends at x 110.
            if (checked[index]) {
                graphics.drawImage(checkImage, itemX[index] - 50 - 12,
                        itemY[index] + yShift, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString(items[index], itemX[index] - 50,
                    itemY[index] + yShift, Graphics.TOP | Graphics.LEFT);

            if (itemDetails != null) {
                graphics.drawString(itemDetails[index], itemX[index] + 46,
                        itemY[index] + yShift, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    protected void paintSelectedItem(Graphics graphics, int index) {
        // Only centred lists pulse, between orange and light grey; other lists draw the selection
        // in plain white.
        if (centered) {
            if (highlighted) {
                graphics.setColor(0xFFAA33);
            } else {
                graphics.setColor(0xEEEEEE);
            }
        } else {
            graphics.setColor(0xFFFFFF);
        }

        if (items[index] == null) {
            return;
        }

        if (centered) {
            graphics.drawString(items[index], itemX[index] + xShift,
                    itemY[index] + yShift, Graphics.TOP | Graphics.HCENTER);
        } else {
            if (checked[index]) {
                graphics.drawImage(checkImage, itemX[index] - 50 - 12,
                        itemY[index] + yShift, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString(items[index], itemX[index] - 50,
                    itemY[index] + yShift, Graphics.TOP | Graphics.LEFT);

            if (itemDetails != null && itemDetails[index] != null) {
                graphics.drawString(itemDetails[index],
                        itemX[index] + 46, itemY[index] + yShift, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    protected void paintArrows(Graphics graphics) {
        // Each arrow uses its active image only on the highlighted half of the pulse and only when
        // there is more to scroll in that direction, so available scrolling shows as a blinking
        // arrow.
        if (mode == 4) {
            if (pageOverflow && highlighted) {
                graphics.drawImage(downArrowActive, 116, 102, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(downArrowIdle, 116, 102, Graphics.TOP | Graphics.LEFT);
            }

            if (yShift != 0 && highlighted) {
                graphics.drawImage(upArrowActive, 116, 42, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(upArrowIdle, 116, 42, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (items.length > visibleCount && firstVisible != 0 && highlighted) {
                graphics.drawImage(upArrowActive, 116, 42, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(upArrowIdle, 116, 42, Graphics.TOP | Graphics.LEFT);
            }

            // Down is active until the window reaches its last start position, items.length -
            // visibleCount.
            if (items.length > visibleCount && firstVisible != items.length - visibleCount && highlighted) {
                graphics.drawImage(downArrowActive, 116, 102, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(downArrowIdle, 116, 102, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void paintSliding(Graphics graphics, int frame) {
        paintBackground(graphics);
        graphics.setColor(255, 255, 255);

        // Draws only the rows in the scroll window, up to the end of the list.
        int end = (items.length < firstVisible + visibleCount)
                ? items.length : firstVisible + visibleCount;

        if (items != null) {
            if (centered) {
                for (int idx = firstVisible; idx < end; ++idx) {
                    if (items[idx] != null) {
                        // Even rows move by +slideOffset and odd rows by -slideOffset, so at -128
                        // they come in from opposite sides and meet at offset 0.
                        if (idx % 2 == 0) {
                            graphics.drawString(items[idx],
                                    itemX[idx] + slideOffset + xShift, itemY[idx] + yShift,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            graphics.drawString(items[idx],
                                    itemX[idx] - slideOffset + xShift, itemY[idx] + yShift,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
            } else {
                for (int idx = firstVisible; idx < end; ++idx) {
                    if (items[idx] != null) {
                        if (idx % 2 == 0) {
                            graphics.drawString(items[idx],
                                    itemX[idx] + slideOffset + xShift - 50, itemY[idx] + yShift,
                                    Graphics.TOP | Graphics.LEFT);
                            if (itemDetails != null && itemDetails[idx] != null) {
                                graphics.drawString(itemDetails[idx],
                                        itemX[idx] + slideOffset + xShift + 46, itemY[idx] + yShift,
                                        Graphics.TOP | Graphics.RIGHT);
                            }
                        } else {
                            graphics.drawString(items[idx],
                                    itemX[idx] - slideOffset + xShift - 50, itemY[idx] + yShift,
                                    Graphics.TOP | Graphics.LEFT);
                            if (itemDetails != null && itemDetails[idx] != null) {
                                graphics.drawString(itemDetails[idx],
                                        itemX[idx] - slideOffset + xShift + 46, itemY[idx] + yShift,
                                        Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                    }
                }
            }
        }
    }

    protected void paintIntro(Graphics graphics, int step) {
        // The slide-out reuses the intro drawing; the direction comes from slideOffset, not from
        // the step argument.
        paintSliding(graphics, step);
    }

    /*
     * Draws text wrapped to fit a pixel width. Returns true if the text
     * didn't fit into the given height.
     */
    public static final boolean drawWrappedText(Graphics graphics, String text,
                                                int x, int y, int width, int height, Font font, int shrinkFactor,
                                                boolean snapToEnd, int anchor) {
        // Each pass draws one line; yOff moves down by the font height plus shrinkFactor, and
        // drawing stops once yOff reaches height.
        int yOff = 0;
        int lineHeight = font.getHeight();
        int pos = 0;

        do {
            if (yOff >= height) {
                return true;
            }

            int lineWidth = 0;
            int lastSpace = 0;
            StringBuffer buf = new StringBuffer("");

            // Adds characters until the line width reaches the limit, a newline appears or the
            // text ends, and remembers the last space taken.
            while (lineWidth < width && pos < text.length() && text.charAt(pos) != '\n') {
                buf.append(text.charAt(pos));
                lineWidth += font.charWidth(text.charAt(pos));
                if (text.charAt(pos) == ' ') {
                    lastSpace = pos;
                }
                ++pos;
            }

            if (pos < text.length() && text.charAt(pos) != '\n') {
                // On overflow the line breaks at the last space and continues after it; for
                // example, "ab cd" with room for four characters draws "ab" and resumes at "cd".
                // Without a space, the last character is moved to the next line.
                if (lastSpace > 0 && snapToEnd) {
                    graphics.drawString(
                            buf.toString().substring(0, buf.toString().length() - (pos - lastSpace)),
                            x, y + yOff, anchor);
                    pos = lastSpace + 1;
                } else {
                    graphics.drawString(buf.toString().substring(0, buf.toString().length() - 1),
                            x, y + yOff, anchor);
                    --pos;
                }
            } else {
                graphics.drawString(buf.toString(), x, y + yOff, anchor);

                // A newline ends the line and is skipped, so it is never drawn.
                if (pos < text.length() && text.charAt(pos) == '\n') {
                    ++pos;
                }
            }

            yOff += lineHeight + shrinkFactor;
        } while (pos < text.length());

        // Returning false means all of the text fit within the height; empty text draws one empty
        // line and also returns false.
        return false;
    }

    public String fitText(String text) {
        if (text == null) {
            return null;
        }

        int softKeyWidth = 60;

        // Labels 60 pixels or wider are cut until the prefix is narrower than 60 minus the width
        // of "..."; for example, with a 9-pixel ellipsis the prefix must be under 51 pixels.
        if (font.stringWidth(text) >= softKeyWidth) {
            int availWidth = softKeyWidth - font.stringWidth("...");
            int end = text.length() - 1;

            while (end > 0 && font.substringWidth(text, 0, end) >= availWidth) {
                --end;
            }

            text = text.substring(0, end) + "...";
        }

        return text;
    }

    // cheat codes entered on the keypad

    public void recordKey(int keyCode) {
        // Saves the slot just written, so the read loop below starts at the newest key.
        int idx = keyHistoryIndex;
        keyHistory[keyHistoryIndex++] = keyCode;

        if (keyHistoryIndex == keyHistory.length) {
            keyHistoryIndex = 0;
        }

        StringBuffer buf = new StringBuffer();

        // Reads all eight slots from newest to oldest; codes outside the table, such as negative
        // soft-key codes and empty zero slots, become '#'.
        for (int pass = 0; pass < keyHistory.length; ++pass) {
            int charIdx = keyHistory[idx] - 35;
            if (charIdx < 0) {
                charIdx = 0;
            } else if (charIdx > keyChars.length - 1) {
                charIdx = 0;
            }

            buf.append(keyChars[charIdx]);

            if (--idx < 0) {
                idx = keyHistory.length - 1;
            }
        }

        String result = buf.toString().trim();

        // The history string is always eight characters with the newest key first, so each code
        // matches only when its digits were typed in reverse order.
        if (result.startsWith("79314019")) {
            // Sets the midlet's level count and level mask, then saves the progress.
            midlet.levelsUnlocked = 10;
            midlet.levelMask = 1023;
            midlet.saveLevelProgress();

            // The level menu is rebuilt only when this canvas is showing it.
            if (menuType == 1) {
                midlet.refreshLevelMenu();
            }
        } else if (result.startsWith("64913019")) {
            midlet.extrasLevel = 3;
            midlet.saveExtras();

            if (menuType == 5) {
                midlet.refreshExtrasMenu();
            }
        } else if (result.startsWith("77193019")) {
            // Resets unlocked levels, extras and all ten scores and check marks, then saves both
            // stores and refreshes whichever of those menus is on screen.
            midlet.levelsUnlocked = 2;
            midlet.levelMask = 3;
            midlet.extrasLevel = 1;

            for (int slot = 0; slot < 10; ++slot) {
                midlet.levelScores[slot] = 0;
                checked[slot] = false;
            }

            midlet.saveLevelProgress();
            midlet.saveExtras();

            if (menuType == 1) {
                midlet.refreshLevelMenu();
            } else if (menuType == 5) {
                midlet.refreshExtrasMenu();
            } else if (menuType == 3) {
                midlet.refreshScoresMenu();
            }
        }
    }

    public void commandAction(Command cmd, Displayable dis) {
        // Maps the two soft commands to key codes -6 and -7, so they follow the same FIRE and Back
        // path as the hardware keys.
        if (cmd == leftCommand) {
            keyPressed(-6);
        }

        if (cmd == rightCommand) {
            keyPressed(-7);
        }
    }
}
