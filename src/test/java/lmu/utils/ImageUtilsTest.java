/*
 * Checks image helpers mostly by counting pixels of an exact colour. The first test covers saving
 * and reading, concatenation, autocrop, scaling and text images; the second covers the image
 * window with zoom and click mapping, the generated test image and the window opened by main.
 * Colour palettes and gradients and the AwtGraphics backend follow. disposeWindows closes every
 * open window after each test.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.plotting.AwtGraphics;
import lmu.utils.plotting.ImageScrollPane;

/**
 * ImageUtils, ColorManager and the AwtGraphics drawing backend; the window cases need a display
 * (xvfb-run).
 */
class ImageUtilsTest {

	@AfterEach
	void disposeWindows() {
		// Window.getWindows includes windows no test holds a variable for, such as the frame
		// opened by main.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * Returns a white w by h image with a filled bw by bh rectangle at x,y; box(100, 80, 20, 30,
	 * 20, 10, c) has 200 pixels of colour c.
	 */
	static BufferedImage box(int w, int h, int x, int y, int bw, int bh, Color c) {
		BufferedImage img = ImageUtils.getWhiteImage(w, h);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(x, y, bw, bh);
		g.dispose();
		return img;
	}

	/**
	 * Compares full ARGB values, so only exact colour matches are counted.
	 */
	static int count(BufferedImage img, Color c) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == c.getRGB()) n++;
		return n;
	}

	@Test
	void saveReadConcatCropScaleText(@TempDir Path dir) {
		BufferedImage img = box(100, 80, 20, 30, 20, 10, Color.BLACK);
		File f = dir.resolve("img.png").toFile(), noext = dir.resolve("img").toFile();
		ImageUtils.saveImage(img, f);
		ImageUtils.saveImage(img, noext); // no extension: written as png
		for (File r : new File[] { f, noext }) {
			BufferedImage back = ImageUtils.readImage(r);
			assertEquals(100, back.getWidth());
			// The 20 by 10 box gives 200 black pixels, and PNG is lossless, so the count survives
			// the round trip for both files.
			assertEquals(200, count(back, Color.BLACK));
		}

		assertEquals(80, ImageUtils.readImage(ImageUtils.toBytes(img)).getHeight());

		BufferedImage red = box(30, 20, 0, 0, 30, 20, Color.RED);
		// The null between the images is expected to be skipped: width 100 + 30 = 130, height the
		// larger 80, and the red image starts at x 100.
		BufferedImage h = ImageUtils.concat(img, null, red);
		assertEquals(130, h.getWidth());
		assertEquals(80, h.getHeight());
		assertEquals(Color.RED.getRGB(), h.getRGB(100, 0));
		BufferedImage v = ImageUtils.vconcat(img, red);
		assertEquals(100, v.getWidth());
		assertEquals(100, v.getHeight());
		assertEquals(Color.RED.getRGB(), v.getRGB(0, 80));
		// Stacked height is 80 + 20; the red image is only 30 wide, so x 50 on its rows stays
		// white.
		assertEquals(Color.WHITE.getRGB(), v.getRGB(50, 90));

		BufferedImage crop = ImageUtils.autocrop(img);
		assertEquals(200, count(crop, Color.BLACK));
		// Cropping keeps all 200 black pixels and leaves at most one pixel of margin around the 20
		// by 10 box.
		assertTrue(crop.getWidth() <= 22 && crop.getHeight() <= 12, crop.getWidth() + "x" + crop.getHeight());
		// ink only in column 0 of the last row is kept; an all white image stays whole
		assertEquals(1, count(ImageUtils.autocrop(box(10, 10, 0, 9, 1, 1, Color.BLACK)), Color.BLACK));
		assertEquals(10, ImageUtils.autocrop(ImageUtils.getWhiteImage(10, 8)).getWidth());

		BufferedImage half = ImageUtils.scale(0.5, img);
		assertEquals(50, half.getWidth());
		assertEquals(40, half.getHeight());

		BufferedImage text = ImageUtils.getTextImage("ab", "abcd").getImage();
		assertEquals(60, text.getWidth());
		assertEquals(30, text.getHeight());
		assertTrue(count(text, Color.BLACK) > 10);
	}

	@Test
	void showImageWindowAndTestImage(@TempDir Path dir) throws Exception {
		BufferedImage img = box(300, 200, 10, 10, 50, 50, Color.BLUE);
		ImageUtils.ImageFrame fr = ImageUtils.showImage("shown", img, false);
		assertTrue(fr.isShowing());
		assertTrue(fr.getContentPane() instanceof ImageScrollPane);
		// getFullImage returns the whole 300 pixel wide image with all 2500 pixels of the 50 by 50
		// box, not just the visible part.
		BufferedImage full = fr.pictureScrollPane.getFullImage();
		assertEquals(300, full.getWidth());
		assertEquals(2500, count(full, Color.BLUE));
		File jpg = dir.resolve("full.jpg").toFile(); // what File/save writes for a .jpg name
		ImageUtils.saveImage(full, jpg);
		// JPEG is lossy, so only the width is compared here.
		assertEquals(300, ImageUtils.readImage(jpg).getWidth());
		// ctrl + wheel zooms in; clicks reach the handlers in image coordinates
		Vector<String> clicks = new Vector<String>();
		fr.addHandler((x, y, e) -> clicks.add(x + "," + y));
		ImageScrollPane sp = fr.pictureScrollPane;
		sp.dispatchEvent(new MouseWheelEvent(sp, MouseEvent.MOUSE_WHEEL, 0, InputEvent.CTRL_DOWN_MASK, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
		// One ctrl-wheel step up (rotation -1) is expected to zoom by 1.25: 300 * 1.25 = 375.
		assertEquals(375, sp.getPanel().getPreferredSize().width);
		sp.getPanel().dispatchEvent(new MouseEvent(sp.getPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 250, 125, 1, false, MouseEvent.BUTTON1));
		// The click at 250,125 on the zoomed panel maps back through the 1.25 zoom to 200,100.
		assertEquals(java.util.List.of("200,100"), clicks);

		// the test image: one region pane with a region from 100 to the end
		BufferedImage test = ImageUtils.getTestImage();
		// The region pane is taken as 501 pixels wide, so everything left of it counts as header.
		int header = test.getWidth() - 501;
		assertTrue(header > 0);
		Vector<Integer> region_x = new Vector<Integer>();
		for (int x = 0; x < test.getWidth(); x++) {
			Color c = new Color(test.getRGB(x, 30));
			// Row 30 is scanned for strongly blue, low-red pixels, which mark the region; it
			// should start 100 pixels into the pane and span 400 columns.
			if (c.getBlue() > 100 && c.getRed() < 50) region_x.add(x);
		}
		assertEquals(header + 100, (int) region_x.firstElement());
		assertEquals(400, region_x.size());

		// main shows the 50,000 pixel wide variant of it in a window
		ImageUtils.main(new String[0]);
		ImageUtils.ImageFrame main_frame = null;
		for (Frame f : Frame.getFrames())
			if ("test".equals(f.getTitle()) && f.isShowing()) main_frame = (ImageUtils.ImageFrame) f;
		assertNotNull(main_frame);
		// The same header sits beside a pane 50 * 1000 + 1 pixels wide.
		assertEquals(header + 50 * 1000 + 1, main_frame.pictureScrollPane.getFullImage().getWidth());
	}

	@Test
	void colorPalettesAndGradients() {
		Iterator<Color> gray = ColorManager.getGrayIterator(3);
		// Three grays stepped by 50, from 100 to 200.
		assertEquals(ColorManager.getGray(100), gray.next());
		assertEquals(ColorManager.getGray(150), gray.next());
		assertEquals(ColorManager.getGray(200), gray.next());
		assertFalse(gray.hasNext());

		Vector<Color> cycle = ColorManager.getColorVector(12);
		assertEquals(Color.BLACK, cycle.get(0));
		assertEquals(Color.BLUE, cycle.get(1));
		assertEquals(Color.BLACK, cycle.get(11));

		assertEquals(new Color(255, 128, 128), ColorManager.getColor(2.0, -1.0));
		assertEquals(new Color(0, 255, 0), new ColorManager.ColorRangeGetter(2.0).getColor(5.0));
		// A null value is expected to yield plain gray.
		assertEquals(Color.GRAY, ColorManager.getColor(2.0, (Double) null));

		assertEquals(Color.LIGHT_GRAY, ColorManager.getColor("lightgray"));
		// A numeric string is read as an RGB integer, and 255 is pure blue.
		assertEquals(new Color(0, 0, 255), ColorManager.getColor("255"));
		// With the false flag an unknown name yields null; the empty string below shows that the
		// one-argument form throws.
		assertNull(ColorManager.getColor("nocolor", false));
		assertThrows(RuntimeException.class, () -> ColorManager.getColor(""));

		Vector<Color> grad = ColorManager.makeColorGradient(0.3, 0.3, 0.3, 0, 2, 4, null, null, null);
		assertEquals(50, grad.size());
		// At index 0 each channel is sin(phase) * 127 + 128, so red with phase 0 is 128, and green
		// and blue use phases 2 and 4.
		assertEquals(new Color(128, (int) (Math.sin(2) * 127 + 128), (int) (Math.sin(4) * 127 + 128)), grad.get(0));
		// Factor -1 drives any colour to black, and factor 1 doubles gray 100 to 200.
		assertEquals(Color.BLACK, ColorManager.changeLuminal(Color.ORANGE, -1));
		assertEquals(new Color(200, 200, 200), ColorManager.changeLuminal(ColorManager.getGray(100), 1));
	}

	@Test
	void awtGraphicsDrawsOnWhiteImage() {
		AwtGraphics g = new AwtGraphics();
		g.setSize(100, 50);
		g.setColor(Color.RED);
		g.fillRect(10, 10, 20, 5);
		g.drawLine(0, 40, 99, 40);
		g.setColor(Color.BLACK);
		g.drawString("x", 50, 30);
		assertTrue(g.getFontHeight() > 5);
		assertTrue(g.getTextWidth("WWWWWWWW") > 4 * g.getTextWidth("W"));
		BufferedImage img = g.getImage();
		g.dispose();
		// The 20 by 5 rectangle gives 100 red pixels, and the line from x 0 to 99 on row 40 gives
		// another 100.
		assertEquals(100 + 100, count(img, Color.RED));
		assertTrue(count(img, Color.BLACK) > 0);
		// The top right corner is never drawn on, so the canvas starts white.
		assertEquals(Color.WHITE.getRGB(), img.getRGB(99, 0));
	}
}
