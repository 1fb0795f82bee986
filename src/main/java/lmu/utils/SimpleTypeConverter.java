/*
 * Converts strings into boxed simple values (Integer, Double, Float, Long, Boolean, String or a
 * first character) according to a SIMPLETYPE, and links each type to a JDBC read/write helper.
 * Each SIMPLETYPE constant registers its name with EnumGetter and owns two shared converter
 * instances: a silent one that returns null for unparseable text, and a nervous one that throws.
 * The static lookups find a type by name, by class or from a sample object, and hand out one of
 * those shared converters. parseVector and createVectorElement use the same lookups to write a
 * possibly nested Vector as typed elem children of a jdom Element and to read it back.
 */
package lmu.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * (main use) converts input strings to simple e.g. int's,double's..
 */

public class SimpleTypeConverter implements StringConverter {

    /** special format for storing a vector */
    public static final String VECTOR_TYPE = "vector";

    /** special format for xml elements */
    public static final String XML_TYPE = "xml_element";

    /**
     * Target type; convert switches on it to pick the parser and the fallback values for words
     * like inf.
     */
    SIMPLETYPE st;

    /**
     * parses a Vector xml structure, created by {@link #createVectorElement(String, Object)} for instance
     */
    public static Vector parseVector(Element ome) {
        String s = XMLUtils.getAttrib(ome, "type", null, true);
        // Only an element whose type attribute equals VECTOR_TYPE is read; any other gives null,
        // which the loop below uses to tell nested vectors from scalar elems.
        if (s == null || !s.equals(VECTOR_TYPE)) return null;
        Vector v = new Vector();
        List<Element> liste = XMLUtils.getChildren(ome, "elem");
        for (Element me : liste) {
            String tstr = XMLUtils.getAttrib(me, "type", null, true);
            // Each child is first tried as a nested vector; for a scalar elem this returns null
            // and the value branch runs.
            Vector vv = parseVector(me);
            if (vv != null) v.add(vv);
            else {
                // The nervous converter is used, so an unknown type name or a value that does not
                // parse throws instead of adding null. An elem with type string and value abc
                // reads back as "abc".
                StringConverter sc = getConverter(tstr, true);
                String val = XMLUtils.getAttrib(me, "value", null, true);
                Object oo = sc.convert(val);
                v.add(oo);
            }
        }
        return v;
    }


    /**
     * creates a Vector xml structure, returns null if o is no Vector
     */
    public static Element createVectorElement(String name, Object o) {
        // A non-vector gives null so that the recursive call below can fall through to writing a
        // scalar elem.
        if (!(o instanceof Vector)) return null;
        Vector v = (Vector) o;
        Element e = new Element(name);
        e.setAttribute("type", VECTOR_TYPE);
        for (Object oo : v) {
            // Nested vectors recurse with the fixed child name elem, which is the name parseVector
            // reads.
            Element tmp = createVectorElement("elem", oo);
            if (tmp != null) e.addContent(tmp);
            else {
                // Lookup by the element's exact class; a String maps to STRING, never CHAR,
                // because STRING is declared first. An unmatched class gives null here and then
                // the explicit exception below.
                SIMPLETYPE st = get(oo, false);
                if (st == null) throw new RuntimeException("no converter found to " + oo.getClass().getCanonicalName()
                        + " for value:" + o + " while elems of vector");
                Element ttt = new Element("elem");
                ttt.setAttribute("type", st.getName());
                // The value is the element's toString, so it round-trips only where the matching
                // convert parses that text back, e.g. 2.5 for a Double.
                ttt.setAttribute("value", "" + oo);
                e.addContent(ttt);
            }
        }
        return e;
    }

    /**
     * how to write an object (a column in a datatable) to sql and read it back
     */
    public interface SQLConverter {
        /**
         * sets object at index in prepared statement
         */
        void set(PreparedStatement s, int index, Object o) throws SQLException;

        /**
         * gets the object of the proper type for the target class conv
         */
        Object get(ResultSet rs, int index) throws SQLException;

