/*
 * Splits an element stream into consecutive blocks. Using a one-element lookahead, the checker
 * sees the block built so far and the next element, and returns true to end the block before that
 * element. Exactly one block is prefetched, so hasNext only tests whether a block is waiting.
 */
package lmu.utils;

import java.util.Iterator;
import java.util.Vector;

public class BlockIterator<A> implements Iterator<Vector<A>>
    {
    PeakableIterator<A> pit = null;

    public static interface BlockEndChecker<A>
        {
        public boolean check(Vector<A> recs, A next);
        }

    Vector<A> nextRecord = null;
    BlockEndChecker<A> checker;

    /**
     * Sets nextRecord to null at end of input; otherwise it fills nextRecord with the next whole
     * block. Each block holds at least one element, because the first element is taken before the
     * checker is asked.
     */
    void readNext()
            {
            nextRecord = null;
            if (!pit.hasNext()) return;
            nextRecord = new Vector<>();
            // the element that ended the previous block starts this one
            if (pit.hasNext())
                nextRecord.add(pit.next());
            while (pit.hasNext() && !checker.check(nextRecord, pit.peak()))
                nextRecord.add(pit.next());
            }

    public BlockIterator(Iterator<A> it, BlockEndChecker<A> checker)
            {
            this.checker = checker;
            pit = new PeakableIterator<>(it);
            readNext();
            }

    @Override
    public Vector<A> next()
            {
		// Hands out the prefetched block and reads the following one. After exhaustion, next
		// returns null instead of throwing.
		final Vector<A> ret = this.nextRecord;
    		readNext();
            return ret;
            }

    @Override
    public boolean hasNext()
            {
            return this.nextRecord != null;
            }
    }
