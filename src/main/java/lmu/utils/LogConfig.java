/*
 * Keeps a process-wide registry of logger configurations and hands out log4j-style Logger objects
 * from it, configured from an XML file or from command-line options parsed through the
 * OptionParser base. Each configuration is a LoggerParser held in one of three static places: a
 * map by logger name, a map by Class, or a tree of PackageLogger nodes keyed by dotted package
 * segments. A lookup tries the name map, then the class map, then the deepest matching package
 * node, and falls back to the tree root; a package result is then cached in the class map. Package
 * settings are only stored as XML attributes on tree nodes until initLogger pushes each node's
 * merged attributes, parent first, into its LoggerParser. All state is static and shared, and
 * reinit clears it.
 */
package lmu.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * provides package specific (and other) (package is preferred) log4j config capabilities
 *
 * you can either configure the config file string - that must contain
 * a log4j config xml stuff
 * OR
 * you set individual loggers and distinguish bewteen loggers by
 * 1. they name
 * 2. their class that uses this logger
 * 3. / and here the fallback is done for home-brown logging
 * 4. the package this class is in
 *
 * each logger cofnigured with getLogger() through a class object will 
 * find its individuel configuration dependening on the class name
 * and its package name.
 * first we try a class logger, if this fails, we try a package logger configured for the package of the class
 * for package logging we prefere the most specific logger, c.q.
 * if you did configure a logger e.g. log4j for a.package.classlogger,
 * we try to find a fitting logger for a.package, that is 
 * we try to find a logger for a.package.classlogger
 * then a  logger for a.package then: a
 * if still unsuccessfull we log to root, which at the first access is 
 * configured per defautl as stated in the prior point
 *
 */
public class LogConfig extends OptionParser<Logger>{
    /**
     * Looked up through ConfigFileGetter by configureLog when no config file was given on the
     * command line.
     */
    static String default_log_config = "logconfig.xml";
    /**
     * Returns null rather than throwing when ConfigFileGetter reports the file missing, so callers
     * must check for null.
     */
    public static File getLogConfig(){
	try{
	    return ConfigFileGetter.getConfigFile(default_log_config);
	}catch(ConfigFileGetter.ConfigFileNotFound e){
	    //ok, null
	}
	return null;
    }

    /** convienience */
    public static LogConfig configureLog(LogConfig def){
	return configureLog(def,false);
    }
    /** convienience */
    public static LogConfig configureLog(LogConfig def,boolean nohelp){
	// Creates a LogConfig when none is passed. The default file is read only when no logconfigxml
	// option was parsed into def, so an explicit file on the command line wins; parse and i/o
	// errors become RuntimeExceptions naming the file.
	if (def == null)
	    def = new LogConfig();
	File logconf = getLogConfig();
	if (!def.isLogConfigXmlSet() && null != logconf){
	    try{
		LogConfig tmp = def;
		// init is static, so this configures the shared registry, not just tmp; isLogConfigXmlSet
		// stays false afterwards.
		tmp.init(logconf);
	    }catch(JDOMException e){
		throw new RuntimeException("" +
					   "xml parsing error while initializing logconfig with default file: " + logconf.getAbsolutePath(),
					   e);
	    }catch(IOException e){
		throw new RuntimeException("" +
					   "i/o error while initializing logconfig with default file: " + logconf.getAbsolutePath(),
					   e);
	    }
	}
	def.suppressLongHelp(nohelp);
	return def;
    }
    /**
     * When true, lookups and configuration print tracing to stdout.
     */
    static boolean DEBUGMODE = false;
    /**
     * Compared with stack frame class names in getInvoker to skip this class's own frames.
     */
    static final String LOGCONFIGCLASSNAME = LogConfig.class.getCanonicalName();

    public static final String SQL_LOGGER_NAME = "SQL";
    public static final String LOGGER_LOGGER_NAME = "LOG";
    /**
     * Splits dotted package or logger names into segments for the PackageLogger tree.
     */
    static Pattern dotp = Pattern.compile("\\.");

    public static String default_loglevel = "info";

    public static final String LOGGER_ELEM_NAME = "logger";

    /**
     * Set to false by the first package-based lookup in getNamedLogger, which then runs
     * initPackageLogger once.
     */
    static boolean package_logger_uninited = true;
    static PackageLogger package_logger = new PackageLogger();
    /**
     * Root element of the last XML config; getDefaultConfiguredLogger applies its attributes to
     * each newly created parser, so parsers made after init inherit the file's top-level settings.
     */
    static Element default_config = null;
    /**
     * Parsers by logger name.
     */
    static HashMap<String,LoggerParser> name2logger = new HashMap<String,LoggerParser>();
    /**
     * Parsers by Class; also caches the package parser a class resolved to in getNamedLogger.
     */
    static HashMap<Class,LoggerParser> class2logger = new HashMap<Class,LoggerParser>();
    /**
     * Parsers created specifically for a class, keyed by canonical name; getLogger compares
     * against it to tell a dedicated class parser from a cached package parser.
     */
    static HashMap<String,LoggerParser> classname2logger = new HashMap<String,LoggerParser>();

