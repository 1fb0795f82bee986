/*
 * Merges two individually sorted iterators, whose element types may differ, into one ascending
 * sequence of pairs. Each step peeks at both heads, compares them with a cross-type comparator and
 * consumes the smaller one. The consumed element goes in the pair's first slot if it came from the
 * first iterator and in the second slot otherwise. A main method runs a randomised check of the
 * output order.
 */
package lmu.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class MergeSortIterator <A,B> implements Iterator<Pair<A,B>>
{
	Pair<A,B> p = new Pair<>(null, null);
	PeakableIterator<A> it1;
	PeakableIterator<B> it2;
	DComparator<A,B> comp ; 
	boolean setboth_if_equal = false;
	public void setBothIfEqual(boolean b) { setboth_if_equal = b;  }
	
	/**
	 * Orders elements by the double value each getter extracts, so an Integer 3 and a Double 3.0
	 * compare as equal.
	 */
	public <C extends Number, D extends Number> MergeSortIterator(Iterator<A> it1, Iterator<B> it2, final NumUtils.NumberGetter<A, C> getter1, final NumUtils.NumberGetter<B, D> getter2) 
	{
		this.it1 = new PeakableIterator<>(it1);
		this.it2 = new PeakableIterator<>(it2);
		this.comp = (a,b) -> (Double.compare(getter1.get(a).doubleValue(), getter2.get(b).doubleValue()));
	}
	
	
	public MergeSortIterator(Vector<A> v1, Vector<B> v2, DComparator<A,B> comp) 
	{
		this(v1.iterator(), v2.iterator(), comp);
	}
	
	public MergeSortIterator(Iterator<A> it1, Iterator<B> it2, DComparator<A,B> comp) 
	{
		this.it1 = new PeakableIterator<>(it1);
		this.it2 = new PeakableIterator<>(it2);
		this.comp = comp;
	}
	
	public static interface DComparator<A,B> 
	{
		public int compareTo(A a, B b);
	}
	
	@Override
	public boolean hasNext() {
		return it1.hasNext() || it2.hasNext();
	}

	@Override
	public Pair<A, B> next() {
		// A new pair is built on every call, so returned pairs can be kept; exactly one slot is
		// set, unless both heads compare equal and setBothIfEqual is on.
		Pair<A,B> r = new Pair<>(null,null);
		r.set(null, null);
		
		// A null peek is handled as if that side had no element left.
		A a = it1.peak();
		B b = it2.peak();
		
		if( a != null && b != null)
		{
			int comp = this.comp.compareTo(a, b);
			if ( setboth_if_equal && comp == 0 )
			{
				r.setFirst(it1.next());
				r.setSecond(it2.next());
			}
			else if ( comp <= 0 ) 
			{
				r.setFirst( it1.next() );
			} else 
			{
				r.setSecond(it2.next());
			}
		}
		else if (a!=null) 
		{
			r.setFirst( it1.next() );
		} else if ( b != null) 
		{
			r.setSecond(it2.next());
		}
		return r;
	}
	
	/**
	 * Runs 100 rounds: up to nine distinct random doubles and up to nine distinct random ints are
	 * sorted and merged, and the output is checked to be non-decreasing, reading whichever slot
	 * each pair has set.
	 */
	public static void main(String args[])
	{
		for(int i=0;i<100;i++)
		{
			Set<Double> seta = new HashSet<>();
			Set<Integer> setb = new HashSet<>();
			double range = 1000;
			int sa = (int)(10* Math.random());
			int sb = (int)(10* Math.random());
			System.out.printf("check %d vs %d\n",sa,sb); 
			
			while(seta.size() < sa) seta.add(range*Math.random());
			while(setb.size() < sb) setb.add((int)(range*Math.random()));
			Vector<Double> va = ObjectGetter.toVector(seta);
			Vector<Integer> vb = ObjectGetter.toVector(setb);
			
			Collections.sort(va);
			Collections.sort(vb);
			
			MergeSortIterator<Double, Integer> m = new MergeSortIterator<>(va, vb, (x,y) -> Double.compare(x, y.intValue()));
			Vector<Pair<Double,Integer>> out = ObjectGetter.toVector(m);
			
			Double last = Double.NEGATIVE_INFINITY;
			boolean error = false;
			for(Pair<Double,Integer> p : out)
			{
				double x = p.getFirst() != null ? p.getFirst() : p.getSecond();
				if ( x < last ) 
				{
					error = true;
					break;
				}
				last = x;
			}
			
			if ( error ) throw new FRuntimeException("ERROR!\n");
			
			System.out.printf("TEST: %d passed\n", i+1);
		}
	}
}
