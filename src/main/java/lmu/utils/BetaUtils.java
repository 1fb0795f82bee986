/*
 * Maps log2 fold changes to cumulative probabilities and back, using Beta or normal distributions.
 * A log fold change becomes a Beta variate through the logistic map 2^x/(1+2^x). Single
 * distributions are inverted analytically. Equal-weight mixtures (JoinedDistrib) are inverted by a
 * bisecting cache, CachingFCCalc, which stores every probe. The static helpers bisect for the Beta
 * "signal" (shape scale) that yields a requested probability.
 */
package lmu.utils;

import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.plotting.PlotCreator;

import org.apache.commons.math3.distribution.AbstractRealDistribution;
import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

public class BetaUtils
{
	final static double	MAXLFC	= 100.0;

	static public interface ProbGetter
		{
		public double getProbAtFC(double fc);
		}

	static public interface FCInfoGetter extends ProbGetter
		{
		public double getFCAtProb(double p);
		}

	/**
	 * Fixes the pattern shared by the getters: map the fold change into the distribution's own
	 * domain, then use its CDF. The inverse reverses both steps.
	 */
	static public abstract class Distrib2FCGetter
		implements FCInfoGetter
		{
		double					fc_mean, fc_stderr;
		CachingFCCalc			cache;
		Distrib2FCGetter(double fc_mean, double fc_stderr)
			{
			this.fc_mean = fc_mean;
			this.fc_stderr = fc_stderr;
			}
		abstract AbstractRealDistribution getDistrib(double mean, double sd);
		abstract double convertLogFC2StatValue(double logfc);
		abstract double convertStat2LogFC(double stat);

		@Override
		public double getProbAtFC(double fc)
			{
			final double bval = convertLogFC2StatValue(fc);
			final AbstractRealDistribution distrib = this.getDistrib(this.fc_mean, this.fc_stderr);
			// A new distribution object is built on every call, so these getters keep no state
			// beyond mean and spread.
			return distrib.cumulativeProbability(bval);
			}

		@Override
		public double getFCAtProb(double tval)
			{
			// The inverse CDF of the distribution, mapped back to log fold change space; tval must
			// lie in [0,1].
			final double fc = convertStat2LogFC(this.getDistrib(this.fc_mean, this.fc_stderr).inverseCumulativeProbability(tval));
			return fc;
			}

		}

	static public class BGetter extends Distrib2FCGetter
		{
		public BGetter(double fc_mean, double fc_stderr)
			{
			super(fc_mean, fc_stderr);
			}

		@Override
		AbstractRealDistribution getDistrib(double fc_mean, double fc_stderr)
			{
			// Shape parameters are (stderr * 2^mean, stderr), as in getB; both must be positive or
			// BetaDistribution throws.
			return new BetaDistribution(fc_stderr * Math.pow(2, fc_mean), fc_stderr);
			}

		@Override
		public double convertLogFC2StatValue(double logfc)
			{
			// Logistic map in base 2, for example logfc 1 gives 2/(1+2) = 2/3, and logfc 0 gives
			// 0.5.
			final double val = Math.pow(2, logfc);
			return val / (1 + val);
			}

		@Override
		public double convertStat2LogFC(double bval)
			{
			// Reverses the logistic map: for bval 2/3, 1/bval-1 is 0.5, its base-2 log is -1, and
			// negation gives 1. A bval of 0 or 1 yields an infinite result.
			return -(NumUtils.logN(1f / bval - 1f, 2));
			}
		}

	static public class GaussGetter extends Distrib2FCGetter
		{
		public GaussGetter(double fc_mean, double fc_stderr)
			{
			super(fc_mean, fc_stderr);
			}

		@Override
		AbstractRealDistribution getDistrib(double fc_mean, double fc_stderr)
			{
			return new NormalDistribution(fc_mean, fc_stderr);
			}

		@Override
		double convertLogFC2StatValue(double logfc)
			{
			// The normal model works on log fold changes directly, so both conversions are the
			// identity.
			return logfc;
			}

		@Override
		double convertStat2LogFC(double bval)
			{
			return bval;
			}

		}

	public JoinedBeta getJoinedBeta(Vector<UPair<Double>> params)
		{
		return new JoinedBeta(params);
		}

