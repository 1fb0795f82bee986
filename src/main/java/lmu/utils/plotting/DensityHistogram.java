/*
 * Draws a kernel density curve of one-dimensional data as a line on an R plot. The element keeps
 * its x values through its Histogram parent, and its own fields hold the density settings (kernel,
 * bandwidth rule, bandwidth multiplier, frequency scaling) and the line style and width. The
 * nested configurator reads these fields directly to build an R density call wrapped in lines.
 * getYplotRange rebuilds the same density arguments and runs them in a separate R session to find
 * the curve's peak, so the y range matches the drawn curve only while both read the same fields.
 * Setters return the element so calls can be chained.
 */
package lmu.utils.plotting;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rsession;

public class DensityHistogram extends Histogram implements LineObject{
	
	/**
	 * Line style, turned into an R lty value through Line.RLineConfigurator.style2lty for both the
	 * command and the legend; width is written as lwd.
	 */
	Line.STYLE style=Line.STYLE.CONTINUOUS;
	int width=1;
	KERNEL kernel=KERNEL.GAUSSIAN;
	BANDWIDTH bw=BANDWIDTH.NRD0;
	/**
	 * Multiplier on the bandwidth chosen by the rule, written as density's adjust argument; 1
	 * leaves the rule's bandwidth unchanged.
	 */
	double bw_adjust=1;
	/**
	 * When true, the curve is scaled from a probability density to counts; see getCommand and
	 * getYplotRange.
	 */
	boolean frequency=false;
	
	
	public DensityHistogram(String data_name, PlotConfiguration config,
			Vector x_vals, Vector y_vals) {
		super(data_name, config, x_vals, y_vals);
	}

	public DensityHistogram(String data_name, PlotConfiguration config,
			Collection data_objects, ReflectedObject x_getter) {
		super(data_name, config, data_objects, x_getter);
	}

	public DensityHistogram(String data_name, PlotConfiguration config,
			Iterator X, Iterator Y) {
		super(data_name, config, X, Y);
	}

	public DensityHistogram(String data_name, PlotConfiguration config,
			String csv_col, String csv_row) {
		super(data_name, config, csv_col, csv_row);
	}
	
	
	
	/**
	 * Each constant carries the exact string that R's density function accepts for its kernel
	 * argument; that string, not the constant name, is written into the command.
	 */
	public enum KERNEL{
		GAUSSIAN("gaussian"),
		EPANECHNIKOV("epanechnikov"),
		RECTANGULAR("rectangular"),
		TRIANGULAR("triangular"),
		BIWEIGHT("biweight"),
		COSINE("cosine"),
		OPTCOSINE("optcosine");
		
		String name;
		KERNEL(String s){
			this.name=s;
		}
	}
	
	public enum BANDWIDTH{
		NRD0("nrd0"),							//Silverman's rule of thumb
		NRD("nrd"),								//rule of thumb for choosing the bandwidth of a Gaussian kernel density estimator, h=1.06*min(sd,IQR/1.34)*n^(-1/5)
		UCV("ucv"),								//unbiased cross-validation based bandwidth estimate
		BCV("bcv"),								//biased cross-validation based bandwidth estimate
		SJ("SJ");								//Sheather and Jones method
		
		String name;
		BANDWIDTH(String s){
			this.name=s;
		}
	}
	
	public DensityHistogram setFrequency(boolean freq){
		this.frequency=freq;
		return this;
	}
	
	public DensityHistogram setKernel(KERNEL k){
		this.kernel=k;
		return this;
	}
	
	public KERNEL getKernel(){
		return kernel;
	}
	
	public DensityHistogram setBandwidth(BANDWIDTH bw){
		this.bw=bw;
		return this;
	}
	
	public BANDWIDTH getBandwidth(){
		return bw;
	}
	
	public DensityHistogram setBandwidthAdjust(double bw_adj){
		this.bw_adjust=bw_adj;
		return this;
	}
	
