/*
 * Exercises DataTable end to end: reading delimited files into rows whose cells are typed by their
 * content, building tables from objects and tuples, filtering with ${column} expressions, sorting,
 * round trips through TSV, XML and an in-memory H2 database, and the command-line concatenation
 * tool. File tests write their inputs with the statically imported write helper into the per-test
 * temporary directory, so no test depends on another's files.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataTableTest {
	@TempDir
	File dir;

	/**
	 * Plain holder with no getters; items() reads its fields only through the lambdas given to
	 * buildHeader.
	 */
	static class Item {
		String name;
		double score;
		Item(String name, double score) { this.name = name; this.score = score; }
	}

	/**
	 * Four rows in insertion order: alpha 0.5, beta 2.5, gamma 1.5 and al"pha2 3.0; the quote in
	 * the last name lets the filter tests check escaping inside string literals.
	 */
	DataTable items() {
		Vector<Item> items = ObjectGetter.toVector(new Item("alpha", 0.5), new Item("beta", 2.5), new Item("gamma", 1.5), new Item("al\"pha2", 3.0));
		return DataTable.buildTable(items, DataTable.buildHeader("name", (Item i) -> i.name).add("score", i -> i.score));
	}

	@Test
	void readsTabCommaHeaderlessAndCommentedFiles() throws Exception {
		// Cells that look like integers come back as Integer and 1.5 as Double, as the assertions
		// below check.
		DataTable t = DataTable.readFile(write(dir, "a.tsv", "id\tname\tscore\n1\tx\t0.5\n2\ty\t1.5\n"));
		assertEquals(Arrays.asList("id", "name", "score"), new Vector<>(t.header.getHeaderNames()));
		assertEquals(2, t.getSize());
		assertEquals(2, t.getDataAt(1).get("id"));
		assertEquals(1.5, t.getDataAt(1).get("score"));
		assertEquals("x", t.header.getHeader("name").get(t.getDataAt(0)));

		DataTable c = DataTable.readFile(write(dir, "b.csv", "a,b\n1,2\n3,4\n"));
		assertEquals(Arrays.asList(2, 4), c.getColumn("b", false));

		DataTable nh = new DataTable();
		// The third argument false means no header line, so the columns are named field1, field2
		// and so on.
		nh.readDataFile(write(dir, "c.tsv", "7\tu\n8\tv\n"), false, false, "\t");
		assertEquals(Arrays.asList("u", "v"), nh.getColumn("field2", false));
		DataTable cn = new DataTable();
		cn.readDataFile(write(dir, "e.csv", "1,\"a,b\"\n2,c\n3,d\n"), true, false, ",", 2);
		assertEquals(Arrays.asList("a,b", "c"), cn.getColumn("field2", false));
		DataTable ho = new DataTable();
		// A file with only a header line gives an empty table that still has its column names.
		ho.readDataFile(write(dir, "h.tsv", "a\tb\n"), false, true, "\t");
		assertEquals(0, ho.getSize());
		assertEquals(Arrays.asList("a", "b"), new Vector<>(ho.header.getHeaderNames()));

		DataTable cm = new DataTable();
		// Comment signs must be set before reading; both #comment and #x\ty are skipped, and with
		// a null separator the tab is still recognised.
		cm.setCommentSigns("#");
		cm.readDataFile(write(dir, "d.tsv", "#comment\nk\tv\n#x\ty\n1\t2\n"), false, true, null, -1);
		assertEquals(1, cm.getSize());
		assertEquals(2, cm.getDataAt(0).get("v"));
	}

	@Test
	void buildsSortsAndFilters() {
		DataTable t = items();
		assertEquals(4, t.getSize());
		assertEquals("beta", t.getDataAt(1).get("name"));
		int[] notified = {-1};
		// The listener gets the filtered size after each filter change; the array lets the lambda
		// write to a local.
		t.addDataFilterListener((fs, n) -> notified[0] = n);

		// true filters from all rows: score > 1 keeps beta, gamma and al"pha2.
		t.quickFilter("${score} > 1", true);
		assertEquals(3, t.getFilteredSize());
		assertEquals(3, notified[0]);
		// false narrows the current result instead; ~ is a regular-expression match, and of those
		// three only beta and gamma end in a.
		t.quickFilter("${name} ~ \"a$\"", false);
		assertEquals(Arrays.asList("beta", "gamma"), t.getColumn("name", true));
		t.quickFilter("${name} .= \"al\"", true);
		assertEquals(Arrays.asList("alpha", "al\"pha2"), t.getColumn("name", true));
		// The escaped quote makes the literal exactly al"pha2, which matches one row.
		t.quickFilter("${name} == \"al\\\"pha2\"", true);
		assertEquals(1, t.getFilteredSize());
		// An incomplete expression fails with a RuntimeException.
		assertThrows(RuntimeException.class, () -> t.quickFilter("${score} +", true));

		t.clearFilter();
		assertEquals(4, notified[0]);
		// Sorting the filtered view with false gives descending scores (3.0 first, 0.5 last);
		// getDataAt reads that view, while t.data keeps insertion order.
		ObjectGetter.sortBy(t.getFilteredData(), t.header.getHeader("score").getRefObj(), false);
		assertEquals("al\"pha2", t.getDataAt(0).get("name"));
		assertEquals("alpha", t.getDataAt(3).get("name"));
		assertEquals("alpha", ((ObjectGetter) t.data.get(0)).get("name"));

		assertFalse(t.buildExpression("${score} > 1", false).filter((ObjectGetter) t.data.get(0)));
		// Indices 1 and 3 refer to t.data in insertion order (beta 2.5, al"pha2 3.0), not to the
		// sorted view.
		DataTable sub = t.filterByIdx(ObjectGetter.toSet(1, 3));
		assertEquals(Arrays.asList(2.5, 3.0), sub.getColumn("score", false));

		DataTable tp = DataTable.buildFromTuples(ObjectGetter.toVector(new Tuple(5, "five"), new Tuple(7, "seven")), "int", "strings");
		assertEquals(Arrays.asList(5, 7), tp.getColumn("int", false));
		// a column added to a table without rows comes after its columns
		DataTable none = DataTable.buildFromTuples(new Vector<Tuple>(), "a", "b");
		none.addData("c", null, new Vector<Object>());
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(none.rowheader.headers));
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so a count of 1 shows the long is
		// compared without overflow.
		DataTable tl = DataTable.buildFromTuples(ObjectGetter.toVector(new Tuple(3000000000L), new Tuple(4L)), "l");
		tl.quickFilter("${l} > 2147483647", true);
		assertEquals(1, tl.getFilteredSize());
		assertEquals("seven", tp.getTupleGetter("strings", "int").get(1).get(0));
		// Iteration follows insertion order: alpha's score 0.5 first, then beta; a column name may
		// be used twice.
		java.util.Iterator<lmu.utils.tuple.Tuple4<Double, String, String, Double>> it = lmu.utils.tuple.Tuple4.getIterator(t, "score", "name", "name", "score");
		assertEquals(0.5, it.next().getFirst());
		assertEquals("beta", it.next().getSecond());
	}

	@Test
	void csvAndXmlRoundTrip() throws Exception {
		// The second row has a null double; 1e10 checks that a large double keeps its value
		// through text.
		DataTable t = DataTable.buildFromTuples(ObjectGetter.toVector(new Tuple(1, "a", 1e10, true), new Tuple(2, "b c", null, false)), "i", "s", "d", "b");
		File f = new File(dir, "out.tsv");
		// The header line is written with the data, so readFile recovers the names and types: true
		// and false come back as Boolean and the null double as null.
		t.writeCSV(f);
		DataTable r = DataTable.readFile(f);
		assertEquals(Arrays.asList("i", "s", "d", "b"), new Vector<>(r.header.getHeaderNames()));
		assertEquals(Arrays.asList("a", "b c"), r.getColumn("s", false));
		assertEquals(Arrays.asList(1e10, null), r.getColumn("d", false));
		assertEquals(Arrays.asList(true, false), r.getColumn("b", false));

		SimpleXmlSerializer ss = new SimpleXmlSerializer();
		Element e = new Element("test");
		ss.serialize(e, t);
		DataTable x = (DataTable) ss.deserialize_object(e);
		for (String h : Arrays.asList("i", "s", "d", "b"))
			assertEquals(t.getColumn(h, false), x.getColumn(h, false));
	}

	@Test
	void savesAndReadsDatabaseTables() throws Exception {
		// H2 in-memory database in MySQL mode, closed with the try block.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:dttest;MODE=MySQL")) {
			// A column name with a space, nulls, and a long above int range must all survive the
			// save and the read.
			DataTable t = DataTable.buildFromTuples(ObjectGetter.toVector(new Tuple(1, "a", 0.5, 3000000000L), new Tuple(2, null, null, 4L)), "id", "name b", "v", "l");
			t.saveToDb(con, "pre1", null);
			DataTable r = DataTable.readFromDb(con, "pre1");
			assertEquals(Arrays.asList("id", "name b", "v", "l"), new Vector<>(r.header.getHeaderNames()));
			for (String h : Arrays.asList("id", "name b", "v", "l"))
				assertEquals(t.getColumn(h, false), r.getColumn(h, false));
			DataTable.dropTables(con, "pre1");
			// Once dropped, the table cannot be read and an SQLException follows.
			assertThrows(java.sql.SQLException.class, () -> DataTable.readFromDb(con, "pre1"));
		}
	}

	@Test
	void cmdConcatenatesTablesWithSameHeaders() throws Exception {
		File a = write(dir, "a.tsv", "id\tv\n1\tx\n");
		File b = write(dir, "b.tsv", "v\tid\ny\t2\nz\t3\n");
		File o = new File(dir, "o.tsv");
		// b.tsv lists its columns in the other order, yet its rows are matched by column name and
		// appended after a's row.
		DataTableCmd.main(new String[] {"-t", a.getPath(), "-t2", b.getPath(), "-o", o.getPath()});
		DataTable r = DataTable.readFile(o);
		assertEquals(Arrays.asList(1, 2, 3), r.getColumn("id", false));
		assertEquals(Arrays.asList("x", "y", "z"), r.getColumn("v", false));

		File c = write(dir, "c.tsv", "id\tw\n1\tx\n");
		// Differing headers fail with a message that names the files and the columns found only in
		// each.
		FRuntimeException ex = assertThrows(FRuntimeException.class, () -> DataTableCmd.main(new String[] {"-t", a.getPath(), "-t2", c.getPath(), "-o", o.getPath()}));
		assertTrue(ex.getMessage().startsWith("the headers of the data tables are not the same: only in a.tsv: [v] only in c.tsv: [w]"), ex.getMessage());
	}
}
