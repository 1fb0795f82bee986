/*
 * Keeps a directed acyclic graph of elements between two sentinel nodes, start and end, and
 * produces linearizations that respect the relations added so far. add links a new element as
 * start -> element -> end. addRelation first checks reachability to reject a cycle or skip an
 * already implied pair; it then drops the sentinel edges and the crossing edges that the new edge
 * makes redundant, and links the two nodes. POIterator walks the graph from start in topological
 * order, holding a node back until all its prefixes have been emitted; a GraphSorter can choose
 * among the ready nodes. The static methods and main drive randomized self-tests, some against
 * PartiallyOrderedSet.
 */
package lmu.utils.partialorder;

import static lmu.utils.IteratorUtils.getIntIterator;
import static lmu.utils.NumUtils.sum;
import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.toSet;
import static lmu.utils.ObjectGetter.toVector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.CollectionIterator;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;

/**
 * helper class. can reinterpret the graph as a partial order
 * 
 * 
 * represents a partially ordered set. one can add relations and retrieve linearizations. nodes within the graph
 * are only related to their direct suffixes/prefixes, all nodes lie between a start and an end node.
 * 
 * does not allow "equality" relation ala a>=b && b>=a --> a,b in same equivalence class.
 * 
 */
public class PartialOrderGraph<A> {
	/**
	 * Its debug level decides whether POIterator's per-dependency trace lines are skipped.
	 */
	Logger log = LogConfig.getLogger();

	/**
	 * node in the partial order graph
	 * 
	 */
	public static class PartialNode<A> {
		public A data;
		/**
		 * Direct predecessors; the order itself is the transitive closure of these edges, walked
		 * by isAffix and the transitive iterators.
		 */
		HashSet<PartialNode<A>> pre = new HashSet<PartialNode<A>>();
		/**
		 * Mirror of pre: whenever a is in x.post, x is in a.pre, and add, remove, addRelation and
		 * fixCrossingRelations update both sides together.
		 */
		HashSet<PartialNode<A>> post = new HashSet<PartialNode<A>>();


		public PartialNode(A data) {
			this.data = data;
		}

		boolean isPrefix(PartialNode<A> n) {
			return isAffix(n, true);
		}

		boolean isSuffix(PartialNode<A> n) {
			return isAffix(n, false);
		}

		/**
		 * does the direct or transitive looping thing
		 */

		boolean isAffix(PartialNode<A> a, boolean pre) {
			// Depth-first search without a visited set: returns true as soon as a is in the direct
			// affix set of this node or, recursively, of any node in it, so isPrefix(n) asks
			// whether n lies somewhere before this node. It ends because the graph has no cycles,
			// but a node reachable along several paths is searched once per path.
			HashSet<PartialNode<A>> lazy = pre ? this.pre : this.post;
			if (lazy.contains(a))
				return true;
			for (PartialNode<A> pn : lazy) {
				if (pn.isAffix(a, pre))
					return true;
			}
			return false;
		}

		public String toString() {
			return "pn: " + data + " " + pre.size() + " pre " + post.size() + " post";
		}
	}

	/**
	 * Sentinels with null data: every added element is placed between them, so start precedes and
	 * end follows everything; POIterator begins at start and never emits end.
	 */
	PartialNode<A> start = new PartialNode<A>(null), end = new PartialNode<A>(null);
	/**
	 * One node per element; add returns the existing node for a duplicate, so equal elements share
	 * a node and its relations.
	 */
	HashMap<A, PartialNode<A>> nodes = new HashMap<A, PartialNode<A>>();

	public PartialOrderGraph() {

	}

	public PartialOrderGraph(A... ds) {
		this(new CollectionIterator<A>(ds));
	}

	public PartialOrderGraph(Collection<A> list) {
		this(list.iterator());
	}

	/**
	 * Each element is added unrelated to the others, so until addRelation is called any order is a
	 * valid linearization.
	 */
	public PartialOrderGraph(Iterator<A> list) {
		while (list.hasNext())
			add(list.next());
	}


	/**
	 * Lets a caller choose among ready elements: POIterator sorts its queue of ready nodes with
	 * comp before each poll, then passes the polled node, start included, to update.
	 */
	public static abstract class GraphSorter<A> {
		Comparator<PartialNode<A>> comp;

		public abstract void update(PartialNode<A> last);

		public GraphSorter(Comparator<PartialNode<A>> comp) {
			this.comp = comp;
		}
	}


