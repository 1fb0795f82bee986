package lmu.utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/** Loads a main class from the class path with a fresh class loader and runs its main method in a separate thread, so that a recompiled version can be rerun without restarting the JVM.
 *   <p>
 *   Usage: Start this application passing the main class to run and afterwards provide one or more program arguments. Type 'reload' to load and run the current version of the class.		
 *   </p>
 *   <p>
 *   <b>Commandline Arguments</b>
 *   <ul>
 *   	<li> <b>-autoreset</b> to automatically reset system print stream after every call</li>
 *   	<li> <b>-o filename</b> to specify system print stream</li>
 *   	<li> <b>-pckg pckg_name</b> to add a package name to the list of auto-reload-packages</li>
 *   	<li> <b>-args classpath arg1 ... argn</b> to specify classpath and arguments of main method(arg1,...,argn) explicitly</li>
 *   </ul>
 *   </p>
 *   <p>
 *   <b>Runtime Commands</b>
 *   <ul>
 *   	<li> <b>r[eload]</b> start the currently selected class with the selected arguments, if no instance is currently running</li>
 *   	<li> <b>s[top]</b> to stop the currently running instance, if existing</li>
 *   	<li> <b>autoreset val</b> to set autoreset on or off</li>
 *   	<li> <b>closeout</b> to close the current output file</li>
 *   	<li> <b>out (stdout|file)</b> to set system.out to stdout or a file</li>
 *   	<li> <b>class classpath</b> to set the classpath to classpath</li>
 *   	<li> <b>params p1 p2 ...</b> set the class init parameters p1,...,pn</li>
 *   	<li> <b>pparams</b> prints all set params which were set manually or read from the commandline</li>
 *   	<li> <b>addpckg pckg_name</b> add a package name as pattern. All cached classes whose name startsWith pckg_name will be reloaded on the next reload. The old static content of these classes will therefore be forgotten.</li>
 *   	<li> <b>delpckg pckg_name</b> delete a package from the reloadable_package list</li>
 *   </ul>	 
 *   </p>
 * */
public class StaticMemoryTester extends Thread {
	
	/** place for static members across multiple reruns.
	 * <p> The key<String> -> value<Object> pairs a here handled within the namespace of the MemoryTester class</p> */
	public static HashMap<String, Object> registry = new HashMap<String, Object>();
	/**
	 * Holds the wall-clock time each class was last defined, compared against its file's
	 * lastModified. A value of 0 forces a new definition. Both maps outlive each Reloader, so an
	 * unchanged class keeps the Class object, and its static fields, from the loader that defined
	 * it.
	 */
	HashMap<String,Long> c2mod = new HashMap<String, Long>();//stores the time of the last load of each class
	HashMap<String, Class> c2class = new HashMap<String, Class>();

	/**
	 * Child-first: a class whose file lies under basePath is defined here, and anything else goes
	 * to the parent. Classes defined here resolve their own references through this loader.
	 */
	public class Reloader extends ClassLoader{
		ClassLoader parent;
		Reloader(ClassLoader prnt){
			super(prnt);
			this.parent = prnt;
		}
		File getClassFile(String para){
			// "lmu.utils.Pair" maps to basePath/lmu/utils/Pair.class. The pattern is a regex,
			// hence the escaped dot.
			return new File(basePath+"/"+para.replaceAll("\\.", "/")+".class");
		}
		@Override
		public Class<?> loadClass(String para) throws ClassNotFoundException {
			File f = getClassFile(para);
			if(!f.exists()){
				//defaultly use parent.loadClass
				return parent.loadClass(para);
			}
			///try to reload class
			long timestamp = System.currentTimeMillis();
			boolean doReload = false;
			Long lastmod = c2mod.get(para);
			if(lastmod == null || lastmod < f.lastModified()){
				doReload = true;
			}
			System.err.println("test: "+para+" file: "+f.getAbsolutePath());
			System.err.println("old: "+lastmod+" last modified: "+f.lastModified()+" reload: "+doReload);
			if(!doReload){//not modified -> we can return the last value 
				return c2class.get(para);
			}else{//reload
				// The stored time is taken before the read. A class file written during loading
				// therefore counts as newer next time.
				c2mod.put(para, timestamp);
				System.err.println("will load class "+para);
				Class c = loadClass(para, f);
				c2class.put(para, c);
				return c;
			}
		}
		public Class<?> loadClass(String para, File f) throws ClassNotFoundException{
			try{
				byte[] classByte = loadClassData(f);
	            Class<?> cl = defineClass(para, classByte, 0, classByte.length);
	            resolveClass(cl);
	            return cl;
			}catch(IOException e){
				//unable to read class file -> use default loading
				try {
					// If the file cannot be read, falls back to parent-first lookup. If that fails
					// too, the read error is printed and null returned.
					return super.loadClass(para);
				} catch (ClassNotFoundException e1) {
					e.printStackTrace(System.out);					
				}
			}
			return null;
		}
		private byte[] loadClassData(File input) throws IOException{
			byte[] data = new byte[(int)input.length()];
			FileInputStream fis = new FileInputStream(input);
			DataInputStream dis = new DataInputStream(fis);
			dis.readFully(data);
			dis.close();
			return data;
		}
	}
	String classname = "";
	String basePath = null;
	String[] params = new String[0];
	/**
	 * main calls this for every class-path root found, and the last call wins.
	 */
	public void setLoader(File loaderPath){
		basePath = loaderPath.getAbsolutePath();
	}

