/*
 * Draws full-screen help, tutorial and status pages made of numbered drawing elements. Each page
 * is an array of long bitmasks, one per frame, and paint draws every element whose bit is set in
 * the current frame, in the order given by seq. Pages with more than one frame animate: a Timer
 * runs FrameTask every 1.2 seconds, and advanceFrame steps to the next mask and cancels the timer
 * on the last one. hideNotify stops the timer and showNotify restarts it. Soft-key commands are
 * split into a left and a right slot and forwarded to the registered CommandListener.
 */
package com.bradetro.j2me.roger;

import com.bradetro.j2me.menu.MenuCanvas;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas
{

public GameScreen(Table pinball, int screenId, long aActivationMask[], RogerMenu app)
{
    // MIDP font constants: face 64 is proportional, style 1 is bold and 0 plain, and size 8 is
    // small.
    titleFont = Font.getFont(64, 1, 8);
    smallFont = Font.getFont(64, 0, 8);
    textFont = Font.getFont(64, 0, 8);
    layersReady = false;
    this.app = app;
    // Images already held by the menu are reused, so initLayers only loads the ones still null.
    uiBumperImage = this.app.bumperImage;
    uiBackgroundImage = this.app.uiBackground;
    
    initLayers(screenId);
    table = pinball;
    frames = aActivationMask;
    animated = aActivationMask.length > 1;
    frameIndex = 0;
    // Two or more masks start a fixed-rate timer with a 1200 ms first delay and period. A single
    // mask is painted once, with serviceRepaints forcing that paint before the constructor
    // returns.
    if(animated)
    {
        if(timer == null)
            timer = new Timer();
        timer.scheduleAtFixedRate(new FrameTask(this, this), 1200L, 1200L);
        running = true;
    } else
    {
        running = false;
        repaint();
        serviceRepaints();
    }
}

public void showNotify()
{
    // Restarts the animation after hideNotify cancelled it. frameIndex never exceeds frames.length
    // - 1, so a finished sequence also gets a timer, which the next advanceFrame cancels again.
    if(timer == null && animated && frameIndex < frames.length)
    {
        timer = new Timer();
        timer.scheduleAtFixedRate(new FrameTask(this, this), 1200L, 1200L);
        running = true;
    }
}

public void paint(Graphics g)
{
    // Nothing is drawn until initLayers has loaded the images that element 7 uses.
    if(!layersReady)
        return;
    
    g.setFont(Font.getFont(64, 0, 8));
    // each frame is a bitmask: bit (n - 1) enables element n
    for(int index = 0; index < seq.length; index++)
    {
        // Shift binds looser than minus, so this is 1L << (id - 1); a long is needed because ids
        // reach 57. A frame of 0b101 enables elements 1 and 3, and they are tested in seq order.
        long bit = 1L << seq[index] - 1;
        if((frames[frameIndex] & bit) == bit)
        {
            switch(seq[index])
            {
            case 1:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "2 = Plunger \n4 = Left Flipper \n5 = Both Flippers \n6 = Right Flipper", 18, 30, 106, 82, textFont, 2, true);
                break;

            case 2:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "7 = Nudge Left \n8 = Nudge Bottom \n9 = Nudge Right", 18, 30, 106, 82, textFont, 2, true);
                break;

            case 5:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "\u00a9 Copyright Example Games 2003", 18, 55, 106, 57, textFont, 2, true, true);
                break;

            case 6:
                g.setFont(smallFont);
                g.setColor(0);
                // Soft-key labels sit in the bottom corners: 4|0x20 is LEFT|BOTTOM at x 1, and
                // 8|0x20 is RIGHT|BOTTOM at x 127.
                if(leftCommand != null)
                    g.drawString((app.truncateLabel(leftCommand.getLabel())), 1, 127, 4 | 0x20);
                if(rightCommand != null)
                    g.drawString((app.truncateLabel(rightCommand.getLabel())), 127, 127, 8 | 0x20);
                break;

            case 7:
                drawBackground(g);
                break;

            case 9:
                // 16|4 is TOP|LEFT; the background is drawn 80 pixels above the screen top.
                g.drawImage(table.background, 0, -80, 16 | 4);
                break;

            case 10:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(table.background, 10, -80, 16 | 4);
                break;

            case 11:
                g.drawImage(table.ballImage, 87, 43, 16 | 4);
                break;

            case 12:
                if(keypadImage != null)
                    g.drawImage(keypadImage, 64, 50, 16 | 1);
                else
                {
                    g.setColor(0xffffff);
                    g.fillRect(54, 50, 21, 23);
                    g.setColor(0);
                    for(int k = 0; k < 5; k++)
                        g.drawLine(55, 51 + k * 5, 72, 51 + k * 5);

                    for(int l = 0; l < 4; l++)
                        g.drawLine(55 + l * 6, 51, 55 + l * 6, 71);

                }
                break;

            case 13:
                g.setColor(0x222255);
                // The small filled block marks a cell of that grid: x 68, y 62 falls in the third
                // column, third row, and the digit is drawn outlined above it.
                g.fillRect(68, 62, 5, 4);
                g.setFont(textFont);
                drawOutlinedChar(g, '9', 64, 40);
                break;

            case 14:
                g.drawImage(table.ballImage, 77, 43, 16 | 4);
                break;

            case 15:
                g.drawImage(table.ballImage, 77, 47, 16 | 4);
                break;

            case 16:
                g.drawImage(table.ballImage, 77, 51, 16 | 4);
                break;

            case 17:
                g.drawImage(table.ballImage, 77, 59, 16 | 4);
                break;

            case 18:
                g.setColor(0xffffff);
                g.drawRect(69, 29, 37, 37);
                g.setColor(0);
                g.drawRect(70, 30, 35, 35);
                break;

            case 19:
                g.setColor(0xb9c4d8);
                g.fillRect(0, 115, 128, 1);
                g.setColor(0x2696de);
                g.fillRect(0, 116, 128, 12);
                break;

            case 20:
                g.setColor(0xffffff);
                g.drawRect(92, 84, 37, 47);
                g.setColor(0);
                g.drawRect(93, 85, 35, 45);
                break;

            case 21:
                // Aligns the background's bottom edge with the screen bottom, so a 240-pixel image
                // is drawn at y -112.
                g.drawImage(table.background, 0, 128 - table.background.getHeight(), 16 | 4);
                break;

            case 22:
                // 229 is a table coordinate, and subtracting the same (height - 128) shift as
                // element 21 maps it onto the screen (117 for a 240-pixel image). The plunger
                // hangs from that y (TOP) and the ball rests on it (BOTTOM); elements 23 and 24
                // lower both by 4 and 8.
                g.drawImage(table.plunger, 117, 229 - (table.background.getHeight() - 128), 16 | 4);
                g.drawImage(table.ballImage, 117, 229 - (table.background.getHeight() - 128), 32 | 4);
                break;

            case 23:
                g.drawImage(table.plunger, 117, 229 - (table.background.getHeight() - 128) + 4, 16 | 4);
                g.drawImage(table.ballImage, 117, 229 - (table.background.getHeight() - 128) + 4, 32 | 4);
                break;

            case 24:
                g.drawImage(table.plunger, 117, 229 - (table.background.getHeight() - 128) + 8, 16 | 4);
                g.drawImage(table.ballImage, 117, 229 - (table.background.getHeight() - 128) + 8, 32 | 4);
                break;

            case 25:
                g.setColor(0x222255);
                // x 62, y 52 is the second column, first row of the grid.
                g.fillRect(62, 52, 5, 4);
                g.setFont(textFont);
                drawOutlinedChar(g, '2', 64, 40);
                break;

            case 26:
                g.drawImage(table.plunger, 117, 229 - (table.background.getHeight() - 128), 16 | 4);
                // The plunger stays put while the ball sits 8 pixels above it here, and 16 pixels
                // above it in element 27.
                g.drawImage(table.ballImage, 117, 229 - (table.background.getHeight() - 128) - 8, 32 | 4);
                break;

            case 27:
                g.drawImage(table.plunger, 117, 229 - (table.background.getHeight() - 128), 16 | 4);
                g.drawImage(table.ballImage, 117, 229 - (table.background.getHeight() - 128) - 16, 32 | 4);
                break;

            case 28:
                g.drawImage(table.plunger, 117, 229 - (table.background.getHeight() - 128), 16 | 4);
                break;

            case 29:
                g.setFont(textFont);
                g.setColor(0x333366);
                g.drawString("Please Wait", 74, 64, 1 | 0x20);
                break;

            case 30:
                // The flipper's width and height fields serve as its x and y, shifted by the same
                // background offset.
                g.drawImage(table.leftFlipper.fullImage, table.leftFlipper.width, table.leftFlipper.height - (table.background.getHeight() - 128), 16 | 4);
                break;

            case 31:
                g.drawImage(table.leftFlipper.nearImage, table.leftFlipper.width, table.leftFlipper.height - (table.background.getHeight() - 128), 16 | 4);
                break;

            case 32:
                g.drawImage(table.rightFlipper.fullImage, table.rightFlipper.width, table.rightFlipper.height - (table.background.getHeight() - 128), 16 | 4);
                break;

            case 33:
                g.drawImage(table.rightFlipper.nearImage, table.rightFlipper.width, table.rightFlipper.height - (table.background.getHeight() - 128), 16 | 4);
                break;

            case 34:
                g.setColor(0x222255);
                g.fillRect(56, 57, 5, 4);
                g.setFont(textFont);
                drawOutlinedChar(g, '4', 64, 40);
                break;

            case 35:
                g.setColor(0x222255);
                g.fillRect(62, 57, 5, 4);
                g.setFont(textFont);
                drawOutlinedChar(g, '5', 64, 40);
                break;

            case 36:
                g.setColor(0x222255);
                g.fillRect(68, 57, 5, 4);
                g.setFont(textFont);
                drawOutlinedChar(g, '6', 64, 40);
                break;

            case 37:
                g.drawImage(table.ballImage, 70, 78, 16 | 4);
                break;

            case 38:
                g.drawImage(table.ballImage, 70, 83, 16 | 4);
                break;

            case 39:
                g.drawImage(table.ballImage, 70, 88, 16 | 4);
                break;

            case 40:
                g.drawImage(table.ballImage, 70, 78, 16 | 4);
                break;

            case 41:
                g.drawImage(table.ballImage, 72, 72, 16 | 4);
                break;

            case 42:
                g.setColor(0xffffff);
                g.drawRect(59, 79, 42, 42);
                g.setColor(0);
                g.drawRect(60, 80, 40, 40);
                break;

            case 43:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "Game Over", 18, 55, 106, 57, textFont, 2, true, true);
                break;

            case 44:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "" + table.score + '\n' + "New Record!", 18, 55, 106, 57, textFont, 2, true, true);
                break;

            case 45:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "You begin a game with three balls. Earn more balls by going for the skill shot areas.", 18, 30, 106, 82, textFont, 2, true);
                break;

            case 46:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "Press 2 to pull back the plunger. Hold down 2 for a more powerful launch.", 18, 30, 106, 82, textFont, 2, true);
                break;

            case 47:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "Control the ball on the playfield using the flipper keys. ", 18, 30, 106, 82, textFont, 2, true);
                break;

            case 48:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "4 controls the left flipper, 6 controls the right flipper, and 5 will activate both flippers.", 18, 30, 106, 82, textFont, 2, true);
                break;

            case 49:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "Don\u2019t let your ball drain! You can nudge the table to gain bonus points or save a ball from draining.", 18, 30, 106, 82, textFont, 2, true);
                break;

            case 50:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "7 will nudge the left side of the table, 9 nudges the right side, while 8 nudges the bottom.", 18, 30, 106, 82, textFont, 2, true);
                break;

            case 51:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "Be cautious \u2013 over-nudging can lead to a Tilt Warning and your ball being lost!  ", 18, 30, 106, 82, textFont, 2, true);
                break;

            case 53:
                g.setFont(textFont);
                g.setColor(0x333366);
                MenuCanvas.drawWrappedText(g, "The Backbox will display important messages during play - keep an eye on it for hints!", 18, 30, 106, 82, textFont, 2, true);
                break;

            case 54:
                // Elements 54/55 and 56/57 differ only in a vertical offset of -7 or 0.
                drawWarning(g, "WARNING!", -7);
                break;

            case 55:
                drawWarning(g, "WARNING!", 0);
                break;

            case 56:
                drawWarning(g, "TILT!", -7);
                break;

            case 57:
                drawWarning(g, "TILT!", 0);
                break;

            default:
                break;
            }
        }
    }
}

