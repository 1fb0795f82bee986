package lmu.utils.filter;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DataTable;
import lmu.utils.Expression;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

class FilterTest {
	@TempDir
	File dir;

	DataTable genes() throws Exception {
		// Per the next test, len is typed INT, score DOUBLE and name STRING. flags holds
		// comma-separated flags for each row.
		return DataTable.readFile(write(dir, "genes.tsv", "id\tlen\tscore\tname\tflags\ng1\t10\t0.5\tabc\ta,b\ng2\t20\t1.5\tabd\tb\ng3\t30\t2.5\txyz\tc\n"), "\t");
	}

	@Test
	void filterGetterPrintsTypedVariablesAndItemsFilterRows() throws Exception {
		String o = out(() -> {
			// genes() writes genes.tsv before main reads it by path.
			genes();
			DataTableFilterGetter.main(new String[] {"-table", new File(dir, "genes.tsv").getPath()});
		});
		assertTrue(o.contains("VAR: (len,INT)") && o.contains("VAR: (score,DOUBLE)") && o.contains("VAR: (name,STRING)"), o);
		// The id column, read first, is printed as no variable.
		assertFalse(o.contains("VAR: (id,"), o);

		DataTableFilterGetter<String> g = DataTableFilterGetter.getOnString(genes(), "id");
		Vector<String> ids = ObjectGetter.toVector("g1", "g2", "g3", "gX");
		FilterItem<String> len = ObjectGetter.filterOne(g.getFilterItems(), f -> f.getFilterName().equals("len"));
		len.getFilters().get(0).set("10", ">");
		Vector<String> rejected = new Vector<String>();
		// len > 10 keeps g2 and g3. gX, which is absent from the table, lands in rejected together
		// with g1.
		assertEquals(Arrays.asList("g2", "g3"), len.filter(ids, rejected));
		assertEquals(Arrays.asList("g1", "gX"), rejected);
		FilterItem<String> name = ObjectGetter.filterOne(g.getFilterItems(), f -> f.getFilterName().equals("name"));
		name.getFilters().get(0).set("ab", "starts with");
		assertEquals(Arrays.asList("g1", "g2"), name.filter(ids, new Vector<String>()));
		name.getFilters().get(0).set("d$", "does not match");
		// d$ matches abd, so "does not match" keeps g1 and g3.
		assertEquals(Arrays.asList("g1", "g3"), name.filter(ids, new Vector<String>()));
		FilterItem<String> combined = g.getFilterItems().get(0);
		combined.setExpression("${score} >= 1.5 && ${name} .=. \"b\"");
		// Item 0 takes a free expression, and only g2 has both score at least 1.5 and a name that
		// passes the .=. test against b.
		assertEquals(Arrays.asList("g2"), combined.filter(ids, new Vector<String>()));
		// values holding " or \ are escaped in the expression
		FilterItem<String> q = DataTableFilterGetter.getOnString(DataTable.readFile(write(dir, "q.tsv", "id\tname\ng1\ta\"b\ng2\tc\\d\n"), "\t"), "id").getFilterItems().get(1);
		q.getFilters().get(0).set("a\"b", "equals");
		assertEquals(Arrays.asList("g1"), q.filter(ids, new Vector<String>()));
		q.getFilters().get(0).set("c\\d", "equals");
		assertEquals(Arrays.asList("g2"), q.filter(ids, new Vector<String>()));
	}

	static class Obj {
		double score;
		Obj(double s) { score = s; }
	}

