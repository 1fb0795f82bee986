/*
 * Draws text and rectangles into images in memory and checks the OCR pipeline against them: the
 * Tesseract and Cuneiform scanners, word boxes found by Layout, the Preprocessor filters, and
 * combining results from several runs. page draws HELLO and WORLD in bold 48-point black on white.
 * blocks draws exact black rectangles, whose pixel positions the box and filter checks rely on.
 * words collapses whitespace so recognized text compares as one line.
 */
package lmu.utils.ocr;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OcrTest {

	static BufferedImage page() {
		// A 520 by 120 RGB image; the two words start at x 30 and x 280 on baseline 80, which
		// Layout treats as two separate boxes.
		BufferedImage img = new BufferedImage(520, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		// Antialiasing leaves gray pixels at the letter edges, so the threshold test has real gray
		// input to work on.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
		g.drawString("HELLO", 30, 80);
		g.drawString("WORLD", 280, 80);
		g.dispose();
		return img;
	}

	/** a white image with the given black rectangles (x, y, width, height) */
	static BufferedImage blocks(int w, int h, int[]... rects) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);
		for (int[] r : rects)
			g.fillRect(r[0], r[1], r[2], r[3]);
		g.dispose();
		return img;
	}

	static String words(String text) {
		// Runs of spaces, tabs or newlines become one space, and the ends are trimmed.
		return text.replaceAll("\\s+", " ").trim();
	}

	@Test
	void tesseractReadsThePage() {
		assertEquals("HELLO WORLD", words(new OCR.Tesseract().scan(page()).getText()));
	}

	@Test
	void scanOverWordBoxesFromLayout() {
		BufferedImage img = page();
		Collection<Layout.Box> boxes = new Layout(img).getBBoxes();
		assertEquals(2, boxes.size());
		OCR.Tesseract ocr = new OCR.Tesseract();
		// mode is set before the boxes are scanned, and the same setting applies to each box.
		ocr.mode = 7;
		List<String> texts = new ArrayList<String>();
		for (OCR.Result r : ocr.scan(img, boxes)) {
			// Each result carries the box it was scanned from.
			assertTrue(boxes.contains(r.getBbox()));
			texts.add(words(r.getText()));
		}
		// Sorting makes the check independent of the order in which results come back.
		texts.sort(null);
		assertEquals(Arrays.asList("HELLO", "WORLD"), texts);
	}

	@Test
	void preprocessedPageStaysReadable() {
		Preprocessor pre = new Preprocessor();
		pre.add(new Preprocessor.Resize(2));
		pre.add(new Preprocessor.Unsharp(1, 0.6));
		pre.add(new Preprocessor.AdaptiveThreshold(10, 10));
		BufferedImage out = pre.filter(page());
		// Resize(2) doubles 520 by 120 to 1040 by 240, and the filters after it keep that size.
		assertEquals(1040, out.getWidth());
		assertEquals(240, out.getHeight());
		int[] px = out.getRGB(0, 0, out.getWidth(), out.getHeight(), null, 0, out.getWidth());
		boolean black = false;
		for (int p : px) {
			// Compares full ARGB values with opaque alpha, so only white 0xFFFFFFFF and black
			// 0xFF000000 pass.
			assertTrue(p == 0xFFFFFFFF || p == 0xFF000000, "thresholded pixels are black or white");
			black |= p == 0xFF000000;
		}
		assertTrue(black);
		assertEquals("HELLO WORLD", words(new OCR.Tesseract().scan(out).getText()));
	}

	@Test
	void filtersAndBoxesKeepInkInPlace() {
		// A 15 by 30 block at the left edge and a single black pixel at 22,15.
		BufferedImage img = blocks(30, 30, new int[] { 0, 0, 15, 30 }, new int[] { 22, 15, 1, 1 });
		// the components span their whole pixels
		assertEquals(Arrays.asList(new Layout.Box(0, 0, 15, 30), new Layout.Box(22, 15, 1, 1)), new ArrayList<>(new Layout(img).findBoxes()));
		// the sharpened dot stays where it was
		assertEquals(0, new Preprocessor.Unsharp(1, 0.6).filter(img).getRGB(22, 15) & 255);
		// and the blurred dot is darkest where it was, its neighbours alike on both sides
		BufferedImage b = new Preprocessor.Gauss(1).filter(img);
		// 23,16 is a diagonal neighbor of the dot, so it must be lighter than the dot's own pixel.
		assertTrue((b.getRGB(22, 15) & 255) < (b.getRGB(23, 16) & 255));
		// Equal left and right neighbors show that the blur is centered on the dot rather than
		// shifted.
		assertEquals(b.getRGB(21, 15), b.getRGB(23, 15));
		// against the mean over a disc of radius 2 only the block's last column is darker
		BufferedImage t = new Preprocessor.AdaptiveThreshold(2, 10).filter(img);
		assertEquals(0xFF000000, t.getRGB(14, 10));
		assertEquals(0xFFFFFFFF, t.getRGB(13, 10));
	}

	@Test
	void wordBoxesAtTheEdgesStayInTheImage() {
		// Two full-height blocks, 5 and 33 wide, with a 2-pixel gap at columns 5 and 6.
		BufferedImage img = blocks(40, 20, new int[] { 0, 0, 5, 20 }, new int[] { 7, 0, 33, 20 });
		// a word of two characters filling the image: its padded box is cut to the image
		assertEquals(Arrays.asList(new Layout.Box(0, 0, 40, 20)), new ArrayList<>(new Layout(img).getBBoxes()));
	}

	@Test
	void cuneiformStandIn() {
		assertEquals("HELLO WORLD", words(new OCR.Cuneiform().scan(page()).getText()));
	}

	static OCR.Result result(Layout.Box b, String text) {
		// Builds a result with the given box and text through its setters.
		OCR.Result r = new OCR.Result();
		r.setBbox(b);
		r.setText(text);
		return r;
	}

	@Test
	void combineResultsKeepsDistinctTextsPerBox() {
		Layout.Box a = new Layout.Box(0, 0, 10, 10), b = new Layout.Box(20, 0, 10, 10);
		// In run 1, box b gets whitespace only.
		Collection<OCR.Result> run1 = Arrays.asList(result(a, "HELLO"), result(b, "  \n"));
		// Run 2's first box is a new object equal to a, so results are grouped by box equality;
		// the repeated HELLO is dropped and the different text HELL0 is kept.
		Collection<OCR.Result> run2 = Arrays.asList(result(new Layout.Box(0, 0, 10, 10), "HELLO"), result(a, "HELL0"));
		Map<Layout.Box, Collection<OCR.Result>> m = OCR.combineResults(Arrays.asList(run1, run2));
		assertEquals(2, m.size());
		assertEquals(Arrays.asList("HELLO", "HELL0"), m.get(a).stream().map(OCR.Result::getText).toList());
		// Whitespace-only text adds no result, but box b still appears with an empty collection.
		assertTrue(m.get(b).isEmpty());
		// a box outside the image fails its scan but still hands in a result without text
		OCR width = new OCR() {
			public Result scan(BufferedImage img) {
				return result(null, "" + img.getWidth());
			}
		};
		// x 600 lies to the right of the 520-pixel page.
		Layout.Box out = new Layout.Box(600, 0, 10, 10);
		// The preemptive timeout makes the test fail rather than wait forever if the out-of-range
		// box blocks.
		Collection<OCR.Result> rs = assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> width.scan(page(), Arrays.asList(a, out)));
		m = OCR.combineResults(Arrays.asList(rs));
		assertEquals("10", m.get(a).iterator().next().getText());
		// The failed box maps to an empty collection.
		assertTrue(m.get(out).isEmpty());
	}
}
