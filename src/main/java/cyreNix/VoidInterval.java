/*
 * Integer interval with no payload, always passing null as the Void-typed third argument.
 */
package cyreNix;

public class VoidInterval extends DefaultInterval<Void> 
{
    public VoidInterval(int start, int stop) 
    {
        super(start, stop, null);
    }
}
