/*
 * Keeps an ordering over positions of several registered sequences as a directed graph, where each
 * node groups positions from different sequences that have been matched to one another. Sources
 * are registered with their lengths first. The first match then builds per-sequence sorted point
 * lists, position lookups and shared start and end sentinel nodes, and after that no more sources
 * can be added. Each match adds the two positions as nodes if they are new, walks ancestors and
 * descendants to check that joining them would not place one node both before and after the other,
 * and then merges them into one node. Region matches also record which regions equal each other,
 * and a graph iterator lists the merged groups in an order that follows the edges.
 */
package lmu.utils.partialorder;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;

public class PartialOrderIntGraph<E> extends PartialOrderSetGraph<E> {

	Logger log = LogConfig.getLogger();
	/**
	 * Marks an entity with no position in a node. Stored positions are shifted up by one and begin
	 * at the sentinel 0, so -1 cannot clash with a real position.
	 */
	private static int NOT_MATCHED_POSITION = -1;
	/**
	 * Per entity id, maps a stored (shifted) position to the node that currently holds it. merge
	 * repoints these entries to the surviving node.
	 */
	TIntObjectHashMap<Node>[] lookup;
	/**
	 * Per entity id, the stored positions in ascending order, bracketed by the sentinels 0 and
	 * length+1 that init adds.
	 */
	Vector<Integer>[] points;
	/**
	 * Per entity id, maps a stored position to its index in points. addPoint renumbers the later
	 * entries after each insertion.
	 */
	TIntIntHashMap[] pointLookup;
	/**
	 * Sentinel nodes that hold position 0 and length+1 for every entity, so every added point has
	 * neighbours on both sides.
	 */
	Node start,end;
	final TObjectIntHashMap<E> idMapping = new TObjectIntHashMap<>();
	final TIntObjectHashMap<E> revIdMapping = new TIntObjectHashMap<>();
	/**
	 * Length of each source, indexed by its id. Its size becomes numEntities at init.
	 */
	final List<Integer> lengths = new ArrayList<Integer>();
	private int numEntities;
	/**
	 * Source of unique node ids, which preSufCheck uses as BitSet indices.
	 */
	private int nodeIdCounter = 0;
	
	@Override
	public RegionMatchInfoGetter<E> getRegionMatchInfo(boolean applyTransitivity) {
		
		// Only the transitive view is provided; passing false is rejected.
		if(!applyTransitivity) {
			throw new UnsupportedOperationException("Not yet implemented");
		}
		
		return new BasicRegionMatchInfoGetter();
	}

	
	
	private boolean init = false;

	/**
	 * A graph vertex holding, per entity, one stored position or NOT_MATCHED_POSITION. preNodes
	 * and postNodes are its direct predecessors and successors in the order.
	 */
	class Node {
		Set<Node> preNodes;
		Set<Node> postNodes;
		int matches[];
		int nodeId;
		public void addPosition(int seq, int id) {
			matches[seq] = id;
		}

		/**
		 * Counts the entities that have a position in this node, e.g. 2 after one pairwise merge
		 * of two fresh points.
		 */
		public int matches() {
			int count=0;
			for(int i=0;i<numEntities;i++) {
				if(matches[i]!=NOT_MATCHED_POSITION) {
					count++;
				}
			}
			return count;
		}

		public HashSet<Pair<E,Integer>> getData() {
			HashSet<Pair<E, Integer>> data = new HashSet<>();
			for(int i=0; i<matches.length;i++) {
				if(matches[i]!=NOT_MATCHED_POSITION) {
					E obj = revIdMapping.get(i);
					// Shifts the stored position back by one, so a point stored as 5 is reported
					// as position 4.
					data.add(Pair.create(obj, matches[i]-1));
				}
			}
			return data;
		}

		public Node(int nodeId) {
			this.nodeId=nodeId;
			// numEntities must already be set by init, because the array is sized from it.
			matches = new int[numEntities];
			for(int i=0;i<numEntities;i++) {
				matches[i]=NOT_MATCHED_POSITION;
			}
			preNodes = new HashSet<>();
			postNodes= new HashSet<>();
		}

