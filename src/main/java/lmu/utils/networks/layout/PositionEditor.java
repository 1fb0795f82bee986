/*
 * Arranges the nodes of a network in horizontal layers and writes the result to a file. main must
 * run the steps in order: calculateY fills the static position list with layers, setY gives each
 * layer a y value, calculateX reorders each layer after the layer above it, and setX spreads each
 * layer's nodes across the width. The static fields are never cleared.
 */
package lmu.utils.networks.layout;

import java.util.ArrayList;
import java.util.HashSet;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;
import lmu.utils.networks.XmlNetwork.XMLEdge;

import org.jdom.Element;

public class PositionEditor {

	private static ArrayList<ArrayList<Element>> position = new ArrayList<ArrayList<Element>>();
	private static HashSet<Element> used = new HashSet<Element>();
	
	public static void main(String[] args) {
		SimpleOptionParser opts= new SimpleOptionParser("in", "out");
		opts.setFile("in");
		opts.setOutFile("out");
		if (!OptionParser.parseParams(args, true, true, true, opts)){
			return;
		}
		
		Element xmlel = XMLUtils.getRootElement(opts.getFile("in"));
		XmlNetwork xmlnet = new XmlNetwork(xmlel);
		
		calculateY(xmlnet);
		setY(xmlnet);
		calculateX(xmlnet);		
		setX(xmlnet);
		
		XMLUtils.writeXML(xmlnet.output(), opts.getOutFile("out"));
	}
	
	private static void calculateX(XmlNetwork xmlnet){
		// Layer i+1 is rebuilt from the targets of layer i's nodes, without duplicates; nodes of
		// layer i+1 with no edge from layer i drop out of the list and get no x.
		for (int i=0; i<(position.size()-1); i++){
			ArrayList<Element> current = new ArrayList<Element>(); 
			for(Element el : position.get(i)){
				for (XMLEdge edge : xmlnet.getEdgesFromNode(el)){
					if (position.get(i+1).contains(edge.getTo())&&!current.contains(edge.getTo())){
						current.add(edge.getTo());
					}
				}
			}
			position.set(i+1, current);
		}
	}
	
	private static void setX(XmlNetwork xmlnet){
		for (int i=0; i<position.size(); i++){
			int j=1;
			for (Element el : position.get(i)){
				// The division comes first: with 3 nodes the step is 1000/3=333, giving x = 333,
				// 666, 999.
				el.setAttribute("x", 1000/position.get(i).size()*j+"");
				j++;
			}
		}
	}
	
	private static void setY(XmlNetwork xmlnet){
		System.out.println(position.size());
		for (int i=0; i<position.size(); i++){
			for (Element el : position.get(i)){
				// With 4 layers, 800/4=200 gives y = 100, 300, 500, 700.
				el.setAttribute("y", 800/position.size()*i+100+"");
			}
		}
	}
	
	private static void calculateY(XmlNetwork xmlnet){
		HashSet<Element> newUsed = new HashSet<Element>();
		// Each pass adds one layer made of nodes whose predecessors are all already placed; if a
		// pass adds nothing, the first unplaced node is taken alone to break the cycle.
		while(used.size()<xmlnet.getNodes().size()){
			ArrayList<Element> current = new ArrayList<Element>();
			outer:for (Element el : xmlnet.getNodes()){
				HashSet<Element> tmp = new HashSet<Element>();
				if(used.contains(el)){
					continue;
				}
				if (xmlnet.getEdgesToNode(el).size()<1){
					tmp.add(el);
					current.addAll(tmp);
					continue;
				}
				for(XMLEdge edge : xmlnet.getEdgesToNode(el)){
					// When the edge is also among el's outgoing edges, el is placed together with
					// that neighbour, but only if each predecessor of the neighbour is already
					// used or is el itself.
					if (xmlnet.getEdgesFromNode(el).contains(edge)){
						for (XMLEdge edge2 : xmlnet.getEdgesToNode(edge.getFrom())){
							if ((used.contains(edge2.getFrom())||edge2.getFrom().equals(el))){
								tmp.add(el);
								tmp.add(edge.getFrom());
							}
							else{
								continue outer;
							}
						}
						continue;					
					}
					if (used.contains(edge.getFrom())){
						tmp.add(el);
					}
					else{
						continue outer;
					}
				}
				current.addAll(tmp);
			}
			if (current.isEmpty())
				current.add(ObjectGetter.filterOne(xmlnet.getNodes(), el -> !used.contains(el)));
			position.add(current);
			// Nodes join used only after the whole pass, so a node whose predecessor was placed in
			// the same pass waits for the next layer.
			newUsed.addAll(current);
			used.addAll(newUsed);
		}
		
	}
	
	public static ArrayList<Element> checkForCycles(ArrayList<Element> current){
		
		return current;
	}
	
}
