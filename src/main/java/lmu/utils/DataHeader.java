/*
 * Describes one table column: its name, visibility and output format, and how its value is taken
 * from a row object. get first calls init, which builds a ReflectedObject accessor from the method
 * or field name and optional params, wraps it once with applyOn and applyMethod, and probes it on
 * the object. With no accessor, the object itself is the value. format renders a value, and
 * getFormatted chains get and format.
 */
package lmu.utils;

public class DataHeader  {
	
	public DataHeaderInfos parent = null;
	Logger log = LogConfig.getLogger();
	public boolean visible = true;
	
	String name;
	
	public String format;
	
	
	public ReflectedObject ref_obj = null;
	
	/**
	 * Position assigned by DataHeaderInfos.addHeader at creation; removing or renaming headers
	 * does not change it.
	 */
	public int col_index = -1;
	
	public String fmt = null;

	/**
	 * A negative value means formatted values are never cut.
	 */
	int max_length = -1;
	
	String fieldname;
	
	String methodname;

	public void setVisible(boolean visible) {
		this.visible = visible;
		
	}
	
	public String getName() {
		return name;
	}
	
	public void setMaxLength(int ml) {
		this.max_length = ml;
	}
	
	public void setName(String name) {
		if(parent != null) {
		}
		this.name = name;
	}
	
	public void setFormat(String fmt) {
		this.fmt = fmt;
	}
	
	public Object get(Object o) {
		init(o);
		if(ref_obj == null) return o;
		return ref_obj.get(o);
	}
	
	/**
	 * Static and public, so changing them affects every header.
	 */
	static public double minNonE = 0.001;
	static public double maxNonE = 9999.000;

	/**
	 * Without a format, doubles below 0.001 or above 9999 in magnitude use scientific notation,
	 * e.g. 0.0005 gives "5.000e-04".
	 */
	public String format(Object o) {
		if(fmt == null) {
			if( o instanceof Double || o instanceof Float) {
				if(Math.abs(((Number) o).doubleValue()) < minNonE || Math.abs(((Number) o).doubleValue()) > maxNonE) {
					return String.format("%.3e", o);
				}
				// Example: 12.5 gives "12.500" and 12345.0 gives "1.235e+04"; the length limit
				// applies only when fmt is set.
				return String.format("%3.3f", o);
			}
			return "" + o;
		}
		
		String fs = String.format(fmt, o);
		if(max_length < 0) return fs;
		// Example with max_length 10: a 15-character string keeps 6 characters plus " ...", 10 in
		// all. For limits under 7, at least 3 characters are kept, so the result can exceed the
		// limit.
		if(fs.length() <= max_length) return fs;
		// cut off overlong values
		return fs.substring(0, Math.min(fs.length(), Math.max(3, max_length-4))) + " ...";
	}
	
	public String getFormatted(Object obj) {
		return format(get(obj));
	}
	
	public boolean isInited() {
		return inited;
	}
	
	boolean inited = false;

	private boolean applied = false;

	/**
	 * Builds the accessor from method and params or field and method, then wraps it with
	 * applyOn/applyMethod. It is marked done only once a non-null Comparable value was seen, so a
	 * null or non-comparable result repeats the work on the next call; the wrapping is done once.
	 */
	public void init(Object o) {
		if(inited) return;
		
		log.debug("will init " + name  + " on " + o);

		Object fo = o;

		// An accessor is built only when none was set and a method name exists; params take
		// precedence over a field name.
		if(ref_obj == null) {
				if(methodname != null || ref_obj != null) {
					if(getParams != null && methodname != null) {
						log.debug("initing reflected object with params");
						ref_obj = new ReflectedObject(methodname,  getParams);
					}
					else {
						ref_obj = new ReflectedObject(fieldname, methodname);
					}
				}
					
			}
		if(!applied && ref_obj != null && applyOn != null && applyMethod != null) {
			ref_obj = ReflectedObject.apply(applyOn, applyMethod, ref_obj);
			applied = true;
		}
		
		if(ref_obj != null) {
			log.debug("will init  ref obj:" + ref_obj.getInfo());
			fo = ref_obj.get(o);
							
		}
			if(fo == null) return;
			log.debug("init of " + name + " fo: " + fo +  " class: " + (fo == null ? null : fo.getClass().getName()));
			
			if(!(fo instanceof Comparable)) {
				return;
			}
			
			inited = true;
	}
	
	public ReflectedObject getRefObj() {
		return ref_obj;
	}
	
	public void setRefObj(ReflectedObject ref_obj) {
		this.ref_obj  = ref_obj;
	}
	
	public void setExpr(String expr) {
		this.ref_obj = new ReflectedObject(expr);
	}
	
	public void setMethod(String method) {
		this.methodname = method;
	}
	
	/**
	 * Unless a method was set first, the getter name is derived, for example "score" gives
	 * "getScore"; an empty name throws.
	 */
	public void setField(String field) {
		this.fieldname = field;
		if(this.methodname == null) {
			methodname = "get" + Character.toUpperCase(fieldname.charAt(0)) + fieldname.substring(1);
		}
	}
	
	public void setGetParams(Object[] getparams) {
		this.getParams = getparams;
	}
	
	Object getParams[];
	
	Object applyOn = null;
	String applyMethod = null ;
	
	public void setApplyOn(Object applyOn) {
		this.applyOn = applyOn;
	}
	
	public void setApplyMethod(String applyMethod) {
		this.applyMethod = applyMethod;
	}
	
}
