/*
 * Tests the file helpers: column, map and line readers on a small tab file, config file lookup,
 * iteration over tar archives that are plain or compressed with gzip or bzip2, typed reading with
 * DataFile, and gzip compression. Inputs are written into the per-test temporary directory. The
 * archives are built with Commons Compress, so the reader is checked against a known layout.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Delimited files, archives, type detection, gzip and memory-mapped reading */
class FilesTest {

	@TempDir
	Path dir;

	@Test
	void delimitedReaders() throws Exception {
		File f = write(dir, "t.tsv", "a\t1\t0.5\nb\t2\t1.5\na\t3\t2.5\n");
		// Column indices are zero-based: 0 holds the letters, 1 the integers and 2 the doubles,
		// whose sum is 0.5 + 1.5 + 2.5 = 4.5.
		assertEquals(new Vector<String>(Arrays.asList("a", "b", "a")), FileUtils.readCol(f, "\t", 0));
		assertEquals(new Vector<Integer>(Arrays.asList(1, 2, 3)), FileUtils.readIntCol(f, "\t", 1));
		assertEquals(4.5, FileUtils.readDoubleCol(f, "\t", 2).stream().mapToDouble(d -> d).sum());
		// Key column 1 and value column 0 give unique keys 1, 2 and 3; keyed by column 0 the key a
		// repeats, which readMap rejects and readMultiMap collects under a.
		HashMap<String, String> m = FileUtils.readMap(f, "\t", 1, 0);
		assertEquals("b", m.get("2"));
		assertThrows(RuntimeException.class, () -> FileUtils.readMap(f, "\t", 0, 1));
		assertEquals(2, FileUtils.readMultiMap(f, "\t", 0, 1).get("a").size());
		Vector<String[]> rows = FileUtils.getFieldSets(f, "\t");
		assertEquals(3, rows.size());
		assertArrayEquals(new String[] {"b", "2", "1.5"}, rows.get(1));
		// The memory-mapped iterator returns each line without its line end.
		assertEquals(new Vector<String>(Arrays.asList("a\t1\t0.5", "b\t2\t1.5", "a\t3\t2.5")), ObjectGetter.toVector(MemoryMappedFileUtils.getLineIterator(f)));
		assertEquals("y", FileUtils.readProperties(write(dir, "p.properties", "x=y\n")).get("x"));
		// the classpath fallback looks beside the calling class
		assertTrue(ConfigFileGetter.getConfigFile("FilesTest.class").exists());
		assertTrue(ConfigFileGetter.getFile("conf", "FilesTest.class").exists());
		// a file in the conf folder of the working directory
		assertEquals(new File("conf", "r.config").getAbsoluteFile(), ConfigFileGetter.getFile("conf", "r.config"));
		// the bin folder lies in the folder that holds the classes
		assertEquals(new File(new File(ConfigFileGetter.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "bin"), ConfigFileGetter.getBinDir());
	}

	/**
	 * Writes two entries of two lines each, one inside folder d; closing the tar stream also
	 * closes the wrapped stream, which finishes gzip or bzip2 output.
	 */
	void tar(File f, OutputStream os) throws Exception {
		try (TarArchiveOutputStream t = new TarArchiveOutputStream(os)) {
			for (String n : new String[] {"d/one.txt", "two.txt"}) {
				byte[] b = ("content of " + n + "\nline2\n").getBytes(StandardCharsets.UTF_8);
				TarArchiveEntry e = new TarArchiveEntry(n);
				// A tar entry header needs its size before any data is written.
				e.setSize(b.length);
				t.putArchiveEntry(e);
				t.write(b);
				t.closeArchiveEntry();
			}
		}
	}

	@Test
	void tarArchives() throws Exception {
		File plain = dir.resolve("a.tar").toFile(), gz = dir.resolve("a.tar.gz").toFile(), bz = dir.resolve("a.tar.bz2").toFile();
		tar(plain, new FileOutputStream(plain));
		tar(gz, new GZIPOutputStream(new FileOutputStream(gz)));
		tar(bz, new BZip2CompressorOutputStream(new FileOutputStream(bz)));
		// getFullName keeps the folder path and getName only the last part; the expected string is
		// the same for all three files, so the reader handles each compression.
		for (File f : new File[] {plain, gz, bz}) {
			Vector<String> seen = new Vector<String>();
			for (Iterator<FileUtils.TarEntry> it = FileUtils.getTarIterator(f); it.hasNext();) {
				FileUtils.TarEntry e = it.next();
				seen.add(e.getFullName() + "|" + e.getName() + "|" + ObjectGetter.toVector(e.getLineIterator()));
			}
			assertEquals("[d/one.txt|one.txt|[content of d/one.txt, line2], two.txt|two.txt|[content of two.txt, line2]]", seen.toString(), f.getName());
		}
		byte[] big = new byte[300000]; // an entry larger than one read of the gzip stream
		// A fixed seed makes the bytes repeatable.
		new java.util.Random(1).nextBytes(big);
		// Overwrites a.tar.gz with a single large entry.
		try (TarArchiveOutputStream t = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(gz)))) {
			TarArchiveEntry e = new TarArchiveEntry("big.bin");
			e.setSize(big.length);
			t.putArchiveEntry(e);
			t.write(big);
			t.closeArchiveEntry();
		}
		// All 300000 bytes must come back intact from one getData call.
		assertArrayEquals(big, FileUtils.getTarIterator(gz).next().getData());
	}

	@Test
	void dataFileTypeDetection() throws Exception {
		// Cells chosen to settle each type: NA is missing, so count stays INT; 1,5 reads as 1.5
		// and -inf stays a double in ratio; TRUE is a boolean; 7 among names keeps name a STRING;
		// mix holds true, 1 and false and becomes a STRING; the last row lacks flag2's cell.
		File f = write(dir, "types.tsv", "# comment\nid\tcount\tratio\tflag\tname\texp\tmix\tflag2\n1\t10\t0.5\ttrue\tx\t1e5\ttrue\ttrue\n2\t20\t1,5\tfalse\ty\t2e+5\t1\tNA\n3\tNA\t-inf\tTRUE\t7\t1E-3\tfalse\n");
		DataFile<Object> df = new DataFile<Object>();
		// Setup must come before read: # lines are skipped, fields are tab-separated and CSV mode
		// is off.
		df.addCommentSigns("#");
		df.setSeparator("tab");
		df.setCSV(false);
		Vector<ObjectGetter<Object>> rows = df.read(f);
		assertEquals(3, rows.size());
		// A TreeMap sorts the column names, so the expected string does not depend on the map's
		// order.
		assertEquals("{count=INT, exp=DOUBLE, flag=BOOLEAN, flag2=BOOLEAN, id=INT, mix=STRING, name=STRING, ratio=DOUBLE}", new java.util.TreeMap<String, Object>(df.header2type).toString());
		assertEquals(1.5, rows.get(1).get("ratio"));
		assertNull(rows.get(2).get("count"));
		assertEquals(Arrays.asList(1e5, 2e5, 1e-3), ObjectGetter.map(rows, r -> r.get("exp")));
		assertEquals("1", rows.get(1).get("mix"));
		// NA and the missing cell of the short last row stay null in a boolean column
		assertEquals(Arrays.asList(true, null, null), ObjectGetter.map(rows, r -> r.get("flag2")));
	}

	@Test
	void gzipper() throws Exception {
		File f = write(dir, "g.txt", "hello gzip\n");
		// The compressed file goes beside the input, with .gz added to its path.
		File z = new Gzipper().gzip(f);
		assertEquals(new File(f.getPath() + ".gz"), z);
		// 0x1f is the first byte of every gzip stream.
		assertEquals(0x1f, Files.readAllBytes(z.toPath())[0] & 0xff);
		assertEquals("hello gzip", FileUtils.getLines(z).get(0));
	}
}
