package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.IdentityHashMap;
import java.util.Vector;

import lmu.utils.DenseRegionLayouter;
import lmu.utils.ImageUtils;
import lmu.utils.Region1D;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * One region track of a RegionPicturePane: overlapping regions are laid out in rows
 * (DenseRegionLayouter), each row region_ywidth high with Y_SPACER above it.
 */
public class RegionPlot {

	public static final String ELEM_NAME = "regionplot";

	int width;
	String name = "unset";
	Object userObject = null;
	boolean visible = true;

	/** vertical band of this plot in its pane, set when the pane lays out its plots */
	int y_start = 0, y_end = 0;

	int region_ywidth = 20;
	int Y_SPACER = 2;
	int font_size = 12;

	Color color = new Color(0, 0, 160);

	Vector<Region1D> regions = new Vector<Region1D>();
	/** zoomed region -> original region, for copies made through a ZoomedCoordinateConverter */
	IdentityHashMap<Region1D, Region1D> originals = new IdentityHashMap<Region1D, Region1D>();

	/**
	 * Cached layout. Null means stale, and addRegion resets it.
	 */
	Vector<Vector<Region1D>> rows = null;

	public RegionPlot() {
	}

	public RegionPlot(int width, Element e) {
		this.width = width;
		name = XMLUtils.getAttrib(e, "name", null, true);
		for (Element r : XMLUtils.getChildren(e, Region1D.ELEM_NAME))
			addRegion(new Region1D(r));
	}

	/** zoomed copy; getRegion(x, y, true) returns the regions of src */
	public RegionPlot(RegionPlot src, ZoomedCoordinateConverter cc) {
		width = cc.getZoomedLength();
		name = src.name;
		userObject = src.userObject;
		visible = src.visible;
		region_ywidth = src.region_ywidth;
		Y_SPACER = src.Y_SPACER;
		font_size = src.font_size;
		color = src.color;
		for (Region1D r : src.regions) {
			Region1D z = cc.getConvertedRegion(r);
			Region1D orig = src.originals.get(r);
			// Maps to the very first original, so a zoomed copy of a zoomed copy still reflects
			// onto the source regions, not an intermediate copy.
			originals.put(z, orig == null ? r : orig);
			addRegion(z);
		}
	}

	public Element getSerializedXML() {
		Element e = new Element(ELEM_NAME);
		e.setAttribute("name", "" + name);
		for (Region1D r : regions)
			e.addContent(r.getXML());
		return e;
	}

	public void addRegion(Region1D r) {
		regions.add(r);
		rows = null;
	}

	Vector<Vector<Region1D>> getRows() {
		if (rows == null)
			rows = DenseRegionLayouter.getDenseLayout(0, regions.iterator());
		return rows;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setYRegion(int y_start, int y_end) {
		this.y_start = y_start;
		this.y_end = y_end;
	}

	public void setFontSize(int size) {
		font_size = size;
	}

	public Region1D getRegion(int x, int y) {
		return getRegion(x, y, false);
	}

	/**
	 * the region drawn at pixel (x, y) of the pane, or null; with allowReflection the original
	 * region of a zoomed copy
	 */
	public Region1D getRegion(int x, int y, boolean allowReflection) {
		if (!visible || y < y_start || y >= y_end)
			return null;
		// Each row is a spacer followed by the region band. With width 20 and spacer 2, row_h is
		// 22. An offset of 23 is row 1 but lies in its spacer, so it returns null; an offset of 25
		// hits row 1.
		int row_h = region_ywidth + Y_SPACER;
		int row = (y - y_start) / row_h;
		if ((y - y_start) % row_h < Y_SPACER)
			return null;
		Vector<Vector<Region1D>> rs = getRows();
		if (row >= rs.size())
			return null;
		for (Region1D r : rs.get(row)) {
			// regions shorter than a pixel are drawn one pixel wide
			if (r.contains(x) || (r.getX1() == x && r.getLength() <= 0)) {
				Region1D orig = originals.get(r);
				return allowReflection && orig != null ? orig : r;
			}
		}
		return null;
	}

	public RegionImageDrawer getDrawer() {
		return new RegionImageDrawer();
	}

	/**
	 * paints the plot into the band y_start..y_end of its pane and gives the label for the header
	 */
	public class RegionImageDrawer {
		int y_start, y_end;

		public RegionPlot getPlot() {
			return RegionPlot.this;
		}

		public int getHeight() {
			// At least one row high even without regions, so the label image still has room.
			return Math.max(1, getRows().size()) * (region_ywidth + Y_SPACER);
		}

		public BufferedImage getLabelImage() {
			Font f = new Font(Font.SANS_SERIF, Font.PLAIN, font_size);
			// The extra 6 px leave space around the text, which is drawn at x=2.
			int w = ImageUtils.getDrawnTextDimension(f, -1, name).getFirst() + 6;
			BufferedImage img = ImageUtils.getWhiteImage(w, getHeight());
			Graphics2D g = img.createGraphics();
			g.setFont(f);
			g.setColor(Color.BLACK);
			// Centres the text in the first row. With spacer 2, width 20 and font 12 the baseline
			// is 2+10+6-1=17.
			g.drawString(name, 2, Y_SPACER + Math.min(region_ywidth, getHeight() - Y_SPACER) / 2 + font_size / 2 - 1);
			g.dispose();
			return img;
		}

		/** draws the regions that reach into [xs, xe] */
		public void paintSlice(DGraphics g, int xs, int xe) {
			g.setColor(color);
			Vector<Vector<Region1D>> rs = getRows();
			int y = y_start + Y_SPACER;
			for (Vector<Region1D> row : rs) {
				for (Region1D r : row) {
					// Bounds are inclusive, so regions touching xs or xe are still drawn.
					if (r.getX2() < xs || r.getX1() > xe)
						continue;
					// At least one pixel wide, matching the hit test in getRegion for regions of
					// length <= 0.
					g.fillRect(r.getX1(), y, Math.max(1, r.getLength()), region_ywidth);
				}
				// Advances for every row even if nothing in it was drawn, so rows stay aligned
				// with getRegion.
				y += region_ywidth + Y_SPACER;
			}
		}
	}
}
