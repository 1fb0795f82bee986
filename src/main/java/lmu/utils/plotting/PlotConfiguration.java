/*
 * Holds the settings for one plot (margins, axis labels and limits, log scaling, title, legend,
 * size, resolution, axes, frame and label rotation), plus the list of plot elements and a PlotData
 * store of named data sets. Data sets are registered under a name reduced to an R identifier and
 * receive increasing integer indices. The outer addData, getData and setData calls delegate to
 * that store. getOptions maps option names to setter names and reflected getters, and both
 * serialize and configure walk that map. An option therefore round-trips through a plotConfig XML
 * element only if it is listed there.
 */
package lmu.utils.plotting;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.StringConverter;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class PlotConfiguration
{

	/**
	 * Defaults copied into width, height and dpi when an instance is created; as non-final
	 * statics, changing them affects only configurations built afterwards.
	 */
	public static int DEFAULT_WIDTH = 480;
	public static int DEFAULT_HEIGHT = 480;
	public static int DEFAULT_DPI = 80;



	/**
	 * Plot elements in the order they were added; addPlotElement and removePlotElement edit this
	 * list.
	 */
	public Vector<PlotElement> elements = new Vector<PlotElement>();
	/**
	 * The PlotData constructor replaces this reference, so several configurations can share one
	 * store.
	 */
	public PlotData data = new PlotData();

	protected double[] margins = new double[]
	{ 5, 4, 4, 2 }; // bottom , left , top , right
	protected double labelsScale = 1;
	protected int rotateLabels = 1;
	protected double scale = 1;
	protected String xlabel = "x";
	protected String ylabel = "y";
	protected boolean logX = false;
	protected boolean logY = false;
	protected Pair<Double, Double> xlimits = null;
	protected Pair<Double, Double> ylimits = null;
	protected String title = ("");
	/**
	 * null means no legend position; setLegendpos turns an empty string into null.
	 */
	protected String legendpos = null; 
	protected Collection<String> legendNames = null;
	protected String legendCommand = null;
	protected String legendTitle = null; 
	protected boolean erase_box_around_legend  = false;
	protected int width = DEFAULT_WIDTH;
	protected int height = DEFAULT_HEIGHT;
	protected int dpi = DEFAULT_DPI;

	protected Axis xAxis = new Axis(Axis.SIDE.BELOW);
	protected Axis yAxis = new Axis(Axis.SIDE.LEFT);

	
	/**
	 * Each constant carries a fixed id from 0 to 3, returned by getId.
	 */
	public static enum LABEL_ROTATION 
	{
		PARALLEL_TO_AXIS    ( 0 ) , 
		HORIZONTAL          ( 1 ) , 
		PERPENDICULAR_TO_AXIS  ( 2 ) , 
		VERTICAL            ( 3 );
		
		int id;

		LABEL_ROTATION ( int id )
		{
			this.id = id;
		}
		
		public int getId()
		{
			return id;
		}
		
	}
	protected boolean frame = true;
	protected LABEL_ROTATION rot = LABEL_ROTATION.PARALLEL_TO_AXIS; // parallel
	
	/**
	 * Stores several data sets under unique names, each with an optional
	 * NA data set, so they can be shared by different plot elements.
	 */
	public static class PlotData
	{
		/**
		 * Maps the converted name to its index. If a later data set converts to the same name, the
		 * name points to the new index, and the old data stays reachable only by its old index.
		 */
		HashMap<String, Integer> var2ind = new HashMap<>();
		HashMap<Integer, Object> ind2data = new HashMap<>();
		HashMap<Integer ,Object> ind2NAdata = new HashMap<>();
		/**
		 * Indices missing from this map count as not loaded, see isLoaded(int).
		 */
		HashMap<Integer, Boolean> loaded = new HashMap<>();
		/**
		 * Last index handed out; addData increments it before use, so the first data set gets
		 * index 1 and 0 is never used.
		 */
		int max_ind = 0; 


		public boolean isNameUnique(String name) {
			return !uniqueNames.contains(name) ;
		}
		
		
		/**
		 * Example: on a fresh store, addData(v, null, "my data") stores v under "mydata" and
		 * returns 1, and the next call returns 2. NAdata may be null, as the two-argument overload
		 * passes.
		 */
		public int addData(Object data, Object NAdata, String name)
		{
			String  rName = convertR_id(name);			
			max_ind++;
			var2ind.put(rName, max_ind);
			ind2data.put(max_ind, data);
			ind2NAdata.put(max_ind, NAdata);
			
			return max_ind;
		}
		
		public int addData(Object data, String name)
		{
			return addData(data, null, name);
		}
		
		// strips characters not allowed in R identifiers; a leading dot gets an "X" prefix
		public static String convertR_id( String name ) {
			String  rName = name
					.replaceAll("[^A-Za-z0-9_.$]", "");
			// Example: ".5x" survives stripping unchanged and then becomes "X.5x".
			if (rName.startsWith(".")) rName="X"+rName;
			return rName;
		}
		

		
		
		/**
		 * Builds coordinates from the collection through the accessor with
		 * PlotElement.getCoordinates and stores the result under the name.
		 */
		public int addData(Collection coll, ReflectedObject accessor, String name)
		{

			return addData(PlotElement.getCoordinates(coll.iterator(), accessor),name);
		}

		/**
		 * Drains the iterator into a new Vector, so the iterator is used up; the stored Vector is
		 * what getIndexInCollection expects.
		 */
		public int addData(Iterator it, String name)
		{
			Vector v = new Vector();

			while (it.hasNext())
			{
				v.add(it.next());
			}

			return addData(v, name);
		}

		/**
		 * The data stored under name must be a Vector, as addData(Iterator, String) produces;
		 * Vector.indexOf searches with equals and gives -1 when intv is absent.
		 */
		public int getIndexInCollection(String name, Object intv)
		{
			return ((Vector) getData(name)).indexOf(intv);
		}

		/**
		 * Overwrites the data at an index without touching var2ind, max_ind or the NA data; an
		 * index never handed out is simply added to ind2data.
		 */
		public void setData(Object data, int ind)
		{
			ind2data.put(ind, data);
		}

		public Object getData(int ind)
		{
			return ind2data.get(ind);
		}

		/**
		 * Looks the name up as given, without convertR_id, so it must already be the converted id;
		 * an unknown name gives a null index and so a null result.
		 */
		public Object getData(String name)
		{
			return ind2data.get(var2ind.get(name));
		}

		/**
		 * The name must be registered, otherwise unboxing the missing index throws a
		 * NullPointerException.
		 */
		public boolean isLoaded(String name)
		{
			return isLoaded(var2ind.get(name).intValue());
		}

		public boolean isLoaded(int ind)
		{
			Boolean isit = loaded.get(ind);
			return isit != null && isit;
		}

		public void setLoaded(String name)
		{
			setLoaded(var2ind.get(name).intValue());
		}

		public void setLoaded(int ind)
		{
			loaded.put(ind, true);
		}

		/**
		 * Unlike getData(String), an unknown name hands an error message listing the stored names
		 * to ExceptionManager.throwRuntimeException.
		 */
		public int getDataIndex(String name)
		{
			if (! var2ind.containsKey(name)) ExceptionManager.throwRuntimeException("there is no data saved with unique name "+name+"! Saved are: "+var2ind.keySet());
			return var2ind.get(name);
		}
		
		HashSet<String> uniqueNames = new HashSet<String>();
		
	}

	public PlotConfiguration()
	{
	}
	
	public PlotConfiguration( PlotData data)
	{
		this.data = data;
	}

	public String getLabelOptionString()
	{
		return "";
	}

	
	public String getPlotOptionString()
	{
		return "";
	}

	/**
	 * Builds a fresh map on each call. Keys are option names whose spaces become underscores as
	 * XML attributes, for example "x start" becomes x_start. Each PlotOption holds a short name,
	 * the name of the setter that configure invokes, a getter bound to no object that serialize
	 * applies to this, and the value class that picks a string converter.
	 */
	public HashMap<String, PlotElement.PlotOption> getOptions()
	{

		HashMap<String, PlotElement.PlotOption> options = new HashMap<>();

	
		options.put("left margin",//bottom 5, left 4, top  4, right 2
				new PlotElement.PlotOption("left", "setLeftMargin", new ReflectedObject(null, "getLeftMargin"), double.class));
		options.put("right margin",
				new PlotElement.PlotOption("right", "setRightMargin", new ReflectedObject(null, "getRightMargin"), Double.class));
		options.put("bottom margin",
				new PlotElement.PlotOption("bottom", "setBottomMargin", new ReflectedObject(null, "getBottomMargin"), Double.class));
		options.put("top margin",
				new PlotElement.PlotOption("top", "setTopMargin", new ReflectedObject(null, "getTopMargin"), Double.class));
		options.put("x label",
				new PlotElement.PlotOption("x label", "setXlabel", new ReflectedObject(null, "getXlabel"), String.class));
		options.put("y label",
				new PlotElement.PlotOption("y label", "setYlabel", new ReflectedObject(null, "getYlabel"), String.class));
		options.put("x log",
				new PlotElement.PlotOption("x log", "setLogX", new ReflectedObject(null, "isLogX"), Boolean.class));
		options.put("y log",
				new PlotElement.PlotOption("y log", "setLogY", new ReflectedObject(null, "isLogY"), Boolean.class));
		// Start and end options read through getters that report NaN when no limits exist. They
		// write through setters that create the limits on first use.
		options.put("x start",
				new PlotElement.PlotOption("x start", "setXstart", new ReflectedObject(null, "getXstart"), Double.class));
		options.put("y start",
				new PlotElement.PlotOption("y start", "setYstart", new ReflectedObject(null, "getYstart"), Double.class));
		options.put("x end",
				new PlotElement.PlotOption("x end", "setXEnd", new ReflectedObject(null, "getXend"), Double.class));
		options.put("y end",
				new PlotElement.PlotOption("y end", "setYend", new ReflectedObject(null, "getYend"), Double.class));
		options.put("title",
				new PlotElement.PlotOption("title", "setTitle", new ReflectedObject(null, "getTitle"), String.class));
		options.put("legend position",
				new PlotElement.PlotOption("position", "setLegendpos", new ReflectedObject(null, "getLegendpos"), String.class));
		options.put("legend title",
				new PlotElement.PlotOption("title", "setLegendTitle", new ReflectedObject(null, "getLegendTitle"), String.class));

		return options;
	}

	/**
	 * Writes one attribute per option onto a new plotConfig element. Concatenating with "" turns a
	 * null value into the text "null" and an unset limit into "NaN". Attribute order follows
	 * HashMap iteration and is not fixed.
	 */
	public Element serialize()
	{

		Element ele = new Element("plotConfig");

		HashMap<String, PlotElement.PlotOption> options = getOptions();

		for (String attr : options.keySet())
		{

			PlotElement.PlotOption opt = options.get(attr);
			String value = "" + opt.getGetter().get(this);
			ele.setAttribute(attr.replace(" ", "_"), value);
		}

		return ele;
	}
	/**
	 * Accepts either the plotConfig element itself or a parent that holds it as a child; if there
	 * is neither, nothing changes. Attributes missing from the element leave their options as they
	 * are, so a partial element updates only the options it names.
	 */
	@SuppressWarnings({ "unchecked", "unchecked" })
	public void configure(Element ele)
	{
		String value = null;
		
		Element configEle;
		if (ele.getName().equals("plotConfig"))
		{
			configEle = ele;
		} else
		{
			configEle = ele.getChild("plotConfig");
			if (configEle == null) return;
		}

		HashMap<String, PlotElement.PlotOption> options = getOptions();

		for (String optname : options.keySet())
		{
			String attribute = optname.replace(" ", "_");
			value = XMLUtils.getAttrib(configEle, attribute, (String) null, false);

			// Skips the text "null" because serialize writes null fields that way, and "NaN" for a
			// number because unset axis limits are written that way, so unset options stay unset on
			// reload.
			if ((value == null) || value.equals("null")
					|| (value.equals("NaN") && options.get(optname).clazz == Double.class))
				continue;

			PlotElement.PlotOption opt = options.get(optname);

			// The option's class picks the string converter, and the converted value is passed to
			// the setter named in the option, applied to this configuration.
			StringConverter converter = SimpleTypeConverter.getConverter(opt.clazz, true);
			new ReflectedObject( opt.setter, converter.convert( value )).get( this );
		}

	}

	public boolean isNameUnique(String name)
	{
		return data.isNameUnique( name ) ;
	}

	public int addData(Object data, Object NAdata, String name)
	{
		return this.data.addData( data, NAdata, name);
	}

	public int addData(Object data, String name)
	{
		return this.data.addData( data , name );
	}
	/**
	 * Passes the coordinates on to this class's own addData overloads, chosen by the static type
	 * of the result.
	 */
	public int addData(Collection coll, ReflectedObject accessor, String name)
	{
		return this.addData(PlotElement.getCoordinates(coll.iterator(), accessor),name);
	}

	public void setFrame( boolean frame){
		this.frame = frame;
	}
	
	public boolean getFrame()
	{
		return frame;
	}
	
	/**
	 * Same as PlotData.addData(Iterator, String): drains the iterator into a Vector, which
	 * resolves to addData(Object, String).
	 */
	public int addData(Iterator it, String name)
	{

		Vector v = new Vector();

		while (it.hasNext())
		{
			v.add(it.next());
		}

		return addData(v, name);
	}

	public void setData(Object data, int ind)
	{
		this.data.setData( data , ind );
	}

	
	public Object getData(int ind
	)
	{
		return data.getData( ind );
	}
	
	public Object getData(String name)
	{
		return data.getData( name );
	}
		
	
	/**
	 * Converts the name with convertR_id before lookup, so "my var" finds data added as "my var";
	 * getData(String) does no such conversion.
	 */
	public int getDataIndex(String name)
	{
		return data.getDataIndex( PlotData.convertR_id(  name ));
	}

	/**
	 * Scales both sides and truncates toward zero: factor 1.5 turns 480 by 480 into 720 by 720,
	 * and factor 0.33 gives 158, with 158.4 cut.
	 */
	public void resize(double factor)
	{
		width =  (int) (factor * width);
		height =  (int) (factor * height);
	}

	public void resize(int newwidth, int newheight)
	{
		width = newwidth;
		height = newheight;
	}

	public void addPlotElement(PlotElement element)
	{
		elements.add(element);
	}

	public void removePlotElement(PlotElement element)
	{
		elements.remove(element);
	}

	/**
	 * Stores a legend command string separately from the position, names and title set by
	 * configureLegend.
	 */
	public void setLegend(String string)
	{
		this.legendCommand = string;
	}
	
	
	public void configureLegend(String pos)
	{
		legendpos = pos;
	}
	
	/**
	 * names is kept by reference, so later changes to that collection show up in the legend names.
	 */
	public void configureLegend(String pos, Collection<String> names,   String title )
	{
		configureLegend(pos);
		legendNames = names; 
		legendTitle = title;
	}

	
	public void set_erase_box_around_legend(boolean erase_box_around_legend)
	{
		this.erase_box_around_legend = erase_box_around_legend;
	}
	
	
	
	/**
	 * The first argument becomes the x axis and the second the y axis, whatever sides they carry;
	 * setAxis chooses by side instead.
	 */
	public void setAxes(Axis axis1, Axis axis2)
	{
		this.xAxis = axis1;
		this.yAxis = axis2;
	}

	/**
	 * BELOW or ABOVE replaces the x axis; any other side replaces the y axis.
	 */
	public void setAxis( Axis axis)
	{
		if ( axis.side == Axis.SIDE.BELOW || axis.side  == Axis.SIDE.ABOVE)
		{
			this.xAxis = axis;
		}
		else
		{
			this.yAxis = axis;
		}
	}
	
	public LABEL_ROTATION getLabelRotation()
	{
		return rot;

	}

	public void setLabelRotation( LABEL_ROTATION rot)
	{
		this.rot = rot;
	}

	public void setLabelScale( double scale )
	{
		labelsScale = scale;
	}

	public double getLabelScale( )
	{
		return this.labelsScale ;
	}
	
	public void setScale( double scale )
	{
		this.scale = scale;
	}
	
	public double getScale()
	{
		return this.scale;
	}
	/**
	 * Argument order matches the margins array: bottom, left, top, right.
	 */
	public void setMargins( double bottom, double left, double top, double right)
	{
		margins[0] = bottom;
		margins[1] = left;
		margins[2] = top;
		margins[3] = right;
	}

	public void setBottomMargin( double bottom  )
	{
		margins[0] = bottom;
	}
	
	public void setLeftMargin( double left)
	{
		margins[1] = left;
	}
	
	public void setTopMargin( double top)
	{
		margins[2] = top;
	}	 
	
 
	
	public void setRightMargin( double right)
	{
		margins[3] = right;
	}
	
	
	public double getBottomMargin()
	{
		return margins[0];
	}
	
	public double getLeftMargin()
	{
		return margins[1];
	}

	public double getTopMargin()
	{
		return margins[2];
	}
	
	public double getRightMargin()
	{
		return margins[3];
	}
	
	public void setXlabel(String xlabel)
	{
		this.xlabel = xlabel;
	}

	public String getXlabel()
	{
		return xlabel;
	}
	

	public void setYlabel(String ylabel)
	{
		this.ylabel = ylabel;
	}
	

	public String getYlabel()
	{
		return ylabel;
	}


	

	public boolean isLogX()
	{
		return logX;
	}

	public void setLogX(boolean logX)
	{
		this.logX = logX;
	}

	public boolean isLogY()
	{
		return logY;
	}
	
	public void setLogY(boolean logY)
	{
		this.logY = logY;
	}

		public Pair<Double, Double> getXlimits()
	{
		return  xlimits;
	}

	public void setXlimits(Pair<Double, Double> xlimits)
	{
		this.xlimits = xlimits;
	}

	/**
	 * On first use this creates limits (start, 10), so the end defaults to 10 until set. Example:
	 * setXEnd(5) on a fresh configuration gives (0, 5), then setXstart(2) gives (2, 5).
	 */
	public void setXstart( double start )
	{
		if ( xlimits ==null)
		{
			xlimits = Pair.create( start,  10d);
		}
		xlimits.first = start;
	}
	
	public void setXEnd( Double end )
	{
		if ( xlimits ==null)
		{
			xlimits = Pair.create( 0d,  end);
		}
		xlimits.second = end;
	}

	public double getXstart()
	{
		// Returns NaN while no x limits are set, which serialize writes and configure skips.
		return xlimits == null ? Double.NaN : xlimits.first;
	}

	public double getXend()
	{
		return xlimits == null ? Double.NaN : xlimits.second;
	}
	
	
	public Pair<Double, Double> getYlimits()
	{
		return ylimits;
	}
	
	/**
	 * Same defaults as the x limits: a fresh start gets end 10, and a fresh end gets start 0.
	 */
	public void setYstart( double start)
	{
		if ( ylimits ==null)
		{
			ylimits = Pair.create( start,  10d);
		}
		ylimits.first = start;
	}

	
	public void setYend( Double end)
	{
		if ( ylimits ==null)
		{
			ylimits = Pair.create( 0d,  end);
		}
		ylimits.second = end;
	}

	public double getYstart( )
	{
		// Returns NaN while no y limits are set, just like getXstart.
		return  ylimits == null ? Double.NaN : ylimits.first;
	}

	public double getYend( )
	{
		return  ylimits == null ? Double.NaN : ylimits.second;
	}
	
	public void setYlimits(Pair<Double, Double> ylimits)
	{
		this.ylimits = ylimits;
	}

	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getLegendpos()
	{
		return legendpos;
	}

	Logger log = LogConfig.getLogger();
	
	/**
	 * An empty string clears the position to null, meaning no legend. A null argument throws
	 * NullPointerException on equals, so callers must pass a string; configure never does, since
	 * it skips null and "null".
	 */
	public void setLegendpos(String legendpos)
	{
		if (legendpos.equals("")) 
		{
			this.legendpos = null;
			
		}
		else 
		{
			this.legendpos = legendpos;
		}
	}

	/**
	 * Returns the internal array itself, so writes through it change this configuration's margins.
	 */
	public double[] getMargins()
	{
		return margins;
	}


	public Collection<String>   getLegendNames()
	{
		return legendNames;
	}
	
	
	/**
	 * Joins the legend names with a comma followed by two spaces.
	 */
	public String getLegendNamesJoined()
	{
		return StringUtils.join(",  ", legendNames);
	}
	
	/**
	 * Replaces the legend names with a new Vector of the given strings, in argument order.
	 */
	public void setLegendNames(String... argv)
	{
		legendNames = new Vector<String>();
		for (String s : argv) legendNames.add(s);
	}
	
	public void setLegendNames(Collection<String> names)
	{
		legendNames = names;
	}

	public String getLegendTitle()
	{
		return legendTitle;
	}

	public void setLegendTitle(String legendTitle)
	{
		this.legendTitle = legendTitle;
	}

	public int getWidth()
	{
		return width;
	}

	/**
	 * Sets the width only; resize changes both sides at once.
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getDpi() 
	{
		return dpi;
	}

	public void setDpi(int dpi)
	{
		this.dpi = dpi;
	}

	public int getHeight()
	{
		return height;
	}
	public void setHeight(int height)
	{
		this.height  = height;
	}

}
