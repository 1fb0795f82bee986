/*
 * Copies bytes from an input stream to an output stream on its own thread. Both streams must be
 * set before start is called, or run fails with a NullPointerException. The constructor flags
 * decide which of the two streams run closes when it is done.
 */
package lmu.utils.exec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryStreamPipe extends Thread implements InputHandler,OutputHandler{
	protected DataInputStream  toread = null;
	protected DataOutputStream towrite = null;
	/**
	 * Read only at the end of run. closeInput and closeOutput close the streams regardless of
	 * these flags.
	 */
	boolean closeinput;
	boolean closeoutput;

	public void setInputStream(InputStream is){
		this.toread = new DataInputStream(is);
	}
	
	public void setInputFile(File f) throws FileNotFoundException{
		this.toread = new DataInputStream(new FileInputStream(f));
	}

	public void setOutputFile(File f)throws FileNotFoundException, IOException{
		this.towrite = new DataOutputStream(new FileOutputStream(f));
	}

	public void setOutputStream(OutputStream os){
		this.towrite = new DataOutputStream(os);
	}

	public BinaryStreamPipe(boolean closeinput,boolean closeoutput){
		this.closeinput = closeinput;
		this.closeoutput = closeoutput;
	}
	boolean ready=false;
	public boolean isReady(){
		return(ready);
	}
	@Override
	public void run() {
		// Copies one byte per call. EOFException is the normal way the loop ends, while any other
		// IOException is printed and also ends the copy.
		try {
			while(true){
				towrite.writeByte(toread.readByte());
			}
		} catch(EOFException ex){
		}catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// The output is flushed even when copying failed, and before it is closed, so bytes
			// already buffered are not lost.
			towrite.flush();
		} catch (IOException e) {
		}
		if(closeoutput)try {
			towrite.close();
		} catch (IOException e) {
		}
		if(closeinput)try {
			toread.close();
		} catch (IOException e) {
		}

		// Set last, so isReady returns true only after the flush and any closing are done.
		ready = true;
	}

	public void closeOutput(){
		try {
			towrite.close();
		} catch (IOException e) {
		}
	}

	public void closeInput(){
		try {
			toread.close();
		} catch (IOException e) {
		}
	}

}
