package com.bradetro.j2me.roger;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.menu.MenuCanvas;

/**
* Main menu screen with the intro logo and splash sequence.
*/
public class MenuScreen extends MenuCanvas
{
    // ========================================================================
    // CONSTANTS
    // ========================================================================
    
    // Colour scheme
    /** Color - inactive option */
    private static final int TEXT_COLOR_INACTIVE = 0xFFC81F;
    /** Color - active option */
    private static final int TEXT_COLOR_ACTIVE = 0xFFFFFF;

    /** Colors for logo animation */
    private static final int[] COLORS = { 0xFF0000, 0x00FF00, 0x0000FF };

    // ========================================================================
    // MEMBERS
    // ========================================================================   
    /** Is effect shadow enabled? */    
    public boolean shadowEnabled = true;
            
    /** Main font for menu items */
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    /** Logo font */
    private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    /** Select and Cancel button font */
    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // ========================================================================
    // IMAGES
    // ========================================================================

    /** Bouncing arrows image */
    public Image arrowsImage;

    /** Background image */
    public Image bgImage;
    
    /** Logo image */
    public Image logoImage;
    
    /** Bumper image */
    public Image bumperImage;
    
    /** Splash image */
    public Image splashImage;       

    // ========================================================================
    // MENU ENTRIES    
    // ========================================================================

    /** Bit mask of the menu item states */
    private int enabledMask;

    /** Flag, ze pouzit "jednoduche" zobrazeni kurzoru */ 
    private boolean fDrawSelectedItemSimple;

    // ========================================================================
    // FLAGS
    // ========================================================================            
 
    /** Whether the logo and splash images are loaded */
    private boolean bImgInput;
    
    /** Reference to the midlet */
    private RogerMidlet midlet;
    
    /** Random object */
    private Random random = new Random();

    /** Title text */   
    private String title;
    
    // ========================================================================
    // INITIALIZATION
    // ========================================================================        
    /**
     * Constructor - menu canvas support.
     *
     * @param   midlet      Reference to the midlet
     * @param   level       Index into the image bit mask table
     * @param   title       Title text
     * @param   imgIndex    Menu item texts
     * @param   images      Graphics/no-graphics flag
     * @param   options     Item state flags
     */
    public MenuScreen(RogerMidlet _midlet, int level, String title, String[] imgIndex, boolean images, int options)
    {
        // Delegates with simple set to false, so the selected item gets the highlight bar rather
        // than plain drawing.
        this(_midlet, level, title, imgIndex, images, options, false);
    }
    
    /**
     * Constructor - menu canvas support.
     *
     * @param   midlet      Reference to the midlet
     * @param   level       Index into the image bit mask table
     * @param   title       Title text
     * @param   imgIndex    Menu item texts
     * @param   images      Graphics/no-graphics flag
     * @param   options     Item state flags
     * @param   simple      flag, zda pouzit "jednoduche" zobrazeni kurzoru
     */
    public MenuScreen(RogerMidlet _midlet, int level, String title, String[] imgIndex, boolean images, int options, boolean simple)
    {
        // Setup the canvas properties - with images the intro sequence runs first
        super(1, images ? 2 + MenuScreen.computeHeight() + 60 : 2, 3);

        // Save references
        this.midlet = _midlet;
        // Must be set before loadImages runs, because the logo and splash loads are skipped while
        // it is false.
        this.bImgInput = images;
        this.setItems(imgIndex);
                
        this.fDrawSelectedItemSimple = simple;
        
        this.enabledMask = options;
        // Rows scrollOffset to scrollOffset + pendingIndex are drawn, so a pending index of 3
        // shows four rows at a time.
        this.setPendingIndex(3);
        
        this.title = title;

        // Setup the images and state flags
        this.loadImages(level);        
        // resetState sets the selection to 0 and then calls onItemScrolled(false), which in
        // highlight mode moves it to item 1 when bit 0 of the mask is set.
        this.resetState();
    }                
    
