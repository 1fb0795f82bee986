package lmu.utils.dag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.Expression;
import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.ReflectedObject;
import lmu.utils.SetInfo;

/**
 * class for performing set expressions on DAG entries.
 * 
 * intended usage: add arbitrary number of DAGEntries (order does matter).
 * each of them can be called by an int value encoded as variable like: 0, 1, 2, ...
 * the expression like 0 + 1 ^ 2 - 3 will call a lookup for 4 DAGEntries.
 * 
 * the passed DAGEntries must be uniquly identified in the DAGs.
 * passed fixed terms must be defined in the DAG.
 */
public class MultiDAGQuery {
	
	/**
	 * maps each DAG to the mapper of its entries
	 */
	HashMap<DAG, DAGEntryMapper> dag2mapper = new HashMap();
	
	public MultiDAGQuery(){}
	
	public void addMapper( DAGEntryMapper entry ){
		System.out.printf( "dag_query add dag mapping: " + entry + "to " + entry.dag + "\n" );
		// Adding a second mapper for the same DAG replaces the first one.
		dag2mapper.put( entry.dag, entry );
	}
	
	static Pattern numPat = Pattern.compile( "\\d+");
	
	/**
	 * builds the expression "0 ^ 1 ^ ... ^ len-1" that intersects all variables
	 */
	static String getIntersectionExpr( int len ){
		if( len == 0 ){
			throw new RuntimeException( "intersection of zero entries? what???");
		}
		StringBuffer sb = new StringBuffer();
		sb.append( "0");
		for( int i=1;i<len;i++ ){
			sb.append( " ^ " + i);
		}
		return sb.toString();
	}

	/**
	 * Each string is looked up by term or by name, depending on by_term, and the results are
	 * intersected in the given order.
	 */
	public Set intersection( boolean by_term, String... entries ){
		String expr = getIntersectionExpr( entries.length );		
		return query( expr, by_term, entries );
	}
		
	/**
	 * Rewrites every variable matched by Expression.variable_pattern into its running number, so
	 * the first variable becomes 0, the next 1, and so on. The captured group becomes the entry
	 * string at that index. A name that occurs twice gets two numbers.
	 */
	public Set query( String expr, boolean by_term ){
		StringBuffer sb = new StringBuffer();
		Vector entries = new Vector();
		int pos = 0;
		Matcher m = Expression.variable_pattern.matcher( expr );
		while( m.find( pos ) ){
			sb.append( expr.substring( pos, m.start()));
			sb.append( entries.size() );
			entries.add( m.group(1) );
			pos = m.end();
		}
		sb.append( expr.substring( pos ) );
		return query( sb.toString(), by_term, (String[])entries.toArray( new String[0] ));
	}
	
	/**
	 * Each string must be found in exactly one registered DAG. If it is found in two, or in none,
	 * a RuntimeException is thrown before any set work starts. On a miss, the names of every DAG
	 * are printed first.
	 */
	public Set query( String expr, boolean by_term, String... entries ){
		DAGEntry[] terms = new DAGEntry[entries.length];
		for( int i=0;i<entries.length;i++ ){
			DAGEntry ret = null;
			for( DAG dag: dag2mapper.keySet() ){
				DAGEntry t = ( by_term ? dag.getByTerm( entries[i]) : dag.getByName( entries[i]));
				if( t == null ){
					continue;
				}
				if( t != null && ret != null ){
					throw new RuntimeException( (by_term?"term": "name" ) + " " + entries[i] + " is not uniq! " + "found in " + ret.dag + " and " + t.dag );
				}
				ret = t;
			}
			if( ret == null ){
				for( DAG dag: dag2mapper.keySet() ){
					System.out.println( "dag names: " + ObjectGetter.toVector( dag.getEntryNameIterator() ));
				}
				throw new RuntimeException( "could not find " + 
					(by_term?"term": "name" ) + " in any of the dags: "+dag2mapper.keySet() );
			}
			terms[i] = ret;
		}
		return query( expr, terms );
	}

	/**
	 * intersects all given entries
	 */
	public Set intersection( DAGEntry... entries){
		String expr = getIntersectionExpr( entries.length );		
		return query( expr, entries );
	}
		
	/**
	 * query. set ids should be given by number like: "0 ^ 1" (that intersects the first and second entry)
	 * don't forget to add the mappers of the dags before querying.
	 */
	public Set query( String expr, DAGEntry... dags ){
		Vector vdags = new Vector();
		for( DAGEntry dag: dags  ){
			vdags.add( dag );
		}
		return query( expr, vdags );
	}

