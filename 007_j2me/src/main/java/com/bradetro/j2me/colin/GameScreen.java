/*
 * Base full-screen canvas that holds the sound set and a static cache of 22 images, plus the image
 * helpers the track renderer relies on. The constructor loads eight sounds from a packed resource,
 * or three in low-memory mode. playSound and stopSound act only while the shared soundEnabled flag
 * is set. loadImage decodes images on first use and caches them. Its composite sprites come from
 * buildSprite, which pulls two cached images, paints them onto a 168×96 canvas, shrinks the result
 * with scaleImage and shades its borders with drawEdgeFade.
 */
package com.bradetro.j2me.colin;

import com.bradetro.j2me.io.PackedResourceReader;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends FullCanvas {    
    public static void setDebugMode(boolean isDebugMode) {

	}

	private Sound[] sounds;
    private PackedResourceReader resources;
    private boolean isLowMemoryMode;
    /**
     * Static, so the setting applies to every screen; it starts false, so nothing plays until
     * setSoundEnabled(true) is called.
     */
    private static boolean soundEnabled;
    /**
     * Index of the sound last started; stopSound stops this one, and it is 0 before any sound has
     * played.
     */
    private int currentSound;
    private static Image[] imageCache;
    public GameScreen(boolean lowMemoryMode) {
        currentSound = 0;
        isLowMemoryMode = lowMemoryMode;
        loadSounds(false);
    }

    public static final boolean isSoundSupported() {
        return true;
    }

    public static final boolean isDemoMode() {
        return false;
    }

    public static void setSoundEnabled(boolean enable) {
        soundEnabled = enable;
    }
    
    /**
     * index must be below the number of loaded sounds: 8 normally, 3 in low-memory mode.
     */
    public void playSound(int index) {
        if (soundEnabled) {
            // Stopping the previous sound first keeps only one playing at a time; play(1) runs the
            // new one once.
            stopSound();
            currentSound = index;
            sounds[index].play(1);
        }
    }
    
    public void stopSound() {
        if (soundEnabled) {
            sounds[currentSound].stop();
        }
    }

    public static void resetLayout(int x, int y) {
        
    }
    
    public static void release() {
        
    }
    
    // images
    public static Image loadImage(final int index) {
        // A cached image is returned as is, including a sprite built earlier by buildSprite.
        if (imageCache[index] != null) {
            return imageCache[index];
        }    
        Image image = null;
        try {
            switch (index) {
                case 0:
                case 1:
                case 2: {
                    byte[] chunk;
                    // Indices 0-2 are decoded from the chunk with the same number in the packed
                    // resource.
                    image = Image.createImage(chunk = new PackedResourceReader("/res/z").readChunkAt(index), 0, chunk.length);
                    break;
                }
                case 3:
                case 5:
                case 11: {
                    // In each sprite group, the first two arguments name the source images and
                    // index - 3 is the sprite slot, so 3, 5 and 11 use slots 0, 2 and 8; the
                    // sources are loaded through loadImage and so are cached as well.
                    image = buildSprite(19, 13, index - 3);
                    break;
                }
                case 4:
                case 6:
                case 8:
                case 12: {
                    image = buildSprite(20, 14, index - 3);
                    break;
                }
                case 7:
                case 9:
                case 10: {
                    image = buildSprite(21, 15, index - 3);
                    break;
                }
                case 13:
                case 14:
                case 15: {
                    // 13-15 and 19-21 load plain resource images; 16-18 match no case, so image
                    // stays null and that null is cached and returned.
                    image = Image.createImage(TRACK_IMAGE_PATHS[index - 13]);
                    break;
                }
                case 19:
                case 20:
                case 21: {
                    image = Image.createImage(OVERLAY_IMAGE_PATHS[index - 19]);
                    break;
                }
            }
        }
        catch (Throwable t) {
            // A failure returns null without caching, so a later call tries the load again.
            return null;
        }
        imageCache[index] = image;
        return image;
    }
    
    // renderer
    public static TrackRenderer createRenderer(final Car car, final int variant, final byte[] data) {
        return new RoadRenderer(car, variant, data);
    }
    
    // assets
    private void loadSounds(boolean reload) {
        // Returns at once once sounds exist, so the load happens only once per screen.
        if (sounds != null) {
            return;
        }
        try {
            if (resources == null) {
                resources = new PackedResourceReader("/res/h");
            }
            if (!this.isLowMemoryMode) {
                sounds = new Sound[8];
                // After seek(3), eight successive readChunk calls each leave the next chunk in
                // resources.data, and each chunk becomes one sound.
                resources.seek(3);
                for (int i = 0; i < 8; ++i) {
                    resources.readChunk();
                    sounds[i] = new Sound(resources.data, 1);
                }
            } else {
                // Low-memory mode loads only chunks 0, 1 and 2.
                sounds = new Sound[3];
                resources.readChunkAt(0);
                sounds[0] = new Sound(resources.data, 1);
                resources.readChunkAt(1);
                sounds[1] = new Sound(resources.data, 1);
                resources.readChunkAt(2);
                sounds[2] = new Sound(resources.data, 1);
            }
            System.gc();
        }
        catch (Throwable t) {
            return;
        }
    }
    
    /**
     * Per sprite slot 0..9, how far left both source images are shifted, which picks the
     * horizontal window that lands on the 168-pixel canvas; every Y offset is zero.
     */
    private static final int[] spriteOffsetX = new int[] { 0, 0, 52, 32, 0, 64, 52, 106, 106, 100 };
    private static final int[] spriteOffsetY = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    private static final String[] TRACK_IMAGE_PATHS = { "/res/a", "/res/b", "/res/c" };
    private static final String[] OVERLAY_IMAGE_PATHS = { "/res/q", "/res/r", "/res/s" };

    /**
     * Fills the canvas with the slot's highlight color and draws both sources shifted by the slot
     * offset, with the second one lowered by the height difference so the two bottoms line up. It
     * then scales by 43691/65536 to 112×64 (168*43691>>16 = 112, 96*43691>>16 = 64) and fades 4
     * pixels on every edge toward color 0.
     */
    private static Image buildSprite(int bodyIndex, int wheelIndex, int carIndex) {
        Image src1 = loadImage(bodyIndex);
        Image src2 = loadImage(wheelIndex);
        Image image = Image.createImage(168, 96);
        Graphics graphics = image.getGraphics();
        graphics.setColor(CarData.highlightColors[carIndex]);
        graphics.fillRect(0, 0, 168, 96);
        final int height = src1.getHeight();
        final int height2 = src2.getHeight();
        final int heightDiff = height - height2;
        graphics.drawImage(src1, -spriteOffsetX[carIndex], -spriteOffsetY[carIndex], 20);
        graphics.drawImage(src2, -spriteOffsetX[carIndex], -spriteOffsetY[carIndex] + heightDiff, 20);
        Image scaled;
        if (DirectUtils.getDirectGraphics(graphics).getNativePixelFormat() == 4444) {
            scaled = scaleImage(image, 43691, false);
        }
        else {
            scaled = scaleImage(image, 43691, false);
        }
        drawEdgeFade(scaled, 4, 4, 0);
        return scaled;
    }

    // Nearest-neighbour scale by a 16.16 fixed-point factor.
    public static Image scaleImage(final Image image, final int factor, final boolean transparent) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int newWidth = width * factor >> 16;
        final int newHeight = height * factor >> 16;
        // step is 2^30 / factor, the source advance per destination pixel in 14-bit fixed point,
        // read back with >> 14. For factor 43691, step is 24575, so destination columns 0..5
        // sample source columns 0, 1, 2, 4, 5, 7.
        final int step = 1073741824 / factor;
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        final short[] srcPixels = new short[(width + 1) * height + 1];
        // Source pixels are read as 4444 ARGB shorts, with width entries per row, which is the
        // pitch the index below assumes.
        directGraphics.getPixels(srcPixels, 0, width, 0, 0, width, height, 4444);
        final short[] dstPixels = new short[newWidth * newHeight + 1];
        int dstOffset = 0;
        int srcY = 0;
        for (int i = 0; i < newHeight; ++i) {
            int srcX = 0;
            for (int j = 0; j < newWidth; ++j) {
                dstPixels[j + dstOffset] = srcPixels[(srcX >> 14) + (srcY >> 14) * width];
                srcX += step;
            }
            dstOffset += newWidth;
            srcY += step;
        }
        Image result;
        // A transparent target starts filled with ARGB 0; otherwise it is a plain mutable image.
        if (transparent) {
            result = DirectUtils.createImage(newWidth, newHeight, 0);
        }
        else {
            result = Image.createImage(newWidth, newHeight);
        }
        DirectUtils.getDirectGraphics(result.getGraphics()).drawPixels(dstPixels, true, 0, newWidth, 0, 0, newWidth, newHeight, 0, 4444);
        return result;
    }

    // Blends fading bands of the given color over all four edges of the image.
    public static void drawEdgeFade(final Image image, final int sideWidth, final int bandHeight, final int color) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // Each band row has one alpha. With bandHeight 4, alphaStep is 51 and the rows get 204,
        // 153, 102 and 51, most opaque at the outer edge.
        final int[] rowFade = new int[bandHeight * width + 1];
        final int alphaStep = 255 / (bandHeight + 1);
        int alpha = 255 - alphaStep;
        int offset = 0;
        for (int i = 0; i < bandHeight; ++i) {
            for (int j = 0; j < width; ++j) {
                // The alpha fills the top byte and color is added below it.
                rowFade[j + offset] = (alpha << 24) + color;
            }
            alpha -= alphaStep;
            offset += width;
        }
        final int[] columnFade = new int[sideWidth * height + 1];
        final int columnAlphaStep = 255 / (sideWidth + 1);
        int columnAlpha = 255 - columnAlphaStep;
        int columnOffset = 0;
        // Columns fade the same way across sideWidth pixels, restarting at the opaque end on each
        // row.
        for (int k = 0; k < height; ++k) {
            for (int l = 0; l < sideWidth; ++l) {
                columnFade[l + columnOffset] = (columnAlpha << 24) + color;
                columnAlpha -= columnAlphaStep;
            }
            columnOffset += sideWidth;
            columnAlpha = 255 - columnAlphaStep;
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        // The bottom copy is flipped vertically (16384) and the right copy horizontally (8192), so
        // each band's opaque row faces the outer edge; the corners receive both a row band and a
        // column band.
        directGraphics.drawPixels(rowFade, true, 0, width, 0, 0, width, bandHeight, 0, 8888);
        directGraphics.drawPixels(rowFade, true, 0, width, 0, height - bandHeight, width, bandHeight, 16384, 8888);
        directGraphics.drawPixels(columnFade, true, 0, sideWidth, 0, 0, sideWidth, height, 0, 8888);
        directGraphics.drawPixels(columnFade, true, 0, sideWidth, width - sideWidth, 0, sideWidth, height, 8192, 8888);
    }
    
    static {
        // 22 slots cover the image indices 0 to 21 that loadImage handles.
        imageCache = new Image[22];
    }
}
