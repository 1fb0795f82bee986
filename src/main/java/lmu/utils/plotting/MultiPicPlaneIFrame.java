/*
 * Provides the same delegation inside a JInternalFrame, constructing the AbstractMultiPicPlane
 * with null for the frame and itself as the internal frame.
 */
package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JInternalFrame;

public class MultiPicPlaneIFrame extends JInternalFrame
implements MultiPicPlane{

	AbstractMultiPicPlane ampp = null;
	public MultiPicPlaneIFrame() {
		super();
		ampp=new AbstractMultiPicPlane(null,this);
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
	 * Calls the delegate's no-argument getCombinedImage instead of choosing showData here.
	 */
	@Override
	public BufferedImage getCombinedImage() {
		return ampp.getCombinedImage();
	}

	/**
	 * Unlike the top-level frame, this applies the size both to the internal frame and to the
	 * delegate, with console output before and after.
	 */
	@Override
	public void setPreferredSize(Dimension dimension) {
		System.out.println(
				"\n\n\nMULTIPCIPLANEIFRAME 1 set pref size to : "
						+dimension+"\n\n");
		super.setPreferredSize(dimension);
		System.out.println(
				"\n\n\nMULTIPCIPLANEIFRAME 2 set pref size to : "
						+dimension+"\n\n");
		ampp.setPreferredSize(dimension);
	}

	@Override
	public void setHidden(HeaderedPicturePane pic, boolean yesno) {
		ampp.setHidden(pic, yesno);
	}

}
