/*
 * Tests one field of an object against a set of flags, either requiring or forbidding a match.
 * With a split character the field is split into parts and any part among the flags counts as a
 * match; without one the whole value must equal a flag. An empty flag set lets everything pass,
 * and the static methods require every filter in a collection to pass.
 */
package lmu.utils.filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ReflectedObject;
import lmu.utils.SetInfo;

public class FlagFilter {

	String header;
	FileUtils.StringSplitter splitter;
	HashSet<String> flags = new HashSet<String>();
	boolean include;
	
	public boolean filterValue(String value) {
		if (flags.size() == 0) return true;
		if (splitter == null) return include ? flags.contains(value) : !flags.contains(value);
		// For example flags a and b with value b,c split on a comma share b, so include passes and
		// exclude fails.
		Set values = SetInfo.intersect(flags,ObjectGetter.toSet(splitter.split(value)));
		return include ? values.size() > 0 : values.size()==0;
	}
	
	public boolean filter(Map<String,ReflectedObject> getters, Object obj) {
		if (flags.size() == 0) return true;
		// The value is turned into text, so a null field is compared as the text null.
		return filterValue(""+getters.get(header).get(obj));
	}
	
	public boolean filter(ObjectGetter obj_getter) {
		if (flags.size() == 0) return true;
		return filterValue(obj_getter.getString(header));
	}
	
	public FlagFilter(String header, boolean include) {
		this(header,null,include);
	}
	
	public FlagFilter(String header, String splitChar, boolean include) {
		this.header = header;
		this.splitter = splitChar == null ? null : FileUtils.getRecordSplitter(splitChar);
		this.include = include;
	}
	
	public void changeFlag(String flag, boolean status) {
		 ObjectGetter.decide(status, () -> addFlag(flag), () -> removeFlag(flag));
	}
	
	public void addFlag(String flag) {
		flags.add(flag);
	}
	
	public void removeFlag(String flag) {
		flags.remove(flag);
	}
	
	public static boolean filter(Collection<FlagFilter> filters, Map<String,ReflectedObject> getters, Object obj) {
		for (FlagFilter filter : filters) {
			if (!filter.filter(getters, obj)) return false;
		}
		return true;
	}
	
	public static boolean filter(Collection<FlagFilter> filters, ObjectGetter obj_getter) {
		for (FlagFilter filter : filters) {
			if (!filter.filter(obj_getter)) return false;
		}
		return true;
	}
}
