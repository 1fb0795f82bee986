/*
 * Drives the plotting viewers through the modes of the MultiPicPlaneTest example and through
 * frames built by hand, then checks what they show: pane counts, the size of the combined image
 * and its coloured pixels, click lookup on zoomed regions, menu relabelling, scroll coupling
 * between panes, and an XML round trip through a child JVM. The tests open real windows. The
 * AfterEach hook disposes every window, so lookups through Frame.getFrames() by title or type only
 * find frames shown by the running test. Images are read through combined(), which renders them on
 * the event thread.
 */
package lmu.utils.plotting;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DataAggregator;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.test.MultiPicPlaneTest;

/**
 * The modes of plotting/test/MultiPicPlaneTest (-simple, -zoomed, -writexml/-showxml); needs a
 * display (xvfb-run).
 */
class PicPlaneViewerTest {

	/**
	 * Runs after each test and disposes every open window; otherwise frames from earlier tests
	 * would still be showing and could match the later title and type searches.
	 */
	@AfterEach
	void disposeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/** renders on the event thread: the panes share one static graphics wrapper with the window's painting */
	static BufferedImage combined(java.util.function.Supplier<BufferedImage> f) throws Exception {
		// A one-slot array carries the image out of the lambda, because a lambda may only capture
		// effectively final locals.
		BufferedImage[] img = new BufferedImage[1];
		// invokeAndWait blocks until the supplier has run on the event thread, so img[0] is set
		// when it returns; an exception thrown by the supplier comes back wrapped in an
		// InvocationTargetException.
		javax.swing.SwingUtilities.invokeAndWait(() -> img[0] = f.get());
		return img[0];
	}

	/**
	 * Counts the pixels whose red, green and blue differ, over columns x0 to the image width and
	 * rows y0 (inclusive) to y1 (exclusive); black, white and grey pixels such as the background
	 * and text are skipped, e.g. (255,0,0) counts and (128,128,128) does not.
	 */
	static int countColored(BufferedImage img, int x0, int y0, int y1) {
		int n = 0;
		for (int x = x0; x < img.getWidth(); x++)
			for (int y = y0; y < y1; y++) {
				Color c = new Color(img.getRGB(x, y));
				if (c.getRed() != c.getGreen() || c.getGreen() != c.getBlue()) n++;
			}
		return n;
	}

	@Test
	void simpleWindowShowsTwoDataPanesAndCombinedImage() throws Exception {
		// Builds and shows the -simple mode frame with its two data panes.
		MultiPicPlaneFrame fr = MultiPicPlaneTest.showMultiPicExample();
		assertTrue(fr.isShowing());
		assertEquals(2, fr.ampp.getNumPanes());
		HeaderedPicturePane lin = fr.ampp.getPane("test1"), log = fr.ampp.getPane("logtest2");
		assertTrue(lin.isShowing() && log.isShowing());

		BufferedImage img = combined(fr::getCombinedImage);
		int hw = Math.max(lin.getHeaderWidth(), log.getHeaderWidth());
		assertTrue(hw > 0);
		// The width is the widest header plus the example's 2000 data columns.
		assertEquals(hw + 2000, img.getWidth());
		// Each pane adds its picture height plus a 20-pixel name strip.
		assertEquals(lin.getPictureHeight() + 20 + log.getPictureHeight() + 20, img.getHeight());
		// both panes' curves are in the combined image, below their name strips
		int y_log = 20 + lin.getPictureHeight() + 20;
		// The counted areas start at the header width, so header text is left out of the count.
		assertTrue(countColored(img, hw, 20, y_log - 20) > 1000);
		assertTrue(countColored(img, hw, y_log, img.getHeight()) > 1000);
		// the combined image is shown in its own window
		boolean shown = false;
		// Frame.getFrames also returns frames that are no longer shown, so both the title and
		// isShowing are checked.
		for (Frame f : Frame.getFrames())
			shown |= "combined".equals(f.getTitle()) && f.isShowing();
		assertTrue(shown);
	}

