package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JInternalFrame;

import org.jdom.Element;

/**
   This plot plane (which is itself an internal frame) holds one or more picture panes which can be shown
   in a zoomed coordinate system.<br>
   You can select individual picture panes to be (un)hidden. <br>
   This class is a simple wrapper around AbstractZoomedMultiPicPlane, which does the actual work.
**/

public class ZoomedMultiPicPlaneIFrame extends JInternalFrame implements ZoomedMultiPicPlane{

    AbstractZoomedMultiPicPlane zpp=null;


    public  ZoomedMultiPicPlaneIFrame( int defaultWidth ){

	// The plane is told it lives in an internal frame: this frame fills the first slot and the
	// top-level frame slot is null.
	zpp = new AbstractZoomedMultiPicPlane(this,null,defaultWidth);

    }

    public ZoomedCoordinateConverter getZoomedConverter(){return zpp.getZoomedConverter();}
    public void reset(int defaultWidth){  zpp.reset(defaultWidth); }
    public void addInfo( HeaderedPicturePane pane ){ zpp.addInfo(pane); }
    /**
     * Does nothing: the named pane stays in the plane; use setHidden to take a pane out of view.
     */
    public void removePane( String paneName ){ }
    public void update(){ zpp.update(); }
    public void update(boolean mockCombine){ 	zpp.update(mockCombine); }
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


    public RegionPicturePane addRegionPane(RegionPicturePane newPane) {
	return zpp.addRegionPane(newPane);
    }
    public DataPicturePane addDataPane(DataPicturePane newPane) {
	return zpp.addDataPane(newPane);
    }



    public void setHidden( HeaderedPicturePane pane , boolean hide){
	zpp.setHidden(pane,hide);
    }

}
