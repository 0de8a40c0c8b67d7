/*
 * Static helpers for a Nokia handset. They dither an image by clearing pixels in a tiled 3x3
 * pattern and convert between images and ARGB 4444 pixel arrays through DirectGraphics. They also
 * build blank mutable images, load and play tone sounds, vibrate, and map arrow keys to digit key
 * codes. playSound does nothing until loadSounds has filled sounds. Load failures and device
 * errors are swallowed, so the affected calls become silent no-ops.
 */
package com.bradetro.j2me.ambistax;

import com.bradetro.j2me.io.ResourceLoader;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaUtil {
    public static final Font defaultFont = Font.getDefaultFont();
    /**
     * playSound takes an index into this list.
     */
    private static final String[] soundPaths = {
            "/res/group1.mdf",
            "/res/group2.mdf",
            "/res/group3.mdf",
            "/res/group4.mdf",
            "/res/high_score.mdf",
            "/res/level_up.mdf",
            "/res/game_over.mdf",
            "/res/stack_clear.mdf"
    };
    private static Sound[] sounds;

    /**
     * Keeps a pixel where the table entry tiled over it is at most level, and makes the rest
     * transparent. level is clamped to 0..9, so 0 clears every pixel and 9 keeps them all.
     */
    public static final Image applyDither(Image image, int level) {
        byte[][] ditherTable = {
            {7, 9, 5},
            {2, 1, 4},
            {6, 3, 8}
        };
        level = Math.min(Math.max(0, level), ditherTable.length * ditherTable[0].length);
        int w = image.getWidth();
        int h = image.getHeight();
        boolean[][] threshold = new boolean[ditherTable.length][ditherTable[0].length];
        for (int y = 0; y < ditherTable.length; y++) {
            for (int x = 0; x < ditherTable[y].length; x++) {
                threshold[y][x] = ditherTable[y][x] <= level;
            }
        }

        int index = 0;
        // pixels is row-major with w entries per row, so index marks the start of the current row.
        short[] pixels = getPixels2(image, w, h);
        for (int y = 0; y < h; y++) {
            boolean[] row = threshold[y % threshold.length];
            for (int x = 0; x < w; x++) {
                if (!row[x % row.length]) {
                    pixels[index + x] = 0; // transparent
                }
            }

            index += w;
        }
        return imageFromPixels(pixels, w, h);
    }

    /**
     * Draws the image onto a mutable copy so DirectGraphics can read it; 4444 requests ARGB 4444
     * shorts with w shorts per row.
     */
    public static final short[] getPixels2(Image image, int w, int h) {
        Image i = Image.createImage(w, h);
        Graphics g = i.getGraphics();
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        short[] pixels = new short[w * h];
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.getPixels(pixels, 0, w, 0, 0, w, h, 4444);
        return pixels;
    }

    public static final Image imageFromPixels(short[] pixels, int w, int h) {
        // Built as an RGB image with alpha, since mutable images are opaque on the host, so
        // cleared pixels stay see-through. Each 4-bit channel of ARGB 4444 is widened to 8 bits.
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int p = pixels[i];
            // For example, 0x8F00 becomes 0x88FF0000. p is a sign-extended short, but the masks
            // keep only its low 16 bits.
            argb[i] = ((p & 0xF000) * 0x11000) | ((p & 0xF00) * 0x1100) | ((p & 0xF0) * 0x110) | ((p & 0xF) * 0x11);
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    public static final Image createImage(int w, int h) {
        // Mutable image filled with ARGB 0, so it starts fully transparent.
        return DirectUtils.createImage(w, h, 0);
    }

    public static final void drawImage(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void loadSounds() {
        int i = soundPaths.length;
        sounds = new Sound[i];
        // Fills the array back to front; a slot whose load failed stays null.
        while (--i >= 0) {
            sounds[i] = loadSound(soundPaths[i]);
        }
    }

    private static final Sound loadSound(String resourceName) {
        Sound sound = null;
        try {
            // Any exception, such as a missing resource, leaves sound null.
            ResourceLoader loader = new ResourceLoader(resourceName);
            sound = new Sound(loader.data, Sound.FORMAT_TONE);
        } catch (Exception e) {
        }
        return sound;
    }

    public static final void playSound(int index) {
        // Indices that are out of range or not loaded are ignored.
        if (sounds != null && index >= 0 && index < sounds.length && sounds[index] != null) {
            try {
                sounds[index].play(1);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public static final void vibrate(int intensity, long duration) {
        try {
            // Errors from the device, such as a rejected intensity or duration, are ignored.
            DeviceControl.startVibra(intensity, duration);
        } catch (IllegalStateException e) {
        } catch (IllegalArgumentException e) {
        }
    }

    public static final int mapKeyCode(int keyCode) {
        // Both the Canvas game-action constants and the negative codes map to the digit keys 2, 8,
        // 6 and 4; any other code passes through unchanged.
        switch (keyCode) {
            case Canvas.UP:
            case -1:
                keyCode = Canvas.KEY_NUM2;
                break;

            case Canvas.DOWN:
            case -2:
                keyCode = Canvas.KEY_NUM8;
                break;

            case Canvas.RIGHT:
            case -4:
                keyCode = Canvas.KEY_NUM6;
                break;

            case Canvas.LEFT:
            case -3:
                keyCode = Canvas.KEY_NUM4;
                break;
        }

        return keyCode;
    }
}