	/**
	 * Monitor for the wait/notify handshake between reload() and run(). A notify sent while run()
	 * is not waiting is lost.
	 */
	Object reloadObj = new Object();//we use wait notify here...
	class ReloadThread extends Thread{
		Class clazz;
		public ReloadThread(Class clazz){
			this.clazz = clazz;
		}
		public void run(){
			try{
				System.out.println("will inovoke main from class: "+clazz.getCanonicalName());
				// String[].class selects main(String[]). params is wrapped in Object[] so invoke
				// passes the array as one argument instead of spreading it.
				clazz.getMethod("main", new String[]{}.getClass()).invoke(null, new Object[]{params});
			}catch(Exception e){
				System.out.flush();
				System.err.flush();
				System.err.println("error:"+e.getMessage()+" at loading "+classname+"\n"+ExceptionManager.getStackTrace(e));
			}
		}
	}
	ReloadThread current_thread = null;
	public void run(){
		
		while(true){
			try{
				//wait till notification
				synchronized (reloadObj) {
					reloadObj.wait();
				}
				//load latest version of current class
				// and reinitialize system with latest version.
				if(current_thread != null && current_thread.isAlive()){
					// A request during a live run is ignored, not queued.
					System.out.println("current execution is running. stop if you want to reload first");
					continue;//restart loop, don't do anything
				}
				System.err.println("will reload main from :"+classname+" params:");
				for(int i = 0; i < params.length; i++){
					System.err.println("\t"+params[i]);
				}
				//do the reload here
				try{
					System.out.println("will reload classes got "+c2mod.size()+" in cache");
					// A fresh loader is made per reload because a loader may define a given name
					// only once.
					Reloader l = new Reloader(StaticMemoryTester.class.getClassLoader());
					// This also makes the class name an existing key, so the loop below only
					// replaces values while iterating the key set.
					c2mod.put(classname,0l);//will enforce the class_name to be reloaded
					//check which classes should be reloaded in any case
					for(String pclass : c2mod.keySet()){
						//test if class should be reloaded
						String ruleFound = null;
						// The first prefix rule matching a cached name resets it, forcing a new
						// definition with fresh static fields.
						for(String rule : reload_packages){
							if(!pclass.startsWith(rule)){
								continue;
							}
							ruleFound = rule;
							break;
						}
						if(ruleFound != null){
							System.out.println("will reload class: "+pclass+" due to reload rule "+ruleFound);
							c2mod.put(pclass, 0l);
						}
					}
					Class cl = l.loadClass(classname);
					//execute the main method
					current_thread=new ReloadThread(cl);
					current_thread.start();
				}catch(Exception e){
					System.err.println("error:"+e.getMessage()+" at loading "+classname+"\n"+ExceptionManager.getStackTrace(e));
				}
			}catch(InterruptedException e){
				//leave loop...
				System.err.println("terminate");
				// An interrupt ends this thread.
				return;
			}
		}
	}
	//list of managed packages
	HashSet<String> reload_packages = new HashSet<String>();
		
