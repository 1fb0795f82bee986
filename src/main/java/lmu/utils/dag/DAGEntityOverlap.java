/*
 * Finds which pairs of DAG nodes from two entry mappers, possibly the same mapper, share entities,
 * and lists the shared entities on demand. calcOverlappingSets must run first. It walks each
 * entity's node lists in both mappers, gives every distinct node pair a sequential overlap index
 * stored in per-node maps indexed by de1's node id, and sizes the overlapping_entries cache to
 * match. getOverlapingEntries then fills that cache lazily by overlap index, and OVSetIterator
 * walks the same maps to yield the pairs.
 */
package lmu.utils.dag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.SetInfo;

public class DAGEntityOverlap<A>
{
	/**
	 * only_direct selects the direct-registration tables over the all-registration ones in every
	 * lookup; no_linear_related skips pairs where one node descends from the other, and takes
	 * effect only when de1 and de2 are the same object.
	 */
	boolean only_direct=false,no_linear_related=false;
	Logger log = LogConfig.getLogger();
		
	DAGEntryMapper<A> de1,de2;
	
	/**
	 * Indexed by de1 node id; each map sends a de2 node id to that pair's overlap index, which is
	 * its slot in overlapping_entries.
	 */
	HashMap[] setid2setid2mappings = null;
	int num_overlaps =0;

	/**
	 * Shared entities per overlap index, replaced with an empty array on each calcOverlappingSets
	 * run.
	 */
	Object[][] overlapping_entries;
	
	static class OVSetIterator implements Iterator<Pair<DAGEntry,DAGEntry>>
	{
		Logger log = LogConfig.getLogger();
		/**
		 * The map currently being walked, which is also the de1 node id of every pair yielded from
		 * that map.
		 */
		int v_idx=-1;
		
		HashMap[] setid2setid2mappings;
		DAGEntryMapper de1,de2;
		
		int nfetched =0;
		
		HashMap<Integer,Integer> getNextMap()
		{
			v_idx++;
			// Skips null and empty maps; when none remain, v_idx ends at the array length and null
			// is returned.
			while ((v_idx < setid2setid2mappings.length) && (setid2setid2mappings[v_idx] == null || setid2setid2mappings[v_idx].size()==0))			
			v_idx++;
			
			log.trace("get nextmap invoked at fetch number %d current map idx: %d map size: %d\n", nfetched, v_idx, v_idx<setid2setid2mappings.length?setid2setid2mappings[v_idx].size():-1);
			if (v_idx >= setid2setid2mappings.length) return null;
			return setid2setid2mappings[v_idx];		
		}
		
		void initIt()
		{
			// Keeps the current iterator while it still has entries; otherwise it moves to the
			// next non-empty map, or stays null once all maps are used.
			if (it != null && it.hasNext()) return;
			it = null;
			HashMap<Integer,Integer> map = getNextMap();
			if (map == null) return;
			it =  map.entrySet().iterator();				
		}
		
		Iterator<Map.Entry<Integer,Integer>> it= null;
	    OVSetIterator(HashMap[] setid2setid2mappings, DAGEntryMapper de1, DAGEntryMapper de2)
	    {
	    	this.setid2setid2mappings = setid2setid2mappings;
	        this.de1 = de1;this.de2=de2;
	    	
	    }
		@Override
		public boolean hasNext() {
			if (it != null && it.hasNext())return true;
			initIt();
			return  (it != null && it.hasNext());
		}
		@Override
		public Pair<DAGEntry, DAGEntry> next() {
			if (!hasNext()) return null;
			Map.Entry<Integer,Integer> p = it.next();
			++nfetched;
			return new Pair(de1.dag.getByIdx(v_idx), de2.dag.getByIdx(p.getKey()));
		}
		@Override
		public void remove() {
			throw new RuntimeException("nut supported on " + this.getClass().getName());			
		}
    	
    }
	
	public Iterator<Pair<DAGEntry,DAGEntry>> getOverlappingSets()
	{
		return new OVSetIterator(setid2setid2mappings,de1,de2); 
	}

	
	public static Vector calcOverlappingEntries(DAGEntryMapper de1, DAGEntry d1,
			                                    DAGEntryMapper de2, DAGEntry d2, boolean directlyRegsOnly)
	{
		int ae=0,be = 0;
			
		// Takes the sorted index list that SetInfo computes from both nodes' entity index arrays,
		// chosen by directlyRegsOnly, and turns each index into one of de1's entity objects;
		// compileEntries runs first so that entry_array is filled.
		Vector<Integer> as = SetInfo.getSortedIntSetInfo(directlyRegsOnly? de1.dag2entries_direct[d1.id]:de1.dag2entries_all[d1.id], 
		  		                                		  directlyRegsOnly? de2.dag2entries_direct[d2.id]:de2.dag2entries_all[d2.id]);
		
		
		
		Vector a = new Vector();
	
		
		de1.compileEntries();
		
		for (int i: as)
			a.add(de1.entry_array[i]);
			
			
		
		return a;
	}
	
