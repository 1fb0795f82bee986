/*
 * Iterates like an odometer over integer coordinate tuples: v holds the current point, coordinate
 * i runs from startdimensions[i] up to dimensions[i]-1, and the last coordinate changes fastest.
 * next returns the same Vector v each time, changed in place by increment, so callers must copy a
 * point to keep it. The first call to next returns the current point without advancing, and after
 * the last point next returns null.
 */
package lmu.utils;

import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * class for iterating over integer(!) dimensions.
 *
 */

public class IncrementableVector implements Iterator<Vector<Integer>>
{
	public Vector<Integer> v = new Vector<Integer>();
	public Vector<Integer> startdimensions = new Vector<Integer>();
	public Vector<Integer> dimensions;
	
	/**
	 * Starts every coordinate at 0 whatever the ranges are; setDimensionRange later does not move
	 * v.
	 */
	void init(Vector<Integer> dimensions)
	{
		for (Integer dim : dimensions)
		{
			v.add(0);
			startdimensions.add(0);
		}
	}
	
	/**
	 * Resets every coordinate to its start, including the last, and clears the first call flag, so
	 * the next call to next returns that position again.
	 */
	public void reset() {
		for (int i = 0; i < dimensions.size(); ++ i)
		{
			v.set(i, startdimensions.get(i));
		}	
		_increment_before = false;
	}

	/**
	 * sets the number of dimensions, each starting and ending at 0
	 * @param dimensions
	 */
	public void setNumDimensions(int dimensions)
	{
		// Each end is 0 here, so setDimensionRange must follow before there is anything to
		// iterate.
		if (this.dimensions==null)
			this.dimensions = new Vector<Integer>();
		
		this.dimensions.clear();
		v.clear();
		startdimensions.clear();
		for (int i =0; i < dimensions; ++ i)
		{
			this.dimensions.add(0);
			startdimensions.add(0);
			v.add(0);
		}
	}
	
	public String getSpaceInfo() {
		return String.format("%s => %s", startdimensions+"", dimensions+"");
	}

	/**
	 * Changes only the bounds; call reset to move v to the new start.
	 */
	public void setDimensionRange(int index, int start, int end) {
		startdimensions.set(index,  start);
		dimensions.set(index, end);
	}
	/**
	 * start is included in the iteration, end is excluded
	 * @param dimensions
	
	 */
	
	public IncrementableVector(int... dimensions)
	{
		this.dimensions = new Vector<Integer>();
		for (int a : dimensions)
			this.dimensions.add(a);
		init(this.dimensions);
	}
	
	public IncrementableVector(Vector<Integer> dimensions)
	{
		this.dimensions = dimensions;
		
		init(this.dimensions);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
			sb.append('[');
		for (int i = 0; i < v.size(); ++ i)
		{
			sb.append(""+v.get(i));
			if (i < v.size()-1)
				sb.append(',');
		}
		
		sb.append(']');
		
		return sb.toString();
	}
	
	@Override
	public boolean hasNext() {
		// True while any coordinate is below its end minus one. With no dimensions the loop never
		// runs and the result is true.
		for (int i = dimensions.size()-1; i >=0; --i)
		{
			if (v.get(i) < dimensions.get(i)-1)
				return true;
			
			if (i==0)
				return false;
		}
		
		return true;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
		
	}
	
	boolean _increment_before = false; 
	@Override
	public Vector<Integer> next() {
		
		// After exhaustion increment fails and null is returned instead of throwing.
		if (_increment_before)
			if (!increment())
				return null;
		
		_increment_before = true;
		return v;
	}
	
	/**
	 * Carries from the right: with ends (2,3), [0,2] becomes [1,0], and [1,2] returns false with v
	 * unchanged.
	 */
	public boolean increment() {
		for (int i = dimensions.size()-1; i >=0; --i)
		{
			if (v.get(i) < dimensions.get(i)-1)
			{
				v.set(i, v.get(i)+1);
				// Coordinates to the right of the one bumped go back to their starts, not to 0.
				for (int j = i+1; j < v.size(); ++ j)
				{
					v.set(j, startdimensions.get(j));
				}
				return true;
			}
			else
			{
				if (i==0)
					return false;
			}
		}
		
		return false;
	}
	
	public static void main(String[] args) {
		
		int expected = 1; 
		Vector<Integer> dims  = new Vector();
		for (int i = 0; i < args.length; ++ i)
		{
			int mine = Integer.parseInt(args[i]);
			dims.add(mine);
			expected *= mine;
			
		}
		
		// Built with one zero sized dimension, then rebuilt to the argument count and given the
		// ranges.
		IncrementableVector it2 = new IncrementableVector(0);
		it2.setNumDimensions(dims.size());
		
		for (int i =0 ;i< dims.size(); ++ i)
		{
			it2.setDimensionRange(i,0, dims.get(i));
		}
		
		int ni = 0;
		// do-while counts the start point before the first increment, so ni equals the product of
		// the ranges.
		do
		{
			System.out.println(it2);
			++ni;
			
		}while(it2.increment());
		
		System.out.println("ni: " + ni + " should: " + expected);
		
		IncrementableVector v = new IncrementableVector(3,5,2,4);
		
		
		int no = 0;
		while (v.hasNext())
		{
			Vector next = v.next();
			System.out.println(next);
			no += 1;
		}
		
		
		System.out.println("ni: " + no + " should: 120");
		
	
	}



}
