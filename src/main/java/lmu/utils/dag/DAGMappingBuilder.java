package lmu.utils.dag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

/**
 * helps to build a DAGEntryMapper.
 * In particular important if the data items are not known at all,
 * or if the DAGEntries to be mapped are not known in advance.
 */
public class DAGMappingBuilder<A>{
    DAG dag;
    HashSet<A> data = new HashSet<>();
    HashMap<DAGEntry,Vector<A>> entry2data = new HashMap<>();
    String entry_source_name;
    DAGEntryMapper mapper = null;

    /** init MappingBuilder for the specified dag and source name */
    public DAGMappingBuilder(DAG dag, String entry_source_name){
        this.dag = dag;
        this.entry_source_name = entry_source_name;
    }

    /** add a mapping. The specified name will be used to get the matching dag entry, which will be mapped to the value */
    public void addMappingByName(String name, A value){
        DAGEntry entry = dag.getByName(name);
        if(entry==null) throw new RuntimeException("unknown entry name: "+name+" in dag: "+dag);
        addMapping(entry, value);
    }

    /** add a mapping. The specified term will be used to get the matching dag entry, which will be mapped to the value */
    public void addMappingByTerm(String term, A value){
        DAGEntry entry = dag.getByTerm(term);
        if(entry==null) throw new RuntimeException("unknown entry term: "+term+" in dag: "+dag);
        addMapping(entry, value);
    }

    /** adds a new mapping to this builder */
    public void addMapping(DAGEntry e, A value){
        // Any new mapping invalidates the cached mapper, so the next buildMapper call rebuilds it
        // with the added value.
        this.mapper = null;
        data.add(value);
        Vector<A> c = entry2data.get(e);
        // One entry can map to several values, and a value added twice for the same entry is kept
        // twice in the list.
        if(c==null) entry2data.put(e, c = new Vector<A>());
        c.add(value);
    }

    /** builds the mapper, or returns the already built one if no mapping was added since */
    public DAGEntryMapper buildMapper(){
        // The cached mapper is reused only while no addMapping call has cleared it since it was
        // built.
        if(this.mapper!=null) return mapper;
        Vector v = new Vector();
        v.addAll(data);
        // The mapper is created from the set of all values first, and only then are the entry
        // mappings added to it.
        mapper = new DAGEntryMapper(dag, entry_source_name, v, true);
        for(Map.Entry<DAGEntry,Vector<A>> me : entry2data.entrySet()){
            DAGEntry entry = me.getKey();
            for(A a : me.getValue()){
                mapper.addMapping(a, entry);
            }
        }
        return mapper;
    }

}
