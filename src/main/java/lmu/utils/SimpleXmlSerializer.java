/*
 * Writes values of a fixed set of types into a jdom Element as a type attribute plus either a
 * value attribute or child elements, and reads them back. Types are found through two static maps
 * filled from TYPES at class load: by exact runtime class when writing and by type name when
 * reading. Scalars, arrays and vectors become one value string with space-separated items, and
 * string items are escaped. A HashMap becomes entrySet children whose key and value are serialized
 * recursively, and a DataTable writes itself. main runs sample round trips and prints the XML.
 */
package lmu.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.jdom.Element;

public class SimpleXmlSerializer extends XmlSerializer {

    /**
     * types this serializer can write to and read from an element
     */
    public enum TYPES {
        /**
         * Each sample object exists only so its runtime class can key c2t. The three vector types
         * share Vector.class, so c2t keeps only the last one, STRINGVECTOR; serialize_object picks
         * the vector type from the elements.
         */
        STRING("string", new String()),
        INT("int", new Integer(1)),
        BOOL("bool", new Boolean(true)),
        DOUBLE("double", new Double(2.3)),
        INTARRAY("intarray", new int[1]),
        INTVECTOR("intvector", new Vector()),
        DOUBLEARRAY("doublearray", new double[1]),
        DOUBLEVECTOR("doublevector", new Vector()),
        STRINGARRAY("stringarray", new String[1]),
        STRINGVECTOR("stringvector", new Vector()),
        HASHMAP("hashmap", new HashMap()),
        /**
         * Building this sample creates a DataTable when the enum is initialised.
         */
        DATATABLE("datatable", new DataTable());

        Object o;
        /**
         * Written as the type attribute and used as the key in n2t.
         */
        String name = null;

        TYPES(String name, Object o) {
            this.name = name;
            this.o = o;
        }

    }

    // "maps" from the class of an object to TYPE enum (for serializing)
    static HashMap<Class, TYPES> c2t = new HashMap<Class, TYPES>();
    // from the type name to TYPE enum (for deserializing)
    static HashMap<String, TYPES> n2t = new HashMap<String, TYPES>();

    static {
        for (TYPES t : TYPES.values()) {
            // Class keys are exact, so subclasses such as LinkedHashMap, or a subclass of Vector,
            // are not found by check or serialize_object.
            c2t.put(t.o.getClass(), t);
            n2t.put(t.name, t);
        }
    }

    @Override
    public boolean check(Object o) {

        // True only for an exact class registered in c2t; Long or Float values, for example, are
        // rejected.
        return (null != c2t.get(o.getClass()));
    }

    @Override
    public void serialize_object(Element e, Object o) {
        TYPES t = c2t.get(o.getClass());

        if (t == null) throw new RuntimeException("no converter defined for class: " + o.getClass().getCanonicalName());
        if (t == TYPES.STRINGVECTOR && !((Vector) o).isEmpty()) {
            // all Integer or all Double elements read back as such, anything else as strings
            if (((Vector<?>) o).stream().allMatch(x -> x instanceof Integer)) t = TYPES.INTVECTOR;
            else if (((Vector<?>) o).stream().allMatch(x -> x instanceof Double)) t = TYPES.DOUBLEVECTOR;
        }
        // The type attribute is set for every kind, including hashmap and datatable, which carry
        // no value attribute.
        e.setAttribute("type", t.name);

        switch (t) {
            case HASHMAP:
                HashMap hm = (HashMap) o;
                // Each entry becomes an entrySet child holding a key and a value element. Both are
                // serialized recursively, so every key and value must itself be a supported type,
                // or this throws.
                for (Object key : hm.entrySet()) {
                    Map.Entry entry = (Map.Entry) key;
                    Element es = new Element("entrySet");
                    Element key_e = new Element("key");
                    Element value_e = new Element("value");
                    serialize_object(key_e, entry.getKey());
                    serialize_object(value_e, entry.getValue());
                    es.addContent(key_e);
                    es.addContent(value_e);
                    e.addContent(es);
                }
                break;
            case DATATABLE:
                DataTable dt = (DataTable) o;
                // deserialize_object reads the table back from a child named datatable, so
                // writeXML must put its content under that name.
                dt.writeXML(e);
                break;
            case BOOL:
            case INT:
            case DOUBLE:
            case STRING:
            case DOUBLEARRAY:
            case INTARRAY:
            case STRINGARRAY:
            case DOUBLEVECTOR:
            case INTVECTOR:
            case STRINGVECTOR:
                // Example: an Integer vector [1, 2] was retyped above to intvector and gets the
                // value "1 2".
                e.setAttribute("value", getAttribString(o, t));
        }
    }

