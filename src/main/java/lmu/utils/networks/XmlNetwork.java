/*
 * Loads a graph from the children of an XML element. "node" children are indexed by their "id",
 * "edge" children are resolved through their "from" and "to" ids into XMLEdge objects, and any
 * other children are kept aside. Each edge is registered in two nested maps, one from source id to
 * target id to edge and one from target id to source id to edge, and these back the lookups by id
 * or by element. projectData rewrites node labels and colors in place, and output then builds a
 * new "network" element from copies of the nodes and edges plus the kept-aside elements. main
 * either projects value files onto the network and writes one laid-out XML file per value file, or
 * prints whether each node has incoming edges.
 */
package lmu.utils.networks;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.layout.LayoutTransferer;

import org.jdom.Element;

public class XmlNetwork implements NetworkUtils.Network<Element, XmlNetwork.XMLEdge>{
	
	/**
	 * Pairs the XML element of an edge with its resolved endpoint node elements; an endpoint is
	 * null when its id names no node known at the time the edge is created.
	 */
	public static class XMLEdge implements NetworkUtils.Edge<Element>{
		Element from;
		Element to;
		Element edge;
		boolean directed;
		
		public  XMLEdge(Element from, Element to, Element edge, boolean directed){
			this.from = from;
			this.to = to;
			this.edge = edge;
			this.directed = directed;
		}

		@Override
		public Element getFrom() {
			return from;
		}

		@Override
		public Element getTo() {
			return to;
		}
		
		public Element getEdge(){
			return edge;
		}

		public boolean isDirected() {
			return directed;
		}
		
		public String toString(){
			return XMLUtils.prettyXML(edge);
		}
	}
	
	/**
	 * Node id to node element; when an id repeats, only the last node read is kept.
	 */
	public HashMap<String, Element> id2node = new HashMap<>();
	/**
	 * Outer key is the source id and inner key the target id; undirected edges are stored in both
	 * orientations, so a later edge between the same ids replaces the earlier one here while both
	 * stay in edges.
	 */
	HashMap<String, HashMap<String, XMLEdge>>  from2to2edge = new HashMap<>();
	HashMap<String, HashMap<String, XMLEdge>>  to2from2edge = new HashMap<>();
	/**
	 * Holds every edge read or added, including those replaced in the maps; XMLEdge does not
	 * override equality, so entries are distinct objects.
	 */
	HashSet<XMLEdge> edges = new HashSet<>();
	/**
	 * Children other than node and edge, re-emitted by output.
	 */
	Vector<Element> otherElements = new Vector<>();
	
	public XmlNetwork(Element root){
		// Nodes are indexed before any edge is read so that the edge loop can resolve endpoint
		// ids.
		for(Element curEl: XMLUtils.getChildren(root, "node")){
			String id = XMLUtils.getAttrib(curEl, "id", "", true);
			id2node.put(id, curEl);
		}
		
		for(Element curEdge: XMLUtils.getChildren(root, "edge")){
			String from = XMLUtils.getAttrib(curEdge, "from", "", true);
			String to = XMLUtils.getAttrib(curEdge, "to", "", true);
			boolean dir = XMLUtils.getBooleanAttrib(curEdge, "dir", false);
			XMLEdge xmlEdge = new XMLEdge(id2node.get(from), id2node.get(to), curEdge, dir);
			
			// Example: an undirected edge a-b lands at from2to2edge[a][b] and to2from2edge[b][a],
			// and through the two extra calls also at to2from2edge[a][b] and from2to2edge[b][a],
			// so it counts as both outgoing and incoming at each end.
			addEdge2Hashmap(from, to, from2to2edge, xmlEdge);
			addEdge2Hashmap(to, from, to2from2edge, xmlEdge);
			if(!dir){
				addEdge2Hashmap(from, to, to2from2edge, xmlEdge);
				addEdge2Hashmap(to, from, from2to2edge, xmlEdge);
			}
			edges.add(xmlEdge);
		}
		
		for(Element curEl: XMLUtils.getChildren(root)){
			if(curEl.getName().equals("node") || curEl.getName().equals("edge"))
				continue;
			otherElements.add(curEl);
		}
	}
	
	/**
	 * Creates the inner map for main on first use, then puts xmlEdge under sub, replacing any
	 * earlier edge stored for that pair.
	 */
	private void addEdge2Hashmap(String main, String sub, HashMap<String, HashMap<String, XMLEdge>>  from2to2edge, XMLEdge xmlEdge){
		HashMap<String, XMLEdge> to2edge = from2to2edge.get(main);
		if(to2edge == null){
			to2edge = new HashMap<>();
			from2to2edge.put(main, to2edge);
		}
		to2edge.put(sub, xmlEdge);
	}
	
