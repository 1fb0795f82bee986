package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rplot;
import lmu.utils.Rsession;

/**
 * cumulative histogram of the x values, drawn as a line by an R script sourced for each command
 */
public class CumulativeHistogram extends Histogram implements LineObject {

    Line.STYLE style = Line.STYLE.CONTINUOUS;
    int width = 1;
    /**
     * true counts values up to x (left side), false counts values from x upward
     */
    boolean lessThen = true;
    //percentage values or absolute values
    boolean percentage = true;
    /**
     * start x/y values, if given counted from this position 
     */
    Double startX = null;
    /**
     * null is passed to R as NULL
     */
    Double startY = null;

    /**
     * constructor
     * @param name
     * @param config
     * @param DataX
     * @param DataY
     */
    public CumulativeHistogram(String name, PlotConfiguration config, Vector DataX, Vector DataY) {
        super(name, config, DataX, DataY);
    }

    /**
     * constructor
     * @param name
     * @param config
     * @param DataX
     * @param DataY
     * @param color
     * @param width
     * @param style
     * @param lessThen
     * @param percentage
     * @param startX counted first toward startX and then to startY
     * @param startY counted first toward startX and then to startY
     */
    public CumulativeHistogram(String name, PlotConfiguration config, Vector DataX, Vector DataY,
            Color color, Integer width, Line.STYLE style, Boolean lessThen, Boolean percentage,
            Double startX, Double startY) {
        super(name, config, DataX, DataY);
        // runs after super so the given parameters replace the defaults set in the field
        // declarations
        setParameter(color, width, style, lessThen, percentage, startX, startY);
    }

    /**
     * Constructor
     *
     * values are read from the data with the given getter
     *
     * @param name
     * @param config
     * @param data
     * @param valueGetter
     */
    public CumulativeHistogram(String name, PlotConfiguration config,
           Collection data, ReflectedObject valueGetter) {
        super(name, config, data, valueGetter);
    }

    /**
     * Constructor
     *
     * values are read from the data with the given getter
     *
     * @param name
     * @param config
     * @param data
     * @param valueGetter
     * @param color
     * @param width
     * @param style
     * @param lessThen
     * @param percentage
     * @param startX counted first toward startX and then to startY
     * @param startY counted first toward startX and then to startY
     */
    public CumulativeHistogram(String name, PlotConfiguration config,
            Collection data, ReflectedObject valueGetter, Color color, Integer width, Line.STYLE style, Boolean lessThen,
            Boolean percentage, Double startX, Double startY) {
        super(name, config, data, valueGetter);
        setParameter(color, width, style, lessThen, percentage, startX, startY);
    }
    /**
     * Constructor
     *
     * @param name
     * @param config
     * @param DataXit
     * @param DataYit
     */
    public CumulativeHistogram(String name, PlotConfiguration config, Iterator DataXit, Iterator DataYit) {
        super(name, config, DataXit, DataYit);
    }

    /**
     * Constructor
     *
     * @param name
     * @param config
     * @param DataXit
     * @param DataYit
     * @param color
     * @param width
     * @param style
     * @param lessThen
     * @param percentage
     * @param startX counted first toward startX and then to startY
     * @param startY counted first toward startX and then to startY
     */
    public CumulativeHistogram(String name, PlotConfiguration config, Iterator DataXit, Iterator DataYit, Color color, Integer width, Line.STYLE style, Boolean lessThen,
            Boolean percentage, Double startX, Double startY) {
        super(name, config, DataXit, DataYit);
        setParameter(color, width, style, lessThen, percentage, startX, startY);
    }

    /**
     * Constuktor
     *
     * @param name
     * @param config
     * @param DataX_R_id
     * @param DataY_r_id
     */
    public CumulativeHistogram(String name, PlotConfiguration config, String DataX_R_id, String DataY_r_id) {
        super(name, config, DataX_R_id, DataY_r_id);
    }

    /**
     * constructor
     *
     * @param name
     * @param config
     * @param DataX_R_id
     * @param DataY_r_id
     * @param color
     * @param width
     * @param style
     * @param lessThen
     * @param percentage
     * @param startX counted first toward startX and then to startY
     * @param startY counted first toward startX and then to startY
     */
    public CumulativeHistogram(String name, PlotConfiguration config, String DataX_R_id, String DataY_r_id, Color color, Integer width, Line.STYLE style, Boolean lessThen,
            Boolean percentage, Double startX, Double startY) {
        super(name, config, DataX_R_id, DataY_r_id);
        setParameter(color, width, style, lessThen, percentage, startX, startY);
    }

