/*
 * Wraps one JDBC connection, either to a server given by host, port, database and credentials or
 * by a full URL, or to a local H2 file, and offers helpers that format SQL with String.format, run
 * it, and turn each SQLException into an FRuntimeException that carries the query text.
 * getConnection opens the server connection lazily and reopens it after an idle hour, so
 * statements prepared through the instance are stored with their SQL, and getStatement can rebuild
 * them on the newer connection. The nested DPreparedStatement binds parameters in order through a
 * running column counter and chains the calls. main runs a single query from the command line and
 * prints its rows.
 */
package lmu.utils;

import com.mysql.jdbc.Driver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

import lmu.utils.SimpleTypeConverter.SIMPLETYPE;
import lmu.utils.SimpleTypeConverter.SQLConverter;
import lmu.utils.db.AutoClosingResultSet;

public class DbConnection implements ConnectionGetter{
	/**
	 * When true, each connection that getConnection hands out is first probed with a statement,
	 * and a failed probe marks it for reopening on the next call.
	 */
	boolean force_connection_check=false;
	public void setForceConnectionCheck(boolean v) {
		force_connection_check=v;
	}
	/**
	 * Millisecond time of the latest getConnection call; 0 makes the next call reopen the
	 * connection.
	 */
	long last_connection_retrieved=0;
	String constr="";
	Connection sql=null;
	Logger log=LogConfig.getLogger();
	/**
	 * One hour in milliseconds: a server connection that no call has retrieved for this long is
	 * closed and opened again.
	 */
	static final long MAX_SQL_TIMEOUT=3600*1000;
	/**
	 * Maps each statement made by the instance prepareStatement to the SQL it was given, so
	 * getStatement can prepare it again; entries are only ever added.
	 */
	HashMap<PreparedStatement,String> stored_prep_statements=new HashMap<PreparedStatement,String>();
	public DbConnection(String host,String database,String user,String pw){
		this(host,DEFAULT_MYSQL_PORT,database,user,pw);
	}
	String dbname="";
	public String getDbName(){
		return dbname;
	}
	/**
	 * Returns the JDBC execute result: true when the statement produced a result set, false for an
	 * update count or no result.
	 */
	public static boolean exec(PreparedStatement ps){
		try {
			return ps.execute();
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while executing: %s",e,e.getMessage(),ps);
		}
	}
	/**
	 * Table creation is delegated to the definition with a new statement from the current
	 * connection; the prefix is passed through and also shown in the error text.
	 */
	public String create(DbDefinition ddef,String code_prefix){
		try {
			return ddef.create(code_prefix, getConnection().createStatement());
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while creating table: %s (prefix: %s)",e,e.getMessage(),ddef.getTableName(),code_prefix);
		}
	}
	public void exec(String querystring,Object...objs){
		execWithError(getConnection(),null,querystring,objs);
	}
	public static void exec(Connection con,String querystring,Object...objs){
		execWithError(con,null,querystring,objs);
	}
	/**
	 * Formats only when arguments are given, so a query holding a literal % runs unchanged without
	 * arguments, while with arguments each literal % must be written as %%. A non-null errorinfo
	 * goes into the exception message after a space.
	 */
	public static void execWithError(Connection con,String errorinfo,String querystring,Object...objs){
		String query=(objs.length==0)?querystring:String.format(querystring,objs);
		try {
			Statement stat=con.createStatement();
			stat.execute(query);
			stat.close();
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s %slast cmd was: %s",e,e.getMessage(),(errorinfo==null)?"":" "+errorinfo,query);
		}
	}
	public void execWithError(String errorinfo,String querystring,Object...objs){
		execWithError(getConnection(),errorinfo,querystring,objs);
	}
	public boolean tableExists(String tname){
		return doesTableExist(tname);
	}
	public ResultSet query(String querystring,Object...objs){
		return query(getConnection(),querystring,objs);
	}
	/**
	 * No row check is made; the result set comes back wrapped in AutoClosingResultSet with its
	 * cursor before the first row.
	 */
	public static ResultSet query(Connection con,String querystring,Object...objs){
		return queryWithError(con,querystring,false,null,objs);
	}
	/**
	 * Probes by selecting at most one row: an existing but empty table still gives a non-null
	 * result set and so true, while any exception, such as an unknown table, gives false.
	 */
	public boolean doesTableExist(String tname){
		try {
			ResultSet rs=query("select 1 from "+tname+" limit 1;");
			return null!=rs;
		} catch (Exception e) {
			return false;
		}
	}
	public ResultSet first(String querystring,Object...objs){
		return first(getConnection(),querystring,objs);
	}
	public static ResultSet first(Connection con,String querystring,Object...objs){
		// The query is formatted twice, once inside query to run it and once more for the error
		// text.
		return first(query(con,querystring,objs),(objs.length==0)?querystring:String.format(querystring, objs));
	}
	/**
	 * Moves to the first row and returns the same result set positioned there, or null when there
	 * are no rows, so callers must check for null before reading columns.
	 */
	public static ResultSet first(ResultSet rs, String info) {
		try {
			return (rs.first())?rs:null;
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while getting first record, info: %s",e,e.getMessage(),info);
		}
	}
	public static ResultSet first(PreparedStatement ps) {
		return first(query(ps),""+ps);
	}

