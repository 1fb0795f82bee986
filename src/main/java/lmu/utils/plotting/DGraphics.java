package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;

/**
 * represents a backend to plots
 */
public interface DGraphics {

    /**
     * sets the format for text
     * @param name of the font as string
     * @param style Font.Plain ...
     */
    void setFont(String name, int style);

    /**
     * sets the size of the graphics object
     * @param x
     * @param y
     */
    void setSize(int x, int y);

    /**
     * set color for "pen"
     * @param color
     */
    void setColor(Color color);

    /**
     * returns the color of the "pen"
     * @return
     */
    Color getColor();

    /**
     * draws a string at the given position
     * @param s
     * @param x
     * @param y
     */
    void drawString(String s, int x, int y);

    //e.g. size of a,x=10, size of p like y,g=5
    /**
     * returns the height of the font
     * @return
     */
    int getFontHeight();

    /**
     * gets text width
     * @param text
     * @return
     */
    int getTextWidth(String text);

    /**
     * paints line
     * @param x1
     * @param x2
     * @param y1
     * @param y2
     */
    void drawLine(int x1, int x2, int y1, int y2);

    /**
     * fills rectangle
     * @param x
     * @param y
     * @param width
     * @param height
     */
    void fillRect(int x, int y, int width, int height);

    /**
     * outlines the rectangle using the same x, y, width, height arguments as fillRect; drawLine
     * above differs and takes both x values before both y values
     */
    void drawRect(int x, int y, int width, int height);

    /**
     * flush all changes and release ressources (output-stream, graphics-resource ...)
     */
    void dispose();

    /**
     * changes the Stroke (width of the line) which is used by use the pen
     * @param stroke
     */
    void setStroke(Stroke stroke);

    /**
     * sets the paint (for areas with many colors)
     */
    void setPaint(Paint paint);

}
