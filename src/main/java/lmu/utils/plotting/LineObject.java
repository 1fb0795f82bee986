/*
 * Declares the accessors shared by line-like plot elements, plus an R configurator base that
 * renders their color, line type and width as graphics arguments and as legend entries.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

public interface LineObject {
	public Line.STYLE getStyle();
	public LineObject setStyle(Line.STYLE style);
	public int getWidth();
	public LineObject setWidth(int width);
	
	public Vector<Color> getColor();
	public PlotElement setColor(Color color);
	
	public String getColorString();
	
	abstract public static class RLineObjectConfigurator extends
	PlotElement.PlotElementRConfigurator{
		/**
		 * Maps each style to an R lty code, from 1 for CONTINUOUS to 6 for LONGDASHANDPOINTS.
		 */
		public static HashMap<Line.STYLE,String> style2lty;
		static{
			style2lty = new HashMap<Line.STYLE,String>();
			style2lty.put(Line.STYLE.CONTINUOUS, "1");
			style2lty.put(Line.STYLE.DASHED, "2");
			style2lty.put(Line.STYLE.POINTS, "3");
			style2lty.put(Line.STYLE.DASHANDPOINTS, "4");
			style2lty.put(Line.STYLE.LONGDASHES, "5");
			style2lty.put(Line.STYLE.LONGDASHANDPOINTS, "6");
		}
		
		/**
		 * The fragment starts with a comma so it can follow coordinate arguments; DASHED at width
		 * 3 gives lty=2, lwd=3.
		 */
		public String getOptions(LineObject pe) {
			return String.format(
					", col=%s, lty=%s, lwd=%d",
					pe.getColorString(), style2lty.get(pe.getStyle()), 
					pe.getWidth());
		}
		
		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 1;
		}
		
		/**
		 * Fills slot i of the col, lwd and lty arrays. The color vector must be non-empty, since
		 * only its first element is used.
		 */
		@Override
		public void configureLegend(
				PlotElement pe, int i, HashMap<String, String[]> legend, int n) {
			LineObject line = (LineObject)pe;
			
			getSetting("col", "0", legend, n)[i] =RCOLOR.getRname(
					pe.color.firstElement());

			getSetting("lwd", "-1", legend, n)[i] =
		   			(line.getWidth()+"");

			getSetting("lty", "0", legend, n)[i] =
					(style2lty.get(line.getStyle())+"");
			
		}
	}
}