	public static ResultSet query(PreparedStatement ps){
		try {
			return ps.executeQuery();
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while running query: %s",e,e.getMessage(),ps);
		}
	}
	/**
	 * Reads column idx of the first row through the type's SQLConverter, and returns null when
	 * there is no row; queryInt and queryDouble unbox this value, so their queries need at least
	 * one row.
	 */
	public Object queryObject(String query,int idx,SIMPLETYPE type){
		SQLConverter sql_converter=type.getSQLConverter();
		try {
			ResultSet rs=query(query);
			if (!rs.next())
				return null;
			return sql_converter.get(rs, idx);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while getting simple type : %s at pos: %s from query: %s",e,e.getMessage(),type,idx,query);
		}
	}
	/**
	 * Starts a chain whose counter binds this value to parameter 1.
	 */
	public static DPreparedStatement setString(PreparedStatement ps,String val){
		return new DPreparedStatement(ps).setString(val);
	}
	public static DPreparedStatement setBytes(PreparedStatement ps,int idx,byte[] val){
		try {
			if (null==val)
				ps.setNull(idx,java.sql.Types.BLOB);
			ps.setBytes(idx,val);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting binary data at idx %d to query: %s",e,e.getMessage(),idx,ps);
		}
		return new DPreparedStatement(ps);
	}
	public static DPreparedStatement setString(PreparedStatement ps,int idx,String val){
		try {
			if (null==val)
				ps.setNull(idx,java.sql.Types.CHAR);
			ps.setString(idx,val);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s",e,e.getMessage(),idx,val,ps);
		}
		return new DPreparedStatement(ps);
	}
	public static DPreparedStatement setInt(PreparedStatement ps,Integer val){
		return new DPreparedStatement(ps).setInt(val);
	}
	/**
	 * A null value becomes SQL NULL typed as INTEGER. Each static setter returns a new builder
	 * whose counter starts at 0, so after setInt(ps,3,5) a chained .setString("x") binds parameter
	 * 1, not 4.
	 */
	public static DPreparedStatement setInt(PreparedStatement ps,int idx,Integer val){
		try {
			if (null==val)
				ps.setNull(idx,java.sql.Types.INTEGER);
			else
				ps.setInt(idx,val);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s",e,e.getMessage(),idx,val,ps);
		}
		return new DPreparedStatement(ps);
	}
	public static DPreparedStatement setLong(PreparedStatement ps,long val){
		return new DPreparedStatement(ps).setLong(val);
	}
	/**
	 * Takes a primitive long, so unlike the other setters there is no null case.
	 */
	public static DPreparedStatement setLong(PreparedStatement ps,int idx,long val){
		try {
			ps.setLong(idx,val);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s",e,e.getMessage(),idx,val,ps);
		}
		return new DPreparedStatement(ps);
	}
	public static DPreparedStatement setDouble(PreparedStatement ps,Double val){
		return new DPreparedStatement(ps).setDouble(val);
	}
	public static DPreparedStatement setDouble(PreparedStatement ps,int idx,Double val){
		try {
			if (null==val)
				ps.setNull(idx,java.sql.Types.DOUBLE);
			else
				ps.setDouble(idx,val);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s",e,e.getMessage(),idx,val,ps);
		}
		return new DPreparedStatement(ps);
	}
	public static DPreparedStatement setFloat(PreparedStatement ps,Float val){
		return new DPreparedStatement(ps).setFloat(val);
	}
	public static DPreparedStatement setFloat(PreparedStatement ps,int idx,Float val){
		try {
			if (null==val)
				ps.setNull(idx,java.sql.Types.FLOAT);
			else
				ps.setDouble(idx,val.floatValue());
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s",e,e.getMessage(),idx,val,ps);
		}
		return new DPreparedStatement(ps);
	}

