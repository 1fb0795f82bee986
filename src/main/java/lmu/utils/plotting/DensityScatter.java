/*
 * Builds an R hexbin plot for large two-dimensional point sets, where single points would
 * otherwise merge into a solid mass. Each base constructor loads x and y through
 * CoordinatePlotElement and then sets the axis limits from the data's minimum and maximum. The
 * longer constructors then apply a bin count, shape and explicit limits on top of those limits.
 * The nested configurator reads the bin count, shape and line fields to emit an R script that
 * loads hexbin, assigns the data to per-element R variable names, bins the points and plots them.
 * It adds no legend entries.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rsession;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

/**
* uses R-package hexbin to produce 2D scatterplot.
* 
* default plotting of scatter plots does not work well for large datasets as single points merge into a black puddle. 
* 2-dimensional density plots allow for representation of information hidden by this effect.
*
*/
public class DensityScatter extends CoordinatePlotElement{
	
	/**
	 * Requested number of x bins; null leaves the bin count to hexbin's default, and getCommand
	 * caps any set value at half the number of points.
	 */
	Integer xbins=null;
	Integer ybins=null;
	double
	 xstart,xend,					//x_limits (min and max x-value)
	 ystart,yend;					//y_limits (min and max y-value)
	/**
	 * Written into the hexbin call as its shape argument.
	 */
	double shape=1; 				//shape parameter passed to hexbin
	boolean savegrid=false;
	/**
	 * When set, the first and second values become the two arguments of grid.abline, drawn after
	 * the hexbin plot's viewport is pushed.
	 */
	UPair<Double> abline=null;		//line drawn over the plot, passed to grid.abline
	
	/**
	 * constructor for ReflectedObject Collections.
	 * 
	 * @param data_name		- name of PlotElement.
	 * @param config		- PlotConfiguration for plot.
	 * @param data_objects	- Collection of objects used as data points.
	 * @param data_objects_x_getter - getter method to call on collection elements in oder to obtain x-coordinate of these collection elements.
	 * @param data_objects_y_getter - getter method to call on collection elements in oder to obtain y-coordinate of these collection elements.
	 */
	public DensityScatter(String data_name, PlotConfiguration config, Collection data_objects, ReflectedObject data_objects_x_getter, ReflectedObject data_objects_y_getter) {
		super(data_name, config, data_objects, data_objects_x_getter, data_objects_y_getter);
		setLimits();
	}

	public DensityScatter(String data_name, PlotConfiguration config, Collection data_objects, ReflectedObject data_objects_x_getter,ReflectedObject data_objects_y_getter,
			Integer x_bin_num, Double shape,
			Double x_start, Double x_end, Double y_start, Double y_end) {
		this(data_name, config, data_objects, data_objects_x_getter,data_objects_y_getter);
		// Passes null as the colour, then applies the optional arguments over the limits that the
		// delegated constructor has just derived from the data.
		setParameter(null, x_bin_num, shape, x_start, x_end, y_start, y_end);
	}

	public DensityScatter(String data_name, PlotConfiguration config,
			Vector data_x_values, Vector data_y_values, Vector data_objects) {
		super(data_name, config, data_objects, data_x_values, data_y_values);
		setLimits();
	}

	public DensityScatter(String data_name, PlotConfiguration config,
			Vector data_x_values, Vector data_y_values, Vector data_objects,
			Integer x_bin_num, Double shape,
			Double x_start, Double x_end, Double y_start, Double y_end) {
		this(data_name, config, data_x_values, data_y_values, data_objects);
		setParameter(null, x_bin_num, shape, x_start, x_end, y_start, y_end);
	}
	
	public DensityScatter(String data_name, PlotConfiguration config,
			Iterator data_objects, Iterator data_x_values, Iterator data_y_values) {
		super(data_name, config, data_objects, data_x_values, data_y_values);
		setLimits();
	}

