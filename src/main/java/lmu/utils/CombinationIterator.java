package lmu.utils;

import java.util.Iterator;
import java.util.Vector;

/**
 * This iterator will iterates through all k-element subsets of an n-element set. For instance, if k==2 and n==3 it will 
 * return (0,1) (0,2) (1,2). The elements are given as int indices in the original collection, while the order
 * of the returned results is somewhat arbitrary.
 *
 * @param <A>
 */
public class CombinationIterator<A> implements Iterator<Vector<Integer>> {
	Vector<A> data;
	IncrementableVector iv;
	int size;
	/**
	 * Subset size of the current BitToSet; grows from sizemin up to maxe.
	 */
	int current_size = 0;
	int maxe = -1;

	// List of indeces to resolve with the data vector. Will be reused to minimize
	// allocations.
	Vector<Integer> rv = new Vector<>();
	Iterator<BitToSet> bts_iterator = null;
	BitToSet bts = null;

	public CombinationIterator(int size, int ge) {
		this(size, ge, ge);
	}

	/**
	 * Builds BitToSet objects for every size, but only the first is used; later sizes are created
	 * fresh in next().
	 */
	public CombinationIterator(int size, int sizemin, int sizemax) {
		this.size = size;
		Vector<BitToSet> v = new Vector<>();
		for (int i = sizemin; i <= sizemax; i++) {
			// Bits range from size-1 down to 0, one per element index.
			v.add(new BitToSet(size - 1, i));
		}
		bts_iterator = v.iterator();
		bts = bts_iterator.hasNext() ? bts_iterator.next() : null;
		current_size = sizemin;
		this.maxe = sizemax;
	}

	public CombinationIterator(Vector<A> data) {
		this(data, 1, data.size());
	}

	public CombinationIterator(Vector<A> data, int minSize) {
		this(data, minSize, data.size());
	}

	public CombinationIterator(Vector<A> data, int minSize, int maxSize) {
		this(data.size(), minSize, maxSize);
		// Only these constructors set data; nextData needs it.
		this.data = data;
	}

	@Override
	public boolean hasNext() {
		return bts != null;
	}

	static class DIt<A> implements Iterator<Vector<A>> {
		CombinationIterator<A> cIt;

		DIt(CombinationIterator<A> cIt) {
			this.cIt = cIt;
		}

		@Override
		public boolean hasNext() {
			return cIt.hasNext();
		}

		@Override
		public Vector<A> next() {
			return cIt.nextData();
		}
	}

	/**
	 * @return An iterator that returns the data elements themselves.
	 *
	 */
	public Iterator<Vector<A>> getDataIterator() {
		return new DIt<>(this);
	}

	public Vector<A> nextData() {
		return ObjectGetter.map(next(), cind -> {
			return data.get(cind);
		});
	}

	/**
	 * @return Indices of the next element.
	 *
	 */
	public Vector<Integer> getIndeces() {
		// Returns the shared vector that next() refills, so callers must copy to keep a result.
		return rv;
	}

	@Override
	public Vector<Integer> next() {
		if (bts == null) {
			return null;
		}
		rv.clear();
		bts.get(rv);
		// When the current size is used up, move to the next larger subset size until maxe.
		if (!bts.increment()) {
			bts = current_size >= maxe ? null : new BitToSet(size - 1, ++current_size);
		}
		return rv;
	}

	/**
	 * This class is for iterating through all subsets of nelems in a bit range from
	 * 0-leftmost.
	 *
	 *
	 */
	static class BitToSet {
		int leftmost;
		int rightmost;
		int bitpos;
		int nbitsleft;
		BitToSet child;
		int minsize;
		int maxsize;
		int nelems;

		public BitToSet(int leftmost, int nelems) {
			this.leftmost = leftmost;
			// The lowest position this level may take while leaving room for the child's nelems-1
			// bits.
			this.rightmost = nelems - 1;
			this.bitpos = leftmost;
			this.nelems = nelems;
			if (nelems > 1) {
				// The child starts just under this bit, keeping the chosen indices distinct.
				this.child = new BitToSet(bitpos - 1, nelems - 1);
			}
		}

		public boolean hasNext() {
			if (child != null && child.hasNext()) {
				return true;
			}
			return bitpos > rightmost;
		}

		public Vector<Integer> get(Vector<Integer> bset) {
			bset.add(bitpos);
			if (child == null) {
				return bset;
			}
			child.get(bset);
			return bset;
		}

		/**
		 * Increments the list of range iterators. (Analogous to numbers). Returns false
		 * if it's gone through all elements.
		 *
		 *
		 */
		public boolean increment() {
			if (!this.hasNext())
				return false;
			// Like counting: advance the child first, and only move this bit down once the child
			// is exhausted, then reset the child below it.
			boolean cr = this.child != null && this.child.increment();
			if (cr)
				return true;
			bitpos--;
			if (child != null)
				this.child = new BitToSet(bitpos - 1, nelems - 1);
			return true;
		}
	}

	public static void main(String a[]) {
		Vector<Integer> all = IteratorUtils.rangev(10);
		CombinationIterator<Integer> cit = new CombinationIterator<>(5, 1, 3);
		while (cit.hasNext()) {
			System.out.println(cit.next());
		}
		cit = new CombinationIterator<Integer>(5, 3, 5);
		while (cit.hasNext()) {
			System.out.println(cit.next());
		}

	}

}
