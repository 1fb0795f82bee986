/*
 * Defines a plot element made of separate straight segments, each running from (x1, y1) to (x2,
 * y2), with the same color, style and width settings as a line. Construction stores the data and
 * the four coordinate vectors in the configuration's shared data store and keeps only their
 * indices, so every getter reads back through that store. The nested configurator turns the
 * element into an R segments() call, either with inline vectors or with named variables assigned
 * once. It also merges start and end coordinates into axis ranges.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rsession;
import lmu.utils.Tuple;

public class LineSegments extends PlotElement implements LineObject {
	/**
	 * These are slot indices in the shared data store; they are the slots checked and marked as
	 * loaded when R commands are built.
	 */
	int ind_x1;
	int ind_y1;
	int ind_x2;
	int ind_y2;
	/**
	 * When set, these replace the default variable names derived from unique_name.
	 */
	String unique_x1_name=null;
	String unique_y1_name=null;
	String unique_x2_name=null;
	String unique_y2_name=null;
	int ind_data;
	Line.STYLE style = Line.STYLE.CONTINUOUS;
	int width = 1;
	
	
	public LineSegments(
			String name, PlotConfiguration config, Vector data,
			Vector xs1, Vector xs2, Vector ys1, Vector ys2) {
		// Name and configuration are set first. The vectors are then added in the order data, x1,
		// x2, y1, y2, each under the name its getter builds.
		super.setName(name);
		super.setConfig(config);
		this.ind_data = config.data.addData(data,getDataName());
		this.ind_x1 = config.data.addData(xs1,getX1name());
		this.ind_x2 = config.data.addData(xs2,getX2name());
		this.ind_y1 = config.data.addData(ys1,getY1name());
		this.ind_y2 = config.data.addData(ys2,getY2name());
	}
	
	public LineSegments(
			String name, PlotConfiguration config, Vector data,
			Vector xs1, Vector xs2, Vector ys1, Vector ys2, 
			Color color, Line.STYLE style, Integer width) {
		this(name,config,data,xs1,xs2,ys1,ys2);
		setParameter(color, style, width);
	}
	
	public void setParameter(Color color, Line.STYLE style, Integer width) {
		setColor(color);
		this.style = setOptionalParameter(this.style, style);
		this.width = setOptionalParameter(this.width, width);
	}
	@Override
	public HashMap<String, PlotOption> getOptions () {
		HashMap<String,PlotOption> R = new HashMap<String,PlotOption>();
		
		R.putAll(super.getOptions());
		
		R.put("style", new PlotOption(
				"style", "setStyle", 
				new ReflectedObject(null,"getStyle"), 
				style.getClass()));
		
		R.put("width", new PlotOption(
				"width", "setWidth", 
				new ReflectedObject(null,"getWidth"), 
				Integer.class));
		
		return R;
	}
	
	/**
	 * For a unique_name of seg the defaults are seg.x1, seg.y1, seg.x2, seg.y2 and seg.data.
	 */
	public String getX1name() {
		if(unique_x1_name != null) return unique_x1_name;
		return unique_name+".x1";
	}
	public String getY1name() {
		if(unique_y1_name != null) return unique_y1_name;
		return unique_name+".y1";
	}
	public String getX2name() {
		if(unique_x2_name != null) return unique_x2_name;
		return unique_name+".x2";
	}
	public String getY2name() {
		if(unique_y2_name != null) return unique_y2_name;
		return unique_name+".y2";
	}
	
	public String getDataName() {
		return unique_name+".data";
	}
	
	
	@Override
	public Line.STYLE getStyle() {
		return style;
	}
	@Override
	public LineObject setStyle(Line.STYLE style) {
		this.style = style;
		return this;
	}
	@Override
	public int getWidth() {
		return width;
	}
	@Override
	public LineObject setWidth(int width) {
		this.width = width;
		return this;
	}

	@Override
	public Vector<Color> getColor() {return color;}


	@Override
	public Collection<Object> getDataAt(Shape shape) {
		return null;
	}
	
	@Override
	public Collection<Object> getData(){
		return (Collection) config.data.getData(ind_data);
	}
	
	/**
	 * Each coordinate getter casts the stored slot to a Vector without a check, so the slot must
	 * still hold the vector given at construction.
	 */
	public Vector<Double> getX1(){
		return (Vector) config.data.getData(ind_x1);
	}
	public Vector<Double> getX2(){
		return (Vector) config.data.getData(ind_x2);
	}
	public Vector<Double> getY1(){
		return (Vector) config.data.getData(ind_y1);
	}
	public Vector<Double> getY2(){
		return (Vector) config.data.getData(ind_y2);
	}
	
	/**
	 * Each tuple is ordered data, x1, x2, y1, y2. The count follows x1, so the other vectors, and
	 * any data vector, must be at least that long.
	 */
	@Override
	public Collection<Tuple<Object>> getDataWithCoordinates(){
		Vector<Tuple<Object>> R = new Vector<Tuple<Object>>();
		Vector<Object> data = (Vector<Object>) getData();
		Vector<Double> x1 = getX1();
		Vector<Double> y1 = getY1();
		Vector<Double> x2 = getX2();
		Vector<Double> y2 = getY2();
		for(int i = 0; i<x1.size(); i++){
			// When no data vector was stored, each tuple gets the string null as its data object.
			Object o = data==null?"null":data.get(i);
			R.add(new Tuple<Object>(o,x1.get(i),x2.get(i),y1.get(i),y2.get(i)));
		}
		
		return R;
	}

	public static class RLineSegmentsConfigurator extends
	RLineObjectConfigurator{

		@Override
		public String getCommand(PlotElement pe, boolean withData) {
			checkPEtype(pe);
			LineSegments lineSegments = (LineSegments) pe;
			String options = getOptions(lineSegments);
			
			// Unlike Line, there is no empty-coordinates check. The inline form passes x1, y1, x2,
			// y2 in that order, matching the start and end arguments of R's segments.
			if(withData == false){
				return "segments("
						+Rsession.c(lineSegments.getX1()) + ","
						+Rsession.c(lineSegments.getY1())+ ","
						+Rsession.c(lineSegments.getX2()) + ","
						+Rsession.c(lineSegments.getY2())
						+ " " + options
						+")";
			}

			//with data, store data vectors in variables and use those in the 
			//command

			String command = "";
			// A vector is assigned only while this element is unsaved and its shared slot is not
			// yet loaded, so coordinates shared with other elements are written once.
			if (lineSegments.saved == false) {
				
				if (lineSegments.config.data.isLoaded(lineSegments.ind_x1)==false) {
					command += lineSegments.getX1name()+"<-"+Rsession.c(lineSegments.getX1())+";\n";
					lineSegments.config.data.setLoaded(lineSegments.ind_x1);
				}
				if (lineSegments.config.data.isLoaded(lineSegments.ind_x2)==false) {
					command += lineSegments.getX2name()+"<-"+Rsession.c(lineSegments.getX2())+";\n";
					lineSegments.config.data.setLoaded(lineSegments.ind_x2);
				}
				if (lineSegments.config.data.isLoaded(lineSegments.ind_y1)==false) {
					command += lineSegments.getY1name()+"<-"+Rsession.c(lineSegments.getY1())+";";
					lineSegments.config.data.setLoaded(lineSegments.ind_y1);
				}
				if (lineSegments.config.data.isLoaded(lineSegments.ind_y2)==false) {
					command += lineSegments.getY2name()+"<-"+Rsession.c(lineSegments.getY2())+";";
					lineSegments.config.data.setLoaded(lineSegments.ind_y2);
				}
				lineSegments.saved=true;
			}
			// The options fragment brings its own leading comma, and the trailing semicolon lets
			// further commands follow on the same line.
			command += String.format(
					"segments(%s, %s, %s, %s %s);", 
					lineSegments.getX1name(),lineSegments.getY1name(),
					lineSegments.getX2name(),lineSegments.getY2name(), 
					options);

			return command;
		}

		@Override
		public Pair<Double, Double> getXplotRange(
				PlotElement pe, boolean usedata) {
			checkPEtype(pe);
			LineSegments lineSeg = (LineSegments) pe;
			// The result is x1range after Pair.updateLimits has been called with x2range, so start
			// and end coordinates both count; the y range below works the same way.
			Pair<Double,Double> x1range = getMinAndMax(lineSeg.getX1(), usedata);
			Pair<Double,Double> x2range = getMinAndMax(lineSeg.getX2(), usedata);
			
			Pair.updateLimits(x1range, x2range);
			return x1range;
		}

		/**
		 * Only LineSegments passes, which matches the cast in each caller.
		 */
		public void checkPEtype(PlotElement pe) {
			if(!(pe instanceof LineSegments)){
				ExceptionManager.throwRuntimeException("wrong configurator for "
						+pe.getClass()+" can only plot LineSegments");
			}
		}

		@Override
		public Pair<Double, Double> getYplotRange(
				PlotElement pe, boolean usedata) {
			checkPEtype(pe);
			LineSegments lineSegments = (LineSegments) pe;
			Pair<Double,Double> y1range = getMinAndMax(lineSegments.getY1(), usedata);
			Pair<Double,Double> y2range = getMinAndMax(lineSegments.getY2(), usedata);
			
			Pair.updateLimits(y1range, y2range);
			return y1range;
		}

	}

}
