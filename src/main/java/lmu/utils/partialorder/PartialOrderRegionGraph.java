/*
 * Tracks several sequences, each registered with a length, as chains of anchor positions inside a
 * mergeable partial-order graph, and records region-to-region matches by merging the anchors at
 * both ends of each matched region. points holds each object's anchors in sorted order, graph
 * holds the merged nodes, and the inherited region_mappings keeps which regions were matched with
 * which. A region match checks both end merges with checkMerge before merging either, so a match
 * rejected there merges no nodes. An object must be registered with addRegionSource before any of
 * its positions is matched. getRegionMatchInfo then returns a reader that derives, for two
 * objects, the unmatched region pairs lying between their matched regions: TransTester works from
 * node order and transitive edges, ERegionMatchInfoGetter from the graph's unordered decompositor.
 */
package lmu.utils.partialorder;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.FRuntimeException;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SetInfo;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.tuple.Tuple3;

public class PartialOrderRegionGraph<A> extends PartialOrderSetGraph<A> {

	Logger log = LogConfig.getLogger();

	/**
	 * Per registered object, its anchor pairs (object, position) kept sorted by insertSorted; the
	 * first entry is position 0 and the last is the registered end, length - 1, so a new point
	 * inside that range has neighbours on both sides.
	 */
	protected HashMap<A, Vector<Pair<A, Integer>>> points = new HashMap<A, Vector<Pair<A, Integer>>>();

	/**
	 * Orders pairs by position alone, ignoring which object they belong to.
	 */
	Comparator<Pair<A, Integer>> posC = (a, b) -> {
		int r = a.getSecond().compareTo(b.getSecond());
		return r;
	};

	/**
	 * Holds every anchor pair as a mergeable element; matching two positions merges their elements
	 * into one node, and lookup maps each pair to the node that now contains it.
	 */
	MergablePartialOrderGraph<Pair<A, Integer>> graph = new MergablePartialOrderGraph<Pair<A, Integer>>();

	/**
	 * Registers an object by anchoring its first and last positions and ordering start before end.
	 * Re-registering with the same length returns without change, any other length throws; for
	 * example addRegionSource(x, 10) anchors (x,0) and (x,9), and a later call with 12 fails
	 * because 9 is not 11.
	 */
	@Override
	public int getNumRegionSources() {
		return points.size();
	}

	@Override
	public Collection<A> getRegionSources() {
		return points.keySet();
	}

	@Override
	public void addRegionSource(A nongrator, int length) {
		Vector<Pair<A, Integer>> regions = points.get(nongrator);
		if (regions != null) {
			if (regions.get(regions.size() - 1).getSecond() == length - 1) {
				return;
			}
			throw new FRuntimeException("object %s already registered with different length, old: %d new: %d",
					nongrator, regions.get(regions.size() - 1).getSecond() + 1, length);
		}
		// objects is the inherited set of sources; it is extended only on first registration.
		objects.add(nongrator);
		points.put(nongrator, regions = new Vector<>());
		Pair<A, Integer> start = Pair.create(nongrator, 0);
		Pair<A, Integer> end = Pair.create(nongrator, length - 1);
		VectorUtils.add(regions, start, end);
		graph.addMergable(start, end);
		graph.setMRelation(start, end);
	}

	/**
	 * adds the point if it is not yet part of the graph
	 */
	public Pair<A, Integer> addPoint(A obj, int pos) {
		// Returns the pair even when it already exists, so callers can use it as an idempotent
		// lookup. The object must be registered, and pos must fall inside its anchored range,
		// because the new entry is linked to the entries just before and after it, which exist
		// only there.
		Pair<A, Integer> newE = Pair.create(obj, pos);
		if (graph.contains(newE))
			return newE;
		Vector<Pair<A, Integer>> regions = points.get(obj);
		int ind = VectorUtils.insertSorted(regions, newE);
		graph.addMergable(newE);
		// Linking to both neighbours keeps each object's points one ordered chain, so merges
		// cannot reorder positions within the same object.
		graph.setMRelation(regions.get(ind - 1), newE);
		graph.setMRelation(newE, regions.get(ind + 1));
		return newE;
	}

	/**
	 * Region form with explicit bounds; it goes through the region overload, so the match is also
	 * recorded in region_mappings.
	 */
	public boolean match(A obj1, final int pos1, final int pos2, A obj2, final int pos3, final int pos4) {
		return this.match(obj1, new Region1D(pos1, pos2, null), obj2, new Region1D(pos3, pos4, null));
	}

	/**
	 * Single-position match: each position becomes a one-long region (pos, pos + 1), which _match
	 * merges directly. Only the merge outcome is reported; unlike the region overload, no region
	 * mapping is recorded.
	 */
	@Override
	public boolean match(A obj1, final int pos1, A obj2, final int pos2) {
		return this._match(obj1, new Region1D<>(pos1, pos1 + 1, null), obj2, new Region1D<>(pos2, pos2 + 1, null))
				!= PartialOrderGraph.ACCEPT_STATE.INVALID;
	}

	/**
	 * Each tuple carries the object, the region start and the region end.
	 */
	public boolean match(Tuple3<A, Integer, Integer> p1, Tuple3<A, Integer, Integer> p2) {
		return this.match(p1.get0(), p1.get1(), p1.get2(), p2.get0(), p2.get1(), p2.get2());
	}

