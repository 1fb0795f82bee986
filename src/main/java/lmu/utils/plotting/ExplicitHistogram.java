/*
 * Plots values whose histogram counts are already known, drawing each x position as a vertical
 * spike up to its count. Constructors take x and y values in several forms through
 * CoordinatePlotElement, and the longer ones also set colour, line style and width. The static
 * create method builds an element from (value, count) pairs. The nested configurator turns the
 * stored vectors into a single R lines call and uses the saved flag to send the data to R at most
 * once while they are remembered. getDataAt maps a selection back to the data objects whose x lies
 * in its horizontal span.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rsession;

/**
* plot class to plot explicit histogram values.
* translated by R to line-plot with vertical patterns
* 
* useful everywhere where the histogram counts are already available as data.
* like e.g. in [Cross-Correlation (Signal), Homology (Genetics), ...]
* 
* Example:
* ExplicitHistogram pe = new ExplicitHistogram("test", new PlotConfiguration(), null, coords, vals, Color.RED, STYLE.CONTINUOUS, 1);
*
*/
public class ExplicitHistogram extends CoordinatePlotElement implements LineObject{

	/**
	 * Line style and width, exposed through the LineObject getters so that the configurator, which
	 * receives the element as a LineObject, can read them.
	 */
	Line.STYLE style=Line.STYLE.CONTINUOUS;
	int width=1;
	
	
	public ExplicitHistogram(String data_name, PlotConfiguration config,
			Vector data_object, Vector xcoords, Vector ycoords) {
		super(data_name, config, data_object, xcoords, ycoords);
	}

	public ExplicitHistogram(String data_name, PlotConfiguration config,
			Vector data_object, Vector xcoords, Vector ycoords, Color col, Line.STYLE s, Integer width) {
		this(data_name, config, data_object, xcoords, ycoords);
		setParameter(col, s, width);
	}

	public ExplicitHistogram(String data_name, PlotConfiguration config,
			Iterator data_object, Iterator xcoords, Iterator ycoords) {
		super(data_name, config, data_object, xcoords, ycoords);
	}
	
	public ExplicitHistogram(String data_name, PlotConfiguration config,
			Iterator data_object, Iterator xcoords, Iterator ycoords, Color col, Line.STYLE s, Integer width) {
		this(data_name, config, data_object, xcoords, ycoords);
		setParameter(col, s, width);
	}
	
	public ExplicitHistogram(String data_name, PlotConfiguration config,
			Object[] data_object, double[] xcoords, double[] ycoords) {
		super(data_name, config, data_object, xcoords, ycoords);
	}
	
	public ExplicitHistogram(String data_name, PlotConfiguration config,
			Object[] data_object, double[] xcoords, double[] ycoords, Color col, Line.STYLE s, Integer width) {
		this(data_name, config, data_object, xcoords, ycoords);
		setParameter(col, s, width);
	}
	
	public ExplicitHistogram(String data_name, PlotConfiguration config,
			Collection data_object, ReflectedObject xcoord_getter, ReflectedObject ycoord_getter) {
		super(data_name, config, data_object, xcoord_getter, ycoord_getter);
	}

	public ExplicitHistogram(String data_name, PlotConfiguration config,
			Collection data_object, ReflectedObject xcoord_getter, ReflectedObject ycoord_getter, Color col, Line.STYLE s, Integer width) {
		this(data_name, config, data_object, xcoord_getter, ycoord_getter);
		setParameter(col, s, width);
	}
	
	public ExplicitHistogram(String data_name, PlotConfiguration config,
			String data_object, String xcoords, String ycoords) {
		super(data_name, config, data_object, xcoords, ycoords);
	}

	public ExplicitHistogram(String data_name, PlotConfiguration config,
			String data_object, String xcoords, String ycoords, Color col, Line.STYLE s, Integer width) {
		super(data_name, config, data_object, xcoords, ycoords);
		setParameter(col, s, width);
	}

	/**
	 * Shared by the longer constructors once the data are loaded; style and width each go through
	 * setOptionalParameter together with their current value.
	 */
	private void setParameter(Color col, Line.STYLE s, Integer width) {
		setColor(col);
		this.style=setOptionalParameter(this.style, s);
		this.width=setOptionalParameter(this.width, width);
	}
	
