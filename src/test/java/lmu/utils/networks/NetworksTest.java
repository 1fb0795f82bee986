/*
 * Turns a tab-separated edge list into network XML with TSV2XML and checks the nodes and edges
 * that result. The same XML then drives XmlNetwork lookups, subnetwork restriction and hull
 * extension, distance matrices, collapsing nodes into one, path restriction, and projecting values
 * onto labels and colors. A separate test runs GraphUtils shortest paths and transitive edges on
 * an adjacency map, and DijkstraNode on hand-built matrices in which infinity means no edge. JUnit
 * injects the TempDir field anew for each test, so no test sees another test's files.
 */
package lmu.utils.networks;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.nio.file.Path;
import java.util.*;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.Pair;
import lmu.utils.XMLUtils;
import lmu.utils.graph.GraphUtils;
import lmu.utils.networks.NetworkUtils.Subnetwork;
import lmu.utils.networks.XmlNetwork.XMLEdge;
import lmu.utils.networks.algorithms.DijkstraNode;

/** TSV2XML, XmlNetwork, NetworkUtils, GraphUtils and DijkstraNode on a small network a->b->c->d, c->a. */
class NetworksTest {
	@TempDir Path dir;

	/**
	 * Writes the edges a->b, b->c, c->d, c->a as network XML in the temp dir; each call overwrites
	 * the same two files.
	 */
	File net() throws Exception {
		File tsv = write(dir, "e.tsv", "a\tb\nb\tc\nc\td\nc\ta\n");
		File xml = dir.resolve("n.xml").toFile();
		TSV2XML.main(new String[]{"-tsv", tsv.getPath(), "-xml", xml.getPath()});
		return xml;
	}

	@Test
	void tsv2xml() throws Exception {
		Element root = XMLUtils.getRootElement(net());
		// The edge list names four distinct ids, so there are four node elements; each of its four
		// lines becomes one edge.
		assertEquals(4, root.getChildren("node").size());
		List<Element> edges = root.getChildren("edge");
		assertEquals(4, edges.size());
		// Without -undirected, edges carry a dir attribute of "true".
		assertEquals("true", edges.get(0).getAttributeValue("dir"));
		File tsv = dir.resolve("e.tsv").toFile(), und = dir.resolve("u.xml").toFile();
		TSV2XML.main(new String[]{"-tsv", tsv.getPath(), "-xml", und.getPath(), "-undirected"});
		assertEquals("false", ((Element) XMLUtils.getRootElement(und).getChildren("edge").get(0)).getAttributeValue("dir"));
	}

	@Test
	void xmlNetworkAndNetworkUtils() throws Exception {
		File f = net();
		// Splitting with limit -1 keeps trailing empty pieces, so a phrase at the very end still
		// counts; the number of pieces minus one is the number of occurrences.
		assertEquals(4, out(() -> XmlNetwork.main(new String[]{"-in", f.getPath()})).split("node with indegree", -1).length - 1); // every node has an in-edge
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(f));
		// c has two out-edges, to d and to a, returned as target ids.
		assertEquals(Set.of("d", "a"), n.getTargetIds("c"));
		// The only edge into a comes from c.
		assertEquals(1, n.getEdgesToNode("a").size());
		Element a = n.getNode("a"), b = n.getNode("b"), c = n.getNode("c"), d = n.getNode("d");

		// Restricting to a, b and c keeps the three edges among them (a->b, b->c, c->a) and drops
		// c->d.
		Subnetwork<Element, XMLEdge> s = Subnetwork.restrictToNodes(n, List.of(a, b, c));
		assertEquals(3, s.getEdges().size());
		// Restricting the same subnetwork in place to a and b leaves only a->b.
		s.restrictToNodes(List.of(a, b));
		assertEquals(1, s.getEdges().size());
		// A hull of one hop brings c back, because c shares an edge with both a and b; d shares an
		// edge only with c, so it stays out.
		s.extendByHull(n, 1);
		assertEquals(Set.of(a, b, c), s.getNodes());
		// Restricting to a single edge keeps exactly its two end nodes.
		Subnetwork<Element, XMLEdge> e = Subnetwork.restrictToEdges(n, List.of(n.getEdge("c", "d")));
		assertEquals(Set.of(c, d), e.getNodes());

		Subnetwork<Element, XMLEdge> all = Subnetwork.restrictToNodes(n, n.getNodes());
		Vector<Element> idx = new Vector<>();
		// The vector is filled with the nodes in matrix order, so indexOf turns a node into its
		// row and column; the second argument is null here.
		double[][] m = all.getDistMatrix(idx, null);
		assertEquals(1.0, m[idx.indexOf(a)][idx.indexOf(b)]);
		// The matrix holds direct edge lengths only: b reaches a through c, yet the b to a entry
		// is infinite.
		assertTrue(Double.isInfinite(m[idx.indexOf(b)][idx.indexOf(a)]));

