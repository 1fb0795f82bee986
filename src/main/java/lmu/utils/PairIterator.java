/*
 * Yields Pairs in one of two modes, fixed by the constructor: the entries of a map, or every
 * combination of an element of v1 with an element of v2. A non-null it selects map mode. In map
 * mode, remove() is passed on to the entry iterator.
 */
package lmu.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * iterate pairs (produced on the fly) over the full outer cross-product
 * of the two vectors.
 */
public class PairIterator<A,B> implements Iterator<Pair<A,B>>  {

	
	Iterator<Map.Entry<A,B>> it = null;
	Vector<A> v1 = null;
	Vector<B> v2 = null;
	int i =0;
	int j=0;
	public PairIterator(Vector<A> v1, Vector<B> v2)
	{
		this.v1=v1;
		this.v2=v2;
		
		
	}
	
	public PairIterator(Map<A,B> map)
	{
		
		
		this.it=map.entrySet().iterator();
		
	}
	
	public boolean hasNext() {
		if (it != null)
			return it.hasNext();
		else
		return ( v1 != null && v2 != null && 
				i < v1.size() && 
				v2.size() > 0
				);
	
	}

	public Pair<A, B> next() {
		
		if (it != null) {
			
			Map.Entry<A,B> e = it.next();
			
			return new Pair<A,B>(e.getKey(),e.getValue());
		}
		else {
		// j runs through all of v2 before i advances. For example, [a,b] with [x,y] gives (a,x),
		// (a,y), (b,x), (b,y).
		Pair<A,B> v = new Pair<A,B>(v1.get(i), v2.get(j++));
			if (j >= v2.size()) { // skip to the next element in v1
				j=0;
				i++;
			}
			
			
			
			return v;
		}
	}

	public void remove() {
		if (it != null) {
			
			it.remove();
			return;
			
		}
		throw new RuntimeException("not implemented! (and will never be on vectors...)");
		
	}
	
	

}
