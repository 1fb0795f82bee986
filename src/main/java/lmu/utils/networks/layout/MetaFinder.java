/*
 * Finds the maximal cycles of an XmlNetwork with the same depth-first search as CycleFinder, but
 * it starts from every node instead of a set of terminal nodes. The constructor collects each node
 * set of three or more nodes that closes back on its start. It then drops sets strictly contained
 * in larger ones, fills inCycles, and prints the ids of each remaining cycle, one line per cycle.
 */
package lmu.utils.networks.layout;

import java.util.ArrayList;
import java.util.HashSet;

import lmu.utils.networks.XmlNetwork;
import lmu.utils.networks.XmlNetwork.XMLEdge;

import org.jdom.Element;

public class MetaFinder {

	private ArrayList<HashSet<Element>> cycles = new ArrayList<HashSet<Element>>();
	private HashSet<Element> inCycles =new HashSet<Element>();
	
	public MetaFinder(XmlNetwork network){
		for (Element sourceNode : network.getNodes()){
			ArrayList<Element> current = new ArrayList<Element>();
			current.add(sourceNode);
			// A cycle is reached once from each of its nodes, but as a set it is stored only once.
			findCycles(network, current, sourceNode,sourceNode.getAttributeValue("id"));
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
			// Edges also listed among the node's incoming edges are skipped.
			if (network.getEdgesToNode(currentElement).contains(edge)){
				continue;
			}
			else{
				if ((startId.equals(nextElement.getAttributeValue("id"))&&(current.size()>2))){
					HashSet<Element> cycle= new HashSet<Element>(current);
					if (cycles.contains(cycle)){
						continue;
					}
					cycles.add(cycle);
					continue;
				}
				// Only nodes not yet on the path are extended, so each path stays simple and each
				// branch ends.
				if (!current.contains(nextElement)){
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
				if ((smaller.size()<bigger.size())&&(implicit(bigger,smaller))){
					// For example, {A,B,C} is dropped when {A,B,C,D} exists, while overlapping
					// sets of equal size are all kept.
					remaining.remove(smaller);
				}
			}
		}
		cycles = new ArrayList<HashSet<Element>>(remaining);
		for(HashSet<Element> c : cycles){
			for (Element element : c){
				inCycles.add(element);
				System.out.print(element.getAttributeValue("id")+" ");
			}
			System.out.println();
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
