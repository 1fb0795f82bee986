/*
 * Uses the same TestDb connection and prefix scheme to store DataTables both by inserts and
 * through a bulk load dir. It also drives ExperimentDBInfos: experiments and conditions, saving
 * and reloading differential analyses and series, classifying an experiment in its DAG, and the
 * command-line tool's delete, cleanup and drop. table(shift) builds three rows with a tab inside a
 * label, a null label and a null p value, so the round trips cover tabs and nulls. shift changes
 * only the first fc, which tells analyses saved from different shifts apart.
 */
package lmu.utils.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DataTable;
import lmu.utils.DbConnection;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Tuple;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;
import lmu.utils.experiment.DiffRegAnalysis;
import lmu.utils.experiment.DiffRegDataTableConfig;
import lmu.utils.experiment.DiffRegSeries;
import lmu.utils.experiment.ExperimentDBInfos;
import lmu.utils.experiment.ExperimentDBInfos.EXP_TYPE;

/** DataTable's database tables and the experiment store (ExperimentDBInfos calls and tool). */
class ExperimentDbTest {
	DbConnection db = TestDb.connect();
	String prefix = TestDb.prefix("exp");
	@TempDir
	Path tmp;
	/**
	 * Set by tests that create a store, so cleanup can drop it; a test that drops the tables
	 * itself sets it back to null.
	 */
	ExperimentDBInfos edb;

	@AfterEach
	void cleanup() {
		if (edb != null)
			edb.drop(); // also drops the data, dag and mapping tables under generated prefixes
		TestDb.dropAll(db, prefix);
	}

	static DataTable table(double shift) {
		// Column names follow the tuples in order; entity is the first value of each tuple.
		return DataTable.buildFromTuples(ObjectGetter.toVector(new Tuple(1, "g\tone", 1.5 + shift, 0.01, 2.0, 1.0),
				new Tuple(2, null, -0.5, 0.5, 1.0, 2.0), new Tuple(3, "g3", 0.0, null, 3.0, 3.0)), "entity", "label", "fc", "p", "m1", "m2");
	}

	@Test
	void dataTableRoundTrip() throws Exception {
		DataTable t = table(0);
		// A null load dir stores by insert; the second call loads through a temp file.
		t.saveToDb(db.getConnection(), prefix + "ins", null);
		t.saveToDb(db.getConnection(), prefix + "bulk", TestDb.loadDir(tmp));
		for (String p : Arrays.asList(prefix + "ins", prefix + "bulk")) {
			DataTable r = DataTable.readFromDb(db.getConnection(), p);
			for (String h : Arrays.asList("entity", "label", "fc", "p", "m1", "m2"))
				assertEquals(t.getColumn(h, false), r.getColumn(h, false), p + " " + h);
			DataTable.dropTables(db.getConnection(), p);
			// Once the tables are dropped, reading throws SQLException.
			assertThrows(SQLException.class, () -> DataTable.readFromDb(db.getConnection(), p));
		}
	}

	DiffRegDataTableConfig config(double shift) {
		// Names the entity, fc, p and the two measurement columns, with m1 and m2 as the
		// replicates of each side; the rest is passed as given.
		return new DiffRegDataTableConfig(table(shift), "entity", "fc", "p", "m1", "m2", ObjectGetter.toVector("m1"), ObjectGetter.toVector("m2"), null, "Gene", "genes");
	}

