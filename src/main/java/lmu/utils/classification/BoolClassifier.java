/*
 * Classifies each datum by a boolean value read through reflection into two categories, false at
 * index 0 and true at index 1, registered in that order by init.
 */
package lmu.utils.classification;

import java.util.Iterator;

import lmu.utils.ReflectedObject;

public class BoolClassifier<A> 
	extends ReflectionClassifier<A>
{
	int FALSE = 0;
	int TRUE = 0;
	void init()
	{
		FALSE = register("false");
		TRUE = register("true");
	}
	
	public BoolClassifier(String methodname, String fieldname)
	{
		super(methodname, fieldname);
		init();
	}
	
	public BoolClassifier(ReflectedObject obj)
	{
		super(obj);
		init();
	
	}
	@Override public BoolClassifier<A> cloneClassifier() {	return new BoolClassifier<A>(ref_obj);}

	@Override public Iterator<Integer> _classify(A data) 
	{ 
		if ((Boolean)get(data))
			return report(TRUE);
		return report(FALSE);
	}

}
