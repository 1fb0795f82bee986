/*
 * Copies characters from an input stream to an output stream on its own thread. Both streams must
 * be set before start; after the copy run flushes, optionally closes them, and sets ready, which
 * isReady reports to other threads.
 */
package lmu.utils.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Character twin of BinaryStreamPipe: copies characters from a Reader to a Writer until the end
 * of input.
 */
public class StreamPipe extends Thread implements InputHandler,OutputHandler{
	protected Reader toread = null;
	protected Writer towrite = null;
	boolean closeinput;
	boolean closeoutput;

	public void setInputStream(InputStream is){
		this.toread = new InputStreamReader(is);
	}

	public void setOutputStream(OutputStream os){
		this.towrite = new OutputStreamWriter(os);
	}

	public StreamPipe(boolean closeinput,boolean closeoutput){
		this.closeinput = closeinput;
		this.closeoutput = closeoutput;
	}
	/**
	 * Volatile so a thread polling isReady sees the flag set at the end of run.
	 */
	volatile boolean ready=false;
	public boolean isReady(){
		return(ready);
	}

	@Override
	public void run() {
		char[] buf = new char[4096];
		try {
			int n;
			while((n = toread.read(buf)) >= 0){
				towrite.write(buf, 0, n);
			}
		} catch (IOException e) {
			// An I/O error only ends the copy; flushing, closing and ready still follow.
			e.printStackTrace();
		}
		try {
			towrite.flush();
		} catch (IOException e) {
		}
		if(closeoutput) closeOutput();
		if(closeinput) closeInput();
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
