/*
 * Keeps a mapping from names to (fp, length) pairs in an H2 table called lookup, on top of the
 * connection handling in H2Handler. The constructor probes the table, and if the probe fails it
 * switches to write mode, creates the table and an index on name, and returns to read mode.
 * addLookup moves the connection to write mode on first use. It re-prepares the lookup statement
 * at that point because reopening replaces the connection that statements are bound to. getFP and
 * getEntries read through whatever connection is current.
 */
package lmu.utils.h2;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lmu.utils.DbConnection;
import lmu.utils.FRuntimeException;
import lmu.utils.Pair;
import lmu.utils.SQLUtils;

public class H2FileLookup extends H2Handler {

    public H2FileLookup(File db){
	this(db, false);  // init for reading
    }

    public H2FileLookup(File db, boolean writing){
	this(db, false, true);  // init for reading
    }


    public H2FileLookup(File db, boolean writing, boolean lazy)
    {
	super(db, writing, lazy);
	try{
	    // Any exception from this probe leads to table creation; "if not exists" leaves an
	    // existing table untouched.
	    DbConnection.query(con, "select 1 from lookup limit 1;");
	}
	catch(Exception e){
	    reopenForWrite();
	    DbConnection.exec(con, "create table if not exists lookup (name char(4096), fp bigint, length int);");
	    DbConnection.exec(con, "create index on lookup(name);");
	    reopenForRead();
	}
	// Bound to the current connection, so it must be prepared again whenever con is replaced.
	getPS = DbConnection.prepareStatement(con, "select fp, length from lookup where name=?;");
    }

    PreparedStatement insertPS = null;
    /**
     * Rows are inserted without any duplicate check, so one name can have several rows.
     */
    public void addLookup( String name, long fp, int length){
	if(! isWriting()){
	    reopenForWrite();
	    // reopenForWrite closed the old connection, which invalidates the statement prepared on
	    // it.
	    getPS = DbConnection.prepareStatement(con, "select fp, length from lookup where name=?;");
	}
	try{
	    // Prepared once, after the switch to write mode, and reused for later inserts on the same
	    // connection.
	    if(insertPS == null)
		insertPS = DbConnection.prepareStatement(con, "insert into lookup (name, fp, length) values (?, ?, ?);");
	    insertPS.setString(1, name);
	    insertPS.setLong(2, fp);
	    insertPS.setInt(3, length);
	    insertPS.execute();
	}
	catch(SQLException e){
	    throw new FRuntimeException("error: %s while inserting %s:%s into  h2 file: %s", e, e.getMessage(), name, fp, db.getName());
	}
    }

    /**
     * Expects the text form of a row value such as "(123, 45)" (H2 2 writes "ROW (123, 45)"): the
     * part after "(" up to the comma is fp, and the part after ", " up to the closing bracket is length.
     */
    static Pair<Long,Integer> parseFPL(String fpl){
	// Example: for "(123, 45)", pos is 4, so fp comes from substring(1,4) = "123" and length from
	// substring(6,8) = "45".
	int pos = fpl.indexOf(',');
	return Pair.create(Long.parseLong(  fpl.substring(fpl.indexOf('(')+1,pos))  ,
			   Integer.parseInt(fpl.substring(pos+2, fpl.length()-1)));
    }

    public Iterator<Pair<Long,Integer>> getEntries(){
	// distinct over the row value yields each (fp, length) pair once, read back as its text form
	// and split by parseFPL.
	ResultSet rs = DbConnection.query(con, "select distinct(fp, length) from lookup;");
	return SQLUtils.transform(rs, (r)-> {
		return parseFPL(r.getString(1));
	    }
	    );
    }

    PreparedStatement getPS = null;
    /**
     * Returns the first matching row, or null when the name is absent.
     */
    public Pair<Long,Integer>  getFP(String name){
	try{
	    getPS.setString(1, name);
	    ResultSet rs = getPS.executeQuery();
	    if(! rs.first())return null;
	    return Pair.create(rs.getLong(1), rs.getInt(2));
	}
	catch(SQLException e){
	    throw new FRuntimeException("error: %s while getting fp for key %s  from  h2 file: %s", e, e.getMessage(), name, db.getName());
	}
    }



}
