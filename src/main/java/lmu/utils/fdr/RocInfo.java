package lmu.utils.fdr;

import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.Pair;
import lmu.utils.Rsession;
import lmu.utils.UPair;

/**
 * area under the ROC curve (AUROC) and under the precision/recall curve (AUPR) of scored,
 * labelled data: in Java (calc_roc_own, calcAUPR) or, for comparison, in R (calc_roc,
 * calc_auprc; needs an instance made with useR).
 * <p>
 * In the Java methods, data sorted with NumUtils.sort(data, score, reverse) is walked from its
 * end: reverse=true means higher scores are the positive predictions, false lower scores.
 */
public class RocInfo {

	/**
	 * how tied scores are counted: AVERAGE takes a group of equal scores as one step, which gives
	 * the mean over all orders of the tied items for the ROC (the average-rank AUROC)
	 */
	public enum PerformanceEvaluationStrategy {
		AVERAGE
	}

	Rsession session = null;
	/** ROC points (TPR, FPR) of the last calc_roc_own */
	Vector<UPair<Double>> data = new Vector<UPair<Double>>();
	double auroc = Double.NaN;

	/** Java-only mode */
	public RocInfo() {
	}

	/**
	 * @param useR start an R session for calc_roc and calc_auprc
	 */
	public RocInfo(boolean useR) {
		if (useR) {
			session = new Rsession();
			session.invokeCommand(R_FUNCTIONS);
		}
	}

	/**
	 * auroc is the rank-sum statistic: (sum of ranks of the positives - np(np+1)/2) / (np*nn);
	 * rank gives tied scores their average rank. auprc negates the scores when auroc < 0.5 and
	 * uses "last" to take only the last item of each run of equal scores, so ties count as one
	 * step.
	 */
	static final String R_FUNCTIONS = "rocinfo.auroc <- function(s, l) { r <- rank(s); np <- sum(l); nn <- sum(!l); (sum(r[l]) - np * (np + 1) / 2) / (np * nn) }\n"
			+ "rocinfo.auprc <- function(s, l) {\n" + "  if (rocinfo.auroc(s, l) < 0.5) s <- -s\n"
			+ "  o <- order(s, decreasing=TRUE); s <- s[o]; l <- l[o]\n" + "  tp <- cumsum(l); n <- seq_along(l)\n"
			+ "  last <- c(s[-1] != s[-length(s)], TRUE)\n" + "  tpg <- tp[last]; ng <- n[last]\n"
			+ "  sum(diff(c(0, tpg)) * tpg / ng) / sum(l)\n" + "}\n";

	/**
	 * AUPR (step-wise: mean precision at the recall steps, ties as one step)
	 *
	 * @param labelScore (label, score)
	 * @param rec2prec if not null, gets the (recall, precision) points, fractions
	 * @param sorted labelScore is already sorted with NumUtils.sort(.., score, reverse)
	 * @param reverse true: higher scores are the positive predictions
	 * @return AUPR as a fraction, 0 without true labels
	 */
	public static double calcAUPR(Vector<Pair<Boolean, Double>> labelScore, boolean verbose, Vector<UPair<Double>> rec2prec, boolean sorted,
			boolean reverse, PerformanceEvaluationStrategy strategy) {
		// Sorts a copy, so the caller's vector keeps its order.
		Vector<Pair<Boolean, Double>> v = sorted ? labelScore : NumUtils.sort(new Vector<Pair<Boolean, Double>>(labelScore), p -> p.getSecond(), reverse);
		int npos = 0;
		for (Pair<Boolean, Double> p : v) {
			npos += Boolean.TRUE.equals(p.getFirst()) ? 1 : 0;
		}
		if (npos == 0) {
			return 0;
		}
		int tp = 0, n = 0;
		double area = 0;
		// Walks from the end, the strongest prediction first; each pass takes one whole group of
		// equal scores, from i down to j+1.
		for (int i = v.size() - 1; i >= 0;) {
			double s = v.get(i).getSecond();
			int j = i, gtp = 0;
			// Double.compare makes NaN equal to NaN, so NaN scores form one group, while 0.0 and
			// -0.0 form separate groups.
			for (; j >= 0 && Double.compare(v.get(j).getSecond(), s) == 0; j--) {
				gtp += Boolean.TRUE.equals(v.get(j).getFirst()) ? 1 : 0;
			}
			// i - j is the size of the tie group.
			n += i - j;
			tp += gtp;
			double prec = tp / (double) n;
			// Adds recall step times precision. Example, by falling score T,F,T with npos=2: 0.5*1
			// + 0 + 0.5*(2/3) = 0.833.
			area += gtp / (double) npos * prec;
			if (rec2prec != null) {
				rec2prec.add(UPair.createU(tp / (double) npos, prec));
			}
			i = j;
		}
		if (verbose) {
			System.out.printf("AUPR: %d data, %d trues, aupr %.4f\n", v.size(), npos, area);
		}
		return area;
	}

