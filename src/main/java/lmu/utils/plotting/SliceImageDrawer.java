package lmu.utils.plotting;

import java.awt.Graphics;
import java.awt.image.ImageObserver;

/**
 * Something that can paint any slice of a (possibly very large) virtual image.
 * xs/ys and xe/ye are the absolute start and end coordinates of the slice in the virtual image;
 * the slice is drawn into g at these absolute positions.
 */
public interface SliceImageDrawer {

	/**
	 * xe and ye are exclusive ends: the full image is the slice (0, 0, width, height).
	 */
	public void paintSlice(Graphics g, int xs, int ys, int xe, int ye, ImageObserver observer);

	public int getImageWidth();

	public int getImageHeight();
}
