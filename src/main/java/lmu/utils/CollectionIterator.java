/*
 * Iterates either a wrapped Iterator or Collection, or an array slice from index up to endindex.
 * If it is set, it takes precedence. Nested IndexedIterator subclasses step through a Vector or a
 * primitive array, boxing each element. The getIterator overloads choose one by array type.
 */
package lmu.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class CollectionIterator<A> 
implements Iterator<A>
{
	Collection<A> c=null;
	A v[]=null;
	/**
	 * Drains the remaining elements, so hasNext is false afterwards, and duplicates collapse into
	 * one.
	 */
	public Set<A> toSet() {
		Set<A> res = new HashSet<A>();
		while(hasNext()) {
			res.add(next());
		}
		return res;
	}

	Iterator<A> it=null;
	int index=-1;
	int endindex=-1;
	
	public CollectionIterator(Iterator<A> it) {
		this.it=it;
	}
	
	
	public CollectionIterator(Collection<A> c) {
		this.c=c;
		if (c==null) {
			
			// Keeps it non-null, so hasNext and next go to it and not to the array fields.
			this.it = new SingleIterator<>(null) ;
		} else this.it=c.iterator();
		
	}
	/**
	 * Implement this for iterators over arrays.
	 *
	 * @param <A>
	 */
	public static abstract class IndexedIterator<A> implements Iterator<A> {
		int index=-1;
		int length=0;
		IndexedIterator(int length) {
			this.length=length;
			index=0;
		}
		public void setIndex(int index) {
			this.index=index;
		}
		@Override
		public boolean hasNext() {
			// The index >= 0 test rejects a negative start passed through setIndex.
			return index>=0 && index<length;
		}
		
		@Override
		public void remove() {
			throw new RuntimeException("cannot remove on array");
		}
	}

	public static class IndexedVectorIterator<A> extends IndexedIterator<A> {
		Vector<A> v;
		/**
		 * The size is taken once here, so elements added to the Vector later are not visited. A
		 * start at or past the size makes hasNext false at once.
		 */
		public IndexedVectorIterator(Vector<A> v,int start) {
			super(v.size());
			this.v=v;
			this.setIndex(start);
		}

		@Override
		public A next() {
			// Does not check hasNext, so a call past the end fails in Vector.get.
			return v.get(index++);
		}
	}
	static class IntArrayIterator extends IndexedIterator<Integer>{
		int [] data;
		IntArrayIterator(int[] data) {
			super(data.length);
			this.data=data;
		}
		@Override
		public Integer next() {
			return data[index++];
		}
	}
	public static class DoubleArrayIterator extends IndexedIterator<Double>{
		double [] data;
		public DoubleArrayIterator(double[] data) {
			super(data.length);
			this.data=data;
		}
		@Override
		public Double next() {
			return data[index++];
		}
	}
	static class LongArrayIterator extends IndexedIterator<Long>{
		long [] data;
		LongArrayIterator(long[] data) {
			super(data.length);
			this.data=data;
		}
		@Override
		public Long next() {
			return data[index++];
		}
	}
	static class FloatArrayIterator extends IndexedIterator<Float>{
		float [] data;
		FloatArrayIterator(float [] data) {
			super(data.length);
			this.data=data;
		}
		@Override
		public Float next() {
			return data[index++];
		}
	}
	public static Iterator<Integer> getIterator(int []data) {
		return new IntArrayIterator(data);
	}
	public static Iterator<Double> getIterator(double []data) {
		return new DoubleArrayIterator(data);
	}
	public static Iterator<Long> getIterator(long []data) {
		return new LongArrayIterator(data);
	}
	public static Iterator<Float> getIterator(float []data) {
			return new FloatArrayIterator(data);
		}
	public CollectionIterator(A[] items) {
		// A null array gives an empty slice, because v stays null and hasNext returns false.
		this(items,0,items==null?0:items.length);
	}
	public CollectionIterator(A[] items,int start) {
		this(items,start,items.length);
	}
	/**
	 * Bounds are not checked: with an array of length 5 and index 2, next returns items[2],
	 * items[3] and items[4].
	 */
	public CollectionIterator(A[] v,int index,int endindex) {
		this.v=v;
		this.index=index;
		this.endindex=endindex;
	}
	@Override
	public boolean hasNext() {
		// it is null only in array mode, set by the array constructors.
		if (it!=null) return it.hasNext();
		return v!=null?index<endindex:false;
	}

	@Override
	public A next() {
		if (it!=null) return it.next();
		if (index>=endindex) throw new RuntimeException("invoked next but no more element");
		return v[index++];
	}


	@Override
	public void remove() {
		throw new RuntimeException("not implemented");		
	}

}
