package lmu.utils.partialorder;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A node of a directed graph holding one element: its outgoing edges and the number of its
 * incoming edges, as PartialOrderIterator walks them.
 */
public class DigraphNode<E> {

	E data;
	/**
	 * A LinkedHashSet rejects duplicate edges and gives the out-nodes in the order their edges
	 * were added.
	 */
	LinkedHashSet<DigraphNode<E>> out = new LinkedHashSet<DigraphNode<E>>();
	int inDegree = 0;

	public DigraphNode(E data){
		this.data = data;
	}

	public E getData(){
		return data;
	}

	public int getInDegree(){
		return inDegree;
	}

	public Iterator<DigraphNode<E>> getOutNodes(){
		return out.iterator();
	}

	/** adds the edge this -&gt; n; false if it was there already */
	public boolean addEdge(DigraphNode<E> n){
		// inDegree changes only when the edge set really changed, so it counts the nodes with an
		// edge to n as long as every edge change goes through addEdge and removeEdge.
		if(!out.add(n)) return false;
		n.inDegree++;
		return true;
	}

	/** removes the edge this -&gt; n; false if there was none */
	public boolean removeEdge(DigraphNode<E> n){
		if(!out.remove(n)) return false;
		n.inDegree--;
		return true;
	}

	public boolean hasEdge(DigraphNode<E> n){
		return out.contains(n);
	}

	public String toString(){
		return "node: " + data + " in " + inDegree + " out " + out.size();
	}
}
