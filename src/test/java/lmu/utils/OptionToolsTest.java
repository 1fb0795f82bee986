/*
 * Tests SimpleOptionParser through OptionParser.parseParams, then runs several command-line tools
 * end to end and checks their printed output or the files they write. capture from TestIO runs a
 * block and returns the printed text of two streams in separate entries, which the checks read by
 * index.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.fdr.BenjaminiHochberg;

/** SimpleOptionParser and the command-line tools that start through it */
class OptionToolsTest {

	@TempDir
	Path dir;

	/**
	 * Each call builds a new parser: i must name a file, n an int, sep defaults to tab, v is a
	 * switch and o may be left out.
	 */
	static SimpleOptionParser parser() {
		SimpleOptionParser p = new SimpleOptionParser("i", "n", "sep", "v", "o");
		p.setFile("i");
		p.setInt("n");
		p.setDefault("sep", "tab");
		p.setSwitches("v");
		p.setOptional("o");
		return p;
	}

	@Test
	void optionParsing() throws Exception {
		File in = write(dir, "in.txt", "x\n");
		SimpleOptionParser p = parser();
		assertTrue(OptionParser.parseParams(new String[] {"-i", in.getPath(), "-n", "3", "-v"}, true, false, true, p));
		assertEquals(in, p.getFile("i"));
		assertEquals(3, p.getInt("n"));
		assertEquals("tab", p.getValue("sep"));
		assertTrue(p.isSet("v"));
		assertNull(p.getOptionalFile("o"));
		assertEquals("def", p.getOptionalValue("o", "def"));
		File xml = write(dir, "c.xml", "<c><option name=\"n\" value=\"4\"/><sep value=\"comma\"/></c>");
		// The XML sets n through an option element and sep through an element of its own name,
		// while -i still comes from the command line.
		assertTrue(OptionParser.parseParams(new String[] {"--cmdconfigxml", xml.getPath(), "-i", in.getPath()}, true, false, true, p = parser()));
		assertEquals(4, p.getInt("n"));
		assertEquals("comma", p.getValue("sep"));

		// Leaving out a required option makes parseParams return false and print the missing
		// names.
		String[] missing = capture(() -> assertFalse(OptionParser.parseParams(new String[] {"-n", "3"}, true, false, true, parser())));
		assertTrue(missing[0].startsWith("SimpleOptionParser requires the following non-optional parameters:\n   -i\n"), missing[0]);

		String[] badInt = capture(() -> assertFalse(OptionParser.parseParams(new String[] {"-i", in.getPath(), "-n", "three"}, true, false, true, parser())));
		assertTrue(badInt[1].contains("requires an integer parameter"), badInt[1]);
		// A file option is checked for existence during the parse.
		String[] noFile = capture(() -> assertFalse(OptionParser.parseParams(new String[] {"-i", dir.resolve("nofile").toString(), "-n", "1"}, true, false, true, parser())));
		assertTrue(noFile[1].contains("requires an existing file"), noFile[1]);

		String help = parser().getHelp();
		assertTrue(help.startsWith("SimpleOptionParser parameters:"), help);
		// The help lists -i with its type, and shows sep in brackets with its default.
		assertTrue(help.matches("(?s).*-i\\s+file.*\\[-sep.*=tab.*"), help);
		// with no arguments and nothing required missing, the help is printed (and no exit happens)
		SimpleOptionParser allOptional = new SimpleOptionParser("a");
		allOptional.setOptional("a");
		String[] noArgs = capture(() -> assertTrue(OptionParser.parseParams(new String[0], true, false, true, allOptional)));
		assertTrue(noArgs[0].contains("-a"), noArgs[0]);

		// "--" prints the help and exits with 0, so it runs in a child JVM
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "lmu.utils.fdr.BenjaminiHochberg", "--").redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String helpOut = new String(child.getInputStream().readAllBytes());
		assertEquals(0, child.waitFor());
		assertTrue(helpOut.contains("SimpleOptionParser parameters:") && helpOut.contains("[-fdr"), helpOut);