	public static Object[] calcOverlappingEntriesArray( DAGEntryMapper de1, DAGEntry d1,
            DAGEntryMapper de2, DAGEntry d2, boolean directlyRegsOnly)
    {
		Vector ov = calcOverlappingEntries(de1,d1,de2,d2,directlyRegsOnly);
		Object[] overlapping_entries= new Object[ov.size()];
		for (int i=0; i< ov.size(); ++i)
			overlapping_entries[i] = ov.get(i);
		return overlapping_entries;
    }

	
	public Object[] calcOverlappingEntries(DAGEntry d1, DAGEntry d2, boolean directlyRegsOnly)
	{
		return calcOverlappingEntriesArray(de1,d1,de2,d2,directlyRegsOnly); 
	}

	
	 public Object[] getOverlapingEntries(DAGEntry d1, DAGEntry d2)
	 {
	     // Within one DAG a pair is recorded under one order only, so the lookup puts the smaller
	     // id first; for example, ids 7 and 3 are looked up as (3,7).
	     if (d1.dag == d2.dag)
	     {
	         DAGEntry tmp = d1;
	         d1 = (d1.id < d2.id ? d1:d2);
	         d2 = (tmp.id < d2.id ? d2:tmp);	         
	     }
		 Integer ov_index  =  (Integer) setid2setid2mappings[d1.id].get(d2.id); 
		 log.trace("getting overlap for %s(%d) %s(%d) e1 lookup size:%d ov_index: %d",d1.getTerm(),d1.id,d2.getTerm(),d2.id,  setid2setid2mappings[d1.id].size(),ov_index);
		 // Null means the pair shared no entity in the last calcOverlappingSets run; otherwise the
		 // list is computed once and then served from the cache.
		 if (ov_index == null) return null;
		 if (overlapping_entries[ov_index] != null) return (overlapping_entries[ov_index]);
		 return  overlapping_entries[ov_index] = calcOverlappingEntries(d1,d2,only_direct);	 
		 
	  }

	  public int getNumOverlap(DAGEntry d1, DAGEntry d2)
	  {
		  Object[] ov = getOverlapingEntries(d1,d2);
		  if (ov == null) return 0;
		  return ov.length;
      }
	  
	  Iterator<Integer> getEntityIDIterator(Iterator<A> ei)
      {
	      Vector<Integer> ids = new Vector();
	      while (ei.hasNext())
		{
			A e= ei.next();
			// Entities are numbered by de1's entry2index, and an unknown object throws; all ids
			// are collected before the iterator is returned.
			Integer eid = de1.entry2index.get(e);
			if (eid == null) throw new RuntimeException("cannot find idx for object: " + e + " in " + de1);
			ids.add(eid);	
			
		}
		return ids.iterator();
	      
      }
	  
	  //descendant id sets of the (up to 500) entries with the most descendants,
	  //only filled for inner comparisons that skip linear related entries
	  HashSet[] bigset2_descendants = null;
	  
	  
      protected boolean areLinearRelated(int i, int j)
      {
          // Pairs from different mappers are never treated as linearly related. If either node has
          // a precomputed descendant set, the answer comes from the sets alone; the DAG is walked
          // through DAGEntry.areLinearRelated only when neither node has a set.
          if (de1 != de2) return false;
          if (bigset2_descendants[i] != null && bigset2_descendants[i].contains(j)) return true;
          if (bigset2_descendants[j] != null && bigset2_descendants[j].contains(i)) return true;
          if (bigset2_descendants[i] == null && bigset2_descendants[j] == null)
        	  if(DAGEntry.areLinearRelated(de1.dag.getByIdx(i),de2.dag.getByIdx(j))) return true;  
    	  return false;      
      }  
	  
	  public DAGEntityOverlap(DAGEntryMapper de1,DAGEntryMapper de2, boolean only_direct, boolean no_linear_related)
	  {
		  this.de1 = de1; this.de2= de2;
		  this.only_direct = only_direct;
		  this.no_linear_related = no_linear_related;
          int size = de1.dag.getSize();
	      // One map per de1 node, so the slot for any valid node id is never null.
	      setid2setid2mappings = new HashMap[size]; 
	      for (int i=0; i < setid2setid2mappings.length; ++i)
	          setid2setid2mappings[i] = new HashMap();
	      if (de1 == de2 && no_linear_related)
	          /**
	          * this may take a little time
	          */
	          {
	              bigset2_descendants = new HashSet[size];
	              log.debug("for inner comparison: %s will setup big descendants table",de1);
	              // Pairs of descendant count and node are sorted and then reversed; only the
	              // first 500 get a descendant set.
	              Vector e2ds =    Pair.convert_reverse(de1.dag.getDAG2DescentantNum());
	              Collections.sort(e2ds);
	              Collections.reverse(e2ds);
	              int i=0;
	              for (Pair p: (Vector<Pair>) e2ds)
	              {
	                  if (++i > 500) break;
	                  DAGEntry de = (DAGEntry) p.getSecond();
	                  log.trace("rank: %d will add %s:%s (%d descendants) too desc lookup" ,i, de.getName(), de.getTerm(), p.getFirst() );	                  
	                  HashSet s = new HashSet();
	                  // Stores the id of every node the descendant iterator yields, kept under the
	                  // owning node's id.
	                  for (Iterator childIter = de.getDescendatsIterator(-1); childIter.hasNext();)
	                  {
	                      DAGEntry ch = (DAGEntry) childIter.next();
	                      s.add(ch.id);
	                  }
	                  bigset2_descendants[de.id] = s;	                  
	              }	          
	          }	  
	  }
	  
	  
	  	  
