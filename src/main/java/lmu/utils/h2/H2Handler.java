/*
 * Holds one JDBC connection to an H2 database file and switches it between read-only and
 * read-write data access by opening a new connection with different URL parameters.
 * in_writing_mode records which kind was opened last. The constructor loads the driver and opens a
 * connection unless lazy is set, in which case con stays null until a reopen method is called.
 * main runs each line of standard input as a query and prints the rows.
 */
package lmu.utils.h2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import lmu.utils.DbConnection;
import lmu.utils.FRuntimeException;
import lmu.utils.SQLUtils;

public class H2Handler {

    File db;
    Connection con;
    boolean in_writing_mode = false;

    public boolean isWriting(){return in_writing_mode;}

    public H2Handler(File _db){
	this(_db, false, false);  // init for reading
    }

    /**
     * With lazy set, con stays null, and callers must call reopenForRead or reopenForWrite before
     * using it.
     */
    public H2Handler(File _db, boolean writing, boolean lazy)
    {
	db = _db;
	try{
	    Class.forName("org.h2.Driver");
	    if(lazy) return;
	    if(writing)
		reopenForWrite();
	    else
		reopenForRead();
	}
	catch(ClassNotFoundException e){
	    throw new RuntimeException("h2 driver not found, jar there?");
	}
    }

    /**
     * The URL is "jdbc:h2:" plus the absolute path plus the parameters, so /data/x gives
     * "jdbc:h2:/data/x;ACCESS_MODE_DATA=r;FILE_LOCK=NO", opened with an empty user and password.
     */
    public void reopenForRead(){
	try{
	    String h2_file = db.getAbsolutePath();
	    String h2_params = ";ACCESS_MODE_DATA=r;FILE_LOCK=NO";
	    String connstr = "jdbc:h2:" + h2_file + h2_params;
	    con = DriverManager.getConnection(connstr,"","") ;
	    in_writing_mode = false;
	}
	catch(SQLException e){
	    throw new FRuntimeException("error; %s while initing h2 driver from file: %s", e, e.getMessage(), db.getName());
	}
    }

    public void reopenForWrite(){
	try{
	    String h2_file = db.getAbsolutePath() ;
	    String h2_params = ";ACCESS_MODE_DATA=rw;FILE_LOCK=NO";
	    String connstr = "jdbc:h2:" + h2_file + h2_params;
	    // Closes the previous connection before replacing it, so statements prepared on it cannot
	    // be used afterwards.
	    if(con != null) con.close();
	    con = DriverManager.getConnection(connstr,"","") ;
	    in_writing_mode = true;
	}
	catch(SQLException e){
	    throw new FRuntimeException("error; %s while initing h2 driver from file: %s", e, e.getMessage(), db.getName());
	}
    }

    /**
     * args[0] names the database file, which is opened in read mode. Queries are read until end of
     * input, and each row is printed after its 1-based number.
     */
    public static void main(String[] args) throws java.io.IOException, SQLException{
	H2Handler h2h = new H2Handler(new File(args[0]));

	BufferedReader stdinbr = new BufferedReader(new InputStreamReader(System.in));
	String query = null;
	while ( null != ( query = stdinbr.readLine())){
	    ResultSet rs = DbConnection.query(h2h.con, query);
	    int row_nb = 0;
	    while(rs.next()){
		System.out.printf("row: %d\n", ++row_nb);
		System.out.println( SQLUtils.showResults(rs));
	    }
	}
    }

    public Connection getCon(){return con;}
}