	public static BetaDistribution getB(UPair<Double> params)
		{
		// The shape parameters a = s*2^m and b = s give a mean of a/(a+b) = 2^m/(2^m+1), which is
		// getBval(m). The second value therefore acts as a concentration; for example, (1, 10)
		// gives Beta(20,10) with mean 2/3.
		return new BetaDistribution(params.getSecond() * Math.pow(2, params.getFirst()), params.getSecond());
		}

	/**
	 * Tolerance used by CachingFCCalc, both for matching probabilities and for the width of the
	 * bisection interval.
	 */
	static double P_PREC_RES = 0.01;

	/**
	 * Inverts a ProbGetter numerically. It keeps precalc as (probability, fold change) pairs
	 * sorted by probability, and each lookup bisects between the cached neighbours of the target
	 * and stores every probe. The getter's probability must increase with fold change.
	 */
	static public class CachingFCCalc
		{
		ProbGetter							getter;

		public CachingFCCalc(ProbGetter getter, UPair<Double> tresholds)
			{
			super();
			this.getter = getter;
			this.tresholds = tresholds;
			// The two seeds, at probability 0 and 1, bracket every query, so a neighbour always
			// exists below and above it.
			this.precalc.add(UPair.createU(0.0, tresholds.getFirst()));
			this.precalc.add(UPair.createU(1.0, tresholds.getSecond()));
			}

		UPair<Double>										tresholds		= null;
		Vector<UPair<Double>>	precalc			= new Vector<>();

		public double getFCAtProb(double inverseProbabilityOfTick, boolean verbose)
			{
			assert (inverseProbabilityOfTick >= 0.0 && inverseProbabilityOfTick <= 1.0);
			// Queries within P_PREC_RES of either end skip the search and return the matching
			// threshold.
			if (inverseProbabilityOfTick <= P_PREC_RES) return this.tresholds.getFirst();
			if (inverseProbabilityOfTick >= 1.0 - P_PREC_RES) return this.tresholds.getSecond();
			final Pair<Boolean, Integer> found = VectorUtils.binarySearch(this.precalc, inverseProbabilityOfTick,
					(VectorUtils.Comparator2<UPair<Double>, Double>) (tuple, y) -> Double.compare(tuple.getFirst(), y));
			// An exact probability hit returns its cached fold change without calling the getter.
			if (found.getFirst()) return this.precalc.get(found.getSecond()).getSecond();
			// prec works as a debug switch; while it stays 0, neither trace printf runs.
			int prec = 0;
			if (prec != 0) System.out.printf("look for %g in %s result: %s\n", inverseProbabilityOfTick,
					ObjectGetter.mapIndex(this.precalc.size(), i -> i + " :: " + this.precalc.get(i)), found);
			found.getSecond().intValue();
			// The search position is treated as an insertion point: the entries just before it and
			// at it bracket the query. Clamping keeps both indices inside precalc.
			final UPair<Double> lower = this.precalc.get(Math.max(0, found.getSecond() - 1));
			final UPair<Double> higher = this.precalc.get(Math.min(this.precalc.size() - 1, found.getSecond()));
			// A cached neighbour within tolerance is reused instead of bisecting again.
			if (Math.abs(lower.getFirst() - inverseProbabilityOfTick) < P_PREC_RES) return lower.getSecond();
			if (Math.abs(higher.getFirst() - inverseProbabilityOfTick) < P_PREC_RES) return higher.getSecond();
			double minFC = lower.getSecond();
			double maxFC = higher.getSecond();

			// bisect between the neighbouring cached values and cache every probed point
			final Vector<UPair<Double>> res = new Vector<>();
			int iter = 0;
			while (true)
				{
				final double curFC = 0.5 * (minFC + maxFC);
				final double prob = this.getter.getProbAtFC(curFC);
				iter++;
				if (prec != 0) System.out.printf("	iter: %d low: %2.4f high: %2.4f  query fc: %2.3f pval: %g\n", iter, minFC, maxFC, curFC, prob);
				res.add(UPair.createU(prob, curFC));
				// The loop stops once the interval is narrower than P_PREC_RES or the probe's
				// probability is within tolerance. It returns the last probe's fold change.
				if (maxFC - minFC < P_PREC_RES || Math.abs(prob - inverseProbabilityOfTick) < P_PREC_RES || Math.abs(maxFC - minFC) < P_PREC_RES)
					{
					final double out = (res.get(res.size() - 1)).getSecond();
					// The probes are merged and the cache is re-sorted by probability, so later
					// binary searches stay valid.
					this.precalc.addAll(res);
					NumUtils.sort(this.precalc, e -> e.getFirst());
					return out;
					}
				// Because probability rises with fold change, a probe above the target becomes the
				// new upper bound.
				if (prob > inverseProbabilityOfTick)
					maxFC = curFC;
				else minFC = curFC;
				}
			}

		}

