/*
 * Loads a classpath resource whose first two bytes hold a big-endian length and whose third is a
 * flag; that many bytes are read into data only when the flag is 1.
 */
package com.bradetro.j2me.io;

import java.io.InputStream;

public class ResourceLoader {

	private String path;
	public byte[] data;

	public ResourceLoader(String path) {
		this.path = path;
		load(path);
	}

	private void load(String name) {
		// Any exception, such as a missing resource, is swallowed; data stays null unless the flag
		// byte was 1.
		try {
			final InputStream inputStream = this.getClass().getResourceAsStream(path);
			final int size = (inputStream.read() << 8) + inputStream.read();
			final int hasData = inputStream.read();
			if (hasData == 1) {
				data = new byte[size];
				for (int i = 0; i < size; i++) {
					int read = inputStream.read();
					data[i] = (byte) read;
				}
			}
			inputStream.close();
		} catch (Exception e) {
		}
	}
}
