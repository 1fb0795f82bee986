/*
 * String-typed VarFilter whose selected operator is a display name such as "starts with".
 * getFilterExpression maps that name to an operator token and, for the negated variants, wraps the
 * comparison in a logical not. The value is always emitted as a quoted, escaped string literal.
 */
package lmu.utils.filter;

import java.util.Vector;

import lmu.utils.EnumGetter;
import lmu.utils.ObjectGetter;

public class StringVarFilter<A> extends VarFilter<A>{
	
	/**
	 * Each constant registers its display name with EnumGetter, which get() uses to resolve
	 * sel_operator; negated variants share their positive form's token.
	 */
	public enum StringOperators{
		EQ("equals", "==", false), DF("differs", "!=", false),
		STARTSWITH("starts with", ".=", false),
		STARTSNOTWITH("starts not with", ".=", true),
		ENDSWITH("ends with", "=.", false),
		ENDSNOTWITH("ends not with", "=.", true),
		CONTAINS("contains", ".=.", false),
		NOTCONTAINS("does not contain", ".=.", true),
		MATCHES("matches", "~", false),
		NOTMATCHES("does not match", "~", true)
		;
		String n;
		String op;
		boolean neg;
		
		private StringOperators(String n, String op, boolean neg){
			this.n = n;
			this.op = op;
			this.neg = neg;
			EnumGetter.add(n, this);
		}
		
		public String getOp(){
			return op;
		}
		
		public static StringOperators get(String n){
			return (StringOperators) EnumGetter.get(n, true);
		}
		
		/**
		 * Example: var "name", val a"b and STARTSNOTWITH give ( ! (${name} .= "a\"b") ). val must
		 * not be null.
		 */
		public String getExpr(String var, String val){
			// The value is quoted with \ and " escaped.
			String ex = String.format("(${%s} %s \"%s\")", var, op, val.replace("\\", "\\\\").replace("\"", "\\\""));
			if (!neg){
				return ex;
			}
			return String.format("( ! %s )", ex);
		}
		
		public String getName(){
			return this.n;
		}
		
	}
	
	/**
	 * Display names in declaration order, the default operator choices.
	 */
	static Vector<String> STRINGOPERATORS = ObjectGetter.map(StringOperators.values(), (s)->s.n);
	
	public StringVarFilter(A user_obj, String var){
		super(user_obj, var, STRINGOPERATORS, FilterType.STRING);
	}
	
	public StringVarFilter(A user_obj, Vector<String> operators, String var){
		super(user_obj, var, operators, FilterType.STRING);
	}
	
	/**
	 * The copy gets the default operator list whatever list this filter was built with, and starts
	 * with no operator or value selected.
	 */
	public StringVarFilter<A> clone(){
		return new StringVarFilter<A>(user_object, var);
	}
	
	public static Vector<StringVarFilter> getFilters(String ... fields){
		return ObjectGetter.map(fields, (f)->new StringVarFilter(null, f));
	}

	public String getFilterValue(){
		return filter_value == null ? null : filter_value;
	}
	
	/**
	 * sel_operator must be a display name, not a token like ".=".
	 */
	public String getFilterExpression(){
		return StringOperators.get(sel_operator).getExpr(var, filter_value);
	}
}
