package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Vector;

import javax.swing.JMenuBar;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;

import lmu.utils.ImageUtils;

/**
 * Split pane with a header image (y axis or labels) on the left and the data picture (data_pane)
 * on the right. Both sides are painted by slicers; the header scrolls vertically with the data.
 */
public abstract class HeaderedPicturePane extends JSplitPane {

	public static interface ContentInfoListener {
		public void contentChanged(HeaderedPicturePane c);

		public void mouseClickedOnPane(HeaderedPicturePane c, MouseEvent e);
	}

	protected String name;
	Object user_object = null;

	ImageScrollPane header_pane = new ImageScrollPane();
	protected ImageScrollPane data_pane = new ImageScrollPane();

	SliceImageDrawer header_slicer = null;
	SliceImageDrawer data_slicer = null;

	Vector<ContentInfoListener> listeners = new Vector<ContentInfoListener>();

	/** x of the highlight line in the data picture, null for none */
	Integer highlight_x = null;

	public HeaderedPicturePane(String name) {
		this(name, null);
	}

	public HeaderedPicturePane(String name, Object userObject) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		this.name = name;
		this.user_object = userObject;

		header_pane.setBorder(null);
		data_pane.setBorder(null);
		header_pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		header_pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		// the header follows the vertical scrolling of the data
		header_pane.getVerticalScrollBar().setModel(data_pane.getVerticalScrollBar().getModel());

		setLeftComponent(header_pane);
		setRightComponent(data_pane);
		setContinuousLayout(true);
	}

	@Override
	public String getName() {
		return name;
	}

	public void setObject(Object o) {
		user_object = o;
	}

	/** width of the data picture */
	public abstract int getDataWidth();

	/** panes that have menus add them to the given bar */
	public void setMenuBar(JMenuBar m) {
	}

	public int getImageWidth() {
		return getDataWidth();
	}

	/** the data picture is as high as the header */
	public int getImageHeight() {
		return header_slicer == null ? 0 : header_slicer.getImageHeight();
	}

	/**
	 * puts the header slicer into the left pane and the data slicer into data_pane; the divider
	 * moves to the header width
	 */
	public void setSlicers(SliceImageDrawer header, SliceImageDrawer data) {
		header_slicer = header;
		data_slicer = data;
		header_pane.setSlicer(header);
		// The wrapper paints the highlight over the data slice; getConcatImage uses data_slicer
		// itself, so exports carry no highlight.
		data_pane.setSlicer(data == null ? null : new SliceImageDrawer() {
			@Override
			public void paintSlice(Graphics g, int xs, int ys, int xe, int ye, ImageObserver observer) {
				data_slicer.paintSlice(g, xs, ys, xe, ye, observer);
				// Read once, so the null check and the drawing use the same value.
				Integer hx = highlight_x;
				// Drawn only when hx lies in the slice's x range, bounds included, in the same
				// coordinates as the slice bounds.
				if (hx != null && hx >= xs && hx <= xe) {
					g.setColor(Color.RED);
					g.drawLine(hx, ys, hx, ye);
				}
			}

			@Override
			public int getImageWidth() {
				return data_slicer.getImageWidth();
			}

			@Override
			public int getImageHeight() {
				return data_slicer.getImageHeight();
			}
		});
		// The divider goes to the header width so the whole header shows; 0 without a header
		// slicer.
		setDividerLocation(getHeaderWidth());
		revalidate();
		repaint();
	}

	public void addListener(ContentInfoListener l) {
		listeners.add(l);
	}

	public void notifyListeners() {
		// Iterates over a copy, so a listener may add listeners while being notified.
		for (ContentInfoListener l : new Vector<ContentInfoListener>(listeners))
			l.contentChanged(this);
	}

	public void notifyListeners(MouseEvent e) {
		for (ContentInfoListener l : new Vector<ContentInfoListener>(listeners))
			l.mouseClickedOnPane(this, e);
	}

	/** marks x (data picture coordinates) with a vertical line */
	public void drawHighLight(int x) {
		highlight_x = x;
		data_pane.getPanel().repaint();
	}

	/** the view x of the data picture if vp is the viewport of this pane's data, otherwise null */
	public Integer getDataX(JViewport vp) {
		// Compared by identity: only this pane's own data viewport gives a value.
		if (vp != data_pane.getViewport())
			return null;
		return vp.getViewPosition().x;
	}

	public void scrollDataToX(int x) {
		JViewport vp = data_pane.getViewport();
		Point p = vp.getViewPosition();
		// Only x changes; the vertical position is kept.
		if (p.x != x)
			vp.setViewPosition(new Point(x, p.y));
	}

	public int getHeaderWidth() {
		return header_slicer == null ? 0 : header_slicer.getImageWidth();
	}

	public int getPictureHeight() {
		int h = header_slicer == null ? 0 : header_slicer.getImageHeight();
		if (data_slicer != null)
			h = Math.max(h, data_slicer.getImageHeight());
		return h;
	}

	public int getPictureWidth() {
		return getHeaderWidth() + getDataWidth();
	}

	public Dimension getPictureDimension() {
		return new Dimension(getPictureWidth(), getPictureHeight());
	}

	/**
	 * the size an internal frame needs to show the whole picture: picture, divider, scroll bars,
	 * menu bar and frame decoration
	 */
	public Dimension getMaxFrameDimension() {
		int sb_w = data_pane.getVerticalScrollBar().getPreferredSize().width;
		int sb_h = data_pane.getHorizontalScrollBar().getPreferredSize().height;
		// Besides the divider and the scroll bars, 20 pixels of width and 60 of height are added
		// for the menu bar and frame decoration.
		return new Dimension(getPictureWidth() + getDividerSize() + sb_w + 20, getPictureHeight() + sb_h + 60);
	}

	/**
	 * header (padded with white to headerWidth) next to the whole data picture
	 */
	public BufferedImage getConcatImage(int headerWidth) {
		// At least 1 pixel, since a BufferedImage cannot have a zero width or height.
		int h = Math.max(1, getPictureHeight());
		int dw = data_slicer == null ? 0 : data_slicer.getImageWidth();
		BufferedImage img = ImageUtils.getWhiteImage(Math.max(1, headerWidth + dw), h);
		Graphics2D g = img.createGraphics();
		if (header_slicer != null && headerWidth > 0) {
			// The child graphics clips to headerWidth: a wider header is cut, a narrower one
			// leaves white.
			Graphics2D gh = (Graphics2D) g.create(0, 0, headerWidth, h);
			header_slicer.paintSlice(gh, 0, 0, Math.min(headerWidth, header_slicer.getImageWidth()), header_slicer.getImageHeight(), null);
			gh.dispose();
		}
		if (data_slicer != null && dw > 0) {
			// Translated by headerWidth, so the data slicer paints from its own origin.
			Graphics2D gd = (Graphics2D) g.create(headerWidth, 0, dw, h);
			data_slicer.paintSlice(gd, 0, 0, dw, data_slicer.getImageHeight(), null);
			gd.dispose();
		}
		g.dispose();
		return img;
	}
}