		// one of the required option sets has to be given completely
		SimpleOptionParser sets = new SimpleOptionParser("url", "db", "user");
		sets.setOptional("url", "db", "user");
		// Either url alone or both db and user must be given; db without user fails.
		sets.setRequiredSubParamSets(new String[] {"url"}, new String[] {"db", "user"});
		assertFalse(capture(() -> assertFalse(OptionParser.parseParams(new String[] {"-db", "x"}, true, false, true, sets)))[0].isEmpty());
		assertTrue(OptionParser.parseParams(new String[] {"-db", "x", "-user", "u"}, true, false, true, sets));
	}

	@Test
	void loggingOptionsBesideSimpleOptions() throws Exception {
		File log = dir.resolve("log.txt").toFile();
		SimpleOptionParser p = new SimpleOptionParser("n");
		LoggerParser lp = new LoggerParser();
		// LoggerParser takes its own options from the same argument list while SimpleOptionParser
		// takes -n.
		assertTrue(OptionParser.parseParams(new String[] {"-loglevel", "warn", "-n", "1", "-logout", log.getPath(), "-loggername", "coretest.lp"}, true, false, true, p, lp));
		assertEquals("1", p.getValue("n"));
		Logger l = lp.getLogger();
		l.info("not shown");
		// At level warn the info line is dropped and the warn line is formatted with %d.
		l.warn("shown %d", 42);
		String text = Files.readString(log.toPath());
		assertTrue(text.contains("WARN") && text.contains("shown 42"), text);
		assertFalse(text.contains("not shown"), text);

		File log2 = dir.resolve("log2.txt").toFile();
		LogConfig lc = new LogConfig();
		// The -name- forms take the logger name first, then the value.
		assertTrue(OptionParser.parseParams(new String[] {"-name-loglevel", "coretest.lc", "debug", "-name-logout", "coretest.lc", log2.getPath(), "-name-loggername", "coretest.lc", "coretest.lc", "-n", "2"}, true, false, true, p, lc));
		LogConfig.getLogger("coretest.lc").debug("debug line");
		assertTrue(Files.readString(log2.toPath()).contains("DEBUG: "), Files.readString(log2.toPath()));
		// An unknown level name fails the parse with an error message.
		assertFalse(capture(() -> assertFalse(OptionParser.parseParams(new String[] {"-loglevel", "loud"}, true, false, true, new LoggerParser())))[1].isEmpty());
		// nodate takes no value, also as the last argument
		assertTrue(OptionParser.parseParams(new String[] {"-n", "3", "-pckg-nodate", "coretest.nd"}, true, false, true, p, new LogConfig()));
	}

	@Test
	void dataFileTool() throws Exception {
		File f = write(dir, "t.tsv", "name\tcount\tratio\na\t1\t0.5\nb\t2\t1.5\n");
		// Column types are expected to be inferred from the values: text, whole numbers and
		// decimals.
		String out = capture(() -> DataFile.main(new String[] {"-i", f.getPath(), "-nocsv"}))[0];
		assertTrue(out.contains("header: name type: STRING"), out);
		assertTrue(out.contains("header: count type: INT"), out);
		assertTrue(out.contains("header: ratio type: DOUBLE"), out);
	}

	@Test
	void bitSetXmlTool() throws Exception {
		BitSetXML bx = new BitSetXML(4);
		BitSet b = new BitSet();
		b.set(1);
		b.set(2);
		bx.add(b, "s1");
		File xml = dir.resolve("b.xml").toFile();
		bx.write(xml);
		String out = capture(() -> BitSetXML.main(new String[] {"-i", xml.getPath()}))[0];
		assertTrue(out.contains("indexed bitset base size: 4"), out);
		// Two of the four bits are set, which gives 50%; the decimal separator may be a point or a
		// comma.
		assertTrue(out.matches("(?s).*\\(s1\\): 2 \\(50[.,]00%\\).*"), out);
	}

	@Test
	void xmlUtilsTool() throws Exception {
		File x = write(dir, "c.xml", "<conf><db><param name='host' value='localhost'/></db></conf>");
		String pretty = capture(() -> XMLUtils.main(new String[] {"-i", x.getPath(), "-topretty"}))[0];
		// -topretty indents each nesting level by two spaces.
		assertTrue(pretty.contains("<conf>\n  <db>"), pretty);
		assertEquals("localhost", capture(() -> XMLUtils.main(new String[] {"-i", x.getPath(), "-param", "host"}))[0].trim());
		// -param finds the value by name, and -path walks element names joined by dots down to the
		// param name.
		assertEquals("localhost", capture(() -> XMLUtils.main(new String[] {"-i", x.getPath(), "-path", "db.host"}))[0].trim());
	}

	@Test
	void xmlIndexerAndFileLookup() throws Exception {
		File xml = write(dir, "e.xml", "<?xml version=\"1.0\"?>\n<all>\n<entry id=\"a\"><v>café crème</v></entry>\n<entry id=\"b\"><v>2</v></entry>\n</all>\n");
		File idx = dir.resolve("e.idx").toFile();
		XmlIndexer.XmlIndexWriter w = new XmlIndexer.XmlIndexWriter(idx);
		// The index written here is used below by main and by XMLLookup to reach single entries.
		XmlIndexer.indexByAttrib(xml, "entry", "id", w);
		w.close();
		String out = capture(() -> XmlIndexer.main(new String[] {"-index", idx.getPath(), "-xml", xml.getPath(), "-key", "b"}))[0];
		assertTrue(out.contains("<entry id=\"b\">") && out.contains("<v>2</v>") && !out.contains("\"a\""), out);
		XmlIndexer.XMLLookup byAttrib = new XmlIndexer.XMLLookup(xml, idx, "id", "entry");
		// The non-ASCII text must come back intact from the stored entry.
		assertEquals("café crème", byAttrib.get("a").getChildText("v"));
		assertNull(byAttrib.getBuffer("zz"));
		// a gzipped file is looked up through its decompressed offsets
		File gz = dir.resolve("e.xml.gz").toFile();
		try (java.io.OutputStream o = new java.util.zip.GZIPOutputStream(Files.newOutputStream(gz.toPath()))) {
			o.write(Files.readAllBytes(xml.toPath()));
		}
		// With a null index the lookup is expected to work from the compressed file alone.
		assertEquals("2", new XmlIndexer.XMLLookup(gz, null, "id", "entry").get("b").getChildText("v"));
		// entries that follow each other without whitespace are all indexed
		File flat = write(dir, "f.xml", "<all><entry id=\"a\">x</entry><entry id=\"b\">y</entry><entry id=\"c\">z</entry></all>");
		Vector<Pair<String, Pair<Long, Long>>> pos = XmlIndexer.getKeyPositionsByAttrib(flat, "entry", "id");
		assertEquals(Arrays.asList("a", "b", "c"), ObjectGetter.map(pos, k -> k.getFirst()));
		// The two numbers of each position are handed to extractElement to cut out that one entry.
		assertEquals("y", XmlIndexer.extractElement(flat, pos.get(1).getSecond().getFirst(), pos.get(1).getSecond().getSecond()).getText());

		File data = write(dir, "d.txt", "k1$x\nk2$y\n");
		capture(() -> FileLookup.main(new String[] {"-file", data.getPath()}));
		// Lines are split at a literal $, and field 0 is the key.
		FileLookup fl = new FileLookup(data, null, java.util.regex.Pattern.compile("\\$"), 0);
		assertEquals("k2$y", fl.getBuffer("k2").trim());
		assertNull(fl.getBuffer("k3"));
		// the index is kept until fileChanged()
		Files.writeString(data.toPath(), "k4$z\n", java.nio.file.StandardOpenOption.APPEND);
		assertNull(fl.getBuffer("k4"));
		fl.fileChanged();
		assertEquals("k4$z", fl.getBuffer("k4").trim());
	}

	@Test
	void benjaminiHochbergTool() throws Exception {
		File p = write(dir, "p.txt", "0.001\n0.01\n0.03\n0.2\n");
		// Reads column 0 of the tab-separated file.
		Vector<Double> ps = FileUtils.readDoubleCol(p, "\t", 0);
		double corr = BenjaminiHochberg.getCorrected(0.05, 0.05, ps.size(), ps);
		String out = capture(() -> BenjaminiHochberg.main(new String[] {"-i", p.getPath(), "-fdr", "0.05"}))[0];
		String[] lines = out.trim().split("\n");
		// One summary line plus one line for each of the four p-values.
		assertEquals(5, lines.length, out);
		assertTrue(lines[0].startsWith("fdr: 0.0500000 cut: 0.0500000 corr: "), out);
		assertTrue(lines[1].startsWith("1: 0.00100000 corr: "), out);
		assertEquals(String.format("%g", corr), lines[0].replaceAll(".*corr: (\\S+) .*", "$1"));
		// Sorted p-values 0.001, 0.01, 0.03, 0.2 are compared with i * 0.05 / 4, that is 0.0125,
		// 0.025, 0.0375, 0.05; the largest passing rank is 3, so the cut is 0.05 * 3 / 4 = 0.0375.
		assertEquals(0.05 * 3 / 4, corr, 1e-12);
		assertTrue(lines[0].endsWith("passed: 3"), out);
		Vector<Double> adj = BenjaminiHochberg.getAdjustedPvalues(ps);
		double[] want = {0.004, 0.02, 0.04, 0.2};
		// Each adjusted value is p * 4 / rank, kept non-decreasing from the top: 0.001 * 4 =
		// 0.004, 0.01 * 2 = 0.02, 0.03 * 4/3 = 0.04 and 0.2 * 4/4 = 0.2.
		for (int i = 0; i < 4; i++) assertEquals(want[i], adj.get(i), 1e-12);
	}

	@Test
	void suffixArrayTextMining() throws Exception {
		File in = Files.createDirectory(dir.resolve("in")).toFile(), rnd = Files.createDirectory(dir.resolve("rnd")).toFile();
		// kinase 4 times, membrane 3 times
		write(in, "a.sent", "1.1\tkinase binds\n2.1\tkinase acts\n3.1\tmembrane lipids\n4.1\tkinase cuts membrane\n5.1\tkinase docks\n6.1\tmembrane pores\n");
		write(rnd, "r1.sents", "1\tthe weather is nice\n2\tsome random text\n");
		File o = dir.resolve("out.tsv").toFile();
		// -mincount 2 keeps only phrases seen at least twice.
		capture(() -> SuffixArray.main(new String[] {"-indir", in.getPath(), "-randsentdir", rnd.getPath(), "-o", o.getPath(), "-mincount", "2"}));
		Vector<String> lines = FileUtils.getLines(o);
		assertEquals("prefix\tnumhits\tlogfc\trandomhits\tnum.phrases\tphrases", lines.get(0));
		// The header plus two phrases, kinase and membrane, are expected, and kinase has no random
		// hits.
		assertEquals(3, lines.size(), lines.toString());
		assertTrue(lines.get(1).matches("kinase\t4\t\\S+\t\\[0\\]\t1\t\\[kinase\\]"), lines.get(1));
		assertTrue(lines.get(2).startsWith("membrane\t3\t"), lines.get(2));
		SuffixArray.TextMiningSA two = new SuffixArray.TextMiningSA();
		two.addText("1", "Kinase activity");
		two.addText("2", "the kinase");
		// The merged text is lower-cased, and each added text is preceded by a space.
		assertEquals(" kinase activity the kinase", two.merged.toString());
	}
}