	/**
	 * Equal-weight mixture of fold-change getters: its CDF is the mean of the component CDFs. It
	 * is inverted through a CachingFCCalc bounded by the components' extreme 1% and 99% quantiles.
	 */
	static public class JoinedDistrib
		implements FCInfoGetter
		{
		Vector<FCInfoGetter>	fcgetters;
		CachingFCCalc			cache;

		public int getNumJoinedDistribs()
			{
			return this.fcgetters.size();
			}

		public JoinedDistrib(Vector<FCInfoGetter> fcgetters)
			{
			super();
			this.fcgetters = fcgetters;
			// The lower bound is the smallest 1% quantile and the upper bound is the largest 99%
			// quantile, so together they cover every component's central range.
			final double maxLFC1 = NumUtils.min(fcgetters, e -> e.getFCAtProb(0.01));
			final double maxLFC2 = NumUtils.max(fcgetters, e -> e.getFCAtProb(0.99));
			this.cache = new CachingFCCalc(this, UPair.createU(maxLFC1, maxLFC2));
			}

		@Override
		public double getProbAtFC(double lfc)
			{
			return NumUtils.mean(this.fcgetters, e -> e.getProbAtFC(lfc));
			}

		@Override
		public double getFCAtProb(double p)
			{
			// Unlike the single getters, this inverse is approximate, at P_PREC_RES resolution,
			// and it fills the cache as a side effect.
			return this.cache.getFCAtProb(p, false);
			}

		}

	static public class JoinGauss
		extends JoinedDistrib
		{
		public JoinGauss(Vector<UPair<Double>> params)
			{
			// Each (mean, sd) pair becomes one normal component of the mixture.
			super(ObjectGetter.map(params, e -> new GaussGetter(e.getFirst(), e.getSecond())));
			}

		AbstractRealDistribution getDistrib(UPair<Double> t)
			{
			return new NormalDistribution(t.getFirst(), t.getSecond());
			}

		public double convertLogFC2StatValue(double logfc)
			{
			return logfc;
			}

		public double convertStat2LogFC(double bval)
			{
			return bval;
			}
		}

	static public interface JoinDistribFactory
		{
		JoinedDistrib getDistrib(Vector<UPair<Double>> params);
		}

	static public class TemplateFactory
		implements JoinDistribFactory
		{
		Function<UPair<Double>, FCInfoGetter>	param2getter;

		public TemplateFactory(Function<UPair<Double>, FCInfoGetter> param2getter)
			{
			super();
			this.param2getter = param2getter;
			}

		@Override
		public JoinedDistrib getDistrib(Vector<UPair<Double>> params)
			{
			// Each parameter pair is turned into a component by the supplied function, in the
			// order of params.
			return new JoinedDistrib(ObjectGetter.map(params, e -> this.param2getter.apply(e)));
			}

		}

	static public class GaussDistribFactory
		extends TemplateFactory
		{
		public GaussDistribFactory()
			{
			super(p -> new GaussGetter(p.getFirst(), p.getSecond()));
			}
		}

	static public class BetaDistribFactory
		extends TemplateFactory
		{
		BetaDistribFactory()
			{
			super(p -> new BGetter(p.getFirst(), p.getSecond()));
			}
		}

	/**
	 * Beta mixture built from (mean log fold change, concentration) pairs. It keeps the raw pairs
	 * so single components can be rebuilt through getB.
	 */
	static public class JoinedBeta
		extends JoinedDistrib
		{
		Vector<UPair<Double>>	params;

		@Override
		public int getNumJoinedDistribs()
			{
			return this.params.size();
			}

		Vector<UPair<Double>>	precalc			= new Vector<>();

		public JoinedBeta(Vector<UPair<Double>> params)
			{
			super(ObjectGetter.map(params, e -> new BGetter(e.getFirst(), e.getSecond())));
			this.params = params;
			}

		public BetaDistribution getB(int index)
			{
			return BetaUtils.getB(this.params.get(index));
			}

		public static double getBval(double lfc)
			{
			final double p = Math.pow(2, lfc);
			return p / (1 + p);
			}

		/**
		 * CDF of the given Beta at the logistic image of lfc, the same computation as
		 * BGetter.getProbAtFC.
		 */
		public static double getProbAtFC(double lfc, BetaDistribution distrib1)
			{
			final double b = getBval(lfc);
			final double p = distrib1.cumulativeProbability(b);
			return p;
			}

		}

