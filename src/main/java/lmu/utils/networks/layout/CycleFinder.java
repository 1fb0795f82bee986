/*
 * Finds cycles of at least three nodes that pass through given terminal nodes of an XmlNetwork and
 * keeps only the maximal ones. The constructor runs a depth-first search from each terminal node
 * and records each node set that leads back to its start. checkContainment then drops every set
 * that is a strict subset of another and fills inCycles with the union of what remains. Results
 * are read through the two getters after construction.
 */
package lmu.utils.networks.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import lmu.utils.networks.XmlNetwork;
import lmu.utils.networks.XmlNetwork.XMLEdge;

import org.jdom.Element;

public class CycleFinder {

	/**
	 * Each cycle is stored as a node set, so the same loop found in either direction, or from
	 * another terminal node, is kept once.
	 */
	private ArrayList<HashSet<Element>> cycles = new ArrayList<HashSet<Element>>();
	private HashSet<Element> inCycles =new HashSet<Element>();
	
	public CycleFinder(XmlNetwork network, Collection<Element> terminalNodes){
		for (Element terminalNode : terminalNodes){
			ArrayList<Element> current = new ArrayList<Element>();
			current.add(terminalNode);
			findCycles(network, current, terminalNode,terminalNode.getAttributeValue("id"));
		}
		checkContainment();
		
	}
	
	public ArrayList<HashSet<Element>> getCycles(){
		return this.cycles;
	}
	
	public HashSet<Element> getInCycles(){
		return this.inCycles;
	}
	
	private void findCycles(XmlNetwork network, ArrayList<Element> current, Element currentElement, String startId){
		
		for (XMLEdge edge :network.getEdgesFromNode(currentElement)){
			Element nextElement;
			if (currentElement.getAttributeValue("id").equals(edge.getFrom().getAttributeValue("id"))){
				nextElement = edge.getTo();
			}
			else{
				nextElement = edge.getFrom();
			}
			// Edges that also appear among the current node's incoming edges are not followed.
			if (network.getEdgesToNode(currentElement).contains(edge)){
				continue;
			}
			else{
				// current.size()>2 asks for at least three nodes on the path, so stepping straight
				// back across a two-node pair does not count as a cycle.
				if ((startId.equals(nextElement.getAttributeValue("id"))&&(current.size()>2))){
					HashSet<Element> cycle= new HashSet<Element>(current);
					if (cycles.contains(cycle)){
						continue;
					}
					cycles.add(cycle);
					continue;
				}
				if (!current.contains(nextElement)){
					// The path is copied for each branch so sibling branches never see each
					// other's nodes, and nodes already on it are not revisited, which keeps every
					// path simple.
					ArrayList<Element> forward = new ArrayList<Element>(current);
					forward.add(nextElement);
					findCycles(network, forward, nextElement, startId);
				}
			}
		}				
	}
	
	private void checkContainment(){
		ArrayList<HashSet<Element>> remaining = new ArrayList<HashSet<Element>>(cycles);
		for (HashSet<Element> smaller : cycles){
			for (HashSet<Element> bigger : cycles){
				// implicit(bigger, smaller) is a subset test: {A,B,C} is removed when {A,B,C,D}
				// was also found.
				if ((smaller.size()<bigger.size())&&(implicit(bigger,smaller))){
					remaining.remove(smaller);
				}
			}
		}
		cycles = new ArrayList<HashSet<Element>>(remaining);
		for(HashSet<Element> c : cycles){
			for (Element element : c){
				inCycles.add(element);
			}
		}
	}
	
	private boolean implicit(HashSet<Element> x, HashSet<Element> y){
		for (Element element : y){
			if (!x.contains(element)){
				return false;
			}
		}
		return true;
	}
	
}