        /**
         * Same as the index variant, but addresses the column by its label.
         */
        Object get(ResultSet rs, String name) throws SQLException;

        /**
         * sql type of this converter
         * @return "boolean"
         *         "float"
         *         "long"
         *         "int"
         *         "text"
         */

        String getSQLType();
    }

    /**
     * Writes Integers; a null object becomes SQL NULL of type INTEGER.
     */
    static class IntSQLConverter implements SQLConverter {

        @Override
        public void set(PreparedStatement s, int index, Object o) throws SQLException {
            if (o == null) s.setNull(index, java.sql.Types.INTEGER);
            else s.setInt(index, (Integer) o);
        }

        @Override
        public Object get(ResultSet rs, int index) throws SQLException {
            Integer i = rs.getInt(index);
            // getInt yields 0 for SQL NULL, so wasNull is what lets a NULL column come back as
            // null rather than 0.
            if (rs.wasNull()) return null;
            return i;
        }

        @Override
        public Object get(ResultSet rs, String name) throws SQLException {
            Integer i = rs.getInt(name);
            if (rs.wasNull()) return null;
            return i;
        }

        @Override
        public String getSQLType() {

            return "int";
        }
    }

    static class DoubleSQLConverter implements SQLConverter {

        @Override
        public void set(PreparedStatement s, int index, Object o) throws SQLException {
            Double d = (Double) o;
            // NaN is also stored as SQL NULL, so a NaN written here reads back as null, not NaN.
            if (d != null && !Double.isNaN(d)) s.setDouble(index, d);
            else {
                d = null;
                s.setNull(index, java.sql.Types.DOUBLE);
            }
        }

        @Override
        public Object get(ResultSet rs, int index) throws SQLException {
            Double d = rs.getDouble(index);
            // As with ints, wasNull separates a stored 0.0 from NULL.
            if (rs.wasNull()) return null;
            return d;
        }

        @Override
        public Object get(ResultSet rs, String name) throws SQLException {
            Double d = rs.getDouble(name);
            if (rs.wasNull()) return null;
            return d;
        }

        @Override
        public String getSQLType() {

            return "float";
        }

    }

    static class StringSQLConverter implements SQLConverter {

        @Override
        public void set(PreparedStatement s, int index, Object o) throws SQLException {
            // A null String is passed straight to setString.
            s.setString(index, (String) o);

        }

        @Override
        public Object get(ResultSet rs, int index) throws SQLException {

            return rs.getString(index);
        }

        @Override
        public Object get(ResultSet rs, String name) throws SQLException {

            return rs.getString(name);
        }

        @Override
        public String getSQLType() {

            return "text";
        }
    }

    /**
     * The float, long and boolean converters read without a wasNull check, so a NULL column comes
     * back as the getter's primitive result rather than null.
     */
    static class FloatSQLConverter implements SQLConverter {

        @Override
        public void set(PreparedStatement s, int index, Object o) throws SQLException {
            s.setFloat(index, (Float) o);

        }

        @Override
        public Object get(ResultSet rs, int index) throws SQLException {
            return rs.getFloat(index);
        }

        @Override
        public Object get(ResultSet rs, String name) throws SQLException {
            return rs.getFloat(name);
        }

        @Override
        public String getSQLType() {

            // Shares the SQL type name float with the double converter.
            return "float";
        }
    }

    static class LongSQLConverter implements SQLConverter {

        @Override
        public void set(PreparedStatement s, int index, Object o) throws SQLException {
            s.setLong(index, (Long) o);

        }

        @Override
        public Object get(ResultSet rs, int index) throws SQLException {
            return rs.getLong(index);

        }

        @Override
        public Object get(ResultSet rs, String name) throws SQLException {
            return rs.getLong(name);

        }

        @Override
        public String getSQLType() {

            return "long";
        }
    }

    static class BooleanSQLConverter implements SQLConverter {

        @Override
        public void set(PreparedStatement s, int index, Object o) throws SQLException {
            s.setBoolean(index, (Boolean) o);
        }

