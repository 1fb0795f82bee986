/*
 * Keeps a static registry of named objects for each registering class, keyed by the caller's class
 * name taken from the stack trace. add stores an element under the calling class. get and
 * getChecked look a name up under the first caller outside EnumGetter, so a class reads back the
 * names it registered itself. getLookups returns the registered names for a class.
 */
package lmu.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class EnumGetter {
  static HashMap<String,HashMap<String,Object>> lookup = new HashMap<>();
  public static void add (String name,Object element) {
    // Frame 1 is the direct caller of add, so registration must be made from the owning class
    // itself, not through a helper.
    add (new RuntimeException().getStackTrace()[1].getClassName(), name, element);
  }
  
  static void add (String parent,String name,Object element) {
    HashMap h = lookup.get(parent);
    if (h == null) {
      lookup.put(parent, h = new HashMap<String, Object>());
    }
    h.put(name,element);
    
  }
  @SuppressWarnings("unchecked")
  public static <A> A getChecked (String name,Collection<String> err) {
    Object obj = get(name);
    if (obj != null) {
      return (A) obj;
    } else {
      throw new FRuntimeException("%s is unknown known values: %s",name,err);
    }
  }
  public static <A> A get (String name)  {
    return get (name, false);
  }
  static String getEnumClass () {
    StackTraceElement elems[] = new RuntimeException().getStackTrace();
    String cn;
    int i;
    // Frame 0 is this method. The loop skips every frame whose class name contains EnumGetter's
    // name, so chains such as getChecked to get resolve to the outside caller; it returns null if
    // there is no such frame.
    for (i = 1; i < elems.length; i++) {
      cn = elems[i].getClassName();
      if (cn.indexOf(EnumGetter.class.getName()) < 0) {
        return cn;
      }
    }
    return null;
  }
  @SuppressWarnings("unchecked")
  public static <A> A get (String name,boolean refuse_null)  {
      return  (A) get (getEnumClass(),name, refuse_null);
  }
  static Object get (String parent,String name,boolean refuse_null) {
    // Null or empty names return null before the class lookup, so they never throw.
    if (name == null || name.length() == 0) {
      return null;
    } else {
      
      HashMap<String,Object> h = lookup.get(parent);
      if (h == null) {
        throw new RuntimeException("no lookup is saved for class "+parent);
        
      } else {
        Object elem =  h.get(name);
        // Without refuse_null, an unknown name gives null.
        if (refuse_null && elem == null) {
          throw new RuntimeException("unknown element: "+name+" for class: "+parent+" known names are: "+h.keySet());
        }
        return elem;
      }
    }
  }
  public static HashSet<String> getLookups () {
    String cn = null;
    try {
      // Frame 1 is the caller of getLookups; that class is loaded by name so the Class overload
      // can be reused.
      cn = new RuntimeException().getStackTrace()[1].getClassName();
      return getLookups(Class.forName (cn));
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("could not get class for >"+cn+"<");
    }
  }
  public static HashSet<String> getLookups (Class n) {
    // add stores getClassName, the binary name (Outer$Inner for nested classes).
    HashMap h = lookup.get(n.getName());
    if (h == null) {
      throw new RuntimeException("no lookup is saved for class "+n.getName());
    } else {
      // Returns a copy, so callers can change it without touching the registry.
      HashSet ret = new HashSet<String>();
      ret.addAll( h.keySet());
      return ret;
    }
  }
}