	class POIterator implements Iterator<A> {
		/**
		 * Records that entry waits for the elements in dependent_on, its prefixes that had not
		 * been emitted when it was built; it becomes allowed once that set is empty.
		 */
		class Dependency {
			A entry;
			HashSet<A> dependent_on = new HashSet<A>();

			public Dependency(A d) {
				entry = d;
			}

			boolean allowed() {
				return dependent_on.size() == 0;
			}
		}

		/**
		 * Data of every polled node, including start's null, so a node whose only prefix is start
		 * counts that prefix as done.
		 */
		HashSet<A> visited = new HashSet<A>();
		/**
		 * Keyed by an element not yet emitted; holds the Dependency objects still waiting for it.
		 */
		HashMap<A, HashSet<Dependency>> dependencies = new HashMap<A, HashSet<Dependency>>();
		/**
		 * Checked when a Dependency is released, so a node that was already queued directly is not
		 * queued a second time.
		 */
		HashSet<PartialNode<A>> added = new HashSet<PartialOrderGraph.PartialNode<A>>();
		/**
		 * Nodes whose prefixes have all been emitted, waiting to be returned.
		 */
		LinkedList<PartialNode<A>> q = new LinkedList<PartialNode<A>>();
		GraphSorter<A> gs = null;


		public POIterator() {
			this(null);
		}

		/**
		 * Seeds the queue with start and consumes it at once, so the first next() returns a real
		 * element and the sentinel's null never reaches the caller.
		 */
		public POIterator(GraphSorter<A> s) {
			gs = s;
			q.add(start);
			step();
		}


		/**
		 * Emits one node and unlocks its successors. A suffix whose prefixes were all emitted is
		 * queued; otherwise a Dependency on its remaining prefixes is filed under each of them.
		 * Then every Dependency waiting on the emitted element drops it and, once empty, releases
		 * its node. Example: with 1<3 and 2<3, emitting 1 files 3 under 2; emitting 2 finds every
		 * prefix of 3 visited and queues it, and the released Dependency then sees 3 already
		 * added.
		 */
		A step() {
			if (gs != null)
				Collections.sort(q, gs.comp);
			PartialNode<A> cur = q.poll();
			A ret = cur.data;
			visited.add(ret);
			added.add(cur);

			if (gs != null)
				gs.update(cur);

			for (PartialNode<A> post : cur.post) {
				// end is never emitted, so iteration finishes once all real nodes are out.
				if (post == end) continue;

				if (post == null)
					throw new RuntimeException("null as post" + "for  " + cur);
				// A suffix must still be registered in nodes, since released dependencies look
				// their node up there by data.
				if (null == nodes.get(post.data))
					throw new RuntimeException("invalid post! data: " + post.data + " is not referenced any more by node: " + cur);

				BufferPrintWriter bpr = new BufferPrintWriter();
				bpr.setSkip(!log.isDebugEnabled());

				// collect the prefixes of the suffix that are not visited yet
				Dependency d = new Dependency(post.data);
				// Prefixes whose data is already in visited, start's null included, are not waited
				// for.
				for (PartialNode<A> note : post.pre) {
					if (visited.contains(note.data)) continue;
					bpr.printf("add dependency %s dep. on %s\n", post.data, note.data);
					d.dependent_on.add(note.data);
				}
				// No prefix is missing, so the suffix is ready now.
				if (d.dependent_on.size() == 0) {
					if (!added.contains(ret)) {
						added.add(post);
						q.add(post);
					}

				} else {
					// Filed under every missing prefix, so whichever of them is emitted later
					// finds this same object and removes itself from it.
					for (A b : d.dependent_on) {
						HashSet<Dependency> cur_d = dependencies.get(b);
						if (cur_d == null)
							dependencies.put(b, cur_d = new HashSet<Dependency>());
						cur_d.add(d);
					}
				}
			}

			// remove dependencies in which the following element was satisfied:
			HashSet<Dependency> dependencies_after = dependencies.get(ret);

			if (dependencies_after == null)
				// no dependencies had been accrued on this element.
				return ret;

			// A Dependency is shared among its missing prefixes, so it releases its node only when
			// the last of them has been emitted.
			for (Dependency d : dependencies_after) {
				d.dependent_on.remove(ret);
				if (!d.allowed())
					continue;

				dependencies.remove(d.entry);
				PartialNode<A> daNode = nodes.get(d.entry);
				if (daNode == null)
					throw new RuntimeException("null node for dependency: " + d);
				if (!added.contains(daNode)) {
					added.add(daNode);
					q.add(daNode);
				}
			}
			// Every waiter on ret has been updated; any entry left over is reported by hasNext as
			// unresolved.
			dependencies.remove(ret);

			return ret;
		}

