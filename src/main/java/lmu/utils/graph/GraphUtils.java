/*
 * Builds adjacency maps from an element iterator and an edge callback, closes them transitively,
 * and finds shortest paths with a level-by-level breadth-first search. calcShortestPaths expands
 * whole levels until the target appears, and it records every previous-level node that reaches
 * each newly found node. It then walks back from the target to build a map from each node to its
 * successors on some shortest path. ShortestPathInfo walks that map forward to produce one path.
 * getShortestPath and getShortestPaths both wrap calcShortestPaths and return null when the target
 * cannot be reached.
 */
package lmu.utils.graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

public class GraphUtils {
    /**
     * Returns the outgoing neighbours of an element; calcShortestPaths treats a null iterator as
     * having no neighbours.
     */
    public interface EdgeGetter<A>{
	Iterator<A> getEdges(A el);
    }

    /**
     * Each element maps to the set of its direct neighbours; if the iterator yields an element
     * twice, the later put replaces the earlier set.
     */
    public static<A> HashMap<A,HashSet<A>> getEdges(Iterator<A> eles, EdgeGetter<A> eg){
	HashMap<A,HashSet<A>> ret = new HashMap<A,HashSet<A>>();
	while(eles.hasNext()){
	    A ele = eles.next();
	    ret.put(ele, ObjectGetter.toSet(eg.getEdges(ele)));
	}
	return ret;
    }

    public static<A> HashMap<A,HashSet<A>> getTransitiveEdges(Iterator<A> elems, EdgeGetter<A> eg){
	return getTransitiveEdges(getEdges(elems,  eg));
    }

    /**
     * Each round extends every set by one more hop, using the direct edges of its current members,
     * and rounds repeat until the total edge count stops growing. Example: with a->b, b->c and
     * c->d, round one gives a {b,c} and b {c,d}, so the total goes from 3 to 5. Round two gives a
     * {b,c,d}, a total of 6, and round three adds nothing, so the loop stops. Nodes that only
     * appear as targets get no key, and a node on a cycle ends up in its own set.
     */
    public static<A> HashMap<A,HashSet<A>> getTransitiveEdges(HashMap<A,HashSet<A>> direct_edges){
	// just transitive close them :)
	HashMap<A,HashSet<A>> tmp = new HashMap<A,HashSet<A>>();
	// Each neighbour set is copied, so the caller's sets in direct_edges do not grow.
	for(A k : direct_edges.keySet()) tmp.put(k, new HashSet<A>(direct_edges.get(k)));

	int old_nb_edges = 0;
	int nb_edges = NumUtils.sum( tmp.values(), (s)-> s.size());
	// Sets only grow and are bounded by the number of keys and targets, so the count must
	// eventually stop rising.
	while(nb_edges > old_nb_edges){
	    old_nb_edges = nb_edges;
	    for(A k : ObjectGetter.toVector(tmp.keySet())){
		HashSet<A> new_neighs = new HashSet<A>();
		for(A nis : tmp.get(k)){
		    HashSet<A> n_neigh = direct_edges.get(nis);
		    if(n_neigh == null) continue;
		    new_neighs.addAll(n_neigh);
		}
		tmp.get(k).addAll(new_neighs);
	    }
	    nb_edges = NumUtils.sum( tmp.values(), (s)-> s.size());
	}
	return tmp;
    }

    /**
     * One search node per graph node; distance is the parent's distance plus one, which is the BFS
     * level at which the node was first reached.
     */
    static class DistanceNode<A>{
	A node ;
	int distance;
	/**
	 * Every node of the previous level with an edge to this node, so the backward walk can follow
	 * all shortest routes, not only the first one.
	 */
	HashSet<DistanceNode<A> > parents = new  HashSet<DistanceNode<A> >();
	HashSet<A> children = new HashSet<A>();
	DistanceNode(A a, DistanceNode<A> parent){
	    this.node = a;
	    this.distance = parent == null ? 0 : (parent.distance + 1) ;
	}
    }

    public static<A> Vector<A> getShortestPath(A src, A target, HashMap<A,HashSet<A>> edges){
	// A node without an entry in the map gives a null iterator, which the search skips.
	return getShortestPath( src,  target, (a) -> { HashSet<A> n = edges.get(a); return n == null ? null : n.iterator(); });
    }

    /**
     * Returns null when the target is unreachable.
     */
    public static<A> Vector<A> getShortestPath(A src, A target, EdgeGetter<A> eg){
	ShortestPathInfo<A> spi = calcShortestPaths(src, target, eg);
	return spi == null ? null :  spi.getRandomPath();
    }

