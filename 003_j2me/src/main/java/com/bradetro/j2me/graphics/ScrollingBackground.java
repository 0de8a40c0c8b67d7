package com.bradetro.j2me.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ---------------------------------------------------------------------------
// Scenery strip that wraps around as the skater moves (avril GameScreen)
// ---------------------------------------------------------------------------
public class ScrollingBackground {

    private Image image;
    private int offset;

    // The int (metadata byte 1) and the flag are passed by GameScreen; nothing here needs them.
    public ScrollingBackground(Image image, int param, boolean flag) {
        this.image = image;
    }

    // Positive dx moves the scenery left, as the map does when the skater goes right.
    public void scroll(int dx) {
        int w = image.getWidth();
        offset = ((offset + dx) % w + w) % w;
    }

    // Draws the strip from x - offset, repeated until the clip's right edge is covered.
    public void draw(Graphics g, int x, int y) {
        int w = image.getWidth();
        int right = g.getClipX() + g.getClipWidth();
        for (int ix = x - offset; ix < right; ix += w)
            g.drawImage(image, ix, y, Graphics.LEFT | Graphics.TOP);
    }
}