		/**
		 * An empty queue while dependencies are still recorded means some node can never become
		 * ready, so instead of returning false this throws, listing every waiting element and what
		 * it still depends on.
		 */
		public boolean hasNext() {
			boolean hasNext = !q.isEmpty();
			if (!hasNext && dependencies.size() != 0) {
				BufferPrintWriter bpr = new BufferPrintWriter();
				HashSet<Dependency> dep = new HashSet<Dependency>();
				apply(dependencies.values(), (z) -> dep.addAll(z));
				bpr.printf("got %d unresolved dependencies\n", dep.size());
				for (Dependency d : dep) {

				}
				bpr.println("\ndependencies\n");
				for (Map.Entry<A, HashSet<Dependency>> me : dependencies.entrySet()) {
					bpr.printf("\t%s\n", me.getKey());
					for (Dependency d : me.getValue())
						bpr.printf("\t\t%s <- %s depends on %s\n", me.getKey(), d.entry, d.dependent_on);
				}
				throw new RuntimeException(bpr.getBuffer());

			}
			return hasNext;
		}

		public A next() {
			return step();
		}

	}

	/**
	 * iterates the elements in an order compatible with the partial order
	 * 
	 */
	public Iterator<A> iterator() {
		return new POIterator();
	}


	/**
	 * Same walk, but the sorter reorders the ready queue before each element is taken.
	 */
	public Iterator<A> iterator(GraphSorter<A> a) {
		return new POIterator(a);
	}

	/**
	 * Splices the element out while keeping the order among the rest: each prefix gets every
	 * suffix as a direct successor and vice versa, so p < a < s becomes p < s. If a had only start
	 * and end as neighbours, start gains a direct edge to end, which POIterator skips. The element
	 * must be present; its node is returned with its old links still set.
	 */
	public PartialNode<A> remove(A a) {
		PartialNode<A> remove = nodes.get(a);
		apply(remove.pre, (b) -> {

			b.post.remove(remove);
			b.post.addAll(remove.post);

		});
		apply(remove.post, (b) -> {

			b.pre.remove(remove);
			b.pre.addAll(remove.pre);
		});
		nodes.remove(a);
		return remove;
	}

	public void add(A... ds) {
		for (int i = 0; i < ds.length; i++) add(ds[i]);
	}



	/**
	 * A new node is linked from start and to end, so both sentinels reach it before any relation
	 * is added.
	 */
	public PartialNode<A> add(A a) {
		PartialNode<A> cur = nodes.get(a);
		if (cur != null)
			return cur;
		nodes.put(a, cur = new PartialNode<A>(a));

		start.post.add(cur);
		end.pre.add(cur);
		cur.pre.add(start);
		cur.post.add(end);
		return cur;
	}


	/**
	 * ACCEPT means the graph changed; CONTAINED and INVALID are returned before any edge is
	 * touched.
	 */
	public static enum ACCEPT_STATE {
		ACCEPT, CONTAINED, INVALID
	}

	/**
	 * Cumulative milliseconds that addRelation spends on the reachability checks and on collecting
	 * crossing edges.
	 */
	long check_time = 0, collect_time = 0;

	IteratorUtils.ChildGetter<PartialNode<A>> preGetter = (PartialNode<A> p) -> p.pre;
	IteratorUtils.ChildGetter<PartialNode<A>> postGetter = (PartialNode<A> p) -> p.post;

	/**
	 * follows either the prefixes or the suffixes of a node; the affixes of the stop node are not visited
	 * 
	 */
	class StopChildGetter implements IteratorUtils.ChildGetter<PartialNode<A>> {
		boolean pre = true;
		PartialNode<A> stopnode;

		StopChildGetter(boolean pre, PartialNode<A> stop) {
			this.pre = pre;
			this.stopnode = stop;
		}


		public Collection<PartialNode<A>> getChildren(PartialNode<A> from) {
			// With a null stop node the walk is never cut; the two-argument addRelation relies on
			// this.
			if (stopnode != null && from == stopnode) return null;
			return pre ? from.pre : from.post;
		}
	}