    /**
     * Drops every registered parser and the XML defaults, rebuilds the tree root and
     * DEFAULT_LOGGER, and marks the tree for initialization on the next package lookup.
     */
    public static void reinit(){
	Logger.reloadFactory();
	name2logger.clear();
	class2logger.clear();
	classname2logger.clear();
	package_logger = new PackageLogger();
	package_logger_uninited = true;
	default_config = null;
	DEFAULT_LOGGER = getDefaultConfiguredLogger();
    }


    
    /**
     * Formats one parser's settings, each line prefixed with lead; the parser's logger field is
     * cleared after being printed.
     */
    static String getLoggerConfigInfo(String lead,LoggerParser p){
	StringBuffer buff = new StringBuffer();
	buff.append(lead + "logconfig:" + p + "\n");
	buff.append(lead + "logger:" + p.getLogger() + "\n");
	p.logger = null;
	buff.append(lead + "name:" + p.logger_name + "\n");
	buff.append(lead + "level: " + p.loglevel + "\n");
	buff.append(lead + "outfile: " + p.outfile + "\n");
	buff.append(lead + "immediate flush: " + p.immediate_flush + "\n");
	buff.append(lead + "append: " + p.append + "\n");
	buff.append(lead + "date pattern: " + p.date_pattern + "\n");
	buff.append(lead + "code pattern: " + p.code_pattern + "\n");
	return buff.toString();
    }
    /** returns info about the actual configuration */
    public static String getConfigInfo(){
	StringBuffer buff = new StringBuffer();
	buff.append("got " + name2logger.size() + " named logger and " +
		    class2logger.size() + " logger for classes\n");
	for(Map.Entry<String,LoggerParser> entry:name2logger.entrySet()){
	    buff.append("\t logger named: " + entry.getKey() + " is configured as follows:\n");
	    buff.append(getLoggerConfigInfo("\t\t",entry.getValue()));
	    buff.append('\n');
	}
	buff.append('\n');
	for(Map.Entry<Class,LoggerParser> entry:class2logger.entrySet()){
	    buff.append("\t logger for class: " + entry.getKey().getName()+ " is configured as follows:\n");
	    buff.append(getLoggerConfigInfo("\t\t",entry.getValue()));
	    buff.append('\n');
	}
	// The package tree is printed recursively from the root.
	buff.append("\npackage specific config: \n");
	package_logger.printInfos("\t",buff);
	return buff.toString();
    }


    /**
     * Applies an element's attributes as options on lc. Attributes the parser has no option for
     * are skipped, so one element can carry keys meant for other purposes. A known option whose
     * value fails parseOption aborts with a RuntimeException naming info and the attribute.
     */
    public static void configureLogger(LoggerParser lc,Element e,String info) throws JDOMException{
	List<Attribute> attribs = e.getAttributes();
	for(Attribute c:attribs){
	    if (null == lc.getOption(c.getName()) )
		continue;
	    if (!lc.parseOption(c.getName(),c.getValue()))
		throw new RuntimeException("invalid logger config for " + 
					   info + " at attrib " + c.getName() + "=" + c.getValue());
	}
    }

    static LoggerParser getDefaultConfiguredLogger(){
	return getDefaultConfiguredLogger(null);
    }

    /**
     * With a class loader, LoggerParser is loaded and instantiated through it by its fixed name;
     * any failure, including the cast, becomes a RuntimeException.
     */
    static LoggerParser getDefaultConfiguredLogger(ClassLoader cl){
	LoggerParser lc = null;
	if (cl == null)
	    lc = new LoggerParser();
	else{
	    try{
		lc = (LoggerParser) cl.loadClass("lmu.utils.LoggerParser").newInstance();
	    }catch(Exception e1){
		throw new RuntimeException("error at instanciate loggerparser",e1);
	    }
	}
	// A JDOMException from the defaults is swallowed, while an invalid value still throws from
	// configureLogger; without defaults the level is set to info.
	if (null != default_config){
	    try{
		configureLogger(lc,default_config,"configured per default");
	    }catch(JDOMException e){
	    }
	}else{
	    lc.parseOption("loglevel", "info");
	}
	return lc;
    }
    /**
     * One node of the package tree: the root has null name and packagename, every other node holds
     * one segment in name and the full dotted path in packagename, its own attributes in
     * config_elem and its children by segment.
     */
    static class PackageLogger{
	String name;
	String packagename;
	LoggerParser logconfig;
	HashMap<String,PackageLogger> children = new HashMap<String,PackageLogger>();
	public Logger getLogger(){
	    if (DEBUGMODE){
		Logger l = logconfig.getLogger(true);
		Enumeration<Appender> appenders = l.getAllAppenders();
		LinkedList<String> names = new LinkedList<String>();
		while(appenders.hasMoreElements()){
		    Appender app = appenders.nextElement();
		    names.add(app.getName());
		}
		return l;
	    }else
		return logconfig.getLogger(true);
	}
	/**
	 * Holds only this node's own settings; null on the root until configure is called.
	 */
	Element config_elem = null;
	/**
	 * Every node starts with a parser built from the current defaults.
	 */
	public PackageLogger(){
	    logconfig = getDefaultConfiguredLogger();
	}
	public PackageLogger(String pkcg,String n){
	    this();
	    this.name = n;
	    this.packagename = pkcg;
	    // Seeds the node's own config with its full package path as loggername.
	    config_elem = new Element("e");
	    config_elem.setAttribute("loggername",pkcg);
	}
	
