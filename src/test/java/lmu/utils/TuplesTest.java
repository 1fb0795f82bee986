/*
 * Tests the pair and tuple types: parsing, swapping and comparing pairs, typed access and equality
 * of Tuple, counting and sorting lists of tuples, the fixed-size tuples, and TupleMapping lookup
 * by a pair key.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.UTuple3;
import lmu.utils.tuple.UTuple4;

/** Pairs and tuples */
class TuplesTest {

	@Test
	void pairs() {
		Pair<Integer, Integer> p = Pair.parseIntPair("(3,8)");
		assertEquals(Pair.create(3, 8), p);
		assertEquals(Pair.create(8, 3), Pair.swap(p));
		// updateLimits widens p in place to cover the other pair: min of the firsts is 1 and max
		// of the seconds is 8.
		Pair.updateLimits(p, Pair.create(1, 5));
		assertEquals(Pair.create(1, 8), p);
		// max and min work per position: max(1, 8) = 8 and max(5, 4) = 5.
		assertEquals(Pair.create(8, 5), Pair.max(Pair.create(1, 5), Pair.create(8, 4)));
		assertEquals(Pair.create(1, 4), Pair.min(Pair.create(1, 5), Pair.create(8, 4)));
		// Text that does not parse as a pair like (3,8) fails.
		assertThrows(RuntimeException.class, () -> Pair.parse("a,b"));
		UPair<String> u = UPair.createU("a", "b");
		assertEquals(Pair.create("a", "b"), u);
		// get(true) returns the first element and get(false) the second; after the swap the first
		// is b.
		assertEquals("b", UPair.swapU(u).get(true));
		assertEquals("b", u.get(false));
	}

	@Test
	void tuples() {
		Tuple<Object> t = new Tuple<Object>("7", 2.5, null);
		// getAsInt parses the string cell 7.
		assertEquals(7, t.getAsInt(0));
		assertEquals(2.5, t.getAsDouble(1));
		assertEquals(new Tuple<Object>("7", 2.5, null), t);
		assertEquals(new Tuple<Object>("7", 2.5, null).hashCode(), t.hashCode());
		// equalsUnOrdered ignores element order.
		assertTrue(new Tuple<Object>("a", "b").equalsUnOrdered(new Tuple<Object>("b", "a")));

		Vector<Tuple> rows = new Vector<Tuple>(Arrays.asList(new Tuple("x", 1), new Tuple("y", 3), new Tuple("x", 2)));
		// Counts per value of column 0: x occurs twice, and its pair (2, x) comes first.
		Vector<Pair<Integer, String>> counts = Tuple.getCountMap(rows, true, false, 0);
		assertEquals(Pair.create(2, "x"), counts.get(0));
		// true sorts column 1 descending (3 first), false ascending (1 first).
		Tuple.sortBy(rows, 1, true);
		assertEquals(3, rows.get(0).get(1));
		Tuple.sortBy(rows, 1, false);
		assertEquals(1, rows.get(0).get(1));

		Tuple3<String, Integer, Double> t3 = Tuple3.create("a", 1, 2.0);
		assertEquals(1, t3.getSecond());
		// get2 reads the zero-based slot 2, here 2.0.
		assertEquals(2.0, t3.get2());
		UTuple3<Integer> u3 = UTuple3.createU(4, 5, 6);
		int sum = u3.get(0) + u3.get(1) + u3.get(2);
		assertEquals(15, sum);
		UTuple4<Integer> u4 = UTuple4.createU(1, 2, 3, 4);
		int sum4 = u4.get(0) + u4.get(1) + u4.get(2) + u4.get(3);
		assertEquals(10, sum4);
		assertEquals(4, u4.get3());
		// A UTuple4 equals a plain Tuple with the same four elements.
		assertEquals(new Tuple(1, 2, 3, 4), u4);
		// a clone keeps the fourth element and the class
		assertEquals(new Tuple(1, 2, 3, 4), u4.clone());
		assertEquals(UTuple4.class, u4.clone().getClass());
	}

	@Test
	void tupleMapping() {
		TupleMapping<Pair<String, Integer>, String> tm = new TupleMapping<Pair<String, Integer>, String>("first", "second");
		tm.put(Pair.create("a", 1), "A1");
		tm.put(Pair.create("b", 1), "B1");
		// Lookup uses both parts of the key, so (a, 2) finds nothing.
		assertEquals("A1", tm.get(Pair.create("a", 1)));
		assertNull(tm.get(Pair.create("a", 2)));
		// remove returns the value it removed.
		assertEquals("B1", tm.remove(Pair.create("b", 1)));
		assertEquals(1, tm.size());
	}
}