	/**
	 * With fromSelf false the walk starts at the direct affixes of from, so from itself is left
	 * out; with true it starts at from.
	 */
	Iterator<PartialNode<A>> getTransitiveAffixIterator(PartialNode<A> from, boolean fromSelf, boolean pre,
			PartialNode<A> stopSearchRoot) {

		StopChildGetter cg = new StopChildGetter(pre, stopSearchRoot);

		if (!fromSelf)
			return IteratorUtils.getDAGIterator((pre) ? from.pre : from.post, cg);
		else
			return IteratorUtils.getDAGIterator(from, cg);
	}

	Iterator<PartialNode<A>> getTransitivePrefixIterator(PartialNode<A> from, boolean fromSelf,
			PartialNode<A> stopSearchRoot) {
		return getTransitiveAffixIterator(from, fromSelf, true, stopSearchRoot);
	}

	Iterator<PartialNode<A>> getTransitiveSuffixIterator(PartialNode<A> from, boolean fromSelf,
			PartialNode<A> stopSearchRoot) {
		return getTransitiveAffixIterator(from, fromSelf, false, stopSearchRoot);
	}



	/**
	 * returns all transitive prefixes or suffixes. slow.
	 * 
	 */
	HashSet<PartialNode<A>> getTransitiveAffixes(PartialNode<A> from, boolean fromSelf, boolean pre,
			PartialNode<A> stop) {
		// Materializes the whole walk into a set, because addRelation runs repeated contains
		// checks on it.
		return toSet(getTransitiveAffixIterator(from, fromSelf, pre, stop));
	}

	HashSet<PartialNode<A>> getTransitivePrefixes(PartialNode<A> from, boolean fromSelf, PartialNode<A> stop) {
		return getTransitiveAffixes(from, fromSelf, true, stop);
	}

	HashSet<PartialNode<A>> getTransitiveSuffixes(PartialNode<A> from, boolean fromSelf, PartialNode<A> stop) {
		return getTransitiveAffixes(from, fromSelf, false, stop);
	}


	/**
	 * collects the edges leading from a node of prelist into postlist
	 * 
	 */
	void searchCrossingRelations(HashSet<Pair<PartialNode<A>, PartialNode<A>>> refbuffer,
			Collection<PartialNode<A>> prelist, HashSet<PartialNode<A>> postlist) {
		// Only direct edges are examined; each pair found runs from a prefix of the new edge's
		// source into a suffix of its target.
		for (PartialNode<A> transitive_pre : prelist) {
			for (PartialNode<A> transitive_post : transitive_pre.post) {
				if (!postlist.contains(transitive_post)) continue;
				// crossing!
				refbuffer.add(Pair.create(transitive_pre, transitive_post));
			}
		}
	}


	/**
	 * Each collected edge x -> y is replaced by x -> new_transmit_pre and new_transmit_post -> y,
	 * so y still follows x through the new edge once it is added, and the direct shortcut
	 * disappears.
	 */
	void fixCrossingRelations(HashSet<Pair<PartialNode<A>, PartialNode<A>>> lost_relations,
			PartialNode<A> new_transmit_pre, PartialNode<A> new_transmit_post) {
		for (Pair<PartialNode<A>, PartialNode<A>> removed : lost_relations) {
			PartialNode<A> removed_first = removed.getFirst();
			PartialNode<A> removed_second = removed.getSecond();

			// reroute the crossing edge through the new edge
			removed_first.post.remove(removed_second);
			removed_second.pre.remove(removed_first);

			removed_first.post.add(new_transmit_pre);
			new_transmit_pre.pre.add(removed_first);

			removed_second.pre.add(new_transmit_post);
			new_transmit_post.post.add(removed_second);
		}
	}

	/**
	 * No stopping nodes, so both reachability searches run all the way to the sentinels.
	 */
	public ACCEPT_STATE addRelation(A u, A v) {
		return addRelation(u, v, null, null);
	}

