/*
 * Filters on a boolean variable, offering only the == operator and reading the set value as a
 * Boolean.
 */
package lmu.utils.filter;

import java.util.Vector;

import lmu.utils.ObjectGetter;

// simple boolean filter
public class BVarFilter<A> extends VarFilter<A> {

	public BVarFilter(A obj, String key) {
		super(obj, key, ObjectGetter.toVector("=="), FilterType.BOOLEAN);
	}
	
	public Boolean getFilterValue() {
		// Any text other than true, in any case, parses as false.
		return filter_value == null ? null : Boolean.parseBoolean(filter_value);
	}
	
	public static Vector<BVarFilter> getFilters(String... names) {
		return ObjectGetter.map(names, n -> new BVarFilter(null,n));
	}
}
