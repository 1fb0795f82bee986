/*
 * Reads big-endian ints, longs and doubles, and text, one after another from a byte array. Each
 * read starts at the shared cursor pos and moves it past the bytes it used, so calls must follow
 * the order the data was written in. setPos jumps the cursor, and hasNext reports whether any
 * bytes remain.
 */
package lmu.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public class ByteDataReader {

	byte[] data;
	int pos=0;
	public ByteDataReader(byte[] data) {
		super();
		this.data = data;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int readInt() {
		// wrap throws before pos moves if fewer than four bytes remain, so a failed read leaves
		// the cursor where it was.
		ByteBuffer b = ByteBuffer.wrap(data, pos,4); // big endian by default
		pos+=4;
		return b.getInt();
	}
	public boolean hasNext() {
		return pos<data.length;
	}
	public double readDouble() {
		ByteBuffer b = ByteBuffer.wrap(data, pos,8); // big endian by default
		pos+=8;
		return b.getDouble();
	}
	public long readLong() {
		ByteBuffer b = ByteBuffer.wrap(data, pos,8); // big endian by default
		pos+=8;
		return b.getLong();
	}

	public int getPos() {
		return pos;
	}

	public String readString(int length, boolean gunzip) {
		StringBuffer res = new StringBuffer();
		try {
			InputStream in  = new ByteArrayInputStream (data, pos, length); 
			if (gunzip) in = new GZIPInputStream(in);
			// Decodes with the platform default charset.
			InputStreamReader reader = new InputStreamReader(in);
			int b=-1;
			while ((-1 != (b = reader.read()))) {
				res.append((char) b);
			}
			// Moves by the stored byte count, not the decoded length: 20 gzipped bytes that expand
			// to 100 chars move pos by 20.
			pos+=length;
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while reading string of length %d", e, e.getMessage(), length); 
		}
		return res.toString();
	}

	
	
}
