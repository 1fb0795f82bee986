/*
 * Computes one-sided hypergeometric enrichment p-values for sets, mainly DAGEntry sets resolved
 * through a DAGEntryMapper, ranks the results, prunes them with an iterative elimination pass, and
 * exports them as tab-separated files or DataTables. For a DAG, rankDAG calls calcEnrich once per
 * entry. calcEnrich gets the overlap, signature count and set size from getOverlap, scores them
 * with the Commons Math HypergeometricDistribution, and wraps the result in a ScoredSet. The
 * ScoredSet other scores "|set|", "|sig|" and "|ov|" are keys that the writers and table builders
 * read back later. The nested saddle-point helpers compute log binomial probabilities for a
 * separate hypergeometric evaluator.
 */
package lmu.utils.enrichment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NonBlockingHandler;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DAGEntryMapper;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.tuple.Tuple3;

import org.apache.commons.math3.distribution.HypergeometricDistribution;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.util.FastMath;
import org.apache.commons.math3.util.MathUtils;

public class Hypergeometric {

	/**
	 * Static helpers for the saddle-point approximation of binomial log probabilities, combined
	 * from Stirling-series error terms and deviance parts.
	 */
	static final class SaddlePointExpansion {

	    /**
	     * Equals log(sqrt(2*pi)), the constant that the Stirling error formula subtracts.
	     */
	    private static final double HALF_LOG_2_PI = 0.5 * FastMath.log(MathUtils.TWO_PI);

	    /** 31 static precalculated values, for 0 to 15 in steps of 0.5 */
	    private static final double[] EXACT_STIRLING_ERRORS =
	        {
	            0.0,
	            0.1534264097200273452913848,  0.0810614667953272582196460,
	            0.0548141210519176538961390,  0.0413406959554092940938221,
	            0.03316287351993628748511048, 0.02767792568499833914878929,
	            0.02374616365629749597132920, 0.02079067210376509311152277,
	            0.01848845053267318523077934, 0.01664469118982119216319487,
	            0.01513497322191737887351255, 0.01387612882307074799874573,
	            0.01281046524292022692424986, 0.01189670994589177009505572,
	            0.01110455975820691732662991, 0.010411265261972096497478567,
	            0.009799416126158803298389475, 0.009255462182712732917728637,
	            0.008768700134139385462952823, 0.008330563433362871256469318,
	            0.007934114564314020547248100, 0.007573675487951840794972024,
	            0.007244554301320383179543912, 0.006942840107209529865664152,
	            0.006665247032707682442354394, 0.006408994188004207068439631,
	            0.006171712263039457647532867, 0.005951370112758847735624416,
	            0.005746216513010115682023589, 0.005554733551962801371038690
	        };

	    /**
	     * Default constructor.
	     */
	    private SaddlePointExpansion() {}

	    /**
	     * Compute the error of Stirling's series at the given value.
	     *
	     * @param z the value.
	     * @return the Striling's series error.
	     */
	    static double getStirlingError(double z) {
	        double ret;
	        // Below 15 the error is either looked up in the table or computed exactly; from 15 up,
	        // the asymptotic series is accurate enough.
	        if (z < 15.0) {
	            double z2 = 2.0 * z;
	            // Takes the table only at half-integers: z = 2.5 gives z2 = 5.0 and table index 5,
	            // while z = 2.3 gives z2 = 4.6, which falls through to the logGamma formula.
	            if (FastMath.floor(z2) == z2) {
	                ret = EXACT_STIRLING_ERRORS[(int) z2];
	            } else {
	                // Exact error: log Gamma(z+1) minus the Stirling approximation (z+0.5)log z -
	                // z + log sqrt(2*pi).
	                ret = Gamma.logGamma(z + 1.0) - (z + 0.5) * FastMath.log(z) +
	                    z - HALF_LOG_2_PI;
	            }
	        } else {
	            double z2 = z * z;
	            // Asymptotic series in 1/z, evaluated in nested form with powers of 1/z^2 so that
	            // only divisions by z2 are needed.
	            ret = (0.083333333333333333333       -
	                   (0.00277777777777777777778    -
	                    (0.00079365079365079365079365 -
	                     (0.000595238095238095238095238 -
	                      0.0008417508417508417508417508 / z2) / z2) / z2) / z2) / z;
	        }
	        return ret;
	    }

