/*
 * Lets subclasses register command-line options and receive their checked arguments. Each Option
 * describes a switch by index, name, number of following arguments and per-argument constraints
 * (file, directory, number, enum). parseOption matches an argument by bare name or dashed switch,
 * runs Option.check on the arguments after it, then hands the option index to the subclass's
 * parse, and marks the option as set in `options`. The static parseParams runs several parsers
 * over one argument array, applies an XML config file first, handles the help switches, and
 * finally reports required options that were never set. An XML element tree can also set options
 * through parseOptions.
 */
package lmu.utils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;

import org.jdom.Element;

/**
 * T is the object a subclass builds from the parsed values and returns from getObject.
 */
public abstract class OptionParser<T> {

	
	public static final String LONG_HELP_OPTION = "--longhelp";
	/**
	 * Passing "--" prints the help of every parser, and parseParams then exits the process with
	 * status 0.
	 */
	public static final String PRINT_HELP_OPTION = "--";
	public static final String CONFIG_XML_OPTION = "--cmdconfigxml";
	
	/**
	 * Prepended to option names by registerOption(int, String, String, String, int, boolean),
	 * which every registration helper reaches; registerOption(Option) uses the name as given.
	 */
	String prefix="";

	
	/**
	 * Parameter positions in an Option are 1-based offsets from the switch's position, so position
	 * 1 is param[param_index+1]. Ordering follows the registration index and is used to sort the
	 * help listing.
	 */
	public static class Option implements Comparable<Option> {
		
		int option_index;
		/**
		 * getHelp wraps the entry in parentheses followed by "+".
		 */
		boolean multiple_settable = false;
		
		String switch_name,option_name,help_info;
		public String default_value = null;
		public String type;
		public boolean is_set = false;
		/**
		 * Sets of parameter positions that check validates, filled through the setXxxParam
		 * methods.
		 */
		HashSet<Integer> outfile_params = new HashSet<Integer>();
		HashSet<Integer> existing_file_params = new HashSet<Integer>();
		HashSet<Integer> existing_dir_params = new HashSet<Integer>();
		HashSet<Integer> int_params = new HashSet<Integer>();
		HashSet<Integer> long_params = new HashSet<Integer>();
		HashSet<Integer> double_params = new HashSet<Integer>();
		HashSet<Integer> boolean_params = new HashSet<Integer>();
		HashMap<Integer,HashSet<String>> enum_params = new HashMap<Integer, HashSet<String>>();
		
		/**
		 * Number of arguments after the switch; 0 makes it a flag, which check accepts at once
		 * without touching is_set.
		 */
		int nparams_needed = 0;
		
		public void setNParams(int nparams_needed) {
			this.nparams_needed = nparams_needed;
		}
		@Override
		public int compareTo(Option o) {
			// Ascending by index; e.g. indexes 3 and 7 give -4, so 3 sorts first.
			return option_index-o.option_index;
		}
		
		public Option(int index,String name,String help_info,String default_value,int nparams_needed) {
			this.option_index = index;
			this.option_name = name;
			// Both the bare name and the dashed form are accepted when matching arguments.
			this.switch_name = "-"+name;
			this.help_info=help_info;
			this.default_value=default_value;
			setNParams(nparams_needed);
		}
		
		public void setType(String type) {
			this.type = type;
		}
		
		public void setDefaultValue(String default_value) {
			this.default_value = default_value;
		}
		
		private static int LEADING_WHITE_SPACES = 3;
		
