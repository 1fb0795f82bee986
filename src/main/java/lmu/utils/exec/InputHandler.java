/*
 * Contract for a runnable that writes into a given output stream, reports when it has finished and
 * can close its input.
 */
package lmu.utils.exec;

import java.io.OutputStream;

public interface InputHandler extends Runnable{
	boolean isReady();
	void setOutputStream(OutputStream os);
	void closeInput();
}
