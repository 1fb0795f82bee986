package lmu.utils.networks.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;

import org.jdom.Element;

/**
 * layouts the nodes of a network, that are provided for every column, respecting the order of the entries
 * 
 * 
 *
 */
public class ColumnLayouter {
	
	/**
	 * Horizontal distance between neighbouring columns; the first column sits at colOffset.
	 */
	int colWidth;
	int colOffset= 20;
	int rowOffset=15;
	/**
	 * Vertical distance between consecutive nodes in a column; the first node sits at rowOffset.
	 */
	int rowSpace;
	
	
	public ColumnLayouter(int colWidth, int rowSpace ){
		this.colWidth=colWidth;
		this.rowSpace=rowSpace;
	}

	public void setColOffset(int colOffset) {
		this.colOffset = colOffset;
	}

	public void setRowOffset(int rowOffset) {
		this.rowOffset = rowOffset;
	}

	/**
	 * @return the rowOffset
	 */
	public int getRowOffset() {
		return rowOffset;
	}
	
	/**
	 * @return the colOffset
	 */
	public int getColOffset() {
		return colOffset;
	}
	
	/**
	 * assigns x/y coordinates according to the given sets per column while respecting the order inside them 
	 * @param network
	 * @param cols
	 */
	public void layout(XmlNetwork network, Vector<Vector<String>> cols){
		// Columns are placed left to right in the order of cols, rows top to bottom in list order,
		// e.g. colOffset 20, colWidth 100, rowSpace 30 puts the second entry of the third column
		// at (220, 45).
		int x= colOffset;
		for (Vector<String> col: cols){
			int y=rowOffset;
			for (String id: col){
				// An id missing from the network gives a null node here, and the next line then
				// throws a NullPointerException.
				Element node=network.id2node.get(id);
				node.setAttribute("x", x+"");
				node.setAttribute("y",y+"");
				y+=rowSpace;
			}
			x+=colWidth;
		}
	}
	
	public void layout(Element xmlnet, Vector<Vector<String>> cols){
		XmlNetwork network=new XmlNetwork(xmlnet);
		layout(network, cols);
	}

	
	/**
	 * assigns x/y coordinates according to the given mapping from id to column number (starting at 1)
	 * @param xmlnet
	 * @param id2column
	 */
	public void layout(Element xmlnet, HashMap<String, Integer> id2column){
		XmlNetwork network=new XmlNetwork(xmlnet);
		layout(network,id2column);
	}
	
	/**
	 * assigns x/y coordinates according to the given mapping from id to column number (starting at 1) a row will be chosen
	 * by simply adding one line further to the ones contained in the current column
	 *
	 * @param network
	 * @param id2column
	 */
	public void layout(XmlNetwork network, HashMap<String, Integer> id2column){
		// Holds the next free y per column, indexed by column-1, and grows on demand.
		Vector<Integer> yPos= new Vector<Integer>();
		// Rows inside a column follow the HashMap's key order, not any order the caller had in
		// mind.
		for (String id: id2column.keySet()){
			int column=id2column.get(id);
			// Columns start at 1, so column 1 maps to x = colOffset; column 0 or less gives an
			// index below zero in getYpos.
			int x=colOffset+(column-1)*colWidth;
			int y=getYpos(yPos,column-1);
			Element node=network.id2node.get(id);
			if (node==null){
				ExceptionManager.throwRuntimeException("trying to layout unknown node: "+id+" known are "+network.id2node.keySet());
			}
			node.setAttribute("x", x+"");
			node.setAttribute("y",y+"");
		}
	}
	


	/**
	 * Returns the next free y for the column and advances it by rowSpace, so each call claims a
	 * new row.
	 */
	private int getYpos(Vector<Integer> yPos, int index) {
		System.out.println(index+" size: "+yPos.size());
		if (index>=yPos.size()){
			// Pads every missing column up to index with rowOffset, so columns may be filled in
			// any order.
			while (yPos.size()<=index){
				yPos.add(rowOffset);
			}
		}
		System.out.println("corrected "+index+" size: "+yPos.size());
		int cur=yPos.get(index);
		yPos.set(index, cur+rowSpace);
		return cur;
	}

	public static void main(String[] args) {
		SimpleOptionParser opts= new SimpleOptionParser("row","col", "in", "cols", "out");
		opts.setFile("in");
		opts.setOutFile("out");
		opts.setInt("row", "col");
		if (!OptionParser.parseParams(args, true, true, true, opts)){
			return;
		}
		ColumnLayouter layouter= new ColumnLayouter(opts.getInt("col"), opts.getInt("row"));
		// Each line of the cols file is one column of comma-separated ids, in top-to-bottom order.
		Iterator<String[]> iter=FileUtils.getFieldSetIterator(opts.getFile("cols"), ",");
		Vector<Vector<String>> cols= new Vector<Vector<String>>();
		while (iter.hasNext()){
			cols.add(ObjectGetter.toVector(iter.next()));
		}
		Element net=XMLUtils.getRootElement(opts.getFile("in"));
		layouter.layout(net,cols);
		XMLUtils.writeXML(net, opts.getOutFile("out"));
	}



	


	
}
