/*
 * Reads a network from XML, finds its directed cycles, collapses each cycle that shares no node
 * with another cycle into one meta-node, and groups the remaining cycles into clusters. The
 * condensed graph is then layered by topological order, and x/y coordinates are written onto the
 * node elements before the network is written out again. main fixes the call order:
 * set_cycle_info, then pre_topo_processing, which fills nodes and edges_to_node for topo_sort.
 * Next come line_order, cycles_positions (local offsets plus in_clusters), set_position (shifts
 * those offsets into window slots) and edges_info (tags in-cycle edges).
 */
package lmu.utils.networks.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;

import org.jdom.Element;

/**
 * One instance holds the layout state of one network, and its fields are filled step by step in
 * the order main calls the methods.
 */
public class TopologicalLayouter{

    /**
     * Reference time for system_info; it is set at the start of main, so every logged timestamp is
     * relative to program start.
     */
    private static long start;

    /**
     * Drawing area that set_position divides into one row band per layer and one column slot per
     * node of a layer.
     */
    private int window_width = 1920;
    private int window_hight = 1080;

    XmlNetwork net = null;

    /**
     * Each set holds the node elements of one cycle, and inCycles holds the union of all of them;
     * both come from set_cycle_info.
     */
    private ArrayList<HashSet<Element>> cycles = new ArrayList<HashSet<Element>>();
    private HashSet<Element> inCycles = new HashSet<Element>();
    /**
     * Each inner list is one cluster of dependent cycles; the index i of a cluster is the number
     * in the meta-node id "dep"+i.
     */
    private ArrayList<ArrayList<HashSet<Element>>> clusters = new ArrayList<ArrayList<HashSet<Element>>>();
    /**
     * Merged member set of each cluster, appended by cluster_positions in cluster order so that
     * index i matches "dep"+i when set_position reads it.
     */
    private ArrayList<HashSet<Element>> in_clusters = new ArrayList<HashSet<Element>>();
    /**
     * Cycles sharing no node with any other cycle; index i is the number in the meta-node id
     * "idp"+i.
     */
    private ArrayList<HashSet<Element>> indep_cycles = new ArrayList<HashSet<Element>>();

    private HashSet<String> nodes = new HashSet<String>();  //node = (indep)cycle, cluster, or free node
    /**
     * Maps each node id of the condensed graph to the ids of its predecessors; topo_sort treats
     * these as the prerequisites of a node.
     */
    private HashMap<String, HashSet<String>> edges_to_node = new HashMap<String, HashSet<String>>();

    public static void main(String[] args){

        // Set before any logging so that every system_info prefix measures time since start.
        start = System.currentTimeMillis();
        System.out.println(system_info()+"Reading xml fine, saved in XmlNetwork");

        SimpleOptionParser filesOptions = new SimpleOptionParser("in","out");
        filesOptions.setFile("in");
        filesOptions.setOutFile("out");
        // Stops without reading or writing anything when the option parser reports failure.
        if(!OptionParser.parseParams(args, true, true, true, new OptionParser[]{filesOptions}))return;

        Element root = XMLUtils.getRootElement(filesOptions.getFile("in"));
        TopologicalLayouter TL = new TopologicalLayouter(new XmlNetwork(root));

        System.out.println(system_info()+"Getting cycles from directed graph");
        CycleFinder c = new CycleFinder(TL.get_network(), TL.get_network().getNodes());
        // Must run before pre_topo_processing; with the default empty collections every node would
        // count as free.
        TL.set_cycle_info(c.getCycles(), c.getInCycles());

        System.out.println(system_info()+"Creating topological order");
        TL.pre_topo_processing(new ArrayList<Element>());
        ArrayList<HashSet<String>> temp1 = TL.topo_sort();
        // Java evaluates the arguments left to right, so cycles_positions has written local
        // offsets and filled in_clusters before set_position adds the slot position to them.
        TL.set_position(TL.line_order(temp1), TL.cycles_positions());
        // Runs last because it only adds "cycle" attributes to edges and does not depend on
        // coordinates.
        TL.edges_info();

        XMLUtils.writeXML(TL.get_network().output(), filesOptions.getOutFile("out"));
        System.out.println(system_info()+"Terminated");

    }

