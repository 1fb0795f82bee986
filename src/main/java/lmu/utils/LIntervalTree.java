package lmu.utils;

import java.util.ArrayList;
import java.util.Vector;
import java.util.function.Function;

/**
 * Intervals over objects A whose bounds come from two getter functions. Bounds are closed: the
 * interval of an object a holds every position from start_getter(a) to end_getter(a), both
 * included, so intervals that only touch do intersect. The intervals are kept in a list sorted by
 * start (equal starts keep their insertion order), so intervals with equal bounds all stay; a
 * query scans the intervals starting at or before its end. Every query returns a new Vector.
 */
public class LIntervalTree<A> {

	Function<A,Integer> start_getter, end_getter;
	/** all stored intervals, sorted by start */
	ArrayList<LInterval<A>> tree = new ArrayList<LInterval<A>>();

	public LIntervalTree(Function<A,Integer> start_getter, Function<A,Integer> end_getter){
		this.start_getter = start_getter;
		this.end_getter = end_getter;
	}

	/** a new, empty tree with the same getters */
	public LIntervalTree<A> newInstance(){
		return new LIntervalTree<A>(start_getter, end_getter);
	}

	public void add(A a){
		LInterval<A> l = new LInterval<A>(start_getter.apply(a), end_getter.apply(a), a);
		// Inserting before the first start after the new one keeps the list sorted and equal
		// starts in insertion order.
		tree.add(firstStartAfter(l.getStart()), l);
	}

	/** index of the first stored interval that starts after pos (binary search) */
	int firstStartAfter(int pos){
		int lo = 0, hi = tree.size();
		while(lo < hi){
			int mid = (lo + hi) >>> 1;
			// Upper bound: equal starts move lo right, so the result counts the intervals starting
			// at or before pos.
			if(tree.get(mid).getStart() <= pos) lo = mid + 1;
			else hi = mid;
		}
		return lo;
	}

	/** the stored objects whose interval intersects the interval of a */
	public Vector<A> getIntersecting(A a){
		return getIntersecting(start_getter.apply(a), end_getter.apply(a));
	}

	/** the stored objects whose interval shares at least one position with [start,end] */
	public Vector<A> getIntersecting(int start, int end){
		Vector<A> rv = new Vector<A>();
		// Only intervals starting at or before end can reach the query; of these, the ones
		// stopping at or after start intersect. E.g. [5,8] meets [8,10], but [9,10] does not.
		for(int i = 0, n = firstStartAfter(end); i < n; i++){
			LInterval<A> l = tree.get(i);
			if(l.getStop() >= start) rv.add(l.getA());
		}
		return rv;
	}

	/** the stored objects whose interval encloses [start,end] */
	public Vector<A> getAround(int start, int end){
		Vector<A> rv = new Vector<A>();
		// Encloses means starting at or before start and stopping at or after end: a query [4,6]
		// finds [2,6] but not [5,9].
		for(int i = 0, n = firstStartAfter(start); i < n; i++){
			LInterval<A> l = tree.get(i);
			if(l.getStop() >= end) rv.add(l.getA());
		}
		return rv;
	}
}