    /**
     * sets parameter
     * @param color
     * @param width
     * @param style
     * @param lessThen 
     * @param percentage 
     * @param startX
     * @param startY
     */
    public void setParameter(Color color, Integer width, Line.STYLE style, Boolean lessThen, Boolean percentage, Double startX, Double startY) {
        // color is handed to setColor directly; the other fields go through setOptionalParameter
        // together with their current value
        setColor(color);
        this.width = (Integer) setOptionalParameter(this.width, width);
        this.style = (Line.STYLE) setOptionalParameter(this.style, style);
        this.lessThen = (Boolean) setOptionalParameter(this.lessThen, lessThen);
        this.percentage = (Boolean) setOptionalParameter(this.percentage, percentage);
        // setStartX/setStartY ignore null, so once set these can only be replaced, not cleared
        // through the setters
        this.startX = (Double) setOptionalParameter(this.startX, startX);
        this.startY = (Double) setOptionalParameter(this.startY, startY);

    }

    @Override
    public Line.STYLE getStyle() {
        return style;
    }

    @Override
    public LineObject setStyle(Line.STYLE style) {
        this.style = style;
        return this;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public LineObject setWidth(int width) {
        this.width = width;
        return this;
    }

    public boolean isLessThen() {
        return lessThen;
    }

    /**
     * set boolean lessThen - ignore null values
     * when lessThen == true -> cum. histogram on the left side (x values in the range (- infinty,x)
     * @param lessThen
     */
    public void setLessThen(Boolean lessThen) {
        if (lessThen != null) {
            this.lessThen = lessThen;
        }
    }

    public boolean isPercentage() {
        return percentage;
    }

    /**
     *set boolean percentage - ignore null values
     * @param percentage
     */
    public CumulativeHistogram setPercentage(Boolean percentage) {
        if (percentage != null) {
            this.percentage = percentage;
        }
        return this;
    }

    public Double getStartX() {
        return startX;
    }

    /**
     * set double startX - ignore null values
     * first counted right or left from startX, then about startY 
     * @param startX
     */
    public void setStartX(Double startX) {
        if (startX != null) {
            this.startX = startX;
        }
    }

    public Double getStartY() {
        return startY;
    }

    /**
     *  set double startY - ignore null values
     * first counted right or left from startX, then about startY
     * @param startY
     */
    public void setStartY(Double startY) {
        if (startY != null) {
            this.startY = startY;
        }
    }

    @Override
    public HashMap<String, PlotOption> getOptions() {
        HashMap<String, PlotOption> res = new HashMap<String, PlotOption>();
        res.putAll(super.getOptions());
        // setter and getter are referenced by method name, so renaming any of them must be
        // mirrored here; startX and startY are not offered as options
        res.put("style", new PlotOption("style", "setStyle", new ReflectedObject(null, "getStyle"), style.getClass()));
        res.put("width", new PlotOption("width", "setWidth", new ReflectedObject(null, "getWidth"), Integer.class));
        res.put("lessThen", new PlotOption("lessThen", "setLessThen", new ReflectedObject(null, "isLessThen"), Boolean.class));
        res.put("percentage", new PlotOption("percentage", "setPercentage", new ReflectedObject(null, "isPercentage"), Boolean.class));
        return res;

    }

    /**
     * returns data which is bounded by a shape
     * if less then-histogram: right border of the shape is the upper bound
     * else: left border of the shape is the lower bound
     * @param s
     * @return
     */
    @Override
    public Collection<Object> getDataAt(Shape s) {
        Vector res = new Vector();
        // bounds x from 2 to 5: a less-than histogram returns values <= 5, otherwise values >= 2;
        // both borders are inclusive
        double x = (lessThen) ? s.getBounds().getMaxX() : s.getBounds().getMinX();
        Vector X = (Vector<Double>) getX();
        // the data iterator is advanced in step with X, so stored data needs at least as many
        // entries as X; without stored data the x values are returned
        Iterator data = (this.getData() == null) ? X.iterator() : this.getData().iterator();
        for (int i = 0; i < X.size(); i++) {
            Object currentData = data.next();
            if (lessThen && (Double) X.get(i) <= x) {
                res.add(currentData);
            } else if ((!lessThen) && (Double) X.get(i) >= x) {
                res.add(currentData);
            }
        }
        return res;
    }

    /**
     * returns data whose x values lie within the horizontal bounds of the shape
     * @param s
     * @return
     */
    public Collection<Object> getDataAtDifferential(Shape s) {
        Vector res = new Vector();
        double x1 = s.getBounds().getMinX();
        double x2 = s.getBounds().getMaxX();
        Vector X = (Vector<Double>) getX();
        Iterator data = (this.getData() == null) ? X.iterator() : this.getData().iterator();
        for (int i = 0; i < X.size(); i++) {
            Object currentData = data.next();
            // e.g. bounds x from 2 to 5 keep values 2, 3.5 and 5 but drop 5.1
            if ((Double) X.get(i) >= x1 && (Double) X.get(i) <= x2) {
                res.add(currentData);
            }
        }
        return res;
    }
    
    public static class RcumHistConfigurator extends LineObject.RLineObjectConfigurator{
        
        
        @Override
        public String getCommand(PlotElement element,boolean append){
            checkPEtype(element);
            CumulativeHistogram cumHist = (CumulativeHistogram) element;
            // checked before any R code is built
            if (cumHist.getX().size()==0)
                ExceptionManager.throwRuntimeException("unable to draw histogram with empty data");

            // escaped with wescape so the path can be placed inside an R string literal
            String code = "source("+"\""+Rsession.wescape(Rplot.getConfigParam("cumHist").getAbsolutePath())+"\");\n";
            // Double's string form goes straight into the call, e.g. 2.5 -> "startX=2.5"
            String start_x = (cumHist.startX == null) ? "NULL" : cumHist.startX + "";
            String start_y = (cumHist.startY == null) ? "NULL" : cumHist.startY + "";
            String parm = ", col="+cumHist.getColorString()+
                    ", lty=" + (String) Line.RLineConfigurator.style2lty.get(cumHist.style) +
                    ", lwd=" + cumHist.width +
                    ", lessThen=" + Rsession.getRbool(cumHist.lessThen) +
                    ", percentage=" + Rsession.getRbool(cumHist.percentage) +
                    ", startX=" + start_x + ", startY=" + start_y + ", add=T";

            // the first command assigns the vector to an R variable named getXname and sets saved;
            // later commands reuse that variable, so x changed after saving is not sent again
            if (append) { //x values are saved once in R and referenced by name
                if (!cumHist.saved){
                    code += cumHist.getXname() + "<-" + Rsession.c(cumHist.getX()) + ";\n";
                    cumHist.saved = true;
                }
                return code + "cumHist(" + cumHist.getXname() + parm + ");\n";
            } else {
                // without append the whole vector is inlined in every command
                return code + "cumHist(" + Rsession.c(cumHist.getX()) + parm + ");\n";
            }
        }
        
        public void checkPEtype(PlotElement element) {
            if (!(element instanceof CumulativeHistogram)) {
                ExceptionManager.throwRuntimeException("wrong configurator for "+ element.getClass() +" can only plot Line");
            }
        }

        @Override
        public Pair<Double, Double> getXplotRange(PlotElement element, boolean observeCurrentSettings) {
                checkPEtype(element);
                CumulativeHistogram cumHist = (CumulativeHistogram) element;
                return getMinAndMax(cumHist.getX(), observeCurrentSettings);
        }

        @Override
        public Pair<Double, Double> getYplotRange(PlotElement element, boolean observeCurrentSettings) {
            checkPEtype(element);
            CumulativeHistogram histogram = (CumulativeHistogram) element;
            // observeCurrentSettings moves the lower end of the absolute range to 1
            double min = 0;
            if (observeCurrentSettings) {
                //beginning from 1
               min = 1;
            }
            // percentages get a fixed 0 to 1.1 range with room above 100%; absolute counts go up
            // to n, e.g. 40 values -> (0, 40) or (1, 40)
            if (histogram.percentage) {
                return new Pair(0d, 1.1d);
            } else {
                return new Pair((double) min, (double) histogram.getX().size());
            }
        }

        @Override
        public void configureLegend(PlotElement element, int elementNumber, HashMap<String, String[]> rParam, int numberOfElements) {
            checkPEtype(element);
            CumulativeHistogram cumHist = (CumulativeHistogram) element;

            // writes only this element's slot; "0" and "-1" are the defaults handed to getSetting
            // for the arrays
            getSetting("col", "0", rParam, numberOfElements)[elementNumber] = PlotElement.PlotElementRConfigurator.RCOLOR.getRname(element.color.firstElement());
            getSetting("lwd", "-1", rParam, numberOfElements)[elementNumber] = cumHist.width + "";
            getSetting("lty", "0", rParam, numberOfElements)[elementNumber] = (String) Line.RLineConfigurator.style2lty.get(cumHist.style)+"";
        }

        @Override
        public int numberOfLegendElements(PlotElement element) {
            // the whole histogram is one line, so one legend entry
            return 1;
        }
    }
}