	    /**
	     * A part of the deviance portion of the saddle point approximation.
	     * <p>
	     * Note that the function is not defined for {@code x = 0}.</p>
	     *
	     * @param x the x value.
	     * @param mu the average.
	     * @return a part of the deviance.
	     */
	    static double getDeviancePart(double x, double mu) {
	        double ret;
	        // When x and mu are close, x*log(x/mu)+mu-x loses precision to cancellation, so a
	        // series is summed instead. For example, x = 10 and mu = 9.5 give |0.5| < 1.95, so the
	        // series is used.
	        if (FastMath.abs(x - mu) < 0.1 * (x + mu)) {
	            double d = x - mu;
	            double v = d / (x + mu);
	            double s1 = v * d;
	            // Starting at NaN makes the first s1 != s comparison true, so the loop runs at
	            // least once.
	            double s = Double.NaN;
	            double ej = 2.0 * x * v;
	            v = v * v;
	            int j = 1;
	            // Each pass adds the next odd-denominator term ej/(2j+1). The loop stops once the
	            // added term no longer changes the double-precision sum.
	            while (s1 != s) {
	                s = s1;
	                ej *= v;
	                s1 = s + ej / ((j * 2) + 1);
	                ++j;
	            }
	            ret = s1;
	        } else {
	            // Direct deviance formula for x far from mu. For x = 0 it yields 0*log(0), which
	            // is why the method is undefined there.
	            ret = x * FastMath.log(x / mu) + mu - x;
	        }
	        return ret;
	    }

	    /**
	     * Compute the logarithm of the PMF for a binomial distribution
	     * using the saddle point expansion.
	     *
	     * @param x the value at which the probability is evaluated.
	     * @param n the number of trials.
	     * @param p the probability of success.
	     * @param q the probability of failure (1 - p).
	     * @return log(p(x)).
	     */
	    static double logBinomialProbability(double x, double n, double p, double q) {
	        double ret;
	        // The boundary cases x = 0 and x = n are handled separately, because the general
	        // branch would take the log of x*(n-x) = 0.
	        if (x == 0.0) {
	            // With x = 0 the probability is q^n, so n*log(q) is exact. For small p, the
	            // deviance form avoids the rounding in q = 1 - p.
	            if (p < 0.1) {
	                ret = -getDeviancePart(n, n * q) - n * p;
	            } else {
	                ret = n * FastMath.log(q);
	            }
	        } else if (x == n) {
	            // Mirror of the x = 0 case: at x = n the probability is p^n, and the deviance form
	            // is used when q is small.
	            if (q < 0.1) {
	                ret = -getDeviancePart(n, n * p) - n * q;
	            } else {
	                ret = n * FastMath.log(p);
	            }
	        } else {
	            // Saddle-point form: Stirling errors of n, x and n-x plus two deviance parts,
	            // followed by the -0.5*log(2*pi*x*(n-x)/n) normalisation.
	            ret = getStirlingError(n) - getStirlingError(x) -
	                getStirlingError(n - x) - getDeviancePart(x, n * p) -
	                getDeviancePart(n - x, n * q);
	            double f = (MathUtils.TWO_PI * x * (n - x)) / n;
	            ret = -0.5 * FastMath.log(f) + ret;
	        }
	        return ret;
	    }
	}

	/**
	 * Hypergeometric distribution evaluated with the saddle point expansion.
	 */
	static class DHyperGeometric {
		private double numberOfSuccesses;
		private double populationSize;
		private double sampleSize;
		private double numericalVariance;
		private boolean numericalVarianceIsCalculated;

		private double[] getDomain(double n, double m, double k) {
			return new double[] {getLowerDomain(n, m, k), getUpperDomain(m, k)};
		}

		private double getLowerDomain(double n, double m, double k) {
			return FastMath.max(0.0, m - (n - k));
		}

		private double getUpperDomain(double m, double k) {
			return FastMath.min(k, m);
		}

		public double logProbability(double x) {
			double[] domain = getDomain(populationSize, numberOfSuccesses, sampleSize);
			double ret;
			if (x >= domain[0] && x <= domain[1]) {
				double p = sampleSize / populationSize;
				double q = (populationSize - sampleSize) / populationSize;
				ret = SaddlePointExpansion.logBinomialProbability(x, numberOfSuccesses, p, q) +
						SaddlePointExpansion.logBinomialProbability(sampleSize - x, populationSize - numberOfSuccesses, p, q) -
						SaddlePointExpansion.logBinomialProbability(sampleSize, populationSize, p, q);
			}
			else {
				ret = Double.NEGATIVE_INFINITY;
			}
			return ret;
		}

