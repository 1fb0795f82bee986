/*
 * Static JDBC helpers that turn checked SQLExceptions into runtime exceptions carrying a readable
 * message. Getters return boxed values and give null for SQL NULL; setters bind null for a null
 * Java value. ResultSets can be consumed row by row with a callback, collected into a Vector or
 * HashSet, or walked lazily through an iterator that reads one row ahead. A few helpers read table
 * metadata or pick an unused random table prefix.
 */
package lmu.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class SQLUtils {
    /**
     * Moves to the first generated-key row and returns its first column as an int; a statement
     * that produced no key raises an exception naming the statement.
     */
    public static int getGeneratedId(PreparedStatement pss) {
        try {
            ResultSet r = pss.getGeneratedKeys();
            if (!r.first())
                throw new RuntimeException("could not generate new id with statement: " + pss);
            return r.getInt(1);
        } catch (SQLException e) {
            throw new RuntimeException("error while getting generated key with statement: " + pss, e);
        }
    }

    interface SQGetter1<A> {
        A get(ResultSet rs, String column) throws SQLException;
    }

    interface SQGetter2<A> {
        A get(ResultSet rs, int column) throws SQLException;
    }

    public static String getString(ResultSet rs, String column, String msg) {
        return check(rs, column, (r, c) -> r.getString(c), msg);
    }

    public static String getString(ResultSet rs, int column, String msg) {
        return check(rs, column, (r, c) -> r.getString(c), msg);
    }

    /**
     * Runs the getter and converts an SQLException into an FRuntimeException holding the caller's
     * message followed by the driver's message in parentheses.
     */
    public static <A> A check(ResultSet rs, String column, SQGetter1<A> getter, String msg) {
        try {
            return getter.get(rs, column);
        } catch (SQLException e) {
            throw new FRuntimeException("%s (%s)", msg, e.getMessage());
        }
    }

    public static <A> A check(ResultSet rs, int column, SQGetter2<A> getter, String msg) {
        try {
            return getter.get(rs, column);
        } catch (SQLException e) {
            throw new FRuntimeException("%s (%s)", msg, e.getMessage());
        }
    }

    public static Double getDouble(ResultSet rs, String column, String msg) {
        return check(rs, column, (r, c) -> getDouble(r, c), msg);
    }


    public static Double getDouble(ResultSet set, String column) throws SQLException {
        // wasNull must be checked after the read, because getDouble returns 0.0 for SQL NULL; a
        // NULL column gives 0.0 with wasNull true, so null is returned instead.
        double r = set.getDouble(column);
        if (set.wasNull()) {
            return null;
        }
        return new Double(r);
    }

    public static Double getDouble(ResultSet set, int column) throws SQLException {
        double r = set.getDouble(column);
        if (set.wasNull()) {
            return null;
        }
        return new Double(r);
    }

    public static Float getFloat(ResultSet set, String column) throws SQLException {
        Float r = set.getFloat(column);
        if (set.wasNull()) {
            return null;
        }
        return new Float(r);
    }

    public static Float getFloat(ResultSet set, int column) throws SQLException {
        Float r = set.getFloat(column);
        if (set.wasNull()) {
            return null;
        }
        return new Float(r);
    }

    public static void setDouble(PreparedStatement ps, int i, Double d) throws SQLException {
        // NaN is stored as SQL NULL too, so both null and Double.NaN end up as a DOUBLE null
        // parameter.
        if (d == null || Double.isNaN(d)) {
            ps.setNull(i, Types.DOUBLE); //int sqlType
        } else {
            ps.setDouble(i, d);
        }
    }

    public static void setInt(PreparedStatement ps, int i, Integer d) throws SQLException {
        if (d == null) {
            ps.setNull(i, Types.INTEGER); //int sqlType
        } else {
            ps.setInt(i, d);
        }
    }

    public static Integer getInteger(ResultSet set, String column) throws SQLException {
        Integer r = set.getInt(column);
        if (set.wasNull()) {
            return null;
        }
        return new Integer(r);
    }

    /**
     * Unlike the other getters, this one throws no checked exception and wraps an SQLException in
     * an FRuntimeException with the column index.
     */
    public static Integer getInteger(ResultSet set, int column) {
        try {
            Integer r = set.getInt(column);
            if (set.wasNull()) {
                return null;
            }
            return new Integer(r);
        } catch (SQLException e) {
            throw new FRuntimeException("error: %s while fetching col: %d from resultset", e, e.getMessage(), column);
        }
    }

    public static Long getLong(ResultSet set, String column) throws SQLException {
        Long r = set.getLong(column);
        if (set.wasNull()) {
            return null;
        }
        return new Long(r);
    }

    public static Long getLong(ResultSet set, int column) throws SQLException {
        Long r = set.getLong(column);
        if (set.wasNull()) {
            return null;
        }
        return new Long(r);
    }

    /**
     * generate a random prefix for which no table with the given suffix exists
     *
     * @param tablename
     */
    public static String generatePrefix(DbConnection stat, int prefixlen, String tablename) {
        try {
            // Creates a fresh Statement from the DbConnection's connection and delegates to the
            // Statement overload.
            return generatePrefix(stat.getConnection().createStatement(), prefixlen, tablename);
        } catch (SQLException e) {
            throw new FRuntimeException("error: %s  while generating prefix with suffix: %s", e, e.getMessage(), tablename);
        }
    }


    public interface RSApplyer {
        void apply(ResultSet set) throws SQLException;
    }

    /**
     * Calls the callback for every row from the cursor's current position to the end, so rows
     * already passed are skipped and the set is used up afterwards.
     */
    public static void apply(ResultSet rs, RSApplyer r) {
        try {
            while (rs.next()) {
                r.apply(rs);
            }
        } catch (SQLException e) {
            throw new FRuntimeException("sql error: %s while iterating over results", e, e.getMessage());
        }
    }

    public static String generatePrefix(Statement stat, int prefixlen, String tablename) {
        try {
            ResultSet rs;
            String prefix = null;
            // Draws random prefixes of prefixlen characters until SHOW TABLES LIKE finds no table
            // named prefix plus tablename; a null prefix means try again.
            while (prefix == null) {
                prefix = StringUtils.generateRandomString(prefixlen);
                rs = stat.executeQuery("show tables like '" + prefix + tablename + "';");
                if (rs.first())
                    prefix = null; // retry
            }
            return prefix;
        } catch (SQLException e) {
            throw new RuntimeException("sql error:" + e.getMessage() + " while generating random prefix for table: " + tablename, e);
        }
    }

    public static Integer getDefinedColumnType(Statement st, String table, String columnname) {
        if (columnname == null) {
            throw new RuntimeException("cannot check null-columname in " + table + "!");
        }
        try {
            // Fetches at most one row only to get the column metadata for the table.
            ResultSet rs = st.executeQuery("select * from " + table + " limit 1");
            ResultSetMetaData md = rs.getMetaData();

            int i = 0;
            // The loop index is zero-based while JDBC columns are one-based; for columns (id,
            // name) and "name" it stops at i = 1 and returns the type of column 2, and if nothing
            // matches i ends at the column count and null is returned.
            for (i = 0; i < md.getColumnCount(); i++) {
                if (md.getColumnName(i + 1).equals(columnname)) {
                    break;
                }
            }
            if (i != md.getColumnCount()) {
                return md.getColumnType(i + 1);
            }
            return null;
        } catch (SQLException e) {
            throw new RuntimeException("error: " + e.getMessage() + " while checking if column: " + columnname + " exists in " + table, e);
        }
    }

    public interface RSMapper<A> {
        A map(ResultSet rs) throws SQLException;
    }

    /**
     * Iterator that keeps the mapped next row ready in nextValue; hasNext is nextValue != null, so
     * iteration stops at the end of the set and also at the first row the mapper maps to null.
     */
    static class SQLTransformer<A> implements Iterator<A> {
        ResultSet rs;
        RSMapper<A> map;
        A nextValue = null;


        public SQLTransformer(ResultSet rs, RSMapper<A> map) {
            this.map = map;
            this.rs = rs;
            // Reads the first row in advance so that hasNext is correct before next is first
            // called.
            move();
        }

        void move() {
            nextValue = null;
            try {

                if (rs.next()) {
                    nextValue = this.map.map(rs);
                } else {
                    // On reaching the end the ResultSet is closed, so the caller need not close it
                    // once iteration has finished.
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        throw new FRuntimeException("sql error: %s while closing result set", e, e.getMessage());
                    }
                }
            } catch (SQLException e) {
                // The failing row's column values are added to the message through showResults.
                throw new FRuntimeException("sql error: %s while converting entry: %s", e, e.getMessage(), showResults(rs));
            }
        }

        @Override
        public boolean hasNext() {
            return nextValue != null;
        }

        @Override
        public A next() {
            // Returns null instead of throwing once the rows are used up.
            if (!hasNext())
                return null;
            A r = nextValue;
            move();
            return r;
        }
    }

    public static <A> Iterator<A> transform(ResultSet rs, RSMapper<A> map) {
        return new SQLTransformer<A>(rs, map);
    }

    /**
     * Adds every remaining row's mapped value to v, closes the ResultSet, and returns the same
     * collection that was passed in.
     */
    public static <A, C extends Collection<A>> C mapTo(ResultSet rs, RSMapper<A> map, C v) {
        apply(rs, (r) -> {
            v.add(map.map(r));
        });
        try {
            rs.close();
        } catch (SQLException e) {
            throw new FRuntimeException("sql error: %s while closing result set", e, e.getMessage());

        }
        return v;
    }

    public static <A> Vector<A> map(ResultSet rs, RSMapper<A> map) {
        return mapTo(rs, map, new Vector<A>());
    }

    /**
     * Rows whose mapped values are equal collapse into a single entry.
     */
    public static <A> HashSet<A> mapToSet(ResultSet rs, RSMapper<A> map) {
        return mapTo(rs, map, new HashSet<A>());
    }

    public static boolean isEmpty(ResultSet rs) {
        try {
            // Needs a scrollable ResultSet; after the check the cursor is put before the first
            // row, even if it had been moved on before.
            boolean empty = !rs.first();
            rs.beforeFirst();
            return empty;
        } catch (SQLException e) {
            throw new RuntimeException("sql error while checking if result set empty: " + e.getMessage(), e);
        }
    }

    /**
     * show the resultset attribute-value pairs
     *
     * @param rs
     */
    public static String showResults(ResultSet rs) {
        // Builds space-separated label:value pairs for columns 1 to count; on an SQLException it
        // returns error text rather than throwing, so it can be used inside other error messages.
        try {
            ResultSetMetaData md = rs.getMetaData();
            StringBuffer b = new StringBuffer();
            String val;
            for (int i = 1; i <= md.getColumnCount(); i++) {
                val = null;
                switch (md.getColumnType(i)) {
                    case 2004: // blob
                    case 2005: // clob
                    case 70: //datalink
                    case -2:  //binary
                        // Binary and large-object columns get a placeholder instead of their
                        // content.
                        val = "<binary";
                        break;
                    default:
                        val = rs.getString(i);
                        break;
                }
                if (b.length() > 0)
                    b.append(' ');
                b.append(md.getColumnLabel(i) + ":" + val);
            }

            return b.toString();
        } catch (SQLException e) {
            return "error: " + e.getMessage() + " while getting attribs from sql result set";
        }
    }


    public static void reset(ResultSet rs) {
        try {
            rs.beforeFirst();
        } catch (SQLException e) {
            throw new RuntimeException("sql error while resetting resultset");
        }
    }
}
