/*
 * Holds one cluster: a centroid value plus a list of members, each paired with a numeric value.
 */
package lmu.utils.clustering;

import java.util.Vector;

import lmu.utils.Pair;

public class CentroidCluster<A,B extends Number>
{
	public A centroid;
	public Vector<Pair<A,B>> elems=new Vector<Pair<A,B>>();
	
	public CentroidCluster(A centroid,Vector<Pair<A,B>> elems)
	{
		this.centroid=centroid;
		this.elems=elems;		
	}
}
