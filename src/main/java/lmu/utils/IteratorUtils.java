/*
 * Static iterator helpers: filtering, breadth-first traversal of trees and of graphs with shared
 * nodes, integer and double ranges, slicing into vectors, endless cycling, chaining several
 * iterators, and iterators over random splits of two vectors. The split iterators build on each
 * other: BalancedPermutationIterator owns one FixedPermutationIterator per selection size and
 * draws from a randomly chosen one on each call. Several iterators here return null from next once
 * exhausted instead of throwing, and none of them override remove.
 */
package lmu.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.function.Function;

public class IteratorUtils {

	public interface ChildGetter<A> {

		public Collection<A> getChildren(A a);
	}

	public interface Filter<A> extends ObjectGetter.Filterer<A> {

		public boolean filter(A o);
	}

	/**
	 * Keeps the wrapped iterator positioned on the next accepted element, so its hasNext tells
	 * whether one is left; readNext runs once in the constructor and again after each next.
	 */
	static public class FilterIterator<A> implements Iterator<A> {
		PeakableIterator<A> it;
		Filter<A> f;
		A n = null;

		public FilterIterator(Iterator<A> it, Filter<A> f) {
			this.it = new PeakableIterator<A>(it);
			this.f = f;
			readNext();
		}

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		/**
		 * Tests the pending element through peak and consumes it with next only when the filter
		 * rejects it.
		 */
		void readNext() {
			while (it.hasNext()) {
				A v = it.peak();
				if (f.filter(v)) {
					break;
				}
				it.next();
			}
		}

		@Override
		public A next() {
			A v = it.next();
			readNext();
			return v;
		}
	}

	/**
	 * True when at least one element passes f; rejected elements of i up to the first accepted one
	 * are consumed.
	 */
	static public <A> boolean containsFiltered(Iterator<A> i, Filter<A> f) {
		return (new FilterIterator<A>(i, f)).hasNext();
	}

	/**
	 * Visits nodes breadth first: next takes the head of the queue and appends its children at the
	 * tail. Visited nodes are not tracked, so a node reachable along two paths is yielded twice.
	 */
	static class TreeIterator<A> implements Iterator<A> {

		LinkedList<A> q = new LinkedList<A>();
		ChildGetter<A> ch;

		public TreeIterator(Iterator<A> item, ChildGetter<A> ch) {
			ObjectGetter.addAll(q, item);
			this.ch = ch;
		}

		public TreeIterator(Collection<A> items, ChildGetter<A> ch) {
			q.addAll(items);
			this.ch = ch;
		}

		public TreeIterator(A item, ChildGetter<A> ch) {
			q.add(item);
			this.ch = ch;
		}

		@Override
		public boolean hasNext() {
			return !q.isEmpty();
		}

		@Override
		public A next() {
			if (!hasNext()) {
				return null;
			}
			A r = q.poll();
			Collection<A> col = null;
			// A null child collection is treated as a leaf.
			if (null != (col = ch.getChildren(r))) {
				q.addAll(col);
			}
			return r;
		}
	}

	public static <A> Iterator<A> filter(final Iterator<A> it, final Filter<A> f) {
		return new FilterIterator<A>(it, f);
	}

	public static <A> Iterator<A> getTreeIterator(A item, ChildGetter<A> ch) {
		return new TreeIterator<A>(item, ch);
	}

	public static <A> Iterator<A> getTreeIterator(Collection<A> items, ChildGetter<A> ch) {
		return new TreeIterator<A>(items, ch);
	}

	public static <A> Iterator<A> getTreeIterator(Iterator<A> item, ChildGetter<A> ch) {
		return new TreeIterator<A>(item, ch);
	}

	/**
	 * Set s holds every node already queued; the wrapping child getter drops children found in s
	 * and adds the rest before returning them, so each reachable node is yielded once, e.g. in
	 * A->B, A->C, B->D, C->D, D is queued from whichever of B and C is expanded first. Siblings
	 * come out in HashSet order.
	 */
	public static <A> Iterator<A> getDAGIterator(A start_item, final ChildGetter<A> ch) {
		final HashSet<A> s = new HashSet<A>();
		s.add(start_item);
		return getTreeIterator(start_item, new ChildGetter<A>() {

			@Override
			public Collection<A> getChildren(A item) {
				HashSet<A> get = ObjectGetter.filterToSet(ch.getChildren(item), new Filter<A>() {
					@Override
					public boolean filter(A child) {
						return !s.contains(child);
					}
				});
				s.addAll(get);
				return get;
			}
		});
	}