	/**
	 * given a new relation client_pre < client_post, what happens with the POS?
	 * 
	 * 
	 * - relation already known CONTAINED: e.g have pre to a post already
	 * 
	 * - new relation is invalid: implies a cycle INVALID; linearization is not possible then
	 * 
	 * - normal behaviour: ACCEPT
	 * 
	 */
	public ACCEPT_STATE addRelation(A client_pre, A client_post, PartialNode<A> preLevelStoppingNode,
			PartialNode<A> postLevelStoppingNode) {
		long start_check = System.currentTimeMillis();
		// Both elements must already have been added.
		PartialNode<A> pre = nodes.get(client_pre);
		PartialNode<A> post = nodes.get(client_post);

		// post_trans_suffixes holds what follows pre, and pre_trans_suffixes holds what follows
		// post; both searches are cut at postLevelStoppingNode.
		HashSet<PartialNode<A>> post_trans_suffixes = getTransitiveSuffixes(pre, false, postLevelStoppingNode);
		HashSet<PartialNode<A>> pre_trans_suffixes = getTransitiveSuffixes(post, false, postLevelStoppingNode);

		// check for cycle

		boolean isInvalidConnection = pre_trans_suffixes.contains(pre);
		// If pre already follows post, the edge would close a cycle (INVALID); if post already
		// follows pre, nothing changes (CONTAINED). Example: after 1<2 and 2<3, adding 3<1 finds 3
		// among the suffixes of 1 and is INVALID, while 1<3 finds 3 among the suffixes of 1 and is
		// CONTAINED.
		boolean isAlreadyImplied = post_trans_suffixes.contains(post);

		long end_check = System.currentTimeMillis();
		check_time += end_check - start_check;

		if (isInvalidConnection) {
			return ACCEPT_STATE.INVALID;
		}
		if (isAlreadyImplied) {
			return ACCEPT_STATE.CONTAINED;
		}

		HashSet<PartialNode<A>> pre_trans_pre = getTransitivePrefixes(pre, false, preLevelStoppingNode);

		// edges from a prefix of pre into a suffix of post are rerouted through the new edge
		HashSet<Pair<PartialNode<A>, PartialNode<A>>> crossingPaths = new HashSet<Pair<PartialNode<A>, PartialNode<A>>>();
		// Only edges from a prefix of pre into a suffix of post can become transitive through the
		// new edge, so the search is limited to these two sets.
		searchCrossingRelations(crossingPaths, pre_trans_pre, pre_trans_suffixes);
		long end_collect = System.currentTimeMillis();
		collect_time += end_collect - end_check;

		// now try to remove the old paths:
		pre.post.remove(end);
		post.pre.remove(start);

		// The matching halves of the two sentinel edges removed above; end stays reachable from
		// pre through post, and start from post through pre.
		start.post.remove(post);
		end.pre.remove(pre);

		// The pairs were collected on the graph before this change; rerouting uses them before the
		// new edge exists.
		fixCrossingRelations(crossingPaths, pre, post);

		// now add the new edge:
		pre.post.add(post);
		post.pre.add(pre);

		return ACCEPT_STATE.ACCEPT;
	}

	/**
	 * Prints the nodes in linearization order, each with the data of its direct prefixes and
	 * suffixes, where start and end show as null.
	 */
	public void printGraph() {
		BufferPrintWriter bpr = new BufferPrintWriter();
		bpr.println("GRAPH");
		Iterator<A> iter = iterator();
		bpr.printf("START  post: %s\n", map(start.post, (a) -> a.data));
		while (iter.hasNext()) {
			PartialNode<A> cur = nodes.get(iter.next());
			bpr.printf("\t%s pre %s post: %s\n", cur.data, map(cur.pre, (a) -> a.data), map(cur.post, (a) -> a.data));
		}
		System.out.println(bpr.getBuffer());
	}

	int getNumEdges() {
		// Each edge is counted once, at its source; edges from start at the start node.
		return start.post.size() + sum(map(nodes.values(), (a) -> a.post.size()));
	}



	/**
	 * Records every comparison as a (smaller, larger) pair. Any correct comparison sort must
	 * compare each pair of neighbours in the final order, so the recorded pairs pin down the total
	 * order.
	 */
	static class RecordingComparator implements Comparator<Integer> {
		Vector<Pair<Integer, Integer>> recorded = new Vector<Pair<Integer, Integer>>();



		public int compare(Integer o1, Integer o2) {
			recorded.add(Pair.create(Math.min(o1, o2), Math.max(o1, o2)));
			return o1.compareTo(o2);

		}

	}