		@Override
		public String toString() {
			String str = "";
			for(int i=0;i<numEntities;i++) {
				if(matches[i]!=NOT_MATCHED_POSITION) {
					str+=revIdMapping.get(i).toString()+":"+(matches[i]-1)+" ";
				}
			}
			return str.trim();
		}

	}

	
	public Vector<UPair<Region1D>> getUnmatched(int e1,int e2)
	{
		if(!init) init();
		
		Vector<UPair<Region1D>> unmatched = new Vector<>();
		
		return unmatched;
	}



	
	@Override
	protected int getLastMatchedPoint(E obj) {
		// Takes the largest stored point and shifts it back. That point is the end sentinel
		// length+1 when all added points lie inside the range, so a source of length 100 then
		// yields 100.
		int i = idMapping.get(obj);
		return points[i].get(points[i].size()-1)-1;
	}



	/**
	 * Folds source into target. Target takes over the positions and edges of source, the
	 * neighbours are rewired to target, and source is emptied.
	 */
	private void merge(Node target,Node source){
		for(int i=0;i<numEntities;i++) {
			// Take over every position the source has; two different set positions contradict each other
			if((source.matches[i]!=NOT_MATCHED_POSITION || target.matches[i]!=NOT_MATCHED_POSITION) 
					&& (source.matches[i]!=NOT_MATCHED_POSITION || target.matches[i]==NOT_MATCHED_POSITION)) {
				// This is reached only when source has a position for entity i. It throws just
				// when target also holds a different one, e.g. 5 against 7; an equal or absent
				// target position passes.
				if((source.matches[i]==NOT_MATCHED_POSITION || target.matches[i]!=NOT_MATCHED_POSITION)
						&& (target.matches[i]!=source.matches[i] || target.matches[i]==NOT_MATCHED_POSITION)) {
					throw new RuntimeException("Not possible:"+target.matches[i]+" "+source.matches[i]);
				}
				target.matches[i]=source.matches[i];
				// Repoints the lookup so that later addPoint calls for this position find the
				// merged node instead of source.
				lookup[i].put(target.matches[i], target);
			}
		}
		target.preNodes.addAll(source.preNodes);
		target.postNodes.addAll(source.postNodes);
		// Each former neighbour of source gains a link to target here and loses its link to source
		// below.
		ObjectGetter.apply(source.preNodes, n->{
			n.postNodes.add(target);
		});
		
		ObjectGetter.apply(source.postNodes, n->{
			n.preNodes.add(target);
		});
		
		ObjectGetter.apply(source.preNodes, n->{
			n.postNodes.remove(source);
		});
		
		ObjectGetter.apply(source.postNodes, n->{
			n.preNodes.remove(source);
		});
		
		// Drops edges that run from a predecessor of target straight to a successor of target,
		// since that ordering is already implied by the path through target.
		for(Node n:target.preNodes) {
			n.postNodes.removeAll(target.postNodes);
		}
		
		for(Node n:target.postNodes) {
			n.preNodes.removeAll(target.preNodes);
		}
		
		log.debug("Merged node: %s (pre:%s) (post:%s)",target,target.preNodes,source.postNodes);
		
		//Don't allow reuse
		source.postNodes=null;
		source.preNodes=null;
		source.matches=null;
	}
	
	/**
	 * Returns the node holding a stored position of entity seq and its index in points. For a new
	 * position it creates a single-entity node linked between its sorted neighbours.
	 */
	private Pair<Node,Integer> addPoint(int seq,int point) {
		
		if(lookup[seq].containsKey(point)) {
			return Pair.create(lookup[seq].get(point), pointLookup[seq].get(point));
		}
		
		Node node = new Node(nodeIdCounter++);
		node.addPosition(seq,point);
		
		lookup[seq].put(point, node);
		
		int pos = VectorUtils.insertSorted(points[seq], point, (x,y)->x-y);
		
		// Inserting a point moves every later point up one index, so their pointLookup entries are
		// renewed. For example, inserting 5 into [0,3,8,101] at index 2 moves 8 to index 3 and 101
		// to index 4.
		for(int i=pos+1;i<points[seq].size();i++) {
			int p = points[seq].get(i);
			pointLookup[seq].put(p, i);
		}
		
		
		// Because of the sentinels, both neighbours exist for any stored position from 1 to
		// length. The older edge between the two neighbours is left in place.
		Integer preP = points[seq].get(pos-1);
		Integer postP = points[seq].get(pos+1);
		
		Node preN = lookup[seq].get(preP);
		Node postN = lookup[seq].get(postP);
		
		preN.postNodes.add(node);
		postN.preNodes.add(node);
		node.postNodes.add(postN);
		node.preNodes.add(preN);
		
		pointLookup[seq].put(point, pos);
		
		log.debug("Add point %d for seqIndex: %d (pre:%s) (post:%s)",point-1,seq,node.preNodes,node.postNodes);
		
		return Pair.create(node,pos);
	}
	
