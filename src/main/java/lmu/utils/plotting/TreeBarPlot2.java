/*
 * Draws an R figure with a barplot on top and a tree underneath, with one group of bars per tree
 * node. initPlot walks the tree once through getNewick, which returns the newick string and, as it
 * goes, fills the node visit order. addBar then reads one value per node in that order and stores
 * it under (bar name, position index), with one color per bar. plot opens an Rsession or reuses a
 * given one, draws both panels and saves them to a file. getPlottedImage renders through a
 * temporary PNG, and bars can only be added after initPlot has fixed the order.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.SimpleOptionParser;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;

/**
 * a hierarchy (tree) drawn below a barplot.
 * 
 * for every added bar one value per tree node is shown; the nodes are ordered as they were visited while building the newick
 * string of the tree.
 */
public class TreeBarPlot2<A>
{
    /**
     * Gives the bar height for one node; addBar calls it once per node, so the value is read then
     * and not at plot time.
     */
    public static interface ValueGetter<A, B extends Number>
    {
	B get(A node);
    }

    public static interface LabelGetter<A>
    {
	/** get the label for the given node */
	String getLabel(A node);
    }

    /**
     * Builds the tree from the DAG root, using DAGEntry children and names, with no bars yet.
     */
    public static TreeBarPlot2<DAGEntry> initPlot(DAG dag, boolean newickOnly)
    {
	return initPlot(dag.getRoot(), new IteratorUtils.ChildGetter<DAGEntry>() {
			    public Collection<DAGEntry> getChildren(DAGEntry o)
			    {
				return o.getChildren();
			    }
			}, new LabelGetter<DAGEntry>() {
			    public String getLabel(DAGEntry node)
			    {
				return node.getName();
			    }
			}, newickOnly);
    }

    /**
     * Adds one bar for every table column except pathheader, in header order, each value taken
     * from DAG.getTableData with the given aggregate.
     */
    public static TreeBarPlot2<DAGEntry> initPlot(DAG dag, boolean newickOnly, final DataTable table, final String pathheader,
						  String aggregate) 
    {
	TreeBarPlot2<DAGEntry> plot = initPlot(dag.getRoot(), new IteratorUtils.ChildGetter<DAGEntry>()
	{
	    public Collection<DAGEntry> getChildren(DAGEntry o)
	    {
		return o.getChildren();
	    }
	}, new LabelGetter<DAGEntry>()
	{
	    public String getLabel(DAGEntry node)
	    {
		return node.getName();
	    }
	}, newickOnly);

	// The aggregate is resolved once here and shared by every getter created below.
	final NumUtils.AGGREGATE aggr = NumUtils.AGGREGATE.get(aggregate);

	for (DataHeader h : table.header.headers)
	{
	    // The path column holds the node paths, not values, so it gets no bar.
	    if (h.getName().equals(pathheader))
	    {
		continue;
	    }
	    else
	    {
		final String hn = h.getName();
		plot.addBar(hn, new ValueGetter<DAGEntry, Number>()
		{
		    @SuppressWarnings("unchecked")
		    public Number get(DAGEntry node)
		    {
			return (Number) DAG.getTableData(node, table, hn, aggr);
		    }
		});
	    }
	}

	return plot;
    }

    public static <A> TreeBarPlot2<A> initPlot(A root, IteratorUtils.ChildGetter<A> child_getter, 
					       LabelGetter<A> label_getter, boolean newickOnly)
    {
	// getNewick fills this as a side effect, and its indexes become the bar positions.
	Vector<A> order = new Vector<A>();

	String newick = getNewick(true, root, label_getter, order, 0, child_getter, newickOnly);
	TreeBarPlot2<A> plot = new TreeBarPlot2<A>(order, newick);
	return plot;

    }

