/*
 * Utilities for directed graphs given by the Edge and Network interfaces. A mutable Subnetwork
 * holds a node set and an edge set; it can be cut down to chosen edges, nodes or paths, widened by
 * neighbouring edges, turned into a distance matrix and written out as a JDOM network element. The
 * output has node elements with an id and edge elements whose from/to attributes hold those ids,
 * and pluggable outputters shape each element. DataNodeOutputter colours and labels nodes from
 * numeric values, such as those read from a DataTable. XMLSubnetwork and XmlEdge read such an
 * element back, and collapseToSetNodes merges node sets in an output element into single nodes.
 * The path restrictions build a unit-weight matrix with getDistMatrix, run DijkstraNode from every
 * node over it, then keep nodes by reading the filled matrix.
 */
package lmu.utils.networks;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.ExceptionManager;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;
import lmu.utils.networks.algorithms.DijkstraNode;

import org.jdom.Element;

public class NetworkUtils {

	/**
	 * Collects both endpoints of every edge; nodes with no edge in the collection are not
	 * included, and an empty collection gives an empty set.
	 */
	public static <V,E extends Edge<V>> HashSet<V> getInducedNodes(Collection<E> edgeSet) {
		HashSet<V> nodes = new HashSet<V>();
		for (Edge<V> edge: edgeSet) {
			nodes.add(edge.getFrom());
			nodes.add(edge.getTo());
		}
		return nodes;
	}
	

	/**
	 * The fields are public and getEdges/getNodes return these same sets, not copies, so changes
	 * made through them alter the subnetwork.
	 */
	public static class Subnetwork<V,E extends Edge<V>> {
		public HashSet<V> nodes = new HashSet<V>();
		public HashSet<E> edges = new HashSet<E>();
		
		public void restrictToEdges(Collection<E> edgeSet) {
			// Keeps only current edges that are also in edgeSet, and the node set is rebuilt from
			// the kept edges only.
			edges = ObjectGetter.toSet(ObjectGetter.filter(edges, edge->edgeSet.contains(edge)));
			nodes = getInducedNodes(edges);
		}

		
		/**
		 * Builds a new subnetwork from edgeSet alone; its nodes are exactly the endpoints of those
		 * edges.
		 */
		public static <V,E extends Edge<V>> Subnetwork<V,E> restrictToEdges(Network<V,E> network, Collection<E> edgeSet) {
			Subnetwork<V,E> subnet = new Subnetwork<V,E>();
			subnet.edges = ObjectGetter.toSet(edgeSet);
			subnet.nodes = getInducedNodes(edgeSet);
			return subnet;
		}

		/**
		 * Drops edges with either endpoint outside nodeSet, and drops nodes outside nodeSet.
		 * Unlike restrictToEdges, kept nodes that lose all their edges stay in the node set.
		 */
		public void restrictToNodes(Collection<V> nodeSet) {
			edges = ObjectGetter.toSet(ObjectGetter.filter(edges, edge->nodeSet.contains(edge.getFrom()) && nodeSet.contains(edge.getTo())));
			nodes = ObjectGetter.toSet(ObjectGetter.filter(nodes, node->nodeSet.contains(node)));
		}

		/**
		 * Every node of nodeSet is taken, even ones without edges, while the edges come from
		 * network.getProjectedEdges.
		 */
		public static <V,E extends Edge<V>> Subnetwork<V,E> restrictToNodes(Network<V,E> network, Collection<V> nodeSet) {
			Subnetwork<V,E> subnet = new Subnetwork<V,E>();
			subnet.nodes = ObjectGetter.toSet(nodeSet);
			subnet.edges = ObjectGetter.toSet(network.getProjectedEdges(nodeSet));
			return subnet;
		}

		/**
		 * Adding both endpoints keeps every edge end inside the node set for edges added here.
		 */
		public void addEdge(E edge) {
			edges.add(edge);
			nodes.add(edge.getFrom());
			nodes.add(edge.getTo());
		}
		
		public HashSet<E> getEdges() {
			return edges;
		}
		
		public HashSet<V> getNodes() {
			return nodes;
		}
		
		/**
		 * One step: every edge into or out of a current node is added, then the endpoints of all
		 * edges join the node set, so the subnetwork grows by one edge layer in both directions.
		 * Nodes are added only after the loop, so the set is not changed while it is walked.
		 */
		public void extendByHull(Network<V,E> network) {
			for (V node: nodes) {
				edges.addAll(network.getEdgesFromNode(node));
				edges.addAll(network.getEdgesToNode(node));
			}
			nodes.addAll(getInducedNodes(edges));
		}
		
