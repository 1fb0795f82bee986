package lmu.utils.plotting;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;

/**
 * single points at (x, y), drawn with R's points(); one colour for all points or one per point
 * (setColor(Vector)).
 */
public class Points extends CoordinatePlotElement {

	STYLE style = STYLE.CIRCLE;
	double size = 1;

	/**
	 * point symbols, mapped to R's pch codes
	 */
	public enum STYLE {
		CIRCLE(Rplot.R_POINT_STYLE.CIRCLE), BOX(Rplot.R_POINT_STYLE.SQUARE), FULL_CIRCLE(Rplot.R_POINT_STYLE.FULL_CYCLE),
		FULL_BOX(Rplot.R_POINT_STYLE.FULL_SQUARE);

		Rplot.R_POINT_STYLE pch;

		STYLE(Rplot.R_POINT_STYLE pch) {
			this.pch = pch;
		}
	}

	/**
	 * @param data may be null
	 */
	public Points(String name, PlotConfiguration config, Vector x, Vector y, Vector data) {
		super(name, config, data, x, y);
	}

	/**
	 * points of vectors already stored in the configuration under these names
	 *
	 * @param dataName may be null
	 */
	public Points(String name, PlotConfiguration config, String dataName, String xName, String yName, Color color, STYLE style,
			double size) {
		super(name, config, dataName, xName, yName);
		setColor(color);
		this.style = setOptionalParameter(this.style, style);
		this.size = size;
	}

	public static class RPointConfigurator extends PlotElementRConfigurator {

		void checkPEtype(PlotElement pe) {
			if (!(pe instanceof Points)) {
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot Points");
			}
		}

		/**
		 * @param withData store the vectors as R variables (once) and refer to them by name
		 */
		@Override
		public String getCommand(PlotElement pe, boolean withData) {
			checkPEtype(pe);
			Points p = (Points) pe;
			if (p.getX().size() == 0) {
				return "";
			}
			// Shared by both command forms: colour(s), pch code and cex. The size is printed with
			// %s, so 1 becomes "1.0".
			String options = String.format(", col=%s, pch=%d, cex=%s", p.getCollapsedColorString(), p.style.pch.code, p.size);
			if (!withData) {
				return "points(" + Rsession.c(p.getX()) + ", " + Rsession.c(p.getY()) + options + ")";
			}
			String command = "";
			// Each vector is assigned to its R variable only once per configuration data. Later
			// elements sharing the vector only refer to the name.
			if (!p.config.data.isLoaded(p.ind_x)) {
				command += p.getXname() + "<-" + Rsession.c(p.getX()) + ";\n";
				// Marked only after the assignment text is added, so the first command that needs
				// the variable defines it.
				p.config.data.setLoaded(p.ind_x);
			}
			if (!p.config.data.isLoaded(p.ind_y)) {
				command += p.getYname() + "<-" + Rsession.c(p.getY()) + ";\n";
				p.config.data.setLoaded(p.ind_y);
			}
			return command + "points(" + p.getXname() + ", " + p.getYname() + options + ")";
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((Points) pe).getX(), log);
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((Points) pe).getY(), log);
		}

		@Override
		public void configureLegend(PlotElement pe, int i, HashMap<String, String[]> legend, int n) {
			checkPEtype(pe);
			Points p = (Points) pe;
			// The legend shows only the first colour, even when there is one colour per point.
			getSetting("col", "0", legend, n)[i] = RCOLOR.getRname(p.color.firstElement());
			// The legend symbol is the same pch as used in the plot.
			getSetting("pch", "-1", legend, n)[i] = "" + p.style.pch.code;
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 1;
		}
	}
}
