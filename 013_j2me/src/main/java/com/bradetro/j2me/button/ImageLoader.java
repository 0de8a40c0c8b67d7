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
     *   <li>shortHeader=true: reads a 2-byte big-endian length prefix, then skips one byte,
     *       then reads the data bytes</li>
     *   <li>shortHeader=false: reads a 4-byte big-endian length prefix, then data bytes</li>
     * </ul>
     *
     * @param name the resource name without path or extension
     * @param shortHeader true for the short-header format, false for the 4-byte length
     * @return the loaded byte array, or null on failure
     */
    public static final byte[] loadBytes(final String name, final boolean shortHeader) {
        byte[] bytes = null;
        try {
            // name.getClass() is String.class, used only to reach getResourceAsStream with an
            // absolute path.
            final InputStream resourceAsStream = name.getClass().getResourceAsStream("/res/" + name + ".dat");
            if (!shortHeader) {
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
     * @param name the image filename without path or extension
     * @return the loaded Image, or null on failure
     */
    public static final Image loadImage(final String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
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
     * @param data   outer byte array containing the sound entries
     * @param offset offset within data where the sound section begins
     * @return a Sound object ready for playback
     */
    public static final Sound loadSound(final byte[] data, final int offset) {
        // The 2-byte big-endian length sits at offset, and the sound data starts at offset + 2.
        final byte[] soundBytes = new byte[((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF)];
        System.arraycopy(data, offset + 2, soundBytes, 0, soundBytes.length);
        final Sound sound;
        (sound = new Sound(soundBytes, 1)).init(soundBytes, 1);
        return sound;
    }

}