		static double logBinomialProbability(double x, double n, double p, double q) {
			double ret;
			if (x == 0.0) {
				if (p < 0.1) {
					ret = -SaddlePointExpansion.getDeviancePart(n, n * q) - n * p;
				} else {
					ret = n * FastMath.log(q);
				}
			} else if (x == n) {
				if (q < 0.1) {
					ret = -SaddlePointExpansion.getDeviancePart(n, n * p) - n * q;
				} else {
					ret = n * FastMath.log(p);
				}
			} else {
				ret = SaddlePointExpansion.getStirlingError(n) - SaddlePointExpansion.getStirlingError(x) -
						SaddlePointExpansion.getStirlingError(n - x) -
						SaddlePointExpansion.getDeviancePart(x, n * p) -
						SaddlePointExpansion.getDeviancePart(n - x, n * q) +
						-0.5 * FastMath.log(MathUtils.TWO_PI * x * (n - x) / n);
			}
			return ret;
		}

		public double upperCumulativeProbability(double x) {
			double[] domain = getDomain(populationSize, numberOfSuccesses, sampleSize);
			double ret;
			if (x <= domain[0])
				ret = 1.0;
			else if (x > domain[1])
				ret = 0.0;
			else
				ret = innerCumulativeProbability(domain[1], x, -1);
			return ret;
		}

		public double probability(double x) {
			double logProbability = logProbability(x);
			return logProbability == Double.NEGATIVE_INFINITY ? 0.0 : FastMath.exp(logProbability);
		}

		// sums the probabilities from x0 to x1 in steps of dx
		private double innerCumulativeProbability(double x0, double x1, int dx) {
			double ret = probability(x0);
			while (x0 != x1) {
				x0 += dx;
				ret += probability(x0);
			}
			return ret;
		}
	}
	
	/**
	 * Returns P(X >= x) for population M, n successes and sample size N, so the observed count x
	 * is included in the tail. For example, M=100, n=10, N=5, x=2 sums the probabilities of
	 * overlaps 2 through 5.
	 */
	public static double getHypergeomEnrichmentPvalue(int M, int n, int N, int x) {
		HypergeometricDistribution dist = new HypergeometricDistribution(M, n, N);
		return dist.upperCumulativeProbability(x);
	}

	
	/**
	 * Restricts sig and annotated_sig to bg before counting, so items outside the background
	 * affect neither the sizes nor the overlap. The hypergeometric test uses population |bg|,
	 * successes |annotated_sig ∩ bg| and sample |sig ∩ bg|. The set argument is only the label
	 * stored in the result.
	 */
	public static <A,B>ScoredSet<B> getEnrichment(B set, Collection sig, Collection annotated_sig, Set bg) {
		Logger log = LogConfig.getLogger();

		HashSet sig_bg = (HashSet) SetInfo.intersect(ObjectGetter.toSet(annotated_sig), ObjectGetter.toSet(bg)); // sanity check 
		Set set_bg = SetInfo.intersect(ObjectGetter.toSet(sig), ObjectGetter.toSet(bg)); // sanity check 
		int ov = SetInfo.intersect(sig_bg, set_bg).size();
		int s = set_bg.size();

		log.debug("overlap: "+ov + " sigs: "+sig_bg.size()+" all: "+(bg==null ? 0 : bg.size())+" set: "+set_bg.size());
		// With no overlap the result carries a NaN score instead of a probability, so callers must
		// handle NaN.
		if (ov==0)
			return new ScoredSet(set, Double.NaN, ov);
		

		HypergeometricDistribution dist = new HypergeometricDistribution(bg.size(), sig_bg.size(), s);

		double prob = dist.upperCumulativeProbability(ov);
	
		log.debug("prob: "+prob);
		ScoredSet scored =new ScoredSet(set, prob, ov);
		// These keys are what the table builders later read back as Double, so the names must
		// match exactly.
		scored.setOtherScore("|set|", s);
		scored.setOtherScore("|sig|", sig_bg.size()); 
		return scored;
		
	}
	
	
	/**
	 * Passes set as the sample and sig as the annotated successes. The result is NaN when the two
	 * share nothing within bg.
	 */
	public static Double calcHypergeomTest(Collection set, Collection sig, Set bg) {
		
		return getEnrichment(null, set, sig, bg).score;
	}
	
