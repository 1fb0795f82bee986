/*
 * Tests interval lookups with expected results worked out by hand from small inputs.
 * KeyedIntervalForest is checked with closed bounds per key, and OverlapDetector and RegionMapper
 * cut overlapping regions into segments. RegionOverlapDetector and Overlap2DDetector are queried
 * in one and two dimensions. Range minimum queries and SparseDynMatrixIndex prefix sets are
 * compared against their brute force versions.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Interval forest and overlap queries. */
class IntervalsTest {

	@Test
	void keyedIntervalForest() {
		// interval = {key, start, end}; bounds are closed
		KeyedIntervalForest<int[], Integer> f = new KeyedIntervalForest<>(a -> a[0], a -> a[1], a -> a[2]);
		int[] a = {1, 0, 10}, b = {1, 5, 15}, b2 = {1, 5, 15}, c = {1, 20, 30}, d = {2, 0, 100};
		// Insertion order is mixed, and b2 repeats b's bounds, so equal intervals must both be
		// stored.
		for (int[] x : new int[][] {c, a, b, b2, d}) f.add(x);

		Vector<int[]> r = f.getIntersecting(1, 10, 12);
		assertEquals(3, r.size()); // a touches at 10, both equal-bounds intervals stay
		assertTrue(r.contains(a) && r.contains(b) && r.contains(b2));
		// A query by element uses that element's own key and bounds.
		assertEquals(List.of(c), f.getIntersecting(new int[] {1, 25, 40}));
		assertTrue(f.getIntersecting(new int[] {1, 16, 19}).isEmpty());
		assertEquals(List.of(d), f.getIntersecting(2, 50, 60));

		// For 6..10 on key 1 the expected result is again a, b and b2; c at 20..30 stays out.
		Vector<int[]> around = f.getAround(1, 6, 10);
		assertEquals(3, around.size());
		assertFalse(around.contains(c));
		assertEquals(List.of(c), f.getAround(1, 20, 30));

		// results are fresh vectors
		r.clear();
		assertEquals(3, f.getIntersecting(1, 10, 12).size());

		// unknown key
		Vector<int[]> miss = f.getIntersecting(3, 0, 100);
		assertTrue(miss.isEmpty());
		miss.add(a); // each miss is a new vector
		assertTrue(f.getAround(3, 0, 1).isEmpty());
		assertFalse(f.getEntries(3).hasNext());

		// All five intervals across both keys, of which key 1 holds four.
		assertEquals(5, f.getEntries().size());
		int n = 0;
		for (Iterator<int[]> it = f.getEntries(1); it.hasNext(); it.next()) n++;
		assertEquals(4, n);
		// newInstance is expected to return a forest with no keys.
		KeyedIntervalForest<int[], Integer> g = f.newInstance();
		assertTrue(g.getKeys().isEmpty());
	}

