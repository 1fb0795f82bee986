/*
 * Builds demo plots from random data and shows them in plot frames, and its main method picks one
 * demo from command-line switches, writes the zoomed demo's XML, or rebuilds a zoomed plot from
 * such XML. The zoomed demo creates region and data panes through the frame, updates each pane,
 * and then updates the frame. It then sets a ZoomedCoordinateConverter and changes it in place,
 * calling fr.update() after each change. The two simple demos build DataPicturePanes themselves,
 * each with its own PlotYAxisImage, and hand them to the frame with addInfo before updating it.
 */
package lmu.utils.plotting.test;

import java.awt.Dimension;
import java.io.PrintWriter;

import javax.swing.JApplet;

import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.DataPlot;
import lmu.utils.plotting.MultiPicPlaneFrame;
import lmu.utils.plotting.MultiPicPlaneIFrame;
import lmu.utils.plotting.PlotYAxisImage;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;

import org.jdom.Element;

public class MultiPicPlaneTest{
     /**
      * An interrupt ends the pause early, and the method returns normally without throwing.
      */
     static void sleep(  long millies ){
	try{
	    Thread.sleep(millies);
	}catch( InterruptedException iexcp ){
	}
     }


    /**
     * With visible false (the writexml path) the frame stays hidden and every sleep is skipped, so
     * the method builds the whole plot and returns at once.
     */
    public static ZoomedMultiPicPlaneFrame showExample( boolean visible ){
	// make some data				
	int width = 3000;
	int ycoord=0;
	ZoomedMultiPicPlaneFrame fr = new  ZoomedMultiPicPlaneFrame(width);
	fr.setTitle("zoomed example");
	RegionPicturePane  regionPane =  fr.createRegionPane("genetype");
	for (int rand=0;  rand<5;  rand++ ){
	    
	    RegionPlot regPlot = regionPane.addRegion("transcript "+(rand+1));
	    int from=0; int to=from;
	    // Each pass skips a gap of up to 20% of width, then adds a region of up to 10%. With width
	    // 3000 that is a gap up to 600 and a length up to 300. If the start lands past width, to
	    // is clamped to width, from<to fails, and the loop ends.
	    while( to<width ){
		from = to+ (int)( Math.random() * width * 0.2);
		to = from+ (int)( Math.random() * width * 0.1);
		to = Math.min( width, to );

		// Skips empty regions, which occur when the random length is 0 or the start passes width.
		if( from<to ){
		    regPlot.addRegion( new Region1D(from, to, null ) );
		}
	    }
	}
	RegionPicturePane  regionPane2 =  fr.createRegionPane("overlapping");
	for (int rand=0;  rand<3;  rand++ ){
	    
	    RegionPlot regPlot = regionPane2.addRegion("footprints "+(rand+1));
	    for( int i=0; i<40; i++ ){
		// Starts are drawn independently below width-100, so footprints in one plot may overlap.
		int from =  (int)( Math.random() *(width-100));
		int to = from+ (int)( Math.random() * width * 0.1);
		to = Math.min( width, to );		
		regPlot.addRegion( new Region1D(from, to, null ) );
	    }
	}


	DataPicturePane dataPane = fr.createDataPane("test1");
	DataPicturePane dataPane2 = fr.createDataPane("logtest2");

	for( int rand =0;  rand < 4; rand++ ){
	    DataPlot dp = dataPane.addData("line:"+rand);
	    ycoord=0;
	    // Steps of 1 to 10 are added before the check, so the inner test keeps the last point
	    // below width.
	    while( ycoord<width){
		int rand2 = (int) (1.0 + 10.0 * Math.random());
		double rand3 = Math.random() * 100.;
		ycoord += rand2;
		if( ycoord<width){
		    dp.addDataPoint(ycoord, rand3 );}


	    }
	}

	for( int rand =0;  rand < 2; rand++ ){
	    DataPlot dp = dataPane2.addData("line:"+rand);
	    ycoord=0;
	    while( ycoord<width){
		int rand2 = (int) (1.0 + 100.0 * Math.random());
		int rand3 = (int) ( 20.0 + 200.0 * Math.random());
		int from=ycoord+rand2;
		// Caps the block so it ends at width; for example from 2950 with rand3 120 gives 50
		// values. A negative cap means from passed width and ends the loop.
		int r3Max = Math.min( rand3, width - from );
		if( r3Max<0 )
		break;
		
		double []hv = new double[ r3Max ];
		for( int hvi=0; hvi<hv.length; hvi++ ) 	hv[ hvi ]=Math.random() * 10000;

		dp.addDataRegion(from, hv );
		ycoord=from + r3Max;
		
	    }
	}
	
	// Each pane is updated before the frame's own update.
	regionPane.update();
	regionPane2.update();
	dataPane.update();
	dataPane2.update();


	fr.setSize( new Dimension(800,600) );	
	fr.update();
	System.out.println("SETTING INITIAL SIZE");
	fr.setVisible(visible);
	System.out.println("will set up a zoom converter in 1 second...");
	if( visible ) sleep( 100000 );
	System.out.println("activate zoom converter....");

	// From here the converter is only changed in place, so each later fr.update() redraws with the
	// regions added so far.
	ZoomedCoordinateConverter treg = new ZoomedCoordinateConverter(width, new Double(0.1), null);
	fr.setZoomedConverter( treg );
	fr.update();


	System.out.println("will set three 'exon' regions in one second.......");
	if( visible ) sleep( 1000 );
	System.out.println("activate exon zooming....");

	// Three regions share the category "exon", which addCategory then registers with the value
	// 1.0.
	String cat = "exon";
	treg.addRegion( new Region1D(100,200, null), cat );
	treg.addRegion( new Region1D(300,400, null), cat );
	treg.addRegion( new Region1D(500,600, null), cat );
	treg.addCategory(cat,1.0, null);
	System.out.println("will set two regions explicitely to another scaling in one second.......");
	fr.update();
	if( visible ) sleep( 1000 );
	System.out.println("activate explicetly zooming....");

	// addZoomSettings returns the value used as the category for the region. 150-350 overlaps two
	// exon regions, and 320-360 lies inside one.
	treg.addRegion( new Region1D(150,350, null), 
			treg.addZoomSettings( new Integer(0), new Double(2.0)));
	treg.addRegion( new Region1D(320,360, null), 
			treg.addZoomSettings( new Integer(400), null));
	if( visible ) sleep( 1000 );
	
	
	fr.update();
	return fr;
    }


