/*
 * Filters on an integer variable using the shared numeric operators.
 */
package lmu.utils.filter;

import java.util.Vector;

import lmu.utils.ObjectGetter;

// simple integer filter
public class IVarFilter<A> extends VarFilter<A> {
	
	public IVarFilter(A obj, String key) {
		super(obj, key, NUMBEROPERATORS, FilterType.INTEGER);
	}
	
	public Integer getFilterValue() {
		// Text that is not a whole number, such as 2.5, makes parseInt throw.
		return filter_value == null ? null : Integer.parseInt(filter_value);
	}
	
	public static Vector<IVarFilter> getFilters(String... names) {
		return ObjectGetter.map(names, n -> new IVarFilter(null,n));
	}
}