	/**
	 * Records one option as an attribute; it reaches the parser only at the next initLogger.
	 */
	public void configure(String opt,String val){
	    if (null == config_elem){
		if (DEBUGMODE)
		    System.out.println("create config elem for: " + packagename);
		config_elem = new Element("e");
	    }
	    if (DEBUGMODE)
		System.out.println("configure " + packagename + " " + opt + "=" + val);
	    config_elem.setAttribute(opt,val);
	}
	
	/**
	 * Replaces the own config wholesale, dropping the loggername seeded by the constructor;
	 * initLogger sets loggername again anyway.
	 */
	public void configure(Element e){
	    this.config_elem = e;
	}
	
	/**
	 * Builds a fresh element from the parent's merged attributes followed by this node's own,
	 * forces loggername to the package path or ROOT, applies it to this node's parser and passes
	 * the merged element down, so a node without its own level inherits its nearest configured
	 * ancestor's. Example: root loglevel=info, node a loglevel=debug, node a.b nothing: a.b gets
	 * debug.
	 */
	public void initLogger(Element e){
	    if (DEBUGMODE)
		System.out.println("will init logger " + packagename + 
				   " got parent config: " + (e!=null) + " got own config: " + (config_elem != null));
	    Element all_config = new Element("config");
	    try{
		if (null != e)
		    XMLUtils.copyAttribs(e,all_config);
		if (null != config_elem)
		    XMLUtils.copyAttribs(config_elem,all_config);
		all_config.setAttribute("loggername",(null==packagename?"ROOT":packagename));
		configureLogger(logconfig,all_config,"pckg logger: " + packagename);
		for(PackageLogger pl:children.values())
		    pl.initLogger(all_config);
	    }catch(JDOMException e2){
		throw new RuntimeException("error while configuring package logger for " + packagename + " config elem: " + XMLUtils.getAttribs(all_config),e2);
	    }
	}
	
	/**
	 * Walks the segments from this node and stops at the first missing child, returning the
	 * deepest existing node's parser. Example: with nodes a and a.b, name a.b.c yields a.b's
	 * parser and x.y yields the root's.
	 */
	public LoggerParser getConfiguredLogger(String name){
	    String [] ids = dotp.split(name);
	    PackageLogger tocheck = this;
	    for(int i=0; i < ids.length; i++){
		PackageLogger tmp = tocheck.children.get(ids[i]);
		if (null == tmp)
		    return tocheck.logconfig;
		tocheck = tmp;
	    }
	    return tocheck.logconfig;
	}
	

	/**
	 * Creates any missing nodes along the path, building each full name segment by segment, so a.b
	 * creates a (packagename a) then b (packagename a.b). A non-null config replaces the final
	 * node's own config; the final parser is renamed to name in either case.
	 */
	public PackageLogger addLogger(String name,Element config){
	    String [] ids = dotp.split(name);
	    StringBuffer cur_name = new StringBuffer();
	    PackageLogger tocheck = this;
	    for(int i=0; i < ids.length; i++){
		if (cur_name.length() > 0) cur_name.append('.');
		cur_name.append(ids[i]);
		PackageLogger tmp = tocheck.children.get(ids[i]);
		if (null == tmp){
		    tocheck.children.put(ids[i],
					 tmp = new PackageLogger(cur_name.toString(),ids[i]));
		}
		tocheck = tmp;
	    }
	    if (null != config){
		tocheck.configure(config);
	    }
	    tocheck.logconfig.setName(name);
	    return tocheck;
	}
	/**
	 * Recursive dump, indenting one more tab per tree level.
	 */
	public void printInfos(String lead,StringBuffer buff){
	    buff.append(lead + "config for pckg: " + this.packagename + " name: " + 
			this.logconfig.logger_name + "\n");
	    buff.append("\t" +lead +"-------------------------------------\n");
	    buff.append(getLoggerConfigInfo("\t" + lead, this.logconfig));
	    buff.append("\t" +lead +"-------------------------------------\n");
	    for(PackageLogger pl:children.values()){
		pl.printInfos("\t"+lead,buff);
	    }	    
	}
	public String toString(){
	    StringBuffer buff = new StringBuffer();
	    printInfos("",buff);
	    return buff.toString();
	}
    }
    

    /**
     * Pushes the root's own attributes down the whole tree; needed after package options change
     * for them to reach the parsers.
     */
    public static void initPackageLogger(){
	package_logger.initLogger(null);
    }
    /**
     * Replaces the root parser object; classes already cached in class2logger keep the parser they
     * resolved to.
     */
    public static void setDefaultLogger(LoggerParser config){
	package_logger.logconfig = config;
    }
    /**
     * Changes the root parser directly; a later initLogger reapplies any stored loglevel attribute
     * over it.
     */
    public static void setLogLevel(String level){
	package_logger.logconfig.setLevel(level);
    }


