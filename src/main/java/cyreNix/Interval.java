/*
 * Read-only view of a range with int start and stop bounds.
 */
package cyreNix;

public interface Interval {

	public int getStart();

	public int getStop();

}
