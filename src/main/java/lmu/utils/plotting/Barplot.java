package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.ColorManager;
import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;

/**
 * barplot to visualize counts of given values, takes a list of String or numbers and creates the
 * bar plots automatically
 */
public class Barplot extends PlotElement {
	/** identification number in data list */
	int ind_data;
	/** identification number in data list */
	int ind_matrix;
	/** names of all columns */
	public Vector<String> colnames = new Vector<String>();
	/** names of all rows */
	public Vector<String> rownames = new Vector<String>();
	/** names of the grouping entities */
	public Vector<String> groupNames = null;
	/** should the data be grouped by the first column (or row, default is columns) */
	boolean groupByFirst = true;
	/** defines the order in which the groups in the barplot are presented, default is null */
	int[] barOrder = null;
	/** should the different bars of a group be placed next to each other */
	boolean besides = false;
	/** should a density be used for shading of the bars */
	Integer density = null;
	/** plot axes and labels only if false */
	boolean noAxes = false;
	/** should the y-axis be logarithmized */
	private boolean logY = false;
	/** describes the rotation of the labels */
	PlotConfiguration.LABEL_ROTATION rot = PlotConfiguration.LABEL_ROTATION.PARALLEL_TO_AXIS;

	/** allow to set the width of the bars */
	Vector<Double> width = new Vector<Double>();

	/**
	 * @param name
	 * @param config
	 * @param data counts
	 */
	public Barplot(String name, PlotConfiguration config, Collection<? extends Pair<Pair<String, String>, ?>> data) {
		this(name, config, data, null);
	}

	public Barplot(String name, PlotConfiguration config, Collection<? extends Pair<Pair<String, String>, ?>> data, Object valueMap) {
		super.setName(name);
		super.setConfig(config);
		this.ind_matrix = this.config.addData(Rsession.convertTo2DArray(data, this.colnames, this.rownames, valueMap),
				this.getMatrixName());
		this.setParameter(null, null, null, null);
	}
	/**
	 * @param config
	 * @param values grouping values (strings or factors)
	 * @param colnames in case of grouping is applied, the grouped values are put into these groups
	 */
	public Barplot(String name, PlotConfiguration config, Vector values, Vector<String> colnames) {
		this(name, config, values, colnames, true);
	}
	
	public Barplot(String name, PlotConfiguration config, Vector values, Vector<String> colnames, boolean groupByFirst0){
		super.setName(name);
		super.setConfig(config);
		Object[][] matrix = new Object[values.size()][1];
		for (int i = 0; i < values.size(); i++) {
			matrix[i][0] = values.get(i);
		}
		
		this.ind_matrix = this.config.addData(matrix, this.getMatrixName());
		this.colnames = colnames;
		this.rownames.add("counts");
		this.setParameter(groupByFirst0, null, null, null);
	}

	public Barplot(String name, PlotConfiguration config,Object[][] matrix, Vector<String> colnames, Vector<String> rownames){
		super.setName(name);
		super.setConfig(config);
		this.ind_matrix = this.config.addData(matrix, this.getMatrixName());
		this.rownames = rownames;
		this.colnames = colnames;
		this.setParameter(null, null, null, null);
	}
	
	/**
	 * @param config
	 * @param data counts of the values
	 * @param groupByFirst set true if grouping is to be applied on elements of first row, false if grouping is applied on first column
	 * @param besides set true if bars are placed beside each other for one group, false if stacks of bars are used
	 * @param barOrder defined the order in which the grouped values are plotted
	 * @param color defines the color of the different bars if more then one are plotted
	 */
	public Barplot(String name, PlotConfiguration config, Collection<? extends Pair<Pair<String, String>, ?>> data, Boolean groupByFirst, Boolean besides, int[] barOrder, Boolean logY, Color... color) {
		this(name, config, data);
		this.setParameter(groupByFirst, besides, barOrder, logY, color);
	}

