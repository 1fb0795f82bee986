/*
 * Queries for matched and unmatched region pairs between two words, and for the rank of a node
 * group.
 */
package lmu.utils.partialorder;

import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.UPair;

public interface RegionMatchInfoGetter<A> {
	public int getOrder(HashSet<Pair<A,Integer>> group);
	
	public Vector<UPair<Region1D>> getUnMatchedRegions(A a,A b);
	
	public Vector<UPair<Region1D>> getMatchedRegions(A a, A b);  
	
}
