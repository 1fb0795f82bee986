/*
 * Supplies a fixed string as the text that the StreamPipe copies, reading it through a
 * StringReader.
 */
package lmu.utils.exec;

import java.io.StringReader;

public class InputFeeder extends StreamPipe{
	public InputFeeder(String cmd){
		super(false,true);
		this.toread = new StringReader(cmd);
	}

}