	/**
	 * creates a Barplot from the counts of the combinations of two factors
	 * @param config
	 * @param data data stored along with the plot
	 * @param factor1 first grouping values (strings or factors)
	 * @param factor2 second grouping values (strings or factors)
	 */
	public static Barplot createFromCategories(String name, PlotConfiguration config, Vector data, Vector factor1, Vector factor2) {
		HashMap<String,Integer> occurences = new HashMap<String,Integer>();
		// Assumes factor2 is at least as long as factor1; a shorter factor2 throws on get.
		for (int i = 0; i < factor1.size(); i++) {
			Object key1 = factor1.get(i);
			// Null or empty factor values are counted under "NA", so they form one group instead
			// of being dropped.
			if(key1 == null || key1.toString().equals("")){
				key1 = "NA";
			}
			Object key2 = factor2.get(i);
			if(key2 == null || key2.toString().equals("")){
				key2 = "NA";
			}
			// The two factor values are joined with "_AND_" into one key, so each distinct pair is
			// counted once; for example ("a","x") seen twice gives a count of 2.
			Integer toi = occurences.get(key1+"_AND_" + key2);
			if (toi == null) {
				toi = 0;
			}
			toi++;
			occurences.put(key1+"_AND_" + key2, toi);
		}
		Collection<Pair<Pair<String, String>, Object>> map2 = new Vector<Pair<Pair<String, String>, Object>>();
		for (String o : occurences.keySet()) {
			// Splits the combined key back into its two factor values; a value that itself
			// contains "_AND_" yields more than two parts, and only the first two are used.
			String[] o_split = o.split("_AND_");

			map2.add(new Pair<Pair<String, String>, Object>(new Pair<String,String>(o_split[0], o_split[1]), occurences.get(o)));
		}
		// This constructor already registers a matrix; the lines below register the data and a
		// second matrix and reset the parameters, so ind_matrix ends up pointing at the later
		// copy.
		Barplot p = new Barplot(name, config, map2);
		p.setName(name);
		p.setConfig(config);
		p.ind_data = p.config.addData(data, p.getDataName());
		p.ind_matrix = p.config.addData(Rsession.convertTo2DArray(map2, p.colnames, p.rownames), p.getMatrixName());
		p.setParameter(null, null, null, null);
		return p;
	}

	/**
	 * @param data data stored along with the plot
	 * @param groupByFirst set true if grouping is to be applied on elements of first row, false if grouping is applied on first column
	 * @param besides set true if bars are placed beside each other for one group, false if stacks of bars are used
	 * @param barOrder defined the order in which the grouped values are plotted
	 * @param color defines the color of the different bars if more then one are plotted
	 */
	public static Barplot createFromCategories(String name, PlotConfiguration config, Vector data, Vector factor1, Vector factor2, Boolean groupByFirst, Boolean besides, int[] barOrder, Boolean logY, Color... color) {
		Barplot p = Barplot.createFromCategories(name, config, data, factor1, factor2);
		p.setParameter(groupByFirst, besides, barOrder, logY, color);
		return p;
	}

	/**
	 * creates a Barplot from the counts of the values of one factor, missing values are counted as "NA"
	 */
	public static Barplot createFromCategories(String name, PlotConfiguration config, Vector data, Vector factor) {
		HashMap<String,Integer> occurences = new HashMap<String,Integer>();
		for (int i = 0; i < factor.size(); i++) {
			Object key = factor.get(i);
			// Only null maps to "NA" here; an empty string stays its own category, unlike the
			// two-factor version.
			String keyName = key == null ? "NA" : key.toString();
			Integer toi = occurences.get(keyName);
			if (toi == null) {
				toi = 0;
			}
			toi++;
			occurences.put(keyName, toi);
		}
		return createFromCategoryCounts(name, config, Pair.convert(occurences), data);
	}

	public static class BarPlotBuilder<A,B extends Number>{
		String name;
		PlotConfiguration config;
		Collection<A> items;
		MapGetter<A, String> namegetter;
		MapGetter<A, B> valuegetter;
		boolean groupbyfirst=true;
		Vector<Color> colors;
		Vector data;
		public BarPlotBuilder(String name, PlotConfiguration config, Collection<A> items,
				MapGetter<A, String> namegetter, MapGetter<A, B> valuegetter) {
			super();
			this.name=name;
			this.config = config;
			this.items = items;
			this.namegetter = namegetter;
			this.valuegetter = valuegetter;
		}
		
