/*
 * Adds zooming to the multi-pane plane. The region and data panes the user adds are kept as
 * originals in order_save order; when the ZoomedCoordinateConverter is out of date, update builds
 * a zoomed copy of each, clears the base layout and re-adds the copies in the same order, carrying
 * the hidden flags over by position. Every added pane must have the plane's data width.
 * getSerializedXML writes the visible current panes into a "frame" element, and init rebuilds the
 * originals from such an element.
 */
package lmu.utils.plotting;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;

import lmu.utils.DataAggregator;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class AbstractZoomedMultiPicPlane extends AbstractMultiPicPlane implements ZoomedMultiPicPlane {
	Logger log = LogConfig.getLogger();

	int data_width = 0;
	/**
	 * Stays -1 until the first rebuilding update, which sets it to the converter's zoomed length.
	 */
	int zoomed_data_width = -1;

	ZoomedCoordinateConverter zoom_converter = null;

	Vector<RegionPicturePane> regions = new Vector<RegionPicturePane>();
	Vector<DataPicturePane> datas = new Vector<DataPicturePane>();

	/**
	 * Holds every pane added through this class's addInfo, in insertion order with regions and
	 * datas mixed; the zoomed copies never land here.
	 */
	Vector<HeaderedPicturePane> order_save = new Vector<HeaderedPicturePane>();

	DataAggregator.TYPE default_aggreg_type = DataAggregator.TYPE.MAX;

	/**
	 * zoomed_regions[i] is the zoomed copy of regions[i], and zoomed_datas[i] likewise of
	 * datas[i].
	 */
	Vector<RegionPicturePane> zoomed_regions = new Vector<RegionPicturePane>();
	Vector<DataPicturePane> zoomed_datas = new Vector<DataPicturePane>();

	public AbstractZoomedMultiPicPlane(JInternalFrame f, JFrame jf, int length) {
		super(jf, f);
		data_width = length;
		setZoomedConverter(new ZoomedCoordinateConverter(length));
	}

	public void reset(int length) {
		super.clear();
		data_width = length;
		regions.clear();
		datas.clear();
		order_save.clear();
		zoomed_regions.clear();
		zoomed_datas.clear();
		setZoomedConverter(new ZoomedCoordinateConverter(length));
	}

	public void setZoomedConverter(ZoomedCoordinateConverter conv) {
		this.zoom_converter = conv;
	}

	/**
	 * Maps each pane in order_save to its zoomed copy by its index in regions or datas, and drops
	 * panes found in neither list; without a converter it returns order_save itself.
	 */
	Vector<HeaderedPicturePane> getCurrentInfos() { // get sorted (as added)
													// infos..
		if (zoom_converter == null)
			return order_save;

		Vector<HeaderedPicturePane> copy = new Vector<HeaderedPicturePane>();
		int j = 0;

		while (j < order_save.size()) {

			HeaderedPicturePane pane = order_save.get(j++);
			boolean found = false;

			for (int i = 0; !found && i < regions.size(); i++) {
				if (pane == regions.get(i)) {
					copy.add(zoomed_regions.get(i));
					found = true;
					break;
				}
			}

			for (int i = 0; !found && i < datas.size(); i++) {
				if (pane == datas.get(i)) {
					copy.add(zoomed_datas.get(i));
					found = true;
					break;
				}
			}
		}

		return copy;
	}

	/**
	 * Without force, and with the converter missing or up to date, only the base layout is
	 * refreshed. Otherwise the converter is updated, the hidden flags are saved, the base lists
	 * are cleared, and the zoomed copies are built, updated and added again in order.
	 */
	public void update(boolean force) {

		// update the zoomed_regions AND datas
		if (!force) // unzoomed plane
			if (zoom_converter == null || zoom_converter.isUp2Date()) {
				super.update();
				return;
			}

		if (zoom_converter != null)
			zoom_converter.update();

		/// .... remove displays for Infos ...
		Vector<Boolean> hidden_copy = new Vector<Boolean>();
		// The copy must be taken before super.clear empties hidden; entry i belongs to the i-th
		// pane in order_save.
		hidden_copy.addAll(hidden);
		super.clear();

		zoomed_regions.clear();
		zoomed_datas.clear();

		zoomed_data_width = zoom_converter == null ? data_width : zoom_converter.getZoomedLength();

		log.debug("update zooming...in length: %d zoomed lenght: %d\n", data_width, zoomed_data_width);

		// Zoomed copies exist only with a converter; without one getCurrentInfos lays out the
		// added panes themselves.
		if (zoom_converter != null) {
			for (RegionPicturePane pane : regions)
				zoomed_regions.add(new RegionPicturePane(pane, zoom_converter));

			for (DataPicturePane pane : datas) {
				// This runs on every data pane and reports the zoomed length in use.
				System.out.printf("add zoom conv to data: %s\n", zoomed_data_width);
				zoomed_datas.add(new DataPicturePane(pane, zoom_converter, default_aggreg_type));
			}
		}

		for (RegionPicturePane p : zoomed_regions) {
			p.update();
			log.debug("updated : " + p.name + " dim: " + p.getPictureDimension());
		}

		for (DataPicturePane p : zoomed_datas)
			p.update();

		int n_infos = zoomed_regions.size() + zoomed_datas.size();

		Vector<HeaderedPicturePane> infos = getCurrentInfos();

		int i = 0;
		for (HeaderedPicturePane pane : infos) {
			// super.addInfo: order_save keeps only the panes the user added
			super.addInfo(pane);
			// Restores the saved hidden flag for the pane at the same position.
			if (hidden_copy.get(i++) == true) {
				setHidden(pane, true);
			}
		}

		super.update();

	}

	public void update() {
		update(false);
	}

	/**
	 * A pane whose data width differs from the plane's, such as 900 on a 1000-wide plane, throws a
	 * RuntimeException; otherwise it is recorded as an original and shown, and its zoomed copy
	 * appears on the next rebuilding update.
	 */
	public RegionPicturePane addRegionPane(RegionPicturePane p) {

		if (p.getDataWidth() != data_width)
			throw (new RuntimeException("invalid length of region plane, expected " + data_width + " got "
					+ p.getDataWidth()));

		addInfo(p);
		regions.add(p);
		return p;
	}

	public RegionPicturePane createRegionPane(String name) {
		return createRegionPane(name, null);
	}

	public RegionPicturePane createRegionPane(String name, Object region) {

		RegionPicturePane rp = new RegionPicturePane(name, data_width, region);
		return addRegionPane(rp);
	}

	public DataPicturePane createDataPane(String name) {
		return createDataPane(name, null);
	}

	public DataPicturePane addDataPane(DataPicturePane p) {
		if (p.getDataWidth() != data_width)
			throw (new RuntimeException("invalid length of data plane, expected " + data_width + " got "
					+ p.getDataWidth()));

		addInfo(p);
		datas.add(p);
		return p;
	}

	public DataPicturePane createDataPane(String name, Object o) {
		DataPicturePane dp = new lmu.utils.plotting.DataPicturePane(name, data_width);
		dp.setObject(o);
		return addDataPane(dp);
	}

	/**
	 * Appending to order_save is what lets a rebuilding update find the pane again.
	 */
	public void addInfo(HeaderedPicturePane pane) {
		order_save.add(pane);
		super.addInfo(pane);
	}

	/**
	 * When the zoomed copies are out of step with the originals, a rebuild is forced first so that
	 * the zoomed panes are serialized. The width attribute is the zoomed width whenever a
	 * converter exists, and hidden panes are skipped, with hidden read in the same order as
	 * getCurrentInfos.
	 */
	public Element getSerializedXML() {

		if (zoom_converter != null
				&& (zoomed_regions.size() != regions.size() || zoomed_datas.size() != datas.size()))
			update(true);

		Element E = new Element("frame");
		E.setAttribute("width", "" + (zoom_converter == null ? data_width : zoomed_data_width));

		int i_pane = 0;

		for (HeaderedPicturePane pane : getCurrentInfos()) {
			if (this.hidden.get(i_pane++) == true) { continue; }

			if (pane instanceof RegionPicturePane)
				E.addContent(((RegionPicturePane) pane).getSerializedXML());

			if (pane instanceof DataPicturePane)
				E.addContent(((DataPicturePane) pane).getSerializedXML());
		}

		return E;
	}

	/**
	 * Reads the width attribute, installs a fresh converter for it, and adds region and data panes
	 * from the child elements in document order after any panes already present; an unknown child
	 * only logs a warning.
	 */
	public void init(Element E) {
		this.data_width = XMLUtils.getIntAttrib(E, "width", null);
		setZoomedConverter(new ZoomedCoordinateConverter(data_width));

		for (Element e : XMLUtils.getChildren(E)) {
			if (e.getName().equals("regionpane")) {
				RegionPicturePane p = new RegionPicturePane(e);
				addInfo(p);
				regions.add(p);

			}
			else if (e.getName().equals("datapane")) {
				DataPicturePane p = new DataPicturePane(e);
				addInfo(p);
				datas.add(p);
			}
			else
				log.warn("unknown elem: " + e.getName());
		}

		update();
	}

	public ZoomedCoordinateConverter getZoomedConverter() {
		return this.zoom_converter;
	}
}