	/**
	 * Works on raw vectors with no background filtering: population |bg|, successes |sig|, sample
	 * |set|, overlap |set ∩ sig|. Elements of set or sig outside bg still count.
	 */
	public static <A>Double calcHypergeomTest(Vector<A> set, Vector<A> sig, Vector<A> bg) {
		
		int M = bg.size();
		
		int n = sig.size();
		
		Vector<?> s = SetInfo.intersect(set, sig);
		
		int ov = s.size();
		HypergeometricDistribution dist = new HypergeometricDistribution(M, n, set.size());
		double prob = dist.upperCumulativeProbability(ov);
		return prob;
	}

	
	/**
	 * Same test as the Vector calcHypergeomTest, but labelled with set. The result carries no
	 * "|set|" or "|sig|" other scores, so the table builders that read those keys need results
	 * from calcEnrich or the Collection getEnrichment.
	 */
	public static <A, B>ScoredSet<B> getEnrichment(B set, Vector<A> sig, Vector<A> annotated_sig, Vector<A> bg) {
		
		int M = bg.size();
		
		int n = annotated_sig.size();
		
		Vector<?> s = SetInfo.intersect(sig, annotated_sig);
		
	
		int ov = s.size();
		HypergeometricDistribution dist = new HypergeometricDistribution(M, n, sig.size());
		double prob = dist.upperCumulativeProbability(ov);
		return new ScoredSet(set, prob, ov);
		
	}

	/**
	 * Returns (overlap, signature count, set size). When annotated_sig is given, both counts are
	 * restricted to it. A null or empty sig short-circuits to (0, 0, 0).
	 */
	public static <A>Tuple3<Integer, Integer, Integer> getOverlap(DAGEntryMapper<A> mapper, DAGEntry set, Collection<A> sig, Collection<A> annotated_sig) {
		Logger log = LogConfig.getLogger();

		int ov, n, b;
		if (sig==null || sig.size()==0)
			return Tuple3.create(0, 0, 0);
		A t;

		A t0 = sig.iterator().next();
		
		// The index path is chosen by inspecting only the first element. It applies when sig is a
		// Vector of Integer and, if annotated_sig is used, annotated_sig is also a Vector of
		// Integer.
		boolean intvec = sig instanceof Vector && (t0 instanceof Integer);
		boolean use_all = annotated_sig!=null && annotated_sig.size()>0;
		if (intvec && use_all) {
			if (annotated_sig instanceof Vector) {
				t = annotated_sig.iterator().next();
				if (!(t instanceof Integer))
					intvec = false;
			}
			else
				intvec = false;
		}
		
		log.trace("calc overlap intvec? . %s use all: %s", intvec, use_all);
		if (intvec) {
			// Index path: the entry's members come as mapper indices, so sig must hold the same
			// index space for the intersections to mean anything.
			Vector<Integer> vset = mapper.getEntryIndecesVector(set, false);
			Vector<Integer> vsig = (Vector) sig;
			log.trace("calc overlap set: %d sigvec: %d", ObjectGetter.getSize(vset), ObjectGetter.getSize(vsig));
			Vector<Integer> all;
			if (use_all) {
				all =(Vector) annotated_sig;
				log.trace("will calc intersect between all (%d) and sig (%d):\nall: %s\nsig: %s\n", ObjectGetter.getSize(all), ObjectGetter.getSize(vsig), all, vsig);
				vsig = SetInfo.intersect(all, vsig);
				n = vsig.size();
				log.trace("will calc intersect between all (%d) and set (%d)", ObjectGetter.getSize(all), ObjectGetter.getSize(vset));
			
				vset = SetInfo.intersect(all, vset);
				b = vset.size();
			}
			else {
				b = vset.size();
				n = vsig.size();
			}
			log.trace("calc overlap sigsize: %d setsize: %d", b, n);

			ov = SetInfo.intersect(vset, vsig).size();
			
		}
		else {
			// Object path: the entry's members are compared as sets of objects, so sig must hold
			// the same kind of objects the mapper returns.
			Set iset = ObjectGetter.toSet(mapper.getEntryVector(set, false));
			log.debug("calc  setsize: %d", ObjectGetter.getSize(iset));

			if (annotated_sig!=null) {
				log.debug("calc overlap bt all ("+annotated_sig.size()+")and set ("+iset.size()+")");
				n = SetInfo.intersect(ObjectGetter.toSet(sig), ObjectGetter.toSet(annotated_sig)).size();
				
				iset = SetInfo.intersect(ObjectGetter.toSet(iset), ObjectGetter.toSet(annotated_sig)); 
				b = iset.size();
				log.debug("overlap:"+iset.size());
			}
			else {
				b = 0;
				n = 0;
			}
			ov = SetInfo.intersect(ObjectGetter.toSet(iset), ObjectGetter.toSet(sig)).size();
		}
		return Tuple3.create(ov, n, b);
	}


