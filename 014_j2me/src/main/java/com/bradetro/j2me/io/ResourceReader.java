/*
 * Loads a length-prefixed resource into a byte array and reads values from it by offset. The
 * stream's first two bytes give the total length, and the bytes after them fill data, so offset 0
 * is the first byte after the header. Any failure while loading leaves data unset.
 */
package com.bradetro.j2me.io;

import java.io.EOFException;
import java.io.InputStream;

public class ResourceReader{
	private String resourcePath;
	public byte[] data;
	
	public ResourceReader(String path){
		resourcePath = path;
		loadResource(resourcePath);
	}
	
	public int readUnsignedByte(int pos){
		// Maps a signed byte to 0..255, e.g. -1 becomes 255.
		return (data[pos]<0? 256+data[pos]: data[pos]);
	}

	public int readByte(int pos){
		return data[pos];
	}

	public int readUnsignedShort(int pos) {
		// Big-endian: bytes 0x01 then 0x02 give 258.
		return (readUnsignedByte(pos) * 256) + readUnsignedByte(pos+1);
	}	

	private void loadResource(String filename) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(resourcePath);
			int ch1 = is.read();
			int ch2 = is.read();

			// big-endian length header, which counts its own two bytes
			long totalBytes = ((ch1 << 8) + (ch2)) - 2;

			byte[] buf = new byte[(int) totalBytes];
						
			for (int i = 0; i < totalBytes; i++) {
				int b = is.read();
				// A stream that ends early aborts the load before data is assigned.
				if (b < 0) {
					throw new EOFException();
				}
				buf[i] = (byte)b;
			}
			data = buf;
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

}
