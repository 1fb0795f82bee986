/*
 * Keeps a partial order in which each node holds a set of elements, so that two nodes can be
 * merged into one class. lookup maps each element to its current node and is rewritten when nodes
 * merge. Every element must be registered with addMergable before it is related, merged or
 * decomposed. merge rejects pairs whose nodes are already ordered, then moves edges and unions the
 * sets. UnorderedDecompositor snapshots node order and transitive successors, and
 * PairCompositionGetter walks that order to split two element sequences into matched nodes and
 * groups of one-sided nodes.
 */
package lmu.utils.partialorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.IteratorUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.graph.GraphUtils;

public class MergablePartialOrderGraph<A> extends PartialOrderGraph<HashSet<A>> {

	/**
	 * After a merge, every element of the absorbed node maps to the surviving node.
	 */
	HashMap<A, PartialNode<HashSet<A>>> lookup = new HashMap<A, PartialNode<HashSet<A>>>();

	/**
	 * An unregistered element gives a null node, and the .data access throws NullPointerException.
	 * The relation links whole nodes, so it covers every element merged into either node.
	 */
	public void setMRelation(A a, A b) {
		PartialNode<HashSet<A>> na = lookup.get(a);
		PartialNode<HashSet<A>> nb = lookup.get(b);
		super.addRelation(na.data, nb.data);
	}

	public void addMergable(A a) {
		PartialNode<HashSet<A>> n = super.add(ObjectGetter.toSet(a));// use a set so later we can merge different sets
		lookup.put(a, n);
	}

	public void addMergable(A... as) {
		for (A a : as)
			addMergable(a);
	}

	/**
	 * Either a matched pair a1/a2 taken from one node that holds an element of each sequence, or a
	 * group whose q1_elems and q2_elems collect one-sided elements.
	 */
	public static class CompositionElement<A> {
		CompositionElement() {	}

		public Vector<A> q1_elems = new Vector<A>();
		public Vector<A> q2_elems = new Vector<A>();

		public A a1, a2;
		/**
		 * The only caller passes exactly one non-null value.
		 */
		void add(A e1,A e2){
			(e1!=null ? q1_elems : q2_elems).add(e1!=null ? e1 : e2);
		}
		
		CompositionElement(A a1, A a2) {
			this.a1 = a1;
			this.a2 = a2;
		}

		public boolean isMatched()  { return a1 != null && a2 != null; }
		public int getQSize(boolean getq1) { return getq1 ? q1_elems.size() : q2_elems.size(); }
		public boolean isOneSide() { return getQSize(true) == 0 || getQSize(false) == 0; }
		public String toString() {
			if (isMatched()){
				return "matched: " + a1 + " VS " + a2;				
			} else {
				return "unmatched: "  + q1_elems + " VS " + q2_elems;
			}
		}
	}
	
	
	public UnorderedDecompositor getUnorderedDecompositor() {
		return new UnorderedDecompositor();
	}

    
    
    /** used to find A0 values in A1 and decompose the respective Q1    */
	public class UnorderedDecompositor {
		/**
		 * Node sets in iterator() order; the index in this vector is the position stored in a2pos.
		 */
		Vector<HashSet<A>> onodes = new Vector<HashSet<A>>();
		HashMap<A,Integer> a2pos = new HashMap<A,Integer>();
		/**
		 * Transitive successors of each node set, computed once in the constructor and never
		 * recomputed.
		 */
		HashMap<HashSet<A>, HashSet<HashSet<A>>> after = new HashMap<HashSet<A>, HashSet<HashSet<A>>>();
		/**
		 * The set built inside the loop is a local that shadows the field. The field is assigned
		 * only afterwards, from the transitive closure of the direct post edges.
		 */
		UnorderedDecompositor() {
			Iterator<HashSet<A>> i = iterator();
			int pos = -1;

			HashMap<HashSet<A>, HashSet<HashSet<A>>> edges = new HashMap<HashSet<A>, HashSet<HashSet<A>>>();

			while (i.hasNext()) {
				pos++;

				final int pos2 = pos;
				HashSet<A> amatches = i.next();
				HashSet<HashSet<A>> after = ObjectGetter.mapToSet(nodes.get(amatches).post, (n2) -> n2.data);
				edges.put(amatches, after);
				onodes.add(amatches);
				// pos2 is a final copy because the lambda cannot capture the changing pos.
				ObjectGetter.apply(amatches, e -> a2pos.put(e, pos2));
			}
			//we find the transitive after's, so we can traverse all those, and not break from the first after break
			BufferPrintWriter bpw = new BufferPrintWriter();
			if (log.isDebugEnabled()) {
				bpw.println("edges");
				for (HashSet<A> a : edges.keySet()) {
					for (HashSet<A> b : edges.get(a)) {
						bpw.printf("\t EDGE: %s -> %s\n", a, b);
					}
				}
			}
			after = GraphUtils.getTransitiveEdges(edges);
			if (log.isDebugEnabled()) {
				bpw.println("trans edges");
				for (HashSet<A> a : after.keySet()) {
					for (HashSet<A> b : after.get(a)) {
						bpw.printf("\t TRANS EDGE: %s -> %s\n", a, b);
					}
				}
				log.debug(bpw.getBuffer());
			}
		}

