package lmu.utils;

import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * manages an object cache that is accessed via a "position" we are currently working on.
 * 
 * clear(pos) purges all entries stored at positions below pos and hands
 * each purged object to the handler.
 *  
 * Uses these handlers:
 * - handler: receives purged objects
 * - obj2pos: object to position-function
 * - key_getter: object to lookup-id function
 * - creator: object to cached object function
 * 
 *  
 * @param <A> Object we want to get
 * @param <K> Key (lookup-ID)
 * @param <B> Object we have
 */
public class PosCache<A, K,B> {
	
	/**
	 * Min-heap of positions that currently have a map in lookup, so clear(pos) can purge from the
	 * smallest upward.
	 */
	PriorityQueue<Integer> open_pos = new PriorityQueue<Integer>();
	HashMap<Integer, HashMap<K,A>> lookup = new HashMap<Integer, HashMap<K,A>>();
	Consumer<A> handler;
	Function<B,Integer> obj2pos;
	Function<B,A> creator;
	Function<B,K> key_getter;
	
	
	public PosCache(Consumer<A> handler, Function<B,Integer> obj2pos, Function<B,K> key_getter, Function<B,A> creator) {
		this.handler = handler;
		this.obj2pos = obj2pos;
		this.creator = creator;
		this.key_getter = key_getter;
	}
	
	public void clear() {
		clear(-1);
	}
	
	public void clear(int pos) {
		// A negative pos purges everything; otherwise only positions strictly below pos go.
		while (open_pos.size() > 0 && (pos < 0 || pos > open_pos.peek())) {
			HashMap<K,A> m = lookup.remove(open_pos.poll());
			
			ObjectGetter.apply(m.values(), a -> handler.accept(a));
		}
	}
	
	/**
	 * add the given B (from our POV) to the cache and return the associated A 
	 */
	public A add(B o) {
		K key = this.key_getter.apply(o);
		
		int pos = obj2pos.apply(o);
		
		// A hit returns the existing A without calling creator, so each (pos, key) is created at
		// most once until purged.
		HashMap<K, A> m = lookup.get(pos);
		A a = m == null ? null : m.get(key);		
		if (a != null)
			return a;

		if (m == null) {
			// Registers the position once, the first time a map for it is created.
			open_pos.add(pos);
			lookup.put(pos, m = new HashMap<>());
		}
			
		a = creator.apply(o);
		m.put(key, a);
		
		return a;
	}
	
	
	
		

}