    /**
     * Configure the menu canvas for the items given.
     *
     * @param   level           Index into the image bit mask table
     * @param   title           Title text
     * @param   imgIndex        Item text
     * @param   images          Graphics/no-graphics flag
     */
    public void configure(int level, String title, String[] imgIndex, boolean images)
    {
        this.configure(level, title, imgIndex, images, 0, false);
    }
    
    /**
     * Configure the menu canvas for the items given.
     *
     * @param   level           Index into the image bit mask table
     * @param   title           Title text
     * @param   imgIndex        Item text
     * @param   images          Graphics/no-graphics flag
     * @param   options         Item state flags
     */
    public void configure(int level, String title, String[] imgIndex, boolean images, int options)
    {
        this.configure(level, title, imgIndex, images, options, false);
    }
    
    /**
     * Configure the menu canvas for the items given.
     *
     * @param   level           Index into the image bit mask table
     * @param   title           Title text
     * @param   imgIndex        Item text
     * @param   images          Graphics/no-graphics flag
     * @param   options         Item state flags
     * @param   simple      flag, zda pouzit "jednoduche" zobrazeni kurzoru
     */
    public void configure(int level, String title, String[] imgIndex, boolean images, int options, boolean simple)
    {
        // Cleared before loadImages, so a reconfigure never loads the logo or splash. It only
        // keeps or drops images that are already loaded.
        this.bImgInput = false;

        // Reconfigure the canvas
        if(images)
        {
            // The second argument is always 2 here. At that offset drawFade already draws the
            // menu, so a reconfigured menu skips the logo and splash.
            super.setup(1, 2, 3);
        }
        else
         {
            super.setup(1, 2, 0);
        }

        this.title = title;

        this.shadowEnabled = true;
        this.enabledMask = options;
        
        this.fDrawSelectedItemSimple = simple;
        
        this.setPendingIndex(3);

        // Prepare the images
        this.loadImages(level);
        this.setItems(imgIndex);

        // Reset the state of the cursor and selected item on the menu canvas
        this.resetState();
        // Restarted because hideNotify and onTick both stop the timer.
        super.startTimer();
    }

    /**
     * Replaces the item texts while keeping the selected item and the commands.
     *
     * @param   items           Item texts
     */
    public void updateItems(String[] items)
    {
        // Avoid bothering the timer/keys
        countingDown = false;

        // Preserve the command links and currently selected item
        Command select = selectCommand;
        // resetState nulls every command, so the links are saved first and added again afterwards.
        Command cancel = backCommand;
        // Saved because resetState zeroes the selection and may advance it.
        int selectedItem = selectedIndex;

        // Update the item texts
        setItems(items);

        // Reset the canvas state
        resetState();

        // Preserve the selected item and command mapping
        selectedIndex = selectedItem;
        addCommand(select);
        addCommand(cancel);

        // Force a refresh
        this.repaint();
        // serviceRepaints blocks until the queued paint has run, so the new texts are on screen
        // when this returns.
        this.serviceRepaints();
    }

    
    /**
     * Stops the timer when the canvas is hidden.
     */
    public void hideNotify()
    {
        // Kill any timers. MicroEmulator also calls this after the menu is set current over
        // itself, which a phone does not: the timer of the menu still on screen keeps running.
        if(!isShown())
            super.stopTimer();
    }       

    // ========================================================================
    // MENU CANVAS OVERRIDES - CUSTOM USER-INTERFACE
    // ========================================================================
   
    /**
     * Horizontal position of the item, so that its text is centred on the screen.
     *
     * @param item Index of the item
     * @return int  X position of the item text
     */
    protected int measureWidth(int item)
    {
        // Centres the text on the 96-pixel width. For example, text 40 pixels wide gives x = 48 -
        // 20 = 28.
        return (48 - (font.charsWidth(super.items[item].toCharArray(),0, super.items[item].length()) >> 1)) + 0;
    }   

