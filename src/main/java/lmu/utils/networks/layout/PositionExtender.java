/*
 * Assigns x and y attributes to the nodes of an XML network and writes the network back out. main
 * reads the network and asks on standard input whether existing coordinates stay. It then marks
 * the nodes that keep or get a fixed position as used, and collects the cycles among the remaining
 * nodes through CycleFinder. calculateY groups the rest into layers in which every node or whole
 * cycle has its outside predecessors in earlier layers. setXY turns each layer index into a y
 * value and lays the layer out in a row, or in a circle if it holds a cycle node, keeping clear of
 * the box spanned by kept coordinates. All state lives in static fields that are filled in this
 * order and never reset.
 */
package lmu.utils.networks.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Scanner;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;
import lmu.utils.networks.XmlNetwork.XMLEdge;

import org.jdom.Element;

public class PositionExtender {

    /**
     * Layers built by calculateY; the list index is the layer number that setXY turns into a y
     * value.
     */
    private static ArrayList<ArrayList<Element>> position = new ArrayList<>();
    /**
     * Nodes that already have a position: kept coordinates, meta nodes, or nodes already put into
     * a layer.
     */
    private static HashSet<Element> used = new HashSet<>();
    private static ArrayList<HashSet<Element>> cycles = new ArrayList<>();
    private static HashSet<Element> inCycles = new HashSet<>();

    /**
     * Bounding box of kept coordinates. The start values form an inverted box that no point can
     * overlap, so with nothing kept the avoidance loops in setXY never run.
     */
    private static double top = Integer.MAX_VALUE;
    private static double bottom = Integer.MIN_VALUE;
    private static double left = Integer.MAX_VALUE;
    private static double right = Integer.MIN_VALUE;

    public static void main(String[] args) {
        SimpleOptionParser optionsParser = new SimpleOptionParser("in", "out");
        optionsParser.setFile("in");
        optionsParser.setOutFile("out");

        // Stops without output if the arguments cannot be parsed.
        if (!OptionParser.parseParams(args, true, true, true, new OptionParser[]{optionsParser})) {
            return;
        }
        Element root = XMLUtils.getRootElement(optionsParser.getFile("in"));
        XmlNetwork xmlNetwork = new XmlNetwork(root);
        Scanner sc = new Scanner(System.in);
        System.out.println("Do you want to keep existing koordinates? y / n");
        String in = "";
        // Reads whitespace-separated tokens until one is exactly "y" or "n" and ignores any other
        // token; Scanner.next throws if input ends first.
        while (!in.equals("y") && !in.equals("n")) {
            in = sc.next();
        }
        CycleFinder cycleFinder = null;
        if (in.equals("y")) {
            Collection<Element> nodes = new ArrayList<>();
            for (Element node : xmlNetwork.getNodes()) {
                if (node.getAttributeValue("y") == null || node.getAttributeValue("x") == null) {
                    nodes.add(node);
                }
            }
            // Only nodes that still lack a coordinate are searched for cycles.
            cycleFinder = new CycleFinder(xmlNetwork, nodes);
        } else {
            Collection<Element> nodes = new ArrayList<>();
            for (Element node : xmlNetwork.getNodes()) {
                // Meta nodes are pinned at (10,10) and marked used, so they never enter a layer;
                // every other node is placed anew even if it already had coordinates.
                if (node.getAttributeValue("meta") != null) {
                    used.add(node);
                    node.setAttribute("x", "10");
                    node.setAttribute("y", "10");
                    System.out.println(node.getAttributeValue("label"));

                } else {
                    nodes.add(node);
                }
            }
            cycleFinder = new CycleFinder(xmlNetwork, nodes);

        }
        cycles = cycleFinder.getCycles();
        inCycles = cycleFinder.getInCycles();

        // Nodes with both coordinates keep them, widen the bounding box and are marked used so
        // layering skips them.
        if (in.equals("y")) {

            for (Element node : xmlNetwork.getNodes()) {
                if (node.getAttributeValue("y") != null && node.getAttributeValue("x") != null) {
                    if (Double.parseDouble(node.getAttributeValue("y")) < top) {
                        top = Double.parseDouble(node.getAttributeValue("y"));
                    }
                    if (Double.parseDouble(node.getAttributeValue("y")) > bottom) {
                        bottom = Double.parseDouble(node.getAttributeValue("y"));
                    }
                    if (Double.parseDouble(node.getAttributeValue("x")) < left) {
                        left = Double.parseDouble(node.getAttributeValue("x"));
                    }
                    if (Double.parseDouble(node.getAttributeValue("x")) > right) {
                        right = Double.parseDouble(node.getAttributeValue("x"));
                    }
                    used.add(node);
                }
            }
        }
        // calculateY must fill position before setXY reads it, and the bounding box must be final
        // before setXY runs.
        calculateY(xmlNetwork);

        setXY(xmlNetwork);

        XMLUtils.writeXML(xmlNetwork.output(), optionsParser.getOutFile("out"));
    }

