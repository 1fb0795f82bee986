/*
 * Models one node of a directed acyclic graph: an id, name, term, description, labels, typed
 * attributes and links to parent and child nodes. Links live in the local parents/children sets
 * unless dag.lookup_in_db is set. In that mode they are read through dag.getLinks and
 * dag.getByIdx, and every change is written back with dag.updateDAGEntryInDB. Entries are saved as
 * "de" XML elements and rebuilt by the protected XML constructor, which hands the link indices
 * back to the caller. Ancestor and descendant queries, level maps, paths and attribute searches
 * all run on the breadth-first DAGEntryIndexIterator, which records each reached index's level and
 * the entry that queued it.
 */
package lmu.utils.dag;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.StringConverter;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class DAGEntry implements Serializable, Comparable<DAGEntry>{

Logger log = LogConfig.getLogger();
public final static String ELEM_NAME="de";

/**
 * Stays -1 until set from XML. Traversals skip negative indices, and compareTo orders entries by
 * this value alone.
 */
public int id = -1;
boolean is_root = false;
private String name = null;
private String term = null;
public DAG dag;

/**
 * Set through setObject so that dag.object2entry can map the object back to this entry.
 */
public Object userObject = null;
/**
 * Only addLabels(Iterator) consults this set, and it uses it to forward just the labels not yet
 * present.
 */
HashSet<Object> labels = new HashSet<>();
public String description = null;
public Vector<String> alt_names = new Vector<>();
public Vector<String> xrefs = new Vector<>();
/**
 * Values must be jdom Elements, values SimpleTypeConverter can write as a vector, or values it has
 * a simple type for; toXML throws for anything else.
 */
public HashMap<String, Object> attribs = new HashMap<String,Object>();

/**
 * In-memory links; addChild and removeChild keep both sides in step. In database lookup mode the
 * getters ignore these sets.
 */
protected HashSet<DAGEntry> parents = new HashSet<>();
protected HashSet<DAGEntry> children = new HashSet<>();

/**
 * Equal only when id, term and name all match, with null matching only null; labels, attributes
 * and links are not compared.
 */
public boolean equals(Object o){
        if( ! (o instanceof DAGEntry) )
                return false;
        DAGEntry e = (DAGEntry)o;
        if(id != e.id)
                return false;
        if(term == null ? e.term != null : !term.equals(e.term))
                return false;
        if(name == null ? e.name != null : !name.equals(e.name))
                return false;
        return true;
}

/**
 * Sums id and the string hashes, so it uses exactly the fields equals compares. Entries that are
 * equal therefore always hash alike.
 */
public int hashCode(){
        int r = 0 + id;
        if(term != null)
                r+=term.hashCode();
        if(name != null)
                r+=name.hashCode();
        return r;
}

@Override
public int compareTo(DAGEntry o){
        if(id < o.id)
                return -1;
        if(id > o.id)
                return 1;
        return 0;
}

/**
 * Copies the payload but not id, name, term, root flag or links. alt_names, xrefs and attribs are
 * appended to or merged into what the target already holds. setObject also re-points
 * dag.object2entry for the user object at the target.
 */
public void cloneInfos(DAGEntry to){
        to.setObject(getObject());
        // Each label goes through to.addLabel, so the DAG registers it against the target.
        ObjectGetter.apply(labels,(Object p) -> {to.addLabel(p);});
        to.description=description;
        to.alt_names.addAll(alt_names);
        to.xrefs.addAll(xrefs);
        to.attribs.putAll(attribs);
}

/**
 * Unlinks this entry from all of its parents. removeChild also removes the parent from this
 * entry's parent set, so a copy of it is iterated.
 */
public void makeRoot(){
        if(! dag.lookup_in_db){
                for(DAGEntry e: new HashSet<DAGEntry>(parents)){
                        e.removeChild(this);
                }
        } else {
                throw new RuntimeException("not yet implemented!");
        }
}

/**
 * In memory mode the live parents set is returned, so editing it changes links without updating
 * the other side. In lookup mode a fresh set is built from the stored indices.
 */
public HashSet<DAGEntry> getParents() {
        if(! dag.lookup_in_db ) 
                return parents;

        return ObjectGetter.toSet(ObjectGetter.map(getParentIndeces(),(Integer i) -> {return dag.getByIdx(i); }));
}

public Collection<Integer> getChildrenIndeces(){
        if(! dag.lookup_in_db){
                return ObjectGetter.map(
                                        children, (DAGEntry e)-> { return e.id;}
                );
        }
        return dag.getLinks(id,false);
}

/**
 * Null parents map to null ids, and those are filtered out so callers only see real indices.
 */
public Collection<Integer> getParentIndeces(){
        if(! dag.lookup_in_db){
                return ObjectGetter.filter(
                                           ObjectGetter.map(
                                                            parents,(DAGEntry e) -> { return (e == null)?null:e.id;}
                                                            ) ,(Integer v )->{return v != null;}
                                           );
        }
        return dag.getLinks(id,true);
}

public HashSet<DAGEntry> getChildren(){
        if(! dag.lookup_in_db ){
                return children;
        }
        return ObjectGetter.toSet(ObjectGetter.map(getChildrenIndeces(),(Integer i) -> {return dag.getByIdx(i); }));
}

/**
 * The DAG's root prints as "ROOT"; other entries print their name, or their term if name is null.
 */
public String toString(){
        return (this == dag.getRoot())?"ROOT":(name == null)?term:name;
}

public void addLabel(Object label){
        dag.addLabels(this,label);
}


public void setObject(Object o){
        // The map is filled before the field is assigned; any mapping an earlier object had to
        // this entry is left in place.
        dag.object2entry.put(o,this);
        userObject = o;
}

public Object getObject(){
        return userObject;
}

protected DAGEntry(){}

/**
 * Link indices are not resolved here, because the referenced entries may not exist yet. They are
 * appended to out_parents/out_children for the caller to link later, and null vectors skip them.
 */
protected DAGEntry(Element elem, Vector<Integer> out_parents, Vector<Integer> out_children){
        id = XMLUtils.getIntAttrib(elem,"id",null);
        is_root = XMLUtils.getBooleanAttrib(elem,"isroot",false);
        name = XMLUtils.getAttrib(elem,"name", null,false);
        term = XMLUtils.getAttrib(elem,"term",null,false);
        description = XMLUtils.getAttrib(elem,"description",null,false);
        alt_names = XMLUtils.getVectorAttrib(elem,"alt_names",new Vector<String>(),true,"|");
        xrefs = XMLUtils.getVectorAttrib(elem,"xrefs",new Vector<String>(),true,"|");

        if(out_parents != null)
                out_parents.addAll(XMLUtils.getIntAttribVector(elem,"parents", ","));
        if(out_children != null)
                out_children.addAll(XMLUtils.getIntAttribVector(elem,"children",","));
        // Each "attrib" child is either an embedded XML element, a vector SimpleTypeConverter can
        // parse, or a single value converted by the converter registered for its type name.
        for(Element child : XMLUtils.getChildren(elem,"attrib")){
                String type = XMLUtils.getAttrib(child,"type",null,true);
                String key = XMLUtils.getAttrib(child,"name",null,true);

                if("xml_element".equals(type)){
                        // The first child element becomes the attribute value; an attrib with no
                        // child element aborts the load with an FRuntimeException.
                        LinkedList l = XMLUtils.getChildren(child);
                        if(l.size() == 0)
                                throw new FRuntimeException("no xml child given for xml based attribute: %s",key);
                        Object value = l.get(0);
                        attribs.put(key,value);
                } else {
                        Vector parsedContent = SimpleTypeConverter.parseVector(child);
                        if(parsedContent != null)
                                attribs.put(key,parsedContent);
                        else {
                                StringConverter conv_str= SimpleTypeConverter.getConverter(type,true);
                                attribs.put(key, conv_str.convert(XMLUtils.getAttrib(child,"value",null,true)));
                        }
                }
        }
}

public Element toXML(){
        // Takes the links from the index getters, so the output is the same in both link modes.
        return toXML(getParentIndeces(),getChildrenIndeces());
}

/**
 * Writes the same layout the XML constructor reads.
 */
protected Element toXML(Collection<Integer> out_parents, Collection<Integer> out_children ){
        Element elem = new Element(ELEM_NAME);
        elem.setAttribute("id", ""+id);
        elem.setAttribute("isroot",""+is_root);
        if(name != null)
                elem.setAttribute("name",name);
        if(term != null)
                elem.setAttribute("term",term);
        if(description != null)
                elem.setAttribute("description",description);
        // Separators match what the XML constructor splits on: "," for links and "|" for name
        // lists. Parents 3 and 7 give parents="3,7".
        elem.setAttribute("parents",  StringUtils.joinObjects(",",out_parents));
        elem.setAttribute("children", StringUtils.joinObjects(",",out_children));

        elem.setAttribute("alt_names", StringUtils.join("|",alt_names));
        elem.setAttribute("xrefs", StringUtils.join("|",xrefs));

        for(Iterator it = attribs.entrySet().iterator();it.hasNext();){
                Map.Entry entry = (Map.Entry)it.next();
                if(entry.getValue() instanceof Element){
                        Element child = new Element("attrib");
                        child.setAttribute("name",(String)entry.getKey());
                        child.setAttribute("type","xml_element");
                        // The stored element is cloned because a jdom Element can only have one
                        // parent; adding the original would tie it to this output.
                        child.addContent( (Element)((Element)entry.getValue()).clone());
                        elem.addContent(child);
                } else {
                        // A null result means the value is not a vector, and the code falls
                        // through to a single typed value.
                        Element child = SimpleTypeConverter.createVectorElement("attrib",entry.getValue());
                        if(child != null){
                                child.setAttribute("name",(String)entry.getKey());
                        elem.addContent(child);
                        } else {
                                child = new Element("attrib");
                                Object o = entry.getValue();
                                SimpleTypeConverter.SIMPLETYPE key = SimpleTypeConverter.get(o,false);
                                if(key == null )
                                        throw new RuntimeException("no converter found to "+ o.getClass().getCanonicalName()+" for key:"+ entry+ " value:"+ o + " while saving attributes to DAG entry: "+getName());
                                child.setAttribute("name",(String)entry.getKey());
                                child.setAttribute("type",key.getName());
                                // The value is written as its string form and read back by the
                                // converter registered under the type name written above.
                                child.setAttribute("value",""+entry.getValue());
                                elem.addContent(child);
                        }
                }
        }
        
        return elem;
}

public boolean isRoot(){ return is_root;}

public void setRoot(boolean flag) {
        is_root = flag;
}

public String getName(){ return name; }

public String getTerm(){ return term; }

public int getIdx(){ return id;}

public void saveChanges(){
        // Nothing to persist when links and fields are held only in memory.
        if(! dag.lookup_in_db )
                return ;

        dag.updateDAGEntryInDB(this,null,null,false);

}

public void setName(String name_in) {
        // The DAG gets the old and new name before the field changes, so it can move its name
        // lookup to the new key. setTerm does the same for terms.
        dag.addNameReference(this.name,name_in,this);
        name = name_in;
        if(! dag.lookup_in_db )
                 return ;
        else
        {
                dag.updateDAGEntryInDB(this,null,null,false);
        }
}

public void setTerm(String term_in) { 
        dag.addTermReference(this.term,term_in,this);
        term = term_in; 
        if(! dag.lookup_in_db )
                       return ;
        else
        {
                dag.updateDAGEntryInDB(this,null,null,false);
        }
}

/**
 * Adding an existing child again changes nothing in memory, because both sides are sets. In lookup
 * mode both ends are still written to the database. The child is returned for chaining.
 */
public DAGEntry addChild(DAGEntry child){
        children.add(child);
        child.parents.add(this);
        if(! dag.lookup_in_db ) 
                return child;

        dag.updateDAGEntryInDB(this,null,child.id,true);
        dag.updateDAGEntryInDB(child,id,null,true);
        return child;
}

public void removeChild(DAGEntry child){
        children.remove(child);
        child.parents.remove(this);
        if(! dag.lookup_in_db ) 
                return;

        dag.updateDAGEntryInDB(this,null,child.id,false);
        dag.updateDAGEntryInDB(child,id,null,false);
}

/**
 * True when the two are the same object or either one reaches the other through child links.
 */
public static boolean areLinearRelated(DAGEntry a, DAGEntry b){
        if(a == b)
                return true;
        if(a.isAscendentOf(b))
                return true;
        if(b.isAscendentOf(a))
                return true;
        return false;
}

// breadth-first walk over the link indices (parents or children) starting at this entry
boolean isRelated(int target, boolean use_parents){
        // Starts at this entry's own index, so a target equal to this id returns true at once.
        HashSet discovered = new HashSet();
        LinkedList q = new LinkedList();
        q.add(id);
        while(! q.isEmpty()){
                int idx = (Integer)q.poll();
                if(target ==idx) return true;
                
                discovered.add(idx);
                // This entry is used directly instead of being fetched through dag.getByIdx.
                DAGEntry e = (idx == id)? this: dag.getByIdx(idx);
                q.addAll((use_parents)?e.getParentIndeces():e.getChildrenIndeces());
                
        }


        return false;
}

/**
 * Without lookup mode it recurses up through every parent until e is found or no parents remain.
 */
public boolean isDescendantOf(DAGEntry e){
     if(dag.isInDbLookupMode()){
        return isRelated(e.id,true);
     }

        if(parents.contains(e))
                return true;
        for(DAGEntry p: parents)
                if(p.isDescendantOf(e) )
                        return true;
        return false;
}


public boolean isAscendentOf(DAGEntry e){
        if(dag.isInDbLookupMode()){
                return isRelated(e.id,false);
        }

        if(children.contains(e))
                return true;
        for(DAGEntry p: children)
                if(p.isAscendentOf(e) )
                        return true;
        return false;
}

/**
 * Duplicates are dropped before the DAG is told, and only the new labels are passed on, even when
 * none are new.
 */
public void addLabels(Iterator it){
        Vector newLabels = new Vector();
        while(it.hasNext()){
                Object p = it.next();
                if(labels.contains(p))
                        continue;
                newLabels.add(p);
                labels.add(p);
        }
        dag.addLabels(this,newLabels);

}

public void addLabels(Collection labels_in){addLabels(labels_in.iterator());}
public void addLabels(Object... array_in){addLabels(new CollectionIterator(array_in));}

public HashMap<Integer,Integer> getAscendentsWithLevel(int max_level){ return getRelativesWithLevel(false,max_level);}
public HashMap<Integer,Integer> getDescendentsWithLevel(int max_level){ return getRelativesWithLevel(true,max_level);}

/**
 * Runs the iterator to the end and returns its map of index to level, where 1 marks a direct
 * neighbour. use_children true gives descendants.
 */
HashMap<Integer,Integer> getRelativesWithLevel(boolean use_children, int max_level){
      DAGEntryIndexIterator it = new DAGEntryIndexIterator(use_children,max_level);
      while(it.hasNext()){
        it.next();
      }
      return it.visited;              
}


/**
 * The path runs from target back to this entry. With this id 1, child 4 and grandchild 9,
 * getPath(9) traces inserter 9→4→1 and returns [9,4,1]. A target not reached within max_level
 * gives an empty vector.
 */
public Vector<Integer> getPath(int target, boolean get_ascendents, int max_level){
        DAGEntryIndexIterator it = new DAGEntryIndexIterator(! get_ascendents,max_level);
        while(it.hasNext()){
                it.next();
        }
        return it.getPath(target); 
}

/**
 * The iterator comes back already exhausted; it is useful for its visited and inserter maps and
 * its getPath.
 */
public DAGEntryIndexIterator getDAGEntryIndexIterator(boolean use_ascendents, int max_level, boolean verbose){
        DAGEntryIndexIterator it = new DAGEntryIndexIterator(!use_ascendents,max_level,verbose);
        while(it.hasNext()){
                it.next();
        }
        return it;
}

/**
 * Breadth-first, so each index is queued once, at the smallest level at which it is first met. The
 * start entry is yielded only if some path leads back to it.
 */
public class DAGEntryIndexIterator implements Iterator<Integer> {
boolean child_iterator = true;
LinkedList<Integer> q = new LinkedList<Integer>();
HashMap<Integer,Integer> visited = new HashMap();
HashMap<Integer,Integer> inserter = new HashMap();

int maxlevel = -1;
boolean verbose =false;

/**
 * A negative maxlevel means no limit. With maxlevel 2, children get level 1 and grandchildren
 * level 2, and anything at level 3 is dropped.
 */
void addAll(DAGEntry from, Collection<Integer> indeces, int level){
        if((maxlevel >= 0) && (level > maxlevel )){
                return;
        }
        for(Integer idx:indeces){
        // Negative indices are never queued.
        if(idx < 0) continue;
                if( null != visited.get(idx)){
                        continue;
                }
                if(verbose){
                System.out.printf("insert %d (%s: %s) by %d (%s: %s) level: %d\n", idx,DAGEntry.this.dag.getByIdx(idx).getTerm(),DAGEntry.this.dag.getByIdx(idx).getName(),  from.id,from.getTerm(), from.getName(), level);  
 }
                // remember who inserted each index so paths can be traced back
                inserter.put(idx,from.id);
                visited.put((Integer)idx,level);
                q.add(idx);
        } 
}
DAGEntryIndexIterator(boolean child_iterator, int max_level){this(child_iterator,max_level,false);}         
/**
 * Construction already reads this entry's links and queues its direct neighbours at level 1.
 */
DAGEntryIndexIterator(boolean child_iterator, int max_level, boolean verbose){
          this.verbose = verbose;
          maxlevel = max_level;
          this.child_iterator = child_iterator;
                        if(child_iterator)
                                addAll(DAGEntry.this,DAGEntry.this.getChildrenIndeces(),1);
                        else 
                                addAll(DAGEntry.this,DAGEntry.this.getParentIndeces(),1);
                }

        public Vector<Integer> getPath(int target){
 if(verbose){
 System.out.printf("%d: %s:%s get path to %d %s:%s\n", DAGEntry.this.getIdx(), DAGEntry.this.getTerm(), DAGEntry.this.getName(),DAGEntry.this.dag.getByIdx(target).getIdx(), DAGEntry.this.dag.getByIdx(target).getTerm(), DAGEntry.this.dag.getByIdx(target).getName()); 
 }
                Vector<Integer> v = ObjectGetter.toVector(new Integer[]{target});
                Integer last_idx = target;


                        // follow the inserters back until this entry is reached
                        while( ( last_idx - DAGEntry.this.id != 0)) {
                                // An index missing from inserter means the chain cannot reach this
                                // entry. This covers a target that was never visited.
                                last_idx = inserter.get(last_idx);
                                if(last_idx == null)
                                        return new Vector<Integer>();
                                if(verbose){
                                        DAGEntry e = DAGEntry.this.dag.getByIdx(last_idx);
                                        System.out.printf("\tnext inserter: %d (%s:%s)\n", last_idx, e.getTerm(), e.getName());
                                }
                                v.add(last_idx);
                        }
                return v;
        }


        /**
         * Returns null when the queue is empty instead of throwing. Each polled entry queues its
         * unvisited neighbours at its own level plus one.
         */
        public Integer next(){
                if(!hasNext()) return null;
                Integer idx = q.poll();
                int use_level = visited.get(idx);
                DAGEntry e= DAGEntry.this.dag.getByIdx(idx);
                addAll(e,(child_iterator)?e.getChildrenIndeces():e.getParentIndeces(), use_level+1);
                return idx;
        }

        public boolean hasNext(){ return q.size() > 0; }
  }
        
/**
 * Wraps the index iterator and resolves each index through dag.getByIdx.
 */
public class DAGEntryIterator implements  Iterator<DAGEntry>{
        DAGEntry.DAGEntryIndexIterator it = null;
        DAGEntryIterator(boolean use_children, int max_level){it = new DAGEntryIndexIterator(use_children,max_level);}
        public boolean hasNext() { return it.hasNext();}
        public DAGEntry next(){
                if(!it.hasNext()) return null;
                return dag.getByIdx(it.next());
        }
}

public Iterator<DAGEntry> getDescendatsIterator(int max_level){return new DAGEntry.DAGEntryIterator(true,max_level);}
public Iterator<DAGEntry> getAscendetsIterator(int max_level){return new DAGEntry.DAGEntryIterator(false,max_level);}

public Iterator<Integer> getDescendatsIndexIterator(int max_level){return new DAGEntry.DAGEntryIndexIterator(true,max_level);}
public Collection<Integer> getDescendatsIndeces(int max_level){
        HashSet<Integer> r = new HashSet();
        for(Iterator<Integer> it =getDescendatsIndexIterator(max_level);it.hasNext();){
                r.add(it.next());
        }
        return r;
}
public Iterator<Integer> getAscendetsIndexIterator(int max_level){return new DAGEntry.DAGEntryIndexIterator(false,max_level);}
public Collection<Integer> getAscendetsIndeces(int max_level){
        HashSet<Integer> r = new HashSet();
        for(Iterator<Integer> it =getAscendetsIndexIterator(max_level);it.hasNext();){
                r.add(it.next());
        }
        return r;
}

/**
 * A null key returns just this entry. Otherwise this entry itself is not tested, only its
 * relatives up to max_level. A null val matches any relative that has the key set.
 */
public HashSet<DAGEntry> findByAttrib(String key, Object val, int max_level,boolean use_ascendents){
        if(key == null){
                return ObjectGetter.toSet(new DAGEntry[]{this});
        }
        HashSet<DAGEntry> l = new HashSet();
        for(Iterator it = new DAGEntry.DAGEntryIterator(! use_ascendents,max_level);it.hasNext();){
                DAGEntry e = (DAGEntry) it.next();
                Object my_val = e.attribs.get(key);
                if( my_val == null )
                        continue;
                if(val == null ){
                        l.add(e);
                        continue;
                }
                if(! val.equals(my_val) )
                        continue;
                l.add(e);
        }
        return l;
}

public  HashSet<DAGEntry> findChildByAttrib(String key, Object val){
        return findChildByAttrib(key,val,-1);
}      
/**
 * A max_level of -1, as used by the two-argument overload, searches every descendant.
 */
public  HashSet<DAGEntry> findChildByAttrib(String key, Object val, int max_level){
        return findByAttrib(key,val,max_level,false);

}
public  HashSet<DAGEntry> findParentByAttrib(String key, Object val, int max_level){
        return findByAttrib(key,val,max_level,true);
}      
public  HashSet<DAGEntry> findParentByAttrib(String key, Object val){
        return findByAttrib(key,val,-1,true);
}
}