		/**
		 * The three widths are maxima over all options, so the columns line up across the listing.
		 */
		public String getHelp(int max_opt_len,int max_def_len,int max_type_len) {
			StringBuffer s = new StringBuffer();

			s.append(String.format("%-"+LEADING_WHITE_SPACES+"s", ""));
			
			if (default_value!=null) {
				s.append('[');
				// The opening "[" takes one column, so the switch column shrinks by one to keep
				// later columns aligned.
				max_opt_len--;
				if (max_opt_len<0) max_opt_len = 0;
			}
			
			// A width of 0, which means no option has a type, becomes 2; positive widths stay as
			// they are.
			max_type_len = max_type_len>0?max_type_len:max_type_len+2;
			
			s.append(String.format("%-"+(max_opt_len+4)+"s", switch_name));
			s.append(String.format("%-"+max_type_len+"s", type==null?"":type));
			s.append(String.format("%-"+(max_def_len+2)+"s", (default_value!=null && default_value.trim().length()!=0?"="+default_value:"")));
			s.append(""+help_info);
			if (default_value!=null)  s.append(']');
			
			String res = s.toString();
			
			// E.g. "   [-x ...]" becomes "(   [-x ...]+)+" when a default exists.
			if (multiple_settable) {
				if (default_value!=null)  res+="+";
				res = "("+res+")"+"+";
			}
			
			
			// l is the column where the help text starts: 3 leading spaces, switch width+4, type
			// width, default width+2 and 1. Enum values are listed under it, keyed by position
			// only when more than one position has an enum.
			int l = max_opt_len+4+max_def_len+2+LEADING_WHITE_SPACES+max_type_len+1;
			if (enum_params.size()>0) {
				res += String.format("\n%"+l+"s%s", "","Options:");
			}
			
			for (Entry<Integer,HashSet<String>> entry : enum_params.entrySet()) {
				res += String.format("\n%"+(l+3)+"s%s", "", (enum_params.size()==1?"":entry.getKey()+":")+StringUtils.join(", ",entry.getValue()));
			}
				
			
			return res;
		}
		
		/**
		 * param is the whole argument array and param_index the switch's position. Messages are
		 * appended to error, and success is judged by the whole buffer, so it must be empty on
		 * entry.
		 */
		public boolean check(String[] param,int param_index,StringBuffer error) {
			
			if (nparams_needed==0) return true;
			
			// The last needed argument must exist; e.g. {"-x","a"} with index 0 and 2 needed gives
			// 2<=2, and the message reports 1 left.
			if (param.length<= param_index+nparams_needed) {
				
				error.append("switch "+option_name+" requires "+nparams_needed+" params, but there are only "+ (param.length-param_index-1) +" left: ");
				for (int i=param_index+1;i<param.length;i++) {
					error.append(" "+param[i]);
				}
				return false;
			}
			
			for (int i:existing_file_params) {
				if (param.length-1<param_index+i) {
					if (error.length()>0) error.append('\n');
					error.append("switch "+option_name+" requires an existing file for parameter: "+i+" (missing)");
				} else {
					File f = new File(param[param_index+i]);
					if (!f.exists()) {
						if (error.length()>0) error.append('\n');
						error.append("switch "+option_name+" requires an existing file for parameter: "+i+" ("+param[param_index+i]+")");
					}
				}
			}
			
			for (int i:outfile_params) {
				if (param.length-1<param_index+i) {
					if (error.length()>0) error.append('\n');
					error.append("switch "+option_name+" requires a writeable filepath for parameter: "+i+" (missing)");
				} else {
					File f = new File(param[param_index+i]);
					
					// A directory as output fails at once, and the permission test is skipped for
					// it.
					if (f.isDirectory()) {
						error.append("switch "+option_name+" can not open output file for writing: "+f.getAbsolutePath()+" reason: output file is a directory");
						continue;
					}
					
					boolean ok = true;
					String reason = null;

					// An existing target is tested for writability itself; a new one is judged by
					// its parent directory.
					File file_abs = f.exists()?f:new File(f.getAbsolutePath()).getParentFile();
					
					if (!file_abs.canWrite())  {
						reason="parent directory not existing";
						// When the target or its parent exists, the failure is a permission
						// problem; otherwise the parent directory is missing.
						if (f==file_abs || file_abs.exists()) {
							reason=" no write permission ";
						}
						ok = false;
					}

					if (!ok)  {
						error.append("switch "+option_name+" can not open output file for writing: "+f.getAbsolutePath()+" reason:"+reason);
					}
					
				}
			}
			
			for (int i:existing_dir_params) {
				File f = new File(param[param_index+i]);
				if (!f.isDirectory()) {
					if (error.length()>0) error.append('\n');
					error.append("switch "+option_name+" requires an existing directory for parameter: "+i+" ("+param[param_index+i]+")");
				} 
			}
			
			// Only validates that the value parses; converting and storing it is left to the
			// subclass's parse.
			for (int i:this.int_params) {
				try {
					Integer.parseInt(param[param_index+i]);
				} catch (NumberFormatException ex) {
					error.append("swith "+option_name+" requires an integer parameter: "+i+" ("+param[param_index+i]+")");
				}
			}
			
			for (int i:this.long_params) {
				try {
					Long.parseLong(param[param_index+i]);
				} catch (NumberFormatException ex) {
					error.append("switch "+option_name+" requires a long parameter: "+i+" ("+param[param_index+i]+")");
				}
			}
			for (int i:this.double_params) {
				try {
					Double.parseDouble(param[param_index+i]);
				} catch (NumberFormatException ex) {
					error.append("switch "+option_name+" requires a double parameter: "+i+" ("+param[param_index+i]+")");
				}
			}
			
			// Membership is an exact, case-sensitive string match.
			for (Entry<Integer, HashSet<String>> e:enum_params.entrySet()) {
				
				String par = param[e.getKey()+param_index];
				HashSet<String> v = e.getValue();
				
				if (v.contains(par)) {
					
				} else {
					
					error.append("switch "+option_name+" requires for parameter "+e.getKey()+" a value from set: "+v+" got "+param[param_index+e.getKey()]);
				}
			}
			
			// is_set becomes true only when no message was added, including by earlier checks that
			// wrote into the same buffer.
			if (error.length()==0) {
				is_set = true;
				return true;
			} else return false;
		}
		
