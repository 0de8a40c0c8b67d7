/*
 * Stand-in for the phone's Siemens media API: makes the Players of this stand-in from the data
 * handed in. It takes the phone's sound formats and names the one protocol it reads them by.
 */
package com.siemens.mp.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Manager {

    private static final String[] CONTENT_TYPES = {"audio/amr", "audio/midi"};

    public static Player createPlayer(InputStream stream, String type) throws IOException {
        if (stream == null) throw new IllegalArgumentException();
        if (getSupportedProtocols(type).length == 0) throw new IOException("unsupported: " + type);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = stream.read(buffer)) > 0;) {
            data.write(buffer, 0, n);
        }
        return new Player(data.toByteArray(), type);
    }

    public static String[] getSupportedProtocols(String contentType) {
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            if (contentType == null || CONTENT_TYPES[i].equals(contentType)) {
                return new String[] {"file"};
            }
        }
        return new String[0];
    }
}
