package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Scroll pane showing either a whole image or a SliceImageDrawer, of which only the visible
 * slice is painted (virtual images can be far wider than any BufferedImage one would allocate).
 */
public class ImageScrollPane extends JScrollPane {

	SliceImageDrawer slicer;
	double scale = 1.0;
	boolean scaling = false;
	SlicePanel panel = new SlicePanel();

	/**
	 * the view component; mouse event coordinates on it are virtual image coordinates (unscaled)
	 */
	class SlicePanel extends JPanel {

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (slicer == null) return;
			Rectangle clip = g.getClipBounds();
			if (clip == null) clip = new Rectangle(0, 0, getWidth(), getHeight());
			// Work on a copy so the scale and clip set here never leak into the Graphics the
			// caller reuses.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.scale(scale, scale);
			// Convert the pixel clip to unscaled image coordinates. At scale 2, clip x=10 and
			// width 15 gives xs=5 and xe=ceil(25/2)=13, capped at the image width.
			int xs = (int) Math.floor(clip.x / scale);
			int ys = (int) Math.floor(clip.y / scale);
			int xe = Math.min(slicer.getImageWidth(), (int) Math.ceil((clip.x + clip.width) / scale));
			int ye = Math.min(slicer.getImageHeight(), (int) Math.ceil((clip.y + clip.height) / scale));
			// Keeps the slicer from drawing outside the slice even if it paints more than asked.
			g2.clipRect(xs, ys, xe - xs, ye - ys);
			slicer.paintSlice(g2, xs, ys, xe, ye, this);
			g2.dispose();
		}

		@Override
		public Dimension getPreferredSize() {
			if (slicer == null) return new Dimension(0, 0);
			// Rounds up so a partly covered last pixel still fits: 101 px at scale 0.5 gives 51.
			return new Dimension((int) Math.ceil(slicer.getImageWidth() * scale), (int) Math.ceil(slicer.getImageHeight() * scale));
		}
	}

	public ImageScrollPane() {
		setViewportView(panel);
		panel.setBackground(java.awt.Color.WHITE);
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Built-in wheel scrolling is off, so without zooming, or without ctrl, the wheel
				// scrolls vertically by hand.
				if (!scaling || (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) {
					getVerticalScrollBar().setValue(getVerticalScrollBar().getValue() + e.getUnitsToScroll() * getVerticalScrollBar().getUnitIncrement());
					return;
				}
				// Each notch zooms in by 1.25 or out by 0.8, its inverse. The 0.05 floor keeps
				// scale above zero, since paint and conv divide by it.
				scale = Math.max(0.05, scale * (e.getWheelRotation() < 0 ? 1.25 : 0.8));
				// The preferred size depends on scale, so the viewport must re-layout.
				panel.revalidate();
				panel.repaint();
			}
		});
		// Otherwise ctrl+wheel would also scroll while zooming.
		setWheelScrollingEnabled(false);
	}

	/**
	 * slicer over a fixed image
	 */
	public static SliceImageDrawer getSlicer(final BufferedImage img) {
		return new SliceImageDrawer() {
			@Override
			public void paintSlice(Graphics g, int xs, int ys, int xe, int ye, ImageObserver observer) {
				g.drawImage(img, xs, ys, xe, ye, xs, ys, xe, ye, observer);
			}
			@Override
			public int getImageWidth() {
				return img == null ? 0 : img.getWidth();
			}
			@Override
			public int getImageHeight() {
				return img == null ? 0 : img.getHeight();
			}
		};
	}

	/**
	 * sliced mode: only the visible part is painted by the slicer
	 */
	public void setSlicer(SliceImageDrawer slicer) {
		this.slicer = slicer;
		panel.revalidate();
		panel.repaint();
	}

	public SliceImageDrawer getSlicer() {
		return slicer;
	}

	public void setImage(BufferedImage img) {
		setSlicer(getSlicer(img));
	}

	/**
	 * the whole virtual image, rendered by the slicer
	 */
	public BufferedImage getFullImage() {
		if (slicer == null) return null;
		// At least 1x1, because a BufferedImage cannot be created with zero width or height.
		int w = Math.max(1, slicer.getImageWidth()), h = Math.max(1, slicer.getImageHeight());
		// opaque white like the panel, so formats without alpha (jpg, bmp) can be written
		BufferedImage img = lmu.utils.ImageUtils.getWhiteImage(w, h);
		Graphics2D g = img.createGraphics();
		g.setClip(0, 0, w, h);
		slicer.paintSlice(g, 0, 0, w, h, null);
		g.dispose();
		return img;
	}

	/**
	 * allow zooming with ctrl + mouse wheel
	 */
	public void supportScaling(boolean scaling) {
		this.scaling = scaling;
	}

	/**
	 * forwards the mouse events of the view panel, with virtual image coordinates
	 */
	public void addListener(final MouseListener l) {
		// Each call adds another wrapper; none is ever removed.
		panel.addMouseListener(new MouseListener() {
			MouseEvent conv(MouseEvent e) {
				// Divides by scale and truncates: at scale 2, pixel 7 becomes image coordinate 3.
				return new MouseEvent(panel, e.getID(), e.getWhen(), e.getModifiersEx(), (int) (e.getX() / scale), (int) (e.getY() / scale), e.getClickCount(), e.isPopupTrigger(), e.getButton());
			}
			public void mouseClicked(MouseEvent e) { l.mouseClicked(conv(e)); }
			public void mousePressed(MouseEvent e) { l.mousePressed(conv(e)); }
			public void mouseReleased(MouseEvent e) { l.mouseReleased(conv(e)); }
			public void mouseEntered(MouseEvent e) { l.mouseEntered(conv(e)); }
			public void mouseExited(MouseEvent e) { l.mouseExited(conv(e)); }
		});
	}

	public JComponent getPanel() {
		return panel;
	}
}
