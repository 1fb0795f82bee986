/*
 * Classifies a datum by the string form of a value read through reflection, registering a new
 * category the first time each string appears; a null value goes to <empty> at index 0.
 */
package lmu.utils.classification;

import java.util.Iterator;

import lmu.utils.ReflectedObject;
import lmu.utils.SingleIterator;

public class ToStringClassifier <A>
	extends ReflectionClassifier<A>
{
	int EMPTY = 0;
	void init()
	{
		EMPTY = register("<empty>");
	}	

	public ToStringClassifier(String methodname,String fieldname)
	{
		super(methodname,fieldname);
		init();
	}
	
	public ToStringClassifier(ReflectedObject obj)
	{
		super(obj);
		init();
	}

	
	@Override public ToStringClassifier<A> cloneClassifier() {	return new ToStringClassifier<A>(ref_obj);}

	@Override public Iterator<Integer> _classify(A data) 
	{ 
		 
		Object obj = get(data);
		if (obj == null)
			return report(EMPTY);
		else
			return new SingleIterator<Integer>(register(""+obj));
	}
	
}
