/*
 * Models one two-condition comparison: experiment and organism metadata plus the column setup and
 * table it inherits from DiffRegDataTableConfig. initDiffRegAnalysis builds a new comparison from
 * two existing ones. It joins their tables on the entity id columns, takes one mean column from
 * each, and stores the values computed by a FcCalculator as a new "fc" column. getName uses the
 * explicit name if one is set, otherwise "experiment: cond1 vs cond2".
 */
package lmu.utils.experiment;

import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ReflectedObject;

public class DiffRegAnalysis extends DiffRegDataTableConfig {

	public int dbid;

	public String experiment_name;
	public String experiment_description;

	public String organism;
	public int taxid;

	public String cond1;
	public String cond_description1;

	public String cond2;
	public String cond_description2;

	public DiffRegAnalysis(String experiment_name, String experiment_description, String o, int taxid, String cond1,
			String cond_description1, String cond2, String cond_description2, DiffRegDataTableConfig data) {
		// The super copy constructor takes over the table reference and all column names,
		// including data's name, so both objects read the same DataTable.
		super(data);
		this.experiment_name = experiment_name;
		this.experiment_description = experiment_description;
		organism = o;
		this.taxid = taxid;
		this.cond1 = cond1;
		this.cond2 = cond2;
		this.cond_description1 = cond_description1;
		this.cond_description2 = cond_description2;
	}

	public DiffRegAnalysis(String experiment_name, String experiment_description, String o, int taxid, String cond1,
			String cond_description1, String cond2, String cond_description2, DiffRegDataTableConfig data, String name) {
		this(experiment_name, experiment_description, o, taxid, cond1, cond_description1, cond2, cond_description2,
				data);
		// Replaces the name that the super constructor copied from data.
		this.name = name;
	}

	// creates new DiffRegAnalysis from existing ones by combining them

	public static DiffRegAnalysis initDiffRegAnalysis(DiffRegAnalysis da1, DiffRegAnalysis da2, boolean fc1_offset1,
			boolean fc2_offset1, FcCalculator cc) {
		DataTable t = da1.data.filterAndExtend(da2.data, da1.entity_idx_field, da2.entity_idx_field, true);

		// A true flag picks condition 1 of that analysis and false picks condition 2. The same
		// flag later picks the condition name and description, so all three stay consistent.
		String mean1 = fc1_offset1 ? da1.mean1_field : da1.mean2_field;
		String mean2 = fc2_offset1 ? da2.mean1_field : da2.mean2_field;
		// filterAndExtend renames a column of da2 that da1 has too
		if (da1.data.header.checkForHeader(mean2))
			mean2 += "_2";

		// Values from mean1 go in as first and values from mean2 as second. With
		// DefaultFcCalculator (pseudocount 0, not reversed), means 8 and 2 give log2(8/2) = 2.
		Vector<Double> fcs = cc.calcFc(t.getFieldVector(mean1), t.getFieldVector(mean2));

		t.addData("fc", new ReflectedObject(true), fcs);
		// No p-value column is set, so hasPval is false for the combined analysis.
		DiffRegDataTableConfig data = new DiffRegDataTableConfig(t, da1.entity_idx_field, "fc", null, mean1, mean2);

		String cond1 = fc1_offset1 ? da1.cond1 : da1.cond2;
		String cond2 = fc2_offset1 ? da2.cond1 : da2.cond2;

		String condd1 = fc1_offset1 ? da1.cond_description1 : da1.cond_description2;
		String condd2 = fc2_offset1 ? da2.cond_description1 : da2.cond_description2;

		// Experiment name, organism and taxid come from da1 only. No name is passed, so getName
		// falls back to toString.
		return new DiffRegAnalysis(da1.experiment_name, da1.experiment_description, da1.organism, da1.taxid, cond1,
				condd1, cond2, condd2, data);

	}

	public void setId(int id) {
		dbid = id;
	}

	public String getName() {
		if (name != null) {
			return name;
		}
		return toString();
	}

	public String toString() {
		return String.format("%s: %s vs %s", experiment_name, cond1, cond2);
	}

}