		public BarPlotBuilder<A,B> setGroupByFirst(boolean b){
			this.groupbyfirst=b;
			return this;
		}
		public BarPlotBuilder<A,B> setColors(Vector<Color> colors){
			this.colors=colors;
			return this;
		}
		public BarPlotBuilder<A,B> setData(Vector data){
			this.data=data;
			return this;
		}
		
		public Barplot compile(){
			Vector<Pair<String,B>> pairs=ObjectGetter.map(items, o-> Pair.create(namegetter.get(o), valuegetter.get(o)));
			Object[][] matrix = new Object[pairs.size()][1];
			Vector<String> colnames = new Vector<String>();
			Vector<String> rownames = new Vector<String>();
			rownames.add("");
			int i = 0;
			for(Pair<String,B> p: pairs){
				colnames.add(p.getFirst());
				matrix[i][0] = p.getSecond();
				i++;
			}
			
			Barplot p = new Barplot(name, config, matrix, colnames, rownames);
			p.setName(name);
			p.setConfig(config);
			if(data!=null){
				p.ind_data = p.config.addData(data, p.getDataName());
			}
			p.ind_matrix = p.config.addData(matrix, p.getMatrixName());
			p.setParameter(groupbyfirst, null, null, null, colors==null ? null : colors.toArray(new Color[0]));
			return p;
		}
	}
	
	public void setNoAxes(boolean noAxes) {
		this.noAxes = noAxes;
	}
	
	public static <A,B extends Number> BarPlotBuilder<A, B> createBuilder(String name, PlotConfiguration config, Collection<A> items,
			MapGetter<A, String> namegetter, MapGetter<A, B> valuegetter){
		return new BarPlotBuilder<A, B>(name, config, items, namegetter, valuegetter);
	}
	/**
	 * creates a Barplot for counts of given list of elements 
	 * @param name unique name of the plot
	 * @param config
	 * @param items elements for which the counts are obtained
	 * @param namegetter returns the name of an element
	 * @param valuegetter returns the count of an element
	 */