    public TopologicalLayouter(XmlNetwork net){
        this.net = net;
    }

    public XmlNetwork get_network(){
        return this.net;
    }

    /**
     * Replaces the empty default collections; the caller's sets are stored by reference.
     */
    public void set_cycle_info(ArrayList<HashSet<Element>> cycles, HashSet<Element> nodes_in_cycles){
        this.cycles = cycles;
        this.inCycles = nodes_in_cycles;
    }

    public void pre_topo_processing(ArrayList<Element> excluded_nodes){

        // Free nodes are those in no cycle; they stay as single nodes in the condensed graph.
        ArrayList<Element> free_nodes = new ArrayList<Element>();
        for (Element n : this.net.getNodes()){
            if (!inCycles.contains(n)){
                free_nodes.add(n);
            }
        }
        System.out.println("Nodes not in cycles: "+free_nodes.size()+", nodes in cycles: "+inCycles.size());

        boolean tPass = false;
        this.indep_cycles = new ArrayList<HashSet<Element>>();
        // A cycle is independent when none of its nodes appears in any other cycle. HashSet.equals
        // compares contents, so a cycle with the same members counts as itself. Example: with
        // {A,B}, {B,C} and {D,E}, only {D,E} is independent, because B is shared.
        for (HashSet<Element> i_cycle : this.cycles){
            tPass = false;
            for (Element node : i_cycle){
                for (HashSet<Element> i_cycle2 : this.cycles){
                    if (!i_cycle.equals(i_cycle2) && i_cycle2.contains(node)){
                        tPass = true;
                        break;
                    }
                }
                if (tPass){
                    break;
                }
            }
            if (!tPass){
                this.indep_cycles.add(i_cycle);
            }
        }
        System.out.println("Independent cycles: "+this.indep_cycles.size()+", sum of cycles: "+this.cycles.size());

        // Only cycles that are not independent are grouped; the independent ones are passed in as
        // the exclusion list.
        this.clusters = this.generate_clusters(this.indep_cycles);
        this.generate_meta_nodes(free_nodes, this.indep_cycles, this.clusters);

    }

    /**
     * Greedy grouping: each unvisited, non-excluded cycle c1 opens a cluster and takes every other
     * unvisited cycle sharing at least two nodes with c1 itself, not with the cluster as a whole.
     * Example: c1={A,B,C} and c2={B,C,D} share two nodes and join; c3={C,E} shares one and opens
     * its own cluster on its turn.
     */
    public ArrayList<ArrayList<HashSet<Element>>> generate_clusters(ArrayList<HashSet<Element>> excluded_cycles){ //TODO: not fixed amount of clusters e.g. nodes part of 3 cycles, but after one joining 2 of them, they are not part of the same cluster anymore

        ArrayList<ArrayList<HashSet<Element>>> clusts = new ArrayList<ArrayList<HashSet<Element>>>();
        ArrayList<HashSet<Element>> current = new ArrayList<HashSet<Element>>();
        ArrayList<HashSet<Element>> visited = new ArrayList<HashSet<Element>>();
        double counter = 0;

        for(HashSet<Element> c1 : this.cycles){
            if (!visited.contains(c1) && !excluded_cycles.contains(c1)){
                current.add(c1);
                visited.add(c1);
                for (HashSet<Element> c2 : this.cycles){
                    if (!visited.contains(c2) && !excluded_cycles.contains(c2)){
                        counter = 0;
                        for (Element node1 : c1){
                            if (c2.contains(node1)){
                                counter++;
                            }
                        }
                        // A single shared node is not enough; two cycles meeting in one node stay
                        // in separate clusters.
                        if (counter > 1){
                            current.add(c2);
                            visited.add(c2);
                        }
                    }
                }
                clusts.add(current);
                current = new ArrayList<HashSet<Element>>();
            }
        }
        System.out.println("Clusters of dependent cycles: "+clusts.size());
        return clusts;
    }