public void advanceFrame()
{
    // The last mask stays on screen: the index stops at frames.length - 1 and the timer is
    // cancelled instead.
    if(frameIndex < frames.length - 1)
        frameIndex++;
    else
    {
        running = false;
        stopTimer();
    }
    // serviceRepaints makes the calling timer thread wait until this frame is painted.
    repaint();
    serviceRepaints();
}

public void keyPressed(int keyCode)
{
    getGameAction(keyCode);
    // Key code 53 is KEY_NUM5, so the 5 key fires the left command just like -6 does, and -7 fires
    // the right one. Each is ignored while its slot is empty.
    if((keyCode == -6 || keyCode == 53) && leftCommand != null)
        commandListener.commandAction(leftCommand, this);
    if(keyCode == -7 && rightCommand != null)
        commandListener.commandAction(rightCommand, this);
}

public void setCommandListener(CommandListener cl)
{
    commandListener = cl;
}

public void stopTimer()
{
    // A cancelled Timer cannot schedule again, so the field is cleared for showNotify to create a
    // new one.
    if(timer != null)
        timer.cancel();
    timer = null;
    running = false;
}

public void hideNotify()
{
    stopTimer();
}


/**
 * Only MIDP types BACK (2) and EXIT (7) fill the right slot, and OK (4) fills the left. A later
 * command for the same side replaces the earlier one, and other types are dropped.
 */