	/**
	 * resolves a variable reference, first by the dag entries, then by the explicit variables.
	 * @param ref_dags - dag entries by variable number
	 * @param ref_entries - explicit index vectors by variable number
	 */
	Vector<Integer> getVariable( HashMap<Integer,DAGEntry> ref_dags, HashMap<Integer,Vector<Integer>> ref_entries, int varable ){
		DAGEntry value = null;
		if( ref_dags != null && 
				null != ( value = ref_dags.get( varable )) ){
			// This relies on a mapper having been added for value's DAG. The sparse mapper throws
			// here, so it cannot be used for DAG-entry variables.
			return dag2mapper.get(value.dag).getEntryIndecesVector( value, false );
		}
		Vector value2 = null;
		if( ref_entries != null && 
				null != ( value2 = ref_entries.get( varable ))){
			return value2;
		}
		throw new FRuntimeException( "cannot find variable reference: %d (dag entries: %s, explicite variables: %s)", varable, 
				ref_dags == null ? "<none>" : ref_dags.keySet(), 
				ref_entries == null ? "<none>" : ref_entries.keySet() );
		
	}

	/**
	 * query. set ids should be given by number like: "0 ^ 1" (that intersects the first and second entry)
	 */
	public Set query( String expr, HashMap<Integer,DAGEntry> ref_dags, HashMap<Integer,Vector<Integer>> ref_entries ){
		HashSet ret = new HashSet();
		for( int addr: queryIntVector( expr, ref_dags, ref_entries ))
			ret.add( entities[addr] );
		return ret;
	}
	
	/**
	 * @return vector of entry indices
	 */
	public Vector<Integer> queryIntVector( String expr, HashMap<Integer,DAGEntry> ref_dags, HashMap<Integer,Vector<Integer>> ref_entries ){	
			
		// Initialises entities and expression from the first mapper on first use. Without this
		// step, expression would still be null.
		getEntities();
			
		Matcher m = numPat.matcher( expr );
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		HashMap<Integer,Vector<Integer>> inserts = new HashMap();
	
		while( m.find( pos ) ){
			int ndim = Integer.parseInt( m.group() );

			// Each distinct number is resolved only once, even if it appears several times in
			// expr.
			if( null == inserts.get( ndim ) ){
				inserts.put( ndim,  getVariable( ref_dags, ref_entries, ndim ));
			}
	
			sb.append( expr.substring( pos, m.start()));
			sb.append( "${" + ndim + "}" );
			pos = m.end();
		}
		sb.append( expr.substring( pos ));
		
		HashMap vars = new HashMap();
		// every variable is declared as a reflected object
		for( int i: inserts.keySet() ) {
			vars.put( "" + i, new ReflectedObject(true) );
		}
		
		// The variables must be declared before any value is assigned, and all values must be
		// assigned before eval.
		expression.setExpression( sb.toString(), vars);
		for( java.util.Map.Entry<Integer,Vector<Integer>> insert: inserts.entrySet() ) {
			expression.assign( insert.getKey()+ "", insert.getValue() );    	
        }
		return (Vector<Integer>)expression.eval();
	}
	
	/**
	 * query. set ids should be given by number like: "0 ^ 1" (that intersects the first and second entry)
	 * 
	 * convenience method, gets a vector of DAGEntries that will be treated like entries list
	 */
	public Vector<Integer> queryIntVector( String expr, Vector<DAGEntry> entries ){
		HashMap<Integer,DAGEntry> map = new HashMap();
		ObjectGetter.apply( 
			SetInfo.getFullIntVector( entries.size() - 1), 
			i->map.put( i, (DAGEntry)entries.get(i)));
		return queryIntVector( expr, map, null );
	}
	
	/**
	 * query. set ids should be given by number like: "0 ^ 1" (that intersects the first and second entry)
	 * 
	 * convenience method, gets a vector of DAGEntries that will be treated like entries list
	 */
	public Set query( String expr, Vector<DAGEntry> entries ){
		HashSet ret = new HashSet();
		for( int addr: queryIntVector( expr, entries ))
			ret.add( entities[addr] );
		return ret;
	}
	
	Expression expression = null;
	/**
	 * contains the assignment of indices to real object.
	 */
	Object[] entities = null;
	
	int[] all_entity_idx = null;
	
	/**
	 * Every query evaluates against index sets over 0..entities.length-1; this array fixes that
	 * numbering.
	 */
	public void setEntities( Object[] entities ){
		this.entities = entities;
		all_entity_idx = new int[entities.length];
		for( int i=0;i<all_entity_idx.length; i++ )
			all_entity_idx[i] = i;
		expression = SetInfo.getSortedIntSetExpression( all_entity_idx );
	}
	
	public void clear(){
		// all_entity_idx is reset, so getEntities re-initialises from newly added mappers.
		entities = null;
		all_entity_idx = null;
		dag2mapper.clear();
	}
	
	Object[] getEntities(){
		// Once set, entities are not taken from the mappers again until clear().
		if( all_entity_idx != null ){
			return entities;
		}
		if( dag2mapper.size() == 0 ){
			return null;
		}
		// Any mapper's entry array is used; this assumes all mappers share the same entity order.
		setEntities( dag2mapper.values().iterator().next().getEntryArray() );
		System.out.println( "getEntities invoked and inited");
		return entities;
	}
	
}