    /**
     * Builds the condensed graph. replaced_nodes maps each meta id to the ids of its members, and
     * every original edge is relabelled through it into edges_to_node.
     */
    public void generate_meta_nodes(ArrayList<Element> free_nodes, ArrayList<HashSet<Element>> excluded_cycles, ArrayList<ArrayList<HashSet<Element>>> clusters){

        HashMap<String, HashSet<String>> replaced_nodes = new HashMap<String, HashSet<String>>();
        HashSet<String> temp;

        for (Element free_node : free_nodes){
            this.nodes.add(free_node.getAttributeValue("id"));
        }

        for (int i=0; i<excluded_cycles.size(); i++){
            temp = new HashSet<String>();
            for (Element c_node : excluded_cycles.get(i)){
                temp.add(c_node.getAttributeValue("id"));
            }
            // The "idp" number is the position in excluded_cycles, which main passes as
            // indep_cycles; cycles_positions and set_position index indep_cycles with the same
            // number.
            replaced_nodes.put("idp"+i, temp);
            this.nodes.add("idp"+i);
        }

        for (int i=0; i<clusters.size(); i++){
            temp = new HashSet<String>();
            for (HashSet<Element> cycle : clusters.get(i)){
                for (Element c_node : cycle){
                    temp.add(c_node.getAttributeValue("id"));
                }
            }
            replaced_nodes.put("dep"+i, temp);
            this.nodes.add("dep"+i);
        }

        // Each original node is mapped to its meta id (or keeps its own id), and then its incident
        // edges are relabelled the same way.
        for (Element node : this.net.getNodes()){

            String tempNodeID1 = node.getAttributeValue("id");
            String tempNodeID2 = "";

            if (!free_nodes.contains(node)){
                // No break: if an id belongs to several meta-nodes, the last matching key in the
                // HashMap iteration order wins.
                for (String candidate : replaced_nodes.keySet()){
                    if (replaced_nodes.get(candidate).contains(tempNodeID1)){
                        tempNodeID1 = candidate;
                    }
                }
            }

            if (!this.edges_to_node.containsKey(tempNodeID1)){
                this.edges_to_node.put(tempNodeID1, new HashSet<String>());
            }

            // Whichever endpoint is not the current node is taken as the neighbour, so the code
            // does not rely on which end the edge reports as from or to.
            for (XmlNetwork.XMLEdge xme : this.net.getEdgesToNode(node)){
                Element neighbor = xme.getFrom();
                if (node.equals(neighbor)){
                    neighbor = xme.getTo();
                }
                tempNodeID2 = neighbor.getAttributeValue("id");

                if (!free_nodes.contains(tempNodeID2)){
                    for (String candidate : replaced_nodes.keySet()){
                        if (replaced_nodes.get(candidate).contains(tempNodeID2)){
                            tempNodeID2 = candidate;
                        }
                    }
                }

                // An edge between two members of the same meta-node relabels to a self-edge and is
                // dropped, so no meta-node becomes its own predecessor.
                if (!tempNodeID2.equals(tempNodeID1)){

                    // skip edges whose neighbor also has an incoming edge from this node
                    boolean cycEdge = false;
                    for (XmlNetwork.XMLEdge xme2 : this.net.getEdgesToNode(neighbor)){
                        Element tempNod = xme2.getFrom();
                        if (neighbor.equals(tempNod)){
                            tempNod = xme2.getTo();
                        }
                        if (tempNod.equals(node)){
                            cycEdge = true;
                        }
                    }

                    // For a two-way pair A→B and B→A between ids of different meta-nodes, both
                    // directions are skipped, so neither endpoint waits for the other in
                    // topo_sort.
                    if (!cycEdge){
                        // The key is the current node and the value the neighbour, so each entry
                        // lists the node's predecessors.
                        this.edges_to_node.get(tempNodeID1).add(tempNodeID2); //original direction
                    }
                }
            }
        }
    }

