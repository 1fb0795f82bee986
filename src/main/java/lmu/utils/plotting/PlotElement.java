package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rsession;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.Tuple;

public abstract class PlotElement {
	PlotConfiguration config;
	String unique_name;
	
	Vector<Color> color = new Vector<Color>();
	String color_string=null;
	boolean ignore_for_legend=false;
	String name=null;
	boolean saved=false;
	public void setName(String s){
		if(s!=null) 
			name=s;
		else name=this.getClass().getName();
	}
	public String getName(){return name;}
	
	
	public void setColorString(String c){
		color_string=c;
	}
	
	public boolean showInLegend(){
		return !ignore_for_legend;
	}
	
	public void setIgnoreForLegend(boolean b){
		ignore_for_legend=b;
	}
	
	
	public void setConfig(PlotConfiguration c){
		config=c;
		config.addPlotElement(PlotElement.this);
		// Spaces are replaced because the name becomes part of an R identifier. name must already
		// be set, or this line throws.
		String mapped_name=name.replace(" ", "_");
		//prevent dvices name collision in R
		if(c.isNameUnique("un"+mapped_name)){
			// The "un" prefix keeps the identifier from starting with a digit. A taken name falls
			// back to the hash code so each element still gets a distinct device name.
			unique_name="un"+mapped_name;
		}else
			unique_name="un"+this.hashCode();
		
		config.data.uniqueNames.add(unique_name);
		// This appends black to whatever colors were set before, so an element configured twice
		// gains extra entries.
		color.add(Color.black);
		
	}
	
	public PlotElement setColor(Color c){
		if(c==null)return setColor(Color.black);
		color.clear();
		color.add(c);
		return this;
	}
	
	/**
	 * this allows the same plot element to take different indivdual points
	 * @param colors list of colors (in order) for each data row added
	 */
	public void setColor(Vector<Color> colors){
		if(colors==null){
			setColor(Color.black);
			return;
		}
		// The caller's vector is stored, not copied, so later changes to it also change this
		// element's colors.
		color=colors;
	}
	
	/**
	 * interprets the string usin gthe colormanager, setColor(colorByName())
	 * @param c
	 */
	public void  setColorByName(String c){
		Color cc=ColorManager.getColor(c , false);
		if(cc!=null)setColor(cc);
		
	}
	
	/**
	 * returns a single name when all data points have the same color, otherwise a "multicolor" string
	 * @return
	 */
	public String getColorName(){
		if(color.size()==1){
			 String cs=ColorManager.getColorName(color.firstElement());
			 return cs;
		}
		else return "multicolor";
		
	}
	
	
	public Vector<Color > getColor(){
		return color;
	}
	
	
	/**
	 * calculates the color by bitmaps, determined by classifs: each element gets the predefined color
	 * at index 1 + (sum of 2^i for every classif i returning true). THIS ASSUMES THAT allready predefined colors exist!!
	 * @param collection
	 * @param classif
	 * @return a vector of size collection.size() with colors one of 2^(classif.length) values
	 */
	public static Vector<Color> generateClassifColor(Collection collection, ReflectedObject... classif){
		Vector<Color> res=new Vector<Color>();
		Vector<Color> preds=ColorManager.PREDEFINED_COLOR.getColors();
		
		// The table needs one slot per bit combination plus slot 0, which is skipped, so two
		// classifs need 1 + 4 = 5 predefined colors.
		if(1.0+Math.pow(2, classif.length)>preds.size()){
			ExceptionManager.throwRuntimeException("not enough colors predefinied, would need "+(1.0+Math.pow(2, classif.length))+" but there are only " +preds.size());
		}
		
		Iterator iter=collection.iterator();	
		while(iter.hasNext()){
			Object O=iter.next();
			int id=0;
			int id_max=1;
			for(int i=0;i<classif.length;i++){
				Object o=classif[i].get(O);
				if(!(o instanceof Boolean ))ExceptionManager.throwRuntimeException("classifs have to return a boolean "+classif[i]);
				// Classif i sets bit i, so each combination of true and false results maps to its
				// own id between 0 and 2^n - 1.
				if((Boolean)o)id+=Math.pow(2, i);
			}

			// The offset of 1 skips predefined color 0. With classifs A and B where only B is
			// true, id = 2 and the color is preds[3].
			res.add(preds.get(id+id_max));
		}
		return res;
	}
	
	
	/**
	 * find runs of equal colosr and writes out a col string wit rep
	 * @return
	 */
	Logger log=LogConfig.getLogger();
	public String getCollapsedColorString(){
		log.debug("colors: "+ObjectGetter.map(color, x->PlotElementRConfigurator.RCOLOR.getRname(x)));
		StringBuffer sb=new StringBuffer();
		Color last=null;
		Color cc=null;
		sb.append("c(");
		int counter=1;
		int i=0;
		for(i=0;i<color.size();i++){
			cc=color.get(i);
			// Colors are compared by reference, not by equals, so equal but distinct Color objects
			// start a new run.
			if(cc==last)counter++;
			else{
				if(last==null){
					last=cc;
					counter=1;
				}else{
					appendCollapsedColor(sb, last, counter);
					counter=1;
					last=cc;
				}
			}
		}
		//last run of colors
		if(cc==last){
			appendCollapsedColor(sb, last, counter);
		}
		else{
		 appendCollapsedColor(sb, cc, 1);
		}
		sb.append(")");
		log.debug(sb.toString());
		return sb.toString();
	}
	