public void addCommand(Command c)
{
    switch(c.getCommandType())
    {
    case 2:
    case 7:
        rightCommand = c;
        break;

    case 4:
        leftCommand = c;
        break;
    }
}
private final void initLayers(int screenId)
{
    // screenIds 25 to 29 (offset 15 to 19) get mask 7 and all others get 6. Bits 1, 2 and 4 select
    // layers 0, 1 and 2 of layerNames, so screenId 27 gives 7 and selects all three.
    int offset = screenId - 10;
    int layerMask = 7;
    if(offset < 15 || offset > 19)
        layerMask = 6;
    int layer = 0;
    for(int bit = 1; bit < 1 << layerNames.length; bit <<= 1)
    {
        if((layerMask & bit) == bit)
        {
            switch(layer)
            {
            case 0:
                // the keypad image is never loaded; paint draws a grid in its place
                break;

            case 1:
                if(uiBumperImage == null)
                    uiBumperImage = ResourceLoader.loadImage(layerNames[layer]);
                break;

            case 2:
                if(uiBackgroundImage == null)
                    uiBackgroundImage = ResourceLoader.loadImage(layerNames[layer]);
                break;
            }
        } else
        {
            switch(layer)
            {
            // With mask 6, layer 0 is off and keypadImage is cleared, so paint falls back to the
            // drawn grid.
            case 0:
                keypadImage = null;
                break;
            }
        }
        layer++;
    }
    layersReady = true;
}

