/*
 * Groups several comparisons from one experiment into an ordered series. Each position holds a
 * table config, its condition pair, a label and an x value, kept in four parallel vectors.
 * addDiffReg appends to all four so indices stay aligned. getDiffReg rebuilds a DiffRegAnalysis at
 * an index from the series-level metadata, and getDiffRegForXval finds that index by x value.
 */
package lmu.utils.experiment;

import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

public class DiffRegSeries {
	public int dbid;
	public String name;
	public String description;
	public String experiment_name;
	public String experiment_description;
	public int taxid;
	public String organism;

	public Vector<String> labels = new Vector<String>();
	public Vector<Double> xvalues = new Vector<Double>();

	public Vector<DiffRegDataTableConfig> diffregs = new Vector<DiffRegDataTableConfig>();
	public Vector<Pair<String, String>> condition_pairs = new Vector<Pair<String, String>>();

	/**
	 * Counts entries in diffregs; the other three vectors must have the same length for index
	 * access to work.
	 */
	public int getNumData() {
		return diffregs.size();
	}

	/**
	 * Uses 0 as dbid until setId assigns one.
	 */
	public DiffRegSeries(String experiment_name, String experiment_description, String name, String description,
			String organism, int taxid, Vector<DiffRegDataTableConfig> diffregs,
			Vector<Pair<String, String>> condition_pairs, Vector<String> labels, Vector<Double> xvalues) {
		this(0, experiment_name, experiment_description, name, description, organism, taxid,
				diffregs, condition_pairs, labels, xvalues);
	}

	/**
	 * Stores the caller's vectors themselves in place of the empty defaults, so later addDiffReg
	 * calls also grow the caller's vectors.
	 */
	public DiffRegSeries(int id, String experiment_name, String experiment_description, String name, String description,
			String organism, int taxid, Vector<DiffRegDataTableConfig> diffregs,
			Vector<Pair<String, String>> condition_pairs, Vector<String> labels, Vector<Double> xvalues) {
		this.dbid = id;
		this.experiment_name = experiment_name;
		this.experiment_description = experiment_description;
		this.organism = organism;
		this.name = name;
		this.description = description;
		this.taxid = taxid;
		this.diffregs = diffregs;
		this.condition_pairs = condition_pairs;
		this.labels = labels;
		this.xvalues = xvalues;
	}

	public DiffRegSeries(String name, String description, DiffRegAnalysis ana, Double xval, String label) {
		this(0, ana.experiment_name, ana.experiment_description, name, description, ana.organism, ana.taxid,
				ObjectGetter.toVector(new DiffRegDataTableConfig[] { ana }),
				ObjectGetter.toVector(new Pair[] { Pair.create(ana.cond1, ana.cond2) }),
				ObjectGetter.toVector(new String[] { label }),
				ObjectGetter.toVector(new Double[] { xval }));
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public DiffRegSeries addDiffReg(DiffRegAnalysis ana, Double xval, String label) {
		labels.add(label);
		xvalues.add(xval);
		diffregs.add(ana);
		condition_pairs.add(Pair.create(ana.cond1, ana.cond2));
		return this;
	}

	public DiffRegAnalysis getDiffReg(int idx) {
		Pair<String, String> cpair = condition_pairs.get(idx);

		DiffRegDataTableConfig diff_reg = diffregs.get(idx);
		// the label serves as the analysis name
		return new DiffRegAnalysis(experiment_name, experiment_description, organism, taxid, cpair.getFirst(),
				cpair.getFirst(), cpair.getSecond(), cpair.getSecond(), diff_reg, labels.get(idx));
	}

	public DiffRegAnalysis getDiffRegForXval(double xval) {
		// linear search; the last matching entry wins
		int i = -1;
		for (int j = 0; j < xvalues.size(); j++) {
			// The stored Double is unboxed and compared exactly. An x value computed as 0.1+0.2
			// does not match 0.3.
			if (xvalues.get(j) == xval) {
				i = j;
			}
		}
		if (i == -1) {
			// null when no entry has exactly this x value.
			return null;
		}
		return getDiffReg(i);
	}

	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector<Double> getXvalues() {
		return xvalues;
	}

	public void setId(int id) {
		dbid = id;
	}

	public String toString() {
		return String.format("%s::series %s", experiment_name, description);
	}

}
