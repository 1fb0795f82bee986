package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.jdom.Element;

/**
   This plot plane (which is itself a frame) holds one or more picture panes which can be shown
   in a zoomed coordinate system.<br>
   You can select individual picture panes to be (un)hidden. <br>
   This class is a simple wrapper around AbstractZoomedMultiPicPlane, which does the actual work.
**/

public class ZoomedMultiPicPlaneFrame extends JFrame implements ZoomedMultiPicPlane{

    AbstractZoomedMultiPicPlane zpp=null;


    public  ZoomedMultiPicPlaneFrame( int defaultWidth ){

	// The plane is told it lives in a top-level frame: the internal-frame slot is null and this
	// frame fills the second slot.
	zpp = new AbstractZoomedMultiPicPlane(null,this,defaultWidth);

    }


    public ZoomedMultiPicPlaneFrame(AbstractZoomedMultiPicPlane zpp ){
	this.zpp=zpp;
	// The shared plane keeps a back reference to its hosting frame, so this overwrites whatever
	// frame it was built with; one plane should be wrapped by one frame at a time.
	zpp._frame=this;
    }
    public ZoomedCoordinateConverter getZoomedConverter(){return zpp.getZoomedConverter();}
    public void reset(int defaultWidth){  zpp.reset(defaultWidth); }
    public void addInfo( HeaderedPicturePane pane ){ zpp.addInfo(pane); }
    /**
     * Does nothing: the named pane stays in the plane; use setHidden to take a pane out of view.
     */
    public void removePane( String paneName ){ }
    public void update(boolean mockCombine){ 	zpp.update(mockCombine); }
    public void update(){
	zpp.update(); 
    }
    public BufferedImage getCombinedImage(){
	return zpp.getCombinedImage();
    }
    public void setZoomedConverter(ZoomedCoordinateConverter conv){ zpp.setZoomedConverter(conv); }


    public RegionPicturePane createRegionPane( String xmlName ) { 
	return  zpp.createRegionPane( xmlName);
    }
    public RegionPicturePane createRegionPane(String name, Object valueHeaders ) {
	return zpp.createRegionPane( name, valueHeaders);
    }

    public DataPicturePane createDataPane( String name) {
	return    zpp.createDataPane(name) ;
    }
    public DataPicturePane createDataPane(String name, Object valueHeaders ) {
	return  zpp.createDataPane(name, valueHeaders );
    }

    public RegionPicturePane addRegionPane(RegionPicturePane newPane) {
	return zpp.addRegionPane(newPane);
    }
    public DataPicturePane addDataPane(DataPicturePane newPane) {
	return zpp.addDataPane(newPane);
    }
    /**
     * The frame and the wrapped plane both get the size, so the plane lays out its panes to the
     * same preferred dimension.
     */
    public void setPreferredSize(Dimension d){
	super.setPreferredSize(d);
	System.out.println("\n\n\nset pref size to : "+d+"\n\n");
	zpp.setPreferredSize(d);
    }

    /**  the plot can be recreated from the xml result */
    public Element getSerializedXML(){
	return zpp.getSerializedXML();
    }

    /** the plot can be recreated from a generated xml! */
    public void init(org.jdom.Element element){
	zpp.init(element);
    }

    public void setAutoSize(){
	
	Dimension screenDim=   Toolkit.getDefaultToolkit().getScreenSize();
	// Leaves a 50 pixel margin on each screen axis, e.g. a 1920x1080 screen gives at most
	// 1870x1030.
	setAutoSize((int) screenDim.getWidth() -50, (int) screenDim.getHeight()-50);
	
    }
    
     public void  setAutoSize( int availableWidth, int availableHeight){
	Dimension max = getMaximumSize();
	// Adds 30 and 50 pixels to the maximum size, presumably for the frame border and title bar;
	// the result is then capped by the available space.
	int maxWidth = (int)(max.getWidth()+30);
	int maxHeight = (int)(max.getHeight()+50);
	
	setSize( Math.min(maxWidth,availableWidth), Math.min(maxHeight, availableHeight));
    }


    public void setHidden( HeaderedPicturePane pane , boolean hide){
	zpp.setHidden(pane,hide);
    }
}