	public DensityScatter(String data_name, PlotConfiguration config,
			Iterator data_objects, Iterator data_x_values, Iterator data_y_values,
			Integer x_bin_num, Double shape,
			Double x_start, Double x_end, Double y_start, Double y_end) {
		this(data_name, config, data_objects, data_x_values, data_y_values);
		setParameter(null, x_bin_num, shape, x_start, x_end, y_start, y_end);
	}

	public DensityScatter(String data_name,
			PlotConfiguration config, String csv_col, String csv_row_x,
			String csv_row_y) {
		super(data_name, config, csv_col, csv_row_x, csv_row_y);
		setLimits();
	}

	public DensityScatter(String data_name,
			PlotConfiguration config, String csv_col, String csv_row_x,
			String csv_row_y, Integer x_bin_num,	Integer y_bin_num, Double shape,
			Double x_start, Double x_end, Double y_start, Double y_end) {
		this(data_name, config, csv_col, csv_row_x, csv_row_y);
		setParameter(null, x_bin_num, shape, x_start, x_end, y_start, y_end);
	}
	
	/**
	 * Every base constructor calls this, so the limits always start at the data range and are
	 * replaced only later by setParameter or the setters.
	 */
	private void setLimits(){
		Pair<Double, Double> x_limits=RDensityScatterConfigurator.getMinAndMax(getX());
		Pair<Double, Double> y_limits=RDensityScatterConfigurator.getMinAndMax(getY());
		xstart=x_limits.getFirst();
		xend=x_limits.getSecond();
		ystart=y_limits.getFirst();
		yend=y_limits.getSecond();
	}
	
	/**
	 * Public, and also used by the longer constructors; each optional argument is handed to
	 * setOptionalParameter together with the field's current value.
	 */
	public void setParameter(Color col, Integer x_bin_num, Double shape,
							Double x_start, Double x_end,
							Double y_start, Double y_end) {
		setColor(col);
		this.xbins=setOptionalParameter(this.xbins, x_bin_num);
		this.shape=setOptionalParameter(this.shape, shape);
		this.xstart=setOptionalParameter(this.xstart, x_start);
		this.xend=setOptionalParameter(this.xend, x_end);
		this.ystart=setOptionalParameter(this.ystart, y_start);
		this.yend=setOptionalParameter(this.yend, y_end);
	}
	
	public Integer getXbins(){
		return this.xbins;
	}
	
	public DensityScatter setXbins(int s){
		this.xbins=s;
		return this;
	}
	
	public Integer getYbins(){
		return this.ybins;
	}
	
	public DensityScatter setYbins(int s){
		this.ybins=s;
		return this;
	}
	
	public double getShape(){
		return this.shape;
	}
	public void setShape(double s){
		this.shape=s;
	}
	public double getXstart() {
		return xstart;
	}
	public void setXstart(double xStart) {
		this.xstart = xStart;
	}
	public double getXend() {
		return xend;
	}
	public void setXend(double xEnd) {
		this.xend = xEnd;
	}
	public double getYstart() {
		return ystart;
	}
	public void setYstart(double yStart) {
		this.ystart = yStart;
	}
	public double getYend() {
		return yend;
	}
	public void setYend(double yEnd) {
		this.yend = yEnd;
	}

	/**
	 * Extends the inherited option map in place with the bin counts and shape, each bound by name
	 * to its getter and setter for reflective access.
	 */
	public HashMap<String, PlotOption> getOptions(){
		HashMap<String, PlotOption> settings=super.getOptions();
		settings.put(
				"xbins", new PlotOption("xbins", "setXbins", new ReflectedObject(null,"getXbins"), Integer.class));
		settings.put(
				"ybins", new PlotOption("ybins", "setYbins", new ReflectedObject(null,"getYbins"), Integer.class));
		settings.put(
				"shape", new PlotOption("shape", "setShape", new ReflectedObject(null,"getShape"), Double.class));
		return settings;
	}

