/*
 * Runs each layout tool on small networks that are written as TSV and converted to XML, then reads
 * back the x and y attributes of the nodes. Tools that prompt on stdin, or whose main is run from
 * a fresh start, go through run in a child JVM; stdin text there answers the prompt. The others
 * are called through main in this process. xy turns an output file into a map from node id to
 * "x,y", where an unplaced node shows as "null,null", and allPlaced checks that no such value is
 * left.
 */
package lmu.utils.networks.layout;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.XMLUtils;
import lmu.utils.networks.TSV2XML;

/** The layout tools, each run on a small network a->b, a->c, b->d, c->d (plus a cycle where noted). */
class LayoutTest {
	@TempDir Path dir;

	/**
	 * Writes the edge list and converts it in this process, passing true to readTsv.
	 */
	File net(String name, String tsv) throws Exception {
		File t = write(dir, name + ".tsv", tsv), x = dir.resolve(name + ".xml").toFile();
		XMLUtils.writeXML(TSV2XML.readTsv(t, true), x);
		return x;
	}

	File diamond() throws Exception { return net("d", "a\tb\na\tc\nb\td\nc\td\n"); }

	/** two cycles a,b,c and c,d,e sharing the node c */
	File twoCycles() throws Exception { return net("t", "a\tb\nb\tc\nc\ta\nc\td\nd\te\ne\tc\n"); }

	static void allPlaced(File f) {
		// A missing x or y attribute concatenates as the text null, so any value containing it
		// marks an unplaced node; the whole map goes into the failure message.
		for (String v : xy(f).values()) assertFalse(v.contains("null"), xy(f).toString());
	}

