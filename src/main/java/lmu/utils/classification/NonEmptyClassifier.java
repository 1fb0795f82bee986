/*
 * Classifies a datum as empty (index 0) or nonempty (index 1) by the size of a value read through
 * reflection, with the size itself read through a second ReflectedObject built from "size()".
 */
package lmu.utils.classification;

import java.util.Iterator;

import lmu.utils.ReflectedObject;

public class NonEmptyClassifier<A> 
	extends ReflectionClassifier<A>
{
	int EMPTY = 0;
	int NONEMPTY = 0;
	ReflectedObject size_obj = null;
	void init()
	{
		EMPTY = register("empty");
		NONEMPTY= register("nonempty");
		size_obj = new ReflectedObject("size()");
	}
	
	public NonEmptyClassifier(String methodname,String fieldname)
	{
		super(methodname,fieldname);
		init();		 
	}
	
	public NonEmptyClassifier(ReflectedObject obj)
	{
		super(obj);
		init();	
	}
	
	@Override public NonEmptyClassifier<A> cloneClassifier() {
		return new NonEmptyClassifier<A>(ref_obj); 
	}
	
	@Override public Iterator<Integer> _classify(A data) 
	{ 
		Object col = get(data);
		// A null value counts as size 0 and so as empty.
		int size = (col == null)?0:(Integer)size_obj.get(col);
		if (size == 0)
			return report(EMPTY);
		else
			return report(NONEMPTY);
	}

}