    /**
     * Unlike showExample, the panes are made directly with explicit y axis images (0..100 at
     * height 120, and 0..10000 at height 200 with the flag true) and then added with addInfo.
     */
    public static MultiPicPlaneFrame showMultiPicExample(){

	MultiPicPlaneFrame fr = new MultiPicPlaneFrame();
	fr.setTitle("test ");
	fr.setSize(400,500);


	PlotYAxisImage yAxis = new PlotYAxisImage(0,100, false);
	yAxis.setHeight(120);
	PlotYAxisImage yAxis2 = new PlotYAxisImage(0,10000, true);
	yAxis2.setHeight(200);


	int width=2000;
	DataPicturePane dataPane = new DataPicturePane("test1", yAxis, width);
	DataPicturePane dataPane2 = new DataPicturePane("logtest2", yAxis2, width);

	for( int rand =0;  rand < 4; rand++ ){
	    DataPlot dp = dataPane.addData("line:"+rand);
	    int ycoord=0;
	    while( ycoord<width){
		int rand2 = (int) (1.0 + 10.0 * Math.random());
		double rand3 = Math.random() * 100.;
		ycoord += rand2;
		// No bound check follows the step, so the last point may land up to ten past width.
		dp.addDataPoint(ycoord, rand3 );
	    }
	}

	for( int rand =0;  rand < 2; rand++ ){
	    DataPlot dp = dataPane2.addData("line:"+rand);
	    int ycoord=0;
	    while( ycoord<width){
		int rand2 = (int) (1.0 + 100.0 * Math.random());
		int rand3 = (int) ( 20.0 + 200.0 * Math.random());
		int from=ycoord+rand2;
		int r3Max = Math.min( rand3, width - from );
		// Uses <=0, so a block starting exactly at width is not added.
		if( r3Max<=0 )
		    break;
		
		double []hv = new double[ r3Max ];
		for( int hvi=0; hvi<hv.length; hvi++ ) 	hv[ hvi ]=Math.random() * 10000;

		dp.addDataRegion(from, hv );
		ycoord=from + r3Max;

	    }
	}
	
	dataPane.update();
	dataPane2.update();

	fr.addInfo (dataPane );
	fr.addInfo (dataPane2 );
	// The frame is updated and packed before getCombinedImage, whose result ImageUtils shows in a
	// separate window.
	fr.update();
	fr.pack();
	ImageUtils.showImage("combined", fr.getCombinedImage() );

	fr.setVisible( true );
	fr.setSize( new Dimension(800,600) );
	System.out.println("show!");


	return fr;
    }


   
    /**
     * Same data as showMultiPicExample, but in an internal frame, which main places in an applet
     * to display it.
     */
    public static MultiPicPlaneIFrame showMultiPicExampleI(){
	MultiPicPlaneIFrame fr = new MultiPicPlaneIFrame();
	PlotYAxisImage yAxis = new PlotYAxisImage(0,100, false);
	yAxis.setHeight(120);
	PlotYAxisImage yAxis2 = new PlotYAxisImage(0,10000, true);
	yAxis2.setHeight(200);


	int width=2000;
	DataPicturePane dataPane = new DataPicturePane("test1", yAxis, width);
	DataPicturePane dataPane2 = new DataPicturePane("logtest2", yAxis2, width);

	for( int rand =0;  rand < 4; rand++ ){
	    DataPlot dp = dataPane.addData("line:"+rand);
	    int ycoord=0;
	    while( ycoord<width){
		int rand2 = (int) (1.0 + 10.0 * Math.random());
		double rand3 = Math.random() * 100.;
		ycoord += rand2;
		dp.addDataPoint(ycoord, rand3 );
	    }
	}

	for( int rand =0;  rand < 2; rand++ ){
	    DataPlot dp = dataPane2.addData("line:"+rand);
	    int ycoord=0;
	    while( ycoord<width){
		int rand2 = (int) (1.0 + 100.0 * Math.random());
		int rand3 = (int) ( 20.0 + 200.0 * Math.random());
		int from=ycoord+rand2;
		int r3Max = Math.min( rand3, width - from );
		if( r3Max<=0 )
		    break;
		
		double []hv = new double[ r3Max ];
		for( int hvi=0; hvi<hv.length; hvi++ ) 	hv[ hvi ]=Math.random() * 10000;

		dp.addDataRegion(from, hv );
		ycoord=from + r3Max;

	    }
	}
	
	dataPane.update();
	dataPane2.update();

	fr.addInfo (dataPane );
	fr.addInfo (dataPane2 );

	fr.update();

	fr.setVisible( true );
	System.out.println("mpp size: "+fr.getSize() );

	return fr;
    } 
    