		public void extendByHull(Network<V,E> network, int distance) {
			// Repeats the one-step hull distance times; zero or a negative distance leaves the
			// subnetwork unchanged. For example, distance 2 from a single node adds everything
			// within two edges.
			for (;distance > 0; distance--)	{
				extendByHull(network);		
			}
		}
		
		/**
		 * creates a matrix representation of this network based on the vector of
		 * indexed nodes and the Map of edge weights
		 * @param indexedNodes
		 * @param weights
		 * @return
		 */
		public double[][] getDistMatrix(Vector<V> indexedNodes, HashMap<E, Double> weights) {
			// An empty vector is filled with the nodes in set iteration order, and the caller sees
			// that order because the same vector is used. Otherwise only the size is checked
			// against the node count, not membership.
			if (indexedNodes.size() == 0) indexedNodes.addAll(nodes);
			if (indexedNodes.size() != nodes.size()) ExceptionManager.throwRuntimeException(
					"the indexedNodes vector has to correspond to all nodes in the subnetwork");
			double[][] distMatrix = new double[indexedNodes.size()][indexedNodes.size()];
			// Entries without an edge, including the diagonal, stay positive infinity, meaning no
			// direct link.
			for (int j=0; j < indexedNodes.size(); j++) Arrays.fill(distMatrix[j], Double.POSITIVE_INFINITY);
			
			for (Edge<V> edge: edges) {
				// The row is the edge source and the column its target, so the matrix is directed.
				// The weight comes from the map or defaults to 1; if several edges join the same
				// ordered pair, the last one iterated wins.
				distMatrix[indexedNodes.indexOf(edge.getFrom())][indexedNodes.indexOf(edge.getTo())] = 
						(weights != null && weights.containsKey(edge))? weights.get(edge): 1;
			}
			return distMatrix;
		}

		
		
		public Element outputSubnetwork() {
			return outputSubnetwork(new HashMap<V, String>(), null, null);
		}

		public Element outputSubnetwork(EdgeOutputter<E> eout, NodeOutputter<V> nout) {
			return outputSubnetwork(new HashMap<V, String>(), eout, nout);
		}

		/**
		 * keyID maps nodes to ids and is filled as a side result. Nodes that already have an id
		 * keep it; the others get 0, 1, 2… in iteration order, and the counter only advances when
		 * it hands out a number. Nodes are written first so that edge ends can be looked up in
		 * keyID afterwards.
		 */
		public Element outputSubnetwork(HashMap<V, String> keyID, EdgeOutputter<E> eout, NodeOutputter<V> nout) {
			Element net = new Element("network");
			int index = 0;
			for (V node : nodes) {
				Element el;
				if (nout != null) el= nout.output(node, keyID);
				else el = new Element("node");
				// This is read after the outputter runs, so an id the outputter records in keyID,
				// as DataNodeOutputter does, takes precedence over the counter.
				String id = keyID.get(node);
				if (id == null) {
					id = "" + index;
					keyID.put(node, id);
					index++;
				}
				// Overwrites any id attribute the outputter set.
				el.setAttribute("id", id);
				net.addContent(el);
			}
			for (E edge : edges) {
				Element el;
				if (eout != null) el = eout.output(edge);
				else el = new Element("edge");
				String fromid = keyID.get(edge.getFrom());
				String toid = keyID.get(edge.getTo());
				// from/to replace any such attributes already on the outputter's element, e.g. on
				// a cloned XmlEdge.
				el.setAttribute("from", fromid);
				el.setAttribute("to", toid);
				net.addContent(el);
			}
			return net;
		}
		
		public void outputSubnetwork(File file) {
			XMLUtils.writeXML(outputSubnetwork(), file);
		}
	}

	public interface NodeOutputter<V> {
		public Element output(V v);
		public Element output(V v, HashMap<V, String> nodeID);
	}
	
	
	
	public interface EdgeOutputter<E extends Edge> {
		public Element output(E e);
	}


	/**
	 * getRGB packs alpha into the top byte, so for an opaque colour the hex string has eight
	 * digits and dropping two leaves RRGGBB; e.g. Color.red gives ffff0000, then ff0000.
	 */
	public static String getXMLcolor(Color col) {
		return Integer.toHexString(col.getRGB()).substring(2);
	}


