/*
 * Checks the partial order structures. A graph of elements accepts a relation, reports it as
 * already implied, or refuses it. A set keeps only direct orderings. A mergable graph joins
 * elements of two chains into shared nodes. Region graphs refuse matched ranges between sources
 * that would cross. Several tests also run the classes' main methods, capture standard output
 * through out, and check its text. assertBefore needs both elements present, with the first
 * earlier in the given order.
 */
package lmu.utils.partialorder;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.UPair;
import lmu.utils.partialorder.PartialOrderGraph.ACCEPT_STATE;

/** Partial order graphs, mergable graphs and region graphs. */
class PartialOrderTest {

	/**
	 * indexOf gives -1 for a missing element, so the first test rejects a missing a, and a missing
	 * b fails the second.
	 */
	static <A> void assertBefore(Vector<A> order, A a, A b) {
		assertTrue(order.indexOf(a) >= 0 && order.indexOf(a) < order.indexOf(b), a + " before " + b + " in " + order);
	}

	@Test
	void partialOrderGraph() throws Exception {
		PartialOrderGraph<String> g = new PartialOrderGraph<>("a", "b", "c", "d", "e");
		// A new relation that closes no cycle is accepted.
		assertEquals(ACCEPT_STATE.ACCEPT, g.addRelation("a", "b"));
		assertEquals(ACCEPT_STATE.ACCEPT, g.addRelation("b", "c"));
		assertEquals(ACCEPT_STATE.ACCEPT, g.addRelation("d", "b"));
		// a before c already follows from a->b->c, so it is reported as contained.
		assertEquals(ACCEPT_STATE.CONTAINED, g.addRelation("a", "c"));
		assertEquals(ACCEPT_STATE.INVALID, g.addRelation("c", "a")); // would close a cycle
		// Iteration yields all five elements in an order consistent with the relations.
		Vector<String> order = ObjectGetter.toVector(g.iterator());
		assertEquals(5, order.size());
		assertBefore(order, "a", "b");
		assertBefore(order, "d", "b");
		assertBefore(order, "b", "c");
		assertEquals(8, g.getNumEdges()); // start->a,d,e  a->b  d->b  b->c  c,e->end

		String check = out(() -> PartialOrderGraph.main(new String[] {"-check", "-ne", "5"}));
		// Carriage returns are removed so the comparison holds with either line ending.
		assertEquals("[0, 1, 2, 3, 4]\n[]\n", check.replace("\r", "")); // a cycle drops every element on it
		String trans = out(() -> PartialOrderGraph.main(new String[] {"-transtest"}));
		assertTrue(trans.contains("test : (3,6) result: true"), trans);
		// (?s) lets .* run across lines, so only the final line is pinned to the (1,6) result.
		assertTrue(trans.replace("\r", "").matches("(?s).*\ntest : \\(1,6\\) result: \\w+\n"), trans); // the (1,6) probe comes last
		Vector<Integer> t = ObjectGetter.toVector(Integer.valueOf(0), 1, 2, 3, 4, 5, 6, 7, 8, 9);
		// The order is the text between the first pair of square brackets in the output.
		String ord = trans.substring(trans.indexOf('[') + 1, trans.indexOf(']'));
		Vector<String> tv = new Vector<>(java.util.Arrays.asList(ord.split(", ")));
		assertEquals(t.size(), tv.size());
		assertBefore(tv, "1", "2"); assertBefore(tv, "2", "3"); assertBefore(tv, "1", "4"); assertBefore(tv, "3", "6");
		// processPairs / processPairsS throw on an order that is not ascending
		assertTrue(out(() -> PartialOrderGraph.main(new String[] {"-ne", "40", "-iter", "2"})).contains("TEST 2/2 FINISHED"));
		assertTrue(out(() -> PartialOrderGraph.main(new String[] {"-withsets", "-ne", "40", "-iter", "2"})).contains("TEST 2/2 FINISHED"));
	}

