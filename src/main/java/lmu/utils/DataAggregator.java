/*
 * Combines indexed samples into a fixed number of slots, one value per slot, using an aggregation
 * chosen at construction. The constructor picks a TypedAggregator for the TYPE, and addData and
 * setData pass each sample to its update, which changes the shared data and data_n arrays. compile
 * then finishes the values in place. Only AVG and MAX are built; any other type throws. setData
 * resets and compiles, while after addData the caller must call compile.
 */
package lmu.utils;

import java.util.Arrays;
import java.util.Iterator;

/**
 * class that aggregates data in a rolling fashion to a fixed size double array.
 */
public class DataAggregator
{
    public enum TYPE {
	AVG("avg"), MIN("min"), MAX("max"), MEDIAN("median");
	String name;
	TYPE(String name) {
	    this.name = name;
	    // Each constant registers its name with EnumGetter, which TYPE.get queries, so names such
	    // as "avg" select a type.
	    EnumGetter.add(name, this);
	}
	public static TYPE get(String s) { return (TYPE) EnumGetter.get(s); }
    };
    
    interface TypedAggregator {
	    /** @param data to init */
	public void init(double[] data, int[] counts);
	    /** @param index position in the index */
	public void update(int index, double value, double[] data, int[] counts);
	public void compile(double[] data, int[] counts);
    }
    
    static class AvgTypeAggregator implements TypedAggregator {

	@Override
	public void init(double[] data, int[] counts) { }
	@Override
	public void update(int index, double value, double[] data, int[] counts) {
	    // Sums and counts are kept until compile divides, e.g. 2 and 4 in slot 1 give sum 6, count
	    // 2, then 3.
	    data[index] += value;
	    counts[index] += 1;
	}
	@Override
	public void compile(double[] data, int[] counts) {
	    for (int i = 0; i < data.length; i++)
		if (counts[i] != 0)
		    data[i] /= counts[i];
	}
    }
    
    static class MaxTypeAggregator implements TypedAggregator {
	@Override
	public void init(double[] data, int[] counts) { }
	@Override
	public void update(int index, double value, double[] data, int[] counts) {
	    // The first value of a slot replaces its 0.0, so untouched slots read 0 as AVG's do.
	    data[index] = counts[index]++ == 0 ? value : Math.max(value, data[index]);
	}
	@Override
	public void compile(double[] data, int[] counts) { }
    }
    
    
    TypedAggregator aggr = null;
    TYPE _type;
    
    int width;
    double data[];
    int data_n[];
    
    public DataAggregator(TYPE type, int width) {
	this._type = type;
	this.width = width;
	data = new double[this.width];
	data_n = new int[this.width];
	switch(type) {
	case AVG: aggr = new AvgTypeAggregator(); break;
	case MAX: aggr = new MaxTypeAggregator(); break;
	default:
	    throw new RuntimeException("aggregation type: " + type + " is not yet implemented!");
	}
	aggr.init(data, data_n);
    }
    public DataAggregator(String type, int width) {
	this(TYPE.get(type), width);
    }
    /**
     * pos must be within 0 to width-1, or the array access throws.
     */
    public void addData(int pos, double value) {
	aggr.update(pos, value, data, data_n);
    }
    public void addData(Iterator<Pair<Integer,Double>> samples) {
	setData(samples, false);
    }
    public void setData(Iterator<Pair<Integer, Double>> samples) {
	// Both arrays are cleared so samples from earlier addData calls do not mix into the new
	// result.
	Arrays.fill(data, 0.0);
	Arrays.fill(data_n, 0);
	aggr.init(data, data_n);
	setData(samples, true);
    }
    private void setData(Iterator<Pair<Integer, Double>> samples, boolean compile) {
	while (samples.hasNext()) {
	    Pair<Integer, Double> next = samples.next();
	    aggr.update(next.getFirst(), next.getSecond(), data, data_n);
	}
	if (compile)
	    aggr.compile(data, data_n);
    }
    /** compiling aggregated data, e.g. computing means */
    public void compile() {
	aggr.compile(data, data_n);
    }
    /** returns the aggregated data array */
    public double[] getData() {
	// The internal array itself is returned, so later updates show through it.
	return data;
    }    
}