	/**
	 * Each round sorts 0..n-1, sorts again with a RecordingComparator, and feeds the recorded
	 * comparisons as relations to a fresh PartialOrderGraph, or to a PartiallyOrderedSet when
	 * useMaps is set; the processing method throws if the resulting linearization is not strictly
	 * increasing.
	 */
	static void testInts(int n, int numIter, boolean verbose, boolean useMaps) {

		for (int iter = 0; iter < numIter; iter++) {
			Vector<Integer> elements = map(getIntIterator(0, n), (i) -> i);
			Collections.sort(elements);
			RecordingComparator comp = new RecordingComparator();
			Collections.sort(elements, comp);

			// Relations then arrive in random order rather than in the order the sort made them.
			Collections.shuffle(comp.recorded);
			Vector<Integer> vec = null;
			if (useMaps) {
				PartiallyOrderedSet<Integer> pos = new PartiallyOrderedSet<Integer>();
				apply(elements, (i) -> {
					pos.add(i);
				});
				vec = processPairsS(pos, comp.recorded, verbose);
			} else {
				PartialOrderGraph<Integer> g = new PartialOrderGraph(elements);
				vec = processPairs(g, comp.recorded, verbose);
			}
			System.out.printf("TEST %d/%d FINISHED:\n", iter + 1, numIter);
		}
	}

	/**
	 * Adds each pair as first < second and counts ACCEPT and CONTAINED; INVALID throws, since all
	 * recorded pairs agree with the natural order and cannot close a cycle.
	 */
	static Vector<Integer> processPairs(PartialOrderGraph<Integer> g, Vector<Pair<Integer, Integer>> pairs,
			boolean verbose) {
		int n = pairs.size();
		int accepts = 0, step = 0, containeds = 0;
		for (Pair<Integer, Integer> i : pairs) {
			int pos = i.getFirst(), pre = i.getSecond();
			step++;
			if (verbose) System.out.printf("next: %d < %d\n", pos, pre);
			ACCEPT_STATE mini_result = g.addRelation(pos, pre);
			if (verbose) System.out.printf("result of: %d < %d = %s\n", pos, pre, mini_result);

			switch (mini_result) {
				case ACCEPT:
					accepts++;
					break;

				case CONTAINED:
					if (verbose) System.out.printf("%d < %d already implied\n", pos, pre);
					containeds++;
					break;

				case INVALID:
					throw new RuntimeException("eeerrror!");
			}
			if (verbose) g.printGraph();

			if (verbose) System.out.printf("ordered: %s \n", toVector(g.iterator()));

			if (verbose && step % 1000 == 0) {
				System.out.printf("after %d/%d steps, %d nodes, %d edges got %d contained, %d accepted ordered: %s \n",
						step, n, g.nodes.size(), g.getNumEdges(), containeds, accepts,
						toVector(g.iterator()));
			}



		}
		if (verbose) System.out.printf("after %d steps, got %d contained, %d accepted\n", step, containeds, accepts);

		// assert result:

		Vector<Integer> p_order = toVector(g.iterator());
		// Because the pairs fix a total order, the only valid linearization is 0, 1, 2 and so on,
		// so each element must be strictly greater than the one before.
		for (int i = 1; i < p_order.size(); i++)
			if (p_order.get(i - 1) >= p_order.get(i))
				throw new RuntimeException("invalid order: " + p_order + " at pos: " + i);
		return p_order;
	}


	/**
	 * Same check as processPairs, but relations go through PartiallyOrderedSet.setOrdering.
	 */
	static Vector<Integer> processPairsS(PartiallyOrderedSet<Integer> g, Vector<Pair<Integer, Integer>> pairs,
			boolean verbose) {
		int accepts = 0, step = 0, containeds = 0;
		for (Pair<Integer, Integer> i : pairs) {
			int pos = i.getFirst(), pre = i.getSecond();
			step++;
			if (verbose) System.out.printf("next: %d < %d\n", pos, pre);
			g.setOrdering(pos, pre);
		}
		if (verbose) System.out.printf("after %d steps, got %d contained, %d accepted\n", step, containeds, accepts);

		// assert result:

		Vector<Integer> p_order = toVector(g.iterator());
		for (int i = 1; i < p_order.size(); i++)
			if (p_order.get(i - 1) >= p_order.get(i))
				throw new RuntimeException("invalid order: " + p_order + " at pos: " + i);
		return p_order;
	}