	/**
	 * Same as the single-start version, with all start items seeded into the seen set so none of
	 * them is queued again as a child.
	 */
	public static <A> Iterator<A> getDAGIterator(Collection<A> start_items, final ChildGetter<A> ch) {
		final HashSet<A> s = new HashSet<A>();
		s.addAll(start_items);
		return getTreeIterator(start_items, new ChildGetter<A>() {

			@Override
			public Collection<A> getChildren(A item) {
				HashSet<A> get = ObjectGetter.filterToSet(ch.getChildren(item), new Filter<A>() {
					@Override
					public boolean filter(A child) {
						return !s.contains(child);
					}
				});
				s.addAll(get);
				return get;
			}
		});
	}

	/** pulls iterator filling vector up to maxsize */
	public static <A> Vector<A> toVector(Iterator<A> it, int max_size) {
		Vector<A> v = new Vector<A>();
		int count = -1;
		// count starts at -1 and is pre-incremented, so max_size 2 passes for counts 0 and 1 and
		// stops at 2; a negative max_size reads the whole iterator and 0 reads nothing. The size
		// test runs first, so no extra element is pulled.
		while ((0 > max_size || ++count < max_size) && it.hasNext()) {
			v.add(it.next());
		}
		return v;
	}
	/**
	 * Yields start, start+step, ... while below end, so (0,5,2) gives 0, 2, 4; with start below
	 * end a step of zero or less never ends, and next does not check hasNext.
	 */
	static class IIterator implements Iterator<Integer>{
		int start = 0;
		int end = 0;
		int idx = 0;
		int step = 1;
		public IIterator(int start, int end){
			this(start,end,1);
		}
		public IIterator(int start, int end, int step){
			this.start = start;
			this.idx = start;
			this.end = end;
			this.step = step;
		}
		@Override
		public boolean hasNext() {
			return idx < end;
		}

		@Override
		public Integer next() {
			int val = idx;
			this.idx += step;
			return val;
		}
	}
	
	/**
	 * Works like IIterator on doubles; idx grows by repeated addition, so rounding can add a value
	 * near end, e.g. from 0 to 1 in steps of 0.1 the tenth sum is 0.9999999999999999, still below
	 * 1.
	 */
	static class DIterator implements Iterator<Double>{
		double start = 0;
		double end = 0;
		double idx = 0;
		double step = 1;
		public DIterator(double start, double end){
			this(start,end,1);
		}
		public DIterator(double start, double end, double step){
			this.start = start;
			this.idx = start;
			this.end = end;
			this.step = step;
		}
		@Override
		public boolean hasNext() {
			return idx < end;
		}

		@Override
		public Double next() {
			double val = idx;
			this.idx += step;
			return val;
		}
	}

	/**
	 * Both bounds are inclusive zero-based positions, e.g. s=2, e=4 gives elements 2, 3 and 4; the
	 * loop reads and drops element e+1 before stopping.
	 */
	public static <A> Vector<A> getRange(Iterator<A> it, int s, int e){
		int count = 0;
		Vector<A> res = new Vector<A>();
		while(it.hasNext()){
			A v = it.next();
			if(count < s){
				++count;
				continue;
			} else if(count > e){
				break;
			}
			res.add(v);
			++count;
		}
		return res;
	}
	/**
	 * returns [0:s.size()) iterator
	 */
	public static Iterator<Integer> range(Collection<?> s) {
		return getIntIterator(s.size());
	}
	public static Vector<Integer> rangev(Collection<?> s) {
		return ObjectGetter.toVector(getIntIterator(s.size()));
	}
	public static Vector<Integer> rangev(int stop) {
		return ObjectGetter.toVector(getIntIterator(stop));
	}
	public static Iterator<Integer> range(int stop) {
		return getIntIterator(stop);
	}
	public static Vector<Integer> rangev(int start, int stop) {
		return ObjectGetter.toVector(getIntIterator(start, stop));
	}
	public static Iterator<Integer> getIntIterator(int stop) {
		return getIntIterator(0,stop,1);
	}
	public static Iterator<Integer> getIntIterator(int start, int stop) {
		return getIntIterator(start,stop,1);
	}
	public static Iterator<Integer> getIntIterator(int start, int stop, int step) {
		return new IIterator(start,stop,step);
	}
	
	public static Iterator<Double> getDoubleIterator(double start, double stop, double step) {
		return new DIterator(start,stop,step);
	}
	