	@Test
	void zoomedExampleShowsRegionAndDataPanesZoomed() throws Exception {
		// showExample(false) builds the -zoomed frame without showing it; it is shown here.
		ZoomedMultiPicPlaneFrame fr = MultiPicPlaneTest.showExample(false);
		fr.setVisible(true);
		int zl = fr.getZoomedConverter().getZoomedLength();
		assertTrue(zl > 100 && zl < 3000, "zoomed length " + zl);
		assertEquals(4, fr.zpp.getNumPanes());
		RegionPicturePane overlapping = (RegionPicturePane) fr.zpp.getPane("overlapping");
		// The shown pane is a different object from the one stored at index 1 of regions, and it
		// is laid out at the zoomed width.
		assertNotSame(fr.zpp.regions.get(1), overlapping);
		assertEquals(zl, overlapping.getDataWidth());
		// 40 random footprints per track overlap, so each track needs several rows
		for (RegionPlot rp : overlapping.getRegionPlots())
			assertTrue(rp.getRows().size() > 1);
		BufferedImage img = combined(fr::getCombinedImage);
		int hw = 0;
		// The combined image uses the widest header over all four panes.
		for (int i = 0; i < 4; i++) hw = Math.max(hw, fr.zpp.getPane(i).getHeaderWidth());
		assertEquals(hw + zl, img.getWidth());
	}

