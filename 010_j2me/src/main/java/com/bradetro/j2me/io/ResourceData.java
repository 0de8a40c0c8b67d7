/*
 * Loads one entry of a packed resource into data. Each entry has a two-byte big-endian length that
 * counts its own three header bytes, then a type byte, then the payload. Entries before entryIndex
 * are skipped. On any failure a message is printed and data stays null.
 */
package com.bradetro.j2me.io;

import java.io.InputStream;

public class ResourceData {
	private String resourcePath;
	public byte [] data;
	public int type;
	private int entryIndex;

	public int getUnsignedByte(int index) {
		int res = data[index];
		if (res < 0)
			res += 256;
		return res;
	}

	public ResourceData(String path, int index) {
		resourcePath = path;
		entryIndex = index;
		loadData(resourcePath);
	}

	private void loadData(String fileName) {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream(resourcePath);
			int b = in.read();
			b = (b << 8) + in.read();
			// Example: header bytes 0x00 0x0A give 10, so 7 payload bytes follow the type byte.
			int len = b-3;
			type = in.read();

			for (int i = 0; i < entryIndex; i++) {
				long left = len;
				while (left > 0) {
					long s = in.skip(left);
					// skip may move zero bytes without being at the end, so one byte is read
					// instead; end of stream stops the loop.
					if (s <= 0) {
						if (in.read() < 0)
							break;
						s = 1;
					}
					left -= s;
				}
				b = in.read();
				b = (b << 8) + in.read();
				len = b-3;
				type = in.read();
			}

			data = new byte[len];
			for (int i = 0; i < len; i++) {
				int r = in.read();
				data[i] = (byte)r;
			}
		} catch (Exception ex) {
			System.out.println("failed loading data file: "+fileName);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}


}
