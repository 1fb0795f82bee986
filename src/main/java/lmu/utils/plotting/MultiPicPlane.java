/*
 * Declares how callers add, hide and refresh headered pictures and get them combined as one image.
 */
package lmu.utils.plotting;

import java.awt.image.BufferedImage;

public interface MultiPicPlane {
	public void setHidden(HeaderedPicturePane pic, boolean yesno);
	public void addInfo(HeaderedPicturePane info);
	public void update();
	public BufferedImage getCombinedImage();
}