    /**
     * Works pre-order: the node joins order before its children, so index 0 is the root. A leaf
     * yields its bare label, plus ":length" unless newickOnly. An inner node yields
     * "(label,(child,child))", with its own label as the first entry. Example: root "all" with
     * leaves a and b and newickOnly gives "(all,(a,b));".
     */
    public static <A> String getNewick(boolean is_root, A node, LabelGetter<A> label_getter, Vector<A> order, int branch_length, 
				       IteratorUtils.ChildGetter<A> child_getter, boolean newickOnly)
    {
	order.add(node);
	System.out.println("getNewick on  " + node);
	String nodename = label_getter.getLabel(node);
	// A null label becomes empty, and spaces become underscores so the label holds no whitespace.
	nodename = nodename == null ? "" : nodename.replaceAll(" ", "_");

	Collection<A> children = child_getter.getChildren(node);

	// A null child collection and an empty one are both treated as a leaf.
	if (children == null || children.size() == 0)
	{
	    if (newickOnly)
	    {
		// A root without children is still wrapped in parentheses and ended with ';'.
		if (is_root)
		{
		    return ("(" + nodename + ");");
		}
		else
		{
		    System.out.printf("leaf newick: %s", nodename);
		    return (nodename);
		}
	    }
	    else
	    {

		if (is_root)
		{
		    return ("(" + nodename + ":" + branch_length + ");");
		}
		else
		{
		    System.out.printf("leaf newick: %s", nodename);
		    return (nodename + ":" + branch_length);
		}
	    }
	}

	StringBuffer newick = new StringBuffer();
	newick.append("(" + nodename);
	// The root never gets a branch length in the inner-node form.
	if (!is_root && !newickOnly)
	{
	    newick.append(':');
	    newick.append("" + branch_length);
	}

	newick.append(",(");

	boolean first = true;
	for (A child : children)
	{
	    if (first)
	    {
		first = false;
	    }
	    else
	    {
		newick.append(',');
	    }

	    // Each child gets twice its parent's branch length; starting from 0 as initPlot does,
	    // every length stays 0.
	    newick.append(getNewick(false, child, label_getter, order, 2 * branch_length, child_getter, newickOnly));

	}

	newick.append("))");

	if (is_root)
	{
	    newick.append(';');
	}

	return newick.toString();
    }

    public TreeBarPlot2(Vector<A> order, String newick)
    {
	this.order = order;
	this.newick = newick;
    }

    public <B extends Number> void addBar(String barname, ValueGetter<A, B> getter)
    {
	addBar(barname, getter, (Color) null);
    }

    public <B extends Number> void addBar(String barname, ValueGetter<A, B> getter, String colorname)
    {
	addBar(barname, getter, ColorManager.getColor(colorname));
    }

    /**
     * A null color takes the next one from the shared iterator, so bars added without a color get
     * successive colors.
     */
    public <B extends Number> void addBar(String barname, ValueGetter<A, B> getter, Color c)
    {
	if (c == null)
	{
	    c = colorIterator.next();
	}

	barnames.add(barname);

	// Keys are (barname, index as text); for example, the third node of bar "x" is stored under
	// ("x","2").
	for (int i = 0; i < order.size(); i++)
	{
	    String ii = "" + i;
	    bp_matrix.add(Pair.create(Pair.create(barname, ii), (Object) getter.get(order.get(i))));
	}

	// colors stays parallel to barnames by index and is handed to Barplot as an array.
	colors.add(c);
    }

    Iterator<Color> colorIterator = ColorManager.getColorIterator();

    // the last component of the double-accession is just the position, needed for correct order!
    Vector<Pair<Pair<String, String>, Object>> bp_matrix = new Vector<Pair<Pair<String, String>, Object>>();

    // new version that values are just order themselves
    Vector<A> order = new Vector<A>();

    Vector<String> barnames = new Vector<String>();
    Vector<Color> colors = new Vector<Color>();

    int width = 600, height = 600;

    String newick = null;

    boolean logy = false;

    public void setLogY(boolean logy)
    {
	this.logy = logy;
    }

    String legendpos = "topright";

    public void setLegedPos(String pos)
    {
	this.legendpos = pos;
    }

    double treelabelscale = 1d;

    public void setTreeLabelScale(double scale)
    {
	this.treelabelscale = scale;
    }

    File debugrfile = null;

    /** for debug purposes I can store the R command-file here */
    public void setDebugFile(File debugrfile)
    {
	this.debugrfile = debugrfile;
    }

