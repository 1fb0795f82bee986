/*
 * Lays out a network in columns by following edges forward from its source nodes. layout takes
 * every non-ignored node with no incoming edges as the first column. It then repeatedly places the
 * current column from top to bottom and builds the next column from the targets of the placed
 * nodes that have not been placed yet. Ids in ignoreIds are neither placed nor followed.
 */
package lmu.utils.networks.layout;

import java.util.HashSet;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;

import org.jdom.Element;

public class FlowLayouter {

	int colWidth;
	int colOffset= 20;
	int rowOffset=15;
	int rowSpace;
	
	/**
	 * Filled from the comma-separated ignore option in main, and must be filled before layout
	 * runs.
	 */
	HashSet<String> ignoreIds= new HashSet<String>();
	
	public FlowLayouter(int colWidth, int rowSpace ){
		this.colWidth=colWidth;
		this.rowSpace=rowSpace;
	}

	public void layout(Element net){
		XmlNetwork network = new XmlNetwork(net);
		HashSet<String> curSet=new HashSet<String>();
		for (String id: network.getNodeIds()){
			if (ignoreIds.contains(id)){
				continue;
			}
			Vector<?> incoming=network.getEdgesToNode(id);
			if (incoming==null || incoming.size()==0){
				curSet.add(id);
			}
		}
		HashSet<String> layoutedIds= new HashSet<String>();
		int x= colOffset;
		while (!curSet.isEmpty()){
			HashSet<String> nextCol= new HashSet<String>();
			int y=rowOffset;
			for (String id: curSet){
				if (ignoreIds.contains(id)){
					continue;
				}
				Element node=network.id2node.get(id);
				node.setAttribute("x", x+"");
				node.setAttribute("y",y+"");
				// Only targets not yet in layoutedIds go into the next column, so nodes placed in
				// earlier columns are not picked up again.
				nextCol.addAll(SetInfo.minus(network.getTargetIds(id), layoutedIds));
				y+=rowSpace;
				layoutedIds.add(id);
			}
			// Column k, counting from 0, sits at colOffset + k*colWidth: with width 100, the third
			// column is at 20 + 2*100 = 220.
			x+=colWidth;
			curSet=nextCol;
		}	
	}
	
	public static void main(String[] args){
		SimpleOptionParser opts= new SimpleOptionParser("row","col", "in","ignore", "out");
		opts.setFile("in");
		opts.setOutFile("out");
		opts.setInt("row", "col");
		opts.setOptional("ignore");
		if (!OptionParser.parseParams(args, true, true, true, opts)){
			return;
		}
		FlowLayouter layouter= new FlowLayouter(opts.getInt("col"), opts.getInt("row"));
		layouter.ignoreIds.addAll(ObjectGetter.toVector(opts.getValue("ignore").split(",")));
		Element net=XMLUtils.getRootElement(opts.getFile("in"));
		layouter.layout(net);
		XMLUtils.writeXML(net, opts.getOutFile("out"));
	}
}