	@Test
	void partiallyOrderedSet() {
		PartiallyOrderedSet<String> s = new PartiallyOrderedSet<>();
		// add returns true for a new element and false for a duplicate.
		for (String x : new String[] {"c", "b", "a"}) assertTrue(s.add(x));
		assertFalse(s.add("a"));
		// setOrdering returns false when that ordering already exists.
		assertTrue(s.setOrdering("a", "b"));
		assertFalse(s.setOrdering("a", "b"));
		s.setOrdering("b", "c");
		// a before b and b before c give the iteration order a, b, c.
		assertEquals("[a, b, c]", ObjectGetter.toVector(s.iterator()).toString());
		assertTrue(s.hasOrdering("a", "b"));
		assertFalse(s.hasOrdering("a", "c")); // direct orderings only
		s.setOrdering("c", "b"); // replaces b before c
		assertFalse(s.hasOrdering("b", "c"));
		// With c before b and a before b, the order becomes c, a, b.
		assertEquals("[c, a, b]", ObjectGetter.toVector(s.iterator()).toString());
		// unsetOrdering returns true once, then false after the ordering is gone.
		assertTrue(s.unsetOrdering("a", "b"));
		assertFalse(s.unsetOrdering("a", "b"));
	}

	/**
	 * generate gives n pairs of label and position; each is added and linked to the next, so the
	 * chain is totally ordered.
	 */
	static Vector<Pair<String, Integer>> chain(MergablePartialOrderGraph<Pair<String, Integer>> g, String l, int n) {
		Vector<Pair<String, Integer>> v = MergablePartialOrderGraph.generate(l, n);
		for (Pair<String, Integer> p : v) g.addMergable(p);
		for (int i = 1; i < n; i++) g.setMRelation(v.get(i - 1), v.get(i));
		return v;
	}

	@Test
	void mergableGraph() {
		MergablePartialOrderGraph<Pair<String, Integer>> g = new MergablePartialOrderGraph<>();
		Vector<Pair<String, Integer>> a = chain(g, "a", 10), b = chain(g, "b", 10);
		// Merges a3 with b3, then a5 with b7; both keep the chains in order.
		assertEquals(ACCEPT_STATE.ACCEPT, g.merge(a.get(3), b.get(3)));
		assertEquals(ACCEPT_STATE.ACCEPT, g.merge(a.get(5), b.get(7)));
		// The same merge given in reverse is already in place.
		assertEquals(ACCEPT_STATE.CONTAINED, g.merge(b.get(3), a.get(3)));
		assertEquals(ACCEPT_STATE.INVALID, g.merge(a.get(4), b.get(8))); // a4 < a5=b7 < b8
		// checkMerge tests without changing the graph: a6 comes after a5=b7 and b5 before it, so
		// joining a6 with b5 would reverse the order.
		assertEquals(ACCEPT_STATE.INVALID, g.checkMerge(a.get(6), b.get(5)));
		// a1 comes before a3=b3 and b2 before b3, so this merge would be consistent.
		assertEquals(ACCEPT_STATE.ACCEPT, g.checkMerge(a.get(1), b.get(2)));

		Vector<HashSet<Pair<String, Integer>>> nodes = ObjectGetter.toVector(g.iterator());
		// Twenty elements, less one for each of the two merges, leave 18 nodes.
		assertEquals(18, nodes.size());
		Vector<Integer> pos = new Vector<>();
		// Each element of a must sit in a node later in the iteration than the previous element's
		// node.
		for (Pair<String, Integer> p : a) pos.add(nodes.indexOf(g.lookup.get(p).data));
		for (int i = 1; i < 10; i++) assertTrue(pos.get(i - 1) < pos.get(i));
		pos.clear();
		for (Pair<String, Integer> p : b) pos.add(nodes.indexOf(g.lookup.get(p).data));
		for (int i = 1; i < 10; i++) assertTrue(pos.get(i - 1) < pos.get(i));
		// The merged node's data set holds both a5 and b7.
		assertTrue(g.lookup.get(b.get(7)).data.contains(a.get(5)));

		// decompose the a/b range between the two matches: a4 and b4..b6 are unmatched
		MergablePartialOrderGraph<Pair<String, Integer>>.UnorderedDecompositor dc = g.getUnorderedDecompositor();
		assertTrue(dc.isAfter(a.get(3), g.lookup.get(b.get(6)).data));
		assertFalse(dc.isAfter(a.get(4), g.lookup.get(b.get(6)).data));
		Vector<MergablePartialOrderGraph.CompositionElement<Pair<String, Integer>>> d =
				dc.decompose(a, b).getOrderedDecomposition(a.get(3), a.get(5));
		// Two parts: the matched a3=b3 first, then a part whose second side is b7.
		assertEquals(2, d.size(), d.toString());
		assertTrue(d.get(0).isMatched());
		assertEquals(a.get(3), d.get(0).a1);
		assertEquals(b.get(7), d.get(1).a2);
	}