	@Test
	void overlapDetectorSegments() {
		Vector<Region1D> regs = new Vector<>();
		regs.add(new Region1D<>(0, 10, "a"));
		regs.add(new Region1D<>(5, 15, "b"));
		regs.add(new Region1D<>(20, 25, "c"));
		Vector<Region1D<HashSet>> s = OverlapDetector.getOverlaps(regs);
		// Regions are cut at every start and end, so a and b give the cuts 0, 5, 10, 15 and c
		// stays whole; each segment carries the set of names covering it.
		assertEquals("[(0-5), (5-10), (10-15), (20-25)]", s.toString());
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), s.get(1).getObject());
		assertEquals(new HashSet<>(Arrays.asList("c")), s.get(3).getObject());
		// at least two overlapping regions
		assertEquals("[(5-10)]", OverlapDetector.getOverlaps(regs, 2, null).toString());

		Vector<Region1D> annot = new Vector<>(Arrays.asList(new Region1D(0, 4), new Region1D(10, 12), new Region1D(12, 22), new Region1D(40, 50)));
		// Each annotation region gets the regions from regs it overlaps, or null when there are
		// none; (40-50) lies beyond every region.
		Vector<Vector<Region1D>> an = OverlapDetector.annotateOverlapping(annot, regs);
		assertEquals("[[(0-10)], [(5-15)], [(5-15), (20-25)], null]", an.toString()); // (0-10) only touches (10-12)
	}

	@Test
	void regionMapper() throws Exception {
		RegionMapper rm = new RegionMapper();
		Region1D a = new Region1D<>(0, 10, "a"), b = new Region1D<>(5, 15, "b"), c = new Region1D<>(20, 25, "c");
		rm.addRegion(a); rm.addRegion(b); rm.addRegion(c);
		// compile yields the same segments as OverlapDetector on these regions.
		assertEquals("[(0-5), (5-10), (10-15), (20-25)]", rm.compile().toString());
		// Runs the queries inside out, which captures anything they print.
		out(() -> {
			// 8..21 reaches a, b and c, but 12..20 returns only b, so a query ending at 20 does
			// not reach c starting at 20.
			assertEquals(new HashSet<>(Arrays.asList(a, b, c)), rm.getOverlapping(8, 21));
			assertEquals(new HashSet<>(Arrays.asList(b)), rm.getOverlapping(12, 20));
		});
		assertEquals(new HashSet<>(Arrays.asList(a, b)), rm.getMatchedRegions(7));
		// a position in a gap or behind the last region matches nothing
		assertNull(rm.getMatchedRegions(17));
		assertNull(rm.getMatchedRegions(25));
		// The list comes back in region order, b before c.
		assertEquals(Arrays.asList(b, c), rm.getAllOverlapping(12, 21, false));

		// the tool's self test against a naive scan; throws on a difference
		String o = out(() -> RegionMapper.main(new String[] {"-nr", "5", "-l", "200", "-tests", "300"}));
		assertTrue(o.contains("pos tests"), o);
	}

	@Test
	void regionOverlapAnd2D() {
		RegionOverlapDetector<int[]> rod = new RegionOverlapDetector<>(
				Arrays.asList(new int[] {0, 10}, new int[] {12, 20}), x -> x[0], x -> x[1]);
		int[] e = {30, 40};
		rod.add(e, 30, 40);
		// The largest end is 40, and the maximum position is one past it.
		assertEquals(41, rod.getMaxpos());
		Vector<int[]> v = ObjectGetter.toVector(rod.getOverlapping(10, 12)); // closed: touches both
		assertEquals(2, v.size());
		assertEquals(List.of(e), ObjectGetter.toVector(rod.getOverlapping(35, null)));
		// A null bound leaves that side open, so two nulls return all three intervals.
		assertEquals(3, ObjectGetter.toVector(rod.getOverlapping(null, null)).size());
		assertFalse(rod.getOverlapping(22, 28).hasNext());
		rod.add(new int[] {22, 28}, 22, 28); // adds after a query rebuild the tree
		assertTrue(rod.getOverlapping(22, 28).hasNext());

		Overlap2DDetector od = new Overlap2DDetector();
		od.add(0, 10, 0, 10, "A");
		od.add(new Region1D(5, 15), new Region1D(5, 15), "B");
		od.add(new java.awt.Rectangle(20, 20, 5, 5), "C");
		// A covers 0..10 and B covers 5..15 on both axes, so they overlap; C at 20..25 overlaps
		// neither.
		assertEquals(new HashSet<>(Arrays.asList("B")), od.getOverlaps("A"));
		assertEquals(new HashSet<>(Arrays.asList("A", "B")), od.getOverlaps(9, 9, 1));
		assertTrue(od.getOverlaps("C").isEmpty());
		Iterator<Pair> pairs = od.getOverlaps(false);
		int n = 0;
		for (; pairs.hasNext(); pairs.next()) n++;
		// Only the A-B pair overlaps, so the iterator yields exactly one pair.
		assertEquals(1, n);
		od.add(8, 9, 8, 9, "D");
		// D at 8..9 lies inside both A and B, so adding it after earlier queries must show up in
		// A's result.
		assertEquals(new HashSet<>(Arrays.asList("B", "D")), od.getOverlaps("A"));
	}

	@Test
	void rangeMinimumQueries() {
		int[] vals = {5, 3, 8, 1, 9, 2, 7, 7, 4, 6, 0, 3, 5, 4, 8, 2}; // 16: the whole range needs level 4
		Integer[] ivals = Arrays.stream(vals).boxed().toArray(Integer[]::new);
		// Every pair i <= j over the 16 values is checked against a linear scan.
		RMQ<Integer> rmq = new RMQ<>(ivals);
		RMQInt rmqi = new RMQInt(vals);
		for (int i = 0; i < vals.length; i++)
			for (int j = i; j < vals.length; j++) {
				int bf = RMQInt.getBF(vals, i, j);
				assertEquals(bf, rmqi.query(i, j), i + "-" + j);
				assertEquals(bf, rmq.query(i, j).intValue(), i + "-" + j);
				assertEquals(bf, rmq.getBF(i, j).intValue());
			}
		// Range 2..5 covers 8, 1, 9, 2, whose minimum is 1.
		assertEquals(1, rmq.query(2, 5).intValue());
	}

	@Test
	void sparseDynMatrixIndex() {
		SparseDynMatrixIndex idx = new SparseDynMatrixIndex();
		int[][] pts = {{5, 7}, {5, 2}, {4, 7}, {4, 3}, {4, 1}, {3, 7}, {6, 1}, {2, 9}};
		for (int[] p : pts) idx.addMatch(p[0], p[1]);
		HashSet<Pair<Integer, Integer>> exp = new HashSet<>(Arrays.asList(Pair.create(5, 2), Pair.create(4, 7)));
		// Of the points at or below (5,7) in both coordinates, (4,7) and (5,2) are the ones no
		// other point lies above; (4,3), (4,1) and (3,7) lie under (4,7).
		assertEquals(exp, idx.getPrefixSet(5, 7, false));
		assertEquals(exp, idx.getPrefixSetBF(5, 7));
		assertEquals(idx.getPrefixSetBF(4, 8), idx.getPrefixSet(4, 8, false));
		// the iterator's prefix sets equal the brute force on a random grid
		SparseDynMatrixIndex rnd = new SparseDynMatrixIndex();
		// Seed 3 gives the same grid on every run: 60 distinct points on a 12 by 12 grid.
		java.util.Random r = new java.util.Random(3);
		HashSet<Pair<Integer, Integer>> ps = new HashSet<>();
		while (ps.size() < 60) ps.add(Pair.create(r.nextInt(12), r.nextInt(12)));
		for (Pair<Integer, Integer> p : ps) rnd.addMatch(p);
		for (Pair<Integer, Integer> p : ps)
			assertEquals(rnd.getPrefixSetBF(p.getFirst(), p.getSecond()), rnd.getPrefixSet(p.getFirst(), p.getSecond(), false), p.toString());
		Vector<String> order = new Vector<>();
		for (Iterator<Pair<Integer, Integer>> it = idx.getDynMatrixIterator(); it.hasNext();) order.add(it.next().toString());
		// The iterator yields points sorted by first, then second coordinate.
		assertEquals("[(2,9), (3,7), (4,1), (4,3), (4,7), (5,2), (5,7), (6,1)]", order.toString());
	}
}