        @Override
        public Object get(ResultSet rs, int index) throws SQLException {
            return rs.getBoolean(index);

        }

        @Override
        public Object get(ResultSet rs, String name) throws SQLException {
            return rs.getBoolean(name);

        }

        @Override
        public String getSQLType() {

            return "boolean";
        }
    }

    /**
     * Each constant ties a lookup name, the Java class matched by class lookups, its SQLConverter
     * and two ready-made string converters.
     */
    public enum SIMPLETYPE {
        INT("int", Integer.class, new IntSQLConverter()),
        BOOLEAN("boolean", Boolean.class, new BooleanSQLConverter()),
        FLOAT("float", Float.class, new FloatSQLConverter()),
        DOUBLE("double", Double.class, new DoubleSQLConverter()),
        LONG("long", Long.class, new LongSQLConverter()),
        STRING("string", String.class, new StringSQLConverter()),
        /**
         * Shares String.class with STRING, so class lookups stop at STRING and CHAR is reached
         * only by the name char.
         */
        CHAR("char", String.class, new StringSQLConverter()); // there is no character SQL type

        String name;
        SQLConverter sql_converter;
        /**
         * silent_converter returns null on unparseable input; nervous_converter has throw_exc set
         * and throws.
         */
        SimpleTypeConverter silent_converter, nervous_converter;
        Class cz;

        SIMPLETYPE(String name, Class cz, SQLConverter sc) {
            this.name = name;
            this.sql_converter = sc;
            this.cz = cz;
            // Registers the name while each constant is built, so get(String) works once the enum
            // class is initialised.
            EnumGetter.add(name, this);
            silent_converter = new SimpleTypeConverter(this, false);
            nervous_converter = new SimpleTypeConverter(this, true);
        }

        public String getName() {
            return name;
        }

        public SQLConverter getSQLConverter() {
            return sql_converter;
        }

        public static SIMPLETYPE get(Class c) {
            return get(c, false);

        }

        static SIMPLETYPE get(Class c, boolean nervous) {
            return get(c, nervous, true);
        }

        static SIMPLETYPE get(Class c, boolean nervous, boolean exc) {
            // Matches by class identity in declaration order, so a class that is not listed is
            // retried through ReflectedObject.getSimpleClass. That retry goes through get(Class,
            // boolean), which passes exc as true, so it throws when the mapped class is unknown
            // too, whatever exc was here.
            for (SIMPLETYPE st : SIMPLETYPE.values()) {
                if (st.cz == c) return st;
            }
            Class simple = ReflectedObject.getSimpleClass(c);
            if (simple != null) return get(simple, true);
            // Only when getSimpleClass gives null does exc decide between null and an exception.
            if (!exc) return null;
            throw new RuntimeException("unknown converter for " + c.getName());

        }

        public static SIMPLETYPE get(String s) {

            // Looks up the name registered in the constructor; callers here treat a null result as
            // an unknown name.
            return (SIMPLETYPE) EnumGetter.get(s);
        }

        public boolean isNumerical() {
            // Only the four number types count; BOOLEAN, STRING and CHAR fall through to false.
            switch (this) {
                case DOUBLE:
                case INT:
                case LONG:
                case FLOAT:
                    return true;
            }
            return false;
        }


    }

    /**
     * simpletype of an simple object
     */
    public static SIMPLETYPE get(Object o) {

        // Throws for an object whose class has no simple type.
        return get(o, true);
    }

    /**
     * simpletype of an simple object
     */
    public static SIMPLETYPE get(Object o, boolean throw_exc) {
        // A null object yields null before any class lookup, whatever throw_exc is.
        if (o == null) return null;
        return SIMPLETYPE.get(o.getClass(), false, throw_exc);
    }

    public static StringConverter getConverter(Class c, boolean nervous) {
        // "" + c is Class.toString: for int.class it is just int, which matches a registered name;
        // for Integer.class it is class java.lang.Integer, which finds nothing, so the class
        // lookup below gives INT or throws for an unknown class.
        SIMPLETYPE st = SIMPLETYPE.get("" + c);
        if (st == null) st = SIMPLETYPE.get(c);
        return nervous ? st.nervous_converter : st.silent_converter;
    }

