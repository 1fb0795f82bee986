/*
 * Keeps the columns of a table as an ordered list of DataHeader plus a lookup by name, and the
 * add, remove, rename and clear methods update both together. init rebuilds them from an
 * ObjectGetter.ObjectGetterHeader. Visibility flags let callers list only the shown columns.
 */
package lmu.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DataHeaderInfos {
		
	public Vector<DataHeader> headers = new Vector<DataHeader>();
	/**
	 * On a duplicate name, the map keeps the latest header while the list holds both.
	 */
	HashMap<String, DataHeader> name2header = new HashMap<String, DataHeader>();
	
	/**
	 * Maps each name to its accessor, with null for headers that have none; entries come in
	 * HashMap order.
	 */
	public HashMap<String, ReflectedObject> getReflectedObjectLookup() {
		HashMap<String, ReflectedObject> _name2refobj = new HashMap<String, ReflectedObject>();
		for(Map.Entry<String, DataHeader> e : name2header.entrySet()) {
			_name2refobj.put(e.getKey(), e.getValue().getRefObj());
		}
		return _name2refobj;
	}
	
	public Vector<DataHeader> getVisibleHeaders() {
		Vector<DataHeader> dh = new Vector<DataHeader>();
		for(DataHeader h : headers) {
			if(!h.visible) continue;
			dh.add(h);
		}
		return dh;
	}
	
	public int getVisibleHeaderSize() {
		return getVisibleHeaders().size();
	}
	
	public Collection<String> getHeaderNames() {
		Vector<String> dh = ObjectGetter.map(headers, (DataHeader h) -> h.getName());
		return dh;
		
	}
	
	public DataHeader addHeader(String name, String null_) {
		return addHeader(name);
	}
	
	public DataHeader addHeader(String name, ReflectedObject refobj) {
		DataHeader dh = addHeader(name);
		dh.parent = this;
		dh.setRefObj(refobj);
		return dh;
	}
	
	/**
	 * An unknown name throws from getHeader before anything is removed.
	 */
	public void removeHeader(String name) {
		headers.remove(getHeader(name));
		name2header.remove(name);
	}
	
	/**
	 * Rekeys the header. An unknown fromName throws first, and an existing toName entry is
	 * replaced in the map.
	 */
	public void changeHeaderName(String fromName, String toName) {
		DataHeader dh = getHeader(fromName);
		name2header.remove(fromName);
		dh.name = toName;
		name2header.put(dh.name, dh);
	}

	public void setOrder(String ... names) {
		ExceptionManager.throwRuntimeException("possible bug, data is not reordered when table is read from file");
		HashSet<String> unused = new HashSet<String>();
		unused.addAll(name2header.keySet());
		headers.clear();
		for(String n : names) {
			DataHeader dh = getHeader(n);
			headers.add(dh);
			unused.remove(dh.getName());
		}
		for(String n : unused) {
			DataHeader dh = getHeader(n);
			dh.setVisible(false);
			headers.add(dh);
		}
		
	}
	
	public DataHeader getHeader(int idx) {
		return headers.get(idx);
	}
	
	public DataHeader findHeader(String name) {
		return findHeader(name, false);
	}
	
	/**
	 * With contains set, returns the first header in list order whose name contains the text;
	 * unlike getHeader(String), a miss gives null.
	 */
	public DataHeader findHeader(String name, boolean contains) {
		if(!contains) return  name2header.get(name);
		
		for(DataHeader dh : headers) {
			if(!dh.name.contains(name)) continue;
			return dh;
		}
		
		return null;
	}
	
	public boolean checkForHeader(String name) {
		return name2header.containsKey(name);
	}
	
	public DataHeader getHeader(String name) {
		DataHeader dc = name2header.get(name);
		if(dc == null) throw new RuntimeException("no header found: >" + name + "< got " + getHeaderNames());
		return dc;
	}
	
	/**
	 * Stops with an exception at the first unknown name, and earlier names keep their new
	 * visibility.
	 */
	public void setVisible(boolean visible, Iterator<String> names) {
		while(names.hasNext()) {
			getHeader(names.next()).setVisible(visible);
		}
	}
	
	public void setVisible(boolean visible, String ...names) {
		setVisible(visible, new CollectionIterator(names));
	}
		
		/**
		 * col_index is the list size before adding, so the first header gets 0.
		 */
		public DataHeader addHeader(String name) {
			DataHeader dh = new DataHeader();
			dh.col_index = headers.size();
			dh.name = name;
			name2header.put(dh.name, dh);
			headers.add(dh);
			return dh;
		}
		
		/**
		 * Null names are skipped, so col_index counts only named fields; for example names a,
		 * null, b give b index 1.
		 */
		public void init(ObjectGetter.ObjectGetterHeader fds) {
			clear();
			for(String fn : fds.headers) {
				if(fn == null) continue;
				addHeader(fn, fds.getFieldInfo(fn));
			}
		}
		
		public void clear() {
			headers.clear();
			name2header.clear();
		}
		
		
}