	@Test
	void experimentsAnalysesAndSeries() throws Exception {
		edb = new ExperimentDBInfos(db, prefix, TestDb.loadDir(tmp));
		int eid = edb.insertExperiment("exp1", "first", null, "array", "desc", "yeast", 4932, "log", 2, 4, new Element("config"));
		// A second experiment with the same name throws.
		assertThrows(RuntimeException.class, () -> edb.insertExperiment("exp1", "first", null, "a", "d", "o", 1, "v", 1, 1, new Element("c")));
		edb.insertExperiment("exp2", "other", null, "seq", "d2", "human", 9606, "log", 2, 2, new Element("config"));
		edb.addCondition(eid, "wt", "wild type", 2);
		edb.addCondition(eid, "ko", "knock out", 2);
		// Filtering on 4932 finds only exp1, while null returns both.
		assertEquals(Arrays.asList("exp1"), ObjectGetter.map(edb.getExperiments(4932), e -> e.name));
		assertEquals(2, edb.getExperiments(null).size());

		int did = edb.saveDiffReg(eid, "wt", "ko", config(0), false);
		DiffRegAnalysis dr = edb.loadDiffReg(did);
		assertEquals("exp1", dr.experiment_name);
		// The condition descriptions come from addCondition, joined to the analysis by the names
		// wt and ko.
		assertEquals("wild type", dr.cond_description1);
		assertEquals(Arrays.asList("m1"), dr.rep1_fields);
		assertEquals(table(0).getColumn("fc", false), dr.data.getColumn("fc", false));
		assertEquals(did, edb.getDiffRegByName("wt", "ko", "exp1").dbid);

		DiffRegSeries s = new DiffRegSeries("exp1", "desc", "time", "time course", "yeast", 4932,
				ObjectGetter.toVector(config(1), config(2)), ObjectGetter.toVector(Pair.create("wt", "ko"), Pair.create("ko", "wt")),
				ObjectGetter.toVector("1h", "2h"), ObjectGetter.toVector(1.0, 2.0));
		int sid = edb.saveSeries(eid, s);
		DiffRegSeries back = edb.loadSeries(sid);
		assertEquals(Arrays.asList("1h", "2h"), back.labels);
		assertEquals(Arrays.asList(1.0, 2.0), back.xvalues);
		// The second config was built with shift 2, so its fc column must equal table(2)'s.
		assertEquals(table(2).getColumn("fc", false), back.diffregs.get(1).data.getColumn("fc", false));
		assertEquals(Arrays.asList(did), edb.getExperimentInfo(eid).getDiffRegs()); // series analyses are not listed
		assertEquals("time", edb.getDAGEntry(sid, EXP_TYPE.SERIES).getName());

		// classification: the experiment goes under an extra node, the mapping follows on update
		DAGEntry yeast = edb.addNodeAndMapping(null, 0, "yeast experiments", "class:yeast", EXP_TYPE.EXPERIMENT);
		edb.classifyExperiment(eid, yeast, true);
		// The experiment DAG's mapper now lists eid under the new node.
		assertTrue(edb.getDAGMapper(EXP_TYPE.EXPERIMENT).getEntryIndecesVector(yeast.id, false).contains(eid));
	}

	@Test
	void toolDeletesCleansUpAndDrops() throws Exception {
		edb = new ExperimentDBInfos(db, prefix, null);
		int eid = edb.insertExperiment("exp1", "first", null, "array", "desc", "yeast", 4932, "log", 2, 4, new Element("config"));
		int did = edb.saveDiffReg(eid, "wt", "ko", config(0), false);
		String[] sql = { "-db", TestDb.name(), "-user", TestDb.user(), "-pw", TestDb.password(), "-host", TestDb.host(), "-port", "" + TestDb.port(),
				"-dbparam", "connectTimeout:10000", "-prefix", prefix };

		// One run creates the 9606 tax analysis, deletes the analysis and cleans up; a fresh
		// instance then checks the stored state.
		ExperimentDBInfos.main(concat(sql, "-taxid", "9606", "-analysis", "GO", "-delDiff", "" + did, "-cleanup"));
		ExperimentDBInfos after = new ExperimentDBInfos(db, prefix, null);
		assertNotNull(after.getTaxAnalysisHandler(9606));
		assertNotNull(after.getAnalysis("GO", "GO", "GO", 9606));
		assertNull(after.getDAGEntry(did, EXP_TYPE.DIFFREG), "cleanup removes the deleted analysis' node");
		assertNotNull(after.getDAGEntry(eid, EXP_TYPE.EXPERIMENT));
		assertTrue(after.getExperimentInfo(eid).getDiffRegs().isEmpty());

		ExperimentDBInfos.main(concat(sql, "-drop"));
		// Cleared so cleanup does not drop the tables a second time.
		edb = null;
		// isEmpty fills the query like String.format; no table with the prefix may remain.
		assertTrue(db.isEmpty("show tables like '%s%%'", prefix));
	}

	@Test
	void analysesAfterClear() throws Exception {
		edb = new ExperimentDBInfos(db, prefix, null);
		edb.createAnalysis("GO", "GO", 9606);
		// without create an unknown analysis DAG is not made
		assertThrows(RuntimeException.class, () -> edb.getExperimentAnalysis(new DAG("unknown", "none"), 9606, false));
		// The analysis is created again after clear, on the same tables.
		edb.clear();
		edb.createAnalysis("GO", "GO", 9606);
		// a new instance on the same tables finds the analysis created after clearing
		ExperimentDBInfos after = new ExperimentDBInfos(db, prefix, null);
		assertNotNull(after.getTaxAnalysisHandler(9606));
		assertNotNull(after.getAnalysis("GO", "GO", ExperimentDBInfos.ANALYSIS_MAPPING_SRC, 9606));
	}

	static String[] concat(String[] a, String... b) {
		// Copies a, then appends b after it.
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