	@Test
	void classAggrAndFlagFilters() throws Exception {
		DVarFilter<Obj> dv = new DVarFilter<Obj>(null, "score");
		ClassFilter<Obj> cf = new ClassFilter<Obj>(ObjectGetter.toVector(Pair.create((VarFilter) dv, (ObjectGetter.MapGetter<Obj, Object>) o -> o.score)));
		// Before set is called, the filter produces no expression (null).
		assertNull(cf.getExpression(cf.getFilter()));
		dv.set("1", ">");
		Expression e = cf.getExpression(cf.getFilter());
		assertTrue(cf.filter(e, new Obj(2)));
		assertFalse(cf.filter(e, new Obj(0.5)));

		HashMap<AggrFilter.AggrFunktion, Pair<String, Integer>> f2n = new HashMap<>();
		f2n.put(AggrFilter.AggrFunktion.MEAN, Pair.create("m", null));
		f2n.put(AggrFilter.AggrFunktion.SIZE, Pair.create("n", null));
		// Mean is exposed as m and size as n over the identity getter.
		AggrFilter<Double, Double> af = new AggrFilter<Double, Double>(d -> d, f2n);
		Vector<VarFilter> vfs = af.getFilter();
		ObjectGetter.filterOne(vfs, v -> v.getVarName().equals("m")).set("2", ">=");
		ObjectGetter.filterOne(vfs, v -> v.getVarName().equals("n")).set("2", ">");
		Expression ae = af.getExpression(vfs);
		// Mean >= 2 and size > 2: {1,2,3} passes, {1,2} fails on size and {1,1,1} fails on mean.
		assertTrue(af.filter(ae, ObjectGetter.toVector(1.0, 2.0, 3.0)));
		assertFalse(af.filter(ae, ObjectGetter.toVector(1.0, 2.0)));
		assertFalse(af.filter(ae, ObjectGetter.toVector(1.0, 1.0, 1.0)));
		f2n.clear();
		f2n.put(AggrFilter.AggrFunktion.Q, Pair.create("q", 100));
		AggrFilter<Double, Double> qf = new AggrFilter<Double, Double>(d -> d, f2n);
		Vector<VarFilter> qv = qf.getFilter();
		qv.get(0).set("3", ">=");
		// With parameter 100, the Q aggregate of {1,2,3} is at least 3, so the data passes.
		assertTrue(qf.filter(qf.getExpression(qv), ObjectGetter.toVector(1.0, 2.0, 3.0)));
		// only the max is set: it reads its own aggregate, taken from the sorted data
		LinkedHashMap<AggrFilter.AggrFunktion, Pair<String, Integer>> mm = new LinkedHashMap<>();
		mm.put(AggrFilter.AggrFunktion.MIN, Pair.create("lo", null));
		mm.put(AggrFilter.AggrFunktion.MAX, Pair.create("hi", null));
		AggrFilter<Double, Double> mf = new AggrFilter<Double, Double>(d -> d, mm);
		Vector<VarFilter> mv = mf.getFilter();
		ObjectGetter.filterOne(mv, v -> v.getVarName().equals("hi")).set("3", ">=");
		Expression me = mf.getExpression(mv);
		assertTrue(mf.filter(me, ObjectGetter.toVector(1.0, 3.0)));
		assertTrue(mf.filter(me, ObjectGetter.toVector(3.0, 1.0)));

		DataTable t = genes();
		FlagFilter ff = new FlagFilter("flags", ",", true);
		assertTrue(ff.filter(t.getDataAt(2)));
		ff.addFlag("b");
		// After flag b is added, g1 (a,b) and g2 (b) pass and g3 (c) fails.
		assertEquals(Arrays.asList(true, true, false), ObjectGetter.map(t.data, r -> ff.filter((ObjectGetter) r)));
		FlagFilter ex = new FlagFilter("name", false);
		ex.addFlag("abc");
		// Row g1 passes ff but is rejected by ex, which was built with false and given abc, so the
		// combined call rejects it. Row g2 passes both filters.
		assertFalse(FlagFilter.filter(ObjectGetter.toVector(ff, ex), t.getDataAt(0)));
		assertTrue(FlagFilter.filter(ObjectGetter.toVector(ff, ex), t.getDataAt(1)));

		// A VFilterer lambda can stand in for variable filters; this one keeps strings shorter
		// than 3.
		VFilterer<String> vf = (v, data, removed) -> ObjectGetter.filter(data, s -> s.length() < 3);
		assertEquals(Arrays.asList("a"), new FilterItem<String>("l", "l", new Vector<VarFilter>(), vf).filter(ObjectGetter.toVector("a", "bbb"), new Vector<String>()));
	}

	@Test
	void linkedTableFilterCountsAndAggregatesLinkedRows() throws Exception {
		DataTable links = DataTable.readFile(write(dir, "links.tsv", "id\tbase\tv\nl1\tb1\t1.0\nl2\tb1\t5.0\nl3\tb2\t2.0\n"), "\t");
		// Each link row maps to the base id in its base column. The items come from the links
		// table's own filter getter and are named with the lk prefix.
		LinkedDataTableFilter<String> ldtf = new LinkedDataTableFilter<String>(o -> ObjectGetter.toSet(o.getString("base")), "lk", DataTableFilterGetter.getOnString(links, "id"));
		ldtf.setFilteredTable(links);
		Vector<String> bases = ObjectGetter.toVector("b1", "b2", "b3");
		FilterItem<String> count = ObjectGetter.filterOne(ldtf.getFilterItems(), f -> f.getFilterName().equals("lk.count"));
		count.getFilters().get(0).set("1", ">");
		Vector<String> removed = new Vector<String>();
		// b1 has two links (l1, l2), b2 has one and b3 has none, so count > 1 keeps only b1.
		assertEquals(Arrays.asList("b1"), count.filter(bases, removed));
		assertEquals(Arrays.asList("b2", "b3"), removed);
		FilterItem<String> max = ObjectGetter.filterOne(ldtf.getFilterItems(), f -> f.getFilterName().equals("lk.v.max"));
		max.getFilters().get(0).set("1.5", ">");
		// Max of v is 5.0 for b1 and 2.0 for b2. b3 has no links and drops out.
		assertEquals(Arrays.asList("b1", "b2"), max.filter(bases, new Vector<String>()));
		ldtf.filterLinkedTable("${v} < 4");
		// Restricting the linked table to v < 4 removes l2, so b1's max falls to 1.0 and only b2
		// stays above 1.5.
		assertEquals(Arrays.asList("b2"), max.filter(bases, new Vector<String>()));
		FilterItem<String> comb = ldtf.getFilterItems().get(0);
		assertEquals("lk.count", comb.getFilterVariables().get(0).getFirst());
		comb.setExpression("${lk.count} == 1 && ${lk.v.avg} < 1.5");
		// After the restriction, b1 has one link with v 1.0, so it alone meets count 1 with
		// average below 1.5; b2's average is 2.0.
		assertEquals(Arrays.asList("b1"), comb.filter(bases, new Vector<String>()));
		comb.setExpression("${lk.count} == 0");
		// b3, which has no links, is the only base with count 0.
		assertEquals(Arrays.asList("b3"), comb.filter(bases, new Vector<String>()));
		// the demo with a transcript of two genes: t1 has one gene with more than 3 introns
		String lk = write(dir, "tr.tsv", "tr\tgene\nt1\tg1\nt1\tg2\nt2\tg3\n").getPath(), gn = write(dir, "g.tsv", "id\tnum_introns\ng1\t5\ng2\t1\ng3\t2\n").getPath();
		// main takes the link file's path first and the gene file's second.
		assertTrue(out(() -> LinkedDataTableFilter.main(new String[] { lk, gn })).contains("got 2/3 filtered"));
	}
}
