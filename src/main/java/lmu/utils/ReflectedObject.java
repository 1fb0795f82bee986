/*
 * Resolves dotted member expressions such as getFirst().getP(14) against objects at run time, and
 * maps public fields to and from text files and XML attributes. autoDetect and create parse an
 * expression one segment at a time. Each segment becomes a node holding a field name, a
 * no-argument method name or a method name with literal arguments, and the nodes are linked
 * through sub_obj. The first get with a non-null object calls init, which looks the member up on
 * that object's class and caches the Field or Method. Later calls reuse that cached lookup. get
 * then reads the member, on a fixed staticObject instead of the argument when one is set, and
 * passes the result down the chain.
 */
package lmu.utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;

/**
 * One node of a member-access chain; its fields hold both the unresolved names set by parsing or
 * the constructors and the reflective handles that init resolves from them.
 */
public class ReflectedObject {
    /**
     * Reads the file as tab-separated rows through FileUtils. Each row's first column names a
     * public field of obj, and its second column is text converted to that field's type; each
     * assignment is printed. A name with no public field, or a field that cannot be set, stops the
     * run with a RuntimeException, and rows applied before that stay set.
     */
    static public <A> void initer(final A obj,File file){
        Class c = obj.getClass();
        Iterator fsI = FileUtils.getFieldSetIterator(file, "\t");
        while (fsI.hasNext()) {
            String[] fs = (String[]) fsI.next();
            try {
                Field f = c.getField(fs[0]);                
                f.set(obj, SimpleTypeConverter.getConverter(f.getType(),true).convert(fs[1]));
                System.out.printf("set %s -> %s\n", fs[0], f.get(obj));
            } catch (NoSuchFieldException e) {
                throw new RuntimeException("error at finding field: " + fs[0] + ":" + e.getMessage() + " at prepare writing attribs on class: " + c.getCanonicalName(), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("error at accessing field: " + fs[0] + ":" + e.getMessage() + " at setting attrib " + fs[1]);
            }
        }
    }
    /**
     * Binds a fixed list of public fields of one class to XML attributes of the same names. fields
     * and converter are parallel vectors in the order of the names given to the constructor, so
     * index i in getFieldName, getType and getRefObj refers to the same field.
     */
    static public class XMLAttribHandler {
        Vector<Field> fields=new Vector<Field>();
        Vector<ReflectedObject> ref_objs=null;
        Vector<StringConverter> converter = new Vector();
        /**
         * When true, both read methods throw on a missing attribute. When false, the Element
         * reader still passes null to the converter, while the stream reader leaves the field
         * unchanged.
         */
        boolean error_in_not_set = false;
        public int getNumFields(){
            return fields.size();
        }
        public String getFieldName(int id){
            return fields.get(id).getName();
        }
        public Class getType(int id){
            return fields.get(id).getType();
        }
        /**
         * Builds one ReflectedObject per field on the first call, each parsed from the bare field
         * name, and keeps them; fields do not change after construction, so the cached list stays
         * aligned with the field indices.
         */
        public ReflectedObject getRefObj(int id) {
            if (ref_objs != null) {
                return ref_objs.get(id);
            } else {
                ref_objs = new Vector();
                for (Field f : fields) {
                    ref_objs.add(new ReflectedObject(f.getName()));
                }
                return ref_objs.get(id);
            }
        }
        /**
         * Each name must be a public field of c, since getField finds only public ones; the first
         * that is not aborts construction with a RuntimeException. Converters are picked once here
         * from each field's declared type.
         */
        public XMLAttribHandler(Class c,boolean _error_in_not_set,String ...attribs){            
            try{                  
                error_in_not_set = _error_in_not_set;
                for(String attrib:attribs){
                    Field f = c.getField(attrib);
                    fields.add(f);
                    converter.add(SimpleTypeConverter.getConverter(f.getType(), true));
                }
            }catch(NoSuchFieldException e ){
                throw new RuntimeException("error at finding field: "+e.getMessage()+" at prepare writing attribs on class: "+c.getCanonicalName(),e);
            }
        }
        /**
         * Copies only the listed fields, assigning object values by reference; both objects must
         * have those fields, since the same Field objects are used on from and to.
         */
        public void copy(Object from,Object to){
            try {
                for (Field f : fields) {
                    f.set(to,f.get(from));                    
                }
            }catch(IllegalAccessException e ){
                throw new RuntimeException("error at accessing field: "+e.getMessage()+" at copying attribs from "+from + " "+to);
            }
        }        
        public void write(Element e,Object obj){
            try{
                for(Field f:fields){
                    // String concatenation turns a null field into the text "null" and any other
                    // value into its toString.
                    e.setAttribute(f.getName(),""+f.get(obj));
                }
            }catch(IllegalAccessException ex ){
                throw new RuntimeException("error at accessing field: "+ex.getMessage()+" at writing attribs on "+obj+" into xml elem" ,ex);
            }
        }
        /**
         * Must be called while the writer is just after a start element, because StAX accepts
         * attributes only there.
         */
        public void write(XMLStreamWriter wr, Object obj) throws XMLStreamException {
            try {
                for (Field f : fields) {
                    wr.writeAttribute(f.getName(), "" + f.get(obj));
                }
            } catch (IllegalAccessException ex) {
                throw new RuntimeException("error at accessing field: " + ex.getMessage() + " at writing attribs on " + obj + " into xml elem", ex);
            }
        }
        public void read(Element e,Object obj){
            try{
                int i=0;
                for (i=0;i<fields.size();i++) {
                    Field f=fields.get(i);
                    StringConverter c=converter.get(i);
                    String val = e.getAttributeValue(f.getName());
                    if (error_in_not_set && val == null) {
                        throw new RuntimeException("attribute for field: "+f.getName()+" not set in "+e.getName());
                    }
                    // A missing attribute reaches here as null when error_in_not_set is false, so
                    // the converter decides the resulting field value.
                    f.set(obj,c.convert(val));
                }                
            }catch(IllegalAccessException ex ){
                throw new RuntimeException("error at accessing field: "+ex.getMessage()+" at writing attribs on "+obj+" into xml elem" ,ex);
            }
        }
        public void read(XMLStreamReader r, Object obj) {
            try {
                int i = 0;
                for (i = 0; i < fields.size(); i++) {
                    Field f = fields.get(i);
                    StringConverter c = converter.get(i);
                    // A null namespace URI makes StAX match the attribute by local name without
                    // checking its namespace.
                    String val = r.getAttributeValue(null,f.getName());
                    if (error_in_not_set && val == null) {
                        throw new RuntimeException("attribute for field: " + f.getName() + " not set in " + r.getName());
                    }
                    if (val != null) {
                        f.set(obj, c.convert(val));
                    }
                }
            } catch (IllegalAccessException ex) {
                throw new RuntimeException("error at accessing field: " + ex.getMessage() + " at writing attribs on " + obj + " into " + r.getName(), ex);
            }
        }
    }
    /**
     * Plain-code alternative to reflection: a node built from a Getter returns its result straight
     * from get, skipping init and any sub_obj chain.
     */
    static public interface Getter<B> {
        public Object get(B b);
    }
    // a name, optionally followed by a parenthesised parameter list
    static String VARP = "([a-z|A-Z|0-9|_]+)(\\(([^\\)]*)\\))?";
    static String SUBP = "\\." + VARP;
    /**
     * An expression is a leading segment followed by any number of ".segment" parts, and group 4
     * captures that whole tail for autoDetect to rescan with subP. For getFirst().getP(14), group
     * 1 is getFirst, group 2 is "()", group 3 is empty and group 4 is ".getP(14)".
     */
    static Pattern methodP = Pattern.compile(VARP +"(("+SUBP+")*)");
    static Pattern subP = Pattern.compile(SUBP);
    /**
     * Splits argument lists on commas and drops the spaces around them, so "a, 3" gives [a, 3].
     */
    static Pattern commaP = Pattern.compile("\\s*,\\s*");
    
    /**
     * Resolved by init, which sets at most one of f, m and getter_m; whichever is set decides what
     * get reads.
     */
    Field f;
    Method m;
    String fieldname,methodname,getter_methodname;
    /**
     * Argument values for getter_m. Entries that are ReflectedObjects are evaluated against the
     * object passed to get, while the others are passed as they are. Autodetection fills this with
     * the converted literal arguments.
     */
    Object[] getter_params;
    /**
     * Set by init when any argument is a ReflectedObject, telling get to evaluate those arguments
     * on every call instead of passing getter_params unchanged.
     */
    boolean got_refobj_param = false;
    /**
     * An ident node returns the object it is given, or staticObject, instead of reading a member;
     * see updateIdent.
     */
    boolean inited = false,ident=true; 
    Getter getter = null; 
    /**
     * When set, members are looked up and invoked on this object, and the object passed to get is
     * only used to evaluate ReflectedObject arguments.
     */
    Object staticObject;
    Method getter_m; 
    /**
     * Method name and literal text arguments from an expression like sum(1.5, 2); the overload is
     * chosen when init first sees a target object.
     */
    String autodetect_method = null; 
    String[] autodetect_params; 
    
    /**
     * A node is the identity when it names nothing to resolve or when its field name is "this".
     * Callers run this after changing any name so that ident matches the names.
     */
    void updateIdent() {
        ident = (fieldname == null && methodname == null && getter_methodname == null && autodetect_method == null);
        if (fieldname != null && fieldname.equals("this")) {
            ident = true;
        }
    }

    /**
     * Maps Integer, Double and Boolean to int, double and boolean, so that getMethod can match
     * methods declared with primitive parameters from argument values, which are always boxed in
     * an Object array. Every other class, including Long and Float, passes through unchanged.
     */
    static Class convertClass(Class _oc) {
        if (_oc == Integer.class) {
            int i = 0;
            return Integer.TYPE;
        } else if (_oc == Double.class) {
            double d = 0;
            return Double.TYPE;
        } else if (_oc == Boolean.class) {
            int i = 0;
            return Boolean.TYPE;
        } else {
            return _oc;
        }
    }
    /**
     * Maps primitive type names such as "int" to their wrapper classes; getSimpleClass returns
     * null for any non-primitive class and for primitives not listed here, such as char.
     */
    static HashMap<String,Class> simpleTypeName2Class = new HashMap();
    static {
        simpleTypeName2Class.put(Integer.TYPE.getName(), Integer.class);
        simpleTypeName2Class.put(Double.TYPE.getName(), Double.class);
        simpleTypeName2Class.put(Float.TYPE.getName(), Float.class);
        simpleTypeName2Class.put(Long.TYPE.getName(), Long.class);
        simpleTypeName2Class.put(Boolean.TYPE.getName(), Boolean.class);
    }
    static public Class getSimpleClass(Class c){
        return simpleTypeName2Class.get(c.getName());
    }   
    /**
     * Turns literal argument text into a value for parameter type c. Primitive types are first
     * swapped for their wrappers; Integer, Double, Float and Long are then parsed, and every other
     * type receives the text itself. Unparsable numbers give null, which initAutodetectMethod
     * reads as "this overload does not fit". For example, "1.5" gives null for an int parameter
     * and 1.5 for a double one.
     */
    Object convert(Class c,String param){
        String cn = c.getName();
        Class _c = simpleTypeName2Class.get(c.getName());
        if (_c != null) {
            c = _c;            
        }        
        try {
            if (c == Integer.class) {
                return Integer.parseInt(param);
            } else if (c == Double.class) {
                return Double.parseDouble(param);
            } else if (c == Float.class) {
                return Float.parseFloat(param);
            } else if (c == Long.class) {
                return Long.parseLong(param);
            } else {
                return param;
            }
        } catch (NumberFormatException e) {
            return null;
        }        
    }
    /**
     * The same method as declared by a public superclass or interface, as a public method of a
     * non-public class (e.g. the list of Arrays.asList) cannot be invoked through its own class.
     */
    static Method publicMethod(Method m) {
        // Searches breadth-first, starting at the declaring class itself and then moving through
        // superclasses and interfaces level by level. It takes the first public type that has a
        // method with the same name and parameter types, and returns m unchanged if none does.
        Vector<Class<?>> todo = new Vector<Class<?>>();
        todo.add(m.getDeclaringClass());
        for (int i = 0; i < todo.size(); i++) {
            Class<?> c = todo.get(i);
            if (Modifier.isPublic(c.getModifiers())) {
                try {
                    return c.getMethod(m.getName(), m.getParameterTypes());
                } catch (NoSuchMethodException e) {
                }
            }
            if (c.getSuperclass() != null) todo.add(c.getSuperclass());
            todo.addAll(java.util.Arrays.asList(c.getInterfaces()));
        }
        return m;
    }
    /**
     * Scans the public methods of obj's class for one named autodetect_method whose parameter
     * count equals the number of literal arguments and whose every argument converts to its
     * parameter type. The first such method in getMethods order wins, and its converted arguments
     * become getter_params. With TestC and "sum(1.5,2)", sum(Integer,int) is rejected because
     * "1.5" is not an int, and sum(double,double) is taken with 1.5 and 2.0. If nothing fits, the
     * exception lists the tried arguments; a null obj returns null.
     */
    Method initAutodetectMethod(Object obj){
        if (obj == null) {
            return null;
        }
        Method[] ms = obj.getClass().getMethods();
        if (ms == null) {
            throw new RuntimeException("cannot find method: " + this.autodetect_method);
        }
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(this.autodetect_method)) {
                Class[] types = ms[i].getParameterTypes();
                Type[] gtypes = ms[i].getGenericParameterTypes();
                if (gtypes.length == this.autodetect_params.length) {
                    boolean error = false;
                    Object[] params=new Object[gtypes.length];                                        
                    for (int _i = 0; _i < gtypes.length; _i++) {
                        Class pc = types[_i];
                        params[_i] = convert(pc, this.autodetect_params[_i]);
                        if (params[_i] == null) {
                            error = true;
                            break;
                        }
                    }
                    if (!error) {
                        this.getter_params = params;
                        this.getter_m = publicMethod(ms[i]);
                        return getter_m;
                    }
                }
            }
        }
        StringBuffer b = new StringBuffer();
        for (int j = 0; j < autodetect_params.length; j++) {
            if (b.length() > 0) {
                b.append(',');
            }
            b.append(autodetect_params[j]);
        }
        throw new RuntimeException("could not autodetect method: " + autodetect_method + "(" + b.toString() + ")");
    }
    static ReflectedObject create(Matcher subM) {
        return create(subM, null);
    }
    static ReflectedObject create(Matcher subM, ReflectedObject obj) {
        return create(subM, obj, false);
    }
    /**
     * Fills one node from a segment match whose groups 1 to 3 are the name, the parenthesised part
     * and the argument text, a layout shared by methodP and subP. No parentheses makes a field,
     * empty parentheses make a no-argument method, and any arguments make an autodetected method.
     * For example, "index" sets fieldname, "getIndex()" sets methodname, and "getP(14)" sets
     * autodetect_method getP with ["14"]. A null obj yields a fresh node; otherwise obj is filled
     * in place.
     */
    static ReflectedObject create(Matcher subM, ReflectedObject obj, boolean bDebug) {
        String pl = subM.group(3);
        String[] params = pl == null || pl.length() == 0 ? new String[0] : commaP.split(pl);
        String name = subM.group(1);
        if (obj == null) {
            obj = new ReflectedObject();
        }
        if (bDebug) {
            System.out.println("create::match: " + subM.group());
        }
        if (subM.group(2) == null) {
            obj.fieldname = name;
            if (bDebug) {
                System.out.println("create::init with field " + obj.fieldname);
            }
            obj.updateIdent();
            return obj;
        } else if (params.length != 0) {
            obj.autodetect_method = name;
            obj.autodetect_params = params;
            if (bDebug) {
                System.out.println("create::init with autodetect method " + obj.autodetect_method + " params: " + pl);
            }
            obj.updateIdent();
            return obj;
        } else {
            obj.methodname = name;
            if (bDebug) {
                System.out.println("create::init with method " + obj.methodname);
            }
            obj.updateIdent();
            return obj;
        }
    }
    static ReflectedObject autoDetect(String express){
        return autoDetect(express,null);
    }
    static ReflectedObject autoDetect(String express,ReflectedObject obj){
        return autoDetect(express,obj,false);
    }
    /**
     * The whole expression must match methodP, or a RuntimeException is thrown. The leading
     * segment fills obj, and each ".segment" in the tail becomes a new node hung under the
     * previous one through sub_obj. So "a.b().c(1)" gives a -> b() -> c(1), which get later walks
     * in that order.
     */
    static ReflectedObject autoDetect(String express,ReflectedObject obj,boolean bDebug){
        if (obj == null) {
            obj = new ReflectedObject();            
        }
        if (bDebug) {
            System.out.println("will autodected: >" + express + "<");
        }
        Matcher m = methodP.matcher(express);
        if (!m.matches()) {
            throw new RuntimeException("cannot parse: " + express);
        }
        String name = m.group(1);        
        if(bDebug){
            System.out.println("got field: " + name + " remaining: " + m.group(2) + " total:"+m.group());
            for(int i=0;i<m.groupCount();i++){
                System.out.println("\t"+i+"=>"+m.group(i+1));
            }
        }        
        create(m, obj,bDebug);
        ReflectedObject parent = obj;
        Matcher subM = subP.matcher(m.group(4));
        // Each search starts where the previous match ended, so segments are taken left to right
        // without overlap.
        for (int lastPos = 0; subM.find(lastPos); lastPos = subM.end()) {
            ReflectedObject sub = create(subM,null,bDebug);            
            parent.sub_obj = sub;
            if (bDebug) {
                System.out.println("add sub: for matched part: " + subM.group() + " current:" + parent.getInfo());
            }
            parent = sub;
        }
        obj.updateIdent();
        if (bDebug) {
            System.out.println("returning: " + obj.getInfo());
        }
        return obj;
    }
    /**
     * Empty node for the parser; with no names set, ident stays at its default of true until
     * create fills in a name.
     */
    private ReflectedObject(){
    }
    /**
     * A Getter-backed node counts as initialised, so get calls g directly and never reflects.
     */
    public <B> ReflectedObject(Getter<B> g){
        getter = g;
        inited = true;
    }
    /**
     * Only sets ident. The node names nothing, so with false the first get on a non-null object
     * throws from init.
     */
    public ReflectedObject(boolean ident){
        this.ident = ident;
    }
    /**
     * Copies the names and resolved handles, and shares the getter_params array, staticObject and
     * sub_obj chain with that. ident is recomputed from the names rather than copied, and in_expr
     * is not carried over.
     */
    public ReflectedObject(ReflectedObject that) {        
        f = that.f;
        m = that.m;
        fieldname = that.fieldname;
        methodname = that.methodname;
        getter_methodname = that.getter_methodname;
        getter_params = that.getter_params;
        got_refobj_param = that.got_refobj_param;
        getter = that.getter;
        staticObject = that.staticObject;
        inited = that.inited;
        getter_m = that.getter_m;
        autodetect_method = that.autodetect_method;
        autodetect_params = that.autodetect_params;
        sub_obj = that.sub_obj;
        updateIdent();
    }
    public ReflectedObject sub_obj=null;
    public ReflectedObject setSub(ReflectedObject sub){
        this.sub_obj = sub;
        return this;
    }
    /**
     * Makes a copy of that whose chain is replaced by sub, leaving that unchanged; testNESTED uses
     * it to put getP(14) after getFirst().
     */
    public ReflectedObject(ReflectedObject that,ReflectedObject sub){
        this(that);
        sub_obj = sub;
        updateIdent();
    }
    /**
     * Parses expr into this node and its chain, except that exactly "this" makes an identity node
     * without parsing; toString reports in_expr.
     */
    public ReflectedObject(String expr) {
        in_expr = expr;
        if (expr != null && expr.equals("this")) {
            this.ident = true;
        } else {
            autoDetect(expr, this);
        }
    }
    /**
     * At init time the public field is tried first and the getter method is the fallback. A null
     * getname derives a bean-style name, so fieldname "name" gives "getName".
     */
    public ReflectedObject(String fieldname, String getname) {
        this.fieldname = fieldname;
        this.methodname = getname;
        if (null == getname) {
            methodname = "get" + Character.toUpperCase(fieldname.charAt(0)) + fieldname.substring(1);
        }
        updateIdent();
    }

    /**
     * Calls getname with the given arguments, and ReflectedObject arguments are evaluated on each
     * call against the object passed to get. Java picks a varargs constructor only when no
     * fixed-arity one fits, so two String arguments bind to the (fieldname, getname) constructor
     * instead.
     */
    public ReflectedObject(String getname, Object... param) {
        this.getter_methodname = getname;
        this.getter_params = param;        
        updateIdent();
    }
    @Override
    public String toString(){
        return String.format("ref object field: %s method: %s expression: %s getter: %s inited: %s is ident: %s", fieldname, methodname,in_expr,getter,""+inited,""+ident);
    } 
    public String in_expr;
    /**
     * Resolves the node against obj's class, or staticObject's class, and caches the result so the
     * lookup runs once. A null obj leaves the node unresolved for a later call, and identity nodes
     * simply mark themselves done. The order is field, then no-argument method, then getter with
     * arguments, then autodetected method. A failed field lookup only shows up in the error
     * message when a method name is also present.
     */
    void init(Object obj){        
        if (inited) {
            return;
        }
        if (obj == null) {
            return;
        }
        if (ident) {
            inited = true;
            return;
        }
        // rawObj keeps the caller's object for evaluating ReflectedObject arguments even when the
        // member is looked up on staticObject.
        Object rawObj = obj;
        if (staticObject != null) {
            obj = staticObject;
        }
        Exception fe=null;
        if (fieldname != null) {
            try {
                f = obj.getClass().getField(fieldname);
                inited = true;
                return;
            } catch (Exception e) {
                fe = e;
            }
        }
        if (methodname != null) {            
            try {
                m = publicMethod(obj.getClass().getMethod(methodname));
                inited = true;
                return;
            } catch (Exception e) {                
                throw new RuntimeException("could not get field " + fieldname + 
                        " or method " + methodname + " for class " + obj.getClass().getName() +
                        " error for field: "+(fe==null?"none":fe.getMessage())+
                        " error for method: "+e.getMessage(),
                        e);                
            }
        }        
        if (getter_methodname != null) {            
            try { 
                if (getter_params == null) {
                    getter_m = publicMethod(obj.getClass().getMethod(getter_methodname));
                    inited = true;
                    return;
                }
                // Argument types come from the runtime classes of the argument values, and
                // ReflectedObject arguments are evaluated once here against rawObj just to learn
                // their type. A null value leaves its slot null, which the fallback treats as
                // matching any parameter. The method chosen from these first values is kept for
                // all later calls.
                Class[] ps = new Class[getter_params.length];
                StringBuffer b = new StringBuffer();
                for (int _i = 0; _i < getter_params.length; _i++) {
                    b.append(' ');
                    Object p = getter_params[_i];
                    if (p instanceof ReflectedObject) {
                        p = ((ReflectedObject) p).get(rawObj);             
                        got_refobj_param = true;
                    }
                    ps[_i] = p == null ? null : convertClass(p.getClass());
                    b.append(p == null ? null : ps[_i].getName());
                }                
                try {
                    getter_m = obj.getClass().getMethod(getter_methodname, ps);
                } catch (NoSuchMethodException ex) {
                    // no exact match: fall back to the first method whose parameter types are compatible
                    System.out.println("will get "+getter_methodname+" on "+obj.getClass().getName()+" params: " + b);
                    Method[] ms = obj.getClass().getMethods();
                    for (Method m : ms) {
                        if (m.getName().equals(getter_methodname)) {
                            Class[] cs = m.getParameterTypes();
                            if (cs.length != ps.length) {
                                continue;
                            }
                            boolean found = true;
                            System.out.printf("check %s\n", m.getName());
                            // A null argument type is skipped, and an Object parameter accepts the
                            // candidate at once without checking later parameters. Otherwise the
                            // parameter type must be assignable from the argument type, and
                            // primitives only match themselves, so an Integer argument fits int
                            // but not long. For example, in testAPPLY an Integer argument maps to
                            // int, getMethod("contains", int) fails, and contains(Object) is taken
                            // here.
                            for (int _i = 0; found && _i < cs.length; _i++) {
                                if (ps[_i] == null) {
                                    continue;
                                }
                                if (cs[_i] == Object.class) {
                                    found = true;
                                    break;
                                }
                                found = (cs[_i].isAssignableFrom(ps[_i]));
                                System.out.printf("\t[%d] %s vs %s eq: %s assignable: %s\n", _i, ps[_i].getCanonicalName(), cs[_i].getCanonicalName(), ps[_i].equals(cs[_i]), cs[_i].isAssignableFrom(ps[_i]));
                            }
                            if (found) {
                                getter_m = m;
                                break;
                            }
                        }
                    }
                }
                // If the fallback found nothing, the exact lookup is repeated so that its
                // NoSuchMethodException reaches the catch below as the reported error.
                if (getter_m == null) {
                    getter_m = obj.getClass().getMethod(getter_methodname, ps);
                }
                // A method found by name is also swapped for its public declaration, so invoke
                // works on instances of non-public classes.
                getter_m = publicMethod(getter_m);
                inited = true;
                return;                
            } catch (Exception e) { 
                throw new RuntimeException("could not get getter method "+getter_methodname+" for class "+obj.getClass().getName()+" error: "+e.getMessage(),e);
            }
        }
        if (autodetect_method != null) {
            try {                
                getter_m = initAutodetectMethod(obj);
                inited = true;
                return;                
            } catch (Exception e) { 
                // Any failure here, including finding no fitting overload, is reported with only
                // the argument count.
                throw new RuntimeException("could not autodetect method "+autodetect_method+" on "+obj.getClass().getName()+" with "+autodetect_params.length+" params !");                
            }
        }
        // Reached when the node names nothing resolvable, such as a node built with ident false.
        throw new RuntimeException("could not init " + this + " on "+obj);                
    }
    /**
     * Describes the first name set, in the order init tries them; when no name is set, the text
     * ends in null.
     */
    public String getUnInitedInfo(){
        String ret=null;        
        if (fieldname != null) {
            ret = " (field: " + fieldname + " )";
        }
        if (ret == null && methodname != null) {
            ret = " (method: " + methodname + " )";
        }
        if (ret == null && getter_methodname != null) {
            StringBuffer b = new StringBuffer();
            for (int _i = 0; _i < getter_params.length; _i++) {
                if (b.length()>0) b.append(' ');
                b.append("" + getter_params[_i]);
            }
            ret = " (method: " + getter_methodname + " params: "+b.toString()+")";
        }
        if (ret == null && autodetect_method != null) {
            StringBuffer b = new StringBuffer();
            for (int _i = 0; _i < autodetect_params.length; _i++) {
                if (b.length() > 0) {
                    b.append(' ');
                }
                b.append("" + autodetect_params[_i]);
            }
            ret = " (autodetect method: " + autodetect_method + " params: " + b.toString() + ")";
        }        
        return "<uninited>: "+ret;
    }
    /**
     * Debug text for a node, followed after " :: " by the text for each node of its chain in turn;
     * an unresolved node uses getUnInitedInfo.
     */
    public String getInfo(){
        String ret="";        
        if (!inited) {
            ret = getUnInitedInfo();
        } else {
            if (f != null) {
                ret = " (field: " + f.getName() + " )";
            }
            if (ret == null && m != null) {
                ret = " (method: " + m.getName() + " )";
            }
            if (ret == null && getter_m != null) {
                StringBuffer b = new StringBuffer();
                for (int _i = 0; _i < getter_params.length; _i++) {
                    if (b.length() > 0) {
                        b.append(' ');
                    }
                    b.append("" + getter_params[_i]);
                }
                ret = " (method: " + getter_m.getName() + " params: " + b.toString() + ")";
            }
        }
        if (this.sub_obj == null) {
            return ret;
        } else {
            return "ident: " + ident + " " + ret + " :: " + sub_obj.getInfo();
        }
    }
    public Object get(Object obj){
        return get(obj,true);
    }
    /**
     * Resolves the node on first use, then reads its field, calls its method, or calls its getter
     * with arguments, and hands the value to sub_obj if there is one. An identity node yields the
     * object itself, or staticObject when set. Reflection errors come back wrapped in a
     * RuntimeException. With bNullSave true, a null value ends the chain and returns null; with
     * false, null is passed on to the next node.
     */
    public Object get(Object obj,boolean bNullSave){        
        // A Getter node returns here, so its sub_obj is never applied.
        if (getter != null) {
            return getter.get(obj);
        } else if (!inited) {
            init(obj);
        }
        Object rawObj = obj;
        if (staticObject != null) {
            obj = staticObject;
        }
        Object val=null;        
        try{
            if (f != null) val = f.get(obj);
            if (m != null) val = m.invoke(obj);
            if(getter_m!=null) {
                // Without ReflectedObject arguments the stored array is passed as it is. Otherwise
                // a fresh array is built on each call, so evaluated values never overwrite the
                // stored ReflectedObjects.
                if (!got_refobj_param) {
                    val = getter_m.invoke(obj, getter_params);
                } else {
                    Object[] params = new Object[getter_params.length];
                    for (int _i = 0; _i < getter_params.length; _i++) {
                        params[_i] = !(getter_params[_i] instanceof ReflectedObject) ? getter_params[_i] : ((ReflectedObject) getter_params[_i]).get(rawObj);
                    }
                    val = getter_m.invoke(obj, params);
                }                
            }
        }catch(Exception e ){
            throw new RuntimeException(e);
        }
        if (ident) {
            val = obj;
        }
        if (bNullSave && val == null) {
            return null;
        }
        if (this.sub_obj != null) {
            return sub_obj.get(val);
        } else {
            return val;
        }
    }
    /**
     * Sample target for expressions: public collection and String fields for field paths, and
     * overloads of sum and testS for argument conversion.
     */
    static public class TestC{
        public HashSet<String> ts = new HashSet();
        public HashMap<String, Integer> tsi = new HashMap();
        public TestC(){
            ts.add("what");
            ts.add("w2");
            ts.add("w3");            
        }        
        public String testT="what ever whatever";
        public int sum(Integer a,int b){
            return a+b;
        }
        public double sum(double a,double b){
            return a+b;
        }
        public String testS(String x,int y){
            return x+":" + y;
        }
    }
    /**
     * The text argument is itself parsed as an expression and evaluated on each object passed to
     * get. "this" passes that object through, so apply(set, "contains", "this").get(4) calls
     * set.contains(4).
     */
    static public ReflectedObject apply(final Object statObject, String func, String param) {
        return apply(statObject, func, new ReflectedObject(param));
    }
    /**
     * Builds a getter node whose method is invoked on statObject instead of on the object given to
     * get; that object only feeds ReflectedObject arguments.
     */
    static public ReflectedObject apply(Object statObject, String func, Object ... param){        
        ReflectedObject ref =new ReflectedObject(func,param);
        ref.staticObject=statObject;
        return ref;
    }
    static public class TestC2{
        public TestC2(int index){
            this.index=index;
        }
        public int index=0;            
    }
    static public class TestName {
        String name;
        public TestName(String name){
            this.name=name;
        }
        public String getName(){
            return this.name;
        }
    }
    static public class TestVector {
        Vector<TestName> names = new Vector();
        public TestName getName(int a) {
            return this.names.get(a);
        }
    }
    static public class TestS{
        public int n=4;
        Object o = new Object();
        /**
         * Returns n plus p, so with the default n of 4, getP(14) yields 18.
         */
        public Integer getP(int p){
            return n+p;
        }
    }
    /**
     * Chains a no-argument getFirst() call with getP(14) on its result through the two-node
     * constructor, and prints the value.
     */
    static void testNESTED(){
        Pair<TestS, TestS> s = new Pair(new TestS(), new TestS());
        
        ReflectedObject s2n = new ReflectedObject(new ReflectedObject("getFirst()"),new ReflectedObject("getP",14));
        System.out.println(s2n.get(s));             
    }
    /**
     * Fills the set with the even numbers 0 to 20, then checks every number from 0 to 20 through
     * contains, so even numbers print true and odd ones print false.
     */
    static void testAPPLY(){
        HashSet<Integer> in = new HashSet();
        for(int i=0;i<21;i++){
            if(i%2==1) continue;
            in.add(i);
        }
        
        ReflectedObject risin = apply(in, "contains", "this");       
        for(int i=0;i<21;i++){                        
            System.out.println("contains: "+i+" : "+risin.get(i));
        }
    }
    static public class TestDynamic {
        int index;
        public TestDynamic(int index){
            this.index=index;
        }
        public String get(String url){
            return url+"::"+index;
        }
        public int getIndex(){
            return index;
        }
    }
    static public class TestFactory {
        Vector<TestDynamic> v = new Vector();
        public TestFactory(int num){
            for(int i=0;i<num;i++){
                v.add(new TestDynamic(i));
            }
        }
        public TestDynamic getIdx(int idx){
            return v.get(idx);
        }
    }
    static void testStatic2Dyn(){
        TestFactory fac = new TestFactory(10);
        String url = new String("hello");
        // For each dyn, getIndex() gives its index, getIdx on fac maps that index to the stored
        // TestDynamic, and get(url) is called on it, so index 3 prints hello::3. url is wrapped in
        // an Object array because two String arguments would select the (fieldname, getname)
        // constructor.
        ReflectedObject idx2get = new ReflectedObject("getIndex()").setSub(apply(fac, "getIdx", "this").setSub(new ReflectedObject("get", new Object[]{url})));
        for (TestDynamic dyn : fac.v) {
            System.out.println(idx2get.get(dyn));
        }
    }
    static public void main(String[] args){
        testStatic2Dyn();        
    }
}