	/**
	 * Edges are built from each edge child of the container, and nodes come only from those edges,
	 * so a node element with no edge is left out.
	 */
	public static class XMLSubnetwork extends Subnetwork<Element, NetworkUtils.XmlEdge> {
		
		public XMLSubnetwork(Element container) {
			for (Element el: XMLUtils.getChildren(container, "edge"))
				addEdge(new NetworkUtils.XmlEdge(el, container));
		}
		
	}


	public static class XmlEdge implements Edge<Element> {

		Element edge, from, to;

		/**
		 * edges have to be added to subnetwork in the context of their container/ network
		 * @param e
		 * @param container
		 */
		public XmlEdge(Element e, Element container) {
			Logger l = LogConfig.getLogger(); 
			if (!e.getName().equals("edge")) ExceptionManager.throwRuntimeException("edge element has to be of type edge");
			this.edge = e;
			l.info("edge: " + XMLUtils.prettyXML(e));
			// The from and to attributes are matched against node ids in the same container, and
			// the first matching node element becomes the endpoint.
			from = (Element) XMLUtils.getElementsByAttribFilter(container, "node", "id", e.getAttributeValue("from")).get(0);
			to = (Element) XMLUtils.getElementsByAttribFilter(container, "node", "id", e.getAttributeValue("to")).get(0);
			l.info("adding from: " + XMLUtils.prettyXML(from) + " and to: " + XMLUtils.prettyXML(to));
		}
		
		public Element getFrom() {
			return from; 
		}

		public Element getTo() {
			return to;
		}
	}

	public static class EdgeOutputterXml implements EdgeOutputter<XmlEdge> {
		@Override
		public Element output(XmlEdge e) {
			// A detached copy is returned, so the from/to attributes set on it later and its new
			// parent leave the source element untouched.
			Element el = (Element) e.edge.clone();
			el.detach();
			return el;
		}
	}

	public static class NodeOutputterXml implements NodeOutputter<Element> {
		@Override
		public Element output(Element v) {
			return output(v, null);
		}
		
		@Override
		public Element output(Element v, HashMap<Element, String> keyID) {
			Element el = (Element) v.clone();
			el.detach();
			return el;
		}
	}


	
	public interface Edge<V> {
		public V getFrom();
		public V getTo();
	}

	public interface ValueGetter<V> {
		public Double getValue(V v);
	}

	public interface IdGetter<V> {
		public String getId(V v);
	}

	/**
	 * Builds fresh node elements: the id comes from the IdGetter or toString, the label from the
	 * LabelGetter or toString, plus a colour and a value suffix when the ValueGetter yields a
	 * value.
	 */
	public static class DataNodeOutputter<V> implements NodeOutputter<V> {
		Logger l = LogConfig.getLogger();
		ValueGetter<V> vg;
		ValueColorGetter vcg;
		public LabelGetter<V> lg;
		IdGetter<V> ig;

		public DataNodeOutputter(ValueGetter<V> vg, ValueColorGetter vcg) {
			lg = null;
			this.vg = vg;
			this.vcg = vcg;
		}
		
		public DataNodeOutputter(ValueGetter<V> vg, ValueColorGetter vcg, LabelGetter<V> lg,  IdGetter<V> ig) {
			this(vg, vcg);
			this.ig = ig;
			this.lg = lg;
		}

		public Element output(V v) {
			return output(v, null);
		}

		public Element output(V v, HashMap<V, String> nodeID) {
			l.info("outputting " + v + " got a labelgetter: " + lg);
			String label = lg == null? v.toString(): lg.getLabel(v);
			Element el = new Element("node");
			Double val = vg.getValue(v);
			if (val != null) {
				String col = NetworkUtils.getXMLcolor(vcg.getColor(val));
				if (col != null) el.setAttribute("color", col);
				// Rounds to three decimals, e.g. 0.12345 becomes Math.round(123.45)/1000 = 0.123,
				// giving "name: 0.123". A null value leaves out both the colour and the suffix.
				label = label+ ": "+ Math.round(val*1000d)/1000d;
			}
			String id = ig == null? v.toString(): ig.getId(v);
			el.setAttribute("id", id);
			// Recording the id lets outputSubnetwork use the same id in edge from/to attributes.
			if (nodeID != null) nodeID.put(v, id);
			l.debug("setting node id to " + el.getAttributeValue("id"));
			el.setAttribute("label", label);
			return el;
		}

