/*
 * Indexes the regions of one or more RegionVectors in an Overlap2DDetector, each tagged with its
 * source vector and a caller-supplied value, and answers which (vector, value) pairs overlap or
 * contain a set of query intervals. Every entry and query uses the same fixed second dimension
 * 0-1, so the 2D detector serves as a 1D interval index. add feeds the detector; getOverlapping
 * queries it once per interval and then either unions the results or intersects the containing
 * ones.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

public class RegionVectorChecker<A>  { 
 
	/**
	 * Region paired with its (vector, value) info; queries return the info pair, not the region.
	 */
	static class RVRegion<A>  { 
		public RVRegion(Region1D r,RegionVector lmur, A a) {
			region = r; info = Pair.create(lmur,a); 
		} 
		Region1D region; 
		Pair<RegionVector,A> info; 
		public String toString() {return region + "";}
	} 
	 
	Overlap2DDetector od = new Overlap2DDetector();
		 
	public RegionVectorChecker(RegionVector v, A a) {
		this();
		add(v,a);
	}

	public RegionVectorChecker() {
	}
	
	boolean sorted = false; 
	 
	Vector<RVRegion<A>> regions = new Vector<RVRegion<A>>(); 
	 
	/**
	 * Fixed y span used for every insert and query, reducing the 2D search to the x axis.
	 */
	static Pair<Double,Double> y = Pair.create(0.0,1.0);
	
	// add all regions from the RegionVector v 
	// associated value o should identify the region vector 
	public void add(RegionVector v, A o) { 
		// Each region becomes a detector entry spanning x1..x2 whose payload records v and o.
		ObjectGetter.apply(v.getRegions(),r->od.add(Pair.create((double)r.getX1(),(double)r.getX2()), y,new RVRegion(r,v,o)));
		sorted = false; 
	} 
	 
	void compile() {  
		if (sorted) 
			return; 
		Collections.sort(regions, (r1,r2)->r1.region.getX1()-r2.region.getX1());
	} 
	 
	public interface CoExtractor<B> {
		public int get(B b);
	}
	
	// get all overlapping Region Vector numbers and the associated objects 
	@SuppressWarnings("unchecked")
	public <B> HashSet<Pair<RegionVector,A>>  getOverlapping(Collection<B> b, CoExtractor<B> istart, CoExtractor<B> iend, boolean contained) {
		// In overlap mode the result is the union of info pairs across all query intervals. In
		// contained mode only regions with x1≤s1 and x2≥s2 count, and results are intersected
		// across queries, so a pair remains only if some of its regions contain every query
		// interval. In contained mode an empty collection gives null.
		HashSet<Pair<RegionVector,A>>  hs = new HashSet<Pair<RegionVector,A>>();
		HashSet<Pair<RegionVector,A>>  contained_hs = null;
		for (B x : b) { 
			int s1 = istart.get(x);  
			int s2 = iend.get(x);  
			Collection<RVRegion<A>> overlaps = (Collection<RVRegion<A>>)od.getOverlaps(s1, s2, y.getFirst(),y.getSecond(),null);
			if (!contained) {
				ObjectGetter.apply(overlaps, r->hs.add(r.info));
			} else if (contained) {
				overlaps = ObjectGetter.filter(overlaps, r->r.region.getX1() <= s1 && r.region.getX2()>=s2);
				HashSet<Pair<RegionVector, A>> contained_all = 
						ObjectGetter.mapToSet(overlaps, e->e.info);
				
				if (contained_hs == null) 
					contained_hs = contained_all;
				else 
					contained_hs = (HashSet<Pair<RegionVector, A>>)SetInfo.intersect(contained_hs, contained_all);
			}
		} 
		return contained ? contained_hs : hs;
	} 
	 
	public boolean isIn(int pos) {
		// A point test is a query for the zero-width interval pos..pos.
		Collection<RVRegion<A>> overlaps = (Collection<RVRegion<A>>)od.getOverlaps(pos, pos, y.getFirst(),y.getSecond(),null);
		return overlaps!=null && overlaps.size()>0;
	}
	
	
	// just a wrapper 
	public HashSet<Pair<RegionVector,A>>  getOverlapping(RegionVector b, boolean complete) { 
		return getOverlapping(b.getRegions(), r->r.getX1(),  r->r.getX2(), complete);
	} 
 
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void main(String[] args) { 
		// some testing: 
		RegionVectorChecker lrc = new RegionVectorChecker(); 
		RegionVector v1 = new RegionVector(
				ObjectGetter.toVector(
				Pair.create(10,20),
				Pair.create(30,40),
				Pair.create(50,60)
		)); 
		 
		RegionVector v2 = new RegionVector(
				ObjectGetter.toVector(
				Pair.create(17,24),
				Pair.create(35,47),
				Pair.create(48,78)
		)); 
		 
		RegionVector v3 = new RegionVector(
				ObjectGetter.toVector(
				Pair.create(4,53)
		)); 
		RegionVector merged = RegionVector.merge(v1,v2,v3); 
		System.out.println("mergeD: " + merged); 
		 
		// Contained mode for test1: 15-19 fits only v1's 10-20, since 17-24 starts after 15, and
		// 37-40 fits both 30-40 and 35-47, so the intersection leaves v1 with "a". For test2,
		// 18-20 fits 10-20 and 17-24 and 35-40 fits 30-40 and 35-47, so both pairs remain.
		lrc.add(v1, "a"); 
		lrc.add(v2, "b"); 
		 
		RegionVector test1 = new RegionVector(
				ObjectGetter.toVector(
				Pair.create(15,19),
				Pair.create(37,40)
		)); 
		 
		RegionVector test2 = new RegionVector(
				ObjectGetter.toVector(
				Pair.create(18,20),
				Pair.create(35,40)
		)); 
		 
		 
		System.out.println("overlappings: " + lrc.getOverlapping(test1, false)); 
		System.out.println("containing: " + lrc.getOverlapping(test1, true)); 
		System.out.println("test2  : " + test2); 
		System.out.println("overlappings: " + lrc.getOverlapping(test2, false)); 
		System.out.println("containing: " + lrc.getOverlapping(test2, true)); 
 
	} 
}
