/*
 * Runs against the live database that TestDb provides, with every table under a prefix taken per
 * test instance. It checks that a small DAG saved to tables reads back both fully in memory and in
 * per-lookup SQL mode, by direct and bulk load and through DAG's main. It also checks that
 * DAGHandlerDB creates, lists and deletes DAGs, and that mappings stored by DAGMappingHandlerDB
 * answer index, annotated-entry and ancestor queries. cleanup drops everything under the prefix
 * after each test, even a failed one.
 */
package lmu.utils.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DbConnection;
import lmu.utils.UPair;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DAGEntryMapper;
import lmu.utils.dag.DAGHandlerDB;
import lmu.utils.dag.DAGMappingHandlerDB;
import lmu.utils.dag.DBBasedDAGEntryMapper;

/** DAG tables: DAG.saveToDb / DAG(con, ..), DAGHandlerDB, DAGMappingHandlerDB and DBBasedDAGEntryMapper. */
class DagStoreTest {
	/**
	 * Field initializers run for each test instance, so every test connects and gets its prefix
	 * anew.
	 */
	DbConnection db = TestDb.connect();
	String prefix = TestDb.prefix("dag");
	@TempDir
	Path tmp;

	@AfterEach
	void cleanup() {
		// dag and mapping tables get generated prefixes: drop them through the registries' rows first
		TestDb.dropAll(db, prefix);
	}

	/** A -> B -> C, A -> C */
	static DAG smallDag(String name) {
		DAG dag = new DAG(name, "test");
		// Only A is added with the root flag; the edges are added afterwards, and A→C gives C two
		// parents.
		DAGEntry a = dag.addDAGEntry(true, "A", "T:1");
		DAGEntry b = dag.addDAGEntry(false, "B", "T:2");
		DAGEntry c = dag.addDAGEntry(false, "C", "T:3");
		a.addChild(b);
		b.addChild(c);
		a.addChild(c);
		// alt_names are what getBySynonyme finds after the reload.
		b.alt_names.addAll(Arrays.asList("bee", "b2"));
		c.alt_names.add("cee");
		return dag;
	}

	static Set<String> names(Iterable<DAGEntry> es) {
		Set<String> s = new HashSet<>();
		es.forEach(e -> s.add(e.getName()));
		return s;
	}

	void checkReadBack(String p) {
		DAG mem = new DAG(db, p, true); // entries loaded into memory
		assertEquals("test", mem.provider);
		assertEquals(3, mem.getNumEntries());
		// C's parents come from the two edges, A→C and B→C.
		assertEquals(Set.of("A", "B"), names(mem.getByTerm("T:3").getParents()));
		assertEquals(Set.of("B", "C"), names(mem.getByName("A").getChildren()));
		assertEquals(Set.of("A"), names(mem.getRoot().getChildren()));

		// Lookups query the table; an unknown name gives null rather than an exception.
		DAG sql = new DAG(db, p, false); // lookups go to the table
		assertTrue(sql.isInDbLookupMode());
		assertEquals(3, sql.getNumEntries());
		assertEquals("T:2", sql.getByName("B").getTerm());
		assertEquals("C", sql.getByTerm("T:3").getName());
		assertNull(sql.getByName("nope"));
		assertEquals(Set.of("B"), names(sql.getBySynonyme("b2", false)));
		assertEquals(Set.of("C"), names(sql.getBySynonyme("cee", false)));
	}

	@Test
	void saveToDbWithAndWithoutLoadDir() throws Exception {
		// saveToDb returns the prefix the DAG was stored under, which is used to open it again.
		String p1 = smallDag("direct").saveToDb(db.getConnection(), prefix + "a_");
		checkReadBack(p1);
		File load = TestDb.loadDir(tmp);
		// With a load dir the rows go through a temp file there, which is gone after the load.
		String p2 = smallDag("bulk").saveToDb(db.getConnection(), prefix + "b_", load);
		checkReadBack(p2);
		assertEquals(0, load.list().length, "temp file removed after the load");
		assertEquals("bulk", new DAG(db, p2, true).name);
		// Nothing is stored under c_, so opening it throws.
		assertThrows(RuntimeException.class, () -> new DAG(db, prefix + "c_", true));
		// dag.DAG main: -name replaces the XML's, the dag is saved under -prefix in the given database
		File xml = lmu.utils.TestIO.write(tmp, "d.xml", "<dag name=\"x\" provider=\"test\"/>");
		// The connection options come from TestDb, so the tool writes into the same database the
		// assertion reads.
		DAG.main(new String[]{"-fromxml", xml.getPath(), "-toxml", tmp.resolve("o.xml").toString(), "-name", "cli", "-prefix", prefix + "d_",
				"-host", TestDb.host(), "-port", "" + TestDb.port(), "-db", TestDb.name(), "-user", TestDb.user(), "-pw", TestDb.password()});
		assertEquals("cli", new DAG(db, prefix + "d_", true).name);
	}

