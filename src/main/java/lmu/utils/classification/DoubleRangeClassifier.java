/*
 * Sorts a numeric value read through reflection into every user-defined range that contains it,
 * falling back to an <empty> category at index 0 for null values or no match.
 */
package lmu.utils.classification;

import java.util.Iterator;
import java.util.Vector;

import lmu.utils.Pair;
import lmu.utils.ReflectedObject;

public class DoubleRangeClassifier<A>  
	extends ReflectionClassifier<A>
{
	int EMPTY = 0;
	void init()
	{
		EMPTY = register("<empty>");				
	}
		
	public DoubleRangeClassifier(String methodname,String fieldname)
	{
		super(methodname,fieldname);
		init();
	}
	
	public DoubleRangeClassifier(ReflectedObject obj)
	{
		super(obj);
		init();
	}
	
	/**
	 * Re-adds the ranges in order after the clone registers <empty>, so indices match; counts and
	 * saved data start fresh.
	 */
	@Override public DoubleRangeClassifier<A> cloneClassifier()
	{
		
		System.out.println("start cloning " + ref_obj.getInfo());
		DoubleRangeClassifier<A> clone = new DoubleRangeClassifier<A>(ref_obj);
		for (int i=0; i<range_names.size(); ++i)
			clone.addRange(range_names.get(i), ranges.get(i).getFirst(), ranges.get(i).getSecond());
		System.out.println("end cloning " + ref_obj.getInfo());
		return clone;
	}

	Vector<String> range_names = new Vector<String>();
	Vector<Pair<Double,Double>> ranges = new Vector<Pair<Double,Double>>();
	Vector<Integer> registered_indeces = new Vector<Integer>();
	;
	/**
	 * A null bound means no limit on that side and is left blank in the label, e.g. (null, 1.0)
	 * gives " - 1.000".
	 */
	public void addRange(Double a,Double b)
	{
		String sa = (a==null)?"":String.format("%2.3f",a);
		String sb = (b==null)?"":String.format("%2.3f",b);		
		addRange(String.format("%s - %s", sa,sb), a, b);  
	}
	
	public void addRange(String s,Double a,Double b)
	{
		range_names.add(s);  
		ranges.add(new Pair<Double,Double>(a,b));
		// Ranges with the same label share one category index.
		int i = register(s);
		registered_indeces.add(i);
		System.out.println(" registered: "+s+" : "+i);
	}
			
	@Override public Iterator<Integer> _classify(A data) 
	{
		Double val = (Double)get(data);
		if (val == null) return report(EMPTY);
		Vector<Integer> cls = new Vector<Integer>();
		for (int i=0; i<ranges.size(); ++i)
		{
			Pair<Double,Double> range = ranges.get(i); 
			// Both bounds are inclusive, so with ranges [0,1] and [1,2] a value of 1.0 lands in
			// both.
			if (range.getFirst() != null && !(val >= range.getFirst()))
				continue;
			if (range.getSecond() != null && !(val <= range.getSecond()))
				continue;
			cls.add(registered_indeces.get(i));										
		}
		if (cls.size() == 0)
			return report(EMPTY);
		return cls.iterator();
	}

}
