/*
 * Reads a classpath resource with a two-byte big-endian length and a flag byte, filling the public
 * data array only when the flag equals FLAG_PRESENT; otherwise data stays null.
 */
package com.bradetro.j2me.resource;

import java.io.InputStream;

public class ResourceLoader {
    public final static int FLAG_PRESENT = 1 << 0;
    public byte[] data;
    private String path;

    public ResourceLoader(String path) {
        this.path = path;
        // load reads the path field, not its argument, so the field is assigned first.
        load(path);
    }

    // Resource layout: 2-byte big-endian size, 1 flag byte, then the data bytes.
    private void load(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            int size = ((in.read() << 8) + (in.read()));
            int flag = in.read();
            if (flag == FLAG_PRESENT) {
                data = new byte[size];
                int off = 0;
                // Loops because read may return fewer bytes than asked; an early end of stream
                // leaves trailing zeros.
                while (off < size) {
                    int n = in.read(data, off, size - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }
}