	/**
	 * The population is |annotated_sig|, or the number of entities under the DAG root when none is
	 * given. For example, N=200, n=20 sig, b=15 set members and ov=5 gives the score P(X >= 5).
	 */
	public static <A> ScoredSet<DAGEntry> calcEnrich(DAGEntryMapper mapper, DAGEntry tocheck, Collection<A> sig, Collection<A> annotated_sig) {

		Logger log = LogConfig.getLogger();

		int N = (annotated_sig==null) ? mapper.getNumEntities(mapper.dag.getRoot(), false) : annotated_sig.size();
		Tuple3<Integer, Integer, Integer> ovt = getOverlap(mapper, tocheck, sig, annotated_sig);
		int ov = ovt.getFirst(), n = ovt.getSecond(), b = ovt.getThird();
		log.debug("ov: "+ov+" sigs: "+n+" set: "+b);
		// Successes and sample are n and b; the hypergeometric tail is symmetric in these two, so
		// their order does not change the p-value.
		HypergeometricDistribution d = new HypergeometricDistribution(N,n, b);
		double prob = d.upperCumulativeProbability(ov);
		ScoredSet scored =new ScoredSet(tocheck, prob, ov);

		scored.setOtherScore("|set|", b);
		scored.setOtherScore("|sig|", n); 
		scored.setOtherScore("|ov|", ov);

		return scored;
	}

	public static <A> Vector<ScoredSet<DAGEntry>> rankDAG(DAGEntryMapper mapper, Collection<A> sig, Collection<A> annotated_sig) {
		return rankDAG(mapper, sig, annotated_sig, null);
	}

	public static <A> Vector<ScoredSet<DAGEntry>> rankDAG(DAGEntryMapper mapper, Collection<A> sig, Collection<A> annotated_sig, NonBlockingHandler<Vector<ScoredSet<DAGEntry>>> reporter) {
		return rankDAG(mapper, mapper.getAnnotatedDAGEntries(false), sig,annotated_sig, reporter);
	}
	public static <A> Vector<ScoredSet<DAGEntry>> rankDAG(DAGEntryMapper mapper, Collection<DAGEntry> todo, Collection<A> sig, Collection<A> annotated_sig, NonBlockingHandler<Vector<ScoredSet<DAGEntry>>> reporter) {

		Logger log = LogConfig.getLogger();

		Vector<ScoredSet<DAGEntry>> entries = new Vector();
		log.debug("got %d todo set, check for annotated", ObjectGetter.getSize(todo));

		
		// Replacing a null annotated_sig with the root's index vector means calcEnrich never takes
		// its own root-count fallback from this path.
		if (annotated_sig==null)
			annotated_sig = mapper.getEntryIndecesVector(mapper.dag.getRoot(), false);

		Collection<DAGEntry> set = (todo==null) ? mapper.getAnnotatedDAGEntries(false) : todo;

		log.info("after check %d , check for annotated sig: %d all: %d",
				ObjectGetter.getSize(set), ObjectGetter.getSize(sig), ObjectGetter.getSize(annotated_sig));

		int all = 0;
		for (DAGEntry de: set) {
			if (de==null)
				continue;
			try {
				log.debug("adding "+de.getName());
				entries.add(calcEnrich(mapper, de, sig, annotated_sig));				
				log.debug("finished");
			}
			catch (Exception e) {
				log.error("error at enrichment %s: %d vs %d: %s\n", de==null? "<null>" : de.getName() , ObjectGetter.getSize(sig), ObjectGetter.getSize(annotated_sig),ExceptionManager.getStackTrace(e));
				throw new RuntimeException(e);
			}
			all ++;
			
			
			NonBlockingHandler.reportStatus(reporter, "calculated enrichment for %d/%d sets", all, set.size());
			// Every 20 scored entries, and only when a partial-result handler is attached, the
			// list is sorted and handed over through ObjectGetter.cloneVector while scoring
			// continues.
			if ((all % 20 == 0) && NonBlockingHandler.havePartialHandler(reporter)) {
				Collections.sort(entries);
				NonBlockingHandler.reportPartialResult(reporter, ObjectGetter.cloneVector(entries));
			}	
			
		}
		Collections.sort(entries);
		return entries;
	}