	@Override
	public boolean match(E e1, Region1D p1, E e2, Region1D p2)
	{
		// Only the case where exactly one region is one long is rejected; unequal lengths above
		// one pass.
		if((p1.getLength()==1 || p2.getLength()==1) && p1.getLength()!=p2.getLength()) {
			throw new FRuntimeException("invlaid matching %s:%s vs %s:%s one region is one long, the otherone >1 -> implies 1:n matching", e1,p1,e2,p2);
		}
		
		if (!init) 
			init();

		if(!idMapping.containsKey(e1)) throw new RuntimeException("Object:"+e1+" not registred");
		if(!idMapping.containsKey(e2)) throw new RuntimeException("Object:"+e2+" not registred");
		
		int e1Id = idMapping.get(e1);
		int e2Id = idMapping.get(e2);		
		
		// The first pass only checks the pairs of first and last positions, with the region end
		// treated as exclusive, though it still creates their nodes. A failure returns before any
		// merge.
		boolean posible = match(e1Id, p1.getX1(), e2Id, p2.getX1(),false,true)
				&&match(e1Id, p1.getX2()-1	, e2Id, p2.getX2()-1,false,true);
		
		//Not possible matching
		if(!posible) {
			return false;
		}
		
		// The second pass merges both pairs with the check skipped, because it has just passed.
		boolean allMatching = 
				match(e1Id, p1.getX1(), e2Id, p2.getX1(),true,false)
				&&match(e1Id, p1.getX2()-1	, e2Id, p2.getX2()-1,true,false);
		
		if(allMatching) {
			Region1D r1 = null;
			Region1D r2 = null;
			r1 = new Region1D(p1.getX1(),p1.getX2()-1);
			r2 = new Region1D(p2.getX1(),p2.getX2()-1);

			
			HashSet<ARegion<E>> equal = region_mappings.get(new ARegion<E>(e1,p1));
			// A pair already recorded as equal needs no new mapping entries.
			if(equal!=null && equal.contains(new ARegion<E>(e2,p2))) {
				return true;
			}
			
			ARegion<E> mainRegion = new ARegion<E>(e1,p1);
			ARegion<E> otherRegion = new ARegion<E>(e2,p2);
			
			// Keeps region_mappings transitive: every region already equal to one side becomes
			// equal to the other side, in both directions.
			ObjectGetter.apply(region_mappings.get(mainRegion), tr -> {
				addMapping(tr, otherRegion);
				addMapping(otherRegion,tr);
			});
			
			ObjectGetter.apply(region_mappings.get(otherRegion), tr -> {
				addMapping(tr, mainRegion);
				addMapping(mainRegion,tr);
			});
			
			addMapping(mainRegion, otherRegion);
			addMapping(otherRegion,mainRegion);
		}
		
		return allMatching;
	}
	
	@Override
	public Collection<E> getRegionSources() {
		return revIdMapping.valueCollection();
	}



	@Override
	public int getNumRegionSources() {
		return numEntities;
	}



	@Override
	public boolean match(E e1, int pos1, E e2, int pos2)
	{
		if (!init) 
			init();
		
		// Unregistered objects are rejected before their ids are read, since the Trove map returns
		// a default value for missing keys.
		if(!idMapping.containsKey(e1)) throw new RuntimeException("Object:"+e1+" not registred");
		if(!idMapping.containsKey(e2)) throw new RuntimeException("Object:"+e2+" not registred");
		
		int e1Id = idMapping.get(e1);
		int e2Id = idMapping.get(e2);		
		
		return match(e1Id, pos1, e2Id, pos2);
	}
	
