package lmu.utils.plotting;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ExceptionManager;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.Rsession;

/**
* performs a smooth scatter plot using smoothScatter.
* 
* default plotting of scatter plots does not work well for large datasets as single points merge into a black puddle. 
* 2-dimensional density plots allow for representation of information hidden by this effect.
* this method is only meant to provide density plots in addition to other plots/line and point series.
* 
* the density plot is added to the existing plot and uses the x and y limits of the plot configuration.
* 
* for settings available see smoothScatter.
*
*/
public class DensityScatter2 extends CoordinatePlotElement{
	
	double
	 xstart,xend,					//x_limits (min and max x-value)
	 ystart,yend;					//y_limits (min and max y-value)
	/**
	 * Not read by the configurator; log scaling comes from the plot configuration.
	 */
	boolean log;					//are data plotted log-scaled on x- and y-axis
	
	public DensityScatter2(String data_name, PlotConfiguration config,
			Vector data_x_values, Vector data_y_values, Vector data_objects) {
		super(data_name, config, data_objects, data_x_values, data_y_values);
	}
	
	
	
	public static class RDensityScatter2Configurator extends PlotElementRConfigurator{

		public void checkPEtype(PlotElement pe){
			if(!(pe instanceof DensityScatter2)){
				ExceptionManager.throwRuntimeException("wrong configurator for "+pe.getClass()+" can only plot DensityScatter");
			}
		}
		
		public String getCommand(PlotElement p, boolean use_stored_vectors) {
			checkPEtype(p);
			// Explicit configuration limits win; otherwise the data range, log-adjusted as the
			// configuration says, is used.
			Pair<Double, Double> x_limits= (p.config.getXlimits()!=null)?p.config.getXlimits():getXplotRange(p, p.config.isLogX());
			Pair<Double, Double> y_limits= (p.config.getYlimits()!=null)?p.config.getYlimits():getYplotRange(p, p.config.isLogY());
			
			DensityScatter2 d=((DensityScatter2)p);
			
			BufferPrintWriter out=new BufferPrintWriter();
			
			// The data are assigned on every call, with no saved check.
			out.printf("%s<-%s;\n%s<-%s;\n", d.getXname(),Rsession.c(d.getX()),d.getYname(),Rsession.c(d.getY()));
			// add=T draws onto an existing plot, so a base plot must have been created before this
			// command runs; nrpoints=0 suppresses the outlier points.
			out.printf("smoothScatter(%s,%s, xlab=\"%s\", ylab=\"%s\", xlim=c(%.3f, %.3f), ylim=c(%.3f,%.3f), nrpoints=0, add=T);",
					d.getXname(),d.getYname(),d.config.getXlabel(),d.config.getYlabel(),
					(x_limits!=null)?x_limits.getFirst():d.xstart,(x_limits!=null)?x_limits.getSecond():d.xend,
					(y_limits!=null)?y_limits.getFirst():d.ystart,(y_limits!=null)?y_limits.getSecond():d.yend);
			return out.getBuffer();
		}

		public Pair<Double, Double> getXplotRange(PlotElement p,
				boolean log_scale) {
			checkPEtype(p);
			return RDensityScatter2Configurator.getMinAndMax(((DensityScatter2)p).getX(), log_scale);
		}
		
		public Pair<Double, Double> getYplotRange(PlotElement p,
				boolean log_scale) {
			checkPEtype(p);
			return RDensityScatter2Configurator.getMinAndMax(((DensityScatter2)p).getY(), log_scale);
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

	public static void main(String args[]){
		
		File data_file=new File("/home/users/jdoe/Desktop/Rdata.tsv");
		PlotCreator pc=new PlotCreator();
		Vector x=FileUtils.readDoubleCol(data_file, "\t", 0);
		Vector y=FileUtils.readDoubleCol(data_file, "\t", 1);
		
		System.out.println(x.size());
		System.out.println(y.size());
		
		pc.setLabels("my xlab", "my ylab", "bottomright");
		ImageUtils.saveImage(pc.getImage(), new File("/home/users/jdoe/Desktop/dens_scatter.png"));
		pc.destroy();
	}
}
