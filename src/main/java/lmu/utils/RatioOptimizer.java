/*
 * Fits one positive value per sample by weighted least squares, so that for each recorded pair the
 * difference of their base-2 logs comes close to a given log ratio. addPoint appends observations
 * and marks both samples optimizable. value, calculateTarget, calculateWeights and the Jacobian
 * all walk the points in the same order, so row i of each belongs to the i-th point. optimize runs
 * Levenberg-Marquardt from all ones and returns the fitted values. If the evaluation budget runs
 * out, it returns the last point the Jacobian function recorded.
 */
package lmu.utils;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.math3.analysis.DifferentiableMultivariateVectorFunction;
import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optimization.general.LevenbergMarquardtOptimizer;

public class RatioOptimizer implements DifferentiableMultivariateVectorFunction {

    public static int MAX_ITER = 1000;
    /**
     * Constant in the Jacobian entries, which take LOG2E / x as the derivative of the base-2 log
     * of x.
     */
    private static double LOG2E = NumUtils.logN(Math.E, 2);

public static class FCInfo {
        double weight;
        double ratio;
        int sample1;
        int sample2;

public FCInfo(double w, double r, int s1, int s2) {
            weight = w;
            ratio = r;
            sample1 = s1;
            sample2 = s2;
        }

public int getSample1() {
            return sample1;
        }

public int getSample2() {
            return sample2;
        }
@Override
public String toString() {
            return String.format("s1: %d, s2: %d, log_ratio: %g, weight: %g", sample1, sample2, ratio, weight);
        }
    }
    /**
     * Each point yields one residual row; repeated pairs stay separate rows, as main uses.
     */
    private Vector<FCInfo> points = new Vector<>();
    int num_samples;
    int num_ratios;
    double[] current_solution;
    /**
     * True for samples named in at least one point.
     */
    boolean[] optimizable;
    boolean finished_optimization = false;
    /**
     * Counts Jacobian evaluations.
     */
    int updates = 0;
    public int getUpdates() { return updates;}
    public int getNumSamples() {
       return num_samples ;
    }
    public RatioOptimizer(int num_samples) {
        this.num_samples = num_samples;
        this.num_ratios =0;
        this.optimizable = new boolean[num_samples];
        Arrays.fill(optimizable, false);
    }
    public boolean isOptimizeable(int i) {
        return optimizable[i];
    }
    public boolean finishedOptimization() {
        return finished_optimization;
    }

/**
 * s1 and s2 must be sample indices below num_samples.
 */
public void addPoint(int s1, int s2, double r, double w) {
        this.points.add(new FCInfo(w,r,s1,s2));
        ++num_ratios;
        optimizable[s1] = true;
        optimizable[s2] = true;
    }
  private double[][] jacobian(double[] point) {
      // One row per point, one column per sample; only the point's two sample columns are nonzero,
      // e.g. at all ones the row holds +LOG2E at s1 and -LOG2E at s2, and if s1 equals s2 the
      // updates cancel to zero.
      double[][] matrix = new double[this.num_ratios][this.num_samples];
      ObjectGetter.apply(matrix, row -> Arrays.fill(row, 0.));
        int c = 0;
      for(FCInfo p : points) {
          // ln x1 / ln 2 - ln x2 / ln 2
          matrix[c][p.sample1] += LOG2E/point[p.sample1];
          matrix[c][p.sample2] -= LOG2E/point[p.sample2];
          c++;
      }
      return matrix;
  }
    @Override
    public double[] value(double[] point) {
        double[] value = new double[this.num_ratios];
        int i = 0;
        for(FCInfo p : this.points) {
           // The model that the Jacobian differentiates: base-2 log of sample s1 minus that of
           // sample s2.
           value[i] = NumUtils.logN(point[p.sample1],2) - NumUtils.logN(point[p.sample2],2);
           i++;
        }
        return value;
    }
    public double[] calculateTarget() {
        double[] target = new double[this.num_ratios];
        int i = 0;
        for(FCInfo p : this.points) {
            target[i] = p.ratio;
            ++i;
        }
        return target;
    }
    public double[] calculateWeights() {
        double[] weights = new double[this.num_ratios];
        int i = 0;
        for(FCInfo p : this.points) {
            weights[i] = p.weight;
            i++;
        }
        return weights;

    }

    private void updateSolution(double[] point) {
        this.current_solution = point;
        updates++;
    }
    public Vector<FCInfo> getData() {
        return this.points;
    }
    @Override
    public MultivariateMatrixFunction jacobian() {
        // Each call records the point as current_solution before building the matrix, giving
        // optimize a fallback when it stops early.
        return point -> {
            updateSolution(point);
            return jacobian(point);
        };
    }
    public Vector<Double> optimize() {
        return optimize(MAX_ITER);
    }
    public Vector<Double> optimize(int iter) {
        LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer();
        double[] weights = calculateWeights();
        double[] init = new double[this.num_samples];
        Arrays.fill(init, 1);
        double[] opt = null;
        try {
            // Arguments are evaluation limit, function, targets, weights and start point;
            // finished_optimization is set only when this returns normally.
            opt = optimizer.optimize(iter, this, this.calculateTarget(), weights, init).getPoint();
            finished_optimization = true;
        }
        catch(TooManyEvaluationsException e) {
            // Falls back to the last point the Jacobian saw, or null if it was never evaluated.
            opt = this.current_solution;

        }
        finally {
        // The return in finally discards any other exception from the try, so opt is returned as
        // it stands then.
        return ObjectGetter.toVector(opt);
        }
    }
    /**
     * Pair (0,1) gets three equally weighted targets averaging -4.1 and pair (1,2) three averaging
     * about 3.467; the two differences are independent, so the least-squares fit puts them at
     * these means, which the last two lines print.
     */
    public static void main(String[] args) {
        RatioOptimizer opt = new RatioOptimizer(3);
        opt.addPoint(0,1,-4.2, 1);
        opt.addPoint(0,1,-4.1, 1);
        opt.addPoint(0,1,-4.0, 1);
        opt.addPoint(1,2,3.8, 1);
        opt.addPoint(1,2,3.5, 1);
        opt.addPoint(1,2,3.1, 1);
        Vector<Double> out = opt.optimize();
        System.out.println(out);
        System.out.println(opt.finished_optimization);
        System.out.println(NumUtils.logN(out.get(0),2) - NumUtils.logN(out.get(1),2));
        System.out.println(NumUtils.logN(out.get(1),2) - NumUtils.logN(out.get(2),2));
    }
}
