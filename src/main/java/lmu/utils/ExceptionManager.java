/*
 * Turns throwables, stack frames and result-set rows into strings for logging, and throws
 * unchecked exceptions whose message starts with the caller's file and line. Several methods build
 * a throwaway RuntimeException only to read the current stack and pick a frame by index: frame 0
 * is the method itself and frame 1 is whoever called it. handleSQLException logs an error to two
 * loggers and then always rethrows it unchecked.
 */
package lmu.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ExceptionManager {


	/** Writes the stack trace of the given throwable into a string.
	 * @param t
	 * @return stack trace
	 */
	public static String getStackTrace(Throwable t) {
		// The trace is printed into an in-memory buffer and returned as a string in the platform
		// default charset; getString below works the same way.
		ByteArrayOutputStream os= new ByteArrayOutputStream();
		PrintStream s = new PrintStream(os);
		t.printStackTrace(s);
		return os.toString();
	}
	
	/** logs the sql exception to the given and the sql logger, then rethrows it as a runtime exception */
	public static void handleSQLException(Logger log, String msg, SQLException err) {
		// The error goes first to the given logger, then to the SQL logger, and the method never
		// returns normally.
		log(log, err);
		log(LogConfig.getSQLLogger(), err);
		throw new RuntimeException(msg, err);
	}
	
	public static String getCallerInfo(int elementNum) {
		StackTraceElement[] t = new RuntimeException("caller stack").getStackTrace();
		String[] sp = t[elementNum].getClassName().split("\\.");
		return sp[sp.length-1] + ":" + t[elementNum].getLineNumber();
	}

	public static String logCallerStack() {
		return getCallerStack();
	}

	public static String getCallerStack() {
		StackTraceElement[] t = new RuntimeException("caller stack").getStackTrace();
		StringBuffer str = new StringBuffer();
		// Starting at 1 drops getCallerStack's own frame; through logCallerStack, that wrapper's
		// frame stays in the output.
		for (int i=1; i<t.length; i++) {
			str.append("\t" + t[i]);
			str.append('\n');
		}

		return str.toString();
	}

	/** to be used in debug calls when a line number is wanted. */
	public static String info() {
		// get the parent entry in the stack trace 
		StackTraceElement[] t = new RuntimeException("caller stack").getStackTrace();
		return t[1].getFileName() + ":"+t[1].getLineNumber();
	}
	
	public static int ln() {
		return getLineNo();
	}

	public static int getLineNo() {
		// Frame 1 is the method that called getLineNo directly, which is ln when reached through
		// it.
		return new RuntimeException("caller stack").getStackTrace()[1].getLineNumber();
	}

	public static String getString(Throwable err) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream s = new PrintStream(os);
		err.printStackTrace(s);
		return os.toString();
	}

	public static void log(Logger logger, Throwable err) {
		logger.error(getString(err));
	}

	public static void throwRuntimeException(String msg, Object... args) {
		// The arguments go on as one array with no cause, so the overload below formats them.
		throwRuntimeException(msg, args, null);
	}

	public static void throwRuntimeException( String msg, Object[] args, Exception ex) {
		throwRuntimeException(String.format(msg, args), ex);
	}

	public static void throwRuntimeException(String msg) {
		throwRuntimeException(msg, (Exception) null);
	}

	public static void throwRuntimeException(String msg, Exception ex) {
		RuntimeException tmpEx = new RuntimeException("caller stack");		
		// With a cause, the direct caller (frame 1) is named; without one, frame 2 is used, which
		// for the one-argument overload is that overload's caller.
		int index = ex == null ? 2 : 1;

		StackTraceElement[] t = tmpEx.getStackTrace();		
		// prefix the message with the caller's file:linenumber
		String info = t[index].getFileName() + ":"+t[index].getLineNumber();
		// The result reads like "Foo.java:42" then a newline and msg, keeping any cause attached.
		if (ex == null)
			throw new RuntimeException(info + '\n' + msg);
		else
			throw new RuntimeException(info + '\n' + msg, ex);
	}
	
	/**
	 * Reads the row the cursor is on now, with 1-based columns, as "\tname => value" lines; an SQL
	 * error comes back as text instead of being thrown.
	 */
	public static String getResultSetInfo(ResultSet rset) {
		try {
			StringBuffer str = new StringBuffer();
			ResultSetMetaData meta = rset.getMetaData();
			for (int i=1; i<= meta.getColumnCount(); ++i) {
				str.append('\t');
				str.append(meta.getColumnName(i));
				str.append(" => ");
				str.append(rset.getString(i));
				str.append('\n');
			}
			
			return str.toString();
		} catch (SQLException ex) {			
			return "error while getting info about resultset: " + ex.getMessage();
		}
	}
}
