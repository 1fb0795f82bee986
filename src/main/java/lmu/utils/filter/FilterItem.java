/*
 * Holds one named filter that works in one of two modes chosen at construction: a list of
 * VarFilters applied by a VFilterer, or a free expression over typed variables turned into a
 * VFilterer on demand. A non-null variables list marks the expression mode, and most methods
 * branch on it. setFilter and toXML restore and store the item's state as a FilterItem XML
 * element.
 */
package lmu.utils.filter;

import java.util.HashMap;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SimpleTypeConverter.SIMPLETYPE;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class FilterItem<A> {
	
	Logger log = LogConfig.getLogger();

	String label;
	String type;
	String filtername;
	Vector<VarFilter> varfilters;
	VFilterer<A> filterer;
	String expression;
	Vector<Pair<String,SIMPLETYPE>> variables=null;
	Function<String,VFilterer<A>> expression2filter;
	
	public final static String FILTER_ITEM = "FilterItem";
	
	public FilterItem(String label, String filtername, Vector<VarFilter> varfilters, VFilterer<A> filterer) {
		this.label = label;
		this.filtername = filtername;
		this.filterer = filterer;
		this.varfilters = varfilters;
	}
	
	public FilterItem(String label, String filtername, Function<String,VFilterer<A>> expression2filter, Vector<Pair<String,SIMPLETYPE>> variables) {
		this.label = label;
		this.filtername = filtername;
		this.expression2filter = expression2filter;
		this.variables = variables;
	}
	
	public String getExpression() {
		return expression;
	}
	
	public void setExpression(String expr) {
		expression = expr;
	}
	
	/**
	 * variables is what tells the two modes apart; only the expression constructor sets it, and
	 * setFilter replaces it only in that mode.
	 */
	public boolean isExpressionBased() {
		return variables != null;
	}
	
	public Vector<Pair<String,SIMPLETYPE>> getFilterVariables() {
		return variables;
	}
	
	public String toString() {
		return isExpressionBased() ? String.format("%s expression: %s on variables: %s", label, expression, variables) : String.format("%s : %s", label, varfilters);
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return isExpressionBased() ? "expression based" : type;
	}
	

	
	public FilterItem clone() {
		// In list mode the VarFilters are cloned, so changing the copy's settings leaves this item
		// untouched; in expression mode the function and the variables list are shared.
		return isExpressionBased() ? new FilterItem<A>(label, filtername, expression2filter, variables) : new FilterItem<A>(label, filtername, ObjectGetter.map(varfilters, f -> f.clone()),filterer);
	}
	
	public Vector<A> filter(Vector<A> data, Vector<A> rejected) {
		if (isExpressionBased()) {
			log.info("build filter from expression: >%s< on variables: %s", expression, variables);
			// The filterer is rebuilt from the current expression on every call, so setExpression
			// takes effect on the next filter; varfilters is null in this mode.
			filterer = expression2filter.apply(expression);
		}
		return filterer.filter(varfilters, data, rejected);
	}
	
	public String getFilterName() {
		return filtername;
	}
	
	public String getLabel() {
		return label;
	}
	
	public VarFilter getFilter(String label) {
		// Matches on each filter's var field.
		return ObjectGetter.filterOne(varfilters, v -> v.var.equals(label));
	}
	
	public Vector<VarFilter> getFilters() {
		return varfilters;
	}
	
	public void setFilter(Element fe) {
		label = XMLUtils.getAttrib(fe, "label", null, true);
		filtername = XMLUtils.getAttrib(fe, "filtername", null, true);
		// The mode comes from this item's own state, not from the element, so the element must
		// have been written by an item of the same mode.
		if (isExpressionBased()) {
			expression = XMLUtils.decodeAttrib(fe, "expression");
			variables = new Vector<Pair<String,SIMPLETYPE>>();
			for (Element ve : XMLUtils.getChildren(fe, "variable")) {
				variables.add(Pair.create(XMLUtils.getAttrib(ve, "name", null, true),SIMPLETYPE.get(XMLUtils.getAttrib(ve, "type", null, true))));
			}
		} else {
			// Only variables already in varfilters can be restored; an unknown name throws instead
			// of being skipped.
			HashMap<String, VarFilter> name2var = ObjectGetter.buildReverseMap(varfilters, vf -> vf.getVarName());
			for (Element vf : XMLUtils.getChildren(fe, "vf")) {
				String var = XMLUtils.getAttrib(vf, "var", null, true);
				VarFilter vfi = name2var.get(var);
				if (vfi == null) throw new FRuntimeException("unknown variable: %s in %s known variables: %s", XMLUtils.getAttrib(vf, "var", null, true), label, name2var.keySet());
				
				vfi.set(vf);
			}
		}
	}
 	
	public Element toXML() {
		if (isExpressionBased()) {
			// Null means nothing to store: no expression here, or no set filter in list mode.
			if (expression == null) return null;
			Element item = new Element(FILTER_ITEM);
			item.setAttribute("label", label);
			item.setAttribute("filtername", filtername);
			XMLUtils.encodeAttrib(item, "expression", expression);
			for (Pair<String,SIMPLETYPE> v : variables) {
				Element ve = new Element("variable");
				ve.setAttribute("name", v.getFirst());
				ve.setAttribute("type", v.getSecond().getName());
				item.addContent(ve);
			}
			return item;
		} else {
			Vector<VarFilter> set_filters = ObjectGetter.filter(varfilters, f -> f.isSet());
			if (set_filters.size() == 0) return null;
			Element item = new Element(FILTER_ITEM);
			item.setAttribute("label", label);
			item.setAttribute("filtername", filtername);
			ObjectGetter.apply(set_filters, f -> item.addContent(f.toXML()));
			return item;
		}
	}
}
