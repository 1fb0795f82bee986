/*
 * Exercises the database helpers against a MySQL test server, with one check on an in-memory H2
 * database. Each test instance gets its own table name prefix, builds its tables under it, and
 * hands that prefix to TestDb.dropAll after every test. The tests cover the command-line tool,
 * query shortcuts, prepared statements, generated keys, result-set helpers and text search, in SQL
 * and in memory.
 */
package lmu.utils.db;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lmu.utils.DbConnection;
import lmu.utils.DbDefinition;
import lmu.utils.EResultSet;
import lmu.utils.FRuntimeException;
import lmu.utils.SQLUtils;
import lmu.utils.TextSearchSupport;

/** DbConnection (tool and calls), DbDefinition, SQLUtils and TextSearchSupport against the test server. */
class DbConnectionTest {
	DbConnection db = TestDb.connect();
	String prefix = TestDb.prefix("dbc");

	@AfterEach
	void cleanup() {
		TestDb.dropAll(db, prefix);
	}

	String createItems() {
		// The id is an auto-increment primary key and name carries an extra index, so on this
		// fresh table the inserts below get ids 1, 2 and 3 in order.
		DbDefinition def = new DbDefinition("items", "id int auto_increment", "name char(50)", "val int",
				DbDefinition.PRIMARY_KEYDEFS, "id", DbDefinition.KEYDEFS, "name");
		String tbl = db.create(def, prefix);
		assertEquals(prefix + "items", tbl);
		// Each val is the name's length (alpha 5, beta 4, gamma 5), and later assertions rely on
		// these values and on the insert order.
		for (String n : new String[] { "alpha", "beta", "gamma" })
			db.setString(db.prepareStatement("insert into " + tbl + " (name, val) values (?, ?);"), 1, n).setInt(2, n.length()).exec();
		return tbl;
	}

	@Test
	void toolPrintsRowsAndReportsMissingTable() throws Exception {
		String tbl = createItems();
		String out = out(() -> DbConnection.main(new String[] { "-db", TestDb.name(), "-user", TestDb.user(), "-password", TestDb.password(),
				"-host", TestDb.host(), "-port", "" + TestDb.port(), "-query", "select name, val from " + tbl + " order by id" }));
		// Splitting on \R accepts either \n or \r\n, so the check does not depend on the
		// platform's line ending.
		assertEquals(Arrays.asList("name:alpha val:5", "name:beta val:4", "name:gamma val:5"), Arrays.asList(out.trim().split("\\R")));
		String url = String.format("jdbc:mysql://%s:%d/%s?user=%s&password=%s", TestDb.host(), TestDb.port(), TestDb.name(), TestDb.user(), TestDb.password());
		// The -url form packs every connection setting into one JDBC URL, and a failing query
		// escapes main as a checked SQLException.
		SQLException e = assertThrows(SQLException.class, () -> DbConnection.main(new String[] { "-url", url, "-query", "select * from " + prefix + "missing" }));
		assertTrue(e.getMessage().contains(prefix + "missing"), e.getMessage());
		// first formats its arguments into the query text, and id 2 is beta from the insert order.
		assertEquals("beta", new DbConnection(url).first("select name from %s where id=%d", tbl, 2).getString(1));
	}

