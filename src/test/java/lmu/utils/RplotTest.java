package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import lmu.utils.plotting.Abline;
import lmu.utils.plotting.Barplot;
import lmu.utils.plotting.Boxplot;
import lmu.utils.plotting.ContourPlot;
import lmu.utils.plotting.DensityHistogram;
import lmu.utils.plotting.DensityScatter2;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.LineSegments;
import lmu.utils.plotting.PointLabels;
import lmu.utils.plotting.Points;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rplot's demo tool, the plot elements drawn through R, read-back of plot coordinates */
public class RplotTest {

	@TempDir
	Path dir;

	/** runs Rplot's main (it ends with System.exit) in a child JVM */
	void runTool(String... args) throws Exception {
		Vector<String> cmd = new Vector<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "lmu.utils.Rplot"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true)
				.redirectOutput(dir.resolve("log.txt").toFile()).start();
		assertTrue(p.waitFor(5, TimeUnit.MINUTES), "Rplot tool did not end");
		assertEquals(0, p.exitValue());
	}

	@Test
	void demoToolWritesItsPngs() throws Exception {
		String prefix = dir.resolve("p").toString();
		runTool("-dev", "png", "-outPrefix", prefix, "-numbPoints", "100", "-all");
		// file, colour drawn there by the demo (null: any but white), pixels at least (an empty frame with axes has ~3500)
		Object[] expect = { "Lines", Color.CYAN, 2000, "barplot", Color.RED, 10000, "barplotSingle", null, 15000, "tree", null, 10000,
				"box", Color.GREEN, 2000, "histAll", Color.BLUE, 500, "histBinned", Color.RED, 5000, "histExplicit", null, 6000, "histCum",
				null, 4000 };
		for (int i = 0; i < expect.length; i += 3) {
			BufferedImage img = ImageIO.read(new File(prefix + expect[i] + ".png"));
			assertEquals(480, img.getWidth(), (String) expect[i]);
			assertTrue(countColor(img, (Color) expect[i + 1]) > (Integer) expect[i + 2], expect[i] + " not drawn");
		}
		String prefix2 = dir.resolve("q").toString();
		runTool("-dev", "png", "-outPrefix", prefix2, "-numbPoints", "100", "-hexbin", "-combined");
		assertTrue(countColor(ImageIO.read(new File(prefix2 + "hexbin.png")), null) > 10000, "hexbin not drawn");
		String prefix3 = dir.resolve("r").toString();
		runTool("-dev", "pdf", "-outPrefix", prefix3, "-numbPoints", "100", "-hexbin");
		String pdf = new String(java.nio.file.Files.readAllBytes(new File(prefix3 + "hexbin.pdf").toPath()), "ISO-8859-1");
		assertEquals(2, pdf.split("/Type /Page ", -1).length - 1, "the frame page and one hexbin page (the element was added twice)");
		BufferedImage combined = ImageIO.read(new File(prefix2 + "tree.png"));
		assertTrue(countColor(combined.getSubimage(0, 0, 480, 240), Color.BLUE) > 2000, "no bars above");
		assertTrue(countColor(combined.getSubimage(0, 240, 480, 240), null) > 5000, "no tree below");
	}

	/** number of pixels of about colour c (antialiased lines); null: of any colour but white */
	public static int countColor(BufferedImage img, Color c) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				if (c == null ? (img.getRGB(x, y) & 0xffffff) != 0xffffff : near(img.getRGB(x, y), c)) {
					n++;
				}
			}
		}
		return n;
	}

	/** p has the hue of the pure colour c: each channel c has on exceeds each channel c has off by 60 */
	static boolean near(int rgb, Color c) {
		int[] p = new int[] { (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255 };
		int[] q = new int[] { c.getRed(), c.getGreen(), c.getBlue() };
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (q[i] > 0 && q[j] == 0 && p[i] - p[j] < 60) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	void elementsDrawnAndReadBack() throws Exception {
		Rplot.RPlotConfiguration config = new Rplot.RPlotConfiguration();
		Vector<Double> xs = new Vector<Double>(), ys = new Vector<Double>();
		// density and contour away from the points read back below
		for (int i = 0; i < 200; i++) {
			xs.add(2.6 + 0.8 * Math.random());
			ys.add(0.6 + 0.8 * Math.random());
		}
		new DensityScatter2("dens", config, xs, ys, null);
		new ContourPlot("contour", config, xs, ys, null).setColor(Color.GREEN);
		new LineSegments("segs", config, null, vec(0.5), vec(3.5), vec(3.5), vec(0.5), Color.MAGENTA, Line.STYLE.CONTINUOUS, 3);
		new PointLabels("labels", config, vec(1.0), vec(3.5), new Vector<Object>(Arrays.asList("ABC"))).setColor(Color.RED);
		Points pts = new Points("points", config, vec(1.0, 2.0, 3.0), vec(1.0, 2.0, 3.0), new Vector<Object>(Arrays.asList("a", "b", "c")));
		pts.setColor(Color.BLUE);
		config.setXlimits(Pair.create(0.0, 4.0));
		config.setYlimits(Pair.create(0.0, 4.0));
		config.configureLegend("topleft");
		Rplot plot = new Rplot(config);
		plot.plot(false);
		BufferedImage img = plot.getBufferedImage(true);
		assertEquals(480, img.getWidth());
		assertTrue(countColor(img, Color.MAGENTA) > 100, "line segments");
		assertTrue(countColor(img, Color.GREEN) > 50, "contour lines");
		assertTrue(countColor(img, Color.RED) > 10, "labels");
		assertTrue(hasColorNear(img, config.getImageX(1.0), config.getImageY(1.0), Color.BLUE), "points");

		// image position of data point (2,2): a blue point drawn there, and read back as "b"
		int ix = config.getImageX(2.0), iy = config.getImageY(2.0);
		assertTrue(hasColorNear(img, ix, iy, Color.BLUE), "no point drawn at " + ix + "," + iy);
		assertEquals(2.0, config.getX(ix), 0.02);
		assertEquals(2.0, config.getY(iy), 0.02);
		assertEquals(Arrays.asList("b"), new Vector<Object>(config.getDataAt(Pair.create(ix, iy))));
		Collection<?> inRect = config.getDataInRectangle(Pair.create(config.getImageX(0.5) + 0.0, config.getImageY(0.5) + 0.0),
				Pair.create(config.getImageX(2.5) + 0.0, config.getImageY(2.5) + 0.0), pts);
		assertEquals(Arrays.asList("a", "b"), new Vector<Object>(inRect));

		// on log axes: point (10,10) between 1 and 100 is drawn where getImageX/getImageY say, and read back
		Rplot.RPlotConfiguration logc = new Rplot.RPlotConfiguration();
		new Points("logpoints", logc, vec(1.0, 10.0, 100.0), vec(1.0, 10.0, 100.0), new Vector<Object>(Arrays.asList("a", "b", "c"))).setColor(Color.BLUE);
		logc.setLogX(true);
		logc.setLogY(true);
		Rplot logplot = new Rplot(logc);
		logplot.plot(false);
		img = logplot.getBufferedImage(true);
		ix = logc.getImageX(10.0);
		iy = logc.getImageY(10.0);
		assertTrue(hasColorNear(img, ix, iy, Color.BLUE), "no point drawn at " + ix + "," + iy);
		assertEquals(10.0, logc.getX(ix), 0.3);
		assertEquals(10.0, logc.getY(iy), 0.3);
	}

	@Test
	void elementDataAndRanges() {
		Rplot.RPlotConfiguration config = new Rplot.RPlotConfiguration();
		Barplot b = new Barplot("b", config, new Object[][] { { 1.0, 2.0, 3.0 }, { 0.5, 0.0, 0.0 } },
				new Vector<String>(Arrays.asList("x", "y")), new Vector<String>(Arrays.asList("r1", "r2", "r3")));
		Barplot.RBarplotConfigurator c = new Barplot.RBarplotConfigurator();
		// stacked on a log scale: the lower limit is half the smallest sum (0.5), not below zero
		assertEquals(Pair.create(0.25, 6.0), c.getYplotRange(b, true));
		// bars of three rows but two columns: the row sums have three slots
		b.setGroupByFirst(false);
		assertEquals(Pair.create(1.0, 3.0), c.getYplotRange(b, true));
		// beside with custom widths: bar g has width g-1
		b.setGroupByFirst(true);
		b.setBesides(true);
		b.setWidth(vec(1.0, 2.0));
		assertEquals(7.7, c.getXplotRange(b, false).getSecond(), 1e-9);
		assertTrue(c.getCommand(b, false).endsWith("rm(" + b.getMatrixName() + ")\n"));
		// a single width serves every bar beside
		b.setWidth(1.0);
		assertEquals(4.9, c.getXplotRange(b, false).getSecond(), 1e-9);
		// a Boxplot from (x, getter) pairs reads its own boxes, not the barplot's matrix in data slot 0
		Boxplot box = new Boxplot("box", config, Arrays.asList(Pair.create((Vector) vec(1.0, 2.0),
				new Vector<ReflectedObject>(Arrays.asList(new ReflectedObject("this"))))), null);
		assertEquals(Arrays.asList(vec(1.0, 2.0)), box.getDf());
		// the density of four close values peaks far above 1 (at about 25): R gives the y maximum
		DensityHistogram d = new DensityHistogram("d", config, (Vector) null, vec(0.0, 0.01, 0.02, 0.03));
		assertTrue(new DensityHistogram.RDensityHistogramConfigurator().getYplotRange(d, false).getSecond() > 20);
		// an Abline made with shownL=true has its entry in the legend
		Abline a = new Abline("a", config, 1.0, null, null, null, Color.RED, Line.STYLE.CONTINUOUS, 1, true);
		assertEquals(1, new Abline.RAblineConfigurator().numberOfLegendElements(a));
		// a histogram over stored values without data has no data, not the data another element set
		b.setData(new Vector<Object>(Arrays.asList("a", "b")));
		config.addData(vec(1.0, 2.0, 3.0), "v");
		DensityHistogram h = new DensityHistogram("h", config, (String) null, "v");
		assertNull(h.getData());
		assertEquals(Arrays.asList(1.0, 2.0, 3.0), new Vector<Object>(h.getDataAt(new Rectangle2D.Double(0, 0, 10, 1))));
		// two elements of one name keep their own data under their R names
		Points p1 = new Points("p", config, vec(1.0), vec(1.0), null);
		new Points("p", config, vec(3.0), vec(3.0), null);
		assertEquals(vec(1.0), config.getData(p1.getXname()));
	}

	static Vector<Double> vec(Double... d) {
		return new Vector<Double>(Arrays.asList(d));
	}

	static boolean hasColorNear(BufferedImage img, int x, int y, Color c) {
		for (int dx = -4; dx <= 4; dx++) {
			for (int dy = -4; dy <= 4; dy++) {
				if (near(img.getRGB(x + dx, y + dy), c)) {
					return true;
				}
			}
		}
		return false;
	}
}
