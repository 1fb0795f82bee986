package lmu.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * RandomAccessFile that hands out a buffered character Reader starting at the current file
 * pointer.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

	int bufsize;

	public BufferedRandomAccessFile(File f, String mode, int bufsize) throws FileNotFoundException {
		super(f, mode);
		this.bufsize = bufsize;
	}

	/**
	 * Reader (UTF-8) from the current position on; reading through it moves the file pointer.
	 */
	public Reader getReader() {
		InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				return BufferedRandomAccessFile.this.read();
			}
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return BufferedRandomAccessFile.this.read(b, off, len);
			}
		};
		// The BufferedInputStream reads up to bufsize bytes ahead, so the file pointer can lie
		// past the last character returned. Closing the Reader leaves the file open, since the
		// anonymous stream keeps InputStream's empty close.
		return new InputStreamReader(new BufferedInputStream(in, bufsize), StandardCharsets.UTF_8);
	}

	/**
	 * reads n bytes from the current position as a String
	 */
	public String readString(int n) throws IOException {
		byte[] b = new byte[n];
		// Throws EOFException when fewer than n bytes remain; n counts bytes, so a UTF-8 character
		// cut at the end decodes as a replacement character.
		readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