	public Element getNode(String id){
		return id2node.get(id);
	}
	
	public void addNode(Element node, String id){
		id2node.put(id, node);
	}
	
	/**
	 * The maps get only the from-to orientation here, and the directed flag is only stored on the
	 * edge; endpoints are resolved immediately, so nodes must be added first to be linked.
	 */
	public void addEdge(Element element, String from, String to, boolean directed){
		XMLEdge newEdge = new XMLEdge(id2node.get(from), id2node.get(to), element, directed);
		edges.add(newEdge);
		ObjectGetter.update(from2to2edge, from, to, newEdge);
		ObjectGetter.update(to2from2edge, to, from, newEdge);
	}
	
	public Collection<XMLEdge> getEdges(){
		return edges;
	}
	
	public Collection<Element> getNodes(){
		return id2node.values();
	}
	
	public Collection<String> getNodeIds(){
		return id2node.keySet();
	}
	
	public void deleteEdgesFromElement(Element root){
		
	}
	
	/**
	 * Returns null when from has no outgoing entry or no edge to to.
	 */
	public XMLEdge getEdge(String from, String to){
		if(!from2to2edge.containsKey(from))
			return null;
		return from2to2edge.get(from).get(to);
	}
	
	@Override
	public XMLEdge getEdge(Element from, Element to) {
		if(!from2to2edge.containsKey(from.getAttributeValue("id")))
			return null;
		return from2to2edge.get(from.getAttributeValue("id")).get(to.getAttributeValue("id"));
	}
	
	/**
	 * Returns the inner map's key set, a view backed by the network's map, when the id is present;
	 * an unknown id gets a fresh empty set.
	 */
	public Set<String> getTargetIds(String from){
		if(!from2to2edge.containsKey(from))
			return new HashSet<>();
		return from2to2edge.get(from).keySet();
	}
	
	public Set<String> getSourceIds(String to){
		if(!to2from2edge.containsKey(to))
			return new HashSet<>();
		return to2from2edge.get(to).keySet();
	}

	@Override
	public Vector<XMLEdge> getEdgesFromNode(Element node) {
		String key = XMLUtils.getAttrib(node, "id", null, true);
		if(!from2to2edge.containsKey(key))
			return new Vector<>();
		return ObjectGetter.toVector(from2to2edge.get(key).values());
	}
	
	public Vector<XMLEdge> getEdgesFromNode(String key) {
		if(!from2to2edge.containsKey(key))
			return new Vector<>();
		return ObjectGetter.toVector(from2to2edge.get(key).values());
	}

	@Override
	public Vector<XMLEdge> getEdgesToNode(Element node) {
		String key = XMLUtils.getAttrib(node, "id", null, true);
		if(!to2from2edge.containsKey(key))
			return new Vector<>();
		return ObjectGetter.toVector(to2from2edge.get(key).values());
	}

	public Vector<XMLEdge> getEdgesToNode(String key) {
		if(!to2from2edge.containsKey(key))
			return new Vector<>();
		return ObjectGetter.toVector(to2from2edge.get(key).values());
	}
	
	@Override
	public Collection<XMLEdge> getProjectedEdges(Collection<Element> nodes) {
		HashSet<XMLEdge> result = new HashSet<>();
		// The ids are collected first so that each target can be checked for membership in
		// constant time.
		HashSet<String> ids = ObjectGetter.toSet(ObjectGetter.map(nodes,
				node -> XMLUtils.getAttrib(node, "id", "", true)));
		for(Element node: nodes){
			String key = XMLUtils.getAttrib(node, "id", "", true);
			// nodes without outgoing edges contribute nothing
			if(!from2to2edge.containsKey(key)) continue;
			for(String to: from2to2edge.get(key).keySet()){
				if(!ids.contains(to)) continue;
				result.add(from2to2edge.get(key).get(to));
			}
		}
		return result;
	}

	/**
	 * Nodes and edges are cloned so the originals stay in their own parents; the other elements
	 * are detached and moved themselves, not copied.
	 */
	public Element output(){
		Element res = new Element("network");
		for(Element node: getNodes()){
			Element curEl = (Element) node.clone();
			curEl.detach();
			res.addContent(curEl);
		}
		for(XMLEdge edge: getEdges()){
			Element curEl = (Element) edge.edge.clone();
			curEl.detach();
			res.addContent(curEl);
		}
		for(Element curEl: otherElements){
			curEl.detach();
			res.addContent(curEl);
		}
		return res;
	}