    /**
     * Returns the layers in order. Example: edges_to_node {A:{}, B:{A}, C:{B}} gives [{A}, {B},
     * {C}]; a node with no entry at all is ready in the first pass.
     */
    public ArrayList<HashSet<String>> topo_sort(){

        ArrayList<HashSet<String>> layers = new ArrayList<HashSet<String>>();
        HashSet<String> visited = new HashSet<String>();

        // Each pass puts every unvisited node whose predecessors are all visited into one layer.
        // If no node qualifies because meta-nodes still form a cycle, one unvisited node is put
        // into the layer alone so that the sort goes on.
        while (visited.size() != this.nodes.size()){

            HashSet<String> current_layer = new HashSet<String>();
            for (String n : this.nodes){
                if (!visited.contains(n)){
                    // A missing entry means no recorded predecessors, so the node is ready at
                    // once.
                    if (this.edges_to_node.get(n) == null){
                        current_layer.add(n);
                    }else{
						if (visited.containsAll(this.edges_to_node.get(n))){
							current_layer.add(n);
						}
                    }
                }
            }
            if (current_layer.isEmpty())
                current_layer.add(ObjectGetter.filterOne(this.nodes, n -> !visited.contains(n)));
            // visited is updated only after the whole pass, so a node and one of its predecessors
            // never land in the same layer.
            visited.addAll(current_layer);
            layers.add(current_layer);
        }

        System.out.println("Final topological sort:");

        // Meta ids are printed as they are; original nodes are printed by their "label" attribute,
        // looked up through id2node.
        for (HashSet<String> layer : layers){
            for (String element : layer){
                if (element.startsWith("idp") || element.startsWith("dep")){
                    System.out.print(element+" ");
                }else{
                    System.out.print(this.net.id2node.get(element).getAttributeValue("label")
                                     +" ");
                }
            }
            System.out.println();
        }
        return layers;
    }

    /**
     * Orders each layer by degree in the condensed graph, counting predecessors plus successors,
     * from highest to lowest. set_position then places the nodes left to right in that order.
     * Example: a node with 2 predecessors and 1 successor (score 3) goes before one with score 1.
     */
    private ArrayList<ArrayList<String>> line_order(ArrayList<HashSet<String>> layers){

        int score = 0;
        ArrayList<ArrayList<String>> ordered_layers = new ArrayList<ArrayList<String>>();
        HashMap<String, Integer> temp_order;
        ArrayList<String> newList;
        // Reverse edge map, built once for all layers.
        HashMap<String, HashSet<String>> outgoing_edges = this.get_edges_from_node();

        for (HashSet<String> layer1 : layers){

            temp_order = new HashMap<String, Integer>();
            for (String i : layer1){

                if (!this.edges_to_node.containsKey(i)){
                    temp_order.put(i, 0);
                }else{
					score = this.edges_to_node.get(i).size();
					temp_order.put(i, score);
                }

                // Nodes without successors keep only their predecessor count.
                if (outgoing_edges.containsKey(i)){
					score = temp_order.get(i)+outgoing_edges.get(i).size();
                    temp_order.put(i, score); //add the number of outgoing edges
                }
            }
            // sortByValue returns a LinkedHashMap, so keySet keeps the sorted order; equal scores
            // keep the HashMap iteration order of temp_order.
            newList = new ArrayList<String>(sortByValue(temp_order).keySet());

            ordered_layers.add(newList);
        }

        return ordered_layers;
    }

    /**
     * Inverts edges_to_node into a successor map keyed by predecessor. Example: {B:{A}, C:{A}}
     * becomes {A:{B,C}}. Ids with no successors get no entry.
     */
    private HashMap<String, HashSet<String>> get_edges_from_node(){

        HashMap<String, HashSet<String>> forward_edges = new HashMap<String, HashSet<String>>();
        for (String i : this.edges_to_node.keySet()){
            for (String j : this.edges_to_node.get(i)){
                if (!forward_edges.containsKey(j)){
                    forward_edges.put(j, new HashSet<String>());
                }
                forward_edges.get(j).add(i);
            }
        }
        return forward_edges;
    }

