package com.bradetro.j2me.francis;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Language picker shown at the start: five flags (0 sp, 1 gr, 2 en, 3 it, 4 fr) of 64x41 from the
 * strip in block 1 of /res/select.dat. startApp polls it: init shows it, update repaints one
 * frame, isDone tells that 5 or fire confirmed the selection.
 */
public final class LanguageSelector extends Canvas {

    private boolean finished = false;
    private int lastSelection = 0;
    private Image preview = null;
    private int selection = 0;
    /**
     * Two ints per slot, x then y: two on top, one in the middle and two at the bottom, which is
     * the layout the move methods step through.
     */
    private int[] slotCoords = {
            0, 9,
            64, 9,
            32, 60,
            0, 111,
            64, 111
    };
    public int frameDelay = 75;

    public final void init(FrancisMidlet midlet) {
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        try {
            // select.dat: a 16-bit block count, then per block a 32-bit length and its bytes.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/select.dat"));
            byte[][] blocks = new byte[in.readShort()][];
            for (int i = 0; i < blocks.length; i++) {
                blocks[i] = new byte[in.readInt()];
                in.readFully(blocks[i]);
            }
            in.close();
            // Any failure leaves preview null, and paint then draws only the background.
            preview = Image.createImage(blocks[1], 0, blocks[1].length);
        } catch (Exception ex) {
        }
        finished = false;
    }

    /** Repaints one frame and sleeps what is left of frameDelay. */
    public final void update() {
        long lastTime = System.currentTimeMillis();
        repaint();
        long time = System.currentTimeMillis() - lastTime;
        if (time < frameDelay) {
            try {
                Thread.sleep(frameDelay - time);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0x008080);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (preview != null) {
            // The strip is cut into five equal-width frames, and frame i is drawn at slot i.
            int w = preview.getWidth() / 5;
            int h = preview.getHeight();
            for (int i = 0; i < 5; i++) {
                g.setClip(slotCoords[i * 2], slotCoords[i * 2 + 1], w, h);
                g.drawImage(preview, slotCoords[i * 2] - i * w, slotCoords[i * 2 + 1], Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            // The outline lies on the slot's edge, inside the 128-wide screen.
            g.drawRect(slotCoords[selection * 2], slotCoords[selection * 2 + 1], w - 1, h - 1);
        }
    }

    protected final void keyPressed(int keyCode) {
        // keypad digits and the matching negative navigation key codes
        switch (keyCode) {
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
            // Confirming records the slot, ends the polling and drops the strip.
            case -5:
            case KEY_NUM5:
                lastSelection = selection;
                finished = true;
                preview = null;
                break;
        }
    }

    public final int getSelection() {
        return this.lastSelection;
    }

    private void moveUp() {
        switch (selection) {
            case 2: selection = 1; break;
            case 3:
            case 4: selection = 2; break;
        }
    }

    private void moveDown() {
        switch (selection) {
            case 0:
            case 1: selection = 2; break;
            case 2: selection = 3; break;
        }
    }

    private void moveLeft() {
        switch (selection) {
            case 4: selection = 3; break;
            case 1: selection = 0; break;
        }
    }

    private void moveRight() {
        switch (selection) {
            case 3: selection = 4; break;
            case 0: selection = 1; break;
        }
    }

    public final boolean isDone() {
        return finished;
    }
}