		/**
		 * Positions from 0 up to nparams_needed are accepted; larger ones throw at registration
		 * time.
		 */
		void check_param_index(int i) {
			if (i>this.nparams_needed) {
				throw new RuntimeException("error option "+this.option_name+" is registered with only "+this.nparams_needed+" params cannot set property for param index: "+i);
			}
		}
		
		public void setEnumParam(int i,Collection<String> values) {
			check_param_index(i);
			HashSet<String> enum_vls = enum_params.get(i);
			if (enum_vls==null) enum_params.put(i,enum_vls = new HashSet<String>());
			enum_vls.addAll(values);
		}
		public void setEnumParam(int i,String...vls) {
			// The cast makes the call resolve to the Object varargs overload rather than to this
			// method again.
			setEnumParam(i, (Object[])vls);
		}
		
		void setEnumParam(int i,Object...vls) {
			check_param_index(i);
			HashSet<String> enum_vls = enum_params.get(i);
			if (enum_vls==null) enum_params.put(i,enum_vls = new HashSet<String>());
			for (Object s:vls) enum_vls.add((String)s);
		}
		
		public void setLongParam(int i) {
			check_param_index(i);
			this.long_params.add(i);
		}
		public void setIntParam(int i) {
			check_param_index(i);
			this.int_params.add(i);
		}
		public void setDoubleParam(int i) {
			check_param_index(i);
			this.double_params.add(i);
		}
		public void setBoolParam(int i) {
			// Booleans are an enum of exactly "false" and "true", so "TRUE" is rejected.
			setEnumParam(i, "false","true");
		}
		public void setDirParam(int i) {
			check_param_index(i);
			this.existing_dir_params.add(i);
		}
		public void setFileParam(int i) {
			check_param_index(i);
			this.existing_file_params.add(i);
		}
		
		public void setOutFileParam(int i) {
			check_param_index(i);
			this.outfile_params.add(i);
		}

		public String getOptionName() {
			return option_name;
		}
		
		public String toString() {
			return String.format("option: "+option_name+" param index: "+option_index+" needed params: "+nparams_needed);
		}

