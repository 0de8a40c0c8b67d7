package com.bradetro.j2me.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a resource laid out as a big-endian 2-byte chunk count, one big-endian 2-byte size per
 * chunk, then the chunk bodies back to back. All reads share one forward-only stream, and dataPos
 * tracks how many bytes of it have been consumed.
 */
public class PackedResourceReader {
	private InputStream stream;
	private int chunkCount;
	private int[] chunkOffsets;
	private short[] chunkSizes;
	private String resourceName;
	private int chunkIndex;
	private int dataPos;
	private int dataStart;
	public byte data[];

	public PackedResourceReader(String resName) {
		resourceName = resName;
		try {
			stream = getClass().getResourceAsStream(resourceName);
			int count = (stream.read() << 8) + stream.read();

			this.chunkCount = count;
			chunkOffsets = new int[count];
			chunkSizes = new short[count];

			// header: 2-byte count followed by a 2-byte size per chunk
			int cumulative = ((count + 1) << 1);
			dataStart = cumulative;

			for (int i = 0; i < count; i++) {
				// Offsets are absolute from the start of the resource. For example, three chunks
				// of sizes 10, 20 and 5 give an 8-byte header and offsets 8, 18 and 38.
				chunkOffsets[i] = cumulative;

				// Each size is stored as a short, so a chunk must stay within 32767 bytes.
				chunkSizes[i] = (short) ((stream.read() << 8) + stream.read());

				cumulative += chunkSizes[i];
			}

			dataPos = dataStart;
		} catch (Exception ex) {
		}
	}

	public byte[] readChunk() {
		try {
			short size = chunkSizes[chunkIndex];
			data = new byte[size];

			new DataInputStream(stream).readFully(data, 0, size);

			dataPos += size;
			chunkIndex++;

			return data;
		} catch (IOException e) {
			return null;
		}
	}

	public final byte[] readChunkAt(int index) {
		seek(index);
		return readChunk();
	}

	public void seek(int index) {
		try {
			if (index > chunkIndex) {
				// Going forward only skips the gap from the current position, so this relies on
				// dataPos matching the stream.
				skipBytes(chunkOffsets[index] - dataPos);

				chunkIndex = index;
			} else if (index < chunkIndex) {
				// reopen the resource and skip forward from its very beginning
				stream.close();

				stream = getClass().getResourceAsStream(resourceName);

				int offset = chunkOffsets[index];

				// The reopened stream starts at byte 0, before the header, so skipping by the
				// absolute offset lands on the chunk.
				dataPos = 0;

				skipBytes(offset);

				chunkIndex = index;
			}
		} catch (IOException ioexception) {
		}
	}

	public boolean skipChunk() {
		try {
			if (chunkIndex >= chunkCount)
				return false;

			skipBytes(chunkSizes[chunkIndex]);

			chunkIndex++;

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private final void skipBytes(int n) throws IOException {
		// skip() may consume fewer bytes than asked, so this keeps skipping the remainder until n
		// bytes are gone.
		for (long total = this.stream.skip(n); total < n; total += this.stream.skip(n - total)) {
		}

		this.dataPos += n;
	}
}
