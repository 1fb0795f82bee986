package lmu.utils.partialorder;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A set of elements with orderings between pairs of them, each stored as a direct edge of a
 * digraph. Nothing is checked when an ordering is set: orderings that close a cycle are kept, and
 * the iterator then leaves out the elements on the cycle and those after it.
 */
public class PartiallyOrderedSet<E> implements Iterable<E> {

	/** the node of every element, in the order the elements were added */
	LinkedHashMap<E,DigraphNode<E>> nodes = new LinkedHashMap<E,DigraphNode<E>>();

	/** false if e is already in the set */
	public boolean add(E e){
		// Elements are matched by equals and hashCode.
		if(nodes.containsKey(e)) return false;
		nodes.put(e, new DigraphNode<E>(e));
		return true;
	}

	/**
	 * first comes before second. A direct ordering second before first is dropped. Both elements
	 * must have been added. Returns false if the ordering was set already.
	 */
	public boolean setOrdering(E first, E second){
		// An element that was never added gives null here, and the call below throws a
		// NullPointerException.
		DigraphNode<E> f = nodes.get(first), s = nodes.get(second);
		// The reverse edge is dropped first, so setting a before b after b before a turns the
		// ordering around instead of making a two-node cycle; longer cycles are not caught.
		s.removeEdge(f);
		return f.addEdge(s);
	}

	/** drops the direct ordering first before second; false if there was none */
	public boolean unsetOrdering(E first, E second){
		return nodes.get(first).removeEdge(nodes.get(second));
	}

	/** whether first before second was set directly (orderings implied through others are not seen) */
	public boolean hasOrdering(E first, E second){
		return nodes.get(first).hasEdge(nodes.get(second));
	}

	/** the elements in an order compatible with all orderings (a topological order) */
	public Iterator<E> iterator(){
		// Nodes are handed over in the order the elements were added.
		return new PartialOrderIterator<E>(nodes.values().iterator());
	}
}
