/*
 * Wraps a DataTable together with the names of its entity id, fold change, p-value, mean and
 * replicate columns, and reads per-entity values from it. The p-value, fold change and condition
 * mean getters all go through getData. getData turns requested entity ids (null for all, or their
 * complement when negate is set) into a map from entity id to that column's value as a Double. The
 * set of all entity ids is built once and cached in all_entities; nothing in this class resets it.
 * getEntities filters the table itself and clears the filter before returning.
 */
package lmu.utils.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;

/**
 * The entity index field holds INTEGER ids.
 *
 */
public class DiffRegDataTableConfig {
	public DataTable data;

	public String entity_idx_field;
	public String fc_field;
	public String pvalue_field;
	public String mean1_field;
	public String mean2_field;

	public Vector<String> rep1_fields;
	public Vector<String> rep2_fields;
	public Vector<String> fcrep_fields;

	public String entityType = "MappedEntity";
	public String mapping_src = "Mapping";

	public String name = null;

	/**
	 * Stays null until the first call to getAllMeasuredEntities. The copy constructor does not
	 * copy it, so each copy builds its own cache.
	 */
	HashSet<Integer> all_entities = null;

	/**
	 * Copies references only: the copy and alt share the same DataTable and the same replicate
	 * vectors.
	 */
	public DiffRegDataTableConfig(DiffRegDataTableConfig alt) {
		this.data = alt.data;
		this.entity_idx_field = alt.entity_idx_field;
		this.fc_field = alt.fc_field;
		this.pvalue_field = alt.pvalue_field;
		this.mean1_field = alt.mean1_field;
		this.mean2_field = alt.mean2_field;
		this.name = alt.name;

		this.rep1_fields = alt.rep1_fields;
		this.rep2_fields = alt.rep2_fields;
		this.fcrep_fields = alt.fcrep_fields;

		this.entityType = alt.entityType;
		this.mapping_src = alt.mapping_src;
	}

	public DiffRegDataTableConfig(DataTable data, String entity_idx_field, String fc_field, String pvalue_field,
			String mean1_field, String mean2_field, String name) {
		this(data, entity_idx_field, fc_field, pvalue_field, mean1_field, mean2_field);
		this.name = name;
	}

	Logger log = LogConfig.getLogger();

	public DiffRegDataTableConfig(DataTable data, String entity_idx_field, String fc_field, String pvalue_field,
			String mean1_field, String mean2_field, String name, Vector<String> rep1_fields,
			Vector<String> rep2_fields, Vector<String> fc_fields, String entityType, String mapping_src) {
		this(data, entity_idx_field, fc_field, pvalue_field, mean1_field, mean2_field, name);
		this.rep1_fields = rep1_fields;
		this.rep2_fields = rep2_fields;
		this.fcrep_fields = fc_fields;
		this.entityType = entityType;
		this.mapping_src = mapping_src;
	}

	/**
	 * Leaves the replicate vectors null, and entityType and mapping_src keep their defaults
	 * "MappedEntity" and "Mapping".
	 */
	public DiffRegDataTableConfig(DataTable data, String entity_idx_field, String fc_field, String pvalue_field,
			String mean1_field, String mean2_field) {
		this.data = data;
		this.entity_idx_field = entity_idx_field;
		this.fc_field = fc_field;
		this.pvalue_field = pvalue_field;
		this.mean1_field = mean1_field;
		this.mean2_field = mean2_field;

	}

	public DiffRegDataTableConfig(DataTable data, String entity_idx_field, String fc_field, String pvalue_field,
			String mean1_field, String mean2_field, Vector<String> rep1_fields, Vector<String> rep2_fields,
			Vector<String> fc_fields, String entityType, String mapping_src) {
		this(data, entity_idx_field, fc_field, pvalue_field, mean1_field, mean2_field);
		this.rep1_fields = rep1_fields;
		this.rep2_fields = rep2_fields;
		this.fcrep_fields = fc_fields;
		this.entityType = entityType;
		this.mapping_src = mapping_src;
	}

	public HashSet<Integer> getAllMeasuredEntities() {
		if (all_entities != null) {
			return all_entities;
		}

		// The cast requires Integer objects in the id column; any other type throws
		// ClassCastException. Ids repeated across rows collapse into one set entry.
		all_entities = ObjectGetter.toSet(ObjectGetter.map(data.getColumn(entity_idx_field, false), o -> (Integer) o));

		return all_entities;
	}

