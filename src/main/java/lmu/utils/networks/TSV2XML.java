package lmu.utils.networks;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class TSV2XML {

	/**
	 * Read a TSV input and output an corresponding XML representation of the input network. An
	 * unlabeled node is created for each node in the TSV.
	 * 
	 * @param infile input TSV with network of edges
	 * @param directed indicates if the relationship is directed or undirected
	 * @return
	 */
	public static Element readTsv(File infile, boolean directed) {

		HashSet<String> nodes = new HashSet<String>();
		Element network = new Element("network");
		Iterator<String[]> linesIt;
		linesIt = FileUtils.getFieldSetIterator(infile, "\t");
		while (linesIt.hasNext()) {
			String[] ls = linesIt.next();
			// Each line needs at least two tab-separated fields; shorter lines throw.
			String nodeA = ls[0];
			String nodeB = ls[1];
			nodes.add(nodeA);
			nodes.add(nodeB);
			Element edge = new Element("edge");
			edge.setAttribute("from", nodeA);
			edge.setAttribute("to", nodeB);
			// Every edge carries the same dir flag; node ids are the raw TSV names, so edges refer
			// to them directly.
			edge.setAttribute("dir", directed + "");
			network.addContent(edge);
		}
		for (String node : nodes) {
			Element nodeEl = new Element("node");
			nodeEl.setAttribute("id", node);
			network.addContent(nodeEl);
		}
		return network;

	}

	public static void main(String[] args) {
		SimpleOptionParser sop = new SimpleOptionParser("tsv","xml","undirected");
		sop.setFile("tsv");
		sop.setSwitches("undirected");
		sop.setOutFile("xml");
		if (!OptionParser.parseParams(args, true, true, true, new OptionParser[]{sop})) return;
		
		// The undirected switch inverts the flag: without it edges are written as directed.
		XMLUtils.writeXML(readTsv(sop.getFile("tsv"), !sop.isSet("undirected")), sop.getOutFile("xml"));
	}

}