	private void appendCollapsedColor(StringBuffer sb,Color last,int counter){
		if(counter==1)cAppend(sb, PlotElementRConfigurator.RCOLOR.getRname(last));
		else
			cAppend(sb, String.format("rep(%s,%d)",PlotElementRConfigurator.RCOLOR.getRname(last), counter));
	
	}
	private void cAppend(StringBuffer sb,String what){
		// A length above 2 means something follows "c(", so a separator is needed. For example,
		// red, red, blue gives c(rep("red",2),"blue").
		if(sb.length()>2)sb.append(",");
		sb.append(what);
	}
	
	public String getColorString(){
	return  this.getCollapsedColorString();
	}
	
	
	
	
	public static Vector<Double> getCoordinates(Iterator iter, ReflectedObject IGetter){
		Vector<Double> res=new Vector<Double>();
		while(iter.hasNext()){
			Object o=iter.next();
			// Null elements and null getter results are skipped, so the result can be shorter than
			// the input and lose its position alignment.
			if(o==null || IGetter.get(o)==null)continue;
			if(o!=null)res.add(SimpleTypeConverter.toDouble(IGetter.get(o)));
		}
		
		return res;
	}
	
	
	/**
	 * convinient method to set optional parameters: if(arg != null) use arg, if not use Default
	 * @param Default
	 * @param arg
	 */
	public <T> T setOptionalParameter(T Default, T arg){
		if(arg!=null) return arg;
		else return Default;
	}
	
	
	/**
	 * sets data in config, returns position in the config data vector
	 * this takes a set of filters (iterator). 
	 * @param iter_
	 * @param config
	 * @param name
	 * @return
	 */
	public int setData(Iterator iter_, PlotConfiguration config, String name){
		Iterator iter=iter_;
		Vector res=new Vector();
		while(iter.hasNext())res.add(iter.next());
		 
		return config.addData(res,name);
	}	
	
	public abstract Collection<Object> getDataAt(Shape bounds);
	public abstract Collection<Object> getData();
	
	
	public abstract Collection<Tuple<Object>> getDataWithCoordinates();
	
	/**	
	 * all modifiable plot options, used as default in plot dialogs
	 */
	public HashMap<String, PlotOption> getOptions(){
	HashMap<String, PlotOption> res=new HashMap<String, PlotOption> ();	
	//TODO shifting color to specific plotelements?
	res.put("color", new PlotOption("color", "setColor", new ReflectedObject(null, "getColorName"), Color.class));
	return res;
	}
	
	public static class PlotOption{
		String name;
		String setter;
		ReflectedObject getter;
		Class clazz;
		public PlotOption(String name,String setter, ReflectedObject getter, Class clazz){
			this.name=name;
			setSetter(setter);
			this.getter=getter;
			this.clazz=clazz;
		}
		public String getSetter() {
			return setter;
		}
		public void setSetter(String setter) {
			this.setter = setter;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public ReflectedObject getGetter() {
			return getter;
		}
		public void setGetter(ReflectedObject getter) {
			this.getter = getter;
		}
		public Class getClazz() {
			return clazz;
		}
		public void setClazz(Class clazz) {
			this.clazz = clazz;
		}
		
	}
	
	
	
	
	
	
	
	
/**
 * enforces/guarantees the capability of any plotelement to generate rconfiguration lines
 *
 */
public abstract static class PlotElementRConfigurator{
	/**
	 * returns an r command string, which calls on the ca looks up the needed similes on the conf, r command has to start at the lowes level
	 * @param pe plotelemnt
	 * @param force if true, always generate a new r command (do not recompile on re exec)
	 * @return an r command that calls the ca function in lines and sets the y lim and x lim appropriaetly
	 */
	public abstract String getCommand(PlotElement pe,boolean force);
	