		public Color getColor(V v) {
			Double val = vg.getValue(v);
			if (val == null) return null;
			return vcg.getColor(val);
		}

		public String updateLabel(V node, String label) {
			Double val = vg.getValue(node);
			// Rounds to two decimals here, unlike output, e.g. 2.456 gives "label: 2.46".
			if (val != null) label = label +": "+ Math.round(val*100d)/100d;
			return label;
		}

		public IdGetter<V> getIdGetter() {
			return ig;
		}
	}

	public interface LabelGetter<V> {
		public String getLabel(V v);
	}


	public static class DataTableValueGetter implements ValueGetter<String> {

		HashMap<String, Double> acc2val;
		Function<Object, String> idConverter;
		
		public DataTableValueGetter(DataTable dt, String accheader, String valueheader){
			this(dt,accheader,valueheader,null);
		}
		
		/**
		 * Both headers must exist or a runtime exception is thrown. The two columns are read with
		 * the same index, so row i's id is paired with row i's value converted to Double; a
		 * repeated id keeps its last row's value.
		 */
		public DataTableValueGetter(DataTable dt, String accheader, String valueheader, Function<Object, String> func){
			acc2val = new HashMap<String, Double>();
			if(dt.header.getHeader(accheader)==null)
				ExceptionManager.throwRuntimeException("unknown id header "+accheader);
			if(dt.header.getHeader(valueheader)==null)
				ExceptionManager.throwRuntimeException("unknown value header "+valueheader);
			Vector idtmp = dt.getFieldVector(accheader,false);
			idConverter = func;
			Vector valuetmp = dt.getFieldVector(valueheader,false);
			for(int i=0; i<idtmp.size(); i++)
				acc2val.put(idtmp.get(i).toString(), (Double) NumUtils.convertNumber(valuetmp.get(i), Double.class));
		}
		
		public Double getValue(String v) {
			System.out.println("getting value for "+v+" with"+(idConverter==null?"out ":" ")+"idConverter.");
			System.out.println("converter id is: "+(idConverter==null?v:idConverter.apply(v)));
			// With an idConverter set, the lookup key is its result for v rather than v itself; an
			// unknown key gives null, which DataNodeOutputter treats as no value.
			return acc2val.get(idConverter==null?v:idConverter.apply(v));
		}
		
	}

	public interface ValueColorGetter {
		public Color getColor(double d);
	}

	
	/**
	 * Ranges are checked in insertion order and the first one containing d wins. Bounds are
	 * inclusive, so with red for [0,1] and blue for [1,2], the value 1 is red. A value in no
	 * range, NaN included, gives white.
	 */
	public static class ValueRangeColorGetter implements ValueColorGetter {
		Vector<ColorRange> ranges = new Vector<ColorRange>();

		public ValueRangeColorGetter addColorRange(Color col, double min, double max) {
			ranges.add(new ColorRange(col, min, max));
			// Returns itself so calls can be chained.
			return this;
		}
		
		public void addColorRanges(ColorRange... ranges) {
			// Replaces the ranges added so far rather than appending to them.
			this.ranges = ObjectGetter.toVector(ranges);
		}

		public Color getColor(double d) {
			for (ColorRange range: ranges) {
				if (range.inRange(d)) return range.col;
			}
			return Color.white;
		}


		/**
		 * Inner rather than static, so each ColorRange is created through an enclosing
		 * ValueRangeColorGetter.
		 */
		public class ColorRange {
			double min, max;
			Color col;
			
			public ColorRange(Color col, double min, double max) {
				this.col = col;
				this.min = min;
				this.max = max;
			}

			public boolean inRange(double d) {
				return d >= min && d <= max;
			}
		}
	}


	public interface EdgeColorGetter<E extends Edge> {
		public Color getColor(E edge);
		
	}


	public interface Network<V,E extends Edge<V>> {
		public Collection<E> getEdges();
		public Collection<V> getNodes();
		
		E getEdge(V from, V to);
	
		public Vector<E> getEdgesFromNode(V node);
		public Vector<E> getEdgesToNode(V node);