    public static StringConverter getConverter(String simpleclass, boolean nervous) {
        SIMPLETYPE st = SIMPLETYPE.get(simpleclass);
        // Unlike the class variant, an unknown name always throws, listing the registered names.
        if (st == null) throw new RuntimeException("unknown simpletype name: " + simpleclass + "known types: " + EnumGetter.getLookups(SIMPLETYPE.class));
        return nervous ? st.nervous_converter : st.silent_converter;
    }

    /**
     * Decides, in convert, between throwing and returning null when text cannot be parsed.
     */
    boolean throw_exc = false;

    public SimpleTypeConverter(String simpletype) {
        this(simpletype, false);
    }

    public SimpleTypeConverter(String simpletype, boolean throw_exc) {
        // The name is resolved here; an unknown name leaves st null.
        this(SIMPLETYPE.get(simpletype), throw_exc);
    }

    public SimpleTypeConverter(SIMPLETYPE st) {
        this(st, false);
    }

    public SimpleTypeConverter(SIMPLETYPE st, boolean throw_exc) {
        this.st = st;
        this.throw_exc = throw_exc;
    }

    /**
     * convert tries these three patterns only after parsing fails, and each must match the whole
     * string, ignoring case. Example: "nan" for DOUBLE fails parseDouble, which accepts only NaN
     * exactly, then matches here and gives Double.NaN; for INT, "NaN" gives null.
     */
    Pattern NOTANUMBER = Pattern.compile("NaN|null|na|NA|n\\. def\\.", Pattern.CASE_INSENSITIVE);
    Pattern INFINITY = Pattern.compile("inf|infty|infinity|maxval", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts a minus sign, neg or negative, an optional single space, then the infinity word;
     * "-inf" for INT gives Integer.MIN_VALUE, while plain "inf" gives Integer.MAX_VALUE.
     */
    Pattern NEG_INFINITY = Pattern.compile("(-|neg|negative)( )?(inf|infty|infinity|minval)", Pattern.CASE_INSENSITIVE);

    static String getNumString(String s) {

        // Every comma becomes a dot so that decimal commas parse: "3,14" gives "3.14", and "1,000"
        // gives "1.000", i.e. 1.0. Text without a comma is returned as is.
        if (s.indexOf(',') < 0) return s;
        return s.replaceAll(",", ".");

    }

    public static Vector<Double> toDouble(String[] s) {
        // Applies doubleValue to each string, so text the silent double converter cannot parse
        // gives a null entry.
        Vector<Double> outD = ObjectGetter.map(s, s1 -> doubleValue(s1));
        return outD;
    }

    public static Double doubleValue(Object o) {
        if (o == null) return null;
        Class cz = o.getClass();
        // Dispatch is on exact class; Double is returned as is, and number classes not listed
        // here, such as Short, throw.
        if (cz == Double.class) return (Double) o;
        else if (cz == String.class) {
            // Strings go through the silent double converter, so unparseable text gives null and
            // words like inf give infinity.
            return (Double) SIMPLETYPE.DOUBLE.silent_converter.convert(getNumString((String) o));
        } else if (cz == Float.class) return ((Float) o).doubleValue();
        else if (cz == Long.class) return ((Long) o).doubleValue();
        else if (cz == Integer.class) return ((Integer) o).doubleValue();
        else throw new RuntimeException("could not convert to double :" + o + " class: " + cz);
    }

    /**
     * gracefully converts a string to an integer
     */
    public static Integer toInt(String s, Integer def, boolean nervous, String fmt, Object... args) {
        try {
            // The raw text is parsed first, then the trimmed text: " 42 " fails the first parse
            // and gives 42 on the second. A null s fails both, since parseInt(null) throws
            // NumberFormatException.
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            try {
                return Integer.parseInt(s == null ? null : s.trim());
            } catch (NumberFormatException nfex) {
                // The message puts the context formatted from fmt and args before the offending
                // input; with fmt null that context is empty.
                if (nervous)
                    throw new FRuntimeException("%s can not convert >%s< to integer", fmt == null ? "" : String.format(fmt, args), s);
                else return def;
            }
        }
    }

    /**
     * convenience
     */
    public static <A> A convert_with_default(String s, A def) {
        // Null input gives def without looking at def.
        if (s == null) return def;
        try {
            // The target type comes from def's runtime class, so def must be non-null for any
            // non-null s. Because convert swallows parse errors, convert_with_default("abc", 5)
            // returns null, not 5; def comes back only when an exception escapes, e.g. for a def
            // whose class has no simple type.
            return (A) new SimpleTypeConverter(SIMPLETYPE.get(def.getClass()), false).convert(s);
        } catch (Exception e) {
            return def;
        }

    }


    @Override
    public Object convert(String s) {
        // Null in gives null out for every type, before the switch.
        if (s == null) return s;
        try {
            switch (st) {
                case DOUBLE:
                    // Only DOUBLE and FLOAT accept decimal commas; INT and LONG parse the text
                    // unchanged, so surrounding spaces or "1,5" drop into the handler below.
                    return Double.parseDouble(getNumString(s));
                case INT:
                    return Integer.parseInt(s);
                case LONG:
                    return Long.parseLong(s);
                case FLOAT:
                    return Float.parseFloat(getNumString(s));
                case BOOLEAN:
                    // parseBoolean never throws: anything but "true", in any case, gives false.
                    return Boolean.parseBoolean(s);
                case CHAR:
                    // The result is a Character; an empty string makes charAt throw
                    // StringIndexOutOfBoundsException, which the NumberFormatException handler
                    // does not catch.
                    return s == null ? null : s.charAt(0); // there is no character type, takes the first char
                case STRING:
                    return s;
                default:
                    return null;
            }
        } catch (NumberFormatException ex) {
            // maybe infinity or toMinint etc
            if (NOTANUMBER.matcher(s).matches()) {
                // Only the number types reach here, since only their parsers throw
                // NumberFormatException; INT and LONG have no NaN, so not-a-number words give
                // null.
                switch (st) {
                    case DOUBLE:
                        return Double.NaN;
                    case INT:
                    case LONG:
                        return null;
                    case FLOAT:
                        return Float.NaN;
                }
            }

            if (INFINITY.matcher(s).matches()) {
                switch (st) {
                    case DOUBLE:
                        return Double.POSITIVE_INFINITY;
                    case INT:
                        return Integer.MAX_VALUE;
                    case LONG:
                        return Long.MAX_VALUE;
                    case FLOAT:
                        return Float.POSITIVE_INFINITY;
                }
            }

            if (NEG_INFINITY.matcher(s).matches()) {
                switch (st) {
                    case DOUBLE:
                        return Double.NEGATIVE_INFINITY;
                    case INT:
                        return Integer.MIN_VALUE;
                    case LONG:
                        return Long.MIN_VALUE;
                    case FLOAT:
                        return Float.NEGATIVE_INFINITY;
                }
            }
            // No keyword matched: nervous converters rethrow with the cause attached, and silent
            // ones return null.
            if (throw_exc) throw new RuntimeException("error at converting " + s + " to " + st.name + " :" + ex.getMessage(), ex);
            else return null;
        }
    }

    /**
     * just a utility
     */
    public static Double toDouble(Object oo) {
        // Unlike doubleValue, this does not accept Long, and null throws as well because every
        // instanceof test fails.
        if (oo instanceof Integer) return 1. * (Integer) oo;
        if (oo instanceof Float) return 1. * (Float) oo;
        if (oo instanceof Double) return (Double) oo;
        if (oo instanceof String) {
            return (Double) SIMPLETYPE.DOUBLE.silent_converter.convert(getNumString((String) oo));
        }

        throw new RuntimeException("cannot convert " + oo + " to double");

    }

}
