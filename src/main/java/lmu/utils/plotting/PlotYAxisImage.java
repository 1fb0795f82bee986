/*
 * Draws a vertical axis of numeric labels into a cached image, maps values to pixel rows of that
 * image and maps rows back to values, on a linear or log scale. calcImage measures the font, fits
 * as many labels as the height allows, draws them largest on top, and records the pixel rows of
 * the top and bottom labels. getY, getClicked and the curve methods all read those rows, so
 * getImage must run before them. Setters drop the cached image or labels so that the next getImage
 * redraws, and most of them notify the registered listeners. The calcCurve methods turn data into
 * pixel line segments and hand each one to a CurveUpdater, which either draws it or collects it in
 * a LineHolder.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.Pair;

public class PlotYAxisImage {
	
	void addListener(PlotConfigChangeListener listener){listeners.add(listener);}
	void removeListener(PlotConfigChangeListener listener){listeners.remove(listener);}
	Vector<PlotConfigChangeListener> listeners=new Vector<PlotConfigChangeListener>();
	Logger logger=LogConfig.getLogger();
	boolean log;
	double logbase=2;
	double minvalue=0;
	double maxvalue;
	/**
	 * Pixel rows of the centres of the top (maxvalue) and bottom (minvalue) labels, and the
	 * distance between them; they stay -1 until calcImage runs.
	 */
	int minvalue_y=-1, maxvalue_y=-1, value_range_y=-1;
	double range=0,logrange=0;
	public int height=300;
	int char_height=0;
	String format="%2.2f";
	Vector<String> labels=null;
	Font f;
	BufferedImage image;
	
	/**
	 * Height 100, values 0 to 100, linear scale.
	 */
	public PlotYAxisImage(){
		this(100,0,100, false);
	}
	
	
	public PlotYAxisImage(double minvalue, double maxvalue) {
		this(minvalue,maxvalue,false);		
	}
	
	
	public PlotYAxisImage(double minvalue, double maxvalue,boolean islog) {
		this(300,minvalue,maxvalue,islog);		
	}
	public PlotYAxisImage(int height,double minvalue, double maxvalue,boolean islog) {		
		this.height=height;		
		this.log=islog;
		this.minvalue=minvalue;
		this.maxvalue=maxvalue;
		// A scratch image exists only to read the default font of a Graphics2D.
		BufferedImage im=new BufferedImage(10, 10, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g=im.createGraphics();
		f=g.getFont();
	}
	
	public int getWidth(){
		return getImage().getWidth();
	}
	
	public void setHeight(int h){
		this.height=h;
		image=null;
		notifyListeners();
	}
	
	public int getHeight(){
		return height+30;
	}
	
	void notifyListeners(){
		for(PlotConfigChangeListener pcc:listeners)pcc.configChanged();
	}
	
	
	public double getMinValue(){
		return minvalue;
	}
	
	public double getMaxValue(){
		return maxvalue;
	}
	
	
	
	public void setMaxValue(double max){
		this.maxvalue=max;
		image=null;
		notifyListeners();
	}
	
	public void setMinValue( double min){
		this.minvalue=min;
		image=null;
		notifyListeners();
	}
	
	public boolean isLogScale(){
		return log;
	}
	
	/**
	 * sets log scale off when set to false
	 * @param log
	 */
	public void setLogScale(boolean log){
		if(this.log==log)return;
		this.log=log;
		image=null;
		notifyListeners();
	}
	
	/**
	 * Clearing labels alone is enough, since getImage recomputes both labels and image whenever
	 * labels is null.
	 */
	public void setLogbase(double logbase){
		this.logbase=logbase;
		labels=null;
		notifyListeners();
	}
	
	/**
	 * Clearing labels forces a redraw on the next getImage; listeners are not notified here, nor
	 * in setFont.
	 */
	public void setFormat(String format){
		this.format=format;
		labels=null;
	}
	
	public void setFont(Font f ){
		this.f=f;
		image=null;
	}
	
	public BufferedImage getImage(){
		return getImage(false);
	}
	
	public BufferedImage getImage(boolean force){
		if(force || image==null || labels==null )calcImage();
		return image;
	}
	
	void calcImage(){
		int char_height=(Integer)ImageUtils.getDrawnTextDimension(f, -1,"test").getSecond();
		this.char_height=2+char_height;
		// With height 300 and a text height of 14, char_height is 16 and nlabels is 18, so a
		// linear 0 to 100 axis steps by 100/17, about 5.88.
		int nlabels=( (int)(height/((double)this.char_height)));
		logger.debug("plotyaxis image charh: %d nlabels: %d val range: %2.3f-%2.3f",char_height, nlabels,minvalue,maxvalue );
		range=maxvalue-minvalue;
		labels=new Vector<String>();
		
		//lin steps
		double stepsize=range/(nlabels-1);
		
		//log steps
		double logstepsize=0;
		// With logbase 2 and a span of 64, logrange is 6; label k (k > 0) is minvalue +
		// 2^(k*6/(nlabels-1)), so the last label lands exactly on maxvalue.
		if(log){
			logrange=Math.log(maxvalue-minvalue);
			logrange/=(Math.log(logbase));
			logstepsize=logrange/(nlabels-1);
		}
	
		double actval=minvalue;
		int ypos=0;
		double ydouble=height;
		// Half the measured text height, without the 2 pixel gap; subtracting it from a baseline
		// gives roughly the middle row of the text.
		int ydelta=(int)(0.5*char_height);
		for(int i=0;i<nlabels;i++){			
			String s=String.format(Locale.UK,format,actval);			
			labels.add(s);
			if(!log)actval+=stepsize;
			else
				actval=minvalue+Math.pow(logbase, (i+1)*logstepsize);
				
			ypos+=this.char_height;
			}
		BufferedImage img=ImageUtils.getWhiteImage((Integer) ImageUtils.getDrawnTextDimension(f, -1, labels).getFirst(), height+20);

	Graphics2D g=img.createGraphics();
	g.setColor(Color.BLACK);
	int curr_y_pos=this.char_height;
	
	// Labels are drawn from largest to smallest, one char_height apart from the top. With
	// char_height 16, ydelta 7 and 18 labels, maxvalue_y is 9, minvalue_y is 281 and value_range_y
	// is 272.
	for(int i=labels.size()-1;i>=0;i--){
		if(i==labels.size()-1)this.maxvalue_y=curr_y_pos-ydelta;
		if(i==0)  this.minvalue_y=curr_y_pos-ydelta;
	
		g.drawString(labels.get(i), 0,curr_y_pos);
		curr_y_pos+=this.char_height;
	}
	g.dispose();
	this.value_range_y=this.minvalue_y-this.maxvalue_y;
	this.image=img;
	
	}
/**
 * given a value, this returns the absolute y coordinate in the image
 * @param value
 * @return the y coordinate in the image
 */	
public int getY(double value){
	// Values outside the range clamp to the end rows. Rows grow downward, so the offset is
	// subtracted from minvalue_y: on the 0 to 100 example, 50 gives 281 - 136 = 145. On a log axis
	// the offset uses log base logbase of (value - minvalue) divided by logrange.
	if(value>maxvalue)return maxvalue_y;
	if(value<=minvalue)return minvalue_y;
	value-=minvalue;
	if(!log){
		int ret=(int) (value_range_y*(value/range));
		return (minvalue_y-ret);
	}
	double log_value=NumUtils.logN(value, logbase);
	int ret=(int) (value_range_y*(log_value/logrange));
	return (minvalue_y-ret);	
}	

/**
 * draws the curve with drawlines, points are plotted opnly every scale values
 * @param g
 * @param scale
 * @param it
 */
public void drawCurve(DGraphics g, int scale, Iterator<Pair<Integer, Double>> it){
	drawCurve(g,scale,it,null,null);
}

public void drawCurve(DGraphics g, Iterator<Pair<Integer, Double>> it){
	drawCurve(g,1,it,null,null);
}

public void drawCurve(DGraphics g, Iterator<Pair<Integer, Double>> it, Integer startx, Integer endx){
	drawCurve(g,1,it,startx,endx);
}

public void drawCurve(DGraphics g, int scale, Iterator<Pair<Integer, Double>> it, Integer startx, Integer endx){
	calcCurve(scale, it, startx, endx, (x1,y1,x2,y2)->g.drawLine(x1, y1, x2, y2));
}

static interface CurveUpdater{
	public void update(int x1, int y1, int x2,int y2);
}
/**
 * Non-dense mode stores both endpoints of every segment; dense mode stores a start point only for
 * the first segment, so a connected chain of n points yields n entries instead of 2(n-1).
 */
static class LineHolder implements CurveUpdater{
	Vector<Integer> x=new Vector<Integer>();
	Vector<Integer> y=new Vector<Integer>();
	boolean dense;
	public LineHolder(boolean dense){
		this.dense=dense;
	}
	public void update(int x1, int y1, int x2,int y2){
		if(!dense || x.size()==0){
			x.add(x1);
			y.add(y1);
		}
		x.add(x2);
		y.add(y2);
	}
	
	public Pair<Vector<Integer>,Vector<Integer>> getData(){
		return Pair.create(x, y);
	}
	
}


/**
 * Uses the Double-iterator calcCurve with start 0 and step 1, and returns only the pixel rows, one
 * per value of a connected chain.
 */
public Vector<Integer> getDenseLineData(Iterator<Double> it, Integer startx, Integer endx){
	LineHolder lh=new LineHolder(true);
	calcCurve(0, 1, it, startx, endx, lh);
	return lh.getData().getSecond();
}

public Pair<Vector<Integer>,Vector<Integer>> getLineData(int scale, Iterator<Pair<Integer, Double>> it, Integer startx, Integer endx){
	LineHolder lh=new LineHolder(false);
	calcCurve(scale, it, startx, endx, lh);
	return lh.getData();
	
}

public void calcCurve(int scale, Iterator<Pair<Integer, Double>> it, Integer startx, Integer endx,CurveUpdater updater){
	Integer last_y=null;
	Integer last_x=null;
	Integer last_src_x=null;
	while(it.hasNext()){
		Pair<Integer, Double> p=it.next();
		// The first point keeps its source x; later points advance by the source x difference
		// times scale, so source x 10 and 12 with scale 3 give 10 and 16.
		int x=(last_x==null)? p.getFirst() : last_x+ (p.getFirst()-last_src_x)*scale;
		int y=getY(p.getSecond());
		// A segment is emitted only from the second point on and, when startx is given, only if
		// one of its endpoints lies within startx..endx, so endx must then be given too.
		if(last_y!=null &&(startx==null  || 
				(last_x>=startx && last_x<=endx) || (x >= startx && x <= endx)))
				updater.update(last_x,last_y,x,y);
		last_x=x;
		last_y=y;
		last_src_x=p.getFirst();
	}
}
/**
 * draws the curve with drawlines
 * @param g DGraphics for drawing.
 * @param it iterator over Double y coordinates on the YAxis. 
 * @param scale is the pixel change the x value between neighboring points.
 */
public void drawCurve(DGraphics g, int start_y,int scale, Iterator<Double> it){
	drawCurve(g,start_y,scale,it,null,null);
	}

/**
 * Here y holds the horizontal position, starting at start_y and advancing by scale per value, and
 * x holds the pixel row from getY; update receives them in that order as x1, y1, x2, y2.
 */
void calcCurve(int start_y,int scale, Iterator<Double> it, Integer startx, Integer endx,CurveUpdater updater){
	int y=start_y;
	Integer last_x=null;
	while(it.hasNext()){
		Double p=it.next();
		int x=getY(p);
		if(last_x!=null &&(startx==null || (y>=startx && y<=endx) || (y+scale >= startx && y+scale <= endx)))updater.update(y,last_x,y+scale,x);
		y+=scale;
		last_x=x;
	}
}

public Pair<Vector<Integer>,Vector<Integer>> getLineData(int start_y,int scale, Iterator<Double> it, Integer startx, Integer endx){
	LineHolder lh=new LineHolder(true);
	calcCurve(start_y, scale, it, startx, endx, lh);
	return lh.getData();
}
	
public void drawCurve(DGraphics g, int start_y,int scale, Iterator<Double> it, Integer startx, Integer endx){
	calcCurve(start_y, scale, it, startx, endx, (x1,y1,x2,y2)->g.drawLine(x1,y1,x2, y2));	
}

/**
 * Inverse of getY: rows at or below minvalue_y give minvalue, and rows at or above maxvalue_y give
 * maxvalue. In the 0 to 100 example, row 145 gives relydiff 0.5 and thus 50.
 */
public double getClicked(int ypos){
	if( ypos>=minvalue_y)return minvalue;
	if(ypos<=maxvalue_y)return maxvalue;	
	double relydiff=(minvalue_y-ypos)/((double)value_range_y);	
	if(!log)return minvalue+range*relydiff;
	return minvalue+Math.pow(logbase, logrange*relydiff);
}

public static interface PlotConfigChangeListener{
	public void configChanged();
}



}
