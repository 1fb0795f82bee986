package lmu.utils.plotting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionMapper;
import lmu.utils.RegionVector;

/**
 * handles the zoomings and re-zoomings.
 * 
 * also in retro-perspective, this class should really have been several classes, TODO: split this up into several classes
 */
public class ZoomedCoordinateConverter
{
    Logger log = LogConfig.getLogger();

    Vector<ZoomChangeListener> listeners = new Vector<ZoomChangeListener>();

    public static interface ZoomChangeListener
    {
	public void zoomSettingsChanged();
    }

    // ////////// multiple zoom settings..

    public static class ZoomSettings
    {
	ZoomedCoordinateConverter parent = null;

	Integer fixed_width;

	Double factor = null;

	protected ZoomSettings(ZoomedCoordinateConverter parent)
	{
	    this(parent, null, 1d);
	}

	// a given fixed width takes precedence, the factor is then set to null
	protected ZoomSettings(ZoomedCoordinateConverter parent, Integer fixed_width, Double factor)
	{
	    this.parent = parent;
	    this.set(fixed_width, factor);
	}

	double getConversionFactor(int length)
	{
	    if (fixed_width != null)
	    {
		return ((double) fixed_width / length);
	    }
	    else
	    {
		return (factor);
	    }
	}

	public void set(Integer fixed_width, Double factor)
	{
	    this.fixed_width = fixed_width;
	    // Only one of fixed width and factor is ever set; setting a fixed width clears the factor.
	    this.factor = this.fixed_width == null ? factor : null;
	    this.parent.invalidate();
	}

	public void setFixedWidth(int width)
	{
	    set(width, null);
	}

	public void setFactor(double factor)
	{
	    set(null, factor);
	}

	/**
	 * just some info
	 */
	public String toString()
	{
	    return String.format("fixed: %s factor: %s", this.fixed_width, this.factor);
	}
    }

    HashMap<Object, ZoomSettings> category2zoom = new HashMap<Object, ZoomSettings>();

    public ZoomSettings addCategory(Object category, Double factor, Integer width)
    {
	// An existing category keeps its settings object and is only updated, so held references stay
	// valid.
	ZoomSettings zoom = category2zoom.get(category);
	if (zoom == null)
	{
	    category2zoom.put(category, zoom = new ZoomSettings(this, width, factor));
	}

	zoom.set(width, factor);
	this.invalidate();

	return (zoom); // just in case you want to hang on to this!
    }

    public String getCategoryInfo()
    {
	return (category2zoom + "");
    }

    // ///////////////////////////////////////////////////////

    public int getZoomedLength()
    {
	if (!this.up2date)
	{
	    throw new RuntimeException("not up2date, update() first!");
	}

	return (zoomed_length);
    }

    public ZoomedCoordinateConverter(int length)
    {
	this.length = length;
	log.debug("length set to %d", this.length);
    }

    public int getOriginalLength()
    {
	return (this.length);
    }

    public ZoomedCoordinateConverter(int length, Double factor, Integer fixed_width)
    {
	this(length);
	setDefaults(factor, fixed_width);
    }

    // default for not category-zoomed regions (and for all regions in case no category-specific zoomings have been defiend...)
    ZoomSettings default_zoom = new ZoomSettings(this);

    /**
     * the execture value - length of image + the forward and reverse mapping
     */
    int zoomed_length = -1, zoomed2_start[] = null, zoomed2_end[] = null;

    /**
     * the orginal length
     */
    int length = -1;

    public void setDefaults(Double factor, Integer fixed_width)
    {
	this.default_zoom.set(fixed_width, factor);

	this.invalidate();
    }

    public void reset(int length)
    {
	// Drops all regions along with the new length.
	this.up2date = false;
	// invalidate all, all regions are removed :/
	this.length = length;
	log.debug("length set ot : %d", this.length);

	registered_regions.clear();
	indexed_regions.clear();

	region2_categories.clear();
	region2_zoom.clear();

	this.invalidate();
    }

    void invalidate()
    {
	this.up2date = false;
	for (ZoomChangeListener zl : listeners)
	{
	    zl.zoomSettingsChanged();
	}
    }