	/**
	 * Merges the region ends through _match and, unless that is rejected, records the match in
	 * region_mappings in both directions.
	 */
	@Override
	public boolean match(A obj1, Region1D reg1, A obj2, Region1D reg2) {
		PartialOrderGraph.ACCEPT_STATE r = this._match(obj1, reg1, obj2, reg2);
		switch (r) {
		case INVALID:
			return false;
		// CONTAINED means the graph already implied this match; if the mapping is also stored
		// already, there is nothing to add.
		case CONTAINED:
			HashSet<ARegion<A>> contains = this.region_mappings.get(new ARegion<>(obj1, reg1));
			if (contains != null && contains.contains(new ARegion<>(obj2, reg2)))
				return true;
			break;
		default:
			break;
		}

		// Matches are closed over shared partners: each region already mapped to region1 is linked
		// with region2 and each region mapped to region2 with region1, before the direct pair is
		// added. For example, if A was matched with B and now B is matched with C, C gains A as a
		// partner.
		ARegion<A> region1 = new ARegion<>(obj1, reg1);
		ARegion<A> region2 = new ARegion<>(obj2, reg2);
		ObjectGetter.apply(region_mappings.get(region1), reg -> {
			this.addMapping(reg, region2);
			this.addMapping(region2, reg);
		});
		ObjectGetter.apply(region_mappings.get(region2), reg -> {
			this.addMapping(reg, region1);
			this.addMapping(region1, reg);
		});
		this.addMapping(region1, region2);
		this.addMapping(region2, region1);
		return true;
	}

	/**
	 * When false, getStopNodes returns a pair of nulls, so every merge is passed null stop nodes.
	 */
	boolean use_stop = false;

	public void setUseStop(boolean use_stop) {
		this.use_stop = use_stop;
	}

	/**
	 * Finds the nearest nodes before and after start_p along long_points that also hold an anchor
	 * from points. The walk starts at start_p's own index, so if its node already holds such an
	 * anchor, both results are that node; a side where none is found stays null. start_p must be
	 * an entry of long_points.
	 */
	Pair<PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>, PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>> getStopNodes(
			Vector<Pair<A, Integer>> points,
			Vector<Pair<A, Integer>> long_points, Pair<A, Integer> start_p) {
		HashSet<PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>> nodes = ObjectGetter
				.toSet(ObjectGetter.map(points, p -> graph.lookup.get(p)));
		int start_pos = long_points.indexOf(start_p);
		PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>> stop1 = null;
		PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>> stop2 = null;
		for (int i = start_pos; i >= 0; i--) {
			PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>> node = graph.lookup.get(long_points.get(i));
			if (nodes.contains(node)) {
				stop1 = node;
				break;

			}
		}
		for (int i = start_pos; i < long_points.size(); i++) {
			PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>> node = graph.lookup.get(long_points.get(i));
			if (nodes.contains(node)) {
				stop2 = node;
				break;
			}
		}
		return Pair.create(stop1, stop2);

	}

	/**
	 * Chooses which object to walk: the object with fewer anchors is scanned and the node set
	 * comes from the other. Example: if node1's object has 3 anchors and node2's has 8, node1's 3
	 * anchors are walked from node1's index, looking for nodes of the 8.
	 */
	Pair<PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>, PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>> getStopNodes(
			Pair<A, Integer> node1,
			Pair<A, Integer> node2) {
		PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>> l1 = null;
		PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>> l2 = null;
		if (!use_stop)
			return Pair.create(l1, l2);
		Vector<Pair<A, Integer>> points1 = points.get(node1.getFirst());
		Vector<Pair<A, Integer>> points2 = points.get(node2.getFirst());
		if (points1.size() < points2.size())
			return getStopNodes(points2, points1, node1);
		else
			return getStopNodes(points1, points2, node2);

	}

