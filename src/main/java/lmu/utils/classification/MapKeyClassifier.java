/*
 * Puts a datum into one category per key of a map read through reflection, naming each by the
 * key's string form; a null or empty map goes to <empty>.
 */
package lmu.utils.classification;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import lmu.utils.ReflectedObject;

public class MapKeyClassifier<A> 
	extends ReflectionClassifier<A>
{

	int EMPTY = 0;
	void init()
	{
		EMPTY = register("<empty>");
	}
	
	public MapKeyClassifier(String methodname,String fieldname)
	{
		super(methodname,fieldname);
		init();
	}
	
	public MapKeyClassifier(ReflectedObject obj)
	{
		super(obj);
		init();
	}
	
	/**
	 * The clone starts with only <empty> and registers keys as it meets them.
	 */
	@Override public MapKeyClassifier<A> cloneClassifier() {	return new MapKeyClassifier<A>(ref_obj); }

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override public Iterator<Integer> _classify(A data) 
	{ 
		Map map = (Map)get(data);
		if (map == null || map.size() == 0)
			return report(EMPTY);
		HashSet<Integer> cls = new HashSet<Integer>();
		for (Object k : map.keySet())
		{
			cls.add(register(""+k));
		}
		return cls.iterator();
	}

}
