/*
 * Checks the set helpers on small integer sets: the static union, intersect and minus, the two-set
 * summary built by SetInfo, and string set expressions evaluated over Sets and BitSets by argument
 * position. It also covers bit sets that grow on demand, are read from a file of integers, and
 * round-trip through both XML writers. The helper s builds HashSets, so every comparison is by
 * content and ignores order. Each test stands alone, and the file test writes only under a JUnit
 * temp directory.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Set algebra, set expressions and bit sets written and read back */
class SetsTest {

	/**
	 * Duplicate values collapse and order is lost, so expected sets written with s compare by Set
	 * equality only.
	 */
	static Set<Integer> s(Integer... a) {
		return new HashSet<Integer>(Arrays.asList(a));
	}

	@Test
	void setAlgebra() {
		// union takes any number of sets, and a value present in several of them, here 2, appears
		// once.
		assertEquals(s(1, 2, 3, 4), SetInfo.union(s(1, 2), s(3), s(2, 4)));
		assertEquals(s(2), SetInfo.intersect(s(1, 2), s(2, 3)));
		// Every set after the first is removed from it: {1,2,3} minus {2} minus {3} leaves {1}.
		assertEquals(s(1), SetInfo.minus(s(1, 2, 3), s(2), s(3)));
		// With ALL_FLAGS the constructor fills the exclusive parts and the union. For {1,2,3} and
		// {3,4}, only the first holds {1,2}, only the second holds {4}, and they share {3}, so the
		// intersection size is 1.
		SetInfo<Integer> info = new SetInfo<Integer>(s(1, 2, 3), s(3, 4), SetInfo.ALL_FLAGS);
		assertEquals(s(1, 2), info.exl_set1);
		assertEquals(s(4), info.exl_set2);
		assertEquals(1, info.getIntersectionSize());
		assertEquals(s(1, 2, 3, 4), info.union_set);
	}

	@Test
	void setExpressions() {
		Set<Integer> all = s(1, 2, 3, 4, 5);
		// Numbers in the expression index the trailing sets: 0={1,2,3}, 1={2,3,4}, 2={1,2,3,4}.
		// 0^1 gives {2,3}, !2 is the complement within all={1..5}, which is {5}, and + joins them
		// into {2,3,5}.
		Object r = SetInfo.buildSetExpression(all, "(0 ^ 1) + !2", s(1, 2, 3), s(2, 3, 4), s(1, 2, 3, 4)).eval();
		// eval returns Object, hence the raw cast, and both sides are copied into TreeSets so the
		// check does not depend on the result's set class.
		assertEquals(new TreeSet<Integer>(s(2, 3, 5)), new TreeSet<Object>((Set) r));
		BitSet b0 = AutoResizeBitSet.toBitSet(8, new int[] {1, 2, 3});
		BitSet b1 = AutoResizeBitSet.toBitSet(8, new int[] {3, 4});
		// The first argument is the bit range; "0 - 1" takes {1,2,3} minus {3,4}, leaving {1,2}.
		assertEquals(AutoResizeBitSet.toBitSet(8, new int[] {1, 2}), SetInfo.evalBitSetExpression(8, "0 - 1", b0, b1));
		// walking down, the first entry is the complement of the union of all sets
		Vector<BitSet> parts = new Vector<BitSet>(Arrays.asList(AutoResizeBitSet.toBitSet(10, new int[] {0}), AutoResizeBitSet.toBitSet(10, new int[] {1}), AutoResizeBitSet.toBitSet(10, new int[] {2})));
		// The parts {0}, {1} and {2} over 10 positions have the union {0,1,2}, so entry 0 must be
		// {3,...,9}; 1.0 and false are passed as given.
		assertEquals(AutoResizeBitSet.toBitSet(10, new int[] {3, 4, 5, 6, 7, 8, 9}), AutoResizeBitSet.getRelevantBitSet(10, parts, 1.0, false).get(0));
	}

	@Test
	void bitSetsWrittenAndReadBack(@TempDir Path dir) throws Exception {
		// Starts with bits 2 and 5. Setting 25000 works without any size given up front, and
		// cardinality 3 counts 2, 5 and 25000.
		AutoResizeBitSet a = new AutoResizeBitSet(new Vector<Integer>(Arrays.asList(2, 5)));
		a.set(25000);
		assertTrue(a.isSet(25000));
		assertFalse(a.isSet(24999));
		assertEquals(3, a.cardinality());

		// One integer per line; readFromFile sets those bits.
		File ints = write(dir, "ints.txt", "3\n7\n");
		AutoResizeBitSet r = new AutoResizeBitSet();
		r.readFromFile(ints);
		// filter keeps only the list values whose bits are set, so of 1,3,5,7 it keeps 3 and 7.
		assertEquals(new Vector<Integer>(Arrays.asList(3, 7)), r.filter(Arrays.asList(1, 3, 5, 7)));

		// The constructor argument fixes n=10 for every set added, and each set is keyed by the
		// two strings passed to add.
		BitSetXML bx = new BitSetXML(10);
		bx.add(AutoResizeBitSet.toBitSet(10, new int[] {1, 4, 9}), "chr1", "+");
		bx.add(AutoResizeBitSet.toBitSet(10, new int[] {0}), "chr2", "-");
		File xml = dir.resolve("bs.xml").toFile();
		bx.write(xml);
		// The File constructor parses what write produced; getN and both keyed sets must match
		// what was added.
		BitSetXML back = new BitSetXML(xml);
		assertEquals(10, back.getN());
		assertEquals(AutoResizeBitSet.toBitSet(10, new int[] {1, 4, 9}), back.getBitSet("chr1", "+"));
		assertEquals(AutoResizeBitSet.toBitSet(10, new int[] {0}), back.getBitSet("chr2", "-"));

		// the bit set xml nested in AutoResizeBitSet reads back what it wrote
		AutoResizeBitSet.BitSetXML ax = new AutoResizeBitSet.BitSetXML(10);
		ax.add(AutoResizeBitSet.toBitSet(10, new int[] {1, 4, 9}), "chr1", "+");
		File axml = dir.resolve("abs.xml").toFile();
		ax.write(axml);
		AutoResizeBitSet.BitSetXML aback = new AutoResizeBitSet.BitSetXML(axml);
		// The nested class exposes its map tuple2bs, keyed by a Tuple of the two strings; each
		// value holds the set behind getBitSet.
		assertEquals(AutoResizeBitSet.toBitSet(10, new int[] {1, 4, 9}), aback.tuple2bs.get(new Tuple("chr1", "+")).getBitSet());
	}
}
