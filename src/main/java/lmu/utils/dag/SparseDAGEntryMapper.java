/*
 * Keeps object-to-entry annotations in four hash maps that are filled as mappings arrive, instead
 * of indexed arrays. Each added pair is stored twice: once as a direct mapping, and once in the
 * full maps, which also take every entry yielded by the entry's ascendant iterator. Reverse maps
 * hold the same pairs keyed by object. Lookups choose the direct or full maps by the boolean flag,
 * and return null, or 0 for counts, when nothing was recorded. The index-based accessors throw.
 */
package lmu.utils.dag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * vairant that better adapts to extremely small number of annotations compared to the DAG size
 */
public class SparseDAGEntryMapper<A> extends DAGEntryMapper<A> {

	/**
	 * Direct maps hold only pairs passed to addMapping. The _all maps also hold the pairs added
	 * for entries reached from the ascendant iterator.
	 */
	HashMap<DAGEntry,HashSet<A>> entry2objects = new HashMap();
	HashMap<DAGEntry,HashSet<A>> entry2objects_all = new HashMap();

	HashMap<A,HashSet<DAGEntry>> obj2entries = new HashMap();
	HashMap<A,HashSet<DAGEntry>> obj2entries_all = new HashMap();

	public SparseDAGEntryMapper( DAG dag, String entry_name ){
		super( dag, entry_name );
		// The maps below are written on each addMapping, and compileLookup does nothing, so both
		// ready flags start true.
		entry_array_set = true; //stuff is set as needed!
		entries_compiled = true; //stuff is set as needed! 
	}
	
	/**
	 * Writes one pair into both directions of either the direct maps or the full maps. Because the
	 * values are HashSets, adding the same pair again changes nothing.
	 */
	void addMapping( A obj, DAGEntry entry, boolean direct ){
		HashMap<DAGEntry,HashSet<A>> map1 = (direct ? entry2objects : entry2objects_all);		
		HashMap<A,HashSet<DAGEntry>> map2 = (direct ? obj2entries : obj2entries_all);
		
		HashSet m1 = map1.get( entry );
		if( null == m1 ) map1.put( entry, m1 = new HashSet() );
		m1.add( obj );
		
		HashSet m2 = map2.get( obj );
		if( null == m2 ) map2.put( obj,  m2 = new HashSet());
		m2.add( entry );
	}
	
	@Override
	public boolean addMapping(A obj, lmu.utils.dag.DAGEntry de ) {
		log.debug( "add mapping to %s:%s:%s: obj: %s  dag entry: %s", 
				dag.provider, dag.name, entry_source_name, obj, de );
		// The direct entry also goes into the full maps, so the full view of an entry or object
		// always contains its direct view.
		addMapping( obj, de, true );
		addMapping( obj, de, false );
		// Entries from this iterator are recorded only in the full maps. The method returns true
		// even when the pair was already present.
		Iterator<DAGEntry> it = de.getAscendetsIterator( -1 );
		while( it.hasNext() ){
			addMapping( obj, it.next(), false );
		}
		return true;
	}

	@Override
	public Vector<DAGEntry> getAnnotatedDAGEntries( boolean direct ) {
		Vector<DAGEntry> ret = new Vector();
		// Copies the keys into a new Vector, so callers cannot change the key set. The order
		// follows HashMap iteration.
		ret.addAll( (direct ? entry2objects : entry2objects_all).keySet() );
		return ret;
	}

	@Override
	public Iterator<DAGEntry> getDAGEntries(A obj, boolean direct ){
		// Returns null, not an empty iterator, for an object that was never mapped, so callers
		// must check for it.
		HashSet ret = (direct ? obj2entries : obj2entries_all ).get( obj );
		return ret == null ? null : ret.iterator();
	}

	@Override
	public void compileLookup(){} 

	@Override
	public int getNumEntities(DAGEntry de, boolean direct ) {
		// An entry with no objects counts as 0 rather than null.
		HashSet ret = getEntrySet( de, direct );
		return ret == null ? 0 : ret.size();
	}
	
	
	/**
	 * get entries by index
	 */
	public Iterator<DAGEntry> getDAGEntries( int n, boolean direct ){
		// No entry indices are kept here, so every index-based accessor refuses to run.
		throw new RuntimeException( "cannot use with sparse dag mapper");
	}
	
	/**
	 * array of indices of the Entries associated with this DAGEntry
	 */
	public Vector<Integer> getEntryIndecesVector(DAGEntry de, boolean direct ){
		throw new RuntimeException( "cannot use with sparse dag mapper");
	}
	
	/**
	 * array of indices of the Entries associated with this DAGEntry
	 */
	public int[] getEntryIndeces(DAGEntry de, boolean direct){
		throw new RuntimeException( "cannot use with sparse dag mapper");
	}
	
	public Iterator getEntries( final DAGEntry de, boolean direct, Object[] arr ){
		throw new RuntimeException( "cannot use with sparse dag mapper");
	};
	
	public Iterator<A> getEntries( final DAGEntry de, boolean direct, Vector arr ){
		return new IndexedIterator( arr, getEntryIndecesVector( de, direct ));
	};
	
	HashSet<A> getEntrySet( DAGEntry de, boolean direct ){
		HashSet entries = (direct ? entry2objects : entry2objects_all ).get( de );
		return entries;
	}
	
	@Override
	public Iterator<A> getEntries(DAGEntry de, boolean direct ){
		// Logs at info level on every call.
		log.info( "%s:%s will getentries to %s direct: %s", dag, entry_source_name, de, direct );
		HashSet entries = getEntrySet( de, direct );
		return entries == null ? null : entries.iterator();
	}			
	
}
