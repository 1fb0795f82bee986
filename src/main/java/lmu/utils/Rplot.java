/*
 * Renders plots by sending R commands to an Rsession, which writes the image to a file through a
 * graphics device. The constructor opens a device on a temporary file and points the session at a
 * temporary command file. plot() translates each element of the shared RPlotConfiguration into R
 * code, using a static map from element class to configurator. endDevice() runs the queued
 * commands, reads the plot region's data and device coordinates back from R, closes the device and
 * restores the session's command-file settings. RPlotConfiguration then uses those coordinates to
 * map image pixels to data values and to find data under a click, rectangle or shape.
 */
package lmu.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import lmu.utils.plotting.Abline;
import lmu.utils.plotting.Axis;
import lmu.utils.plotting.Barplot;
import lmu.utils.plotting.BinnedHistogram;
import lmu.utils.plotting.Boxplot;
import lmu.utils.plotting.ContourPlot;
import lmu.utils.plotting.CumulativeHistogram;
import lmu.utils.plotting.DensityHistogram;
import lmu.utils.plotting.DensityScatter;
import lmu.utils.plotting.DensityScatter2;
import lmu.utils.plotting.ExplicitHistogram;
import lmu.utils.plotting.Histogram;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.LineSegments;
import lmu.utils.plotting.PlotConfiguration;
import lmu.utils.plotting.PlotElement;
import lmu.utils.plotting.PointLabels;
import lmu.utils.plotting.Points;
import lmu.utils.plotting.Tree;

import org.jdom.Element;

/**
 * class to create simple plots. The plot is not drawn in a GUI but through an R session.
 */
public class Rplot {

    /**
     * R session that receives every plot command; destroy() also destroys it, even when the caller
     * supplied it.
     */
    public Rsession session;
    /**
     * Graphics device chosen at construction; init opens it for the temporary plot file.
     */
    DEVICE dev;
    /**
     * Shared by all instances: maps an element's exact runtime class to the configurator that
     * writes its R code, legend entries and axis ranges. The static block at the end of the class
     * fills it, so a subclass of a registered element needs its own entry.
     */
    static HashMap<Class, PlotElement.PlotElementRConfigurator> element2configurator = new HashMap<>();
    
    public Rsession getSession() {
        return session;
    }

    public RPlotConfiguration getConfiguration() {
        return config;
    }
    /**
     * Public and read at each plot() call, so replacing it between plots (as main does) makes the
     * next plot use the new elements.
     */
    public RPlotConfiguration config = new RPlotConfiguration();

    /**
     * Temporary R script that collects the queued plot commands; init makes it the session's
     * command file.
     */
    public File plotCommands;
    /**
     * Session's use-command-file flag as it was before init redirected it; endDevice puts it back.
     */
    public Boolean savedUseCommandFileStatus;
    /**
     * Session's command file before init replaced it; endDevice puts it back along with the flag.
     */
    public File savedCommandFile;
    /**
     * Temporary image file created in init; getPlotFile and getBufferedImage read this file.
     */
    File plot = null;
    Logger log = LogConfig.getLogger();
    static File utilsScript = null; // where the helper functions to extract parameters of the plot are defined
    /**
     * Shared by all instances: fraction of the device span used as the half-width of the search
     * box in getDataAt; setEPSILON changes it for every plot.
     */
    public static double EPSILON = 0.01;

    /**
     * Uses a fresh default configuration, the PNG device and a new session.
     */
    public Rplot() {
        this(new RPlotConfiguration(), DEVICE.PNG);
    }

    public Rplot(RPlotConfiguration configuration) {
        this(configuration, DEVICE.PNG);
    }

    /**
     * Uses the PNG device and plots through the given session instead of starting a new one.
     */
    public Rplot(RPlotConfiguration configuration, Rsession session) {
        this(configuration, DEVICE.PNG, session);
    }

    public Rplot(RPlotConfiguration configuration, DEVICE device) {
        this(configuration, device, null);
    }

    /**
     * Every constructor ends here, so each Rplot opens a device on a temporary file as soon as it
     * is built.
     */
    public Rplot(RPlotConfiguration configuration, DEVICE device, Rsession session) {
        this.dev = device;
        this.config = configuration;
        this.session = session;
        // Changes the static default timeout, which affects every Rsession created afterwards, not
        // only this plot's session.
        Rsession.default_timeout = -1;
        init();

    }

    /**
     * Initialisation must leave the session writing to plotCommands and a device open, because
     * plot() and endDevice() rely on both.
     */
    private void init() {
        try {
            // A session created here is switched to command-file mode before the flag is saved, so
            // endDevice restores it to true.
            if (this.session == null) {
                this.session = new Rsession();
                this.session.setUseCommandFile(true);
            }
            // Created anew for each instance and removed at JVM exit if destroy() never deletes
            // it.
            plotCommands = File.createTempFile("plotCommand", ".R");
            plotCommands.deleteOnExit();
            // Saves the session's settings before they are overwritten two lines below; endDevice
            // uses the saved values to undo the change.
            savedUseCommandFileStatus = this.session != null ? this.session.useCommandFile : null;
            savedCommandFile = this.session != null ? this.session.commandFile : null;
            this.session.useCommandFile = true;
            this.session.commandFile = plotCommands;
            // devActive is always false on a new instance, so this branch always runs from the
            // constructor.
            if (!devActive) {
                plot = File.createTempFile("plot", "." + dev.suffix);
                plot.deleteOnExit();
                log.debug("start new plot device to " + plot.getAbsolutePath());
                startDevice(dev, plot);
            }
        } catch (IOException e) {
            ExceptionManager.throwRuntimeException("error while initing Rplot: ", e);
        }
    }