	public static <A,B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Collection<A> items, MapGetter<A, String> namegetter, MapGetter<A, B> valuegetter) {
		return createFromCategoryCounts(name, config, items, namegetter, valuegetter, true);
	}
	
	public static <A,B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Collection<A> items, MapGetter<A, String> namegetter, MapGetter<A, B> valuegetter, boolean groupByFirst) {
		return createFromCategoryCounts(name, config, ObjectGetter.map(items, o-> Pair.create(namegetter.get(o), valuegetter.get(o))), groupByFirst);
	}
	
	public static <B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Vector<Pair<String, B>> data) {
		return createFromCategoryCounts(name, config, data, null);
	}
	
	public static <B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Vector<Pair<String, B>> data, boolean groupByFirst) {
		return createFromCategoryCounts(name, config, data, null, groupByFirst);
	}
	
	public static <B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Vector<Pair<String, B>> data, Vector orderingvector) {
		return createFromCategoryCounts(name, config, data, orderingvector, true);
	}
	
	public static <B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Vector<Pair<String, B>> data, Vector orderingvector, boolean groupByFirst) {
		Object[][] matrix = new Object[data.size()][1];
		Vector<String> colnames = new Vector<String>();
		Vector<String> rownames = new Vector<String>();
		rownames.add("");
		int i = 0;
		for(Pair<String,B> p: data){
			colnames.add(p.getFirst());
			matrix[i][0] = p.getSecond();
			i++;
		}
		
		Barplot p = new Barplot(name, config, matrix, colnames, rownames);
		p.setName(name);
		p.setConfig(config);
		if(orderingvector!=null){
			p.ind_data = p.config.addData(orderingvector, p.getDataName());
		}
		p.ind_matrix = p.config.addData(matrix, p.getMatrixName());
		p.setParameter(groupByFirst, null, null, null);
		return p;
	}

	public static Barplot createFromCategories(String name, PlotConfiguration config, Vector data, Vector factor, Boolean groupByFirst, Boolean besides, int[] barOrder, Boolean logY, Color... color) {
		Barplot p = Barplot.createFromCategories(name, config, data, factor);
		p.setParameter(groupByFirst, besides, barOrder, logY, color);
		return p;
	}

	/**
	 * sets the optional paramaters of the barplot if not set to null
	 * @param groupByFirst
	 * @param besides
	 * @param barOrder
	 * @param color
	 */
	public void setParameter(Boolean groupByFirst, Boolean besides, int[] barOrder, Boolean logY, Color... color) {
		// Each optional argument only overrides the current field when it is not null.
		this.groupByFirst = (Boolean) this.setOptionalParameter(this.groupByFirst, groupByFirst);
		this.besides = (Boolean) this.setOptionalParameter(this.besides, besides);
		this.setLogY((Boolean) this.setOptionalParameter(this.isLogY(), logY));
		config.setAxes(null, null);
		// A null order is rebuilt from the matrix dimensions, so any earlier custom order is lost
		// on every call.
		if (barOrder == null) {
			this.initBarOrder();
		} else {
			this.barOrder = barOrder;
		}
		// An empty or null color list falls back to the default colors sized to the matrix.
		if (color != null && color.length != 0) {
			this.color.clear();
			for (Color c : color) {
				this.color.add(c);
			}
		} else {
			this.initColors();
		}
	}

	public String outputInfos() {
		StringBuffer s = new StringBuffer();
		Object[][] mat = this.getMatrix();
		// Reads mat[0], so an empty matrix throws here.
		s.append("barplot infos:\ndata dimensions: [" + mat.length + "][" + mat[0].length + "]\n");
		for (Object[] o : mat) {
			s.append(StringUtils.join(" ", o) + "\n");
		}
		s.append("barOrder: " + this.getBarOrderString() + "\n");
		s.append("besides: " + besides + "\n");
		s.append("groupByFirst: " + groupByFirst + "\n");
		return s.toString();
	}

	public Barplot setDensity(Integer value) {
		this.density = value;
		return this;
	}

	public Integer getDensity() {
		return density;
	}

	public void setGroupNames(Vector<String> groupNames) {
		this.groupNames = groupNames;
	}

	public void hideXLabels() {
		Vector<String> names = new Vector<String>();
		// One empty name per group hides the labels while keeping the count equal to the number of
		// bars drawn.
		for (int i = 0; i < this.barOrder.length; i++) {
			names.add("");
		}
		this.setGroupNames(names);
	}

	public Barplot autoAdjustBottomMargin(PlotConfiguration config) {
		// Only perpendicular labels widen the bottom margin, capped at 25 units with 5% padding
		// over the widest label.
		if (this.rot == PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS) {
			config.setBottomMargin(Math.min(25d,
					Rplot.RPlotConfiguration.getLabelWidthInMarginUnits(config, this.groupByFirst ? this.colnames : rownames) * 1.05d));
		}
		return this;
	}
	
	public void setWidth(double width) {
		this.width.clear();
		this.width.add(width);
	}

	public void setWidth(Vector<Double> width) {
		this.width.clear();
		this.width.addAll(width);
	}
	
	public Vector<Double> getWidth() {
		return width;
	}
	
	public Barplot setLabelRotation(PlotConfiguration.LABEL_ROTATION rot) {
		this.rot = rot;
		return this;
	}

	public PlotConfiguration.LABEL_ROTATION getLabelRotation() {
		return rot;
	}

	/**
	 * returns the possible options to be set
	 * 
	 * @return
	 */
	@Override
	public HashMap<String, PlotOption> getOptions() {
		HashMap<String, PlotOption> items = new HashMap<String, PlotOption>();
		items.put("group by first", new PlotOption("group by first", "setGroupByFirst", new ReflectedObject(null, "isGroupByFirst"), Boolean.class));
		items.put("besides", new PlotOption("besides", "setBesides", new ReflectedObject(null, "isBesides"), Boolean.class));
		items.put("bar order", new PlotOption("bar order", "setBarOrder", new ReflectedObject(null, "getBarOrderString"), String.class));
		return items;
	}

	private void initBarOrder() {
		if (this.groupByFirst) {
			// With grouping by first, the order covers the matrix rows, as 1-based R indices; for
			// 3 rows barOrder is {1, 2, 3}.
			this.barOrder = new int[this.getMatrix().length];
			for (int i = 0; i < barOrder.length; i++) {
				this.barOrder[i] = i + 1;
			}
		} else {
			// Otherwise the order covers the columns of the first row, so the matrix must have at
			// least one row.
			this.barOrder = new int[this.getMatrix()[0].length];
			for (int i = 0; i < barOrder.length; i++) {
				this.barOrder[i] = i + 1;
			}
		}
	}

	private void initColors() {
		this.color = new Vector<Color>();
		Iterator<Color> it = ColorManager.getColorIterator();
		// One color per bar within a group: columns when grouping by first, rows otherwise, drawn
		// in order from the shared color iterator.
		int length = this.groupByFirst ? this.getMatrix()[0].length : this.getMatrix().length;
		for (int i = 0; i < length; i++) {
			this.color.add(it.next());
		}
	}

	public void setBarOrder(String order) {
		// Parses a comma separated list with optional spaces, so "2, 1,3" gives {2, 1, 3}; a
		// non-number throws NumberFormatException.
		String[] elements = order.split(" *, *");
		this.barOrder = new int[elements.length];
		for (int i = 0; i < elements.length; i++) {
			this.barOrder[i] = Integer.parseInt(elements[i]);
		}
	}

	public String getBarOrderString() {
		return StringUtils.join(", ", this.barOrder);
	}

	public boolean isGroupByFirst() {
		return this.groupByFirst;
	}

	public Barplot setGroupByFirst(Boolean groupByFirst) {
		if (groupByFirst != null) {
			this.groupByFirst = groupByFirst;
			// Changing the grouping direction resets barOrder, since the number of groups follows
			// the other matrix dimension.
			this.initBarOrder();
		}
		return this;
	}

	public int[] getBarOrder() {
		return this.barOrder;
	}

	public void setBarOrder(int[] barOrder) {
		this.barOrder = barOrder;
	}

	public boolean isBesides() {
		return this.besides;
	}

	public Barplot setBesides(Boolean besides) {
		if (besides != null) {
			this.besides = besides;
			// Setting besides also resets barOrder to the default order.
			this.initBarOrder();
		}
		return this;
	}

	public Vector<Color> getColors() {
		return this.color;
	}

	public void setColors(Vector<Color> color) {
		this.color = color;
	}

	public void setColors(Color... color) {
		this.color = new Vector<Color>();
		for (Color c : color) {
			this.color.add(c);
		}
	}

	public String getMatrixName() {
		return this.unique_name + ".matrix";
	}

	public String getDataName() {
		return this.unique_name + ".data";
	}

	public Object[][] getMatrix() {
		return (Object[][]) this.config.getData(this.ind_matrix);
	}

	public void setMatrix(Object[][] matrix) {
		this.config.setData(matrix, this.ind_matrix);
	}

	@Override
	public Vector getData() {
		return (Vector) this.config.getData(this.ind_data);
	}
	
	@Override
	public Collection<Tuple<Object>> getDataWithCoordinates() {
		Vector<Tuple<Object>> output = new Vector<Tuple<Object>>();
		Vector data = getData();
		Object[][] matrix = getMatrix();
		for (int i=0; i<matrix.length; i++) {
			// Without stored data every row is labeled "null"; with data, it must have at least as
			// many entries as the matrix has rows.
			Object name = data==null?"null":data.get(i);
			// Each tuple holds the row label followed by the row values, so its length is one more
			// than the column count.
			Tuple<Object> group = new Tuple<Object>(matrix[0].length+1);
			group.set(0, name);
			for (int j=0; j<matrix[i].length; j++) {
				group.set(j+1, matrix[i][j]);
			}
			output.add(group);
		}
		return output;
	}

	public void setData(Vector data) {
		this.config.setData(data, this.ind_data);
	}

	@Override
	public Collection<Object> getDataAt(Shape mouseEventShape) {
		ExceptionManager.throwRuntimeException("not yet implemented");
		return null;
	}

	public boolean isLogY() {
		return logY;
	}

	public Barplot setLogY(boolean logY) {
		this.logY = logY;
		return this;
	}

	/** configurator for the R backend */
	public static class RBarplotConfigurator extends PlotElementRConfigurator {
		@Override
		public String getCommand(PlotElement element, boolean keep) {
			File rhistogramplot = Rplot.getConfigParam("barplot");
			this.checkPlotElement(element);
			Barplot plot = (Barplot) element;
			String command = "source(\"" + Rsession.wescape(rhistogramplot.getAbsolutePath()) + "\");\n";
			String d = "";
			String dname = plot.getMatrixName();
			// The data frame is assigned in R only once while saved is true; a later call with
			// keep=false clears the flag so the next command sends the matrix again.
			if (!plot.saved) {
				d = Rsession.getAssignDataFrameCommand(dname, plot.getMatrix(), 
						plot.colnames.toArray(new String[plot.colnames.size()]),
						plot.rownames.toArray(new String[plot.rownames.size()]));
				plot.saved = true;
			}
			String matrix = "as.matrix(" + dname + ")";
			// When grouping is not by the first column, the matrix is transposed, so rows become
			// the grouped bars and barOrder then indexes the original rows.
			if (!plot.groupByFirst) {
				matrix = "t(" + matrix + ")";
			}
			// Picks columns of the plotted matrix by the 1-based indices in barOrder, so barOrder
			// must hold R column numbers within range for the matrix after the optional transpose.
			String ordered = matrix + "[," + Rsession.c(CollectionIterator.getIterator(plot.barOrder)) + "]";
			command += d + "barplot(" + ordered + ", ";
			String color = element.getCollapsedColorString();
			String names = "";
			if (plot.groupNames != null) {
				names = ", names= " + Rsession.cString(plot.groupNames);
			}
			String width = "";
			if (plot.width.size() > 0) {

				width = ", barwidth=" + Rsession.c(plot.width);
			}
			if(plot.isLogY()){
				command+="log=T, ";
			}
			if (plot.getDensity() != null) {
				command += " density=" + plot.density + ", ";
			}
			
			Pair<Double, Double> ylim = this.getYplotRange(plot, plot.isLogY());
			command += "col=" + color.toString() + ", beside=" + Rsession.getRbool(plot.besides) + ", noAxes=" + Rsession.getRbool(plot.noAxes) + names + width + ", las="+plot.getLabelRotation().getId()+",ylim=c("+ylim.getFirst()+","+ylim.getSecond()+"), add=T);\n";
			if (!keep) {
				command += "rm(" + dname + ")\n";
				plot.saved = false;
			}
			LogConfig.getLogger().debug("plot command: " + command);
			return command;
		}

		/**
		 * checks if the given plotelement is a barplot only
		 * 
		 * @param element
		 */
		public void checkPlotElement(PlotElement element) {
			if (!(element instanceof Barplot)) {
				ExceptionManager.throwRuntimeException("wrong configurator for " + element.getClass() + " can only plot Barplot");
			}
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement element, boolean logScale) {
			this.checkPlotElement(element);
			Barplot bp = (Barplot) element;
			// The gap between bars is 20% of the bar width: 0.2 by default, 20% of the summed
			// widths beside each other, or of the mean width when stacked.
			double space = (bp.width.size() == 0) ? 0.2d : (bp.isBesides() ? NumUtils.sum(bp.getWidth())*0.2d : NumUtils.mean(bp.getWidth())*0.2d);
			Pair<Double, Double> ret;
			if (bp.besides) {
				int groups = bp.barOrder.length;
				double widthmax = 0d;
				if (bp.getWidth().size() > 0) {
					for(int g : bp.barOrder){
						widthmax+=bp.getWidth().get((g-1) % bp.getWidth().size());
					}
				}
				widthmax = bp.getWidth().size() == 0 ? (1d - space) : (widthmax);
				// For 3 groups with default width the range is 0.5 to (0.8 + 0.2) * 3 + 0.5 = 3.5.
				ret = new Pair<Double, Double>(0.5d, ((widthmax+space)*groups)+0.5d);
			} else {
				// Stacked bars take 1.2 units per group, so 3 groups span 0.2 to 3.6.
				double groups = bp.barOrder.length*1.2d;
				ret = new Pair<Double, Double>(0.2d, groups);
			}
			return ret;
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement element, boolean logScale) {
			this.checkPlotElement(element);
			double max;
			double min;
			Barplot p = ((Barplot) element);
			if (p.besides) {
				max = p.groupByFirst ? getMax(p.getMatrix(), null, p.barOrder) : getMax(p.getMatrix(), p.barOrder, null);
				if (logScale || p.isLogY()) {
					min = p.groupByFirst ? getMin(p.getMatrix(), null, p.barOrder, true) : getMin(p.getMatrix(), p.barOrder, null, true);
					// On a log scale the lower limit is 1 when all values are at least 1,
					// otherwise half of the smallest value, keeping the limit above zero.
					return new Pair<Double, Double>(min >= 1 ? 1d : (min*0.5d), max);
				}
				return new Pair<Double, Double>(0d, max);
			} else {
				// Stacked bars reach the sum of their group, so the range comes from column or row
				// sums over the ordered bars.
				double[] sums = p.groupByFirst ? getColSums(p.getMatrix(), p.barOrder) : getRowSums(p.getMatrix(), p.barOrder);
				min = Double.POSITIVE_INFINITY;
				max = Double.NEGATIVE_INFINITY;
				for (double sum : sums) {
					if (sum > max) {
						max = sum;
					}
					if (sum < min && sum > 0) {
						min = sum;
					}
				}
				if (logScale) {
						// As beside: 1 when all positive sums are at least 1, else half the smallest one.
						return new Pair<Double, Double>(min >= 1 ? 1d : (min*0.5d), max);
				}
				return new Pair<Double, Double>(0d, max);
			}
		}

		@Override
		public void configureLegend(PlotElement element, int start, HashMap<String, String[]> parametersAsArrays, int start2) {
			this.checkPlotElement(element);
			Barplot plot = (Barplot) element;
			String[] col = this.getSetting("col", "0", parametersAsArrays, start2);
			String[] pt = this.getSetting("pt.bg", "0", parametersAsArrays, start2);
			String[] pchs = this.getSetting("pch", "-1", parametersAsArrays, start2);
			// Each legend entry is a filled square (pch 22) with a black border and the bar color
			// as fill, written from the start offset.
			for (int i = 0; i < this.numberOfLegendElements(plot); i++) {
				col[start + i] = "1";
				pt[start + i] = RCOLOR.getRname(plot.color.get(i));
				pchs[start + i] = "22";
			}
		}

		@Override
		public int numberOfLegendElements(PlotElement element) {
			this.checkPlotElement(element);
			return ((Barplot) element).color.size();
		}

		@Override
		public void addLegendName(PlotElement element, Collection<String> names) {
			this.checkPlotElement(element);
			Barplot b = (Barplot) element;
			// Legend names are the bar names within a group: column names when grouping by rows,
			// row names otherwise.
			if (!b.groupByFirst) {
				for (int i = 0; i < b.colnames.size(); i++) {
					names.add(b.colnames.get(i));
				}
			} else {
				for (int i = 0; i < b.rownames.size(); i++) {
					names.add(b.rownames.get(i));
				}
			}
		}

		public static void main(String[] args) {
			PlotConfiguration config = new Rplot.RPlotConfiguration();
			Barplot b = new Barplot("barplot", config, null);
			b.setBesides(true).setGroupByFirst(false);
		}
	}
}