	/**
	 * Anchors both regions and merges their endpoints, returning the graph's verdict. One-long
	 * regions merge their single anchors at once; otherwise the start and end anchors (X2 - 1, so
	 * region (3, 7) anchors 3 and 6) are both checked before anything is merged. Stop nodes are
	 * looked up again before each end check or merge, because adding and merging the start anchors
	 * can change which nodes hold both objects.
	 */
	PartialOrderGraph.ACCEPT_STATE _match(A obj1, Region1D reg1, A obj2, Region1D reg2) {
		Pair<A, Integer> start_p1 = addPoint(obj1, reg1.getX1());
		Pair<A, Integer> start_p2 = addPoint(obj2, reg2.getX1());
		Pair<PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>, PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>> stop = getStopNodes(
				start_p1,
				start_p2);
		if (reg1.getLength() == 1 && reg2.getLength() == 1) {
			return graph.merge(start_p1, start_p2, stop.getFirst(), stop.getSecond());
		}
		// A one-long region against a longer one would tie one position to many, so the pair is
		// rejected.
		if (reg1.getLength() == 1 || reg2.getLength() == 1)
			throw new FRuntimeException(
					"invlaid matching %s:%s vs %s:%s one region is one long, the otherone >1 -> implies 1:n matching",
					obj1, reg1, obj2, reg2);
		Pair<A, Integer> end_p1 = addPoint(obj1, reg1.getX2() - 1);
		Pair<A, Integer> end_p2 = addPoint(obj2, reg2.getX2() - 1);
		///////////////////////// dry run for testing

		/**
		 * get the stop positions again, we may have introduced new ones
		 */
		//////////// dry run on end positions
		PartialOrderGraph.ACCEPT_STATE r = graph.checkMerge(start_p1, start_p2, stop.getFirst(), stop.getSecond());
		if (r == PartialOrderGraph.ACCEPT_STATE.INVALID)
			return r;
		Pair<PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>, PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>> stopz = getStopNodes(
				end_p1,
				end_p2);
		PartialOrderGraph.ACCEPT_STATE r2 = graph.checkMerge(end_p1, end_p2, stopz.getFirst(), stopz.getSecond());
		/*
		 * if both matchings are only contained then we dont need to do
		 * anything
		 */
		if (r2 == PartialOrderGraph.ACCEPT_STATE.INVALID)
			return r2;
		// Both checks must pass; when both report CONTAINED the graph already implies the whole
		// match and nothing is merged. A single CONTAINED still leads to both merges.
		if (r == r2 && r == PartialOrderGraph.ACCEPT_STATE.CONTAINED) {
			return r;
		}
		///////////////////////////////// real run
		if (PartialOrderGraph.ACCEPT_STATE.INVALID == (r2 = graph.merge(start_p1, start_p2, stop.getFirst(), stop.getSecond())))
			return r2;
		// The start merge may have combined nodes, so stop nodes for the end anchors are taken
		// again from the current graph.
		Pair<PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>, PartialOrderGraph.PartialNode<HashSet<Pair<A, Integer>>>> stopp = getStopNodes(
				end_p1,
				end_p2);
		r2 = graph.merge(end_p1, end_p2, stopp.getFirst(), stopp.getSecond());
		return r2;

	}

	/**
	 * Computes unmatched region pairs from a snapshot of the merged graph: nodes are numbered in
	 * the graph iterator's order, each object's anchors are tied to those numbers, and direct
	 * successor edges are widened into transitive ones gap by gap. Node numbering and direct edges
	 * are fixed when the tester is built.
	 */
	class TransTester extends BasicRegionMatchInfoGetter {
		HashMap<A, APoints> infos;

		/**
		 * One object's anchors in node order: points[k] is the position of the k-th anchor,
		 * order[k] the index of the node holding it, and order_map maps that node index back to
		 * the position.
		 */
		class APoints {
			A obj;
			Vector<Integer> points = new Vector<>();
			Vector<Integer> order = new Vector<>();
			HashMap<Integer, Integer> order_map = new HashMap<Integer, Integer>();

			APoints(A obj) {
				this.obj = obj;
			}

			void addPoint(int pos, int order) {
				this.points.add(pos);
				this.order.add(order);
				this.order_map.put(order, pos);
			}

			/**
			 * Binary search over points from index start, giving the index
			 * VectorUtils.binarySearch reports in its second component; points must be ascending
			 * for this to hold.
			 */
			int getPointPos(int point, int start) {
				return VectorUtils.binarySearch(points, point, start, points.size()).getSecond();
			}

			/**
			 * Last position of the gap after point: one before the next anchor, or end when point
			 * is the final anchor. With anchors [0, 5, 9], nextPoint(5, e) is 8 and nextPoint(9,
			 * e) is e.
			 */
			Integer nextPoint(int point, Integer end) {
				int vpoint_pos = this.getPointPos(point, 0);
				if (vpoint_pos == this.points.size() - 1)
					return end;

				return this.points.get(vpoint_pos + 1) - 1;
			}

			/**
			 * Mirror of nextPoint: with anchors [0, 5, 9], lastPoint(5, s) is 1 and lastPoint(0,
			 * s) is s.
			 */
			Integer lastPoint(int point, Integer start) {
				int vpoint_pos = this.getPointPos(point, 0);
				if (vpoint_pos == 0)
					return start;
				return this.points.get(vpoint_pos - 1) + 1;
			}

			/**
			 * Direct successors of node index point that lie before max_order and are not nodes
			 * holding this object's anchors.
			 */
			Vector<Integer> getFilteredEdges(int point, int max_order) {

				return ObjectGetter.filter(o_edges.get(point),
						p -> (max_order > p && this.order_map.containsKey(p) == false));
			}

			/**
			 * Breadth-first walk from node point over filtered successors, adding every node index
			 * reached to t_edges. Because each step is filtered, the walk never passes through
			 * this object's own nodes or nodes at or beyond max_order, and the visited set stops
			 * repeats and cycles.
			 */
			void addTransEdges(int point, int max_order) {

				LinkedList<Integer> cpoints = new LinkedList<>();
				cpoints.addAll(this.getFilteredEdges(point, max_order));
				HashSet<Integer> trans_points = new HashSet<>();
				while (!cpoints.isEmpty()) {

					Integer cpoint = cpoints.poll();
					if (trans_points.contains(cpoint))
						continue;
					trans_points.add(cpoint);
					cpoints.addAll(this.getFilteredEdges(cpoint, max_order));
				}
				t_edges.get(point).addAll(trans_points);

			}

			/**
			 * Rewrites node-index maps as position maps, keys through this object and values
			 * through other; an index an object does not hold becomes null.
			 */
			HashMap<Integer, Integer> convert2PointMap(Map<Integer, Integer> map, APoints other) {

				return ObjectGetter.transformMap(map, p1 -> this.order_map.get(p1), p2 -> other.order_map.get(p2));
			}