    /**
     * Copies the current R command script to target and overwrites it if it exists; an I/O failure
     * is rethrown as a runtime exception.
     */
    public void savePlotCommandFile(File target) {
        try {
            Files.copy(plotCommands.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            ExceptionManager.throwRuntimeException("unable to copy file " + plotCommands.getAbsolutePath() + " to " + target.getAbsolutePath());
        }
    }

    /**
     * Reads "r.config", found next to Rsession, as a properties file and resolves the named entry
     * to a file through Rsession.getPath. Any failure, including a missing config file, becomes a
     * runtime exception, so the method never returns quietly on error.
     */
    public static File getConfigParam(String param) {
        File ret = null;
        try {
            // check config file
            File configFile = ConfigFileGetter.getConfigFile(Rsession.class, "r.config");
            Properties p = new Properties();
            p.load(new FileReader(configFile));
            ret = Rsession.getPath(p, param, configFile, false);
        } catch (Exception e) {
            ExceptionManager.throwRuntimeException("unable to get parameter " + param + " from config file", e);
        }
        return ret;
    }

    /**
     * Fills the four coordinate pairs of the configuration from R. endDevice calls it while the
     * device is still open, because the helper reads the settings of the current device. The
     * script path is looked up once and cached in the static field for all instances.
     */
    public void getPlotCoords() {
        if (utilsScript == null) {
            File scriptFile = getConfigParam("utilsScript");
            utilsScript = scriptFile;
        }
        if (utilsScript != null && utilsScript.exists()) {
            // The helper script is sourced again on every call before getAxesCoordinates() is run,
            // so the function exists even in a new session.
            session.invokeCommand("source(\"" + session.wescape(utilsScript.getAbsolutePath()) + "\")", true, false);
            String commandResult = session.invokeCommand("getAxesCoordinates()", true, false);
            // The printed R list is parsed line by line: a line starting with "$" names an entry,
            // and the next line holds its values.
            String results[] = commandResult.split("\n");
            for (int i = 0; i < results.length; i++) {
                String string = results[i];
                // Skips ahead to the value line. values[0] is ignored, so that line should start
                // with a token such as R's "[1]" index. For example, "$my.x" followed by "[1] 0.5
                // 10.2" sets myxCoords to (0.5, 10.2).
                if (string.startsWith("$")) {
                    i++;
                    String values[] = Pattern.compile(" +").split(results[i]);
                    if (string.startsWith("$my.x")) {
                        config.myxCoords = new Pair<>(session.getRdouble(values[1]), session.getRdouble(values[2]));
                    } else if (string.startsWith("$my.y")) {
                        config.myyCoords = new Pair<>(session.getRdouble(values[1]), session.getRdouble(values[2]));
                    } else if (string.startsWith("$dev.x")) {
                        config.devxCoords = new Pair<>(session.getRdouble(values[1]), session.getRdouble(values[2]));
                    } else if (string.startsWith("$dev.y")) {
                        config.devyCoords = new Pair<>(session.getRdouble(values[1]), session.getRdouble(values[2]));
                    }
                }
            }
        } else {
            // Without the helper script, no mapping between pixels and data can be computed, so
            // this fails hard instead of leaving the coordinates null.
            throw new RuntimeException("cannot find utils script: " + (utilsScript == null ? "<not set at all>" : utilsScript.getAbsolutePath()));
        }
    }

    /**
     * Builds a plot from an XML description. The root element gives labels (default "x" and "y")
     * and log flags. Each "plotelement" child whose type is "points" becomes a Points element over
     * the table columns named by its x and y attributes. Other types are ignored.
     */
    public static Rplot createPlotFromConfig(File plotconfig, DataTable table) {
        Logger log = LogConfig.getLogger();

        if (table == null) {
            log.info("table null");
        }

        Rplot ret = new Rplot();
        Element plotElement = XMLUtils.getRootElement(plotconfig);

        // getAttrib falls back to "x" and "y"; the log flags default to false.
        ret.config.setXlabel(XMLUtils.getAttrib(plotElement, "xlab", "x", false));
        ret.config.setYlabel(XMLUtils.getAttrib(plotElement, "ylab", "y", false));
        ret.config.setLogX(XMLUtils.getBooleanAttrib(plotElement, "logX", false));
        ret.config.setLogY(XMLUtils.getBooleanAttrib(plotElement, "logY", false));

        List<Element> plotelements = (List<Element>) plotElement.getChildren("plotelement");
        for (Element element : plotelements) {
            String type = element.getAttributeValue("type");
            String x = element.getAttributeValue("x");
            String y = element.getAttributeValue("y");

            if (type.equals("points")) {
                Vector color = null;
                // A "data" attribute names the table column used as the points' data; without it,
                // the whole table.data is passed.
                if (element.getAttribute("data") != null) {
                    color = table.getColumn(element.getAttributeValue("data"), false);
                } else {
                    color = table.data;
                }
                // The Points object is not kept in a local list; it receives ret.config at
                // construction, which is the configuration the returned Rplot plots from.
                Points points = new Points("points", ret.config, table.getColumn(x, false), table.getColumn(y, false), color);
            }

        }
        return ret;
    }

    /**
     * Writes the static EPSILON, so the new value applies to every Rplot, not only this one.
     */
    public void setEPSILON(double epsilon) {
        EPSILON = epsilon;
    }

    /**
     * get the commands necessary to start a device.
     */
    public Vector<String> getDeviceStartCommands(DEVICE dev, File plot) {
        // Only builds the two commands and does not run them. Width, height and dpi come from the
        // configuration, and dev.suffix is used as the Cairo type (for example "png" or "pdf").
        Vector<String> commands = new Vector<>();
        commands.add("library(Cairo)");
        String deviceCommand = String.format("Cairo(file=\"%s\",type=\"%s\", width=%d, height=%d, dpi=%d, bg=\"white\")",
                session.wescape(plot.getAbsolutePath()), dev.suffix, config.getWidth(), config.getHeight(),config.getDpi());
        commands.add(deviceCommand);
        return commands;
    }
    /**
     * True between startDevice and endDevice; it stops init and plot() from opening a second
     * device and makes endDevice do nothing the second time.
     */
    boolean devActive = false;

    /**
     * Clears the command file first, so commands queued earlier are dropped and this device
     * command comes first in the script. The plot field is not changed here, so getPlotFile keeps
     * returning the file from init even when another file is passed.
     */
    private void startDevice(DEVICE dev, File plot) {
        session.clearCommandFile();
        log.debug("starting device with width: " + config.getWidth());
        try {

            // check config file
            File configFile = ConfigFileGetter.getConfigFile(Rsession.class, "r.config");
            Properties p = new Properties();
            p.load(new FileReader(configFile));
            // The "GDD" property in r.config selects the Cairo device; when it is missing, the
            // device's own R function is used.
            boolean useGDD = Boolean.parseBoolean(p.getProperty("GDD", "false"));
            if (useGDD) {
                session.invokeCommand("library(Cairo)", true, true);
                String plotCommand = String.format("Cairo(file=\"%s\",type=\"%s\", width=%d, height=%d, dpi=%d, bg=\"white\")",
                        session.wescape(plot.getAbsolutePath()), dev.suffix, config.getWidth(), config.getHeight(),config.getDpi());
                session.invokeCommand(plotCommand, true, true);
            } else {
                // dev.command is called as an R function with the file path. PDF and PostScript
                // sizes are converted from pixels to inches, for example 720 / 72 = 10. For EPS
                // the command text "setEPS();postscript" yields two R statements.
                session.invokeCommand(dev.command + "(\"" + session.wescape(plot.getAbsolutePath()) + "\", width=" + dev.getUnitForDev(config.getWidth()) + ",, height=" + dev.getUnitForDev(config.getHeight()) + ")", true, true);
            }
        } catch (ConfigFileGetter.ConfigFileNotFound ex) {
            ExceptionManager.throwRuntimeException("R config file r.config not found");
        } catch (IOException ex) {
            ExceptionManager.throwRuntimeException("unable to read R config file r.config");
        }
        // Coordinates from an earlier plot would be wrong for the new device, so they are cleared
        // until endDevice reads them again.
        config.myxCoords = null;
        config.myyCoords = null;
        config.devxCoords = null;
        config.devyCoords = null;
        devActive = true;
    }

    /**
     * Runs the queued script, reads the plot coordinates and closes the device, in that order.
     * getPlotCoords must run before dev.off(), because afterwards the device it queries is gone.
     * The session settings are restored even when no device was active.
     */
    public void endDevice() {
        if (devActive) {
            try {
                // In command-file mode, nothing has been sent to R until this point; a timeout
                // here becomes a RuntimeException.
                if (session.useCommandFile) {
                    session.executeCommandFile();
                }
            } catch (Rsession.TimeoutException e) {
                throw new RuntimeException("timeout while plotting");
            }
            getPlotCoords();
            session.invokeCommand("dev.off()", false);
        }
        // The saved flag is always set by init, so the else branch covers only an instance whose
        // init did not reach that line.
        if (savedUseCommandFileStatus != null) {
            session.setUseCommandFile(savedUseCommandFileStatus);
            session.commandFile = savedCommandFile;
        } else {
            session.setUseCommandFile(false);
        }
        // Allows plot() to open a fresh device on the same file later.
        devActive = false;
    }

    /**
     * Finishes the plot first, so the returned temporary file is complete; it is deleted at JVM
     * exit or by destroy().
     */
    public File getPlotFile() {
        endDevice();
        log.debug("will create plot from : " + plot.getAbsolutePath() + " size: " + plot.length());
        return plot;
    }

    public void savePlotTo(File to) {
        FileUtils.copy(getPlotFile(), to);
    }

    public BufferedImage getBufferedImage(boolean exterminate) {
        return getBufferedImage(exterminate, false);
    }

    /**
     * noresize is not read. An empty plot file returns null. Otherwise the image is decoded and
     * also cached in config.bim, which the rectangle lookups in RPlotConfiguration need. With
     * exterminate, the session is destroyed and the file deleted after reading.
     */
    public BufferedImage getBufferedImage(boolean exterminate, boolean noresize) {

        endDevice();
        log.debug("will create plot from : " + plot.getAbsolutePath() + " size: " + plot.length());
        // A zero-length file means R wrote nothing. The file is deleted so a later call also
        // returns null instead of trying to decode it.
        if (plot.length() == 0) {
            if (exterminate) {
                session.destroy();
            }
            plot.delete();
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(plot);
            // ImageIO.read returns null for formats it cannot decode, such as PDF or PostScript
            // output. The exception thrown here is caught below and rethrown with the file path.
            if (image == null) {
                ExceptionManager.throwRuntimeException("loaded image is null: file size: " + plot.length());
            }
            // Kept so that getTransformedRectangle can draw the selection onto the image that was
            // shown.
            config.bim = image;
            if (exterminate) {
                plot.delete();
                session.destroy();
            }
            return image;
        } catch (Exception e) {
            if (exterminate) {
                session.destroy();
            }
            String msg = "error while reading image from " + plot.getAbsolutePath() + " " + e.getMessage();
            throw new RuntimeException(msg, e);
        }
    }

    public BufferedImage getBufferedImage() {
        return getBufferedImage(false);
    }

    /**
     * Releases the R session and temporary files if the object is collected without destroy()
     * having been called.
     */
    @Override
    public void finalize() {
        destroy();
    }

    /**
     * Destroys the session even when the caller supplied it, and deletes both temporary files; the
     * instance cannot plot afterwards.
     */
    public void destroy() {
        session.destroy(false);

        if (plot != null) {
            plot.delete();
        }
        plotCommands.delete();
    }

    /**
     * Sends a raw R plot() call; x, y and options are inserted as they are, so they must already
     * be valid R expressions.
     */
    public void plot(String x, String y, String options) {
        session.invokeCommand("plot(" + x + ", " + y + ", " + options + ")");
    }

    /**
     * Commands recorded during the last plot(boolean) while save_commands is set; null until then.
     */
    Vector<String> current_buffer = null;
    boolean save_commands = false;

    public void setSaveCommandBuffer(boolean s) {
        save_commands = s;
    }

    /**
     * The configuration must hold at least one element. Opens a device if endDevice closed the
     * last one, sets up the empty plot and axes, then sends each element's command and finally the
     * legend.
     */
    public void plot(boolean downsample) {
        if (config.elements.size() == 0) {
            ExceptionManager.throwRuntimeException("no PlotElements to plot");
        }
        // Must run before startPlot, because getPlotOptionString reads logY to build the log
        // argument.
        for (PlotElement e : config.elements) {
            if (e instanceof Barplot && ((Barplot) e).isLogY()) {
                config.setLogY(true);
            }
        }

        if (!devActive) {
            log.debug("start device");
            startDevice(dev, plot);
        } else {
            log.debug("device already active");
        }
        // Recording starts before the first command so that the buffer read below holds the whole
        // plot.
        if (save_commands) {
            session.activateCommandBuffer(save_commands);
        }
        // startPlot also fills any missing axis limits from the elements, so the ranges are fixed
        // before the elements are drawn.
        session.invokeCommand(config.startPlot(), true, true);
        log.debug("invoking start plot for " + session.hashCode());
        for (PlotElement plotElement : config.elements) {
            // Lookup is by exact runtime class in the static map.
            PlotElement.PlotElementRConfigurator plotConf = element2configurator.get(plotElement.getClass());

            String command = plotConf.getCommand(plotElement, downsample);
            session.invokeCommand(command, true, true);

        }
        // Comes last so that the legend is drawn over the elements.
        session.invokeCommand(config.addLegendToPlot(), true, true);
        if (save_commands) {
            current_buffer = session.getCommandBuffer();
        }
    }

    public Vector<String> getCommandBuffer() {
        return current_buffer;
    }

    /**
     * R's curve() with add=T draws the function over the current plot, so this belongs after
     * plot().
     */
    public void addFunction(String function, String parameter) {
        session.invokeCommand("curve(" + function + ", add=T, " + parameter + ")", true);
    }

    /**
     * Output devices: command is the R function that opens the device, suffix is the file
     * extension and Cairo type, and inches marks devices whose size R expects in inches.
     */
    public enum DEVICE {

        /**
         * PS and EPS share the "ps" suffix; EPS runs setEPS() before postscript in the same
         * command text.
         */
        PNG("png", false), PDF("pdf", true), PS("postscript", "ps", true), EPS("setEPS();postscript", "ps", true);
        public String command;
        public String suffix;
        public boolean inches;

        private DEVICE(String command, boolean inches) {
            this.command = command;
            this.inches = inches;
            this.suffix = command;
            // Each constant is registered under its command text, so get("png") returns PNG and PS
            // is found under "postscript", not "ps".
            EnumGetter.add(command, this);
        }

        private DEVICE(String command, String suffix, boolean inches) {
            this(command, inches);
            this.suffix = suffix;
        }

        public static DEVICE get(String name) {
            return (DEVICE) EnumGetter.get(name);
        }
        /**
         * Pixels per inch used to convert the configured pixel sizes for devices measured in
         * inches.
         */
        public int ppi = 72;

        /**
         * Divides by ppi only for devices measured in inches: 720 gives 10.0 for PDF and stays 720
         * for PNG.
         */
        public double getUnitForDev(double val) {
            if (inches) {
                return (val / ppi);
            }
            return val;
        }
    }

    /**
     * plot configuration subclass specific for the usage in R.
     * This one maps points in the image to dimensions in the plot.
     */
    public static class RPlotConfiguration extends PlotConfiguration {

        /**
         * Extends the plot configuration with the R-specific parts: axis limits found from the
         * elements, option strings for R, the legend command and the mapping between image pixels
         * and data.
         */
        Logger log = LogConfig.getLogger();
        /**
         * Data-space extents of the plot region (my*) and the matching device pixel extents
         * (dev*), read from R by getPlotCoords. They are null from startDevice until endDevice,
         * and every pixel/data mapping below requires them.
         */
        Pair<Double, Double> myxCoords = null;
        Pair<Double, Double> myyCoords = null;
        Pair<Double, Double> devxCoords = null;
        Pair<Double, Double> devyCoords = null;
        /**
         * Elements left out of the legend; addLegendToPlot also adds each element whose
         * showInLegend() is false, and nothing here removes entries.
         */
        HashSet<PlotElement> ignoreForLegend = new HashSet<>();
        /**
         * Image decoded by getBufferedImage; getTransformedRectangle draws on it and fails while
         * it is null.
         */
        BufferedImage bim = null;

        public void ignoreInLegend(PlotElement element) {
            ignoreForLegend.add(element);
        }

        /**
         * Fetches the numeric result of the R expression, stores it under the expression text as
         * its name, marks that name as loaded and returns addData's result.
         */
        public int addLoadedNumericData(String data, Rsession session) {
            Vector d = session.getDoubleResult(data);
            int ret = this.data.addData(d, data);
            this.data.setLoaded(data);
            return ret;
        }

        /**
         * Labels are passed through Rsession.quote, so they reach R as string literals.
         */
        @Override
        public String getLabelOptionString() {
            return String.format("xlab=%s, ylab=%s", Rsession.quote(xlabel), Rsession.quote(ylabel));
        }

        /**
         * @return the options that are applied to a plot command in the r session
         */
        @Override
        public String getPlotOptionString() {

            // Limits left unset are found from the elements; if no element reports a range, the R
            // value NULL lets R choose.
            if (xlimits == null) {
                autoDetectXLimits();
            }
            String params_xlim = xlimits == null ? "NULL" : "c(" + xlimits.getFirst() + "," + xlimits.getSecond() + ")";
            if (ylimits == null) {
                autoDetectYLimits();
            }
            String params_ylim = ylimits == null ? "NULL" : "c(" + ylimits.getFirst() + "," + ylimits.getSecond() + ")";
            // Builds R's log argument: "xy" when both axes are logarithmic, "x" or "y" for one
            // axis, and "" for neither.
            String params_log = (logX ? "x" : "") + (logY ? "y" : "");
            // axes=FALSE because startPlot draws the axes separately from xAxis and yAxis.
            String optionString = String.format("%s, xlim=%s, ylim=%s, main=%s, log=%s, axes=FALSE, frame.plot=%s, las=%s",
                    getLabelOptionString(), params_xlim, params_ylim, Rsession.quote(title), Rsession.quote(params_log),
                    Rsession.getRbool(frame), getLabelRotation().getId());
            return optionString;
        }

        /**
         * Produces the R preamble: margins, text scale (formatted with three decimals, for example
         * 1.5 gives "par(cex=1.500)"), label scale, an empty plot of type "n" that sets up the
         * coordinate system, and the axis commands when axes are set. Elements are drawn into this
         * frame afterwards.
         */
        public String startPlot() {
            String str = String.format("par(mar=%s);\npar(cex=%2.3f);\npar(cex.lab=%s);\nplot(1, type=\"n\", %s);\n%s%s",
                    Rsession.c(CollectionIterator.getIterator(margins)),
                    scale,
                    labelsScale,
                    getPlotOptionString(),
                    xAxis != null ? xAxis.getRPlotCommand() + ";\n" : "",
                    yAxis != null ? yAxis.getRPlotCommand() : "");
            return str;
        }

        /**
         * measures the widest of the given labels in margin units, using a temporary Cairo device.
         */
        public static double getLabelWidthInMarginUnits(PlotConfiguration config, Collection<String> labels) {
            // Uses its own short-lived session and a device on a temporary file, so the main
            // plot's device and command file are not touched; both are discarded before returning.
            Rsession session = new Rsession();
            session.invokeCommand("library(Cairo)");
            File noplot = FileUtils.createTmpFile(null, "emptydevice", ".R");
            String deviceCommand = String.format("Cairo(file=\"%s\",type=\"%s\", width=%d, height=%d, bg=\"white\")",
                    Rsession.wescape(noplot.getAbsolutePath()), DEVICE.PNG.command, config.getWidth(), config.getHeight());
            session.invokeCommand(deviceCommand);
            //        +.25 => add a bit to the string size
            double ret = (Double) session.getDoubleResult("(max(strwidth(" + Rsession.cString(labels) + ", units=\"inches\"))+.25)*(par(\"mar\")/par(\"mai\"))[1]").get(0);
            session.destroy();
            noplot.delete();
            return ret;
        }

        /**
         * Looks up the outer class's static map by the element's exact class.
         */
        public PlotElement.PlotElementRConfigurator getPlotConfigurator(PlotElement peer) {
            return element2configurator.get(peer.getClass());
        }

        /**
         * Returns R code for the legend. A legendScript is sourced first. A legendCommand replaces
         * everything built here. Otherwise a legend() call is built only when legendpos is set;
         * without legendpos, only the source line or an empty string is returned.
         */
        private String addLegendToPlot() {

            String ret = legendScript != null ? "source(\"" + Rsession.wescape(legendScript.getAbsolutePath()) + "\"" + ")\n" : "";
            if (legendCommand != null) {
                return ret + legendCommand;
            }
            StringBuffer legendBuffer = new StringBuffer();
            HashMap<String, String[]> legendCbind = new HashMap<>();

            int numbLegendElements = 0;
            // Marks hidden elements before the counting pass, so both passes below skip the same
            // elements.
            for (PlotElement plotElement : elements) {
                if (!plotElement.showInLegend()) {
                    ignoreForLegend.add(plotElement);
                }
            }
            // The first pass totals the legend entries, because each configurator is told the
            // total when it fills in its values.
            for (PlotElement plotElement : elements) {
                if (ignoreForLegend.contains(plotElement)) {
                    continue;
                }
                PlotElement.PlotElementRConfigurator plotConf = getPlotConfigurator(plotElement);
                int elementNCount = plotConf.numberOfLegendElements(plotElement);
                numbLegendElements += elementNCount;
            }
            int legIndex = 0;
            // The second pass gives each element its starting index. Elements with 1 and 3 entries
            // get offsets 0 and 1, with a total of 4. Configurators write their per-entry values
            // into legendCbind under the R argument name.
            for (PlotElement plotElement : elements) {
                if (ignoreForLegend.contains(plotElement)) {
                    continue;
                }
                PlotElement.PlotElementRConfigurator plotConf = getPlotConfigurator(plotElement);
                plotConf.configureLegend(plotElement, legIndex, legendCbind, numbLegendElements);
                legIndex += plotConf.numberOfLegendElements(plotElement);
            }
            if (legendpos != null) {
                legendBuffer.append("legend(" + Rsession.quote(legendpos) + ", ");
                // Without explicit legendNames, each visible element adds its own names in the
                // same order as the indices above.
                if (legendNames == null) {
                    Vector<String> tmpLegendNames = new Vector<>();
                    for (PlotElement plotElement : elements) {
                        if (ignoreForLegend.contains(plotElement)) {
                            continue;
                        }
                        PlotElement.PlotElementRConfigurator plotConf = getPlotConfigurator(plotElement);
                        plotConf.addLegendName(plotElement, tmpLegendNames);
                    }
                    legendBuffer.append(Rsession.cString(tmpLegendNames));
                } else {
                    legendBuffer.append(Rsession.cString(legendNames));
                }
                // Each collected argument becomes name=c(...). HashMap order decides the argument
                // order, which R matches by name.
                for (String arg : legendCbind.keySet()) {
                    legendBuffer.append(", " + arg + "=" + Rsession.c(legendCbind.get(arg)));
                }
                if (legendTitle != null) {
                    legendBuffer.append(", title=" + Rsession.quote(legendTitle));
                }
                if (erase_box_around_legend) {
                    legendBuffer.append(", bty=\"n\"");
                }
                legendBuffer.append(", bg=\"white\"");

                legendBuffer.append(")");
            }

            return ret + legendBuffer.toString();
        }

        /**
         * Combines the x ranges of all elements into the smallest interval that covers them;
         * elements that report null are skipped. Ranges (0, 5) and (2, 8) give (0, 8). If none
         * reports a range, xlimits becomes null.
         */
        public void autoDetectXLimits() {
            double xlower = Double.POSITIVE_INFINITY;
            double xupper = Double.NEGATIVE_INFINITY;
            log.debug("autoDetectX");
            for (PlotElement plotElement : elements) {
                PlotElement.PlotElementRConfigurator element2configurator = getPlotConfigurator(plotElement);
                Pair<Double, Double> xrange = element2configurator.getXplotRange(plotElement, isLogX());
                if (xrange == null) {
                    continue;
                }
                if (xlower > xrange.getFirst()) {
                    xlower = xrange.getFirst();
                }
                if (xupper < xrange.getSecond()) {
                    xupper = xrange.getSecond();
                }
            }
            // The lower bound stays infinite only when no element reported a range.
            if (xlower != Double.POSITIVE_INFINITY) {
                xlimits = new Pair<>(xlower, xupper);
            } else {
                xlimits = null;
            }

        }

        /**
         * Same as autoDetectXLimits for y, asking each configurator for its range under the
         * current log-y setting.
         */
        public void autoDetectYLimits() {
            double ylower = Double.POSITIVE_INFINITY;
            double yupper = Double.NEGATIVE_INFINITY;
            log.debug("autoDetectY");
            for (PlotElement plotElement : elements) {
                PlotElement.PlotElementRConfigurator element2configurator = getPlotConfigurator(plotElement);
                Pair<Double, Double> yrange = element2configurator.getYplotRange(plotElement, isLogY());
                if (yrange == null) {
                    continue;
                }
                if (ylower > yrange.getFirst()) {
                    ylower = yrange.getFirst();
                }
                if (yupper < yrange.getSecond()) {
                    yupper = yrange.getSecond();
                }
            }
            if (ylower != Double.POSITIVE_INFINITY) {
                ylimits = new Pair<>(ylower, yupper);
            } else {
                ylimits = null;
            }
        }

        /**
         * Limits are detected on first access, so callers never see null while some element
         * reports a range.
         */
        @Override
        public Pair<Double, Double> getXlimits() {
            if (xlimits == null) {
                autoDetectXLimits();
            }
            return super.getXlimits();
        }

        @Override
        public Pair<Double, Double> getYlimits() {
            if (ylimits == null) {
                autoDetectYLimits();
            }
            return super.getYlimits();
        }

        /**
         * Collects all elements' data into one set, so an object shown by several elements appears
         * once; elements with null data are skipped.
         */
        public Collection<Object> getData() {
            Set<Object> ret = new HashSet<>();
            for (PlotElement plotElement : elements) {
                if (plotElement.getData() != null) {
                    ret.addAll(plotElement.getData());
                }
            }
            return ret;
        }

        /**
         * Same union as getData but over data paired with coordinates; null results are skipped.
         */
        public Collection<Tuple<Object>> getDataWithCoords() {
            Set<Tuple<Object>> ret = new HashSet<>();
            for (PlotElement plotElement : elements) {
                Collection<? extends Tuple<Object>> dataWithCoordinates = plotElement.getDataWithCoordinates();
                log.debug("got tuples %s", dataWithCoordinates == null ? null : dataWithCoordinates.size());
                if (dataWithCoordinates != null) {
                    ret.addAll(dataWithCoordinates);
                    log.debug("adding them, data has now %d", ret.size());
                }
            }
            log.debug("data contains %d elements", ret.size());
            return ret;
        }

        /**
         * Converts an image x pixel to a data x value. Linear case: with devxCoords (100, 500) and
         * myxCoords (0, 10), pixel 300 gives 0 + 200 / 400 * 10 = 5.
         */
        public double getX(double imagePos) {
            if (!this.isLogX()) {
                return myxCoords.getFirst() + (imagePos - devxCoords.getFirst()) / (devxCoords.getSecond() - devxCoords.getFirst()) * (myxCoords.getSecond() - myxCoords.getFirst());
            } else {

                // Log case: the relative position is applied in log space. With myxCoords (1, 100)
                // and relative position 0.5, the exponent is 0 + 0.5 * 2 = 1, so the result is 10.
                double relativePos = (imagePos - devxCoords.getFirst()) / (devxCoords.getSecond() - devxCoords.getFirst());
                double base = logbase;
                double unloggedImageRange = ((Math.log(myxCoords.getSecond()) / Math.log(base)) - (Math.log(this.myxCoords.getFirst()) / Math.log(base)));
                double exponentclicked = (Math.log(this.myxCoords.getFirst()) / Math.log(base)) + (relativePos * unloggedImageRange);
                double shiftInImage = Math.pow((double) logbase, exponentclicked);
                log.debug("relative pos device: " + relativePos);
                log.debug("limits in image: %.3f, %.3f -> range is %.3f", (Number) myxCoords.getFirst(), myxCoords.getSecond(), myxCoords.getSecond() - myxCoords.getFirst());
                log.debug("logged limits in image: %.3f, %.3f -> range is %.3f", (Math.log(this.myxCoords.getFirst()) / Math.log(base)), (Math.log(this.myxCoords.getSecond()) / Math.log(base)), unloggedImageRange);
                log.debug("exponent of clicked position: " + exponentclicked);
                log.debug("shift in image: " + shiftInImage);
                return shiftInImage;
            }
        }
        /**
         * Base used by getX and getY to undo the log axis; getImageX and getImageY use ratios of
         * logs, which do not depend on the base.
         */
        double logbase = 10;

        /**
         * Inverse of getX, truncated to an int pixel. Linear case: value 5 with myxCoords (0, 10)
         * and devxCoords (100, 500) gives 300. Log case with myxCoords (1, 100): value 10 is at
         * 0.5 of the log range, which also gives 300.
         */
        public int getImageX(double xval) {
            log.debug("myCoords: " + myxCoords.getFirst() + "," + myxCoords.getSecond() + " devCoords: " + devxCoords.getFirst() + "," + devxCoords.getSecond());
            if (!this.isLogX()) {
                return (int) (devxCoords.getFirst() + (xval - myxCoords.getFirst()) / (myxCoords.getSecond() - myxCoords.getFirst()) * (devxCoords.getSecond() - devxCoords.getFirst()));
            } else {
                // the fraction of the log data range, mapped onto the device range
                double relativePos = Math.log(xval / myxCoords.getFirst()) / Math.log(myxCoords.getSecond() / myxCoords.getFirst());
                return (int) (devxCoords.getFirst() + relativePos * (devxCoords.getSecond() - devxCoords.getFirst()));
            }

        }

        /**
         * Converts an image y pixel to a data y value. The 1 - term flips the direction because
         * image y grows downward. With devyCoords (400, 50) and myyCoords (0, 10), pixel 225 gives
         * 1 - 175 / 350 = 0.5, so 5, and pixel 400 gives 0.
         */
        public double getY(double imagePos) {
            if (!this.isLogY()) {
                return myyCoords.getFirst()
                        + (1 - (imagePos - devyCoords.getSecond())
                        / (devyCoords.getFirst() - devyCoords.getSecond()))
                        * (myyCoords.getSecond() - myyCoords.getFirst());
            } else {
                // Gives the same relative position as the linear branch (pixel 225 gives 0.5 with
                // devyCoords (400, 50)), which is then applied in log space: with myyCoords (1,
                // 100) the result is 10.
                double relativePos = 1 - ((-imagePos + devyCoords.getSecond())
                        / (devyCoords.getSecond() - devyCoords.getFirst()));
                double base = logbase;
                double unloggedImageRange = ((Math.log(myyCoords.getSecond()) / Math.log(base)) - (Math.log(this.myyCoords.getFirst()) / Math.log(base)));
                double exponentclicked = (Math.log(this.myyCoords.getFirst()) / Math.log(base)) + (relativePos * unloggedImageRange);
                double shiftInImage = Math.pow((double) base, exponentclicked);
                log.debug("relative pos device: " + relativePos);
                log.debug("unlogged image range: " + unloggedImageRange);
                log.debug("exponent of clicked position: " + exponentclicked);
                log.debug("shift in image: " + shiftInImage);
                return shiftInImage;
            }
        }

        /**
         * Maps a data y value to an image pixel, the inverse of getY (on a log axis by exponents).
         */
        public int getImageY(double yval) {
            // Log case: value 10 with myyCoords (1, 100) is at 0.5, so 400 + 0.5 * (50 - 400) =
            // 225 with devyCoords (400, 50).
            if (this.isLogY()) {
                double relativePos = Math.log(yval / myyCoords.getFirst()) / Math.log(myyCoords.getSecond() / myyCoords.getFirst());
                return (int) (devyCoords.getFirst() + relativePos * (devyCoords.getSecond() - devyCoords.getFirst()));
            }
            // Linear case: value 5 with myyCoords (0, 10) gives 1 - (-5 / -10) = 0.5, so pixel 225
            // again; value 0 gives 400.
            return (int) (devyCoords.getFirst() + (1 - (yval - myyCoords.getSecond())
                    / (myyCoords.getFirst() - myyCoords.getSecond()))
                    * (devyCoords.getSecond() - devyCoords.getFirst()));
        }

        /**
         * Accepts the two corners in any order and builds the pixel rectangle from their minimum
         * and absolute differences. It returns the bounds of the rectangle mapped to data space,
         * and as a side effect draws the pixel rectangle in red onto bim.
         */
        private Shape getTransformedRectangle(Pair<Double, Double> p1, Pair<Double, Double> p2) {
            // Taking minima and absolute sizes also makes negative widths harmless, such as the
            // negative epsilon getDataAt gets when devyCoords runs downward.
            double f = Math.min(p1.getFirst(), p2.getFirst());
            double s = Math.min(p1.getSecond(), p2.getSecond());
            Rectangle2D untransformedShape = new Rectangle2D.Double(
                    f,
                    s,
                    Math.abs(p1.getFirst() - p2.getFirst()),
                    Math.abs(p1.getSecond() - p2.getSecond()));
            Shape transformedShape = getTransformedShape(untransformedShape);

            log.debug("measure of untranformed rectangle: " + untransformedShape.getBounds2D().getMinX() + ", " + untransformedShape.getBounds2D().getMaxX() + " || " + untransformedShape.getBounds2D().getMinY() + ", " + untransformedShape.getBounds2D().getMaxY());
            log.debug("measure of tranformed rectangle: " + transformedShape.getBounds2D().getMinX() + ", " + transformedShape.getBounds2D().getMaxX() + " || " + transformedShape.getBounds2D().getMinY() + ", " + transformedShape.getBounds2D().getMaxY());
            // Requires getBufferedImage to have run; before that, there is no image to draw the
            // selection on.
            if (bim == null) {
                ExceptionManager.throwRuntimeException("no BufferedImage drawn");
            }
            // Draws on the cached image itself, so repeated selections build up on it.
            Graphics2D createGraphics = bim.createGraphics();
            createGraphics.setColor(Color.RED);
            createGraphics.draw(untransformedShape);
            createGraphics.dispose();
            return transformedShape.getBounds2D();
        }

        /**
         * Maps a pixel shape linearly to data space. The y scale is negative, so the image's
         * downward y becomes upward data y. Log axes are not taken into account in this mapping.
         */
        private Shape getTransformedShape(Shape shape) {
            AffineTransform transformMap = new AffineTransform();
            // AffineTransform applies the last added step to points first: shift by the device
            // origin, then scale, then shift by the data origin. With devyCoords (400, 50) and
            // myyCoords (0, 10), pixel y 225 maps to 0 + (-10 / 350) * (225 - 400) = 5.
            transformMap.translate(myxCoords.getFirst(), myyCoords.getFirst());
            log.debug("scale factor x:" + (myxCoords.getSecond() - myxCoords.getFirst()) / (devxCoords.getSecond() - devxCoords.getFirst()));
            log.debug("scale factor y:" + -(myyCoords.getSecond() - myyCoords.getFirst()) / (devyCoords.getFirst() - devyCoords.getSecond()));
            transformMap.scale((myxCoords.getSecond() - myxCoords.getFirst()) / (devxCoords.getSecond() - devxCoords.getFirst()), -((myyCoords.getSecond() - myyCoords.getFirst()) / (devyCoords.getFirst() - devyCoords.getSecond())));

            transformMap.translate(-devxCoords.getFirst(), -devyCoords.getFirst());

            return transformMap.createTransformedShape(shape);
        }

        /**
         * Searches every element with the data-space box built from the two pixel corners; each
         * element's result is added to the list as it is.
         */
        public Collection getDataInRectangle(Pair<Double, Double> sx, Pair<Double, Double> ex) {
            Shape t = getTransformedRectangle(sx, ex);
            Vector dataObjects = new Vector();
            for (PlotElement pe : elements) {
                Collection dataAt = pe.getDataAt(t);
                dataObjects.addAll(dataAt);
            }
            return dataObjects;
        }

        /**
         * Same as the previous method but limited to the given elements.
         */
        public Collection getDataInRectangle(Pair<Double, Double> sx, Pair<Double, Double> ex, PlotElement... element) {
            Shape t = getTransformedRectangle(sx, ex);
            Vector dataObjects = new Vector();
            for (PlotElement pe : element) {
                Collection dataAt = pe.getDataAt(t);
                dataObjects.addAll(dataAt);
            }
            return dataObjects;
        }

        /**
         * returns the data found in a small rectangle around the given image position.
         */
        public Collection getDataAt(Pair<Integer, Integer> intPos) {
            log.debug("clicked at : " + intPos.getFirst() + ", " + intPos.getSecond());
            // Half-widths are a fraction of the device span: EPSILON 0.01 with devxCoords (100,
            // 500) gives 4 pixels, so the box is 8 pixels wide around the click. Negative spans
            // are evened out by getTransformedRectangle.
            double epsx = Rplot.EPSILON * (devxCoords.getSecond() - devxCoords.getFirst());
            double epsy = Rplot.EPSILON * (devyCoords.getSecond() - devyCoords.getFirst());
            Shape sstart = getTransformedRectangle(new Pair<Double, Double>(intPos.getFirst() - epsx, intPos.getSecond() - epsy),
                    new Pair<Double, Double>(intPos.getFirst() + epsx, intPos.getSecond() + epsy));
            log.debug("measure of tranformed rectangle: " + sstart.getBounds2D().getMinX() + ", " + sstart.getBounds2D().getMaxX() + " || " + sstart.getBounds2D().getMinY() + ", " + sstart.getBounds2D().getMaxY());
            Vector data = new Vector();
            for (PlotElement pe : elements) {
                Collection dataAt = pe.getDataAt(sstart);
                if (dataAt == null) {
                    continue;
                }
                data.addAll(dataAt);
            }
            return data;
        }

        /**
         * Searches all elements for data inside a pixel-space shape.
         */
        public Collection getDataInShape(Shape shape) {
            return getDataInShape(shape, elements);
        }

        /**
         * Varargs form that limits the search to the given elements.
         */
        public Collection getDataInShape(Shape shape, PlotElement... planets) {
            return getDataInShape(shape, ObjectGetter.toVector(planets));
        }

        /**
         * The shape is in image pixels and is mapped to data space once; elements that return null
         * are skipped.
         */
        public Collection getDataInShape(Shape shape, Vector<PlotElement> planets) {
            Shape t = getTransformedShape(shape);

            Vector dataObjects = new Vector();
            for (PlotElement pe : planets) {
                Collection dataAt = pe.getDataAt(t);
                if (dataAt == null) {
                    continue;
                }
                dataObjects.addAll(dataAt);
            }
            return dataObjects;
        }

        /**
         * set all dataPoints with Id overlapping with objects to color and all other data with color defaultColor.
         */
        public HashMap<Object, Color> colorObjects(Collection<Object> objects, Color color, HashMap<Object, Color> defaultColor) {

            // Collects, for each object that gets highlighted, the color it had before; passing
            // this map back as defaultColor later restores those colors.
            HashMap<Object, Color> color2ObjectId = new HashMap<>();
            HashMap<Object, Integer> objId2index = new HashMap<>();

            // Only membership in this map is used; the stored index values are not read.
            int index = 0;
            for (Object object : objects) {
                objId2index.put(object, index);
                index++;
            }
            for (PlotElement plotElement : elements) {
                if (!(plotElement instanceof Points)) {
                    continue;
                }

                if (plotElement.getData() == null) {
                    continue;
                }
                Vector<Object> data = (Vector<Object>) plotElement.getData();
                Vector<Color> oldColors = plotElement.getColor();
                // True when the element holds one color per data item; otherwise its colors are
                // rebuilt one per item from the first color (black if it has none).
                boolean elementSetColor = oldColors.size() == data.size();
                Color firstColor = oldColors.size() > 0 ? oldColors.get(0) : Color.black;
                // Example: data [a, b, c] with the single color blue, objects {b} and color red
                // give colors [blue, red, blue] and return {b: blue}.
                if (!elementSetColor) {
                    oldColors.clear();
                }
                for (int i = 0; i < data.size(); i++) {
                    Object o = data.get(i);
                    // When rebuilding, highlighted items get the new color and record the first
                    // color as their old one; other items get their defaultColor entry or the
                    // first color.
                    if (!elementSetColor) {
                        if (objId2index.containsKey(o)) {
                            color2ObjectId.put(o, firstColor);
                            oldColors.add(color);
                        } else {
                            oldColors.add(defaultColor.containsKey(o) ? defaultColor.get(o) : firstColor);
                        }
                    } else {
                        // With per-item colors, the old color recorded for a highlighted item
                        // comes from defaultColor if present, otherwise from its current entry.
                        if (objId2index.containsKey(o)) {
                            color2ObjectId.put(o, defaultColor.containsKey(o) ? defaultColor.get(o) : oldColors.get(i));
                            oldColors.set(i, color);
                        } else {
                            // Resets items that still carry the highlight color from an earlier
                            // call. The check compares Color references, so only the same instance
                            // counts. Example: after the call above, highlighting {c} with
                            // defaultColor {b: blue} turns b back to blue.
                            if (oldColors.get(i) == color) {
                                oldColors.set(i, defaultColor.containsKey(o) ? defaultColor.get(o) : firstColor);
                            }
                        }
                    }
                }
                plotElement.setColor(oldColors);
            }
            // Only objects found in Points elements appear in the returned map; other element
            // types are skipped entirely.
            return color2ObjectId;
        }
    }

    static {
        // Registers one configurator for each supported element class; plot() and the limit and
        // legend code look them up here.
        element2configurator.put(Line.class, new Line.RLineConfigurator());
        element2configurator.put(Points.class, new Points.RPointConfigurator());
        // BinnedHistogram and Histogram share one configurator instance.
        BinnedHistogram.RHistogramConfigurator histConf = new BinnedHistogram.RHistogramConfigurator();
        element2configurator.put(BinnedHistogram.class, histConf);
        element2configurator.put(Histogram.class, histConf);
        element2configurator.put(CumulativeHistogram.class, new CumulativeHistogram.RcumHistConfigurator());
        element2configurator.put(Barplot.class, new Barplot.RBarplotConfigurator());
        element2configurator.put(Boxplot.class, new Boxplot.RBoxplotConfigurator());
        element2configurator.put(ExplicitHistogram.class, new ExplicitHistogram.RExplicitHistConfigurator());
        element2configurator.put(PointLabels.class, new PointLabels.RPointLabelsConfigurator());
        element2configurator.put(DensityScatter.class, new DensityScatter.RDensityScatterConfigurator());
        element2configurator.put(DensityScatter2.class, new DensityScatter2.RDensityScatter2Configurator());
        element2configurator.put(ContourPlot.class, new ContourPlot.ContourPlotConfigurator());
        element2configurator.put(Abline.class, new Abline.RAblineConfigurator());
        element2configurator.put(Tree.class, new Tree.RTreeConfigurator());
        element2configurator.put(LineSegments.class, new LineSegments.RLineSegmentsConfigurator());
        element2configurator.put(DensityHistogram.class, new DensityHistogram.RDensityHistogramConfigurator());
    }
    /**
     * When set, addLegendToPlot sources this R script before building the legend.
     */
    static File legendScript = null;

    /**
     * Point symbols; each carries an integer code, and the numbers match R's pch symbol numbers
     * for the named shapes.
     */
    public enum R_POINT_STYLE {

        SQUARE(0), CIRCLE(1), TRIANGLE(2), PLUS(3), X(4), DIAMOND(5), TRIANGLE2(6),
        CROSSED_SQUARE(7), STAR(8), FULL_CYCLE(16), FULL_SQUARE(15);

        private R_POINT_STYLE(int code) {
            this.code = code;
        }
        public int code;
    }

    /**
     * Test harness that draws sample plots. Switches select the plot types; "all" covers all tests
     * except hexbin and combined. Each output file is named outPrefix, then the test name, then
     * the dev value as suffix.
     */
    public static void main(String[] args) {
        SimpleOptionParser parser = new SimpleOptionParser(
                "dev",
                "outPrefix",
                "numbPoints",
                "barplot",
                "boxplot",
                "hist",
                "scatter",
                "hexbin",
                "tree",
                "combined",
                "all"
        );
        // These options are flags without values; dev defaults to png and numbPoints to 100.
        parser.setSwitches("barplot",
                "boxplot",
                "hist",
                "scatter",
                "hexbin",
                "tree",
                "combined",
                "all");
        parser.setDefault("dev", "png");
        parser.setDefault("numbPoints", "100");

        LogConfig LoggerParser = new LogConfig();
        LoggerParser.suppressLongHelp(true);

        // Stops when parsing fails or help was requested.
        if (!OptionParser.parseParams(args, true, true, true, new OptionParser[]{parser, LoggerParser})) {
            return;
        }

        Logger log = LogConfig.getLogger();

        Vector<Double> xVec = new Vector<>();
        Vector<Double> yVec = new Vector<>();
        Vector<Integer> intVec = new Vector<>();
        intVec.add(1);
        intVec.add(0);
        Vector<String> names = new Vector<>();
        xVec.add(1.);
        yVec.add(2.);
        names.add("testone");
        String l[] = new String[]{
            "a",
            "b",
            "c",
            "d",
            "e",
            "f",
            "g",
            "h",
            "i",
            "j"
        };
        // Adds numbPoints random points after the fixed first point (1, 2). Names cycle through a
        // to j, so point 12 is named "c".
        for (int i = 0; i < parser.getInt("numbPoints"); i++) {
            xVec.add(Math.random());
            yVec.add(Math.random());
            names.add(l[i % l.length]);
        }
        // Elements register with config at construction, so only the configuration is handed to
        // the Rplot.
        if (parser.isSet("all") || parser.isSet("scatter")) {
            log.info("test scatter");

            RPlotConfiguration config = new RPlotConfiguration();
            Line lin = new Line("test line 1", config, names, xVec, yVec);
            lin.setColor(Color.cyan);
            lin.setStyle(Line.STYLE.DASHED);
            lin.setWidth(2);
            Points point = new Points("test point 2", config, lin.getDataName(), lin.getXname(), lin.getYname(),
                    Color.magenta, Points.STYLE.BOX, 0.5);
            Points point2 = new Points("test int points", config, intVec, intVec, null);
            config.configureLegend("topleft");
            Rplot plot = new Rplot(config);

            // The device is started with the named output file and the dev value; DEVICE.get looks
            // it up by command text.
            plot.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "Lines." + parser.getValue("dev")));

            plot.plot(true);
            plot.endDevice();
            plot.destroy();
        }
        if (parser.isSet("hexbin")) {
            log.info("test hexbin");
            RPlotConfiguration config = new RPlotConfiguration();
            new DensityScatter("hexbin", config, names.iterator(), xVec.iterator(), yVec.iterator())
                    .setXbins(10);
            Rplot plot = new Rplot(config);
            // Labels can be set after the Rplot is built, because the configuration is shared by
            // reference and read when plot() runs.
            config.setXlabel("test x");
            config.setYlabel("test y");
            plot.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "hexbin." + parser.getValue("dev")));
            plot.plot(true);
            plot.endDevice();
        }
        if (parser.isSet("all") || parser.isSet("barplot")) {
            log.info("test barplot");
            Collection<Pair<Pair<String, String>, Integer>> d = new Vector<>();
            d.add(new Pair<>(new Pair<>("alajdfhksdjfhlajh", "1"), 5));
            d.add(new Pair<>(new Pair<>("a", "2"), 2));
            d.add(new Pair<>(new Pair<>("a", "3"), 3));
            d.add(new Pair<>(new Pair<>("b", "1"), 4));
            d.add(new Pair<>(new Pair<>("b", "2"), 1));
            d.add(new Pair<>(new Pair<>("b", "3"), 5));
            RPlotConfiguration config = new RPlotConfiguration();
            // Log y is enabled on the configuration after the barplot is built; plot() also turns
            // on log y for any Barplot whose own flag is set.
            Barplot barplot = new Barplot(null, config, d, true, true, new int[]{1, 2, 3}, true, Color.RED, Color.YELLOW);
            config.setLogY(true);
            Vector<Double> abl = new Vector<>();
            abl.add(1.);
            abl.add(2.);
            abl.add(3.);
            Abline a = new Abline("abline", config, abl, new Vector<Double>(), null, null);
            a.setColor(Color.red);
            barplot.setLabelRotation(PlotConfiguration.LABEL_ROTATION.VERTICAL);
            barplot.autoAdjustBottomMargin(config);
            config.configureLegend("topleft");
            Rplot plot = new Rplot(config);

            plot.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "barplot." + parser.getValue("dev")));

            plot.plot(false);
            plot.endDevice();
        }
        if (parser.isSet("all") || parser.isSet("barplot")) {
            log.info("test barplot");
            Vector<String> barNames = new Vector<>();
            barNames.add("a_1");
            barNames.add("a_2");
            barNames.add("a_3");
            barNames.add("a_4");
            barNames.add("b_4");
            barNames.add("b_5");
            Iterator colIt = ColorManager.getColorIterator();
            RPlotConfiguration config = new RPlotConfiguration();
            // Builder form: bar heights come from the lambda (random values up to 20), and the
            // colors come from the shared color iterator, one per name.
            Barplot.createBuilder("bar", config, barNames, (h) -> h, (n) -> 20. * Math.random())
                    .setColors(ObjectGetter.map(barNames, (n) -> (Color) colIt.next())).compile();
            config.configureLegend("topleft");
            Rplot plot = new Rplot(config);
            plot.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "barplotSingle." + parser.getValue("dev")));

            plot.plot(false);
            plot.endDevice();

        }
        if (parser.isSet("all") || parser.isSet("tree")) {
            log.info("test tree");
            String newick = "(Marchantia:0.033817,(Lycopodium:0.040281,((Equisetum:0.048533,Osmunda:0.033640,Asplenium:0.036526):0.011806,(((Cycas:0.009460,Zamia:0.018847):0.005021,Ginkgo:0.014702,((Pinus:0.021500,(Podocarpac:0.015649,Taxus:0.021081):0.006473):0.002448,(Ephedra:0.029965,(Welwitsch:0.011298,Gnetum:0.014165):0.006883):0.016663):0.006309):0.010855,(Nymphaea:0.016835,(Saururus:0.019902,Chloranth:0.020151,((Araceae:0.020003,(Palmae:0.006005,Oryza:0.031555):0.002933):0.007654,Acorus:0.038488):0.007844,(Calycanth:0.013524,Lauraceae:0.035902):0.004656,((Magnolia:0.015119,Drimys:0.010172):0.005117,(Ranunculus:0.029027,(Nelumbo:0.006180,Platanus:0.002347):0.003958,(Buxaceae:0.013294,(Pisum:0.035675,(Fagus:0.009848,Carya:0.008236):0.001459):0.001994,(Ericaceae:0.019136,Solanaceae:0.041396):0.002619):0.004803):0.006457):0.002918):0.007348,Austrobail:0.019265,Amborella:0.019263):0.003527):0.021625):0.012469):0.019372);";
            RPlotConfiguration config = new RPlotConfiguration();
            // Scale 1.5 reaches R as par(cex=1.500) through startPlot.
            config.setScale(1.5);
            Tree tree = new Tree("tree", config, newick);
            Rplot plot = new Rplot(config);

            plot.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "tree." + parser.getValue("dev")));

            plot.plot(false);
            plot.endDevice();
        }

        if (parser.isSet("combined")) {
            log.info("test tree combined");
            String newick = "(Marchantia:0.033817,(Lycopodium:0.040281,((Equisetum:0.048533,Osmunda:0.033640,Asplenium:0.036526):0.011806,(((Cycas:0.009460,Zamia:0.018847):0.005021,Ginkgo:0.014702,((Pinus:0.021500,(Podocarpac:0.015649,Taxus:0.021081):0.006473):0.002448,(Ephedra:0.029965,(Welwitsch:0.011298,Gnetum:0.014165):0.006883):0.016663):0.006309):0.010855,(Nymphaea:0.016835,(Saururus:0.019902,Chloranth:0.020151,((Araceae:0.020003,(Palmae:0.006005,Oryza:0.031555):0.002933):0.007654,Acorus:0.038488):0.007844,(Calycanth:0.013524,Lauraceae:0.035902):0.004656,((Magnolia:0.015119,Drimys:0.010172):0.005117,(Ranunculus:0.029027,(Nelumbo:0.006180,Platanus:0.002347):0.003958,(Buxaceae:0.013294,(Pisum:0.035675,(Fagus:0.009848,Carya:0.008236):0.001459):0.001994,(Ericaceae:0.019136,Solanaceae:0.041396):0.002619):0.004803):0.006457):0.002918):0.007348,Austrobail:0.019265,Amborella:0.019263):0.003527):0.021625):0.012469):0.019372);";

            RPlotConfiguration treeConfig = new RPlotConfiguration();
            Tree tree = new Tree("tree", treeConfig, newick);

            Vector<Pair<Pair<String, String>, Double>> data = new Vector<>();
            for (int i = 1; i <= 37; i++) {
                data.add(new Pair<>(new Pair<>("meas1", "" + i), Math.random() * 10));
                data.add(new Pair<>(new Pair<>("meas2", "" + i), Math.random() * 10));
                data.add(new Pair<>(new Pair<>("meas3", "" + i), Math.random() * 10));
            }
            RPlotConfiguration barConfig = new RPlotConfiguration();
            Barplot barplot = new Barplot("barplot", barConfig, data, false, true, null, null);
            barplot.hideXLabels();
            barConfig.setLogY(false);
            barConfig.setAxes(null, new Axis(Axis.SIDE.LEFT));
            barConfig.setXlabel("");
            barConfig.setMargins(0.0, 4.0, 4.0, 2.0);
            barConfig.configureLegend("topleft");

            Rplot plot = new Rplot(barConfig);

            plot.plotCommands = new File("RplotCommands");

            plot.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "tree." + parser.getValue("dev")));

            // Splits the device into two rows, so the barplot fills the upper panel and the tree
            // command below draws into the lower one.
            plot.session.invokeCommand("par(mfrow=c(2,1))", true, true);
            plot.plot(false);

            // The tree panel gets a smaller top margin, and its command is sent directly instead
            // of through plot().
            plot.session.invokeCommand("par(mar=c(2,4,0,2))", true, true);
            Tree.RTreeConfigurator conf = new Tree.RTreeConfigurator();
            plot.session.invokeCommand(conf.getCommand(tree, true), true, true);

            plot.endDevice();
        }

        // Three value vectors used by both the boxplot and the histogram tests.
        Vector<Vector<Double>> valuesColl = new Vector<>();
        Vector<Double> v1 = new Vector<>();
        v1.add(1.0);
        v1.add(2.);
        v1.add(3.);
        valuesColl.add(v1);
        Vector<Double> v2 = new Vector<>();
        v2.add(1.0);
        v2.add(1.);
        v2.add(3.);
        valuesColl.add(v2);
        Vector<Double> v3 = new Vector<>();
        v3.add(2.0);
        v3.add(3.);
        v3.add(3.);
        valuesColl.add(v3);
        // Reflective accessors built from the method name "get" with the indices 0, 1 and 2; the
        // histogram test passes them to addData.
        ReflectedObject R1 = new ReflectedObject("get", 0);
        ReflectedObject R2 = new ReflectedObject("get", 1);
        ReflectedObject R3 = new ReflectedObject("get", 2);
        if (parser.isSet("all") || parser.isSet("boxplot")) {
            log.info("test boxplot");
            RPlotConfiguration boxConfig = new RPlotConfiguration();
            Boxplot box = new Boxplot("boxes", boxConfig, valuesColl, ObjectGetter.toVector(new String[]{
                "A",
                "B",
                "C"}), v1, v2, v3);
            // Fixed y limits, so autoDetectYLimits is not used for this plot.
            boxConfig.setYlimits(Pair.create(0., 5.));
            box.setColors(Color.gray, Color.green, Color.blue);
            Vector<String> names2 = new Vector<>();
            names2.add("a");
            names2.add("b");
            names2.add("c");
            box.setLabelRotation(PlotConfiguration.LABEL_ROTATION.VERTICAL);
            boxConfig.configureLegend("left", names2, "test title");
            Rplot plot2 = new Rplot(boxConfig);
            plot2.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "box." + parser.getValue("dev")));

            plot2.plot(false);
            plot2.endDevice();
        }

        if (parser.isSet("all") || parser.isSet("hist")) {
            log.info("test hist");
            RPlotConfiguration histConfig = new RPlotConfiguration();
            // Registers three named data series, all taken from valuesColl; the histograms below
            // refer to them by name.
            histConfig.addData(valuesColl, R1, "hist first");
            histConfig.addData(valuesColl, R2, "hist second");
            histConfig.addData(valuesColl, R3, "hist third");
            BinnedHistogram hist3 = new BinnedHistogram("third", histConfig, null, "hist second", Color.GREEN, 5, true);
            ExplicitHistogram hist1 = new ExplicitHistogram("first", histConfig, null, "hist second", "hist first", Color.RED, Line.STYLE.POINTS, 5);
            CumulativeHistogram hist2 = new CumulativeHistogram("second", histConfig, null, "hist second", Color.BLUE, 5, Line.STYLE.CONTINUOUS, false, false, null, null);
            new DensityHistogram("fourth", histConfig, null, "hist second").setFrequency(true);
            histConfig.configureLegend("topleft");
            Rplot plotter = new Rplot(histConfig);

            plotter.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "histAll." + parser.getValue("dev")));
            plotter.plot(false);
            plotter.endDevice();
            // A new Rplot with a default configuration, so the binned histogram is drawn without
            // the earlier elements.
            plotter = new Rplot();
            BinnedHistogram hist = new BinnedHistogram("binned", plotter.config, null, xVec, Color.RED, null, null);
            plotter.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "histBinned." + parser.getValue("dev")));
            plotter.plot(false);
            plotter.endDevice();
            // Replacing the public config field lets the same Rplot and session draw an unrelated
            // plot; plot() reopens the device that endDevice closed.
            plotter.config = new RPlotConfiguration();
            ExplicitHistogram hist0 = new ExplicitHistogram("explicit", plotter.config, null, xVec, yVec);
            plotter.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "histExplicit." + parser.getValue("dev")));
            plotter.plot(false);
            plotter.endDevice();
            plotter.config = new RPlotConfiguration();
            plotter.config.setLogY(true);
            new CumulativeHistogram("cumulative", plotter.config, null, xVec).setPercentage(false);
            plotter.startDevice(DEVICE.get(parser.getValue("dev")), new File(parser.getValue("outPrefix") + "histCum." + parser.getValue("dev")));
            plotter.plot(false);
            plotter.endDevice();

        }
        // Ends the JVM explicitly once all selected tests have run.
        System.exit(0);

    }
}