    /**
     * Maps every meta id to the [x, y] radii of its local layout, which set_position uses as the
     * space the meta-node needs. Clusters must be processed once each, in index order, because
     * cluster_positions appends to in_clusters.
     */
    private HashMap<String, ArrayList<Integer>> cycles_positions(){
        HashMap<String, ArrayList<Integer>> cyclePos = new HashMap<String, ArrayList<Integer>>();
        for (int i=0; i<this.indep_cycles.size(); i++){
            cyclePos.put("idp"+i, this.indep_positions(this.indep_cycles.get(i)));
        }
        for (int i=0; i<this.clusters.size(); i++){
            cyclePos.put("dep"+i, this.cluster_positions(this.clusters.get(i), i));
        }
        return cyclePos;
    }

    /**
     * Places the members on an ellipse centred at the origin and returns the radii [xDist, yDist].
     * The radii grow in steps for every full 10 members (integer division). Example: 12 members
     * gives 12/10=1, so yDist=100, xDist=200, and angle is 30 degrees per node.
     */
    private ArrayList<Integer> indep_positions(HashSet<Element> _cycle){
        int yDist = _cycle.size()/10 * 50 +50;
        int xDist = _cycle.size()/10 * 100 +100;

        double angle = 2 * Math.PI / _cycle.size();
        int counter = 0;

        // Placement follows HashSet iteration order; counter starts at 1, so the last node sits at
        // the full angle 2π, that is x=0 and y=+yDist.
        for (Element node : _cycle){
            counter++;
            // The int cast truncates toward zero; these coordinates are offsets that set_position
            // later shifts into the cycle's slot.
            node.setAttribute("y",""+(int)(Math.cos(counter * angle) * yDist));
            node.setAttribute("x",""+(int)(Math.sin(counter * angle) * xDist));
        }
        ArrayList<Integer> dims = new ArrayList<Integer>();
        dims.add(xDist);
        dims.add(yDist);
        return dims;
    }

    /**
     * Common nodes are the members of the first cycle that appear in every cycle of the cluster;
     * all other members are non-common. Example: {A,B,C} and {B,C,D} give commons {B,C} and
     * non-commons {A,D}, drawn on an inner and an outer ellipse.
     */
    private ArrayList<Integer> cluster_positions(ArrayList<HashSet<Element>> cluster, int index){ //inner circle for common nodes, outer circle for non-common nodes (of the clusters)

        boolean break_tag = false;

        HashSet<Element> commons = new HashSet<Element>();
        HashSet<Element> non_commons = new HashSet<Element>();

        for (Element node : cluster.get(0)){
            break_tag = false;
            for (int i=1; i<cluster.size(); i++){
                if (!cluster.get(i).contains(node)){
                    break_tag = true;
                    break;
                }
            }
            if (!break_tag){
                commons.add(node);
            }
        }

        for (HashSet<Element> cyc : cluster){
            for (Element node : cyc){
                if (!commons.contains(node)){
                    non_commons.add(node);
                }
            }
        }
        System.out.println("Cluster "+(index+1));
        System.out.println("Common nodes: "+commons.size()+", Uncommon nodes: "+non_commons.size());

        // All four radii come from the common-node count; with 2 common nodes they are yDist1=50,
        // xDist1=100, yDist2=100, xDist2=200.
        int yDist1 = commons.size()/10 * 50 +50;  //for common nodes further inside
        int xDist1 = commons.size()/10 * 100 +100;
        int yDist2 = commons.size()/10 * 50 +100;  //for non-common nodes
        int xDist2 = commons.size()/10 * 100 +200;

        double angle = 2 * Math.PI / commons.size();
        int counter = 0;

        for (Element node : commons){
            counter++;
            node.setAttribute("y",""+(int)(Math.cos(counter * angle) * yDist1));
            node.setAttribute("x",""+(int)(Math.sin(counter * angle) * xDist1));
        }

        angle = 2 * Math.PI / non_commons.size();
        counter = 0;

        for (Element node : non_commons){
            counter++;
            node.setAttribute("y",""+(int)(Math.cos(counter * angle) * yDist2));
            node.setAttribute("x",""+(int)(Math.sin(counter * angle) * xDist2));
        }

        // The merged set is stored at the next in_clusters index, which equals this cluster's
        // index only because cycles_positions calls this method in cluster order.
        HashSet<Element> merged = new HashSet<Element>();
        merged.addAll(commons);
        merged.addAll(non_commons);
        this.in_clusters.add(merged);

        // The outer radii are returned because the outer ring sets the space the cluster needs.
        ArrayList<Integer> dims = new ArrayList<Integer>();
        dims.add(xDist2);
        dims.add(yDist2);

        return dims;


    }