	public void reload(){
		if(classname == null || classname.isEmpty()){
			System.err.println("no class name specified yet!");
			return;
		}
		synchronized (reloadObj) {
			reloadObj.notifyAll();
		}
	}
	public static void main(String[] args) throws Exception {

		File outF = null; //for autoreset
		PrintStream pr_out = null;
		PrintStream stdOut = System.out;
		boolean autoreset = false;
		
		// initiate class loader which changes
		StaticMemoryTester mt = new StaticMemoryTester();

		//set the classpath of this class
		Enumeration<URL> reUrl = StaticMemoryTester.class.getClassLoader().getResources("");
		while(reUrl.hasMoreElements()){
			URL u = reUrl.nextElement();
			//set base path of class loader
			File f = new File(new URI(u.getFile()).getPath());
			System.err.println("set class load path: "+f.getAbsolutePath());
			mt.setLoader(f);
		}
		Vector<String> v = new Vector<String>();

        for (int i = 0; i < args.length; i++) {
        	if(args[i].equals("-autoreset")){//set autoreset
        		autoreset = true;
        	}else if(args[i].equals("-o")){
        		// PrintStream(File) truncates the file.
        		System.setOut(pr_out=new PrintStream(outF=new File(args[++i])));
        	}else if(args[i].equals("-pckg")){//will reload a given set of packages in any case
        		mt.reload_packages.add(args[++i]);
        	}else if(args[i].equals("-args")){//then we gave the classname here, either
        		//try to reload this class as well
        		mt.classname = args[++i];
        		System.err.printf("will test class: %s\n",mt.classname);
        		i++;
        		// The next argument is the class name and all remaining ones become params, so
        		// -args must come last.
        		mt.params = new String[args.length-i];
        		System.err.println("set init params ("+mt.params.length+")");
        		int n=0;
        		while(i < args.length){
        			System.err.println("\t init param: "+n+":"+args[i]);
        			mt.params[n] = args[i];
        			i++;n++;
        		}
        	}
        }
        //set test class
        if((mt.classname == null || mt.classname.isEmpty()) && args.length > 0){
    		System.err.printf("will test class: %s\n",args[0]);
        	mt.classname = args[0];
    		mt.params = new String[args.length-1];
    		System.err.println("set init params");
    		for(int i = 1; i < args.length;i++){
    			mt.params[i-1] = args[i];
    		}
        }
        //start the test application
        mt.start();
        
        if(args.length > 0){//start the application 
        	// Gives run() time to reach wait(). A notify sent earlier would be lost and the first
        	// run would not start.
        	Thread.sleep(100);//wait 
            mt.reload();
        }
		BufferedReader bis = new BufferedReader(new InputStreamReader(System.in));
		String s = null;
		while(null != (s = bis.readLine())){
			if(s.equals("r") || s.equals("reload")){//reload program
				//reload with different file
				if(autoreset){
					try{
						if(pr_out != null){	
							pr_out.close();
						}
						if(outF != null){
							System.err.println("set outfile "+outF);
							System.setOut(pr_out = new PrintStream(outF));					
						}
					}catch(IOException e){
						System.err.println("error:"+e.getMessage()+" while resetting output  to "+outF);
					}
				}

				//and reload
				mt.reload();				
				continue;
			}
			// Commands below take their argument from toks[1].
			String toks[] = s.split("\\s+");//split based by tokens
			if(toks.length < 2 && (toks[0].equals("out") || toks[0].equals("class") || toks[0].equals("addpckg") || toks[0].equals("delpckg"))){
				System.err.println("missing argument for "+toks[0]);
				continue;
			}
			if(toks[0].equals("autoreset")){
				try{
					boolean val = Boolean.parseBoolean(toks[1]);
					autoreset = val;
				}catch(Exception e){
					e.printStackTrace();
				}	
			}else if(toks[0].equals("closeout")){
				try{
					if(pr_out != null)
						pr_out.close();
				}catch(Exception e){
					e.printStackTrace();
				}	
			} else if(toks[0].equals("out")){//redirct system out to this file
				System.err.println("will set outstream to "+toks[1]);
				try {
					if(toks[1].equals("stdout")){
						if(pr_out != null){	
							pr_out.close();
						}
						System.setOut(stdOut);//reset out
					}else{
						System.setOut(pr_out = new PrintStream(outF=new File(toks[1])));					
					}
				} catch (IOException e) {
					System.err.println("error:"+e.getMessage()+" while setting system out to "+toks[1]);
				}
			}else if(toks[0].equals("pparams")){//print the currently set params
				for(int i = 0; i < mt.params.length;i++){
					System.err.print(mt.params[i]+" ");
					
				}
				System.err.println();
			}else if(toks[0].equals("addpckg")){
				mt.reload_packages.add(toks[1]);
				System.err.println("add package: "+toks[1]+" to reload packages("+mt.reload_packages.size()+"):\n"+mt.reload_packages);
			}else if(toks[0].equals("delpckg")){
				mt.reload_packages.remove(toks[1]);
				System.out.println("remove package: "+toks[1]+" to reload packages("+mt.reload_packages.size()+"):\n"+mt.reload_packages);
			}else{
				// Only a live run is stopped. Once it has ended, the next reload is accepted.
				if(toks[0].equals("s") || toks[0].equals("stop")){//cancel current process
					if(mt.current_thread != null && mt.current_thread.isAlive()){
						System.out.println("interrupt current execution...");

						mt.current_thread.stop();
					}
				}
				// New params and class name apply from the next reload, which always defines the
				// named class anew.
				if(toks[0].equals("params")){//set new parameters
					System.err.println("set params...");
					mt.params = new String[toks.length-1];
					for(int i = 1; i < toks.length;i++){
						mt.params[i-1] = toks[i];
					}
				}else if(toks[0].equals("class")){
					System.err.println("set classname...");
					mt.classname = toks[1];
				}
			}
		}
	}
}
