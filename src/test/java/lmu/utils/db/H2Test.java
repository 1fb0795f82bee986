/*
 * Exercises H2 file databases in a temporary directory. A writable DbConnection creates and fills
 * a table, and a read-only connection on the same file reads it but rejects inserts. H2Handler's
 * main then runs SQL lines read from standard input against the file and prints each row. A second
 * test stores name-to-(offset, length) entries with H2FileLookup and reads them back through a
 * second instance on the same file.
 */
package lmu.utils.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DbConnection;
import lmu.utils.FRuntimeException;
import lmu.utils.Pair;
import lmu.utils.SQLUtils;
import lmu.utils.h2.H2FileLookup;
import lmu.utils.h2.H2Handler;

/** H2 files: DbConnection's file mode, H2Handler's tool and H2FileLookup. */
class H2Test {
	@TempDir
	Path dir;

	@Test
	void fileModeAndHandlerTool() throws Exception {
		File f = dir.resolve("data").toFile();
		DbConnection rw = new DbConnection(f, true);
		rw.exec("create table pets (id int, name varchar(20));");
		rw.exec("insert into pets values (1, 'cat'), (2, 'dog');");
		assertEquals("dog", rw.queryString("select name from pets where id=2"));
		rw.getConnection().close();

		DbConnection ro = new DbConnection(f);
		assertEquals(2, ro.queryInt("select count(*) from pets"));
		assertThrows(RuntimeException.class, () -> ro.exec("insert into pets values (3, 'cow');"));
		ro.getConnection().close();
		// generatePrefix on the closed connection fails with an FRuntimeException whose message
		// names the suffix that was passed.
		FRuntimeException e = assertThrows(FRuntimeException.class, () -> SQLUtils.generatePrefix(ro, 5, "_x"));
		assertTrue(e.getMessage().contains("suffix: _x"), e.getMessage());

		// System.in and System.out are swapped for byte streams so that H2Handler reads the two
		// queries as input lines and its printed rows can be captured; the finally block restores
		// both even if main throws.
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream("select name from pets order by id;\nselect id from pets where name='dog';\n".getBytes()));
		System.setOut(new PrintStream(out, true));
		try {
			H2Handler.main(new String[] { f.getPath() });
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		// Each row prints "row: n", counting from 1 within each query, followed by COLUMN:value
		// with the upper-cased column name. Carriage returns are dropped so the platform's line
		// ending doesn't matter.
		assertEquals("row: 1\nNAME:cat\nrow: 2\nNAME:dog\nrow: 1\nID:2", out.toString().trim().replace("\r", ""));
	}

	@Test
	void fileLookup() {
		File f = dir.resolve("lookup").toFile();
		H2FileLookup writer = new H2FileLookup(f);
		assertNull(writer.getFP("a.txt"));
		writer.addLookup("a.txt", 0L, 10);
		assertEquals(Pair.create(0L, 10), writer.getFP("a.txt")); // the writer reads what it wrote
		writer.addLookup("b.txt", 10L, 5);
		writer.addLookup("b2.txt", 10L, 5);

		H2FileLookup lookup = new H2FileLookup(f);
		assertEquals(Pair.create(10L, 5), lookup.getFP("b.txt"));
		assertNull(lookup.getFP("c.txt"));
		Set<Pair<Long, Integer>> entries = new HashSet<>();
		lookup.getEntries().forEachRemaining(entries::add);
		// getEntries yields only the (offset, length) values, so b.txt and b2.txt, which share
		// (10, 5), collapse into one set element.
		assertEquals(Set.of(Pair.create(0L, 10), Pair.create(10L, 5)), entries);
	}
}