    /**
     * Lays out a grid. Each layer is a row whose height is a whole number of units, and each node
     * is a column slot within its row. Row units are the largest meta-node y radius /50 (at least
     * 1), and slot units are the x radius /100 (at least 1); the window is then divided evenly
     * among the units.
     */
    private void set_position(ArrayList<ArrayList<String>> positioned_layers, HashMap<String, ArrayList<Integer>> adj_diff){

        HashMap<String, ArrayList<Integer>> cycle_width = adj_diff;
        ArrayList<Integer> adjusted_height = new ArrayList<Integer>(); //height of each layers

        int temp_max_height = 0;
        int total_layers = 0;
        for (ArrayList<String> layer : positioned_layers){
            temp_max_height = 50;
            for (String node : layer){
                // adj_diff is looked up only for meta ids, which all have an entry from
                // cycles_positions.
                if ((node.startsWith("idp") || node.startsWith("dep")) && adj_diff.get(node).get(1) > temp_max_height){
                    temp_max_height = adj_diff.get(node).get(1);
                }
            }
            adjusted_height.add(temp_max_height/50);
            total_layers += temp_max_height/50;
        }

        // Example: a plain-node layer (1 unit) and a layer holding a cycle with yDist 100 (2
        // units) give total 3 and vertical_div 1080/4=270. The row centres are 135+0.5*270=270 and
        // 135+(1+1.0)*270=675.
        int vertical_div = this.window_hight/(total_layers+1);
        int horizontal_div = 0;
        int total_width = 0;
        int temp_max_width = 0;

        int current_layer_height = 0;
        for (int i=0; i<positioned_layers.size(); i++){ //layer index

            ArrayList<Integer> adjusted_width = new ArrayList<Integer>();
            total_width = 0;

            for (String node : positioned_layers.get(i)){
                temp_max_width = 100;
                if ((node.startsWith("idp") || node.startsWith("dep")) && cycle_width.get(node).get(0) > temp_max_width){
                    temp_max_width = cycle_width.get(node).get(0);
                }
                adjusted_width.add(temp_max_width/100);
                total_width += temp_max_width/100;
            }

            int horizontal_delta = 0;
            int node_index = 0;
            // Example: a plain node (1 unit) and a cluster with xDist2 200 (2 units) give
            // horizontal_div 1920/4=480 and centres at x=240+0.5*480=480 and
            // x=240+(1+1.0)*480=1200.
            horizontal_div = this.window_width/(total_width+1);

            for (String node : positioned_layers.get(i)){
                if (node.startsWith("idp")){
                    // The number after the three-letter prefix is the index into indep_cycles,
                    // matching how generate_meta_nodes named it.
                    for (Element indep_cycle_node : this.indep_cycles.get(Integer.parseInt(node.substring(3)))){
                        // Adds the slot centre to the local offset from indep_positions, so the
                        // cycle's ellipse is centred on its slot.
                        indep_cycle_node.setAttribute("y", ""+(Integer.parseInt(indep_cycle_node.getAttributeValue("y"))+vertical_div/2+(int)((current_layer_height+adjusted_height.get(i)/2.0)*vertical_div)));
                        indep_cycle_node.setAttribute("x", ""+(Integer.parseInt(indep_cycle_node.getAttributeValue("x"))+horizontal_div/2+(int)((horizontal_delta+adjusted_width.get(node_index)/2.0)*horizontal_div)));
                    }
                }else if (node.startsWith("dep")){
                    // Cluster members come from in_clusters, which holds the merged commons and
                    // non-commons positioned by cluster_positions.
                    for (Element cl_node : this.in_clusters.get(Integer.parseInt(node.substring(3)))){
                        cl_node.setAttribute("y", ""+(Integer.parseInt(cl_node.getAttributeValue("y"))+vertical_div/2+(int)((current_layer_height+adjusted_height.get(i)/2.0)*vertical_div)));
                        cl_node.setAttribute("x", ""+(Integer.parseInt(cl_node.getAttributeValue("x"))+horizontal_div/2+(int)((horizontal_delta+adjusted_width.get(node_index)/2.0)*horizontal_div)));
                    }
                }else{
                    // Plain nodes have no local offset and get the slot centre as absolute
                    // coordinates.
                    this.net.id2node.get(node).setAttribute("y",""+(vertical_div/2+(int)((current_layer_height+adjusted_height.get(i)/2.0)*vertical_div)));
                    this.net.id2node.get(node).setAttribute("x",""+(horizontal_div/2+(int)((horizontal_delta+adjusted_width.get(node_index)/2.0)*horizontal_div)));
                }
                // Advances past this node's width units, so the next slot starts right after it.
                horizontal_delta += adjusted_width.get(node_index);
                node_index++;
            }
            current_layer_height += adjusted_height.get(i);
        }
    }