	@Test
	void setAndIntGraphsAgree() {
		// The same checks run on both implementations of PartialOrderSetGraph.
		PartialOrderIntGraph<Integer> g2 = new PartialOrderIntGraph<>();
		PartialOrderRegionGraph<Integer> g1 = new PartialOrderRegionGraph<>();
		PartialOrderSetGraph<Integer>[] both = new PartialOrderSetGraph[] {g1, g2};
		for (PartialOrderSetGraph<Integer> g : both) {
			// Three sources, ids 0 to 2, each of length 100.
			for (int i = 0; i < 3; i++) g.addRegionSource(i, 100);
			assertTrue(g.match(0, new Region1D(55, 60), 2, new Region1D(55, 60)));
			assertTrue(g.match(1, new Region1D(55, 60), 2, new Region1D(55, 60)));
			assertTrue(g.match(0, new Region1D(0, 20), 1, new Region1D(0, 20)));
			assertFalse(g.match(0, 70, 1, 10)); // crosses the 0-20 match
			assertEquals(3, g.getNumRegionSources());
			// Between 0 and 1, 0-19 is matched directly and 55-59 is matched through source 2,
			// which leaves 20-54 and 60-99 unmatched.
			assertEquals("[((20-54),(20-54)), ((60-99),(60-99))]", g.getRegionMatchInfo(true).getUnMatchedRegions(0, 1).toString());
		}
		// random point matches are accepted or refused the same way
		java.util.Random r = new java.util.Random(5);
		PartialOrderIntGraph<Integer> i2 = new PartialOrderIntGraph<>();
		PartialOrderRegionGraph<Integer> i1 = new PartialOrderRegionGraph<>();
		for (int i = 0; i < 4; i++) { i1.addRegionSource(i, 100); i2.addRegionSource(i, 100); }
		int refused = 0;
		for (int k = 0; k < 400; k++) {
			// Positions run from 1 to 98 in sources 0 to 3; pairs within one source are skipped.
			int s1 = r.nextInt(4), s2 = r.nextInt(4), p1 = 1 + r.nextInt(98), p2 = 1 + r.nextInt(98);
			if (s1 == s2) continue;
			boolean m1 = i1.match(s1, p1, s2, p2);
			assertEquals(m1, i2.match(s1, p1, s2, p2), k + ": " + s1 + "," + p1 + " " + s2 + "," + p2);
			if (!m1) refused++;
		}
		// At least one refusal must happen, so that both outcomes are compared.
		assertTrue(refused > 0);
	}

	@Test
	void regionGraph() throws Exception {
		PartialOrderRegionGraph<String> g = new PartialOrderRegionGraph<>();
		for (String s : new String[] {"s1", "s2", "s3"}) g.addRegionSource(s, 100);
		// The end of a range is exclusive: 20 to 30 reports as 20-29.
		assertTrue(g.match("s2", 20, 30, "s3", 20, 30));
		assertTrue(g.match("s2", 80, 90, "s3", 80, 90));
		assertTrue(g.match("s1", 50, 60, "s2", 50, 60));
		assertTrue(g.match("s1", 70, 75, "s3", 70, 75));
		assertFalse(g.match("s2", 0, 10, "s3", 40, 50)); // would cross s2/s3 20-30
		// s2 and s3 match directly at 20-29 and 80-89; the s1 matches do not link s2 with s3, so
		// 0-19, 30-79 and 90-99 are unmatched.
		String m = "[((20-29),(20-29)), ((80-89),(80-89))]", u = "[((0-19),(0-19)), ((30-79),(30-79)), ((90-99),(90-99))]";
		// Both getters must report the same regions.
		for (RegionMatchInfoGetter<String> info : new RegionMatchInfoGetter[] {g.getRegionMatchInfo(), g.getRegionMatchInfo(false, true)}) {
			assertEquals(m, info.getMatchedRegions("s2", "s3").toString());
			assertEquals(u, info.getUnMatchedRegions("s2", "s3").toString());
		}
		RegionMatchInfoGetter<String> info = g.getRegionMatchInfo();
		// getOrder ranks nodes: the node holding s2 at 20 comes before the node holding s3 at 80.
		int o20 = info.getOrder(g.graph.lookup.get(Pair.create("s2", 20)).data);
		int o80 = info.getOrder(g.graph.lookup.get(Pair.create("s3", 80)).data);
		assertTrue(o20 >= 0 && o20 < o80);
		// s3 at 20 shares a node with s2 at 20, so it has the same order.
		assertEquals(info.getOrder(g.graph.lookup.get(Pair.create("s3", 20)).data), o20);
		int n = 0;
		for (Iterator<HashSet<Pair<String, Integer>>> it = g.getGraphIterator(); it.hasNext(); it.next()) n++;
		assertTrue(n > 0);
	}

