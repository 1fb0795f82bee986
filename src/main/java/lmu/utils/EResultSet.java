/*
 * Reads typed column values from a JDBC ResultSet and returns Java null for SQL NULL, instead of
 * the zero that primitive getters give. The plain getters pass SQLException on. The NOE variants
 * route the same reads through check, which rethrows the exception unchecked with the column name
 * or index. first and gotResult accept a null result set.
 */
package lmu.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class EResultSet {
  ResultSet rs; // like decorator

  public EResultSet(ResultSet rs) {
    this.rs = rs;
  }
  public boolean gotResult(){
    return rs!=null;
  }
  /**primitive does not like null*/
  public Double getDouble (String cn) throws SQLException {
    // getDouble returns 0 for SQL NULL, so wasNull must be checked right after that read: a NULL
    // column gives null, a stored 0 gives 0.0.
    double ret =  rs.getDouble(cn);
    return rs.wasNull() ?  null :  new Double(ret);
  }
  /**primitive does not like null*/
  public Double getDouble (int cn) throws SQLException {
    double ret =  rs.getDouble(cn);
    return rs.wasNull() ?  null :  new Double(ret);
  }

  public boolean first () {
    try {
      // A missing result set gives false; a cursor that cannot move to first throws.
      return rs == null ? false :  rs.first();
    } catch (SQLException e) {
      throw new FRuntimeException("sql error: %s while moving to the first row", e, e.getMessage());
    }
  }
  /**primitive does not like null*/
  public Float getFloat (String cn) throws SQLException {
    Float ret =  rs.getFloat(cn);
    return rs.wasNull() ?  null :  new Float(ret);
  }
  /**primitive does not like null*/
  public Float getFloat (int cn) throws SQLException {
    Float ret =  rs.getFloat(cn);
    return rs.wasNull() ?  null :  new Float(ret);
  }
  /**primitive does not like null*/
  public Integer getInteger (String cn) throws SQLException {
    // Any exception, including an unknown column name, gives null here, so getIntegerNOE(String)
    // returns null in those cases instead of throwing.
    try {
      Integer ret =  rs.getInt(cn);
      return rs.wasNull() ?  null :  new Integer(ret);
    } catch (Exception e) {
      return null;
    }
  }
  /**primitive does not like null*/
  public Integer getInteger (int cn) throws SQLException {
    Integer ret =  rs.getInt(cn);
    return rs.wasNull() ?  null :  new Integer(ret);
  }
  /**primitive does not like null*/
  public Long getLong (String cn) throws SQLException {
    Long ret =  rs.getLong(cn);
    return rs.wasNull() ?  null :  new Long(ret);
  }
  /**primitive does not like null*/
  public Long getLong (int cn) throws SQLException {
    Long ret =  rs.getLong(cn);
    return rs.wasNull() ?  null :  new Long(ret);
  }
  /**
   * Separate interfaces for name and index let lambdas such as l -> getDouble(l) bind to the
   * matching overload of check.
   */
  interface SQLGetterS <A> {
    public A get (String cn) throws SQLException;
  }
  interface SQLGetterI<A> {
    public A get (int ci) throws SQLException;
  }
  public static <A> A check (String cn,SQLGetterS<A> v) {
    try {
      return v.get(cn);
    } catch (SQLException e) {
      throw new FRuntimeException ("sql error: %s while getting %s from result set",e,e.getMessage(),cn);
    }
  }
  public static <A> A check (int cn,SQLGetterI<A> v) {
    try {
      return v.get(cn);
    } catch (SQLException e) {
      throw new FRuntimeException ("sql error: %s while getting %s from result set",e,e.getMessage(),cn);
    }
  }
  /**non optionals*/
  public Double getDoubleNOE (String cn)   {
    return check(cn, l-> getDouble(l));
  }
  /**non optionals*/
  public Double getDoubleNOE (int cn)   {
    return check(cn, l-> getDouble(l));
  }
  /**non optionals*/
  public Float getFloatNOE (String cn) {
    return check(cn,l -> getFloat(cn));
  }
  /**non optionals*/
  public Float getFloatNOE (int cn) {
    return check(cn, l-> getFloat(l));
  }
  /**non optionals*/
  public Integer getIntegerNOE (String cn)  {
    return check(cn, l-> getInteger(l));
  }
  /**non optionals*/
  public Integer getIntegerNOE (int cn) {
    return check(cn, l-> getInteger(l));
  }
  /**non optionals*/
  public Long getLongNOE (String cn) {
    return check(cn, l-> getLong(l));
  }
  /**non optionals*/
  public Long getLongNOE (int cn) {
    return check(cn, l-> getLong(l));
  }
  public String  getStringNOE(String cn) {
    return check(cn, l-> rs.getString(l));
  }
  public String  getStringNOE (int cn) {
    return check(cn, l-> rs.getString(l));
  }
  public Boolean getBooleanNOE (String cn){
    // getBoolean gives false for SQL NULL, and no wasNull check is made, so a NULL column reads as
    // false.
    return check(cn, l-> rs.getBoolean(l));
  }
  public Boolean getBooleanNOE (int cn) {
    return check(cn, l-> rs.getBoolean(l));
  }
  public String getInfo () {
    return SQLUtils.showResults(rs);
  }
}
