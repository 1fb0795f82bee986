/*
 * Covers counters and accumulators: category counts with best-N XML and cut-off labels, a
 * histogram whose ends clamp, per-index averaging or maximum, and coverage across a window.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Counters and accumulators */
class CountingTest {

	@Test
	void countUpdaterBestN() {
		CountUpdater c = new CountUpdater("fruit");
		c.update("apple", 3);
		c.updateMulti(1, "pear", "apple");
		c.update("fig", 1);
		assertEquals(4, c.getCount("apple"));
		assertNull(c.getCount("plum"));
		assertEquals(Pair.create(4, "apple"), c.getSortedCounts().get(0));
		org.jdom.Element best = c.getBestN(1);
		assertEquals(1, best.getChildren("category").size());
		assertEquals("apple", ((org.jdom.Element) best.getChildren("category").get(0)).getAttributeValue("name"));
		CountUpdater cuts = new CountUpdater();
		cuts.updateAbove(15.0, new double[] {0, 10, 20}, 1);
		cuts.updateBelow(5, new int[] {0, 10, 20}, 1);
		assertEquals(2, cuts.getUpdateCount());
		// 15.0 falls under the highest cut at or below it, ">=10.0"; 5 falls under the lowest cut
		// at or above it, "<=10".
		assertEquals(new java.util.HashSet<String>(Arrays.asList(">=10.0", "<=10")), cuts.getCounts().keySet());
	}

	@Test
	void intCountUpdaterHistogram() {
		IntCountUpdater h = new IntCountUpdater("len", 1, 3);
		for (int i : new int[] {0, 1, 2, 2, 3, 9, 10}) h.update(i, 1);
		assertEquals(1, h.getCount(-5));
		assertEquals(2, h.getCount(2));
		// Out-of-range values clamp: -5 reads the bin holding only 0, and 99 the bin holding 9 and
		// 10.
		assertEquals(2, h.getCount(99));
		assertEquals(Pair.create(2, 2), h.getSortedCounts().get(0));
		assertEquals(Pair.create(4, 2), h.getSortedCounts(1).get(0));
	}

	@Test
	void dataAggregatorAndCoverage() {
		DataAggregator avg = new DataAggregator("avg", 3);
		avg.setData(Arrays.asList(Pair.create(0, 1.0), Pair.create(0, 3.0), Pair.create(2, 5.0)).iterator());
		// Index 0 averages 1 and 3 to 2; the unset index stays 0.
		assertArrayEquals(new double[] {2.0, 0.0, 5.0}, avg.getData());
		// new data replaces the earlier averages
		avg.setData(Arrays.asList(Pair.create(0, 10.0)).iterator());
		assertArrayEquals(new double[] {10.0, 0.0, 0.0}, avg.getData());
		DataAggregator max = new DataAggregator(DataAggregator.TYPE.MAX, 3);
		max.addData(1, 4.0);
		max.addData(1, 2.0);
		max.addData(2, -7.0);
		max.addData(2, -5.0);
		max.compile();
		// Index 0 gets no data and reads 0; index 2 keeps the larger of -7 and -5.
		assertArrayEquals(new double[] {0.0, 4.0, -5.0}, max.getData());
		assertThrows(RuntimeException.class, () -> new DataAggregator("min", 2));

		RegionCoverageUpdater cov = new RegionCoverageUpdater(10, 20);
		cov.update(12, 15);
		cov.update(14, 30);
		cov.update(0, 11);
		// Window positions run from 10 to 19, and region ends are exclusive. So [0,11) covers only
		// 10, and 14 is covered twice.
		assertArrayEquals(new int[] {1, 0, 1, 1, 2, 1, 1, 1, 1, 1}, cov.compile());
	}
}
