package com.bradetro.j2me.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a resource laid out as a big-endian 16-bit entry count, then one big-endian 16-bit size
 * per entry, then the entry data back to back. The stream and header are opened lazily by the
 * first public call.
 */
public class PackedResourceReader {
    private String resourcePath;

    private InputStream stream;
    private int count;
    private int[] offsets;       // byte offset of each entry's data
    private short[] sizes;       // byte size of each entry

    private int chunkIndex;      // index of next entry to read
    private int bytesRead;       // total bytes consumed from stream

    public byte[] buffer;        // reusable buffer exposed to callers
    private int dataStart;       // byte offset where entry data begins
    private int readPos;
    private boolean opened;

    public PackedResourceReader(String path) {
        resourcePath = path;
    }

    private void open() {
        try {
            stream = getClass().getResourceAsStream(resourcePath);

            // Read entry count (big-endian 16-bit)
            int hi = stream.read();
            int lo = stream.read();
            count = (hi << 8) + lo;

            offsets = new int[count];
            sizes   = new short[count];

            // Compute where entry data begins:
            //   2 bytes for the count plus 2 bytes per entry size
            int headerSize = (count + 1) * 2;
            // Example: with 3 entries the header is (3 + 1) * 2 = 8 bytes, so the first entry's
            // data starts at byte 8.
            dataStart = headerSize;
            int dataOffset = headerSize;
            int running    = headerSize; // running data offset

            for (int i = 0; i < count; i++) {
                // Set before this entry's size is added, so each offset is absolute from the start
                // of the resource. Example: count 2, sizes 10 and 4 give offsets 6 and 16.
                offsets[i] = dataOffset;
                int sH = stream.read();
                int sL = stream.read();
                sizes[i] = (short)((sH << 8) + sL);
                running    += sizes[i] & 0xFFFF;
                dataOffset  = running;
            }

            // The header has been consumed, so the stream position equals dataStart; seek measures
            // forward gaps from bytesRead.
            bytesRead  = dataStart;
            chunkIndex = 0;
            readPos    = 0;
            opened     = true;
        } catch (Exception err) { }
    }

    /**
     * Clearing opened makes the next call reopen the resource and re-read the header from entry 0.
     */
    public void close() {
        if (!opened) return;

        try {
            stream.close();
            stream  = null;
            buffer  = null;
            offsets = null;
            sizes   = null;
            opened  = false;
        } catch (IOException err) { }
    }

    /**
     * Returns 0 when there are no entries; a buffer this long fits any entry for readChunkInto.
     */
    public int maxChunkSize() {
        if (!opened) open();
        int max = 0;
        for (int i = 0; i < sizes.length; i++) {
            if ((sizes[i] & 0xFFFF) > max) {
                max = sizes[i] & 0xFFFF;
            }
        }
        return max;
    }

    public byte[] readChunk() {
        if (!opened) open();

        try {
            // Read the next entry sequentially
            int size = sizes[chunkIndex] & 0xFFFF;
            buffer = null;
            // A new array is allocated on every call, so an array returned earlier is never
            // overwritten by a later read.
            buffer = new byte[size];

            // Read the raw bytes from the stream
            int total = 0;
            // read may return fewer bytes than asked for, so keep reading until the whole entry is
            // in.
            while (total < size) {
                total += stream.read(buffer, total, size - total);
            }
            bytesRead += size;

            chunkIndex++;
            return buffer;
        } catch (IOException err) {
            return null;
        }
    }

    public final byte[] readChunkAt(int index) {
        if (!opened) open();
        seek(index);
        return readChunk();
    }

    /**
     * target must hold at least the next entry's size. Returns the bytes read, or 0 on
     * IOException.
     */
    public int readChunkInto(byte[] target) {
        if (!opened) open();

        try {
            // Read the next entry sequentially into target
            int size = sizes[chunkIndex] & 0xFFFF;
            int total = 0;
            while (total < size) {
                total += stream.read(target, total, size - total);
            }
            bytesRead += size;

            chunkIndex++;
            return total;
        } catch (IOException err) {
            return 0;
        }
    }

    public final int readChunkIntoAt(int index, byte[] target) {
        if (!opened) open();
        seek(index);
        return readChunkInto(target);
    }

    /**
     * Seeking to the current index does nothing. Going backwards reopens the resource because the
     * stream is read forward only.
     */
    public void seek(int index) {
        if (!opened) open();

        try {
            if (index > chunkIndex) {
                // Skip forward by the gap in bytes
                int skipBy = offsets[index] - bytesRead;
                skipBytes(skipBy);
                chunkIndex = index;
            } else if (index < chunkIndex) {
                // Reopen and skip to the target entry
                stream.close();
                stream = getClass().getResourceAsStream(resourcePath);
                // Offsets include the header, so skipping this many bytes from a fresh stream
                // lands on the entry's data.
                int needed = offsets[index];
                bytesRead = 0;
                skipBytes(needed);
                chunkIndex = index;
            }
        } catch (IOException err) { }
    }

    public final int getCount() {
        if (!opened) open();
        return count;
    }

    private final void skipBytes(int bytes) throws IOException {
        long skipped = stream.skip(bytes);
        // skip may move fewer bytes than requested, so repeat until the full count is passed.
        while (skipped < bytes) {
            skipped += stream.skip(bytes - skipped);
        }
        bytesRead += bytes;
    }
}
