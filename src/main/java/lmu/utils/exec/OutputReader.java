/*
 * Collects text copied by StreamPipe into a StringWriter, so the whole stream can be returned as a
 * single string.
 */
package lmu.utils.exec;

import java.io.StringWriter;

public class OutputReader extends StreamPipe implements OutputReaderInterface{
	StringWriter sw = new StringWriter();

	public OutputReader(){
		super(true,false);
		this.towrite = sw;
	}

	@Override
	public String getOutput() {
		// Returns all text written so far, so the output is complete only after the copy has
		// finished.
		return(sw.getBuffer().toString());
	}


}
