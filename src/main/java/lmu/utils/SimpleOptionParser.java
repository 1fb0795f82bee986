/*
 * Parses command-line options named in the constructor, each registered with the inherited parser
 * under its position index and expecting one value until a setter changes it. The setters, called
 * before parsing, turn options into switches or typed values, make them optional or give them
 * defaults. parse keeps each given value in values by option name, while the inherited options map
 * records which options were seen. isInited checks these records, and the getters read a given
 * value first, then the default.
 */
package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Option parser whose options are named in the constructor. Each name becomes the switch "-name"
 * taking one value; it is required unless it is made a switch, optional or given a default.
 */
public class SimpleOptionParser extends OptionParser<SimpleOptionParser> {

	String name = "SimpleOptionParser";
	HashMap<String,String> values = new HashMap<String, String>();
	HashSet<String> optional = new HashSet<String>();
	Vector<String[]> requiredSubParamSets = new Vector<String[]>();

	public SimpleOptionParser(String... optionNames) {
		for (int i=0;i<optionNames.length;i++) {
			registerOption(i, optionNames[i], "", null, 1);
		}
	}

	/**
	 * Every setter and getter goes through this lookup, so a misspelt option name fails at once
	 * instead of silently creating or ignoring an option.
	 */
	Option get(String name) {
		Option o = getOption(name);
		if (o==null) throw new RuntimeException("unknown option "+name+" for "+getName());
		return o;
	}

	/**
	 * gives each named option a type label for the help and the check that goes with it
	 */
	void setType(String[] names, String type, Consumer<Option> check) {
		// The check runs before the label is set, so it fixes how many parameters the option takes
		// and how they are checked; for switches the count becomes 0.
		for (String n:names) {
			check.accept(get(n));
			get(n).setType(type);
		}
	}
	public void setSwitches(String... names) {
		setType(names, "switch", o -> o.setNParams(0));
	}
	public void setFile(String... names) {
		setType(names, "file", o -> o.setFileParam(1));
	}
	public void setOutFile(String... names) {
		setType(names, "outfile", o -> o.setOutFileParam(1));
	}
	public void setDir(String... names) {
		setType(names, "dir", o -> o.setDirParam(1));
	}
	public void setInt(String... names) {
		setType(names, "int", o -> o.setIntParam(1));
	}
	public void setDouble(String... names) {
		setType(names, "double", o -> o.setDoubleParam(1));
	}
	public void setName(String... names) {
		for (String n:names) get(n).setType("name");
	}
	public void setOptional(String... names) {
		for (String n:names) optional.add(get(n).option_name);
	}
	/**
	 * A default makes the option count as initialised in isInited and is what getValue returns
	 * when the option is absent.
	 */
	public void setDefault(String name, String value) {
		get(name).setDefaultValue(value);
	}
	/**
	 * At least one of the given sets must be given completely.
	 */
	public void setRequiredSubParamSets(String[]... sets) {
		for (String[] s:sets) requiredSubParamSets.add(s);
	}

	@Override
	public boolean isInited(StringBuffer uninited_options) {
		boolean ok = true;
		for (Option o:options.keySet()) {
			// An option is missing only if it was not seen, takes a value, has no default and was
			// not made optional; switches never count as missing.
			if (!options.get(o) && o.nparams_needed!=0 && o.default_value==null && !optional.contains(o.option_name)) {
				// With a null buffer the caller only wants a yes or no, so the first gap ends the
				// check without building a message.
				if (uninited_options==null) return false;
				if (uninited_options.length()>0) uninited_options.append(' ');
				uninited_options.append(o.switch_name);
				ok = false;
			}
		}
		// Example: with the sets {a,b} and {c}, giving -a and -c completes the second set, so one
		// becomes true; giving only -a completes neither and the message reads "one of the option
		// sets: a,b | c".
		if (requiredSubParamSets.size()>0) {
			boolean one = false;
			for (String[] s:requiredSubParamSets) {
				boolean all = true;
				for (String n:s) all &= isSet(n);
				one |= all;
			}
			if (!one) {
				if (uninited_options==null) return false;
				if (uninited_options.length()>0) uninited_options.append(' ');
				Vector<String> alt = new Vector<String>();
				for (String[] s:requiredSubParamSets) alt.add(StringUtils.join(",", s));
				uninited_options.append("one of the option sets: "+StringUtils.join(" | ", alt));
				ok = false;
			}
		}
		return ok;
	}

	@Override
	protected boolean parse(int index, String[] param, int param_index, StringBuffer error) {
		Option o = getOption(index);
		// The value is the token right after the switch; switches store nothing, and isSet still
		// reports them through the options map.
		if (o.nparams_needed>0) values.put(o.option_name, param[param_index+1]);
		return true;
	}

	@Override
	public SimpleOptionParser getObject() {
		return this;
	}

	@Override
	protected String getName() {
		return name;
	}

	/**
	 * true iff the option (switch or value) was given on the command line
	 */
	public boolean isSet(String name) {
		return options.get(get(name));
	}
	public boolean isOptionSet(String name) {
		return isSet(name);
	}

	/**
	 * the given value, else the default, else ""
	 */
	public String getValue(String name) {
		Option o = get(name);
		if (values.containsKey(o.option_name)) return values.get(o.option_name);
		return o.default_value==null?"":o.default_value;
	}
	public String getOptionalValue(String name, String def) {
		return isSet(name)?getValue(name):def;
	}
	public int getInt(String name) {
		// Throws NumberFormatException when the option is neither given nor defaulted, because
		// getValue then returns "".
		return Integer.parseInt(getValue(name));
	}
	public int getOptionalInt(String name, int def) {
		return isSet(name)?getInt(name):def;
	}
	public double getDouble(String name) {
		return Double.parseDouble(getValue(name));
	}
	public File getFile(String name) {
		return new File(getValue(name));
	}
	public File getOutFile(String name) {
		return getFile(name);
	}
	public File getOptionalFile(String name) {
		return getOptionalFile(name, null);
	}
	public File getOptionalFile(String name, File def) {
		return isSet(name)?getFile(name):def;
	}
	public HashSet<String> getOptionalSet(String name, String sep, HashSet<String> def) {
		if (!isSet(name)) return def;
		HashSet<String> s = new HashSet<String>();
		// sep is a regular expression for String.split; "a,b,,c" split on "," gives a, b, an empty
		// string and c, and trailing empty parts are dropped.
		for (String v:getValue(name).split(sep)) s.add(v);
		return s;
	}
	/**
	 * writer on the given path, null when the option was not given
	 */
	public PrintWriter getWriter(String name) {
		return isSet(name)?FileUtils.getWriter(getFile(name)):null;
	}
}
