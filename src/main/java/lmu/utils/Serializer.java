/*
 * Base class for serializers that are found by class name through reflection and cached in a
 * static map from class name to one shared instance, so each must have a public no-argument
 * constructor. LinewiseSerializer writes a text payload, then SERIALIZER_SEP, then the
 * serializer's class name; deserialize splits on the separator and uses the trailing name to find
 * or create the serializer that decodes the payload. For example, a serializer p.S that writes
 * "1,2" produces "1,2$$p.S".
 */
package lmu.utils;

import java.util.HashMap;
import java.util.regex.Pattern;

public abstract class Serializer {

    static HashMap<String, Serializer> cname2serializer = new HashMap<>();

    public abstract boolean check(Object o);


    public static abstract class LinewiseSerializer extends Serializer {
        public static String SERIALIZER_SEP = "$$";
        public static Pattern SERIALIZER_SEP_PATTERN = Pattern.compile("\\$\\$");

        protected abstract String serialize_object(Object o);
        /**
         * The string and the pattern must match the same text, since serialize writes sep while
         * deserialize splits with pat.
         */
        public static void setSep(String sep, Pattern pat) {
            SERIALIZER_SEP = sep;
            SERIALIZER_SEP_PATTERN = pat;
        }
        public static String serialize(Class c, Object o) {
            return getSerializer(c).serialize(o)+SERIALIZER_SEP+c.getName();
        }
        public static LinewiseSerializer getSerializer(Class c) {
            return (LinewiseSerializer)_getSerializer(c.getName());
        }

        public String serialize(Object o) {
            return serialize_object(o);
        }

        protected abstract Object deserialize_object(String e);

        public static Object deserialize(String o) {
            // Newlines are removed before splitting; the text must then split into exactly payload
            // and class name, so a payload that contains the separator itself is rejected.
            o = o.replaceAll("\n", "");
            String[] x = SERIALIZER_SEP_PATTERN.split(o);
            if (x.length != 2)
                ExceptionManager.throwRuntimeException("serialized object contains serializer seperator "+SERIALIZER_SEP);

            LinewiseSerializer s = (LinewiseSerializer)cname2serializer.get(x[1]);
            if (s == null) {
                try {
                    Class cl = Class.forName(x[1]);
                    cl = Class.forName(x[1]);
                    s = (LinewiseSerializer)cl.newInstance();
                    cname2serializer.put(x[1], s);
                } catch (Exception e) {
                    throw new RuntimeException("error:" + e.getMessage() + " while looking for deserializer for " + x[1], e);
                }
            }

            return s.deserialize_object(x[0]);
        }
    }


    /**
     * Returns the cached instance for the class name, or creates one with its no-argument
     * constructor and caches it; any failure is rethrown as a RuntimeException.
     */
    public static Serializer _getSerializer(String name) {
        Serializer s = cname2serializer.get(name);
        if (s != null)
            return s;
        try {
            Class cl = Class.forName(name);
            s = (Serializer) cl.newInstance();
            cname2serializer.put(name, s);
            return s;
        } catch (Exception e) {
            throw new RuntimeException("error:" + e.getMessage() + " while looking for xml serializer for " + name, e);
        }
    }

}
