/*
 * Builds a nine-term ontology as OBO text, with three roots each heading a two-step is_a chain,
 * plus a small tab-separated annotation file. It checks DAG parsing, the XML round trip, lookups
 * by term, name, name path and synonym, and copying a sub-DAG. It also covers the three mapper
 * kinds, MultiDAGQuery set expressions, the two overlap calculators, and the text printed by
 * DAGTest's main. Every file is written into the per-test temp dir with TestIO.write. go(root)
 * reads only the subtree under the named root, so bp and mf are separate three-entry DAGs.
 */
package lmu.utils.dag;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

/** DAG, the entry mappers, MultiDAGQuery, the overlap calculators and dag/test/DAGTest on a small GO-like ontology. */
class DagTest {
	/**
	 * JUnit injects a new directory before each test.
	 */
	@TempDir Path dir;

	/**
	 * The chains are GO:1→2→3, GO:10→11→12 and GO:20→21→22; GO:3 carries a def and GO:22 an EXACT
	 * synonym.
	 */
	static final String OBO = "format-version: 1.2\n\n"
			+ "[Term]\nid: GO:1\nname: biological_process\n\n"
			+ "[Term]\nid: GO:2\nname: response to stress\nis_a: GO:1\n\n"
			+ "[Term]\nid: GO:3\nname: response to heat\nis_a: GO:2\ndef: \"hot\" []\n\n"
			+ "[Term]\nid: GO:10\nname: molecular_function\n\n"
			+ "[Term]\nid: GO:11\nname: binding\nis_a: GO:10\n\n"
			+ "[Term]\nid: GO:12\nname: amide binding\nis_a: GO:11\n\n"
			+ "[Term]\nid: GO:20\nname: cellular_component\n\n"
			+ "[Term]\nid: GO:21\nname: macromolecular complex\nis_a: GO:20\n\n"
			+ "[Term]\nid: GO:22\nname: protein complex\nis_a: GO:21\nsynonym: \"protein containing complex\" EXACT []\n";
	/** GAF-style: column 2 gene, column 4 term; g2 is in stress, binding and amide binding */
	static final String GAF = "!gaf\n" + "DB\tx\tg1\t\tGO:3\n" + "DB\tx\tg1\t\tGO:11\n" + "DB\tx\tg2\t\tGO:2\n"
			+ "DB\tx\tg2\t\tGO:12\n" + "DB\tx\tg3\t\tGO:11\n" + "DB\tx\tg3\t\tGO:2\n" + "DB\tx\tg3\t\tGO:22\n" + "DB\tx\tg4\t\tGO:21\n";

	@Test
	void dagOboToXmlAndBackAndLookups() throws Exception {
		File xml = dir.resolve("d.xml").toFile(), xml2 = dir.resolve("d2.xml").toFile();
		// The first call converts OBO to XML, and the second reads that XML and writes it again.
		// Equal texts show the written form is stable under a read and write.
		DAG.main(new String[]{"-obo", write(dir, "go.obo", OBO).getPath(), "-toxml", xml.getPath(), "-name", "go", "-provider", "p"});
		DAG.main(new String[]{"-fromxml", xml.getPath(), "-toxml", xml2.getPath()});
		assertEquals(Files.readString(xml.toPath()), Files.readString(xml2.toPath()));
		DAG d = DAG.readFromXML(xml2);
		assertEquals("go/p", d.name + "/" + d.provider);
		assertEquals(9, d.getSize());
		// 9 terms in all, and the DAG's own root sits above the three top-level terms.
		assertEquals(3, d.getRoot().getChildren().size());
		DAGEntry heat = d.getByTerm("GO:3");
		assertEquals("response to heat", heat.getName());
		// The def value is kept verbatim, quotes and trailing brackets included.
		assertEquals("\"hot\" []", heat.description);
		assertSame(heat, d.getByName("response to heat"));
		// getByNamePath walks names from a top-level term down; any missing step gives null.
		assertSame(heat, d.getByNamePath(false, "biological_process", "response to stress", "response to heat"));
		assertNull(d.getByNamePath(false, "biological_process", "nothing"));
		// The synonym is matched by its quoted text alone, without the EXACT tag and brackets.
		assertEquals(Set.of(d.getByTerm("GO:22")), d.getBySynonyme("protein containing complex", false));
		assertTrue(heat.isDescendantOf(d.getByTerm("GO:1")));

		// With true a missing step is created, here "new" under biological_process.
		DAGEntry made = d.getByPath(true, List.of("biological_process", "new"));
		assertSame(d.getByTerm("GO:1"), ObjectGetter.first(made.getParents()));

		// the slim DAG is refused on purpose by its author
		RuntimeException ex = assertThrows(RuntimeException.class, () -> DAG.createSlimDAG("s", "s", xml, new HashSet<>()));
		assertTrue(ex.getMessage().contains("incorrect"));
	}