	/**
	 * Modes are tried in the order check, transtest, random, each returning when done; otherwise
	 * testInts runs with ne elements (default 10) and iter rounds (default 1), where v turns on
	 * verbose output and withsets uses PartiallyOrderedSet.
	 */
	public static void main(String[] args) throws IOException {
		SimpleOptionParser sop = new SimpleOptionParser("ne", "iter", "v", "random", "withsets", "transtest", "check");
		sop.setInt("ne", "iter");
		sop.setOptional("ne", "iter");
		sop.setSwitches("v", "random", "withsets", "transtest", "check");
		if (!OptionParser.parseParams(args, true, false, true, sop)) return;
		if (sop.isSet("check")) {
			PartiallyOrderedSet<Integer> pos = new PartiallyOrderedSet<Integer>();
			Vector<Integer> l = map(getIntIterator(0, sop.getOptionalInt("ne", 10)), (a) -> a);
			// Uses each element as an index into l, which works because l holds 0..ne-1 at
			// matching positions.
			apply(l, (i) -> pos.add(l.get(i)));
			for (int i = 1; i < l.size(); i++)
				pos.setOrdering(l.get(i - 1), l.get(i));
			System.out.println(toVector(pos.iterator()));
			// After the chain 0 < 1 < ..., relating the last element before the first would close
			// a cycle; the second print shows the set afterwards.
			pos.setOrdering(l.get(l.size() - 1), l.get(0));
			System.out.println(toVector(pos.iterator()));
			return;
		}

		if (sop.isSet("transtest")) {
			PartiallyOrderedSet<Integer> pos = new PartiallyOrderedSet<Integer>();
			apply(map(getIntIterator(0, sop.getOptionalInt("ne", 10)), (i) -> i),
					(i) -> pos.add(i));
			// Gives 1 < 2 < 3 < 6 and 1 < 4, so 1 < 6 holds only transitively, which the final
			// hasOrdering call tests.
			pos.setOrdering(1, 2);
			pos.setOrdering(2, 3);
			pos.setOrdering(1, 4);
			pos.setOrdering(3, 6);
			Pair<Integer, Integer> test = Pair.create(1, 6);
			Vector<Integer> ordering = toVector(pos.iterator());

			System.out.println("ordering:  " + ordering);
			for (int i = 1; i < ordering.size(); i++) {
				Pair<Integer, Integer> next = Pair.create(ordering.get(i - 1), ordering.get(i));
				System.out.printf("test : %s result: %s\n", next, pos.hasOrdering(next.getFirst(), next.getSecond()));
			}

			System.out.printf("test : %s result: %s\n", test, pos.hasOrdering(test.getFirst(), test.getSecond()));


			return;
		}

		if (sop.isSet("random")) {
			Vector<Integer> nr_ints =
					map(getIntIterator(0, sop.getOptionalInt("ne", 10)), (i) -> i);

			PartialOrderGraph<Integer> pog = new PartialOrderGraph<Integer>(nr_ints);
			PartiallyOrderedSet<Integer> pos = new PartiallyOrderedSet<Integer>();
			apply(nr_ints, (i) -> pos.add(i));

			BufferedReader br =
					new BufferedReader(new InputStreamReader(System.in));
			String s;
			Pair<Integer, Integer> relation;
			// Each input line adds one random relation between two distinct elements, smaller
			// before larger, or reversed when the line is iv. This needs at least two elements,
			// since the loop picking a distinct second index cannot end otherwise.
			while (null != (s = br.readLine())) {

				// Indices double as elements because nr_ints holds 0..ne-1 at matching positions.
				int left_a = (int) (Math.random() * nr_ints.size());
				int right_a = left_a;
				while (left_a == right_a)
					right_a = (int) (Math.random() * nr_ints.size());

				relation = Pair.create(Math.min(left_a, right_a), Math.max(left_a, right_a));
				if (s.equals("iv")) relation = Pair.swap(relation);
				// The result is ignored, so an INVALID or CONTAINED relation leaves the graph
				// unchanged without any notice.
				pog.addRelation(relation.getFirst(), relation.getSecond());

				System.out.println("adding : " + relation);

				pog.printGraph();


				pos.setOrdering(relation.getFirst(), relation.getSecond());
				System.out.println(toVector(pog.iterator()));
				System.out.println("POS");
				System.out.println(toVector(pos.iterator()));

			}
			return;
		}

		testInts(sop.getOptionalInt("ne", 10), sop.getOptionalInt("iter", 1), sop.isSet("v"), sop.isSet("withsets"));
	}



}