			HashMap<Integer, HashSet<Integer>> convert2PointMapSet(Map<Integer, HashSet<Integer>> map, APoints other) {

				return ObjectGetter.transformMap(map, p1 -> this.order_map.get(p1),
						set -> ObjectGetter.mapToSet(set,
								p1 -> other.order_map.get(p1)));

			}

			/**
			 * Debug listing of each given node's transitive edges and their node sets.
			 */
			String getTransEdgeInfos(Vector<Integer> orders) {
				BufferPrintWriter w = new BufferPrintWriter();

				for (int order_pos : orders) {
					HashSet<Integer> edges = t_edges.get(order_pos);
					w.printf("node: %s:%d got %d edges (order: %s full: %s)\n", this.obj, this.order_map.get(order_pos),
							edges.size(), order_pos, ordered_nodes.get(order_pos));
					for (int od : edges) {
						w.printf("\t%s\n", ordered_nodes.get(od));
					}
				}
				return w.getBuffer();
			}

			/**
			 * Extends transitive edges for anchors point_start up to point_end, exclusive, bounded
			 * by the node of anchor point_end; a negative or out-of-range point_end means all
			 * remaining anchors and every node as bound. Returns the node indices processed, or
			 * null when point_start lies past the last anchor. Example: order [2, 5, 9] and
			 * updateTransEdges(0, 2) extend nodes 2 and 5 through nodes below 9.
			 */
			Vector<Integer> updateTransEdges(int point_start, int point_end) {
				if (point_start >= this.points.size())
					return null;

				int max_order = point_end < 0 || point_end >= this.order.size() ? ordered_nodes.size()
						: this.order.get(point_end);
				Vector<Integer> orders = ObjectGetter.toVector(
						this.getUnmatchedOrderPositions(point_start,
								point_end < 0 || point_end >= this.order.size() ? this.points.size()
										: point_end));
				ObjectGetter.apply(orders, order -> this.addTransEdges(order, max_order));
				return orders;
			}

			/**
			 * Node indices order[p] for anchor indices p from point_start up to point_end,
			 * exclusive.
			 */
			Iterator<Integer> getUnmatchedOrderPositions(int point_start, int point_end) {
				return ObjectGetter.getTransformedIterator(
						IteratorUtils.getIntIterator(point_start, point_end),
						p -> this.order.get(p.intValue()));
			}

			Vector<Integer> getUnmatchedPositions(int point_start, int point_end) {
				return ObjectGetter.map(
						IteratorUtils.getIntIterator(point_start, point_end),
						p -> this.points.get(p.intValue()));
			}

		}

		HashMap<HashSet<A>, HashSet<HashSet<A>>> after = new HashMap<>();
		HashMap<HashSet<Pair<A, Integer>>, Integer> k2i = new HashMap<>();
		/**
		 * Node index to the indices of its direct successors; successors absent from ordered_nodes
		 * are dropped.
		 */
		HashMap<Integer, HashSet<Integer>> o_edges = new HashMap<>();
		/**
		 * Starts as a copy of o_edges and grows with updateTransEdges, so its content depends on
		 * which gaps have already been examined.
		 */
		HashMap<Integer, HashSet<Integer>> t_edges = new HashMap<>();
		Vector<HashSet<Pair<A, Integer>>> ordered_nodes;
		HashMap<A, HashSet<Integer>> a2on = new HashMap<>();
		/**
		 * Cache of unmatched regions per object pair; each result is stored for both orders, the
		 * reverse one with every pair swapped.
		 */
		HashMap<UPair<A>, Vector<UPair<Region1D>>> unmappeds = new HashMap<>();

		/**
		 * Linear search; -1 when the node set is not in the snapshot.
		 */
		@Override
		public int getOrder(HashSet<Pair<A, Integer>> comps) {
			return ordered_nodes.indexOf(comps);
		}

		/**
		 * Numbers nodes by iterator order and registers each contained pair with its object's
		 * APoints, so each object's anchors appear in the order the iterator yields their nodes.
		 */
		TransTester() {
			ordered_nodes = ObjectGetter.toVector(graph.iterator());
			int vsize = ordered_nodes.size();
			this.infos = ObjectGetter.buildMap(points.keySet(), obj -> new APoints(obj));

			HashMap<HashSet<Pair<A, Integer>>, Integer> order_map = new HashMap<>();

			for (int i = 0; i < vsize; i++) {
				HashSet<Pair<A, Integer>> node = ordered_nodes.get(i);
				order_map.put(node, i);
				for (Pair<A, Integer> p : node) {
					this.infos.get(p.getFirst()).addPoint(p.getSecond(), i);
				}
			}

			for (int i = 0; i < vsize; i++) {
				HashSet<Pair<A, Integer>> cpoint = ordered_nodes.get(i);

				HashSet<Integer> next = new HashSet<>();

				ObjectGetter.apply(graph.nodes.get(cpoint).post, r -> {
					Integer order = order_map.get(r.data);
					if (order == null)
						return;
					next.add(order);
				});
				this.o_edges.put(i, next);
			}
			for (Map.Entry<Integer, HashSet<Integer>> e : this.o_edges.entrySet()) {
				HashSet<Integer> trans = new HashSet<>();
				trans.addAll(e.getValue());
				this.t_edges.put(e.getKey(), trans);

			}

		}