	/**
	 * Default tolerance, 1e-7, for matching the probability in getBetaSignalLevel.
	 */
	final static double	DEFAULT_BPVAL_PREC	= Math.pow(10, -7);

	public static double getBetaSignalLevel(double minLFC, double pvalCutoff)
		{
		return getBetaSignalLevel(minLFC, pvalCutoff, false);
		}

	/**
	 * Finds the log fold change L at which a symmetric Beta(s,s) holds bfit_pval of its mass
	 * within ±L. Since getBval(0) is 0.5 and the distribution is symmetric about 0.5,
	 * 2*(F(getBval(L)) - F(0.5)) is exactly that central mass. L starts at 1 and doubles until the
	 * mass overshoots, then bisects to within 1e-4.
	 */
	public static double signal2UnchangedFc(double bfit_signal, double bfit_pval)
		{
		try
			{
			final BetaDistribution bfit_unchanged = new BetaDistribution(bfit_signal, bfit_signal);
			double maxLfc = 1;
			double unchangedFc = 0;
			Double changedFc = null;

			final double unchangedPval0 = BetaUtils.JoinedBeta.getProbAtFC(0, bfit_unchanged);
			while (true)
				{
				final double unchangedPval = BetaUtils.JoinedBeta.getProbAtFC(maxLfc, bfit_unchanged);
				final double tmpfc = 2 * (unchangedPval - unchangedPval0);
				if (Math.abs(tmpfc - bfit_pval) < 0.0001) break;
				// The overshooting fold change becomes the upper bound and an undershooting one
				// the lower bound. Until the first overshoot, L only doubles.
				if (tmpfc > bfit_pval) changedFc = maxLfc;
				else unchangedFc = maxLfc;
				// grow the upper bound until it overshoots, then bisect
				if (changedFc == null)
					{
					maxLfc *= 2;
					continue;
					}
				maxLfc = (unchangedFc + changedFc) * 0.5;
				}
			return maxLfc;
			}
		catch (Exception e)
			{
			// Any failure, for example a non-positive signal rejected by BetaDistribution, is
			// rethrown together with the signal and the target value.
			throw new FRuntimeException("error: %s at s2uf sig: %g cred: %g", e, e.getMessage(), bfit_signal, bfit_pval);
			}

		}

	public static double getBetaSignalLevel(double minLFC, double pvalCutoff, boolean isTest)
		{
		return getBetaSignalLevel(minLFC, pvalCutoff, DEFAULT_BPVAL_PREC, isTest);
		}

	/**
	 * Bisects, over (0, 1e8) and starting at 5, for the symmetric Beta signal a whose central mass
	 * within ±lfcThreshold equals pvalCutoff within 1e-4. A larger a concentrates mass near 0.5
	 * and raises that mass, so an overshoot lowers the upper bound.
	 */
	public static double getUnchangedBetaSignalLevel(double lfcThreshold, double pvalCutoff)
		{
		double maxVal = 5, minVal = 0.0001;
		double baseRealFC = 0;
		double aLow = 0, aHigh = Math.pow(10, 8);
		baseRealFC = lfcThreshold * 0.5;
		int itcount = 0;
		while (true)
			{
			itcount++;
			final BetaDistribution d1 = new BetaDistribution(maxVal, maxVal);

			// the central probability within +-lfcThreshold is compared to pvalCutoff
			final double pval1 = JoinedBeta.getProbAtFC(lfcThreshold, d1);
			final double pval0 = JoinedBeta.getProbAtFC(0f, d1);
			final double diff = 2 * (pval1 - pval0);

			if (Math.abs(diff - pvalCutoff) > minVal)
				if (diff > pvalCutoff) aHigh = maxVal;
				else aLow = maxVal;
			else break;
			maxVal = (aLow + aHigh) * 0.5;
			}
		return maxVal;
		}