	@Test
	void poRangeTest(@TempDir Path dir) throws Exception {
		// Each bracketed line is a set of points to merge; the test checks that "not a line" is
		// reported.
		File f = write(dir, "points.txt", "# points\n[(a,1), (b,4)]\n\nnot a line\n[(a,3), (c,2), (b,6)]\n[(c,1), (b,2)]\n");
		String o = out(() -> PORangeTest.main(new String[] {f.toString()}));
		assertTrue(o.contains("unexpected line:  not a line"), o);
		// The last line of the trimmed output holds the final grouping.
		String last = o.trim().substring(o.trim().lastIndexOf('\n') + 1);
		// the sources' start and end points (sized highest position + 10) plus the merged points
		Vector<String> groups = new Vector<>();
		// Strips the outer "[[" and "]]" and splits at "], [" into groups.
		for (String s : last.substring(2, last.length() - 2).split("\\], \\[")) groups.add(s);
		// Three start points, three end points and one merged group for each of the three point
		// lines make 9.
		assertEquals(9, groups.size(), last);
		// c's highest position, 2, gives size 12 and end point 11; b's highest, 6, gives 16 and
		// 15.
		assertTrue(groups.contains("(c,11)") && groups.contains("(b,15)") && groups.contains("(a,0)"), last);
		assertTrue(groups.contains("(a,1), (b,4)") || groups.contains("(b,4), (a,1)"), last);
		assertTrue(groups.stream().anyMatch(s -> s.contains("(a,3)") && s.contains("(c,2)") && s.contains("(b,6)")), last);
		// points are chained into their source: b's positions come out in order
		int prev = -1;
		// b's points 0 (start), 2, 4, 6 and 15 (end) must come in increasing group order.
		for (int b : new int[] {0, 2, 4, 6, 15}) {
			int g = 0;
			while (!groups.get(g).contains("(b," + b + ")")) g++;
			assertTrue(g > prev, last);
			prev = g;
		}
	}

	@Test
	void staticTests(@TempDir Path dir) throws Exception {
		String reg = out(() -> PORegionGraphStaticTests.main(new String[] {"-regtest"}));
		assertTrue(reg.contains("S1 VS S3 MATCHES:"), reg);
		String split = out(() -> PORegionGraphStaticTests.main(new String[] {"-splittest"}));
		assertTrue(split.contains("[((20-29),(20-29)), ((80-89),(80-89))]"), split);
		assertTrue(split.contains("new:\n[((0-19),(0-19)), ((30-79),(30-79)), ((90-99),(90-99))]"), split);
		// each free region is rebuilt into a graph and matched; an unmatched one throws
		org.apache.log4j.Logger root = lmu.utils.LogConfig.getLogger();
		org.apache.log4j.Level level = root.getLevel();
		// The level is restored in finally even if main throws.
		root.setLevel(org.apache.log4j.Level.WARN); // its per-match info lines
		String un;
		try {
			un = out(() -> PORegionGraphStaticTests.main(new String[] {"-unalignedtest", "-ids", "3", "-length", "100"}));
		} finally {
			root.setLevel(level);
		}
		// Requires a count of at least 1, written without a leading zero.
		assertTrue(un.matches("(?s).*tests [1-9]\\d* regions in a graph.*"));
		// a refused region ending at its source's last position is reported and saved for replay
		File uc = write(dir, "uc.txt", "#{s1=4, s2=10}\n(s1,s2,((2-3),(0-1)))\n#test: s1,s2 ((0-3),(5-9))\n"), err = new File("error.out");
		// Removes any error.out left in the working directory, so the check reads only this run's
		// output.
		err.delete();
		// Requires exactly RuntimeException, not a subclass.
		assertEquals(RuntimeException.class, assertThrows(RuntimeException.class, () -> out(() -> PORegionGraphStaticTests.main(new String[] {"-uc", uc.toString()}))).getClass());
		assertTrue(java.nio.file.Files.readString(err.toPath()).contains("#test: s1,s2 ((0-3),(5-9))"));
		err.delete();
	}
}
