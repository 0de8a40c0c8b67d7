/*
 * Reads a packed resource one block at a time, in file order. The resource starts with a 2-byte
 * big-endian block count, then a 2-byte big-endian size for each block, then the blocks back to
 * back. The header is read lazily by open on the first readBlock, skipBlock or getBlockCount call.
 * readBlock fills the public buffer, which readU16 and readI32 then decode. close drops the stream
 * and the tables, so the next call reopens the resource at block 0.
 */
package com.bradetro.j2me.io;

import java.io.IOException;
import java.io.InputStream;

public final class BlockReader
{

    private String resourcePath;

    /**
     * position is the absolute byte offset of the next unread data byte, and nextBlock is the
     * index of the next block to read or skip.
     */
    private int position;
    private int nextBlock;

    private InputStream stream;

    private int dataStart;

    private short[] blockSizes;
    private int blockCount;
    private int[] blockOffsets;

    private boolean opened;

    public byte[] buffer;

    public BlockReader(String path)
    {
        this.resourcePath = path;
    }

    private void open()
    {
        try
        {
            stream = getClass().getResourceAsStream(resourcePath);

            blockCount = (stream.read() << 8) + stream.read();
            blockOffsets = new int[blockCount];
            blockSizes = new short[blockCount];

            // The header holds the count field plus one size field per block, so with 3 blocks the
            // data starts at byte 8. blockOffsets holds offsets from the start of the resource.
            int offset = (blockCount + 1) * 2;
            dataStart = offset; // data begins right after the header

            for (int i = 0; i < blockCount; i++)
            {
                blockOffsets[i] = offset;
                blockSizes[i] = (short) ((stream.read() << 8) + stream.read());
                // Sizes are stored as short, so sizes above 32767 come out negative and the 0xFFFF
                // mask restores them; for example, 0xFF00 is stored as -256 and read back as
                // 65280.
                offset += blockSizes[i] & 0xFFFF;
            }

            position = dataStart;
            nextBlock = 0;
            
            opened = true;
        }
        catch (Exception e)
        {
            System.out.println("Couldn't load: " + resourcePath);
            e.printStackTrace();
        }
    }

    public final void close()
    {
        if (!opened) {
            return;
        }

        try
        {
            stream.close();
            stream = null;
            buffer = null;
            blockOffsets = null;
            blockSizes = null;
            opened = false;
        }
        catch (IOException e)
        {
            System.out.println("closeStream:" + e);
            e.printStackTrace();
        }
    }

    public final byte[] readBlock()
    {
        if (!opened) {
            open();
        }

        try
        {
            int blockSize = blockSizes[nextBlock] & 0xFFFF;
            // The old buffer is released before the new one is allocated, so both need not be held
            // at once.
            buffer = null;
            buffer = new byte[blockSize];

            // InputStream.read may return fewer bytes than asked for, so the loop repeats until
            // the whole block is in the buffer.
            for (int bytesRead = 0; bytesRead < blockSize; bytesRead +=
                    stream.read(buffer, bytesRead, blockSize - bytesRead));

            position += blockSize;
            nextBlock++;

            return buffer;
        }
        catch (IOException ex)
        {
            System.out.println("loadDataBlock1:" + ex);
            ex.printStackTrace();
        }

        return null;
    }

    public final boolean skipBlock()
    {
        if (!opened) {
            open();
        }

        try
        {
            if (nextBlock >= blockCount) {
                return false;
            }

            skipBytes(blockSizes[nextBlock] & 0xFFFF);
            
            nextBlock++;

            return true;
        }
        catch (IOException e)
        {
            System.out.println("nextBlock:" + e);
            e.printStackTrace();
            return false;
        }
        
    }

    public final int getBlockCount()
    {
        if (!opened) {
            open();
        }
        
        return blockCount;
    }

    /**
     * Big-endian unsigned 16-bit value at index; for example, bytes 0x01 0x02 give 258.
     */
    public final int readU16(int index)
    {
        return ((buffer[index] & 0xFF) << 8) + (buffer[index + 1] & 0xFF);
    }

    /**
     * Big-endian signed 32-bit value; the top byte is not masked, so its sign carries into the
     * result. For example, FF FF FF FE gives -2.
     */
    public final int readI32(int index) {
        return (buffer[index] << 24) + ((buffer[index + 1] & 0xFF) << 16)
                + ((buffer[index + 2] & 0xFF) << 8) + (buffer[index + 3] & 0xFF);
    }

    private final void skipBytes(int length) throws IOException
    {
        // skip may skip fewer bytes than asked for, so the loop adds skips until length bytes are
        // passed.
        for (long bytesSkipped = stream.skip(length); bytesSkipped < length;
                bytesSkipped += stream.skip(length - bytesSkipped));

        position += length;
    }

}
