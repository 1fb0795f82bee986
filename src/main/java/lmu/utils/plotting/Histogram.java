package lmu.utils.plotting;

import java.awt.Shape;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ReflectedObject;
import lmu.utils.Tuple;

/**
 * common part of the histograms (binned, cumulative, density): one vector of values (x) and an
 * optional vector of data objects, one per value. Both live in the PlotConfiguration; this element
 * keeps their indices.
 */
public abstract class Histogram extends PlotElement {

	int ind_x, ind_data;
	/** R name of the values if they were given by name */
	String unique_x_name = null;

	/**
	 * @param data may be null
	 * @param values the values to draw
	 */
	public Histogram(String name, PlotConfiguration config, Vector data, Vector values) {
		// values must not be null; data may be.
		this(name, config, data == null ? null : data.iterator(), values.iterator());
	}

	/**
	 * values are read from the data with the getter
	 */
	public Histogram(String name, PlotConfiguration config, Collection data, ReflectedObject valueGetter) {
		super.setName(name);
		super.setConfig(config);
		// The collection is walked twice, once for the values and once for the objects, so value i
		// belongs to object i.
		setData(data.iterator(), getCoordinates(data.iterator(), valueGetter).iterator());
	}

	/**
	 * @param data may be null
	 */
	public Histogram(String name, PlotConfiguration config, Iterator data, Iterator values) {
		super.setName(name);
		super.setConfig(config);
		setData(data, values);
	}

	/**
	 * uses data already stored in the configuration under these names
	 *
	 * @param dataName may be null
	 */
	public Histogram(String name, PlotConfiguration config, String dataName, String valuesName) {
		super.setName(name);
		super.setConfig(config);
		if (dataName != null) {
			ind_data = config.getDataIndex(dataName);
		} else {
			// A null entry is still stored, so ind_data always points to a slot; getData then
			// gives null and getDataAt returns the values themselves.
			ind_data = config.addData((Object) null, getDataName());
		}
		// The values are shared under this name, which getXname then returns.
		unique_x_name = PlotConfiguration.PlotData.convertR_id(valuesName);
		ind_x = config.getDataIndex(unique_x_name);
	}

	void setData(Iterator data, Iterator values) {
		Vector<Double> x = new Vector<Double>();
		while (values.hasNext()) {
			// Every value becomes a Double, in order, so x index i matches data index i.
			x.add((Double) NumUtils.convertNumber(values.next(), Double.class));
		}
		Vector d = null;
		if (data != null) {
			d = new Vector();
			while (data.hasNext()) {
				d.add(data.next());
			}
		}
		ind_data = config.addData(d, getDataName());
		ind_x = config.addData(x, getXname());
	}

	public String getXname() {
		if (unique_x_name != null) {
			return unique_x_name;
		}
		// For a unique_name of "h1" this gives "h1.x".
		return unique_name + ".x";
	}

	public String getDataName() {
		return unique_name + ".data";
	}

	public Vector<Double> getX() {
		return (Vector<Double>) config.getData(ind_x);
	}

	@Override
	public Collection<Object> getData() {
		return (Collection<Object>) config.getData(ind_data);
	}

	/**
	 * the data objects (or the values themselves if there is no data) whose value lies within the
	 * horizontal bounds of the shape
	 */
	@Override
	public Collection<Object> getDataAt(Shape s) {
		double min = s.getBounds2D().getMinX();
		double max = s.getBounds2D().getMaxX();
		Vector<Double> x = getX();
		Vector data = (Vector) getData();
		Vector<Object> res = new Vector<Object>();
		for (int i = 0; i < x.size(); i++) {
			Double v = x.get(i);
			// Null values are skipped; only the horizontal bounds of the shape count, both
			// included.
			if (v != null && v >= min && v <= max) {
				res.add(data == null ? v : data.get(i));
			}
		}
		return res;
	}

	@Override
	public Collection<Tuple<Object>> getDataWithCoordinates() {
		Vector<Tuple<Object>> res = new Vector<Tuple<Object>>();
		Vector<Double> x = getX();
		Vector data = (Vector) getData();
		for (int i = 0; i < x.size(); i++) {
			// The string "null" stands in for the data object when there is no data.
			res.add(new Tuple<Object>(data == null ? "null" : data.get(i), x.get(i)));
		}
		return res;
	}
}
