/*
 * Copies a byte stream into an in-memory buffer, which can be read back once the copy has
 * finished.
 */
package lmu.utils.exec;

import java.io.ByteArrayOutputStream;

public class BinaryOutputReader extends BinaryStreamPipe{
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public BinaryOutputReader(){
		// Closes the input at the end but never the output, so the buffer stays usable for
		// getByteArray.
		super(true,false);
		this.setOutputStream(this.buffer);
	}
	
	public byte[] getByteArray(){
		return(this.buffer.toByteArray());
	}
}
