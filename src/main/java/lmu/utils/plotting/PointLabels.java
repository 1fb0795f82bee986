/*
 * Draws text labels at (x, y) coordinates. The constructor stores the labels as the element's
 * data, and the nested configurator turns the x and y vectors and that data into one R text() call
 * in the element's collapsed colour string. The configurator also takes the x and y ranges from
 * the coordinates' min and max, and adds no legend entries.
 */
package lmu.utils.plotting;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rsession;

/**
 * text labels at (x, y), drawn with R's text(); the labels are the data objects (as strings)
 */
public class PointLabels extends CoordinatePlotElement {

	public PointLabels(String name, PlotConfiguration config, Vector x, Vector y, Vector labels) {
		super(name, config, labels, x, y);
	}

	public static class RPointLabelsConfigurator extends PlotElementRConfigurator {

		void checkPEtype(PlotElement pe) {
			if (!(pe instanceof PointLabels)) {
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot PointLabels");
			}
		}

		@Override
		public String getCommand(PlotElement pe, boolean withData) {
			checkPEtype(pe);
			PointLabels p = (PointLabels) pe;
			// With no coordinates the command is an empty string, so no text() call is emitted.
			if (p.getX().size() == 0) {
				return "";
			}
			// Each data object is labelled by its toString; a null object stays a null label.
			Vector<String> labels = ObjectGetter.map(p.getData(), o -> o == null ? null : o.toString());
			return "text(" + Rsession.c(p.getX()) + ", " + Rsession.c(p.getY()) + ", labels=" + Rsession.cString(labels) + ", col="
					+ p.getCollapsedColorString() + ")";
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((PointLabels) pe).getX(), log);
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((PointLabels) pe).getY(), log);
		}

		@Override
		public void configureLegend(PlotElement pe, int i, HashMap<String, String[]> legend, int n) {
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 0;
		}

		@Override
		public void addLegendName(PlotElement pe, java.util.Collection<String> names) {
		}
	}
}
