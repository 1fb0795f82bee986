package lmu.utils;

import java.util.Iterator;

/**
 * wraps the given iterator and allows to look one element ahead.
 * <p/>
 * has a peak() method.
 */
public class PeakableIterator<A> implements Iterator<A> {
    boolean unknown_peak = true;
    A peak;
    Iterator<A> it;

    public PeakableIterator(Iterator<A> it) {
        this.it = it;
    }

    public boolean hasNext() {
        synchronized (it) {
            return !unknown_peak || it.hasNext();
        }
    }

    public A peak() {
        if (!unknown_peak) {
            return peak;
        }
        // Returns null when exhausted, so callers cannot tell this from a null element.
        if (!it.hasNext()) {
            return null;
        }

        unknown_peak = false;
        return peak = it.next();
    }

    public A next() {
        if (!unknown_peak) {
            A p = peak;
            unknown_peak = true;
            peak = null;
            return p;
        }
        return it.next();

    }

    /**
     * After peak() the wrapped iterator has moved past the element last returned by next(), so
     * removing is refused then.
     */
    public void remove() {
        if (!unknown_peak) throw new IllegalStateException("remove() after peak()");
        it.remove();
    }
}