    private static void setXY(XmlNetwork network) {
        int placed = 0;
        int span = 0;
        if (position.isEmpty()) {
            return;
        }
        // Half a layer's height, used as circle radius and clearance; with 4 layers, 800 / 4 / 2 =
        // 100. Only computed when at least one layer was built.
        int distance = 800 / position.size() / 2;
        for (int a = 0; a < position.size() + span; a++) {
            // One node from a cycle is enough to draw the whole layer as a circle, including any
            // non-cycle nodes in it.
            boolean cycle = false;
            for (Element node : position.get(a - span)) {
                if (inCycles.contains(node)) {
                    cycle = true;
                }
            }

            if (cycle) {
                int x = 400;
                // With 4 layers the step is 800 / 4 = 200, so layers 0 to 3 get y = 200, 400, 600,
                // 800.
                int y = 200 + a * (800 / position.size());
                // move the circle away from the area covered by the existing coordinates
                while (x + distance >= left && x - distance <= right && y + distance >= top && y - distance <= bottom) {
                    if (x + distance >= left && x - distance <= right) {
                        // Shifts right in steps of 100 until the circle clears the box
                        // horizontally. With distance 100, left 300 and right 600, x goes 400,
                        // 500, 600, 700, 800 and stops at 800 because 800 - 100 > 600.
                        x += 100;
                    } else if (y + distance >= top && y - distance <= bottom) {
                        a++;
                        span++;
                        y = 200 + a * span * (800 / position.size());
                    }
                }
                makeCircle(position.get(a - span), y, (800 / position.size()) / 2, x);
            } else {
                int x = 0;
                // Slots are 1500 / (n + 1) apart for n nodes, starting at 100. With 2 nodes the
                // slots are 100, 600, 1100, and with left 50 and right 700 both 100 and 600 are
                // skipped, so the nodes land at 1100 and 1600.
                for (Element node : position.get(a - span)) {
                    // skip slots that lie inside the existing horizontal range
                    while (x * (1500 / (position.get(a - span).size() + 1)) + 100 < right && x * (1500 / (position.get(a - span).size() + 1)) + 100 > left) {
                        x++;
                    }
                    node.setAttribute("x", "" + (x * (1500 / (position.get(a - span).size() + 1)) + 100));
                    node.setAttribute("y", "" + (200 + a * (800 / position.size())));
                    x++;
                }
            }
        }
    }

    private static void makeCircle(ArrayList<Element> nodes, int y, int r, int x2) {
        // Spreads the nodes evenly by angle around (x2, y). Node i sits at sin(i * angle) * r to
        // the side and cos(i * angle) * r in y, both truncated to int. With 4 nodes, r 100 and
        // center (400,300) this gives (400,400), (500,300), (400,200), (300,300).
        double angle = Math.PI * 2 / (nodes.size());
        int x = 100;
        for (int i = 0; i < nodes.size(); i++) {
            if (i < nodes.size() / 2) {
                nodes.get(i).setAttribute("y", "" + (y + (int) (Math.cos(i * angle) * r)));
                nodes.get(i).setAttribute("x", "" + (x2 + (int) (Math.sin(i * angle) * r)));

            } else {
                nodes.get(i).setAttribute("y", "" + (y + (int) (Math.cos(i * angle) * r)));
                nodes.get(i).setAttribute("x", "" + (x2 + (int) (Math.sin(i * angle) * r)));
            }
        }
    }

    // Builds the layers: a node or a whole cycle is placed once all its predecessors are placed.
    private static void calculateY(XmlNetwork network) {
        HashSet<Element> nextLayer = new HashSet<>();
        ArrayList<Element> removeNode = new ArrayList<>();
        ArrayList<HashSet<Element>> removeSet = new ArrayList<>();

        // Runs until every node is placed. If a pass finds nothing, for instance when two cycles
        // wait on each other, the first unplaced node is placed alone so that the loop goes on.
        while (used.size() < network.getNodes().size()) {
            ArrayList<Element> layer = new ArrayList<>();
            cycleLoop:
            for (HashSet<Element> cycle : cycles) {
                for (Element a : cycle) {
                    for (XMLEdge edge : network.getEdgesToNode(a)) {
                        // A cycle waits while any incoming edge comes from an unplaced node
                        // outside the cycle; self-loops and edges inside the cycle do not block
                        // it.
                        if (!used.contains(edge.getFrom())) {
                            if (!network.getEdgesFromNode(a).contains(edge)) {
                                if (!cycle.contains(edge.getFrom()) || !cycle.contains(edge.getTo())) {
                                    continue cycleLoop;
                                }
                            }
                        }
                    }
                }
                // nodes that already have a place, or are in the layer through another cycle, keep it
                for (Element e : cycle) {
                    if (!used.contains(e) && !layer.contains(e)) {
                        layer.add(e);
                    }
                }
                // Finished cycles are removed only after the loop, because removing from cycles
                // while iterating over it would throw.
                removeSet.add(cycle);
            }
            cycles.removeAll(removeSet);

            nodeLoop:
            for (Element node : network.getNodes()) {
                HashSet<Element> localSet = new HashSet<>();
                if (!used.contains(node)) {
                    if (!inCycles.contains(node)) {
                        if (network.getEdgesToNode(node).size() < 1) {
                            localSet.add(node);
                        } else {
                            // A free node is ready only when every incoming edge is a self-loop or
                            // starts at a used node.
                            for (XMLEdge e : network.getEdgesToNode(node)) {
                                if (network.getEdgesFromNode(node).contains(e)) {
                                    localSet.add(node);
                                } else if (!used.contains(e.getFrom())) {
                                    continue nodeLoop;
                                } else {
                                    localSet.add(node);
                                }
                            }
                        }

                    }
                }
                layer.addAll(localSet);
            }
            if (layer.isEmpty())
                layer.add(ObjectGetter.filterOne(network.getNodes(), node -> !used.contains(node)));
            position.add(layer);
            // Nodes join used only after the whole pass, so a node whose predecessor entered this
            // same layer waits for the next layer.
            used.addAll(layer);
        }
    }

}
