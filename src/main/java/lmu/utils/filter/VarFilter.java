/*
 * Holds one condition on a named variable: the allowed operators, a filter type, and the selected
 * operator and value. getFilterExpression renders it as "(${var} op value)", getAndExp joins
 * several with &&, and toXML and set(Element) save and restore the variable, operator and value.
 * Selection types carry the offered values and, for multiselection, a list of chosen values that
 * isSet checks instead of filter_value.
 */
package lmu.utils.filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jdom.Element;

public class VarFilter<A>{
	//so far not type list corresponding to variable types as this is handled by the filter creator classes
	
	Vector<String> operators;
	/**
	 * Given directly, or SELECTION or MULTISELECTION when built from a list of values.
	 */
	FilterType ft;
	String var;
	/**
	 * Choices offered for selection types; null for the other constructors.
	 */
	Vector<String> values;
	String sel_operator;
	String filter_value = null;
	/**
	 * When true the value is quoted and escaped in expressions; otherwise it is inserted as is,
	 * e.g. a number.
	 */
	boolean escape_strings = false;
	A user_object;
	
	/**
	 * Allocated only for MULTISELECTION.
	 */
	Vector<String> filter_values = null;
	
	public static final String VARFILTER_NAME = "vf";
	
	/**
	 * Numeric operators, written into expressions unchanged.
	 */
	public static Vector<String> NUMBEROPERATORS = ObjectGetter.toVector(">", ">=", "<", "<=", "==", "!=");
	
	// user_object: if the filter is just a generic filter or related to a given object
	public VarFilter(A user_object, String var, Vector<String> operators, FilterType ft){
		this(user_object, var, operators, false, ft);
	}
	
	public VarFilter(A user_object, String var, Vector<String> operators, boolean escape_strings, FilterType ft){
		this.user_object = user_object;
		this.var = var;
		this.operators = operators;
		this.ft = ft;
		this.escape_strings = escape_strings;
	}
	
	public VarFilter(A user_object, String var, Vector<String> operators, boolean multiselection, String ... values){
		this(user_object, var, operators, multiselection, false, values);
	}
	
	public VarFilter(A user_object, String var, Vector<String> operators, boolean multiselection, boolean escape_strings, String ... values){
		this(user_object, var, operators, multiselection, escape_strings, ObjectGetter.toVector(values));
	}
	
	public VarFilter(A user_object, String var, Vector<String> operators, boolean multiselection, Collection<String> values){
		this(user_object, var, operators, multiselection, false, values);
	}
	
	public VarFilter(A user_object, String var, Vector<String> operators, boolean multiselection, boolean escape_strings, Collection<String> values){
		this.user_object = user_object;
		this.ft = multiselection ? FilterType.MULTISELECTION : FilterType.SELECTION;
		this.var = var;
		this.escape_strings = escape_strings;
		this.operators = operators;
		this.values = ObjectGetter.toVector(values);
		
		if (multiselection){
			filter_values = new Vector<String>();
		}
	}
	
	public String toString(){
		return String.format("%s (type: %s) op: %s value: %s", var, ft, sel_operator, filter_value);
	}
	
	/**
	 * Copies the definition but not the selection: operator and value start null.
	 */
	public VarFilter<A> clone(){
		if (ft == FilterType.MULTISELECTION || ft == FilterType.SELECTION){
			return new VarFilter<A>(user_object, var, operators, (ft == FilterType.MULTISELECTION), escape_strings, values);
		}
		return new VarFilter<A>(user_object, var, operators, escape_strings, ft);
	}
	
	public A getObj(){
		return this.user_object;
	}
	
	public String getValue(){
		return filter_value == null ? null : (String)filter_value;
	}
	
	public String getOperator(){
		return sel_operator;
	}
	
	public void reset(){
		filter_value = null;
		sel_operator = null;
	}
	
	public VarFilter set(String value, String sel_operator){
		this.filter_value = value;
		this.sel_operator = sel_operator;
		return this;
	}
	
	/**
	 * A multiselection filter counts as set only with at least one chosen value; any other needs a
	 * value, whatever its operator.
	 */
	public boolean isSet(){
		if (this.ft == FilterType.MULTISELECTION){
			return filter_values != null && filter_values.size() > 0;
		}
		return this.filter_value != null;
	}
	
	public FilterType getType(){
		return this.ft;
	}
	
	public String getVarName(){
		return this.var; 
	}
	
	public Vector<String> getValues(){
		return this.values;
	}
	
	public Vector<String> getOperators(){
		return operators;
	}
	
	/**
	 * Example: var "len", operator ">=", value "3" gives (${len} >= 3); with escape_strings and
	 * value a"b it gives (${len} >= "a\"b"). On an unset filter the nulls appear as the text null.
	 */
	public String getFilterExpression(){		
		if (ft == FilterType.MULTISELECTION){
			throw new FRuntimeException("not yet implemented!");
		} else {
			return String.format("(${%s} %s %s)", var, sel_operator, escape_strings ? "\"" + escapeQuoted(this.getValue()) + "\"" : filter_value);
		}
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
	 * not doubled again.
	 */
	private static String escapeQuoted(String s){
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Reverses toXML: the operator is XML-unescaped because toXML stores it escaped, e.g. ">=" as
	 * "&gt;=". Type, operators and values are not read and must already match.
	 */
	public void set(Element el){
		var = XMLUtils.getAttrib(el, "var", null, true);
		sel_operator = StringEscapeUtils.unescapeXml(XMLUtils.getAttrib(el, "op", null, true));
		filter_value = XMLUtils.getAttrib(el, "val", null, true);
	}
	
	/**
	 * Only var, operator and value are written.
	 */
	public Element toXML(){
		Element el = new Element(VARFILTER_NAME);
		el.setAttribute("var", var);
		el.setAttribute("op", StringEscapeUtils.escapeXml10(sel_operator));
		el.setAttribute("val", filter_value);
		return el;
	}
	
	/**
	 * Joins every filter given, set or not, e.g. (${a} > 1) && (${b} == 2). Null or empty input
	 * yields null, which LinkedDataTableFilter.filter treats as no restriction.
	 */
	public static String getAndExp(Vector<VarFilter> vf){
		if (vf == null || vf.size() == 0)
			return null;
		return StringUtils.join(" && ", vf, (f)->f.getFilterExpression());
	}
	
	//returns a combined AND filter expression for all activated filters in the filter list
	//vars -> null or the variables that should be filtered
	public static String getFiltAndExp(Vector<VarFilter> vf, HashSet<String> vars){
		// If no filter passes, the result is null.
		return getAndExp(ObjectGetter.filter(vf, (f)->f.isSet() && (vars == null || vars.contains(f.getVarName()))));
	}
	
}
