package lmu.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * iterates first over one iterator, then the others
 */
public class IteratorIterator<I> implements Iterator<I> {

	LinkedList<Iterator<I>> itlist = new LinkedList<Iterator<I>>();
	Iterator<I> current = null;
	Iterator<I> last = null;
	Iterator<Iterator<I>> itit = null;

	public IteratorIterator() {
	}

	public IteratorIterator(Collection<I>... collection) {
		for (Collection<I> c : collection) {
			if (c != null) {
				itlist.add(c.iterator());
			}
		}
		init();
	}

	public IteratorIterator(Iterator<I>... it) {
		for (Iterator<I> i : it) {
			itlist.add(i);
		}
		init();
	}

	public IteratorIterator(Iterator<I> it) {
		itlist.add(it);
		init();
	}

	public IteratorIterator(Collection<Iterator<I>> lc) {
		itlist.addAll(lc);
		init();
	}

	/** adds an iterator to the current queue */
	public void add(Iterator<I> it) {
		itlist.add(it);
		init();
	}

	/**
	 * The scan restarts from the list head, but an exhausted head is skipped, so it stops at the
	 * first list entry with elements left.
	 */
	void init() {
		itit = itlist.iterator();
		while (itit.hasNext() && (current == null || !current.hasNext())) {
			current = itit.next();
		}
	}

	@Override
	public boolean hasNext() {
		return current != null && current.hasNext();
	}

	@Override
	public I next() {
		if (current == null || !current.hasNext()) {
			return null;
		}
		last = current;
		I n = current.next();
		// Advancing right after taking an element keeps hasNext accurate without a lookahead.
		while (!current.hasNext() && itit.hasNext()) {
			current = itit.next();
		}
		return n;
	}

	@Override
	public void remove() {
		// remove acts on the iterator that returned the last element, since current may already
		// have moved to the next iterator once the previous one ran out.
		if (last == null) {
			throw new RuntimeException("invalid operation on null current...");
		}
		last.remove();
	}
}