	    /** helper for searching thru ordered decomposed vector to get item after the given set    list must be pre sorted! */
		boolean isAfter(CompositionElement<A> elem, HashSet<A> check) {
			boolean r = false;
			for (A q1e : elem.q1_elems) {
				if ( r = isAfter(q1e, check))
					return r;
			}
			for (A q2e : elem.q2_elems) {
				if ( r = isAfter(q2e, check))
					return r;
			}
			if (r = isAfter(elem.a1, check))
				return r;
			if (r = isAfter(elem.a2, check))
				return r;
			return false;
		}

		boolean isAfter(A a, HashSet<A> check) {
			if (a == null)
				return false;
			HashSet<A> p = lookup.get(a).data;
			return isAfter(p, check);
		}

		boolean isAfter(HashSet<A> p, HashSet<A> check) {
			if (p == null)
				return false;
			HashSet<HashSet<A>> af = after.get(p);
			return af != null && af.contains(check);
		}

		int position(A a) {
			// Unboxing throws NullPointerException for an element that was not in the graph when
			// the decompositor was built.
			return a2pos.get(a);
		}

		public class PairCompositionGetter {
			/**
			 * Keys are node sets and values are the q1 or q2 element found in that node, so each
			 * visited node is tested against both sides with one lookup each.
			 */
			PairCompositionGetter(Vector<A> q1, Vector<A> q2) {
				this.q1 = q1;
				this.q2 = q2;
				q1info = ObjectGetter.buildReverseMap(q1, e -> lookup.get(e).data);
				q2info = ObjectGetter.buildReverseMap(q2, e -> lookup.get(e).data);
			}

			HashMap<HashSet<A>, A> q1info;
			HashMap<HashSet<A>, A> q2info;
			Vector<A> q1;
			Vector<A> q2;
			/**
			 * Walks onodes from pos1 to pos2 inclusive. A node holding a q1 and a q2 element
			 * becomes a matched element and closes the current group. A one-sided node joins the
			 * current group if it is after some member of that group, or if the group so far has
			 * only the same side; otherwise a new group starts. Example: the group holds q1
			 * element x, and next holds only q2 element y. If y's node is not after x's node, newc
			 * stays true because q1_elems is non-empty, so y opens a new group.
			 */
			public Vector<CompositionElement<A>> getOrderedDecomposition(int pos1, int pos2) {
				Vector<CompositionElement<A>> rv = new Vector<CompositionElement<A>>();
				HashSet<A> n = null;
				CompositionElement<A> current = null;
				BufferPrintWriter bpw = new BufferPrintWriter();
				bpw.setSkip(!log.isDebugEnabled());
				bpw.printf("ordered decomp: %d-%d\n", pos1, pos2);
				bpw.println("onodes " + onodes);

				for (int i = pos1; i <= pos2; i++) {
					HashSet<A> next = onodes.get(i);
					if (next.size() == 1) continue; //cant order trivial eq matches ==> use check below

					A q1a = q1info.get(next);
					A q2a = q2info.get(next);
					
					//check next
					bpw.printf("next[%d] %s q1a: %s q2a: %s\n", i, next, q1a, q2a);
					if (q1a == null && q2a == null)	{
						continue; // not a match
					}
					if (q1a != null && q2a != null) {
						//both match
						bpw.printf("add match\n");
						rv.add(new CompositionElement<A>(q1a, q2a));
						// Clearing current makes the next one-sided node open a new group.
						n = null;
						current = null;
						continue;
					} else {
						if (current!=null) bpw.printf("check n: %s after %s: %s\n", next, n, isAfter(current, next));
						boolean newc = current == null || !isAfter(current, next);
						// keep adding to a one-sided element instead of opening a new one
						if (current!=null && newc && q1a!=null && current.q2_elems.size() == 0 ) newc= false;
						if (current!=null && newc && q2a!=null && current.q1_elems.size() == 0 ) newc= false;
						if (newc) {
							bpw.printf("create new elem\n");
							rv.add(current = new CompositionElement<A>());
						}
						bpw.printf("update unmatched\n");	
						current.add(q1a,q2a);
						n = next;
					}
				}
				log.debug(bpw.getBuffer());
				return rv;
			}