	public double getBandwidthAdjust(){
		return bw_adjust;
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
	
	public HashMap<String, PlotOption> getOptions(){
		HashMap<String, PlotOption> settings=new HashMap<String, PlotOption>();
		settings.putAll(super.getOptions());
		settings.put("bandwidth_adjust", new PlotOption("bandwith_adjust", "setBandwidthAdjust", new ReflectedObject(null, "getBandwidthAdjust"), Double.class));
		return settings;
	}
	
	
	public static class RDensityHistogramConfigurator extends PlotElementRConfigurator{

		public String getCommand(PlotElement p, boolean remember_data) {
			checkPlotElement(p);
			DensityHistogram this_pe=(DensityHistogram)p;
			// Density arguments shared by both branches; bw names an R bandwidth rule as a string,
			// so R computes the bandwidth from the data.
			String dens_opts="bw=\""+this_pe.bw.name+"\", kernel=\""+this_pe.kernel.name+"\", adjust="+this_pe.bw_adjust;
			String cmd;
			// Frequency mode stores the density in a temporary R object named from this element's
			// hash code, multiplies its y values by the number of points and by the bandwidth from
			// the matching R bw function, then removes the object. Example: 200 points with
			// bw.nrd0 giving 0.5 scale y by 200 * 0.5 = 100.
			if(this_pe.frequency){
				String obj_name="density"+this_pe.hashCode();
				cmd=String.format("%s<-density(%s,%s);", obj_name, Rsession.c(this_pe.getX()),dens_opts)+
					String.format("lines(%s$x, %s$y * %d * bw.%s(%s), col=%s, lty=%s, lwd=%d)", obj_name, obj_name,this_pe.getX().size(),this_pe.bw.name,Rsession.c(this_pe.getX()),this_pe.getColorString(),Line.RLineConfigurator.style2lty.get(this_pe.style)+"",this_pe.width)+
					";rm("+obj_name+")";
			}else{
				cmd="lines(density("+Rsession.c(this_pe.getX())+", "+dens_opts+"), col="+this_pe.getColorString()+", lty="+Line.RLineConfigurator.style2lty.get(this_pe.style)+", lwd="+this_pe.width+")";
			}
			// With remember_data the x values are also assigned to the element's R variable, once
			// per element as tracked by saved; the drawing command itself still embeds the values
			// inline.
			if(remember_data){
				String precommands="";
				if(!this_pe.saved){
					precommands=this_pe.getXname()+"<-"+Rsession.c(this_pe.getX())+";\n";
					this_pe.saved=true;
				}
				return precommands+cmd;
			}
			return cmd;
		}

		public Pair<Double, Double> getXplotRange(PlotElement p,
				boolean log_scale) {
			checkPlotElement(p);
			return getMinAndMax(((Histogram)p).getX(), log_scale);
		}
		
		public Pair<Double, Double> getYplotRange(PlotElement p, boolean log_scale) {
			checkPlotElement(p);
			DensityHistogram this_pe=(DensityHistogram)p;
			// The y maximum must be computed by R, since the curve height depends on R's bandwidth
			// choice (in frequency mode also scaled to counts); this opens and destroys a separate
			// R session on every call.
			Rsession R=new Rsession();
			String obj_name="density"+this_pe.hashCode();
			String dens_opts="bw=\""+this_pe.bw.name+"\", kernel=\""+this_pe.kernel.name+"\", adjust="+this_pe.bw_adjust;
			String cmd=String.format("%s<-density(%s,%s);", obj_name, Rsession.c(this_pe.getX()),dens_opts)+
				String.format("max(%s$y", obj_name)+(this_pe.frequency ? String.format(" * %d * bw.%s(%s)", this_pe.getX().size(), this_pe.bw.name, Rsession.c(this_pe.getX())) : "")+
				");";
			Vector res=R.getDoubleResult(cmd);
			R.invokeCommand("rm("+obj_name+")");
			R.destroy();
			// The lower bound is fixed at 0 because a density is never negative; if R returns no
			// value, the upper bound falls back to 1.
			return Pair.create(0d, res.size()==0?1d:(double)res.get(0)); 
		}

		public void configureLegend(PlotElement p, int which_element,
				HashMap<String, String[]> settings, int number_of_elements) {
			checkPlotElement(p);
			DensityHistogram this_pe=(DensityHistogram)p;
			// Fills this element's slot in each legend array, creating the array with the given
			// default if it is absent; the colour is the element's first colour.
			getSetting("col", "0", settings, number_of_elements)[which_element]=PlotElementRConfigurator.RCOLOR.getRname(p.color.firstElement());
			getSetting("lwd", "-1", settings, number_of_elements)[which_element]=""+this_pe.width;
			getSetting("lty", "0", settings, number_of_elements)[which_element]=Line.RLineConfigurator.style2lty.get(this_pe.style)+"";
		}
		
		public int numberOfLegendElements(PlotElement p) {
			return 1;
		}

		public void checkPlotElement(PlotElement p){
			if(!(p instanceof Histogram)){
				ExceptionManager.throwRuntimeException("wrong configurator for "+p.getClass()+" can only plot Histogram");
			}
		}
		
	}
	
}