    void plot(Rsession provided_session, String extension, File out)
    {
	// A session created here is destroyed at the end, while a passed-in session is left open.
	boolean session_provided = provided_session != null;
	if (!session_provided)
	{
	    provided_session = new Rsession();
	}

	Rplot.RPlotConfiguration bp_config = new Rplot.RPlotConfiguration();
	bp_config.setWidth(width);
	bp_config.setHeight(height);
	bp_config.setScale(treelabelscale);
	bp_config.setLogY(this.logy);

	System.out.printf("got colors: %s\n", colors);
	Barplot barplot = new Barplot("barplot", bp_config, bp_matrix, false, true, null, null, colors.toArray(new Color[0]));
	// The x positions are only node indexes, so their labels are hidden.
	barplot.hideXLabels();

	// The default axes are cleared, and only the left axis is drawn, after the barplot.
	bp_config.setAxes(null, null);
	bp_config.setXlabel("");
	bp_config.setYlabel("");
	bp_config.setMargins(0d, 4d, 4d, 2d);
	
	if (this.legendpos != null){
	    bp_config.configureLegend(this.legendpos);
	}

	Rplot generalPlotter = new Rplot(bp_config, provided_session);
	
	// barplot on top, tree below
	generalPlotter.session.invokeCommand("par(mfrow=c(2,1))", true, true);

	// The barplot fills the first of the two rows set by mfrow.
	generalPlotter.plot(false);
	generalPlotter.session.invokeCommand("axis(2)", true, true);

	// This margin change comes after the barplot, so it applies only to the tree panel; a top
	// margin of 0 puts the tree right under the bars.
	generalPlotter.session.invokeCommand("par(mar=c(2,4,0,2))", true, true);

	Rplot.RPlotConfiguration tree_config = new Rplot.RPlotConfiguration();

	Tree tree = new Tree("tree", tree_config, newick);
	Tree.RTreeConfigurator treeConf = new Tree.RTreeConfigurator(); 
	String command = treeConf.getCommand(tree, true);
	generalPlotter.session.invokeCommand(command, true, true);
        
        // The command file is written before the image is saved.
        if (debugrfile != null)
        {
            generalPlotter.savePlotCommandFile(debugrfile);
        }
        generalPlotter.savePlotTo(out);
	
	if (!session_provided)
	{
	    generalPlotter.session.destroy();
	}
    }

    public void setSize(int width, int height)
    {
	this.width = width;
	this.height = height;
    }

    public void plot(File out)
    {
	plot(null, out);
    }

    public void plot(Rsession session, File out)
    {
	// The extension is the text after the last dot, for example "png" from "out.png"; a name
	// without a dot yields the whole name.
	String[] ext = out.getName().split("\\.");
	plot(session, ext[ext.length - 1], out);
    }

    public BufferedImage getPlottedImage()
    {
	return (getPlottedImage(null));
    }

    public BufferedImage getPlottedImage(Rsession session)
    {
	File tmpimg = null;
	try
	{
	    // This PNG is only a carrier for the image; it is deleted once read.
	    tmpimg = File.createTempFile("XXX", ".png");
	}
	catch (IOException ioe)
	{
	    throw new RuntimeException("i/o error: " + ioe.getMessage() + " at creating tmpfile", ioe);
	}

	// A null session makes plot create and destroy its own.
	plot(session, tmpimg);

	BufferedImage img = ImageUtils.readImage(tmpimg);

	tmpimg.delete();

	return (img);
    }

    // //////////////////// start main function ///////////////

    public static void main(String[] args)
    {
	// Only "table" is required; pathfield defaults to "path", pathsep to "|" and aggr to "sum".
	SimpleOptionParser oparser = new SimpleOptionParser("table", "pathfield", "pathsep", "aggr", "rdebug", "o");
	oparser.setOptional("pathfield", "pathsep", "aggr", "rdebug", "o");

	if (!OptionParser.parseParams(args, true, false, true, oparser))
	{
	    return;
	}

	DataTable table = DataTable.readFile(oparser.getFile("table"));

	String pathheader = oparser.getOptionalValue("pathfield", "path");
	String aggregate = oparser.getOptionalValue("aggr", "sum");

	DAG tree = DAG.buildDAGByNamePathes("tmp", "tmp", table, pathheader, oparser.getOptionalValue("pathsep", "|"));
	// The root gets the name "all" so the top of the tree has a label.
	tree.getRoot().setName("all");

	// The newickOnly flag is true, so the tree string carries no branch lengths.
	TreeBarPlot2 hg = TreeBarPlot2.initPlot(tree, true, table, pathheader, aggregate);

	if (oparser.isOptionSet("rdebug"))
	{
	    hg.setDebugFile(oparser.getFile("rdebug"));
	}

	if (oparser.isOptionSet("o"))
	{
	    // Each getPlottedImage call runs R again, so with -o the figure is rendered twice.
	    ImageUtils.saveImage(hg.getPlottedImage(), oparser.getFile("o"));
	}

	ImageUtils.showImage("tree", hg.getPlottedImage());

    }
}