		/**
		 * Walks the gaps between consecutive matched regions, including the one before the first
		 * and the one after the last, where the extra iteration passes a null match. Each
		 * getRegion call returns the anchor indices where its gap ended, which the next call uses
		 * as the start of its binary searches.
		 */
		@Override
		public Vector<UPair<Region1D>> getUnMatchedRegions(A nongraph, A query) {
			Vector<UPair<Region1D>> res = unmappeds.get(UPair.create(nongraph, query));
			if (res != null)
				return res;
			APoints n_points = this.infos.get(nongraph);
			APoints o_points = this.infos.get(query);
			Vector<UPair<Region1D>> n_regions = new Vector<>();

			UPair<Integer> last_match = UPair.createU(0, 0);
			Vector<UPair<Region1D>> matchs = this.getMatchedRegions(n_points.obj, o_points.obj);

			for (int i = 0; i < matchs.size() + 1; i++) {
				UPair<Region1D> match = i == matchs.size() ? null : matchs.get(i);
				UPair<Region1D> last = i == 0 ? null : matchs.get(i - 1);
				last_match = this.getRegion(n_points, o_points, last_match, last, match, n_regions);
			}
			unmappeds.put(UPair.createU(n_points.obj, o_points.obj), n_regions);

			unmappeds.put(
					UPair.createU(o_points.obj, n_points.obj),
					ObjectGetter.map(n_regions, r -> UPair.swapU(r)));

			return n_regions;
		}

		/**
		 * Adds one region pair unless either span is empty or inverted; flip swaps which region
		 * comes first. For example spans 4..4 and 2..6 add nothing, since 4 - 4 is 0.
		 */
		void addMapping(Collection<UPair<Region1D>> res, int start_old,
				int end_old,
				int start_new, int end_new, boolean flip) {
			if (end_old - start_old <= 0 || end_new - start_new <= 0)
				return;
			Region1D old_region = new Region1D(start_old, end_old);
			Region1D new_region = new Region1D(start_new, end_new);
			res.add(UPair.createU(flip ? new_region : old_region, flip ? old_region : new_region));
		}

		/**
		 * Cuts one gap into region pairs using cross links keyed by positions of n_points, in
		 * n_orders, with values that are positions of o_points. A link in old2new later than any
		 * seen since the last cut closes a piece ending just before the current position; a link
		 * in new2old closes a piece reaching to the end of the current position's own gap. The
		 * rest up to the gap ends is added last.
		 */
		void getUMRegions(HashSet<UPair<Region1D>> res, APoints n_points, APoints o_points, Vector<Integer> n_orders,
				Map<Integer, Integer> old2new,
				Map<Integer, Integer> new2old, boolean flip, UPair<Region1D> last, UPair<Region1D> match) {

			// Gap bounds: one past the previous match's end and one before the next match's start;
			// with no match on a side, 0 or the object's last anchor position.
			int next_old_point = last == null ? 0 : last.get(!flip).getX2() + 1;
			int next_new_point = last == null ? 0 : last.get(flip).getX2() + 1;

			int super_end_old_point = match == null ? VectorUtils.get(n_points.points, -1)
					: match.get(!flip).getX1() - 1;
			int super_end_new_point = match == null ? VectorUtils.get(o_points.points, -1)
					: match.get(flip).getX1() - 1;

			int start_old_pos = next_old_point;
			int start_new_pos = next_new_point;
			Integer last_new_point = null;

			for (int n_order_p : n_orders) {
				boolean has = false;
				Integer right_new_map = old2new.get(n_order_p);
				if (right_new_map != null) {
					if (last_new_point == null || right_new_map > last_new_point) {
						last_new_point = right_new_map;
						has = true;
					}
				}
				if (has) {
					this.addMapping(res, start_old_pos, n_order_p - 1, start_new_pos,
							o_points.nextPoint(last_new_point, super_end_new_point), flip);
					start_old_pos = n_order_p;
					start_new_pos = last_new_point + 1;

				}
				Integer left_new_map = new2old.get(n_order_p);
				if (left_new_map == null)
					continue;

				this.addMapping(res, start_old_pos, n_points.nextPoint(n_order_p, super_end_old_point), start_new_pos,
						left_new_map - 1, flip);
				start_old_pos = n_order_p + 1;
				start_new_pos = left_new_map;
				last_new_point = null;

			}
			this.addMapping(res, start_old_pos, super_end_old_point, start_new_pos,
					super_end_new_point, flip);

		}

		Vector<HashSet<Pair<A, Integer>>> toNodes(Collection<Integer> orders) {
			return ObjectGetter.map(orders, o -> ordered_nodes.get(o));
		}

		/**
		 * For each node index in ord, keeps its edges into filter, or all its edges if filter is
		 * null, and rewrites them as one src_points position to a set of anti_points positions;
		 * nodes left with no edge are omitted.
		 */
		HashMap<Integer, HashSet<Integer>> getEdges(HashMap<Integer, HashSet<Integer>> src, Collection<Integer> ord,
				HashSet<Integer> filter, APoints src_points, APoints anti_points) {
			HashMap<Integer, HashSet<Integer>> res = new HashMap<>();
			for (int i : ord) {
				Set<Integer> orig_set = filter == null ? src.get(i)
						: SetInfo.intersect(src.get(i), filter);
				if (orig_set == null || orig_set.size() == 0)
					continue;

				res.put(src_points.order_map.get(i),
						ObjectGetter.mapToSet(orig_set, target -> anti_points.order_map.get(target)));
			}
			return res;
		}