			/**
			 * A null bound extends the range to the start or the end of onodes.
			 */
			public Vector<CompositionElement<A>> getOrderedDecomposition(A first, A last) {
				int pos1 = first == null ? 0 : position(first);
				int pos2 = last == null ? onodes.size() - 1     : position(last);
				return getOrderedDecomposition(pos1, pos2);
			}
			/**
			 * Spans from the earlier first position to the later last position; for example, q1 at
			 * 2..5 and q2 at 4..9 give 2..9. Both vectors must be non-empty, since firstElement
			 * throws NoSuchElementException on an empty Vector.
			 */
			public Vector<CompositionElement<A>> getOrderedDecomposition() {
				int minpos = Math.min(position(q1.firstElement()), position(q2.firstElement()));
				int maxpos = Math.max(position(q1.lastElement()),  position(q2.lastElement()));
				return getOrderedDecomposition(minpos,maxpos);
			}

		}

		public PairCompositionGetter decompose(Vector<A> q1, Vector<A> q2) {
			return new PairCompositionGetter(q1, q2);
		}
	}
	
	
	
	/**
	 * The stop nodes are passed through to every transitive prefix and suffix search.
	 */
	class MergeInfos {
		MergeInfos(A a, A b, PartialNode<HashSet<A>> prefix_stop, PartialNode<HashSet<A>> suffix_stop ) {
			n1 = lookup.get(a);
			n2 = lookup.get(b);
			this.prefix_stop = prefix_stop;
			this.suffix_stop = suffix_stop;
		}
		public boolean isContained() {return n1 == n2;}
		/**
		 * Fails when n1 turns up among n2's transitive prefixes or suffixes. Uniting two nodes
		 * that are ordered relative to each other would put the merged node before itself.
		 */
		public boolean checkValid() {
			IteratorUtils.Filter<PartialNode<HashSet<A>>> f1 =  n -> n == n1;
			IteratorUtils.Filter<PartialNode<HashSet<A>>> f2 =  n -> n == n2;
			return 
					!IteratorUtils.containsFiltered(getTransitivePrefixIterator(n2, true, prefix_stop), f1) &&
					!IteratorUtils.containsFiltered(getTransitiveSuffixIterator(n2, true, suffix_stop), f1);				
		}

		/**
		 * Stores n2's transitive sets for the crossing search. Returns false if n1 is among the
		 * prefixes or n2 is among the suffixes.
		 */
		public boolean calcPrefixes() {
			b_prefixes      = getTransitivePrefixes(n2, false, prefix_stop);
			b_suffixes      = getTransitiveSuffixes(n2, false, suffix_stop);
			return !b_prefixes.contains(n1) && !b_suffixes.contains(n2);
		}
		/**
		 * Must run after calcPrefixes so that the crossing search has both sides.
		 */
		public void    calcSuffixes() {
			a_prefixes      = getTransitivePrefixes(n1, false, prefix_stop);
			a_suffixes      = getTransitiveSuffixes(n1, false, suffix_stop);			
		}

		PartialNode<HashSet<A>> n1;
		PartialNode<HashSet<A>> n2;
		PartialNode<HashSet<A>> prefix_stop;
		PartialNode<HashSet<A>> suffix_stop;
		
		HashSet<PartialNode<HashSet<A>>> b_prefixes;
		HashSet<PartialNode<HashSet<A>>> b_suffixes;
		HashSet<PartialNode<HashSet<A>>> a_prefixes;
		HashSet<PartialNode<HashSet<A>>> a_suffixes;
		
	}
	public boolean contains(A e)  { return lookup.get(e)!=null; }
	/**
	 * Never changes the graph and stops before the calcPrefixes test, so ACCEPT here does not
	 * guarantee that merge also accepts.
	 */
	public ACCEPT_STATE checkMerge(A a, A b)  { return checkMerge(a, b, null, null); }
	public ACCEPT_STATE checkMerge(A a, A b, PartialNode<HashSet<A>> prefix_stop, PartialNode<HashSet<A>> suffix_stop) {
		return merge( a, b, prefix_stop, suffix_stop, true);
	}
	
	public ACCEPT_STATE merge(A a, A b)  { return merge(a, b, null, null); }
	public ACCEPT_STATE merge(A a, A b, PartialNode<HashSet<A>> prefix_stop, PartialNode<HashSet<A>> suffix_stop) {
		return merge(a, b, prefix_stop, suffix_stop, false);
	}