	/**
	 * Checks and merges in one step. Positions are unshifted, from 0 to length-1.
	 */
	public boolean match(int ei1,int p1,int ei2,int p2) {
		return match(ei1, p1, ei2, p2, false, false);
	}
	
	/**
	 * force skips the consistency check, and consistencyOnly stops before merging. Both positions
	 * are added to the graph in either case.
	 */
	private boolean match(int ei1,int p1,int ei2,int p2, boolean force, boolean consistencyOnly) {
		
		if (!init) 
			init();

		// Shifts past the start sentinel at 0, so position 0 becomes stored point 1.
		p1++; p2++;

		Pair<Node, Integer> r1 = addPoint(ei1, p1);
		Pair<Node, Integer> r2 = addPoint(ei2, p2);

		Node d1 = r1.getFirst();
		Node d2 = r2.getFirst();

		// The two positions already share a node, e.g. after an identical earlier call, so the
		// match holds without changes.
		if(d1==d2) {
			return true;
		}
		
		boolean consistent = force;
		
		if(!force) {
			//Let us find the bounds
			
			Node boundMin=null;
			// Walks down the points of ei1 from the new node's index, d1 included, to find the
			// nearest node already tied to an ei2 position below p2. That node bounds the backward
			// search.
			int limit = r1.getSecond();
			for(int i=limit;i>0;i--) {
				int key = points[ei1].get(i);
				Node node = lookup[ei1].get(key);
				if(node.matches[ei2]!=NOT_MATCHED_POSITION && node.matches[ei2]<p2) {
					boundMin= node;
					break;
				}
			}

			Node boundMax=null;
			limit = r1.getSecond();
			for(int i=limit;i<-points[ei1].size();i++) {
				int key = points[ei1].get(i);
				Node node = lookup[ei1].get(key);
				if(node.matches[ei2]!=NOT_MATCHED_POSITION && node.matches[ei2]>p2) {
					boundMax = node;
					break;
				}
			}
			
			
			consistent = isConsistent(d1, d2, boundMin, boundMax);
			
			if(!consistent) {
				return false;
			}
		}
		
		if(consistencyOnly) {
			return true;
		}
		
		
		log.debug("%d:%d and %d:%d => %b", ei1,p1-1,ei2,p2-1,consistent);
		merge(d1, d2);
		return true;
	}
	
	/**
	 * Merging is allowed only if neither node can reach the other, so the check runs in both
	 * directions.
	 */
	private boolean isConsistent(Node one,Node two, Node b1,Node b2) {
		if(!preSufCheck(one, two, b1, b2))
			return false;
			
		return preSufCheck(two, one, b1, b2);
	}

	/**
	 * Walks the ancestors of one and the descendants of two in turn, using depth-first stacks. A
	 * node seen by both walks lies on a path from two to one, so merging would create a cycle and
	 * false is returned.
	 */
	private boolean preSufCheck(Node one,Node two, Node b1,Node b2) {
		BitSet preNodeIds = new BitSet();
		BitSet postNodeIds = new BitSet();
		
		Stack<Node> pre = new Stack<Node>();
		Stack<Node> post = new Stack<Node>();
		
		pre.add(one);
		post.add(two);
		
		while(!pre.isEmpty() || !post.isEmpty()) {
			if(!pre.isEmpty()) {
				Node next = pre.pop();
				// A node already seen from this side is skipped. This continue also skips this
				// round's step on the other side.
				if(preNodeIds.get(next.nodeId)) continue;

				preNodeIds.set(next.nodeId);
				
				// Reaching b1 abandons the whole backward walk, not only this branch.
				if(next==b1) {
					//Bottom reached
					pre.clear();
					continue;
				}
				
				// With edges two→x→one, x is found by both walks, and the second walk to reach it
				// ends here.
				if(postNodeIds.get(next.nodeId)) {
					//OUPS
					return false;
				}
				
				pre.addAll(next.preNodes);	
			}
			if(!post.isEmpty()) {
				Node next = post.pop();
				if(postNodeIds.get(next.nodeId)) continue;
				
				postNodeIds.set(next.nodeId);
				
				if(next==b2) {
					//Bottom reached
					post.clear();
					continue;
				}
				
				if(preNodeIds.get(next.nodeId)) {
					//OUPS
					return false;
				}
				
				post.addAll(next.postNodes);	
			}
		}
		
		return true;
	}


