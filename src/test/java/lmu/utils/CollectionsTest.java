/*
 * Exercises the collection helpers on small, hand-checked inputs. It covers mapping, filtering,
 * sorting and map building over vectors, pairwise and many-way merging of sorted sources, peeking
 * and single-element iterators, and combinatorial generators. Each test builds its inputs with v
 * and compares exact results, so the expected values double as worked examples of each helper's
 * contract.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.tuple.Tuple3;

/** Collections, functional helpers, iterators and combinatorics */
class CollectionsTest {

	/**
	 * Varargs builder for inputs and expectations; comparisons rely on Vector.equals matching
	 * elements in order.
	 */
	static <A> Vector<A> v(A... a) {
		return new Vector<A>(Arrays.asList(a));
	}

	@Test
	void objectGetterMapFilterSortBuildMap() {
		Vector<String> words = v("pear", "fig", "banana", "kiwi");
		assertEquals(v(4, 3, 6, 4), ObjectGetter.map(words, w -> w.length()));
		assertEquals(v("pear", "kiwi"), ObjectGetter.filter(words, w -> w.length() == 4));
		// Both "pear" and "kiwi" map to key 4, but only key 6 is asserted, so the test fixes no
		// rule for duplicates.
		HashMap<Integer, String> m = ObjectGetter.buildMap(words, w -> w.length(), w -> w);
		assertEquals("banana", m.get(6));
		assertEquals("pear", VectorUtils.get(words, 0));
		assertEquals("pear", VectorUtils.get(words.toArray(new String[0]), 0));
		assertEquals(0, ObjectGetter.shuffleN(words, 0).size());
		assertEquals(0, VectorUtils.slice(words.toArray(new String[0]), 0, 0).size());
		Vector<String> s = new Vector<String>(words);
		// With the flag true, fig (3) comes first and banana (6) last; the two length-4 words are
		// not checked.
		ObjectGetter.sortBy(s, w -> w.length(), true);
		assertEquals("fig", s.get(0));
		assertEquals("banana", s.get(3));
		assertEquals(v(2, 3, 4), IteratorUtils.rangev(2, 5));
		Vector<Integer> evens = ObjectGetter.toVector(IteratorUtils.filter(IteratorUtils.range(6), i -> i % 2 == 0));
		assertEquals(v(0, 2, 4), evens);
	}

	@Test
	void mergeSortIterators() {
		MergeSortIterator<Double, Integer> m = new MergeSortIterator<>(v(0.5, 2.5, 7.0), v(1, 3, 7), (x, y) -> Double.compare(x, y));
		Vector<Double> out = new Vector<Double>();
		while (m.hasNext()) {
			Pair<Double, Integer> p = m.next();
			out.add(p.getFirst() != null ? p.getFirst() : p.getSecond().doubleValue());
		}
		// Without setBothIfEqual, the tie between 7.0 and 7 comes out as two pairs, so 7.0 appears
		// twice.
		assertEquals(v(0.5, 1.0, 2.5, 3.0, 7.0, 7.0), out);

		MergeSortIterator<Integer, Integer> both = new MergeSortIterator<>(v(1, 2).iterator(), v(2, 3).iterator(), x -> x, y -> y);
		both.setBothIfEqual(true);
		both.next();
		Pair<Integer, Integer> tie = both.next();
		// With setBothIfEqual, the equal 2s come out as one pair, after the lone 1.
		assertEquals(Pair.create(2, 2), tie);

		Vector<Vector<Integer>> in = v(v(1, 4, 9), new Vector<Integer>(), v(2, 3, 10), v(0));
		MultiMergeSortIterator<Integer, Integer> mm = MultiMergeSortIterator.buildFromSimpleCollection(in, Integer::compare);
		Vector<Integer> merged = new Vector<Integer>(), from = new Vector<Integer>();
		while (mm.hasNext()) {
			Tuple3<Integer, Integer, Integer> t = mm.next();
			merged.add(t.get0());
			from.add(t.get2());
		}
		assertEquals(v(0, 1, 2, 3, 4, 9, 10), merged);
		// The third field is the index of the source list. For example, 0 comes from list 3 and 1
		// from list 0, while the empty list 1 contributes nothing.
		assertEquals(v(3, 0, 2, 2, 0, 0, 2), from);
	}

