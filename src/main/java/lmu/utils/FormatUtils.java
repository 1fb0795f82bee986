package lmu.utils;

import java.util.Collection;
import java.util.Map;

/** some formatting utils with more consistent formatting , e.g. nullable values. */
public final class FormatUtils {

    /** returns 0 for null */
    public static int formatSize(Map m) {
        // A null map counts as empty.
        if (m == null) {
            return 0;
        }
        return m.size();
    }

    /** returns 0 for null */
    public static int formatSize(Collection m) {
        if (m == null) {
            return 0;
        }
        return m.size();
    }

    /**
     * A null value yields the default text instead of "null".
     */
    public static String fmtDbl(String fmt, Double x, String def) {
        if (x == null)
            return def;
        return String.format(fmt, x);
    }

    public static String fmtFloat(String fmt, Float x, String def) {
        if (x == null)
            return def;
        return String.format(fmt, x);
    }

}
