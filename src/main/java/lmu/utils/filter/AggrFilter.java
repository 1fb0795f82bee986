/*
 * Reduces a vector of elements to one value per aggregate function (minimum, maximum, percentile,
 * count or mean of a numeric value read by mgetter) and tests those values against variable
 * filters the user has set. getFilter offers one filter variable per function, getExpression turns
 * the set ones into an Expression, and filter aggregates the data with transform and hands the
 * result to that Expression. Minimum, maximum and percentile pick elements by position, so filter
 * sorts a copy first whenever one of them is configured. A last_level filter, when present, first
 * drops inner vectors that fail its own expression, which getExpression must have built before
 * filter is called.
 */
package lmu.utils.filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.StringUtils;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.Tuple4;

public class AggrFilter<A,B extends Number> {

	public enum AggrFunktion {
		MIN("min"),
		MAX("max"),
		Q("q"),
		SIZE("size"),
		MEAN("mean");
		
		private AggrFunktion(String aggr) {
		}
	}
	
	ObjectGetter.MapGetter<A,B> mgetter;
	boolean have_to_sort=false;
	Vector<Pair<AggrFunktion,Pair<String,Integer>>> func2name;
	Vector<String> order;
	HashSet<String> varnames;
	AggrFilter last_level;
	Vector<VarFilter> current_vars;
	HashMap<String,Tuple3<String,AggrFunktion,Integer>> var2func;
	Expression last_level_expr;
	HashMap<String, ReflectedObject> last_level_varmap;
	
	public AggrFilter(ObjectGetter.MapGetter<A,B> mgetter, HashMap<AggrFunktion,Pair<String,Integer>> func2name) {
		this.mgetter = mgetter;
		// Each function can appear at most once because it comes from map keys; its position here
		// follows the map's iteration order and fixes the index of its value in the vector
		// transform returns.
		this.func2name = ObjectGetter.map(func2name.entrySet(),e -> Pair.create(e.getKey(),e.getValue()));
		this.order = ObjectGetter.map(this.func2name, p -> p.getSecond().getFirst());
		this.varnames = ObjectGetter.mapToSet(this.func2name, p -> p.getSecond().getFirst());
		// Sorting is needed only for functions that pick elements by position; SIZE and MEAN give
		// the same result in any order.
		for (AggrFunktion f : func2name.keySet()) {
			switch (f) {
			case MIN:
			case MAX:
			case Q:
				have_to_sort = true;
			}
		}
	}
	
	public AggrFilter(AggrFilter last_level, Vector<Tuple4<String,AggrFunktion,String,Integer>> current) {
		
	}
	
	/**
	 * Returns one value per configured function, the value of the i-th function at index i.
	 */
	Vector<Object> transform(Vector<A> data) {
		return ObjectGetter.mapIndex(func2name.size(), i -> getValue(data,i));
	}
	
	public Vector<VarFilter> getFilter() {
		Vector<VarFilter> filters = new Vector<VarFilter>();
		// Filters of the inner level come first, then one per function of this level.
		if (last_level != null) filters.addAll(last_level.getFilter());
		for (int i=0;i<func2name.size();i++) {
			String name = func2name.get(i).getSecond().getFirst();
			// Functions that yield a fractional number get a double filter; SIZE, the only
			// remaining one, gets an integer filter.
			switch (func2name.get(i).getFirst()) {
			case MIN:
			case MAX:
			case Q:
			case MEAN:
				filters.add(new DVarFilter(null, name));
				break;
			default:
				filters.add(new IVarFilter(null, name));
			}
		}
		return filters;
	}
	
	Object getValue(Vector<A> data, int i) {
		AggrFunktion fun = func2name.get(i).getFirst();
		Integer val = func2name.get(i).getSecond().getSecond();
		
		switch (fun) {
		case MEAN:
			return NumUtils.mean(data, v -> mgetter.get(v));
		case MIN:
			// MIN and MAX rely on filter having sorted the data ascending by mgetter, so the first
			// and last elements are the extremes; empty data gives null.
			return (data.size() == 0) ? null : mgetter.get(data.get(0));
		case MAX:
			return (data.size() == 0) ? null : mgetter.get(data.get(data.size()-1));
		case Q:
			// Q takes the element at the val-th percentile, for example 10 values with val 50
			// gives index 5; a val of 100 is clamped to the last element.
			return (data.size() == 0 || val == null) ? null : mgetter.get(data.get(Math.min(data.size()-1, (int)(data.size()*val.intValue()/100.0))));
		case SIZE:
			// SIZE gives 0 for null data rather than null.
			return data == null ? 0 : data.size();
		}
		return null;
	}
	
	public Expression getExpression(Vector<VarFilter> filters) {
		return getExpression(filters, null);
	}
	
	public Expression getExpression(Vector<VarFilter> filters, HashMap<String,ReflectedObject> varmap) {
		// Only filters that are set and name one of this level's variables take part here.
		Vector<VarFilter> used = ObjectGetter.filter(filters, f -> f.isSet() && varnames.contains(f.getVarName()));
		// The inner level's expression and variable map are built before the early return and
		// stored for filter to use.
		if (last_level != null) {
			last_level_varmap = new HashMap<String,ReflectedObject>();
			last_level_expr = last_level.getExpression(filters, last_level_varmap);
		}
		if (used.size() == 0) return null;
		if (varmap == null) varmap = new HashMap<String, ReflectedObject>();
		// Each variable reads the position of its own function in the vector built by transform,
		// which is in func2name order.
		Vector<String> names = ObjectGetter.map(func2name, p -> p.getSecond().getFirst());
		// If two functions share a variable name, indexOf finds the first position, so both
		// variables read that function's value.
		varmap.putAll(ObjectGetter.buildMap(used, v -> v.getVarName(), v -> { int i = names.indexOf(v.getVarName()); return new ReflectedObject(a -> (a == null) ? null : ((Vector<Object>)a).get(i)); }));
		String expression = StringUtils.joinObjects(" && ", used, v -> v.getFilterExpression());
		Expression expr = new Expression(expression, varmap);
		// The order is replaced with the used variables, so filterOrdered hands the vector to
		// each of them.
		order = ObjectGetter.map(used, v -> v.getVarName());
		expr.setOrder(order);
		return expr;
	}
	
	public boolean filter(Expression expr, Vector data) {
		if (expr == null) return true;
		Vector A;
		if (last_level != null) {
			A = ObjectGetter.filter(data, o -> last_level.filter(last_level_expr, (Vector) o));
		} else A = data;
		if (have_to_sort) {
			// a sorted copy, so the caller's data keeps its order
			A = NumUtils.sort(new Vector<A>(A), (NumUtils.NumberGetter<A,B>) mgetter::get);
		}
		return expr.filterOrdered(transform(A));
	}
}