		Vector<Pair<HashSet<Pair<A, Integer>>, HashSet<Pair<A, Integer>>>> convertEdges(
				Map<Integer, Integer> relevants) {

			return ObjectGetter.map(relevants.entrySet(),
					e -> Pair.create(ordered_nodes.get(e.getKey()), ordered_nodes.get(e.getValue())));

		}

		/**
		 * Keeps one edge per target: each source's earliest target, and only if that source is the
		 * latest one pointing there. Example: {1: {7, 9}, 3: {7}} gives back edges {7: {1, 3}, 9:
		 * {1}}; source 1 picks 7, but 3 is the latest source of 7, so only 3 -> 7 is kept.
		 */
		HashMap<Integer, Integer> getRelevants(HashMap<Integer, HashSet<Integer>> edges) {
			HashMap<Integer, HashSet<Integer>> back_edges = ObjectGetter.reverseMultiMapH(edges);
			HashMap<Integer, Integer> relevants = new HashMap<>();
			for (Map.Entry<Integer, HashSet<Integer>> edge : edges.entrySet()) {
				int left = edge.getKey();
				Integer right = NumUtils.min(edge.getValue());
				if (left != NumUtils.max(back_edges.get(right)).intValue())
					continue;
				relevants.put(left, right);
			}
			return relevants;
		}

		/**
		 * Handles one gap: turns the bounding matches into anchor index ranges in both objects,
		 * extends transitive edges over those ranges and appends the unmatched region pairs to
		 * res. Returns the anchor indices at which the gap ended, used as search starts for the
		 * next gap.
		 */
		UPair<Integer> getRegion(APoints n_points, APoints o_points, UPair<Integer> last_match, UPair<Region1D> last,
				UPair<Region1D> match,
				Vector<UPair<Region1D>> res) {
			int n_start_point = 0;
			int o_start_point = 0;
			if (last != null) {
				n_start_point = n_points.getPointPos(last.getFirst().getX2(),
						last_match.getFirst()) + 1;
				o_start_point = o_points.getPointPos(last.getSecond().getX2(),
						last_match.getSecond()) + 1;
			}
			int n_end_point = n_points.points.size();
			int o_end_point = o_points.points.size();

			if (match != null) {
				n_end_point = n_points.getPointPos(match.getFirst().getX1(),
						n_start_point);
				o_end_point = o_points.getPointPos(match.getSecond().getX1(),
						o_start_point);
			}

			/**
			 * an edge is valid if it is decompositable and has atleast one relevant pair
			 */
			// we call the propagate to ensure valid transitive ordernesses
			HashSet<Integer> o_order = ObjectGetter.toSet(n_points.updateTransEdges(n_start_point, n_end_point));
			HashSet<Integer> n_order = ObjectGetter.toSet(o_points.updateTransEdges(o_start_point, o_end_point));
			if (n_end_point - n_start_point <= 0
					|| o_end_point - o_start_point <= 0)
				return UPair.createU(n_end_point, o_end_point);

			// Without node indices on both sides there are no cross links to cut by, so the whole
			// gap becomes a single region pair.
			if (!(ObjectGetter.getSize(o_order) > 0 &&
					ObjectGetter.getSize(n_order) > 0)) {
				this.addMapping(res, n_points.points.get(n_start_point), n_points.points.get(n_end_point - 1),
						o_points.points.get(o_start_point),
						o_points.points.get(o_end_point - 1), false);
				return UPair.createU(n_end_point, o_end_point);
			}
			/// If we have potentially edges we only include those that are relevant (one per
			/// node)
			Vector<UPair<Region1D>> tres = res;
			HashSet<UPair<Region1D>> ures = new HashSet<>();
			Vector<Integer> o_unmatched_orders = ObjectGetter.toVector(n_points.getUnmatchedOrderPositions(n_start_point,
					n_end_point));
			Vector<Integer> n_unmatched_orders = ObjectGetter.toVector(o_points.getUnmatchedOrderPositions(o_start_point,
					o_end_point));

			// this are the transitive edges, those we still need to decompose

			HashMap<Integer, HashSet<Integer>> edges = this.getEdges(this.t_edges, o_unmatched_orders,
					ObjectGetter.toSet(n_unmatched_orders), n_points, o_points);
			HashMap<Integer, HashSet<Integer>> anti_edges = this.getEdges(this.t_edges, n_unmatched_orders,
					ObjectGetter.toSet(o_unmatched_orders), o_points, n_points);

			// now we need to calculate the relevants from both sides
			HashMap<Integer, Integer> old2new = this.getRelevants(edges);
			HashMap<Integer, Integer> new2old = ObjectGetter.reverseMap(this.getRelevants(anti_edges));

			Vector<Integer> old_order = ObjectGetter.map(o_unmatched_orders,
					i -> n_points.order_map.get(i));

			// new2old is passed as the old2new parameter and old2new as the new2old parameter of
			// getUMRegions.
			this.getUMRegions(ures, n_points, o_points, old_order, new2old, old2new, false, last, match);

			tres.addAll(ures);
			return UPair.createU(n_end_point, o_end_point);

		}

	}