	/**
	 * AUROC in Java; the curve is kept (getData)
	 *
	 * @param scoreLabel (score, label)
	 * @param sorted scoreLabel is already sorted with NumUtils.sort(.., score, reverse)
	 * @param reverse true: higher scores are the positive predictions
	 * @return AUROC, NaN without positive or negative labels
	 */
	public double calc_roc_own(Vector<Pair<Double, Boolean>> scoreLabel, boolean sorted, boolean reverse, PerformanceEvaluationStrategy strategy) {
		Vector<Pair<Double, Boolean>> v = sorted ? scoreLabel : NumUtils.sort(new Vector<Pair<Double, Boolean>>(scoreLabel), p -> p.getFirst(), reverse);
		int npos = 0;
		for (Pair<Double, Boolean> p : v) {
			npos += Boolean.TRUE.equals(p.getSecond()) ? 1 : 0;
		}
		int nneg = v.size() - npos;
		// A new vector on each call, so a vector returned earlier by getData is not changed.
		data = new Vector<UPair<Double>>();
		data.add(UPair.createU(0d, 0d));
		int tp = 0, fp = 0;
		double area = 0;
		for (int i = v.size() - 1; i >= 0;) {
			double s = v.get(i).getFirst();
			int j = i, gtp = 0;
			for (; j >= 0 && Double.compare(v.get(j).getFirst(), s) == 0; j--) {
				gtp += Boolean.TRUE.equals(v.get(j).getSecond()) ? 1 : 0;
			}
			int gfp = (i - j) - gtp;
			// trapezoid over the tie group
			area += gfp / (double) nneg * (tp + gtp / 2.0) / npos;
			tp += gtp;
			fp += gfp;
			// The points are (TPR, FPR), not (FPR, TPR).
			data.add(UPair.createU(tp / (double) npos, fp / (double) nneg));
			i = j;
		}
		auroc = area;
		return auroc;
	}

	/**
	 * ROC points of the last calc_roc_own as (TPR, FPR), from (0,0) to (1,1)
	 */
	public Vector<UPair<Double>> getData() {
		return data;
	}

	/**
	 * AUROC computed in R (rank statistic, ties get average ranks); higher scores are the positive
	 * predictions. Read it with getAUROC.
	 *
	 * @param sorted whether scoreLabel is sorted; R does not need it
	 */
	public void calc_roc(Vector<Pair<Double, Boolean>> scoreLabel, boolean sorted) {
		// sorted is not used; R ranks the scores itself.
		auroc = calcInR("rocinfo.auroc", scoreLabel);
	}

	public double getAUROC() {
		return auroc;
	}

	/**
	 * AUPR computed in R, in the score direction that ranks the positives higher (AUROC &gt;= 0.5),
	 * so it does not depend on the direction of the scores
	 */
	public double calc_auprc(Vector<Pair<Double, Boolean>> scoreLabel) {
		return calcInR("rocinfo.auprc", scoreLabel);
	}

	double calcInR(String function, Vector<Pair<Double, Boolean>> scoreLabel) {
		if (session == null) {
			throw new RuntimeException("RocInfo was made without R");
		}
		File f = FileUtils.createTmpFile(null, "rocinfo", ".tsv");
		try (PrintWriter pw = new PrintWriter(f)) {
			for (Pair<Double, Boolean> p : scoreLabel) {
				// One line per item: score, a tab, then an R logical, as read.table with
				// colClasses numeric and logical expects.
				pw.println(p.getFirst() + "\t" + Rsession.getRbool(Boolean.TRUE.equals(p.getSecond())));
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException("unable to write " + f, e);
		}
		Vector<Double> res = session.getDoubleResult("rocinfo.d <- read.table(\"" + Rsession.wescape(f.getAbsolutePath())
				+ "\", colClasses=c(\"numeric\", \"logical\"));\n" + function + "(rocinfo.d[, 1], rocinfo.d[, 2])");
		f.delete();
		// Exactly one non-null number is expected from the R function.
		if (res.size() != 1 || res.get(0) == null) {
			throw new RuntimeException("no result from R for " + function + ": " + res);
		}
		return res.get(0);
	}

	public void destroy() {
		if (session != null) {
			session.destroy();
		}
	}
}