    /**
     * Resolves a parser by name first, then class, then package, else the root parser. With
     * create, a missing named or class parser is made from defaults and registered, and a package
     * path is added to the tree; without it, a package lookup falls back to the nearest ancestor.
     */
    static LoggerParser getLogger(String name,Class clazz,String pkcg,boolean create){
	LoggerParser lc = null;
	if (null != name){
	    lc = name2logger.get(name);
	    if (create && null == lc)
		name2logger.put(name,lc = getDefaultConfiguredLogger());
	    if (null != lc)
		return lc;
	}
	if (null != clazz){
 	    lc = class2logger.get(clazz);
	    // A class entry that is not the one recorded under its canonical name, such as a package
	    // parser cached by getNamedLogger, is replaced by a dedicated parser so changing it does
	    // not alter the whole package.
	    if (create && (null == lc || lc != classname2logger.get(clazz.getCanonicalName()))){
		class2logger.put(clazz,lc =  getDefaultConfiguredLogger());
		lc.setName(clazz.getCanonicalName());
		classname2logger.put(clazz.getCanonicalName(),lc);
	    }
	    if (null != lc)
		return lc;
	}
	if (pkcg != null){
	    if (create)
		return package_logger.addLogger(pkcg,null).logconfig;
	    else
		return package_logger.getConfiguredLogger(pkcg);
	}
	return package_logger.logconfig;
    }
    

    /**
     * Creates the named parser on demand, so the level applies to loggers later fetched by that
     * name.
     */
    public static void setLogLevel(String level,String loggername){
	getLogger(loggername,null,null,true).setLevel(level);
    }
    /**
     * Maps an option index to its option name via DEFAULT_LOGGER; the package tree stores settings
     * under that name as an attribute.
     */
    static String getKey(int id){
	OptionParser.Option opt = DEFAULT_LOGGER.getOption(id);
	if (null == opt){
	    throw new RuntimeException("error invlaid option index requested: " + id + " for logging...");
	}
	return opt.option_name;
    }

    /**
     * Stored as an attribute on the package node only; parsers see it at the next
     * initPackageLogger, or automatically if no package lookup has happened yet.
     */
    public static void setPackageLogLevel(String level,String pkcg){
	package_logger.addLogger(pkcg,null).configure(getKey(LogConfig.LEVEL_OPTION),level);
    }

    public static void setLogLevel(String level,Class clazz){
	getLogger(null,clazz,null,true).setLevel(level);
    }

    public static void setOutFile(String logname,File f){
	getLogger(logname,null,null,true).setOutFile(f);
    }

    /**
     * Sets the root parser's output file directly, like setLogLevel(String).
     */
    public static void setOutFile(File f){
	package_logger.logconfig.setOutFile(f);
    }

    /**
     * Stored on the package node as the absolute path and applied at the next initLogger, like
     * setPackageLogLevel.
     */
    public static void setPackageOutFile(String pkcg,File f){	
	package_logger.addLogger(pkcg,null).configure(getKey(LogConfig.OUT_OPTION),f.getAbsolutePath());
    }

    public static void setOutFile(File f,Class clazz){
	getLogger(null,clazz,null,true).setOutFile(f);
    }

    
    /**
     * A file is queued for deletion only when an element names both logout and append and append
     * is not true; e.g. logout=x.log append=false queues x.log, while a missing append queues
     * nothing.
     */
    static void updateFiles2del(HashSet<File> files,Element e){
	String o = XMLUtils.getAttrib(e,"logout",null,false);
	String a = XMLUtils.getAttrib(e,"append",null,false);
	if (null != o && null != a && !Boolean.parseBoolean(a))
	    files.add(new File(o));
    }
    /**
     * Applies a parsed config: the root element's attributes become both the tree root's settings
     * and the defaults for new parsers, then each logger child is registered as named, class or
     * package config. One child can carry several of loggername, class and package and is applied
     * to each.
     */
    public static void init(Element conf) throws JDOMException{
	// 1. configure package logger:
	conf = XMLUtils.resolveXmlRefs(conf);
	package_logger.configure(conf);
	// Set before the loop so parsers created in it start from these defaults.
	default_config = conf;
	HashSet<File> files_2_del = new HashSet<File>();
	updateFiles2del(files_2_del,conf);
	// 2. configure named, class and package loggers:
	for(Object o: conf.getChildren(LOGGER_ELEM_NAME)){
	    if (! (o instanceof Element))
		continue;
	    Element e = (( Element) o);
	    String n = XMLUtils.getAttrib(e,"loggername",null,false);
	    String pkcg = XMLUtils.getAttrib(e,"package",null,false);
	    String cls = XMLUtils.getAttrib(e,"class",null,false);
	    updateFiles2del(files_2_del,e);
	    LoggerParser ll = null;
	    if (null != n){
		ll = getLogger(n,null,null,true);
		configureLogger(ll,e,"logger named: " + n);
		name2logger.put(n,ll);
	    }
	    
	    if (null != cls){
		LoggerParser lp = null;
		try{
		    // A class that cannot be loaded is logged as a warning and skipped, not fatal.
		    lp = initClassLogger(cls);
		}catch(Exception ee){
		    package_logger.getLogger().warn("error while looking for class logger " + cls + ": " + ee.getMessage() + "\n" + ExceptionManager.getString(ee));
		}
		if (null != lp)
		    configureLogger(lp,e,"logger for class: " + cls);
	    }
	    if (null != pkcg){
		// Package config is only stored here; the initLogger call below applies it.
		PackageLogger p = package_logger.addLogger(pkcg,e);
	    }
	}
	package_logger.initLogger(null);
	if (DEBUGMODE)
	    System.out.println("logconfig will delete following files: " + files_2_del);
	// Files are removed after all loggers are configured; missing ones are skipped and the result
	// of delete is not checked.
	for(File del_file:files_2_del){
	    if (!del_file.exists())
		continue;
	    del_file.delete();
	}
    }
    public static void init(File config_file) throws IOException, JDOMException{
	if (DEBUGMODE)
	    System.out.println("init logging with : " + config_file.getAbsolutePath());
	SAXBuilder builder = new SAXBuilder();
	// external entities are not resolved while reading the config
	builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	// resolvePaths runs on the root element before init(Element) applies it.
	init(XMLUtils.resolvePaths(builder.build(new FileReader(config_file)).getRootElement()));
    }

