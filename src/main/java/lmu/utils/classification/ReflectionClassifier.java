/*
 * Base for classifiers that read the value to classify from each datum through a ReflectedObject,
 * which the subclasses' clones reuse, and report one category index per datum.
 */
package lmu.utils.classification;

import java.util.Iterator;

import lmu.utils.ReflectedObject;
import lmu.utils.SingleIterator;

public abstract class ReflectionClassifier<A>
	extends DataClassifier<A>
{
	String fieldname,methodname;
	ReflectedObject ref_obj = null;
	
	protected ReflectionClassifier(String methodname)
	{
		this(methodname,null);
	}
	
	protected ReflectionClassifier(String methodname,String fieldname)
	{	
		// ReflectedObject takes the field name first.
		this.ref_obj = new ReflectedObject(fieldname,methodname);			
	}
	
	protected ReflectionClassifier(ReflectedObject obj)
	{
		ref_obj = obj;
	}
	
	protected Iterator<Integer> report(int cid)
	{
		return new SingleIterator<Integer>(cid);
	}
	
	protected Object get(A data)
	{
		return ref_obj.get(data);
	}

}