    public boolean isUp2Date()
    {
	return (up2date);
    }

    boolean up2date = false;

    public ZoomSettings addZoomSettings(Integer fixed_width, Double factor)
    {
	return (new ZoomSettings(this, fixed_width, factor));
    }

    public void addListener(ZoomChangeListener listener)
    {
	this.listeners.add(listener);
    }

    public void removeListener(ZoomChangeListener listener)
    {
	this.listeners.remove(listener);
    }

    // initially contains the size of the orignial regions
    Vector<Region1D> registered_regions = new Vector<Region1D>();

    Vector<Region1D> indexed_regions = new Vector<Region1D>();

    Vector<Object[]> region2_categories = new Vector<Object[]>();

    Vector<ZoomSettings> region2_zoom = new Vector<ZoomSettings>();

    public void addRegion(Region1D reg, Object... categories)
    {
	this.addRegion(reg, null, categories);
    }

    public void removeRegion(Region1D region)
    {
	int idx = Region1D.getIndex(region, null, registered_regions, true);
	this.registered_regions.set(idx, null);
	// Removing only nulls the slot, so region indexes stay stable for region2_zoom and
	// region2_categories.
	this.invalidate();
    }

    public void addRegion(Region1D reg, ZoomSettings zoom, Object... categories)
    {
	// The stored copy carries its list index as object so overlap sets can find its zoom and
	// categories.
	this.indexed_regions.add(new Region1D(reg.getX1(), reg.getX2(), this.indexed_regions.size()));

	this.registered_regions.add(reg);
	this.region2_zoom.add(zoom);
	this.region2_categories.add(categories);
	this.invalidate();
    }

    void check_zoomed_coordinate(int ci)
    {
	if (!up2date)
	{
	    throw new RuntimeException("not up2date, update first!");
	}

	// The upper bound is inclusive, matching the zoomed_length increment in update.
	if (ci < 0 || ci > this.zoomed_length)
	{
	    throw new RuntimeException("invalid zoomed coordinate requested: " + ci + " zoomed length is : " + this.zoomed_length);
	}

    }

    /**
     * what are the actual (unzoomed) coordiantes that belong to this position (integer).
     * 
     * the smallest original coordinate is in zoomed2_start, the largest in zoomed2_end
     */
    public Pair<Integer, Integer> getOriginalCoordinates(int zoomed_coordinate)
    {
	check_zoomed_coordinate(zoomed_coordinate);
	return (Pair.create(zoomed2_start[zoomed_coordinate], zoomed2_end[zoomed_coordinate]));
    }

    /**
     * @return the set of regions that have been zoomed at the given coordinate (or null if there are none)
     */
    public HashSet<Region1D> getRegionsAtZoomedPosition(int zoomed_coordinate)
    {
	check_zoomed_coordinate(zoomed_coordinate);
	int idx = RegionMapper.getFirstNotSmallerV(zoomed_coordinate, zoomed_regions, false);

	return ((HashSet<Region1D>) zoomed_regions.get(idx).getObject());
    }

    Vector<ZoomRegionSet> zoomed_regions = new Vector<ZoomRegionSet>();

    // the category-vectors when casting on regions.
    Vector<Region1D<ZoomRegionSet>> original2zoomed_regions = new Vector<Region1D<ZoomRegionSet>>();

    /**
     *@param from: includes the position up towards the given position of the original coordinate
     **/
    int addZoomRegionSet(int from, Region1D<HashSet> ereg)
    {
	// With no region the rest up to length is added; otherwise any gap before the region goes
	// first. Returns the next start in original coordinates.
	if (ereg == null)
	{
	    addZoomRegionSet(new ZoomRegionSet(zoomed_length, from, length, null));
	    return (length);
	}
	else
	{

	    HashSet reg = ereg.getObject();
	    // first the first regions not in a region...
	    if (ereg.getX1() > from)
	    {
		addZoomRegionSet(new ZoomRegionSet(zoomed_length, from, ereg.getX1(), null));
	    }
	    // then the rest...
	    addZoomRegionSet(new ZoomRegionSet(zoomed_length, ereg.getX1(), ereg.getX2(), reg));

	    return (ereg.getX2());
	}
    }