		public void setHelp(String helpInfo) {
			this.help_info= helpInfo;
			
		}
	}
	
	/**
	 * Maps each registered option to whether it has been parsed successfully. Option does not
	 * override equals or hashCode, so keys compare by identity, and registering the same object
	 * again resets it to false.
	 */
	HashMap<Option,Boolean> options = new HashMap<Option,Boolean>();
	
	/**
	 * Called only after check succeeds, with the option's registration index. Returning true
	 * accepts it; returning false without a message yields an "unspecified error".
	 */
	protected abstract boolean parse(int index,String[] param,int param_index,StringBuffer error);
	public abstract T getObject();
	protected abstract String getName();
	
	public Collection<Option> getOptions() {
		return options.keySet();
	}
	
	/**
	 * Linear search in HashMap order; null when no option has that index.
	 */
	public Option getOption(int index) {
		for (Option o:options.keySet()) {
			if (o.option_index==index)  return o;
		}
		return null;
	}
	public Option getOption(String name) {
		for (Option o:options.keySet()) {
			if (o.option_name.equals(name) || o.switch_name.equals(name))  return o;
		}
		return null;
	}
	
	public Option registerOneParamBoolOption(int option_index, String option_name,Boolean default_value) {
		// The default is stored as the string "true" or "false"; null leaves the option required.
		Option opt = registerOption(option_index, option_name, "true or false "+(default_value==null?"":" defaults to"+default_value), default_value==null?null:""+default_value, 1);
		opt.setBoolParam(1);
		return opt;
	}
	
	Option registerOneParamOption(int option_index, String option_name,String helpInfo,Object default_value) {
		return registerOption(option_index, option_name, helpInfo, default_value==null?null:""+default_value, 1);
	}
	public Option registerOneParamIntOption(int option_index, String option_name,String helpInfo,Integer default_value) {
		Option r = registerOneParamOption(option_index, option_name, helpInfo, default_value);
		r.setIntParam(1);
		return r;
	}
	public Option registerOneParamDoubleOption(int option_index, String option_name,String helpInfo,Double default_value) {
		// The default is formatted with three decimals in the default locale, e.g. 0.5 becomes
		// "0.500".
		Option r = registerOption(option_index, option_name, helpInfo, default_value==null?null:String.format("%2.3f", default_value), 1);
		r.setDoubleParam(1);
		return r;
	}
	
	public Option registerOption(int option_index, String option_name,String helpInfo,String default_value,int nparams_needed,boolean multiple_settable) {
		// The prefix is applied here, so both matching and help use the prefixed name.
		Option Option = registerOption(new Option(option_index, prefix+option_name, helpInfo, default_value, nparams_needed));
		Option.multiple_settable = multiple_settable;
		return Option;
	}
	
	public Option registerOneParamInputFileOption(int option_index, String option_name,String helpInfo) {
		Option Option = registerOption(option_index, option_name, helpInfo, null, 1);
		Option.setFileParam(1);
		return Option;
	}
	
	public Option registerOneParamEnumOption(int option_index, String option_name,String helpInfo,String default_value,String...vals) {
		// The cast selects the private Object[] overload below.
		return registerOneParamEnumOption(option_index, option_name, helpInfo, default_value, (Object[])vals);
	}
	
	private Option registerOneParamEnumOption(int option_index, String option_name,String helpInfo,String default_value,Object[] vals) {
		Option Option = registerOption(option_index, option_name, helpInfo, default_value, 1);
		Option.setEnumParam(1,vals);
		return Option;
	}
	
	public Option registerOneParamEnumOption(int option_index, String option_name,String helpInfo,String default_value,Collection<String> vals) {
		// toArray yields Object[]; each element is later cast to String, so the collection must
		// hold only Strings.
		return registerOneParamEnumOption(option_index, option_name, helpInfo, default_value, vals.toArray());
	}
	