	/**
	 * Cycles through v forever; pos wraps to 0 once it reaches v.size(), so an empty v makes next
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static class EndlessIterator<A> implements Iterator<A> {

		Vector<A> v;
		int pos = 0;

		public EndlessIterator(Vector<A> v) {
			this.v = v;
		}

		@Override
		public boolean hasNext() {
			return true;
		}

		@Override
		public A next() {
			pos = (pos < v.size()) ? pos : 0;
			return v.get(pos++);
		}
	}

	/**
	 * Adds a size, as a double, to Iterator; the split iterators report their number of
	 * combinations through it.
	 */
	public interface DSizedIterator<A> extends Iterator<A> {

		public double size();
	}

	/**
	 * Prefetches one element into n; getNext skips exhausted iterators in order, so hasNext is
	 * just n != null and a null element from any source ends the chain.
	 */
	static class ChainedIterator<A> implements Iterator<A> {

		Vector<Iterator<A>> v;
		int idx = 0;
		A n;

		public ChainedIterator(Vector<Iterator<A>> v) {
			this.v = v;
			getNext();
		}

		void getNext() {
			n = null;
			while (idx < v.size()) {
				if (!v.get(idx).hasNext()) {
					++idx;
					continue;
				}
				n = v.get(idx).next();
				break;
			}
		}

		@Override
		public boolean hasNext() {
			return null != n;
		}

		@Override
		public A next() {
			A r = n;
			getNext();
			return r;
		}
	}

	public static <A> Iterator<A> getChainedIterator(Vector<Iterator<A>> v) {
		return new ChainedIterator<A>(v);
	}

	public static <A> Iterator<A> getEndlessIterator(A... s) {
		return new EndlessIterator<A>(ObjectGetter.toVector(s));
	}

	public static <A> Iterator<A> getEndlessIterator(Iterator<A> s) {
		return new EndlessIterator<A>(ObjectGetter.toVector(s));
	}

	public static <A> Iterator<A> getEndlessIterator(Collection<A> s) {
		return new EndlessIterator<A>(ObjectGetter.toVector(s));
	}

	/**
	 * Each element is a pair: the first part is n1 items of v1 joined with v1.size()-n1 items of
	 * v2, the second part is all items left over, so the parts keep the sizes of v1 and v2. The
	 * outer combination runs over v1, the inner one over v2, e.g. v1 of 4, v2 of 5 and n1=1 give
	 * size C(4,1)*C(5,3)=40.
	 */
	public static class FixedPermutationIterator<A> implements DSizedIterator<UPair<Vector<A>>> {

		Vector<A> v1;
		Vector<A> v2;
		CombinationIterator<A> it1;
		CombinationIterator<A> it2;
		Vector<A> it1_sel;
		Vector<Integer> last_it1_sel;
		Vector<A> last_it1_complement;
		int n1;
		Vector<Integer> allidx;
		Vector<Integer> all1;
		Vector<Integer> all2;
		double size;
		boolean remove_mirror = false;

		public FixedPermutationIterator(Vector<A> v1, Vector<A> v2, int pick_n_in_1, boolean remove_mirrors) {
			this.allidx = (!remove_mirrors) ? null : IteratorUtils.rangev(v1);
			this.v1 = ObjectGetter.shuffle(v1, true);
			this.v2 = ObjectGetter.shuffle(v2, true);
			this.n1 = pick_n_in_1;
			this.remove_mirror = remove_mirrors;
			int n2 = (v1.size() - pick_n_in_1);
			this.size = NumUtils.choose(v1.size(), pick_n_in_1) * NumUtils.choose(v2.size(), n2);
			it1 = new CombinationIterator<A>(this.v1, pick_n_in_1, pick_n_in_1);
			all1 = IteratorUtils.rangev(v1);
			all2 = IteratorUtils.rangev(v2);
		}

		public double size() {
			return size;
		}

		/**
		 * hasNext also advances: once the inner combination is used up it takes the next v1
		 * selection, its complement and a fresh v2 combination, which next then reads.
		 */
		@Override
		public boolean hasNext() {
			if (it2 != null && it2.hasNext()) {
				return true;
			}
			if (it1 == null || !it1.hasNext()) {
				return false;
			}
			it1_sel = it1.nextData();
			Vector<Integer> iset1 = (remove_mirror) ? ObjectGetter.reverse(it1.getIndeces(), true) : null;
			// With remove_mirror, a selection whose index set, as returned by
			// ObjectGetter.reverse, shares no index with the previous one's makes hasNext return
			// false.
			if (last_it1_sel != null && remove_mirror) { // verify that there is not one char of prev set being inverted
				if (0 == SetInfo.intersect(last_it1_sel, iset1).size()) {
					it1_sel = null;
					return false;
				}
			}
			last_it1_sel = iset1;
			last_it1_complement = ObjectGetter.map(SetInfo.minus(all1, ObjectGetter.reverse(it1.getIndeces(), false)), new Function<Integer, A>() {

				@Override
				public A apply(Integer i) {
					return v1.get(i);
				}
			}::apply);
			int n2 = (v1.size() - n1);
			it2 = new CombinationIterator<A>(v2, n2, n2);
			return true;
		}

