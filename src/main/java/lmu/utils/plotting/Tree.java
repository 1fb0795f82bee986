package lmu.utils.plotting;

import java.awt.Shape;
import java.util.Collection;
import java.util.HashMap;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.Rsession;
import lmu.utils.Tuple;

/**
 * a tree given in newick format, drawn as a complete plot of its own with the R package ape
 */
public class Tree extends PlotElement {

	String newick;

	public Tree(String name, PlotConfiguration config, String newick) {
		super.setName(name);
		super.setConfig(config);
		this.newick = newick;
	}

	public String getNewick() {
		return newick;
	}

	/**
	 * Trees carry no data and return null, not empty collections; callers must check.
	 */
	@Override
	public Collection<Object> getDataAt(Shape bounds) {
		return null;
	}

	@Override
	public Collection<Object> getData() {
		return null;
	}

	@Override
	public Collection<Tuple<Object>> getDataWithCoordinates() {
		return null;
	}

	public static class RTreeConfigurator extends PlotElementRConfigurator {

		/**
		 * plot.phylo starts a plot of its own (the next panel with par(mfrow=..)); labels are
		 * scaled by the configuration's scale
		 */
		@Override
		public String getCommand(PlotElement pe, boolean force) {
			if (!(pe instanceof Tree)) {
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot Tree");
			}
			Tree t = (Tree) pe;
			// ape is loaded on every command. The newick text goes through Rsession.quote, so it
			// is embedded as an R string.
			return "library(ape);\nplot(read.tree(text=" + Rsession.quote(t.newick) + "), cex=" + t.config.getScale() + ");\n";
		}

		/**
		 * Null ranges: the tree adds nothing to shared axis ranges.
		 */
		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean recalc) {
			return null;
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean recalc) {
			return null;
		}

		@Override
		public void configureLegend(PlotElement pe, int off, HashMap<String, String[]> conf, int total_legend_entries) {
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 0;
		}

		@Override
		public void addLegendName(PlotElement pe, Collection<String> names) {
		}
	}
}
