package lmu.utils.plotting;

import org.jdom.Element;

public interface ZoomedMultiPicPlane extends MultiPicPlane
{
    /**
     * The converter maps original coordinates to zoomed ones for every pane.
     */
    public void setZoomedConverter(ZoomedCoordinateConverter converter);

    public ZoomedCoordinateConverter getZoomedConverter();

    /**
     * will remove the resource with the given id from tracks, pane_names, tracks (All referenced locations will be removed, but will
     * still exist in memory).
     */
    public void removePane(String active_pane_id);

    /**
     * not a per default track. add it (but don't activate!), defaults to pos2color coloring
     */
    public RegionPicturePane createRegionPane(String id);

    public RegionPicturePane createRegionPane(String id, Object object);

    public RegionPicturePane addRegionPane(RegionPicturePane rpane);

    public DataPicturePane createDataPane(String id);

    public DataPicturePane createDataPane(String id, Object object);

    public DataPicturePane addDataPane(DataPicturePane dpane);

    /**
     * The flag says whether zoom or regions changed since the last update.
     */
    public void update(boolean zoomchanged_or_changeregs);

    public Element getSerializedXML();

    public void init(Element xml);

    public void reset(int length);
}
