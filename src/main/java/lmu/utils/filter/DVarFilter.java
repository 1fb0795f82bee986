/*
 * Filters on a double variable using the shared numeric operators.
 */
package lmu.utils.filter;

import java.util.Vector;

import lmu.utils.ObjectGetter;

// simple double filter
public class DVarFilter<A> extends VarFilter<A> {
	
	public DVarFilter(A obj, String key) {
		super(obj, key, NUMBEROPERATORS, FilterType.DOUBLE);
	}
	
	public static Vector<DVarFilter> getFilters(String... names) {
		return ObjectGetter.map(names, n -> new DVarFilter(null,n));
	}

	public String getValue() {
		// An unset filter gives the text null.
		return ""+getFilterValue();
	}
	
	public Double getFilterValue() {
		// A comma is read as the decimal separator, so 2,5 parses as 2.5.
		return filter_value == null ? null : Double.parseDouble(filter_value.replace(",", "."));
	}

	
}
