package lmu.utils.plotting;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Rplot;
import lmu.utils.Rsession;

/**
 * small facade over Rplot: collect lines, points, density scatters and contours in one plot,
 * then render it to an image or a PNG file. One R session serves all plots of this creator; after
 * each rendering a fresh, empty plot is started.
 */
public class PlotCreator {

	Rsession session = new Rsession();
	Rplot.RPlotConfiguration config;
	Iterator<Color> colors;
	/**
	 * one Rplot draws all plots: Rplot.finalize destroys its session, so an Rplot dropped after
	 * each image would end the session of this creator
	 */
	Rplot rplot;

	public PlotCreator() {
		// Must run before the Rplot is created, because it builds the config the Rplot takes.
		newPlot();
		rplot = new Rplot(config, session);
	}

	void newPlot() {
		config = new Rplot.RPlotConfiguration();
		colors = ColorManager.getColorIterator();
	}

	/**
	 * a line through the points (x(item), y(item)), in a colour of its own
	 */
	public <A> Line line(String name, Collection<A> items, NumUtils.NumberGetter<A, ? extends Number> x,
			NumUtils.NumberGetter<A, ? extends Number> y) {
		Line l = Line.create(name, config, items, x, y);
		// Every line and scatter takes the next colour. Density scatters and contours take none.
		l.setColor(colors.next());
		return l;
	}

	/**
	 * points at (x(item), y(item)); the items are kept as the points' data
	 */
	public <A> Points scatter(String name, Collection<A> items, NumUtils.NumberGetter<A, ? extends Number> x,
			NumUtils.NumberGetter<A, ? extends Number> y) {
		// The items are mapped twice, once for x and once for y, so the collection must iterate in
		// the same order each time.
		Points p = new Points(name, config, ObjectGetter.map(items, a -> x.get(a)), ObjectGetter.map(items, a -> y.get(a)),
				new Vector<A>(items));
		p.setColor(colors.next());
		return p;
	}

	/**
	 * smoothed density of the points (x(item), y(item)) (R's smoothScatter)
	 */
	public <A> DensityScatter2 dens_scatter(String name, Collection<A> items, NumUtils.NumberGetter<A, ? extends Number> x,
			NumUtils.NumberGetter<A, ? extends Number> y) {
		return new DensityScatter2(name, config, ObjectGetter.map(items, a -> x.get(a)), ObjectGetter.map(items, a -> y.get(a)),
				new Vector<A>(items));
	}

	/**
	 * contour lines of the 2d kernel density of the points (x, y)
	 */
	public ContourPlot contourPlot(String name, Vector x, Vector y) {
		return new ContourPlot(name, config, x, y, null);
	}

	/**
	 * @param legendPos R legend position (e.g. "topright"), null for no legend
	 */
	public void setLabels(String xlab, String ylab, String legendPos) {
		config.setXlabel(xlab);
		config.setYlabel(ylab);
		if (legendPos != null) {
			config.configureLegend(legendPos);
		}
	}

	public void setTitle(String title) {
		config.setTitle(title);
	}

	/**
	 * draws the plot, then starts a new empty one
	 */
	public BufferedImage getImage() {
		// The image is read before cleanup deletes the plot file.
		Rplot plot = render();
		BufferedImage img = plot.getBufferedImage();
		cleanup(plot);
		return img;
	}

	/**
	 * draws the plot into a PNG file, then starts a new empty one
	 */
	public void writeImage(File out) {
		Rplot plot = render();
		plot.savePlotTo(out);
		cleanup(plot);
	}

	Rplot render() {
		// The shared Rplot is pointed at the current config, since newPlot replaces the config
		// after each rendering.
		rplot.config = config;
		rplot.plot(false);
		return rplot;
	}

	void cleanup(Rplot plot) {
		// Deletes the rendered file, then starts a fresh config and colour sequence.
		plot.getPlotFile().delete();
		newPlot();
	}

	/**
	 * Ends the R session; this creator cannot render afterwards.
	 */
	public void destroy() {
		rplot.destroy();
	}
}