    /**
     * Vertical position of the item; fewer than three items are centred vertically.
     *
     * @param   item    Index of the item
     * @return  Y position of the item text
     */
    protected int measureHeight(int item)
    {
        if (super.items.length < 3)
        {
            // One or two rows are centred in a 57-pixel band. With 2 items the shift is (57 - 18)
            // >> 1 = 19, giving y = 23 and 35.
            return 4 + item * 12 + ((57 - (super.items.length * 9)) >> 1);
        }
        // Rows are 12 pixels apart from y = 4. The draw methods shift rows up by scrollOffset * 12
        // to match this pitch.
        return 4 + item * 12;
    }   

    /**
     * Fade tick callback - unused.
     */
    protected void onFadeTick(int alpha)
        {}
 
    /**
     * Draws the intro sequence: the logo for large offsets, then the splash
     * screen, and finally the menu items over the frame.
     *
     * @param graphics  Graphics I/O
     * @param offset    Remaining intro offset
     */
    protected void drawFade(Graphics graphics, int offset)
    {
        // Free up memory when not needed
        if (offset <= 2+MenuScreen.computeHeight())
        {
            // Offset counts down, so past this point the logo is never drawn again and its
            // reference can go.
            logoImage = null;
            System.gc();
        }
        
        if (offset <= 2)
        {
            // From here on only the menu is drawn, so the splash reference is dropped as well.
            splashImage = null;
            
            System.gc();
            
            drawFrame(graphics, offset);

            graphics.setFont(font);
            for (int i = 0; i < super.items.length; ++i)
            {   
                // While pending, only the visible rows are drawn. Each is shifted up by
                // scrollOffset * 12, so the first visible row lands at row 0's position.
                if (!pending || (i >= scrollOffset && i <= scrollOffset + pendingIndex))
                {
                    graphics.setColor(i != this.selectedIndex ? TEXT_COLOR_INACTIVE : TEXT_COLOR_ACTIVE);

                    graphics.drawString(super.items[i], super.itemWidths[i], 
                        super.itemHeights[i] - (pending ? scrollOffset * 12 : 0),
                        Graphics.TOP | Graphics.LEFT);
                }
            }            
        }
        else
        {
            if (offset > 2+MenuScreen.computeHeight())
            {
                graphics.setColor(0x000000);
                // All drawing in this class assumes a 96 x 65 screen area.
                graphics.fillRect(0, 0, 96, 65);

                // Needs a loaded logo. It is only loaded when images was true at construction and
                // the level mask has bit 0 set.
                graphics.drawImage(logoImage, 48, (65 - logoImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 96, 65);
                
                graphics.drawImage(splashImage, 48, 0,
                    Graphics.TOP | Graphics.HCENTER);
            }
        }
    }                   
    /**
     * Key press actions. Stops the intro sound if it is still playing, then
     * passes the key to the menu canvas.
     *
     * @param code   Key code.
     */
    public void keyPressed(int code)
    {
        if(midlet.introSound != null){
            // Any exception from the sound is swallowed, so the key always reaches the menu
            // canvas.
            try
            {
                if(midlet.introSound.getState() == 0)
                    midlet.introSound.stop();
            } catch(Exception e){
            }

        }
        super.keyPressed(code);
    }    

    /**
     * Timer tick - stops the timer.
     */
    protected void onTick()
    {
        // The timer stops on its first tick; configure starts it again.
        super.stopTimer();
    }
    

    // ========================================================================
    // CANVAS DRAWING HANDLERS
    // ========================================================================
                    
    /**
     * Draws the frame, the command labels and the scroll arrows.
     *
     * @param   graphics    Graphics I/O
     */
    protected void drawBackground(Graphics graphics)
    {
        // Frame
        paintFrame(graphics);

        graphics.setColor(0xFFFFFF);        
        // Select and Cancel buttons
        graphics.setFont(smallFont);
        if (selectCommand != null)
        {
            // Labels are cut to 43 pixels by fitLabel, so a left-aligned label at x = 1 and a
            // right-aligned one at x = 95 do not overlap.
            graphics.drawString(fitLabel(selectCommand.getLabel()), 1, 64, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (backCommand != null)
        {
            graphics.drawString(fitLabel(backCommand.getLabel()), 95, 64, Graphics.BOTTOM | Graphics.RIGHT);
        }       

        // Bouncing arrows
        if ((closed || transitioning) && arrowsImage != null)
        {
            // Show only the left half
            if (!closed)
            {
                // setClip replaces the clip rather than intersecting it. With only transitioning
                // set the left half shows, with only closed set the right half shows, and with
                // both set no clip is applied and the whole image shows.
                graphics.setClip(48 - (arrowsImage.getWidth() >> 1) + 0, 65 - arrowsImage.getHeight(),
                    arrowsImage.getWidth() >> 1, arrowsImage.getHeight());
            }
            
            // Show only the right half
            if (!transitioning)
            {
                graphics.setClip(48, 65 - arrowsImage.getHeight(),
                    arrowsImage.getWidth() >> 1, arrowsImage.getHeight());
            }
            graphics.drawImage(arrowsImage, 48, 64,
                Graphics.BOTTOM | Graphics.HCENTER);

            // Reset the drawable window
            graphics.setClip(0, 0, 96, 65);
        }
    } 
    
    /**
     * Rendering callback for a specific item - draws an outline if shadows are
     * enabled, then the text in a colour depending on the item's mask bit.
     *
     * @param   graphics    Graphics I/O
     * @param   item        Item index.
     */
    protected void drawItem(Graphics graphics, int item)
    {
        graphics.setFont(font);

        if (!pending || (item >= scrollOffset && item <= scrollOffset + pendingIndex))
        {
            if(shadowEnabled){
                // Four copies offset by one pixel in each direction form an outline around the
                // text drawn last.
                graphics.setColor(0x3B4B23);
                graphics.drawString(super.items[item], super.itemWidths[item] + 1, super.itemHeights[item] - (pending ? scrollOffset * 12 : 0),
                    Graphics.TOP | Graphics.LEFT); 
                graphics.drawString(super.items[item], super.itemWidths[item] - 1, super.itemHeights[item] - (pending ? scrollOffset * 12 : 0),
                    Graphics.TOP | Graphics.LEFT); 
                graphics.drawString(super.items[item], super.itemWidths[item], 1 + super.itemHeights[item]
                    - (pending ? scrollOffset * 12 : 0),
                    Graphics.TOP | Graphics.LEFT); 
                graphics.drawString(super.items[item], super.itemWidths[item], -1 + super.itemHeights[item]
                    - (pending ? scrollOffset * 12 : 0),
                    Graphics.TOP | Graphics.LEFT);
            }
        }
        
        // Draw the plain text.
        if ((enabledMask & (1 << item)) != (1 << item))
        {
                // Colour for items whose mask bit is clear
                graphics.setColor(0xFFC81F);
        }
        else
        {
                // Colour for items whose mask bit is set
                graphics.setColor(0xABABAB);
        }

        graphics.setFont(font);
        // Same visible-row test and scroll shift as the outline, so the text sits exactly inside
        // it.
        if (!pending || (item >= scrollOffset && item <= scrollOffset + pendingIndex))
        {
            graphics.drawString(super.items[item], super.itemWidths[item], super.itemHeights[item] - (pending ? scrollOffset * 12: 0),
                Graphics.TOP | Graphics.LEFT);
        }
    }       
    
    /**
     * Draws the selected item on a highlight bar, or as a plain item in
     * simple mode.
     *
     * @param   graphics    Graphics I/O
     * @param   item        Item index.
     */
    protected void drawSelectedItem(Graphics graphics, int item)
    {
        if (fDrawSelectedItemSimple)
        {
            // In simple mode the selected item looks like any other item; only its mask colour
            // applies.
            this.drawItem(graphics, item);
            return;
        }
        
        graphics.setColor(0x5B754B);
        graphics.setFont(font);

        // The darker bar sits 2 pixels right and 2 pixels lower than the lighter one, acting as a
        // drop shadow. The lighter bar covers 11 of the 12 pixels of the row pitch.
        graphics.fillRect(6, 2 + super.itemHeights[item] - (pending ? scrollOffset * 12 : 0) - 1, 88, 11);

        graphics.setColor(0x799A47);
        graphics.fillRect(4, super.itemHeights[item] - (pending ? scrollOffset * 12 : 0) - 1, 88, 11);

        graphics.setColor(TEXT_COLOR_ACTIVE);

        graphics.drawString(super.items[item], super.itemWidths[item], super.itemHeights[item] - (pending ? scrollOffset * 12 : 0),
            Graphics.TOP | Graphics.LEFT);
    }   

    
    // ========================================================================
    // UNUSED CANVAS DRAWING CALLBACKS
    // ========================================================================

    /**
     * Countdown tick callback - unused.
     */
    protected void onCountdownTick(int countdown)
        {}

    /**
     * Draws the frame and all visible menu items.
     */
    protected void drawCountdown(Graphics graphics, int countdown)
    {                          
	paintFrame(graphics);

        graphics.setFont(font);
        for (int i = 0; i < super.items.length; i++)
        {
                // The colour is set before the visibility test, so hidden rows only cost a
                // setColor call.
                graphics.setColor(i != this.selectedIndex ? TEXT_COLOR_INACTIVE : TEXT_COLOR_ACTIVE);
                if (!pending || (i >= scrollOffset && i <= scrollOffset + pendingIndex))
                {
                        graphics.drawString(super.items[i], super.itemWidths[i], super.itemHeights[i] - (pending ? scrollOffset * 12 : 0),
                        Graphics.TOP | Graphics.LEFT);
                }
        }
    }  

    // ========================================================================
    // CANVAS INTERNAL STATE MANAGEMENT
    // ========================================================================
   
    /**
     * Resets the state of the menu
     */
    private final void resetState()
    {
        this.moveCommand = null;
        // All commands are cleared, so callers that keep a menu alive must add them again, as
        // updateItems does.
        this.backCommand = null;
        this.selectCommand = null;
        this.pendingCommand = null;
        this.transitioning = false;
        this.closed = false;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        // In simple mode this only refreshes the scroll flags: transitioning was just set to
        // false, so scrollOffset(false) changes nothing.
        onItemScrolled(false);
    }
    

    // ========================================================================
    // MENU CANVAS RENDERING MANAGEMENT
    // ========================================================================      

    /**
     * Paints the frame in graphics properties
     *
     * @param   graphics    Graphics I/O
     */
    public final void paintFrame(Graphics graphics)
    {
        // drawFrame ignores its offset, so passing 0 is arbitrary.
        drawFrame(graphics, 0);
    }

    /**
     * Draws the menu background frame.
     *
     * @param   graphics    Graphics I/O
     * @param   offset      Vertical offset (not used).
     */
    public final void drawFrame(Graphics graphics, int offset)
    {             
        // Draw the screen surface
        graphics.setColor(0x799A47);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(0x03B4B2);
        graphics.fillRoundRect(-1, -1, 116, 65, 0, 0);    
        graphics.setColor(0x8FB852);
        graphics.fillRect(0 ,56, 0, 9);    
        graphics.setColor(0x03B4B2);
        graphics.fillRoundRect(-15, 53, 10, 8, 8, 8);
        graphics.setColor(0x8FB852);
        graphics.fillRoundRect(0, 0, 116, 85, 0, 0);
        graphics.setColor(0x799A47);
        graphics.fillRoundRect(-16, 52, 10, 8, 8, 8);
        graphics.fillRect(-16, 48, 10, 8);           
    }    

    /**
     * Release Image resources for garbage collection
     */
    public final void releaseImages()
    {
        splashImage = null;
        logoImage = null;
        // System.gc is only a request; the images are freed only once no other reference holds
        // them.
        System.gc();
    }
    
    /**
     * Clears all images when exiting
     */
    public final void clearImages()
    {
        // Wipe the images manually
        splashImage = null;
        logoImage = null;
        System.gc();
    }
    
    /**
     * Set which images are to be loaded before entering the menu mode
     * 
     * @param level   Index into the image bit mask table
     */
    private final void loadImages(int level)
    {
        // count is the bit position of i. The loop runs once per name in imgNames, which is five
        // times. level must index bitImgIdx (0 to 3); levels 1 to 3 clear bits 0 and 1, so the
        // logo and splash are dropped there.
        int count = 0;      // Pocitadlo priznaku indexu nahravane grafiky

        // Otestovat vsechny nahravane obrazky
        for (int i = 1; i < (1 << this.imgNames.length); i = i << 1)
        {
            // Priznak znaci to, ze ma byt grafika dane ikony nactena
            if ((this.bitImgIdx[level] & i) == i)
            {            
                switch (count)
                {
                    // Logo
                    case 0:
                        if ((logoImage == null) && (bImgInput))
                        {
                            // loadImage returns null on failure, so this field can still be null
                            // afterwards.
                            logoImage = ResourceLoader.loadImage(this.imgNames[count]);
                        }
                        break;

                    // Splash
                    case 1:
                        if ((splashImage == null) && (bImgInput))
                        {
                            splashImage = ResourceLoader.loadImage(this.imgNames[count]);
                        }
                        break;                    

                    // Background - menu 
                    case 2:
                        if (bgImage == null)
                        {
                        }
                        break;

                    // Bouncing arrows
                    case 3:
                        if (this.arrowsImage == null)
                        {
                            // Arrows are never released in this method, so once loaded they stay
                            // loaded across menu levels.
                            this.arrowsImage = ResourceLoader.loadImage(this.imgNames[count]);
                        }
                        break;

                    // Bumper
                    case 4:
                        if (this.bumperImage == null)
                        {
                        }
                        break;
                }
            }
            // Uvolnit obrazek - grafika neni nadale potreba
            else
            {              
                switch(count)
                {
                    // Logo
                    case 0:
                        logoImage = null;
                        break;

                    // Splash
                    case 1:
                        splashImage = null;
                        break;                    
                }
            }

            count++;                    // Inkrementovat index, vzhledem k jednotlivym grafikam
        }
    }
    
    /**
     * Scrolls the view by one item if scrolling in that direction is possible.
     */
    public void scrollOffset(boolean forward)
    {
        // Forward means towards the previous item, so the view scrolls up. closed is true only
        // while scrollOffset is not 0, and transitioning only while rows remain below.
        if (forward && closed)
        {
            scrollOffset--;
        }
        else if (!forward && transitioning)
        {
            scrollOffset++;
        }
    }       
            
    
    // ========================================================================
    // MENU CANVAS ITEM MANAGEMENT - HANDLERS/UTILITY
    // ========================================================================

    /**
     * The user scrolled to a different item
     *
     * @param forward whether the user is moving to the previous item
     */
    public void onItemScrolled(boolean forward)
    {
        // Zda se ma pouzit zobrazeni kurzoru bez tloustky a podbarveni
        if (fDrawSelectedItemSimple)
        {
            this.scrollOffset(forward);
            this.refreshScroll();
            return;
        }
        
        // The cursor only moves when the current item's mask bit is set
        if (((this.enabledMask & (1 << this.selectedIndex)) == (1 << this.selectedIndex)))
        {
            if (forward)
            {
                // Previous item, wrapping to the last one
                --this.selectedIndex;
                if (this.selectedIndex < 0)
                {
                    // Moving to the previous item from 0 wraps to the last item.
                    this.selectedIndex = this.items.length - 1;
                }
            }
            else
            {
                // Next item, wrapping to the first one before the last item
                ++this.selectedIndex;
                // Moving to the next item wraps on reaching the last index. With 5 items the
                // sequence is 0, 1, 2, 3, 0, so item 4 is reached only by wrapping backwards.
                if (this.selectedIndex >= (this.items.length - 1))
                {
                    this.selectedIndex = 0;    
                }
            }        
         }
        // Amend the scrolling model
        this.refreshScroll();
    }

    /**
     * Updates the scroll flags in simple cursor mode.
     */
    public void updateScrollFlags()
    {
        this.closed = this.scrollOffset != 0;
        // Equivalent to the test in refreshScroll. With 6 items and pendingIndex 3, transitioning
        // stays true while scrollOffset is below 2.
        this.transitioning = this.scrollOffset < (this.items.length - 1 - this.pendingIndex);
    }
    /**
     * Recomputes the scrolling model, joining the closed and transitioning model
     * state together corresponding to the scroll offset.
     */
    public void refreshScroll()
    {
        // Zda se ma pouzit zobrazeni kurzoru bez tloustky a podbarveni
        if (fDrawSelectedItemSimple)
        {
            this.updateScrollFlags();
            return;
        }
        
        this.closed = this.scrollOffset != 0;
        this.transitioning = (this.scrollOffset + this.pendingIndex) < (this.items.length - 1);
    }       

    /**
     * Scroll the view to the current item.
     *
     * @param forward Whether the user is moving to the previous item.
     */
    public void onItemChanged(boolean forward)
    {
        // Zda se ma pouzit zobrazeni kurzoru bez tloustky a podbarveni
        if (fDrawSelectedItemSimple)
            return;

        // The first item is special
        if ((this.selectedIndex == 0 && !forward) || (this.selectedIndex == 1 && (enabledMask&1) == 1))
        {
            // Covers selection 0 reached by moving next (the wrap) and selection 1 while item 0's
            // mask bit is set; both show the list from the top.
            this.scrollOffset = 0;
            this.refreshScroll();
        }
        // The last item is special
        else if (this.items != null && this.selectedIndex == this.items.length - 1 &&
            this.pendingIndex < (this.items.length - 1) && forward)
        {
            // Puts the last item on the bottom visible row. With 6 items and pendingIndex 3 this
            // gives scrollOffset 2, showing rows 2 to 5.
            this.scrollOffset = this.items.length - 1 - this.pendingIndex;
            this.refreshScroll();
        }
        // Move down
        else if (!forward && (this.selectedIndex > this.pendingIndex))
        {
            // Scrolls down only while rows remain below the view.
            if ((this.pendingIndex + this.scrollOffset) < (this.items.length - 1))
            {
                this.scrollOffset++;
                this.refreshScroll();
            }
        }
        // Upwards and outside the display area
        else if (forward && this.selectedIndex < this.scrollOffset)
        {
            // The selection moved above the top visible row, so the view follows it up by one row.
            this.scrollOffset--;
            this.refreshScroll();
        }
    }       

    /**
     * Shortens the label with "..." if it is too wide for a command label.
     *
     * @param   source      Test string
     * @return  string      Test string or truncated string version if too long
     */
    public String fitLabel(String source)
    {
        if (source == null)
        {
            return null;
        }

        // Maximum label width in pixels
        int scrWidth = 43;
        
        // Pixel budget left for the text in front of the "...".
        int t = scrWidth - smallFont.stringWidth("...");

        // The maximum length string which will fit on the screen
        if (smallFont.stringWidth(source) >= scrWidth)
        {    
            int i = source.length() - 1;
            while (i > 0)
            {
                // Finds the longest prefix narrower than t. If none fits, the loop stops at i = 0
                // and the result is "..." alone.
                if (smallFont.substringWidth(source, 0, i) < t) break;
                i--;
            }                      
            source = source.substring(0, i)+"...";
        }

        return source;
    }
        
    /**
     * Length of the logo phase of the intro; longer on the Nokia 6230.
     */
    public static int computeHeight()
    {
    	// The constructor starts the intro at 2 + height + 60. With height 70 that is 132: the
    	// logo shows from 132 down to 73, the splash from 72 to 3, and the menu at 2 or below.
    	int height = 70;
    	if (ResourceLoader.platformId() == 6230)
    		height += 30;
    	return height;
    }
    
    /**
     * Image resource names, indexed by bit of the image mask.
     */
    private String[] imgNames = { "nokia", "splash", "uibg", "arrows", "uiBumper" };

    /**
     * Image bit mask for level menu
     */
    private int[] bitImgIdx = { 
            0x1F,   // Logo, Splash, UI (bg), Arrows, Bumper
            0x1C, 0x1C, 0x1C };
}
