package lmu.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * iterator over exactly one element, which may be null
 */
public class SingleIterator<A> implements Iterator<A>
{
	A elem;
	boolean done = false;

	public SingleIterator(A elem)
	{
		this.elem = elem;
	}

	public boolean hasNext()
	{
		return !done;
	}

	public A next()
	{
		if (done)
			throw new NoSuchElementException();
		// after the one element hasNext is false and a second next throws.
		done = true;
		return elem;
	}
}
