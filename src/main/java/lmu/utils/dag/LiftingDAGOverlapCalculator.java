/*
 * Builds overlaps between two DAG entry mappings and widens them over both hierarchies.
 * setid2setid2mappings[d1 node] maps each paired d2 node to an overlap id. calcOverlappingSets
 * fills in the direct pairs, and each later pass hands out fresh ids for the pairs it adds. The
 * final count sizes overlapping_entries and num_overlaps.
 */
package lmu.utils.dag;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;

/* functionality:
 *  considers hierarchical dependencies during overlapping calculation:
 *  direct overlaps are extended to the ancestors of both sides until no new overlap is added
 */
public class LiftingDAGOverlapCalculator extends DAGEntityOverlap{
    Logger log=LogConfig.getLogger();
    boolean SIMULTANEOUS_LIFITING=false;
    //true=lift both sides at once to pairs of parents
    //false=extend each side separately along its ancestors
    public LiftingDAGOverlapCalculator(DAGEntryMapper d1, DAGEntryMapper d2,
                                    boolean use_child_relationship){
        this(d1, d2, use_child_relationship, null);
    }
    public LiftingDAGOverlapCalculator(DAGEntryMapper d1, DAGEntryMapper d2,
                                       boolean use_child_relationship, Collection bg_entities){
        super(d1, d2, true, use_child_relationship);
        int numinds=-1;

        int numdirects=-1;
        // Direct overlaps come from the given background entities when present, otherwise from a
        // null iterator.
        if (bg_entities!=null) numdirects=calcOverlappingSets(bg_entities,numinds);
        else  numdirects=calcOverlappingSets((Iterator)null,numinds);
        log.debug("lifting overlap comparator has %d direct overlaps for %s vs %s",
                  numdirects, d1, d2
                  );
        //assign overlap ids to all closures
        int id=numdirects;
        int lastiteradded=id; int iters=0;
        int layersum=numdirects;

        // The node count is read once into z. Each pass only adds new keys to maps indexed by d1
        // node and keyed by d2 node, so the number of pairs is finite and the loop stops.
        for (int z=d1.dag.getSize(); lastiteradded>0;){
            iters++;
            log.debug("start extending iterations %d last iter added: %d total: %d",
                      iters, lastiteradded, layersum);
            lastiteradded=0;
            for (int dag_idx=0; dag_idx<z; dag_idx++){
                HashMap<Integer,Integer> setid2mapping=this.setid2setid2mappings[dag_idx];
                HashSet<DAGEntry> d1parents=d1.dag.getByIdx(dag_idx).getParents();
                Vector<Integer> shared_mappings=new Vector();
                // This is a snapshot of the keys, so partners added to this node during the pass
                // are lifted in the next pass.
                shared_mappings.addAll(setid2mapping.keySet());
                if (!SIMULTANEOUS_LIFITING){
                    for (Iterator<DAGEntry> it=d1.dag.getByIdx(dag_idx).getAscendetsIterator(-1);
                         it.hasNext();){
                        HashMap<Integer,Integer> setid2setid2_mapping_other=this.setid2setid2mappings[it.next().id];
                        for (int othersetid: shared_mappings){
                            // Existing pairs keep their id, which is also why passes eventually
                            // add nothing.
                            if (setid2setid2_mapping_other.containsKey(othersetid)) continue;
                            lastiteradded++;
                            setid2setid2_mapping_other.put(othersetid,id++);
                        }
                    }
                    // Each partner's d2 ascendants are paired with this same d1 node.
                    for (int d2setid: shared_mappings){
                        for (Iterator<DAGEntry> it=d2.dag.getByIdx(d2setid).getAscendetsIterator(-1);
                             it.hasNext();){
                            int mind=it.next().id;
                            if (setid2mapping.containsKey(mind)) continue;
                            lastiteradded++;
                            setid2mapping.put(mind,id++);
                        }
                    }
                }
                for (int b_idx: shared_mappings){
                    HashSet<DAGEntry> d2parents=d2.dag.getByIdx(b_idx).getParents();
                    // Outside simultaneous mode this loop does nothing.
                    if (!this.SIMULTANEOUS_LIFITING) continue;
                    for (DAGEntry d1_parent: d1parents){
                        HashMap<Integer,Integer> childpairmappings=this.setid2setid2mappings[d1_parent.id];
                        for (DAGEntry d2_parent: d2parents){
                            // With use_child_relationship, parent pairs that are linearly related
                            // are not paired.
                            if (use_child_relationship&&
                                areLinearRelated(d1_parent.id, d2_parent.id)) continue;
                            if (!childpairmappings.containsKey(d2_parent.id)){
                                lastiteradded++;
                                childpairmappings.put(d2_parent.id,id++);
                            }
                        }
                    }
                }
            }
            layersum+=lastiteradded;
            
        }
        log.debug("after finishing iterations got total: %d", layersum);
        // id and layersum grow together, so at this point id equals layersum, the number of
        // overlap slots.
        this.overlapping_entries=new Object[layersum][];
        this.num_overlaps=layersum;
        // a lifted pair's entities are those mapped to both entries or below them
        this.only_direct=false;
    }
}