	@Test
	void handlerRegistry() {
		// null: no load dir, so rows are inserted one by one.
		DAGHandlerDB h = new DAGHandlerDB(db, prefix, null);
		try {
			DAG empty = h.createDAG("empty", "test", true);
			assertEquals(0, empty.getNumEntries());
			h.saveDAG(smallDag("small"));
			assertTrue(h.doesDAGExists("small", "test"));
			DAG got = h.getDAG("small", "test", true);
			assertEquals(Set.of("A", "B", "C"), names(got.getEntries()));
			// A null name or provider leaves that field unfiltered.
			assertEquals(Set.of(UPair.createU("empty", "test"), UPair.createU("small", "test")), new HashSet<>(h.getDags(null, "test")));
			assertEquals(Arrays.asList(UPair.createU("small", "test")), h.getDags("small", null));
			assertThrows(RuntimeException.class, () -> h.getDAG("other", "test", true));
			// Deleting removes both the registry row and the DAG's own table.
			h.deleteDAG(got);
			assertFalse(h.doesDAGExists("small", "test"));
			assertFalse(DAG.dagTableExists(db.getConnection(), got.getPrefix()));
		} finally {
			// In finally, so the registry tables go even when an assertion fails.
			h.drop();
		}
	}

	@Test
	void mappingsWithBatchesAndCache() throws Exception {
		DAGHandlerDB h = new DAGHandlerDB(db, prefix, null);
		DAGMappingHandlerDB mh = new DAGMappingHandlerDB(db, prefix, TestDb.loadDir(tmp));
		try {
			h.saveDAG(smallDag("m"));
			DAG dag = h.getDAG("m", "test", true);
			Vector<String> genes = new Vector<>(Arrays.asList("g0", "g1", "g2"));
			DAGEntryMapper<String> mem = new DAGEntryMapper<>(dag, "genes", genes, false);
			mem.addMapping("g0", dag.getByName("C"));
			mem.addMapping("g1", dag.getByName("B"));
			// Stores the in-memory mapping and returns a mapper backed by the stored rows.
			DBBasedDAGEntryMapper<String> m = mh.saveMapping(mem); // bulk load through the load dir
			int a = dag.getByName("A").id, b = dag.getByName("B").id, c = dag.getByName("C").id;
			// Results are gene indices. Non-direct, A gets 0 (g0 via C) and 1 (g1 via B);
			// directly, C holds only 0 and A nothing.
			assertEquals(Arrays.asList(0, 1), m.getEntryIndecesVector(a, false));
			assertEquals(Arrays.asList(0), m.getEntryIndecesVector(c, true));
			assertEquals(Arrays.asList(), m.getEntryIndecesVector(a, true));
			assertEquals(Set.of(b, c), m.getAnnotatedDAGEntries(true).stream().map(e -> e.id).collect(Collectors.toSet()));
			// Bounds 2,2 keep A and B, each with g0 and g1 (B gets g0 through C), while C has only
			// g0.
			assertEquals(Set.of(a, b), m.getAnnotatedDAGEntries(false, 2, 2).stream().map(e -> e.id).collect(Collectors.toSet())); // C has one gene
			DBBasedDAGEntryMapper<String> named = mh.getMapping(dag, "genes", false, genes);
			assertEquals(Set.of("A", "B", "C"), names(() -> named.getDAGEntries("g0", false))); // the root row is skipped

			assertEquals(Arrays.asList(0, 1), mh.createMapping(dag, "genes").getEntryIndecesVector(a, false)); // opens the stored one
			// rows added one at a time (no batch file) reach the ascendants too
			DBBasedDAGEntryMapper<String> again = mh.getMapping(dag, "genes");
			// Adds by gene index and entry id.
			again.addMapping(2, a);
			again.addMapping(2, b); // (A, g2) is now stored both as direct and not
			assertEquals(Arrays.asList(0, 1, 2), again.getEntryIndecesVector(a, false));
			// -1 is passed as given; the third index listed is 2.
			assertEquals(Arrays.asList(2), again.getEntryIndecesVector(-1, false).subList(2, 3));
			again.loadFully();
			assertEquals(Set.of(a, b, c), again.getAnnotatedDAGEntries(false).stream().map(e -> e.id).collect(Collectors.toSet()));
			// After loadFully, bounds 3,3 keep A and B, each now with g0, g1 and g2, while C still
			// has only g0.
			assertEquals(Set.of(a, b), again.getAnnotatedDAGEntries(false, 3, 3).stream().map(e -> e.id).collect(Collectors.toSet()));
			// g1 is mapped directly only to B.
			assertEquals(Set.of("B"), names(() -> again.getDAGEntries(1, true)));
			assertEquals(Set.of(UPair.createU("m", "test")), mh.getDAGMappings().keySet());
			assertThrows(RuntimeException.class, () -> mh.getMapping(dag, "other"));
		} finally {
			mh.drop();
			// The mapping handler is dropped before the DAG handler it was used with.
			h.drop();
		}
	}
}