/**
 * Fills the 128 by 128 screen; the large rounded rectangles run past the right and bottom edges,
 * so only their rounded top-left corners show. title must be non-null here, as drawString rejects
 * null.
 */
public final void drawBackground(Graphics g)
{
    g.setColor(0xffffff);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0xb9c4d8);
    g.fillRoundRect(16, 21, 168, 128, 30, 30);
    g.setColor(0x2696de);
    g.fillRect(0, 112, 17, 16);
    g.setColor(0xb9c4d8);
    g.fillRoundRect(-5, 102, 22, 18, 15, 15);
    g.setColor(0x2696de);
    g.fillRoundRect(17, 22, 168, 168, 30, 30);
    g.setColor(0xffffff);
    g.fillRoundRect(-6, 102, 22, 18, 15, 15);
    g.drawImage(uiBumperImage, 0, 113, 32 | 4);
    g.drawImage(uiBackgroundImage, 1, 3, 16 | 4);
    g.setFont(titleFont);
    g.setColor(0xcccccc);
    // The grey copy, offset 2 right and 1 down, is drawn first so the black title sits on top of
    // its shadow.
    g.drawString(title, 76, 5, 16 | 1);
    g.setColor(0);
    g.drawString(title, 74, 4, 16 | 1);
}

public void drawOutlinedChar(Graphics graphics, char c, int x, int y)
{
    // Four white copies one pixel left, right, above and below form an outline before the black
    // character is drawn in the centre.
    graphics.setColor(0xffffff);
    graphics.drawChar(c, x - 1, y, 16 | 1);
    graphics.drawChar(c, x + 1, y, 16 | 1);
    graphics.drawChar(c, x, y - 1, 16 | 1);
    graphics.drawChar(c, x, y + 1, 16 | 1);
    graphics.setColor(0);
    graphics.drawChar(c, x, y, 16 | 1);
}