	/**
	 * Bisects, over (0, 1000) and starting at 5, for the signal s at which Beta(s, s*2^minLFC)
	 * puts pvalCutoff of its mass below 0.5. For minLFC 1 the mean is 1/3, so a larger s pushes
	 * more mass below 0.5; an overshoot therefore moves the upper bound down.
	 */
	public static double getBetaSignalLevel(double minLFC, double pvalCutoff, double fc_precision, boolean isTest)
		{
		double maxVal = 3, minVal = 0;
		maxVal = Math.pow(10, maxVal);
		double baseRealFC = 0;
		double aLow = minVal, aHigh = maxVal;
		baseRealFC = Math.pow(2, minLFC);
		final double minSignal = Math.pow(10, -10);
		int itcount = 0, leftInrease = 0, rightIncrease = 0;
		double baseVal = 5, lastPVal = 10f;
		// bisect the beta signal level until the upper half probability matches the cutoff
		while (true)
			{
			final BetaDistribution d1 = new BetaDistribution(baseVal, baseVal * baseRealFC);
			final double dif = d1.cumulativeProbability(0.5);
			itcount++;

			// The usual exit, once the probability matches the cutoff within fc_precision.
			if (Math.abs(dif - pvalCutoff) < fc_precision) return baseVal;

			// the signal has become negligible and the probability no longer moves
			if (baseVal < minSignal && Math.abs(lastPVal - dif) < fc_precision) return baseVal;
			lastPVal = dif;

			if (dif > pvalCutoff)
				{
				aHigh = baseVal;
				rightIncrease++;
				}
			else
				{
				aLow = baseVal;
				leftInrease++;
				}
			baseVal = 0.5 * (aLow + aHigh);
			}
		}

	public static double getBval(double fc)
		{
		final double p = Math.pow(2, fc);
		return p / (1 + p);
		}

	/**
	 * Visual check. For signals 2^4 to 2^14, it plots how much probability a symmetric Beta
	 * assigns to each 0.05-wide log2 fold change window in [-1,1]. It then samples log2 signals
	 * from N(7,1), drops those below 1, and draws a fold change error for each from Beta(2^s,2^s).
	 * It shows density scatters of leading fractions of that list under the line plot.
	 */
	public static void main(String[] args)
		{
		final PlotCreator pl = new PlotCreator();
		final double WINDOW = 0.05;
		for (int n = 4; n < 15; n++)
			{
			final double d = Math.pow(2, n);
			final BetaDistribution be = new BetaDistribution(d, d);
			final Vector<UPair<Double>> entries = new Vector<UPair<Double>>();
			for (double fc = -1; fc <= 1; fc += WINDOW)
				{

				// Probability mass between the logistic images of fc-WINDOW and fc.
				final double score = be.cumulativeProbability(getBval(fc)) - be.cumulativeProbability(getBval(fc - WINDOW));
				entries.add(UPair.createU(fc, score));
				}
			pl.line("signal: 2^" + n, entries, e -> e.getFirst(), e -> e.getSecond());
			}
		pl.setLabels("log2(FC)", String.format("probability (%2.2f FC window)", WINDOW), "topright");
		final BufferedImage one = pl.getImage();

		final NormalDistribution ndist = new NormalDistribution(7.0, 1.0);
		final Vector<UPair<Double>> lfcs = new Vector<>();
		final int numLFC = 1000000;
		for (int i = 0; i < numLFC; i++)
			{
			final double condlfc = ndist.sample();
			if (condlfc < 1.0) continue;
			final double a = Math.pow(2, condlfc);
			final BetaDistribution fc = new BetaDistribution(a, a);
			// Draws a Beta sample and maps it back to log2 fold change with the inverse logistic,
			// as in BGetter.convertStat2LogFC.
			lfcs.add(UPair.createU(condlfc, -(NumUtils.logN((1 / fc.sample() - 1), 2))));
			}
		final Vector<BufferedImage> l2 = new Vector<>();
		NumUtils.sort(lfcs, e -> Math.abs(e.getSecond()), false);
		for (Double fraction : ObjectGetter.toVector(1.0, 0.9, 0.6, 0.5))
			{
			pl.dens_scatter("", VectorUtils.slice(lfcs, 0, (int) (fraction * lfcs.size())), e -> e.getFirst(), e -> e.getSecond());
			pl.setLabels("log2(signal)", "log2(FC) error", null);
			l2.add(pl.getImage());
			}
		final BufferedImage two = ImageUtils.concat(l2);
		final BufferedImage out = ImageUtils.vconcat(one, two);
		ImageUtils.showImage("hmm", out);
		pl.destroy();

		}

	}