	public static class RDensityScatterConfigurator extends PlotElementRConfigurator{

		public void checkPEtype(PlotElement pe){
			if(!(pe instanceof DensityScatter)){
				ExceptionManager.throwRuntimeException("wrong configurator for "+pe.getClass()+" can only plot DensityScatter");
			}
		}
		
		public String getCommand(PlotElement p, boolean use_stored_vectors) {
			checkPEtype(p);
			DensityScatter d=((DensityScatter)p);
			// Random names for the hexbin object and for the plot result, so that several elements
			// in one R session do not overwrite each other's objects.
			String rand_hex_name = StringUtils.generateRandomString(5);
			String rand_ab_name = StringUtils.generateRandomString(5);
			
			BufferPrintWriter out=new BufferPrintWriter();
			
			out.printf("library(hexbin);\n");
			
			//unique R variable names, unless they already exist.
			if(d.unique_x_name==null){
				d.unique_x_name=StringUtils.generateRandomString(5)+".x";
			}
			if(d.unique_y_name==null){
				d.unique_y_name=StringUtils.generateRandomString(5)+".y";
			}
			// Together with the next check, the data are written unless stored vectors were
			// requested and already sent: the assignment is left out only when use_stored_vectors
			// is true and saved is set. This method does not set saved itself.
			if(use_stored_vectors && !d.saved){
				out.printf("%s<-%s;\n%s<-%s;\n", d.getXname(),Rsession.c(d.getX()),d.getYname(),Rsession.c(d.getY()));
			}
			if(!use_stored_vectors){
				out.printf("%s<-%s;\n%s<-%s;\n", d.getXname(),Rsession.c(d.getX()),d.getYname(),Rsession.c(d.getY()));
			}
			// Example: with 1000 points and xbins set to 300, the cap is min(500, 300) = 300,
			// giving "xbins=300,"; with 400 points it becomes 200. When xbins is null, no argument
			// is written and the cap is never evaluated.
			Integer xbins_auto=(d.getXbins()==null)?null:((int)(0.5*Math.min(d.getX().size(), d.getY().size())));
			String xbins_str=(d.getXbins()==null)?"":String.format("xbins=%d,", Math.min(xbins_auto, d.getXbins()));
			out.printf("%s<-hexbin(%s,%s, %s shape=%s);\n", rand_hex_name,d.getXname(),d.getYname(), xbins_str, d.getShape());
			// With an abline, the plot's return value is kept under a random name so that its
			// plot.vp viewport can be pushed and grid.abline draws in the hexbin coordinates.
			if(d.abline!=null){
				out.printf("%s<-", rand_ab_name);
			}
			// Axis labels and related options come from the plot configuration's label option
			// string.
			out.printf("plot(%s,%s);\n", rand_hex_name, p.config.getLabelOptionString());
			if(d.abline!=null){
				out.printf("pushHexport(%s$plot.vp);\n",rand_ab_name);
				out.printf("grid.abline(%.3f,%.3f);\n", d.abline.getFirst(), d.abline.getSecond());
			}
			return out.getBuffer();
		}

		public Pair<Double, Double> getXplotRange(PlotElement p,
				boolean log_scale) {
			checkPEtype(p);
			// The plot ranges come straight from the data extremes, not from the stored limit
			// fields.
			return RDensityScatterConfigurator.getMinAndMax(((DensityScatter)p).getX(), log_scale);
		}
		
		public Pair<Double, Double> getYplotRange(PlotElement p,
				boolean log_scale) {
			checkPEtype(p);
			return RDensityScatterConfigurator.getMinAndMax(((DensityScatter)p).getY(), log_scale);
		}

		@Override
		public void configureLegend(PlotElement p, int which_element,
				HashMap<String, String[]> settings, int number_of_elements) {
			//do nothing.
		}

		@Override
		public int numberOfLegendElements(PlotElement p) {
			return 0;
		}
	}
}