	public Vector<Integer> getEntities(String filter) {
		// The filter is set on the shared table, so clearFilter runs before returning to leave
		// later reads of data unfiltered.
		data.quickFilter(filter, true);
		Vector<Integer> ret =
				ObjectGetter.map(data.getColumn(entity_idx_field, true), o -> (Integer) o);
		// Sorts ascending; an id that appears in several filtered rows is kept once per row.
		Collections.sort(ret);
		data.clearFilter();
		return ret;
	}

	/**
	 * Needs both mean column names set and both present in the table header.
	 */
	public boolean hasRawData() {
		return mean1_field != null && mean2_field != null && data.header.checkForHeader(mean1_field)
				&& data.header.checkForHeader(mean2_field);
	}

	public boolean hasPval() {
		return pvalue_field != null && data.header.checkForHeader(pvalue_field);
	}

	/**
	 * Collection overloads call iterator() on the argument, so null throws NullPointerException
	 * here. Only the Iterator overloads accept null to mean all entities.
	 */
	public HashMap<Integer, Double> getPvalueData(Collection<Integer> experiment_indices, boolean negate) {
		return getData(experiment_indices.iterator(), negate, "p-value", pvalue_field);
	}

	public HashMap<Integer, Double> getFCData(Collection<Integer> experiment_indices, boolean negate) {
		return getData(experiment_indices.iterator(), negate, "foldchange", fc_field);
	}

	public HashMap<Integer, Double> getCond1MeanData(Collection<Integer> experiment_indices, boolean negate) {
		return getData(experiment_indices.iterator(), negate, "cond1 mean value", mean1_field);
	}

	public HashMap<Integer, Double> getCond2MeanData(Collection<Integer> experiment_indices, boolean negate) {
		return getData(experiment_indices.iterator(), negate, "cond2 mean value", mean2_field);
	}

	public HashMap<Integer, Double> getPvalueData(Iterator<Integer> experiment_indices, boolean negate) {
		return getData(experiment_indices, negate, "p-value", pvalue_field);
	}

	public HashMap<Integer, Double> getFCData(Iterator<Integer> experiment_indices, boolean negate) {
		return getData(experiment_indices, negate, "foldchange", fc_field);
	}

	public HashMap<Integer, Double> getCond1MeanData(Iterator<Integer> experiment_indices, boolean negate) {
		return getData(experiment_indices, negate, "cond1 mean value", mean1_field);
	}

	public HashMap<Integer, Double> getCond2MeanData(Iterator<Integer> experiment_indices, boolean negate) {
		return getData(experiment_indices, negate, "cond2 mean value", mean2_field);
	}

	HashMap<Integer, Double> getData(Iterator<Integer> experiment_indices, boolean negate, String hrf_sub,
			String column) {
		// The exception text names the kind of value (hrf_sub) and this config, e.g. "p-value
		// field is not specified on ...".
		if (column == null) {
			throw new RuntimeException(hrf_sub + " field is not specified on " + this);
		}
		// A null iterator means all measured entities.
		Set<Integer> entities = experiment_indices == null ? getAllMeasuredEntities() // saves processing under certain circumstances
				: ObjectGetter.toSet(experiment_indices);
		// Complement against all measured ids. With all = {1,2,3,4} and requested = {2,5}, the
		// result is {1,3,4}; 5 is dropped because it was never measured.
		if (negate) {
			entities = SetInfo.minus(getAllMeasuredEntities(), entities);
		}
		// The lambda below can only capture an effectively final variable, and entities may be
		// reassigned above.
		final Set<Integer> ents = entities;
		Vector<Integer> ids = ObjectGetter.map(data.getColumn(entity_idx_field, false), o -> (Integer) o);
		// Each cell is converted to a Double by NumUtils.convertNumber, so integer-typed columns
		// work too.
		Vector<Double> values = ObjectGetter.map(data.getColumn(column, false),
				o -> (Double) NumUtils.convertNumber(o, Double.class));
		HashMap<Integer, Double> ret = new HashMap<Integer, Double>();
		// ids and values are parallel by row index. If an id occurs in several rows, put keeps the
		// last row's value. Requested ids with no row are simply absent from the map.
		ObjectGetter.apply(IteratorUtils.getIntIterator(0, data.getSize()), i -> {
			if (!ents.contains(ids.get(i))) {
				return;
			}
			ret.put(ids.get(i), values.get(i));
		});
		return ret;
	}

	public void addSigFcAnalysis(double thresh) {
	}

}