	public static DPreparedStatement setBoolean(PreparedStatement ps,int idx,Boolean val){
		try {
			if (null==val)
				ps.setNull(idx,java.sql.Types.BOOLEAN);
			else
				ps.setBoolean(idx,val);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s",e,e.getMessage(),idx,val,ps);
		}
		return new DPreparedStatement(ps);
	}
	
	/**
	 * Fluent wrapper over a PreparedStatement. The one-argument setters pre-increment colidx, and
	 * the setters with an index leave it alone; for example setString("a").setInt(5,x).setLong(7L)
	 * binds parameters 1, 5 and 2. Booleans can only be bound by explicit index.
	 */
	public static class DPreparedStatement{
		Logger log=LogConfig.getLogger();
		PreparedStatement ps;int colidx=0;
		DPreparedStatement(PreparedStatement ps){this.ps=ps;}
		public DPreparedStatement setLong(long i){return setLong(++colidx,i);}
		public DPreparedStatement setLong(int idx,long i){DbConnection.setLong(ps, idx, i);return this;}
		public DPreparedStatement setInt(Integer i){return setInt(++colidx,i);}
		public DPreparedStatement setInt(int idx,Integer i){
			DbConnection.setInt(ps, idx, i);return this;
		}
		public DPreparedStatement setBytes(byte[] v) {return setBytes(++colidx,v);}
		public DPreparedStatement setBytes(int idx, byte[] bs) {DbConnection.setBytes(ps, idx, bs);return this;}
		public DPreparedStatement setString(String s){return setString(++colidx,s);}
		public DPreparedStatement setString(int idx,String s){DbConnection.setString(ps, idx, s);return this;}
		public DPreparedStatement setFloat(Float v) {return setFloat(++colidx,v);}
		public DPreparedStatement setFloat(int idx,Float v) {DbConnection.setFloat(ps, idx, v);return this;}
		public DPreparedStatement setDouble(Double v) {return setDouble(++colidx,v);}
		public DPreparedStatement setDouble(int idx,Double v) {DbConnection.setDouble(ps, idx, v);return this;}
		public DPreparedStatement setBoolean(int idx,Boolean v) {DbConnection.setBoolean(ps, idx, v);return this;}
		public ResultSet first(){return DbConnection.first(ps);}
		public ResultSet query(){return DbConnection.query(ps);}
		/**
		 * Runs the query twice, once to test for a row and again to read column 1 as an int; null
		 * means there was no row.
		 */
		public Integer checkIndex(){
			if (isEmpty())
				return null;
			return queryInt();
		}
		public int queryInt(){
			try {
				ResultSet rs=first();
				return rs.getInt(1);
			} catch (SQLException e) {
				throw new FRuntimeException("sql error: %s while querying first int ps: %s",e,e.getMessage(),ps);
			}
		}
		public String queryString(){
			try {
				ResultSet rs=first();
				return rs.getString(1);
			} catch (SQLException e) {
				throw new FRuntimeException("sql error: %s while querying first string ps: %s",e,e.getMessage(),ps);
			}
		}
		public boolean isEmpty() {
			return DbConnection.isEmpty(ps);
		}
		public boolean exec() {
			return DbConnection.exec(ps);
		}
		public DPreparedStatement addBatch() {
			try {
				ps.addBatch();
				return this;
			} catch (SQLException e) {
				throw new FRuntimeException("sql error: %s while adding batch, ps: %s",e,e.getMessage(),ps);
			}
		}
		public DPreparedStatement executeBatch() {
			try {
				ps.executeBatch();
				return this;
			} catch (SQLException e) {
				throw new FRuntimeException("sql error: %s while executing batch, ps: %s",e,e.getMessage(),ps);
			}
		}
		/**
		 * Executes and then reads the first generated key, which relies on the statement having
		 * been prepared with RETURN_GENERATED_KEYS, as the static prepareStatement always
		 * requests.
		 */
		public int generateKey() {
			exec();
			return getGeneratedKey(ps);
		}
		public PreparedStatement getPreparedStatement() {
			return ps;
		}
	}
	/**
	 * Prepares the statement on the current connection with generated keys requested, executes it,
	 * and returns column 1 of the first key row.
	 */
	public int getGeneratedKey(String querystring) {
		try {
			PreparedStatement ps = getConnection().prepareStatement(querystring,Statement.RETURN_GENERATED_KEYS);
			ps.execute();
			return getGeneratedKey(ps);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while inserting new entry with: %s",e,e.getMessage(),querystring);
		}
	}
	/**
	 * Throws when the statement produced no generated key row, rather than returning a marker
	 * value.
	 */
	public static int getGeneratedKey(PreparedStatement ps) {
		try {
			ResultSet rs = ps.getGeneratedKeys();
			
		    if (rs.first()) 
		    	return rs.getInt(1);
		    throw new FRuntimeException("no generated db key after executing %s",ps);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while retreiving generated keys from: %s",e,e.getMessage(),ps);
		}
	}
	/**
	 * Formats once here and passes no arguments on, so the text is not formatted a second time;
	 * the query then runs twice, first for emptiness and then for the int in column 1.
	 */
	public Integer checkIndex(String querystring,Object... objs) {
		querystring=(objs.length==0)?querystring:String.format(querystring,objs);
		if (isEmpty(querystring))
			return null;
		return queryInt(querystring);
	}
	/**
	 * Runs the statement and tries to move to the first row; true means the result has no rows.
	 */
	public static boolean isEmpty(PreparedStatement qps){
		try {
			return !query(qps).first();
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while checking if empty query: %s",e,e.getMessage(),qps);
		}
	}
	public boolean isEmpty(String querystring,Object...objs){
		try {
			return !query(querystring,objs).first();
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while checking if empty query: %s",e,e.getMessage(),querystring);
		}
	}	
	public int queryInt(String querystring){
		return queryInt(querystring,1);
	}
	public int queryInt(String querystring,int pos){
		return (Integer)queryObject(querystring,pos,SIMPLETYPE.INT);
	}
	public double queryDouble(String querystring){
		return queryDouble(querystring,1);
	}
	public double queryDouble(String querystring,int pos){
		return (Double)queryObject(querystring,pos,SIMPLETYPE.DOUBLE);
	}
	public Boolean queryBoolean(String querystring){
		return queryBoolean(querystring,1);
	}
	public Boolean queryBoolean(String querystring,int pos){
		return (Boolean)queryObject(querystring,pos,SIMPLETYPE.BOOLEAN);
	}
	public String queryString(String querystring){
		return queryString(querystring,1);
	}
	public String queryString(String querystring,int pos){
		return (String)queryObject(querystring,pos,SIMPLETYPE.STRING);
	}
	public ResultSet queryWithError(String querystring,boolean one_entry_expected,String errorstring,Object...objs) {
		return queryWithError(getConnection(),querystring,one_entry_expected,errorstring,objs);
	}
	/**
	 * When one_entry_expected is set, the cursor moves to the first row and a plain
	 * RuntimeException built from errorstring and the same objs is thrown if there is no row. On
	 * success the cursor stays on that row, so the caller reads it without calling next; without
	 * the flag the cursor is still before the first row.
	 */
	public static ResultSet queryWithError(Connection con,String querystring,boolean one_entry_expected,String errorstring,Object...objs) {
		querystring=(objs.length==0)?querystring:String.format(querystring, objs);
		try {
			ResultSet rs=new AutoClosingResultSet(con.createStatement().executeQuery(querystring));
			if (one_entry_expected)
				if (!rs.next())
					throw new RuntimeException(String.format(errorstring,objs));
			return rs;
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while executing query: %s",e,e.getMessage(),querystring);
		}
	}
	/**
	 * The statement comes back unchanged while it still belongs to the current connection, or when
	 * it was not made by this instance's prepareStatement. Otherwise it is closed, with errors
	 * ignored, and its stored SQL is prepared on the current connection; the new statement is
	 * stored as well, so it can be rebuilt again after a later reconnect. Calling getConnection
	 * here can itself reopen the connection.
	 */
	public PreparedStatement getStatement(PreparedStatement stmt){
		Connection c=getConnection();
		try {
			if (c==stmt.getConnection())
				return stmt;
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while checking connection for prepared statement: %s",e,e.getMessage(),stmt);
		}
		String query=stored_prep_statements.get(stmt);
		if (query==null)
			return stmt;
		try {
			stmt.close();
		} catch (Exception e) {	}
		log.debug(new Date()+" will recreate statement: "+query);
		return prepareStatement(query);
	};
	/**
	 * Always asks for generated keys so that any statement prepared here works with generateKey
	 * and getGeneratedKey.
	 */
	public static PreparedStatement prepareStatement(Connection con,String querystring,Object...objs){
		String query=(objs.length==0)?querystring:String.format(querystring,objs);
		try {
			return con.prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while prepareing statement: %s",e,e.getMessage(),query);
		}
	}
	/**
	 * Records the statement with its SQL so that getStatement can rebuild it after a reconnect.
	 */
	public PreparedStatement prepareStatement(String querystring,Object...objs){
		PreparedStatement ps=prepareStatement(getConnection(),querystring,objs);
		stored_prep_statements.put(ps,querystring);
		return ps;
	}
	static int DEFAULT_MYSQL_PORT=3306;
	static String DEFAULT_TYPE="mysql";
	static String DEFAULT_PARAMS="";
	/**
	 * The server settings are kept so that clone and resetDB can build the URL again.
	 */
	int port;String host,database,user,pw,dbtype,params;
	