    @Override
    public Object deserialize_object(org.jdom.Element e) {
        // value may be absent, because hashmap and datatable elements are read from their children
        // only.
        String value = XMLUtils.getAttrib(e, "value", null, false);
        String type = XMLUtils.getAttrib(e, "type", null, true);
        TYPES t = n2t.get(type);
        if (t == null) throw new RuntimeException("no converter defined for type: " + type);
        switch (t) {
            case HASHMAP:
                HashMap hm = new HashMap();
                // Every child is taken as an entrySet; a repeated key keeps the last value read.
                List<Element> entrysets = XMLUtils.getChildren(e);
                for (Element e_entryset : entrysets) {
                    Element e_key = e_entryset.getChild("key");
                    Element e_value = e_entryset.getChild("value");
                    hm.put(deserialize_object(e_key), deserialize_object(e_value));
                }
                return hm;
            case DATATABLE:
                return DataTable.readFromXML(e.getChild("datatable"));
            case BOOL:
                // Any text other than true, ignoring case, reads as false.
                return Boolean.parseBoolean(value);
            case INT:
                // Malformed numbers throw NumberFormatException to the caller.
                return Integer.parseInt(value);
            case DOUBLE:
                return Double.parseDouble(value);
            case STRING:
                return value;
        }
        // the array and vector types are stored space separated
        String[] splitted = value.isEmpty() ? new String[0] : value.split(" ");
        switch (t) {
            case DOUBLEARRAY:
                double[] da = new double[splitted.length];
                for (int i = 0; i < splitted.length; i++) {
                    da[i] = Double.parseDouble(splitted[i]);
                }
                return da;
            case INTARRAY:
                int[] ia = new int[splitted.length];
                for (int i = 0; i < splitted.length; i++) {
                    ia[i] = Integer.parseInt(splitted[i]);
                }
                return ia;
            case STRINGARRAY:
                // Only string items were escaped on writing, so only they are unescaped; numbers
                // are parsed directly.
                for (int i = 0; i < splitted.length; i++) splitted[i] = unescapeItem(splitted[i]);
                return splitted;
            case DOUBLEVECTOR:
                Vector dv = new Vector();
                for (String s : splitted) {
                    dv.add(Double.parseDouble(s));
                }
                return dv;
            case INTVECTOR:
                Vector iv = new Vector();
                for (String s : splitted) {
                    iv.add(Integer.parseInt(s));
                }
                return iv;
            case STRINGVECTOR:
                Vector sv = new Vector();
                for (String s : splitted) sv.add(unescapeItem(s));
                return sv;
        }
        return null;
    }

    /**
     * An item of a string array or vector is written with '\' and ' ' escaped as "\\" and "\s",
     * and an empty item as "\e", so that splitting on spaces gives the items back.
     */
    static String escapeItem(Object o) {
        // Concatenation turns a null item into the text null, which reads back as the string
        // "null". Example: the item c:\x y is written as c:\\x\sy.
        String s = "" + o;
        return s.isEmpty() ? "\\e" : s.replace("\\", "\\\\").replace(" ", "\\s");
    }

