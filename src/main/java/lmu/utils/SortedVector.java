package lmu.utils;

import java.util.Vector;

/**
 * vector offers an add function which keeps it sorted
 * <p>
 * warning: only usable for double objects at the moment
 */

public class SortedVector {

    Vector<Double> values = new Vector<Double>();

    public SortedVector() {

    }

    /**
     * Inserts at the index binarySearch returns, so values stay ascending if that index is the
     * insertion point; equal values are kept as duplicates.
     */
    public void add(Double v) {
        Pair<Boolean, Integer> r = VectorUtils.binarySearch(values, v);

        values.insertElementAt(v, r.getSecond());
    }

    public int size() {
        return values.size();
    }

    public void clear() {
        values.clear();
    }

    @Override
    public String toString() {
        return String.format("sortedv[%d]: %s", values.size(), values);
    }

    public Vector<Double> getValues() {
        return values;
    }

    public double at(int x) {
        return values.get(x);
    }

    /**
     * Removes one occurrence only, and only on an exact hit; a missing value is ignored.
     */
    public void remove(double chosen) {
        Pair<Boolean, Integer> r = VectorUtils.binarySearch(values, chosen);
        if (!r.getFirst()) return;

        values.removeElementAt(r.getSecond());

    }

}
