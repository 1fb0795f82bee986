/*
 * Writes a small ontology in OBO text and checks how OboReader builds element trees from it, finds
 * lowest common ancestors and ancestry, and extracts subtrees. It also checks that writing through
 * a DAG with OboWriter and reading back keeps names, parents, comments and relationships. byId
 * flattens the trees under every root into a map by id, so the checks can address terms directly.
 * WriteOboSubPart runs in a child JVM, and its output file is parsed back.
 */
package lmu.utils.obo;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.dag.DAG;

/** OboReader, OboWriter and WriteOboSubPart on a small ontology the test writes. */
class OboTest {
	@TempDir Path dir;

	/**
	 * T:4 has two parents, T:2 through is_a and T:3 through a part_of relationship; T:9 is
	 * unrelated to the rest and has an unknown tag, foo; a Typedef closes the text.
	 */
	static final String OBO = "format-version: 1.2\n\n"
			+ "[Term]\nid: T:1\nname: top\n\n"
			+ "[Term]\nid: T:2\nname: left\nis_a: T:1 ! top\ncomment: a comment\n\n"
			+ "[Term]\nid: T:3\nname: right\nis_a: T:1\n\n"
			+ "[Term]\nid: T:4\nname: bottom\nis_a: T:2\nrelationship: part_of T:3\n\n"
			+ "[Term]\nid: T:9\nname: other\nfoo: bar\n\n"
			+ "[Typedef]\nid: part_of\nname: part of\n";

	/**
	 * An element reached from several roots or parents still gives one map entry for its id.
	 */
	static Map<String, OboElement> byId(Collection<OboElement> roots) {
		Map<String, OboElement> m = new HashMap<>();
		for (OboElement r : roots) for (OboElement e : OboReader.getTreeElems(r)) m.put(e.getId(), e);
		return m;
	}

	@Test
	void oboReaderMainRootsLcaAndSubTree() throws Exception {
		File f = write(dir, "t.obo", OBO);
		String o = out(() -> OboReader.main(new String[]{"-obo", f.getPath()}));
		assertTrue(o.contains("got 3 roots"), o);
		assertTrue(o.contains("read from top") && o.contains("read from other"));

		Vector<OboElement> roots = new OboReader(f).readTree();
		Map<String, OboElement> m = byId(roots);
		// Subtracts the typedef if the reader included it, which leaves the five terms.
		assertEquals(5, m.size() - (m.containsKey("part_of") ? 1 : 0));
		assertEquals(OboElementType.TERM, m.get("T:4").getType());
		assertEquals("a comment", m.get("T:2").getEntries(OboField.COMMENT).get(0));
		assertEquals(2, m.get("T:4").parents.size()); // is_a and relationship
		assertEquals(List.of("T:2"), m.get("T:4").getEntries(OboField.IS_A)); // the relationship stays out of is_a
		assertSame(m.get("T:2"), OboReader.lca(m.get("T:4"), m.get("T:2")));
		assertSame(m.get("T:1"), OboReader.lca(m.get("T:2"), m.get("T:3")));
		// T:2 and T:9 have no common ancestor, so lca is null.
		assertNull(OboReader.lca(m.get("T:2"), m.get("T:9")));
		assertTrue(m.get("T:1").isAncestorOf(m.get("T:4")));
		// isAncestorOf counts a term as its own ancestor.
		assertTrue(m.get("T:9").isAncestorOf(m.get("T:9")));
		StringWriter ew = new StringWriter();
		m.get("T:9").write(new PrintWriter(ew));
		// The unknown tag is kept and written back out.
		assertTrue(ew.toString().contains("foo: bar"), ew.toString());

		StringWriter sw = new StringWriter();
		// Extracting for T:2 writes T:2 and its ancestor T:1 but neither its child T:4, its
		// sibling T:3, nor the other tree's T:9.
		OboReader.extractSubTree(f, new PrintWriter(sw), m.get("T:2"));
		String sub = sw.toString();
		assertTrue(sub.contains("id: T:1") && sub.contains("id: T:2"));
		assertFalse(sub.contains("id: T:3") || sub.contains("id: T:4") || sub.contains("id: T:9"));
		// The extracted text parses again into exactly those two terms.
		Map<String, OboElement> back = byId(new OboReader(new StringReader(sub)).readTree());
		assertEquals(Set.of("T:1", "T:2"), back.keySet());
		// a term whose parents are all missing is a root, kept with its subtree
		back = byId(new OboReader(new StringReader("[Term]\nid: T:5\nis_a: T:77\n\n[Term]\nid: T:6\nis_a: T:5\n")).readTree());
		assertEquals(Set.of("T:5", "T:6"), back.keySet());
		// a file of a single term gives that term
		back = byId(new OboReader(new StringReader("format-version: 1.2\n\n[Term]\nid: T:1\nname: top\n")).readTree());
		assertEquals(Set.of("T:1"), back.keySet());
	}

	@Test
	void oboWriterRoundTrip() throws Exception {
		// Appends T:5 with the same part_of relationship as T:4, so two terms check that
		// relationships survive; the last argument is null.
		DAG d = DAG.readFromObo("t", "t", write(dir, "t.obo", OBO + "\n[Term]\nid: T:5\nname: five\nis_a: T:1\nrelationship: part_of T:3\n"), null);
		File out = dir.resolve("w.obo").toFile();
		OboWriter.write(new BufferedWriter(new FileWriter(out)), d);
		Map<String, OboElement> m = byId(new OboReader(out).readTree());
		// Requires only the five original terms to be present, not exact equality.
		assertTrue(m.keySet().containsAll(Set.of("T:1", "T:2", "T:3", "T:4", "T:9")), m.keySet().toString());
		assertEquals("bottom", m.get("T:4").getName());
		assertEquals(Set.of(m.get("T:2"), m.get("T:3")), new HashSet<>(m.get("T:4").parents));
		assertEquals("a comment", m.get("T:2").getEntries(OboField.COMMENT).get(0));
		assertSame(m.get("T:1"), OboReader.lca(m.get("T:2"), m.get("T:3")));
		// Each relationship comes back as type and target, with the trailing comment text absent.
		for (String t : List.of("T:4", "T:5")) assertEquals(List.of("part_of T:3"), m.get(t).getEntries(OboField.RELATIONSHIP), t);
	}

	@Test
	void writeOboSubPart() throws Exception {
		// main, run from its start in a child JVM: writes left and everything under it
		File out = dir.resolve("out").toFile();
		out.mkdir();
		// -newRoot names the term by its name, left, not by its id; the result is written as
		// left.obo in the output directory.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				WriteOboSubPart.class.getName(), "-inObo", write(dir, "t.obo", OBO).getPath(), "-outdir", out.getPath(), "-newRoot", "left")
				.redirectErrorStream(true).start();
		String o = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		Set<String> ids = byId(new OboReader(new File(out, "left.obo")).readTree()).keySet();
		// The child's output is included in the failure message.
		assertTrue(ids.containsAll(Set.of("T:2", "T:4")), o + ids);
		// The subpart starts at the new root: T:2 and its descendant T:4 are in, its parent T:1
		// and the unrelated T:9 are out.
		assertFalse(ids.contains("T:1") || ids.contains("T:9"), ids.toString());
	}
}
