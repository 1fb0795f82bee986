/*
 * Walks a directed graph in topological order: the constructor records each node's in-degree and
 * queues the nodes with none, and next takes the queue head, lowers its successors' counts and
 * queues those that reach zero. Nodes on a cycle are never returned.
 */
package lmu.utils.partialorder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class PartialOrderIterator<A> implements Iterator<A>{

	LinkedList<DigraphNode<A>> zeroList = new LinkedList<DigraphNode<A>>();
	Map<DigraphNode<A>,Integer> inDegrees = new HashMap<DigraphNode<A>,Integer>();
	
	public PartialOrderIterator(Iterator<DigraphNode<A>> init_nodes){
		DigraphNode<A> f; int deg;
		while (init_nodes.hasNext()){
			f = init_nodes.next();
			inDegrees.put(f, deg=f.getInDegree());
			if (0==deg){
				zeroList.add(f);
			}
		}
	}
	
	public boolean hasNext() {
		return !zeroList.isEmpty();
	}

	public A next() {
		DigraphNode<A> first = zeroList.removeFirst();
		
		int z;
		// every successor loses one incoming edge; those without any left become available
		for(Iterator<DigraphNode<A>> iter = first.getOutNodes();iter.hasNext();){
			DigraphNode<A> node = iter.next();
			 // Successors must be among the initial nodes, or the missing count fails to unbox.
			 if (0==(z=inDegrees.get(node)-1)){
				 zeroList.add(node);
			 }
			 inDegrees.put(node, z);
		}
		return first.getData();
	}

}