	/**
	 * Runs once, either lazily from match or when called directly. numEntities must be set before
	 * the sentinel nodes are built, because Node sizes its array from it.
	 */
	private void init() {
		if (init) {
			log.warn("init method already called");
			return;
		}
		this.numEntities = lengths.size();

		points = new Vector[numEntities];
		lookup = new TIntObjectHashMap[numEntities];
		pointLookup = new TIntIntHashMap[numEntities];
		
		start= new Node(nodeIdCounter++);
		end  = new Node(nodeIdCounter++);
		start.postNodes.add(end);
		end.preNodes.add(start);
		
		for(int i=0;i<numEntities;i++) {
			points[i]=new Vector<Integer>();
			lookup[i] = new TIntObjectHashMap<>();
			pointLookup[i] = new TIntIntHashMap();
			
			// Every entity gets position 0 in start and length+1 in end, so any stored point from
			// 1 to length falls between two existing points.
			start.addPosition(i,0);
			end.addPosition(i,lengths.get(i)+1);
			
			points[i].add(0);
			points[i].add(lengths.get(i)+1);
			
			lookup[i].put(0,start);
			lookup[i].put(lengths.get(i)+1,end);
		}
		
		init=true;
	}




	@Override
	public void addRegionSource(E object, int length) {
		// Ids are handed out in registration order, so an object's id is its index in lengths and
		// in the per-entity arrays. Registering the same object twice overwrites its id in
		// idMapping.
		if(init) throw new RuntimeException("Cannot add objects after initialization");

		objects.add(object);
		idMapping.put(object, lengths.size());
		revIdMapping.put(lengths.size(),object);
		lengths.add(length);
	}

	/**
	 * Visits nodes from start so that each node comes after all its predecessors, and yields the
	 * entity-position sets of nodes that join two or more entities. hasNext does the advancing and
	 * next only returns the cached set, so each next must follow exactly one hasNext.
	 */
	class GraphIterator implements Iterator<HashSet<Pair<E, Integer>>>{
		HashSet<Node> visited= new HashSet<>();
		LinkedList<Node> q = new LinkedList<>();
		/**
		 * Per entity, the number of visited nodes that had a position for it. cmp uses these
		 * counts to break ties.
		 */
		int[] totalCurrentMatches;
		/**
		 * Orders the queue by number of unvisited predecessors, fewest first. On a tie, the node
		 * whose entities have more visited nodes comes first: with totals [3,5], a node on entity
		 * 1 alone (5) precedes a node on entity 0 alone (3).
		 */
		Comparator<Node> cmp = (n1, n2)->{

			if(n1==n2) return 0;

			int pre1=0;
			for(Node tn:n1.preNodes) pre1+=visited.contains(tn)?0:1;


			int pre2=0;
			for(Node tn:n2.preNodes) pre2+=visited.contains(tn)?0:1;

			int c = pre1-pre2;
			if(c!=0) return c;

			for(int i=0;i< n1.matches.length;i++) {
				if(n1.matches[i]!=NOT_MATCHED_POSITION)
					pre1+=totalCurrentMatches[i];

				if(n2.matches[i]!=NOT_MATCHED_POSITION)
					pre2+=totalCurrentMatches[i];
			}

			return pre2-pre1;
		};
		HashSet<Pair<E, Integer>> next=null;
		Node current=null;
		public Node getCurrentNode() {
			return current;
		}

		public GraphIterator() {
			totalCurrentMatches = new int[numEntities];
			q.add(start);
			int i=0;
		}

