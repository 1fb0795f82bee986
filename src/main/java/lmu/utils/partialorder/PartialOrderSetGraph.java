/*
 * Holds alignments between words and, through BasicRegionMatchInfoGetter, maps each pair of words
 * to a sorted vector of region pairs. Subclasses supply the words, the stored region mappings, the
 * groups of (word, position) nodes and each word's last matched point. The getter merges
 * overlapping pairs into matched regions and reports the gaps between them as unmatched regions.
 */
package lmu.utils.partialorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.UPair;

public abstract class PartialOrderSetGraph<E> {
	
	/**
	 * for memorizing the region-mappings between nodes.
	 * 
	 * a region-mapping is a mapping for a part of two sequences.
	 */
	protected HashMap<ARegion<E>,HashSet<ARegion<E>>> region_mappings = new HashMap<ARegion<E>, HashSet<ARegion<E>>>();
	
	/**
	 * Stores b under a in a set, so a repeated pair is kept once, and only the a-to-b direction is
	 * recorded.
	 */
	void addMapping(ARegion<E> a, ARegion<E> b){
		HashSet<ARegion<E>> nested;
		  if (null==(nested = region_mappings.get(a))){
			  region_mappings.put(a, nested = new HashSet<ARegion<E>>());
		  }
		  nested.add(b);
	}
	
	public abstract boolean match(E a,int x, E b,int y);
	/**
	 * matches region r on word A with region s on word B.
	 *  
	 * @param a	word A.
	 * @param r	region on A.
	 * @param b	word B.
	 * @param s region on B.
	 * @return true if it is declared matching.
	 */
	public abstract boolean match(E a, Region1D r, E b, Region1D s);

	
	/**
	 * sets word as source 
	 * @param word the source word.
	 * @param len length of the word.
	 */
	public abstract void addRegionSource(E word, int len);
	
	
	/**
	 * Returns all sources.
	 */
	public abstract Collection<E> getRegionSources();
	
	public abstract int getNumRegionSources();
	
	public abstract RegionMatchInfoGetter<E> getRegionMatchInfo(boolean partial);
	
	public abstract Iterator<HashSet<Pair<E,Integer>>> getGraphIterator();
	
	
	/**
	 * The getter creates an entry for each pair of distinct words listed here, so the words of
	 * every mapping and every group must be among them.
	 */
	protected List<E> objects = new ArrayList<E>();
	
	
	protected abstract int getLastMatchedPoint(E object);
	
	public class BasicRegionMatchInfoGetter implements RegionMatchInfoGetter<E>{
		HashMap<UPair<E>, Vector<UPair<ARegion<E>>>> ids2mapped_regions = new HashMap<UPair<E>, Vector<UPair<ARegion<E>>>>();
		Vector<HashSet<Pair<E,Integer>>> onodes = new Vector<HashSet<Pair<E,Integer>>>();
		
		/**
		 * Position of the group in the graph iterator's order, found by equality; -1 if the group
		 * was not seen.
		 */
		public int getOrder(HashSet<Pair<E, Integer>> group) {
			return onodes.indexOf(group);
		}
		
		public BasicRegionMatchInfoGetter(){
			/*
			 * first add empty entries to hashmap.
			 */
			for(int i=0;i<objects.size();i++){
				for(int j=0;j<objects.size();j++){
					if(i==j){continue;};
					ids2mapped_regions.put(UPair.createU(objects.get(i),objects.get(j)),new Vector<UPair<ARegion<E>>>());
				}
			}
			
			for(Map.Entry<ARegion<E>, HashSet<ARegion<E>>> entry : region_mappings.entrySet()){
				ARegion<E> a = entry.getKey();ARegion<E> b;
				for(Iterator<ARegion<E>> iter=entry.getValue().iterator();iter.hasNext();){
					b = iter.next();
					ids2mapped_regions.get(UPair.createU(a.get0(),b.get0())).add(UPair.createU(a,b));
				}
			}
			
			// Each ordered pair of distinct members of a group becomes a region pair, and the
			// group is kept for getOrder.
			for(Iterator<HashSet<Pair<E,Integer>>> hset = getGraphIterator();hset.hasNext();){			
				HashSet<Pair<E,Integer>> current_set = hset.next();
				onodes.add(current_set);
				Vector<Pair<E,Integer>> work = ObjectGetter.toVector(current_set);
				
				for(int i=0;i<work.size();i++){
					Pair<E,Integer> a;
					for(int j=0;j<work.size();j++){
						if(i==j){continue;}
						a = work.get(i);Pair<E,Integer> b = work.get(j);
						ids2mapped_regions.get(UPair.createU(a.getFirst(),b.getFirst()))
							.add(UPair.createU(new ARegion<E>(a),new ARegion<E>(b)));
					}
				}
			}
			
			// sort by start on the first word, longer second regions first on ties
			Collection<Vector<UPair<ARegion<E>>>> region_values = ids2mapped_regions.values(); 
			for(Vector<UPair<ARegion<E>>> region_val : region_values){
				if (region_val.size()==0){continue;}
				// Subtracting starts gives a negative, zero or positive result, as Comparator
				// needs; for example, first-word starts 2 and 5 give -3, so the start-2 pair sorts
				// first.
				Collections.sort(region_val,(UPair<ARegion<E>> up1,UPair<ARegion<E>> up2) -> {
					int ff;
					if (0!=(ff=up1.getFirst().get1()-up2.getFirst().get1())){return ff;}
					return up2.getSecond().get2()-up1.getSecond().get2();
				});
			}
			
		}
		