	/**
	 * Writes one tab-separated row per ranked entry, with the p-value in %.4e notation. An
	 * IOException becomes a runtime exception that names the file.
	 */
	public static <A> void writeRankedEnrichDAG(DAGEntryMapper mapper, Vector<A> sig, Vector<A> annotated_sig, File out) {


		Vector<ScoredSet<DAGEntry>> entries = rankDAG(mapper, sig, annotated_sig);

		try {
			PrintWriter pw = new PrintWriter(new FileWriter(out));
			pw.println("term\tname\tp-value\t|sig in set|\t|set|");

			for (ScoredSet<DAGEntry> de: entries)
				pw.printf("%s\t%s\t%.4e\t%d\t%d\n", de.set.getTerm(), de.set.getName(), de.score, de.numbSig, (int)de.getOtherScore("|set|"));
			pw.close();
		}
		catch (IOException e) {
			ExceptionManager.throwRuntimeException("unable to write enrichment results to "+out.getAbsolutePath());
		}

	}

	
	/**
	 * Keeps the entries with at most max_set members and strictly more than min_sig overlapping
	 * signatures, writes them, and returns them in ranked order.
	 */
	public static <A> Vector<ScoredSet<DAGEntry> > writeRankedEnrichDAGSimone(DAGEntryMapper mapper, Vector<A> sig, Vector<A> annotated_sig, File out, int max_set, int min_sig) {


		Vector<ScoredSet<DAGEntry>> entries = rankDAG(mapper, sig, annotated_sig);
		Vector<ScoredSet<DAGEntry>> restricted = new Vector();
		
		
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(out));
			pw.println("term\tname\tp-value\tsig in set\tset\tov");