	/**
	 * just orders the x coords and grabs a min and max, used for setting the x xlim   and range erros
	 * should take into consideration the range the the data passed on the last getCOmmand call!!!
	 * @param pe
	 * @param recalc
	 * @return
	 */
	public abstract Pair<Double,Double> getXplotRange(PlotElement pe,boolean recalc);
	
	/**
	 * returns the longest path traversed or plotted (absolute value of)
	 * @param pe
	 * @param recalc
	 * @return
	 */
	
	public abstract Pair<Double,Double> getYplotRange(PlotElement pe,boolean recalc);
	
	/**
	 * ads legend text, line styles...for this plot element
	 * get a shot of how many dev the PE approximately needs. most SYET functions create as much devs as they draw on 
	 */
	public abstract void configureLegend(PlotElement pe,int off,HashMap<String, String[]> conf,int total_legend_entries);
	
	
	
	/**
	 * nnum of elements added to legend
	 * @param pe
	 * @return
	 */
	public abstract int numberOfLegendElements(PlotElement pe);
	
	//adds the element name if it is not null
	public void addLegendName(PlotElement pe,Collection<String> names){
		String name=pe.getName();
		if(name==null)return;
		names.add(name);
		
	}
	
	
	public static enum RCOLOR {BLACK(Color.black,Rsession.quote("black")), RED(Color.red,Rsession.quote("red")),
		GREEN(Color.green,Rsession.quote("green")),BLUE(Color.blue,Rsession.quote("blue")),CYAN(Color.CYAN,Rsession.quote("cyan")),
		MAGENTA(Color.magenta,Rsession.quote("magenta"));
		
		Color color;
		String rname;
		private RCOLOR(Color c,String r){
			color=c;
			rname=r;
			EnumGetter.add(c.toString(), this);
		}
		public String getName(){
			return rname;
		}
		public static String getRname(Color c){
			// Lookup is by Color.toString, which the enum constructors register. Colors not in the
			// enum fall back to an R rgb() expression.
			RCOLOR enuum=(RCOLOR) EnumGetter.get(c.toString());
			if(enuum!=null)return enuum.getName();
			else return "rgb("+c.getRed()+", "+c.getGreen()+", "+c.getBlue()+", maxColorValue=255)";
		}
	}
	
	/**
	 * utility to set a parameter in the conf table for every used PLotElement.setting is initiated with dfault if needed
	 * @param name
	 * @param dfault
	 * @param conf
	 * @param total_legend_entries
	 * @return
	 */
	public static String[] getSetting(String name,String dfault,HashMap<String, String[]> conf,int total_legend_entries){
		// The array is created once per setting name, sized to total_legend_entries, and shared by
		// later callers, who index into it.
		String[] nnum=conf.get(name);
		if(nnum==null){
			nnum=new String[total_legend_entries];
			conf.put(name, nnum);
			Arrays.fill(nnum, dfault);
		}	
		return nnum;
	}
	
	
	
	
	/**
	 * utitlity to get the min and max value from a collection, with an optional removal of 0 values
	 * @param values
	 * @param removezeros
	 * @return
	 */
	public static Pair<Double, Double>  getMinAndMax(Collection<Double> values){
		return getMinAndMax(values,false);
	}
	
	public static Pair<Double, Double>  getMinAndMax(Collection<Double> values,boolean removezeros){
		// For empty input, or input with only nulls or skipped zeros, the result stays (+Infinity,
		// -Infinity).
		Double mini=Double.POSITIVE_INFINITY;
		Double maxi=Double.NEGATIVE_INFINITY;
		for(Double height:values){
			if(height==null)continue;
			if(removezeros && Double.compare(height, 0.0)==0)continue;
			if(height<mini)mini=height;
			if(height>maxi)maxi=height;
		}
		return new Pair(mini,maxi);
	}
	
