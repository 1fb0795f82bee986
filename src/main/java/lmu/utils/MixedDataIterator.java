/*
 * Gathers values tagged with integer positions from three sources and replays them through one
 * chained iterator. The sources are a dense array starting at position 0, arrays placed at given
 * start positions, and single points. Only the placed arrays are checked against the declared
 * length. getIterator yields the dense array first, then the placed arrays in the order they were
 * added, then the single points, so positions are neither sorted nor deduplicated.
 */
package lmu.utils;

import java.util.Iterator;
import java.util.Vector;

public class MixedDataIterator 
{
	Integer data_length = null;
	protected int region_start =0;
	/**
	 * All region iterators from one getIterator call share one mutable pair and overwrite it on
	 * every next, so a caller must copy the values before advancing.
	 */
	class RegionDataIterator implements Iterator<Pair<Integer,Double>>
	{
		int start;
		int idx;
		double d[];
		Pair<Integer,Double> p;
		
		public RegionDataIterator(int start, double d[], Pair<Integer,Double> p)
		{
			this.p = p; 
			this.d = d;
			this.start = start;
			idx = 0;
		}
		
		public boolean hasNext() 
		{ 
			return idx < d.length;  
		}

		public Pair<Integer,Double> next() 
		{ 
			// The position is region_start plus the region's start plus the offset inside it: with
			// region_start 0, start 5 and idx 2 it is 7. region_start is read at each call, not
			// when the iterator is created.
			p.setFirst(region_start+start+idx);
			p.setSecond(d[idx]);
			idx++;
			
			return p;
		}

		public void remove() 
		{ throw new RuntimeException("not supported");  }
	}

	
	public int getDataLength() { return data_length; }
	public MixedDataIterator(int data_length)
	{
		this.data_length = data_length;
	}
	
	protected Vector<Pair<Integer, Double>> data = new Vector<Pair<Integer,Double>>();
	protected Vector<Pair<Integer, double[]>> data_arrays = new Vector<Pair<Integer,double[]>>();
	protected double[] data_full;
	Pair<Integer,Double> d = new Pair<Integer, Double>(0, 0.0);
	
	public void addDataRegion(int start_idx, double o[])
	{
		// A region must end within data_length: with data_length 10, start 8 and length 3 the end
		// is 11, which exceeds 10, so the call throws.
		if (start_idx + o.length > this.data_length) 
			throw new RuntimeException("invalid region: "+start_idx+" with length " + o.length + " region size is : "+this.data_length +"\ncaller: "+ ExceptionManager.logCallerStack());
		data_arrays.add(new Pair<Integer, double[]>(start_idx, o));
	}
	
	public void addDataRegion(int start_idx, int o[])
	{
		if (start_idx + o.length > this.data_length)  throw new RuntimeException("invalid region: "+start_idx+" with length " + o.length + " region size is : "+this.data_length +"\ncaller: "+ ExceptionManager.logCallerStack());
		data_arrays.add(new Pair<Integer,double[]>(start_idx,  NumUtils.toDoubleArray(o)));
	}
	
	public void addDataPoint(int k, double v) {	data.add(new Pair<Integer,Double>(k, v)); }
	public void setDenseData(int o[]){ data_full = new double[o.length]; for (int i=0;i<o.length;i++) data_full[i]=o[i];}
	public void setDenseData(double o[])
	{
		// The array itself is kept, not copied, so later writes to it show up during iteration.
		data_full = o;
	}
	public Iterator<Pair<Integer,Double>> getIterator() 
	{
		Pair<Integer,Double> p = new Pair<Integer,Double>(0, 0.0);
		
		IteratorIterator<Pair<Integer,Double>> it = new IteratorIterator<Pair<Integer,Double>>();
		
		if ( data_full != null) it.add(new RegionDataIterator(0, data_full, p) );
		for(Pair<Integer,double[]> r : data_arrays) 
		{
			it.add(new RegionDataIterator(r.getFirst(), r.getSecond(), p) );
		}
		
		// Single points are yielded as stored, without the region_start offset, and each is its
		// own pair object.
		it.add(data.iterator());
		return it;
	}
}