    /**
     * dist is the number of edges on a shortest path; relevant_graph maps each node on some
     * shortest path, except the target, to its successors on such paths.
     */
    static class ShortestPathInfo<A>{
	ShortestPathInfo(A s, A t, int d, HashMap<A,HashSet<A>> rg){
	    src = s;
	    target = t;
	    dist = d;
	    relevant_graph = rg;
	}
	A src, target;
	int dist;
	HashMap<A,HashSet<A>> relevant_graph;
	public Vector<A> getRandomPath(){
	    // The path holds both src and target, so it has dist + 1 elements.
	    Vector<A> ret = new Vector<A>();
	    ret.add(src);
	    A cur = src;
	    // Each step takes the first child on a shortest route, so the walk ends at the
	    // target after dist steps.
	    while(!cur.equals(target) ){
		cur = ObjectGetter.first(relevant_graph.get(cur));
		ret.add(cur);
	    }
	    return ret;
	}
    }

    /**
     * all_nodes holds nodes of completed levels, and cur_level holds the nodes being expanded. A
     * node reached from several nodes of the same level keeps one DistanceNode and collects each
     * of them as a parent.
     */
    public static<A> ShortestPathInfo<A>  calcShortestPaths(A src, A target, EdgeGetter<A> eg){
	Logger log = LogConfig.getLogger();
	DistanceNode<A> srcDN = new DistanceNode<A>(src, null);
	int level = 0;
	Vector<DistanceNode<A>> cur_level = ObjectGetter.toVector(srcDN);
	HashMap<A,DistanceNode<A>> all_nodes = new HashMap<A,DistanceNode<A>>();
	all_nodes.put(src, srcDN);
	DistanceNode<A> found_node_at_this_level = null;
	while(found_node_at_this_level == null){
	    HashMap<A,DistanceNode<A>> cur_level_next_nodes = new HashMap<A,DistanceNode<A>>();
	    for(DistanceNode<A> cur_level_entry : cur_level){
		Iterator<A> rit = eg.getEdges(cur_level_entry.node);
		if(rit==null)continue;
		while(rit.hasNext()){
		    A relatedA = rit.next();
		    // Nodes from earlier levels are skipped so that only shortest distances are kept.
		    // Nodes already found at the next level pass through, so their extra parents get
		    // recorded.
		    if(all_nodes.containsKey(relatedA)) continue ;
		    DistanceNode<A> relatedDistanceNode = cur_level_next_nodes.get(relatedA);
		    if(relatedDistanceNode == null){
			cur_level_next_nodes.put(relatedA, relatedDistanceNode = new DistanceNode<A>(relatedA, cur_level_entry));
		    }
		    relatedDistanceNode.parents.add(cur_level_entry);
		}
	    }
	    level++;
	    // The target is checked only after the whole level has been expanded, so all of its
	    // parents at this level are already in place.
	    found_node_at_this_level = cur_level_next_nodes.get(target);

	    log.debug("after level: %d got %d new nodes, known nodes: %d found target: %s",
		      level, cur_level_next_nodes.size(),
		      all_nodes.size(), found_node_at_this_level != null);

	    if(found_node_at_this_level != null) break;
	    // A level that adds no new node means the target is unreachable, and the method returns
	    // null below.
	    if(cur_level_next_nodes.size() == 0) break;
	    // New nodes join all_nodes only after the target check, and they form the next level to
	    // expand.
	    all_nodes.putAll(cur_level_next_nodes);
	    cur_level.clear();
	    cur_level.addAll(cur_level_next_nodes.values());
	}
	if(found_node_at_this_level == null) return null;
	int shortest_distance = found_node_at_this_level.distance;

	// reversly iterate :)
	HashMap<A,HashSet<A>> relevant_parents = new HashMap<A,HashSet<A>>();
	// Breadth-first search backwards from the target through the parent links, inverting them into
	// a parent-to-children map. processed_nodes keeps a node shared by several paths from being
	// expanded twice, even though it may be queued more than once.
	LinkedList<DistanceNode<A>> nodes_to_process = new LinkedList<DistanceNode<A>>();
	nodes_to_process.add(found_node_at_this_level);
	HashSet<DistanceNode<A>> processed_nodes = new HashSet<DistanceNode<A>>();
	while(!nodes_to_process.isEmpty()){
	    DistanceNode<A> nex = nodes_to_process.poll();
	    if(processed_nodes.contains(nex)) continue;
	    processed_nodes.add(nex);
	    for( DistanceNode<A> parent_dist_node : nex.parents){
		HashSet<A> parentsRelevantChildren = relevant_parents.get(parent_dist_node.node);
		if(parentsRelevantChildren == null) relevant_parents.put(parent_dist_node.node, parentsRelevantChildren = new HashSet<A>());
		parentsRelevantChildren.add(nex.node);
		nodes_to_process.add(parent_dist_node);
	    }

	}
	return new ShortestPathInfo<A>(src, target, shortest_distance, relevant_parents);
    }

    /**
     * Returns the shortest distance together with the map of successors on shortest paths, or null
     * when the target is unreachable.
     */
    public static<A>  Pair< Integer, HashMap<A,HashSet<A>>> getShortestPaths(A src, A target, EdgeGetter<A> eg){
	ShortestPathInfo<A> res = calcShortestPaths(src, target, eg);
	return res == null ? null : Pair.create(res.dist, res.relevant_graph);
    }

}
