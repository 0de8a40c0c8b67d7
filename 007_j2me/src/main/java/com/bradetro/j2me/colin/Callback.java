/*
 * Drives a 176x208 menu screen that shows either a selectable list of strings (modes 0 and 2) or
 * paged, word-wrapped body text with optional images (mode 4), framed by a logo, title bar and
 * soft-key labels. The reset and show* methods load content and restart the timer; a list then
 * slides in, keys move the selection or turn pages, and in mode 0 a fire press starts a slide-out
 * after which the stored Command goes to the listener. tick moves slideOffset or the blink state
 * and repaints, and paint picks the sliding or static drawing path from transitioningIn and
 * firing. Every key press is also pushed into an eight-key history that is compared with digit
 * sequences that change the midlet's unlock state.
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

public class Callback extends GameScreen implements CommandListener {
    /**
     * Non-null only between startTimer and stopTimer; startTimer cancels any earlier timer first,
     * so at most one runs.
     */
    protected Timer timer;
    /**
     * Period in milliseconds passed to scheduleAtFixedRate; the constructor lowers it to 50.
     */
    protected int repaintInterval = 250;
    /**
     * Counts down once per slide-in tick, and the slide-in ends when it drops below zero, so a
     * start value of 12 gives thirteen ticks.
     */
    protected int transitionSteps = 0;
    private int initialTransitionSteps = 0;
    /**
     * Counts down once per slide-out tick; the pending command is sent once it reaches zero.
     */
    protected int fadeSteps = 0;
    protected int initialFadeSteps = 0;
    public String[] items;
    public String[] details;
    protected int[] itemX;
    protected int[] itemY;
    protected Font font;
    protected Font baseFont;
    /**
     * startTimer does nothing unless this is set, and scroll arrows are drawn only when it is set;
     * the constructor sets it.
     */
    protected boolean animated = false;
    /**
     * While this or firing is set, paint takes the sliding path and keyPressed ignores navigation.
     */
    public boolean transitioningIn = false;
    public boolean firing = false;
    public int selected;
    protected CommandListener listener;
    public Command pendingCommand;
    /**
     * 0 and 2 are list modes (only 0 runs a slide-out on fire), 4 is paged body text; paint skips
     * the item rows in mode 4.
     */
    public int mode;
    private Image logoImage;
    private boolean imagesLoaded = false;
    private Image scrollUpActive;
    private Image scrollDownActive;
    private Image scrollUpIdle;
    private Image scrollDownIdle;
    /**
     * Horizontal shift used by drawItems: even rows move by +offset and odd rows by -offset, so
     * -204 puts even rows left of the screen and odd rows right of it, and 0 is the resting
     * layout.
     */
    private int slideOffset = -204;
    /**
     * Anchor of row 0 for lists and of the body text; getItemY places further rows 16 pixels apart
     * below textY.
     */
    private int textX = 86;
    private int textY = 60;
    private int bodyWidth;
    private int bodyHeight;
    public int type;
    public boolean initialized = false;
    public boolean fromGame;
    private ColinMidlet midlet;
    private String title;
    public String leftLabel;
    public String rightLabel;
    private int blinkCounter = 0;
    /**
     * Flips every fourth idle tick; it picks the colour of the selected plain-list row and lights
     * the scroll arrows.
     */
    private boolean blinkOn = false;
    /**
     * firstVisible and visibleCount define the window of rows drawn; visibleCount is 8 unless a
     * preview image below the list shortens it.
     */
    private int firstVisible = 0;
    private int visibleCount = 8;
    /**
     * itemOffsetY is added to every row's y and to the body text: lists move it in 16-pixel steps
     * per row, mode 4 in 18-pixel steps.
     */
    private int itemOffsetX = 0;
    private int itemOffsetY = 0;
    /**
     * One string per page in mode 4; pageIndex picks the page drawn, and images, when set, is
     * indexed by the same page.
     */
    private String[] bodyLines;
    private Image[] images;
    private int pageIndex;
    public int[] itemIds;
    public Image preview;
    public int imageX;
    public int imageY;
    /**
     * True for centred single-column lists whose selection blinks; false for two-column rows with
     * the name on the left, an optional detail on the right and an optional mark icon.
     */
    private boolean plainList;
    /**
     * Written by each mode-4 paint from drawWrappedText; down only scrolls while it is true, and
     * it lights the down arrow.
     */
    private boolean bodyOverflows;
    private boolean centerBody;
    /**
     * After one full background paint in a list mode this is set, and later paints while itemIds
     * is null only clear the band between the title bar and the labels, leaving logo, title and
     * image as drawn; keyPressed clears it when the selection changes so the next paint redraws
     * everything.
     */
    private boolean previewPending;
    public Font boldFont;
    /**
     * Thread loading the preview for itemIds[selected]; one that is no longer alive is replaced by
     * a new instance rather than started again.
     */
    private ImageLoader tickThread;
    public Image markIcon;
    /**
     * Ten flags, one per list row, that place markIcon left of a two-column row.
     */
    public boolean[] marked;
    public Command okCommand;
    public Command backCommand;
    /**
     * Ring buffer of the last eight key codes; keyHistoryIndex is the next slot to write.
     */
    public int[] keyHistory = new int[8];
    public int keyHistoryIndex;
    /**
     * Indexed by key code minus 35: 35 gives '#', 42 gives '*', 48 to 57 give '0' to '9', and the
     * other codes in between give '.'.
     */
    public static final char[] keySymbols = {'#', '.', '.', '.', '.', '.', '.', '*', '.', '.', '.', '.', '.', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    public void setCommandListener(ColinMidlet l) {
        this.listener = l;
    }

    /**
     * Clip and font are set again on each call because the draw helpers narrow the clip; any
     * Throwable ends the frame without drawing the rest.
     */
    protected final void paint(Graphics g) {
        try {
            g.setClip(0, 0, 176, 208);
            g.setFont(this.font);
            // Both sliding paths end in drawItems, which takes the row shift from slideOffset
            // rather than from the step count passed in.
            if (this.transitioningIn || this.firing) {
                if (this.transitioningIn) {
                    this.drawItems(g, this.transitionSteps);
                } else {
                    this.drawItemsAt(g, this.fadeSteps);
                }
            } else {
                this.drawBackground(g);
                if (this.animated) {
                    this.drawScrollArrows(g);
                }
                // Rows are clipped to start below the title separator at y 50 so scrolled rows
                // never draw over the header.
                g.setClip(0, 50, 176, 158);
                if (this.mode != 4 && this.items != null) {
                    // Rows are drawn last to first; the selected row uses the highlight colours
                    // and skips the visible-window check that drawItem applies.
                    for (int i = this.itemX.length - 1; i >= 0; --i) {
                        if (i != this.selected) {
                            this.drawItem(g, i);
                        } else {
                            this.drawSelectedItem(g, i);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            return;
        }
    }

    /**
     * Only the four direction actions (UP 1, LEFT 2, RIGHT 5, DOWN 6) auto-repeat, so holding fire
     * does not fire again.
     */
    public void keyRepeated(int key) {
        int action = this.getGameAction(key);
        if (action == 2 || action == 5 || action == 1 || action == 6) {
            this.keyPressed(key);
        }

    }

    /**
     * Every key first goes into the cheat-code history; while a slide runs navigation is ignored,
     * except that any key during the slide-in jumps straight to the resting layout.
     */
    public void keyPressed(int key) {
        this.checkCheatCode(key);
        this.midlet.raceView.onResumeHook();
        if (!this.transitioningIn && !this.firing) {
            int action = this.getGameAction(key);
            // Key code -6 is forced to FIRE (action 8) and -7 acts as Back, the same codes
            // commandAction sends for okCommand and backCommand.
            if (key == -6) {
                action = 8;
            }

            if (key == -7) {
                // Back is honoured only while a right label is shown; the timer is cancelled
                // before the BACK command reaches the listener.
                if (this.rightLabel != null) {
                    this.stopTimer();
                    this.fireLeftAction();
                    this.listener.commandAction(new Command("Back", 2, 1), this);
                }

            } else {
                // Action codes are the MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
                switch(this.mode) {
                    case 0:
                    case 2:
                        int oldSel;
                        switch(action) {
                            case 1:
                                oldSel = this.selected;
                                if (this.items != null) {
                                    // Wraps from row 0 up to the last row; moveSelection may then
                                    // move it again past a greyed row or keep it inside a
                                    // scrolling window.
                                    this.selected = this.selected > 0 ? this.selected - 1 : this.items.length - 1;
                                }

                                this.moveSelection(true);
                                // With previews from itemIds, a live loader only gets its index
                                // changed; otherwise a new loader is started for the new row.
                                if (this.itemIds != null && oldSel != this.selected) {
                                    this.previewPending = false;
                                    this.tickThread.imageIndex = this.itemIds[this.selected];
                                    if (this.tickThread.isAlive()) {
                                        break;
                                    }

                                    this.tickThread = new ImageLoader(this, this);
                                    this.tickThread.imageIndex = this.itemIds[this.selected];
                                    this.tickThread.start();
                                    return;
                                }

                                // With a fixed image array, clearing previewPending makes the next
                                // paint redraw the whole background so the new row's image
                                // appears.
                                if (this.images != null && oldSel != this.selected) {
                                    this.previewPending = false;
                                    return;
                                }
                                break;
                            case 6:
                                oldSel = this.selected;
                                if (this.items != null) {
                                    // Wraps from the last row back to row 0.
                                    this.selected = this.selected < this.items.length - 1 ? this.selected + 1 : 0;
                                }

                                this.moveSelection(false);
                                if (this.itemIds != null && oldSel != this.selected) {
                                    this.previewPending = false;
                                    this.tickThread.imageIndex = this.itemIds[this.selected];
                                    if (this.tickThread.isAlive()) {
                                        break;
                                    }

                                    this.tickThread = new ImageLoader(this, this);
                                    this.tickThread.imageIndex = this.itemIds[this.selected];
                                    this.tickThread.start();
                                    return;
                                }

                                if (this.images != null && oldSel != this.selected) {
                                    this.previewPending = false;
                                    return;
                                }
                                break;
                            case 8:
                                this.fireOkAction();
                                // In mode 0 with slide-out steps left, the command is kept in
                                // pendingCommand and tick sends it when fadeSteps reaches zero;
                                // its label is the selected item, or "Fire" when there are no
                                // items.
                                if (this.mode == 0) {
                                    if (this.fadeSteps > 0) {
                                        this.firing = true;
                                        this.pendingCommand = new Command(this.items != null ? this.items[this.selected] : "Fire", 1, 1);
                                        this.startTimer();
                                        return;
                                    }

                                    this.listener.commandAction(new Command(this.items != null ? this.items[this.selected] : "Fire", 1, 1), this);
                                    return;
                                }

                                // Mode 2 sends the command at once, with no slide-out.
                                this.listener.commandAction(new Command(this.items != null ? this.items[this.selected] : "Fire", 1, 1), this);
                        }
                        break;
                    // Up and down scroll the current page, left and right change page with
                    // wrap-around, and fire closes a single page or moves through several.
                    case 4:
                        switch(action) {
                            case 1:
                                // Up scrolls back only while the text is scrolled; both directions
                                // use 18-pixel steps, so the offset returns exactly to 0.
                                if (this.itemOffsetY != 0) {
                                    this.itemOffsetY += 18;
                                }
                                break;
                            case 2:
                                if (this.pageIndex != 0) {
                                    --this.pageIndex;
                                    this.itemOffsetY = 0;
                                    this.bodyOverflows = false;
                                    break;
                                }

                                // From page 0 left wraps to the last page; with a single page it
                                // falls through to the RIGHT case, which then changes nothing
                                // because page 0 is already the last.
                                if (this.bodyLines.length != 1) {
                                    this.pageIndex = this.bodyLines.length - 1;
                                    this.itemOffsetY = 0;
                                    this.bodyOverflows = false;
                                    break;
                                }
                            case 5:
                                if (this.pageIndex < this.bodyLines.length - 1) {
                                    ++this.pageIndex;
                                    this.itemOffsetY = 0;
                                    this.bodyOverflows = false;
                                } else if (this.bodyLines.length != 1) {
                                    this.pageIndex = 0;
                                    this.itemOffsetY = 0;
                                    this.bodyOverflows = false;
                                }
                                break;
                            case 6:
                                // Down scrolls only when the last paint reported text past the
                                // bottom.
                                if (this.bodyOverflows) {
                                    this.itemOffsetY -= 18;
                                }
                                break;
                            case 8:
                                // Only a single-page body closes the screen with a Fire command;
                                // the listener gets nothing from fire on a multi-page body.
                                if (this.bodyLines.length == 1) {
                                    this.listener.commandAction(new Command("Fire", 1, 1), this);
                                } else if (this.pageIndex < this.bodyLines.length - 1) {
                                    // with several pages, fire turns to the next one
                                    ++this.pageIndex;
                                    this.itemOffsetY = 0;
                                    this.bodyOverflows = false;
                                } else {
                                    // After the last page, fire wraps to the first page instead of
                                    // closing.
                                    this.pageIndex = 0;
                                    this.itemOffsetY = 0;
                                    this.bodyOverflows = false;
                                }
                        }
                }

            }
        } else if (this.transitioningIn) {
            // Keys pressed during the slide-out are ignored; the timer keeps running here so the
            // blink continues.
            this.transitioningIn = false;
            this.transitionSteps = 0;
            this.slideOffset = 0;
            this.repaint(0, 0, 176, 208);
            this.serviceRepaints();
        }
    }

    public void hideNotify() {
        this.stopRefresh();
    }

    public void stopRefresh() {
        this.stopTimer();
    }

    protected void showNotify() {
        this.startTimer();
    }

    /**
     * Synchronized with stopTimer so the old timer is cancelled before its replacement is
     * scheduled; the new task starts immediately and repeats every repaintInterval milliseconds.
     */
    public synchronized void startTimer() {
        if (this.animated) {
            this.stopTimer();
            this.timer = new Timer();
            GameTimerTask task = new GameTimerTask(this, this);
            this.timer.scheduleAtFixedRate(task, 0L, (long)this.repaintInterval);
        }

    }

    public synchronized void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

    }

    /**
     * One animation frame: idle frames advance the blink, slide-in frames move slideOffset 17
     * pixels right and slide-out frames 17 left, then the screen is repainted synchronously.
     * Twelve slide-in ticks take the offset from -204 to 0, and the thirteenth ends the slide and
     * pins it at 0.
     */
    protected void tick() {
        if (!this.transitioningIn && !this.firing) {
            this.blink();
        } else if (this.transitioningIn) {
            this.slideIn(this.transitionSteps--);
            if (this.transitionSteps < 0) {
                this.transitioningIn = false;
                this.slideOffset = 0;
            }
        } else {
            this.slideOut(this.fadeSteps--);
        }

        this.repaint(0, 0, 176, 208);
        this.serviceRepaints();
        // The pending command goes out only after the last slide-out frame is painted; slideOffset
        // goes back to 0 so later paints draw the rows at rest.
        if (this.firing && this.fadeSteps <= 0) {
            this.stopTimer();
            this.slideOffset = 0;
            this.listener.commandAction(this.pendingCommand, this);
        }

    }

    /**
     * Recomputes per-row coordinates from getItemX and getItemY, e.g. row 3 at y 60 + 3 * 16 =
     * 108, and returns the selection to row 0; a null array leaves the old coordinate arrays in
     * place.
     */
    public void setItems(String[] new_items) {
        this.items = new_items;
        if (this.items != null) {
            this.itemX = new int[this.items.length];
            this.itemY = new int[this.items.length];

            for(int i = this.items.length - 1; i >= 0; --i) {
                this.itemX[i] = this.getItemX(i);
                this.itemY[i] = this.getItemY(i);
            }
        }

        this.selected = 0;
    }

    /**
     * The fonts are created before fitLabel runs, because fitLabel measures labels with this.font;
     * the timer is not started here but by showNotify.
     */
    public Callback(ColinMidlet midlet, String[] new_items, int type, String leftLabel, String rightLabel, String title) {
        super(true);
        this.mode = 0;
        this.animated = true;
        this.repaintInterval = 50;
        this.transitioningIn = true;
        this.transitionSteps = 12;
        this.fadeSteps = 12;
        this.initialTransitionSteps = this.transitionSteps;
        this.initialFadeSteps = this.fadeSteps;
        this.midlet = midlet;
        this.type = type;
        this.mode = 0;
        this.plainList = true;
        this.bodyOverflows = false;
        this.boldFont = Font.getFont(64, 1, 0);
        this.baseFont = this.font = Font.getFont(64, 0, 0);
        this.leftLabel = this.fitLabel(leftLabel);
        this.rightLabel = this.fitLabel(rightLabel);
        this.title = title;
        this.textX = 86;
        this.textY = 60;
        if (!this.midlet.raceActive) {
            this.selected = 1;
        }

        this.tickThread = new ImageLoader(this, this);
        this.marked = new boolean[10];
        // loadImages also installs the items through setItems.
        this.loadImages(new_items);
    }

    /**
     * Returns the screen to a fresh mode-0 list that slides in over twelve ticks and restarts the
     * timer; the show* methods call this first and then change mode and data.
     */
    public void reset(String[] new_items, int type, String leftLabel, String rightLabel, String title) {
        this.mode = 0;
        this.visibleCount = 8;
        this.images = null;
        this.itemIds = null;
        this.preview = null;
        this.selected = 0;
        this.type = type;
        this.textX = 86;
        this.textY = 60;
        this.setItems(new_items);
        this.transitionSteps = 12;
        this.fadeSteps = 12;
        this.initialTransitionSteps = this.transitionSteps;
        this.initialFadeSteps = this.fadeSteps;
        this.transitioningIn = true;
        this.firing = false;
        this.slideOffset = -204;
        this.firstVisible = 0;
        this.itemOffsetX = 0;
        this.itemOffsetY = 0;
        this.blinkCounter = 0;
        this.blinkOn = false;
        this.bodyOverflows = false;
        // Row 1 is selected for type 0 outside a race because drawItem greys row 0 in that case;
        // this comes after setItems, which resets the selection to 0.
        if (this.type == 0 && !this.midlet.raceActive) {
            this.selected = 1;
        }

        this.plainList = true;
        this.leftLabel = this.fitLabel(leftLabel);
        this.rightLabel = this.fitLabel(rightLabel);
        this.title = title;
        // A failed image load leaves imagesLoaded false, so the next reset tries again.
        if (!this.imagesLoaded) {
            this.loadImages(new_items);
        }

        this.previewPending = false;
        this.startTimer();
    }

    /**
     * Shortens the window so no row overlaps the image: visibleCount becomes the index of the
     * first row whose bottom passes imageY. With a font height of 13 (textH 16) and imageY 120,
     * row 3 ends at 108 + 16 = 124, so three rows stay visible.
     */
    public void showImagesList(String[] new_items, int type, String leftLabel, String rightLabel, String title, Image[] new_images, int imageX, int imageY) {
        this.reset(new_items, type, leftLabel, rightLabel, title);
        this.images = new_images;
        this.visibleCount = 8;
        this.imageX = imageX;
        this.imageY = imageY;
        if (this.images != null) {
            int textH = this.font.getHeight() + 3;

            for(int rowY = 0; rowY < this.items.length; ++rowY) {
                if (this.itemY[rowY] + textH > imageY) {
                    this.visibleCount = rowY;
                    return;
                }
            }

        }
    }

    /**
     * Uses the same window rule as showImagesList, but previews come from the loader thread for
     * itemIds: a live loader is retargeted, otherwise a new one is started for the selected row.
     */
    public void showValuesList(String[] new_items, int type, String leftLabel, String rightLabel, String title, int[] newi, int imageX, int imageY) {
        this.reset(new_items, type, leftLabel, rightLabel, title);
        this.itemIds = newi;
        this.imageX = imageX;
        this.imageY = imageY;
        if (this.itemIds != null) {
            this.tickThread.imageIndex = this.itemIds[0];
            if (!this.tickThread.isAlive()) {
                this.tickThread = new ImageLoader(this, this);
                this.tickThread.imageIndex = this.itemIds[this.selected];
                this.tickThread.start();
            }

            int textH = this.font.getHeight() + 3;

            for(int rowY = 0; rowY < this.items.length; ++rowY) {
                if (this.itemY[rowY] + textH > imageY) {
                    this.visibleCount = rowY;
                    return;
                }
            }

        }
    }

    /**
     * Mode 2 list: fire sends the command straight away, with no slide-out.
     */
    public void showList(String[] new_items, int type, String leftLabel, String rightLabel, String title) {
        this.reset(new_items, type, leftLabel, rightLabel, title);
        this.mode = 2;
    }

    /**
     * Two-column list: details[i] is drawn right-aligned beside items[i] and the selection does
     * not blink.
     */
    public void setItemsWithDetails(String[] new_items, String[] details, int type, String leftLabel, String rightLabel, String title) {
        this.reset(new_items, type, leftLabel, rightLabel, title);
        this.mode = 2;
        this.plainList = false;
        this.details = details;
    }

    /**
     * Images are assigned after showBody, which sets them to null because it is given no paths.
     */
    public void showImageBody(String[] body, Image[] images, int type, String leftLabel, String rightLabel, String title) {
        this.showBody(body, (String[])null, type, leftLabel, rightLabel, title);
        this.images = images;
    }

    /**
     * Switches to paged text with no slide-in, one image path per page; a load failure stops the
     * loop and keeps the images created so far, leaving the later entries null.
     */
    public void showBody(String[] body, String[] imagePaths, int type, String leftLabel, String rightLabel, String title) {
        this.pageIndex = 0;
        this.type = type;
        this.items = null;
        this.transitioningIn = false;
        this.firing = false;
        this.mode = 4;
        this.itemOffsetY = 0;
        this.plainList = false;
        this.bodyLines = body;
        this.bodyOverflows = false;
        this.leftLabel = this.fitLabel(leftLabel);
        this.rightLabel = this.fitLabel(rightLabel);
        this.title = title;
        this.textX = 86;
        this.textY = 60;
        this.bodyHeight = 124;
        this.bodyWidth = 132;
        this.centerBody = true;
        if (imagePaths != null) {
            try {
                this.images = new Image[imagePaths.length];

                for(int imgIdx = 0; imgIdx < imagePaths.length; ++imgIdx) {
                    if (imagePaths[imgIdx] != null) {
                        this.images[imgIdx] = Image.createImage(imagePaths[imgIdx]);
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            this.images = null;
        }

        if (!this.imagesLoaded) {
            this.loadImages((String[])null);
        }

        this.previewPending = false;
        this.startTimer();
    }

    /**
     * One page with the image above the text and no title, so neither a title nor a page counter
     * is drawn.
     */
    public void showImage(String body, Image image, int type, String leftLabel, String rightLabel) {
        this.pageIndex = 0;
        this.type = type;
        this.items = null;
        this.images = new Image[]{image};
        this.transitioningIn = false;
        this.firing = false;
        this.mode = 4;
        this.itemOffsetY = 0;
        this.plainList = false;
        this.bodyLines = new String[]{body};
        this.bodyOverflows = false;
        this.leftLabel = this.fitLabel(leftLabel);
        this.rightLabel = this.fitLabel(rightLabel);
        this.title = null;
        this.textX = 86;
        this.textY = 60;
        this.bodyHeight = 124;
        this.bodyWidth = 132;
        this.centerBody = true;
        if (!this.imagesLoaded) {
            this.loadImages((String[])null);
        }

        this.previewPending = false;
        this.startTimer();
    }

    /**
     * Reads six images in a fixed order from the packed resource "/res/f", positioned first with
     * readChunkAt(3) and then advanced by readChunk, so the call order decides which field gets
     * which image; an exception keeps the images loaded before it.
     */
    public void loadImages(String[] new_items) {
        PackedResourceReader reader = new PackedResourceReader("/res/f");
        this.setItems(new_items);

        try {
            reader.readChunkAt(3);
            this.logoImage = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            this.scrollUpActive = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            this.scrollDownActive = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            this.scrollUpIdle = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            this.scrollDownIdle = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            this.markIcon = Image.createImage(reader.data, 0, reader.data.length);
            this.imagesLoaded = true;
        } catch (Exception ignored) {
        }

    }

    public void suspend() {
        this.stopTimer();
    }

    public void show() {
        this.suspend();
    }

    public void refresh() {
        this.repaint();
    }

    /**
     * Starts the slide-out outside a key press; callers set pendingCommand first, since tick hands
     * it to the listener when fadeSteps reaches zero.
     */
    public void triggerFire() {
        this.firing = true;
        this.startTimer();
    }

    /**
     * The step number is ignored; each frame moves the rows a fixed 17 pixels.
     */
    protected void slideIn(int step) {
        this.slideOffset += 17;
    }

    protected void slideOut(int step) {
        this.slideOffset -= 17;
    }

    /**
     * Flips blinkOn every fourth call, so with 50 ms ticks the highlight changes every 200 ms.
     */
    protected void blink() {
        ++this.blinkCounter;
        if (this.blinkCounter % 4 == 0) {
            this.blinkOn = !this.blinkOn;
        }

    }

    protected int getItemX(int i) {
        return this.textX;
    }

    protected int getItemY(int i) {
        return this.textY + i * 16;
    }

    /**
     * Runs after keyPressed has moved selected. It skips the greyed row of type-0 lists (row 0
     * outside a race, row 5 in one): outside a race, up from row 1 lands on the last row and down
     * from the last row lands on row 1.
     */
    public void moveSelection(boolean isUp) {
        if (this.type == 0 && this.selected == 0 && !this.midlet.raceActive) {
            if (isUp) {
                this.selected = this.items.length - 1;
                this.firstVisible = 0;
                this.itemOffsetX = 0;
                this.itemOffsetY = 0;
            } else {
                this.selected = this.selected < this.items.length - 1 ? this.selected + 1 : 0;
            }
        } else if (this.type == 0 && this.selected == 5 && this.midlet.raceActive) {
            if (isUp) {
                this.selected = 4;
            } else {
                this.selected = 6;
            }
        }

        // Restarting the blink makes the newly selected row appear first in its steady colour.
        if (this.plainList) {
            this.blinkCounter = 0;
            this.blinkOn = false;
        }

        // Two-column lists scroll one row on every move while they can; plain lists scroll only
        // when the selection leaves the window.
        if (this.items.length > this.visibleCount) {
            if (!this.plainList) {
                if (isUp) {
                    if (this.firstVisible != 0) {
                        --this.firstVisible;
                        this.itemOffsetY += 16;
                    }
                } else if (this.firstVisible + this.visibleCount != this.items.length) {
                    ++this.firstVisible;
                    this.itemOffsetY -= 16;
                }
            }

            // The selection left the window. A wrap past either end is undone: 12 rows with 8
            // visible, down from row 11 wraps to 0 and is put back on row 11 with firstVisible 4
            // and itemOffsetY -64. Otherwise the window moves one row, and downward never past
            // items.length - visibleCount.
            if (!this.isInRange(this.selected, this.firstVisible, this.firstVisible + this.visibleCount, this.items.length)) {
                if (isUp) {
                    if (this.selected == this.items.length - 1) {
                        this.selected = 0;
                        this.firstVisible = 0;
                        this.itemOffsetY = 0;
                    } else {
                        --this.firstVisible;
                        this.itemOffsetY += 16;
                    }
                } else if (this.selected == 0) {
                    this.selected = this.items.length - 1;
                    this.firstVisible = this.items.length - this.visibleCount;
                    this.itemOffsetY = -this.firstVisible * 16;
                } else {
                    ++this.firstVisible;
                    if (this.firstVisible > this.items.length - this.visibleCount) {
                        this.firstVisible = this.items.length - this.visibleCount;
                    } else {
                        this.itemOffsetY -= 16;
                    }
                }
            }
        }

    }

    /**
     * Half-open test for num in [range_bot, range_top); when range_top passes upperBound the range
     * wraps, so bot 6, top 10, bound 8 accepts 6, 7, 0 and 1.
     */
    private boolean isInRange(int num, int range_bot, int range_top, int upperBound) {
        if (range_top > upperBound) {
            int wrap = range_top - upperBound;
            if (num >= range_bot && num < upperBound) {
                return true;
            } else {
                return num < wrap;
            }
        } else {
            return num >= range_bot && num < range_top;
        }
    }

    /**
     * Plays sound 2 only while a Back label is shown, the same condition keyPressed checks.
     */
    public void fireLeftAction() {
        if (this.rightLabel != null) {
            this.playSound(2);
        }

    }

    /**
     * Plain lists play sound 1, except for row 0 of a type-2 list while the midlet's sounds are
     * on.
     */
    public void fireOkAction() {
        if (this.plainList && (!this.midlet.soundsOn || this.type != 2 || this.selected != 0)) {
            this.playSound(1);
        }

    }

    protected void drawBackground(Graphics g) {
        g.setColor(0);
        if (this.previewPending && this.itemIds == null) {
            int blackBottom = 191;
            if (this.images != null) {
                blackBottom = this.imageY - 1;
            }

            // The partial clear ends at y 191, just above the soft-key labels at 192, or one pixel
            // above the image.
            g.fillRect(0, 50, 176, blackBottom - 50);
        } else {
            if (this.mode != 4) {
                this.previewPending = true;
            }

            g.fillRect(0, 0, 176, 208);
            if (this.title != null) {
                g.setColor(7829367);
                g.fillRect(0, 48, 176, 2);
            }

            // The logo is centred at x 88 (anchor 17 is HCENTER | TOP).
            g.drawImage(this.logoImage, 88, 0, 17);
            int i;
            // A page image sits at y 60 and pushes the text down by its height plus 3, and the
            // text clip starts below it. Subtracting the negative scroll offset from the height
            // keeps the bottom edge fixed: at itemOffsetY -36 the text starts 36 pixels higher and
            // may run 36 pixels longer.
            if (this.mode == 4) {
                g.setColor(16777215);
                g.getClipY();
                i = 0;
                g.setClip(0, 60, 176, 208);
                if (this.images != null && this.images[this.pageIndex] != null) {
                    g.drawImage(this.images[this.pageIndex], 88, 60, 17);
                    i = this.images[this.pageIndex].getHeight() + 3;
                }

                g.setClip(0, this.textY + i, 176, 208);
                this.bodyOverflows = drawWrappedText(g, this.bodyLines[this.pageIndex], this.textX, this.textY + this.itemOffsetY + i, this.bodyWidth, this.bodyHeight - this.itemOffsetY - i, g.getFont(), 3, true, this.centerBody ? 17 : 20);
                g.setClip(0, 0, 176, 208);
                if (this.title != null) {
                    // pageIndex + 1 is added as an int before the string joins, so page index 1 of
                    // 5 shows "2/5", right-aligned at x 174 (anchor 24 is RIGHT | TOP).
                    g.drawString(this.pageIndex + 1 + "/" + this.bodyLines.length, 174, 36, 24);
                }
            } else if (this.images != null) {
                // The image array is indexed by the selected row.
                g.drawImage(this.images[this.selected], this.imageX, this.imageY, 17);
            } else if (this.itemIds != null && this.preview != null) {
                g.drawImage(this.preview, this.imageX, this.imageY, 17);
            } else if (this.itemIds != null) {
                this.previewPending = false;
            }

            if (this.title != null) {
                g.setFont(this.boldFont);
                g.setColor(16777215);
                g.drawString(this.title, 88, 36, 17);
                g.setFont(this.font);
            }

            g.setClip(0, 0, 176, 208);
            if (this.leftLabel != null) {
                g.setColor(16777215);
                g.drawString(this.leftLabel, 5, 192, 20);
            }

            if (this.rightLabel != null) {
                g.setColor(16777215);
                g.drawString(this.rightLabel, 171, 192, 24);
            }

        }
    }

    /**
     * Draws only rows inside the window; in type-0 lists row 0 outside a race and row 5 in one are
     * grey (0x555555), the same rows moveSelection skips.
     */
    protected void drawItem(Graphics g, int i) {
        if (this.isInRange(i, this.firstVisible, this.firstVisible + this.visibleCount, this.items.length)) {
            if (this.type == 0 && i == 0 && !this.midlet.raceActive || this.type == 0 && i == 5 && this.midlet.raceActive) {
                g.setColor(5592405);
            } else {
                g.setColor(16777215);
            }

            if (this.items[i] != null) {
                if (this.plainList) {
                    // Plain rows are centred on itemX; two-column rows put the name left-aligned
                    // at itemX - 68, the mark icon 14 pixels further left and the detail
                    // right-aligned at itemX + 62, i.e. 18, 4 and 148 for textX 86.
                    g.drawString(this.items[i], this.itemX[i] + this.itemOffsetX, this.itemY[i] + this.itemOffsetY, 17);
                    return;
                }

                if (this.marked[i]) {
                    g.drawImage(this.markIcon, this.itemX[i] - 68 - 14, this.itemY[i] + this.itemOffsetY, 20);
                }

                g.drawString(this.items[i], this.itemX[i] - 68, this.itemY[i] + this.itemOffsetY, 20);
                if (this.details != null) {
                    g.drawString(this.details[i], this.itemX[i] + 62, this.itemY[i] + this.itemOffsetY, 24);
                }
            }

        }
    }

    /**
     * Plain lists switch between 0xFFAA33 and 0xEEEEEE with blinkOn; two-column lists use steady
     * white.
     */
    protected void drawSelectedItem(Graphics g, int i) {
        if (this.plainList) {
            if (this.blinkOn) {
                g.setColor(16755251);
            } else {
                g.setColor(15658734);
            }
        } else {
            g.setColor(16777215);
        }

        if (this.items[i] != null) {
            if (this.plainList) {
                g.drawString(this.items[i], this.itemX[i] + this.itemOffsetX, this.itemY[i] + this.itemOffsetY, 17);
            } else {
                if (this.marked[i]) {
                    g.drawImage(this.markIcon, this.itemX[i] - 68 - 14, this.itemY[i] + this.itemOffsetY, 20);
                }

                g.drawString(this.items[i], this.itemX[i] - 68, this.itemY[i] + this.itemOffsetY, 20);
                if (this.details != null && this.details[i] != null) {
                    g.drawString(this.details[i], this.itemX[i] + 62, this.itemY[i] + this.itemOffsetY, 24);
                }
            }
        }

    }

    /**
     * Both arrows are always drawn; each shows its active image only on blink-on frames when that
     * direction can scroll, judged in mode 4 by bodyOverflows and itemOffsetY and in lists by
     * firstVisible at either end.
     */
    protected void drawScrollArrows(Graphics g) {
        if (this.mode == 4) {
            if (this.bodyOverflows && this.blinkOn) {
                g.drawImage(this.scrollDownActive, 156, 170, 20);
            } else {
                g.drawImage(this.scrollDownIdle, 156, 170, 20);
            }

            if (this.itemOffsetY != 0 && this.blinkOn) {
                g.drawImage(this.scrollUpActive, 156, 60, 20);
            } else {
                g.drawImage(this.scrollUpIdle, 156, 60, 20);
            }

        } else {
            if (this.items.length > this.visibleCount && this.firstVisible != 0 && this.blinkOn) {
                g.drawImage(this.scrollUpActive, 156, 60, 20);
            } else {
                g.drawImage(this.scrollUpIdle, 156, 60, 20);
            }

            if (this.items.length > this.visibleCount && this.firstVisible != this.items.length - this.visibleCount && this.blinkOn) {
                g.drawImage(this.scrollDownActive, 156, 170, 20);
            } else {
                g.drawImage(this.scrollDownIdle, 156, 170, 20);
            }

        }
    }

    /**
     * Draws the window's rows shifted by slideOffset, even rows one way and odd rows the other, so
     * they meet from both sides: at offset -102 an even row is centred at 86 - 102 = -16 and an
     * odd one at 188.
     */
    protected void drawItems(Graphics g, int stepNum) {
        this.drawBackground(g);
        g.setColor(16777215);
        // The loop stops at the end of the window or of the list, whichever comes first.
        int i = this.items.length < this.firstVisible + this.visibleCount ? this.items.length : this.firstVisible + this.visibleCount;
        if (this.items != null) {
            int j;
            if (this.plainList) {
                for(j = this.firstVisible; j < i; ++j) {
                    if (this.items[j] != null) {
                        if (j % 2 == 0) {
                            g.drawString(this.items[j], this.itemX[j] + this.slideOffset + this.itemOffsetX, this.itemY[j] + this.itemOffsetY, 17);
                        } else {
                            g.drawString(this.items[j], this.itemX[j] - this.slideOffset + this.itemOffsetX, this.itemY[j] + this.itemOffsetY, 17);
                        }
                    }
                }

                return;
            }

            for(j = this.firstVisible; j < i; ++j) {
                if (this.items[j] != null) {
                    if (j % 2 == 0) {
                        g.drawString(this.items[j], this.itemX[j] + this.slideOffset + this.itemOffsetX - 68, this.itemY[j] + this.itemOffsetY, 20);
                        if (this.details != null && this.details[j] != null) {
                            g.drawString(this.details[j], this.itemX[j] + this.slideOffset + this.itemOffsetX + 62, this.itemY[j] + this.itemOffsetY, 24);
                        }
                    } else {
                        g.drawString(this.items[j], this.itemX[j] - this.slideOffset + this.itemOffsetX - 68, this.itemY[j] + this.itemOffsetY, 20);
                        if (this.details != null && this.details[j] != null) {
                            g.drawString(this.details[j], this.itemX[j] - this.slideOffset + this.itemOffsetX + 62, this.itemY[j] + this.itemOffsetY, 24);
                        }
                    }
                }
            }
        }

    }

    protected void drawItemsAt(Graphics g, int stepNum) {
        this.drawItems(g, stepNum);
    }

    // Returns true when the text ran past clipHeight before it was all drawn.
    public static final boolean drawWrappedText(Graphics g, String text, int x, int y, int clipWidth, int clipHeight, Font font, int lineSpacing, boolean keepWholeWord, int anchor) {
        // currentY is measured from y; once it reaches clipHeight while text remains, drawing
        // stops and overflow is reported.
        int currentY = 0;
        int lineHeight = font.getHeight() + lineSpacing;
        int i = 0;

        do {
            if (currentY >= clipHeight) {
                return true;
            }

            int curWidth = 0;
            int prevI = 0;
            StringBuffer thisLine = new StringBuffer("");

            // Collects characters until the line is at least clipWidth wide, the text ends or a
            // newline comes; prevI keeps the last space, and a space at index 0 is never used.
            while(curWidth < clipWidth && i < text.length() && text.charAt(i) != '\n') {
                thisLine.append(text.charAt(i));
                curWidth += font.charWidth(text.charAt(i));
                if (text.charAt(i) == ' ') {
                    prevI = i;
                }

                ++i;
            }

            // The line broke on width. With keepWholeWord it is cut before its last space and the
            // next line starts after it: "ab c" stopped at 'd' with the space at 2 draws "ab" and
            // resumes at 'c'. Otherwise the last character is dropped and read again.
            if (i < text.length() && text.charAt(i) != '\n') {
                if (prevI > 0 && keepWholeWord) {
                    String trimmed = thisLine.toString().substring(0, thisLine.toString().length() - (i - prevI));
                    g.drawString(trimmed, x, y + currentY, anchor);
                    i = prevI + 1;
                } else {
                    String trimmed = thisLine.toString().substring(0, thisLine.toString().length() - 1);
                    g.drawString(trimmed, x, y + currentY, anchor);
                    --i;
                }
            } else {
                // The text ended or reached a newline: the whole line is drawn and the newline
                // skipped.
                g.drawString(thisLine.toString(), x, y + currentY, anchor);
                if (i < text.length() && text.charAt(i) == '\n') {
                    ++i;
                }
            }

            currentY += lineHeight;
        } while(i < text.length());

        return false;
    }

    /**
     * Labels 84 pixels or wider are cut to the longest prefix narrower than 84 minus the width of
     * "...", and then "..." is added.
     */
    public String fitLabel(String s) {
        if (s == null) {
            return null;
        } else {
            int maxW = 84;
            if (this.font.stringWidth(s) >= maxW) {
                int maxWidth = maxW - this.font.stringWidth("...");

                int i;
                for(i = s.length() - 1; i > 0 && this.font.substringWidth(s, 0, i) >= maxWidth; --i) {
                }

                s = s.substring(0, i) + "...";
            }

            return s;
        }
    }

    // Keeps the last eight key codes and matches them, newest first, against the cheat codes.
    public void checkCheatCode(int key) {
        // baseIdx keeps the slot just written, so the string starts with this key and runs back
        // through older ones.
        int baseIdx = this.keyHistoryIndex;
        this.keyHistory[this.keyHistoryIndex] = key;
        ++this.keyHistoryIndex;
        if (this.keyHistoryIndex == this.keyHistory.length) {
            this.keyHistoryIndex = 0;
        }

        StringBuffer sb = new StringBuffer();

        for(int k = 0; k < this.keyHistory.length; ++k) {
            // Codes outside 35 to 57 fall back to index 0.
            int idx = this.keyHistory[baseIdx] - 35;
            if (idx < 0) {
                idx = 0;
            } else if (idx > keySymbols.length - 1) {
                idx = 0;
            }

            sb.append(keySymbols[idx]);
            --baseIdx;
            if (baseIdx < 0) {
                baseIdx = this.keyHistory.length - 1;
            }
        }

        String str = sb.toString();
        str = str.trim();
        // Matching starts from the newest key, so the keys are pressed in the reverse of the digit
        // order written here.
        if (str.startsWith("79314019")) {
            this.midlet.unlockedTracks = 10;
            // 1023 sets the low ten bits, one per track, against 3 for two tracks in the reset
            // branch; the track list is reopened only when this screen is the track selection
            // (type 1).
            this.midlet.unlockedMask = 1023;
            this.midlet.rebuildTrackNames();
            if (this.type == 1) {
                this.midlet.showTrackSelect();
            }
        } else if (str.startsWith("64913019")) {
            this.midlet.unlockedCars = 3;
            this.midlet.rebuildCarNames();
            if (this.type == 5) {
                this.midlet.showCarSelect();
            }
        } else if (str.startsWith("77193019")) {
            // Goes back to two tracks and one car and clears all ten lap records and row marks,
            // then reopens whichever of the three screens this one is.
            this.midlet.unlockedTracks = 2;
            this.midlet.unlockedMask = 3;
            this.midlet.unlockedCars = 1;

            for(int k = 0; k < 10; ++k) {
                this.midlet.lapRecords[k] = 0;
                this.marked[k] = false;
            }

            this.midlet.rebuildTrackNames();
            this.midlet.rebuildCarNames();
            if (this.type == 1) {
                this.midlet.showTrackSelect();
            } else if (this.type == 5) {
                this.midlet.showCarSelect();
            } else if (this.type == 3) {
                this.midlet.showLapRecords();
            }
        }

    }

    /**
     * Maps the two commands to key codes -6 and -7, so they follow the same paths in keyPressed as
     * the soft keys.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == this.okCommand) {
            this.keyPressed(-6);
        }

        if (c == this.backCommand) {
            this.keyPressed(-7);
        }

    }
}
