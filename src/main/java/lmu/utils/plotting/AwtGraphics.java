package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import lmu.utils.ImageUtils;

/**
 * implements the DGraphics Interface by delivering the graphical methods to an instance of java.awt.Graphics2D
 * the Graphics2D is either injected via the constructor or created on a white image by setSize(w,h)
 *
 * default setup will pick the current font out of the Graphics object,
 * if the instance do not get round with this the method setFont(name,size)
 * can be used
 */

public class AwtGraphics implements DGraphics {

	public Graphics2D g2;
	Font font;
	BufferedImage bim = null;

	public AwtGraphics() { }

	public AwtGraphics(Graphics2D g) {
		g2 = g;
	}

	/**
	 * Replaces g2 with a new context on a white w x h image; any earlier context is not disposed.
	 */
	public void setSize(int w, int h) {
		bim = ImageUtils.getWhiteImage(w, h);
		g2 = bim.createGraphics();
	}

	public Color getColor() {
		return g2.getColor();
	}

	public BufferedImage getImage() {
		return bim;
	}

	public void setFont(String name, int size) {

		// try to get selected font ... deriving from current font
		Font f1 = font != null ? font : g2.getFont();
		// Font.getFont looks up a system property with this name; if none is found, a new plain
		// font of that name is built.
		Font f2 = name == null ? f1 : Font.getFont(name);
		if (f2 == null)
			font = new Font(name, Font.PLAIN, size);
		else
			font = f2.deriveFont((float) size);
		g2.setFont(font);
	}

	@Override
	public void setColor(Color c) {
		g2.setColor(c);
	}

	@Override
	public void drawString(String txt, int x, int y) {
		g2.drawString(txt, x, y);
	}

	@Override
	public int getFontHeight() {
		// The second element of the measured text dimension is its height.
		return (Integer) ImageUtils.getDrawnTextDimension(g2, "a").getSecond();
	}

	@Override
	public void drawLine(int xa, int ya, int xb, int yb) {
		g2.drawLine(xa, ya, xb, yb);

	}

	@Override
	public void fillRect(int x, int y, int w, int h) {
		g2.fillRect(x, y, w, h);
	}

	@Override
	public void drawRect(int x, int y, int w, int h) {
		g2.drawRect(x, y, w, h);
	}

	@Override
	public void dispose() {
		g2.dispose();
	}

	@Override
	public int getTextWidth(String txt) {
		return (Integer) ImageUtils.getDrawnTextDimension(g2, txt).getFirst();
	}

	@Override
	public void setStroke(Stroke pen) {
		g2.setStroke(pen);
	}

	@Override
	public void setPaint(Paint paint) {
		g2.setPaint(paint);
	}
}
