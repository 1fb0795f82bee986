package cyreNix;

/**
 * An integer interval from start to stop that carries a payload value.
 */
public class DefaultInterval<T> implements Interval
{
    protected int start, stop;
    protected T value;

    public DefaultInterval(int start, int stop, T value)
    {
        this.start=start;
        this.stop=stop;
        this.value=value;
    }

    public int getStart()
    {
        return start;
    }

    public int getStop()
    {
        return stop;
    }

    public T getValue()
    {
        return value;
    }

    public String toString()
    {
        // Gives e.g. "[3,7] x" with a payload, and just "[3,7]" when the value is null.
        return "["+start+","+stop+"]"+(value==null ? "" : " "+value);
    }
}