			for (ScoredSet<DAGEntry> de: entries) {
				if (((int) de.getOtherScore("|set|")) <= max_set && de.numbSig > min_sig) {
					// The last column is the overlap as a percentage of the set size: an overlap
					// of 3 in a set of 12 prints 25.00.
					double perc = (de.numbSig/de.getOtherScore("|set|"))*100.0;
					pw.printf("%s\t%s\t%.4e\t%d\t%d\t%.2f\n", de.set.getTerm(), de.set.getName(), de.score, de.numbSig, (int)de.getOtherScore("|set|"), perc);
					restricted.add(de);
				}
			}
			pw.close();
		}
		catch (IOException e) {
			ExceptionManager.throwRuntimeException("unable to write enrichment results to "+out.getAbsolutePath());
		}
		return restricted;
	}

	/**
	 * Adds Benjamini-Hochberg adjusted p-values to each entry under "adj. pval", then builds a
	 * table with name, raw and adjusted p-value, sizes and overlap. The entries are modified in
	 * place.
	 */
	public static  <A> DataTable buildTableFromScoredSet(Vector<ScoredSet<A> > entries, Function<A,String> get_name, String sig_size, String set_size) {
		Logger log = LogConfig.getLogger();

		log.info("ranked: "+entries + " names: "+ObjectGetter.map(entries, s->get_name.apply(s.set)));
		
		// Adjusted values are produced in the entries' iteration order and written back by index
		// i, so that order must not change between these two steps.
		Vector adjpval = BenjaminiHochberg.getAdjustedPvalues(entries.size(), entries.iterator(), 
				s->s.score, null);				
		for (int i = 0; i < entries.size(); i++) {
			entries.get(i).other_scores.put("adj. pval", (Double) adjpval.get(i));
		}

		
		DataTable t = DataTable.buildTable(entries, 
				DataTable.<ScoredSet<A>>buildHeader("name", s->get_name.apply(s.set)).
				add("pvalue", s->(double)s.score).
				add("adj. pvalue", s->s.other_scores.get("adj. pval")).
				add(sig_size, s->((Double) s.other_scores.get("|sig|")).intValue()).
				add(set_size, s->((Double) s.other_scores.get("|set|")).intValue()).
				add("overlap", s->(int)s.numbSig));
		return t;

	}
	
	/**
	 * Same table layout for DAG entries, with term and name columns and no p-value adjustment.
	 */
	public static DataTable buildTableFromScoredSet(Vector<ScoredSet<DAGEntry> > entries, String sig_size, String set_size) {
		DataTable t = DataTable.buildTable(entries, 
				DataTable.<ScoredSet<DAGEntry>>buildHeader("term", s->s.set.getTerm()).
				add("name", s->s.set.getName()).
				add("pvalue", s->(double)s.score).
				add(sig_size, s->((Double) s.other_scores.get("|sig|")).intValue()).
				add(set_size, s->((Double) s.other_scores.get("|set|")).intValue()).
				add("overlap", s->(int)s.numbSig));
		return t;

	}

	
	public static  DataTable showRankedEnrichDAG(DAGEntryMapper mapper, Vector<Integer> sig, Vector<Integer> annotated_sig,String sig_size, String set_size) {
		return buildTableFromScoredSet(rankDAG(mapper, sig, annotated_sig), sig_size, set_size);
	}
	
	
	/**
	 * Elimination pass over the ranking: each accepted entry's members are removed from later
	 * tests, so an entry passes only if it stays enriched after the members of entries accepted
	 * earlier are gone.
	 */
	public static Vector<ScoredSet<DAGEntry>> calcEnrichIt(DAGEntryMapper mapper, Vector<Integer> sig, Vector<Integer> annotated_sig, double threshold) {
		
		if (annotated_sig==null)
			annotated_sig = mapper.getEntryIndecesVector(mapper.dag.getRoot(), false);

		
		Vector<ScoredSet<DAGEntry>> ranked = rankDAG(mapper, sig, annotated_sig);

		int indx = 0;
		if (ranked.isEmpty())
			return ranked;
		// The first ranked entry gets its elimination scores set to its ranking scores up front;
		// later entries get them only when accepted.
		ScoredSet<DAGEntry> sel = ranked.get(indx);
		sel.setOtherScore("elim p-value", sel.score);
		sel.setOtherScore("elim sig", sel.numbSig);

		Vector<ScoredSet<DAGEntry>> significant = new Vector();
		Vector<Integer> elim = new Vector();
		Vector<Integer> cur_sig = new Vector();
		cur_sig.addAll(sig);
		int N = annotated_sig.size();
		if (sel.score > threshold)
			return significant;
		// The walk goes down the ranking and stops at the first entry whose original score exceeds
		// threshold, or at the end of the list.
		while (sel.score <= threshold) {
						
			// Re-tests the entry using only its members in annotated_sig that are not yet
			// eliminated, against the signatures that remain.
			Vector<Integer> all = SetInfo.minus(SetInfo.intersect(mapper.getEntryIndecesVector(sel.set, false), annotated_sig), elim);
			HypergeometricDistribution d = new HypergeometricDistribution(N, all.size(), cur_sig.size());
			int ov = SetInfo.intersect(all,cur_sig).size();
			double prob = d.upperCumulativeProbability(ov);
			// Acceptance needs a strictly smaller p-value, while the walk continues on <=, so a
			// score equal to threshold is visited but never accepted.
			if (prob < threshold) {
				sel.setOtherScore("elim sig", ov);
				sel.setOtherScore("elim p-value", prob);
				significant.add(sel);
				elim = SetInfo.union(elim, mapper.getEntryIndecesVector(sel.set, false));
				// cur_sig is rebuilt from the full sig on each acceptance, so eliminated members
				// stay excluded cumulatively.
				cur_sig = SetInfo.minus(sig, elim);
				// The population shrinks by the eliminated members that lie within
				// annotated_sig.
				N = annotated_sig.size() - SetInfo.intersect(elim, annotated_sig).size();
			}	
			indx++;
			if (indx >= ranked.size())
				break;
			sel = ranked.get(indx);
		}
		return significant;
	}
	
	

	/**
	 * Greedy variant over all DAG entries: each round removes the members of the most significant
	 * open entry and re-tests the rest. An entry is recorded when it misses the threshold, with
	 * the round number it reached, or when it is picked as a round's best.
	 */
	public static Vector<ScoredSet<DAGEntry>> calcEnrichItOld(DAGEntryMapper mapper, Vector<Integer> sig, Integer N, double threshold) {

		if (N==null)
			N = mapper.getNumEntities(mapper.dag.getRoot(), false);
	
		int it = 0;

		Vector<DAGEntry> open = new Vector();
		Vector<ScoredSet<DAGEntry> > sig_pathways = new Vector();

		ScoredSet<DAGEntry> next_round = null;
		
		// Round 0 scores every entry against the full sig and N. Entries below threshold stay
		// open, and the smallest p-value among them becomes next_round.
		Iterator<DAGEntry> iter = mapper.dag.getEntryIterator();
		
		while (iter.hasNext()) {
			DAGEntry cur = iter.next();
			
			Vector<Integer> to_check =  mapper.getEntryIndecesVector(cur, false);
			HypergeometricDistribution d = new HypergeometricDistribution(N, to_check.size(), sig.size());				
			int ov = SetInfo.intersect(to_check,sig).size();
			double prob = d.upperCumulativeProbability(ov);
			if (prob < threshold) {
				open.add(cur);
				if (next_round==null || next_round.score > prob) {
					next_round = new ScoredSet<DAGEntry>(cur, prob, ov);
					next_round.setOtherScore("iteration", it);
					next_round.setOtherScore("|set|", to_check.size());
				}
			}
			else {
				ScoredSet<DAGEntry> sel = new ScoredSet<DAGEntry>(cur,prob, ov);
				sel.setOtherScore("iteration", it);
				sel.setOtherScore("|set|", to_check.size());
				sig_pathways.add(sel);
			}

		}

		Vector<Integer> rmved = new Vector();
		it++;
		// The loop ends in the first round where no open entry reaches the threshold, so no entry
		// is left unrecorded in open.
		while (next_round != null) {
			sig_pathways.add(next_round);
			rmved = SetInfo.union(rmved, mapper.getEntryIndecesVector(next_round.set, false));
			open.remove(next_round.set);
			next_round = null;
			Vector<DAGEntry> tokeep = new Vector();
			// The population shrinks by the size of the removed-index union, not only by the
			// removed indices that lie inside the population.
			int cN = N-rmved.size();
			Vector<Integer> cSig = SetInfo.minus(sig, rmved);
			for (DAGEntry cur: open) {
				// "|set|" is stored after removal, so it shows the size the entry was last tested
				// with.
				Vector<Integer> cur_members = SetInfo.minus(mapper.getEntryIndecesVector(cur, false), rmved);

				HypergeometricDistribution d = new HypergeometricDistribution(cN, cur_members.size(), cSig.size());				
				int ov = SetInfo.intersect(cur_members,cSig).size();
				double prob = d.upperCumulativeProbability(ov);

				if (prob < threshold) {
					tokeep.add(cur);
					if (next_round==null || next_round.score > prob) {
						next_round = new ScoredSet<DAGEntry>(cur, prob, ov);
						next_round.setOtherScore("iteration", it);

						next_round.setOtherScore("|set|", cur_members.size());

					}
				}
				else {
					ScoredSet<DAGEntry> sel = new ScoredSet<DAGEntry>(cur, prob, ov);
					sel.setOtherScore("iteration", it);
					sel.setOtherScore("|set|", cur_members.size());

					sig_pathways.add(sel);
				}

			}
			open = tokeep;
			it++;

		}		
		
		return sig_pathways;
	}

	/**
	 * Tabulates the calcEnrichIt results. Every row needs "|set|" from calcEnrich and "elim
	 * p-value" and "elim sig", which accepted entries always carry.
	 */
	public static DataTable showRankedEnrichItDAG(DAGEntryMapper mapper, Vector<Integer> sig, Vector<Integer> annotated_sig, double threshold) {

		Vector<ScoredSet<DAGEntry>> sig_pathways = calcEnrichIt(mapper, sig, annotated_sig, threshold);

		DataTable t = DataTable.buildTable(sig_pathways, 
				DataTable.<ScoredSet<DAGEntry>>buildHeader("term", s->s.set.getTerm()).
				add("name", s->s.set.getName()).
				add("pvalue", s->(double)s.score).
				add("|sig|", s->(int)s.numbSig).
				add("|set|", s->((Double) s.other_scores.get("|set|")).intValue()).
				add("elim p-value", s->s.other_scores.get("elim p-value")).
				add("elim sig", s->((Double) s.other_scores.get("elim sig")).intValue()));
		return t;

	}




}