	/** the tools keep static state or read stdin, so they run in a child JVM */
	static String run(String stdin, Class<?> c, String... args) throws Exception {
		// The child uses the same java binary and class path as the test, with a 64 MB heap.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Xmx64m", "-cp", System.getProperty("java.class.path"), c.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().write(stdin.getBytes());
		// Closing stdin after writing lets a tool that reads to the end of its input finish
		// instead of waiting.
		p.getOutputStream().close();
		// Reading all the output before waitFor keeps the child from stalling on a full pipe;
		// stderr is merged into the same stream.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// The combined output becomes the failure message if the exit code is not zero.
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	static Map<String, String> xy(File f) {
		Map<String, String> m = new HashMap<>();
		for (Element n : XMLUtils.getChildren(XMLUtils.getRootElement(f), "node"))
			m.put(n.getAttributeValue("id"), n.getAttributeValue("x") + "," + n.getAttributeValue("y"));
		return m;
	}

	@Test
	void topologicalLayouter() throws Exception {
		// A cycle a->b->c->a with a tail c->d.
		File in = net("c", "a\tb\nb\tc\nc\ta\nc\td\n"), out = dir.resolve("o.xml").toFile();
		TopologicalLayouter.main(new String[]{"-in", in.getPath(), "-out", out.getPath()});
		Element r = XMLUtils.getRootElement(out);
		for (Element n : XMLUtils.getChildren(r, "node")) assertNotNull(n.getAttributeValue("x"));
		long inCycle = XMLUtils.getChildren(r, "edge").stream().filter(e -> e.getAttributeValue("cycle") != null).count();
		// Exactly the three edges of the cycle carry a cycle attribute; c->d does not.
		assertEquals(3, inCycle);
		java.lang.reflect.Field start = TopologicalLayouter.class.getDeclaredField("start");
		start.setAccessible(true);
		// Sets the private static start field 3005 ms in the past, so the elapsed time printed is
		// known.
		start.set(null, System.currentTimeMillis() - 3005);
		String info = TopologicalLayouter.system_info();
		// 3005 ms must print as 3.005s, with the milliseconds padded to three digits, rather than
		// as 3.5s.
		assertTrue(info.matches("\\[3\\.0\\d\\ds\\|.*"), info); // milliseconds zero-padded
		run("", TopologicalLayouter.class, "-in", twoCycles().getPath(), "-out", out.getPath());
		allPlaced(out);
	}

	@Test
	void columnLayouter() throws Exception {
		// One line per column and comma-separated node ids per row: a alone, then b above c, then
		// d.
		File cols = write(dir, "cols.txt", "a\nb,c\nd\n"), out = dir.resolve("o.xml").toFile();
		ColumnLayouter.main(new String[]{"-in", diamond().getPath(), "-out", out.getPath(), "-row", "30", "-col", "100", "-cols", cols.getPath()});
		// With rows of 30 and columns of 100, x is 20 plus 100 times the column and y is 15 plus
		// 30 times the row, so c in column 1, row 1 lands at 120,45.
		assertEquals(Map.of("a", "20,15", "b", "120,15", "c", "120,45", "d", "220,15"), xy(out));
	}

	@Test
	void positionEditor() throws Exception {
		File out = dir.resolve("o.xml").toFile();
		run("", PositionEditor.class, "-in", diamond().getPath(), "-out", out.getPath());
		Map<String, String> m = xy(out);
		// Source a and sink d both sit at x 1000, at y 100 and 632; b and c share y 366, which is
		// 266 below a and 266 above d.
		assertEquals("1000,100", m.get("a"));
		assertEquals("1000,632", m.get("d"));
		assertTrue(m.get("b").endsWith(",366") && m.get("c").endsWith(",366"));
		// A network with a cycle must still have every node placed.
		run("", PositionEditor.class, "-in", net("c", "a\tb\nb\tc\nc\ta\nc\td\n").getPath(), "-out", out.getPath());
		allPlaced(out);
	}

	@Test
	void positionExtender() throws Exception {
		File out = dir.resolve("o.xml").toFile();
		// Answers the prompt with n; the later runs answer y to keep existing coordinates.
		run("n\n", PositionExtender.class, "-in", net("c", "a\tb\nb\tc\nc\ta\nc\td\n").getPath(), "-out", out.getPath());
		Map<String, String> m = xy(out);
		assertEquals("100,600", m.get("d")); // below the ring of the cycle a,b,c
		assertFalse(m.containsValue("null,null"));
		// keep existing coordinates ("y"): a and b are placed already, c and d get new places
		Element r = XMLUtils.getRootElement(diamond());
		for (Element n : XMLUtils.getChildren(r, "node"))
			if ("ab".contains(n.getAttributeValue("id"))) n.setAttribute("x", "5").setAttribute("y", "7");
		File in = dir.resolve("k.xml").toFile();
		XMLUtils.writeXML(r, in);
		// Answering y keeps the coordinates a and b already have.
		run("y\n", PositionExtender.class, "-in", in.getPath(), "-out", out.getPath());
		m = xy(out);
		assertEquals("5,7", m.get("a"));
		assertNotEquals("null,null", m.get("d"));
		// "y" with the cycle a,b,c placed already: it stays where it is
		r = XMLUtils.getRootElement(net("c", "a\tb\nb\tc\nc\ta\nc\td\n"));
		for (Element n : XMLUtils.getChildren(r, "node"))
			if ("abc".contains(n.getAttributeValue("id"))) n.setAttribute("x", "5").setAttribute("y", "7");
		XMLUtils.writeXML(r, in);
		run("y\n", PositionExtender.class, "-in", in.getPath(), "-out", out.getPath());
		m = xy(out);
		assertEquals(List.of("5,7", "5,7", "5,7"), List.of(m.get("a"), m.get("b"), m.get("c")));
		// "y" with every node placed writes them as they are
		for (Element n : XMLUtils.getChildren(r, "node")) n.setAttribute("x", "5").setAttribute("y", "7");
		XMLUtils.writeXML(r, in);
		run("y\n", PositionExtender.class, "-in", in.getPath(), "-out", out.getPath());
		// Every node keeps 5,7 when all are placed already.
		assertEquals(Set.of("5,7"), new HashSet<>(xy(out).values()));
		// "n" on two cycles sharing a node
		run("n\n", PositionExtender.class, "-in", twoCycles().getPath(), "-out", out.getPath());
		allPlaced(out);
	}

	@Test
	void layoutTransferer() throws Exception {
		File laid = dir.resolve("l.xml").toFile(), tsv = dir.resolve("l.tsv").toFile(), out = dir.resolve("o.xml").toFile();
		Element r = XMLUtils.getRootElement(diamond());
		XMLUtils.getChildren(r, "node").get(0).setAttribute("x", "3").setAttribute("y", "4");
		String id = XMLUtils.getChildren(r, "node").get(0).getAttributeValue("id");
		XMLUtils.writeXML(r, laid);
		// With -layouted and -layoutTsv, the coordinates are written as id, x and y, tab
		// separated; only the one node that has them appears.
		LayoutTransferer.main(new String[]{"-layouted", laid.getPath(), "-layoutTsv", tsv.getPath()});
		assertEquals(id + "\t3\t4\n", Files.readString(tsv.toPath()));
		// With -layoutTsv and -tolayout, the TSV coordinates are applied to a fresh copy of the
		// diamond.
		LayoutTransferer.main(new String[]{"-layoutTsv", tsv.getPath(), "-tolayout", diamond().getPath(), "-out", out.getPath()});
		assertEquals("3,4", xy(out).get(id));
		// With -layouted and -tolayout, the coordinates are copied straight from XML to XML; nodes
		// without coordinates in the source stay unplaced.
		LayoutTransferer.main(new String[]{"-layouted", laid.getPath(), "-tolayout", diamond().getPath(), "-out", out.getPath()});
		assertEquals("3,4", xy(out).get(id));
		// Checks any node other than the one that was moved.
		assertEquals("null,null", xy(out).get(id.equals("a") ? "b" : "a"));
	}

	@Test
	void flowLayouter() throws Exception {
		File out = dir.resolve("o.xml").toFile();
		// With c ignored, c stays unplaced and a, b and d take consecutive columns in row 0, using
		// the same 20 plus 100 per column and 15 plus 30 per row as the column layout.
		FlowLayouter.main(new String[]{"-in", diamond().getPath(), "-out", out.getPath(), "-row", "30", "-col", "100", "-ignore", "c"});
		assertEquals(Map.of("a", "20,15", "b", "120,15", "c", "null,null", "d", "220,15"), xy(out));
	}
}