    void addZoomRegionSet(ZoomRegionSet zrs)
    {
	log.debug("will add zoom region set: " + zrs);
	// TODO: perform merging here?
	this.zoomed_length = zrs.getZoomedEnd();
	this.zoomed_regions.add(zrs);

	Region1D<ZoomRegionSet> ereg = new Region1D<ZoomRegionSet>(zrs.in_x1, zrs.in_x2, zrs);
	this.original2zoomed_regions.add(ereg);
    }

    public RegionVector getConvertedRegVec(RegionVector vec_in)
    {
	RegionVector vec_out = new RegionVector((Object) vec_in.getObject());
	for (Region1D reg_in : vec_in.getRegions())
	{
	    vec_out.addRegion(getConvertedRegion(reg_in));
	}
	return (vec_out);
    }

    public Region1D getConvertedRegion(Region1D reg_in)
    {
	Region1D reg_out = new Region1D<Object>(getConvertedCoordinate((int) reg_in.getX1()), getConvertedCoordinate((int) reg_in.getX2()),
						reg_in.getObject());
	return (reg_out);
    }

    public Pair<int[], int[]> getZoomMappings()
    {
	return (Pair.create(this.zoomed2_start, this.zoomed2_end));
    }

    public int getConvertedCoordinate(int original_coordinate)
    {
	// Clamped to the last set so coordinates past the last region still map.
	int idx = Math.min(RegionMapper.getFirstNotSmallerV(original_coordinate, original2zoomed_regions, false),
			   original2zoomed_regions.size() - 1);
	ZoomRegionSet zrs = original2zoomed_regions.get(idx).getObject();

	// check if out of range!
	int out = zrs.getConvertedCoordinate(original_coordinate);

	if (out >= zoomed_length)
	{
	    log.debug("x: " + original_coordinate + " got idx: " + idx + " size: " + original2zoomed_regions.size() + " out: " + out);
	    throw new FRuntimeException(
					"programming bug x: %d is converted to zooming co: %d but zoomed length is: %d!",
					original_coordinate, out, zoomed_length);
	}

	return (out);
    }

    class ZoomRegionSet extends Region1D
    {
	int in_x1, in_x2, in_length = 0;

	int img_start;

	double factor;

	/**
	 * what is the length of the resulting regions. if all go as planned then this is the new image length / out_length (with
	 * considering)
	 */
	int normed_length;

	public String toString()
	{
	    return (String.format("in: %d-%d out: %d-%d factor: %2.3f annots: %d\n", in_x1, in_x2, img_start, img_start + normed_length,
				  factor, this.getObject() == null ? 0 : ((HashSet) this.getObject()).size()));
	}

	int getZoomedEnd()
	{
	    return (img_start + this.normed_length);
	}

	double getRelevantFactor(HashSet<Region1D> annots)
	{
	    if (annots == null)
	    {
		return (default_zoom.getConversionFactor(in_length));
	    }

	    HashSet<Object> reg_annots = new HashSet<Object>();
	    double out = 0d;
	    for (Region1D reg : annots)
	    {
		ZoomSettings zs = null;
		// a zoom set for this region in particular wins over the zooms of its categories
		int ireg = (Integer) reg.getObject();
		// A zoom set on the region itself wins over its categories; among several regions or
		// categories the largest factor is used.
		if ((zs = region2_zoom.get(ireg)) != null)
		{
		    out = Math.max(out, zs.getConversionFactor(reg.getLength()));
		}
		else if (null != region2_categories.get(ireg))
		{
		    for (Object cat : region2_categories.get(ireg))
		    {
			if (null != (zs = category2zoom.get(cat)))
			{
			    out = Math.max(out, zs.getConversionFactor(reg.getLength()));
			}
		    }
		}
	    }

	    // If no region or category has a zoom the default zoom applies.
	    if (out == 0d)
	    {
		return (default_zoom.getConversionFactor(in_length));
	    }

	    return (out);

	}

