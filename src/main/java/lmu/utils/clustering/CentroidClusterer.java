/*
 * Greedily splits entries into centroid clusters by pairwise score. The constructor asks the
 * getter once per unordered pair, including each entry with itself. It then runs rounds in which
 * each unassigned entry is tried as a centre; the candidate ranked first by (member count, score
 * sum) becomes a cluster, and its members are marked handled. Clusters are finally sorted by size.
 */
package lmu.utils.clustering;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple4;

public class CentroidClusterer<A>
{
	public Vector<CentroidCluster<A,Double>> clusters=new Vector<CentroidCluster<A,Double>>();
	HashMap<UPair<A>,Double> scores=new HashMap<UPair<A>,Double>();
	public double getScore(A a,A b)
	{
		// Both orders of each pair are stored, so argument order doesn't matter; a pair that was
		// never scored gives null, and unboxing it throws NullPointerException.
		return scores.get(UPair.createU(a,b));
	}
	public CentroidClusterer(Vector<A> entries,ObjectGetter.MapGetter<UPair<A>,Double> getter,double threshold)
	{
		double[][] scores=new double[entries.size()][entries.size()];
		for(int i=0;i<entries.size();i++) for(int j=i;j<entries.size();j++)
		{
			UPair<A> pair=UPair.createU(entries.get(i), entries.get(j));
			double score=getter.get(pair);
			scores[i][j]=scores[j][i]=score;
			this.scores.put(pair, score);
			this.scores.put(UPair.swapU(pair),score);
		}

		BitSet handled=new BitSet(entries.size());
		for(int gen=0;handled.cardinality()<entries.size();gen++)
		{
			//TRICKY: <numentries, scorebug>
			Vector<Tuple4<Integer,Double,Integer,Vector<Integer>>> centroids=new Vector<Tuple4<Integer,Double,Integer,Vector<Integer>>>();
			//Go through all centroid candidates
			for(int center=0;center<entries.size();center++) if(!handled.get(center))
			{
				// With threshold 0.5 and scores x-y 0.8, x-z 0.6, y-z 0.2, centre x gets count 3
				// and sum 1.4, y gets 2 and 0.8, z gets 2 and 0.6; the centre counts itself but
				// adds no score.
				int numsame=0;
				double scorebug=0;
				Vector<Integer> holds=new Vector<Integer>();
				for(int other=0;other<entries.size();other++)
				{
					if(other==center)
					{
						holds.add(other);
						numsame++;						
					}
					else if(!handled.get(other) && !(scores[other][center]<threshold))
					{
						holds.add(other);
						scorebug+=scores[other][center];
						numsame++;
					}
				}
				centroids.add(Tuple4.create(numsame,scorebug,center,holds));
			}
			if(centroids.size()==0)
				break;
			
			Vector<Tuple4<Integer,Double,Integer,Vector<Integer>>> heldbugs=ObjectGetter.toSortedVector(centroids,(Tuple4<Integer,Double,Integer,Vector<Integer>> o) -> Pair.create(o.get0(),o.get1()), false);
			int centerid=heldbugs.get(0).get2();
			A center=entries.get(centerid);
			Vector<Pair<A,Double>> mems=ObjectGetter.map(heldbugs.get(0).get3(), (Integer other) -> Pair.create(entries.get(other),scores[centerid][other]));
			// Each round marks at least its centre as handled, so the outer loop always ends.
			ObjectGetter.apply(heldbugs.get(0).get3(),(Integer h) -> handled.set(h));
			clusters.add(new CentroidCluster<A,Double>(center,mems));
		}
		NumUtils.sort(clusters,(CentroidCluster<A,Double> bug) -> bug.elems.size(),true);
	}
}
