/*
 * Writes records under integer positions into the on-disk indexes, closes them, reopens them
 * through a static get or a new instance, and reads the records back. Integer-vector, string
 * (plain and gzip), bit-set and XML-element indexes are covered. The two XML cases share one small
 * document. In each case the writer is closed before the same file is opened for reading.
 */
package lmu.utils.index;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Vector;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexTest {

	/**
	 * Builds a Vector from varargs so that expected values compare by equals with what read
	 * returns; no arguments give an empty vector.
	 */
	static Vector<Integer> ints(Integer... i) {
		return new Vector<Integer>(java.util.Arrays.asList(i));
	}

	@Test
	void intVectorIndexWriteAndLookup(@TempDir Path dir) {
		File f = dir.resolve("iv.idx").toFile();
		IntVectorIndex idx = new IntVectorIndex(f);
		// Positions are written out of order and with a gap at 3, so the lookup must map arbitrary
		// positions rather than rely on the order of writes.
		idx.write(ints(1, 2, 3), 0);
		idx.write(ints(-7), 2);
		// An empty vector is a stored record and reads back as empty, unlike a position that was
		// never written, which reads as null.
		idx.write(ints(), 1);
		idx.write(ints(40, 50), 4);
		idx.close();
		assertTrue(new File(f.getPath() + DoubleRAFIndex.FPLOOKUP_SUFFIX).exists());
		IntVectorIndex back = IntVectorIndex.get(f);
		assertEquals(ints(1, 2, 3), back.read(0));
		assertEquals(ints(), back.read(1));
		assertEquals(ints(-7), back.read(2));
		assertEquals(ints(40, 50), back.read(4));
		// Position 3, inside the written range, and 5, past the highest written, both read as
		// null.
		assertNull(back.read(3));
		assertNull(back.read(5));
		// get on a file that does not exist yields null instead of throwing.
		assertNull(IntVectorIndex.get(dir.resolve("none").toFile()));
	}

	@Test
	void stringAndBitSetIndexes(@TempDir Path dir) {
		// The same round trip runs once uncompressed and once gzip-compressed, and the reader is
		// opened with the same flag as the writer.
		for (boolean gz : new boolean[] { false, true }) {
			File f = dir.resolve("s" + gz).toFile();
			StringBasedDoubleRAFIndex s = new StringBasedDoubleRAFIndex(f, gz);
			s.write("first entry", 0);
			s.write("second entry, a longer one", 1);
			s.close();
			StringBasedDoubleRAFIndex r = new StringBasedDoubleRAFIndex(f, gz);
			assertEquals("second entry, a longer one", r.read(1));
			assertEquals("first entry", r.read(0));
			assertEquals(2, r.size());
			// after a read and on a reopened index, a new record goes to the end of the data file
			r.write("third", 2);
			// Rereading record 1 after the append shows that the new record left the earlier data
			// intact.
			assertEquals("second entry, a longer one", r.read(1));
			assertEquals("third", r.read(2));
		}
		File f = dir.resolve("bs").toFile();
		BitSetIndex b = new BitSetIndex(f);
		BitSet x = new BitSet();
		x.set(3);
		x.set(1000);
		b.write(x, 0);
		// An empty BitSet also round-trips, reading back as an empty set rather than null.
		b.write(new BitSet(), 1);
		b.close();
		assertEquals(x, BitSetIndex.get(f).read(0));
		assertTrue(BitSetIndex.get(f).read(1).isEmpty());
	}

	/**
	 * Three entry elements with ids 3, 1 and 5, in that order, plus a non-entry sibling that the
	 * indexers must pass over.
	 */
	static File xml(Path dir) throws Exception {
		return write(dir, "in.xml", "<root><entry id=\"3\" key=\"c\"><v>three</v></entry>"
				+ "<entry id=\"1\" key=\"a\"><v>one</v></entry><other/>"
				+ "<entry id=\"5\" key=\"e\"><v>five</v></entry></root>");
	}

	@Test
	void doubleRafXmlGzipIndexByElementId(@TempDir Path dir) throws Exception {
		File idx = dir.resolve("x.idx").toFile();
		// The lambda turns each entry's id attribute into its lookup position; elements with other
		// names get no position.
		DoubleRAFXMLGzipIndex.index(xml(dir), idx, "entry", (e) -> Integer.parseInt(e.getAttributeValue("id")));
		DoubleRAFXMLGzipIndex r = new DoubleRAFXMLGzipIndex(idx, true);
		assertEquals("one", r.read(1).getChildText("v"));
		assertEquals("three", r.read(3).getChildText("v"));
		assertEquals("five", r.read(5).getChildText("v"));
		// No entry has id 6, so there is no record at that position.
		assertNull(r.read(6));
	}

	@Test
	void xmlGzipIndexByKey(@TempDir Path dir) throws Exception {
		File chunks = dir.resolve("chunks.gz").toFile(), index = dir.resolve("lookup").toFile();
		// Each entry is stored once but can be found under two keys, its key attribute and "id"
		// plus its id, so several keys lead to one entry.
		XMLGzipIndex.initLookup(xml(dir), chunks, index, "entry", (e) -> {
			Vector<String> keys = new Vector<String>();
			keys.add(e.getAttributeValue("key"));
			keys.add("id" + e.getAttributeValue("id"));
			return keys;
		});
		XMLGzipIndex x = new XMLGzipIndex(chunks, index);
		Element e = x.getEntry("e");
		assertEquals("5", e.getAttributeValue("id"));
		assertEquals("one", x.getEntry("id1").getChildText("v"));
		assertTrue(x.gotEntry("c"));
		assertFalse(x.gotEntry("z"));
		assertNull(x.getEntry("z"));
		// Iteration must reach every stored entry; collecting the ids into a set makes the check
		// independent of order.
		java.util.Set<String> ids = new java.util.HashSet<String>();
		for (java.util.Iterator<Element> it = x.iterator(); it.hasNext();)
			ids.add(it.next().getAttributeValue("id"));
		assertEquals(java.util.Set.of("1", "3", "5"), ids);
	}
}