		@Override
		public boolean hasNext() {
			while(!q.isEmpty()) {
				Node node = q.poll();
				// A node can be queued once per predecessor, so repeats are dropped here.
				if(visited.contains(node)) continue;
				
				// Every predecessor must be visited first. Otherwise the queue state is logged and
				// the traversal fails.
				for(Node pre:node.preNodes) {
					if(!visited.contains(pre)) {
						log.fatal(node+" q:"+q+" pre:"+pre);

						for(Node q:q) {
							int pre1=0;
							for(Node tn:q.preNodes) pre1+=visited.contains(tn)?0:1;
							log.fatal("\t"+pre1+"\n");
						}

						throw new RuntimeException("Inconsistent data");
					}
				}
				visited.add(node);
				for(int i=0;i<node.matches.length;i++) {
					if(node.matches[i]!=NOT_MATCHED_POSITION)
						totalCurrentMatches[i]++;
				}
				
				next = node.getData();
				
				current=node;
				for(Node posNext:node.postNodes) {
					q.add(posNext);
				}
				// Re-sorts after each visit, because visiting changes both the
				// unvisited-predecessor counts and the tie totals.
				Collections.sort(q,cmp);
				// Sentinels and single-entity nodes are passed over but still expand the
				// traversal.
				if(node==start || node==end) {
					continue;
				}
				
				if(next.size()<=1) continue;
				
				return true;
			}
			return false;
		}

		@Override
		public HashSet<Pair<E, Integer>> next() {
			return next;
		}

	}
	
	/**
	 * Gives the same iteration as getGraphIterator, but the concrete type keeps getCurrentNode
	 * reachable.
	 */
	public GraphIterator getGraph() {
		return new GraphIterator();
	}

	@Override
	public Iterator<HashSet<Pair<E, Integer>>> getGraphIterator() {
		return new GraphIterator();
	}
	
	/**
	 * Prints one matched group per line, calling hasNext once before each next.
	 */
	private void printGraph(final PrintWriter ps) {
		
		Iterator<HashSet<Pair<E, Integer>>> a = getGraph();
		while(a.hasNext()) {
			ps.println(a.next());
		};
		ps.flush();
	}
	
	/**
	 * Times matching equal positions i between every pair of ten sources of length 1000, for each
	 * i from 0 to 999.
	 */
	public static void allMatchTest() {
		
		int maxPosition = 1000;
		List<Long> times = new ArrayList<>();
		
		long time = System.currentTimeMillis();
		PartialOrderRegionGraph prog = new PartialOrderRegionGraph();
		PartialOrderIntGraph prog2 = new PartialOrderIntGraph();
		
		int[] rs = new int[10];
		for(int i=0;i<rs.length;i++) {
			prog.addRegionSource(i, maxPosition);
			prog2.addRegionSource(i, maxPosition);
		}
		
		prog2.init();
		
		for(int i=0;i<maxPosition;i++) {
			for(int id1=0;id1<rs.length;id1++) {
				for(int id2=id1+1;id2<rs.length;id2++) {
					Integer r1 = id1;
					Integer r2 = id2;

					boolean match2 =prog2.match(r1, i, r2, i);
					
					if(match2!=match2) {
						throw new RuntimeException("ERROR");
					}
				}
			}
		}
		
		long tt  = System.currentTimeMillis()-time;
		times.add(tt);
		System.out.println(tt);
		
		long meanTime = NumUtils.mean(times);
		System.out.println("Mean::"+meanTime);
	}
	
	
	/**
	 * Matches B20 with C50 and A10 with B40 in both graph implementations. The results are not
	 * compared.
	 */
	public static void testUnmatched() {
		PartialOrderRegionGraph prog = new PartialOrderRegionGraph();
		PartialOrderIntGraph prog2 = new PartialOrderIntGraph();
		
		prog.addRegionSource("A", 100);
		prog2.addRegionSource("A", 100);
		
		prog.addRegionSource("B", 100);
		prog2.addRegionSource("B", 100);
		
		prog.addRegionSource("C", 100);
		prog2.addRegionSource("C", 100);
		
		prog2.init();
		
		prog.match("B", 20, "C", 50);
		prog.match("A", 10, "B", 40);

		prog2.match("B", 20, "C", 50);
		prog2.match("A", 10, "B", 40);
	}
	
	
	/**
	 * Matches region [55,60) of sources 0 and 1 with source 2 and region [0,20) of source 0 with
	 * source 1. It then prints the unmatched regions between sources 0 and 1 from both
	 * implementations; match initialises the graph lazily.
	 */
	public static void testRandomRegionUnmatched() {
		
		Random r = new Random(96);
		int numSeq=3;
		int maxposition = 100;
		int offset=50;
		
		long time = System.currentTimeMillis();
		
		PartialOrderIntGraph g2 = new PartialOrderIntGraph();
		PartialOrderRegionGraph g1 = new PartialOrderRegionGraph();
		
		
		for(int i=0;i<numSeq;i++) {
			g2.addRegionSource(i, maxposition);
			g1.addRegionSource(i, maxposition);
		}
		
		
		boolean m1,m2;
		
		int x1 =55;
		int x2 =60;
		
		m1 = g2.match(0, new Region1D(x1,x2), 2, new Region1D(x1,x2));
		m2 = g1.match(0, new Region1D(x1,x2), 2, new Region1D(x1,x2));
		
		m1 = g2.match(1, new Region1D(x1,x2), 2, new Region1D(x1,x2));
		m2 = g1.match(1, new Region1D(x1,x2), 2, new Region1D(x1,x2));
		
		m1 = g2.match(0, new Region1D(0,20), 1, new Region1D(0,20));
		m2 = g1.match(0, new Region1D(0,20), 1, new Region1D(0,20));
		
		long tt  = System.currentTimeMillis()-time;
		System.out.println(tt);
		
		
		System.out.println("This (1,2)");
		System.out.println(g2.getRegionMatchInfo(true).getUnMatchedRegions(0, 1));
		System.out.println("Orig (1,2)");
		System.out.println(g1.getRegionMatchInfo(true).getUnMatchedRegions(0, 1));
	}
	
