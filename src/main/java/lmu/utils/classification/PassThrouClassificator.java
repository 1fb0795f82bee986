/*
 * Reports every datum in its one category, "ROOT" at index 0, so the root of a classifier tree
 * counts all data.
 */
package lmu.utils.classification;

import java.util.Iterator;

import lmu.utils.SingleIterator;

public class PassThrouClassificator<A> 
	extends DataClassifier<A>
{
	int ALL = 0;		
	@Override public PassThrouClassificator<A> cloneClassifier() { return new PassThrouClassificator<A>(); }
	
	public PassThrouClassificator()
	{
		ALL = register("ROOT"); 
	}

	@Override public Iterator<Integer> _classify(A data) 
	{
		return new  SingleIterator<Integer>(ALL);
	}
}
