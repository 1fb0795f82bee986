package lmu.utils.plotting;

import java.awt.Shape;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Tuple;

/**
 * plots points given by parallel x and y sequences, optionally with one data object per point; the
 * values live in the PlotConfiguration and this element only keeps their indices
 */
public class CoordinatePlotElement extends PlotElement {

    int ind_x, ind_y; //indices for x and y values

    /**
     * name for x-axis-values
     */
    String unique_x_name = null;
    /**
     * name for y-axis-values
     */
    String unique_y_name = null;
    /**
     * index for the corresponding data
     */
    int ind_data;

    /**
     * Construktor
     *
     * @param name
     * @param config
     * @param data may be null
     * @param xValues
     * @param yValues
     */
    public CoordinatePlotElement(String name, PlotConfiguration config, Vector data, Vector xValues, Vector yValues) {
        super.setName(name);
        super.setConfig(config);

        // checked up front because setData stops silently at the shorter of the two sequences
        if (xValues.size() != yValues.size()) {
            ExceptionManager.throwRuntimeException("x and y have to have the "
                    + "same length!");
        }

        // a null data vector gives a null iterator, so no data is stored and both data vectors
        // passed to the configuration are null
        setData((data == null) ? null : data.iterator(), xValues.iterator(),
                yValues.iterator());
    }

    /**
     * Constructor
     *
     * @param name
     * @param config
     * @param dataIt may be null
     * @param xValues
     * @param yValues
     */
    public CoordinatePlotElement(String name, PlotConfiguration config, Iterator dataIt, Iterator xValues, Iterator yValues) {
        super.setName(name);
        super.setConfig(config);

        setData(dataIt, xValues, yValues);
    }

    /**
     * Costructor
     *
     * @param name
     * @param config
     * @param data may be null
     * @param xValues
     * @param yValues
     */
    public CoordinatePlotElement(String name, PlotConfiguration config, Object[] data, double[] xValues, double[] yValues) {
        this(name, config, new CollectionIterator(data), CollectionIterator.getIterator(xValues), CollectionIterator.getIterator(yValues));
    }

    /**
     * Costructor 
     *
     * coordinates are read from the data with the given getters
     *
     * @param name
     * @param config
     * @param data
     * @param xGetter
     * @param yGetter
     */
    public CoordinatePlotElement(String name, PlotConfiguration config,
            Collection data, ReflectedObject xGetter, ReflectedObject yGetter) {
        Logger l = LogConfig.getLogger();

        super.setName(name);
        super.setConfig(config);

        l.info("start saving data");
        // the collection is iterated three times, so it has to yield its elements in the same
        // order each time or data and coordinates get out of step
        setData(data.iterator(),
                getCoordinates(data.iterator(), xGetter).iterator(),
                getCoordinates(data.iterator(), yGetter).iterator());
    }

    /**
     * Costructor 
     *
     * @param name
     * @param config
     * @param dataName may be null
     * @param xValuesName
     * @param yValuesName
     */
    public CoordinatePlotElement(String name, PlotConfiguration config, String dataName, String xValuesName, String yValuesName) {
        super.setName(name);
        super.setConfig(config);

        // without a data name the element gets an empty data slot of its own
        if (dataName != null) {
            ind_data = config.getDataIndex(dataName);
        } else {
            ind_data = config.addData((Object) null, getDataName());
        }
        // names are converted before the lookup, and getXname/getYname then return these converted
        // names instead of ones built from unique_name
        unique_x_name = PlotConfiguration.PlotData.convertR_id(xValuesName);
        unique_y_name = PlotConfiguration.PlotData.convertR_id(yValuesName);
        ind_x = config.getDataIndex(unique_x_name);
        ind_y = config.getDataIndex(unique_y_name);

        // the vectors already exist in the configuration, so their lengths can only be checked
        // after the lookup
        if (getX().size() != getY().size()) {
            ExceptionManager.throwRuntimeException("x and y have to have the "
                    + "same length!");
        }
    }