		Element root = XMLUtils.getRootElement(f);
		NetworkUtils.XMLSubnetwork xs = new NetworkUtils.XMLSubnetwork(root);
		// Collects the node elements with id a or id b as the set to collapse.
		Set<Element> ab = new HashSet<>(XMLUtils.getElementsByAttribFilter(root, "node", "id", "a"));
		ab.addAll(XMLUtils.getElementsByAttribFilter(root, "node", "id", "b"));
		// Collapsing a and b into one node named ab leaves three nodes: ab, c and d.
		Element col = NetworkUtils.collapseToSetNodes(xs, new NetworkUtils.EdgeOutputterXml(), new NetworkUtils.NodeOutputterXml(),
				Pair.create("ab", ab));
		assertEquals(3, col.getChildren("node").size());
		assertEquals(3, col.getChildren("edge").size()); // a->b dropped, b->c and c->a redirected

		// Restricting to paths from a to c keeps a, b and c and drops d, which lies on no such
		// path.
		NetworkUtils.restrictToPaths(Set.of(a), Set.of(c), all, true);
		assertEquals(Set.of(a, b, c), all.getNodes());
		Subnetwork<Element, XMLEdge> all2 = Subnetwork.restrictToNodes(n, n.getNodes());
		NetworkUtils.restrictToPaths(Set.of(a), Set.of(d), all2, true);
		assertEquals(Set.of(a, b, c, d), all2.getNodes()); // b is two hops before d
		// f->t plus f->a->b->c->t: every node's distance is needed, not only t's (node order varies)
		File ft = dir.resolve("ft.xml").toFile();
		TSV2XML.main(new String[]{"-tsv", write(dir, "ft.tsv", "f\tt\nf\ta\na\tb\nb\tc\nc\tt\n").getPath(), "-xml", ft.getPath()});
		// Runs twenty times, each on a freshly built network so that node order can differ, and
		// every run must keep all five nodes f, a, b, c and t.
		for (int k = 0; k < 20; k++) {
			XmlNetwork x = new XmlNetwork(XMLUtils.getRootElement(ft));
			Subnetwork<Element, XMLEdge> sx = Subnetwork.restrictToNodes(x, x.getNodes());
			assertEquals(5, NetworkUtils.restrictToPaths(Set.of(x.getNode("f")), Set.of(x.getNode("t")), sx, true).getNodes().size());
		}
		// within 2 hops from f and 2 hops to t only b is left besides the ends
		XmlNetwork x = new XmlNetwork(XMLUtils.getRootElement(ft));
		Subnetwork<Element, XMLEdge> sx = Subnetwork.restrictToNodes(x, x.getNodes());
		// Hop counts: a is 1 from f and 3 to t, c is 3 from f and 1 to t, and b is 2 from f and 2
		// to t, so only b meets both limits of 2.
		NetworkUtils.restrictToCompositePaths(Set.of(x.getNode("f")), Set.of(x.getNode("t")), sx, 2, 2, false, true);
		assertEquals(Set.of(x.getNode("f"), x.getNode("b"), x.getNode("t")), sx.getNodes());

		Element p = XMLUtils.getRootElement(f);
		// Gives every node a label of the form name colon value and the color white, so that
		// projection has something to rewrite.
		for (Object o : p.getChildren("node")) ((Element) o).setAttribute("label", "x: 1.000").setAttribute("color", "FFFFFF");
		Element na = (Element) p.getChildren("node").get(0), nb = (Element) p.getChildren("node").get(1);
		// Only the first node gets a value, 0.7.
		new XmlNetwork(p).projectData(new HashMap<>(Map.of(na.getAttributeValue("id"), 0.7)));
		assertEquals("x: 0.700", na.getAttributeValue("label"));
		// The label keeps its prefix and shows the value to three decimals; a node with no value
		// gets NA and the gray C0C0C0.
		assertEquals("00FF00", na.getAttributeValue("color"));
		assertEquals("x: NA", nb.getAttributeValue("label"));
		assertEquals("C0C0C0", nb.getAttributeValue("color"));
		// nodes with only an id, as TSV2XML writes them, get a label and a color too
		XmlNetwork bare = new XmlNetwork(XMLUtils.getRootElement(f));
		bare.projectData(new HashMap<>(Map.of("a", 0.7)));
		// Without an earlier label, the projected label is just the formatted value.
		assertEquals("0.700", bare.getNode("a").getAttributeValue("label"));
		assertEquals("00FF00", bare.getNode("a").getAttributeValue("color"));