	@Test
	void clickOnZoomedRegionFindsIt() {
		// A frame over a coordinate range of 1000.
		ZoomedMultiPicPlaneFrame fr = new ZoomedMultiPicPlaneFrame(1000);
		RegionPicturePane rpane = fr.createRegionPane("genes");
		Region1D<String> a = new Region1D<>(100, 300, "A"), b = new Region1D<>(200, 400, "B"), c = new Region1D<>(500, 600, "C");
		RegionPlot plot = rpane.addRegion("track", null, a, b, c);
		DataPicturePane dpane = fr.createDataPane("data");
		DataPlot d = dpane.addData("d");
		for (int x = 0; x < 1000; x += 10) d.addDataPoint(x, x % 100);
		rpane.update();
		dpane.update();
		// With factor 0.5 every coordinate is halved: a (100-300) becomes 50-150, b (200-400)
		// becomes 100-200 and c (500-600) becomes 250-300.
		fr.setZoomedConverter(new ZoomedCoordinateConverter(1000, 0.5, null));
		fr.update();
		fr.setSize(800, 400);
		fr.setVisible(true);

		RegionPicturePane zr = fr.zpp.zoomed_regions.get(0);
		RegionPlot zp = zr.getRegionPlots().get(0);
		// a and c share the first row, b overlaps a and goes to the second one
		int row0 = zp.y_start + zp.Y_SPACER + 1, row1 = row0 + zp.region_ywidth + zp.Y_SPACER;
		// Without the flag the zoomed region 50-150 is returned; with true the original Region1D
		// object is returned instead.
		assertEquals(new Region1D(50, 150), zp.getRegion(60, row0));
		assertSame(a, zp.getRegion(60, row0, true));
		assertSame(c, zp.getRegion(260, row0, true));
		assertSame(b, zp.getRegion(110, row1, true));
		// x = 200 lies between a's zoomed end at 150 and c's zoomed start at 250, so nothing is
		// found.
		assertNull(zp.getRegion(200, row0, true));

		JComponent panel = zr.data_pane.getPanel();
		// A synthetic left click at b's zoomed position in the region pane's panel.
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 110, row1, 1, false, MouseEvent.BUTTON1));
		// The tooltip shows the clicked region's name.
		assertEquals("B", panel.getToolTipText());
		// the click is highlighted in every pane
		assertEquals(Integer.valueOf(110), fr.zpp.zoomed_datas.get(0).highlight_x);
		// getClicked maps the zoomed point back to the original plot and the original region
		// object.
		Pair<RegionPlot, Region1D> clicked = zr.getClicked(110, row1, true);
		assertSame(plot, clicked.getFirst());
		assertSame(b, clicked.getSecond());
	}

	@Test
	void paneMenusAndClicksFollowUpdates() {
		// Panes built without any frame, each holding two plots, x and y.
		DataPicturePane d = new DataPicturePane("d", 100);
		d.addData("x"); d.addData("y");
		RegionPicturePane r = new RegionPicturePane("r", 100, null);
		r.addRegion("x"); r.addRegion("y");
		// The counter is kept in an array so that the anonymous listener can change it.
		int[] clicks = { 0 };
		HeaderedPicturePane.ContentInfoListener l = new HeaderedPicturePane.ContentInfoListener() {
			public void contentChanged(HeaderedPicturePane c) {}
			public void mouseClickedOnPane(HeaderedPicturePane c, MouseEvent e) { clicks[0]++; }
		};
		for (HeaderedPicturePane p : new HeaderedPicturePane[] { d, r }) {
			JMenuBar bar = new JMenuBar();
			p.setMenuBar(bar);
			// update fills the bar that was set just before it.
			if (p == d) d.update(); else r.update();
			// hiding y updates the pane again and relabels the item now in the menu
			bar.getMenu(0).getItem(2).doClick();
			assertEquals("show y", bar.getMenu(0).getItem(2).getText());
			// The listener is added after the menu click has updated the pane again, so a click
			// counted twice would show up as a total above 2.
			p.addListener(l);
			JComponent panel = p.data_pane.getPanel();
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		}
		// each click is handled once, however often the pane was updated
		assertEquals(2, clicks[0]);
	}

	@Test
	void zoomRebuildsKeepTheAddedPanes() {
		// Two update(true) calls in a row must not duplicate the saved pane order.
		ZoomedMultiPicPlaneFrame fr = new ZoomedMultiPicPlaneFrame(100);
		fr.createRegionPane("r");
		fr.update(true);
		fr.update(true);
		assertEquals(1, fr.zpp.order_save.size());
		// without a converter the added panes themselves are laid out again
		ZoomedMultiPicPlaneFrame plain = new ZoomedMultiPicPlaneFrame(100);
		// With no converter there is nothing to zoom.
		plain.setZoomedConverter(null);
		plain.addInfo(new DataPicturePane("d", 100));
		plain.update(true);
		assertEquals(1, plain.zpp.getNumPanes());
		// the XML of panes added since the last zoom holds all of them
		ZoomedMultiPicPlaneFrame added = new ZoomedMultiPicPlaneFrame(100);
		added.createRegionPane("r");
		added.createDataPane("d").addData("x").addDataPoint(10, 1.0);
		// The serialized frame holds one child element per pane.
		assertEquals(2, XMLUtils.getChildren(added.getSerializedXML()).size());
		// after a reset only the new panes are shown, zoomed to the new length
		added.reset(200);
		added.createRegionPane("s");
		added.update(true);
		assertEquals(1, added.zpp.getNumPanes());
		// The new pane's data width matches the zoomed length of the converter after the reset.
		assertEquals(added.getZoomedConverter().getZoomedLength(), added.zpp.getPane(0).getDataWidth());
	}

	@Test
	void zoomedCellAggregatesAllItsPoints() {
		// Ten units at factor 0.5; update runs before the zoomed DataPlot copy is built from the
		// converter.
		ZoomedCoordinateConverter zcc = new ZoomedCoordinateConverter(10, 0.5, null);
		zcc.update();
		DataPlot d = new DataPicturePane("d", 10).addData("x");
		d.addDataPoint(0, 1.0);
		d.addDataPoint(1, 5.0);
		// both points fall into the first zoomed cell: its maximum is the second one
		assertEquals(5.0, new DataPlot(d, zcc, DataAggregator.TYPE.MAX).getIterator().next().getSecond());
	}

	@Test
	void removedPaneTakesItsFlagAndMenuItem() {
		// Three panes a, b and c, each updated before it is added.
		MultiPicPlaneFrame fr = new MultiPicPlaneFrame();
		DataPicturePane c = new DataPicturePane("c", 10);
		for (DataPicturePane p : new DataPicturePane[] { new DataPicturePane("a", 10), new DataPicturePane("b", 10), c }) {
			p.update();
			fr.addInfo(p);
		}
		// c is hidden before a is removed, so its hidden flag must move with it when the indices
		// shift.
		fr.setHidden(c, true);
		fr.ampp.removePane("a");
		fr.update();
		// b is shown, c stays hidden and keeps its own "show" item
		assertEquals(1, fr.ampp.panel.getComponentCount());
		// After a's removal, index 1 of visible_items belongs to c.
		assertEquals("show c", fr.ampp.visible_items.get(1).getText());
		// The menu holds exactly the items of b and c.
		assertEquals(2, fr.ampp.jm.getItemCount());
	}

	@Test
	void everyRegionRemovalInvalidatesTheZoom() {
		ZoomedCoordinateConverter zc = new ZoomedCoordinateConverter(1000, 0.5, null);
		zc.addCategory("x", 1.0, null);
		Region1D r = new Region1D(100, 200, null);
		// The same region object is added 100 times to one category.
		for (int i = 0; i < 100; i++) zc.addRegion(r, "x");
		// Each round brings the converter up to date and then removes one copy; each removal must
		// mark it stale again, even while copies remain.
		for (int i = 0; i < 100; i++) {
			zc.update();
			zc.removeRegion(r);
			assertFalse(zc.isUp2Date());
		}
	}

	@Test
	void scrollingOnePaneScrollsTheOthers() throws Exception {
		// 3000 units, so the zoomed view is wider than the 600-pixel window and can scroll.
		ZoomedMultiPicPlaneFrame fr = new ZoomedMultiPicPlaneFrame(3000);
		fr.createRegionPane("r").addRegion("t", null, new Region1D<Object>(100, 2900, null));
		fr.createDataPane("d").addData("x").addDataPoint(10, 1.0);
		// A pane of width 10 does not match the frame's 3000 and is refused with a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> fr.addDataPane(new DataPicturePane("short", 10)));
		fr.setSize(600, 400);
		fr.update();
		fr.setVisible(true);
		RegionPicturePane r = fr.zpp.zoomed_regions.get(0);
		DataPicturePane d = fr.zpp.zoomed_datas.get(0);
		// Setting the view and reading it back in one event-thread task means no other event can
		// move the views in between.
		javax.swing.SwingUtilities.invokeAndWait(() -> { // no window event in between
			r.data_pane.getViewport().setViewPosition(new java.awt.Point(700, 0));
			// d's own viewport reports 700, so scrolling r moved d along with it; asked with r's
			// viewport, which d does not own, getDataX returns null.
			assertEquals(Integer.valueOf(700), d.getDataX(d.data_pane.getViewport()));
			assertNull(d.getDataX(r.data_pane.getViewport()));
		});
	}

	@Test
	void writeXmlThenShowXml(@TempDir Path dir) throws Exception {
		File f = dir.resolve("zoomed.xml").toFile();
		// Runs the -writexml mode in a separate JVM using the same java binary and classpath; its
		// output and errors go to out.txt in the temp dir.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				MultiPicPlaneTest.class.getName(), "-writexml", f.getPath()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		// waitFor returns false if the process has not ended within 120 seconds.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		Element written = XMLUtils.getRootElement(f);
		// The file holds one element per pane of the zoomed example.
		assertEquals(4, XMLUtils.getChildren(written).size());

		// -showxml runs in this JVM, so its frame can be found through Frame.getFrames().
		MultiPicPlaneTest.main(new String[] { "-showxml", f.getPath() });
		ZoomedMultiPicPlaneFrame shown = null;
		// If several zoomed frames are showing, the last one found is kept.
		for (Frame fr : Frame.getFrames())
			if (fr instanceof ZoomedMultiPicPlaneFrame && fr.isShowing()) shown = (ZoomedMultiPicPlaneFrame) fr;
		assertNotNull(shown);
		assertEquals(4, shown.zpp.getNumPanes());
		// region and data panes keep their titles
		String names = "";
		// The loop leaves a trailing space after the last name.
		for (int i = 0; i < 4; i++) names += shown.zpp.getPane(i).getName() + " ";
		assertEquals("genetype overlapping test1 logtest2 ", names);
		// the rebuilt viewer holds the same region tracks and data plots as the file
		assertEquals(tracks(written), tracks(shown.getSerializedXML()));
	}

	/**
	 * Turns a frame element into one string per plot: the pane element name, a slash, the plot
	 * name and then the string form of each Region1D child. Comparing two such vectors checks both
	 * the contents and their order.
	 */
	static Vector<String> tracks(Element frame) {
		Vector<String> ret = new Vector<String>();
		for (Element pane : XMLUtils.getChildren(frame))
			for (Element plot : XMLUtils.getChildren(pane)) {
				String s = pane.getName() + "/" + plot.getAttributeValue("name");
				for (Element r : XMLUtils.getChildren(plot, Region1D.ELEM_NAME)) s += " " + new Region1D(r);
				ret.add(s);
			}
		return ret;
	}
}
