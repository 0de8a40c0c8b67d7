package com.bradetro.j2me.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class designed to read blocks from a binary file.
 */
public final class BlockReader {
  
  private boolean opened;
  
  private String resourcePath;

  private InputStream stream;
  private int dataStart;
  private int blockCount;
  private int blockIndex;
  private int bytesRead;
  private int[] blockOffsets;
  private short[] blockSizes;

  public byte[] buffer;

  /**
   * Constructor, stores the path to the stream.
   * The stream is not opened until it is first needed.
   */
  public BlockReader(String path) {
    resourcePath = path; 
  }
  
  /**
   * Opens the resource and loads the header for the block list.
   * Specifically: it reads the block count and the size of each block
   */
  private void open() {
    try {
      stream = getClass().getResourceAsStream(resourcePath);
      // The header is a big-endian 16-bit block count, then one 16-bit size per block, then the
      // block data.
      blockCount = (stream.read() << 8) + stream.read();
      
      blockOffsets = new int[blockCount];
      blockSizes = new short[blockCount];
            
      // The data starts after the count and size table. For example, 3 blocks give (3 + 1) * 2 =
      // 8.
      int offset = (blockCount + 1) * 2;
      dataStart = offset;
      
      for (int i = 0; i < blockCount; i++) {
        blockOffsets[i] = offset;
        
        // Sizes are held as short, so only 0 to 32767 round-trip as positive.
        blockSizes[i] = (short) ((stream.read() << 8) + stream.read());
 
        offset += blockSizes[i];
      }
      
      bytesRead = dataStart;
      blockIndex = 0;
      opened = true;
    } catch (Exception e) {
      System.out.println("Couldn't load: " + resourcePath);
      e.printStackTrace();
      blockCount = 0;
      blockOffsets = new int[0];
      blockSizes = new short[0];
    }
  }
  
  /**
   *  Closes the stream and sets it to null so it can be garbage collected.
   */
  public final void close() {
    // Does nothing if never opened. Afterwards, any read reopens the resource at block 0.
    if (!opened)
      return;
   
    try {
      stream.close();
      stream = null;
      buffer = null;
      blockOffsets = null;
      blockSizes = null;
      opened = false;
    } 
    catch (IOException e) {
      System.out.println ("closeStream:"+e);
      e.printStackTrace();
    }
  }
  
  /**
   * Returns the size of biggest block. This can be used to define the buffer size.
   * 
   * @return int: maximum block size.
   */
  public final int getMaxBlockSize() {
    if (!opened)
      open();
    
    // Starts at 0, so a file with no blocks reports 0.
    short max = 0;
    for (int i = 0; i < blockSizes.length; i++) {
      if (blockSizes[i] > max)
        max = blockSizes[i];
    }
    return max;
  }
  
  /**
   * loadDataBlock: loads the current block into a byte array. 
   * Then increase the block's index pointer so it points to the next block.
   * 
   * @return byte[]: an array of bytes that contains the loaded data
   */
  public final byte[] readBlock() {
    // Blocks are read in order. Reading past the last block throws ArrayIndexOutOfBoundsException,
    // which is not caught here.
    if (!opened)
      open();
    
    try {
      short blockSize = blockSizes[blockIndex];
      // A new array is made on each call. The array returned earlier stays with the caller.
      buffer = null;
      buffer = new byte[blockSize];
      
      int ts = 0;
      // read() may return fewer bytes than asked, so it loops until the whole block is in.
      while (ts < blockSize) {
        ts += stream.read (buffer, ts, (int) (blockSize - ts));
      }  
      
      bytesRead += blockSize;
      
      blockIndex++;
      
      return buffer;
    } 
    catch (IOException e) {
      System.out.println ("loadDataBlock1:" + e);
      e.printStackTrace();
      return null;
    }
  } 
  
  /**
   * loadDataBlock: loads the current block's content into the supplied array.
   * 
   * @param data byte[]: a byte array
   * @return The number of bytes read.
   */
  public final int readInto(byte[] data) {
    // data must hold at least the current block. getMaxBlockSize() gives a size that fits every
    // block.
    if (!opened)
      open();
    
    try {
      short blockSize = blockSizes[blockIndex];
      
      int ts = 0;
      while (ts < blockSize) {
        ts += stream.read (data, ts, blockSize - ts);
      }  
      
      bytesRead += blockSize;
      
      blockIndex ++;
      return ts;
    }
    catch (IOException e) {
      System.out.println ("loadDataBlock2:" + e);
      e.printStackTrace();
      return 0;
    }
  }
  
  /**
   * Jump to the next block, without reading anything
   * @return true if it managed to jump ahead
   */
  public final boolean advance() {
    if (!opened)
      open();
    
    try {
      // Unlike the read methods, this returns false at the end rather than throwing.
      if (blockIndex >= blockCount)
        return false;

      skipBytes(blockSizes[blockIndex]);
      blockIndex++;
      return true;
    }
    catch (IOException e) {
      System.out.println ("nextBlock:" + e);
      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * Reads block index from a reader of its own, so this reader's next block stays the same.
   * @return byte[]: the block's data
   */
  public final byte[] read(int index) {
    BlockReader other = new BlockReader(resourcePath);
    for (int i = 0; i < index; i++)
      other.advance();
    byte[] data = other.readBlock();
    other.close();
    return data;
  }

  /**
   * Reads the whole resource, header included, from its start (the string tables are one
   * resource, not a block file). The reader is closed afterwards.
   * @return byte[], or null when the resource can't be read
   */
  public final byte[] readBytes() {
    close();
    try {
      InputStream in = getClass().getResourceAsStream(resourcePath);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int n;
      while ((n = in.read(chunk)) > 0) {
        out.write(chunk, 0, n);
      }
      in.close();
      return out.toByteArray();
    }
    catch (Exception e) {
      System.out.println ("readBytes:" + e);
      return null;
    }
  }

  /**
   * Gets the block count
   * @return int
   */
  public final int getBlockCount() {
    if (!opened)
      open();
    return blockCount;
  }

  /**
   * Read a short from the array
   * @param at The index to read at
   * @return int
   */
  public final int readUnsignedShort(int at) {
    // Big-endian unsigned 16-bit value from buffer. For example, bytes 0x01 and 0x02 give 258.
    return ((buffer[at] & 0xFF) << 8) + (buffer[at + 1] & 0xFF);
  }

  /**
   * Read an int from the array
   * @param at The index to read at
   * @return int
   */
  public final int readInt(int at) {
    // Big-endian signed 32-bit value. The top byte is unmasked so its sign carries into the
    // result.
    return (buffer[at] << 24)
          + ((buffer[at + 1] & 0xFF) << 16)
          + ((buffer[at + 2] & 0xFF) << 8)
          + (buffer[at + 3] & 0xFF);
  }

  /**
   * Skip bytes in the input stream
   * @param nB The number of bytes to skip
   * @throws IOException
   */
  private final void skipBytes(int nB) throws IOException {
    long sk = 0;
    // skip() may skip fewer bytes than asked, so it repeats until nB bytes are passed.
    sk = stream.skip(nB);
    while (sk < nB) {
      sk += stream.skip(nB - sk);
    }
    bytesRead += nB;
  }
}
