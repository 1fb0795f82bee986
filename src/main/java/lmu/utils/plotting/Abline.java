/*
 * Describes straight reference lines for R's abline: an intercept and a slope, plus vertical
 * positions v and horizontal positions h. The constructors store each value in the
 * PlotConfiguration under a derived name and keep only the returned indices, which the getters
 * read back. RAblineConfigurator builds the abline(...) command from those getters and adds legend
 * entries only when showInLegend is set.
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

public class Abline extends PlotElement implements LineObject {
	
	int width = 1;
	Line.STYLE style = Line.STYLE.CONTINUOUS;
	boolean showInLegend=false;
	
	/**
	 * Indices returned by addData; getV, getH, getIntercept and getSlope cast config's data at
	 * these positions.
	 */
	Integer ind_v,ind_h;
	Integer ind_intercept, ind_slope;
	
	/**
	 * Overrides for the data names. While these are null, each name is unique_name plus a suffix,
	 * so "fit" gives "fit.h", "fit.v", "fit.intercept" and "fit.slope".
	 */
	String unique_v_name=null;
	String unique_h_name=null;
	String unique_intercept_name = null;
	String unique_slope_name = null;
	
	public Abline(String unique_name, PlotConfiguration co, Double v, Double h, Double intercept, Double slope){
		super.setName(unique_name);
		super.setConfig(co);
		// Single values are wrapped in one-element vectors, so getV and getH return a vector
		// whichever constructor was used.
		Vector<Double> h_vec= new Vector<Double>();h_vec.add(h);
		Vector<Double> v_vec= new Vector<Double>();v_vec.add(v);
		
		ind_h = co.addData(h_vec, getHname());
		ind_v = co.addData(v_vec, getVname());
		ind_intercept = co.addData(intercept, getInterceptName());
		ind_slope = co.addData(slope, getSlopeName());
	}
	
	public Abline(String unique_name, PlotConfiguration co, Double v, Double h, Double intercept, Double slope, Color color, Line.STYLE s, Integer width, Boolean shownL){
		this(unique_name, co, v, h, intercept, slope);
		setParameter(color, s, width);
		showInLegend = setOptionalParameter(showInLegend, shownL);
	}
	
	public Abline(String unique_name, PlotConfiguration co, Vector<Double> v, Vector<Double> h, Double intercept, Double slope){
		super.setName(unique_name);
		super.setConfig(co);
		ind_h = co.addData(h, getHname());
		ind_v = co.addData(v, getVname());
		ind_intercept = co.addData(intercept, getInterceptName());
		ind_slope = co.addData(slope, getSlopeName());
	}
	
	public Abline(String unique_name, PlotConfiguration co, Vector<Double> v, Vector<Double> h, Double intercept, Double slope, Color color, Line.STYLE s, Integer width, Boolean shownL){
		this(unique_name, co, v, h, intercept, slope);
		setParameter(color, s, width);
		showInLegend = setOptionalParameter(showInLegend, shownL);
	}

	public void setLegendShowing(Boolean newShown) {
		showInLegend = newShown;
	}

	public boolean getLegendShowing() {
		return showInLegend;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Returns this so calls can be chained, as setStyle does.
	 */
	public LineObject setWidth(int w) {
		width = w;
		return this;
	}

	/**
	 * style and width go through setOptionalParameter with their current values as the first
	 * argument, and the casts restore the field types from its result.
	 */
	public void setParameter(Color color, Line.STYLE style, Integer width) {
		setColor(color);
		this.style = (Line.STYLE )setOptionalParameter(this.style, style);
		this.width = (Integer)setOptionalParameter(this.width, width);
	}

	/**
	 * Adds style and width to the superclass options, each naming its setter and getter methods by
	 * name.
	 */
	public HashMap<String, PlotElement.PlotOption> getOptions() {
		HashMap<String, PlotElement.PlotOption> options = new HashMap<String, PlotElement.PlotOption>();
		options.putAll(super.getOptions());
		options.put("style", new PlotElement.PlotOption("style", "setStyle", new ReflectedObject(null, "getStyle"), style.getClass()));
		options.put("width", new PlotElement.PlotOption("width", "setWidth", new ReflectedObject(null, "getWidth"), Integer.class));
		return options;
	}

	public static class RAblineConfigurator extends LineObject.RLineObjectConfigurator{

		/**
		 * A null intercept or slope is written as R's NULL, so the call can carry only v and h;
		 * firstElement has no effect here.
		 */
		public String getCommand(PlotElement pe, boolean firstElement) {
			checkPEtype(pe);
			Abline l = (Abline) pe;
			String plotting_optionlist = getOptions(l);
			String xlim = null,ylim = null;
			
			xlim=ylim=xlim;
			return String.format("abline(a=%s, b=%s, v=%s, h=%s, %s)",
					l.getIntercept()==null ? "NULL" : Rsession.getRdouble(l.getIntercept()),
					l.getSlope()==null ? "NULL" : Rsession.getRdouble(l.getSlope()),
					Rsession.c(l.getV()),
					Rsession.c(l.getH()),
					plotting_optionlist
					);
		}
		/**
		 * Any other element type raises a runtime exception through ExceptionManager.
		 */
		public void checkPEtype(PlotElement pe){
			if(!(pe instanceof Abline)){
				ExceptionManager.throwRuntimeException("wrong configurator for "+pe.getClass()+" can only plot Abline");
			}
		}
		
		/**
		 * This element reports no x range, and the y range below also returns null.
		 */
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean firstElement) {
			return null;
		}
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean firstElement) {
			return null;
		}
		/**
		 * Writes colour, width and line type into slot pi of the arrays from getSetting, whose
		 * defaults are "0", "-1" and "0". Only the first colour is used, and the style is mapped
		 * through style2lty.
		 */
		public void configureLegend(PlotElement pe, int pi, HashMap<String, String[]> plot0_map, int total_elements){
			Abline l = (Abline) pe;
			if (l.showInLegend){
				getSetting("col", "0", plot0_map, total_elements)[pi] = PlotElement.PlotElementRConfigurator.RCOLOR.getRname(l.color.firstElement());
				getSetting("lwd", "-1", plot0_map, total_elements)[pi] =""+l.getWidth();
				getSetting("lty", "0", plot0_map, total_elements)[pi]= (style2lty.get(l.getStyle()) +"");
			}
		}
		/**
		 * Agrees with addLegendName, giving one slot and one name per shown element so that pi
		 * indices and names line up.
		 */
		public int numberOfLegendElements(PlotElement pe) {
			if(((Abline)pe).getLegendShowing()){
				return 1;
			}else{
				return 0;
			}
		}
		public void addLegendName(PlotElement pe, Collection<String> plot0_toNames){
			if (((Abline)pe).getLegendShowing()){
				plot0_toNames.add(pe.getName());
			}
		}
	}
	
	public LineObject setStyle(Line.STYLE style){
		this.style = style;
		return this;
	}

	public Line.STYLE getStyle() {
		return style;
	}
	
	/**
	 * All four name getters work the same way: an override wins, otherwise a suffix is added to
	 * unique_name.
	 */
	public String getHname(){
		if (unique_h_name!=null){
			return unique_h_name;
		}else{
			return (unique_name+".h");
		}
	}
	
	public String getVname(){
		if (unique_v_name!=null){
			return unique_v_name;
		}else{
			return (unique_name+".v");
		}	
	}
	
	public String getInterceptName(){
		if (unique_intercept_name!= null){
			return unique_intercept_name;
		}else{
			return (unique_name + ".intercept");
		}
	}
	public String getSlopeName(){
		if (unique_slope_name!= null){
			return unique_slope_name;
		}else{
			return (unique_name + ".slope");
		}
	}
	
	/**
	 * Unchecked cast; the object stored at ind_v is the vector the constructor was given or built.
	 */
	public Vector<Double> getV(){
		return (Vector<Double>)config.getData(ind_v.intValue());
	}
	public Vector<Double> getH(){
		return (Vector<Double>)config.getData(ind_h.intValue());
	}
	
	public Double getIntercept(){
		return (Double)config.getData(ind_intercept.intValue());
	}
	public Double getSlope(){
		return (Double)config.getData(ind_slope.intValue());
	}

	/**
	 * Returns null, as getData and getDataWithCoordinates do.
	 */
	public Collection<Object> getDataAt(Shape coordinates) {
		return null;
	}

	public Collection<Object> getData() {
		return null;
	}

	public Collection<Tuple<Object>> getDataWithCoordinates() {
		return null;
	}
	
}
