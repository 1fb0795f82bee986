/*
 * Extends the log4j Logger with printf-style overloads for each level, Throwable overloads that
 * log the stack trace text from ExceptionManager, optional logging of the caller stack before a
 * message, and level selection by name. A custom LoggerFactory makes log4j create instances of
 * this class whenever getLogger is used. LogStream adapts an OutputStream to one level's writer,
 * so a PrintStream from getPrintStream feeds whole lines into the log. forcedLog stamps every
 * event with this class's name so that log4j location data points past these wrappers.
 */
package lmu.utils;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggerFactory;
import org.apache.log4j.spi.LoggingEvent;

public class Logger
    extends org.apache.log4j.Logger implements Serializable {

    
    /**
     * Each constant registers its lowercase name with EnumGetter in its constructor, so
     * get("warn") resolves through that shared lookup table.
     */
    public static enum LOGLEVEL {
	OFF("off",Level.OFF),
	DEBUG("debug",Level.DEBUG),
	TRACE("trace",Level.TRACE),
	INFO("info",Level.INFO),
	FATAL("fatal",Level.FATAL),
	WARN("warn",Level.WARN),
	ERROR("error",Level.ERROR);
	
	Level level;


	String name;
	
	private LOGLEVEL(String name,Level l) {
	    this.name = name;
	    this.level = l;
	    EnumGetter.add(this.name,this);
	}
	
	public String getName() {
	    return this.name;
	}
	
	/**
	 * The cast assumes every EnumGetter entry under this name is a LOGLEVEL; an unknown name
	 * throws instead of returning null.
	 */
	public static LOGLEVEL get(String n) {
	    LOGLEVEL l = (LOGLEVEL) EnumGetter.get(n);
	    if(l == null) {
		throw new RuntimeException("unknown loglevel: "+n+" known levels are: "+EnumGetter.getLookups());
	    }
	    return l;
	}
    }


    
    interface LogLevelWriter {
	void printf(String m,Object ... val);
    }


    /**
     * Each returned lambda is bound to this logger and forwards to the matching varargs overload,
     * so its output respects this logger's level; OFF gives null, and callers must check for that.
     */
    LogLevelWriter getLevelWriter(LOGLEVEL l) {
	switch(l) {
	case INFO: {
	    return (m,otherargs) -> {
		info(m,otherargs);
	    };
	}
	case DEBUG: {
	    return (m,otherargs) -> {
		debug(m,otherargs);
	    };
	}
	case WARN: {
	    return (m,otherargs) -> {
		warn(m,otherargs);
	    };
	}
	case ERROR: {
	    return (m,otherargs) -> {
		error(m,otherargs);
	    };
	}
	case TRACE: {
	    return (m,otherargs) -> {
		trace(m,otherargs);
	    };
	}
	case FATAL: {
	    return (m,otherargs) -> {
		fatal(m,otherargs);
	    };
	}
	case OFF:
	default: {
	    return null;
	}
	}
    }

    
    /**
     * Bytes are buffered in mBuf as chars, and a line reaches the log only when its '\n' is
     * written; the newline itself is not logged.
     */
    static class LogStream extends OutputStream {

	Logger log;
	LogLevelWriter lw;
	StringBuilder mBuf = new StringBuilder();
	
	
	public LogStream(Logger l,LOGLEVEL ll) {
	    super();
	    log = l;
	    this.lw = l.getLevelWriter(ll);
	}
	
	@Override
	public void write(int b) {
	    char c = (char)b;
	    if(c == '\n') {
		// The line is passed as an argument, so a '%' in the text is kept as is.
		if(this.lw != null) {
		    this.lw.printf("%s", mBuf.toString());
		}
		// The buffer is cleared even when the writer is null, so dropped lines do not pile up.
		mBuf.setLength(0);
	    }
	    else {
		mBuf.append(c);
	    }
	}
	
    }


    /**
     * A level name of "off" gives a null writer, and lines written are then dropped.
     */
    public PrintStream getPrintStream(String n) {
	return new PrintStream(new LogStream(this,LOGLEVEL.get(n)));
    }



    
    
    /**
     * log4j uses this name to find the caller frame, so %F:%L in layouts show the code that called
     * into this class rather than these wrappers.
     */
    private static final String FQCN = Logger.class.getName();

    
    public static class FmtLoggerFactory implements LoggerFactory {
	public Logger makeNewLoggerInstance(String name) {
            return new Logger(name);
	}
    }

    public static void reloadFactory() {
	fmtFactory = new FmtLoggerFactory();
    }

    private static FmtLoggerFactory fmtFactory = new FmtLoggerFactory();

    /**
     * A name that log4j has not seen yet is created by fmtFactory as an lmu.utils.Logger; a name
     * already in the repository is returned as it was first created.
     */
    public static org.apache.log4j.Logger getLogger(String name) {
        return org.apache.log4j.Logger.getLogger(name,fmtFactory);
    }

    
    /**
     * Levels are compared by identity with each constant's Level; the result is null when log4j
     * reports no level of its own for this logger.
     */
    public String getLevelName() {
	Level l = getLevel();
	
	for(LOGLEVEL ll : LOGLEVEL.values()) {
	    if(l == ll.level) {
		return ll.getName();
	    }
	}
	return null;
    }

    
    /**
     * The fqcn given by log4j is replaced by FQCN, for the location reason given on that field.
     */
    protected void forcedLog(String fqcn, Priority level, Object message, Throwable t) {
	callAppenders(new LoggingEvent(FQCN, this,level, message, t));
    }

    public Logger() { super("unnamed"); }
    public Logger(String name) { super(name); }

    

    public void info(Object m) {
	super.info(m);
    }

    public void info(String m) {
	super.info(m);
    }
    
    public void info(Throwable e) {
	super.info(ExceptionManager.getStackTrace(e));
    }
    
    
    /**
     * The message is formatted before log4j checks the level, so the format cost is paid even when
     * INFO is disabled.
     */
    public void info(String m,Object ... otherargs) {
	super.info(String.format(m,otherargs));
    }

    public void debug(Object m) {
	super.debug(m);
    }

    public void debug(String m) {
	super.debug(m);
    }

    public void debug(Throwable e) {
	
	super.debug(ExceptionManager.getStackTrace(e));
    }
    
    

    public void debug(String m,Object ... otherargs) {
	debug(false,m,otherargs);
    }

    /**
     * The early return skips both the caller stack and String.format when DEBUG is off; a null
     * argument array logs m unformatted, so a '%' in it stays as is.
     */
    public void debug(boolean logcaller,String m,Object ... otherargs) {
	if(!isDebugEnabled()) {
	    return;
	}
 	
	if(logcaller) {
	    super.debug(ExceptionManager.logCallerStack());
	}
	
	if(otherargs == null) {
	    super.debug(m);

	    return;
	}
	super.debug(String.format(m,otherargs));
    }

    
    public void trace(Object m) {
	super.trace(m);
    }

    
    public void trace(String m) {
	super.trace(m);
    }

    
    public void trace(Throwable e) {
	super.trace(ExceptionManager.getStackTrace(e));
    }
    
    
    public void trace(String m,Object ... otherargs) {
	trace(false,m,otherargs);
    }

    /**
     * Unlike debug, there is no null-argument branch, so m is always passed through String.format.
     */
    public void trace(boolean logcaller,String m,Object ... otherargs) {
	if(!isTraceEnabled()) {
	    return;
	}
 	
	if(logcaller) {
	    super.trace(ExceptionManager.logCallerStack());
	}
	
	super.trace(String.format(m,otherargs));
    }

    public void fatal(Object m) {
	super.fatal(m);
    }

    
    public void fatal(String m) {
	super.fatal(m);
    }

    
    public void fatal(Throwable e) {
	super.fatal(ExceptionManager.getStackTrace(e));
    }
    
    
    public void fatal(String m,Object ... otherargs) {
	fatal(false,m,otherargs);
    }
    
    /**
     * There is no enabled check here; the level test happens inside log4j, after the formatting.
     */
    public void fatal(boolean logcaller,String m,Object ... otherargs) {		
	if(logcaller) {
	    super.fatal(ExceptionManager.logCallerStack());
	}
	
	super.fatal(String.format(m,otherargs));
    }

    
    public void error(String m) {
	super.error(m);
    }

	public void error(Throwable e) {
		super.error(ExceptionManager.getStackTrace(e));
	}
    
    
    public void error(String m,Object ... otherargs) {
	error(false,m,otherargs);
    }
    
    public void error(boolean logcaller,String m,Object ... otherargs) {
		if(logcaller) {
			super.error(ExceptionManager.logCallerStack());
		}
		super.error(String.format(m,otherargs));
    }

    public void error(Object m) {
	super.error(m);
    }

    
    public void warn(String m) {
	super.warn(m);
    }

    
    public void warn(Throwable e) {
	super.warn(ExceptionManager.getStackTrace(e));
    }

    
    public void warn(boolean logcaller,String m,Object ... otherargs) {
	if(logcaller) {
	    super.warn(ExceptionManager.logCallerStack());
	}

	super.warn(String.format(m,otherargs));
    }

    
    public void warn(String m,Object ... otherargs) {
	warn(false,m,otherargs);
    }

    
    public void warn(Object m) {
	super.warn(m);
    }


    /**
     * Unknown names throw RuntimeException from LOGLEVEL.get before the level changes.
     */
    public void setLevel(String name) {
	super.setLevel(LOGLEVEL.get(name).level);
    }


    public void setLevel(LOGLEVEL l) {
	super.setLevel(l.level);
    }

    
}