    /**
     * Creates a dedicated class parser; an unknown class becomes a RuntimeException, which init
     * catches and logs.
     */
    public static LoggerParser initClassLogger(String clazzname){
	try{
	    return getLogger(null,Class.forName(clazzname),null,true);
	}catch(ClassNotFoundException e){ 
	    throw new RuntimeException("cannot find class: " + clazzname);
	}
    }
    /**
     * Looks up logger_name; with no class given, the caller's class from the stack serves as
     * fallback.
     */
    public static Logger getNamedLogger(String name,String logger_name){
	return getLogger(logger_name,(Class) null);
    }

    public static Logger getLogger(String name){
	return getNamedLogger((String) null,name);
    }

    /**
     * Resolves by class only: class map, then package tree.
     */
    public static Logger getLogger(Class c){
	return getLogger(null,c);
    }

    static Logger SQLLOGGER = null;
    /**
     * Cached after the first call; reinit does not clear it, so the same Logger object is returned
     * afterwards.
     */
    public static Logger getSQLLogger(){
	if (null != SQLLOGGER)
	    return SQLLOGGER;
	SQLLOGGER = getLogger(SQL_LOGGER_NAME);
	return SQLLOGGER;
    }

    /**
     * getInvoker runs here with LogConfig frames below it, so it returns the class that called
     * this method.
     */
    public static Logger getLogger(){
	return getLogger((String) null,getInvoker());
    }
    /**
     * Uses the caller's class for resolution and passes name2 on to LoggerParser.getNamedLogger.
     */
    public static Logger getNamedLogger(String name2){
	return getNamedLogger((String) null,null,name2);
    }
    
	
    /**
     * Scans the current stack from the innermost frame: once a LogConfig frame has been seen, the
     * first frame of another class is returned. Example: getInvoker, then getLogger in LogConfig,
     * then app.Foo.run gives app.Foo. Returns null if no such frame exists; an unloadable class
     * name is reported to stderr and the scan goes on.
     */
    static Class getInvoker(){
	RuntimeException ex = new RuntimeException("caller stack");
	Class c = null;
	boolean logconf_seen = false;
	StackTraceElement[] elems = ex.getStackTrace();
	int lastdepth = 0;
	while(lastdepth < elems.length){
	    if (elems[lastdepth].getClassName().equals(LOGCONFIGCLASSNAME)){
		logconf_seen = true;
	    }else
		if (logconf_seen){
		    String cname = elems[lastdepth].getClassName();
		    try{
			return Class.forName(cname);
		    }catch(ClassNotFoundException e){
			System.err.println("cannot happen, but still... don't find class :" + 
					   cname + " found in stacktrace depth: " + lastdepth + 
					   " exception: " + ExceptionManager.getStackTrace(e));
		    }
		}
	    lastdepth ++;
	}
	return c;
    }
    /**
     * Bookkeeping per returned Logger: the last Logger per parser, its level when handed out, and
     * debug info strings.
     */
    static HashMap<LoggerParser,Logger> lp2log = new HashMap<LoggerParser,Logger>();
    static HashMap<Logger,Level> logger2level = new HashMap<Logger,Level>();
    static HashMap<Logger,java.util.Vector<String> > logger2invoker = new HashMap<Logger,java.util.Vector<String> >();
    /**
     * Formats the debug info strings kept for l, numbered from 1.
     */
    static String getOldInfos(Logger l){
	java.util.Vector<String> infos = logger2invoker.get(l);
	if (null == infos)
	    return "NO INFOS YET STORED";
	StringBuffer b = new StringBuffer("GOT " + infos.size() + " infos!:\n\n");
	for(int i=0; i < infos.size(); i++){
	    b.append("\n-------------------------- info " + (i+1) + " ---------------------------------\n");
	    b.append(infos.get(i));
	    b.append("\n-------------------------- END " + (i+1) + " ---------------------------------\n\n\n");
	}
	return b.toString();
    }


