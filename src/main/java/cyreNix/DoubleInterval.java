/*
 * Read-only view of a range with double start and stop bounds.
 */
package cyreNix;

public interface DoubleInterval 
{
    public double getStart();
    public double getStop();
}
