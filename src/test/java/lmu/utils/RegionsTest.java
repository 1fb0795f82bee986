/*
 * Checks Region1D as a half-open interval, and RegionVector as an ordered list of regions with
 * slicing by local position, set operations, containment, gap lookup and coverage. It also checks
 * RegionVectorChecker's lookup of stored vectors that overlap a query, and the rows
 * DenseRegionLayouter builds.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Region1D, RegionVector, RegionVectorChecker and DenseRegionLayouter. */
class RegionsTest {

	/**
	 * Parses "start-end|start-end" text, which must be in ascending order.
	 */
	static RegionVector rv(String s) {
		return RegionVector.parseSimpleRepresentation(s);
	}

	@Test
	void region1D() {
		// Region1D(0, 10) covers 0 to 9: overlap with (5, 20) is 5, (10, 20) only touches, and (2,
		// 10) fits because ends are compared as exclusive.
		Region1D r = new Region1D(0, 10);
		assertEquals(5, r.getOverlap(5, 20));
		assertEquals(0, r.getOverlap(10, 20)); // half-open
		assertFalse(r.contains(10));
		assertTrue(r.contains(new Region1D(2, 10)));
		assertFalse(r.contains(new Region1D(2, 11)));
		assertEquals("(5-10)", r.cut(5, 20).toString());
		assertNull(r.cut(10, 20));
		// The overlap of 3 divided by the shorter length of 3 gives 1.0.
		assertEquals(1.0, r.getOverlapNormedOnMin(new Region1D(5, 8)));
		assertEquals(new Region1D(12, 40), Region1D.parse("12-40"));
		assertThrows(RuntimeException.class, () -> Region1D.parse("12"));
	}

	@Test
	void regionVectorOperations() {
		// The covered length is 10 + 10 = 20, and subRV counts local positions: local 5 is 15,
		// local 10 is 30 and local 15 is 35, so the slice spans the gap.
		RegionVector v = rv("10-20|30-40");
		assertEquals("10-20|30-40", v.getSimpleRepresentation());
		assertEquals(20, v.getCoveredLength());
		assertEquals("15-20|30-35", v.subRV(5, 15).getSimpleRepresentation());
		assertEquals("30-35", v.subRV(10, 15).getSimpleRepresentation());
		assertNull(v.toLocalPosition(25, false)); // in the gap
		RegionVector w = rv("10-20");
		assertEquals(2, w.toLocalPosition(12, false));
		assertTrue(w.getInverseRegions(true).isEmpty());
		w.addRegion(30, 40); // clears the cached starts and inverse regions
		// After the added region, 32 maps to 10 local positions of 10-20 plus 2 = 12.
		assertEquals(12, w.toLocalPosition(32, false));
		assertEquals("[(20-30)]", w.getInverseRegions(true).toString());
		// Merge unions the vectors and joins touching regions: 30-40 and 40-45 become 30-45.
		assertEquals("10-25|30-45|50-60", RegionVector.merge(v, rv("18-25|40-45|50-60")).getSimpleRepresentation());
		assertEquals("15-20|30-35", v.intersect(rv("15-35")).getSimpleRepresentation());
		assertFalse(v.isRVOverlapping(rv("20-30"))); // touching only
		// 12-14 splits 10-20 in two, and 35-50 trims 30-40 to 30-35; subtracting everything leaves
		// the empty text.
		assertEquals("10-12|14-20|30-35", v.substract(rv("12-14|35-50")).getSimpleRepresentation());
		assertEquals("", v.substract(rv("0-50")).getSimpleRepresentation());
		// touching regions on either side
		assertEquals("0-5|15-20", rv("0-20").substract(rv("5-10|10-15")).getSimpleRepresentation());
		assertEquals("0-5|15-20", rv("0-10|10-20").substract(rv("5-15")).getSimpleRepresentation());
		assertTrue(v.contains(new Region1D(31, 39)));
		assertFalse(v.contains(new Region1D(15, 35)));
		assertTrue(v.containsRV(rv("12-14|30-40")));
		// the binary-search variant, also where the next region starts right at the end
		RegionVector t = rv("4-12|12-16|20-30");
		assertTrue(t.contains2(new Region1D(5, 12)));
		assertEquals(Integer.valueOf(2), t.getContainingIdx(new Region1D(20, 30)));
		// Regions 4-12 and 12-16 touch, yet (10, 14) is not contained, because containment needs a
		// single region.
		assertFalse(t.contains2(new Region1D(10, 14)));
		assertFalse(t.containsRV2(rv("5-12|16-18")));
		assertTrue(t.isIn(new Region1D(12, 16)));
		// The inverse vector is the gap between the regions.
		assertEquals("20-30", v.getInverseRegionVector().getSimpleRepresentation());
		int[] cov = new int[50];
		for (int i = 30; i < 40; i++) cov[i] = 2;
		for (int i = 10; i < 20; i++) cov[i] = 1;
		// Coverage averages over covered positions: (10·1 + 10·2) / 20 = 1.5.
		assertEquals(1.5, v.getCoverage(cov), 1e-9);
		assertEquals("12-20|30-35", v.cut(12, 35).getSimpleRepresentation());

		// Unsorted input throws unless the second argument is true, which sorts it; a non-numeric
		// region also throws.
		assertThrows(RuntimeException.class, () -> rv("30-40|10-20"));
		assertEquals("10-20|30-40", RegionVector.parseSimpleRepresentation("30-40|10-20", true).getSimpleRepresentation());
		assertThrows(RuntimeException.class, () -> rv("10-20|x"));
	}

	@Test
	void regionVectorChecker() {
		RegionVectorChecker<String> c = new RegionVectorChecker<>();
		RegionVector v1 = rv("10-20|30-40|50-60"), v2 = rv("17-24|35-47|48-78");
		c.add(v1, "a");
		c.add(v2, "b");
		HashSet<Pair<RegionVector, String>> both = new HashSet<>(Arrays.asList(Pair.create(v1, "a"), Pair.create(v2, "b")));
		RegionVector t1 = rv("15-19|37-40");
		// t1 overlaps v1 at 15-19 and 37-40, and v2 at 17-19 and 37-40.
		assertEquals(both, c.getOverlapping(t1, false));
		// only v1 holds each region of t1 completely
		assertEquals(new HashSet<>(Arrays.asList(Pair.create(v1, "a"))), c.getOverlapping(t1, true));
		assertEquals(new HashSet<>(Arrays.asList(Pair.create(v2, "b"))), c.getOverlapping(rv("70-75"), false));
		// 45 lies inside v2's 35-47; 90 lies in no stored vector.
		assertTrue(c.isIn(45));
		assertFalse(c.isIn(90));
	}

	@Test
	void denseRegionLayout() {
		// The rows fit placing regions by start into the first row whose last end lies more than
		// the spacing of 1 before: 11-20 misses row 0 (10 is 1 back) and 5-15, but 12-14 joins row
		// 0.
		Vector<Vector<Region1D>> rows = DenseRegionLayouter.getDenseLayout(1,
				new Region1D(22, 30), new Region1D(0, 10), new Region1D(5, 15), new Region1D(11, 20), new Region1D(12, 14));
		assertEquals("[[(0-10), (12-14), (22-30)], [(5-15)], [(11-20)]]", rows.toString());
		assertTrue(DenseRegionLayouter.getDenseLayout(1).isEmpty());
	}
}
