/*
 * Builds PlotCreator images (two lines, a density scatter and a contour plot) and checks pixel
 * counts of the expected colours. It also round-trips a PlotConfiguration through serialize and
 * configure, and writes an HTMLFrame page that embeds a plot saved to the temp dir. getImage
 * renders the plot that is in progress and starts a fresh one, so calling it again with nothing
 * new drawn throws. Each creator is destroyed in a finally block.
 */
package lmu.utils.plotting;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import lmu.utils.IteratorUtils;
import lmu.utils.RplotTest;
import lmu.utils.UPair;
import lmu.utils.swing.HTMLFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PlotCreator images and files (as BetaUtils.main builds them), HTMLFrame with a plot */
class PlotCreatorTest {

	/**
	 * JUnit injects a fresh temporary directory for each test.
	 */
	@TempDir
	Path dir;

	@Test
	void lineAndDensityScatterImages() throws Exception {
		PlotCreator pl = new PlotCreator();
		try {
			Vector<UPair<Double>> entries = new Vector<UPair<Double>>();
			// fc steps by 0.05 from -1; accumulated rounding decides whether the last step lands
			// on 1 or just past it.
			for (double fc = -1; fc <= 1; fc += 0.05) {
				entries.add(UPair.createU(fc, fc * fc));
			}
			// x comes from the first component of each pair, y from the second.
			pl.line("first", entries, e -> e.getFirst(), e -> e.getSecond());
			pl.line("second", entries, e -> e.getFirst(), e -> 1 - e.getSecond());
			pl.setLabels("log2(FC)", "probability", "topright");
			BufferedImage one = pl.getImage();
			assertEquals(480, one.getWidth());
			// the second line gets the creator's second colour
			assertTrue(RplotTest.countColor(one, Color.BLUE) > 150);

			// each image starts a fresh plot: nothing is left to draw
			assertThrows(RuntimeException.class, () -> pl.getImage());

			Vector<UPair<Double>> points = new Vector<UPair<Double>>();
			for (int i = 0; i < 2000; i++) {
				// y is a product of two uniform values, so the points crowd near zero, where the
				// density colouring shows.
				points.add(UPair.createU(Math.random(), Math.random() * Math.random()));
			}
			pl.dens_scatter("", points, e -> e.getFirst(), e -> e.getSecond());
			pl.setLabels("log2(signal)", "log2(FC) error", null);
			BufferedImage two = pl.getImage();
			assertTrue(RplotTest.countColor(two, Color.BLUE) > 2000, "no density drawn");

			// A 10 by 10 contour over the index ranges, coloured red.
			pl.contourPlot("contour", IteratorUtils.rangev(10), IteratorUtils.rangev(10)).setColor(Color.RED);
			File out = dir.resolve("contour.png").toFile();
			pl.writeImage(out);
			// Read back from disk, so this checks what writeImage wrote, not an in-memory image.
			assertTrue(RplotTest.countColor(ImageIO.read(out), Color.RED) > 50);
		} finally {
			pl.destroy();
		}
	}

	@Test
	void configurationWithoutLimitsRoundTrips() {
		// unset axis limits are written and read back as unset
		PlotConfiguration back = new PlotConfiguration();
		// serialize and configure must represent unset limits the same way.
		back.configure(new PlotConfiguration().serialize());
		assertNull(back.getXlimits());
		assertNull(back.getYlimits());
	}

	@Test
	void htmlWithPlot() throws Exception {
		// The test is skipped rather than failed on a headless JVM.
		assumeFalse(GraphicsEnvironment.isHeadless(), "HTMLFrame is a JFrame");
		HTMLFrame rpp = new HTMLFrame();
		PlotCreator plt = new PlotCreator();
		try {
			// createTmpPlot writes its image into this directory.
			rpp.setTempDir(dir.toFile());
			Vector<Double> xs = new Vector<Double>(), ys = new Vector<Double>();
			for (int i = 0; i < 20; i++) {
				xs.add(Math.random());
				ys.add(Math.random());
			}
			// x runs over the indices 0 to 19; both lambdas look up their coordinate by index.
			plt.scatter("test", IteratorUtils.rangev(xs), (aa) -> xs.get(aa), (aa) -> ys.get(aa));
			rpp.printf("<h1>test me</h1>\n");
			rpp.printf("<img src='%s'/>\n", rpp.createTmpPlot(plt));
			File html = dir.resolve("out.html").toFile();
			rpp.writeHTML(html);
			String text = Files.readString(html.toPath());
			assertTrue(text.contains("<h1>test me</h1>") && text.trim().endsWith("</body></html>"), text);
			Matcher m = Pattern.compile("<img src='file://([^']+)'/>").matcher(text);
			assertTrue(m.find(), text);
			BufferedImage img = ImageIO.read(new File(m.group(1)));
			assertTrue(RplotTest.countColor(img, null) > 1000);
		} finally {
			// Both cleanups are in finally, so a failed assertion does not leave the creator or
			// the window open.
			plt.destroy();
			rpp.dispose();
		}
	}
}