	/**
	 * Over 20 rounds, feeds a million random position pairs from 0 to 99 to both implementations.
	 * At the first differing result it prints both graphs and exits with status 1.
	 */
	public static void testRandom() {
		Random r = new Random(0);
		Random rand = r;
		int numSeq=10;
		int maxposition = 1000;
		
		System.out.println("Match random");
		
		List<Long> times = new ArrayList<>();
		
		for(int rount=0; rount<20; rount++) {
			PartialOrderRegionGraph g1 = new PartialOrderRegionGraph();
			PartialOrderIntGraph g2 = new PartialOrderIntGraph();
			for(int i=0;i<numSeq;i++) {
				g2.addRegionSource(i, maxposition);
				g1.addRegionSource(i, maxposition);
			}

			g2.init();
			
			long time = System.currentTimeMillis();
			
			boolean m1,m2;
			for(int i=0;i<1000000;i++) {
				int p1=rand.nextInt(100);
				int p2=rand.nextInt(100);
				int seq1 = rand.nextInt(numSeq);
				int seq2 = rand.nextInt(numSeq);

				// Same-source pairs are skipped but still use up an iteration.
				if(seq1==seq2) {
					continue;
				}

				m1= g1.match(seq1, p1, seq2, p2);
				m2= g2.match(seq1, p1, seq2, p2);

				if(m1!=m2) {
					System.err.println("Inconsistent:"+seq1+" "+p1+" "+seq2+" "+p2);
					System.out.println(m1+" "+m2);
					g2.printGraph(new PrintWriter(System.out));
					Iterator<HashSet<Pair<Integer, Integer>>> graphIterator = g1.getGraphIterator();
					while(graphIterator.hasNext()) {
						HashSet<Pair<Integer, Integer>> d=graphIterator.next();
						if(d.size()>1)
							System.out.println(d);
					}
					System.exit(1);
				}
			}
			g1.getRegionMatchInfo(true);
			long tt  = System.currentTimeMillis()-time;
			times.add(tt);
			System.out.println(tt);
		}
		long meanTime = NumUtils.mean(times);
		System.out.println("Time::"+meanTime);
	}

	public static void main(String[] args) {
		testRandomRegionUnmatched();
	}
}
