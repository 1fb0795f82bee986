/*
 * Wraps an AbstractMultiPicPlane in a top-level window and forwards every interface call to it,
 * passing itself as the frame argument and null for the internal frame.
 */
package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public class MultiPicPlaneFrame extends JFrame
implements MultiPicPlane{

	AbstractMultiPicPlane ampp = null;
	public MultiPicPlaneFrame() {
		super();
		ampp=new AbstractMultiPicPlane(this,null);
	}
	
	public BufferedImage getCombinedImage(boolean showData) {
		return ampp.getCombinedImage(showData);
	}
	
	/**
	 * Without an argument, showData is set to true.
	 */
	public BufferedImage getCombinedImage(){
		return ampp.getCombinedImage(true);
	}
	
	@Override
	public void addInfo(HeaderedPicturePane info) {
		ampp.addInfo(info);
	}

	@Override
	public void update() {
		ampp.update();
	}

	/**
	 * Only the delegate receives the size; the window's own preferred size is left unchanged.
	 */
	@Override
	public void setPreferredSize(Dimension dimension) {
		ampp.setPreferredSize(dimension);
		
	}
	
	@Override
	public void setHidden(HeaderedPicturePane pic, boolean yesno) {
		ampp.setHidden(pic, yesno);
	}

	/**
	 * Adds a 30 by 50 margin to the maximum size and caps it at the limits; a maximum of 800 by
	 * 600 with limits 1024 by 768 yields 830 by 650.
	 */
	public void setAutoSize(int maxWidth, int maxHeight) {
		Dimension size=this.getMaximumSize();
		int winWidth=(int) (size.getWidth() + 30);
		int winHeight=(int) (size.getHeight() + 50);
		winWidth=Math.min(winWidth, maxWidth);
		winHeight=Math.min(winHeight, maxHeight);
		this.setSize(winWidth,winHeight);
	}

	
}
