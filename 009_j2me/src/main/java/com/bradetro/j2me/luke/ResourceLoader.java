package com.bradetro.j2me.luke;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
	
	// Constructor
	public ResourceLoader() { }
  
  // Loads the given resource from the jar
  // Reads a 2 byte length and a flag byte if shortHeader is true, else a 4 byte length
  // Returns the data as a byte[]
  public byte[] loadResource(String resource, boolean shortHeader) {
    // The length header is big-endian, so bytes 0x01 0x2C give 300. Any exception, such as a
    // missing resource, returns null, or the partly filled array if thrown during the copy. A
    // stream that ends early fills the rest with -1 bytes.
    byte[] data = null;
    try {
      // Open the stream
      InputStream iStream = this.getClass().getResourceAsStream(resource);
      
      // Read the length header required to build the data array
      int length;
      
      if(!shortHeader) {
        length = (iStream.read() << 24) + (iStream.read() << 16) +
                 (iStream.read() << 8) + iStream.read();
      } else {
        length = (iStream.read() << 8) + iStream.read();
        if(iStream.read() != 1) {
        }
      }
      data = new byte[length];
      // Load into the new array
      for(int n = 0; n < data.length; n++) {
        data[n] = (byte) iStream.read();
      }
      iStream.close();
    } catch(Exception e) { }
    return data;
  }

  public Image loadImage(String image) {
    try {
      // Names are relative to /res/, and null is returned on failure.
      return Image.createImage("/res/" + image);
    } catch(Exception e) {
      return null;
    }
  }
  
  // Copies the given palette data into the PLTE chunk of the image data
  public static final byte[] extractPalette(byte[] original,
  		byte[] newPalette, int paletteOffset, int paletteLength) {

  	// Walks PNG chunks from after the 8-byte signature. Each chunk is length (4), type (4), data,
  	// CRC (4), hence the next offset is offset + length + 12. Only chunks starting below 1860 are
  	// examined, and null is returned if PLTE is not among them.
  	int offset = 8;
  	int index = 0;
  	int length = 0;
  	while(offset < 1860 || index > 20) {
  		// Get the data length
  		length = bytesToInt(copyRange(original, offset, 4));
  		
  		String chunkType = new String(copyRange(original, offset + 4, 4));
  		// The copy covers length + 4 bytes, the colours plus the CRC slot, so paletteLength must
  		// be at least that and the range must end with the new CRC. original is changed in place
  		// and returned.
  		if(chunkType.equals("PLTE")) {
  			// Once PLTE chunk is found, copy the palette into the given array
  			return copyInto(original, copyRange(newPalette, paletteOffset, paletteLength),
  					offset + 8, length + 4);
  		}
  		// Update the offset to loop
  		offset = offset + length + 12;
  	}
  	return null;
  }
  
  private static final byte[] copyRange(byte[] source, int offset, int length) {
  	byte[] b = new byte[length];
  	System.arraycopy(source, offset, b, 0 , length);
  	return b;
  }
  
  private static final byte[] copyInto(byte[] dest, byte[] source, int offset, int length) {
  	System.arraycopy(source, 0, dest, offset, length);
  	return dest;
  }
  
  /**
   * Big-endian over the first four bytes, each read as unsigned: {0, 0, 0x03, 0x00} gives 768.
   * Fewer than four bytes throws.
   */
  private static final int bytesToInt(byte[] source) {
  	int[] b = new int[source.length];
  	for(int n = 0; n < source.length; n++) {
  		if(source[n] < 0) {
  			b[n] = 0x100 + source[n];
  		} else {
  			b[n] = source[n];
  		}
  	}
  	return ((b[0] << 24) + (b[1] << 16) + (b[2] << 8) + b[3]);
  }
}