		/**
		 * Used by Subnetwork.restrictToNodes to take the edges among a node set.
		 */
		public Collection<E> getProjectedEdges(Collection<V> potentialNodes);
	}

	
	public static<V,E extends Edge<V>> Element collapseToSetNodes(Subnetwork<V,E> net, 
			NetworkUtils.EdgeOutputter<E> eout, NetworkUtils.NodeOutputter<V> nout,
			Pair<String, Set<V>>... collapsers){
		// keyID is filled by outputSubnetwork, and idKey inverts it so that ids in the element can
		// be mapped back to nodes.
		HashMap<V, String> keyID = new HashMap<V, String>();
		Element outnet = net.outputSubnetwork(keyID, eout, nout);
		HashMap<String, V> idKey = new HashMap<String, V>();
		for(V key: keyID.keySet())
			idKey.put(keyID.get(key), key);
		// Merged nodes get ids past the existing count, one more per collapser; e.g. with five
		// nodes numbered 0 to 4, the first merged node gets 6 and the second 7. idKey has no entry
		// for these new ids, so a later collapser does not absorb an earlier merged node.
		int newid = keyID.size()+1;
		for(Pair<String, Set<V>> p: collapsers){
			String name = p.getFirst();
			Set<V> collapse = p.getSecond();
			LinkedList<Element> deletelist = new LinkedList<Element>();
			for(Element n: (List<Element>) outnet.getChildren("node"))
				if(collapse.contains(idKey.get(n.getAttributeValue("id"))))
					deletelist.add(n);
			// Matches are gathered first and removed afterwards, so the child list being walked is
			// not changed mid-loop.
			for(Element r: deletelist)
				outnet.removeContent(r);
			Element newnode = new Element("node");
			newnode.setAttribute("id",""+newid);
			newnode.setAttribute("label", name);
			outnet.addContent(newnode);
			deletelist.clear();
			// Edges with both ends in the set are removed, since they would become loops on the
			// merged node; edges with one end in the set are redirected to the new id.
			for(Element e: (List<Element>) outnet.getChildren("edge"))
				if(collapse.contains(idKey.get(e.getAttributeValue("to"))) && 
						collapse.contains(idKey.get(e.getAttributeValue("from")))){
					deletelist.add(e);
					continue;
				}
				else{
					if(collapse.contains(idKey.get(e.getAttributeValue("to"))))
						e.setAttribute("to", ""+newid);
					if(collapse.contains(idKey.get(e.getAttributeValue("from"))))
						e.setAttribute("from", ""+newid);
				}
			for(Element r: deletelist)
				outnet.removeContent(r);
			newid++;
		}
		return outnet;
	}
	

	/**
	 * restrict a subnetwork to all nodes which are on a directed path from one of the from nodes, 
	 * ending at one of the toNodes
	 * 
	 * the directed boolean indicates, wether only directed paths should be considered or undirected ones
	 * @param fromNodes
	 * @param toNodes
	 * @param subnet
	 * @param directed
	 * @return
	 */
	public static <V,E extends Edge<V>> Subnetwork<V,E> restrictToPaths(Set<V> fromNodes,
			Set<V> toNodes,	Subnetwork<V,E> subnet, boolean directed) {
		Vector<V> nodeIndex = new Vector<V>();
		nodeIndex.addAll(subnet.nodes);
		// Unit weights are used: each edge counts 1 and a missing edge is infinity. The optimize
		// runs below work on this matrix, and afterwards a finite entry [j][i] is read as node j
		// reaching node i.
		double[][] distMatrix = subnet.getDistMatrix(nodeIndex, null); 
		int[][] predMatrix = new int[nodeIndex.size()][nodeIndex.size()];

		Vector<Integer> toPositions = new Vector<Integer>(); 
		for (V toNode: toNodes) toPositions.add(nodeIndex.indexOf(toNode));
		Vector<Integer> fromPositions = new Vector<Integer>(); 
		for (V fromNode: fromNodes) fromPositions.add(nodeIndex.indexOf(fromNode));
		// Every node's distance is read below, so no run may stop at the targets.
		Vector<Integer> allPositions = IteratorUtils.rangev(nodeIndex);
		for (V fromNode: nodeIndex) {
			DijkstraNode<V> dn = new DijkstraNode<V>(fromNode, distMatrix, nodeIndex.indexOf(fromNode));
			// directed is only handed on to optimize.
			dn.optimize(allPositions, distMatrix, predMatrix, directed);
		}
		HashSet<V> paths = new HashSet<V>();
		// From and to nodes are always kept, even when no path touches them.
		paths.addAll(fromNodes);
		paths.addAll(toNodes);
		
		int i=-1;
		for (V node: nodeIndex) {
			i++;
			if (fromNodes.contains(node) || toNodes.contains(node)) continue;
			
			boolean fromMatch = false;
			for (int j: fromPositions) {
				// fromMatch means some from node reaches this node; toMatch below means this node
				// reaches some to node, and both are needed. For example, in a→b→c with from {a}
				// and to {c}, b is kept, while a node d with only a→d is dropped.
				if (Double.isFinite(distMatrix[j][i])) {
					fromMatch = true;
					break;
				}
			}
			boolean toMatch = false;
			for (int j: toPositions) {
				if (Double.isFinite(distMatrix[i][j])) {
					toMatch = true;
					break;
				}
			}
			if (toMatch && fromMatch) paths.add(node);
		}
		// Edges with either end outside the kept set are dropped here as well.
		subnet.restrictToNodes(paths);
		return subnet;
		
	}



