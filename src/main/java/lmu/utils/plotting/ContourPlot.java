/*
 * Draws a contour map of the estimated joint density of paired x and y samples via R. The nested
 * configurator checks the element type, then emits R code that assigns both vectors under the
 * element's names, loads MASS, runs kde2d and draws the contours in the element's colour. Axis
 * ranges come from the raw values, and no legend entries are added.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ExceptionManager;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.Rsession;

public class ContourPlot extends CoordinatePlotElement
{
	public ContourPlot(String name, PlotConfiguration config, Vector x, Vector y, Vector z)
	{
		super(name, config, z, x, y);
	}
	
	
public static class ContourPlotConfigurator extends PlotElementRConfigurator
	{
		public void checkPEtype(PlotElement pe)
		{
			// Later methods cast to ContourPlot, so a wrong type fails here with a readable
			// message instead of a ClassCastException.
			if(!(pe instanceof ContourPlot))
				ExceptionManager.throwRuntimeException("wrong configurator for "+pe.getClass()+" can only plot ContourPlot");
		}

		@Override
		public String getCommand(PlotElement pe, boolean for_configuration_only)
		{
			checkPEtype(pe);

			ContourPlot dp = (ContourPlot) pe;

			BufferPrintWriter buf = new BufferPrintWriter();
			
			buf.printf("%s<-%s;\n%s<-%s;\n", dp.getXname(), Rsession.c(dp.getX()), dp.getYname(), Rsession.c(dp.getY()));

			buf.printf("library(MASS);");
			// n = 50 gives a 50 by 50 density grid; the R name bivn.kde is fixed, so each contour
			// element overwrites it.
			buf.printf("bivn.kde <- kde2d(%s, %s, n = 50);", dp.getXname(), dp.getYname());
			
			// add=T draws onto the plot already open instead of starting a new one.
			buf.printf("contour(bivn.kde, add=T, col="+dp.getColorString()+");");
			

			return buf.getBuffer();
		}

		
		
		public Pair<Double,Double> getXplotRange(PlotElement pe,boolean for_configuration_only)
		{
			checkPEtype(pe);
			return getMinAndMax(((ContourPlot)pe).getX(),for_configuration_only);
		}
		
		public Pair<Double,Double> getYplotRange(PlotElement pe,boolean for_configuration_only)
		{
			checkPEtype(pe);
			return getMinAndMax(((ContourPlot)pe).getY(),for_configuration_only);
		}
		
		public void configureLegend(PlotElement pe,int start,HashMap<String,String[]> para,int id_plot)
		{
		};

		@Override
		public int numberOfLegendElements(PlotElement pe)
		{
			// Zero matches the empty configureLegend above.
			return 0;
		}
		
	}
	
	public static void main(String[] args)
	{
		File dir = new File("/Users/someuser/Desktop/Rdata.tsv");
		PlotCreator plotCreator = new PlotCreator();

		Vector x = FileUtils.readDoubleCol(dir, "\t", 0);
		Vector y = FileUtils.readDoubleCol(dir, "\t", 1);
		
		System.out.println(x.size());
		System.out.println(y.size());

		plotCreator.contourPlot("my name", x, y).setColor(Color.BLUE);

		// Swapping x and y mirrors the first layer across the diagonal.
		plotCreator.contourPlot("name 2", y, x).setColor(Color.RED);


		plotCreator.setLabels("my xlab", "my ylab", "bottomright");

		plotCreator.setTitle("my title");

		
		System.out.println("trying to plot");

		ImageUtils.saveImage(plotCreator.getImage(), new File("/Users/someuser/Desktop/dens_scatter.png"));
		
		plotCreator.destroy();
	}
}
