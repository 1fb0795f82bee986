/*
 * Tests the differential-regulation table configuration and the joining of two analyses. A
 * DiffRegDataTableConfig names a DataTable's entity, fold-change, p-value and two raw value
 * columns, and its getters return per-entity maps. initDiffRegAnalysis joins two analyses on
 * entity id and recomputes the fold change with an FcCalculator.
 */
package lmu.utils.experiment;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;

class DiffRegTest {
	@TempDir
	File dir;

	DataTable table(String name, String content) throws Exception {
		return DataTable.readFile(write(dir, name, content));
	}

	@Test
	void configSelectsEntitiesAndValues() throws Exception {
		// Entity 3 has p 0.01, entity 1 has 0.5 and entity 2 has 0.001. Columns a1 and a2 hold the
		// raw per-condition values.
		DataTable t = table("a.tsv", "id\tfc\tp\ta1\ta2\n3\t1.5\t0.01\t7\t3\n1\t-2.0\t0.5\t1\t7\n2\t0.5\t0.001\t3\t1\n");
		DiffRegDataTableConfig c = new DiffRegDataTableConfig(t, "id", "fc", "p", "a1", "a2");
		assertTrue(c.hasRawData() && c.hasPval());
		// Entities 2 and 3 pass p < 0.05 and come back as 2, 3, although the file lists 3 first.
		// The check after it shows the table keeps all three rows.
		assertEquals(Arrays.asList(2, 3), c.getEntities("${p} < 0.05"));
		assertEquals(3, t.getFilteredSize());
		assertEquals(ObjectGetter.toSet(1, 2, 3), c.getAllMeasuredEntities());
		HashMap<Integer, Double> fc = c.getFCData(ObjectGetter.toVector(1, 3), false);
		assertEquals(2, fc.size());
		assertEquals(-2.0, fc.get(1));
		// Passing entities 1 and 3 with the flag set to true yields only entity 2's p-value.
		assertEquals(ObjectGetter.toSet(2), c.getPvalueData(ObjectGetter.toVector(1, 3), true).keySet());
		// A null iterator covers every entity. Entity 3's second-condition value is its a2 cell,
		// 3.
		assertEquals(3.0, c.getCond2MeanData((java.util.Iterator<Integer>) null, false).get(3));
		// A raw column name that isn't in the table ("x") makes hasRawData false.
		assertFalse(new DiffRegDataTableConfig(t, "id", "fc", null, "a1", "x").hasRawData());
	}

	@Test
	void analysesCombineByEntityWithFcCalculator() throws Exception {
		DataTable t1 = table("a.tsv", "id\tfc\tp\ta1\ta2\n1\t1\t0.1\t3.0\t1.0\n2\t1\t0.1\t7.0\t0.0\n");
		DataTable t2 = table("b.tsv", "eid\tfcb\tpb\tb1\tb2\n2\t1\t0.1\t5.0\t1.0\n1\t1\t0.1\t2.0\t0.0\n9\t1\t0.1\t2.0\t0.0\n");
		DiffRegAnalysis da1 = new DiffRegAnalysis("e", "d", "hs", 9606, "c1", "cd1", "c2", "cd2", new DiffRegDataTableConfig(t1, "id", "fc", "p", "a1", "a2"));
		DiffRegAnalysis da2 = new DiffRegAnalysis("e2", "d2", "hs", 9606, "k1", "kd1", "k2", "kd2", new DiffRegDataTableConfig(t2, "eid", "fcb", "pb", "b1", "b2"));
		// Entity 9 appears only in the second table and drops out of the join. The name combines
		// the first experiment, its first condition and the second analysis's second condition.
		DiffRegAnalysis da = DiffRegAnalysis.initDiffRegAnalysis(da1, da2, true, false, new FcCalculator.DefaultFcCalculator(1, false));
		assertEquals("e: c1 vs k2", da.getName());
		assertEquals(Arrays.asList(1, 2), da.data.getColumn("id", false));
		// log2((1+a1)/(1+b2)) per entity: id 1: 4/1, id 2: 8/2
		assertEquals(Arrays.asList(2.0, 2.0), da.data.getColumn("fc", false));
		assertEquals(Arrays.asList(2.0, 2.0), new Vector<>(da.getFCData((java.util.Iterator<Integer>) null, false).values()));
		// same column names in both tables: da2's mean2 is read from its renamed column mean2_2
		String h = "id\tfc\tp\tmean1\tmean2\n";
		DiffRegAnalysis s1 = new DiffRegAnalysis("e", "d", "hs", 9606, "c1", "cd1", "c2", "cd2", new DiffRegDataTableConfig(table("c.tsv", h + "1\t0\t1\t2.0\t4.0\n2\t0\t1\t4.0\t4.0\n"), "id", "fc", "p", "mean1", "mean2"));
		DiffRegAnalysis s2 = new DiffRegAnalysis("e", "d", "hs", 9606, "c1", "cd1", "c2", "cd2", new DiffRegDataTableConfig(table("d.tsv", h + "1\t0\t1\t9.0\t1.0\n2\t0\t1\t9.0\t1.0\n"), "id", "fc", "p", "mean1", "mean2"));
		// With 0 as the first argument nothing is added. Entity 1 gives log2(2/1) = 1, and entity
		// 2 gives log2(4/1) = 2, where 4 is s1's mean1 and 1 is s2's mean2.
		assertEquals(Arrays.asList(1.0, 2.0), DiffRegAnalysis.initDiffRegAnalysis(s1, s2, true, false, new FcCalculator.DefaultFcCalculator(0, false)).data.getColumn("fc", false));

		FcCalculator.DefaultFcCalculator logged = new FcCalculator.DefaultFcCalculator(0, true, true);
		assertEquals(ObjectGetter.toVector(-1.0), logged.calcFc(ObjectGetter.toVector(2.0), ObjectGetter.toVector(1.0)));
		FcCalculator tr = new FcCalculator.TransitiveFcCalculator(ObjectGetter.toVector(2.0), ObjectGetter.toVector(2.0), new FcCalculator.DefaultFcCalculator(0, false));
		// Going through the reference pair (2, 2), values 8 and 1 give 3, equal to log2(8/1).
		assertEquals(ObjectGetter.toVector(3.0), tr.calcFc(ObjectGetter.toVector(8.0), ObjectGetter.toVector(1.0)));
	}
}
