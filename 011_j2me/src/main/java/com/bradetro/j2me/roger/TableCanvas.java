/*
 * Shows still or animated screens in a 96x65 area, built from numbered drawing layers such as key
 * help, tutorial text, table views, goals and warning banners. Each entry of the frames array is a
 * bitmask. paint walks layerOrder and draws every layer whose bit is set, so layers later in
 * layerOrder overdraw earlier ones. When more than one frame is given, a java.util.Timer runs a
 * FrameTimerTask every 1200 ms, and nextFrame steps frameIndex up to the last frame and then stops
 * the timer. hideNotify stops the timer and showNotify restarts it. OK and Back commands are held
 * locally, labelled by layer 6, and fired from key presses through the registered CommandListener.
 */
package com.bradetro.j2me.roger;

import com.bradetro.j2me.menu.MenuCanvas;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TableCanvas extends FullCanvas {

    /**
     * Frame sequence; each entry is a layer bitmask that paint reads at frameIndex. It must hold
     * at least one entry, because paint reads frames[frameIndex] without a length check, and a
     * null list throws in the constructor.
     */
    private long[] frames;
    /**
     * True only when frames has more than one entry; only then does the constructor or showNotify
     * schedule a timer.
     */
    private boolean animated;

    /**
     * Null whenever no frame timer runs. stopTimer sets it back to null because a cancelled
     * java.util.Timer cannot accept new tasks, so showNotify must create a fresh one.
     */
    protected Timer timer;
    /**
     * Index into frames of the frame on screen. nextFrame never moves it past frames.length - 1
     * and nothing resets it, so a restarted timer resumes from where the sequence stopped.
     */
    private int frameIndex;

    private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);


    private Font font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

    // Layer numbers in drawing order; bit (n - 1) of a frame mask enables layer n.
    private static final int[] layerOrder = new int[] {
	   21,
       7,
	   5,
	   1,
	   2,
       3,
       4,
			8,
			9,
			10,
			12,
			20,
			22,
			23,
			24,
			25,
			26,
			27,
			28,
		11,
		13,
		14,
		15,
		16,
		17,
		18,
		29,
		 30,
		 31,
		 32,
		 33,
		 34,
		 35,
		 36,
		 37,
		 38,
		 39,
		 40,
		 41,
		 42,
		 19,
		 6,
		 43,
		 44,
		 45,
		 46,
		 47,
		 48,
		 49,
		 50,
		 51,
		 52,
		 53,
	   	  54,
        55,
        56,
        57
    }; 
    /**
     * Static, so every TableCanvas shares it. It is set true when a timer is scheduled, and false
     * when a sequence ends or any instance stops its timer.
     */
    public static boolean running; 
    
    /**
     * Receives the commands fired by keyPressed. Set it with setCommandListener before a command
     * is added and a soft key is pressed, or keyPressed dereferences null.
     */
    protected CommandListener commandListener; 

    public Command okCommand;
    public Command backCommand;

    
    /**
     * The index in this array matches the bit tested in loadImages. Bit 0 loads the plunger image;
     * bits 1 and 2 stand for images taken from the owner screen instead.
     */
    private static final String[] imageNames = new String[] { "keypad", "uiBumper", "uibg" };

    private Image plungerImage;
    private Image uiImage;
    private Image bgImage;
    

    private MenuScreen owner;
    public String statusText;
    private GameWorld world;
    /**
     * Set at the end of loadImages; paint draws nothing until then.
     */
    private boolean loaded = false;
    
    // Frame sequences: each value is a bitmask of the layers drawn in that frame.
    public static final long[] keyMaskA = new long[] { 104};
    
    /**
     * One-entry arrays such as keyMaskA give a still frame; longer arrays are animated, one entry
     * per timer period.
     */
    public static final long[] keyMaskB = new long[] { 132352, 7424, 14848, 14592, 22784, 39168, 327968};
    public static final long[] keyMaskC = new long[] { 2688024576L, 2704279552L, 2706376704L, 2710571008L,2718959616L, 2752512000L, 2752774176L};
    /**
     * Equal neighbouring values, such as entries 1 and 2, keep the same layers on screen for two
     * periods.
     */
    public static final long[] keyMaskD = new long[] { 2819620864L, 11946428416L, 11946428416L, 2819620864L, 39326844928L, 39326844928L, 2819620864L,22683846656L,22683846656L,2819883040L};
	 public static final long[] keyMaskE   = new long[] { 97 }; 
	 public static final long[] keyMaskF   = new long[] { 98 };
	 public static final long[] keyMaskG   = new long[] { 2270562353152L, 71539097600L, 140258574336L, 279845011456L, 554722918400L,1102331248640L,1102331510816L};
	 public static final long[] keyMaskH   = new long[] { 224}; 
    public static final long[] keyMaskI   = new long[] { 268435520};
	 public static final long[] keyMaskJ   = new long[] { 4398046511200L};
	 public static final long[] keyMaskK   = new long[] { 8796093022304L}; 
	 public static final long[] keyMaskL   = new long[] { 17592186044512L};
	 public static final long[] keyMaskM   = new long[] { 35184372088928L};
	 
	/**
	 * The first six frames equal those of keyMaskC; only the last frame differs.
	 */
	public static final long[] keyMaskN = new long[] { 2688024576L, 2704279552L, 2706376704L, 2710571008L,2718959616L, 2752512000L, 70368744177760L};
	 public static final long[] keyMaskO   = new long[] { 140737488355424L}; 
	 public static final long[] keyMaskP = new long[] { 2819620864L, 11946428416L, 11946428416L, 2819620864L, 39326844928L, 39326844928L, 2819620864L,22683846656L,22683846656L,2819620864L,281474976710752L};
	 public static final long[] keyMaskQ = new long[] { 562949953421408L};
	 
	public static final long[] keyMaskR = new long[] { 132352, 7424, 7680, 14592, 22784, 39168, 65792,1125899906842720L};
	 public static final long[] keyMaskS = new long[] { 9007199254741248L, 18014398509482240L, 18014398509482240L, 36028797018964224L,72057594037928192L,4503599627370592L};
	 public static final long[] keyMaskT   = new long[] { 112}; 
	 public static final long[] keyMaskU   = new long[] { 108}; 
	 
    /**
     * Order matters here. loadImages sets loaded before world is assigned, but the first paint
     * comes from the repaint below or a timer tick, and both happen after world is set. A still
     * sequence is painted at once. An animated one schedules the task to run first after 1200 ms
     * and then every 1200 ms at a fixed rate.
     */
    public TableCanvas(GameWorld gameWorld,int gameWorldID, long[] framesList,MenuScreen screen)	{
        // Store the UI Menu owner to give access to the 'uiImage' and 'bgImage' fields.
        this.owner = screen;
        // Copy images from uiMenu screen.
        uiImage = screen.bumperImage;
        bgImage = screen.bgImage;
        // Load images.
        loadImages(gameWorldID);
        world = gameWorld;
        // Setup frame sequence.
        frames = framesList;
		animated = frames.length > 1;
	
        // Setup timer for showing sequence of images.
        frameIndex = 0;
        if (animated)
        {
            if (timer == null)
            {
                timer = new Timer();
            }
            timer.scheduleAtFixedRate(new FrameTimerTask(this, this), 1200, 1200);
			running = true;
        }
        else
        {
        	running = false;
            repaint();
            serviceRepaints();
        }
    }
    
    /**
     * Restarts the frame timer after hideNotify stopped it. frameIndex never exceeds frames.length
     * - 1, so the index test passes for any animated sequence, including one whose last frame was
     * already reached.
     */
    public void showNotify()
    {
        if (timer == null && animated && frameIndex < frames.length)
        {
            timer = new Timer();
            timer.scheduleAtFixedRate(new FrameTimerTask(this, this), 1200, 1200);
			running = true;
        }
    }
    
    public void paint(Graphics g) {
        if (! loaded) return;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        for (int i = 0; i < layerOrder.length; i++) {
            // Layer n maps to bit n - 1; for example, layer 7 gives 1L << 6 = 64. The shift uses a
            // long because layers above 32 need bits an int cannot hold: an int shift by 32 would
            // wrap back to bit 0.
            long mask = 1L << (layerOrder[i] - 1);
            // A layer is drawn only when all of its mask bits are set in the current frame. Layers
            // in layerOrder with no case below, such as 3, 4, 8 and 52, draw nothing even when
            // set.
            if ((frames[frameIndex] & mask) == mask) {
                switch (layerOrder[i]) {
                    case 7:
                        drawBoard(g);
                        break;
                case 1:
                    g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"2 = Plunger \n4 = Left Flipper" +
                   													" \n5 = Both Flippers \n6 = Right Flipper",2,2,90,59,font,2,true);
                    break;
                    
                case 2:
                    g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"7 = Nudge Left " +
                   													"\n8 = Nudge Bottom" +
                   													" \n9 = Nudge Right" ,2,2,90,59,font,2,true);
                    break;
                    
                case 5:
                    g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g, "\u00a9 Copyright Acme Mobile 2004", 2, 20, 90, 41, font, 2,true,true);
                    break;
                    
                case 6:
                    g.setFont(smallFont);
                    g.setColor(0xFFFFFF);
                   	// Soft-key labels sit on the bottom line at y 64. OK is left-aligned at x 1
                   	// and Back is right-aligned at x 95, matching SOFTKEY1 and SOFTKEY2 in
                   	// keyPressed.
                   	if (this.okCommand != null)
                    {
                        g.drawString(owner.fitLabel(this.okCommand.getLabel()), 1, 64, Graphics.BOTTOM | Graphics.LEFT );
                   }
                   
                   if (this.backCommand != null)
                  {
                      g.drawString(owner.fitLabel(this.backCommand.getLabel()), 95, 64, Graphics.BOTTOM | Graphics.RIGHT );
                  }
                    break;
                    
                case 9:
                	// Layers 9 and 10 draw the same table image 60 pixels up. Layer 10 first
                	// blacks out the whole area and shifts the image 10 pixels right.
                	g.drawImage(world.tableImage, 0, -60,  Graphics.TOP
                            | Graphics.LEFT );
                	break;
                case 10:
                	g.setColor(0x000000);
                    g.fillRect(0, 0, 96, 65);
                	g.drawImage(world.tableImage, 10, -60, 
                            Graphics.TOP
                            | Graphics.LEFT );
                	break;
                case 11:
                	g.drawImage(world.ballImage, 70, 26, Graphics.TOP
                            | Graphics.LEFT );
                	break;
                case 12:
                     // Without the plunger image, which loadImages sets only for modes 25 to 29, a
                     // white box is drawn instead, with 5 horizontal and 4 vertical black lines.
                     if (this.plungerImage != null) {
                       g.drawImage(this.plungerImage, 48, 2, Graphics.TOP |
                                   Graphics.HCENTER);
                     }
                     else {
                    	 g.setColor(0xFFFFFF);
                    	 g.fillRect(38,2,21,23); 
                    	 g.setColor(0x000000);
                    	 
                    	 for (int q=0;q < 5;q++)                    	 	
                    	 g.drawLine(39,3+(q*5),56,3+(q*5));
                    	 for (int q=0;q < 4;q++)                    	 	
                    	 g.drawLine(39+(q*6),3,39+(q*6),23);
                     }

                    break;
                case 13:
                	// Layers 13, 25, 34, 35 and 36 mark one cell with a 3x3 yellow square and show
                	// the matching digit outlined at (48, 28). The square's x steps by 4 per
                	// column from 43, and its y steps by 4 per row from 4.
                	g.setColor(0xFFFF00);
                	g.fillRect(51, 12, 3, 3);
                	g.setFont(font);
                	drawDigit(g,'9',48,28);
                	break;
                case 14:
                	g.drawImage(world.ballImage, 60, 26, Graphics.TOP
                            | Graphics.LEFT );
                	break;
                case 15:
                	g.drawImage(world.ballImage, 60, 30, Graphics.TOP
                            | Graphics.LEFT );
                	break;
                case 16:
                	g.drawImage(world.ballImage, 60, 34, Graphics.TOP
                            | Graphics.LEFT );
                	break;
                case 17:
                	g.drawImage(world.ballImage, 60, 42, Graphics.TOP
                            | Graphics.LEFT );
                	break;
                case 18:
                		g.setColor(0xFFFFFF);
                        g.drawRect(55,19, 27, 22);
                        g.setColor(0x0);
                        g.drawRect(56,20, 27-2, 22-2);
                	break;
                case 19:
                	 g.setColor(242866); 
                     g.fillRect(0, 52, 96, 1);         
                	g.setColor(9418834); 
                	g.fillRect(0, 53, 96, 12);
                	break;
                case 20:
                	g.setColor(0xFFFFFF);
                    g.drawRect(75,39, 22, 27);
                    g.setColor(0x0);
                    g.drawRect(76,40, 22-2, 27-2);
                    break;
                case 21:
                	// Bottom-aligns the table image with the 65-pixel-high area. For a 200-pixel
                	// image, y is 65 - 200 = -135, so only the bottom 65 rows show.
                	g.drawImage(world.tableImage, 0,  65 -  world.tableImage.getHeight(), Graphics.LEFT | Graphics.TOP );
                break;
                
                case 22:
                	// Table coordinates are scrolled like layer 21 by subtracting tableImage
                	// height - 65; with a 200-pixel image, row 177 lands at 177 - 135 = 42. Layers
                	// 23 and 24 move both images down by 4 and 8 pixels, while layers 26 and 27
                	// lift only the ball, by 6 and 12 pixels.
                	g.drawImage(world.hudImage, 89,  177 - (world.tableImage.getHeight() - 65), Graphics.LEFT | Graphics.TOP );
                	g.drawImage(world.ballImage, 89,  177 - (world.tableImage.getHeight() - 65), Graphics.BOTTOM | Graphics.LEFT );
                	break;
                case 23:
                	g.drawImage(world.hudImage, 89,  177 - (world.tableImage.getHeight() - 65) + 4, Graphics.LEFT | Graphics.TOP );
                	g.drawImage(world.ballImage, 89,  177 - (world.tableImage.getHeight() - 65) + 4, Graphics.BOTTOM | Graphics.LEFT );
                    break;
                case 24:
                	g.drawImage(world.hudImage, 89,  177 - (world.tableImage.getHeight() - 65) + 8, Graphics.LEFT | Graphics.TOP );
                	g.drawImage(world.ballImage, 89,  177 - (world.tableImage.getHeight() - 65) + 8, Graphics.BOTTOM | Graphics.LEFT );
                    break;
                case 25:
                	g.setColor(0xFFFF00);
                	g.fillRect(47, 4, 3, 3);
                	g.setFont(font);
                	drawDigit(g,'2',48,28);
                	break;
                case 26:
                	g.drawImage(world.hudImage, 89,  177 - (world.tableImage.getHeight() - 65), Graphics.LEFT | Graphics.TOP );
                	g.drawImage(world.ballImage, 89,  177 - (world.tableImage.getHeight() - 65) - 6, Graphics.BOTTOM | Graphics.LEFT );
                break;
                case 27:
                	g.drawImage(world.hudImage, 89,  177 - (world.tableImage.getHeight() - 65), Graphics.LEFT | Graphics.TOP );
                	g.drawImage(world.ballImage, 89,  177 - (world.tableImage.getHeight() - 65) - 12, Graphics.BOTTOM | Graphics.LEFT );
                    break;
                    
                case 28:
                	g.drawImage(world.hudImage, 89,  177 - (world.tableImage.getHeight() - 65), Graphics.LEFT | Graphics.TOP );
                	break;
                	
                case 29:
                	g.setFont(font);
                	g.setColor(0x000000);
                	g.drawString("Please Wait", 48, 32, Graphics.HCENTER | Graphics.BOTTOM );                	
                	break;
                case 30:
                	// Goal positions come from world.homeGoal and world.awayGoal and are scrolled
                	// the same way as layer 21. Layers 31 and 33 draw each goal's lit image at the
                	// same spot.
                	g.drawImage(world.homeGoal.image, world.homeGoal.x, world.homeGoal.y - (world.tableImage.getHeight() - 65), Graphics.LEFT | Graphics.TOP );
                	break;
                case 31:
                	g.drawImage(world.homeGoal.litImage, world.homeGoal.x, world.homeGoal.y - (world.tableImage.getHeight() - 65), Graphics.LEFT | Graphics.TOP );
                	break;	
                case 32: 
                	g.drawImage(world.awayGoal.image, world.awayGoal.x, world.awayGoal.y - (world.tableImage.getHeight() - 65), Graphics.LEFT | Graphics.TOP );
                	break;
                case 33:
	                g.drawImage(world.awayGoal.litImage, world.awayGoal.x, world.awayGoal.y - (world.tableImage.getHeight() - 65), Graphics.LEFT | Graphics.TOP );
	                break;	
                case 34:
                	g.setColor(0xFFFF00);
                	g.fillRect(43, 8, 3, 3);
                	g.setFont(font);
                	drawDigit(g,'4',48,28);
                	break;
                case 35:
                	g.setColor(0xFFFF00);
                	g.fillRect(47, 8, 3, 3);
                	g.setFont(font);
                	drawDigit(g,'5',48,28);
                    break;
                case 36:
                	g.setColor(0xFFFF00);
                	g.fillRect(51, 8, 3, 3);   
                	g.setFont(font);
                	drawDigit(g,'6',48,28);
                	break;
                case 37:
                	g.drawImage(world.ballImage, 70, 84, Graphics.TOP
                            | Graphics.LEFT );
                	break;
                case 38:
                	g.drawImage(world.ballImage, 70, 89, Graphics.TOP
                            | Graphics.LEFT );
                	break;
    			case 39:
                	g.drawImage(world.ballImage, 70, 94, Graphics.TOP
                            | Graphics.LEFT );
                	break;
    			case 40:
                	g.drawImage(world.ballImage, 70, 84, Graphics.TOP
                            | Graphics.LEFT );
                	break;
    			case 41:
                	g.drawImage(world.ballImage, 72, 78, Graphics.TOP
                            | Graphics.LEFT );
                	break;
    			case 42:
                	g.setColor(0xFFFFFF);
                    g.drawRect(59,79, 22, 22);
                    g.setColor(0x0);
                    g.drawRect(60,80, 22-2, 22-2);
                    break;       
                    
    			case 43:
                	g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"Game Over", 2, 20, 90, 41, font, 2,true,true);
                    break;
                case 44: 
                    g.setFont(font);
                    g.setColor(0x000000);
                   // Because the expression starts with a string literal, every + concatenates, so
                   // the newline char is appended as text and not added to the score as a number.
                   MenuCanvas.drawWrappedText(g,"" + world.score + '\n' + "New Record!",2, 20, 90, 41, font, 2,true,true);
                	break;
                	
                case 45:
                	g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"You begin a game with three balls. Earn more balls by going for the skill shot areas.",2,2,90,59,font,2,true);
                	break;
                case 46:
                	g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"Press 2 to pull back the plunger. Hold down 2 for a more powerful launch.",2,2,90,59,font,2,true);
                	break;
                case 47:
                	g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"Control the ball on the playfield using the flipper keys. ",2,2,90,59,font,2,true);
                	break;
                case 48:
                	g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"4 controls the left flipper, 6 controls the right flipper, and 5 will activate both flippers.",2,2,90,59,font,2,true);
                	break;	
                case 49:
                	g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"Don\u2019t let your ball drain! You can nudge the table to gain bonus points or save a ball from draining.",2,2,90,59,font,2,true);
                	break;
                case 50:
                	g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"7 will nudge the left side of the table, 9 nudges the right side, while 8 nudges the bottom.",2,2,90,59,font,2,true);
                	break;
                case 51:
                	g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"Be cautious - over-nudging can lead to a Tilt Warning and your ball being lost!  ",2,2,90,59,font,2,true);
                	break;
                case 53:
                	g.setFont(font);
                    g.setColor(0x000000);
                   MenuCanvas.drawWrappedText(g,"The Backbox will display important messages during play - keep an eye on it for hints!",2,2,90,59,font,2,true);
                	break;	                	
            		case 54:
                	
                		// Layers 54 to 57 draw a banner through the game screen. Each pair showing
                		// the same message differs only in its vertical offset, -5 or 0.
                		drawMessage(g,"WARNING!",-5);
                		break;
            		case 55:
                	
                		drawMessage(g,"WARNING!",0);
                		break;
                			case 56:
            	
                		drawMessage(g,"TILT!",-5);
                		break;
                			case 57:
            	
                				drawMessage(g,"TILT!",0);
                		break;                		                         	
                	
                default:
                    
                    break;
                }
            }
        }
    }

    // Display next frame
    public void nextFrame()
    {
        // Advances while frames remain. On the last frame it stops the timer and leaves that frame
        // on screen; with 7 frames, six calls reach index 6 and the seventh call stops the timer.
        if (frameIndex < frames.length - 1 )
        {
            ++frameIndex;
            
        } 
        else 
        {
            // End of sequence; stop timer.
            running = false;
            stopTimer();
           
        }
        
        // serviceRepaints makes the pending paint finish before this method returns, so the new
        // frame is drawn before control goes back to the caller.
        repaint();
        serviceRepaints();
        
    }
    
    public void keyPressed(final int keyCode) {
        final int gameAction = getGameAction(keyCode);
        
        // The left soft key and the 5 key both fire the OK command. With no OK command added, the
        // key is ignored.
        if ((keyCode == FullCanvas.KEY_SOFTKEY1) || (keyCode == Canvas.KEY_NUM5)) {
            if (this.okCommand != null) {
                this.commandListener.commandAction(this.okCommand, this);
            }
        }
        
        if(keyCode  == FullCanvas.KEY_SOFTKEY2) {
            if (this.backCommand != null) {
                this.commandListener.commandAction(this.backCommand, this);
            }
        }
    }
    
    public void setCommandListener(final CommandListener c) {
        this.commandListener = c;
    }
    
    /**
     * Can be called with no timer running; it still clears running.
     */
    public void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
        }
        timer = null;
		running = false;
    }
    
    /**
     * Stops the animation while the canvas is hidden; showNotify resumes it.
     */
    public void hideNotify()
    {
        stopTimer();
    }
    
    /**
     * Keeps commands here for keyPressed and layer 6 instead of passing them to the platform. BACK
     * and STOP share backCommand, so the one added later replaces the other, and other command
     * types are ignored.
     */
    public void addCommand(final Command command) {
        switch (command.getCommandType()) {
            case Command.OK:
                this.okCommand = command;
                break;
            case Command.BACK:
                this.backCommand = command;
                break;
            case Command.STOP:
                this.backCommand = command;
                break;
            default:
        }
    }
    
    private final void loadImages(int mode) {
        int level = mode - 10;
        // Only modes 25 to 29 (levels 15 to 19) get 7, which sets bit 0; every other mode gets 6,
        // with bit 0 clear. Mode 27 gives level 17 and cbDue 7, so the plunger image is loaded.
        // Mode 12 gives level 2 and cbDue 6, so plungerImage is cleared.
        int cbDue = (level >= 15 && level <= 19) ? 7 : 6;
        int count = 0;
        // i takes the values 1, 2 and 4 while count runs from 0 to 2, one bit for each imageNames
        // entry.
        for (int i = 1; i < 1 << TableCanvas.imageNames.length; i <<= 1) {
            if ((cbDue & i) == i) {
                switch (count) {
                    case 0: {
                        // A plunger image that is already held is reused instead of reloaded.
                        if (this.plungerImage == null) {
                            this.plungerImage = ResourceLoader.loadImage(TableCanvas.imageNames[count]);
                        }
                        break;
                    }
                    case 1: {
                        // uiImage is taken from the owner screen
                        break;
                    }
                    case 2: {
                        // bgImage is taken from the owner screen
                        break;
                    }
                    
                }
            }
            else {
                switch (count) {
                    case 0: {
                        // Clearing it makes paint draw the lined box for layer 12.
                        this.plungerImage = null;
                        break;
                    }
                }
            }
            ++count;
        }
        this.loaded = true;
    }
    
    
    
    /**
     * Builds the board background from overlapping fills in a few colours, each fill painting over
     * the ones before it. fillRoundRect with zero arc sizes fills a plain rectangle, and any part
     * outside the clip is not drawn.
     */
    public final void drawBoard(final Graphics g) {
        g.setColor(7969351);
        g.fillRect(0, 0, 96, 65);
        g.setColor(242866); 
        g.fillRoundRect(-1,-1,116,65,0,0);
        g.setColor(9418834); 
        g.fillRect(0, 56, 0, 9);
        g.setColor(242866);
        g.fillRoundRect(-15, 53, 10, 8, 8, 8);
        g.setColor(9418834); 
        g.fillRoundRect(0, 0, 116, 85, 0, 0);
        g.setColor(7969351);
        g.fillRoundRect(-16, 52, 10, 8, 8, 8);
        g.fillRect(-16, 48, 10, 8);
    }
    
    
    public void drawDigit(final Graphics g, final char c, final int n, final int m) {
        g.setColor(16777215);
        // 16 | 1 is Graphics.TOP | Graphics.HCENTER, so (n, m) is the top centre of the glyph. The
        // white copies drawn one pixel off in each direction form an outline behind the black
        // character drawn last.
        g.drawChar(c, n - 1, m, 16 | 1);
        g.drawChar(c, n + 1, m, 16 | 1);
        g.drawChar(c, n, m - 1, 16 | 1);
        g.drawChar(c, n, m + 1, 16 | 1);
        g.setColor(0);
        g.drawChar(c, n, m, 16 | 1);
    }
    
    /**
     * Passes msg to the game screen. It then copies that screen's buffer image at vertical offset
     * y when useBuffer is set, or else has the screen draw the message straight onto this canvas's
     * Graphics.
     */
    private void drawMessage(final Graphics g, String msg , int y){
               GameCanvas screen = world.screen; 
               screen.showMessage(msg);  
            
            if (screen.useBuffer) {
                g.drawImage(screen.bufferImage, 0 , y, Graphics.LEFT | Graphics.TOP) ;
            }
            else {
                screen.drawMessage(g, y );
            }
    }
    
}