	/**
	 * Unmatched-region reader built on the graph's unordered decompositor. Built with fast set, it
	 * holds no decompositor and getUnMatchedRegions defers to BasicRegionMatchInfoGetter.
	 */
	public class ERegionMatchInfoGetter extends BasicRegionMatchInfoGetter {
		MergablePartialOrderGraph<Pair<A, Integer>>.UnorderedDecompositor dc;

		/**
		 * With fast off, builds the decompositor and, for each anchor of each object, a map from
		 * every other object to its position in the same node or, failing that, its smallest
		 * position among the nodes the decompositor lists as after this one, null if none.
		 */
		ERegionMatchInfoGetter(boolean fast) {
			if (fast)
				return;
			this.dc = graph.getUnorderedDecompositor();
			Vector<A> aobjs = ObjectGetter.toVector(points.keySet());
			for (int i = 0; i < aobjs.size(); i++) {
				A cobj = aobjs.get(i);
				Vector<HashMap<A, Integer>> vinfos = new Vector<>();
				for (Pair<A, Integer> cpoint : points.get(cobj)) {
					HashSet<Pair<A, Integer>> data = graph.lookup.get(cpoint).data;
					HashMap<A, Integer> info = new HashMap<A, Integer>();

					vinfos.add(info);
					for (Pair<A, Integer> np : data) {
						if (np.getFirst() == cobj)
							continue;
						info.put(np.getFirst(), np.getSecond());
					}
					HashSet<HashSet<Pair<A, Integer>>> true_after = this.dc.after.get(data);

					for (A obj : aobjs) {
						if (obj == cobj)
							continue;
						if (info.containsKey(obj))
							continue;

						Integer nearest = null;
						for (HashSet<Pair<A, Integer>> next : true_after) {
							if (next == null)
								continue;
							for (Pair<A, Integer> n : next) {
								// Keeps the smallest position of obj seen over all after-nodes.
								if (n.getFirst() != obj
										|| (nearest != null && nearest < n.getSecond()))
									continue;
								nearest = n.getSecond();

							}
						}
						info.put(obj, nearest);
					}
				}

			}

		}

		/**
		 * Region from the first to the last position on the element's q1 or q2 side, or null when
		 * that side is empty.
		 */
		Region1D getQRegion(MergablePartialOrderGraph.CompositionElement<Pair<A, Integer>> element, boolean first) {
			Vector<Pair<A, Integer>> elems = first ? element.q1_elems : element.q2_elems;
			if (elems.size() == 0)
				return null;

			return new Region1D(elems.get(0).getSecond(), elems.get(elems.size() - 1).getSecond(), null);
		}

		/**
		 * Scans from position, exclusive, toward the front or back for the nearest entry with a
		 * region on the chosen side and returns just past it (X2 + 1) going back, or just before
		 * it (X1 - 1) going forward. Throws if none is found. Example: limits [(3,3), (8..10),
		 * (21,21)] at position 1 give 4 going back and 20 going forward.
		 */
		int getLimit(Vector<Pair<Region1D, Region1D>> l_regions, int position, boolean reverse, boolean first) {
			int search_start = position;

			int step = reverse ? -1 : +1;
			int end = reverse ? -1 : l_regions.size();
			Pair<Region1D, Region1D> res = null;
			for (int i = search_start + step; i != end; i += step) {
				Pair<Region1D, Region1D> cres = l_regions.get(i);
				Region1D cregion = first ? cres.getFirst() : cres.getSecond();
				if (cregion != null) {
					res = cres;
					break;
				}
			}
			if (res == null)
				throw new FRuntimeException(
						"invalid limit definition, or query (%d / %d) no limit found reverse: %s first: %s! (def was: %s)",
						position, l_regions.size(), reverse, first, l_regions);

			int limit = reverse ? (first ? res.getFirst().getX2() + 1 : res.getSecond().getX2() + 1)
					: (first ? res.getFirst().getX1() - 1 : res.getSecond().getX1() - 1);
			return limit;
		}

