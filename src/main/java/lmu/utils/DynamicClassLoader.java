/*
 * Loads classes so that a changed class file under a base directory can be loaded again without a
 * restart. loadClass maps a class name to a .class file under basePath. Names with no file go to
 * the parent loader, and so does the first request for an existing file; later requests define the
 * class anew from the file whenever the file is not older than the recorded load time. c2mod and
 * c2class hold the load time and the returned class for each name. Each fresh definition uses a
 * new DynReloader, because one class loader can define a given class name only once.
 */
package lmu.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

public  class DynamicClassLoader extends ClassLoader {
  String basepath;
  ///< holds load times
  HashMap<String,Long> c2mod = new HashMap<String,Long>();
  // hold already loaded data
  HashMap<String,Class> c2class = new HashMap<String,Class>();
  /**
   * When set, this one class is defined from its file on every request, bypassing the timestamp
   * cache.
   */
  String reload_class= null; ///< class to reload!
  ClassLoader parent;
  File basePath;
  public void setParentLoader (ClassLoader parent) {
    this.parent = parent;
  }
  // class for reloading
  public class DynReloader extends ClassLoader {
    /**
     * Reads the file's bytes and defines them. If reading fails, it tries normal delegation for
     * the name and returns null when that fails too.
     */
    public Class<?> loadClass(String name,File file)
    throws ClassNotFoundException {
      try {
        byte classData[] = loadClassData(file);
        return defineClass(name, classData, 0, classData.length);
      } catch (IOException e) {
        try {
          return super.loadClass(name);
        } catch (ClassNotFoundException ce) {
          System.err.println ("ioe error: "+e.getMessage()+" while loading class from file: "+file.getAbsolutePath());
          System.err.println ("stacktrace: "+ExceptionManager.getStackTrace(e));
          
          return null;
        }
      }
    }
    private byte[] loadClassData(File file) throws IOException {
      // The array is sized from the file length, and readFully throws if the file yields fewer
      // bytes.
      byte cls[] = new byte [(int) file.length()];
      FileInputStream is = new FileInputStream(file);
      DataInputStream dis = new DataInputStream(is);
      dis.readFully(cls);
      dis.close();
      return cls;
    }
  }
  
  public File getPath () {
    return basePath;
  }
  public DynamicClassLoader () {
      this(DynamicClassLoader.class.getClassLoader());
  }
  /**
   * basePath starts as the first root that the loader of this class returns for the empty resource
   * name. If none is found or the URL cannot be parsed, it stays null until setBasePath is called.
   */
  public DynamicClassLoader (ClassLoader parent) {
    super(parent);
    setParentLoader(parent);
    ClassLoader cl =  DynamicClassLoader.class.getClassLoader();
    try {
      Enumeration<URL> x = cl.getResources("");
      if (x.hasMoreElements()) {
        File f =  new File(new URI(x.nextElement().getFile()).getPath());
        System.err.println ("DYNC set class load path: "+f.getAbsolutePath());
        basePath = f;
      }
    } catch (IOException io) {
    } catch (URISyntaxException use) {
    }
    System.err.println ("basepath: "+basePath);
  }
  public void setBasePath (File p)  {
    basePath = p;
    System.out.println (getClass().getName()+" set basepath: "+basePath);
  
  }
  public boolean canResolve (String className) {
    return getClassFile(className).exists();
  }
  public File getClassFile (String className) {
    // Example: a.b.C maps to basePath/a/b/C.class.
    return new File(basePath,className.replaceAll("\\.", "/")+".class");
  }
  public void setReloadClass (String clname) {
    reload_class = clname;
  }
  @Override
  public Class<?> loadClass(String className)
    throws ClassNotFoundException {
    File f = getClassFile(className);
    System.err.println ("dcl: "+ExceptionManager.getLineNo()+" will load file: "+f.getAbsolutePath()+" for "+className);
    if (!f.exists()) {
      System.err.println ("dcl: "+ExceptionManager.getLineNo()+" file not exists");
      // Classes with no file under basePath, such as library classes, come from the parent.
      return parent.loadClass(className);
    }
    if (reload_class != null && className.equals(reload_class)) {
      return (new DynReloader()).loadClass(className, f);
    
    }
    // The time is taken before loading, so a file edited after this point has a later lastModified
    // and is reloaded on the next request.
    long lt = System.currentTimeMillis();
    Long old  =c2mod.get(className);
    System.err.println ("dcl: "+ExceptionManager.getLineNo()+"test: "+className+" file: "+f.getAbsolutePath());
    System.err.println ("dcl: "+ExceptionManager.getLineNo()+"old: "+old+" last modified: "+f.lastModified());
    if (old == null && parent != null) {
      // The entry is stamped before delegating and removed again if the parent fails, so a failed
      // lookup is retried rather than answered from the cache.
      c2mod.put(className,lt);
      System.err.println ("dcl: "+ExceptionManager.getLineNo()+"old null parent not null, will load from parent\n");
      Class c = null;
      try {
        c = parent.loadClass(className);
      } catch (Exception e) {
        System.err.println ("error: "+e.getMessage()+" while loading from parent:\n"+ExceptionManager.getStackTrace(e));
        c2mod.remove(className);
        throw new ClassNotFoundException(className, e);
      }
      System.err.println ("dcl: "+ExceptionManager.getLineNo()+"old null parent not null, got from parent: "+c);
      // c is the class the parent loaded, and it is cached.
      c2class.put(className, c);
      return c;
    }
    // Example: a class loaded at 1000 whose file was last modified at 900 is served from c2class.
    // After an edit stamps the file at 1500, the class is defined again and stamped with the new
    // time. Equal times also reload.
    if (old != null && old >  f.lastModified()) {
      System.err.println ("dcl: "+ExceptionManager.getLineNo()+"old not null, new enough got already loaded: "+c2class.get(className));
      return c2class.get(className);
    }
    c2mod.put(className,lt);
    System.err.println ("dcl: "+ExceptionManager.getLineNo()+"will load class "+className+" from "+f.getAbsolutePath());
    // A new DynReloader for each reload gives a distinct Class object; instances created from the
    // previous one keep their old class.
    Class c = (new DynReloader()).loadClass(className, f);
    System.err.println ("dcl: "+ExceptionManager.getLineNo()+"class loaded: "+c);
    c2class.put(className, c);
    return c;
  }


}
