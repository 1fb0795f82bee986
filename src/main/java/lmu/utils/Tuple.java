/*
 * Fixed-length tuple of arbitrary values, usable as a hash key and sortable, with an optional
 * payload that equality, hashing and ordering ignore. Positions are read through getters that cast
 * or convert on read. The hash is cached and mixes each position with per-position primes. set
 * clears the cache, so a tuple changed after being used as a map key hashes differently from when
 * it was stored.
 */
package lmu.utils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class Tuple<A> implements Comparable<Tuple<A>>{

	A value;
	/**
	 * -1 means no cached hash; set resets it, and hashCode recomputes on the next call.
	 */
	int hashcode = -1;
	Object[] values;
	int[] key_primes;
	int[] mod_primes;
	
	public void setValue(A value) {
		this.value = value;
	}

	public A getValue() {
		return value;
	}

	public Object[] values(){
		return values;
	}
	
	public int cardinality(){
		return values.length;
	}
	
	public Object get(int i){
		return values[i];
	}
	
	public File getAsFile(int i){
		Object obj = get(i);
		if(obj instanceof File) {
			return (File) obj;
		}
		if(obj instanceof String) {
			return new File((String) obj);
		}
		throw new RuntimeException("dunno how to convert "+obj+" to file!");
		
	}
	
	public double getAsDouble(int i){
		// A null conversion result becomes NaN instead of an exception.
		Double d = (Double)NumUtils.convertNumber(get(i), Double.class);
		if(d==null){
			d = Double.NaN;
		}
		return d;
	}
	public int getAsInt(int i){
		try {
			return ((Integer)NumUtils.convertNumber(get(i), Integer.class)).intValue();
		} catch (Exception e) {
			throw new RuntimeException("error while converting "+get(i)+" to int! tuple was:"+this, e);
		}
	}
	public Boolean getAsBool(int i){
		return (Boolean)get(i);
	}
	public String getAsString(int i){
		return ((String)get(i));
	}
	
	/**
	 * Allocates the primes used by hashCode; mod_primes is requested for one more position because
	 * hashCode reads it at index i+1.
	 */
	public Tuple(int cardinality){
		key_primes = PrimeGenerator.getPrimes(cardinality);
		mod_primes = PrimeGenerator.getPrimes(cardinality+1);
		values = new Object[cardinality];
	}
	
	public Tuple(Object ... x){
		this(x.length);
		
		for(int i=0;i<x.length;i++){
			this.set(i, x[i]);
		}
	}
	
	public <B>B getConverted(int i){
		return (B)get(i);
	}
	
	/**
	 * Collects, for every value seen at any given index, the set of input positions of tuples
	 * containing it. Because it is a set, a value occurring twice in one tuple is recorded once:
	 * with indexes 0 and 1, tuples (x,x) and (x,y) give x positions {0,1} and y {1}.
	 */
	public static <A, B extends Collection<Tuple>>Vector<Pair<Integer,A>> getCountMap (B input, boolean sorted, boolean asc, int ... indexes){
		int i=0;
		HashMap<A,HashSet<Integer>> count_index_map = new HashMap<A,HashSet<Integer>>();
		
		for(Tuple t : input){
			for(int params : indexes){
			
				A key = (A)t.get(params);
			
				HashSet<Integer> lines = count_index_map.get(key);
				if(lines==null){
					count_index_map.put(key, lines = new HashSet<Integer>());
				}
				lines.add(i);
			}
			i++;
			
		}
		
		Vector<Pair<Integer,A>> result = Pair.getSizes(count_index_map);
		if(sorted){
		
			Collections.sort(result);
			if(!asc){
				Collections.reverse(result);
			}
		}
		return result;
		
	}
	
	public static void sortBy(Vector<Tuple> data, final int field, boolean desc){
		
		ObjectGetter.sortBy(data, (Tuple input) -> (Comparable)input.get(field), !desc);
		
	}
	

	
    /**
     * Orders first by length, then position by position: a null sorts before any non-null,
     * Comparable values use their own compareTo, and other values are compared by hash code
     * difference; positions null in both are skipped.
     */
    public int compareTo(Tuple<A> t) {
    	
    	int res = this.cardinality() - t.cardinality();
    	
    	if(res!=0)return res;
    	
    	for(int p=0;p<values.length;p++){
			if ((values[p] != null) || (t.values[p] != null) ){
				
				if((values[p]==null) || (t.values[p]==null)){
					return values[p]==null ? -1 : 1; 
				}
				
				if(values[p] instanceof Comparable){
					res =((Comparable)values[p]).compareTo((Comparable)t.values[p]);
				}
				else{
    				res = values[p].hashCode() - t.values[p].hashCode();
    			}
    			
    			if(res!=0){
        			return res;
        		}
    		}
    	}
    	
    	return res;
    	
    }
	
	
	public Tuple<A> clone(){
		Tuple<A> result = new Tuple<A>(values.length);
		for(int i=0;i<values.length;i++){
			result.set(i, values[i]);
		}
		
		return result;
	}
	
	public Object set(int index, Object val){
		values[index] = val;
		hashcode = -1;
		return val;
	}
	
	public String toString(){
		StringBuffer buff = new StringBuffer();
		for(int i=0;i<values.length;i++) {
			if(i>0)buff.append(',');
			buff.append(""+values[i]);
		}
		return "("+buff.toString()+")";
	}
	
	/**
	 * Order-insensitive check: equal lengths, equal numbers of nulls, and every non-null value of
	 * this tuple found somewhere in the other. Repeats are not counted, so (a,a,b) and (a,b,b)
	 * count as equal.
	 */
	public boolean equalsUnOrdered(Tuple obj){
		if( obj.values.length != this.values.length){
			return false;
		}
		
		int this_nulls=0;
		int obj_nulls=0;
		
		for(int i=0;i<this.values.length;i++){
			if(obj.values[i] == null) obj_nulls++;
			if(this.values[i] == null) this_nulls++;
		}
		
		if(this_nulls != obj_nulls){
			return false;
		}
	
		for(int i=0;i<this.values.length;i++){
			if (this.values[i] != null){
				boolean found = false;
				
				for(int j=0;(!found) && j<obj.values.length;j++){
					
					if(obj.values[j]!=null){
						found = obj.values[j].equals(this.values[i]);
					}
				}
				
				if(!found){
					return false;
				}
			}
		}
		
		return true;
		
	}
	
	public boolean equals(Object o){
		if(! (o instanceof Tuple)) return false;
		Tuple t = (Tuple)o;
		
		if(t.values.length != this.values.length){
			
			return false;
		}
		
		for(int i=0;i<this.values.length;i++){
			if((this.values[i] == null) && (t.values[i] == null)){
				//both null
				continue;
			}
			if((this.values[i] == null) || (t.values[i] == null)){
				return false;
			}
			if(! (this.values[i].equals(t.values[i]))){
				return false;
			}
		}
		
		return true;
	}
	
	public int hashCode(){
		if(hashcode>=0) return hashcode;
		
		hashcode = 0;
		
		for(int i=0;i<values.length;i++) {
			if(values[i] == null) continue;

			// Each value's hash is reduced modulo the prime for the next position and weighted by
			// the prime for its own position; null positions add nothing.
			hashcode += key_primes[i] * (values[i].hashCode() % mod_primes[i+1]);
		}
		return hashcode;
	}
	
	public static <A> Tuple toTuple(int [] x){
		Tuple<A> result = new Tuple<A>(x.length);
		for(int i=0;i<x.length;i++) {
			result.set(i, x[i]);
		}
		return result;
	}
	
	public static <A> Tuple toTuple(A ... x){
		Tuple<A> result = new Tuple<A>(x.length);
		for(int i=0;i<x.length;i++) {
			result.set(i, x[i]);
		}
		return result;
	}
	
	public static <A> Tuple tupleFromCollection(Collection<A> data){
		Tuple<A> result = new Tuple<A>(data.size());
		Iterator<A> it = data.iterator();
		int p=0;
		while(it.hasNext()){
			result.set(p++, it.next());
		}
		return result;
	}
	
}