		/**
		 * Pads the matched regions with null at both ends so each consecutive pair bounds one gap,
		 * including the gaps before the first and after the last match. A gap's unmatched
		 * decomposition elements split it; a gap without such elements becomes one region pair
		 * when both sides have positive width.
		 */
		@Override
		public Vector<UPair<Region1D>> getUnMatchedRegions(A o, A n) {
			if (this.dc == null)
				return super.getUnMatchedRegions(o, n);

			Vector<Pair<A, Integer>> o_points = points.get(o);
			Vector<Pair<A, Integer>> n_points = points.get(n);
			Vector<UPair<Region1D>> mregions = this.getMatchedRegions(o, n);
			MergablePartialOrderGraph<Pair<A, Integer>>.UnorderedDecompositor.PairCompositionGetter oracle = this.dc
					.decompose(o_points, n_points);
			Vector<UPair<Region1D>> res = new Vector<>();
			log.debug("matched regions %s vs %s: %s", o, n, mregions);
			log.debug("unmatched %s vs %s\n", o, n);
			mregions.insertElementAt(null, 0);
			mregions.add(null);
			// Last anchor positions, which bound the trailing gap.
			int olen = VectorUtils.get(points.get(o), -1).getSecond();
			int nlen = VectorUtils.get(points.get(n), -1).getSecond();
			for (int i = 1; i < mregions.size(); i++) {
				UPair<Region1D> last = mregions.get(i - 1);
				UPair<Region1D> next = mregions.get(i);
				Vector<MergablePartialOrderGraph.CompositionElement<Pair<A, Integer>>> elems = ObjectGetter
						.filter(oracle.getOrderedDecomposition(
								last == null ? null : Pair.create(o, last.getFirst().getX2()),
								next == null ? null : Pair.create(o, next.getFirst().getX1())),
								el -> !el.isMatched());

				// One past the previous match's end on each side, or 0 before the first match.
				int q_limit_l = last == null ? 0 : last.getFirst().getX2() + 1;
				int q_limit_m = last == null ? 0 : last.getSecond().getX2() + 1;

				int q_limit_r = next == null ? olen : next.getFirst().getX1() - 1;
				int q_limit_mr = next == null ? nlen : next.getSecond().getX1() - 1;
				log.debug("match[%d]: %s last: %s reg1: %d-%d reg2: %d-%d\n" + "decopm:\n%s", i, mregions.get(i), last,
					q_limit_l, q_limit_r, q_limit_m, q_limit_mr, elems);
				if (elems.size() < 1) {
					if (q_limit_r > q_limit_l &&
							q_limit_mr > q_limit_m) {
						res.add(UPair.createU(new Region1D(q_limit_l, q_limit_r),
								new Region1D(q_limit_m, q_limit_mr)));
					}

					continue;
				}

				log.debug("got multi split region\n" + elems);
				Pair<Region1D, Region1D> first_limit = null;
				Pair<Region1D, Region1D> last_limit = null;

				// Sentinels one before the left bounds and one after the right bounds make
				// getLimit return exactly the gap bounds for the outermost elements.
				Vector<Pair<Region1D, Region1D>> limits = new Vector<>();
				// first one is: (lx, rx): (limit - 1, limit - 1):
				limits.add(
						Pair.create(new Region1D(q_limit_l - 1, q_limit_l - 1, null), new Region1D(q_limit_m - 1,
								q_limit_m - 1, null)));
				for (MergablePartialOrderGraph.CompositionElement<Pair<A, Integer>> e : elems) {
					first_limit = Pair.create(this.getQRegion(e, true), this.getQRegion(e, false));

					limits.add(first_limit);
				}
				// last is: (lx, rx): (limit + 1, limit + 1)
				limits.add(
						Pair.create(
								new Region1D(q_limit_r + 1, q_limit_r + 1, null), new Region1D(q_limit_mr + 1,
										q_limit_mr + 1, null)));
				log.debug("limits: %s", limits);
				// Each element gets the span between its nearest neighbours that have a region on
				// each side, so its own region lies inside that span. Spans that come out inverted
				// are skipped.
				for (int p = 1; p < limits.size() - 1; p++) {
					int q_limit_l_ = getLimit(limits, p, true, true);
					int q_limit_r_ = getLimit(limits, p, false, true);

					int q_limit_m_ = getLimit(limits, p, true, false);
					int q_limit_mr_ = getLimit(limits, p, false, false);

					log.debug("query limit :  " + limits.get(p));
					log.debug("next limits: (%d-%d) vs (%d, %d)", q_limit_l_, q_limit_r_, q_limit_m_, q_limit_mr_);
					if (q_limit_l_ > q_limit_r_
							|| q_limit_m_ > q_limit_mr_)
						continue;
					res.add(UPair.createU(new Region1D(q_limit_l_, q_limit_r_),
							new Region1D(q_limit_m_, q_limit_mr_)));

				}
			}
			return res;
		}
	}

	/**
	 * Defaults to fast, which gives a reader deferring to BasicRegionMatchInfoGetter.
	 */
	public RegionMatchInfoGetter<A> getRegionMatchInfo() {
		return this.getRegionMatchInfo(true);
	}

	@Override
	public RegionMatchInfoGetter<A> getRegionMatchInfo(boolean fast) {
		return this.getRegionMatchInfo(fast, false);

	}

	/**
	 * fast or decompose set yields the decompositor-based reader, which builds a decompositor only
	 * when fast is off; only both false yields TransTester.
	 */
	public RegionMatchInfoGetter getRegionMatchInfo(boolean fast, boolean decompose) {
		return fast || decompose ? new ERegionMatchInfoGetter(fast) : new TransTester();
	}

	/**
	 * Iterates the merged node sets, each a set of (object, position) pairs, through the graph's
	 * iterator with the given sorter.
	 */
	public Iterator<HashSet<Pair<A, Integer>>> getGraphIterator(PartialOrderGraph.GraphSorter p) {
		return this.graph.iterator(p);
	}

	@Override
	public Iterator<HashSet<Pair<A, Integer>>> getGraphIterator() {
		return this.graph.iterator();
	}

	/**
	 * One past the object's last anchor position; right after addRegionSource(obj, 10) this is 10.
	 */
	@Override
	protected int getLastMatchedPoint(A obj) {
		return VectorUtils.get(this.points.get(obj), -1).getSecond() + 1;
	}

}
