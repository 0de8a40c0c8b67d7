/*
 * Shows five frames cut from one image strip at fixed spots over a teal fill and outlines the
 * current slot in white. start must run first: it stores the MIDlet and the RaceCanvas used as
 * asset loader, makes this canvas the full-screen current display, loads the strip, clears
 * finished and starts the repaint thread. Key presses move the selection along a fixed layout of
 * two top slots, one middle slot and two bottom slots. A confirming key copies the selection into
 * lastSelection, which getLastSelection returns after the loop ends.
 */
package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Five-slot selection menu drawn from one strip image. It repaints on its own thread until a slot
 * is confirmed; the MIDlet polls isFinished().
 */
public final class MenuCanvas extends Canvas implements Runnable {

    /** Sounds play at gain 0 while this is set (SoundManager.playTrack). */
    public static boolean muted;

    /**
     * Kept from start so start can switch the display to this canvas.
     */
    private FrancisMidlet midlet;
    /**
     * Supplies loadResource, drawFrame and the tileData array that receives the loaded data.
     */
    private RaceCanvas resources;
    Thread thread;
    private boolean finished = false;

    private int lastSelection = 0;

    private Image preview = null;



    private int selection = 0;

    /**
     * One x,y pair per slot, so slot i sits at (slotCoords[2i], slotCoords[2i+1]). Slots 0 and 1
     * form the top row at y 10, slot 2 is in the middle at (74,83), and slots 3 and 4 form the
     * bottom row at y 153.
     */
    private int [] slotCoords = {
            28,10,
            119,10,
            74,83,
            28,153,
            119,153
    };

    /**
     * Target length in milliseconds of one pass of run; a pass that takes less sleeps for the
     * rest.
     */
    public int frameDelay = 75;


    public final void start(FrancisMidlet midlet, RaceCanvas assetLoader) {
        this.midlet = midlet;
        this.resources = assetLoader;

        Display.getDisplay(this.midlet).getCurrent();
        setFullScreenMode(true);
        Display.getDisplay(this.midlet).setCurrent(this);

        // If loading fails, the exception is swallowed and preview stays null, so paint draws only
        // the background.
        try
        {
            resources.tileData = resources.loadResource("/res/select.dat");
            // The strip is decoded from element 1 of the arrays that loadResource returned, which
            // are kept in the loader's tileData.
            preview = Image.createImage(resources.tileData[1], 0,  resources.tileData[1].length);
        }
        catch (Exception ex) {}

        // Cleared on each start so a reused canvas runs its loop again; lastSelection keeps the
        // last confirmed value.
        finished = false;

        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void refresh() {
        repaint();
    }

    public final void paint(Graphics g)
    {
        g.setColor(0x008080);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Read once: the host delivers keys on another thread than paint, and a confirming key
        // drops the strip while a paint may be under way.
        Image preview = this.preview;
        if(preview != null) {
            // Each frame is one fifth of the strip's width, and frame i goes to slot i; for
            // example, a 320-pixel-wide strip gives 64-pixel frames.
            for(int i = 0; i < 5; i++)
                this.resources.drawFrame(g, preview, slotCoords[i * 2], slotCoords[i * 2 + 1], i, preview.getWidth() / 5, preview.getHeight());

            g.setColor(0xffffff);
            // The outline starts one pixel above and to the left of the selected slot's origin.
            g.drawRect(slotCoords[selection * 2] - 1, slotCoords[selection * 2 + 1] - 1, 65, 42);
        }

    }

    protected final void keyPressed(int keyCode)
    {
        // keypad digits and the matching negative navigation key codes
        switch(keyCode)
        {
            case KEY_NUM8:
            case -2:
                moveDown();
            break;

            case KEY_NUM2:
            case -1:
                moveUp();
            break;

            case KEY_NUM4:
            case -3:
                moveLeft();
            break;

            case KEY_NUM6:
            case -4:
                moveRight();
            break;

            case -5:
            case KEY_NUM5:
                // The choice is copied before finished is set, so a caller that sees isFinished
                // true reads the confirmed slot. Dropping the strip reference lets the collector
                // reclaim the image.
                lastSelection = selection;
                finished = true;
                preview = null;


                System.gc();
            break;
        }
    }

    public final int getLastSelection(){
        return this.lastSelection;
    }

    /**
     * Up from either bottom slot goes to the middle slot, and up from the middle goes to slot 1.
     * The top slots stay where they are.
     */
    private void moveUp(){
        switch(selection) {
            case 1:
            case 0:break;
            case 2:selection = 1;break;
            case 3:
            case 4: selection = 2;break;

        }
    }

    /**
     * Down from either top slot goes to the middle slot, and down from the middle goes to slot 3.
     * The bottom slots stay where they are.
     */
    private void moveDown(){
        switch(selection) {
            case 3:
            case 4: break;
            case 0:
            case 1:selection = 2; break;
            case 2: selection = 3; break;

        }
    }

    /**
     * Left moves only inside a row pair, from 1 to 0 or from 4 to 3.
     */
    private void moveLeft(){
        switch(selection) {
            case 0:
            case 2:
            case 3: break;
            case 4: selection = 3; break;
            case 1: selection = 0; break;
        }
    }

    /**
     * Right moves only inside a row pair, from 0 to 1 or from 3 to 4.
     */
    private void moveRight(){
        switch(selection) {
            case 1:
            case 4:
            case 2: break;
            case 3: selection = 4; break;
            case 0: selection = 1; break;
        }
    }

    public final boolean isFinished()
    {
        return finished;
    }


    public final void run()
    {
        long time;
        long lastTime;

        while (!isFinished()) {
            lastTime = System.currentTimeMillis();

            refresh();

            // The sleep is frameDelay minus the time the repaint request took; for example, with
            // 75 and 10 ms spent the thread sleeps 65 ms. An interrupted sleep is ignored and the
            // loop goes on.
            if ((time = System.currentTimeMillis()) - lastTime < frameDelay)  {
                try {
                    Thread.sleep(frameDelay - (time - lastTime));
                }
                catch (Exception ex) {}
            }
        }
    }


}
