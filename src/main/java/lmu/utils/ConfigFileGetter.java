package lmu.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.PropertyConfigurator;

/**
 * returns / searches for config files and set log4j structures 
 *
 */
public final class ConfigFileGetter
{
	
	  /**
	   * exception thrown when a config file cannot be found
	   *
	   */
	  public static class 
	  ConfigFileNotFound extends Exception
	  {
		String msg="";
	    public ConfigFileNotFound(Class<?> invoker,String configfilename)
	    {
	    	 this(invoker,configfilename,null);
	    }// of ConfigFileNotFound
	    public ConfigFileNotFound(Class<?> invoker,String configfilename,Vector<File>checks)
	    {
	      msg="Config file: "+configfilename+" not found! Searched by:"+invoker.getName();
	      if(checks!=null)
	    	  msg+=ObjectGetter.map(checks,(f)->"\n"+f.getAbsolutePath());
	    }
	    public String getMessage()
	    {
	      return msg;
	    }
	  }//of class ConfigFileNotFound
	  
		static boolean log4jconfigured=false;
		
		/** initializes a logger to use the file matching filename with category loggername.
		 * sets the class variable log4jconfigured to make it work properly with logging in the library */
		public static org.apache.log4j.Logger getLogger(String filename, String loggername)
		throws ConfigFileNotFound{
			// Once log4j has been configured, later calls only look up the category; the filename
			// argument is ignored from then on.
			if(log4jconfigured)//only load conf once
				return org.apache.log4j.Logger.getLogger(loggername);
			File configfile = ConfigFileGetter.getConfigFile(ConfigFileGetter.class, filename);
			// getConfigFile either returns a file or throws, but the fallback through the
			// classpath resource URL can yield a path that does not exist on disk, e.g. inside a
			// jar. In that case null is returned and log4jconfigured stays false.
			if(configfile.exists()==false){
				return null;//re-use factory logger.
			}
			PropertyConfigurator.configure(configfile.getAbsolutePath());
			log4jconfigured=true;
			return org.apache.log4j.Logger.getLogger(loggername);
		}
	    
