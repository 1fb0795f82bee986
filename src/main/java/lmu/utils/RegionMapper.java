/*
 * Maps a set of possibly overlapping 1D regions onto sorted, non-overlapping segments. Each
 * segment carries the set of input regions that cover it, so a point or range lookup becomes a
 * binary search over segments. addRegion and addRegions collect regions and clear the compiled
 * flag; compile() rebuilds the segment list through OverlapDetector and caches it until the next
 * addition. The lookup methods read the cached segment list directly, so compile must have run:
 * getMatchedRegions calls it itself, and getFirst/getLast throw when it has not. A nested Test
 * class and main check point lookups against a linear scan over random regions.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

public class RegionMapper { 
	 
	/**
	 * Input regions in the order they were added; compile reads them and the copy constructor
	 * copies their references.
	 */
	Vector<Region1D> regions = new Vector<Region1D>(); 
	/**
	 * Sorted segments built by compile, each holding a HashSet of covering regions in its object
	 * field; compile assigns a new vector here, so a reference obtained earlier is not updated.
	 */
	Vector<Region1D<HashSet>> nonoverlapping_regions = 
		new Vector<Region1D<HashSet>>();
	
	// returns null if no regions are present 
	public Integer getFirst() { 
		if (!compiled) 
			throw new RuntimeException("compile first!"); 
		// Segments are sorted by position, so the first segment's start is the lowest covered
		// position.
		if (nonoverlapping_regions.size()==0) 
			return null; 
		return nonoverlapping_regions.get(0).getX1(); 
	} 
 
	// returns null if no regions are present 
	public Integer getLast() { 
		if (!compiled) 
			throw new RuntimeException("compile first!"); 
		// Likewise the last segment's end is the highest covered position.
		if (nonoverlapping_regions.size()==0) 
			return null; 
		return nonoverlapping_regions.get(nonoverlapping_regions.size()-1).getX2(); 
	} 
 
	public RegionMapper() { 
	} 
	/**
	 * Only the input regions are copied; the new mapper starts uncompiled and builds its own
	 * segments on its first compile.
	 */
	public RegionMapper(RegionMapper mapper) { 
		regions.addAll(mapper.regions); 
	} 
	 
	/**
	 * Cleared by each add and set by compile; lets compile return the cached list and guards
	 * getFirst/getLast.
	 */
	boolean compiled = false; 
	 
	enum RegTagType { OPEN, CLOSE } 
	 
	/**
	 * Sweep-line event placed at a region's start (OPEN) or end (CLOSE) position.
	 */
	class RegTag implements Comparable<RegTag> { 
		RegTagType _type; 
		Region1D 	region; 
		int p; 
		 
		public RegTag(RegTagType type, Region1D region) { 
			this.region = region; 
			this._type = type; 
			switch (type) { 
			case OPEN: 
				p = region.getX1(); 
				break; 
			case CLOSE: 
				p = region.getX2(); 
				break; 
			} 
		} 
		 
		public String toString() { 
			return String.format("%s:%d %s",""+_type,p,region); 
		} 
 
		/**
		 * Sorts by position so that a sweep visits events from left to right.
		 */
		@Override 
		public int compareTo(RegTag o) { 
			int res = p - o.p; 
			if (res != 0) 
				return res; 
			// ends before begin if regions are only touching at this point!! 
			return _type == RegTagType.CLOSE ? -1 : 1; 
		} 
	} 
 
	/**
	 * Orders regions by start when x1 is true and by end otherwise; getX reads the same chosen
	 * coordinate.
	 */
	class RegionComparer implements Comparator<Region1D> { 
		@Override
		public int compare(Region1D r1, Region1D r2) { 
			return x1 ? r1.getX1() - r2.getX1() : r1.getX2() - r2.getX2();
		} 
		boolean x1 = true;
		RegionComparer(boolean x1) {
			this.x1 = x1;
		}
		public boolean equals(Region1D r) {
			return false;
		}
		public int getX(Region1D r) {
			return x1 ? r.getX1() : r.getX2(); 
		} 
	} 
 
	RegionComparer x1_sorter = new RegionComparer(true);
	RegionComparer x2_sorter = new RegionComparer(false);
    public void addRegions(Collection<Region1D> collection) { 
		for (Region1D r : collection) 
			regions.add(r); 
		compiled = false; 
	} 
	 
    public void addRegion(Region1D region) { 
		regions.add(region); 
		compiled = false; 
	} 
	 
	/**
	 * Sweep state: open_regions holds the regions spanning the current position and start is where
	 * the current segment began; each event first emits the segment from start to the event
	 * position, with a snapshot of the open set.
	 */
	class OpenRegionHandler { 
		OpenRegionHandler() { 		} 
		Vector<Region1D<HashSet<Region1D>>> regs = 
			new Vector<Region1D<HashSet<Region1D>>>(); 
 
		HashSet<Region1D> open_regions = new HashSet<Region1D>(); 
		int start; 
 
		/**
		 * A close with nothing open is ignored; otherwise the segment ending here still lists the
		 * closing region, which is removed only after it is emitted.
		 */
		public void closeRegion(RegTag reg) { 
			if (open_regions.size()==0) { 
				return; 
			} 
 
			addCurrentRegion(reg.p); 
			open_regions.remove(reg.region); 
			start = reg.p; 
		} 
		/**
		 * Zero-length spans are skipped, and the open set is copied so that later opens and closes
		 * do not change segments already emitted.
		 */
		void addCurrentRegion(int new_start) { 
			if (start == new_start) { 
				return; 
			} 
 
			HashSet<Region1D> ors = new HashSet<Region1D>(); 
			ors.addAll(open_regions); 
			regs.add(new Region1D(start, new_start, (HashSet<Region1D>)ors)); 
		} 
 
		/**
		 * A segment is emitted only if something is already open, because the gap before this
		 * start has no covering region.
		 */
		public void openRegion(RegTag reg) { 
			if (open_regions.size() != 0) { 
				addCurrentRegion(reg.p); 
			} 
			start = reg.p; 
			open_regions.add(reg.region); 
 
		} 
	} 
	 
	public Vector<Vector<Region1D>> 
		annotate(Vector<Region1D> regions_to_annotate) { 
		return annotate(regions_to_annotate, null); 
	} 
	 
	/**
	 * Copies the segment references into a vector of raw Region1D, the type
	 * OverlapDetector.annotateOverlapping takes.
	 */
	Vector<Region1D> convert(Vector<Region1D<HashSet>> regions) { 
		Vector<Region1D> regs = new Vector<Region1D>(); 
		for (Region1D r : regions) 
			regs.add(r); 
		return regs; 
	} 
	 
	public Vector<Vector<Region1D>> 
	annotate( 
			Vector<Region1D> regions_to_annotate,  
			OverlapDetector.AnnotOverlapFilter filter) { 
		// compile runs first, so the segments passed on include every region added so far.
		return OverlapDetector.annotateOverlapping( 
				regions_to_annotate, convert(compile()), filter); 
	} 
 
	// this will create a set of regions that would be returned 
	// by the overlap detector, i.e. non-overlapping regions 
	// where every such region has all original regions that 
	// belong to that region as a HashSet in the 'object' field 
	// of the regions 
	public synchronized Vector<Region1D<HashSet>> compile() { 
		// The cached list is returned until an add clears the flag.
		if (compiled) { 
			return nonoverlapping_regions; 
		} 
		 
		// Regions only grow, so an empty input here means the segment list is still the initial
		// empty vector, and the detector is not called.
		if (regions.size()==0) { 
			compiled = true; 
			return nonoverlapping_regions; 
		} 
		 
		nonoverlapping_regions.clear(); 
		 
		Vector<Region1D> regions_tmp = new Vector<Region1D>(); 
		// Each region is wrapped in a new Region1D with the same bounds, whose object is the
		// original region, so the detector's results point back to the caller's objects.
		for (Region1D r : regions) { 
			           //x1, x2, object
			regions_tmp.add(new Region1D(r.getX1(),r.getX2(),r)); 
		} 
		nonoverlapping_regions = OverlapDetector.getOverlaps(regions_tmp); 
 
		compiled = true; 
		return nonoverlapping_regions; 
	} 
 
	/**
	 * Reads the current segments without compiling. It binary-searches start indices for x1 and
	 * x2, then unions the covering sets of segments that strictly intersect the open range:
	 * segment 10-20 with query 20-30 gives 20>20 false and is excluded.
	 */
	public HashSet<Region1D> getOverlapping(int x1, int x2) { 
		HashSet<Region1D> overlaps = new HashSet<Region1D>(); 
		Vector<Region1D<HashSet>> res = nonoverlapping_regions; 
		if (res.size()==0) 
			return overlaps; 
 
		int i1 = getFirstNotSmallerV(x1, nonoverlapping_regions,false); 
		System.out.printf("look for %d got first after: %d all: %d \n",x1,i1,nonoverlapping_regions.size());
		while (i1 > 0 && res.get(i1-1).getX2() > x1); 
		if (i1>=0 && i1<nonoverlapping_regions.size()) 
			System.out.println("got to start: " + nonoverlapping_regions.get(i1)); 
			 
		int i2 = getFirstNotSmallerV(x2, nonoverlapping_regions,false); 
		System.out.printf("look for %d got first after: %d \n",x2,i2);
		if (i2>=0 && i2<nonoverlapping_regions.size()) 
			System.out.println("got to start: " + nonoverlapping_regions.get(i2)); 
			 
		// The bound on size is needed because the search returns size() when a position lies past
		// the last segment.
		for (int i=i1;i<=i2 && i<res.size();i++) { 
			Region1D r = res.get(i); 
			if (r.getX2()>x1 && r.getX1()<x2) { // there is an overlap!! 
				HashSet<Region1D> rs = (HashSet<Region1D>)r.getObject(); 
				overlaps.addAll(rs); 
			} 
		} 
		return overlaps; 
	} 
 
	// return the index of the first region that is overlapping position x or not smaller than x 
	public static int getFirstNotSmaller(int x, Vector<Region1D> regions) { 
		return getFirstNotSmaller(x, regions, false); 
	} 
	 
	// return the index of the first region that is overlapping position x or not smaller than x 
	public static int getFirstNotSmaller(int x, Vector<Region1D> regions, boolean debug) { 
		return getFirstNotSmallerV(x, regions,debug); 
	} 
 
	/**
	 * Binary search over sorted, non-overlapping segments. It returns the index of the segment
	 * containing x, or else l, the first segment starting after x (size() if x is past the end).
	 * Example with segments 10-20 and 30-40 and x=25: m=0, start 10≤25 so l=1; m=1, start 30>25 so
	 * u=0; l>u gives 1. An empty vector gives 0.
	 */
	public static int getFirstNotSmallerV(int x, Vector regions, boolean debug) { 
		int l = 0,u = regions.size()-1,m,idx=-1; 
		boolean found = false; 
		Region1D r; 
		int loops = 0; 
		while (!found) { 
			if (l>u) { 
				if (debug)System.out.printf("\tlower>upper, break\n"); 
				idx = l; 
				break; 
			} 
			// Each round narrows the range, so more rounds than elements means the segments are
			// not in order, and the search aborts.
			if (++loops>regions.size()) 
				throw new RuntimeException("ERROR"); 
			// Midpoint, rounded down for the non-negative bounds used here.
			m = (int)(0.5*(l+u)); 
			r = (Region1D)regions.get(m); 
			if (debug)System.out.printf("\t x: %d binsearch next:  l: %d u: %d m: %d r: %s\n",x,l,u,m,r); 
			if (!r.contains(x)) {// assume regions are sorted 
				if (r.getX1() > x) 
					u = m-1; 
				else 
					l = m+1; 
			} else {  // found 
				if (debug)
					System.out.printf("\t found! got " + ((Region1D)regions.get(m)).getObject() + " regions\n"); 
					idx = m; 
				found = true; 
			} 
		} 
		if (idx<0) { 
			return -1; 
		} 
		return idx; 
	} 
 
	public int getFirstNotSmaller(int x, boolean debug) { 
		return getFirstNotSmallerV(x, nonoverlapping_regions,debug); 
	} 
 
	/**
	 * Does not compile. It starts at the segment containing x1 or the one after it and walks
	 * forward until a segment starts past x2. Each covering region is collected once, in
	 * first-seen order: matchset removes duplicates while matches keeps the order.
	 */
	public Vector<Region1D> getAllOverlapping(int x1, int x2, boolean debug) { 
		Vector<Region1D<HashSet>> res = nonoverlapping_regions; 
		Vector<Region1D> matches = new Vector<Region1D>(); 
		HashSet<Region1D> matchset = new HashSet<Region1D>(); 
		int first_not_smaller = getFirstNotSmaller(x1, debug); // first region not smaller 
		if (debug)
			if (first_not_smaller<=0) { 
				System.out.printf("request: %d is smaller then first %d-%d\n",x1, 
					res.get(0).getX1(),res.get(0).getX2()); 
			} else { 
				 
				System.out.printf("request: %d: before: %d-%d first not smaller: %d-%d\n", 
						x1, 
						res.get(first_not_smaller-1).getX1(), 
						res.get(first_not_smaller-1).getX2(), 
						res.get(first_not_smaller).getX1(), 
						res.get(first_not_smaller).getX2()); 
			} 
		// Clamps to the first segment when the search index is below zero.
		int idx = Math.max(0, first_not_smaller); 
		for (;idx<res.size();idx++) { 
			Region1D r = res.get(idx); 
			 
			// Segments are sorted, so once one starts past x2 no later one can reach the range.
			if (r.getX1()>x2) { 
				break; 
			} 
			 
			HashSet<Region1D> inters = (HashSet)r.getObject(); 
			for (Region1D r1 : inters) { 
				if (matchset.contains(r1)) 
					continue; 
				if (debug)System.out.printf("found overlap to %d-%d : %d-%d: %s\n", 
						x1,x2,r1.getX1(),r1.getX2(),r1.getObject()+""); 
				matchset.add(r1); 
				matches.add(r1); 
			} 
			 
		} 
		return matches; 
	} 
	 
	public HashSet<Region1D> getMatching(int x) { 
		return getMatching(x, false); 
	} 
	 
	/**
	 * Returns the covering set stored in the segment that contains x, the same set object rather
	 * than a copy; does not compile first.
	 */
	public HashSet<Region1D> getMatching(int x, boolean debug) { 
		if (debug) 
		{ 
			System.out.printf("start search for %d v: %d\n",x,nonoverlapping_regions.size()); 
		} 
		int v = getFirstNotSmaller(x, debug); 
		// x in a gap or past the last segment (v == size()) yields null instead of an empty set.
		if (v<0 || v>=nonoverlapping_regions.size() || !nonoverlapping_regions.get(v).contains(x)) 
			return null; 
		 
		Region1D r = nonoverlapping_regions.get(v); 
		return (HashSet<Region1D>)r.getObject(); 
	} 
	 
	public void getMatchedRegions(int x1, int x2, HashSet<Region1D> all) { 
		compile(); 
 
		if (regions.size()==0) 
			return; 
	} 
	 
	public HashSet<Region1D> getMatchedRegions(int x) { 
		return getMatchedRegions(x, false); 
	} 
	/**
	 * Compiling first means the lookup reflects regions added since the last compile.
	 */
	public HashSet<Region1D> getMatchedRegions(int x, boolean debug) { 
		compile(); 
		return getMatching(x, debug); 
	} 
 
	/**
	 * Randomized check of getMatchedRegions against a linear scan over the same regions, with
	 * timing of both.
	 */
	static class Test { 
		int nr; 
		int l=0; 
		int tests = 0; 
		RegionMapper rm = new RegionMapper(); 
		Vector<Region1D> rlist = new Vector<Region1D>(); 
		public Test(int nr, int l, int tests) { 
			System.out.printf("test with %d regions l: %d nt: %d\n",nr,l,tests); 
			this.nr = nr; 
			this.l = l; 
			this.tests = tests; 
			// With l=1000, start falls in [0,990); the length is random up to l-start-1, but at
			// least 10 and at most 10000.
			int max = l-10; 
			for (int i=0;i<this.nr;i++) { 
				int start = (int)(Math.random() * max); 
				int len = Math.max(10,(int)(Math.random() * (l-start-1))); 
				len = Math.min(10000, len); 
				Region1D r = new Region1D(start,start+len,this); 
				rm.addRegion(r); 
				rlist.add(r); 
			} 
		} 
		/**
		 * Reference result: every stored region that contains x.
		 */
		public void naive(int x) { 
			naive_res.clear(); 
			for (Region1D r : rlist) { 
				if (!r.contains(x)) 
					continue; 
				naive_res.add(r); 
			} 
		} 
		/**
		 * Compares only set sizes. A null mapper result with no naive hits passes, and any other
		 * null is treated as an empty set. On a mismatch it repeats the lookup with debug output
		 * and prints naive hits that the mapper lacks.
		 */
		public boolean check(int x) { 
			HashSet<Region1D> overlaps = new HashSet<Region1D>(); 
			if (naive_res.size() == 0 && bs_res == null) 
				return true; 
			if (bs_res == null) { 
				bs_res = new HashSet<Region1D>(); 
			} 
			overlaps.addAll(naive_res); 
			if (overlaps.size() == bs_res.size() 
					&& overlaps.size() ==naive_res.size()) 
			{ 
				return true; 
			} 
			System.err.println("error at test: " + x + " naive: " + naive_res.size()  + " bs size: " + bs_res.size()); 
			   bs_res = rm.getMatchedRegions(x,true); 
			for (Region1D r : overlaps) { 
				if (!naive_res.contains(r) || !bs_res.contains(r)) 
					System.err.println(r + " found in naive: " + naive_res.contains(r) + " in bs: " + bs_res.contains(r)); 
			} 
			return false; 
		} 
		long st; 
		long d1 = 0, d2 = 0; 
		HashSet<Region1D> naive_res = new HashSet<Region1D>(); 
		HashSet<Region1D> bs_res = new HashSet<Region1D>(); 
		/**
		 * Times one compile, then for each random x times the naive scan (d1) and the mapper
		 * lookup (d2), retrying a failed lookup with debug on. Non-null results count as pos and
		 * null results as neg, with progress printed every 100 tests.
		 */
		public void test() { 
			int naive=0,bs=0; 
			long c1 = st = new Date().getTime(); 
			rm.compile(); 
			long c2 = st = new Date().getTime(); 
			long cdiff = c2 - c1; 
			System.out.printf("compile took: %2.3f s\n",(c2-c1)/1000.0); 
			for (int i=0;i<tests;i++) { 
				int x = (int)(Math.random() * l); 
				st = new Date().getTime(); 
				naive(x); 
				long st2 = new Date().getTime(); 
				d1 += (st2-st); 
				st = st2; 
				try { 
					bs_res = rm.getMatchedRegions(x, false); 
				} catch (Exception e) { 
					bs_res = rm.getMatchedRegions(x, true); 
				} 
				st2 = new Date().getTime(); 
				d2 += (st2-st); 
				if (!check(x)) { 
					throw new RuntimeException("error in test: " + (i+1) + "/" + tests + "!"); 
				} 
				if (bs_res==null) 
					naive++; 
				else 
					bs++; 
				if ((i+1)%100==0) { 
					System.err.printf("test: %d/%d passed...\n", i+1,tests); 
					System.out.printf("%d pos tests, %d neg tests runtime naive: %2.3f ms bs: %2.3f ms (%2.3f)\n", 
						bs,naive,d1/1000.0,d2/1000.0,(d2+cdiff)/1000.0); 
				} 
			} 
			System.out.printf("%d pos tests, %d neg tests runtime naive: %2.3f ms bs: %2.3f ms (%2.3f)\n", 
					bs,naive,d1/1000.0,d2/1000.0,(d2+cdiff)/1000.0); 
		} 
		 
	} 
	/**
	 * Flags -nr, -l and -tests each consume the next argument; defaults are 100 regions, length
	 * 1000 and 100 tests.
	 */
	public static void main(String[] args) { 
		int nr = 100, l=1000,tests = 100; 
		for (int i=0;i<args.length;i++) { 
			if (args[i].equals("-nr")) 
				nr = Integer.parseInt(args[++i]); 
			else if (args[i].equals("-l")) 
				l = Integer.parseInt(args[++i]); 
			else if (args[i].equals("-tests")) 
				tests = Integer.parseInt(args[++i]); 
		} 
		Test t = new Test(nr,l,tests); 
		t.test(); 
	} 
 
}