private void drawWarning(Graphics g, String aMessage, int offset)
{
    // The message is set on the canvas first, and both branches then draw it. The literal does not
    // start with "CHI", so the prebuilt messageImage is drawn at the given vertical offset.
    table.canvas.showMessage(aMessage);
    // the language code is fixed at build time
    if("EN-UK".startsWith("CHI"))
        table.canvas.drawMessage(g, offset);
    else
        g.drawImage(table.canvas.messageImage, 0, offset, 16 | 4);
}

/**
 * Static, so it reflects the timer state of whichever screen set it last.
 */
public static boolean running = false;
private long frames[];
private boolean animated;
/**
 * Null whenever no animation is scheduled; stopTimer and showNotify rely on that.
 */
protected Timer timer;
private int frameIndex;
private Font titleFont;
private Font smallFont;
private Font textFont;
/**
 * Drawing order of element ids: paint tests them in this order, so earlier ids (21 table
 * background, 7 menu background) lie beneath later ones. Ids with no case in paint, such as 3, 4,
 * 8 and 52, draw nothing.
 */
private static final int seq[] = {
    21, 7, 5, 1, 2, 3, 4, 8, 9, 10, 
    12, 20, 22, 23, 24, 25, 26, 27, 28, 11, 
    13, 14, 15, 16, 17, 18, 29, 30, 31, 32, 
    33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 
    19, 6, 43, 44, 45, 46, 47, 48, 49, 50, 
    51, 52, 53, 54, 55, 56, 57
};
protected CommandListener commandListener;

public Command leftCommand;
public Command rightCommand;
/**
 * The index in this array is the layer number used by initLayers.
 */
private static final String layerNames[] = {
    "keypad", "uiBumper", "uibg"
};

private Image keypadImage;
private Image uiBumperImage;
private Image uiBackgroundImage;
private Table table;
private RogerMenu app;
public String title;
private boolean layersReady;
/**
 * Page definitions for the constructor, one mask per frame; single-mask pages are drawn once.
 */
public static final long maskPlainScreen[] = {
    104L
};
public static final long maskNudgeDemo[] = {
    132352L, 7424L, 14848L, 14592L, 22784L, 39168L, 327968L
};
public static final long maskPlungerDemo[] = {
    2688024576L, 2704279552L, 2706376704L, 2710571008L, 2718959616L, 2752512000L, 2752774176L
};
public static final long maskFlipperDemo[] = {
    2819620864L, 11946428416L, 11946428416L, 2819620864L, 39326844928L, 39326844928L, 2819620864L, 22683846656L, 22683846656L, 2819883040L
};
public static final long maskFlipperKeys[] = {
    97L
};
public static final long maskNudgeKeys[] = {
    98L
};
public static final long maskFlipperHitDemo[] = {
    2270562353152L, 71539097600L, 140258574336L, 279845011456L, 554722918400L, 1102331248640L, 1102331510816L
};
public static final long maskEmptyScreen[] = {
    224L
};
public static final long maskPleaseWait[] = {
    268435520L
};
public static final long maskGameOver[] = {
    4398046511200L
};
public static final long maskNewRecord[] = {
    8796093022304L
};
public static final long maskTutorialBalls[] = {
    17592186044512L
};
public static final long maskTutorialPlunger[] = {
    35184372088928L
};
public static final long maskTutorialPlungerDemo[] = {
    2688024576L, 2704279552L, 2706376704L, 2710571008L, 2718959616L, 2752512000L, 70368744177760L
};
public static final long maskTutorialFlippers[] = {
    140737488355424L
};
public static final long maskTutorialFlipperDemo[] = {
    2819620864L, 11946428416L, 11946428416L, 2819620864L, 39326844928L, 39326844928L, 2819620864L, 22683846656L, 22683846656L, 2819620864L, 
    281474976710752L
};
public static final long maskTutorialNudge[] = {
    562949953421408L
};
public static final long maskTutorialNudgeDemo[] = {
    132352L, 7424L, 7680L, 14592L, 22784L, 39168L, 65792L, 1125899906842720L
};
public static final long maskTutorialTiltDemo[] = {
    9007199254741248L, 18014398509482240L, 18014398509482240L, 36028797018964224L, 72057594037928192L, 4503599627370592L
};
public static final long maskCopyright[] = {
    112L
};

}
