/*
 * Holds one curve's values with its name, color, y-axis header and an opaque user object, on top
 * of MixedDataIterator storage, which may be a dense array, offset arrays or sparse points. A
 * curve is built empty, read from XML, or made as a zoomed copy of another curve by mapping each
 * original coordinate through a ZoomedCoordinateConverter and aggregating. plot draws all three
 * storage kinds through the header and sorts sparse points lazily. The line-data methods return
 * pixel coordinates without drawing, and getSerializedXML writes the name, color, length and a
 * dense array of values.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.DataAggregator;
import lmu.utils.FRuntimeException;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MixedDataIterator;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;

import org.jdom.CDATA;
import org.jdom.Element;

public class DataPlot extends MixedDataIterator
{
	public static final String ELEM_NAME="dataplot";
	
	String name="unset";
	Logger log = LogConfig.getLogger();
	PlotYAxisImage header;
	//do nothing, just for reference...
	Object userObject=null;
	
	Color color = Color.BLACK; //the color to plot in
	BufferedImage img=null;
	
	public DataPlot(Element ret)
	{
		// The length attribute fixes the data length before any values are set.
		super(XMLUtils.getIntAttrib(ret, "length", null));
		setName(XMLUtils.getAttrib(ret, "name", null, true));
		color = XMLUtils.getColor(ret, null, true);
		
		//now find the element that represents the data
		CDATA data = null;
		// If several CDATA children exist, the last one wins; a dataplot with none is rejected
		// with a RuntimeException.
		for (Object e:ret.getContent())
		{
			if ( !(e instanceof CDATA) ) continue;
			data = (CDATA) e;
		}
		if (data==null)throw new RuntimeException("no data set to data plot " + name + " length: " + getDataLength());
		setDenseData(XMLUtils.toDoubleArray(data));
	}
	
	public DataPlot(PlotYAxisImage y_header, int col_count){super(col_count);header=y_header;};
	
	/**
	 * Returns one zoomed value for the original coordinate span from coordinate to coordinate_2.
	 */
	public static interface ZoomedDataProvider{double getValue(int coordinate, int coordinate_2);}
	
	//simple class that makes sure that the coordinates it gets are zoomed
	public static class ZoomAggregator
	{
		/**
		 * Holds one value per zoomed coordinate, computed once in the constructor.
		 */
		double[] aggregated;
		ZoomedCoordinateConverter zcc;
		Logger log = LogConfig.getLogger();
		
		public ZoomAggregator(ZoomedCoordinateConverter zcc, Iterator<Pair<Integer, Double>> data, DataAggregator.TYPE method)
		{
			this.zcc = zcc;
			DataAggregator zoomed_aggregator = new DataAggregator(method, zcc.getZoomedLength());
			log.info("get zoomed aggregator type: %s", method);
			// The lambda wraps the iterator as a one-shot Iterable, so the input iterator is used
			// up here and cannot be reused.
			for(Pair<Integer, Double> d: ((Iterable<Pair<Integer, Double>>)()->data))
			{
				int new_coord = zcc.getConvertedCoordinate(d.getFirst());
				zoomed_aggregator.addData(new_coord, d.getSecond());
			}
			zoomed_aggregator.compile();
			aggregated=zoomed_aggregator.getData();
		}
		
		public double getValue(int a, int b)
		{
			int a_f = zcc.getConvertedCoordinate(a);
			int b_f = zcc.getConvertedCoordinate(b);
			
			// Both ends must fall in the same zoomed coordinate; e.g. if a and b both convert to
			// 3, aggregated[3] is returned, otherwise an FRuntimeException is thrown.
			if (a_f != b_f)throw new FRuntimeException("invalid coord request (%d,%d) map to : (%d, %d)", a, b, a_f,b_f);
			
			return aggregated[a_f];
		}
		
	}
	
	
	//copy constructor for creating a zoomed version of the data
	public DataPlot(DataPlot dp_orig, ZoomedCoordinateConverter zcc, ZoomedDataProvider zdp)
	{
		super(zcc.getZoomedLength());
		// Copies name, header, user object and color; only the values are rebuilt, as in the
		// aggregating constructor below.
		this.name = dp_orig.name;
		this.header = dp_orig.header;
		this.userObject = dp_orig.userObject;
		this.color = dp_orig.color;
		
		Set<Pair<Integer, double[]>> zoomed_arrays = new HashSet<Pair<Integer, double[]>>();
		
		Pair<int[], int[]> zoom_mappings = zcc.getZoomMappings();
		int[] zoom_start = zoom_mappings.getFirst();
		int[] zoom_end  =  zoom_mappings.getSecond();
		
		//first compute the array of aggregated values
		double[] zoomed_data = new double[zcc.getZoomedLength()];
		
		// The result is dense with one value per zoomed coordinate, and value i comes from the
		// provider over the original span zoom_start[i] to zoom_end[i].
		for(int i=0; i<zcc.getZoomedLength(); i++)
		{
			zoomed_data[i] = zdp.getValue(zoom_start[i], zoom_end[i]);
		}
		setDenseData(zoomed_data);
		
	}
	
	public DataPlot(DataPlot dp_orig, ZoomedCoordinateConverter zcc, DataAggregator.TYPE method)
	{
		super(zcc.getZoomedLength());
		this.name = dp_orig.name;
		this.header = dp_orig.header;
		this.userObject = dp_orig.userObject;
		this.color = dp_orig.color;
		
		DataAggregator zoomed_aggregator = new DataAggregator(method, this.getDataLength());
		
		//order ascending (and for all c and d, c <= d => f(c) <= f(d) where f is the coordinate transformation
		//this way we can not miss any values that occur in self - they are inserted in ascending order into the
		//aggregator, thus sorted order is insertion order, thus we can iterator through them
		Iterator<Pair<Integer, Double>> orig_iter = dp_orig.getIterator();
		
		int last_c2= -1;
		while(orig_iter.hasNext())
		{
			Pair<Integer, Double> data_point = orig_iter.next();
			int c2 = zcc.getConvertedCoordinate(data_point.getFirst());
			// Fills each zoomed coordinate from just after the previous point up to c2, so gaps
			// take the next point's value: with last_c2=2 and c2=5 it adds to 3, 4 and 5; another
			// point in bucket 5 gives min(6,5)=5 and adds only to 5; the first point starts at 0
			// because last_c2 starts at -1.
			for (int i=Math.min(last_c2+1, c2); i<=c2; i++)
			{
				zoomed_aggregator.addData(i, data_point.getSecond());
			}
			last_c2 = c2;
		}
		// getData is read only after compile, as in ZoomAggregator.
		zoomed_aggregator.compile(); //now the aggregator has all the data weneed
		setDenseData(zoomed_aggregator.getData());
	}
	
	public void setHeader(PlotYAxisImage new_header){header = new_header;}
	public PlotYAxisImage getHeader(){return header;}
	public void setObject(Object o){userObject = o;}
	
	public void setName(String name){this.name=name;}
	public String getName(){return name;}
	
	public void setColor(Color c){this.color=c;}
	
	
	public Element getSerializedXML()
	{
		
		Element this_elem = new Element(ELEM_NAME);
		XMLUtils.writeColorAttrib(this_elem, color);
		
		this_elem.setAttribute("name", name);
		this_elem.setAttribute("length", "" + getDataLength());
		
		// Coordinates without a value are written as 0.0, and every coordinate must be below
		// getDataLength or the array write fails.
		double[] d_array = new double[getDataLength()];
		for(Pair<Integer, Double> d: ((Iterable<Pair<Integer, Double>>)()->this.getIterator()))
		{
			d_array[d.getFirst().intValue()]=d.getSecond();
		}
		this_elem.addContent(XMLUtils.writeDoubleArray(d_array));
		return this_elem;
	}
	
	/**
	 * Cleared only by addDataPoint; plot sorts the sparse points once and sets it again.
	 */
	boolean data_sorted = false;
	
	public void plot(PlotYAxisImage y_header, DGraphics g, int start, int end)
	{
		g.setColor(color);
		
		if (data_full != null)
		{
			log.debug("will draw full data for %s", name);
			// Dense values start at coordinate 0 and each offset array at its stored start
			// coordinate; all kinds are drawn in this curve's color.
			y_header.drawCurve(g, 0, 1, CollectionIterator.getIterator(data_full), start, end);
		}
		
		for(Pair<Integer, double[]> d: data_arrays)
		{
			y_header.drawCurve(g, d.getFirst(), 1, CollectionIterator.getIterator(d.getSecond()), start, end);
		}
		//if new data was added, the data has to be sorted first
		if (!data_sorted) 
		{
			Collections.sort(data);
			data_sorted = true;
		}
		
		y_header.drawCurve(g, this.data.iterator(), start, end);
	}
	
	public boolean isDense()
	{
		return data_full != null;
	}
	
	
	public Vector<Integer> getDenseDataY()
	{
		return getDenseDataY(0, getDataLength());
	}
	
	//returns the dense data rendered for the current vertical header
	public Vector<Integer> getDenseDataY(int start, int end)
	{
		// Throws unless dense data exists; pixel rows come from this curve's own header, not one
		// passed in.
		if (data_full == null) throw new FRuntimeException("can't get fetch dense data if no dense data there...");
		
		return header.getDenseLineData(CollectionIterator.getIterator(data_full), start, end);
		
	}		
	public Vector<Pair<Vector<Integer>, Vector<Integer>>> getLineData()
	{
		return getLineData(0,getDataLength());
	}
	
	//returns the line data rendered for the current vertical header
	public Vector<Pair<Vector<Integer>, Vector<Integer> > > getLineData(int start, int end)
	{
		// Dense data yields a single pair of columns start to end with their pixel rows; otherwise
		// there is one pair per offset array, built only from data_arrays.
		if (data_full != null)
		{
			Vector<Integer> x_data = ObjectGetter.toVector(IteratorUtils.getIntIterator(start, end));
			
			return ObjectGetter.toVector(new Pair[]{Pair.create(x_data, getDenseDataY(start, end))});
		}
		else
		{
			Vector<Pair<Vector<Integer>, Vector<Integer>>> plot_data = new Vector<Pair<Vector<Integer>, Vector<Integer>>>(); 
			for(Pair<Integer, double[]> d: data_arrays)
			{
				plot_data.add(header.getLineData(d.getFirst(), 1, CollectionIterator.getIterator(d.getSecond()), start, end));
			}
			return plot_data;
			
		}
	}
	
	@Override
	public void addDataPoint(int coordinate, double val)
	{
		// Marks the sparse points unsorted so the next plot sorts them.
		data_sorted=false;
		super.addDataPoint(coordinate, val);
	}
	
	//Get the minimum and maximum value in the data.
	public Pair<Double,Double> getDataRange()
	{
		// Returns null when there are no values; otherwise one pass keeps the running min and max,
		// e.g. 3, -1, 7 give (-1, 7).
		Iterator<Pair<Integer, Double>> di = getIterator();
		if( ! di.hasNext() ) return null;
		
		
		Pair<Integer,Double> d = di.next();
		
		double cur_max = d.getSecond();
		double cur_min = cur_max;
		while(di.hasNext())
		{
			d = di.next();
			
			cur_max = Math.max(cur_max, d.getSecond());
			cur_min = Math.min(cur_min, d.getSecond());
		}
		
		log.debug("data range: %2.4f-%2.4f", cur_min, cur_max);
		return Pair.create(cur_min, cur_max);
	}
	
}