	public Option registerOption(int option_index, String option_name,String helpInfo,String default_value,int nparams_needed) {
		return registerOption(option_index, option_name, helpInfo, default_value, nparams_needed , false);
	}
	
	public Option registerOption(Option opt) {
		options.put(opt, false);
		return opt;
	}
	
	boolean suppressLongHelp = false;
	
	public void suppressLongHelp(boolean suppressLongHelp) {
		this.suppressLongHelp= suppressLongHelp;
	}
	
	public String getHelp() {
		StringBuffer buf = new StringBuffer();
		
		// The short form only gives a count of options and points to the long-help switch.
		if (suppressLongHelp) return String.format("( %d parameters for %s, use %s to get all options)\n", options.size(),getName(), LONG_HELP_OPTION);
		
		buf.append(getName()+" parameters:\n");
		
		Vector<Option> opts = new Vector<Option>();
		opts.addAll(options.keySet());
		Collections.sort(opts);
		
		// Column widths come from the longest switch, default and type among all options.
		int mx = NumUtils.max(opts,new NumUtils.Value<Integer,Option>(){public Integer getValue(Option o) {return o.switch_name.length();}});
		int max_default = NumUtils.max(opts,new NumUtils.Value<Integer,Option>(){public Integer getValue(Option o) {return o.default_value==null?0:o.default_value.length();}});
		int max_type = NumUtils.max(opts,new NumUtils.Value<Integer,Option>(){public Integer getValue(Option o) {return o.type==null?0:o.type.length();}});
		
		for (Option o:opts) {
			
			buf.append(o.getHelp(mx,max_default,max_type)+"\n");
		}
		
		return buf.toString();
	}
	
	public boolean isInited() {
		return isInited(null);
	}
	
	/**
	 * An option is missing when it takes arguments, has no default and was never parsed; flags are
	 * never required. With a null buffer the first missing option returns false; otherwise all
	 * missing switch names are collected, separated by spaces.
	 */
	public boolean isInited(StringBuffer uninited_options) {
		for (Entry<Option, Boolean> e:options.entrySet()) {
			
			if (!e.getValue() && e.getKey().nparams_needed!=0 && e.getKey().default_value==null) {
				if (uninited_options==null) return false;
				if (uninited_options.length()>0) uninited_options.append(' ');
				uninited_options.append(e.getKey().switch_name);
			}
		}
		
		if (uninited_options!=null && uninited_options.length()>0) return false;
		return true;
	}
	
