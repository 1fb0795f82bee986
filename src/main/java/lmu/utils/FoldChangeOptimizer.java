package lmu.utils;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.math3.analysis.DifferentiableMultivariateVectorFunction;
import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optimization.general.LevenbergMarquardtOptimizer;

/** 
 * Optimize the signal factors (a_i) so that log2(a_i*s_i) - log2(a_j*s_j) fits the
 * target fold change of each ratio of samples i and j
 *
 */
public class FoldChangeOptimizer implements DifferentiableMultivariateVectorFunction {

	public static int MAX_ITER = 1000;

	// some log + log-exp stuff
	private static double LOG2 = Math.log(2);
	private static double LOG2E = NumUtils.logN(Math.E, 2);
	
	/** represents one ratio, has sample identifiers, the two signal values and a weight */
	private static class Ratio {
		int sample1;
		int sample2;
		double signal1;
		double signal2;
		double weight;
		public Ratio(int sample1, int sample2, double signal1, double signal2, double weight) {
			super();
			this.sample1 = sample1;
			this.sample2 = sample2;
			this.signal1 = signal1;
			this.signal2 = signal2;
			this.weight = weight;
		}
		
		
	}

	// data, the number of samples in this analysis and the number of ratios
	private Vector<Ratio> data = new Vector<>();
	private int numSamples;
	private int numRatios = 0;

	// current solution which will be updated during optimization
	private double[] currentSolution;


	// lookuptable for fold changes
	private double[][] targets;

	private boolean finishedOptimization = false;

	public FoldChangeOptimizer(int numSamples) {
		this.numSamples = numSamples;
		this.targets = new double[numSamples][numSamples];
	}
	
	public boolean finishedOptimization() {
		return finishedOptimization;
	}
	
	public void addSignals(int sample1, int sample2, double signal1, double signal2, double weight) {
		this.data.add(new Ratio(sample1, sample2, signal1, signal2, weight));
		// numRatios mirrors data.size() and sizes all per-ratio arrays, so ratios must only be
		// added here.
		this.numRatios++;
	}

	public void setTarget(int sample1, int sample2, double value) {
		this.targets[sample1][sample2] = value;
		// Stored antisymmetrically so a ratio given as (j, i) sees the negated fold change; the
		// diagonal stays 0.
		this.targets[sample2][sample1] = - value;
	}

	/** calculating the jacobian */
	private double[][] jacobian(double[] solution) {

		// One row per ratio, one column per sample factor; each row has nonzero entries only at
		// its two samples.
		double[][] jac = new double[this.numRatios][this.numSamples];
		ObjectGetter.apply(jac, row -> Arrays.fill(row, 0.0));
		
		ObjectGetter.applyIndex(this.numRatios, index -> {
			Ratio r = data.get(index);
			
			// Derivative contribution for sample1 is positive and for sample2 negative, matching
			// the difference in value().
			jac[index][r.sample1] +=    LOG2E / solution[r.sample1];
			jac[index][r.sample2] -=    LOG2E / solution[r.sample2];
		});

		return jac;
	}


	/** get a vector of all targets */
	public double[] getTargets() {
		double[] targets = new double[this.numRatios];
		// Target order follows the insertion order of addSignals, as value() and getWeights do.
		ObjectGetter.applyIndex(this.numRatios, index -> {Ratio r = this.data.get(index); targets[index] = this.targets[r.sample1][r.sample2];});
		return targets;
	}

	public double[] getWeights() {
		double[] weights = new double[this.numRatios];
		ObjectGetter.applyIndex(this.numRatios, index -> weights[index] = this.data.get(index).weight);
		
		return weights;
	}

	/** update current solution for later reusage when optimization fails but the current point is somewhere
	 * near a valid point */
	private void updateSolution(double[] solution) {
		this.currentSolution = solution;
	}

	@Override
	public MultivariateMatrixFunction jacobian() {
		// Each Jacobian evaluation records the point so the last visited point survives a failed
		// run.
		return (double[] x) -> {this.updateSolution(x); return jacobian(x);};
	}

	/** interface implementation for calculation of values log2(a_i*s_i) - log2(a_j*s_j) */
	@Override
	public double[] value(double[] point) {
		double[] value = new double[this.numRatios];
		
		ObjectGetter.applyIndex(this.numRatios, index -> {
			Ratio r = data.get(index);
			// Factors and signals must stay positive; a zero or negative product gives an infinite
			// or NaN log.
			value[index] = NumUtils.logN(point[r.sample1] * r.signal1, 2)
			- NumUtils.logN(point[r.sample2] * r.signal2, 2);
								 								
		});

		return value;
	}

	/** optimize the signal vector point which will be returned  */
	public Vector<Double> optimize() {
		return optimize(MAX_ITER);
	}

	/** optimize the signal vector point which will be returned  */
	@SuppressWarnings("finally")
	public Vector<Double> optimize(int maxIter) {

		LevenbergMarquardtOptimizer opt = new LevenbergMarquardtOptimizer();

		

		double[] weights = this.getWeights();
		double[] start = new double[this.numSamples];
		// All factors start at 1, i.e. the unscaled signals.
		java.util.Arrays.fill(start, 1);


		double[] point = null;
		// first try, try to get the optimal solution
		try {
			point = opt.optimize(maxIter, this, this.getTargets(), weights, start).getPoint();
			finishedOptimization = true;
			
		} catch (TooManyEvaluationsException ex) {
			// Falls back to the last Jacobian point; this stays null if no Jacobian was evaluated
			// before the limit.
			point = this.currentSolution;
			
		} finally {
					
			// Returning from finally discards any other exception thrown by the optimizer.
			return ObjectGetter.toVector(point);
		}

	}

	// some random test method
	public static void main(String[] args) {

		// Signals 1 and 2 with target 0 should drive the factors toward a 2:1 ratio.
		FoldChangeOptimizer fco = new FoldChangeOptimizer(2);
		fco.addSignals(0, 1, 1.0, 2.0, 1.0);
		fco.setTarget(0, 1, 0.0);

		Vector<Double> sig = fco.optimize();
		System.out.println(sig);
		System.out.println(fco.finishedOptimization());		
		
		double[] targets = fco.getTargets();
		
		for (double d: targets)
			System.out.println(d);

	}


}
