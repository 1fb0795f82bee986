package lmu.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

/**
 * Intervals A are added in a keyed interval-containing IForestdata-structure
 * B is the key type, A is the interval data type
 * key = B key_getter.apply(a) is interval group contained in
 */
public class KeyedIntervalForest<A,B>{

	/**
	 * Intervals are grouped by key, each key owning its own tree, so intersection queries only
	 * compare intervals with equal keys.
	 */
	Function<A,B> key_getter;
	LIntervalTree<A> factory;
	HashMap<B,LIntervalTree<A>> forest = new HashMap<B,LIntervalTree<A>>();

	public KeyedIntervalForest(Function<A,B> key_getter, Function<A,Integer> start_getter, Function<A,Integer> end_getter){
		this.key_getter = key_getter;
		factory = new LIntervalTree<A>(start_getter, end_getter);
	}

	public KeyedIntervalForest<A,B> newInstance(){
		// The new forest shares the same getters but starts with no intervals.
		return new KeyedIntervalForest<A,B>(key_getter,factory.start_getter,factory.end_getter);
	}

	public void clear(){
		forest.clear();
	}

	/** put an interval in the datastructure */
	public void add(A p_interval){
		B key = key_getter.apply(p_interval);
		LIntervalTree<A> contained_forest = forest.get(key);
		if(contained_forest == null){
			contained_forest = factory.newInstance();
			forest.put(key, contained_forest);
		}
		contained_forest.add(p_interval);
	}

	/** get an interval4forest of a given key */
	public LIntervalTree<A> getTree(B key){
		return forest.get(key);
	}

	/** get intervals intersecting the given interval */
	public Vector<A> getIntersecting(A p_interval){
		LIntervalTree<A> contained_forest = forest.get(key_getter.apply(p_interval));
		if(contained_forest == null){
			return new Vector<A>();
		}
		return contained_forest.getIntersecting(p_interval);
	}

	/** get intervals intersecting the given interval */
	public Vector<A> getIntersecting(B key, int start, int end){
		LIntervalTree<A> contained_forest = forest.get(key);
		if(contained_forest == null){
			return new Vector<A>();
		}
		return contained_forest.getIntersecting(start,end);
	}

	public Vector<A> getAround(B key, int start, int end){
		LIntervalTree<A> contained_forest = forest.get(key);
		if(contained_forest == null){
			return new Vector<A>();
		}
		return contained_forest.getAround(start,end);
	}

	public Set<B> getKeys(){
		return forest.keySet();
	}

	/**
	 * Entries from all keys are merged into a set, so equal intervals under different keys appear
	 * once.
	 */
	public HashSet<A> getEntries(){
		HashSet<A> ent = new HashSet<A>();
		for(LIntervalTree<A> tree : forest.values()){
			ent.addAll(ObjectGetter.map(tree.tree.iterator(),(LInterval<A> arg0) -> arg0.getA()));
		}
		return ent;
	}

	public Iterator<A> getEntries(B key){
		LIntervalTree<A> tree = getTree(key);
		if(tree == null){
			return new Vector<A>().iterator();
		}
		return ObjectGetter.map(tree.tree.iterator(),(LInterval<A> arg0) -> arg0.getA()).iterator();
	}
}
