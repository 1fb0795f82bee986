/*
 * Filters single objects: each VarFilter is paired with a getter that reads its variable from the
 * object, and getExpression joins the set filters into one Expression that filter evaluates on the
 * object.
 */
package lmu.utils.filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.StringUtils;

public class ClassFilter<A> {

	Vector<Pair<VarFilter,ObjectGetter.MapGetter<A,Object>>> getters;
	HashSet<String> varnames;
	
	public ClassFilter(Vector<Pair<VarFilter,ObjectGetter.MapGetter<A,Object>>> getters) {
		this.getters = getters;
		varnames = ObjectGetter.mapToSet(getters, p -> p.getFirst().getVarName());
	}
	
	public Vector<VarFilter> getFilter() {
		return ObjectGetter.map(getters, p -> p.getFirst());
	}
	
	public Expression getExpression(Vector<VarFilter> filters) {
		Vector<VarFilter> used = ObjectGetter.filter(filters, f -> f.isSet() && varnames.contains(f.getVarName()));
		if (used.size() == 0) return null;
		String expression = StringUtils.joinObjects(" && ", used, v -> v.getFilterExpression());
		// The variable map and the order cover every getter, not only the used filters, so each
		// variable the expression names can be resolved.
		HashMap<String,ReflectedObject> varmap = ObjectGetter.buildMap(getters, p -> p.getFirst().getVarName(), p -> new ReflectedObject((A a) -> p.getSecond().get(a)));
		Expression expr = new Expression(expression, varmap);
		Vector<String> names = ObjectGetter.map(getters, p -> p.getFirst().getVarName());
		expr.setOrder(names);
		return expr;
	}
	
	public boolean filter(Expression expr, A obj) {
		// When no filter was set, getExpression returned null and every object passes.
		if (expr == null) return true;
		
		return expr.filterOrdered(obj);
	}
}