    private static Logger getLogger(LoggerParser lp){
	return getNamedLogger(lp,null);
    }
    /**
     * Gets the Logger from the parser and records it in lp2log and logger2level; info is only
     * filled in DEBUGMODE.
     */
    private static Logger getNamedLogger(LoggerParser lp,String named){
	String info = "";
	Logger ll = lp.getNamedLogger(named);
	if (DEBUGMODE){
	    info = "caller stack: " + ExceptionManager.logCallerStack() + "\n\n";
	    info += "\nconfig: " + getLoggerConfigInfo("\t",lp);
	    System.out.println("logger appenders: ");
	    Enumeration<Appender> appenders = ll.getAllAppenders();
	    while(appenders.hasMoreElements()){
		Appender app = appenders.nextElement();
		System.out.println("\t next appender :" + app.getName() );
	    }
	    info += "\n\nlogger:" + ll + "\nloglevel: " + ll.getLevel() + "\n";
	}
	Logger otherl = lp2log.get(lp);
	Level l = logger2level.get(ll);
	if (null != l && l != ll.getLevel()){
	}
	lp2log.put(lp,ll);
	logger2level.put(ll,ll.getLevel());
	Vector<String> s = logger2invoker.get(ll);
	if (null == s)
	    s = new java.util.Vector<String>();
	s.add(info);
	return ll;
    }
    public static Logger getLogger(String logger_name,Class c){
	return getNamedLogger(logger_name,c,null);
    }
    /**
     * Resolution order: named parser, class parser (including a cached package parser), then the
     * package tree. Without a class the caller's class is used, and with neither name nor class
     * DEFAULT_LOGGER is returned. The first package lookup initializes the tree once; later
     * package option changes need initPackageLogger.
     */
    public static Logger getNamedLogger(String logger_name,Class c,String namedlogger){
	if (DEBUGMODE){
	    System.out.println("getLogger invoked with name: " + logger_name + " and class: " + c);
	    System.out.println("named loggers: " + name2logger.keySet());
	    System.out.println("class loggers: " + class2logger.keySet());
	}
	if (null == c)
	    c = getInvoker();
	// Reached only when getInvoker also found no class.
	if (null == logger_name && null == c)
	    return DEFAULT_LOGGER.getLogger();
	if (DEBUGMODE){
	    System.out.println("getLogger determined the class name: " + c.getCanonicalName());
	    System.out.println("caller stack: " + ExceptionManager.logCallerStack());
	}
	LoggerParser lp = null;
	if (null != logger_name &&
	    (null != (lp = name2logger.get(logger_name)))){
	    if (DEBUGMODE)
		System.out.println("get name logger, config: " + getLoggerConfigInfo("\t",lp));
	    return getNamedLogger(lp,namedlogger);
	}
	if (null != c && null != (lp =class2logger.get(c))){
	    if (DEBUGMODE)
		System.out.println("found class logger for " + c + " config: " + getLoggerConfigInfo("\t",lp));
	    return getNamedLogger(lp,namedlogger);
	    
	}
	if (DEBUGMODE)
	    System.out.println("package_logger_uninited: " + package_logger_uninited);
	if (package_logger_uninited){
	    package_logger_uninited = false;
	    initPackageLogger();
	    if (DEBUGMODE)
		System.out.println("package logging initalized config is: \n" + getConfigInfo());
	}
	Package pkcg = null;
	String name = null;
	// A class may report no Package; the package name is then cut from the canonical name, e.g.
	// a.b.Foo gives a.b.
	if (null == (pkcg = c.getPackage())){
	    name = c.getCanonicalName();
	    name = name.substring(0,name.lastIndexOf('.'));
	}else
	    name = pkcg.getName();
	LoggerParser l = package_logger.getConfiguredLogger(name);
	// Caches the package parser for this class, so later calls take the class branch and skip the
	// tree walk.
	class2logger.put(c,l);
	if (DEBUGMODE)
	    System.out.println("package logger for " + c.getPackage().getName() + 
			   " is configured as:\n" + getLoggerConfigInfo("\t",l));
	Logger res_logger = getNamedLogger(l,namedlogger);
	if (DEBUGMODE){
	    Enumeration<Appender> appenders = res_logger.getAllAppenders();
	    LinkedList<String> names = new LinkedList<String>();
	    while(appenders.hasMoreElements()){
		Appender app = appenders.nextElement();
		names.add(app.getName());
	    }
	    System.out.println("got " + names.size() + " appenders: " + names);
	}
	return res_logger;
    }
    /* OPTIONS stuff */
    public LogConfig(){
	// Registers all option sets with an empty prefix.
	this("");
    }

