/*
 * Loads a whole resource into data at construction. The resource holds a 2-byte big-endian length,
 * a type byte, and then the payload.
 */
package com.bradetro.j2me.io;

import java.io.InputStream;

/**
 * generic resource loader core
 */
public class ResourceLoader {
    
    private String resourcePath;
    
    public byte[] data;
    
    
    // === constructor ===
    
    public ResourceLoader(String path) {
        resourcePath = path;
        load(resourcePath);
    }
    
    
    // === methods ===
    
    /** loads the resource */
    private void load(String path) {
        try {
            InputStream s = getClass().getResourceAsStream(resourcePath);
            int size = (s.read() << 8) + s.read();
            int type = s.read();
            // Only type 1 is read, and any other type leaves data null. Any failure, including a
            // missing resource, becomes a RuntimeException.
            if (type == 1) {
                data = new byte[size];
                int off = 0;
                while (off < size) {
                    int n = s.read(data, off, size - off);
                    if (n < 0) break;
                    off += n;
                }
            }
            s.close();
        } catch (Exception e) {
            throw new RuntimeException("load failed");
        }
    }
}


/*
 * resource format:
 * bytes 0-1: data length
 * byte 2: type
 * bytes 3-...: data
 */