    public static void main(String args[]){
	LogConfig.configureLog(null);

	// Three switches and two optional options; showxml takes a file.
	SimpleOptionParser options = new SimpleOptionParser("simple", "zoomed", "simpleI", "writexml", "showxml");
	options.setSwitches( "simple","zoomed", "simpleI" );
	options.setOptional( "writexml", "showxml" ); 
	options.setFile("showxml");
 	// Returns without running any demo when the parameters fail to parse.
 	if( !OptionParser.parseParams(args,  true, false, true, new OptionParser[]{
	      options } ) ){
	    return;
	}
	
	// Only the first option set in this order runs: showxml, writexml, simple, simpleI, zoomed.
	if( options.isOptionSet("showxml") ){
	    Element rootel =  XMLUtils.getRootElement( options.getFile("showxml") );
	    // The width 10 is only a starting value before init rebuilds the plot from the XML
	    // element.
	    ZoomedMultiPicPlaneFrame zpp = new ZoomedMultiPicPlaneFrame(10);
	    zpp.init( rootel );
	    zpp.update();
	    zpp.setSize( new Dimension(800, 600 ));
	    zpp.setVisible(true);
	}
	else if(options.isOptionSet("writexml") ){
	    // Builds the zoomed plot hidden, writes its XML, and exits explicitly so the program ends
	    // even though a frame was created.
	    ZoomedMultiPicPlaneFrame zpp =showExample(false);
	    PrintWriter pw =  options.getWriter("writexml");
	    XMLUtils.writeXML(zpp.getSerializedXML(), pw);
	    pw.close();
	    zpp.setVisible(false);
	    System.exit(0);
	}
	else if( options.isSet("simple")){
	    showMultiPicExample();
	}else if( options.isSet("simpleI")){
	    // The internal frame needs a container, so an applet hosts it and its start method is
	    // called directly.
	    JApplet applet = new JApplet();
	    MultiPicPlaneIFrame mpf = showMultiPicExampleI();
	    applet.add(   mpf );
	    applet.setSize( new Dimension(800,600) );
	    applet.setVisible(true);
	    applet.start();
	    return;
	    
	}
	else  if(options.isSet("zoomed")){ 

	    showExample(true);
	}
    }
}