	@Test
	void queriesPreparedStatementsAndKeys() throws Exception {
		String tbl = createItems();
		// The three rows from createItems already hold ids 1 to 3, so the next generated key is 4.
		int key = db.setString(db.prepareStatement("insert into " + tbl + " (name, val) values (?, ?);"), 1, "delta").setInt(2, 9).generateKey();
		assertEquals(4, key);
		// The key is still 5 on a separate connection because the auto-increment counter belongs
		// to the table.
		assertEquals(5, TestDb.connect().getGeneratedKey("insert into " + tbl + " (name, val) values ('eps', 1);")); // on a fresh connection
		assertEquals(5, db.queryInt("select count(*) from " + tbl));
		assertEquals("delta", db.queryString("select name from " + tbl + " where val=9"));
		assertEquals("beta", db.first("select name from %s where id=%d", tbl, 2).getString(1));
		assertNull(db.first("select name from %s where id=%d", tbl, 99));
		assertEquals(9, db.setString(db.prepareStatement("select val from " + tbl + " where name=?"), 1, "delta").queryInt());
		assertTrue(db.setString(db.prepareStatement("select val from " + tbl + " where name=?"), 1, "none").isEmpty());
		assertTrue(db.doesTableExist(tbl));
		assertFalse(db.doesTableExist(prefix + "missing"));
		assertTrue(db.tableExists(tbl));
		assertFalse(db.tableExists(prefix + "missing"));
		// a query with a literal percent sign and no arguments runs as it is
		assertFalse(db.isEmpty("select name from " + tbl + " where name like 'a%'"));
		// Id 1 already belongs to alpha, so the primary key rejects this row and exec reports it
		// as the unchecked FRuntimeException.
		assertThrows(FRuntimeException.class, () -> db.exec("insert into " + tbl + " (id, name) values (1, 'dup')"));

		// isEmpty peeks and rewinds, so all rows are still there for map; apply walks the rest
		ResultSet rs = db.query("select name from " + tbl + " order by id");
		assertFalse(SQLUtils.isEmpty(rs));
		assertEquals(Arrays.asList("alpha", "beta", "gamma", "delta", "eps"), SQLUtils.map(rs, r -> r.getString(1)));
		assertTrue(SQLUtils.isEmpty(db.query("select name from " + tbl + " where val > 100")));
		Vector<Integer> vals = new Vector<>();
		SQLUtils.apply(db.query("select val from " + tbl + " order by id"), r -> vals.add(r.getInt(1)));
		// 5, 4 and 5 come from createItems, then 9 for delta and 1 for eps.
		assertEquals(Arrays.asList(5, 4, 5, 9, 1), vals);

		// the wrapper closes its statement on close, not when the rows run out
		ResultSet ac = db.query("select id from " + tbl);
		while (ac.next());
		Statement st = ac.getStatement();
		// first still succeeds after the loop ran past the last row, so the statement stayed open
		// once the rows were used up.
		assertTrue(ac.first());
		ac.close();
		assertTrue(st.isClosed());
		// a cursor that cannot go back to the first row is an error, not an empty result
		try (java.sql.Connection h2 = java.sql.DriverManager.getConnection("jdbc:h2:mem:")) {
			ResultSet fwd = h2.createStatement().executeQuery("select 1 union select 2");
			fwd.next();
			// A plain JDBC statement is forward only by default, so moving back to the first row
			// fails.
			assertThrows(FRuntimeException.class, () -> new EResultSet(fwd).first());
		}
	}

	@Test
	void generatePrefixAvoidsTakenNames() throws Exception {
		String p = SQLUtils.generatePrefix(db, 8, "items");
		assertEquals(8, p.length());
		// The prefix is shown to be free by finding no table named with it plus items.
		assertTrue(db.isEmpty("show tables like '" + p + "items'"));
	}

	@Test
	void textSearchBySqlAndInMemory() {
		String tbl = createItems();
		TextSearchSupport<String> sql = new TextSearchSupport<>(db, "select name from " + tbl + " where name like ?", r -> r.getString(1));
		sql.addTexts(Arrays.asList("mmm").iterator(), (TextSearchSupport.TextGetter<String>) s -> s);
		assertEquals(Set.of("gamma"), sql.search("mm", true)); // sql only, the in-memory text is not searched
		// Every one of the three names contains an a.
		assertEquals(Set.of("alpha", "beta", "gamma"), sql.search("a", true));

		TextSearchSupport<Integer> mem = new TextSearchSupport<>();
		// The keys 1 to 3 select array slots, so slot 0 is never read.
		mem.addTexts(Arrays.asList(1, 2, 3).iterator(), (TextSearchSupport.TextGetter<Integer>) i -> new String[] { "", "beta", "b.t", "gamma" }[i]);
		// With false, "b.t" acts as a pattern whose dot matches any character, so beta matches
		// too; with true only the literal "b.t" matches.
		assertEquals(Set.of(1, 2), mem.search("b.t", false));
		assertEquals(Set.of(2), mem.search("b.t", true));
	}
}