	public DbConnection(String host,int port,String database,String user,String pw){
		this(host,port,database,user,pw,DEFAULT_TYPE,DEFAULT_PARAMS,null);
	}
	public DbConnection(String host,int port,String database,String user,String pw,String dbtype,String params,String constr){
		this.host=host;
		this.port=port;
		this.database=database;
		this.user=user;
		this.pw=pw;
		this.dbtype=dbtype;
		this.params=params;
		reinit(constr);
	}
	/**
	 * With a null constr, the URL is built from the stored fields, and params is appended right
	 * after the fixed parameters, so extra parameters must begin with "&", as in "&useSSL=false";
	 * the default adds nothing. Only the URL is set here, and no connection is opened.
	 */
	void reinit(String constr){
		// first() and isEmpty() scroll back, which Connector/J 8 allows only with this flag
		if (constr!=null && constr.startsWith("jdbc:mysql:") && !constr.contains("scrollTolerantForwardOnly"))
			constr+=(constr.contains("?")?"&":"?")+"scrollTolerantForwardOnly=true";
		this.constr=(constr!=null)?constr:(String.format("jdbc:%s://%s:%d/%s?user=%s&password=%s&scrollTolerantForwardOnly=true%s",dbtype,host,port,database,user,pw,params));
        try {
			// Loading the class registers the MySQL driver with DriverManager; any failure here is
			// rethrown unchecked.
			Class.forName("com.mysql.jdbc.Driver");
			new com.mysql.jdbc.Driver();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
        String[] ss=this.constr.split("/");
        this.dbname=ss[ss.length-1].split("\\?")[0];
        // the password is masked before the url goes to the log
        log.debug("url: %s dbname: %s\n",this.constr.replaceAll("password=[^&]*","password=***"),this.dbname);
	}

	/**
	 * Rebuilds the URL from the stored fields with the new database name; a connection that is
	 * already open stays in use until getConnection next reopens it.
	 */
	public DbConnection resetDB(String db) {
		this.database = db;
		reinit(null);
		return this;
	}
	File h2file=null; 
	public DbConnection(File fname) {
		this(fname,false);
	}
		
	/**
	 * Opens the H2 file at once, read-only unless changes_allowed is set, with file locking turned
	 * off. For such an instance getConnection always returns this one connection and skips the
	 * timeout and probe handling.
	 */
	public DbConnection(File fname,boolean changes_allowed) {
		h2file=fname;
        try {
        	Class.forName("org.h2.Driver");
        	if (changes_allowed)
        		sql= DriverManager.getConnection("jdbc:h2:"+h2file.getAbsolutePath()+";ACCESS_MODE_DATA=rw;FILE_LOCK=NO", "", "");
        	else
        		sql= DriverManager.getConnection("jdbc:h2:"+h2file.getAbsolutePath()+";ACCESS_MODE_DATA=r;FILE_LOCK=NO", "", "");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("h2 driver not found, jar there?");
		} catch (SQLException e) {
			throw new FRuntimeException("error; %s while initing h2 driver from file: %s",e,e.getMessage(),fname.getName());
		}
	}
	/**
	 * This constructor leaves host, port and credentials unset, so only the URL describes the
	 * target.
	 */
	public DbConnection(String constr){
		reinit(constr);
	}
	/**
	 * The copy gets its own connection, opened lazily from the same settings and URL; the H2 file
	 * and the stored statements are not carried over.
	 */
	public DbConnection clone(){
		return new DbConnection(host,port,database,user,pw,dbtype,params,constr);
	}
	public void setErrorState() {
		last_connection_retrieved=0;
	}
	/**
	 * The probe runs only when forced. A failed probe still returns the same connection but sets
	 * the stamp to 0, so the next getConnection opens a new connection.
	 */
	Connection check(Connection con){
		if (force_connection_check==false)
			return con;
		try {
			con.createStatement().execute("show tables;");
		} catch (SQLException e) {
			setErrorState();
		}
		return con;
	}
	/**
	 * The stamp is renewed on every call, so only an idle hour triggers a reopen: calls at 0 and
	 * at 30 minutes share one connection, and a call 60 minutes after the second opens a new one.
	 * Any failure to open is rethrown as an unchecked RuntimeException.
	 */
	public Connection getConnection() {
		if (h2file!=null)
			return sql;
		try {
			long curtime=new Date().getTime();
			if (sql==null||curtime>=last_connection_retrieved+MAX_SQL_TIMEOUT){
				// Errors while closing the stale connection are ignored so that reopening can go
				// ahead.
				if (sql!=null) try {sql.close();} catch (Exception e) {}
				log.debug("will open: "+constr.replaceAll("password=[^&]*","password=***"));
				sql = DriverManager.getConnection(constr);
				last_connection_retrieved=curtime;
				return check(sql);
			}
			last_connection_retrieved=curtime;
			return check(sql);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Needs either url, or both db and user; host defaults to localhost, port to 3306 and password
	 * to empty. Each row of the query result is printed through SQLUtils.showResults.
	 */
	public static void main(String[] args) throws SQLException {
        SimpleOptionParser sop=new SimpleOptionParser("url","db","host","port","user","password","query");
        sop.setOptional("url","db","host","port","user","password");
        sop.setInt("port");
        sop.setRequiredSubParamSets(ObjectGetter.toArray("url"),ObjectGetter.toArray("db","user"));
        if (!OptionParser.parseParams(args, true, false, true, sop))
			return;
        DbConnection dbc=null;
        if (sop.isOptionSet("url"))
        	dbc=new DbConnection(sop.getValue("url"));
        else
          	dbc=new DbConnection(sop.getOptionalValue("host","localhost"),sop.getOptionalInt("port", DEFAULT_MYSQL_PORT),sop.getValue("db"),sop.getValue("user"),sop.getOptionalValue("password",""));
        Connection con=dbc.getConnection();

        String querystr=sop.getValue("query");
        Statement stat=con.createStatement();
        ResultSet rs=stat.executeQuery(querystr);
        while (rs.next()){
             System.out.println(SQLUtils.showResults(rs));
        }
        
    }	
	
}
