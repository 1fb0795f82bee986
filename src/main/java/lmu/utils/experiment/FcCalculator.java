/*
 * Turns two parallel vectors of values into per-position log2 fold changes. DefaultFcCalculator
 * computes log2((pseudocount+a)/(pseudocount+b)), can swap the ratio, and can first undo a log2
 * scale. TransitiveFcCalculator links two such calculations through reference vectors and adds the
 * results.
 */
package lmu.utils.experiment;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;

public interface FcCalculator {

	public Vector<Double> calcFc(Vector<Double> first, Vector<Double> second);

	public static class DefaultFcCalculator implements FcCalculator {

		public boolean reverse;
		public double pseudocount;
		public boolean logged = false;

		public DefaultFcCalculator(double pseudocount, boolean reverse) {
			this.pseudocount = pseudocount;
			this.reverse = reverse;
		}

		public DefaultFcCalculator(double pseudocount, boolean reverse, boolean logged) {
			this(pseudocount, reverse);
			this.logged = logged;
		}

		@Override
		public Vector<Double> calcFc(Vector<Double> first, Vector<Double> second) {
			// Inputs are treated as log2 values and turned back with 2^x before the pseudocount is
			// added; for example, 3 becomes 8.
			if (logged) {
				first = ObjectGetter.map(first, i -> Math.pow(2, i));
				second = ObjectGetter.map(second, i -> Math.pow(2, i));
			}
			Vector<Double> out = new Vector<Double>();
			// The length comes from first, so second must be at least as long. With 7 and 1 and
			// pseudocount 1, the result is log2(8/2) = 2; with reverse set it is -2.
			for (int i = 0; i < first.size(); i++) {
				if (reverse) {
					out.add(NumUtils.logN(
							(pseudocount + second.get(i)) / (pseudocount + first.get(i)),
							2));
				}
				else {
					out.add(NumUtils.logN(
							(pseudocount + first.get(i)) / (pseudocount + second.get(i)),
							2));
				}
			}
			return out;
		}

	}

	public static class TransitiveFcCalculator implements FcCalculator {

		// combines the fold change of case vs. refCase with that of refControl vs. control;
		// assumes all vectors have the same length
		Vector<Double> refCase;
		Vector<Double> refControl;
		FcCalculator calc;

		public TransitiveFcCalculator(Vector<Double> refCase, Vector<Double> refControl,
				FcCalculator calcCase) {
			this.refCase = refCase;
			this.refControl = refControl;
			this.calc = calcCase;
		}

		/**
		 * Adding log ratios multiplies the ratios: log2(case/refCase) + log2(refControl/control).
		 * When refCase equals refControl this reduces to log2(case/control).
		 */
		public Vector<Double> calcFc(Vector<Double> case1, Vector<Double> control) {
			Vector<Double> engineer1 = calc.calcFc(case1, refCase);
			Vector<Double> engineer2 = calc.calcFc(refControl, control);
			Vector<Double> deliminator = new Vector<Double>();
			for (int i = 0; i < engineer1.size(); i++) {
				deliminator.add(engineer1.get(i) + engineer2.get(i));
				// Prints every position's inputs and results to standard output.
				System.out.println(String.format(i + ": case: %2.3f refCase: %2.3f" +
						" refControl %2.3f control: %2.3f" +
						" -> case fc: %2.3f control fc: %2.3f" +
						" fc: %2.3f",
						case1.get(i), refCase.get(i),
						refControl.get(i), control.get(i),
						engineer1.get(i), engineer2.get(i), deliminator.get(i)));
			}
			return deliminator;
		}
	}

}
