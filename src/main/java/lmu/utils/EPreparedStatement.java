/*
 * Wraps a JDBC PreparedStatement so that parameters can be set by field name as well as by
 * position, and keeps a text copy of every value set by name. The field list given to the
 * constructor fixes the 1-based position of each name. The recorded values can be written to and
 * read from XML element attributes, and execute reports which named fields have no value when the
 * statement fails. Without a connection no statement is prepared, and the named setters only
 * record values.
 */
package lmu.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class EPreparedStatement {
  Logger log = LogConfig.getLogger();
  HashMap<String,Integer> fieldmap = new HashMap<>();
  HashMap<Integer,String> inverse_map = new HashMap<>();
  /**
   * Text of each value set by name or read from XML; a null entry counts as unset in execute's
   * report.
   */
  HashMap<String,String> field2value = new HashMap<>();
  String query;
  PreparedStatement ps;

  // prepared statement must have the same order for fields as the
  // field list
  public EPreparedStatement (Connection con,String query,String ... fields) {
    this.query = query;
    if (con != null) {
     try {
       // Generated keys are requested so that getGeneratedId can read them after an insert.
       ps = con.prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
     } catch ( SQLException e) {
       throw new RuntimeException("error while preparing query: "+query,e);
     }
    }
    // Positions start at 1, as JDBC expects: fields a, b map a to 1 and b to 2. A repeated name
    // keeps its last position in fieldmap.
    int i = 0;
    for (String f:fields) {
      i++;
      inverse_map.put(i, f);
      fieldmap.put(f,i);
    }
  }
  public PreparedStatement getPS () {
    return ps;
  }
  public int getGeneratedId () {
    return SQLUtils.getGeneratedId(ps);
  }
  public void readAttribs (Element e) {
    // Only fields named in the constructor are read, and attributes that decode to null leave any
    // earlier value in place.
    for (String k:fieldmap.keySet()) {
      String xx = XMLUtils.decodeAttrib(e, k);
      if (xx != null) {
        field2value.put(k,xx);
      }
    }
  }
  public Integer getInt (String fieldname) {
    String v = field2value.get(fieldname);
    // Parses the recorded text, so a value that is not a number throws NumberFormatException; an
    // unset field gives null.
    return v==null ? null : Integer.parseInt(v);
  }
  public Double getDouble (String fieldname) {
    String v = field2value.get(fieldname);
    return v==null ? null : Double.parseDouble(v);
  }
  public String getString (String fieldname) {
    return field2value.get(fieldname);
    
  }
  public void writeAttribs (Element e) {
    for (Map.Entry<String,String> kv:field2value.entrySet()) {
      XMLUtils.encodeAttrib(e, kv.getKey(), kv.getValue());
    }
  }
  public void close () throws SQLException {
    ps.close();
  }
  public boolean execute () throws SQLException {
    try {
      return ps.execute();
    } catch (SQLException e) {
      // Lists the named fields with no recorded value. Positional setters record nothing, so
      // fields set that way also appear here. The original exception is rethrown after logging.
      StringBuffer fields = new StringBuffer();
      for (String f:fieldmap.keySet()) {
        if (field2value.get(f) == null) {
          if (fields.length() > 0) {
            fields.append(", ");
          }
          fields.append(f);
        }
      }
      if (fields.length() > 0) {
        log.error("error while executing "+ps+"\nfollowing params are not set: "+fields.toString());
      }
      throw e;
    }
  }
  public ResultSet executeQuery () throws SQLException {
    return ps.executeQuery();
  }
  int n2i (String flname) {
    Integer i = fieldmap.get(flname);
    // An unknown name throws instead of setting some other position.
    if (i == null) {
      throw new RuntimeException("unknown fieldname: "+flname+" query: "+query+" fields: "+fieldmap);
    } else {
      return i.intValue();
    }
  }
  public void setInt (int pos,int val) {
    try {
      ps.setInt(pos, val);
    } catch (SQLException e) {
      ExceptionManager.handleSQLException (log,"while setting param: ("+inverse_map.get(pos)+":"+pos+") to "+val + " into query: "+query,e);
    }
  }
  public void setInt (String field,int val) {
    // The value is recorded before the statement check, so writeAttribs sees it even when no
    // statement was prepared.
    field2value.put(field,""+val);
    if (ps == null) {return;}
    setInt (n2i(field), val);
  }
  public int getIndexForField (String field) {
    return n2i(field);
  }
  public void setString (String field,String val) {
    field2value.put(field, val==null ? null :  ""+val);
    if (ps == null) {return;}
    setString (n2i(field),val);
    
  }
  void ex (SQLException e,int pos,String val) {
    ExceptionManager.handleSQLException (log,"while setting param: ("+inverse_map.get(pos)+":"+pos+") to "+val + " into query: "+query,e);
  }
  public void setString (int pos,String val) {
    try {
      if (val == null) {
        ps.setNull(pos, Types.CHAR);
      }
      ps.setString(pos, val);
    } catch (SQLException e) {
      ExceptionManager.handleSQLException (log,"while setting param: ("+inverse_map.get(pos)+":"+pos+") to "+val + " into query: "+query,e);
    }
  }
  public void setFloat (String field,float val) {
    field2value.put(field, ""+val);
    if (ps == null) {return;}
    setFloat(n2i(field),val);
  }
  public void setFloat (int pos,float val) {
    try {
      ps.setFloat(pos, val);
    } catch (SQLException e) {
      ex(e,pos,""+val);
    }
  }
  public void setDouble (String field,double val) {
    field2value.put(field, ""+val);
    if (ps == null) {return;}
    setDouble(n2i(field),val);
  }
  public void setDouble (int pos,double val) {
    try {
      ps.setDouble(pos, val);
    } catch (SQLException e) {
      ex(e,pos,""+val);
    }
  }
  @Override
  public String toString () {
    // Gives the statement's own text, or "null" when none was prepared.
    return ""+ps;
  }
}
