/*
 * Turns a text template with ${name} placeholders into an expression string for a given object and
 * evaluates it with a shared BeanShell Interpreter; each placeholder may be followed by an
 * accessor chain matching ReflectedObject.SUBP. The constructor splits the template into three
 * parts: literal pieces (nonvars), one ReflectedObject per placeholder (variables) and a trailing
 * suffix. getExpression interleaves these with the values read from the object. eval runs the
 * result, and filter keeps the objects whose result is Boolean true.
 */
package lmu.utils;

import bsh.EvalError;
import bsh.Interpreter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestExpression {
  static final String VARIABLE_PATTERN = "\\$\\{([^\\}]+)\\}";
  static Pattern EVAL_PATTERN = Pattern.compile(VARIABLE_PATTERN);
  
  static Pattern CALL_PATTERN = Pattern.compile(VARIABLE_PATTERN+"(("+ReflectedObject.SUBP+")+)?");
  
  /**
   * One static interpreter serves every instance, so all expressions are evaluated in the same
   * BeanShell namespace.
   */
  static Interpreter interpreter = new Interpreter();

  Vector<String> nonvars=new Vector<>();
  String suffix="";
  Vector<ReflectedObject> variables=new Vector<>();
  
  public TestExpression(String expr) {
    this(expr,false);
  }
  
  public TestExpression(String expr, boolean debug) {
    this(expr,null,debug);
  }
  
  public TestExpression(String expr, HashMap<String,ReflectedObject> variableMapping) {
    this(expr,variableMapping,false);
  }
  
  public TestExpression(String expr, HashMap<String,ReflectedObject> variableMapping, boolean debug) {
    Matcher m = CALL_PATTERN.matcher(expr);
    
    int start;
    // Each search resumes at the previous match's end, so nonvars and variables grow together and
    // stay index-aligned. For "${x} > 3 && ${y}", nonvars becomes ["", " > 3 && "] and suffix
    // stays empty.
    for ( start=0; m.find(start) ; start=m.end() ) {
      if ( debug ) {
        System.out.println("hit: "+m.group());
        for ( int i = 0 ; i < m.groupCount() ; i++ )
          System.out.printf("\t%d=%s\n",i,m.group(i+1));
      }
      
      ReflectedObject var=null;
      String data=m.group(1);
      ReflectedObject basevar=null;
      
      // parsedVariables is declared below the constructor, but field initializers run before the
      // constructor body, so it is already non-null here.
      parsedVariables.add(data);
      
      // If there is no mapping, or the name is absent from it, a ReflectedObject is built from the
      // name itself.
      if ( variableMapping == null || null == (basevar = variableMapping.get(data)) ) {
        if ( debug ) System.out.println("WILL AUTODETECT FIELD: "+data);
        basevar=new ReflectedObject(data);
      }
      
      var=null;
      
      // Group 2 is the accessor chain after the closing brace. It is parsed by autoDetect with
      // "field" prepended, and only the resulting sub_obj is chained onto basevar.
      if ( m.group(2) != null ) {
        String substuff = "field"+m.group(2);
        ReflectedObject baseobj = ReflectedObject.autoDetect(substuff, null, debug);
        
        if ( debug ) System.out.println("gut subexpression on :"+m.group(1)+":"+m.group(2)+" created from "+substuff+" : "+baseobj);

        var=new ReflectedObject(basevar, baseobj.sub_obj);
      } else
        var=basevar;
      
      nonvars.add(expr.substring(start,m.start()));
      if ( debug ) System.out.println("will add reflected object: "+var.getInfo()+" for "+m.group());
      variables.add(var);
    }    
    
    // Text after the last placeholder is kept as suffix and appended last by getExpression.
    if ( start < expr.length() )
      suffix=expr.substring(start);
  }  
  
  // save the names (only) of all variables parsed
  HashSet<String> parsedVariables=new HashSet<>();
  
  public HashSet<String> getParsedVariables() {
    return parsedVariables;
  }
  
  /**
   * Each expression is applied to the full tbs independently, so one object can appear in several
   * result vectors.
   */
  public static Vector<Pair<String,Vector>> multi_filter(Vector tbs,boolean nulFAILS,boolean debug,String... exprs) {
    Vector<Pair<String,Vector>> res=new Vector<>();
    
    for ( String exp : exprs ) {
      Vector filteredtbs=filter(exp,tbs,nulFAILS);
      if ( debug )
        System.out.printf("%s: %d\n",exp,filteredtbs.size());
      
      res.add(new Pair<String,Vector>(exp,filteredtbs));
    }
    return res;
  }
  

  public static Vector filter(String expression, Vector tbs, boolean nulFAILS) {
    return new TestExpression(expression).filter(tbs,nulFAILS);
  }
  
  public boolean filter(Object tb) {
    return filter(tb,true);
  }
    
  public Vector filter(Vector tbs, boolean nulFAILS) {
    Vector res = new Vector();
    for ( Object tb : tbs ) {
      if ( !filter(tb,nulFAILS) ) 
        continue;
      res.add(tb);
    }
    
    return res;
  }
  
  public boolean filter(Object tb, boolean nulFAILS) {
    Object res=eval(tb);
    // With nulFAILS, a null result counts as no match. Without it, null is not a Boolean and
    // triggers the exception below.
    if ( res == null && nulFAILS ) 
      return false;
    
    if ( !( res instanceof Boolean ) ) 
      throw new RuntimeException("expression >"+getExpression(tb)+"< lead to non-boolean result: "+res+" on "+tb);
    
    return (boolean) res;
  }
  
  public Object eval(Object tb) {
    return eval(tb,true);
  }
  
  public Object eval(Object tb, boolean nullFAILS) {
    String exp = getExpression(tb);
    // A null expression means some placeholder value was null. It yields null without calling the
    // interpreter.
    if ( exp == null ) 
      return null;
    
    try {
      return (Object)interpreter.eval(exp);
    } catch ( EvalError e ) {
      throw new RuntimeException("error at evaluating expression: >"+exp+"<: "+e.getMessage(),e);
    }
  }
  
  public String getExpression(Object tb) {
    return getExpression(tb,true);
  }
  
  public String getExpression(Object tb, boolean nullFAILS) {
    StringBuffer sb = new StringBuffer();
    for ( int i = 0 ; i < variables.size() ; i++ ) {
      sb.append(nonvars.get(i));
      Object o = variables.get(i).get(tb);

      // When nullFAILS is false, a null value is appended as the text "null".
      if ( o == null && nullFAILS ) return null;
      
      if ( o instanceof String )
        sb.append(o);
      else if ( o instanceof Double ) {
        double d = (double) o;
        // Non-finite doubles are written as Double constants, because their plain string forms
        // "Infinity" and "NaN" would be read as unknown identifiers.
        if ( d == Double.NEGATIVE_INFINITY ) {
          sb.append("Double.NEGATIVE_INFINITY");
        } else if ( d == Double.POSITIVE_INFINITY ) {
          sb.append("Double.POSITIVE_INFINITY");
        } else if ( Double.isNaN(d)) {
          sb.append("Double.NaN");
        } else {
          sb.append(d+"");
        }

      } else
        sb.append(""+o);
    }
    
    sb.append(suffix);
    
    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("expression: \n");
    
    for ( int i = 0 ; i < variables.size() ; i++ ) {
      String nonv=nonvars.get(i);
      if ( nonv.length() != 0 )
        sb.append("\t "+nonv+"\n");
        
      sb.append("\t "+variables.get(i)+"\n");
    }
    sb.append("\t"+suffix+"\n");
    return sb.toString();
  }

  
  /**
   * Joins all arguments with single spaces into one template and evaluates it against a null
   * object.
   */
  public static void main(String[] args) {
    StringBuffer expression=new StringBuffer();
    for ( int i = 0 ; i< args.length ; i++ ) {
      if ( expression.length() > 0 ) expression.append(' ');
      expression.append(args[i]);
    }
    
    String e=expression.toString();
    System.out.println("exp: "+e);
    
    TestExpression exp=new TestExpression(e,true);
    
    System.out.println("input: "+e);
    System.out.println(exp);
    System.out.println(exp.eval(null));
  }


}