	/**
	 * Sets each node's label and color from the projected value of its id.
	 */
	public void projectData(HashMap<String, Double> projection) {
		// Three two-character codes that the palette branch below combines into six-character
		// colors.
		String nodeColorC = "A8";
		String sideColorC = "EF";
		String millColorC = "A1";

		
	
		for(Element node: getNodes()){
			String id = node.getAttributeValue("id");
			System.out.println(projection.get(id));
			Double data = projection.get(id);
			
			String label = node.getAttributeValue("label", "NA");
			// Replaces the first number, "Infinity" or "NA" in the label with the value to three
			// decimals, or with "NA" when the id has no value; e.g. "gene -0.250" with value 1.5
			// becomes "gene 1.500". A missing label defaults to "NA" and so becomes the value; a
			// label with no match stays as it is.
			node.setAttribute("label", Pattern.compile("-?(\\d+\\.\\d+)|(Infinity)|(NA)").matcher(label).replaceFirst( (data != null) ? String.format("%2.3f", data) : "NA"));
			String color = node.getAttributeValue("color", "");
			Double senst = XMLUtils.getDoubleAttrib(node, "penalty", null);
			String colorNew = "";
			// Nodes with a positive "penalty", or with no penalty and a color ending in the third
			// code, get a palette built from the three codes. All others get the fixed gray,
			// green, red or yellow colors. A missing color attribute together with a missing
			// penalty gets the fixed colors.
			if( (senst == null && color.endsWith(millColorC)) || (senst != null && senst.doubleValue() > 0  )){
				// In the palette branch, values above 0.5 and below -0.5 swap the first two codes,
				// the middle range repeats the second code, and a missing value repeats the third
				// code three times.
				if(data == null)
					colorNew = millColorC + millColorC + millColorC;
				else if(data > 0.5)
					colorNew = nodeColorC + sideColorC + millColorC;
				else if(data < -0.5)
					colorNew = sideColorC + nodeColorC + millColorC;
				else
					colorNew = sideColorC + sideColorC + millColorC;
			}
			else{
				// Example: a value of 0.7 on a node with no penalty and color "FFFFFF" takes this
				// branch and gets "00FF00".
				if(data == null)
					colorNew = "C0C0C0";
				else if(data > 0.5 || data == Double.POSITIVE_INFINITY)
					colorNew = "00FF00";
				else if(data < -0.5 || data == Double.NEGATIVE_INFINITY)
					colorNew = "FF0000";
				else
					colorNew = "FFFF00";
			}
			node.setAttribute("color", colorNew);
			
		}
	}
	
	public static void main(String[] args) {
		
		// "in" is the network file, the optional "project" names a directory of value files, and
		// "out" is the output directory, which defaults to the project directory.
		SimpleOptionParser paramsToGet = new SimpleOptionParser("in", "project", "out", "title");
		((SimpleOptionParser) paramsToGet).setFile("in");
		((SimpleOptionParser) paramsToGet).setOptional("project", "out", "title");
		((SimpleOptionParser) paramsToGet).setDir("project");
		
		if(!OptionParser.parseParams(args, true, true, true, paramsToGet))
			return;
		
		XmlNetwork net = new XmlNetwork(XMLUtils.getRootElement(paramsToGet.getFile("in")));
		
		if(paramsToGet.isOptionSet("project")){
			// The layout source is parsed again from the input file, separately from net.
			LayoutTransferer layoutTransferer = new LayoutTransferer( XMLUtils.getRootElement(paramsToGet.getFile("in")), true );
			File outDir = paramsToGet.getOptionalFile("out", paramsToGet.getFile("project"));
			
			// Every file is projected onto the same net in turn; because labels are rewritten in
			// place, each pass replaces the number left by the previous file, and ids absent from
			// the current file go back to "NA".
			for(File f: paramsToGet.getFile("project").listFiles()){
				// Keys are taken from column 0 and values from column 3 of the file, with a tab
				// separator, and each value is parsed as a double.
				HashMap<String, Double> curVals = FileUtils.readMap(f, "\t", 0, 3, (x) -> x, (x) -> Double.parseDouble(x) );
				net.projectData(curVals);
				Element projected = net.output();
				layoutTransferer.layout(projected);
				// The output name appends ".xml" to the whole value-file name, e.g. "run1.tsv"
				// becomes "run1.tsv.xml".
				XMLUtils.writeXML(projected, new File(outDir, f.getName() + ".xml"));
			}
		}
		else{
			for(Element node: net.getNodes()){
				// Because undirected edges are stored under both ends, both of their nodes count
				// here as having incoming edges.
				if(net.getEdgesToNode(node).size() < 1)
					System.out.println("node without indegree");
				else
					System.out.println("node with indegree");
				
				
			}
		}
		
	}
}
