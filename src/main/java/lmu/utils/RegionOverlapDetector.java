package lmu.utils;

import java.util.Collection;
import java.util.Iterator;

public class RegionOverlapDetector<A> {

	// find all overlapping regions pos
	// the search is done using a Overlap2D search, that way a x1-x2 interval can be
	// search, i.e. return all objects whose x1-x2 is not before or after x1-x2

	public static interface CoordGetter<A> {
		public int get(A a);  
	}
	/**
	 * One past the largest end added, used as the upper bound when a query gives no end.
	 */
	int maxpos = -1;
	Overlap2DDetector od = new Overlap2DDetector();
	/**
	 * Every interval gets the same fixed second range, so the 2D detector behaves as a 1D interval
	 * search.
	 */
	static Pair<Double,Double> DIM2 = Pair.create(0.0,1.0);
	CoordGetter<A> _start_getter, _end_getter;
	
	public RegionOverlapDetector(Collection<A> lst, CoordGetter<A> start, CoordGetter<A> end) {
		_start_getter = start; _end_getter = end;
		maxpos = NumUtils.max(lst, e->end.get(e)) + 1;
		ObjectGetter.apply(lst,e->od.add(Pair.create((double)start.get(e),(double)end.get(e)), DIM2,e));	
	}

	public RegionOverlapDetector() {}
	
	public void setGetters(CoordGetter<A> start, CoordGetter<A> end) {
		_start_getter = start; _end_getter = end;
	}
	
	public void add(A a) {
		add(a,_start_getter,_end_getter);
	}
	
	public void add(A a, CoordGetter<A> start, CoordGetter<A> end) {
		add(a,start.get(a),end.get(a));
	}
	
	public void add(A a,int start, int end) {
		maxpos = Math.max(maxpos,end+1);
		od.add(Pair.create((double)start,(double)end),DIM2,a);
	}

	/**
	 * A null start searches from 0, a null end up to maxpos, so getOverlapping(null, null) returns
	 * everything added.
	 */
	public Iterator<A> getOverlapping(Integer start, Integer end){
		return ObjectGetter.getTransformedIterator(
		od.getOverlaps(
				start==null?0:start, end==null?maxpos:end, 
				DIM2.getFirst(),DIM2.getSecond(), null).iterator(),e->e);
	}
	
	public int getMaxpos() {
		return maxpos;
	}
}