    /**
     * Source of default values for registered options and of option names by index in getKey and
     * parse.
     */
    static LoggerParser DEFAULT_LOGGER = getDefaultConfiguredLogger();
    /**
     * Registers seven options (level, out, nodate, datefmt, codefmt, name, flush) at offset plus
     * their index; APPEND_OPTION is not registered. suffix is 1 unprefixed and 2 prefixed,
     * matching parse, which reads a value for default options and a target then a value for
     * prefixed ones; nodate takes one less.
     */
    void addLogOptions(String prefix,int offset){
	int suffix = prefix.length() == 0 ? 1 : 2;
	LoggerParser lp = DEFAULT_LOGGER;
	registerOption(offset + LEVEL_OPTION,prefix + "loglevel","loglevel",lp.loglevel,suffix).
	    setEnumParam(suffix,LoggerParser.Log4JLevel.getLevelNames());
	registerOption(offset + OUT_OPTION,prefix + "logout","logfile","stdout",suffix);
	registerOption(offset + NODATE_OPTION,prefix + "nodate"," no date in log formatting","<optional>",suffix-1);
	registerOption(offset + DATEFMT_OPTION,prefix + "logdatefmt","dateformat",lp.date_pattern,suffix);
	registerOption(offset + CODEFMT_OPTION,prefix + "codefmt","codeformat",lp.code_pattern,suffix);
	registerOption(offset + NAME_OPTION,prefix + "loggername","name of logger",lp.logger_name,suffix);
	registerOption(offset + FLUSH_OPTION,prefix + "logflush","boolean",""+lp.immediate_flush,suffix).setBoolParam(suffix);	
    }
    /**
     * Option index within a block of eight; the blocks start at 0, 8, 16 and 24, e.g.
     * CLASS_OUT_OPTION is 17.
     */
    final static int LEVEL_OPTION = 0;
    final static int OUT_OPTION = 1;
    final static int NODATE_OPTION = 2;
    final static int DATEFMT_OPTION = 3;
    final static int CODEFMT_OPTION = 4;
    final static int NAME_OPTION = 5;
    final static int FLUSH_OPTION = 6;
    final static int APPEND_OPTION = 7; 

    final static int PACKAGE_LEVEL_START = 8;
    final static int PACKAGE_LEVEL_OPTION = PACKAGE_LEVEL_START+LEVEL_OPTION;
    final static int PACKAGE_OUT_OPTION = PACKAGE_LEVEL_START+OUT_OPTION;
    final static int PACKAGE_NODATE_OPTION = PACKAGE_LEVEL_START+NODATE_OPTION;
    final static int PACKAGE_DATEFMT_OPTION = PACKAGE_LEVEL_START+DATEFMT_OPTION;
    final static int PACKAGE_CODEFMT_OPTION = PACKAGE_LEVEL_START+CODEFMT_OPTION;
    final static int PACKAGE_NAME_OPTION = PACKAGE_LEVEL_START+NAME_OPTION;
    final static int PACKAGE_FLUSH_OPTION = PACKAGE_LEVEL_START+FLUSH_OPTION;
    final static int PACKAGE_APPEND_OPTION = PACKAGE_LEVEL_START+APPEND_OPTION;

    final static int CLASS_LEVEL_START = 16;
    final static int CLASS_LEVEL_OPTION = CLASS_LEVEL_START+LEVEL_OPTION;
    final static int CLASS_OUT_OPTION = CLASS_LEVEL_START+OUT_OPTION;
    final static int CLASS_NODATE_OPTION = CLASS_LEVEL_START+NODATE_OPTION;
    final static int CLASS_DATEFMT_OPTION = CLASS_LEVEL_START+DATEFMT_OPTION;
    final static int CLASS_CODEFMT_OPTION = CLASS_LEVEL_START+CODEFMT_OPTION;
    final static int CLASS_NAME_OPTION = CLASS_LEVEL_START+NAME_OPTION;
    final static int CLASS_FLUSH_OPTION = CLASS_LEVEL_START+FLUSH_OPTION;
    final static int CLASS_APPEND_OPTION = CLASS_LEVEL_START+APPEND_OPTION;


    final static int NAME_LEVEL_START = 24;
    final static int NAME_LEVEL_OPTION = NAME_LEVEL_START+LEVEL_OPTION;
    final static int NAME_OUT_OPTION = NAME_LEVEL_START+OUT_OPTION;
    final static int NAME_NODATE_OPTION = NAME_LEVEL_START+NODATE_OPTION;
    final static int NAME_DATEFMT_OPTION = NAME_LEVEL_START+DATEFMT_OPTION;
    final static int NAME_CODEFMT_OPTION = NAME_LEVEL_START+CODEFMT_OPTION;
    final static int NAME_NAME_OPTION = NAME_LEVEL_START+NAME_OPTION;
    final static int NAME_FLUSH_OPTION = NAME_LEVEL_START+FLUSH_OPTION;
    final static int NAME_APPEND_OPTION = NAME_LEVEL_START+APPEND_OPTION;

    /**
     * First index after the four blocks, 32, used for logconfigxml.
     */
    final static int LOGGER_CMDLINE_CONFIG_END = NAME_LEVEL_START + 8;
    final static int CONFIGFILE_OPTION = LOGGER_CMDLINE_CONFIG_END;   
 