	@Test
	void collectionAndPeakableIterator() {
		CollectionIterator<String> ci = new CollectionIterator<String>(new String[] {"a", "b"});
		assertEquals(v("a", "b"), ObjectGetter.toVector(ci));
		PeakableIterator<Integer> p = new PeakableIterator<Integer>(v(1, 2).iterator());
		assertEquals(1, p.peak());
		assertEquals(1, p.peak());
		assertEquals(1, p.next());
		assertEquals(2, p.next());
		assertFalse(p.hasNext());
		assertNull(p.peak());
		// After 1, the next element is null. It peeks as null just like exhaustion, so only
		// hasNext tells the two apart.
		p = new PeakableIterator<Integer>(v(1, null).iterator());
		p.next();
		assertNull(p.peak());
		assertThrows(IllegalStateException.class, p::remove);
		assertTrue(p.hasNext());
		Iterator<Object> single = new SingleIterator<Object>(null);
		assertTrue(single.hasNext());
		assertNull(single.next());
		assertFalse(single.hasNext());
	}

	@Test
	void combinatorics() {
		Vector<Vector<String>> subsets = new Vector<Vector<String>>();
		CombinationIterator<String> ci = new CombinationIterator<String>(v("a", "b", "c"), 2, 2);
		while (ci.hasNext()) subsets.add(ci.nextData());
		// There are C(3,2) = 3 two-element subsets, all distinct.
		assertEquals(3, subsets.size());
		for (Vector<String> s : subsets) assertEquals(2, s.size());
		assertEquals(3, new java.util.HashSet<Vector<String>>(subsets).size());

		java.util.HashSet<Vector<Integer>> perms = new java.util.HashSet<Vector<Integer>>();
		PermutationIterator pi = new PermutationIterator(2, 3);
		while (pi.hasNext()) perms.add(new Vector<Integer>(pi.next()));
		assertEquals(6, perms.size());
		assertTrue(perms.contains(v(2, 0)));

		IncrementableVector iv = new IncrementableVector(2, 3);
		Vector<String> seen = new Vector<String>();
		while (iv.hasNext()) seen.add(iv.next().toString());
		// Counts like a two-digit odometer in base 3, last digit fastest: 2·3 = 6 states.
		assertEquals("[[0, 0], [0, 1], [0, 2], [1, 0], [1, 1], [1, 2]]", seen.toString());

		// label permutations: 2 of 4 from the first group swap with 2 of 4 from the second
		IteratorUtils.FixedPermutationIterator<String> fp = new IteratorUtils.FixedPermutationIterator<String>(v("a", "b", "c", "d"), v("w", "x", "y", "z"), 2, false);
		// C(4,2)·C(4,2) = 36 choices; every result keeps all eight labels, and no first group
		// repeats.
		assertEquals(36.0, fp.size());
		java.util.HashSet<String> splits = new java.util.HashSet<String>();
		while (fp.hasNext()) {
			UPair<Vector<String>> p = fp.next();
			java.util.TreeSet<String> all = new java.util.TreeSet<String>(p.getFirst());
			all.addAll(p.getSecond());
			assertEquals("[a, b, c, d, w, x, y, z]", all.toString());
			splits.add(new java.util.TreeSet<String>(p.getFirst()).toString());
		}
		assertEquals(36, splits.size());
		assertEquals(52.0, new IteratorUtils.BalancedPermutationIterator<String>(v("a", "b", "c", "d"), v("w", "x", "y", "z"), 1).size());

		// Returns the first n primes above start; 113 is prime but excluded, so the bound is
		// strict.
		assertArrayEquals(new int[] {101, 103, 107}, PrimeGenerator.generatePrimes(3, 100));
		assertArrayEquals(new int[] {23, 29, 31, 37}, PrimeGenerator.generatePrimes(4, 20));
		assertArrayEquals(new int[] {127, 131}, PrimeGenerator.generatePrimes(2, 113));
		assertEquals(6.0, NumUtils.choose(4, 2));
	}

	@Test
	void meanSkipsNulls() {
		// The null counts in neither sum nor count: (1+3)/2 = 2.
		assertEquals(2.0, NumUtils.mean(Arrays.asList(1.0, null, 3.0)));
	}
}