	  public int calcOverlappingSets(Object[] entities, int max_size_for_entities)
 	  {
	      return calcOverlappingSets(getEntityIDIterator(new CollectionIterator(entities)),max_size_for_entities);
	  }
	  
      public int calcOverlappingSets(Collection entities, int max_size_for_entities)
      {
          return calcOverlappingSets(getEntityIDIterator(entities.iterator()),max_size_for_entities);
      }
	  
	  
	  
	  public int getNumOverlaps()
      {
	      return num_overlaps;
	  }

	  
	  @SuppressWarnings({ "unchecked" })
	public int calcOverlappingSets(Iterator<Integer> entity_ids,int max_size_for_entities)
	  {
          // Both mappers' lookup tables are built before they are read below.
          de1.compileLookup();
      	  de2.compileLookup();
      	  DAGEntry[][] entry2dagentries1 = only_direct ? de1.entry2dagentries_direct: de1.entry2dagentries_all;
      	  DAGEntry[][] entry2dagentries2 = only_direct ? de2.entry2dagentries_direct: de2.entry2dagentries_all;
      	  int[][] dag2ids1 = only_direct ? de1.dag2entries_direct:de1.dag2entries_all;
      	  int[][] dag2ids2 = only_direct ? de2.dag2entries_direct:de2.dag2entries_all;

          int setidsize= de1.dag.getSize();
	      // Clears the results of any earlier run, so overlap indices restart at 0.
	      for (int i=0; i< setidsize; ++i)
	          setid2setid2mappings[i].clear();
	      
	      
		  Vector eids = new Vector();
		  // A null iterator compares every de1 entity by index 0..n-1. The same entity id indexes
		  // both mappers' tables, so both mappers must number entities alike.
		  if (entity_ids != null)
		  {
			while (entity_ids.hasNext())
		  		eids.add(entity_ids.next());  
		  }
		  else
			 //just add all from left side
		  {
			  int es = de1.entry2dagentries_direct.length;
		      for (int i=0; i< es; ++i)
			      eids.add(i);
		  }
		  log.debug("will compare %s vs %s for %d entities only direct: %s ", de1,de2,eids.size(),only_direct);
		  int nprocessed = 0;
		
		  for (int i1 : (Vector<Integer>) eids)
		  {
			int eid1= (Integer)i1;
		    DAGEntry[] des1 = entry2dagentries1[eid1];
		    DAGEntry[] des2 = entry2dagentries2[eid1];

			for (int j = 0; j< des1.length; ++j)
		    {
			    // A negative max_size_for_entities turns the limit off; otherwise nodes holding
			    // more entities than the limit are skipped on either side.
			    if (max_size_for_entities >=0 && dag2ids1[des1[j].id].length > max_size_for_entities) continue; 
		    	HashMap entity_idsmap_for_entity = setid2setid2mappings[des1[j].id];
		    	for (int k=0; k < des2.length ; ++k)
		    	{
		    		 // In a self comparison, k <= j drops each node paired with itself and the
		    		 // mirrored order of any pair in this entity's list.
		    		 if ((de1 == de2) && k <=j) continue;
		    		 if (no_linear_related  && (de1==de2) && areLinearRelated(des1[j].id,des2[k].id)) continue;
		    		 if (max_size_for_entities >=0 && dag2ids2[des2[k].id].length > max_size_for_entities) continue;
		    		 // A pair already reached through an earlier entity keeps its first overlap
		    		 // index; new pairs get 0, 1, 2 and so on in the order they are found.
		    		 if (entity_idsmap_for_entity.containsKey(des2[k].id)) continue;
		    		 //ov idx
		    		 entity_idsmap_for_entity.put(des2[k].id, nprocessed++);
		    		 if (nprocessed % 100000 == 0) 
		    		     log.trace("\tadded %d-th overlapping pair by %s %s %s %s<->%s", nprocessed, de1.entry_array[eid1],des1[j].getTerm(),des2[k].getTerm(),de1.dag.name,de2.dag.name);
		    	}		    	
		    }
		   
		 }
		  log.debug("\n\n%s vs %s have %s overlapping sets over %d entities\n\n\n",de1,de2,nprocessed, eids.size()); 
		  overlapping_entries = new Object[nprocessed][];
		  num_overlaps = nprocessed;
		  return nprocessed;
	    
	  }
	  

	    
}
