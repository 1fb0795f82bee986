/*
 * Maps objects to values by a composite key made of several attributes read from each object
 * through ReflectedObject. put stores a fresh Tuple of those attribute values, optionally carrying
 * the object itself as payload. get and remove reuse one lookup Tuple, which getValues creates on
 * its first call. The array returned by getValues is shared and overwritten on every call.
 */
package lmu.utils;

import java.util.Collection;
import java.util.HashMap;

public class TupleMapping<A,B> {

	HashMap<Tuple<A>,B> data = new HashMap<Tuple<A>,B>();
	Tuple<A> lookup = null;
	ReflectedObject[] refobjs;
	String[] defs;
	Object[] key;
	
	public TupleMapping(ReflectedObject ... objs){
		refobjs = objs;
	}
	
	public TupleMapping(String ... attrs){
		defs = attrs;
	}
	
	public Object[] getValues(A target){
		
		if(refobjs == null){
			refobjs = new ReflectedObject[defs.length];
			for(int i=0;i<defs.length;i++){
				refobjs[i] = new ReflectedObject(defs[i]);
			}
		}
		
		if(key == null){
			key = new Object[refobjs.length];
			lookup = new Tuple<A>(key.length);
		}
		for(int i=0;i<refobjs.length;i++){
			key[i] = refobjs[i].get(target);
		}
		
		return key;
		
	}
	
	public void put(A target, B val){
		this.put(target, val, true);
	}
	
	public void put(A target, B val, boolean attach_key){
		Object[] objkey = getValues(target); 
		Tuple<A> key = new Tuple<A>(objkey.length);
		
		if(attach_key){
			key.setValue(target);
		}
		
		for(int i=0;i<objkey.length;i++){
			
			key.set(i,objkey[i]);
		}
		
		// A new tuple is stored because the lookup tuple is changed on each get.
		data.put(key,val);	
	}
	
	public B _get(A target, boolean remove){
		Object[] thiskey = getValues(target); 
		
		for(int i=0;i<thiskey.length;i++){
		
			lookup.set(i,thiskey[i]);	
		}
		
		B result = data.get(lookup);
		if((result!=null) && remove){
			data.remove(lookup);
		}
		return result;
	}
	
	public B get(A target){
		return _get(target, false);
	}
	
	public int size(){
		return data.size();
	}
	
	public boolean isEmpty(){
		return size() == 0;
	}
	
	/**
	 * A key mapped to null is reported as absent, and remove leaves such an entry in place.
	 */
	public boolean containsKey(A target){
		return get(target) != null;
	}
	
	public boolean containsValue( B value){
		return data.containsValue(value);
	}
	
	public B remove(A target){
		return _get(target,true);
	}
	
	public void clear(){
		data.clear();
	}
	
	public Collection<B> values(){
		return data.values();
	}
}
