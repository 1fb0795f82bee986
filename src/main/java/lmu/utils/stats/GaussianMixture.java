/*
 * Evaluates a one-dimensional mixture of normal densities at a point, as a weighted sum of
 * Gaussian terms, and returns its logarithm or the plain value. The work is done in log space: an
 * accumulator picks a shift from the per-component exponents, the shifted exponents are
 * exponentiated and weighted, and the shift is added back after the log.
 */
package lmu.utils.stats;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;

public class GaussianMixture {
    public interface Accumulator {
        public double accumulate(Vector<Double> vals);
    }

    /**
     * The default accumulator is the maximum, so the largest shifted exponent is exp(0) = 1 and
     * the other terms lie in (0, 1].
     */
    public static double weightedLogSumNormal(double x, Vector<Double> weights, Vector<Double> means, Vector<Double> variances, boolean takelog) {
        return weightedLogSumNormal(x,weights,means,variances,takelog,(vals) -> { return NumUtils.max(vals); });
    }

    public static double weightedLogSumNormal(double x, Vector<Double> weights, Vector<Double> means, Vector<Double> variances, boolean takelog, Accumulator function) {
        // log-sum-exp: shift the exponents before exponentiating to avoid under/overflow
        Vector<Double> exps = ObjectGetter.mapIndex(means.size(), (aa) -> {
            // The number of components comes from means.size(), so weights and variances need at
            // least that many entries; each variance must be positive for the square root and
            // division to give a finite value.
            return - Math.pow(x-means.get(aa),2) / (2*variances.get(aa));
        });
        // Any shift gives the same result, because it is subtracted inside each exp and added back
        // outside the log.
        double max = function.accumulate(exps);
        ObjectGetter.applyIndex(exps.size(), (aa) -> {
            exps.set(aa,Math.exp(exps.get(aa)-max));
        });
        double result = max+Math.log(NumUtils.sum(ObjectGetter.mapIndex(exps.size(), (aa) -> {
            // The factor 1/sqrt(2*pi*variance) normalises each component, so the sum is the actual
            // weighted mixture density after shifting.
            return (weights.get(aa) / (Math.sqrt(2*Math.PI*variances.get(aa)))) * exps.get(aa);
        })));
        return takelog ? result : Math.exp(result);
    }

    public static void main(String args[]) {
        Vector<Double> weights = ObjectGetter.toVector(new Double[] {.5,.25,.25});
        Vector<Double> means = ObjectGetter.toVector(new Double[] {2.0,3.0,4.0});
        Vector<Double> variances = ObjectGetter.toVector(new Double[] {1.0,1.0,1.0});
        // At x = 20 the exponents are -162, -144.5 and -128, so the shift is -128 and the mean-4
        // component contributes exp(0) = 1.
        System.out.println(GaussianMixture.weightedLogSumNormal(20.0,weights,means,variances,true));
    }
}