	/**
	 * Every descendant element is tried: a "param" or "name" attribute (else its name) selects the
	 * option, and "value" or "path" gives the argument. Only one-argument options fit, and errors throw.
	 * Elements matching no option are ignored.
	 */
	public void parseOptions(Element e) {
	
		// getDescendants also yields text and other non-element content, hence the type test.
		Iterator<?> iter = e.getDescendants();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (o instanceof Element) {
				Element ele = (Element)o;
				String param = XMLUtils.getAttrib(ele, "param", null, false);
				if (param==null) param = XMLUtils.getAttrib(ele, "name", null, false);
				// Because of the element-name fallback, param is never null, so only a missing
				// value or path skips an element.
				if (param==null) param = ele.getName();
				String content= XMLUtils.getAttrib(ele, "value", null, false);
				
				if (content==null) content = XMLUtils.getAttrib(ele, "path", null, false);

				if (param!=null && content!=null) {
					
					parseOption(param,content);
				}
				
			}
		}
	}
	
	public boolean parseOption(String param,String value) {
		
		return parseOption(param,value,true,false);
		
	}
	
	public boolean parseOption(String param,String value,boolean throw_on_error,boolean print_error) {
		
		// The switch sits at 0 and the value at 1. The result is false only for an unknown option
		// or a reported error; a throwing setup raises instead.
		return parseOption(new String[] {param,value}, 0,throw_on_error,print_error)>=0;
	}
	
	
	
	public static final int OPTION_NOT_FOUND = -1;
	public static final int OPTION_FOUND_BUT_ERROR=-100;
	
	public int parseOption(String[] param,int param_index) {
		return parseOption(param, param_index,false,true);
	}
	
	/**
	 * Returns -1 for an unknown switch, the number of consumed arguments on success, or -100 after
	 * a reported error.
	 */
	public int parseOption(String[] param,int param_index,boolean throw_on_error,boolean print_error) {
		
		// The shared buffer is cleared because check and the matching logic judge success by its
		// emptiness.
		error.setLength(0);
		Option opt = this.parseOption(param, param_index, error);
		
		if (error.length()==0 && opt==null) return OPTION_NOT_FOUND;
		
		if (error.length()==0) {
			// Marks the option as set, which is what isInited reads.
			options.put(opt, true);
			return opt.nparams_needed;
		} 
		
		// When neither printing nor throwing, the error is dropped and the argument count is
		// returned, so callers can still skip the option's arguments.
		if (!print_error && !throw_on_error) {
			return opt.nparams_needed;
		}
		
		String s = "error at parsing param: "+param[param_index]+" for "+getName()+" :"+error.toString();
		if (print_error) {
			System.err.println(s);
		}
		if (throw_on_error) {
			throw new RuntimeException(s);
		}
		
		return OPTION_FOUND_BUT_ERROR;
	}
	
	StringBuffer error = new StringBuffer();
	
	Option parseOption(String[] param,int param_index,StringBuffer error) {
		
		// The first option in HashMap order whose name or switch equals the argument handles it.
		for (Option o:options.keySet()) {
			if (o.switch_name.equals(param[param_index]) || o.option_name.equals(param[param_index])) {
				
				try {
					if (o.check(param, param_index, error)) {
						if (parse(o.option_index,param,param_index, error)) {
							
							return o;
						}
					}
				} catch (Exception ex) {
					// Exceptions from check or parse become error text with a stack trace, so the
					// option counts as found with an error.
					if (error.length()!=0) error.append('\n');
					error.append("error at parameter evaluation of switch "+param[param_index]+" :"+ex.getMessage());
					error.append("\nstacktrace:\n"+ExceptionManager.getStackTrace(ex));
				}
				
				// Keeps the buffer non-empty for any failed match, since the caller tells failure
				// from success only by the buffer.
				if (error.length()==0) error.append("unspecified error at reading parameter: "+o.option_name);
				
				return o;
			}
		}
		

		return null;
	}
	
	
	public OptionParser(String prefix) {
		this.prefix = prefix;
	}
	public OptionParser() {
		this("");
	}
	
	/**
	 * The file is resolved again for each non-null parser, and any failure is rethrown with the
	 * file path attached.
	 */
	public static void parseConfigXML(File xmlfile,OptionParser...parsers) {
		
		if (!xmlfile.exists()) throw new RuntimeException(String.format("config file %s does not exist.", xmlfile.getAbsolutePath()));
		try {
			for (OptionParser p:parsers) {
				if (p!=null) p.parseOptions(XMLUtils.getResolvedRootElement(xmlfile));
			}
		} catch (Exception e) {
			throw new  RuntimeException("error  "+e.getMessage()+" at parsing config xml: "+xmlfile.getAbsolutePath(),e);
		}
		
	}	
	
	public static void parseConfigXML(String[] params,OptionParser...parsers) {
		for (int i=0;i<params.length;i++) {
			if (params[i].equals(CONFIG_XML_OPTION)) {
				// Fewer than i+2 elements means no argument follows the switch, and the process
				// exits with -1.
				if (params.length<i+2) {
					System.err.println("not enough arguments: switch config "+CONFIG_XML_OPTION+" needs an existing xml file as param");
					System.exit(-1);
				}
			
				File xsd = new File(params[++i]);
				OptionParser.parseConfigXML(xsd,parsers);
				break;
			}
		}
	}
	
	
	public static boolean parseConfigFileAndParams(File xmlfile,String[] params,OptionParser...parsers) {
	
		// The file is applied by appending the config switch and its absolute path to the
		// arguments.
		if (xmlfile!=null) params = StringUtils.concatArrays(params,CONFIG_XML_OPTION,xmlfile.getAbsolutePath());		
		
		if (!parseParams(params, true, false, true, parsers)) {
			return false;
		}
		
		return true;
	}
	
	public static boolean parseParams(String[] args,boolean print_errors,boolean throw_on_errors,boolean print_help_on_error,OptionParser...parsers) {
		
		return parseParams(args,print_errors,throw_on_errors,print_help_on_error,true,parsers);
		
	}
	
	/**
	 * Returns whether all non-optional parsers have their required options set.
	 */
	public static boolean parseParams(String[] args,boolean print_errors,boolean throw_on_errors,boolean print_help_on_error,boolean print_help_on_no_args,OptionParser...parsers) {
		
		int j=-1;
		StringBuffer buf = new StringBuffer();

		boolean long_help= false;
		boolean print_help = false;
		
		boolean found_one = false;
	
		// The XML config is applied before the command line, so command-line options are parsed
		// after XML ones.
		parseConfigXML(args, parsers);
		
		for (int i=0;i<args.length;i++) {
			
			boolean found = false;
			
			if (args[i].equals(PRINT_HELP_OPTION)) {
				print_help=true;
				continue;
			} 
			if (args[i].equals(LONG_HELP_OPTION)) {
				long_help=true;
				continue;
			}
			
			if (args[i].equals(CONFIG_XML_OPTION)) {
				i++;
				continue;
			}
			
			for (OptionParser p:parsers) {
				if (p!=null) {
					// Parsers are tried in order, and the first that recognizes the argument takes
					// it.
					if (OPTION_NOT_FOUND==(j=p.parseOption(args,i,throw_on_errors,print_errors))) continue; 
					// A reported error stops parsing at once, and the remaining arguments are not
					// read.
					if (j==OPTION_FOUND_BUT_ERROR) {
						if (print_errors) System.err.println(buf.toString());
						return false;
					}
					found_one = true;
					// Skips the option's arguments so they are not read as switches; the loop's
					// increment then moves past the switch itself.
					i+=j;
					found = true;
					break;
				}
			}
			
			// Unknown arguments are only printed and do not make the call fail.
			if (!found && print_errors) { 
				System.err.println("unknown parameter: "+args[i]);
			}
		}
		
		
		boolean inited = true;
		
		StringBuffer un = new StringBuffer();
		for (OptionParser p:parsers) {
			if (p!=null) {
				StringBuffer b = new StringBuffer();
				// Optional parsers skip the required-option check.
				if (!p.isOptional() && !p.isInited(b)) {
					un.append(p.getName()+" requires the following non-optional parameters:\n"+"   "+b.toString()+"\n");
					inited=false;
				}
			}
			
		}
		 
		// Help also prints when there are no arguments and nothing required is missing.
		if (print_help || (inited && args.length==0 && print_help_on_no_args)) {
			for (OptionParser p:parsers) {
				if (p==null) continue;
				// Long help switches off the short form so that every option is listed.
				if (long_help) p.suppressLongHelp(false);
				System.out.println(p.getHelp());
			}
			if (print_help) System.exit(0);
			System.out.printf("to set multiple parameters from an xml file use the switch: %s\n",CONFIG_XML_OPTION);
		}
		
		// Missing options are printed together with the help, and false is returned.
		if (!inited && print_help_on_error) {
			System.out.println(un.toString());
			 for (OptionParser p:parsers) {
				 if (p==null) continue;
				 if (long_help) p.suppressLongHelp(false);
				 System.out.println(p.getHelp());
			 }
			 System.out.printf("to set multiple parameters from an xml file use the switch: %s\n",CONFIG_XML_OPTION);
			 return inited;
		}
		
		return inited;
	}

	boolean optional = false;
	public void setOptional(boolean optional) {
		this.optional = optional;
	}
	public boolean isOptional() {
		return optional ;
	}
	
	
}