	public Line.STYLE getStyle(){
		return style;
	}
	public LineObject setStyle(Line.STYLE  s){
		style=s;
		return this;
	}
	
	public int getWidth(){
		return width;
	}
	public LineObject setWidth(int i){
		width=i;
		return this;
	}
	
	/**
	 * Selects data objects whose x lies within the horizontal bounds of the shape, inclusive; y is
	 * ignored. Assumes the data collection has at least as many elements as the x vector, in the
	 * same order; without data the x values are returned.
	 */
	public Collection<Object> getDataAt(Shape selection){
		Vector<Object> data_in_shape=new Vector<Object>(); 
		// getBounds returns an integer Rectangle that encloses the shape, so fractional selection
		// edges are widened outward to whole numbers before the comparison.
		double xsel_min=selection.getBounds().getMinX();
		double xsel_max=selection.getBounds().getMaxX();
		Vector coords=getX();
		Iterator objects=(getData()==null)?coords.iterator():getData().iterator();
		// The loop counts over the x values and advances the object iterator in step, so the i-th
		// object is paired with the i-th x.
		for(int i=0;i<coords.size();i++){
			Object d=objects.next();
			if((double)coords.get(i)>=xsel_min && (double)coords.get(i)<=xsel_max){
				data_in_shape.add(d);
			}
		}
		return data_in_shape;
	}
	
	public static class RExplicitHistConfigurator extends RLineObjectConfigurator{
		
		public void checkPlotElement(PlotElement p){
			if(!(p instanceof ExplicitHistogram)){
				ExceptionManager.throwRuntimeException("wrong configurator for "+p.getClass()+" can only plot ExplicitHistogram");
			}
		}
		
		public String getCommand(PlotElement p, boolean remember_data) {
			checkPlotElement(p);
			ExplicitHistogram e_h=((ExplicitHistogram)p);
			// Colour and width options from the shared line configurator, appended after the y
			// coordinates inside the lines call.
			String col_lwd = getOptions((LineObject) p);
			
			String pre_commands1="";
			String xcoords_name=e_h.getXname();
			String ycoords_name=e_h.getYname();
			// Sends x and y to R only if they are not yet saved, then marks them as saved so that
			// later calls reuse the R variables.
			if(!e_h.saved){
				pre_commands1=xcoords_name+"<-"+Rsession.c(e_h.getX())+";\n"+ycoords_name+"<-"+Rsession.c(e_h.getY())+";\n";
				e_h.saved=true;
			}
			String post_commands="";
			// Without remember_data, the variables are removed after drawing and saved is reset,
			// so the next call sends the data again.
			if(!remember_data){
				post_commands="rm("+xcoords_name+");\n"+
							  " rm("+ycoords_name+");\n";
				e_h.saved=false;
			}
			// Each x is repeated three times and paired with baseline, count, baseline. Example:
			// x=(1,2), y=(5,3) gives points
			// (1,0.0001),(1,5),(1,0.0001),(2,0.0001),(2,3),(2,0.0001), which draw spikes joined
			// along a near-zero baseline.
			String line_cmd="lines(rep("+xcoords_name+",each=3), "+
							"c(rbind(rep(0.0001,length("+ycoords_name+")), "+ycoords_name+", rep(0.0001,length("+ycoords_name+"))))"+
							col_lwd+
							");\n";
			return pre_commands1+line_cmd+post_commands;
		}
		
		public Pair<Double, Double> getXplotRange(PlotElement p, boolean log_scale){
			checkPlotElement(p);
			return getMinAndMax(((ExplicitHistogram)p).getX(), log_scale);
		}
		
		public Pair<Double, Double> getYplotRange(PlotElement p, boolean log_scale){
			checkPlotElement(p);
			return getMinAndMax(((ExplicitHistogram)p).getY(), log_scale);
		}
	}
	
	public static ExplicitHistogram create(String name,
			PlotConfiguration config, final Collection<Pair<Double, Double>> valuesCounts) {
		// Each pair's first value becomes an x and its second value a y; with no data objects,
		// getDataAt returns the matching x values instead.
		return new ExplicitHistogram(name, config, null, ObjectGetter.map(valuesCounts, (x) -> x.getFirst()),
				ObjectGetter.map(valuesCounts, (x) -> x.getSecond()));
	}
}