		public Vector<UPair<Region1D>> getMatchedBoxes(E a, E b) {
			return ObjectGetter.map(ids2mapped_regions.get(UPair.createU(a, b)),(UPair<ARegion<E>> matching) -> UPair.createU(matching.getFirst().toRegion(), matching.getSecond().toRegion()));
		}
		
		/**
		 * Yields the gaps between consecutive merged matches and closes with a zero-width match at
		 * the last matched points. For example, matches ([0,5],[0,6]) and ([8,9],[10,11]) with
		 * last points 12 and 14 give ([6,7],[7,9]) and ([10,11],[12,13]); no gap comes before the
		 * first match because to_a is -1 there.
		 */
		public Vector<UPair<Region1D>> getUnMatchedRegions(E a,E b){
			//the lastPoints are placed after the overall region
			int from_a=0,to_a,from_b=0,to_b,lastA=getLastMatchedPoint(a),lastB=getLastMatchedPoint(b);
			Region1D pr_a,pr_b;
			Vector<UPair<Region1D>> unmatched = new Vector<UPair<Region1D>>();
			Vector<UPair<Region1D>> orig_matches = getMatchedRegions(a,b);
			orig_matches.add(UPair.createU(new Region1D(lastA, lastA), new Region1D(lastB, lastB)));
			
			for(UPair<Region1D> pair : orig_matches){
				pr_a=pair.getFirst();pr_b=pair.getSecond();
				
				to_a = pr_a.getX1()-1; 
				to_b = pr_b.getX1()-1; 
				// A gap on only one word is skipped, but from_a and from_b still move past the
				// match.
				if (to_a-from_a>=0 && to_b-from_b>=0){
					unmatched.add(UPair.createU(new Region1D(from_a,to_a), new Region1D(from_b,to_b)));
				}
				from_a = pr_a.getX2()+1;
				from_b = pr_b.getX2()+1;
			}
			
			return unmatched;
		}
		/**
		 * Walks the sorted pairs, opening a new entry when a pair starts past the current ends on
		 * both words and otherwise widening the current entry. For example, ([0,3],[0,3]),
		 * ([2,5],[2,6]) and ([8,9],[10,11]) become ([0,5],[0,6]) and ([8,9],[10,11]). A pair of
		 * words with no entry gives an empty vector.
		 */
		public Vector<UPair<Region1D>> getMatchedRegions(E a,E b){
			Vector<UPair<Region1D>> matched = new Vector<UPair<Region1D>>();
			UPair<Region1D> werk_p=null;
			Vector<UPair<ARegion<E>>> orig;
			
			if (null==(orig=ids2mapped_regions.get(UPair.createU(a,b)))){
				return matched;
			}
			
			//matched is sorted by first (as orig is)
			for(UPair<ARegion<E>> p : orig){
				if (werk_p==null){
					matched.add(werk_p=UPair.createU(p.getFirst().toRegion(),p.getSecond().toRegion()));
					continue;
				}
				if (p.getFirst().get1() > werk_p.getFirst().getX2() && p.getSecond().get1() > werk_p.getSecond().getX2()){
					matched.add(werk_p=UPair.createU(p.getFirst().toRegion(),p.getSecond().toRegion()));
					continue;
				}
				// werk_p is the last element added to matched, so widening it changes the result
				// in place.
				werk_p.getFirst().setX2(Math.max(p.getFirst().get2(),werk_p.getFirst().getX2()));
				werk_p.getSecond().setX2(Math.max(p.getSecond().get2(),werk_p.getSecond().getX2()));
			}
			
			return matched;
		}

		
	}
	
}
