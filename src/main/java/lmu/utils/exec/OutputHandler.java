/*
 * Contract for a runnable that reads from a given input stream and can close its output.
 */
package lmu.utils.exec;

import java.io.InputStream;

public interface OutputHandler extends Runnable{
	void setInputStream(InputStream os);
	void closeOutput();

}