	@Test
	void copySubDAG() throws Exception {
		// The last argument limits reading to the molecular_function subtree: GO:10, 11 and 12, so
		// size 3.
		DAG src = DAG.readFromObo("go", "go", write(dir, "go.obo", OBO), "molecular_function");
		assertEquals(3, src.getSize());
		DAG dst = new DAG("copy", "t");
		DAGEntry top = dst.addDAGEntry(true, "top", "T:0");
		// The copy brings GO:11 and its descendant under top as new entries, so dst holds top,
		// binding and amide binding, and src keeps its own GO:12.
		DAGEntry c = dst.copySubDAG(top, src.getByTerm("GO:11"));
		assertEquals("binding", c.getName());
		assertSame(top, ObjectGetter.first(c.getParents()));
		assertEquals("amide binding", ObjectGetter.first(c.getChildren()).getName());
		assertEquals(3, dst.getSize());
		assertNotSame(src.getByTerm("GO:12"), dst.getByTerm("GO:12"));
		DAGEntry amide = dst.getByTerm("GO:12");
		// amide now has two parents, c and top. After makeRoot both parents have dropped it: amide
		// has no parents and top is back to just c.
		top.addChild(amide);
		amide.makeRoot(); // two parents
		assertEquals(Set.of(), amide.getParents());
		assertEquals(Set.of(c), top.getChildren());
	}

	/**
	 * Rewrites go.obo in the temp dir and reads only the subtree under root, using root also as
	 * the DAG name.
	 */
	DAG go(String root) throws IOException { return DAG.readFromObo(root, "go", write(dir, "go.obo", OBO), root); }