		// main -project: column 0 id, column 3 value of each file in the dir, written to <out>/<file>.xml
		File pd = dir.resolve("proj").toFile(), lab = dir.resolve("lab.xml").toFile();
		pd.mkdir();
		// Column 3 holds 0.25 for node a; columns 1 and 2 are filler.
		write(pd, "v.tsv", "a\tx\tx\t0.25\n");
		XMLUtils.writeXML(p, lab);
		XmlNetwork.main(new String[]{"-in", lab.getPath(), "-project", pd.getPath(), "-out", dir.toString()});
		// The output is named after the input file with .xml appended and is written into the -out
		// directory.
		assertEquals("x: 0.250", new XmlNetwork(XMLUtils.getRootElement(dir.resolve("v.tsv.xml").toFile())).getNode("a").getAttributeValue("label"));
	}

	@Test
	void graphUtilsAndDijkstra() {
		// a branches to b and c, both lead to d, and d leads to e, so a reaches e by two shortest
		// paths of three edges each.
		HashMap<String, HashSet<String>> g = new HashMap<>();
		g.put("a", new HashSet<>(List.of("b", "c")));
		g.put("b", new HashSet<>(List.of("d")));
		g.put("c", new HashSet<>(List.of("d")));
		g.put("d", new HashSet<>(List.of("e")));
		// The successor function returns null for a node without an entry, such as e.
		Pair<Integer, HashMap<String, HashSet<String>>> sp = GraphUtils.getShortestPaths("a", "e", x -> g.containsKey(x) ? g.get(x).iterator() : null);
		// The first element is the path length in edges, 3; the second maps each node to its
		// successors on shortest paths, so a maps to both b and c.
		assertEquals(3, sp.getFirst());
		assertEquals(Set.of("b", "c"), sp.getSecond().get("a"));
		Vector<String> path = GraphUtils.getShortestPath("a", "e", g);
		// The single path holds four nodes (a, b or c, d, e), so index 2 is d whichever branch is
		// chosen.
		assertEquals(4, path.size());
		assertEquals("d", path.get(2));
		assertEquals(path, GraphUtils.getShortestPath("a", new String("e"), g)); // an equal target, not the same object
		// e has no successors, so no path leads from e to a and the result is null.
		assertNull(GraphUtils.getShortestPaths("e", "a", x -> g.containsKey(x) ? g.get(x).iterator() : null));
		HashMap<String, HashSet<String>> t = GraphUtils.getTransitiveEdges(g);
		// The transitive edges from a reach every other node.
		assertEquals(Set.of("b", "c", "d", "e"), t.get("a"));
		assertEquals(Set.of("b", "c"), g.get("a")); // the caller's sets are left as they were

		double I = Double.POSITIVE_INFINITY;
		// Row i, column j holds the length of the edge from i to j; 0->2 has length 5 directly,
		// but 0->1->2->3 totals 3.
		double[][] ds = {{I, 1, 5, I}, {I, I, 1, I}, {I, I, I, 1}, {I, I, I, I}};
		// Every predecessor starts at -1; optimize fills in the entries that path then follows
		// back.
		int[][] preds = new int[4][4];
		for (int[] r : preds) Arrays.fill(r, -1);
		// The matrix is updated in place, so ds[0][3] changes from infinity to the shortest
		// distance, 3.
		new DijkstraNode<>("0", ds, 0).optimize(new Vector<>(List.of(3)), ds, preds, true);
		assertEquals(3.0, ds[0][3]);
		assertEquals(List.of(0, 1, 2, 3), DijkstraNode.path(0, 3, preds));
		// a chain whose split nodes have splits of their own, from runs sharing one matrix
		double[][] cs = new double[6][6];
		int[][] cp = new int[6][6];
		// A chain 0->1->2->3->4->5 of unit edges; node 2 runs first and fills the tail, then node
		// 0 runs on the same matrix and predecessor table.
		for (int k = 0; k < 6; k++) {
			Arrays.fill(cs[k], I);
			Arrays.fill(cp[k], -1);
			if (k < 5) cs[k][k + 1] = 1;
		}
		new DijkstraNode<>("2", cs, 2).optimize(new Vector<>(List.of(0, 1, 2, 3, 4, 5)), cs, cp, true);
		new DijkstraNode<>("0", cs, 0).optimize(new Vector<>(List.of(0, 1, 2, 3, 4, 5)), cs, cp, true);
		// The full path from 0 to 5 is rebuilt from predecessors written by both runs.
		assertEquals(List.of(0, 1, 2, 3, 4, 5), DijkstraNode.path(0, 5, cp));
	}
}
