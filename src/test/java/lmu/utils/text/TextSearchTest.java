/*
 * Tests the text-search tools in two ways: AhoCorasick and PatriciaTree each run their main in a
 * child JVM on a scripted stdin, with checks on the printed hits, and are also driven through
 * their APIs. SearchText is checked for how it collapses separators. SuffixArray, its BWT and
 * SuffixTree are compared with brute-force scans over many short substrings.
 */
package lmu.utils.text;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lmu.utils.SuffixArray;
import lmu.utils.SuffixTree;
import lmu.utils.tuple.Tuple3;

class TextSearchTest {

	/** runs a tool main in a child JVM with the given stdin and returns what it printed */
	static String runMain(Class<?> tool, String stdin) throws Exception {
		// The child uses the running JVM's java binary and classpath, and stderr is dropped, so
		// only stdout is returned.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), tool.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Closing stdin after the write gives the tool end of input, so a tool that reads to the
		// end can finish.
		try (OutputStream in = p.getOutputStream()) {
			in.write(stdin.getBytes());
		}
		// Output is read to the end before waitFor, so a full pipe cannot block the child while
		// the test waits.
		String out = new String(p.getInputStream().readAllBytes());
		// The test fails if the child has not exited within 60 seconds.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	static final String DICT = "heat shock protein\nheat\nprotein kinase\nHeat-Shock  protein\n";
	static final String TEXT = "The heat shock protein and a protein kinase, heated.";

	@Test
	void ahoCorasickMainAddAndSearch() throws Exception {
		String out = runMain(AhoCorasick.class, DICT + "TSEARCH\n" + TEXT + "\nSEARCH\nheat shock\nkinase\n");
		assertTrue(out.contains("add heat shock protein to a new set!"));
		assertTrue(out.contains("add Heat-Shock  protein to already defined set"));
		// Positions are start and exclusive end: "The " puts the key at index 4, and its 18 chars
		// end at 22; "protein kinase" spans 29 to 43.
		assertTrue(out.contains("HIT: heat shock protein (4-22)"));
		assertTrue(out.contains("HIT: protein kinase (29-43)"));
		assertFalse(out.contains("HIT: heat ("), "longest match wins, 'heated' is no word hit");
		// "heat shock" finds the key "heat"; "kinase" is no key start
		assertEquals(1, out.split("NO HIT!", -1).length - 1);

		AhoCorasick<String> ac = new AhoCorasick<String>();
		ac.add("protein kinase", "PK");
		// The lookup ignores case and repeated spaces and yields an iterator over the stored
		// values.
		assertEquals("PK", ac.get("Protein   KINASE").next());
		assertNull(ac.get("protein"));
		assertTrue(ac.contains("protein kinase"));
		ac.add("heat shock", "HS");
		ac.add("heat", "H");
		assertEquals(new HashSet<>(List.of("protein kinase", "heat shock", "heat")), new HashSet<>(ac.getKeys()));

		// after the longer key fails, the search goes on at the next word it ran over
		AhoCorasick<String> tc = new AhoCorasick<String>();
		tc.add("t cell receptor", "TCR");
		tc.add("tnf", "TNF");
		List<String> found = new ArrayList<String>();
		// The callback gets the source, the start, the length and the values; "tnf" starts at
		// index 2 and has length 3.
		tc.find("t tnf", 0, (src, pos, len, o) -> found.add(o.next() + "@" + pos + "+" + len));
		assertEquals(List.of("TNF@2+3"), found);
	}

	@Test
	void patriciaTreeMainAndTextFind() throws Exception {
		String out = runMain(PatriciaTree.class, DICT + "TSEARCH\n" + TEXT + "\nADDNOWORD\nhh\nprint\nSEARCH\nheat shock protein\nkinase\n");
		// In this tool's TSEARCH line the last two fields are the start (4) and the length (18),
		// not an end position.
		assertTrue(out.contains("tmp\tnull\t" + TEXT + "\t4\t18\n"), out); // TSEARCH prints its hits
		assertTrue(out.contains("<$::hh hh: 1/0"), out); // an in-word key
		assertTrue(out.contains("got 1 hits!"));
		assertTrue(out.contains("NO HIT!"));

		PatriciaTree pt = new PatriciaTree();
		pt.add("heat shock protein", "HSP");
		pt.add("protein kinase", "PK");
		pt.add("heat", "H");
		List<String> hits = new ArrayList<String>();
		for (PatriciaTree.HitInfo h : pt.find(TEXT))
			hits.add(h.entry + ":" + h.getMatchedText());
		Collections.sort(hits);
		assertTrue(hits.contains("HSP:heat shock protein"), hits.toString());
		assertTrue(hits.contains("PK:protein kinase"), hits.toString());
		// Only "HSP" and "PK" hits are accepted; "heat" inside "heated" must not be reported.
		assertFalse(hits.contains("H:heat"), "heated is no word hit: " + hits);
		assertTrue(pt.lookUp("Heat  shock protein").contains("HSP"));
		assertNull(pt.lookUp("heat shock"));
		pt.add("heat shock", "HS");
		Vector<String> keys = pt.getKeys();
		Collections.sort(keys);
		assertEquals(List.of("heat", "heat shock", "heat shock protein", "protein kinase"), keys);
		// With within-match handling on, the lookup also returns the values of the shorter key
		// "heat" found inside the query.
		pt.setWithinMatchHandling(true);
		assertEquals(Set.of("HS", "H"), pt.lookUp("heat shock"));
		pt.setWithinMatchHandling(false); // the node of the longer key keeps its own handlers
		assertEquals(Set.of("HS"), pt.lookUp("heat shock"));
		// a second handler per key makes all keys ambiguous; they are reported with their full text
		for (String k : keys)
			pt.add(k, k);
		Set<String> ambig = new HashSet<String>();
		// The second tuple field holds each ambiguous key's full text.
		for (Tuple3<Integer, String, Set> t : pt.getSortedAmbigs())
			ambig.add(t.get1());
		assertEquals(new HashSet<>(keys), ambig);

		// after the longer key fails, the search goes on at the next word it ran over
		PatriciaTree tc = new PatriciaTree();
		tc.add("t cell receptor", "TCR");
		tc.add("tnf", "TNF");
		Vector<PatriciaTree.HitInfo> tnf = tc.find("t tnf");
		assertEquals(1, tnf.size());
		assertEquals("TNF:tnf", tnf.get(0).entry + ":" + tnf.get(0).getMatchedText());
	}

	@Test
	void searchTextCollapsesSeparators() {
		// Each run of non-letters becomes one space, so "--", the double space and the final "!"
		// each yield one space.
		SearchText st = new SearchText("a--b  c!", 0);
		StringBuilder sb = new StringBuilder();
		while (!st.end()) {
			sb.append(st.getChar());
			st.inc();
		}
		assertEquals("a b c ", sb.toString());
		// Read backward from index 4 ('c'): ", " collapses to one space, then "b" and "a".
		SearchText rev = new SearchText("ab, c", 4, true);
		StringBuilder rb = new StringBuilder();
		while (!rev.end()) {
			rb.append(rev.getChar());
			rev.inc();
		}
		assertEquals("c ba", rb.toString());
	}

	static List<Integer> bruteForce(String s, String q) {
		List<Integer> l = new ArrayList<Integer>();
		// Searching again from i + 1 also counts overlapping occurrences.
		for (int i = s.indexOf(q); i >= 0; i = s.indexOf(q, i + 1))
			l.add(i);
		return l;
	}

	/**
	 * Hit lists are not in text order, so they are sorted before comparison.
	 */
	static List<Integer> sorted(Vector<Integer> v) {
		List<Integer> l = new ArrayList<Integer>(v);
		Collections.sort(l);
		return l;
	}

	@Test
	void suffixArraySearchAndBwt() {
		String s = "abracadabra abracadabra cadabra";
		SuffixArray sa = new SuffixArray(s);
		sa.calcMidPoints();
		// "abra" occurs at 0, 7, 12, 19 and 27, counting the spaces between the words.
		assertEquals(List.of(0, 7, 12, 19, 27), sorted(sa.getHitPoslist("abra")));
		assertEquals(5, sa.getNumHits("abra"));
		assertNull(sa.search("abrax"));
		assertEquals(0, sa.getNumHits("zz"));
		SuffixArray.BWT bwt = sa.getBWT();
		assertEquals(List.of(4, 16, 24), sorted(bwt.search("cad")));
		assertTrue(bwt.search("dac").isEmpty());
		// Every substring of up to 5 chars, spaces included, must give the same positions in all
		// three searches.
		for (int i = 0; i < s.length(); i++)
			for (int j = i + 1; j <= Math.min(s.length(), i + 5); j++) {
				String q = s.substring(i, j);
				assertEquals(bruteForce(s, q), sorted(sa.getHitPoslist(q)), q);
				assertEquals(bruteForce(s, q), sorted(bwt.search(q)), q);
			}
	}

	@Test
	void suffixTreeLongestCommonPrefix() {
		String s = "mississippi";
		SuffixTree st = new SuffixTree(s);
		// "iss" is the longest prefix of "issa" found in "mississippi", so the result is 3.
		assertEquals(3, st.max_cp("issa"));
		assertEquals(0, st.max_cp("x"));
		for (String q : new String[] { "ssi", "sip", "ississippi", "pp", "issipx", "mist" }) {
			// bf ends up as the longest prefix of q that matches starting at any position of s.
			int bf = 0;
			for (int i = 0; i < s.length(); i++) {
				int k = 0;
				while (k < q.length() && i + k < s.length() && s.charAt(i + k) == q.charAt(k))
					k++;
				bf = Math.max(bf, k);
			}
			assertEquals(bf, st.max_cp(q), q);
		}
	}
}
