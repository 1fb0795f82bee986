/*
 * Reads node coordinates from a laid-out graph, given either as XML node elements with x and y
 * attributes or as a tab-separated file. It keeps them in node2coords, keyed by node id or by
 * label prefix, and can write them out or copy them onto the matching nodes of another network.
 * Target nodes whose key has no stored coordinates keep their attributes unchanged. main chooses
 * between applying a TSV, writing a TSV from a laid-out file, and transferring directly from one
 * XML file to another.
 */
package lmu.utils.networks.layout;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * extracts the layout from a network with layout in xml-graphml format
 * can transfer the obtained layout to another network with respect to the surviving id's
 *  
 * 
 *
 */
public class LayoutTransferer {

	/**
	 * The key is the node id, or with useLabel the part of the label before the first ':'; for
	 * example, the label abc:x gives the key abc.
	 */
	HashMap<String, Pair<Integer, Integer>>node2coords;
	boolean useLabel=false;
	
	public LayoutTransferer(Element laidout, boolean useLabel){
		this.node2coords=new HashMap<String, Pair<Integer,Integer>>();
		this.useLabel=useLabel;
		for (Element node : XMLUtils.getChildren(laidout,"node")){
			
			String id= useLabel?XMLUtils.getAttrib(node, "label", null, true).split(":")[0]:XMLUtils.getAttrib(node, "id", null, true);
			// Only nodes that carry an x attribute are stored, and when two nodes map to the same
			// key the later one overwrites the earlier.
			if (node.getAttributeValue("x")!=null){
				int x=XMLUtils.getIntAttrib(node, "x");
				int y=XMLUtils.getIntAttrib(node, "y");
				node2coords.put(id, Pair.create(x, y));
			}
		}
	}
	
	/**
	 * Each line holds an id, x and y separated by tabs, which is the format saveLayout writes;
	 * useLabel stays false unless it is set afterwards.
	 */
	public LayoutTransferer(File layout){
		this.node2coords=new HashMap<String, Pair<Integer,Integer>>();
		for (Iterator<String[]> iter=FileUtils.getFieldSetIterator(layout, "\t"); iter.hasNext();){
			String[] fields=iter.next();
			int x=Integer.parseInt(fields[1]);
			int y=Integer.parseInt(fields[2]);
			String id=fields[0];
			node2coords.put(id, Pair.create(x, y));
		}
	}
	
	public LayoutTransferer(Element laidout){
		this(laidout,false);
	}
	
	public void  saveLayout(File out){
		PrintWriter post=FileUtils.getWriter(out);
		for (String id: node2coords.keySet()){
			Pair<Integer, Integer>coords=node2coords.get(id);
			// Writes one line per stored node, in HashMap iteration order, in the tab-separated
			// form that the File constructor reads back.
			post.printf("%s\t%d\t%d\n",id, coords.first,coords.second);
		}
		post.close();
	}
	
	
	public void layout(Element network){
		for (Element node : XMLUtils.getChildren(network,"node")){
			String id= useLabel?XMLUtils.getAttrib(node, "label", null, true).split(":")[0]:XMLUtils.getAttrib(node, "id", null, true);
			System.out.println(id);
			if (node2coords.containsKey(id)){
				System.out.println("add layout for "+id);
				Pair<Integer,Integer> coords=node2coords.get(id);
				node.setAttribute("x", coords.first+"");
				node.setAttribute("y", coords.second+"");
			}
		}
	}
	
	public static void extractLayout(Element laidout, File out){
		LayoutTransferer transferer=new LayoutTransferer(laidout);
		transferer.saveLayout(out);
	}
	
	public static void transferLayout(Element layoutSource, Element network){
		LayoutTransferer transferer=new LayoutTransferer(layoutSource);
		transferer.layout(network);
	}
	
	public static void transferLayout(File laidout, Element network){
		transferLayout(XMLUtils.getRootElement(laidout),network);
	}
	

	public static void main(String[] args) {
		SimpleOptionParser opts= new SimpleOptionParser("layouted","layoutTsv","tolayout", "out", "useLabel");
		opts.setOptional("layoutTsv", "tolayout", "out", "layouted");
		opts.setSwitches("useLabel");
		opts.setFile("layouted", "tolayout");
		opts.setOutFile("layoutTsv", "out");
		if (!OptionParser.parseParams(args, true, true, true, opts)){
			return;
		}
		
		// Applying a TSV is checked first, so when tolayout and out are also given, layoutTsv is
		// read rather than written.
		if (opts.isOptionSet("tolayout")&&opts.isOptionSet("out") && opts.isOptionSet("layoutTsv")){
			Element network=XMLUtils.getRootElement(opts.getFile("tolayout"));
			LayoutTransferer transferer= new LayoutTransferer(opts.getFile("layoutTsv"));
			// Set after construction: keys from the file are used as they stand, and the flag only
			// decides how the target network's nodes are keyed.
			transferer.useLabel = opts.isSet("useLabel");
			transferer.layout(network);
			XMLUtils.writeXML(network,opts.getOutFile("out"));
			return;
		}
		
		Element layout=XMLUtils.getRootElement(opts.getFile("layouted"));
		if (opts.isOptionSet("layoutTsv")){
			extractLayout(layout, opts.getOutFile("layoutTsv"));
		}
		else if (opts.isOptionSet("tolayout")&&opts.isOptionSet("out")&& opts.isOptionSet("layouted")){
			Element network=XMLUtils.getRootElement(opts.getFile("tolayout"));
			// Here useLabel also decides how the laid-out source nodes are keyed, so source and
			// target are matched the same way.
			LayoutTransferer transferer=new LayoutTransferer(layout,opts.isSet("useLabel"));
			transferer.layout(network);
			XMLUtils.writeXML(network, opts.getOutFile("out"));
		}
	}

}
