/*
 * Shows rows of one-dimensional region plots as a header image, and paints their regions and the
 * lines joining them, slice by slice, into a data panel. drawHeader stacks the visible plots from
 * top to bottom, records each drawer's y range and builds the label image. update then hands that
 * image, with this pane as the slice drawer, to setSlicers and rebuilds the show/hide menu. Moving
 * the mouse looks up the region under the pointer and shows it as a tooltip, and a click also
 * notifies listeners. A pane can be read from XML, written back to XML with only its visible
 * plots, or copied as a zoomed view that remembers each plot's source plot.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import lmu.utils.CollectionIterator;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Region1D;
import lmu.utils.XMLUtils;
import lmu.utils.swing.ReflectedObjectListener;

import org.jdom.Element;

public class RegionPicturePane extends HeaderedPicturePane implements MouseListener, MouseMotionListener, SliceImageDrawer {

	Logger log = LogConfig.getLogger(); 
	
	/**
	 * These defaults are given to each plot passed to addRegionPlot. changeRegionSettings replaces
	 * them and applies them to the plots already present.
	 */
	int FONT_SIZE = 12;
	int REGION_ROW_WIDTH = 20;
	int REGION_Y_SPACE = 2;
	
	public static final String ELEM_NAME = "regionpane";
	
	public Vector<RegionPlot> getRegionPlots() {
		return region_plots;
	}
	
	
	Object userObject; 
	int width;
	Vector<RegionPlot> region_plots = new Vector<RegionPlot>();
	
	JMenuBar menubar = null; 
	JMenu visibility = new JMenu("show/hide"); 
	Vector<JMenuItem> visible_items = new Vector<JMenuItem>();
	
	/**
	 * The first plot whose getRegion returns non-null wins. An empty tooltip is set when no
	 * region, or a region without an object, lies under the pointer.
	 */
	void showAt(MouseEvent arg0) {
		int x = arg0.getX();
		int y = arg0.getY();
		
		Region1D region = null;
		for (RegionPlot rp : region_plots) {
			if (null != (region = rp.getRegion(x, y))) break;
		}
		if (region != null && null != region.getObject()) {
			data_pane.getPanel().setToolTipText(""+region.getObject());
		} else {
			data_pane.getPanel().setToolTipText("");
		}
	}
	
	public void mouseDragged(MouseEvent arg0) {
		
	}

	public void mouseMoved(MouseEvent arg0) {
		showAt(arg0);
	}

	public void mouseClicked(MouseEvent arg0) {
		showAt(arg0);
		notifyListeners(arg0);
	
	}

	public void mousePressed(MouseEvent arg0) {
		
	}

	public void mouseReleased(MouseEvent arg0) {
		
	}

	public void mouseEntered(MouseEvent arg0) {
		showAt(arg0);
	}

	public void mouseExited(MouseEvent arg0) {
		
	}

	/**
	 * A negative idx makes every plot visible, while any other idx toggles one plot. For example,
	 * if plot 1 is visible, val becomes false, the plot is hidden and its item reads "show name".
	 * The divider position is read before update and restored after it.
	 */
	public void setVisible(int idx) {
		if (idx < 0) {
			for (int i = 0; i < region_plots.size(); i++) {
				region_plots.get(i).setVisible(true);
				// This relies on visible_items being index-aligned with region_plots, which
				// updateMenu sets up.
				visible_items.get(i).setText("hide "+region_plots.get(i).getName());
			}
		} else {
			boolean val = !region_plots.get(idx).isVisible();
			region_plots.get(idx).setVisible(val);

			visible_items.get(idx).setText((val?"hide":"show")+" "+region_plots.get(idx).getName());
		}

		int n = getDividerLocation();
		update();
		setDividerLocation(n);
		
	}
	
	/**
	 * Menu item i calls setVisible(i), so item order must match region_plots order.
	 */
	public void updateMenu() {
		visibility.removeAll();
		visible_items.clear();
		JMenuItem m_item = new JMenuItem("show all");
		// The argument -1 reaches the negative branch of setVisible, which shows every plot.
		m_item.addActionListener(new ReflectedObjectListener(new ReflectedObject("setVisible", -1), this));
		visibility.add(m_item);
		
		for (int i = 0; i < region_plots.size(); i++) {
			RegionPlot rp = region_plots.get(i);
			m_item = new JMenuItem((rp.isVisible()?"hide ":"show ")+rp.getName());
			m_item.addActionListener(new ReflectedObjectListener(new ReflectedObject("setVisible", i), this));
			
			visibility.add(m_item);
			
			visible_items.add(m_item);
		}
	}
	
	public void setMenuBar(JMenuBar menubar) {
		this.menubar = menubar;
		// The same menu instance stays attached, because updateMenu refills it in place.
		if (visibility != null) menubar.add(visibility);
	}
	
	public RegionPicturePane(String name, int width, Object userObject) {
		super(name, userObject);
		this.userObject = userObject;
		this.width = width;
	}
	
	/**
	 * The width attribute is read with a null default, and each regionplot child is built with
	 * that width. update then lays the plots out.
	 */
	public RegionPicturePane(Element e) {
		super(XMLUtils.getAttrib(e, "name", "", false));
		
		width = XMLUtils.getIntAttrib(e, "width", null);
		for (Element ee : XMLUtils.getChildren(e, "regionplot")) {
			RegionPlot rp = new RegionPlot(width, ee);
			region_plots.add(rp);
		}
		
		update();
	}
	
	@Override
	public int getDataWidth() {
		return width;
	}
	
	public Element getSerializedXML() {
		Element e = new Element(ELEM_NAME);
		e.setAttribute("width", ""+width);
		e.setAttribute("name", ""+getName());
		
		for (RegionPlot rp : region_plots) {
			// Hidden plots are left out, so reading this XML back loses them.
			if (!rp.visible) continue;
			e.addContent(rp.getSerializedXML());
		}
		
		return e;
	}
	
	/**
	 * Maps each zoomed plot to the plot it was copied from. Only the zoom constructor fills it, so
	 * it stays empty otherwise.
	 */
	HashMap<RegionPlot, RegionPlot> parent_mapping = new HashMap<RegionPlot, RegionPlot>();
	
	/**
	 * The width becomes the zoomed length, and each source plot is copied through the converter.
	 * update is not called here.
	 */
	public RegionPicturePane(RegionPicturePane src, ZoomedCoordinateConverter cc) {
		
		super(src.name, src.userObject);
		this.width = cc.getZoomedLength();
		
		for (RegionPlot rp : src.region_plots) {
			RegionPlot newrp = new RegionPlot(rp, cc);
			region_plots.add(newrp);
			parent_mapping.put(newrp, rp);
		}
		
	}
	
	/**
	 * Returns the first plot whose y range, inclusive at both ends, contains y, or null if none
	 * does. drawHeader sets those ranges through setYRegion. With allow_reflection, a zoomed plot
	 * is swapped for its source plot.
	 */
	public Pair<RegionPlot, Region1D> getClicked(int x, int y, boolean allow_reflection) {
		for (RegionPlot rp : region_plots) {
			if (rp.y_start <= y && rp.y_end >= y) {
				
				RegionPlot par = parent_mapping.get(rp);
				return Pair.create(allow_reflection && par != null ? par : rp , rp.getRegion(x, y, allow_reflection));
			}
		}
		
		return null;
	}
	
	Vector<RegionPlot.RegionImageDrawer> region_drawers = new Vector<RegionPlot.RegionImageDrawer>();
	/**
	 * Set by drawHeader, including its 50 pixels of padding, and returned as the image height.
	 */
	int annot_height=0;
	
	public int getImageWidth() {
		return getDataWidth();
	}
	public int getImageHeight() {
		return annot_height;
	}
	
	/**
	 * Its g2 is rebound on each AWT paint call, so the DGraphics path can reuse it.
	 */
	AwtGraphics awt_helper = new AwtGraphics(null);
	
	static class Connection {
		RegionPlot src, dst;
		int x1, x2;
		Color color;
		Stroke stroke;
		public Connection(RegionPlot src, int x1, RegionPlot dst, int x2, Color color, Stroke stroke) {
			super();
			this.src = src;
			this.x1 = x1;
			this.dst = dst;
			this.x2 = x2;
			this.color = color;
			this.stroke = stroke;
		}
	}
	
	Vector<Connection> connections = new Vector<Connection>(); 
	
	public void connect(RegionPlot src, int x1, RegionPlot dst, int x2, Color color) {
		connections.add(new Connection(src, x1, dst, x2, color, null));
	}
	
	public void connect(RegionPlot src, int x1, RegionPlot dst, int x2, Color color, Stroke stroke) {
		connections.add(new Connection(src, x1, dst, x2, color, stroke));
	}
	
	
	/**
	 * Only drawers whose y range overlaps ys..ye paint the columns xs..xe. Connections are drawn
	 * whatever the slice is. A connection is skipped when either of its plots has no drawer, which
	 * is the case for hidden plots.
	 */
	public void paintSlice(DGraphics g, int xs, int ys, int xe, int ye) {

		log.trace("got %d region drawers and %d connections", region_drawers.size(), connections.size());
		
		for (RegionPlot.RegionImageDrawer rd : region_drawers) {
			if (rd.y_end >= ys && rd.y_start <= ye) {
				log.debug("will paint next slice for  %d-%d",xs,xe);
				rd.paintSlice(g, xs, xe);
			}
		}
		
		for (Connection cc : connections) {
			
			RegionPlot.RegionImageDrawer sd = null, dd = null;
			
			for (RegionPlot.RegionImageDrawer d : region_drawers) {
				if (cc.src == d.getPlot()) sd = d;
				if (cc.dst == d.getPlot()) dd = d;
				if (sd != null && dd != null) break;
			}
			
			if (sd == null || dd == null) continue;
			
			// the line runs from the bottom of the upper plot to the top of the lower one
			boolean up_is_src = sd.y_start < dd.y_start;

			
			// For example, with src at 0-40 and dst at 60-100, up_is_src is true and the line runs
			// from (x1, 40) to (x2, 60 + Y_SPACER).
			RegionPlot.RegionImageDrawer sup = up_is_src ? sd : dd;
			RegionPlot.RegionImageDrawer sdown = up_is_src ? dd : sd;
			
			int xa = up_is_src ? cc.x1 : cc.x2;
			int xb = up_is_src ? cc.x2 : cc.x1; 
			
			
			g.setColor(cc.color);
			if (cc.stroke != null) {
				g.setStroke(cc.stroke);
			}
			
			g.drawLine(xa, sup.y_end, xb, sdown.y_start+sdown.getPlot().Y_SPACER);
		}
	}
	
	public void paintSlice(Graphics g, int xs, int ys, int xe, int ye, ImageObserver observer) {
		awt_helper.g2 = (Graphics2D)g;
		paintSlice(awt_helper, xs, ys, xe, ye);
	}
	
	/**
	 * For example, two visible plots of heights 30 and 40 get the ranges 0-30 and 30-70, and h
	 * becomes 70 + 50 = 120. If no label has any width, the image falls back to 10 by 60.
	 */
	public BufferedImage drawHeader() {
		int h = 0;
		int wh = 0;
		
		
		// Clearing first means that hidden plots get no drawer, so paintSlice skips them and their
		// connections.
		region_drawers.clear();
		Vector<BufferedImage> annot_images = new Vector<BufferedImage>(); 
		
		for (RegionPlot rdp : region_plots) {
			if (!rdp.isVisible()) continue;
		
			RegionPlot.RegionImageDrawer rid = rdp.getDrawer();
			
			region_drawers.add(rid);
			
			rdp.setYRegion(h, h+rid.getHeight());
			rid.y_start = h;
			
			h += rid.getHeight();
			rid.y_end=h;
			
			
			BufferedImage bi = rid.getLabelImage();
			
			wh = Math.max(wh,bi.getWidth());
			annot_images.add(bi);
		}
		
		if (wh == 0) {
			wh = 10;
			h = 10;
		}
		
		h+=50;
		
		annot_height=h;
		
		BufferedImage res = ImageUtils.getWhiteImage(wh, h);
		Graphics2D g = res.createGraphics();
		
		h=0;
		for (BufferedImage bi : annot_images) {
			// The labels are stacked in the same order and with the same heights as the y ranges,
			// so each label lines up with its row.
			g.drawImage(bi, null, 0,h);
			h+=bi.getHeight();
		}
		
		g.dispose();
		
		
		
		return res;
	}
	
	{
		// the pane listens to its data panel once, however often update runs
		data_pane.getPanel().addMouseListener(this);
		data_pane.getPanel().addMouseMotionListener(this);
	}
	
	/**
	 * drawHeader must run before setSlicers, because it fills region_drawers and annot_height,
	 * which paintSlice and getImageHeight read.
	 */
	public void update() {
		BufferedImage bi = drawHeader();
		updateMenu();
		
		setSlicers(ImageScrollPane.getSlicer(bi), this); 
	}
	
	public RegionPlot addRegion(String name) {
		return addRegion(name, null);
	}
	
	/**
	 * The plot is appended without calling update, so it appears only after the next update.
	 */
	public RegionPlot addRegionPlot(RegionPlot rp) {
		region_plots.add(rp);
		
		rp.region_ywidth = REGION_ROW_WIDTH;
		rp.Y_SPACER = REGION_Y_SPACE;
		rp.setFontSize(FONT_SIZE);
		return rp;
	}
	
	public void changeRegionSettings(int fsize, int width, int yspace) {
		REGION_ROW_WIDTH = width;
		REGION_Y_SPACE = yspace;
		FONT_SIZE = fsize;
		
		for (RegionPlot rp : region_plots) {
			rp.region_ywidth = REGION_ROW_WIDTH;
			rp.Y_SPACER = REGION_Y_SPACE;
			rp.setFontSize(fsize);
		}

		update();
	}
	
	public RegionPlot addRegion(String name, Object userObj, Region1D... regions) {
		return addRegion(name, userObj, new CollectionIterator<Region1D>(regions));		
	}
	
	public RegionPlot addRegion(String name, Object userObj, Vector<Region1D> regions) {
		return addRegion(name, userObj, regions.iterator());
	}
	
	/**
	 * A null iterator gives an empty plot. The new plot takes the pane's width, and its row
	 * settings come from addRegionPlot.
	 */
	public RegionPlot addRegion(String name, Object userObj, Iterator<Region1D> regions) {
		RegionPlot rdp = new RegionPlot();
		rdp.width = width;
		
		rdp.name = name;
		rdp.userObject = userObj;
		
		if (regions != null) {
			while (regions.hasNext()) {
				rdp.addRegion(regions.next());
			}
		}
		return addRegionPlot(rdp);
		
	}
}