    /**
     * Matches a backslash followed by a backslash, s or e. Matches are taken left to right without
     * overlap, so the written form \\s is read as one backslash and then a plain s, never as an
     * escaped space.
     */
    static final Pattern ITEM_ESCAPE = Pattern.compile("\\\\([\\\\se])");

    static String unescapeItem(String s) {
        // The returned text is itself used as a replacement string, in which a backslash escapes
        // the next character, so the two-backslash string yields a single backslash.
        return ITEM_ESCAPE.matcher(s).replaceAll(m -> m.group(1).equals("s") ? " " : m.group(1).equals("e") ? "" : "\\\\");
    }

    public String getAttribString(Object o, TYPES t) {
        double[] da;
        int[] ia;
        String[] sa;
        Vector vec;
        StringBuffer sb = new StringBuffer();
        switch (t) {
            case BOOL:
            case INT:
            case DOUBLE:
            case STRING:
                return "" + o;
            case DOUBLEARRAY:
                da = (double[]) o;
                for (double d : da) {
                    // A space goes before every item but the first; testing the buffer length
                    // works because no item text is empty, since escapeItem writes an empty string
                    // as \e.
                    if (sb.length() > 0) sb.append(' ');
                    // Double.toString output, including NaN and Infinity, is text that parseDouble
                    // reads back.
                    sb.append("" + d);
                }
                return sb.toString();
            case INTARRAY:
                ia = (int[]) o;
                for (int i : ia) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append("" + i);
                }
                return sb.toString();
            case STRINGARRAY:
                sa = (String[]) o;
                for (String s : sa) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(escapeItem(s));
                }
                return sb.toString();
            case DOUBLEVECTOR:
            case INTVECTOR:
            case STRINGVECTOR:
                vec = (Vector) o;
                for (Object oo : vec) {
                    if (sb.length() > 0) sb.append(' ');
                    // escapeItem runs for all three vector types; it leaves the text of Integer
                    // and Double items unchanged.
                    sb.append(escapeItem(oo));
                }
                return sb.toString();
        }

        // hashmap and datatable have no single value string, so they get null.
        return null;
    }

    /**
     * Round-trip check: serializes o through the inherited serialize, prints the XML, then prints
     * what deserialize reads back.
     */
    void writeAttrib(Object o) {
        Element e = new Element("attrib");
        serialize(e, o);


        System.out.println("input: " + o);
        System.out.println(XMLUtils.prettyXML(e));
        Object oo = deserialize(e);
        System.out.println("output: " + oo);
    }

    public static void main(String[] args) {

        SimpleXmlSerializer ss = new SimpleXmlSerializer();
        ss.writeAttrib(2.33);
        ss.writeAttrib(23);
        ss.writeAttrib("whatever");
        // int[12] is written as twelve space-separated zeros.
        ss.writeAttrib(new int[12]);
        String[] sa = {"dafs", "asfd"};
        Vector v = new Vector();
        v.add("hehe");
        v.add("hoho");
        ss.writeAttrib(v);
        ss.writeAttrib(sa);

        HashMap<Integer, String> m = new HashMap<Integer, String>();
        m.put(5, "fünf");
        m.put(7, "sieben");
        m.put(42, "zweiundvierzig");
        Element e = new Element("test");
        // The map goes through the hashmap branch, with Integer keys written as int and values as
        // string.
        ss.serialize(e, m);
        System.out.println(XMLUtils.prettyXML(e));
        HashMap<Integer, String> o = (HashMap<Integer, String>) ss.deserialize_object(e);
        for (Object key : o.keySet())
            System.out.println(key + "->" + o.get(key));

        DataTable dt = DataTable.buildFromTuples(ObjectGetter.toVector(new Tuple(5, "fünf"), new Tuple(7, "sieben"), new Tuple(42, "zweiundvierzig")), "int", "strings");
        Element e2 = new Element("test2");
        ss.serialize(e2, dt);
        System.out.println(XMLUtils.prettyXML(e2));
        DataTable dt2 = (DataTable) ss.deserialize_object(e2);
    }


}
