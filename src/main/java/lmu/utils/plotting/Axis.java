/*
 * Describes one axis of an R plot and renders it as the text of an R axis(...) call. Callers build
 * it from a side alone, or from a full argument list where each null argument keeps the field
 * default. autoAdjustMargin can then widen the plot margin for perpendicular labels before
 * getRPlotCommand produces the string.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.Vector;

import lmu.utils.Rplot;
import lmu.utils.Rsession;

public class Axis
{
	SIDE						side;
	Vector<Double>				at			= null;
	Vector<String>				labels		= null;
	boolean						tick		= true;
	Line.STYLE					lty			= Line.STYLE.CONTINUOUS;
	double						lineWidth		= 1;
	/**
	 * Copies lineWidth's initial value of 1 once at construction, so later changes to lineWidth do
	 * not carry over to the ticks.
	 */
	double						lineWidthTicks	= this.lineWidth;
	Color						color			= Color.black;
	Color						colorTicks		= this.color;
	PlotConfiguration.LABEL_ROTATION rot			= PlotConfiguration.LABEL_ROTATION.PARALLEL_TO_AXIS;

	public Axis(SIDE sideThis)
	{
		side = sideThis;
	}

	@SuppressWarnings("unchecked")
	public Axis(SIDE sideThis, Vector<Double> atThis, Vector<String> labelsThis, Boolean tickThis, Line.STYLE ltyThis, Double lineWidthThis, Double lineWidthTicksThis, Color colorThis,
		Color colorTicksThis, PlotConfiguration.LABEL_ROTATION rotThis)
	{
		side = (SIDE) setOptionalParameter(side, sideThis);
		at = (Vector<Double>) setOptionalParameter(at, atThis);
		labels = (Vector<String>) setOptionalParameter(labels, labelsThis);
		tick = (Boolean) setOptionalParameter(tick, tickThis);
		lty = (Line.STYLE) setOptionalParameter(lty, ltyThis);
		lineWidth = (Double) setOptionalParameter(lineWidth, lineWidthThis);
		lineWidthTicks = (Double) setOptionalParameter(lineWidthTicks, lineWidthTicksThis);
		color = (Color) setOptionalParameter(color, colorThis);
		colorTicks = (Color) setOptionalParameter(colorTicks, colorTicksThis);
		rot = (PlotConfiguration.LABEL_ROTATION) setOptionalParameter(rot, rotThis);
	}

	public String getRPlotCommand()
	{
		// A null at passes NULL so R chooses the tick positions, and null labels pass TRUE so R
		// prints its default labels.
		String ats = (at == null ? "NULL" : Rsession.c(at));
		String labelsS = (labels == null ? "TRUE" : Rsession.cString(labels));
		// Widths are printed with %2.3f, so a width of 1 becomes 1.000.
		return (String.format("axis(%d, at = %s, labels = %s, tick = %s, lty = %s, lwd = %2.3f, lwd.ticks = %2.3f, col = %s, col.ticks = %s, las = %d)", side.getIndex(), ats, labelsS,
			Rsession.getRbool(tick), LineObject.RLineObjectConfigurator.style2lty.get(lty), lineWidth, lineWidthTicks, PlotElement.PlotElementRConfigurator.RCOLOR.getRname(color),
			PlotElement.PlotElementRConfigurator.RCOLOR.getRname(colorTicks), rot.id));
	}

	public Object setOptionalParameter(Object oldParam, Object newParam)
	{
		if (newParam != null) return newParam;
		else return oldParam;
	}

	public Axis autoAdjustMargin(PlotConfiguration config)
	{
		if (rot == PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS)
		{
			// Label width is padded by 5 percent and capped at 25; a width of 10 gives 10.5, and a
			// width of 30 gives 25.
			double needHorizontal = Math.min(25, Rplot.RPlotConfiguration.getLabelWidthInMarginUnits(config, labels) * 1.05);
			if (side == SIDE.BELOW) config.setBottomMargin(needHorizontal);
			else
				if (side == SIDE.LEFT) config.setLeftMargin(needHorizontal);
		}
		// Returns this so the call can be chained before getRPlotCommand.
		return this;
	}

	/**
	 * 1 = bottom, 2 = left, 3 = top, 4 = right
	 */
	public enum SIDE
	{
		BELOW(1), LEFT(2), ABOVE(3), RIGHT(4);
		int index;

		SIDE(int indexThis)
		{
			index = indexThis;
		}

		public int getIndex()
		{
			return index;
		}
	}

}