	    public static void loadClassFromWs(){
			String rp = getRootPath()+File.separator;
			File libpath = new File(rp + "lib"+File.separator);
			if (!libpath.exists())
				return ; // webservice is not in the server wide state, probably we are running a unittest that does not need web service env
			URL[] urls;
			String[] libs = libpath.list();
			String classpath = "";
			// The array is sized for every entry in lib, so slots for non-jar entries, or for jars
			// whose URL failed, stay null inside the array handed to the class loader.
			urls = new URL[libs.length];
			for (int i = 0;i < libs.length;i++)
			{
				if (libs[i].endsWith(".jar"))
				{
					try
					{
						urls[i] = new URL("file","localhost",libpath.getAbsolutePath() + File.separator + libs[i]);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			urls = Arrays.stream(urls).filter(Objects::nonNull).toArray(URL[]::new);
			URLClassLoader cl = new URLClassLoader(urls);
			try { cl.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		
		/** a URL's path as a file path: %20 and the like decoded, a '+' kept */
		static String decodePath(String urlPath)
		{
			return URLDecoder.decode(urlPath.replace("+","%2B"),StandardCharsets.UTF_8);
		}

		static String[] path = null;
		// the folder from where java was started
		static String startDir = new File(System.getProperty("user.dir")).getAbsolutePath();
		static final String CONFIGDIRNAME = "conf";
		final static String MATRIXDIRNAME = "matrices";
		static final String SCHEMADIRNAME = "Schemas";
		final static String SERVER_WIDE_PATH = "webapps";
		final static String WS_PATH = "WEB-INF";

		static File rootDir = null;
		static void initPath()
		{
			if (path == null)
			{
				Class cls = ConfigFileGetter.class;
				// Asks the class loader for the root resource. When that yields null, the location
				// of this class file is used instead.
				URL resurl = cls.getClassLoader().getResource("/");
				String pathname = null;
				if (resurl == null)
				{
					ProtectionDomain pd = ClassLoader.getSystemClassLoader().getClass().getProtectionDomain();
					String cfname = ConfigFileGetter.class.getCanonicalName().replaceAll("\\.","/") + ".class";
					URL u = ClassLoader.getSystemClassLoader().getResource(cfname);
					pathname = u.getPath().substring(0, u.getPath().length() - cfname.length());
				} else
				{
					pathname = resurl.getFile();
				}
				pathname = decodePath(pathname);
				// Drops the last character, the trailing slash of the directory (or of the jar's
				// "!/") that holds the classes.
				pathname = pathname.substring(0,pathname.length() - 1);
				// A jar URL path looks like "file:/x/y.jar!/pkg/C.class". The prefix and
				// everything from '!' onward are removed, leaving the jar path, and in_jar is set.
				if (pathname.startsWith(JAR_FILE_PREFIX))
				{
					pathname = pathname.substring(JAR_FILE_PREFIX.length() - 1);
					in_jar = true;
					int splitter = pathname.indexOf('!');
					if (splitter > 0)
						pathname = pathname.substring(0,splitter);
				}
				// With a leading separator, path[0] is the empty string, so joining path elements
				// with File.separator rebuilds the absolute path.
				path = pathname.split(Pattern.quote(File.separator));
				int lastSeparator = pathname.lastIndexOf(File.separator);
				String pathr = pathname.substring(0,lastSeparator + 1);
				rootDir = new File(pathname);
			}
		}// of initPath

		static boolean in_jar = false;
		static final String JAR_FILE_PREFIX = "file:/";

		public static String getRootPath()
		{
			return getRootPath(false);
		}

		public static String getWSName()
		{
			initPath();
			// Stops one short of the end because the loop reads path[count + 1].
			for (int count = 0;count < path.length - 1;count++)
				if (path[count + 1].equals(WS_PATH))
					return path[count];
			return null;
		}

		/**
		 * server_wide param determines if we should return the Webapps dir or the Webservice dir
		 * @param server_wide wether to return path to webapps dir or the last service dir
		 * @return path to Webapps root dir
		 */
		public static String getRootPath(boolean server_wide)
		{
			initPath();
			// Walks path until the first WEB-INF element, which is excluded. With server_wide it
			// stops earlier, just after a "webapps" element. For example,
			// /a/webapps/ws/WEB-INF/classes gives "/a/webapps/ws/", or "/a/webapps/" when
			// server_wide is true.
			String root = path[0];
			for (int count = 1;count < path.length;count++)
			{
				if (path[count].equals(WS_PATH))
					return root + File.separator;
				root = root + File.separator + path[count];
				if (server_wide && path[count].equals(SERVER_WIDE_PATH))
					return root + File.separator;
			}
			return root + File.separator;
		} // of getRootPath

		public final static File getMatrixFile(Class<?> invoker,String matrixname) throws IOException
		{
			try
			{
				return getFile(invoker,MATRIXDIRNAME,matrixname + ".mat");
			} catch (ConfigFileNotFound e)
			{
			       throw new IOException("matrix file not found for matrix: "+matrixname+" reason : "+e.getMessage());
			}
		}

		/**
		 * searches for a config file:
		 *<ul>
		 *<li>in the webservice path if deployed</li>
		 *<li>in the parent dirs of the deployed web service to find it</li>
		 *<li>in the current dir</li>
		 *<li>in the current subdir /</li>
		 *<li>in the top classpath dir</li>
		 *</ul>
		 * @param configfilename
		 * @return
		 */
		public final static File getConfigFile(Class<?> invoker,String configfilename) throws ConfigFileNotFound
		{
			return getFile(invoker,CONFIGDIRNAME,configfilename);
		}
		public final static File getConfigFile(String configfilename) throws ConfigFileNotFound
		{
			// the caller's class, for the resource lookup and the error message
			Class<?> invoker=StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
			return getFile(invoker,CONFIGDIRNAME,configfilename);
		}
		public final static File getSchemaDir(Class<?> invoker) throws ConfigFileNotFound
		{
			return getFile(invoker,SCHEMADIRNAME,"");
		}
		public final static File getSchema(Class<?> invoker, String configfilename) throws ConfigFileNotFound
		{
			return getFile(invoker,SCHEMADIRNAME,configfilename);
		}
		/**
		 * The search order is: dir under a "webapps" element or under a parent of WEB-INF, then
		 * startDir/dir, then dir under each ancestor, then the invoker's classpath resource. Every
		 * disk candidate tried is recorded in checks for the exception message.
		 */
		public final static File getFile(Class<?> invoker,String dir,String configfilename) throws ConfigFileNotFound
		{
			Vector<File>checks=new Vector<File>();
			initPath();
			// among the parents of webservice dir ?
			String pathtoConfigFile="";
			for (int count = 0;count < path.length;count++)
			{
				File f = null;
				pathtoConfigFile += File.separator + path[count];
				// if the current dir is an immediate parent of the webservice dir
				String pathb=StringUtils.joinObjects(File.separator,ObjectGetter.map(IteratorUtils.getIntIterator(count+1),(pos)-> path[pos]));
				if (path[count].equals(SERVER_WIDE_PATH) || ((count < path.length - 1) && path[count + 1].equals(WS_PATH)))
				{
					f = new File(new File(pathtoConfigFile,dir),configfilename);
					checks.add(f);
					try
					{
						if (f.exists())
							return f;
					} catch (AccessControlException ase)
					{	// in unittest we can get this (localhost test on cygwin).. Warning.
						// on the server we would want to see that - hm
						System.out.printf("no access allowed for : %s\n",f.getAbsolutePath());
					}
				}
			} // of for. investigating parent dirs.
				// check for existence of startdir/conf/file.ext -> usually from unittest
			File f = new File(startDir + File.separator + dir + File.separator + configfilename);
			if (f.exists())
				return f;
			String[] classname = (in_jar ? new String[]
			{
			} : ConfigFileGetter.class.getCanonicalName().split("\\."));
			// Starts far enough up to skip the package directories of this class when it is loaded
			// from a class directory. In a jar, classname is empty, so the walk starts at the
			// jar's parent directory. Each step moves one level up.
			for (int count = path.length - classname.length - 1;count >= 0;count--)
			{
				String fp = StringUtils.joinObjects(File.separator,ObjectGetter.map(IteratorUtils.getIntIterator(count+1),(pos)-> path[pos]));
				// The prefix separator is needed because path[0] is empty for absolute paths. A
				// joined string that already starts with a separator yields a doubled one, which
				// File normalises.
				File b = new File(File.separator + fp);
				File tocheck=new File(new File(b,dir),configfilename);
				checks.add(tocheck);
				if(tocheck.exists())
					return tocheck;
			}
			URL res = invoker.getResource(configfilename);
			if(res==null)
				throw new ConfigFileNotFound(invoker,configfilename,checks);
			return new File(decodePath(res.getFile()));
		} // of getConfigFileName
		
		public final static File getFile( String dir, String configfilename)
		throws ConfigFileNotFound
		{
			initPath();
			Vector<File>checks=new Vector<File>();
			Class<?> invoker=StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
			// among the parents of webservice dir ?
			String pathtoConfigFile="";
			for (int count = 0;count < path.length;count++)
			{
				File f = null;
				pathtoConfigFile += File.separator + path[count];
				// if the current dir is an immediate parent of the webservice dir
				if (path[count].equals(SERVER_WIDE_PATH) || ((count < path.length - 1) && path[count + 1].equals(WS_PATH)))
				{
					f = new File(pathtoConfigFile + File.separator+dir+File.separator + configfilename);
					checks.add(f);
					if (f.exists())
						return f;
				}
			} // of for. investigating parent dirs.
				// check for existence of startdir/conf/file.ext -> usually from unittest
			File f = new File(startDir + File.separator + dir + File.separator + configfilename);
			if (f.exists())
				return f;
			checks.add(f);
			// check for existence of ./file.ext -> usually from unittest
			f = new File(dir + File.separator + configfilename);
			if (f.exists())
				return f;
			checks.add(f);
			// check for existence of file.ext -> usually from unittest
			f = new File(configfilename);
			if (f.exists())
				return f;
			checks.add(f);
			URL res = invoker.getResource(configfilename);
			if(res==null)
				throw new ConfigFileNotFound(invoker,configfilename,checks);
			return new File(decodePath(res.getFile()));
			
		}

	static File binDir=null;
	public static File getBinDir()
	{
		if(binDir!=null)
			return binDir;
		initPath();
		binDir=new File(rootDir,"bin");
		return binDir;
	}	
} // of class ConfigFileGetter