	/**
	 * 
	 * @param img_start
	 * @param in_x1
	 * @param in_x2
	 * @param annots: then relevant factor will be determined according to what is in the set!
	 */
	public ZoomRegionSet(int img_start, int in_x1, int in_x2, HashSet<Region1D> annots)
	{
	    // this currently does not consider the scaling from the original region length to the entire region length
	    super(img_start, img_start + (in_x2 - in_x1), annots);
	    this.img_start = img_start;
	    this.in_x1 = in_x1;
	    this.in_x2 = in_x2;
	    this.in_length = this.in_x2 - this.in_x1;

	    this.factor = getRelevantFactor(annots);

	    // Rounds the zoomed length up and then recomputes the factor from it; e.g. factor 0.3 on
	    // length 10 gives length 3 and factor 0.3, on length 7 gives length 3 and factor about
	    // 0.43.
	    this.normed_length = (int) Math.ceil(this.factor * this.in_length);

	    this.factor = (double) this.normed_length / this.in_length;
	    // now this is measured in the new (zoomed) lengths!
	    this.reset(img_start, img_start + this.normed_length);
	}

	int getConvertedCoordinate(int x)
	{
	    return (img_start + (int) ((x - in_x1) * this.factor));
	}
    }

    public void update()
    {
	// Rebuilding is skipped until invalidate clears up2date.
	if (up2date)
	{
	    return;
	}

	this.zoomed_regions.clear();
	this.original2zoomed_regions.clear();

	log.debug("will setup zooom cordinate converter defualt converter: " + default_zoom + " got " + registered_regions.size()
		  + " regions, length: %d", length);

	// setup the non-overlapping regions to zoom to!
	RegionMapper rm = new RegionMapper();
	int i = 0;
	for (; i < registered_regions.size(); i++)
	{
	    // Removed regions are null and are left out of the overlap sets.
	    if (registered_regions.get(i) != null)
	    {
		log.debug("add next region at " + i + " :" + registered_regions.get(i));
		rm.addRegion(indexed_regions.get(i));
	    }
	}
	Vector<Region1D<HashSet>> overlap_regions = rm.compile();

	log.debug("got " + overlap_regions.size() + " non overlapping regions");

	if (log.isDebugEnabled())
	{

	    for (Region1D oreg : overlap_regions)
	    {
		log.debug("next: " + oreg);
	    }
	}

	// walk the multi/mono regions for the new scaling factors!

	int position = 0;

	this.zoomed_length = 0;
	for (Region1D ereg : overlap_regions)
	{
	    position = addZoomRegionSet(position, ereg);
	}

	// Any tail after the last region is added with the default zoom.
	if (position < length)
	{
	    position = addZoomRegionSet(position, null);
	}
	// - 1 since we have to remain within bounds when we count from 0!
	this.zoomed_length++;

	// now fill in the mapping information...
	this.zoomed2_start = new int[this.zoomed_length];
	this.zoomed2_end = new int[this.zoomed_length];
	for (int z = 0; z < this.zoomed_length; z++)
	{
	    // Each zoomed position starts at min=length and max=0 so min and max collect the original
	    // range; positions no coordinate hits keep these values.
	    this.zoomed2_start[z] = this.length;
	    this.zoomed2_end[z] = 0;
	}

	for (ZoomRegionSet zrs : zoomed_regions)
	{
	    log.debug("next zoomed region: " + zrs);
	    int from = zrs.img_start;
	    int to = zrs.img_start + zrs.normed_length;

	    for (int x = zrs.in_x1; x < zrs.in_x2; x++)
	    {
		int xz = zrs.getConvertedCoordinate(x);

		this.zoomed2_start[xz] = Math.min(this.zoomed2_start[xz], x);
		this.zoomed2_end[xz] = Math.max(this.zoomed2_end[xz], x);
	    }
	}

	log.debug("original 2 zoomed infos");
	for (Region1D multi_reg : original2zoomed_regions)
	{
	    ZoomRegionSet zrs = (ZoomRegionSet) multi_reg.getObject();
	}

	this.up2date = true;
    }

}