	/**
	 * CONTAINED when both elements are already in one node, INVALID when their nodes are ordered,
	 * and ACCEPT at that point in checkOnly mode. Otherwise n2 is folded into n1.
	 */
	ACCEPT_STATE merge(A a, A b, PartialNode<HashSet<A>> prefix_stop, PartialNode<HashSet<A>> suffix_stop, boolean checkOnly) {		
		MergeInfos mi = new MergeInfos(a, b, prefix_stop, suffix_stop);		

		if (mi.isContained()) return ACCEPT_STATE.CONTAINED;
		
		if (!mi.checkValid())  {
			return ACCEPT_STATE.INVALID;
		}
		
		
		if (checkOnly) return ACCEPT_STATE.ACCEPT;
		
		if (!mi.calcPrefixes()) {
			return ACCEPT_STATE.INVALID;
		}		
		mi.calcSuffixes();
		
		//check all transitive prefixes for bs against as suffix
		
		HashSet<Pair<PartialNode<HashSet<A>>, PartialNode<HashSet<A>>>> crossings = new HashSet<Pair<PartialNode<HashSet<A>>, PartialNode<HashSet<A>>>>();
		
		// Pairs from both directions, b's prefixes against a's suffixes and a's prefixes against
		// b's suffixes, go into one set that is fixed together.
		searchCrossingRelations(crossings,mi.b_prefixes,mi.a_suffixes);		
		searchCrossingRelations(crossings,mi.a_prefixes,mi.b_suffixes);
		//fix any issues
		fixCrossingRelations(crossings,mi.n1,mi.n1);
		// n1 inherits n2's predecessors and successors, and each neighbour of n2 swaps its link
		// from n2 to n1.
		mi.n1.pre.addAll(mi.n2.pre);
		mi.n1.post.addAll(mi.n2.post);
		ObjectGetter.apply(mi.n2.pre,  n -> n.post.remove(mi.n2));
		ObjectGetter.apply(mi.n2.post, n -> n.pre.remove(mi.n2));

		ObjectGetter.apply(mi.n2.pre,  n -> n.post.add(mi.n1));
		ObjectGetter.apply(mi.n2.post, n -> n.pre.add(mi.n1));
		
		// nodes is keyed by these HashSets, and growing n1's set changes its hash code. The entry
		// must therefore leave the map before the set is mutated and be put back after it.
		nodes.remove(mi.n2.data);
		nodes.remove(mi.n1.data); //remove old key/value
		
		// Diagnostic only: warns if a remaining entry still holds either old set, and changes
		// nothing.
		for (Map.Entry<HashSet<A>,PartialNode<HashSet<A>>> e: nodes.entrySet()){
			PartialNode<HashSet<A>> n = e.getValue();
			HashSet<A> k = e.getKey();
			if (n.data == mi.n1.data || n.data==mi.n2.data){
				log.warn("invlaid reference : " + n + " data: " + n.data + " key: " + k);
				log.warn("check: 1: " + k.equals(mi.n1.data) + " 2: " + (k==mi.n2.data) +" nodes test 1 : " + nodes.get(mi.n1.data) + " nodes test 2 : " + nodes.get(mi.n2.data));
			}
		}
		mi.n1.data.addAll(mi.n2.data);
		nodes.put(mi.n1.data, mi.n1);
		ObjectGetter.apply(mi.n2.data, e -> lookup.put(e, mi.n1)); //update lookups	

		return ACCEPT_STATE.ACCEPT;
	}


	static Vector<Pair<String,Integer>> generate(String l, int n) {
		return ObjectGetter.map(IteratorUtils.getIntIterator(0, n),i -> Pair.create(l,i));
	}

	/**
	 * Builds two unrelated chains, a and b. After a3~b3 and a5~b7, a1 and b2 both precede the
	 * a3/b3 node but not each other. In the last merge, a4 precedes the a5/b7 node and b8 follows
	 * it.
	 */
	public static void main(String args[]) {
		Vector<Pair<String,Integer>> l1 = generate("a",10);
		Vector<Pair<String,Integer>> l2 = generate("b",10);
		MergablePartialOrderGraph<Pair<String,Integer>> graph = new MergablePartialOrderGraph<Pair<String,Integer>>();
		ObjectGetter.apply(l1, e -> graph.addMergable(e));
		ObjectGetter.apply(l2, e -> graph.addMergable(e));
		for (int i = 1; i < l1.size(); i++)  graph.setMRelation(l1.get(i-1), l1.get(i));
		for (int i = 1; i < l2.size(); i++)  graph.setMRelation(l2.get(i-1), l2.get(i));
		
		
		System.out.println("V1:" + ObjectGetter.toVector(graph.iterator()));
		System.out.println("V2:" + ObjectGetter.toVector(graph.iterator()));
		
		graph.printGraph();
		System.out.println("merge result: " + graph.merge(l1.get(3), l2.get(3)));
		graph.printGraph();
		System.out.println("merge result: " + graph.merge(l1.get(5), l2.get(7)));
		graph.printGraph();
		System.out.println("merge result: " + graph.merge(l1.get(1), l2.get(2)));
		System.out.println(ObjectGetter.toVector(graph.iterator()));
		System.out.println("merge 4,8 result: " + graph.merge(l1.get(4), l2.get(8)));
		System.out.println(ObjectGetter.toVector(graph.iterator()));
		
	}
	
}
