/*
 * Checks PerformanceResult on ranked (score, label) pairs. It covers AUROC, AUPR, precision at
 * fixed recall, the precision, recall and F1 of a prediction predicate, and the ends of the ROC
 * curve. The data helper can negate scores so the same ranking is scored in either direction. The
 * second test round-trips results through the text form and a written table, and renders the ROC
 * plot.
 */
package lmu.utils.fdr;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Vector;

import lmu.utils.Pair;
import lmu.utils.UPair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AUROC, AUPR, F1, precision at recall, the text forms and the ROC drawing (R comparison: RocInfoTest) */
class PerformanceResultTest {

	@TempDir
	Path dir;

	/**
	 * Arguments alternate score and label. A sign of -1 negates every score, so a lower-is-better
	 * run keeps the same ranking.
	 */
	static Vector<Pair<Double, Boolean>> data(double sign, Object... scoreLabel) {
		Vector<Pair<Double, Boolean>> v = new Vector<Pair<Double, Boolean>>();
		for (int i = 0; i < scoreLabel.length; i += 2) {
			v.add(Pair.create(sign * (Double) scoreLabel[i], (Boolean) scoreLabel[i + 1]));
		}
		return v;
	}

	/**
	 * Six items in descending score with labels T T F T F F: three positives and three negatives.
	 */
	static final Object[] SIX = { 0.9, true, 0.8, true, 0.7, false, 0.6, true, 0.5, false, 0.4, false };

	@Test
	void measuresInBothScoreDirections() throws Exception {
		// higher is better (reverse=true) and the same ranking with negated scores (reverse=false)
		for (boolean higher : new boolean[] { true, false }) {
			double sign = higher ? 1 : -1;
			PerformanceResult pr = new PerformanceResult("test", data(sign, SIX), p -> p.getFirst(), p -> p.getSecond(), higher,
					p -> sign * p.getFirst() > 0.55, null);
			// Of the 3×3 true-false pairs, only the true at 0.6 ranks below the false at 0.7,
			// which gives 8/9.
			assertEquals(8 / 9.0, pr.AUROC, 1e-9);
			// precision 1, 1, 3/4 at the three trues
			assertEquals((1 + 1 + 0.75) / 3, pr.AUPRC, 1e-9);
			assertEquals(0.75, pr.PRECAT80RECALL, 1e-9);
			// Scores above 0.55 give four predictions, three of them true: precision 0.75, and
			// recall 1 because all three trues are predicted.
			assertEquals(0.75, pr.PREC, 1e-9);
			assertEquals(1.0, pr.RECALL, 1e-9);
			assertEquals(2 * 0.75 / 1.75, pr.F1score, 1e-9);
			assertEquals(UPair.createU(0.0, 0.0), pr.roc.firstElement());
			assertEquals(UPair.createU(1.0, 1.0), pr.roc.lastElement());
		}
		// precision at the recall point closest to 80% from above: recall 0.8 at rank 5 (4/5), not 1.0
		PerformanceResult five = new PerformanceResult("five", data(1, 8.0, true, 7.0, true, 6.0, false, 5.0, true, 4.0, true, 3.0, false,
				2.0, true, 1.0, false), p -> p.getFirst(), p -> p.getSecond(), true, p -> true, null);
		assertEquals(0.8, five.PRECAT80RECALL, 1e-9);
		// 95% recall needs all five trues, which is reached at rank 7, where 5 of 7 are true.
		assertEquals(5 / 7.0, five.PRECAT95RECALL, 1e-9);
		// ties count half (AVERAGE)
		PerformanceResult tie = new PerformanceResult("tie", data(1, 1.0, true, 1.0, false, 0.0, false), p -> p.getFirst(),
				p -> p.getSecond(), true, p -> true, null);
		// The true's pair with the tied false counts 0.5 and its pair with the 0.0 false counts 1,
		// giving 1.5/2. For AUPRC, the tied top two give precision 1/2 at full recall.
		assertEquals(0.75, tie.AUROC, 1e-9);
		assertEquals(0.5, tie.AUPRC, 1e-9);
	}

	@Test
	void textFormsAndDrawing() throws Exception {
		PerformanceResult pr = new PerformanceResult("my set", data(1, SIX), p -> p.getFirst(), p -> p.getSecond(), true,
				p -> p.getFirst() > 0.55, null);
		PerformanceResult back = PerformanceResult.parse(pr.toString());
		assertEquals("my set", back.title);
		assertEquals(6, back.ndata);
		assertEquals(3, back.pred_true);
		// The text form carries the counts: 6 items, 3 of them true, and 4 predicted by the 0.55
		// cut.
		assertEquals(4, back.npred);
		assertEquals(pr.AUROC, back.AUROC, 1e-5);
		assertEquals(pr.AUPRC, back.AUPRC, 1e-5);
		assertEquals(0.75, back.PRECAT80RECALL, 1e-5);
		// Text that isn't a result parses to null.
		assertNull(PerformanceResult.parse("no result"));
		// predictions, but none of them true
		PerformanceResult none = new PerformanceResult("none", data(1, SIX), p -> p.getFirst(), p -> p.getSecond(), true,
				p -> !p.getSecond(), null);
		// With no true prediction, F1 is 0, and that result still parses.
		assertEquals(0.0, none.F1score);
		assertNotNull(PerformanceResult.parse(none.toString()));

		File f = dir.resolve("perf.tsv").toFile();
		try (PrintWriter pw = new PrintWriter(f)) {
			PerformanceResult.writeHeader(pw, "");
			pr.writeRecord(pw, "");
		}
		PerformanceResult read = PerformanceResult.readTable(f).get("my set");
		assertEquals(pr.PREC, read.PREC, 1e-5);
		assertEquals(pr.RECALL, read.RECALL, 1e-5);
		assertEquals(pr.AUROC, read.AUROC, 1e-5);

		BufferedImage img = PerformanceResult.drawAUROC(null, pr);
		assertEquals(480, img.getWidth());
		assertTrue(lmu.utils.RplotTest.countColor(img, null) > 1000);
	}
}
