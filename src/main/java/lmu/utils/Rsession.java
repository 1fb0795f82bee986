package lmu.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * one long-running R process (R --vanilla --slave) driven through its stdin/stdout.
 * <p>
 * Every command is written to a temporary .R file and run with source(.., print.eval=TRUE) inside
 * tryCatch, followed by a sentinel line; what R printed up to the sentinel is the result. An R
 * error is caught in R and returned as a line starting with {@link #ERROR_MARK}, so the session
 * goes on.
 * <p>
 * In command-file mode (useCommandFile) commands sent with toFile=true are appended to commandFile
 * and run together by {@link #executeCommandFile()}.
 */
public class Rsession {

	/** timeout in milliseconds for executeCommandFile, -1 = no limit; shared by all sessions */
	public static long default_timeout = -1;

	/** start of the line that reports an R error in the returned output */
	public static final String ERROR_MARK = "RSESSION_ERROR:";

	/** the R executable */
	static String R_BINARY = "R";

	/**
	 * checked, so callers of executeCommandFile must handle a run that R did not finish; runNow
	 * turns it into a RuntimeException.
	 */
	public static class TimeoutException extends Exception {
		private static final long serialVersionUID = 1L;

		public TimeoutException(String msg) {
			super(msg);
		}
	}

	/** true: commands sent with toFile=true are appended to commandFile instead of run now */
	boolean useCommandFile = false;
	/**
	 * null until setUseCommandFile(true); clearCommandFile and executeCommandFile then do nothing.
	 */
	File commandFile = null;

	boolean recordCommands = false;
	/**
	 * filled only while recordCommands is set; it also gets the commands that go to the command
	 * file.
	 */
	Vector<String> commandBuffer = new Vector<String>();

	Process process = null;
	PrintWriter toR = null;
	/** lines read from R's stdout; END_OF_STREAM marks the end */
	LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	/**
	 * built with new String so it is a distinct instance compared with ==; an R line with the same
	 * text is not taken as the end.
	 */
	static final String END_OF_STREAM = new String("<<R process ended>>");
	File workdir = null;
	File cmdTmp = null;
	/**
	 * part of each sentinel, so every command waits for its own end line.
	 */
	int commandCounter = 0;
	Logger log = LogConfig.getLogger();

	public Rsession() {
		start();
	}

	/**
	 * starts R in a fresh temporary working directory (so devices opened without a file name do
	 * not write into the current directory) and sets up the error handling.
	 */
	void start() {
		try {
			workdir = java.nio.file.Files.createTempDirectory("rsession").toFile();
			cmdTmp = new File(workdir, "cmd.R");
			// for sessions never destroyed (tools ending with System.exit)
			workdir.deleteOnExit();
			cmdTmp.deleteOnExit();
			ProcessBuilder pb = new ProcessBuilder(R_BINARY, "--vanilla", "--slave");
			pb.directory(workdir);
			process = pb.start();
		} catch (IOException e) {
			throw new RuntimeException("unable to start R (" + R_BINARY + "): " + e.getMessage(), e);
		}
		// a new queue for each process, so the reader thread of a killed R cannot put stale lines
		// or END_OF_STREAM into the new session.
		final LinkedBlockingQueue<String> queue = lines = new LinkedBlockingQueue<String>();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try {
				String line;
				while ((line = out.readLine()) != null) {
					// adds to the local queue, not the field, which start replaces on a restart.
					queue.add(line);
				}
			} catch (IOException e) {
				// stream closed by destroy
			}
			// added both on normal end and on a read error, so a waiting take always returns.
			queue.add(END_OF_STREAM);
		}, "Rsession-stdout");
		// daemon threads do not keep the JVM alive when a session is never destroyed.
		reader.setDaemon(true);
		reader.start();
		final BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
		Thread errReader = new Thread(() -> {
			try {
				String line;
				while ((line = err.readLine()) != null) {
					log.debug("R: " + line);
				}
			} catch (IOException e) {
				// stream closed by destroy
			}
		}, "Rsession-stderr");
		errReader.setDaemon(true);
		errReader.start();
		// autoflush sends each println at once; without it runSource would wait for output of a
		// command R never got.
		toR = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
		// digits=15 keeps printed numbers close to full double precision for getDoubleResult;
		// warn=1 reports warnings at once instead of after the command.
		runNow("options(digits=15); options(warn=1)", -1);
	}

	public void setUseCommandFile(boolean use) {
		useCommandFile = use;
		if (use && commandFile == null) {
			commandFile = FileUtils.createTmpFile(null, "rcommands", ".R");
		}
	}

	public void clearCommandFile() {
		if (commandFile == null) {
			return;
		}
		try {
			// opening with append=false truncates the file to empty.
			new FileWriter(commandFile, StandardCharsets.UTF_8, false).close();
		} catch (IOException e) {
			throw new RuntimeException("unable to clear R command file " + commandFile, e);
		}
	}

	/**
	 * runs all commands appended to the command file in this session.
	 *
	 * @throws TimeoutException if R does not finish within default_timeout; the R process is then
	 *             killed and a fresh one started
	 */
	public void executeCommandFile() throws TimeoutException {
		if (commandFile == null) {
			return;
		}
		String res = runSource(commandFile, default_timeout);
		if (res == null) {
			throw new TimeoutException("R did not finish " + commandFile + " within " + default_timeout + " ms");
		}
		logErrors(res);
	}

	public String invokeCommand(String command) {
		// whether the command goes to the file follows the current mode.
		return invokeCommand(command, true, useCommandFile);
	}

	public String invokeCommand(String command, boolean toFile) {
		return invokeCommand(command, true, toFile);
	}

	/**
	 * @param command R code, may hold several lines
	 * @param wait kept for the callers; every command waits for R to finish it
	 * @param toFile with command-file mode on, append the command to the command file and return ""
	 * @return what R printed (an R error as a line starting with {@link #ERROR_MARK})
	 */
	public String invokeCommand(String command, boolean wait, boolean toFile) {
		if (recordCommands) {
			commandBuffer.add(command);
		}
		if (toFile && useCommandFile) {
			// appends, so commands pile up until clearCommandFile.
			try (Writer w = new FileWriter(commandFile, StandardCharsets.UTF_8, true)) {
				w.write(command + "\n");
			} catch (IOException e) {
				throw new RuntimeException("unable to write to R command file " + commandFile, e);
			}
			return "";
		}
		// direct commands have no timeout; only executeCommandFile uses default_timeout.
		String res = runNow(command, -1);
		logErrors(res);
		return res;
	}

	/**
	 * runs expr now and parses the numbers R printed ("[1] 0 3", wrapped lines, NA, Inf).
	 * An error or non-numeric output gives an empty vector.
	 */
	public Vector<Double> getDoubleResult(String expr) {
		String res = runNow(expr, -1);
		logErrors(res);
		Vector<Double> ret = new Vector<Double>();
		// error lines are skipped, so an R error yields no numbers rather than an exception.
		for (String line : res.split("\n")) {
			if (line.startsWith(ERROR_MARK)) {
				continue;
			}
			for (String tok : line.trim().split("\\s+")) {
				// skips position marks of wrapped output such as "[1]" or "[13]"; "[1] 0 3" gives
				// 0.0 and 3.0.
				if (tok.isEmpty() || INDEX_MARK.matcher(tok).matches()) {
					continue;
				}
				// NA is checked here because getRdouble gives null for it, which the null test
				// below would drop; keeping null keeps positions.
				if (tok.equals("NA")) {
					ret.add(null);
					continue;
				}
				// tokens that are no number, such as quoted strings, are dropped, so later values
				// move up.
				Double d = getRdouble(tok);
				if (d != null) {
					ret.add(d);
				}
			}
		}
		return ret;
	}

	static final Pattern INDEX_MARK = Pattern.compile("\\[\\d+\\]");

	public void activateCommandBuffer(boolean activate) {
		if (activate) {
			// a new vector, so a buffer handed out earlier by getCommandBuffer keeps what it
			// holds.
			commandBuffer = new Vector<String>();
		}
		recordCommands = activate;
	}

	public Vector<String> getCommandBuffer() {
		return commandBuffer;
	}

	public void destroy() {
		destroy(true);
	}

	/**
	 * ends R; with wait, R gets a few seconds to quit by itself before it is killed.
	 */
	public void destroy(boolean wait) {
		if (process == null) {
			return;
		}
		try {
			// q("no") quits without saving the workspace; closing stdin also ends R at end of
			// input.
			toR.println("q(\"no\")");
			toR.close();
			if (wait) {
				process.waitFor(5, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// runs in every case, also when R quit by itself or waiting was interrupted.
			process.destroyForcibly();
			try {
				process.waitFor(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// later runNow or runSource calls throw, and a second destroy returns at once.
			process = null;
			File[] files = workdir.listFiles();
			for (File f : files == null ? new File[0] : files) {
				f.delete();
			}
			workdir.delete();
		}
	}

	void logErrors(String res) {
		// contains, not startsWith: the mark can be anywhere in multi-line output.
		if (res.contains(ERROR_MARK)) {
			log.warn("R reported: " + res);
		}
	}

	/**
	 * writes command to a temporary file and sources it.
	 */
	String runNow(String command, long timeout) {
		if (process == null) {
			throw new RuntimeException("R session was destroyed");
		}
		// cmd.R is overwritten for every command.
		try (Writer w = new FileWriter(cmdTmp, StandardCharsets.UTF_8, false)) {
			w.write(command + "\n");
		} catch (IOException e) {
			throw new RuntimeException("unable to write R command to " + cmdTmp, e);
		}
		String res;
		try {
			res = runSource(cmdTmp, timeout);
		} catch (TimeoutException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return res;
	}

	/**
	 * sources the file in R and collects the printed lines up to the sentinel.
	 *
	 * @param timeout milliseconds, negative = no limit
	 * @return the printed output
	 * @throws TimeoutException if R did not finish in time (R is restarted)
	 */
	String runSource(File f, long timeout) throws TimeoutException {
		if (process == null) {
			throw new RuntimeException("R session was destroyed");
		}
		// counter plus identity hash make the end line differ from any earlier one, so output left
		// from a timed-out command cannot end this one.
		String sentinel = "<<RSESSION_END_" + (++commandCounter) + "_" + System.identityHashCode(this) + ">>";
		// the path is escaped because Windows paths hold backslashes. The error is caught in R so
		// the sentinel line below still runs and the reader does not block; "\n" puts the mark at
		// the start of a line.
		toR.println("tryCatch(source(\"" + wescape(f.getAbsolutePath()) + "\", print.eval=TRUE, encoding=\"UTF-8\"), error=function(e) cat(\"\\n"
				+ ERROR_MARK + "\", conditionMessage(e), \"\\n\"))");
		// the leading newline puts the sentinel on a line of its own even when the command's
		// output did not end with one, as equals below needs.
		toR.println("cat(\"\\n" + sentinel + "\\n\")");
		// a negative timeout means no deadline.
		long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		Vector<String> out = new Vector<String>();
		try {
			while (true) {
				long left = end - System.currentTimeMillis();
				// take blocks with no limit; poll with max(left,0) checks once without waiting
				// after the deadline has passed.
				String line = (timeout < 0) ? lines.take() : lines.poll(Math.max(left, 0), TimeUnit.MILLISECONDS);
				if (line == null) {
					// R is stuck in the command: replies would no longer match requests, so start a
					// new process
					destroy(false);
					start();
					throw new TimeoutException("R did not finish within " + timeout + " ms");
				}
				// put back so later calls on this queue also fail instead of blocking.
				if (line == END_OF_STREAM) {
					lines.add(END_OF_STREAM);
					throw new RuntimeException("R process ended; output so far: " + String.join("\n", out));
				}
				if (line.equals(sentinel)) {
					break;
				}
				out.add(line);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted while waiting for R", e);
		}
		// the sentinel starts with a newline, which leaves one empty line at the end
		if (out.size() > 0 && out.lastElement().isEmpty()) {
			out.remove(out.size() - 1);
		}
		return String.join("\n", out);
	}

	// ---------------------------------------------------------------- static helpers

	/**
	 * value of key in the r.config properties as a file; relative paths are resolved against the
	 * directory of configFile.
	 *
	 * @return null if the key is not set
	 */
	public static File getPath(Properties p, String key, File configFile, boolean mustExist) {
		String v = p.getProperty(key);
		if (v == null || v.trim().isEmpty()) {
			if (mustExist) {
				throw new RuntimeException("key " + key + " not set in " + configFile);
			}
			return null;
		}
		File f = new File(v.trim());
		if (!f.isAbsolute() && configFile != null) {
			// relative paths are resolved against the config file's directory; without configFile
			// they stay relative to the working directory.
			f = new File(configFile.getAbsoluteFile().getParentFile(), v.trim());
		}
		if (mustExist && !f.exists()) {
			throw new RuntimeException("file " + f + " of key " + key + " in " + configFile + " does not exist");
		}
		return f;
	}

	/**
	 * R vector literal c(e1,e2,...); elements are written unquoted (numbers or R expressions),
	 * null as NA, infinite values as Inf/-Inf, booleans as TRUE/FALSE.
	 */
	public static String c(Iterator<?> it) {
		StringBuilder sb = new StringBuilder("c(");
		boolean first = true;
		while (it.hasNext()) {
			if (!first) {
				sb.append(",");
			}
			first = false;
			// elements are not quoted, so strings are evaluated by R; use cString for text.
			sb.append(toR(it.next()));
		}
		return sb.append(")").toString();
	}

	public static String c(Collection<?> coll) {
		return c(coll.iterator());
	}

	public static String c(Object[] arr) {
		return c(Arrays.asList(arr).iterator());
	}

	static String toR(Object o) {
		if (o == null) {
			return "NA";
		}
		// Float is widened first, so 0.1f is written as 0.10000000149011612.
		if (o instanceof Double || o instanceof Float) {
			return getRdouble(((Number) o).doubleValue());
		}
		if (o instanceof Boolean) {
			return getRbool((Boolean) o);
		}
		return o.toString();
	}

	/** c("a","b") with each element quoted, null as NA */
	public static String cString(Collection<String> coll) {
		StringBuilder sb = new StringBuilder("c(");
		boolean first = true;
		for (String s : coll) {
			if (!first) {
				sb.append(",");
			}
			first = false;
			sb.append(s == null ? "NA" : quote(s));
		}
		return sb.append(")").toString();
	}

	/** R string literal, null as NULL */
	public static String quote(String s) {
		if (s == null) {
			return "NULL";
		}
		// wescape runs first so the backslashes added for \n, \r and \t are not doubled again.
		return "\"" + wescape(s).replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
	}

	public static String getRbool(boolean b) {
		return b ? "TRUE" : "FALSE";
	}

	/** escapes backslashes and double quotes so the string can sit inside an R "..." literal */
	public static String wescape(String s) {
		// backslashes first: otherwise the backslash put before a quote would be doubled, and a"
		// would become a\\" which ends the R string.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * parses one R number token; NA gives null, Inf/-Inf infinity, NaN NaN; anything else that
	 * is no number gives null.
	 */
	public static Double getRdouble(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		switch (t) {
		case "NA":
			return null;
		case "NaN":
			return Double.NaN;
		case "Inf":
			return Double.POSITIVE_INFINITY;
		case "-Inf":
			return Double.NEGATIVE_INFINITY;
		default:
			try {
				return Double.parseDouble(t);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/** R form of a double: NA for null, Inf/-Inf, NaN */
	public static String getRdouble(Double d) {
		if (d == null) {
			return "NA";
		}
		if (d.isNaN()) {
			return "NaN";
		}
		if (d.isInfinite()) {
			return d > 0 ? "Inf" : "-Inf";
		}
		// Double.toString can give exponent form such as 1.0E-5, which R reads as a number.
		return d.toString();
	}

	/**
	 * converts ((column, row), value) pairs into a matrix m[column][row]; the column and row names
	 * are added to the given vectors in order of first appearance (names already in the vectors
	 * keep their place). Missing cells are null.
	 *
	 * @param valueMap callers pass null; not used
	 */
	public static Object[][] convertTo2DArray(Collection<? extends Pair<Pair<String, String>, ?>> data, Vector<String> colnames,
			Vector<String> rownames, Object valueMap) {
		if (data == null) {
			return new Object[0][0];
		}
		for (Pair<Pair<String, String>, ?> p : data) {
			if (!colnames.contains(p.getFirst().getFirst())) {
				colnames.add(p.getFirst().getFirst());
			}
			if (!rownames.contains(p.getFirst().getSecond())) {
				rownames.add(p.getFirst().getSecond());
			}
		}
		// sized after all names are known, including names that were already in the vectors; their
		// cells stay null.
		Object[][] m = new Object[colnames.size()][rownames.size()];
		for (Pair<Pair<String, String>, ?> p : data) {
			// for a duplicate (column, row) pair the last value wins.
			m[colnames.indexOf(p.getFirst().getFirst())][rownames.indexOf(p.getFirst().getSecond())] = p.getSecond();
		}
		return m;
	}

	public static Object[][] convertTo2DArray(Collection<? extends Pair<Pair<String, String>, ?>> data, Vector<String> colnames,
			Vector<String> rownames) {
		return convertTo2DArray(data, colnames, rownames, null);
	}

	/**
	 * name&lt;-data.frame("col1"=c(..), ..., row.names=c(..), check.names=FALSE); with m[column][row]
	 */
	public static String getAssignDataFrameCommand(String name, Object[][] m, String[] colnames, String[] rownames) {
		StringBuilder sb = new StringBuilder(name + "<-data.frame(");
		// colnames needs at least m.length entries, and each m[i] as many entries as rownames.
		for (int i = 0; i < m.length; i++) {
			// the trailing ", " is always followed by row.names, so no comma dangles.
			sb.append(quote(colnames[i]) + "=" + c(m[i]) + ", ");
		}
		sb.append("row.names=" + cString(Arrays.asList(rownames)) + ", check.names=FALSE);\n");
		return sb.toString();
	}

	/**
	 * name&lt;-list("a0"=c(..), "b1"=c(..));
	 */
	public static String getAssignListOfListCommand(String name, Collection<? extends Collection<?>> lists, Collection<String> names) {
		StringBuilder sb = new StringBuilder(name + "<-list(");
		Iterator<String> nit = names == null ? null : names.iterator();
		boolean first = true;
		for (Collection<?> l : lists) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			// names are optional; with fewer names than lists the remaining entries are unnamed.
			if (nit != null && nit.hasNext()) {
				sb.append(quote(nit.next()) + "=");
			}
			sb.append(c(l));
		}
		return sb.append(");\n").toString();
	}
}