	@Test
	void mappersQueryAndOverlaps() throws Exception {
		DAG bp = go("biological_process"), mf = go("molecular_function");
		Vector<String> genes = new Vector<>(List.of("g1", "g2", "g3"));
		DAGEntryMapper<String> mbp = new DAGEntryMapper<>(bp, "m", genes, true);
		assertTrue(mbp.addMappingByTerm("g1", "GO:3", true));
		assertTrue(mbp.addMappingByName("g2", "response to stress", true));
		// GO:11 belongs to the mf DAG, so adding it to the bp mapper returns false and g3 stays
		// unmapped.
		assertFalse(mbp.addMappingByTerm("g3", "GO:11", true)); // not in this DAG
		// With false the mappings of descendants count: GO:1 gets g1 through GO:3 and g2 through
		// GO:2. With true only direct mappings count, and GO:1 has none.
		assertEquals(Set.of("g1", "g2"), new HashSet<>(mbp.getEntryVector(bp.getByTerm("GO:1"), false)));
		assertEquals(0, mbp.getEntryVector(bp.getByTerm("GO:1"), true).size());
		// The entries of g1 are its mapped term plus every ancestor: GO:3, 2 and 1.
		assertEquals(Set.of(bp.getByTerm("GO:3"), bp.getByTerm("GO:2"), bp.getByTerm("GO:1")), ObjectGetter.toSet(mbp.getDAGEntries("g1", false)));

		SparseDAGEntryMapper<String> smf = new SparseDAGEntryMapper<>(mf, "s");
		smf.addMapping("g1", mf.getByTerm("GO:11"));
		smf.addMapping("g2", mf.getByTerm("GO:12"));
		// Non-direct, GO:10 counts g1 (via 11) and g2 (via 12), so 2; directly GO:11 holds only
		// g1.
		assertEquals(2, smf.getNumEntities(mf.getByTerm("GO:10"), false));
		assertEquals(1, smf.getNumEntities(mf.getByTerm("GO:11"), true));
		assertEquals(Set.of("g1", "g2"), ObjectGetter.toSet(smf.getEntries(mf.getByTerm("GO:11"), false)));
		assertEquals(Set.of(mf.getByTerm("GO:11"), mf.getByTerm("GO:12")), new HashSet<>(smf.getAnnotatedDAGEntries(true)));

		DAGMappingBuilder<String> b = new DAGMappingBuilder<>(mf, "b");
		b.addMappingByTerm("GO:11", "g1");
		b.addMappingByName("amide binding", "g2");
		b.addMappingByTerm("GO:11", "g3");
		DAGEntryMapper bm = b.buildMapper();
		// buildMapper returns the same instance on a second call.
		assertSame(bm, b.buildMapper());
		assertEquals(Set.of("g1", "g2", "g3"), new HashSet<>(bm.getEntryVector(mf.getByTerm("GO:10"), false)));
		// A term the DAG lacks throws instead of being skipped.
		assertThrows(RuntimeException.class, () -> b.addMappingByTerm("GO:99", "g1"));

		// Numbers in an expression index the query arguments that follow it, not the mappers; each
		// entry is answered by the mapper built on its DAG.
		MultiDAGQuery q = new MultiDAGQuery();
		q.addMapper(mbp);
		q.addMapper(bm);
		// stress {g1,g2} ^ binding {g1,g2,g3} minus (amide binding {g2} + heat {g1}) = {}
		assertEquals(Set.of(), q.query("(0^1)-(2+3)", bp.getByTerm("GO:2"), mf.getByTerm("GO:11"), mf.getByTerm("GO:12"), bp.getByTerm("GO:3")));
		// With true the strings are terms: stress {g1,g2} ^ binding {g1,g2,g3} gives {g1,g2},
		// minus amide {g2} leaves {g1}.
		assertEquals(Set.of("g1"), q.query("(0^1)-2", true, "GO:2", "GO:11", "GO:12"));
		// With false the strings are names: binding {g1,g2,g3} minus stress {g1,g2} leaves {g3}.
		assertEquals(Set.of("g3"), q.query("1-0", false, "response to stress", "binding"));
		assertThrows(RuntimeException.class, () -> q.query("0", true, "GO:404"));

		// overlaps between the bp mapping and the mf mapping over the same genes
		DAGEntryMapper<String> mmf = new DAGEntryMapper<>(mf, "m", genes, true);
		mmf.addMappingByTerm("g1", "GO:12", true);
		mmf.addMappingByTerm("g2", "GO:11", true);
		DAGEntityOverlap<String> ov = new DAGEntityOverlap<>(mbp, mmf, true, false);
		// The null iterator and -1 are passed as given. Two pairs result: GO:3-GO:12 share g1 and
		// GO:2-GO:11 share g2, with no ancestor pairs.
		assertEquals(2, ov.calcOverlappingSets((Iterator<Integer>) null, -1));
		assertEquals(Set.of("GO:3-GO:12", "GO:2-GO:11"), pairs(ov.getOverlappingSets()));
		assertArrayEquals(new Object[]{"g1"}, ov.getOverlapingEntries(bp.getByTerm("GO:3"), mf.getByTerm("GO:12")));
		// g1 sits under GO:11 only through GO:12, and that pair still counts 0, so overlaps here
		// use direct mappings.
		assertEquals(0, ov.getNumOverlap(bp.getByTerm("GO:3"), mf.getByTerm("GO:11")));

		// g1 alone gives 3x3 = 9 ancestor pairs, and g2's four pairs, GO:2 and GO:1 with GO:11 and
		// GO:10, are already among them.
		LiftingDAGOverlapCalculator lift = new LiftingDAGOverlapCalculator(mbp, mmf, false);
		Set<String> lifted = pairs(lift.getOverlappingSets());
		// each direct pair is lifted to all ancestor pairs: GO:3,2,1 x GO:12,11,10 plus GO:2,1 x GO:11,10
		assertEquals(9, lifted.size());
		assertTrue(lifted.contains("GO:1-GO:10"));
		assertEquals(9, lift.getNumOverlaps());
		// GO:1 and GO:10 are reached by both g1 and g2, so 2.
		assertEquals(2, lift.getNumOverlap(bp.getByTerm("GO:1"), mf.getByTerm("GO:10")));

		// an entity added late keeps the earlier mappings and is found by the index map
		mmf.addEntryAndRecompile("g4");
		assertTrue(mmf.addMappingByTerm("g4", "GO:11", true));
		assertEquals(List.of("g1", "g2", "g4"), mmf.getEntryVector(mf.getByTerm("GO:10"), false));
	}

	/**
	 * Renders each pair as "term-term" so pair sets compare as strings.
	 */
	static Set<String> pairs(Iterator<Pair<DAGEntry, DAGEntry>> it) {
		Set<String> s = new HashSet<>();
		it.forEachRemaining(p -> s.add(p.getFirst().getTerm() + "-" + p.getSecond().getTerm()));
		return s;
	}

	@Test
	void dagTestMain() throws Exception {
		// out captures stdout only.
		String out = out(() -> lmu.utils.dag.test.DAGTest.main(new String[]{"-go", write(dir, "go.obo", OBO).getPath(), "-mapping", write(dir, "m.gaf", GAF).getPath()}));
		// The GAF lines hold genes g1 to g4 and 8 data lines below the "!" header.
		assertTrue(out.contains("read 4 genes and 8 mappings"), out);
		assertTrue(out.contains("total 8/8 mappings are loaded"), out);
		// (stress ^ binding) - (amide binding + (protein complex - macromolecular complex)) = {g1,g3} - {g2}
		assertTrue(out.matches("(?s).*result \\(2\\): \\[g[13], g[13]\\].*"), out);
	}
}
