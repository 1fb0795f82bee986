/*
 * Defines a plot element for a polyline through paired x and y coordinates, and the configurator
 * that turns it into R drawing commands. Constructors hand the data and coordinates, in one of
 * several shapes, to the parent class, and the longer variants then apply color, style and width.
 * The nested configurator reads those settings and emits either a self-contained lines() call or
 * one that first assigns the coordinate vectors to R variables. It also reports axis ranges from
 * the coordinates. Static factories convert numeric inputs to Double vectors before building a
 * Line.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rsession;

public class Line extends CoordinatePlotElement implements LineObject{

	/**
	 * Defaults kept until a constructor or setter replaces them; width ends up as the lwd value in
	 * R commands.
	 */
	STYLE style = STYLE.CONTINUOUS;
	int width = 1;
	
	public Line(
			String name, PlotConfiguration config, Vector data,
			Vector xs, Vector ys ) {
		super(name,config,data,xs,ys);
	}

	/**
	 * Each constructor pair follows one pattern: the short form only hands data and coordinates to
	 * the parent, and the long form runs it and then setParameter, so coordinates are registered
	 * before appearance is set.
	 */
	public Line(
			String name, PlotConfiguration config, Vector data, Vector xs,
			Vector ys, Color color, STYLE style, Integer width) {
		this(name,config,data,xs,ys);
		setParameter(color, style, width);
	}
	
	public Line(
			String name, PlotConfiguration config, Iterator data, Iterator xs,
			Iterator ys ) {
		super(name,config,data,xs,ys);
	}

	public Line(
			String name, PlotConfiguration config, Iterator data, Iterator xs,
			Iterator ys, Color color, STYLE style, Integer width) {
		this(name,config,data,xs,ys);
		setParameter(color, style, width);
	}

	public Line(
			String name, PlotConfiguration config, Object[] data, 
			double[] xs, double[]ys ) {
		super(name,config,data,xs,ys);
	}

	public Line(
			String name, PlotConfiguration config, Object[] data,  double[] xs,
			double[]ys, Color color, STYLE style, Integer width) {
		this(name,config,data,xs,ys);
		setParameter(color, style, width);
	}
	
	public Line(
			String name, PlotConfiguration config, Collection data, 
			ReflectedObject xs, ReflectedObject ys) {
		super(name,config,data,xs,ys);
	}

	public Line(
			String name, PlotConfiguration config, Collection data,  
			ReflectedObject xs, ReflectedObject ys, Color color, STYLE style, 
			Integer width) {
		this(name,config,data,xs,ys);
		setParameter(color, style, width);
	}

	public Line(
			String name, PlotConfiguration config, String data,  
			String xs, String ys) {
		super(name,config, data, xs, ys);
	}
	public Line(
			String name, PlotConfiguration config, String data,  
			String xs, String ys, Color color, STYLE style, Integer width) {
		this(name,config, data, xs, ys);
		setParameter(color, style, width);
	}
	
	
	/**
	 * Passes the current style and width alongside the requested ones to setOptionalParameter and
	 * stores what it returns.
	 */
	public void setParameter(Color color, STYLE style, Integer width) {
		setColor(color);
		this.style = setOptionalParameter(this.style, style);
		this.width = setOptionalParameter(this.width, width);
	}

	public void setParameter(
			Vector<Color> color, STYLE style, Integer width) {
		setColor(color);
		this.style = setOptionalParameter(this.style, style);
		this.width = setOptionalParameter(this.width, width);
	}

	/**
	 * Extends the parent's option table with style and width entries, each giving a setter name, a
	 * reflected getter and the value type. Entries from the parent under the same keys are
	 * replaced. Style must be non-null here because its class is read from the current value.
	 */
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
	
	@Override
	public STYLE getStyle() {
		return style;
	}
	@Override
	public LineObject setStyle(STYLE style) {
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
	
	public enum STYLE {
		CONTINUOUS,
		DASHED,
		POINTS, DASHANDPOINTS, LONGDASHES, LONGDASHANDPOINTS
	}
	
	
	public static class RLineConfigurator extends 
	LineObject.RLineObjectConfigurator{

		@Override
		public String getCommand(PlotElement pe, boolean withData) {
			checkPEtype(pe);
			Line line = (Line) pe;
			String options = getOptions(line);
			
			// Options are formatted before this check, so color, style and width must be readable
			// even when an empty line yields an empty command.
			if(line.getX().size() == 0){
				return "";
			}
			
			// Without data the coordinates are written inline; a dashed width-2 line gives
			// lines(c(...), c(...), col=..., lty=2, lwd=2), with the vector text coming from
			// Rsession.c.
			if(withData == false){
				return "lines("
				+Rsession.c(line.getX()) + ", "
				+Rsession.c(line.getY())
				+ options
				+")";
			}
			
			//with data, store data vectors in variables and use those in the 
			//command
			
			String command = "";
			// The saved flag limits assignment to once per element, and a slot already marked
			// loaded in the shared data store is skipped, so elements sharing a vector emit one
			// assignment.
			if (line.saved == false) {
				if (line.config.data.isLoaded(line.ind_x)==false) {
					command += line.getXname()+"<-"+Rsession.c(line.getX())
					+";\n";
					line.config.data.setLoaded(line.ind_x);
				}
				if (line.config.data.isLoaded(line.ind_y)==false) {
					command += line.getYname()+"<-"+Rsession.c(line.getY())+";";
					line.config.data.setLoaded(line.ind_y);
				}
				line.saved=true;
			}
			// The y assignment ends in a semicolon with no newline, so lines( follows it on the
			// same R line.
			command += "lines(";
			command += line.getXname()+", "+
			line.getYname()
			+ options
			+")";
			
			
			return command;
		}

		@Override
		public Pair<Double, Double> getXplotRange(
				PlotElement pe, boolean usedata) {
			checkPEtype(pe);
			Line line=(Line) pe;
			return getMinAndMax(line.getX(), usedata);
		}

		public void checkPEtype(PlotElement pe) {
			if(!(pe instanceof LineObject)){
				ExceptionManager.throwRuntimeException("wrong configurator for "
						+pe.getClass()+" can only plot Line");
			}
		}

		@Override
		public Pair<Double, Double> getYplotRange(
				PlotElement pe, boolean usedata) {
			checkPEtype(pe);
			Line line=(Line) pe;
			return getMinAndMax(line.getY(), usedata);
		}
		
	}

	/**
	 * Builds a Line with no data objects, converting each x and y number to Double through
	 * doubleValue.
	 */
	public static 
	<A extends Number, B extends Number> 
	Line create(
			String name, PlotConfiguration config, Vector<A> xs,
			Vector<B> ys) {
		return new Line(name,config,null,
				ObjectGetter.map(
						xs, 
						new NumUtils.NumberGetter<A,Double>() {
							@Override
							public Double get(A o) {
								return o.doubleValue();
							}}),
				ObjectGetter.map(
						ys, 
						new NumUtils.NumberGetter<B,Double>() {
							@Override
							public Double get(B o) {
								return o.doubleValue();
							}}));
		
	}
	
	/**
	 * Reads x and y from every collection element through the given getters, so both vectors share
	 * the collection's length and iteration order; a getter returning null fails at doubleValue.
	 */
	public static 
	<A extends Number, B extends Number, C> 
	Line create(
			String name, PlotConfiguration config, Collection<C> C,
			NumUtils.NumberGetter<C, A> xs,
			NumUtils.NumberGetter<C, B> ys) {
		return new Line(name,config,null,
				ObjectGetter.map(
						C, 
						new NumUtils.NumberGetter<C,Double>() {
							@Override
							public Double get(C o) {
								return xs.get(o).doubleValue();
							}}),
				ObjectGetter.map(
						C, 
						new NumUtils.NumberGetter<C,Double>() {
							@Override
							public Double get(C o) {
								return ys.get(o).doubleValue();
							}}));
		
	}
}