	/**
	 * gets the min and max from a dataframe -> collection of vectors
	 * @param values
	 * @return
	 */
	public static Pair<Double, Double>  getMinAndMaxDataFrame(Collection<Vector<Double>> values){
		Double mini=Double.POSITIVE_INFINITY;
		Double maxi=Double.NEGATIVE_INFINITY;
		for(Iterator iter=values.iterator();iter.hasNext();){
			Vector<Double> vv=(Vector<Double>) iter.next();
			for(Iterator<Double> iter_vals=vv.iterator();iter_vals.hasNext();){
			Double height=iter_vals.next();
			if(height==null)continue;
			if(height<mini)mini=height;
			if(height>maxi)maxi=height;
			}
		}
		return new Pair(mini,maxi);
	}
	
	
	
	/**
	 * get Y plot range for a given selection, selection is 1 based ,same extraction as in getY/ZPlotRange: if selection is null, all columns/rows are used
	 */
	public static Double getMax(Object[][] vals, int[] columnselect, int[] rowselect){
		if(vals.length<1)ExceptionManager.throwRuntimeException("matrix with 0 columns");
		if(vals[0].length<1)ExceptionManager.throwRuntimeException("matrix with 0 rows");
		Double mini=Double.NEGATIVE_INFINITY;
		if(rowselect==null){
			// Selections are 1-based, so the default fills 1..n. Here the first index of vals is
			// used as the row and the second as the column.
			rowselect=new int[vals.length];
			for(int i=0;i<vals.length;i++){
				rowselect[i]=i+1;
			}
		}
		if(columnselect==null){
			columnselect=new int[vals[0].length];
			for(int i=0;i<vals[0].length;i++){
				columnselect[i]=i+1;
			}
		}
		
		for(int row: rowselect){
			Object[] ro=vals[row-1];
			for(int column:columnselect){
				Double val=SimpleTypeConverter.doubleValue(ro[column-1]);
				if(val==null)continue;
				if(val>mini)mini=val;
			}
		}
		// mini starts at -Infinity and is never null, so an all-null selection returns -Infinity,
		// not 0.
		if(mini==null)return 0.0;
		return mini;
	}
	
	
	/**
	 * get Y plot range for a given selection, see getMax
	 */
	public static Double getMin(Object[][] vals, int[] columnselect, int[] rowselect){
		return getMin(vals,columnselect,rowselect,false);
	}
		
		
	/**
	 * get Y plot range for a given selection, see getMax, if pos is set, values <= 0 are ignored
	 */
	public static Double getMin(Object[][] vals, int[] columnselect, int[] rowselect,boolean pos){
		if(vals.length<1)ExceptionManager.throwRuntimeException("matrix with 0 columns");
		if(vals[0].length<1)ExceptionManager.throwRuntimeException("matrix with 0 rows");
		Double mini=Double.POSITIVE_INFINITY;
		if(rowselect==null){
			rowselect=new int[vals.length];
			for(int i=0;i<vals.length;i++){
				rowselect[i]=i+1;
			}
		}
		if(columnselect==null){
			columnselect=new int[vals[0].length];
			for(int i=0;i<vals[0].length;i++){
				columnselect[i]=i+1;
			}
		}
		
		for(int row: rowselect){
			Object[] ro=vals[row-1];
			for(int column:columnselect){
				Double val=SimpleTypeConverter.doubleValue(ro[column-1]);
				if(val==null)continue;
				// With pos set, values that are zero or negative are ignored, for example to find
				// a lower bound for a log axis.
				if(val<mini &&  (!pos || val>0.0))mini=val;
			}
		}
		if(mini==null)return 0.0;
		return mini;
	}
	
	
	
	
	
	
	
	public static double[] getColSums(Object[][] mat,int[] cns){
		double[] res=new double[mat.length];
		int cpos=0;
		for(int cn: cns){
			// cns are 1-based indices into the first dimension of mat. The result has mat.length
			// slots, and only the first cns.length of them are filled.
			Object[] col=mat[cn-1];
			double val=0;
			for(Object obj:col){
				Double value=SimpleTypeConverter.doubleValue( obj);
				val+=(value==null)?0:value;
			}
			res[cpos++]=val;
		}
		return res;
	}
	
	public static double[] getRowSums(Object[][] mat,int[] cns){
		double[] res=new double[cns.length];
		Arrays.fill(res,0.0);
		
		// res[k] sums entry cns[k] across all inner arrays.
		for(Object[] col:mat){
			int cpos=0;
			for(int cn: cns){
				Double value=SimpleTypeConverter.doubleValue(col[cn-1]);
				res[cpos]+=(value==null)?0:value;
				cpos++;	
			}
			
		}
		return res;
	}
	
	
	
	
	
	
	
	
}





	

	
}
