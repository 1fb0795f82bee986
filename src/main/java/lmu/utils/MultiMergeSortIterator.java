/*
 * Merges any number of sorted sources into one ascending stream. Each source has its own mapper
 * from element to the key that the comparator orders by. Every non-empty source is wrapped as a
 * PIterator and kept in a priority queue ordered by the mapped key of its current head. next
 * removes the source with the smallest head, consumes that element, and puts the source back only
 * if it still has elements. Results are triples of the original element, its key and the index of
 * the source it came from; a builder and several static factories assemble the list of sources.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Vector;

import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.tuple.Tuple3;

public class MultiMergeSortIterator <A,B> implements Iterator<Tuple3<B, A, Integer>>
{
	/**
	 * A heap entry for one source; its order depends on the current head, which is why an entry
	 * must be out of the queue whenever its iterator is advanced.
	 */
	static class PIterator<A,B> implements Comparable<PIterator<A,B>>
	{ 
		int index; 
		PeakableIterator<B> pit; 
		MapGetter<B,A> mapper;
		Comparator<A> comp;
		
		public PIterator(int index, PeakableIterator<B> pit,  MapGetter<B,A> mapper, Comparator<A> comp) 
		{ 
			this.index = index; 
			this.pit = pit; 
			this.mapper = mapper;
			this.comp = comp;
		}
		public int compareTo(PIterator<A, B> arg0) 
		{
			// Peeks at both heads, so it may only be called for sources that still have an
			// element.
			return comp.compare(mapper.get(pit.peak()), mapper.get(arg0.pit.peak()));
		}
	}
	
	public static class MultiMergeSortIteratorBuilder<A,B>
	{
		/**
		 * The raw Iterator type lets sources with different element types share one builder, with
		 * each mapper producing the common key type.
		 */
		Vector<Pair<Iterator, MapGetter<B,A>>> data = new Vector<Pair<Iterator, MapGetter<B,A>>>();
		
		public MultiMergeSortIteratorBuilder(Iterator it,  MapGetter<B,A> mapper)
		{
			this.add(it, mapper);
		}
		
		public MultiMergeSortIteratorBuilder(Collection col,  MapGetter<B,A> mapper)
		{
			this.add(col.iterator(), mapper);
		}
		
		public MultiMergeSortIteratorBuilder<A,B> add(Collection col, MapGetter<B,A> mapper)
		{
			return add(col.iterator(), mapper);
		}
		
		public MultiMergeSortIteratorBuilder<A,B> add(Iterator it, MapGetter<B,A> mapper)
		{
			data.add(Pair.create(it, mapper));
			return this;
		}
		
		public MultiMergeSortIterator<A,B> compile(Comparator<A> comp)
		{
			return new MultiMergeSortIterator<A,B>(data, comp);
		}
	}
	
	public static <A,B> MultiMergeSortIteratorBuilder<A,B> build(Iterator it,  MapGetter<B,A> mapper)
	{
		return new MultiMergeSortIteratorBuilder<A,B>(it, mapper);
	}
	
	public static <A,B> MultiMergeSortIteratorBuilder<A,B> build(Collection col,  MapGetter<B,A> mapper)
	{
		return new MultiMergeSortIteratorBuilder<A,B>(col, mapper);
	}
	
	public static <A,B> MultiMergeSortIterator<A,B> buildFromSameTypeCollection(Vector<Collection<B>> d,  MapGetter<B,A> mapper, Comparator<A> comp)
	{
		// Wraps the typed mapper so it accepts the untyped elements that the raw iterator yields.
		MapGetter<Collection<B>, Pair<Iterator,MapGetter<B,A>>> f = (x) -> Pair.create(x.iterator(), (i) -> mapper.get((B) i) );
		return new MultiMergeSortIterator<A,B>(ObjectGetter.map(d, f), comp);
	}
	
	public static <A,B> MultiMergeSortIterator<A,B> buildFromSameTypeIterator(Vector<Iterator<B>> d,  MapGetter<B,A> mapper, Comparator<A> comp)
	{
		MapGetter<Iterator<B>, Pair<Iterator,MapGetter<B,A>>> f = (x) -> Pair.create(x, (i) -> mapper.get((B) i) );
		return new MultiMergeSortIterator<A,B>(ObjectGetter.map(d, f), comp);
	}
	
	public static <A,B> MultiMergeSortIterator<A,B> buildFromSameType(Vector<Iterator<B>> d,  MapGetter<B,A> mapper, Comparator<A> comp)
	{
		MapGetter<Iterator<B>, Pair<Iterator,MapGetter<B,A>>> f = (x) -> Pair.create(x, (i) -> mapper.get((B) i) );
		return new MultiMergeSortIterator<A,B>(ObjectGetter.map(d, f), comp);
	}
	
	
	public static <A> MultiMergeSortIterator<A,A> buildFromSimple(Vector<Iterator<A>> d,  Comparator<A> comp)
	{
		// The identity mapper makes each element its own key.
		MapGetter<Iterator<A>, Pair<Iterator,MapGetter<A,A>>> f = (x) -> Pair.create(x, (i) -> i);
		return new MultiMergeSortIterator<A,A>(ObjectGetter.map(d, f), comp);
	}
	
	public static <A> MultiMergeSortIterator<A,A> buildFromSimpleCollection(Vector<Vector<A>> d,  Comparator<A> comp)
	{
		MapGetter<Vector<A>, Pair<Iterator,MapGetter<A,A>>> f = (x) -> Pair.create(x.iterator(), (i) -> i);
		return new MultiMergeSortIterator<A,A>(ObjectGetter.map(d, f), comp);
	}
	
	public static <A> MultiMergeSortIterator<A,Object> buildFromCollection(Vector<Pair<Collection,MapGetter<Object,A>>> d,  Comparator<A> comp)
	{
		MapGetter<Pair<Collection,MapGetter<Object,A>>, Pair<Iterator,MapGetter<Object,A>>> f = (x) -> Pair.create(x.getFirst().iterator(), x.getSecond());
		return new MultiMergeSortIterator<A,Object>(ObjectGetter.map(d, f), comp);
	}
	
	public MultiMergeSortIterator(Vector<Pair<Iterator, MapGetter<B,A>>> iterators, Comparator<A> comp) 
	{
		// Sources that are empty from the start are filtered out here, since ordering them would
		// peek at nothing. Index i is the source's position in the given vector, and next reports
		// it.
		pq.addAll(ObjectGetter.filter( 	ObjectGetter.mapIndex(iterators.size(), i->new PIterator<A,B>(i, new PeakableIterator<B>(iterators.get(i).getFirst()), iterators.get(i).getSecond(), comp))	, x2-> x2.pit.hasNext()	));
	}

	PriorityQueue<PIterator<A,B>> pq = new PriorityQueue<PIterator<A,B>>();
	
	public boolean hasNext() {	return pq.size() > 0; }
	
	public Tuple3<B, A, Integer> next() 
	{
		// Returns null rather than throwing once all sources are used up.
		if ( pq.size() == 0) return null;
		
		// Polling before next is required: advancing the head changes this entry's key, and adding
		// it back lets the queue place it by its new head. Among equal keys from different
		// sources, the queue picks in no guaranteed order.
		PIterator<A, B> pi =  pq.poll();
		B obj = pi.pit.next();
		if ( pi.pit.hasNext()) pq.add(pi);
		
		A mapped_obj = pi.mapper.get(obj);
		return Tuple3.create(obj, mapped_obj, pi.index);
	}
	
	
	/**
	 * Each of 100 rounds merges 50 sorted 2000-element random slices of 0..9999 and compares the
	 * output with the sorted concatenation, by size and by summed absolute difference; a correct
	 * merge prints err 0.
	 */
	public static void main(String args[])
	{
		Vector<Integer> p = IteratorUtils.rangev(10000);
		// A fixed locale keeps the decimal point in the timing output the same on every platform.
		Locale.setDefault( Locale.UK );
		
		long total_took = 0;
		for(int i=0;i<100;i++)
		{
			Vector<Integer> tester = new Vector<Integer>();
			Vector<Vector<Integer>> col = new Vector<Vector<Integer>>();
			for(int g=0;g<50; g++)
			{
				Collections.shuffle(p);
				Vector<Integer> sub = VectorUtils.slice(p, 0, 2000);
				Collections.sort(sub);
				tester.addAll(sub);
				col.add(sub);
			}
			Collections.sort(tester);
			
			long start_time =  System.currentTimeMillis();
			MultiMergeSortIterator<Integer, Integer> iterator = buildFromSimpleCollection(col, (x,y)->Double.compare(x, y));
			Vector<Integer> ret = ObjectGetter.map(iterator, (x)-> x.get0());
			long took = System.currentTimeMillis() - start_time;
			
			if (ret.size()!=tester.size()){
				System.err.printf("TEST: %d error in iterator want %d got %d\n", i, tester.size(), ret.size());
				return;
			}
			
			int err = (Integer) NumUtils.sum(ObjectGetter.map(IteratorUtils.range(ret), (ii)->Math.abs(tester.get(ii)-ret.get(ii))));
			System.out.printf("TEST: %d err: %d took: %2.2f\n",i,err, (took / 1000.0));
			total_took += took;
		}
		System.out.printf("TOTAL TOOK: %2.2f sec\n",(total_took / 1000.0));
	}
}