    /**
     * Block start of each option group and how many leading parameters name the target before the
     * value; the starts must equal the *_START constants and the offsets passed to addLogOptions.
     */
    enum CONFIGTYPE{
	DEFAULT(0,0),
	    PACKAGE(8,1),
	    CLASS(16,1),
	    NAME(24,1);
	int option_start;
	int skip_param = 0;
	CONFIGTYPE(int op,int sk_p){
	    this.option_start = op;
	    this.skip_param = sk_p;
	}
    }
    /**
     * Registers the same options four times with the prefixes and offsets matching CONFIGTYPE,
     * plus logconfigxml taking one file parameter.
     */
    public LogConfig(String prefix){
	super(prefix);
	addLogOptions("",0);
	addLogOptions("pckg-",8);
	addLogOptions("class-",16);
	addLogOptions("name-",24);
	registerOption(CONFIGFILE_OPTION,"logconfigxml","xml config for logging","<optional>",1).setFileParam(1);

    }
    /**
     * op_num and the shifted start are passed through, so the parser reads the value as for its
     * own unprefixed option.
     */
    boolean configureLogger(LoggerParser lp,int cmd_num,String [] params,int startpos,StringBuffer err){
	return lp.parse(cmd_num,params,startpos,err);
    }
    boolean logconfigxmlset = false;
    public boolean isLogConfigXmlSet(){
	return logconfigxmlset;
    }
    /**
     * Dispatches one command-line option: logconfigxml loads a file; otherwise the block is found
     * from the index and op_num is the index within it. DEFAULT and PACKAGE store an attribute on
     * the tree, CLASS and NAME create a dedicated parser and let it parse the value.
     */
    public boolean parse(int cmd_num,String [] p,int startpos,StringBuffer err){
	if (DEBUGMODE){
	    System.out.println("LOGCONFIG gets option: " + cmd_num + " option: " + getOption(cmd_num));
	}
	if (cmd_num >= CONFIGFILE_OPTION){
	    switch(cmd_num){
	    case(CONFIGFILE_OPTION):
		try{
		    // Loads the file into the shared registry; the flag stops configureLog from also
		    // loading the default file.
		    init(new File(p[startpos+1]));
		    logconfigxmlset = true;
		    return true;
		}catch(Exception e){
		    err.append("error while reading log config file: " + e.getMessage());
		    return false;
		}
	    default:{
		return false;
	    }
	    }
	}
	// looking for configtype (package,class,name) or default
	CONFIGTYPE type = null;
	// Picks the type with the largest option_start not above cmd_num. Example: 19 matches DEFAULT,
	// PACKAGE and CLASS; CLASS wins, op_num becomes 3 (datefmt), the class name is read at
	// p[startpos+1] and the value at p[startpos+2].
	for(CONFIGTYPE t:CONFIGTYPE.values()){
	    if (t.option_start <= cmd_num)
		if (null != type ){
		    if (type.option_start <= t.option_start)
			type = t;
		}else type = t;
	}
	int op_num = cmd_num - type.option_start;
	// position of the option value, behind the target name for non default types
	int valuepos = startpos + type.skip_param;
	if (DEBUGMODE)
	    System.out.println("got param: " + p[startpos] + " will configure configtype: " + type);
	boolean res = true;
	Option o = DEFAULT_LOGGER.getOption(op_num);
	if (null == o)
	    throw new RuntimeException("PROGRAMMING BUG: option index: " + op_num + " not found for LoggerParser");
	switch(type){
	case DEFAULT:{
	    // nodate has no value parameter, so an empty attribute is stored.
	    package_logger.configure(o.option_name,op_num == NODATE_OPTION ? "" : p[valuepos+1]);
	}break;
	case CLASS:{
	    try{
		// A missing class is reported through err instead of an exception.
		res = configureLogger(getLogger(null,Class.forName(p[startpos+1]),null,true),op_num,p,valuepos,err);
	    }catch(java.lang.ClassNotFoundException e){
		err.append("cannot find class for name: " + p[startpos+1] + " to configure logging");
		res = false;
	    }
	}break;
	case NAME:{
	    res = configureLogger(getLogger(p[startpos+1],null,null,true),op_num,p,valuepos,err);
	}break;
	case PACKAGE:{
	    // Unlike CLASS, package settings reach the parsers only at the next initLogger.
	    package_logger.addLogger(p[startpos+1],null).configure(o.option_name,op_num == NODATE_OPTION ? "" : p[valuepos+1]);
	}break;
	default:{
	    res = false;
	}
	}
	return res;
    }
    public String getName(){
	return "LogConfig";
    }
    /**
     * Returns the root package node's Logger.
     */
    public Logger getObject(){
	return package_logger.getLogger();
    }

    /**
     * Prints environment and system properties, then usage when no arguments are given, else
     * parses them, initializes the package tree and prints the resulting configuration.
     */
    public static void main(String [] params){
        System.out.println("variables: " + System.getenv() + "\n\n\n" );
	System.out.println("properties: " + System.getProperties());
	LogConfig config = new LogConfig();
	if (params.length == 0){
	    System.out.println("USAGE:\n" + config.getHelp());
	    return;
	}
	if (!parseParams(params,true,true,true,new OptionParser[]{config}))
	    return;
	initPackageLogger();
	System.out.println("config info: " + getConfigInfo());
    }
}