    /**
     * Tags each edge whose two endpoints lie in the same cycle with a comma-separated "cycle"
     * attribute. The tokens are "idp"+i for independent cycle i and "dep"+i+"."+j for cycle j of
     * cluster i. Each edge is reached from both endpoints, and check_containment keeps each token
     * from being added twice. Example: an edge inside cycles 0 and 1 of cluster 0 ends up with
     * "dep0.0,dep0.1".
     */
    private void edges_info(){
        //set cycle information on the edges

        for (int i=0; i<this.indep_cycles.size(); i++){ //indep_cycles
            for (Element node : this.indep_cycles.get(i)){
                for (XmlNetwork.XMLEdge xme : this.net.getEdgesToNode(node)){

                    Element tempNode = xme.getFrom();
                    if (node.equals(xme.getFrom())){
                        tempNode = xme.getTo();
                    }

                    // Only membership of the other endpoint is tested, so any edge between two
                    // members of the cycle is tagged, not just the edges of the cycle itself.
                    if (this.indep_cycles.get(i).contains(tempNode)){
                        if (xme.getEdge().getAttributeValue("cycle") == null || check_containment(xme.getEdge().getAttributeValue("cycle"), "idp"+i)){
                            // check_containment: returns false if substring already exists (suppose edge belongs to multiple cycles so far -> only add cycle attributes once)
                            if (xme.getEdge().getAttributeValue("cycle") == null){
                                xme.getEdge().setAttribute("cycle", "idp"+i);
                            }else{
                                xme.getEdge().setAttribute("cycle", xme.getEdge().getAttributeValue("cycle")+",idp"+i);
                            }
                        }
                    }
                }
                // Outgoing edges are scanned too, so each in-cycle edge is seen from both of its
                // endpoints.
                for (XmlNetwork.XMLEdge xme : this.net.getEdgesFromNode(node)){

                    Element tempNode = xme.getTo();
                    if (node.equals(xme.getTo())){
                        tempNode = xme.getFrom();
                    }

                    if (this.indep_cycles.get(i).contains(tempNode)){
                        if (xme.getEdge().getAttributeValue("cycle") == null || check_containment(xme.getEdge().getAttributeValue("cycle"), "idp"+i)){
                            // check_containment: returns false if substring already exists (suppose edge belongs to multiple cycles so far -> only add cycle attributes once)
                            if (xme.getEdge().getAttributeValue("cycle") == null){
                                xme.getEdge().setAttribute("cycle", "idp"+i);
                            }else{
                                xme.getEdge().setAttribute("cycle", xme.getEdge().getAttributeValue("cycle")+",idp"+i);
                            }
                        }
                    }
                }
            }
        }

        // Clusters are tagged per member cycle; a node in several cycles of one cluster can give
        // its edges several dep tokens.
        for (int i=0; i<this.clusters.size(); i++){
            for (int j=0; j<this.clusters.get(i).size(); j++){
                for (Element node : this.clusters.get(i).get(j)){
                    for (XmlNetwork.XMLEdge xme : this.net.getEdgesToNode(node)){

                        Element tempNode = xme.getFrom();
                        if (node.equals(xme.getFrom())){
                            tempNode = xme.getTo();
                        }

                        if (this.clusters.get(i).get(j).contains(tempNode)){
                            if (xme.getEdge().getAttributeValue("cycle") == null || check_containment(xme.getEdge().getAttributeValue("cycle"), "dep"+i+"."+j)){
                                // check_containment: returns false if substring already exists (suppose edge belongs to multiple cycles so far -> only add cycle attributes once)
                                if (xme.getEdge().getAttributeValue("cycle") == null){
                                    xme.getEdge().setAttribute("cycle", "dep"+i+"."+j);
                                }else{
                                    xme.getEdge().setAttribute("cycle", xme.getEdge().getAttributeValue("cycle")+",dep"+i+"."+j);
                                }
                            }
                        }
                    }
                    for (XmlNetwork.XMLEdge xme : this.net.getEdgesFromNode(node)){

                        Element tempNode = xme.getTo();
                        if (node.equals(xme.getTo())){
                            tempNode = xme.getFrom();
                        }

                        if (this.clusters.get(i).get(j).contains(tempNode)){
                            if (xme.getEdge().getAttributeValue("cycle") == null || check_containment(xme.getEdge().getAttributeValue("cycle"), "dep"+i+"."+j)){
                                // check_containment: returns false if substring already exists (suppose edge belongs to multiple cycles so far -> only add cycle attributes once)
                                if (xme.getEdge().getAttributeValue("cycle") == null){
                                    xme.getEdge().setAttribute("cycle", "dep"+i+"."+j);
                                }else{
                                    xme.getEdge().setAttribute("cycle", xme.getEdge().getAttributeValue("cycle")+",dep"+i+"."+j);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when token is not yet one of the comma-separated entries. Matching is on whole
     * entries: "idp1" with token "idp10" gives true, and "idp0,dep1.0" with token "dep1.0" gives
     * false.
     */
    private boolean check_containment(String attribute, String token){
        if (!attribute.contains(",")){
            if (attribute.equals(token)){
                return false;
            }else{
                return true;
            }
        }else{
            String[] tar = attribute.split(",");
            for (String str : tar){
                if (str.equals(token)){
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Builds a log prefix of elapsed seconds with milliseconds plus used heap in GB, truncated to
     * three decimals. Example: 2345 ms elapsed gives "[2.345s|"; 1.5 GB in use gives "1.5GB]".
     */
    public static String system_info(){
        String temp = "";
        long ms = System.currentTimeMillis()-start;
        temp += String.format("[%d.%03ds", ms/1000, ms%1000);
        temp += "|"+(((int)((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024.0/1024/1024 *1000))/1000.0)+"GB]";
        return temp;
    }


    /**
     * Returns a copy ordered by descending value. Collections.sort is stable, so ties keep the
     * input map's iteration order, and the LinkedHashMap preserves the sorted order. Example:
     * {a:1, b:3} becomes {b:3, a:1}.
     */
    public <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {

            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
