/*
 * Builds and runs a MySQL "create table" statement and parameterized inserts from a flat list of
 * column definition strings. The constructor hands the strings to init, which sorts them into
 * column, key and primary-key sections, checks that every key names a defined column, and caches
 * the create statement with a "%s" slot for a table-name prefix. create fills that slot and
 * executes it. prepareInsert builds an insert whose placeholders follow a given column order and
 * wraps it in an EPreparedStatement. extend appends another definition's strings and rebuilds
 * everything.
 */
package lmu.utils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Pattern;

public class DbDefinition implements Serializable {
  Logger log = null;
  Logger getLogger () {
    // Returns log when it is non-null, otherwise asks LogConfig for the "SQL" logger on every
    // call.
    return log!=null ? log :LogConfig.getLogger("SQL");
  }
  static Pattern WHITESPACE = Pattern.compile("\\s+");
  /**
   * Marker strings in the definition list: each one switches the section that the following
   * strings are added to, and markers themselves are never stored.
   */
  public static final String FIELDDEFS = "FIELDDEFS";
  public static final String KEYDEFS = "KEYDEFS";
  public static final String PRIMARY_KEYDEFS = "PRIMARY_KEYDEFS";
  String tblname;
  Vector<String> fields = new Vector<String>(); // sql defs
  /**
   * Holds the first whitespace-separated token of each column definition; init fills it from a
   * HashSet, so its order follows that set's iteration, not the definition order.
   */
  Vector<String> field_names = new Vector<String>(); // field names
  Vector<String> primary_keys = new Vector<String>(); // field names
  /**
   * A set, so a key name listed twice yields only one key(...) clause.
   */
  HashSet<String> keys = new HashSet<>();
  String createstr = null;
  public EPreparedStatement prepareInsert (Connection con) {
    return prepareInsert("",con);
  }

  /**
   * Inserts every column, in field_names order.
   */
  public EPreparedStatement prepareInsert (String prefix,Connection con) {
    return prepareInsert(prefix,con,StringUtils.convert(field_names));
  }

  public EPreparedStatement prepareInsert (Connection con,String ...configs) {
    return prepareInsert("",con,configs);
  }
  /**
   * With prefix "p_", table "t" and configs a, b the query is "insert into p_t (a,b) values
   * (?,?);". configs is also passed on as the field order, so the wrapper maps a to parameter 1
   * and b to 2.
   */
  public EPreparedStatement prepareInsert (String prefix,Connection con,String ...configs) {
    StringBuffer query = new StringBuffer();
    StringBuffer vals= new StringBuffer();
    for (String c:configs) {
      if (query.length() > 0) {
        query.append(',');
        vals.append(',');
      }
      query.append(c);
      vals.append('?');
    }
    return new EPreparedStatement(con,"insert into "+prefix+tblname+" ("+query.toString()+") values ("+vals.toString()+");",configs);
  }
  
  public Vector<String> getFields () {
    return fields;
  }

  public void setTableName (String n) {
    tblname = n;
  }

  public String getTableName () {
    return tblname;
  }

  public DbDefinition (String tblname,String ...defs) {
    // Defaults to adding "if not exists" to the create statement.
    this(tblname, true, defs);
  }

  void init (String ...defs) {
    // All collections are cleared first so that extend can call this again to rebuild from the
    // combined list; strings before any marker land in the column section.
    fields.clear();
    primary_keys.clear();
    keys.clear();
    field_names.clear();
    HashSet<String> fn=  new HashSet<String>();
    Collection<String> target = fields;
    StringBuffer xx = new StringBuffer("params:");
    for (String def:defs) {
      xx.append(" :: ");
      xx.append(def);
      if (def.equals(FIELDDEFS)) {
        target = fields;
      } else if (def.equals(KEYDEFS)) {
        target = keys;
      } else if (def.equals(PRIMARY_KEYDEFS)) {
        target = primary_keys;
      } else  {
        // Only column definitions need a name and a type: "id int" splits into two tokens, while a
        // bare "id" is rejected.
        if (target == fields) {
          String d[] = WHITESPACE.split(def);
          if (d.length< 2) {
            throw new RuntimeException("invalid field definition (got "+d.length+" splitted elems) >"+def+"< for table: "+tblname+" "+xx.toString());
          }
          fn.add(d[0]);
        }
        target.add(def);
      }
    }
    // A list holding only markers or key entries is rejected.
    if (fn.size () == 0) {
      throw new RuntimeException("table "+tblname+" does not have any fields definition "+xx.toString());
    }
    field_names.addAll(fn);
    
    StringBuffer pk = new StringBuffer();
    // Primary key columns keep their listed order and form a single "primary key( a,b) " clause.
    for (String pki:primary_keys) {
      if (!fn.contains(pki)) {
        throw new RuntimeException("undefined field in primary key: "+pki+" "+xx.toString());
      }
      if (pk.length() > 0) {
        pk.append(',');
      }
      pk.append(pki);
    }
    StringBuffer key = new StringBuffer();
    for (String s:keys) {
      if (!fn.contains(s)) {
        throw new RuntimeException("undefined field in keydef: "+s+" "+xx.toString());
      }
      if (key.length() > 0) {
        key.append(',');
      }
      key.append("key(");
      key.append(s);
      key.append(')');
    }
    StringBuffer fl = new StringBuffer();
    for (String flitem:fields) {
      if (fl.length() > 0) {
        fl.append(',');
      }
      fl.append(flitem);
    }
    
    // Example: columns "id int" and "name text" with primary key id give fl "id int,name text,
    // primary key( id) " and, for table t, the cached "create table %st(id int,name text, primary
    // key( id) ) ENGINE=MyISAM;".
    if (pk.length() > 0) {
      fl.append(',');
      fl.append(" primary key( ");
      fl.append(pk.toString());
      fl.append(") ");
    }
    if (key.length() > 0) {
      fl.append(',');
      fl.append(key.toString());
    }
    StringBuffer tmp = new StringBuffer();
    tmp.append("create table ");
    if (check_if_exists) {
      tmp.append(" if not exists ");
    }
    tmp.append("%s");
    tmp.append(tblname);
    tmp.append('(');
    tmp.append(fl.toString());
    tmp.append(") ENGINE=MyISAM;");
    createstr = tmp.toString();
  }
  public void extend (DbDefinition dbd) {
    // Unless the appended strings start with a marker, they continue in whichever section this
    // definition's list ended in.
    fielddefs = StringUtils.concatArrays(fielddefs,dbd.fielddefs);
    init (fielddefs);
  }
  boolean check_if_exists = false;
  String fielddefs[];
  public DbDefinition (String tblname,boolean check_if_exists,String ...fielddefs) {
    this.tblname = tblname;
    this.fielddefs = fielddefs;
    // Must be assigned before init runs, because init reads it while building the create
    // statement.
    this.check_if_exists = check_if_exists;
    init(fielddefs);
  }
  /**
   * A null prefix counts as empty; the result is prefix plus table name, so "p_" and "t" give
   * "p_t". An SQL error is rethrown unchecked, carrying the table name and the executed statement.
   */
  public String create (String prefix,Statement stm) {
    String q;
    q = String.format(createstr,prefix == null ? "" : prefix);
    getLogger().debug(q);
    try {
      stm.execute(q);
    } catch (SQLException e) {
      throw new FRuntimeException("sql error: %s while creating table: %s last cmd: %s",
       e, e.getMessage(),tblname,q);
    }
    return prefix == null ? tblname : prefix+tblname;
    
  }
}
