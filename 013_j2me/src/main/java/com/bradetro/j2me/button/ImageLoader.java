package com.bradetro.j2me.button;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Static utility class for loading resources from the MIDlet JAR.
 * All resources are stored in the {@code /res/} directory.
 * Provides methods for loading raw byte arrays (with optional short-header
 * format), PNG images, and sounds.
 */
public class ImageLoader {

    /**
     * Loads raw bytes from a resource file in the JAR.
     * Two modes:
     * <ul>
     *   <li>b=true: reads a 2-byte big-endian length prefix, then skips one byte,
     *       then reads the data bytes</li>
     *   <li>b=false: reads a 4-byte big-endian length prefix, then data bytes</li>
     * </ul>
     *
     * @param s the resource name without path or extension
     * @param b true for the short-header format, false for the 4-byte length
     * @return the loaded byte array, or null on failure
     */
    public static final byte[] loadBytes(final String s, final boolean b) {
        byte[] bytes = null;
        try {
            // s.getClass() is String.class, used only to reach getResourceAsStream with an
            // absolute path.
            final InputStream resourceAsStream = s.getClass().getResourceAsStream("/res/" + s + ".dat");
            if (!b) {
                bytes = new byte[(resourceAsStream.read() << 24) + (resourceAsStream.read() << 16) + (resourceAsStream.read() << 8) + resourceAsStream.read()];
            }
            else {
                // Short header: a 2-byte big-endian length, then one byte that is skipped. For
                // example, 0x01 0x02 gives 258 data bytes.
                bytes = new byte[(resourceAsStream.read() << 8) + resourceAsStream.read()];
                resourceAsStream.read();
            }
            for (int i = 0; i < bytes.length; ++i) {
                bytes[i] = (byte)resourceAsStream.read();
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {}
        return bytes;
    }

    /**
     * Loads a PNG image from the JAR resources.
     *
     * @param str the image filename without path or extension
     * @return the loaded Image, or null on failure
     */
    public static final Image loadImage(final String str) {
        try {
            return Image.createImage("/res/" + str + ".png");
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads a sound from a section of a byte array.
     * Reads a 2-byte big-endian length prefix at the given offset,
     * then reads that many sound bytes starting 2 bytes later.
     *
     * @param array outer byte array containing the sound entries
     * @param n     offset within array where the sound section begins
     * @return a Sound object ready for playback
     */
    public static final Sound loadSound(final byte[] array, final int n) {
        // The 2-byte big-endian length sits at n, and the sound data starts at n + 2.
        final byte[] array2 = new byte[((array[n] & 0xFF) << 8) | (array[n + 1] & 0xFF)];
        System.arraycopy(array, n + 2, array2, 0, array2.length);
        final Sound sound;
        (sound = new Sound(array2, 1)).init(array2, 1);
        return sound;
    }

}
