/*
 * Adds to OutputHandler a way to fetch the collected output as a single string.
 */
package lmu.utils.exec;

public interface OutputReaderInterface extends OutputHandler{
	public String getOutput();
}