		@Override
		public UPair<Vector<A>> next() {
			if (!hasNext()) {
				return null;
			}
			Vector<A> cv = it2.nextData();
			return UPair.createU(VectorUtils.join(it1_sel, cv), VectorUtils.join(last_it1_complement,
					ObjectGetter.map(SetInfo.minus(all2, ObjectGetter.reverse(it2.getIndeces(), false)), new Function<Integer, A>() {

						@Override
						public A apply(Integer i) {
							return v2.get(i);
						}
					}::apply)));
		}
	}

	/**
	 * Puts the smaller vector first and holds one FixedPermutationIterator for each count k taken
	 * from it, from max(1,min_size) up to the larger half of its size; next pulls from a random
	 * one and drops it once empty, and flip swaps each pair back to the callers' order.
	 */
	public static class BalancedPermutationIterator<A> implements DSizedIterator<UPair<Vector<A>>> {

		Vector<A> v1;
		Vector<A> v2;
		boolean remove_mirrors;
		int mins = 0;
		int maxs = 0;
		double size;
		boolean flip = false;

		Vector<FixedPermutationIterator> iterators = null;

		public BalancedPermutationIterator(Vector<A> v1, Vector<A> v2, double fill_ratio) {
			this(v1, v2, (int) (fill_ratio * Math.min(v1.size(), v2.size())));
		}

		public BalancedPermutationIterator(Vector<A> v1, Vector<A> v2, int min_size) {
			int mins = Math.min(v1.size(), v2.size());
			// hbt is the larger half of the smaller size, e.g. sizes 5 and 8 give mins 5, het 2,
			// hbt 3, so a min_size above 3 throws.
			int het = (int) (0.5 * mins);
			int hbt = Math.max(het, (mins - het));
			// check minsize given
			if (min_size > hbt) {
				throw new FRuntimeException("invalid minsize: %d, input: %d,%d half of smaller: %d", min_size, v1.size(), v2.size(), hbt);
			}
			this.v1 = v1;
			this.v2 = v2;
			if (v1.size() > v2.size()) {
				this.v1 = v2;
				this.v2 = v1;
				this.flip = true;
			}
			int lfb = (int) (0.5 * this.v1.size());
			int rfb = this.v1.size() - lfb;
			// Mirror removal is on only when both inputs have the same even size, and it is passed
			// just to the iterator whose k equals maxs.
			boolean remove_mirrors = (v1.size() == v2.size() && lfb == rfb);
			this.mins = Math.max(1, min_size);
			this.maxs = hbt;
			// iterators
			iterators = ObjectGetter.map(IteratorUtils.getIntIterator(this.mins, this.maxs + 1), new Function<Integer, FixedPermutationIterator>() {

				@Override
				public FixedPermutationIterator apply(Integer arg0) {
					return new FixedPermutationIterator(BalancedPermutationIterator.this.v1, BalancedPermutationIterator.this.v2, arg0, remove_mirrors
							&& arg0 == maxs);
				}
			}::apply);
			// Sum of all child sizes, e.g. two vectors of 4 with min_size 1 give k = 1 and 2,
			// C(4,1)*C(4,3)=16 plus C(4,2)*C(4,2)=36, so 52.
			size = (Double) NumUtils.sum(iterators, v -> v.size());
		}

		@Override
		public double size() {
			return size;
		}

		@Override
		public boolean hasNext() {
			return iterators.size() > 0;
		}

		@Override
		public UPair<Vector<A>> next() {
			if (!hasNext()) {
				return null;
			}
			// choose random itarator
			int i = (int) (Math.random() * iterators.size());
			UPair<Vector<A>> cv = iterators.get(i).next();
			// remove iterator when empty
			if (!iterators.get(i).hasNext()) {
				iterators.remove(i);
			}
			return (flip) ? UPair.swapU(cv) : cv;
		}
	}

}
