/*
 * Works as an OptionParser for eight logging options, each of which sets a field, and builds a
 * configured log4j logger from those fields with either a console appender or a file appender.
 * getObject and getLogger build the logger once through getNamedLogger and cache it. setLevel
 * clears the cache, but the other setters do not, so changes to them made after a build only apply
 * once the logger is built again. The static helpers each create a fresh parser, set a few fields
 * and build; the instance level methods forward to the cached logger and so need a build first.
 */
package lmu.utils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public class LoggerParser 
	extends OptionParser<Logger> {

	/**
	 * This name table is separate from Logger.LOGLEVEL; here "trace" maps to Level.ALL, and the
	 * names also serve as the allowed values of the loglevel option.
	 */
	public static enum Log4JLevel {
		DEBUG(Level.DEBUG,"debug"),
		INFO(Level.INFO,"info"),
		FATAL(Level.FATAL,"fatal"),
		TRACE(Level.ALL,"trace"),
		WARN(Level.WARN,"warn"),
		ERROR(Level.ERROR,"error"),
		OFF(Level.OFF,"off");
		
		Level level;
		String name;
		private Log4JLevel(Level level,String name) {
			this.level =level;
			this.name = name;
		}

		/**
		 * The first loop only counts constants to size the array, and names come out in
		 * declaration order: debug, info, fatal, trace, warn, error, off.
		 */
		static String[] getLevelNames() {
			int c = 0;
			for(Log4JLevel l : Log4JLevel.values()) {
				c++;
			}
			String[] levelNames = new String[c];
			
			int x=0;
			for(Log4JLevel l : Log4JLevel.values()) {
				levelNames[x++] = l.name;
			}
			return levelNames;
		}
		
		/**
		 * Joins the names with '|', giving "debug|info|fatal|trace|warn|error|off" for the error
		 * message.
		 */
		static String getLevels() {
			StringBuffer b = new StringBuffer();
			for(Log4JLevel l : Log4JLevel.values()) {
				if(b.length()>0) {
					b.append('|');
				}
				b.append(l.name);
			}
			return b.toString();
		}
		
		/**
		 * The match is exact and case sensitive, so "DEBUG" throws.
		 */
		static Level get(String levelname) {
			for(Log4JLevel l : Log4JLevel.values()) {
				if(l.name.equals(levelname)) {
					return l.level;
				}
			}
			throw new RuntimeException("unknown log level "+levelname+" valid level names are: "+getLevels());
		}
	}

	@Override
	public String getName() {
		return "LoggerParser";
	}

	String logger_name = "";
	String date_pattern = "yyyy-MM-dd HH:mm:ss";
	String code_pattern = "%F:%L %c{1}- %m%n";
	String loglevel = "error";
	String default_conversion_pattern = "%-5p: %d{yyyy-MM-dd HH:mm:ss} %F:%L %c{1}- %m%n";
	/**
	 * Matches ${NAME}; group 1 holds NAME without the braces.
	 */
	static Pattern varP = Pattern.compile("\\$\\{([^\\}]+)\\}");
	/**
	 * Null selects the console appender in getNamedLogger.
	 */
	File outfile = null; // stdout

	boolean immediate_flush = true;
	boolean append = false;

	public void setAppend(boolean flag) {
		append= flag;
	}

	
	public void setFlush(boolean flag) {
		immediate_flush = flag;
	}

	public void setName(String logger_name) {
		this.logger_name = logger_name;
	}
	
	/**
	 * Clearing the cache makes the next getObject rebuild with the new level.
	 */
	public void setLevel(String loglevel) {
		this.loglevel = loglevel;
		logger = null;
	}
	
	static enum OUTTYPE {
		STDOUT("stdout"),STDERR("stderr");
		String name = null;

		OUTTYPE(String name) {
			this.name = name;
		}

		static OUTTYPE get(String name) {
			if(name==null || name.length() == 0) {

			}
			return null;
		}
	}
	
	/**
	 * Null, empty or "stdout" select the console; otherwise each ${KEY} is replaced. Example:
	 * "${LOGDIR}/run.log" with LOGDIR=/tmp becomes "/tmp/run.log". A system property wins over an
	 * environment variable of the same name, and one unresolved key makes the whole path fall back
	 * to the console.
	 */
	public void setOutFile(String outfile) {
		if(outfile == null || outfile.length() == 0 || outfile.equals("stdout") ) {
			this.outfile = null;
		}
		else {
			String outfileName = outfile;
			Matcher m = varP.matcher(outfileName);
			int c = 0;
			StringBuffer buff = new StringBuffer();
			boolean ignoreOutputfile = false;
			// replace ${name} by the system property or, failing that, the environment variable
			while(m.find(c)) {
				// Copies the literal text between the end of the previous match (c) and this
				// match.
				String toprint = outfileName.substring(c,m.start());
				buff.append(toprint);
				String key= m.group(1);
				String tostream = System.getenv(key);
				String tostream2 = System.getProperty(key);
				if(tostream2 != null) {
					tostream = tostream2;
				}
				if(tostream == null) {
					System.err.println("cannot find value for env variable: "+key+" for logging, fall back to system out");
					ignoreOutputfile = true;
					break;
				}
				buff.append(tostream);
				c = m.end();
			}
				
			if(!ignoreOutputfile) {
				// Keeps any text after the last variable, such as "/run.log" in the example above.
				if(c < outfileName.length()) {
					buff.append(outfileName.substring(c));
				}
				outfileName = buff.toString();
				this.outfile = new File(outfileName);
			}
			else {
				this.outfile = null;
			}
		}
	}

	
	/**
	 * A null File, or one whose name is empty or "stdout", selects the console; any other File is
	 * stored as given.
	 */
	public void setOutFile(File outfile) {
		String abs;
		if(outfile == null || outfile.getName().length() == 0 || outfile.getName().equals("stdout")) {
			this.outfile = null;
		}
		else {
			abs = outfile.getName();
			System.out.println("check for variables: "+outfile+" abs: "+abs);
			Matcher m = varP.matcher(abs);
			int c = 0;
			StringBuffer buff = new StringBuffer();
			while(m.find(c)) {
				String toprint = abs.substring(c,m.start());
				buff.append(toprint);
				String key = m.group();
				System.out.println("next: "+key);
				c = m.end();
			}
				
			if(c < abs.length()) {
				buff.append(abs.substring(c));
			}
			
			this.outfile = outfile;
		}
	}

	/**
	 * A null date pattern makes getLayout leave out %d.
	 */
	public void setNoDate() {
		this.setDatePattern(null);
	}
	
	public void setDatePattern(String pattern) {
		date_pattern = pattern;
	}

	public void setCodePattern(String pattern) {
		code_pattern = pattern;
	}

	/**
	 * Builds "%-5p: " plus an optional "%d{date} " plus the code pattern; with the defaults this
	 * equals default_conversion_pattern, and an empty code pattern leaves no %m, so message text
	 * is not printed.
	 */
	public PatternLayout getLayout() {
		PatternLayout layout = new PatternLayout();
		String pattern = "%-5p: ";
		
		if(date_pattern != null && date_pattern.length() != 0) {
			pattern += "%d{"+date_pattern+"} ";
		}
		
		if(code_pattern != null && code_pattern.length() != 0) {
			pattern += code_pattern;
		}
		layout.setConversionPattern(pattern);
		
		return layout;
	}
	
	
	/**
	 * The path goes through the same ${} substitution as setOutFile(String); the level stays at
	 * the default "error".
	 */
	public static Logger getFileLogger(String path,String logger_name) {
		LoggerParser p = new LoggerParser();
		p.setOutFile(path);
		p.setName(logger_name);
		return p.getLogger();
	}


	public static Logger getConsoleLogger(String logger_name) {
		LoggerParser p = new LoggerParser();
		p.setName(logger_name);
		return p.getLogger();
	}

	/**
	 * Returns the built logger but clears the cache, so the next call builds the logger and its
	 * appenders again.
	 */
	public Logger getLogger(boolean force) {
		Logger l = getObject();
		logger = null;
		return l;
	}


	public Logger getLogger() {
		return getObject();
	}


	
	/**
	 * Cached result of getNamedLogger, and the target of the delegating level methods below, which
	 * need it to be non-null.
	 */
	Logger logger = null;



	static final int LEVEL_OPTION = 0;
	static final int OUT_OPTION=1;
	static final int NODATE_OPTION=2;
	static final int DATEFMT_OPTION = 3;
	static final int CODEFMT_OPTION = 4;
	static final int NAME_OPTION = 5;
	static final int FLUSH_OPTION = 6;
	static final int APPEND_OPTION = 7;
	
	/**
	 * A null name reuses the cache if there is one; a non-null name always rebuilds and replaces
	 * the cache. Additivity false keeps events away from ancestor appenders, and
	 * removeAllAppenders makes a rebuild on the same name replace its appender instead of adding a
	 * second one.
	 */
	public Logger getNamedLogger(String named) {
		if(named == null && logger != null) {
			return logger;
		}
		
		// The cast holds when the name was first created through Logger's factory.
		logger = (Logger) Logger.getLogger((named == null) ? logger_name : named);
		logger.setAdditivity(false);
		PatternLayout layout = getLayout();
	    
		logger.removeAllAppenders();
		if(outfile == null) {
			ConsoleAppender appender = new ConsoleAppender(layout);
			appender.setName("console appender");
			logger.addAppender(appender);
		}
		else {
			try {
				// The two-argument constructor opens the file in append mode; setAppend and setFile
				// only record values and do not reopen it, so an existing file is appended to
				// (LogConfig deletes append="false" files once at init instead).
				FileAppender appender = new FileAppender(layout,outfile.getAbsolutePath());
				appender.setAppend(append);
				appender.setName("fileappender to "+outfile.getAbsolutePath()+" append: "+appender.getAppend());
				appender.setFile(outfile.getAbsolutePath());
				appender.setImmediateFlush(immediate_flush );
				logger.addAppender(appender);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
		// An invalid level string throws here, at build time, not when it is set.
		logger.setLevel(Log4JLevel.get(loglevel));

		return logger;
	}


	@Override
	public Logger getObject() {
		if(logger != null) {
			return logger;
		}
		return logger = getNamedLogger(null);
	}


	/**
	 * The Exception overloads log the text from ExceptionManager.getString at the given level.
	 */
	public void debug(Exception e) {
		logger.debug(ExceptionManager.getString(e));
	}

	public void debug(String m) {
		logger.debug(m);
	}

	public void debug(String m,Object ... otherargs) {
		logger.debug(String.format(m,otherargs));
	}

	public void trace(String m) {
		logger.trace(m);
	}
	
	public void trace(Exception e) {
		logger.trace(ExceptionManager.getString(e));
	}

	public void trace(String m,Object ... otherargs) {
		logger.trace(String.format(m,otherargs));
	}
	
	public void error(String m) {
		logger.error(m);
	}

	public void error(Exception e) {
		logger.error(ExceptionManager.getString(e));
	}

	public void error(String m,Object ... otherargs) {
		logger.error(String.format(m,otherargs));
	}	

	public void warn(String m) {
		logger.warn(m);
	}

	public void warn(Exception e) {
		logger.warn(ExceptionManager.getString(e));
	}

	public void warn(String m,Object ... otherargs) {
		logger.warn(String.format(m,otherargs));
	}

	public void info(String m) {
		logger.info(m);
	}

	public void info(Exception e) {
		logger.info(ExceptionManager.getString(e));
	}

	
	public void info(String m,Object ... otherargs) {
		logger.info(String.format(m,otherargs));
	}
	
	public void fatal(String m) {
		logger.fatal(m);
	}

	public void fatal(Exception e) {
		logger.fatal(ExceptionManager.getString(e));
	}

	public void fatal(String m,Object ... otherargs) {
		logger.fatal(String.format(m,otherargs));
	}

	
	/**
	 * The "off" level makes the built logger drop every message, while its console appender stays
	 * attached.
	 */
	public static Logger getNoLogger() {
		LoggerParser l = new LoggerParser();
		l.setLevel("off");
		Logger noLogger = l.getLogger();
		return noLogger;
	}
	
	public LoggerParser() {
		this("");
		}

	/**
	 * Defaults shown for the options come from the field initial values; nodate takes no argument,
	 * loglevel is limited to the Log4JLevel names, and flush and append are boolean.
	 */
	public LoggerParser(String pre) {
		super(pre);

		registerOption(LEVEL_OPTION,"loglevel","loglevel",this.loglevel,1).setEnumParam(1,Log4JLevel.getLevelNames());
		registerOption(OUT_OPTION,"logout","logfile","stdout",1);// out.file|stdout
		registerOption(NODATE_OPTION,"nodate","",null,0);// do not use any date pattern
		registerOption(DATEFMT_OPTION,"logdatefmt","dateformat",this.date_pattern,1);// use specific date pattern
		registerOption(CODEFMT_OPTION,"codefmt","codeformat",this.code_pattern,1);// use specific code pattern
		registerOption(NAME_OPTION,"loggername","name of logger",this.logger_name,1);// name of the logger
		registerOption(FLUSH_OPTION,"logflush","boolean",""+this.immediate_flush,1).setBoolParam(1);// flush after each message
		registerOption(APPEND_OPTION,"logappend","boolean",""+this.append,1).setBoolParam(1);// append to an existing log file
	}
	

    @Override
    public boolean parse(final int optionIndex, final String[] args, final int i, StringBuffer errors) {

	    // Every option except nodate reads its value from the token after the option at i.
	    String value = (optionIndex != NODATE_OPTION ? args[i+1] : null);
	    switch(optionIndex) {
	    case LEVEL_OPTION: {
		setLevel(value);
	    } break;
	    case OUT_OPTION: {
		setOutFile(value);
	    } break;
	    case NODATE_OPTION: {
		setNoDate();
	    } break;
	    case DATEFMT_OPTION: {
		setDatePattern(value);
	    } break;
	    case CODEFMT_OPTION: {
		setCodePattern(value);
	    } break;
	    case NAME_OPTION: {
		setName(value);
	    } break;
	    case FLUSH_OPTION: {
		// Boolean.parseBoolean yields false for anything other than "true" in any case, so "yes"
		// turns flushing off.
		setFlush(Boolean.parseBoolean(value));
	    } break;
	    case APPEND_OPTION: {
		setAppend(Boolean.parseBoolean(value));
	    } break;
	    default:
		throw new RuntimeException("implementation error! unknown option index: "+optionIndex+" for switch: "+args[i]);
	    }
			
	return true;
    }
}
