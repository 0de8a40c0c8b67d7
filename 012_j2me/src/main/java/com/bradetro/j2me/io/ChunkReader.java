/*
 * Reads a resource laid out as a 2-byte big-endian chunk count, then one 2-byte size per chunk,
 * then the chunk bytes back to back, and hands out one chunk at a time. The constructor reads only
 * the header and works out each chunk's absolute offset. position mirrors the stream's byte
 * offset, and chunkIndex is the chunk the stream sits at. getChunk seeks and then reads: a forward
 * seek skips bytes and a backward seek reopens the stream, so reading in ascending order is
 * cheapest.
 */
package com.bradetro.j2me.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class to load resource data in small chunks to fit into limited
 * memory.
 */
public class ChunkReader {
    
    private InputStream stream;
    
    private String resourcePath;
    
    private int[] chunkOffsets;
    
    private short[] chunkSizes;
    
    private int chunkCount;
    
    private int chunkIndex;
    
    private int dataStart;
    
    private int position;
    
    /**
     * Buffer from the most recent readChunk call.
     */
    public byte[] chunk;
    
    
    //================================================================
    // constructor
    //================================================================
    
    public ChunkReader(String resourcePath) {
        
        this.resourcePath = resourcePath;
        
        try {
            stream = getClass().getResourceAsStream(this.resourcePath);
            
            // Read the chunk count from the header.
            chunkCount = (stream.read() << 8) + stream.read();
            
            // Calculate the offsets of each chunk.
            chunkOffsets = new int[chunkCount];
            chunkSizes = new short[chunkCount];
            // Header size is the count plus one size per chunk, two bytes each. With 3 chunks the
            // data starts at byte 8, and each later offset is a running sum of the sizes.
            int offset = 2 * (chunkCount + 1);
            dataStart = offset;
            for(int ii = 0; ii < chunkCount; ii++) {
                chunkOffsets[ii] = offset;
                chunkSizes[ii] = (short) ((stream.read() << 8) + stream.read());
                offset += chunkSizes[ii];
            }
            
            position = dataStart;
        }
        
        // Catch all the exceptions here.
        catch(Exception e) {
        }
        
    }
    
    
    //================================================================
    // methods
    //================================================================
    
    // Method that gets the next chunk in the file.
    public byte[] readChunk() {
        try {
            // An index past the last chunk throws ArrayIndexOutOfBoundsException, which is not
            // caught here. Sisyphus.createSprite relies on that to switch files.
            int length = chunkSizes[chunkIndex];
            chunk = new byte[length];
            int filled = 0;
            // read may return fewer bytes than asked, so keep reading. At end of stream the rest
            // of the buffer stays zero.
            while(filled < length) {
                int n = stream.read(chunk, filled, length - filled);
                if(n < 0) {
                    break;
                }
                filled += n;
            }
            position += length;
            chunkIndex++;
            return chunk;
        } catch(IOException ioe) {
            return null;
        }
    }
    
    // Method that seeks to the appropriate index and reads the chunk there.
    public final byte[] getChunk(int index) {
        seekTo(index);
        return readChunk();
    }
    
    public void seekTo(int destination) {
        try {
            // An equal index needs no move, because the stream already sits at that chunk.
            if(destination > chunkIndex) {
                skipBytes(chunkOffsets[destination] - position);
                chunkIndex = destination;
            } else if(destination < chunkIndex) {
                // Reopen the stream to seek backwards.
                stream.close();
                stream =
                        getClass().getResourceAsStream(resourcePath);
                int offset = chunkOffsets[destination];
                position = 0;
                skipBytes(offset);
                chunkIndex = destination;
            }
        } catch(IOException ioe) {
        }
    }
    
    private final void skipBytes(int amount) throws IOException {
        long remaining = stream.skip((long) amount);
        // skip may pass fewer bytes than asked, so repeat until the whole amount has been skipped.
        while(remaining < amount) {
            remaining += stream.skip((long) (amount - remaining));
        }
        position += amount;
    }
}