	/**
	 * restrict a subnetwork to all nodes which are on a directed path from one of the from nodes, below a certain distance
	 * 
	 * the directed booleans indicate in which direction the distances to the from and to nodes are measured
	 * @param fromNodes
	 * @param toNodes
	 * @param subnet
	 * @param distFromNodes
	 * @param distToNodes
	 * @param directed_i
	 * @param directed_o
	 * @return
	 */
	public static <V,E extends Edge<V>> Subnetwork<V,E> restrictToCompositePaths(Set<V> fromNodes,
			Set<V> toNodes,	Subnetwork<V,E> subnet, int distFromNodes, int distToNodes, boolean directed_i, boolean directed_o) {
		
		Vector<V> nodeIndex = new Vector<V>();
		nodeIndex.addAll(subnet.nodes);
		double[][] distMatrix = subnet.getDistMatrix(nodeIndex, null); 
		int[][] predMatrix = new int[nodeIndex.size()][nodeIndex.size()];

		Vector<Integer> toPositions = new Vector<Integer>(); 
		for (V toNode: toNodes) toPositions.add(nodeIndex.indexOf(toNode));
		Vector<Integer> fromPositions = new Vector<Integer>(); 
		for (V fromNode: fromNodes) fromPositions.add(nodeIndex.indexOf(fromNode));
		Vector<Integer> allPositions = IteratorUtils.rangev(nodeIndex);
		// Distances to the end nodes are read from every node's row, so every node is a source.
		for (V fromNode: nodeIndex) {
			DijkstraNode<V> dn = new DijkstraNode<V>(fromNode, distMatrix, nodeIndex.indexOf(fromNode));
			// The runs are always directed here; the two flags only choose which side of the
			// matrix is read below.
			dn.optimize(allPositions, distMatrix, predMatrix, true);
		}
		HashSet<V> paths = new HashSet<V>();
		paths.addAll(fromNodes);
		paths.addAll(toNodes);
		int i=-1;
		for (V node: nodeIndex) {
			i++;
			if (fromNodes.contains(node) || toNodes.contains(node)) continue;
			
			boolean fromMatch = false;
			for (int j: fromPositions) {
				// directed_i true reads row i (distance from this node to the from node); false
				// reads column i (from the from node to this node). Distances count edges, so
				// distFromNodes 2 keeps nodes within two steps, and infinity never passes.
				if (directed_i? distMatrix[i][j] <= distFromNodes: distMatrix[j][i] <= distFromNodes) {
					fromMatch = true;
					break;
				}
			}
			boolean toMatch = false;
			for (int j: toPositions) {
				// directed_o picks the side for the to nodes in the same way.
				if (directed_o? distMatrix[i][j] <= distToNodes: distMatrix[j][i] <= distToNodes) {
					toMatch = true;
					break;
				}
			}
			if (toMatch && fromMatch) paths.add(node);
		}
		subnet.restrictToNodes(paths);
		return subnet;
		
	}


	/**
	 * An existing file path is read as a set; anything else is split on commas, e.g. "a,b,c" gives
	 * {a, b, c}, with no trimming of spaces.
	 */
	public static HashSet<String> getNodeNamesSet(String nodesStringorFile) {
		File nodesfile = new File(nodesStringorFile);
		HashSet<String> nodes;
		if(nodesfile.exists())
			nodes = FileUtils.readSet(nodesfile);
		else
			nodes = ObjectGetter.toSet(nodesStringorFile.split(","));
		return nodes;
	}

}