    /**
     * data may be null; coordinate pairs with a missing or non-finite value
     * (and their data) are stored separately as rejected values
     * @param dataIt
     * @param xValues
     * @param yValues
     */
    public void setData(Iterator dataIt, Iterator xValues, Iterator yValues) {
        Vector data = (dataIt == null) ? null : new Vector();
        Vector x = new Vector();
        Vector y = new Vector();
        //rejected
        Vector dataR = (dataIt == null) ? null : new Vector();
        Vector xR = new Vector();
        Vector yR = new Vector();

        // stops at the shorter of x and y; the data iterator is advanced exactly once per pair, so
        // a data iterator shorter than the coordinates throws NoSuchElementException
        while (xValues.hasNext() && yValues.hasNext()) {
            //convert coordinates into double values!
            Double currentX = (Double) NumUtils.convertNumber(xValues.next(), Double.class);
            Double currentY = (Double) NumUtils.convertNumber(yValues.next(), Double.class);
            //separate missing values
            if (currentX == null || currentY == null || !Double.isFinite(currentX) || !Double.isFinite((currentY))) {
                xR.add(currentX);
                yR.add(currentY);
                if (dataIt != null) {
                    // the rejected data is kept too, so it stays index-aligned with xR/yR
                    dataR.add(dataIt.next()); //and reject data too
                }
                continue;
            }
            x.add(currentX);
            y.add(currentY);
            if (dataIt != null) {
                data.add(dataIt.next());
            }

        }

        //save data
        ind_data = config.addData(data, dataR, getDataName());
        ind_x = config.addData(x, xR, getXname());
        ind_y = config.addData(y, yR, getYname());

        if (getX().size() != getY().size()) {
            ExceptionManager.throwRuntimeException("x and y have to have the "
                    + "same length!");
        }
    }

    //getter

    public String getXname() {
        // e.g. unique_name "p1" gives "p1.x" unless a name was set by the string constructor
        if (unique_x_name != null) {
            return unique_x_name;
        }
        return unique_name + ".x";
    }

    public String getYname() {
        if (unique_y_name != null) {
            return unique_y_name;
        }
        return unique_name + ".y";
    }

    public String getDataName() {
        return unique_name + ".data";
    }

    public Vector<Double> getX() {
        return (Vector<Double>) config.getData(ind_x);
    }

    public void setX(Vector x) {
        config.setData(x, ind_x);
    }

    public Vector<Double> getY() {
        return (Vector<Double>) config.getData(ind_y);
    }

    public void setY(Vector y) {
        config.setData(y, ind_y);
    }

    @Override
    public Collection<Object> getData() {
        return (Vector<Object>) config.getData(ind_data);
    }

    /**
     * returns Data with Coordinates
     * @return 
     */
    @Override
    public Collection<Tuple<Object>> getDataWithCoordinates() {
        Vector res = new Vector();
        Vector data = (Vector) getData();
        Vector x = getX();
        Vector y = getY();
        for (int i = 0; i < x.size(); i++) {
            // without stored data the string "null" is put in, so every tuple still has three
            // entries
            Object currentData = (data == null) ? "null" : data.get(i);
            res.add(new Tuple<Object>(currentData, x.get(i), y.get(i)));
        }
        return res;
    }

    public void setData(Vector data) {
        config.setData(data, ind_data);
    }

    /**
     * returns data which is enclosed by the shape (ordered by distance to the center of the shape)
     * @param s
     * @return
     */
    @Override
    public Collection<Object> getDataAt(Shape s) {
        //create list with distance to center of the shape
        double xc = s.getBounds().getCenterX();
        double yc = s.getBounds().getCenterY();
        Vector x = getX();
        Vector y = getY();
        Vector data = (Vector) getData();
        Vector res = new Vector();
        // expects a stored data vector to be at least as long as x, since data.get(i) is
        // called for every point inside the shape
        for (int i = 0; i < x.size(); i++) {
            Double currentX = (Double) x.get(i);
            Double currentY = (Double) y.get(i);
            // points set through setX/setY are not filtered, so nulls are skipped here
            if (currentX == null || currentY == null) {
                continue;
            }
            if (s.contains(currentX, currentY)) {
                // distance to the center of the bounding rectangle, which for non-rectangular
                // shapes may differ from the shape's own center
                double distance = Math.sqrt((currentX - xc) * (currentX - xc) + (currentY - yc) * (currentY - yc));
                res.add(new Pair((data == null) ? "null" : data.get(i), distance));
            }
        }

        //order
        Collections.sort(res);

        //extract data
        new Pair<>();
        return Pair.getProjectionOnFirst(res);

    }
}
