/*
 * Stand-in for the phone's Nokia UI API: DirectGraphics done with MIDP 2 calls on the host's
 * Graphics (drawRegion for flips, RGB images for pixels) and, to read pixels back, the host's
 * image behind a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class DirectGraphicsImpl implements DirectGraphics {

    private final Graphics g;

    DirectGraphicsImpl(Graphics g) {
        this.g = g;
    }

    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90,
        Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    /** The host's Graphics draws without blending: the alpha is dropped. */
    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
    }

    /**
     * Rotates counter-clockwise by the manipulation's degrees, then flips. A Sprite transform
     * mirrors first and then turns clockwise, so a flip after a turn is a mirror before the
     * opposite turn.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int clockwise = (360 - (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL))) % 360;
        int transform;
        switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
        case FLIP_HORIZONTAL: transform = MIRRORED[(360 - clockwise) % 360 / 90]; break;
        case FLIP_VERTICAL: transform = MIRRORED[(540 - clockwise) % 360 / 90]; break;
        case FLIP_HORIZONTAL | FLIP_VERTICAL: transform = PLAIN[(clockwise + 180) % 360 / 90]; break;
        default: transform = PLAIN[clockwise / 90];
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                argb[row * width + col] = ((p & 0xF000) * 0x11000) | ((p & 0xF00) * 0x1100)
                        | ((p & 0xF0) * 0x110) | ((p & 0xF) * 0x11);
            }
        }
        draw(argb, transparency, x, y, width, height, manipulation);
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(pixels, offset + row * scanlength, argb, row * width, width);
        }
        draw(argb, transparency, x, y, width, height, manipulation);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        int[] argb = new int[width * height];
        image().getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width,
                height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((p >>> 16) & 0xF000)
                        | ((p >>> 12) & 0xF00) | ((p >>> 8) & 0xF0) | ((p >>> 4) & 0xF));
            }
        }
    }

    public int getNativePixelFormat() {
        return TYPE_INT_8888_ARGB;
    }

    /**
     * The host's image behind the Graphics. The host's Graphics class is asked by reflection:
     * a MIDlet's class loader holds its own copy of the host's interfaces.
     */
    private Image image() {
        try {
            return (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Draws width x height ARGB pixels, flipped as the manipulation says. */
    private void draw(int[] argb, boolean transparency, int x, int y, int width, int height,
            int manipulation) {
        int[] out = new int[argb.length];
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int srcRow = flipV ? height - 1 - row : row;
                int srcCol = flipH ? width - 1 - col : col;
                out[row * width + col] = argb[srcRow * width + srcCol];
            }
        }
        // The host's drawRGB copies alpha pixels without blending them: an image blends.
        g.drawImage(Image.createRGBImage(out, width, height, transparency), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
